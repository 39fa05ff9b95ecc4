package uclient;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import testsupport.Child;
import testsupport.Recorder;

class PostSetupTest {

    /**
     * Returns the first entry of list that is not in other; get throws when there is none, which
     * fails the test.
     */
    static String unique(String[] list, String[] other) {
        List<String> o = Arrays.asList(other);
        return Arrays.stream(list).filter(s -> !o.contains(s)).findFirst().get();
    }

    @Test
    void loadsTheListOfTheProductVersionThroughTheProvisionLoader() throws Exception {
        File dir = Files.createTempDirectory("upostsetup").toFile();
        File root = new File(dir, "root");
        root.mkdirs();
        int port = Child.freePort();
        Child server = Child.server(root, port);
        try {
            // user.home points into the temporary folder, so the child keeps its files there.
            List<String> url = Arrays.asList("-Dnc.url=http://localhost:" + port, "-Duser.home=" + dir);
            assertEquals(0, Child.start(new File(dir, "run"), url, "uclient.PostSetup", "setup").waitFor(120));
            String log = server.output();
            // With an empty root, the CODE entries later in the log come back 404.
            assertTrue(log.contains("GET /provision null 200"), log);
            String only6x = unique(PostSetup.res6x, PostSetup.res);
            assertTrue(only6x.endsWith(".class"));
            // The entry found only in res6x is requested under /CODE/ by its path, so the default
            // run used the 6.x list and loaded its class entry as a class.
            assertTrue(log.contains("GET /CODE/" + only6x + " null 404"), "class entries are loaded as classes");
            // The entry only in res is never fetched by the default run; the 6.5 run below does
            // fetch it.
            assertFalse(log.contains("/CODE/" + unique(PostSetup.res, PostSetup.res6x) + " "));

            List<String> v65 = new ArrayList<>(url);
            v65.add("-Duclient.productVersion=6.5");
            assertEquals(0, Child.start(new File(dir, "v65"), v65, "uclient.PostSetup").waitFor(120));
            assertTrue(server.output().contains("/CODE/" + unique(PostSetup.res, PostSetup.res6x) + " "));
        } finally {
            server.process.destroyForcibly();
        }
        // A freshly freed port with no server behind it, so PostSetup is expected to exit with 1.
        int nobody = Child.freePort();
        assertEquals(1, Child.start(new File(dir, "down"), List.of("-Dnc.url=http://localhost:" + nobody, "-Duser.home=" + dir),
                "uclient.PostSetup").waitFor(60));
    }

    @Test
    void loadResourcesLoadsClassesOnlyWhenAsked() {
        String[] list = { "a/b/C.class", "a/b/x.properties" };
        Recorder r = new Recorder();
        PostSetup.loadResources(r, list, true);
        // With true, a.b.C.class is asked for as class a.b.C, with slashes turned to dots and the
        // suffix dropped, and x.properties as a resource. With false, both are asked for as
        // resources.
        assertEquals(List.of("class a.b.C", "resource a/b/x.properties"), r.asked);
        Recorder plain = new Recorder();
        PostSetup.loadResources(plain, list, false);
        assertEquals(List.of("resource a/b/C.class", "resource a/b/x.properties"), plain.asked);
        Recorder two = new Recorder();
        // The two-argument form asks for exactly what the false form asked for.
        PostSetup.loadResources(two, list);
        assertEquals(plain.asked, two.asked);
    }
}
