package nc.starter.test;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import testsupport.Child;
import testsupport.ServedTest;

class JStarterUClientTest extends ServedTest {
    /** Serves the progress image the viewer asks for on a 1280-wide screen. */
    @Override
    protected File root() throws Exception {
        File root = super.root();
        new File(root, "logo/images").mkdirs();
        Files.copy(new File("../../stubs/root/logo/images/waiting_background1280.gif").toPath(),
                new File(root, "logo/images/waiting_background1280.gif").toPath());
        return root;
    }

    private Child client(String dirName, String... propsAndArgs) throws Exception {
        List<String> props = new ArrayList<>(Arrays.asList("-Dnc.jstart.server=localhost", "-Dnc.jstart.port=" + port));
        List<String> main = new ArrayList<>(Arrays.asList("testsupport.Driver", "nc.starter.test.JStarterUClient"));
        for (String s : propsAndArgs) (s.startsWith("-D") ? props : main).add(s);
        return Child.start(new File(dir, dirName), props, main.toArray(new String[0]));
    }

    @Test
    void signsInOpensTheNodeAndExitsOnClose() throws Exception {
        Child c = client("std", "ssoKey=K1==&nodeid=N1");
        assertTrue(c.awaitOutput("page: node N1", 60), c.output());
        assertTrue(c.output().contains("page: Signed in: UILoader key K1==,"), "the key keeps its padding");
        String log = server.output();
        assertTrue(log.contains("GET /logo/images/waiting_background1280.gif null 200"), log);
        assertTrue(log.contains("POST /service/ncstarterservlet ssoKey=K1==&nodeid=N1 200"), log);
        c.send("close");
        assertEquals(0, c.waitFor(30), c.output());
    }

    /** A web server that is up on port 80 but is not the application server. */
    @Test
    void defaultsToLocalhostPort80AndShowsWhenItCannotConnect() throws Exception {
        HttpServer web = HttpServer.create(new InetSocketAddress(80), 0);
        web.createContext("/", ex -> {
            ex.sendResponseHeaders(ex.getRequestURI().getPath().length() <= 1 ? 200 : 404, -1);
            ex.close();
        });
        web.start();
        try {
            Child c = Child.start(new File(dir, "defaults"), List.of(), "testsupport.Driver", "nc.starter.test.JStarterUClient");
            assertTrue(c.awaitOutput("getAppletStub error: http://localhost:80/service/ncstarterservlet", 60), c.output());
            Thread.sleep(1000);
            c.send("show");
            assertTrue(c.awaitOutput("[Error: can not connect to server]", 30), c.output());
            c.process.destroyForcibly();
        } finally {
            web.stop(0);
        }
    }

    private static final String[] WARM = { "-Duclient=true", "-Duclient.ultraSpeed=true" };

    private Child warm(String name, String... more) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList(WARM));
        all.addAll(Arrays.asList(more));
        Child c = client(name, all.toArray(new String[0]));
        assertTrue(Child.awaitFile(new File(dir, name + "/warm.port"), 60), c.output());
        assertTrue(c.awaitOutput("AppletViewer init success", 60), c.output());
        return c;
    }

    @Test
    void warmModeSignsInAgainHidesOnCloseAndAsksForChangedCode() throws Exception {
        Child c = warm("warm", "ssoKey=K1");
        File portFile = new File(dir, "warm/warm.port");
        assertFalse(Child.warm(portFile, 3, null));
        Child.warm(portFile, 2, "ssoKey=K2&nodeid=N2");
        assertTrue(c.awaitOutput("page: node N2", 30), c.output());
        String out = c.output();
        assertTrue(out.indexOf("logout") < out.indexOf("page: Signed in: UILoader key K2"), out);
        assertTrue(Child.warm(portFile, 3, null));
        int provisions = server.output().split("GET /provision").length;
        c.send("close");
        assertTrue(c.awaitOutput("Closing then hidden", 30), c.output());
        Thread.sleep(1500);
        assertFalse(Child.warm(portFile, 3, null));
        assertTrue(server.output().split("GET /provision").length > provisions, "asks the server for its package digest");
        Child.warm(portFile, 0, "7");
        assertEquals(7, c.waitFor(30));
    }

    @Test
    void closingAfterTheServersCodeChangedEndsTheClient() throws Exception {
        Child c = warm("changed", "ssoKey=K1");
        Child.warm(new File(dir, "changed/warm.port"), 1, null);
        Thread.sleep(1500);
        Files.write(new File(dir, "root/logo/images/new.gif").toPath(), new byte[] { 1 });
        c.send("close");
        assertEquals(7777 & 0xff, c.waitFor(30), c.output());
    }

    @Test
    void keepLastStaysSignedInOnClose() throws Exception {
        Child c = warm("keep", "-Duclient.keepLast=true", "ssoKey=K1");
        File portFile = new File(dir, "keep/warm.port");
        Child.warm(portFile, 1, null);
        Thread.sleep(1500);
        c.send("close");
        Thread.sleep(1500);
        assertFalse(Child.warm(portFile, 3, null));
        assertFalse(c.output().contains("begin logout"), c.output());
        c.process.destroyForcibly();
    }

    @Test
    void version6ViewerAsksBeforeClosing() throws Exception {
        Child c = warm("v6", "-Duclient.productVersion=6.0", "ssoKey=K1");
        File portFile = new File(dir, "v6/warm.port");
        Child.warm(portFile, 1, null);
        Thread.sleep(1500);
        c.send("close");
        c.send("click No");
        Thread.sleep(1000);
        assertTrue(Child.warm(portFile, 3, null));
        c.send("close");
        c.send("click Yes");
        assertTrue(c.awaitOutput("Closing then hidden", 30), c.output());
        c.process.destroyForcibly();
    }

    @Test
    void closePromptFromTheSettingsFile() throws Exception {
        new File(dir, "a/b/c").mkdirs();
        Files.write(new File(dir, "a/setting.cfg").toPath(), "uclient.nc.needCloseprompt=1\n".getBytes());
        Child c = warm("a/b/c", "ssoKey=K1");
        File portFile = new File(dir, "a/b/c/warm.port");
        Child.warm(portFile, 1, null);
        Thread.sleep(1500);
        c.send("close");
        c.send("click No");
        Thread.sleep(1000);
        assertTrue(Child.warm(portFile, 3, null));
        assertFalse(c.output().contains("begin logout"));
        c.process.destroyForcibly();
    }

    @Test
    void cloudCategoryKeepsTheSessionOfTheSameUser() throws Exception {
        Child c = warm("cloud", "-Dapp.category=NC Cloud", "ssoKey=K1&userCode=u1&bizCenterCode=b1&uiloader=nc.sfbase.client.UILoader");
        File portFile = new File(dir, "cloud/warm.port");
        Child.warm(portFile, 2, "ssoKey=K2&userCode=u1&bizCenterCode=b1");
        assertTrue(c.awaitOutput("key K2, user u1, business centre b1", 30), c.output());
        assertFalse(c.output().contains("logout"), c.output());
        Child.warm(portFile, 2, "ssoKey=K3&userCode=u2&bizCenterCode=b1");
        assertTrue(c.awaitOutput("key K3, user u2, business centre b1", 30), c.output());
        assertTrue(c.output().contains("logout"), c.output());
        c.process.destroyForcibly();
    }
}
