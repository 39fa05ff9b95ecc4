/*
 * Trust manager built on the JSSE-internal X509ExtendedTrustManager, whose checks receive the host
 * and the endpoint-identification algorithm as strings. It loads the platform's default SunX509
 * trust manager from SunJSSE. When an algorithm other than HTTPS is named, it delegates to that
 * manager directly. Otherwise, with HTTPS or no algorithm, it packs the delegate's check, a
 * hostname check and an exception builder into a CheckTrustAction and hands it to an
 * X509TrustManagerWrapper around the same delegate. The two-argument checks forward with a null
 * host and algorithm, so they always take the wrapper path.
 */
package org.pellero.launcher.security;

import com.sun.net.ssl.internal.ssl.X509ExtendedTrustManager;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * 
 * This X509TrustManger is for internal trust manager. It only applies its own
 * trust handling when the endpoint algorithm is absent or "HTTPS"; other
 * algorithms are checked by the default trust manager.
 * 
 * 
 */
@SuppressWarnings("restriction")
public final class CustomInternalX509ExtendTrustManager extends
        X509ExtendedTrustManager {

    /**
     * Default SunX509 trust manager that does the chain validation, either directly or through the
     * action's checkTrust.
     */
    private X509ExtendedTrustManager trustManager = null;
    private X509TrustManagerWrapper wrapper;
    /**
     * Compared against the upper-cased algorithm name, so entries must be written in upper case.
     */
    private String[] supportedAlgs = { "HTTPS" };

    public CustomInternalX509ExtendTrustManager() throws KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException,
            CertificateException {

        // Using SunX509 TrustManager factory
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509",
                "SunJSSE");

        // A null KeyStore makes the factory initialize from the platform's default trust store.
        tmf.init((KeyStore) null);
        TrustManager[] tms = tmf.getTrustManagers();
        // The cast relies on the SunX509 factory returning an extended trust manager first; any
        // other type would throw ClassCastException here.
        trustManager = (X509ExtendedTrustManager) tms[0];
        wrapper = new X509TrustManagerWrapper(trustManager);

    }

    /** checkClientTrusted */
    public synchronized void checkClientTrusted(X509Certificate[] chain,
            String authType) throws CertificateException {
        // A null client and a null algorithm select the wrapper path in the overload below.
        checkClientTrusted(chain, authType, null, null);

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.sun.net.ssl.internal.ssl.X509ExtendedTrustManager#checkClientTrusted
     * (java.security.cert.X509Certificate[], java.lang.String,
     * java.lang.String, java.lang.String)
     */
    @Override
    public synchronized void checkClientTrusted(X509Certificate[] chain,
            String authType, String client, String algrithm)
            throws CertificateException {
        // A named non-HTTPS algorithm bypasses the wrapper and the hostname check entirely, so any
        // failure comes straight from the default trust manager.
        if ((algrithm != null) && !isSupportedAlgorithm(algrithm)) {
            // use the default trust check if algrithm is not HTTPS
            trustManager.checkClientTrusted(chain, authType, client, algrithm);
            return;
        }
        // The client string serves as both the peer and the URL for the action.
        checkTrusted(chain, authType, client, client, algrithm, true);

    }

    /** checkServerTrusted */
    public synchronized void checkServerTrusted(X509Certificate[] chain,
            String authType) throws CertificateException {
        checkServerTrusted(chain, authType, null, null);

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.sun.net.ssl.internal.ssl.X509ExtendedTrustManager#checkServerTrusted
     * (java.security.cert.X509Certificate[], java.lang.String,
     * java.lang.String, java.lang.String)
     */
    @Override
    public synchronized void checkServerTrusted(X509Certificate[] chain,
            String authType, String host, String algrithm)
            throws CertificateException {
        if ((algrithm != null) && !isSupportedAlgorithm(algrithm)) {
            // use the default trust check if algrithm is not HTTPS
            trustManager.checkServerTrusted(chain, authType, host, algrithm);
            return;
        }
        // The host doubles as the URL, so the wrapper sees the bare host name rather than an https
        // URL.
        checkTrusted(chain, authType, host, host, algrithm, false);

    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Reports the default trust store's issuers unchanged.
        return trustManager.getAcceptedIssuers();
    }

    // chain, authType, peer, url, algrithm, isClient
    private void checkTrusted(final X509Certificate[] chain,
            final String authType, final String peer, final String url,
            final String algrithm, final boolean isClient)
            throws CertificateException {
        // Each callback captures this call's arguments, so one action describes exactly one check;
        // whether and when each callback runs is left to the wrapper.
        CheckTrustAction action = new CheckTrustAction() {
            public void checkTrust() throws CertificateException {
                if (isClient){
                    // The peer is passed on as the delegate's host argument, together with the
                    // same algorithm.
                    trustManager.checkClientTrusted(chain, authType,
                            peer, algrithm);
                }else{
                    trustManager.checkServerTrusted(chain, authType,
                            peer, algrithm);
                }
            }

            public void throwCertificateException() throws CertificateException{
                if (isClient){
                    // The message names the peer when it is known, for example "Client:
                    // host.example is not trust".
                    throw (new CertificateException(
                            (peer == null) ? "Client is not trust"
                                    : "Client: " + peer + " is not trust"));
                }else{
                    throw (new CertificateException(
                            (peer == null) ? "Server is not trust"
                                    : "Server: " + peer + " is not trust"));
                }
            }
            public boolean verifyHost() {
                // Matches the peer against the names SecurityUtil.getServername returns for the
                // leaf certificate chain[0].
                return SecurityUtil.checkWildcardDomainList(peer,
                        SecurityUtil.getServername(chain[0]));
            }

            public String getPeer() {
                return peer;
            }

            public String getURL() {
                return url;
            }

        };
        wrapper.checkTrusted(chain, authType, action);
    }

    private boolean isSupportedAlgorithm(String algorithm) {
        for (int i = 0; i < supportedAlgs.length; i++) {
            // Upper-casing the input makes the match case-insensitive, so "https" matches "HTTPS".
            if (algorithm.toUpperCase().equals(supportedAlgs[i])) {
                return true;
            }
        }
        return false;
    }

}
