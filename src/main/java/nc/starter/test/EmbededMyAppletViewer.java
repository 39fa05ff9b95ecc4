/*
 * Applet viewer window for the embedded client whose close button hides the window instead of
 * exiting. Its windowListener, the only listener that addWindowListener lets through, logs out on
 * close unless uclient.keepLast is true, hides the window on the event thread, and starts a
 * package-index check that exits with 7777 when it returns true. dispose only re-shows the window,
 * so realDispose is the real teardown, and windowClosed then ends the process through exitApp.
 */
package nc.starter.test;

import java.applet.AppletStub;
import java.awt.Container;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import nc.bs.framework.common.UserExit;
import nc.bs.framework.provision.PackIndex;
import nc.bs.framework.provision.ProvisionClassLoader;
import nc.bs.framework.provision.ProvisionUtil;

import org.pellero.macosx.FBUtil;

import uclient.EmbeddedUClientAppletViewer;

public class EmbededMyAppletViewer extends EmbeddedUClientAppletViewer {

	private static final long serialVersionUID = 7628829652363418065L;

	private URL url = null;
	private PackIndex old = null;
	private boolean serverChanged = false;
	/**
	 * Set to true on the closing thread only while logout runs, so dispose calls made during that
	 * span do not re-show the window.
	 */
	ThreadLocal<Boolean> onClosingLogout = new ThreadLocal<Boolean>();
	private boolean keepLast = "true".equalsIgnoreCase(System
			.getProperty("uclient.keepLast"));

	/**
	 * Exit paths routed through here delete the file named by uclient.procLabel, if set, before
	 * System.exit.
	 */
	private static void exitApp(int code) {
		String procLabel = System.getProperty("uclient.procLabel");
		if (procLabel != null) {
			File f = new File(procLabel);
			f.delete();
		}
		System.exit(code);
	}

	/**
	 * Loads the console frame class through the loader stored in the nc.classLoader system
	 * property and calls its static no-argument destory method; any failure is printed and the
	 * close carries on.
	 */
	private static void closeLogFrame() {
		Class<?> logfClass = null;
		Method destroy = null;
		Throwable e = null;
		if (destroy == null && e == null) {
			try {
				Object objLoader = System.getProperties().get(
						"nc.classLoader");
				if (objLoader instanceof ClassLoader) {
					ClassLoader loader = (ClassLoader) objLoader;
					logfClass = loader
							.loadClass("nc.desktop.ui.console.NCConsoleFrame");
					destroy = logfClass.getDeclaredMethod("destory");
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
				e = ex;
			}
		}
		if (destroy != null) {
			try {
				destroy.invoke(null);
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
	}

	WindowListener windowListener = new WindowAdapter() {

		@Override
		public void windowDeactivated(WindowEvent e) {
			// When focus moves to an ownerless JDialog, whose parent is Swing's shared owner
			// frame, that dialog gets a listener that pulls it back to the front whenever it loses
			// focus to something other than another JDialog.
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
			// A prompt appears only when the config file sets uclient.nc.needCloseprompt to 1; any
			// answer but Yes cancels the close.
			Properties props = org.pellero.util.ProxyProcesser.loadConfigFromCFGFile();
			if ("1".equals(props.getProperty("uclient.nc.needCloseprompt"))) {
				// 销毁窗口
				if (JOptionPane
						.showConfirmDialog(
								EmbededMyAppletViewer.this,
								"请确定是否退出应用?\n"
										+ "Are you sure to exit the Application?",
								UIManager.getString("OptionPane.titleText"),
								JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
					return;
				}
			}

			// Normal case: keep running in the background. If the server changed or is
			// unreachable, the window is really disposed, which leads to windowClosed and process
			// exit.
			if (serverChanged == false
					&& EmbededMyAppletViewer.isConnectable) {
				try {
					// 对于配置中心，退出时不注销
					if (!keepLast) {
						System.out.println("begin logout: "
								+ System.currentTimeMillis());
						onClosingLogout.set(true);
						System.out.println("begin logout: "
								+ System.currentTimeMillis());
						logout();
						System.out.println("Closing then hidden: "
								+ System.currentTimeMillis());
						closeLogFrame();
						invalidate();
						onClosingLogout.set(null);
					}
					// Starts the package check before the window is hidden; the check runs on its
					// own daemon thread and may exit the process later.
					checkChange();
					// Hiding is deferred to the event thread until after this handler returns,
					// followed by EmbededJStarterUClient.notifyCheckServer.
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							toBackground();
							setVisible(false);
							EmbededJStarterUClient.notifyCheckServer();
						}
					});
				} catch (Throwable t) {
					t.printStackTrace();
					System.exit(4444);
				}
			} else {
				realDispose();
			}
		}

		@Override
		public void windowClosed(WindowEvent e) {
			System.out.println("UClient managed exit");
			if (EmbeddedUClientAppletViewer.isConnectable) {
				exitApp(0);
			} else {
				System.out
						.println("server is not connectable, exit withc code: 9999");
				exitApp(9999);
			}
		}
	};

	AppletStub stub;
	Method spMethod;
	boolean canInitialize;

	/**
	 * If a change was already seen, dispose and exit with 7777 at once; otherwise the check runs
	 * on a daemon thread, so the close is not delayed and the JVM can still exit. Errors in the
	 * check are ignored.
	 */
	public void checkChange() {
		if (serverChanged) {
			realDispose();
			exitApp(7777);
		} else {
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						serverChanged = checkPackageChanged();
						if (serverChanged) {
							realDispose();
							exitApp(7777);
						}
					} catch (Throwable e) {
					}
				}
			};
			t.setDaemon(true);
			t.start();
		}
	}

	/**
	 * Reads the static classes array of WindowCleaner, loaded without running its initialisers,
	 * and builds a copy one slot longer with this class last: two entries give a copy of length 3
	 * with getClass at index 2, and a null array gives a one-element copy; the copy replaces the
	 * field's array.
	 */
	public void setTopFrameClass() {
		if (!isReady()) {
			return;
		}
		try {
			Class<?> cleanerClass = Class
					.forName("nc.sfbase.toolkit.WindowCleaner",
							false, ProvisionClassLoader
									.getInstance());
			Field field = cleanerClass.getField("classes");
			field.setAccessible(true);
			Class<?> oldClasses[] = (Class<?>[]) field
					.get(null);
			Class<?> newClasses[] = new Class[oldClasses == null ? 1
					: oldClasses.length + 1];
			if (oldClasses != null) {
				System
						.arraycopy(oldClasses, 0, newClasses,
								0, oldClasses.length);
			}
			newClasses[oldClasses == null ? 0 : oldClasses.length] = getClass();
			field.set(null, newClasses);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the loader's private packIndex field by reflection; prints the error and returns null
	 * if the field is missing or unreadable.
	 */
	private static PackIndex getPackIndex(ProvisionClassLoader loader) {
		try {
			Field field = loader.getClass().getDeclaredField("packIndex");
			field.setAccessible(true);
			return (PackIndex) field.get(loader);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 比较本地与服务端包索引的摘要
	 * 
	 * @return 无法取得地址或本地索引、下载出错或摘要不同时为 true
	 */
	private boolean checkPackageChanged() {
		if (!isReady()) {
			 return false;
		 }
		// Resolved relative to the server base URL, so a base path ending in a slash keeps its
		// last segment and one without has it replaced; any failure leaves url null.
		if (url == null) {
			try {
				URL u = new URL(UserExit.getInstance()
						.getServerBaseURL());
				url = new URL(u, "provision");
			} catch (Exception e) {
			}
		}

		if (url == null) {
			System.out.println("provision url is null");
			return true;
		}

		if (old == null) {
			ProvisionClassLoader loader = ProvisionClassLoader
					.getInstance();
			old = getPackIndex(loader);
		}

		if (old == null) {
			System.out.println("current package index is null");
			return true;
		} else {
			try {
				PackIndex pi = ProvisionUtil.downloadPackIndex(
						old.getDigest(), url, null);
				if (pi == null) {
					return false;
				}
				return !old.getDigest().equals(pi.getDigest());
			} catch (IOException e) {
				e.printStackTrace();
				return true;
			}
		}
	}

	public EmbededMyAppletViewer(String protocol, String server, int port,
			String file, long hwnd) throws HeadlessException {
		super(protocol, server, port, file, hwnd);
		addWindowListener(windowListener);
	}

	public EmbededMyAppletViewer(String protocol, String server, int port,
			long hwnd) throws HeadlessException {
		super(protocol, server, port, hwnd);
		addWindowListener(windowListener);
	}

	public void dispose() {
		// Unless a logout is in progress on this thread, disposing only makes the window visible
		// again; realDispose does the actual teardown.
		if (onClosingLogout.get() == null || onClosingLogout.get() == false) {
			setVisible(true);
		}
	}

	public void realDispose() {
		super.dispose();
	}

	/**
	 * Only windowListener itself is ever registered; any other listener is dropped and merely
	 * causes windowListener to be added when the window has none yet.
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

	// 添加程序坞图标
	static Image dockImage = getLogo();

	/**
	 * Looks for logo.png, then app.png, in the working directory, falling back to the image named
	 * logo.icon; returns null only if an error is thrown.
	 */
	public static Image getLogo() {
		try {
			File f = new File("logo.png");
			if (!f.exists()) {
				f = new File("app.png");
			}
			if (f.exists()) {
				return Toolkit.getDefaultToolkit().getImage(f.getPath());
			}
			return Toolkit.getDefaultToolkit().getImage("logo.icon");
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	public static void setDockImage() {
		FBUtil.setDockImage(dockImage);
	}

	public static void toForeground() {
		FBUtil.setDockImage(dockImage);
		FBUtil.toForeground();
	}

	public static void toBackground() {
		FBUtil.toBackground();
	}
}
