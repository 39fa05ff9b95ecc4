/*
 * Runs JStarterUClient5 in a child JVM in embedded mode against the ServedTest server, with a
 * Shell that sends JSON commands over a named pipe. The client runs under testsupport.Driver,
 * which takes "show" on standard input and prints the window state. The tests send settabid,
 * appcommand, resize, showframe, preexit and appexit messages. They check the client's output, the
 * confirmclose replies read from the pipe, and the exit code.
 */
package nc.uclient.starter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testsupport.Child;
import testsupport.ServedTest;
import testsupport.Shell;

class EmbededJStarterUClient5Test extends ServedTest {
    String pipe;

    @BeforeEach
    void pipeName() {
        // The pipe name includes the server port, so it differs whenever the port does.
        pipe = "emb5-" + port;
    }

    private Child client() throws Exception {
        // pipe.name links the client to the Shell opened with the same name, and the host and port
        // point it at the ServedTest server.
        return Child.start(new File(dir, "client"), List.of("-Dnc.jstart.server=localhost", "-Dnc.jstart.port=" + port,
                "-Dpipe.name=" + pipe, "-Dparent.window=0", "-Duclient=true", "-Duclient.ultraSpeed=true"),
                "testsupport.Driver", "nc.uclient.starter.JStarterUClient5");
    }

    @Test
    void shellDrivesTheClientOverThePipe() throws Exception {
        Child c = client();
        try (Shell shell = new Shell(pipe, 30)) {
            // Nothing is sent until the viewer reports that it has finished starting.
            assertTrue(c.awaitOutput("Viewer initial finished", 60), c.output());
            shell.send("{\"identifier\":\"settabid\",\"tabId\":\"T1\"}");
            // settabid sends no reply, so a pause gives the client time to take in T1 before the
            // next command.
            Thread.sleep(500);
            // The command carries the same query string a standalone run takes as its argument:
            // the client signs in with K1 and then opens node N1.
            shell.send("{\"identifier\":\"appcommand\",\"hWnd\":\"0\",\"command\":\"ssoKey=K1&nodeid=N1\"}");
            assertTrue(c.awaitOutput("page: node N1", 30), c.output());
            assertTrue(c.output().contains("page: Signed in: key K1"));
            shell.send("hello");
            // Text that is not JSON is reported as an invalid command, and the session carries on.
            assertTrue(c.awaitOutput("Receive invalid command :hello", 30));
            // The size is written as width, dash, height: "800-600" later shows as 800x600.
            shell.send("{\"identifier\":\"resize\",\"hWnd\":\"0\",\"size\":\"800-600\"}");
            Thread.sleep(1000);
            c.send("show");
            assertTrue(c.awaitOutput("visible=true size=800x600", 30), c.output());
            shell.send("{\"identifier\":\"showframe\",\"hWnd\":\"0\",\"show\":\"1\",\"size\":\"640-480\"}");
            Thread.sleep(1000);
            c.send("show");
            assertTrue(c.awaitOutput("size=640x480", 30), c.output());
            shell.send("{\"identifier\":\"preexit\",\"tabId\":\"T2\"}");
            // confirmclose echoes the tab id from preexit, T2, not the T1 set earlier.
            assertEquals("{\"identifier\":\"confirmclose\",\"tabId\":\"T2\"}", shell.read(30));
            shell.send("{\"identifier\":\"appexit\",\"hWnd\":\"0\",\"code\":\"7\"}");
            // The code field of appexit becomes the process exit status.
            assertEquals(7, c.waitFor(30), c.output());
        }
    }

    @Test
    void shutdownAnswersConfirmCloseWithTheTabId() throws Exception {
        Child c = client();
        try (Shell shell = new Shell(pipe, 30)) {
            assertTrue(c.awaitOutput("Viewer initial finished", 60), c.output());
            shell.send("{\"identifier\":\"settabid\",\"tabId\":\"T9\"}");
            Thread.sleep(1000);
            // destroy, not destroyForcibly, lets the client shut down in an orderly way, and
            // during that it answers with the stored tab id T9.
            c.process.destroy();
            assertEquals("{\"identifier\":\"confirmclose\",\"tabId\":\"T9\"}", shell.read(30));
        }
    }

    @Test
    void withoutAServerItExits6665() throws Exception {
        Child c = Child.start(new File(dir, "noserver"), List.of("-Dpipe.name=" + pipe), "nc.uclient.starter.JStarterUClient5");
        // The OS keeps only the low byte of an exit code: 6665 is 26 * 256 + 9, so the test
        // expects 9. No server properties are passed here and Driver is not used.
        assertEquals(6665 & 0xff, c.waitFor(60), c.output());
    }
}
