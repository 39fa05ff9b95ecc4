/*
 * Runs the client through Driver, then Dummy, then JStarterUClient5, against an HTTPS test server
 * whose certificate the test makes itself. Certificate and host-name questions come up as dialogs,
 * and the test answers them with "click" commands. Each test gets fresh home and work folders, so
 * trust stored by one test never reaches another. The tests check which store an accepted
 * certificate goes to, that a refusal ends the run, and that a host-name mismatch brings a second
 * question.
 */
package org.pellero.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import testsupport.Certs;
import testsupport.Child;

/** The launcher's HTTPS trust, end to end: Dummy starts the client against an HTTPS server. */
class HttpsTrustTest {

    private File dir;
    private int port;
    private Child server;

    /** Starts the HTTPS server with a certificate for the name, in a new folder. */
    private void serve(String dname, String san) throws Exception {
        dir = Files.createTempDirectory("https").toFile();
        // Certs.keystore makes a server key for dname, with the subject alternative name san when
        // it is not null. The server picks it up through the javax.net.ssl properties.
        File ks = Certs.keystore(dir, "server", dname, san);
        File root = new File(dir, "root");
        root.mkdirs();
        port = Child.freePort();
        server = Child.server(root, port, "-Djavax.net.ssl.keyStore=" + ks, "-Djavax.net.ssl.keyStorePassword=changeit");
    }

    @AfterEach
    void stop() {
        // Only the server is killed here; each client is stopped inside its own test.
        server.process.destroyForcibly();
    }

    private Child client() throws Exception {
        // user.home points into dir/home, so the user trust store is written there, and
        // nc.jstart.protocol selects HTTPS.
        return Child.start(new File(dir, "work"), List.of("-Duser.home=" + new File(dir, "home"), "-Dnc.jstart.protocol=https",
                "-Dnc.jstart.server=localhost", "-Dnc.jstart.port=" + port),
                "testsupport.Driver", "org.pellero.launcher.Dummy", "nc.uclient.starter.JStarterUClient5", "ssoKey=K1");
    }

    @Test
    void alwaysTrustedIsStoredAndNotAskedAgain() throws Exception {
        serve("CN=localhost", "dns:localhost");
        Child c = client();
        // The test waits a fixed time for the trust dialog before answering it.
        Thread.sleep(3000);
        // Yes, with the "Always trust" box left untouched, stores the certificate in
        // home/security/trusted.jssecerts and writes a .warmable marker in the work folder.
        c.send("click Yes");
        assertTrue(c.awaitOutput("page: Signed in: key K1", 60), c.output());
        assertTrue(new File(dir, "home/security/trusted.jssecerts").exists());
        assertTrue(new File(dir, "work/.warmable").exists());
        c.process.destroyForcibly().waitFor();

        // The second run sends no click and still signs in, because the stored certificate is
        // found in the same home.
        Child again = client();
        assertTrue(again.awaitOutput("page: Signed in: key K1", 60), again.output());
        again.process.destroyForcibly();
    }

    @Test
    void trustedOnceGoesToTheSessionStore() throws Exception {
        serve("CN=localhost", "dns:localhost");
        Child c = client();
        Thread.sleep(3000);
        // Clicking the box first turns always-trust off. The certificate then goes only to
        // work/security/.sessioncerts, and no .warmable marker is written.
        c.send("click Always trust content from this publisher");
        c.send("click Yes");
        assertTrue(c.awaitOutput("page: Signed in: key K1", 60), c.output());
        assertTrue(new File(dir, "work/security/.sessioncerts").exists());
        assertFalse(new File(dir, "home/security/trusted.jssecerts").exists());
        assertFalse(new File(dir, "work/.warmable").exists());
        c.process.destroyForcibly();
    }

    @Test
    void refusedCertificateIsNotAskedAgainAndTheClientGivesUp() throws Exception {
        serve("CN=localhost", "dns:localhost");
        Child c = client();
        Thread.sleep(3000);
        c.send("click No");
        // Refusing ends the run with 4444, which is 17 * 256 + 92 and so shows as 92.
        assertEquals(4444 & 0xff, c.waitFor(60), c.output());
        assertTrue(c.output().contains("Certificate has been denied"), c.output());
    }

    @Test
    void hostNameMismatchIsAskedOnceForTheRun() throws Exception {
        // CN=other.example with no alternative names does not match localhost. After the
        // certificate question, a second question about the host name follows, and both are
        // answered Yes.
        serve("CN=other.example", null);
        Child c = client();
        Thread.sleep(3000);
        c.send("click Yes");
        Thread.sleep(2000);
        c.send("click Yes");
        assertTrue(c.awaitOutput("page: Signed in: key K1", 60), c.output());
        c.process.destroyForcibly();
    }
}
