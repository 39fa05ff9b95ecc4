/*
 * Keeps a client window alive in the background after the user closes it, and exits the process
 * only when the window is really disposed or the server package is found to differ. Closing the
 * window runs the listener `l`. If the server is unchanged and reachable, it logs out, closes the
 * console frame, starts a package check, then hides the window and notifies
 * `StandAloneJStarterUClient`; otherwise it calls `realDispose`, and `windowClosed` ends the
 * process. `dispose` is overridden so that ordinary dispose calls show the window again instead of
 * destroying it. Dock image helpers pass through to `FBUtil`.
 */
package nc.starter.test;

import java.applet.AppletStub;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import nc.bs.framework.common.UserExit;
import nc.bs.framework.provision.PackIndex;
import nc.bs.framework.provision.ProvisionClassLoader;
import nc.bs.framework.provision.ProvisionUtil;

import org.pellero.macosx.FBUtil;

import uclient.StandAloneUClientAppletViewer;

public class StandAloneMyAppletViewer extends StandAloneUClientAppletViewer {

	private static final long serialVersionUID = 7628829652363418065L;
	/**
	 * Built lazily in `checkPackageChanged` from the server base URL plus "provision", then reused
	 * on later checks.
	 */
	private URL url = null;
	/**
	 * Package index read once from the class loader's private field and reused as the baseline for
	 * every later comparison.
	 */
	private PackIndex old = null;

	/**
	 * Set by the background thread in `checkChange`; once true, closing takes the `realDispose`
	 * path and `checkChange` exits at once.
	 */
	private boolean serverChanged = false;

	/**
	 * Per-thread flag raised around `logout()` so that a `dispose()` made on that same thread does
	 * not re-show the window; other threads read null.
	 */
	ThreadLocal<Boolean> onClosingLogout = new ThreadLocal<Boolean>();

	private boolean keepLast = "true".equalsIgnoreCase(System.getProperty("uclient.keepLast"));

	/**
	 * Deletes the file named by the `uclient.procLabel` property, if set, before exiting; the
	 * delete result is ignored.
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
	 * Uses the loader stored under the system property `nc.classLoader` to load the console frame
	 * class and invoke its static no-arg `destory`. With no such loader nothing happens; any
	 * failure is printed and swallowed.
	 */
	private static void closeLogFrame() {
		Class<?> logfClass = null;
		Method destroy = null;
		Throwable e = null;
		if (destroy == null && e == null) {
			try {
				Object objLoader = System.getProperties().get("nc.classLoader");
				if (objLoader instanceof ClassLoader) {
					ClassLoader l = (ClassLoader) objLoader;
					logfClass = l.loadClass("nc.desktop.ui.console.NCConsoleFrame");
					destroy = logfClass.getDeclaredMethod("destory");
				}
			} catch (Throwable e1) {
				e1.printStackTrace();
				e = e1;
			}
		}
		if (destroy != null) {
			try {
				destroy.invoke(null);
			} catch (Throwable e1) {
				e1.printStackTrace();
			}
		}
	}

	WindowListener l = new WindowAdapter() {

		public void windowClosing(WindowEvent e) {
			Properties props = new Properties();
			// Relative path resolved against the working directory; any failure to read it falls
			// back to the system properties.
			File f = new File("../../setting.cfg");
			FileInputStream fin = null;
			try {
				fin = new FileInputStream(f);
				props.load(fin);
			} catch (Exception e1) {
				props = System.getProperties();
			} finally {
				if (fin != null) {
					try {
						fin.close();
					} catch (IOException e1) {
					}
				}
			}
			// Prompts only when the property is exactly "1"; answering No returns, and the window
			// stays open because the close operation is DO_NOTHING_ON_CLOSE.
			if (!"1".equals(props.getProperty("uclient.nc.needCloseprompt"))) {
				// do not prompt
			} else if (JOptionPane
					.showConfirmDialog(
							StandAloneMyAppletViewer.this,
							"请确定是否退出应用?\nAre you sure to exit the Application?",
							UIManager.getString("OptionPane.titleText"),
							JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				return;
			}

			// The hide path keeps the process alive; the else path disposes for real, which fires
			// `windowClosed` and exits.
			if (!serverChanged && isConnectable) {
				try {
					if (!keepLast) {
						System.out.println("begin logout: " + System.currentTimeMillis());
						onClosingLogout.set(true);
						System.out.println("begin logout: " + System.currentTimeMillis());
						logout();
						System.out.println("Closing then hidden: " + System.currentTimeMillis());
						closeLogFrame();

						invalidate();
						onClosingLogout.set(null);
					}
					// Either exits at once with 7777 if a change is already known, or starts the
					// background package check.
					checkChange();

					// Hiding is queued to run after the current event has been handled.
					SwingUtilities.invokeLater(new Runnable() {

						public void run() {
							toBackground();
							setVisible(false);
							StandAloneJStarterUClient.notifyCheckServer();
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

		// Reached only after `realDispose`; exits with 0 if the server was reachable, else 9999.
		public void windowClosed(WindowEvent e) {
			System.out.println("UClient managed exit");
			if (isConnectable) {
				exitApp(0);
			} else {
				System.out.println("server is not connectable, exit withc code: 9999");
				exitApp(9999);
			}
		}

	};

	AppletStub stub;

	Method spMethod;

	boolean canInitialize;

	public void checkChange() {
		if (serverChanged) {
			realDispose();
			exitApp(7777);
		} else {
			// Daemon thread, so a slow download cannot keep the JVM alive; every exception is
			// dropped.
			Thread t = new Thread() {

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
	 * Loads WindowCleaner through the provision loader without initializing it and builds an array
	 * one longer than its static `classes`, with this class last; for example, two entries give
	 * a[0..1] copied and a[2] = getClass(), and a null field gives a one-element array. The field
	 * is then set to the new array.
	 */
	public void setTopFrameClass() {
		if (!isReady()) {
			return;
		}
		try {
			Class<?> c = Class.forName("nc.sfbase.toolkit.WindowCleaner", false,
					ProvisionClassLoader.getInstance());
			Field f = c.getField("classes");
			f.setAccessible(true);
			Class<?>[] cs = (Class[]) f.get(null);
			Class<?>[] a = new Class[cs == null ? 1 : cs.length + 1];
			if (cs != null) {
				System.arraycopy(cs, 0, a, 0, cs.length);
			}
			a[cs == null ? 0 : cs.length] = getClass();
			f.set(null, a);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the loader's private `packIndex` field by reflection; returns null if that fails.
	 */
	private static PackIndex getPackIndex(ProvisionClassLoader pcl) {
		try {
			Field f = pcl.getClass().getDeclaredField("packIndex");
			f.setAccessible(true);
			return (PackIndex) f.get(pcl);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns false when not ready or when the download yields null, and true when the URL or
	 * baseline index cannot be obtained or the download throws. Otherwise it returns true when the
	 * two digests differ.
	 */
	private boolean checkPackageChanged() {
		if(!isReady()){
			return false;
		}
		if (url == null){
			try {
				URL u = new URL(UserExit.getInstance().getServerBaseURL());
				url = new URL(u, "provision");
			} catch (Exception e) {
			}
		}
		if (url == null) {
			System.out.println("provision url is null");
			return true;
		}
		if (old == null) {
			ProvisionClassLoader pcl = ProvisionClassLoader.getInstance();
			old = getPackIndex(pcl);
		}
		if (old == null) {
			System.out.println("current package index is null");
			return true;
		}
		try {
			PackIndex pi = ProvisionUtil.downloadPackIndex(old.getDigest(), url, null);
			if (pi == null) {
				return false;
			}
			return !old.getDigest().equals(pi.getDigest());
		} catch (IOException e) {
			e.printStackTrace();
			return true;
		}
	}

	public StandAloneMyAppletViewer(String protocol, String server, int port, String file)
			throws HeadlessException {
		super(protocol, server, port, file);
		addWindowListener(l);
	}

	public StandAloneMyAppletViewer(String protocol, String server, int port) throws HeadlessException {
		super(protocol, server, port);
		addWindowListener(l);
	}

	/**
	 * Shows the window instead of disposing it, except during the closing logout on this thread;
	 * `realDispose` is the only way to really dispose.
	 */
	public void dispose() {
		if (onClosingLogout.get() == null || !onClosingLogout.get().booleanValue()) {
			setVisible(true);
		}
	}

	public void realDispose() {
		super.dispose();
	}

	/**
	 * Forces DO_NOTHING_ON_CLOSE and drops foreign listeners. If no listener is registered yet,
	 * `l` is registered in place of the foreign one, so `l` is the only listener this override
	 * adds.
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

	/**
	 * Computed once when the class is initialized and shared by the dock helpers.
	 */
	static Image dockImage = getLogo();

	/**
	 * Prefers logo.png and then app.png in the working directory; if neither exists it asks the
	 * toolkit for "logo.icon".
	 */
	public static Image getLogo() {
		try {
			File f = new File("logo.png");
			if (!f.exists()) {
				f = new File("app.png");
			}
			if (f.exists()) {
				return Toolkit.getDefaultToolkit().getImage(f.getPath());
			} else {
				return Toolkit.getDefaultToolkit().getImage("logo.icon");
			}
		}catch(Throwable t){
			t.printStackTrace();
			return null;
		}

	}

	public static void setDockImage() {
		FBUtil.setDockImage(dockImage);
	}

	/**
	 * Resets the dock image before bringing the application to the front.
	 */
	public static void toForeground() {
		FBUtil.setDockImage(dockImage);
		FBUtil.toForeground();
	}

	public static void toBackground() {
		FBUtil.toBackground();
	}
}
