package nc.starter.pipe;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import testsupport.Child;
import testsupport.Shell;

class PipeServiceTest {

    @Test
    void pipeCarriesMessagesBothWays() throws Exception {
        String name = "pipetest-" + ProcessHandle.current().pid();
        PipeService service = new PipeService(true);
        assertEquals(0, service.create(name, service));
        try (Shell shell = new Shell(name, 10)) {
            shell.send("{\"identifier\":\"appactive\",\"hWnd\":\"1\"}");
            List<String> got = service.getCommand();
            assertEquals(List.of("{\"identifier\":\"appactive\",\"hWnd\":\"1\"}"), got);

            assertTrue(service.postMsg("askSize".getBytes()));
            assertEquals("askSize", shell.read(10));

            byte[] out = new byte[16];
            Thread answer = new Thread(() -> {
                try {
                    assertEquals("question", shell.read(10));
                    shell.send("answer");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            answer.start();
            assertTrue(service.sendMsg("question".getBytes(), out));
            answer.join();
            assertEquals("answer", new String(out).trim());
            assertEquals("m", new PipeMessageReceiver().onMessage("m"));
        } finally {
            assertTrue(service.close());
        }
        assertFalse(new File("/tmp/" + name).exists());
    }

    @Test
    void mainDrainsTheQueuedMessages() throws Exception {
        Child c = Child.start(Files.createTempDirectory("pipemain").toFile(), Collections.emptyList(), "nc.starter.pipe.Main");
        assertTrue(c.awaitOutput("1\nThis is OK\n", 30), c.output());
        c.process.destroyForcibly();
    }
}
