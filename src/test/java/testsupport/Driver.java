package testsupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Runs a program's main in this JVM and takes commands on standard input, standing in for the
 * person at the screen: "close" closes every shown frame by its window-manager button, "click X"
 * presses the button labelled X in any shown window, "show" prints the titles, visibility and
 * label texts of the frames, "prop X" prints the system property X.
 */
public class Driver {
    public static void main(String[] args) throws Exception {
        Thread app = new Thread(() -> {
            try {
                Class.forName(args[0]).getMethod("main", String[].class)
                        .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        app.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            final String cmd = line.trim();
            SwingUtilities.invokeLater(() -> run(cmd));
        }
    }

    private static void run(String cmd) {
        for (Window w : Window.getWindows()) {
            if (cmd.equals("close") && w instanceof Frame && w.isShowing()) {
                w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
            } else if (cmd.startsWith("click ") && w.isShowing()) {
                try {
                    Ui.click(w, cmd.substring(6));
                } catch (Exception e) {
                    // not in this window
                }
            } else if (cmd.equals("show") && w instanceof Frame) {
                StringBuilder sb = new StringBuilder();
                labels(w, sb);
                System.out.println("frame: title=" + ((Frame) w).getTitle() + " visible=" + w.isVisible()
                        + " size=" + w.getWidth() + "x" + w.getHeight() + " text=" + sb);
            }
        }
        if (cmd.startsWith("prop ")) System.out.println("property: " + System.getProperty(cmd.substring(5)));
        System.out.println("driver: done " + cmd);
    }

    private static void labels(Container c, StringBuilder sb) {
        for (Component k : c.getComponents()) {
            if (k instanceof JLabel) sb.append('[').append(((JLabel) k).getText()).append(']');
            if (k instanceof Container) labels((Container) k, sb);
        }
    }
}
