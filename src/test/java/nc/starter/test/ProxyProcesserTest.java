package nc.starter.test;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** The settings are read once, when the class loads: no other test in this JVM loads it. */
class ProxyProcesserTest {

    @Test
    void httpGoesThroughTheConfiguredProxy() throws Exception {
        List<String> asked = new ArrayList<>();
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            asked.add(ex.getRequestURI().toString());
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        proxy.start();
        try {
            File dir = Files.createTempDirectory("proxy").toFile();
            int port = proxy.getAddress().getPort();
            new File(dir, "UClient").mkdirs();
            new File(dir, "tmp").mkdirs();
            Files.write(new File(dir, "UClient/setting.cfg").toPath(),
                    ("NetworkProxy=HTTP=http://127.0.0.1:" + port + " HTTPS=http://127.0.0.1:1\n").getBytes());
            // this copy looks first in the UClient folder beside the temporary folder
            String tmp = System.getProperty("java.io.tmpdir");
            System.setProperty("java.io.tmpdir", new File(dir, "tmp").getPath());
            System.setProperty("java.net.useUClientProxies", "true");
            HttpURLConnection c = (HttpURLConnection) ProxyProcesser.getProxyProcesser()
                    .getConnectionFromURL(new URL("http://proxied.example/x"));
            System.setProperty("java.io.tmpdir", tmp);
            assertEquals(200, c.getResponseCode());
            assertEquals(List.of("http://proxied.example/x"), asked);
            assertTrue(ProxyProcesser.getProxyProcesser().getConnectionFromURL(new URL("file:/tmp")).getClass()
                    .getName().contains("file"));
        } finally {
            System.clearProperty("java.net.useUClientProxies");
            proxy.stop(0);
        }
    }
}
