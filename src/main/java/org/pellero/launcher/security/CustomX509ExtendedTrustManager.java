/*
 * Trust manager for the public javax.net.ssl X509ExtendedTrustManager API, whose checks receive
 * the connection's SSLSocket or SSLEngine rather than strings. It validates with the default
 * SunX509 trust manager from SunJSSE and routes checks through an X509TrustManagerWrapper around
 * it. For sockets it reads the endpoint-identification algorithm and the handshake session, and
 * delegates straight to the default manager when a non-HTTPS algorithm is set. Otherwise, and
 * always for engines, it builds an https URL from the peer host and port and passes a
 * CheckTrustAction to the wrapper. The two-argument checks go to the wrapper's own methods with no
 * peer information.
 */
package org.pellero.launcher.security;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

public final class CustomX509ExtendedTrustManager extends
        X509ExtendedTrustManager {
    /**
     * Default trust manager loaded from the platform trust store; it performs the chain
     * validation.
     */
    private X509ExtendedTrustManager trustManager = null;
    private X509TrustManagerWrapper wrapper;
    /**
     * Matched case-insensitively by isSupportedAlgorithm.
     */
    private String[] supportedAlgs = { "HTTPS" };

    public CustomX509ExtendedTrustManager() throws KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException,
            CertificateException {

        TrustManagerFactory tmf = TrustManagerFactory
                .getInstance("SunX509",
                        "SunJSSE");
        // A null KeyStore initializes the factory from the default trust store.
        tmf.init((KeyStore) null);
        TrustManager[] tms = tmf.getTrustManagers();
        // The cast relies on the SunX509 factory returning an extended trust manager first.
        trustManager = (X509ExtendedTrustManager) tms[0];
        wrapper = new X509TrustManagerWrapper(trustManager);
    }

    /** checkClientTrusted */
    public synchronized void checkClientTrusted(X509Certificate[] chain,
            String authType) throws CertificateException {
        // With no socket or engine there is no peer host, so the wrapper's plain client check is
        // used instead of an action.
        wrapper.checkClientTrusted(chain, authType);
    }

    /**
     * @see javax.net.ssl.X509ExtendedTrustManager#checkClientTrusted(java.security.cert.X509Certificate[],
     *      java.lang.String, SSLEngine)
     */
    @Override
    public synchronized void checkClientTrusted(X509Certificate[] chain, String authType,
            SSLEngine engine) throws CertificateException {
        checkPeerTrusted(chain, authType, engine, true);
    }

    /**
     * @see javax.net.ssl.X509ExtendedTrustManager#checkServerTrusted(java.security.cert.X509Certificate[],
     *      java.lang.String, SSLEngine)
     */
    @Override
    public synchronized void checkServerTrusted(X509Certificate[] chain, String authType,
            SSLEngine sslEngine) throws CertificateException {
        checkPeerTrusted(chain, authType, sslEngine, false);
    }

    private void checkPeerTrusted(final X509Certificate[] chain,
            final String authType, final SSLEngine engine,
            final boolean isClient)
            throws CertificateException {
        // The peer host and port come from the engine; the host is null when the engine was
        // created without one.
        final String peer = engine.getPeerHost();
        final int port = engine.getPeerPort();
        String url = peer;

        if (peer != null) {
            url = "https://" + peer
                    + ((port == 443) ? "" : ":" + port);
        }
        // Unlike the socket path, the engine path never reads the endpoint algorithm, so every
        // engine check goes through the wrapper.
        checkTrusted(chain, authType, engine, peer, url, isClient);
    }

    /**
     * @see javax.net.ssl.X509ExtendedTrustManager#checkClientTrusted(java.security.cert.X509Certificate[],
     *      java.lang.String, java.net.Socket)
     */
    @Override
    public synchronized void checkClientTrusted(X509Certificate[] chain, String authType,
            Socket socket) throws CertificateException {
        checkPeerTrusted(chain, authType, socket, true);
    }

    /** checkServerTrusted */
    public synchronized void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        wrapper.checkServerTrusted(chain, authType);
    }

    /**
     * @see javax.net.ssl.X509ExtendedTrustManager#checkServerTrusted(java.security.cert.X509Certificate[],
     *      java.lang.String, java.net.Socket)
     */
    @Override
    public synchronized void checkServerTrusted(X509Certificate[] chain, String authType,
            Socket socket) throws CertificateException {
        checkPeerTrusted(chain, authType, socket, false);
    }

    private void checkPeerTrusted(final X509Certificate[] chain,
            final String authType, final Socket socket,
            final boolean isClient)
            throws CertificateException {

        // The cast requires an SSLSocket; a plain Socket would throw ClassCastException.
        SSLSocket sslSocket = (SSLSocket) socket;
        // The handshake session is used because trust is checked while the handshake is still
        // running, before the final session exists.
        SSLSession sslSession = sslSocket.getHandshakeSession();

        String algrithm = sslSocket.getSSLParameters()
                .getEndpointIdentificationAlgorithm();
        String peer = sslSession.getPeerHost();

        // An algorithm other than HTTPS bypasses the wrapper and the hostname check. A null
        // algorithm, meaning none was set, takes the wrapper path.
        if ((algrithm != null) && !isSupportedAlgorithm(algrithm)) {
            // use the default trust check if algrithm is not HTTPS
            if (isClient) {
                trustManager.checkClientTrusted(chain, authType, socket);
            } else {
                trustManager.checkServerTrusted(chain, authType, socket);
            }
            return;
        }

        // default url is the peer host
        int port = sslSession.getPeerPort();
        String url = peer;

        if (peer != null) {
            url = "https://" + peer
                    + ((port == 443) ? "" : ":" + port);
        }
        checkTrusted(chain, authType, socket, peer, url, isClient);
    }

    // chain, authType, socket, peer, url, isClient
    private void checkTrusted(final X509Certificate[] chain,
            final String authType, final Socket socket, final String peer,
            final String url, final boolean isClient)
            throws CertificateException {
        // The action binds this one check's arguments; whether checkTrust, verifyHost or
        // throwCertificateException runs, and in what order, is up to the wrapper.
        CheckTrustAction action = new CheckTrustAction() {

            public void checkTrust() throws CertificateException {
                if (isClient) {
                    // The socket overload lets the default trust manager apply the socket's own
                    // SSL parameters, such as its endpoint identification algorithm.
                    trustManager.checkClientTrusted(chain, authType, socket);
                } else {
                    trustManager.checkServerTrusted(chain, authType, socket);
                }
            }

            public void throwCertificateException()
                    throws CertificateException {

                if (isClient) {
                    throw (new CertificateException(
                            (peer == null ? "Client is not trust"
                                    : "Client: " + peer + " is not trust")));
                } else {
                    throw (new CertificateException(
                            (peer == null ? "Server is not trust" : "Server: "
                                    + peer + " is not trust")));
                }
            }

            public boolean verifyHost() {
                // With no known peer host there is nothing to compare against, so the host check
                // passes.
                if (peer != null) {
                    // Compares the peer with the names SecurityUtil.getServername returns for the
                    // leaf certificate chain[0].
                    return SecurityUtil.checkWildcardDomainList(peer,
                            SecurityUtil.getServername(chain[0]));
                }
                return true;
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

    private void checkTrusted(final X509Certificate[] chain,
            final String authType, final SSLEngine engine, final String peer,
            final String url, final boolean isClient)
            throws CertificateException {
        // Same callbacks as the socket version, except that the delegate checks use the SSLEngine
        // overloads.
        CheckTrustAction action = new CheckTrustAction() {

            public void checkTrust() throws CertificateException {
                if (isClient) {
                    trustManager.checkClientTrusted(chain, authType, engine);
                } else {
                    trustManager.checkServerTrusted(chain, authType, engine);
                }
            }

            public boolean verifyHost() {
                if (peer != null) {
                    return SecurityUtil.checkWildcardDomainList(peer,
                            SecurityUtil.getServername(chain[0]));
                }
                return true;
            }

            public String getPeer() {
                return peer;
            }

            public String getURL() {
                return url;
            }

            public void throwCertificateException()
                    throws CertificateException {
                if (isClient) {
                    throw (new CertificateException(
                            (peer == null ? "Client is not trust" : "Client: "
                                    + peer + "is not trust")));
                } else {
                    throw (new CertificateException(
                            (peer == null ? "Server is not trust" : "Server: "
                                    + peer + "is not trust")));
                }
            }

        };
        wrapper.checkTrusted(chain, authType, action);
    }

    /** getAcceptedIssuers */
    public X509Certificate[] getAcceptedIssuers() {
        // Issuers come from the wrapper here, not directly from the default manager.
        return wrapper.getAcceptedIssuers();
    }

    private boolean isSupportedAlgorithm(String algorithm) {
        for (int i = 0; i < supportedAlgs.length; i++) {
            // equalsIgnoreCase lets both "https" and "HTTPS" count as supported.
            if (algorithm.equalsIgnoreCase(supportedAlgs[i])) {
                return true;
            }
        }
        return false;
    }

}
