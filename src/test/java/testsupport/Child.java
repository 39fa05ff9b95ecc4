package testsupport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Starts a program in a child JVM the way the README does, and waits for it. */
public class Child {
    public final Process process;
    public final File out;

    private Child(Process p, File out) {
        this.process = p;
        this.out = out;
    }

    public static Child start(File dir, List<String> props, String... mainAndArgs) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("--add-exports");
        cmd.add("java.base/sun.security.action=ALL-UNNAMED");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.addAll(props);
        cmd.addAll(Arrays.asList(mainAndArgs));
        dir.mkdirs();
        File out = new File(dir, "child.out");
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(out)).start();
        return new Child(p, out);
    }

    /** The exit code (as the OS keeps it: the low 8 bits), or -1 (after killing it) when it runs longer than the given seconds. */
    public int waitFor(int seconds) throws InterruptedException {
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
            return -1;
        }
        return process.exitValue();
    }

    /** A free local port. */
    public static int freePort() throws IOException {
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts the stand-in server as the README does, serving root on the port. */
    public static Child server(File root, int port, String... props) throws Exception {
        Child c = start(new File(root.getParentFile(), "server-" + port), Arrays.asList(props),
                "stubs.StandInServer", String.valueOf(port), root.getPath());
        if (!c.awaitOutput("stand-in server on", 30)) throw new IllegalStateException(c.output());
        return c;
    }

    /** Sends a warm-mode command (2 and 0 take an argument) to the port in the given file. */
    public static Boolean warm(File portFile, int cmd, String arg) throws Exception {
        int port = Integer.parseInt(new String(java.nio.file.Files.readAllBytes(portFile.toPath())).trim());
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
            java.io.DataOutputStream o = new java.io.DataOutputStream(s.getOutputStream());
            o.writeInt(cmd);
            if (cmd == 2) o.writeUTF(arg);
            if (cmd == 0) o.writeInt(Integer.parseInt(arg));
            o.flush();
            return cmd == 3 ? new java.io.DataInputStream(s.getInputStream()).readBoolean() : null;
        }
    }

    /** Waits until the file has content. */
    public static boolean awaitFile(File f, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 5 && f.length() == 0; i++) Thread.sleep(200);
        return f.length() > 0;
    }

    /** Writes a line to the child's standard input (commands for Driver). */
    public void send(String line) throws IOException {
        process.getOutputStream().write((line + "\n").getBytes());
        process.getOutputStream().flush();
    }

    public String output() throws IOException {
        return out.exists() ? new String(java.nio.file.Files.readAllBytes(out.toPath())) : "";
    }

    /** Waits until the output contains the text; false after the timeout. */
    public boolean awaitOutput(String text, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (output().contains(text)) return true;
            Thread.sleep(200);
        }
        return false;
    }
}
