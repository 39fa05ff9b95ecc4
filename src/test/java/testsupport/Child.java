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

    /** The exit code, or -1 (after killing it) when it runs longer than the given seconds. */
    public int waitFor(int seconds) throws InterruptedException {
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
            return -1;
        }
        return process.exitValue();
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
