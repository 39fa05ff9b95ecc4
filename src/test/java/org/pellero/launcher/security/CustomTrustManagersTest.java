/*
 * Starts a local TLS server with a new self-signed certificate for localhost. A client whose only
 * trust manager is CustomX509ExtendedTrustManager then handshakes with it under a chosen endpoint
 * identification algorithm, while Ui.run answers any dialog the handshake raises. The tests expect
 * LDAPS to fail without a dialog. With https or no algorithm, the user is expected to be asked,
 * and the handshake completes only when trust is granted.
 */
package org.pellero.launcher.security;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.junit.jupiter.api.Test;

import testsupport.Certs;
import testsupport.Ui;

class CustomTrustManagersTest {

    /** Handshakes with a server whose certificate is self-signed, under the given algorithm. */
    static Object handshake(String algorithm, String... answers) throws Exception {
        // Each call makes a new temporary folder and a new key pair, so no two calls present the
        // same certificate.
        File dir = Files.createTempDirectory("tm").toFile();
        KeyStore keys = Certs.load(Certs.keystore(dir, "s", "CN=localhost", "dns:localhost"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, "changeit".toCharArray());
        SSLContext serverCtx = SSLContext.getInstance("TLS");
        serverCtx.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which the client reads back with getLocalPort.
        SSLServerSocket server = (SSLServerSocket) serverCtx.getServerSocketFactory().createServerSocket(0);
        // Accepting runs on its own thread because accept and the server side of the handshake
        // block until the client connects. A handshake the client refuses ends in an exception
        // that is swallowed here.
        Thread accept = new Thread(() -> {
            try (SSLSocket s = (SSLSocket) server.accept()) {
                s.startHandshake();
            } catch (Exception e) {
                // the client refused
            }
        });
        accept.start();
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[] { new CustomX509ExtendedTrustManager() }, null);
        try {
            // The client handshake runs inside Ui.run so a trust dialog can be answered from this
            // thread. A failure comes back as the exception's message, which is why the tests only
            // compare the result with "ok".
            return Ui.run(() -> {
                try (SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket("localhost", server.getLocalPort())) {
                    SSLParameters p = s.getSSLParameters();
                    p.setEndpointIdentificationAlgorithm(algorithm);
                    s.setSSLParameters(p);
                    s.startHandshake();
                    return "ok";
                }
            }, answers);
        } finally {
            // Closing in finally frees the port even when the handshake or Ui.run throws.
            server.close();
        }
    }

    @Test
    void otherAlgorithmsAreLeftToThePlatformCheck() throws Exception {
        // No answers are given, so a dialog would make Ui.run fail the test: the self-signed
        // certificate must be rejected without asking.
        assertNotEquals("ok", handshake("LDAPS"));
    }

    @Test
    void httpsOrNoAlgorithmAsksTheUser() throws Exception {
        // Pressing No leaves the handshake failing. The next call presses the always-trust button
        // and then Yes, after which the https handshake completes.
        assertNotEquals("ok", handshake(null, "No"));
        assertEquals("ok", handshake("https", "Always trust content from this publisher", "Yes"));
    }
}
