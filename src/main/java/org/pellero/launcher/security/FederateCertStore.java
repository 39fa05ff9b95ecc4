/*
 * Presents several CertStore instances as one store. Lookups, verification, listing, loading and
 * saving run over every store in array order. Changes go only to an optional main store, chosen by
 * its index in the array. When no main store is set, add and remove throw KeyStoreException. The
 * array passed in is kept by reference, not copied.
 */
package org.pellero.launcher.security;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.HashSet;

public class FederateCertStore implements CertStore {
	private CertStore[] stores;
	private CertStore mainStore;

	public FederateCertStore(CertStore[] stores) {
		if (stores == null)
			throw new IllegalArgumentException("not valid federate CertStore parameter");
		
		this.stores = stores;
		// A null main store makes this federation read-only.
		this.mainStore = null;
	}
	
	public FederateCertStore(CertStore[] stores, int main) {
		// The index must fall inside the array; with three stores, only 0, 1 or 2 pass.
		if (stores == null || main < 0 || main >= stores.length)
			throw new IllegalArgumentException("not valid federate CertStore parameter");

		this.stores = stores;
		this.mainStore = stores[main];
	}

	@Override
	public boolean add(Certificate cert) throws KeyStoreException {
		if (mainStore == null)
			throw new KeyStoreException("Cannot modify certificate store.");
		
		// Delegates with tsflag set to false.
		return add(cert, false);
	}

	@Override
	public boolean add(Certificate cert, boolean tsflag)
			throws KeyStoreException {
		
		if (mainStore == null)
			throw new KeyStoreException("Cannot modify certificate store.");
		
		return mainStore.add(cert, tsflag);
	} 

	@Override
	public boolean remove(Certificate cert) throws IOException,
			KeyStoreException {
		
		if (mainStore == null)
			throw new KeyStoreException("Cannot modify certificate store.");
		
		return mainStore.remove(cert);
	}

	@Override
	public boolean contains(Certificate cert) throws KeyStoreException {
		return contains(cert, false);
	}

	@Override
	public boolean contains(Certificate cert, boolean tsflag) throws KeyStoreException {
		for (int i=0; i < stores.length; i++) {
			// Returns at the first store that reports the certificate, so later stores are not
			// queried.
			if (stores[i].contains(cert, tsflag)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean verify(Certificate cert) throws KeyStoreException {
		for (int i=0; i < stores.length; i++) {
			if (stores[i].verify(cert)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Collection<Certificate> getCertificates() throws KeyStoreException {
		// The set merges all stores, so a certificate held by two stores appears once, as decided
		// by its equals and hashCode.
		HashSet<Certificate> set = new HashSet<Certificate>();
		
		for (int i=0; i < stores.length; i++) {
			set.addAll(stores[i].getCertificates());
		}
		return set;
	}

	@Override
	public void load() throws IOException, CertificateException,
			KeyStoreException, NoSuchAlgorithmException {
	    load(false);
	}

	@Override
	public void load(boolean integrityCheck) throws IOException,
			CertificateException, KeyStoreException, NoSuchAlgorithmException {
		for (int i=0; i < stores.length; i++) {
			// An exception from one store ends the loop, leaving the stores after it unloaded.
			stores[i].load(integrityCheck);
		}
	}

	@Override
	public void save() throws CertificateException, KeyStoreException,
			NoSuchAlgorithmException, IOException {
		for (int i=0; i < stores.length; i++) {
			// As in load, a failure here leaves the later stores unsaved.
			stores[i].save();
		}
	}
}
