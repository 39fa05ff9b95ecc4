/*
 * Closing the window always asks for confirmation. If the server is unchanged and reachable, it
 * logs out, queues a task that hides the window and notifies `StandAloneJStarterUClient`, then
 * calls `checkChange`; otherwise it disposes for real and `windowClosed` exits. `checkChange` runs
 * no download and exits with 8887 only when `serverChanged` is set. Exits call `System.exit`
 * directly, with no process-label cleanup. `dispose` and `addWindowListener` behave as in
 * `StandAloneMyAppletViewer`.
 */
package nc.starter.test;

import java.awt.HeadlessException;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.Field;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import uclient.StandAloneUClientAppletViewer;

public class StandAloneMyAppletViewer6 extends StandAloneUClientAppletViewer {

	private static final long serialVersionUID = 7628829652363418065L;

	private boolean serverChanged = false;

	/**
	 * Raised only on the closing thread around logout, so `dispose()` does not re-show the window
	 * during it.
	 */
	ThreadLocal<Boolean> onClosingLogout = new ThreadLocal<Boolean>();

	private boolean keepLast = "true".equalsIgnoreCase(System.getProperty("uclient.keepLast"));

	WindowListener l = new WindowAdapter() {

		public void windowClosing(WindowEvent e) {
			// Any answer other than Yes leaves the window open, since the default close operation
			// does nothing.
			if (JOptionPane.showConfirmDialog(
					StandAloneMyAppletViewer6.this,
					"请确定是否退出应用?\nAre you sure to exit the Application?",
					UIManager.getString("OptionPane.titleText"),
					JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				return;
			}

			if (!serverChanged && isConnectable) {
				try {
					if (!keepLast) {
						System.out
								.println("begin logout: "
										+ System.currentTimeMillis());
						onClosingLogout.set(true);

						System.out
								.println("begin logout: "
										+ System.currentTimeMillis());
						logout();
						invalidate();
						// Repaints after logout while the window is still visible; hiding happens
						// later in the queued task.
						repaint();
						onClosingLogout.set(null);
					}
					// Uses the static `toBackground` of `StandAloneMyAppletViewer`, so both
					// viewers share its `FBUtil` handling.
					SwingUtilities.invokeLater(new Runnable() {

						public void run() {
							System.out
									.println("Closing then hidden: "
											+ System.currentTimeMillis());
							StandAloneMyAppletViewer
									.toBackground();
							setVisible(false);
							StandAloneJStarterUClient
									.notifyCheckServer();
						}

					});
				} catch (Throwable t) {
					t.printStackTrace();
					System.exit(4444);
				}
				// Runs after the hide task is queued but before it executes, still inside the
				// closing event.
				checkChange();
			} else {
				realDispose();
			}
		}

		// Fires only after `realDispose`; exit code 0 when reachable, 9999 otherwise.
		public void windowClosed(WindowEvent e) {
			System.out.println("UClient managed exit");
			if (isConnectable) {
				System.exit(0);
			} else {
				System.out
						.println("server is not connectable, exit withc code: 9999");
				System.exit(9999);
			}
		}

	};

	public void checkChange() {
		if (serverChanged) {
			realDispose();
			System.exit(8887);
		} else {
			return;
		}

	}

	/**
	 * Takes the loader from the `nc.classLoader` system property and returns silently if it is
	 * absent or not a ClassLoader. It then builds the `classes` array extended by this class and
	 * stores it, as in `StandAloneMyAppletViewer`.
	 */
	public void setTopFrameClass() {
		if (!isReady()) {
			return;
		}
		try {
			Object obj = System.getProperties().get("nc.classLoader");
			if (obj == null) {
				return;
			} else if (!(obj instanceof ClassLoader)) {
				return;
			} else {
				Class<?> c = Class.forName(
						"nc.sfbase.toolkit.WindowCleaner", false,
						(ClassLoader) obj);
				Field f = c.getField("classes");
				f.setAccessible(true);
				Class<?>[] cs = (Class[]) f.get(null);
				Class<?>[] a = new Class[cs == null ? 1 : cs.length + 1];
				if (cs != null) {
					System.arraycopy(cs, 0, a, 0, cs.length);
				}
				a[cs == null ? 0 : cs.length] = getClass();
				f.set(null, a);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public StandAloneMyAppletViewer6(String protocol, String server, int port,
			String file) throws HeadlessException {
		super(protocol, server, port, file);
		addWindowListener(l);
	}

	public StandAloneMyAppletViewer6(String protocol, String server, int port)
			throws HeadlessException {
		super(protocol, server, port);
		addWindowListener(l);
	}

	/**
	 * Re-shows the window unless the current thread is inside the closing logout; `realDispose`
	 * really disposes.
	 */
	public void dispose() {
		if (onClosingLogout.get() == null
				|| !onClosingLogout.get().booleanValue()) {
			setVisible(true);
		}
	}

	public void realDispose() {
		super.dispose();
	}

	/**
	 * Forces DO_NOTHING_ON_CLOSE and replaces the first foreign listener with `l`, ignoring later
	 * ones.
	 */
	public void addWindowListener(WindowListener l) {
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		if (l != this.l) {
			if (getWindowListeners().length == 0) {
				super.addWindowListener(this.l);
			}
		} else {
			super.addWindowListener(l);
		}
	}
}
