/*
 * Plays the native end of a pipe. It waits for a Unix domain socket file under /tmp, connects, and
 * lets a daemon thread queue every line the other end writes. send writes one newline-ended line,
 * read takes the next queued line within a timeout, and close shuts the channel, which ends the
 * reader with an exception it swallows.
 */
package testsupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Plays the native shell's part: connects to the pipe's socket, sends lines and reads answers. */
public class Shell implements AutoCloseable {
    private final SocketChannel channel;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    public Shell(String pipeName, int seconds) throws Exception {
        File f = new File("/tmp/" + pipeName);
        // Polls every 100 ms, up to seconds×10 tries; if the file never appears, the open below
        // throws.
        for (int i = 0; i < seconds * 10 && !f.exists(); i++) Thread.sleep(100);
        channel = SocketChannel.open(UnixDomainSocketAddress.of(f.toPath()));
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(Channels.newInputStream(channel)));
                String line;
                while ((line = in.readLine()) != null) lines.add(line);
            } catch (IOException e) {
                // closed
            }
        });
        // A daemon thread, so a reader still blocked on an unclosed channel does not keep the JVM
        // running.
        reader.setDaemon(true);
        reader.start();
    }

    public void send(String line) throws IOException {
        // The trailing newline is what ends the line for the reader on the other side.
        channel.write(ByteBuffer.wrap((line + "\n").getBytes()));
    }

    /** The next line from the client, or null after the timeout. */
    public String read(int seconds) throws InterruptedException {
        // A timeout returns null rather than throwing, so callers can assert on it.
        return lines.poll(seconds, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
