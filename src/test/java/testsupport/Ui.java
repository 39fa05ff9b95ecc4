package testsupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Answers a modal dialog from a test, as the person at the screen would. */
public class Ui {

    /** Waits for a shown dialog, or null after the timeout. */
    public static Dialog dialog(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            for (Window w : Window.getWindows())
                if (w instanceof Dialog && w.isShowing()) return (Dialog) w;
            Thread.sleep(100);
        }
        return null;
    }

    /** The first component of the type inside c, or null. */
    public static <T> T find(Container c, Class<T> type) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) return type.cast(k);
            if (k instanceof Container) {
                T t = find((Container) k, type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Presses the button labelled text inside c, on the event thread. */
    public static void click(Container c, String text) throws Exception {
        AtomicReference<AbstractButton> found = new AtomicReference<>();
        find(c, text, found);
        if (found.get() == null) throw new IllegalStateException("no button " + text);
        SwingUtilities.invokeLater(found.get()::doClick);
    }

    private static void find(Container c, String text, AtomicReference<AbstractButton> found) {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) found.set((AbstractButton) k);
            if (k instanceof Container) find((Container) k, text, found);
        }
    }

    /** Starts a thread that waits for the next dialog and presses the button labelled text. */
    public static Thread answerLater(String text) {
        Thread t = new Thread(() -> {
            try {
                Dialog d = dialog(30);
                if (d != null) click(d, text);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        return t;
    }

    /**
     * Runs the call on its own thread. When a dialog shows meanwhile, presses the buttons in
     * answers one by one (none given: the dialog was not expected, and the test fails); returns
     * what the call returned or the message of what it threw.
     */
    public static Object run(java.util.concurrent.Callable<Object> call, String... answers) throws Exception {
        java.util.concurrent.FutureTask<Object> task = new java.util.concurrent.FutureTask<>(() -> {
            try {
                return call.call();
            } catch (Exception e) {
                return e.getMessage();
            }
        });
        new Thread(task).start();
        Dialog shown = null;
        for (int i = 0; i < 300 && !task.isDone() && shown == null; i++) {
            for (Window w : Window.getWindows())
                if (w instanceof Dialog && w.isShowing()) shown = (Dialog) w;
            if (shown == null) Thread.sleep(100);
        }
        if (shown != null) {
            if (answers.length == 0) {
                click(shown, "No");
                throw new AssertionError("unexpected dialog: " + shown.getTitle());
            }
            for (String a : answers) {
                click(shown, a);
                Thread.sleep(300);
            }
        } else if (answers.length > 0) {
            throw new AssertionError("no dialog was shown");
        }
        return task.get(30, java.util.concurrent.TimeUnit.SECONDS);
    }
}
