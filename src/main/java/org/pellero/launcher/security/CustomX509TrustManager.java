/*
 * Builds the platform's default X509 trust manager from the SunJSSE provider and sends every trust
 * check and issuer query through an X509TrustManagerWrapper around it. The wrapper is set only in
 * the constructor, so every method depends on construction having succeeded.
 */
package org.pellero.launcher.security;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class CustomX509TrustManager implements X509TrustManager {

	X509TrustManagerWrapper wrapper;
	private X509TrustManager trustManager = null;

	public CustomX509TrustManager() throws KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509", "SunJSSE");
		// Passing a null KeyStore makes the factory use the platform's default trust material
		// rather than a caller-supplied keystore.
		tmf.init((KeyStore) null);
		
		TrustManager[] tms = tmf.getTrustManagers();
		// Only the first manager the factory returns is used, and it is cast to X509TrustManager.
		trustManager = (X509TrustManager) tms[0];

		wrapper = new X509TrustManagerWrapper(trustManager);
	}
	
	/**
	 * Synchronized, so client and server checks on one instance run one at a time;
	 * getAcceptedIssuers is not synchronized.
	 */
	public synchronized void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		wrapper.checkClientTrusted(chain, authType);
	}
	
	public synchronized void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		wrapper.checkServerTrusted(chain, authType);
	}
	
	public X509Certificate[] getAcceptedIssuers() {
		return wrapper.getAcceptedIssuers();
	}

}
