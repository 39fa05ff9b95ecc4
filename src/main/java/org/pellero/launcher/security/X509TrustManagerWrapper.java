/*
 * Decides whether a certificate chain is accepted by checking, in order, a denied store, the
 * wrapped trust manager, a session store and a permanent trust store, and then asking the user or
 * applying the auto-accept setting. The four stores are static, so every wrapper instance shares
 * them. checkTrusted reloads all stores on each call and records its decision: choice 0 goes to
 * the session store, 2 to the trust store, and anything else to the denied store. Client and
 * server checks both pass through an anonymous CheckTrustAction that picks the delegate method and
 * the rejection message.
 */
package org.pellero.launcher.security;

import java.io.File;
import java.io.FileOutputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.pellero.launcher.config.Config;
import org.pellero.launcher.security.ui.TrustConfirmDialog;

public class X509TrustManagerWrapper {

	private X509TrustManager trustManager;
	/**
	 * Static and shared by all instances; reset replaces all four, and the static initializer runs
	 * it once when the class loads.
	 */
	private static CertStore rootStore, trustStore, sessionStore, deniedStore;
	
	static {
		reset();
	}
	
	static void reset() {
		// The root store is wrapped so it can be read and used for verification here, but not
		// changed.
		rootStore = new ImmutableCertStore(SecurityUtil.getRootCertStore());
		trustStore = SecurityUtil.getTrustCertStore();
		sessionStore = SecurityUtil.getSessionCertStore();
		deniedStore = new DeniedCertStore();
	}
	
	public X509TrustManagerWrapper(X509TrustManager tm) {
		trustManager = tm;
	}
	
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		checkTrusted(chain, authType, true);
	}

	public void checkServerTrusted(X509Certificate[] cert, String authType)
			throws CertificateException {
		checkTrusted(cert, authType, false);
	}

	public X509Certificate[] getAcceptedIssuers() {
		return trustManager.getAcceptedIssuers();
	}

	/**
	 * isClient decides both which delegate method runs and which rejection message is thrown; this
	 * action always reports the host as verified and gives no peer or URL.
	 */
	private void checkTrusted(final X509Certificate[] chain, final String authType, final boolean isClient) throws CertificateException {
		CheckTrustAction action = new CheckTrustAction() {

			@Override
			public void checkTrust() throws CertificateException {
				if(isClient)
					trustManager.checkClientTrusted(chain, authType);
				else
					trustManager.checkServerTrusted(chain, authType);		
			}

			@Override
			public void throwCertificateException() throws CertificateException {
				if(isClient)
					throw new CertificateException("Client is not trusted");
				else
					throw new CertificateException("Server is not trusted");
				
			}

			@Override
			public boolean verifyHost() {
				return true;
			}

			@Override
			public String getPeer() {
				return null;
			}

			@Override
			public String getURL() {
				return null;
			}
		};
		
		checkTrusted(chain, authType, action);
	}
	
	/**
	 * Returns normally to accept and throws to reject. Example: the delegate throws, the leaf is
	 * in neither the session nor the trust store, the root verifies, every certificate is in date,
	 * the host is verified and autoaccept is true, so choice becomes 0, the leaf joins the session
	 * store and the method returns.
	 */
	public synchronized void checkTrusted(X509Certificate[] chain, String authType, CheckTrustAction action) throws CertificateException {
		if( trustManager == null )
			throw new IllegalStateException("TrustManager should not be null");
		// Only zero versus nonzero matters; the last out-of-range certificate sets the sign, so an
		// expired one followed by a not-yet-valid one leaves 1.
		int validity = 0;
		int choice = -1;
		boolean rootVerifyFail = false;
		try {
			rootStore.load();
			trustStore.load();
			sessionStore.load();
			deniedStore.load();
			
			// Checked before the delegate, so a denied leaf is rejected even when the delegate
			// would accept it.
			if(deniedStore.contains(chain[0]))
				throw new CertificateException("Certificate has been denied");
			
			try {
				action.checkTrust();
				return;
			} catch(CertificateException e) {
				if(sessionStore.contains(chain[0]))
					return;
				
				if(trustStore.contains(chain[0]))
					return;
				
				if(chain != null && chain.length > 0) {
					int lastIndex = chain.length - 1;
					if(rootStore.verify(chain[lastIndex]) == false)
						rootVerifyFail = true;
				}
				
				for(int i = 0; i < chain.length; i++) {
					try {
						chain[i].checkValidity();
					} catch(CertificateExpiredException expired) {
						// the certificate is expired
						validity = -1;
					} catch(CertificateNotYetValidException notYetValid) {
						// the certificate is not valid yet
						validity = 1;
					}
				}		
				
				// Any single doubt forces the dialog; it is skipped only when auto-accept is on
				// and every check passed.
				if(!Config.getBooleanProperty("security.cert.autoaccept") || rootVerifyFail || validity != 0 || (action.verifyHost() == false)) {
					choice = TrustConfirmDialog.showDialog(null, chain, 0, chain.length, action.getURL());
				} else 
					choice = 0;		
				
				if(choice == 0) {
					// Trust for current session.
					sessionStore.add(chain[0]);
					sessionStore.save();				
				} else if(choice == 2) {
					// Creates an empty .warmable marker before a permanent trust; a session choice
					// deletes it again.
					makeWarmable();
					// Trust forever.
					trustStore.load(true);
					if(trustStore.add(chain[0]))
						trustStore.save();				
				} else {
					// Not trust - must be saved as denied
					deniedStore.add(chain[0]);
					deniedStore.save();
				}					
			
				if(choice == 0) {
					File f = new File(".warmable");
					f.delete();
					return;
				}
			}
		} catch(CertificateException e) {
			throw e;
		} catch(Throwable t) {
			t.printStackTrace();
		} 
		
		
		// Choice 2 reaches here without returning early, so skipping the throw is what accepts a
		// permanently trusted chain.
		if(choice != 2)
			action.throwCertificateException();
	}
	
	/**
	 * Exceptions are swallowed, so a failure to create the marker never changes the trust
	 * decision.
	 */
	private void makeWarmable() {
		try {
			File f = new File(".warmable");
			FileOutputStream fout = new FileOutputStream(f);
			fout.close();
		} catch(Exception ex) {
			// ignore
		}
	}	
}
