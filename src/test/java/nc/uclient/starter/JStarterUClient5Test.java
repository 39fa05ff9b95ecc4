/*
 * Tests JStarterUClient5 end to end as a child JVM against the ServedTest server, each test in its
 * own working folder under dir. The client runs either alone, with a query string as its argument,
 * or in warm mode, where it writes a port file and takes numbered commands through Child.warm.
 * Checks cover the page the client prints, the server's request log, the window state printed by
 * testsupport.Driver, and exit codes, whose low byte is all the OS reports.
 */
package nc.uclient.starter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import testsupport.Child;
import testsupport.ServedTest;

class JStarterUClient5Test extends ServedTest {
    /**
     * The server host and port properties always come first, then the extra ones. The client's own
     * arguments follow the two class names.
     */
    private Child client(String dirName, List<String> extra, String... args) throws Exception {
        List<String> props = new java.util.ArrayList<>(Arrays.asList("-Dnc.jstart.server=localhost", "-Dnc.jstart.port=" + port));
        props.addAll(extra);
        // Slot 0 holds Driver and slot 1 holds the client main class, so args is copied in from
        // index 2.
        String[] main = new String[args.length + 2];
        main[0] = "testsupport.Driver";
        main[1] = "nc.uclient.starter.JStarterUClient5";
        System.arraycopy(args, 0, main, 2, args.length);
        return Child.start(new File(dir, dirName), props, main);
    }

    @Test
    void standaloneSignsInWithTheKeyAndOpensTheNode() throws Exception {
        // A single argument both signs in with K1 and opens node N1.
        Child c = client("std", Collections.emptyList(), "ssoKey=K1&nodeid=N1");
        assertTrue(c.awaitOutput("page: node N1", 60), c.output());
        assertTrue(c.output().contains("page: Signed in: key K1"));
        c.send("show");
        assertTrue(c.awaitOutput("driver: done show", 30));
        String out = c.output();
        // The printed window state includes " - localhost:<port>", so the window shows which
        // server it is connected to.
        assertTrue(out.contains(" - localhost:" + port + " visible=true"), out);
        // Each server log line gives the method, path, request body and status.
        assertTrue(server.output().contains("POST /service/jstarterservlet ssoKey=K1&nodeid=N1 200"), server.output());
        c.send("close");
        // Closing a connected client exits with 0; compare the 9999 exit when the server cannot be
        // reached.
        assertEquals(0, c.waitFor(30));
    }

    @Test
    void bareKeySignsInThroughTheLauncher() throws Exception {
        // A bare "K9", with no "ssoKey=", is still taken as the key. Started through Dummy with no
        // Driver, this child cannot take commands, so it is killed.
        Child c = Child.start(new File(dir, "bare"), Arrays.asList("-Dnc.jstart.server=localhost", "-Dnc.jstart.port=" + port),
                "org.pellero.launcher.Dummy", "nc.uclient.starter.JStarterUClient5", "K9");
        assertTrue(c.awaitOutput("page: Signed in: key K9", 60), c.output());
        c.process.destroyForcibly();
    }

    @Test
    void withoutAKeyTheLoginPageShows() throws Exception {
        Child c = client("login", Collections.emptyList());
        assertTrue(c.awaitOutput("page: Login page", 60), c.output());
        c.process.destroyForcibly();
    }

    @Test
    void missingPortExits6665() throws Exception {
        // Without nc.jstart.port the client exits with 6665, which shows as 9.
        Child c = Child.start(new File(dir, "noport"), Arrays.asList("-Dnc.jstart.server=localhost"), "nc.uclient.starter.JStarterUClient5");
        assertEquals(6665 & 0xff, c.waitFor(60));
    }

    @Test
    void unreachableServerShowsTheErrorAndClosingExits9999() throws Exception {
        // Nothing listens on a fresh free port, so every connection is refused.
        int nobody = Child.freePort();
        Child c = Child.start(new File(dir, "down"), Arrays.asList("-Dnc.jstart.server=localhost", "-Dnc.jstart.port=" + nobody),
                "testsupport.Driver", "nc.uclient.starter.JStarterUClient5");
        assertTrue(c.awaitOutput("URL:http://localhost:" + nobody, 60), c.output());
        c.send("show");
        // The message is matched exactly as the client prints it, spelling included.
        assertTrue(c.awaitOutput("[Error: http://localhost:" + nobody + " is not avaliable now]", 30), c.output());
        c.send("close");
        // 9999 is 39 * 256 + 15, so the status seen is 15.
        assertEquals(9999 & 0xff, c.waitFor(30));
    }

    @Test
    void standardErrorIsWrittenOnce() throws Exception {
        Child c = client("err", Collections.emptyList(), "ssoKey=K1&nodeid=N1");
        // the node opener on the applet is absent, and its stack trace goes to standard error
        assertTrue(c.awaitOutput("NoSuchMethodException", 60), c.output());
        // If every character of standard error were written twice, "java" in the stack trace would
        // read "jjaavvaa".
        assertFalse(c.output().contains("jjaavvaa"), c.output());
        c.process.destroyForcibly();
    }

    @Test
    void connectsThroughTheConfiguredProxy() throws Exception {
        // The client works in p/b/c, and setting.cfg sits two folders up in p, which is where the
        // client finds it.
        new File(dir, "p/b/c").mkdirs();
        Files.write(new File(dir, "p/setting.cfg").toPath(),
                ("NetworkProxy=HTTP=http://localhost:" + port + " HTTPS=http://localhost:" + port + "\n").getBytes());
        // Nothing serves proxied.example:80, so the sign-in can reach the test server only through
        // the proxy named in setting.cfg, with useUClientProxies set.
        Child c = Child.start(new File(dir, "p/b/c"), Arrays.asList("-Dnc.jstart.server=proxied.example", "-Dnc.jstart.port=80",
                "-Djava.net.useUClientProxies=true"), "nc.uclient.starter.JStarterUClient5", "ssoKey=P1");
        assertTrue(c.awaitOutput("page: Signed in: key P1", 60), c.output());
        assertTrue(server.output().contains("POST /service/jstarterservlet ssoKey=P1 200"), server.output());
        c.process.destroyForcibly();
    }

    /**
     * These flags start warm mode: the client writes a port file in its working folder and answers
     * Child.warm commands.
     */
    private static final List<String> WARM = Arrays.asList("-Duclient=true", "-Duclient.ultraSpeed=true");

    @Test
    void warmModeAnswersItsPortCommands() throws Exception {
        List<String> label = new java.util.ArrayList<>(WARM);
        // procLabel names the port file label.port. Without it the file is warm.port, as in the
        // tests below.
        label.add("-Duclient.procLabel=label.port");
        Child c = client("warm", label, "ssoKey=K1");
        File portFile = new File(dir, "warm/label.port");
        assertTrue(Child.awaitFile(portFile, 60), c.output());
        assertTrue(c.awaitOutput("page: Signed in: key K1", 60), c.output());
        // Command 3 reports whether the window is visible: false here, after a sign-in with no
        // show.
        assertFalse(Child.warm(portFile, 3, null));
        // Command 2 with a query logs the current session out, signs in with K2, opens N2 and
        // shows the window. A leading "?" is accepted, and the admin test shows the query also
        // works without it.
        Child.warm(portFile, 2, "?ssoKey=K2&nodeid=N2");
        assertTrue(c.awaitOutput("page: node N2", 30), c.output());
        String out = c.output();
        // The logout must come before the new sign-in in the output.
        assertTrue(out.indexOf("logout") < out.indexOf("page: Signed in: key K2"), out);
        assertTrue(Child.warm(portFile, 3, null));

        c.send("close");
        // In warm mode, closing the window goes back to the login page and hides the window
        // instead of exiting.
        assertTrue(c.awaitOutput("page: Login page", 30), c.output());
        Thread.sleep(1000);
        assertFalse(Child.warm(portFile, 3, null), "closing hides the window");
        // Command 1 shows the window again without a new login.
        Child.warm(portFile, 1, null);
        Thread.sleep(1000);
        assertTrue(Child.warm(portFile, 3, null));
        // Command 0 exits with the given code. The port file is deleted on the way out.
        Child.warm(portFile, 0, "7");
        assertEquals(7, c.waitFor(30));
        assertFalse(portFile.exists(), "the process label goes with the process");
    }

    @Test
    void adminWarmPortFileAndTheIufoLoader() throws Exception {
        // isAdmin changes the port file's name to admin_warm.port.
        Child c = client("admin", Arrays.asList("-Duclient=true", "-Duclient.ultraSpeed=true", "-DisAdmin=true"));
        File portFile = new File(dir, "admin/admin_warm.port");
        assertTrue(Child.awaitFile(portFile, 60), c.output());
        // The uiloader entry in the query selects the IUFO loader, whose page names the
        // ServiceLookuperServlet URL on this server.
        Child.warm(portFile, 2, "ssoKey=I1&uiloader=nc.ui.iufo.applet.uclient.Loader");
        assertTrue(c.awaitOutput("page: IUFO client, in server false, lookup http://localhost:" + port + "/ServiceLookuperServlet", 30), c.output());
        c.process.destroyForcibly();
    }

    @Test
    void serverGoneWhileHiddenExits5555() throws Exception {
        Child c = client("gone", WARM);
        File portFile = new File(dir, "gone/warm.port");
        assertTrue(Child.awaitFile(portFile, 60), c.output());
        Child.warm(portFile, 1, null);
        Thread.sleep(1500);
        // The server dies while the window is hidden. Closing then exits with 5555, which is 21 *
        // 256 + 179 and so shows as 179.
        server.process.destroyForcibly().waitFor();
        c.send("close");
        assertEquals(5555 & 0xff, c.waitFor(60), c.output());
    }

    @Test
    void serverGoneWhileShownMarksItUnreachable() throws Exception {
        Child c = client("shown", WARM);
        File portFile = new File(dir, "shown/warm.port");
        assertTrue(Child.awaitFile(portFile, 60), c.output());
        Child.warm(portFile, 1, null);
        Thread.sleep(1500);
        // This time the window is confirmed visible before the server dies, so closing ends with
        // 9999, the same as the unreachable-server case.
        assertTrue(Child.warm(portFile, 3, null));
        server.process.destroyForcibly().waitFor();
        Child.warm(portFile, 1, null);
        Thread.sleep(1500);
        c.send("close");
        assertEquals(9999 & 0xff, c.waitFor(60), c.output());
    }

    @Test
    void closePromptAsksFirst() throws Exception {
        File work = new File(dir, "a/b/c");
        work.mkdirs();
        // needCloseprompt=1 in a/setting.cfg, two folders above the working folder, makes closing
        // ask first. No keeps the window visible, and Yes exits with 0.
        Files.write(new File(dir, "a/setting.cfg").toPath(), "uclient.nc.needCloseprompt=1\n".getBytes());
        Child c = client("a/b/c", Collections.emptyList());
        assertTrue(c.awaitOutput("page: Login page", 60), c.output());
        c.send("close");
        c.send("click No");
        c.send("show");
        assertTrue(c.awaitOutput("visible=true", 30), c.output());
        c.send("close");
        c.send("click Yes");
        assertEquals(0, c.waitFor(30), c.output());
    }
}
