package org.pellero.launcher.security;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.Certs;
import testsupport.Ui;

/**
 * The wrapper's choices: a test CA stands in the user's root store, so a chain it signed passes
 * the root check; without security.cert.autoaccept the user is asked about it all the same.
 */
class X509TrustManagerWrapperTest {
    static File dir, ca;
    static String home, work;
    static X509TrustManager platform;
    static X509TrustManagerWrapper wrapper;
    /**
     * Numbers the leaf aliases, so every signed chain gets its own key store file and key pair.
     */
    static int count;

    @BeforeAll
    static void stores() throws Exception {
        dir = Files.createTempDirectory("wrapper").toFile();
        home = System.getProperty("user.home");
        work = System.getProperty("user.dir");
        // The properties are swapped before reset and before the wrapper is built, so the files
        // the tests look for under home/security and work/security lie in the temporary folder.
        // restore puts the old values back.
        System.setProperty("user.home", new File(dir, "home").getPath());
        System.setProperty("user.dir", new File(dir, "work").getPath());
        ca = Certs.keystore(dir, "ca", "CN=Test CA", null, "-ext", "bc:c");
        KeyStore roots = KeyStore.getInstance("JKS");
        roots.load(null, null);
        // Certs.signed returns [leaf, ca], so the second element is the CA certificate; the
        // throwaway leaf "x" is only a way to read it.
        roots.setCertificateEntry("ca", Certs.signed(dir, ca, "x", "CN=x", null)[1]);
        new File(dir, "home/security").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "home/security/cacerts"))) {
            roots.store(out, "changeit".toCharArray());
        }
        X509TrustManagerWrapper.reset();
        platform = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) throws CertificateException {
                throw new CertificateException("untrusted");
            }

            public void checkServerTrusted(X509Certificate[] c, String a) throws CertificateException {
                // Only a chain whose first subject is exactly CN=platform passes, so every
                // CA-signed chain here fails the platform check and reaches the wrapper's own
                // handling.
                if (!"CN=platform".equals(c[0].getSubjectX500Principal().getName()))
                    throw new CertificateException("untrusted");
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        wrapper = new X509TrustManagerWrapper(platform);
    }

    @AfterAll
    static void restore() {
        System.setProperty("user.home", home);
        System.setProperty("user.dir", work);
        // hostMismatchTrustedAlwaysIsStoredAndMadeWarmable leaves a .warmable file at this
        // relative path. Deleting it keeps a later run's validChain test from finding it.
        new File(".warmable").delete();
    }

    static X509Certificate[] signed(String... extra) throws Exception {
        return Certs.signed(dir, ca, "c" + (++count), "CN=localhost", null, extra);
    }

    /**
     * Returns "ok" when checkTrusted returns, otherwise the message of what it threw. hostOk feeds
     * verifyHost, and getPeer and getURL give the wrapper a fixed peer and address.
     */
    static Object check(X509Certificate[] chain, boolean hostOk, String... answers) throws Exception {
        return Ui.run(() -> {
            wrapper.checkTrusted(chain, "RSA", new CheckTrustAction() {
                public void checkTrust() throws CertificateException {
                    platform.checkServerTrusted(chain, "RSA");
                }

                public void throwCertificateException() throws CertificateException {
                    // The tests expect this message after a refusal, which shows that a No comes
                    // back through throwCertificateException and not through the platform's
                    // "untrusted".
                    throw new CertificateException("Server is not trusted");
                }

                public boolean verifyHost() {
                    return hostOk;
                }

                public String getPeer() {
                    return "localhost";
                }

                public String getURL() {
                    return "https://localhost";
                }
            });
            return "ok";
        }, answers);
    }

    @Test
    void trustedByThePlatformAsksNothing() throws Exception {
        // No answers are given, so any dialog fails the test: a platform-trusted certificate must
        // pass silently.
        assertEquals("ok", check(new X509Certificate[] { Certs.cert(dir, "p", "CN=platform", null) }, true));
    }

    /** security.cert.autoaccept is not set, so even a valid chain from a known root is asked about. */
    @Test
    void validChainFromAKnownRootTrustedOnceIsKeptForTheSession() throws Exception {
        X509Certificate[] chain = signed();
        assertEquals("ok", check(chain, true, "Always trust content from this publisher", "Yes"));
        // Trust for the session only: no .warmable marker, but a .sessioncerts file appears under
        // the swapped working folder.
        assertFalse(new File(".warmable").exists());
        assertTrue(new File(dir, "work/security/.sessioncerts").exists());
        assertTrue(SecurityUtil.getSessionCertStore() instanceof FileCertStore);
        FileCertStore session = (FileCertStore) SecurityUtil.getSessionCertStore();
        session.load();
        assertTrue(session.contains(chain[0]));
        // Given no answers, this passes only if the session store now trusts the chain without a
        // dialog.
        assertEquals("ok", check(chain, true));
    }

    @Test
    void expiredAskedAndRefusedIsDeniedForTheRun() throws Exception {
        // The extra options start validity 40 days back and last 10 days, so the leaf expired
        // about 30 days ago.
        X509Certificate[] chain = signed("-startdate", "-40d", "-validity", "10");
        assertEquals("Server is not trusted", check(chain, true, "No"));
        // With no answers, the same chain is rejected without a dialog and with a different
        // message, so the refusal is kept for the rest of the run.
        assertEquals("Certificate has been denied", check(chain, true));
    }

    @Test
    void hostMismatchTrustedAlwaysIsStoredAndMadeWarmable() throws Exception {
        X509Certificate[] chain = signed();
        // verifyHost is false, and a single Yes stores the leaf in home/security/trusted.jssecerts
        // and creates .warmable. The unanswered check afterwards shows that the stored trust also
        // covers the host mismatch.
        assertEquals("ok", check(chain, false, "Yes"));
        assertTrue(new File(".warmable").exists());
        FileCertStore trusted = new FileCertStore(new File(dir, "home/security/trusted.jssecerts"), "t", "t");
        trusted.load();
        assertTrue(trusted.contains(chain[0]));
        assertEquals("ok", check(chain, false));
    }
}
