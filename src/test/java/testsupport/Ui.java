package testsupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Answers a modal dialog from a test, as the person at the screen would. */
public class Ui {

    /** Waits for a shown dialog, or null after the timeout. */
    public static Dialog dialog(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            Dialog d = shown();
            if (d != null) return d;
            Thread.sleep(100);
        }
        return null;
    }

    /** The dialog shown now, or null. */
    private static Dialog shown() {
        for (Window w : Window.getWindows())
            if (w instanceof Dialog && w.isShowing()) return (Dialog) w;
        return null;
    }

    /** The first component of the type inside c, or null. */
    public static <T> T find(Container c, Class<T> type) {
        return find(c, type, t -> true);
    }

    /** The first component of the type inside c that passes the test, or null. */
    private static <T> T find(Container c, Class<T> type, Predicate<T> test) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && test.test(type.cast(k))) return type.cast(k);
            if (k instanceof Container) {
                T t = find((Container) k, type, test);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Presses the button labelled text inside c, on the event thread. */
    public static void click(Container c, String text) throws Exception {
        AbstractButton button = find(c, AbstractButton.class, b -> text.equals(b.getText()));
        if (button == null) throw new IllegalStateException("no button " + text);
        SwingUtilities.invokeLater(button::doClick);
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
        for (int i = 0; i < 300 && !task.isDone() && (shown = shown()) == null; i++)
            Thread.sleep(100);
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
