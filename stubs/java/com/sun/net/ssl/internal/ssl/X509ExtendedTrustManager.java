/*
 * Stand-in for the JDK 6 internal trust manager class that current JDKs lack: an X509TrustManager
 * whose checks also take the peer host and the endpoint-identification algorithm.
 */
package com.sun.net.ssl.internal.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public abstract class X509ExtendedTrustManager implements X509TrustManager {

	public abstract void checkClientTrusted(X509Certificate[] chain, String authType, String host, String algorithm)
			throws CertificateException;

	public abstract void checkServerTrusted(X509Certificate[] chain, String authType, String host, String algorithm)
			throws CertificateException;
}
