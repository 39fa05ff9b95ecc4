package org.pellero.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import testsupport.Certs;
import testsupport.Child;

/** The launcher's HTTPS trust, end to end: Dummy starts the client against an HTTPS server. */
class HttpsTrustTest {

    private static Child server(File dir, String dname, String san) throws Exception {
        File ks = Certs.keystore(dir, "server", dname, san);
        File root = new File(dir, "root");
        root.mkdirs();
        return Child.server(root, Child.freePort(), "-Djavax.net.ssl.keyStore=" + ks, "-Djavax.net.ssl.keyStorePassword=changeit");
    }

    private static int port(Child server) throws Exception {
        String out = server.output();
        return Integer.parseInt(out.substring(out.indexOf("port ") + 5, out.indexOf(',')));
    }

    private static Child client(File dir, Child server) throws Exception {
        return Child.start(new File(dir, "work"), List.of("-Duser.home=" + new File(dir, "home"), "-Dnc.jstart.protocol=https",
                "-Dnc.jstart.server=localhost", "-Dnc.jstart.port=" + port(server)),
                "testsupport.Driver", "org.pellero.launcher.Dummy", "nc.uclient.starter.JStarterUClient5", "ssoKey=K1");
    }

    @Test
    void alwaysTrustedIsStoredAndNotAskedAgain() throws Exception {
        File dir = Files.createTempDirectory("https").toFile();
        Child server = server(dir, "CN=localhost", "dns:localhost");
        try {
            Child c = client(dir, server);
            Thread.sleep(3000);
            c.send("click Yes");
            assertTrue(c.awaitOutput("page: Signed in: key K1", 60), c.output());
            assertTrue(new File(dir, "home/security/trusted.jssecerts").exists());
            assertTrue(new File(dir, "work/.warmable").exists());
            c.process.destroyForcibly().waitFor();

            Child again = client(dir, server);
            assertTrue(again.awaitOutput("page: Signed in: key K1", 60), again.output());
            again.process.destroyForcibly();
        } finally {
            server.process.destroyForcibly();
        }
    }

    @Test
    void trustedOnceGoesToTheSessionStore() throws Exception {
        File dir = Files.createTempDirectory("https").toFile();
        Child server = server(dir, "CN=localhost", "dns:localhost");
        try {
            Child c = client(dir, server);
            Thread.sleep(3000);
            c.send("click Always trust content from this publisher");
            c.send("click Yes");
            assertTrue(c.awaitOutput("page: Signed in: key K1", 60), c.output());
            assertTrue(new File(dir, "work/security/.sessioncerts").exists());
            assertFalse(new File(dir, "home/security/trusted.jssecerts").exists());
            assertFalse(new File(dir, "work/.warmable").exists());
            c.process.destroyForcibly();
        } finally {
            server.process.destroyForcibly();
        }
    }

    @Test
    void refusedCertificateIsNotAskedAgainAndTheClientGivesUp() throws Exception {
        File dir = Files.createTempDirectory("https").toFile();
        Child server = server(dir, "CN=localhost", "dns:localhost");
        try {
            Child c = client(dir, server);
            Thread.sleep(3000);
            c.send("click No");
            assertEquals(4444 & 0xff, c.waitFor(60), c.output());
            assertTrue(c.output().contains("Certificate has been denied"), c.output());
        } finally {
            server.process.destroyForcibly();
        }
    }

    @Test
    void hostNameMismatchIsAskedOnceForTheRun() throws Exception {
        File dir = Files.createTempDirectory("https").toFile();
        Child server = server(dir, "CN=other.example", null);
        try {
            Child c = client(dir, server);
            Thread.sleep(3000);
            c.send("click Yes");
            Thread.sleep(2000);
            c.send("click Yes");
            assertTrue(c.awaitOutput("page: Signed in: key K1", 60), c.output());
            c.process.destroyForcibly();
        } finally {
            server.process.destroyForcibly();
        }
    }
}
