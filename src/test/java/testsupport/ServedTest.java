package testsupport;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Tests of a client: each starts the stand-in server on a free port, over root() in a new folder. */
public abstract class ServedTest {
    protected File dir;
    protected int port;
    protected Child server;

    /** The folder the server serves; empty by default. */
    protected File root() throws Exception {
        File root = new File(dir, "root");
        root.mkdirs();
        return root;
    }

    @BeforeEach
    void serve() throws Exception {
        dir = Files.createTempDirectory(getClass().getSimpleName()).toFile();
        port = Child.freePort();
        server = Child.server(root(), port);
    }

    @AfterEach
    void stop() {
        server.process.destroyForcibly();
    }
}
