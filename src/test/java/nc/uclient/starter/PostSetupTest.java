/*
 * Tests PostSetup, which fetches the resources listed in PostSetup.res, or also those in resIUFO,
 * from a server and fills a local NCCACHE folder. PostSetup runs in a child JVM against a
 * Child.server serving a temp root, and the server log shows which CODE paths were requested.
 * loadResources is also called directly with a Recorder that notes each request.
 */
package nc.uclient.starter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import testsupport.Child;
import testsupport.Recorder;

class PostSetupTest {

    /**
     * Returns the first entry of list that other lacks. get() throws NoSuchElementException if
     * there is none, so resIUFO must hold at least one entry that res does not.
     */
    static String unique(String[] list, String[] other) {
        List<String> o = Arrays.asList(other);
        return Arrays.stream(list).filter(s -> !o.contains(s)).findFirst().get();
    }

    @Test
    void warmsTheCacheFromTheServer() throws Exception {
        File dir = Files.createTempDirectory("postsetup").toFile();
        File root = new File(dir, "root");
        // Only this first non-class entry of res gets a file, so it is the one request expected to
        // return 200.
        String found = Arrays.stream(PostSetup.res).filter(s -> !s.endsWith(".class")).findFirst().get();
        new File(root, "CODE/" + found).getParentFile().mkdirs();
        Files.write(new File(root, "CODE/" + found).toPath(), "a=b".getBytes());
        int port = Child.freePort();
        Child server = Child.server(root, port);
        try {
            // nc.url points at the test server, and user.home moves the cache into the temp
            // folder, where NCCACHE/localhost_<port> is expected.
            List<String> url = Arrays.asList("-Dnc.url=http://localhost:" + port, "-Duser.home=" + dir);
            assertEquals(0, Child.start(new File(dir, "run"), url, "nc.uclient.starter.PostSetup", "setup").waitFor(120));
            String log = server.output();
            assertTrue(log.contains("GET /CodeSynServlet null 200"), log);
            assertTrue(log.contains("/CODE/" + found + " null 200"), log);
            // The last entry of res is requested with any status, which shows the whole list is
            // walked.
            assertTrue(log.contains("/CODE/" + PostSetup.res[PostSetup.res.length - 1] + " "), log);
            // Without uclient.isIUFO, an entry that only resIUFO has is never fetched.
            assertFalse(log.contains("/CODE/" + unique(PostSetup.resIUFO, PostSetup.res) + " "));
            assertTrue(new File(dir, "NCCACHE/localhost_" + port).isDirectory());

            List<String> iufo = new ArrayList<>(url);
            iufo.add("-Duclient.isIUFO=true");
            // With uclient.isIUFO=true and no argument, the IUFO-only entry is fetched too, and
            // the run still exits with 0.
            assertEquals(0, Child.start(new File(dir, "iufo"), iufo, "nc.uclient.starter.PostSetup").waitFor(120));
            assertTrue(server.output().contains("/CODE/" + unique(PostSetup.resIUFO, PostSetup.res) + " "));
        } finally {
            server.process.destroyForcibly();
        }
    }

    @Test
    void usageOtherArgumentsAndFailure() throws Exception {
        File dir = Files.createTempDirectory("postsetup").toFile();
        // Without nc.url or any argument, the usage text is printed and the exit is 0. useConsole
        // sends the usage to the console, so no postSetup.log is created.
        Child usage = Child.start(dir, List.of("-Duclient.useConsole=true"), "nc.uclient.starter.PostSetup");
        assertEquals(0, usage.waitFor(60));
        assertTrue(usage.output().contains("Usage: PostSetup [setup]"));
        assertFalse(new File(dir, "postSetup.log").exists());

        assertEquals(0, Child.start(dir, Collections.emptyList(), "nc.uclient.starter.PostSetup", "check").waitFor(60));
        // An unknown argument such as "check" exits with 0 and leaves an empty log.
        assertEquals(0, new File(dir, "postSetup.log").length());

        int nobody = Child.freePort();
        // With an unreachable server, the run exits with 1.
        assertEquals(1, Child.start(dir, List.of("-Dnc.url=http://localhost:" + nobody, "-Duser.home=" + dir),
                "nc.uclient.starter.PostSetup").waitFor(60));
    }

    @Test
    void loadResourcesLoadsClassesOnlyWhenAsked() {
        String[] list = { "a/b/C.class", "a/b/x.properties" };
        Recorder r = new Recorder();
        // With true, a ".class" path becomes a class name and is loaded as a class: a/b/C.class
        // becomes a.b.C. Other paths are asked for as resources.
        PostSetup.loadResources(r, list, true);
        assertEquals(List.of("class a.b.C", "resource a/b/x.properties"), r.asked);
        Recorder plain = new Recorder();
        // With false, every path, class files included, is asked for as a resource by its path.
        PostSetup.loadResources(plain, list, false);
        assertEquals(List.of("resource a/b/C.class", "resource a/b/x.properties"), plain.asked);
    }
}
