/*
 * Tests CertificateHostnameVerifier. Names carried in the certificate pass without a question,
 * other names bring up a dialog, and a Yes is remembered per host and name until reset. Ui.run
 * calls verify and, when a button is given, answers the dialog with it.
 */
package org.pellero.launcher.security;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.junit.jupiter.api.Test;

import testsupport.Certs;
import testsupport.Ui;

class CertificateHostnameVerifierTest {

    /**
     * The proxy answers only getPeerCertificates and returns null for every other method. With no
     * certificate it throws SSLPeerUnverifiedException, as a session without a verified peer does.
     */
    static SSLSession session(Certificate cert) {
        return (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(), new Class<?>[] { SSLSession.class },
                (p, m, a) -> {
                    if (!m.getName().equals("getPeerCertificates")) return null;
                    if (cert == null) throw new SSLPeerUnverifiedException("none");
                    return new Certificate[] { cert };
                });
    }

    @Test
    void namesInTheCertificateAreAcceptedOthersAskedAndAYesRemembered() throws Exception {
        File dir = Files.createTempDirectory("hv").toFile();
        X509Certificate c = Certs.cert(dir, "w", "CN=server.example", "dns:*.apps.example");
        CertificateHostnameVerifier v = new CertificateHostnameVerifier();
        // reset clears the remembered answers, which are shared across instances, so this test
        // starts clean.
        CertificateHostnameVerifier.reset();
        // Matching against CN=server.example ignores case, and the wildcard alternative name
        // *.apps.example covers a.apps.example.
        assertEquals(true, Ui.run(() -> v.verify("SERVER.example", session(c))));
        assertEquals(true, Ui.run(() -> v.verify("a.apps.example", session(c))));
        // No returns false and is not remembered, so the next call asks again.
        assertEquals(false, Ui.run(() -> v.verify("localhost", session(c)), "No"));
        assertEquals(true, Ui.run(() -> v.verify("localhost", session(c)), "Yes"));
        // No button is given, so the earlier Yes has to be what decides the result.
        assertEquals(true, Ui.run(() -> v.verify("localhost", session(c))), "remembered for this host and name");
        // A session without a peer certificate is refused.
        assertEquals(false, Ui.run(() -> v.verify("localhost", session(null))));
        CertificateHostnameVerifier.reset();
        // After reset the earlier Yes is forgotten, so the question comes back.
        assertEquals(false, Ui.run(() -> v.verify("localhost", session(c)), "No"));
    }
}
