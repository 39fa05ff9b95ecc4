/*
 * Variant of the embedded applet viewer with the same listener, dispose and addWindowListener
 * arrangement. Closing always asks for confirmation, logs out unless uclient.keepLast is true, and
 * hides the window on the event thread. checkChange here only exits, with 8887, when serverChanged
 * is already true, and windowClosed calls System.exit directly without removing a process label
 * file.
 */
package nc.starter.test;

import java.awt.Container;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.Field;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import uclient.EmbeddedUClientAppletViewer;

public class EmbededMyAppletViewer6 extends EmbeddedUClientAppletViewer {

	private static final long serialVersionUID = 7628829652363418065L;

	private boolean serverChanged = false;
	/**
	 * True on the closing thread only while logout runs, so dispose calls made then are ignored.
	 */
	ThreadLocal<Boolean> onClosingLogout = new ThreadLocal<Boolean>();
	private boolean keepLast = "true".equalsIgnoreCase(System
			.getProperty("uclient.keepLast"));

	WindowListener windowListener = new WindowAdapter() {

		@Override
		public void windowDeactivated(WindowEvent e) {
			// An ownerless JDialog, parented by Swing's shared owner frame, is brought back to the
			// front whenever it loses focus to a window that is not a dialog.
			Window window = e.getOppositeWindow();
			if (window != null && window instanceof JDialog) {
				Container container = window.getParent();
				if (container != null
						&& "javax.swing.SwingUtilities$SharedOwnerFrame"
								.equalsIgnoreCase(container.getClass().getName())) {
					System.out.println("Get none parent dialog, add listener to set to front");
					window.addWindowListener(new WindowAdapter() {

						@Override
						public void windowDeactivated(WindowEvent e) {
							Window activeWindow = e.getOppositeWindow();
							if (activeWindow != null
									&& activeWindow instanceof JDialog) {
								System.out.println("active window class : "
										+ activeWindow.getClass().getName());
							} else {
								window.toFront();
							}
						}
					});
				}
			}
		}

		@Override
		public void windowClosing(WindowEvent e) {
		    // 销毁窗口
			if (JOptionPane
                    .showConfirmDialog(
                            EmbededMyAppletViewer6.this,
                            "请确定是否退出应用?\n"
                                    + "Are you sure to exit the Application?",
                            UIManager.getString("OptionPane.titleText"),
                            JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                // Any answer but Yes, including closing the prompt, leaves the window open.
                return;
            }
			// When the server is connectable and unchanged, the process stays alive in the
			// background; otherwise realDispose leads to windowClosed and exit.
			if (serverChanged == false
					&& EmbeddedUClientAppletViewer.isConnectable) {
				try {
					// 对于配置中心，退出时不注销
					if (!keepLast) {
						System.out.println("begin logout: "
								+ System.currentTimeMillis());
						onClosingLogout.set(true);
						System.out.println("begin logout: "
								+ System.currentTimeMillis());
						logout();
						invalidate();
						repaint();
						onClosingLogout.set(null);
					}
					// Runs after this handler returns, so checkChange below executes before the
					// window is hidden.
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							System.out.println("Closing then hidden: "
									+ System.currentTimeMillis());
							EmbededMyAppletViewer.toBackground();
							setVisible(false);
							EmbededJStarterUClient.notifyCheckServer();
						}
					});
				} catch (Throwable t) {
					t.printStackTrace();
					// Failures during logout or scheduling end the process with 4444.
					System.exit(4444);
				}
				checkChange();
			} else {
				realDispose();
			}
		}

		@Override
		public void windowClosed(WindowEvent e) {
			System.out.println("UClient managed exit");
			// Exit code 0 when the server was reachable, 9999 otherwise.
			if (EmbeddedUClientAppletViewer.isConnectable) {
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
		}
	}

	/**
	 * Appends this class to a copy of WindowCleaner's static classes array, loading that class
	 * without initialisation through the loader in the nc.classLoader property; a missing or
	 * non-ClassLoader property returns quietly. Two entries give a copy of length 3 with getClass
	 * at index 2, and the copy replaces the field's array.
	 */
	public void setTopFrameClass() {
		if (!isReady()) {
			return;
		}
		try {
			Object obj = System.getProperties().get("nc.classLoader");
			if (obj == null) {
				return;
			}
			if (!(obj instanceof ClassLoader)) {
				return;
			}
			ClassLoader loader = (ClassLoader) obj;
			Class<?> cleanerClass = Class.forName(
					"nc.sfbase.toolkit.WindowCleaner", false, loader);
			Field field = cleanerClass.getField("classes");
			field.setAccessible(true);
			Class<?> oldClasses[] = (Class<?>[]) field.get(null);
			Class<?> newClasses[] = new Class[oldClasses == null ? 1
					: oldClasses.length + 1];
			if (oldClasses != null) {
				System.arraycopy(oldClasses, 0, newClasses, 0,
						oldClasses.length);
			}
			newClasses[oldClasses == null ? 0 : oldClasses.length] = getClass();
			field.set(null, newClasses);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public EmbededMyAppletViewer6(String protocol, String server, int port,
			String file, long hwnd) throws HeadlessException {
		super(protocol, server, port, file, hwnd);
		addWindowListener(windowListener);
	}

	public EmbededMyAppletViewer6(String protocol, String server, int port,
			long hwnd) throws HeadlessException {
		super(protocol, server, port, hwnd);
		addWindowListener(windowListener);
	}

	public void dispose() {
		// Re-shows the window instead of disposing it unless a logout is running on this thread;
		// realDispose does the teardown.
		if (onClosingLogout.get() == null || onClosingLogout.get() == false) {
			setVisible(true);
		}
	}

	public void realDispose() {
		super.dispose();
	}

	/**
	 * Registers only windowListener; other listeners just cause it to be added when the window has
	 * none.
	 */
	public void addWindowListener(WindowListener listener) {
		if (listener != windowListener) {
			if (getWindowListeners().length == 0) {
				super.addWindowListener(windowListener);
			}
		} else {
			super.addWindowListener(listener);
		}
	}
}
