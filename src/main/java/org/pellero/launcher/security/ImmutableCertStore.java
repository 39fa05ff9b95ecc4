/*
 * Read-only view of another CertStore: lookups, verification, listing and loading pass through,
 * while add and remove are refused with a KeyStoreException and save writes nothing.
 */
package org.pellero.launcher.security;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collection;

public class ImmutableCertStore implements CertStore {
  private CertStore store;

  public ImmutableCertStore(CertStore store) {
    this.store = store;
  }

  public boolean contains(Certificate cert) throws KeyStoreException {
    return store.contains(cert);
  }

  public boolean contains(Certificate cert, boolean timeStamp) throws KeyStoreException {
    return store.contains(cert, timeStamp);
  }

  public boolean remove(Certificate cert) throws IOException, KeyStoreException {
    throw new KeyStoreException("Cannot modify certificate store.");
  }

  public boolean add(Certificate cert) throws KeyStoreException {
    throw new KeyStoreException("Cannot modify certificate store.");
  }

  public boolean add(Certificate cert, boolean timeStamp) throws KeyStoreException {
    throw new KeyStoreException("Cannot modify certificate store.");
  }

  public boolean verify(Certificate cert) throws KeyStoreException {
    return store.verify(cert);
  }

  public Collection<Certificate> getCertificates() throws KeyStoreException {
    return store.getCertificates();
  }

  public void load() throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
    store.load();
  }

  public void load(boolean checkIntegrity) throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
    store.load(checkIntegrity);
  }

  public void save() {
    // nothing changes, so there is nothing to write
  }
}
