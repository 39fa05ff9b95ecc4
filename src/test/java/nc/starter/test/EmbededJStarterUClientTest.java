package nc.starter.test;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testsupport.Child;
import testsupport.ServedTest;
import testsupport.Shell;

class EmbededJStarterUClientTest extends ServedTest {
    String pipe;

    @BeforeEach
    void pipeName() {
        pipe = "emb-" + port;
    }

    private Child client(String... more) throws Exception {
        List<String> props = new ArrayList<>(Arrays.asList("-Dnc.jstart.server=localhost", "-Dnc.jstart.port=" + port,
                "-Dpipe.name=" + pipe, "-Dparent.window=0"));
        props.addAll(Arrays.asList(more));
        return Child.start(new File(dir, "client"), props, "testsupport.Driver", "nc.starter.test.JStarterUClient");
    }

    @Test
    void shellDrivesTheWarmClientOverThePipe() throws Exception {
        Child c = client("-Duclient=true", "-Duclient.ultraSpeed=true");
        try (Shell shell = new Shell(pipe, 30)) {
            assertTrue(c.awaitOutput("AppletViewer init success", 60), c.output());
            shell.send("{\"identifier\":\"appcommand\",\"hWnd\":\"0\",\"command\":\"ssoKey=K1=&nodeid=N1\"}");
            assertTrue(c.awaitOutput("page: node N1", 30), c.output());
            assertTrue(c.output().contains("page: Signed in: UILoader key K1=,"), "the key keeps its padding");
            shell.send("{\"identifier\":\"appactive\",\"hWnd\":\"123\"}");
            Thread.sleep(1000);
            c.send("prop parent.window");
            assertTrue(c.awaitOutput("property: 123", 30), c.output());
            shell.send("{\"identifier\":\"resize\",\"hWnd\":\"0\",\"size\":\"800-600\"}");
            Thread.sleep(1000);
            c.send("show");
            assertTrue(c.awaitOutput("visible=true size=800x600", 30), c.output());
            shell.send("{\"identifier\":\"preexit\",\"tabId\":\"T1\"}");
            assertEquals("{\"identifier\":\"confirmclose\",\"tabId\":\"T1\"}", shell.read(30));
            shell.send("{\"identifier\":\"appexit\",\"hWnd\":\"0\",\"code\":\"7\"}");
            assertEquals(7, c.waitFor(30), c.output());
        }
    }

    @Test
    void askSizeIsSentWhenItShows() throws Exception {
        Child c = client();
        try (Shell shell = new Shell(pipe, 30)) {
            assertEquals("{\"identifier\":\"askSize\",\"hWnd\":\"0\"}", shell.read(60), c.output());
        }
        c.process.destroyForcibly();
    }
}
