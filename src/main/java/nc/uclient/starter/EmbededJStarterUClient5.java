/*
 * Starts a desktop client that hosts an applet container in a frame, fetches its applet stub from
 * a server servlet, and can stay running hidden so later requests reuse it. main hands the server
 * and port to startNC, which may show the frame and starts a daemon thread that probes the server
 * every three minutes or when woken. In ultraspeed mode a non-daemon thread reads pipe commands
 * and, on activation, re-runs initialize on the Swing thread and raises the frame. initialize
 * builds the applet and stub once; later calls only swap login parameters through enterApp, using
 * lastSSOKey and lastHash to skip repeated logins.
 */
package nc.uclient.starter;

import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import nc.bs.framework.codesync.client.NCClassLoader;
import nc.starter.pipe.PipeService;
import nc.vo.starter.MyAppletStub;

import org.pellero.util.ProxyProcesser;

public class EmbededJStarterUClient5 {
	/**
	 * Template path whose $USER_HOME placeholder substitute swaps for each of the two homes from
	 * getUserHome; hasWarmableFile checks both results.
	 */
	public static final String U_TRUSTED_JSSE_CERTS_DEF = "$USER_HOME" + File.separator + "security" + File.separator + "trusted.jssecerts";
	private static final String USER_HEIGHT = "USER_HEIGHT";
	private static final String USER_WIDTH = "USER_WIDTH";
	private static final String NODECODE = "nodecode";
	private static final String NODEID = "nodeid";
	private static final String UILOADER = "uiloader";
	private static final String CLIENTTYPE = "clienttype";
	private static final String CLIENT_HOME = "ClientHome";
	private static final String SERVER_WORKINGDIR = "SERVER_WORKINGDIR";
	private static final String IS_CLIENT_CACHE_CODE = "isClientCacheCode";
	private static final String LOGIN_UI_TYPE = "LoginUIType";
	private static final String UICLSNAME = "uiclsname";
	private static final String IS_ADMIN = "isAdmin";
	private static final String LOGINKEY = "LOGINKEY";
	private static final String KEY = "key";
	private static final String SSO_KEY = "ssoKey";
	private static final String CONTEXT_PATH = "CONTEXT_PATH";
	private static final String NC_JSTART_CONTEXT = "nc.jstart.context";
	private static final String SERVER_PORT = "SERVER_PORT";
	private static final String NC_JSTART_PORT = "nc.jstart.port";
	private static final String SERVER_HOST_NAME = "SERVER_HOST_NAME";
	private static final String SERVER_IP = "SERVER_IP";
	private static final String SCHEME = "SCHEME";
	private static final String NC_JSTART_SERVER = "nc.jstart.server";
	private static final String NC_JSTART_PROTOCOL = "nc.jstart.protocol";
	private static final ProxyProcesser proxyProcesser = ProxyProcesser.getProxyProcesser();
	/**
	 * Names of the connection and layout parameters, mixing the nc.jstart.* property names with
	 * the stub parameter names that applyAppletParameters maps them to.
	 */
	public static final String[] BASIC_PARAM_KEYS = new String[] { SCHEME, NC_JSTART_PROTOCOL, NC_JSTART_SERVER, SERVER_IP, SERVER_HOST_NAME, NC_JSTART_PORT, SERVER_PORT, NC_JSTART_CONTEXT, CONTEXT_PATH, SERVER_WORKINGDIR, IS_CLIENT_CACHE_CODE, CLIENT_HOME, UILOADER, USER_HEIGHT, USER_WIDTH, };

	private JApplet applet;
	/**
	 * Stub attached to applet; initialize sets it on first load, and applyAppletParameters and the
	 * reset helpers change its parameters in place by reflection.
	 */
	AppletStub mas;
	/**
	 * Hosting frame; it stays null until startViewer runs, so command threads call waitForViewer
	 * before touching it.
	 */
	EmbededAppletViewer viewer;
	/**
	 * Guards creation of viewer; startViewer notifies on it and waitForViewer waits on it in
	 * one-second steps.
	 */
	Object viewLock = new Object();
	private String baseURL;

	/**
	 * True only when both uclient.ultraSpeed and uclient are "true" in any case; it enables the
	 * pipe-command thread and hide-on-close behaviour.
	 */
	static boolean ultraspeed = "true".equalsIgnoreCase(System.getProperty("uclient.ultraSpeed")) && "true".equalsIgnoreCase(System.getProperty("uclient"));
	/**
	 * When true, closing the window in ultraspeed mode hides it without logging out.
	 */
	private boolean keepLast = "true".equalsIgnoreCase(System.getProperty("uclient.keepLast"));
	/**
	 * Matches "true" case-sensitively, unlike the two flags above; without ultraspeed this is
	 * always true, so the window is shown at start.
	 */
	static boolean startVisible = "true".equals(System.getProperty("uclient.startVisible")) || (ultraspeed == false);

	/**
	 * Cleared when the server stops answering or the stub download fails; the close handler then
	 * disposes the frame and exits with 9999 instead of hiding it.
	 */
	private boolean isConnectable = true;

	/**
	 * Daemon probe thread; its own monitor is also the wake-up signal, so a notify on it cuts the
	 * three-minute wait short.
	 */
	Thread checkServerThread;
	/**
	 * Start time in milliseconds, read only to log how long the warm port took to open.
	 */
	static long now;

	/**
	 * Set by a command thread before it schedules activation, so a startViewer runnable that has
	 * not yet run shows the frame even when started hidden.
	 */
	volatile boolean activeFromWait = false;

	/**
	 * Opens the node in two steps in turn: through UClient5OpenNode with the NC class loader, then
	 * by calling a three-string callNC on the applet by reflection; a failure in either is printed
	 * and does not stop the other.
	 */
	public void callNC(String nodecode) {
		System.out.println("open node: " + nodecode);
		try {
			UClient5OpenNode.openNode(NCClassLoader.getNCClassLoader(), nodecode);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			Method m = applet.getClass().getMethod("callNC", new Class[] { String.class, String.class, String.class });
			m.invoke(applet, new Object[] { "nc.uap.lfw.applet.NCNodeOpener", "appletTabItem", nodecode });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String getProtocol() {
		// Read on each call, so the protocol is taken from nc.jstart.protocol every time a probe
		// runs; a missing or blank value gives http.
		String protocol = System.getProperty(NC_JSTART_PROTOCOL);
		if (protocol == null || protocol.trim().length() == 0) {
			protocol = "http";
		}
		return protocol;
	}

	/**
	 * Key and argument hash of the last login; enterApp compares them to skip logging in again for
	 * the same request, and logout resets both.
	 */
	String lastSSOKey = null;
	int lastHash = 0;

	/**
	 * return true if server is connectable
	 */
	private static boolean checkServerAvaliable(String protocol, String server, String port) {
		// First tries a GET on the server root and reads one byte; if that throws, it sends a HEAD
		// to /ServiceDispatcherServlet and counts 200-399, 403 or 500 as reachable, so an error
		// status from a running server still counts as available.
		if (protocol == null) {
			protocol = "http";
		}
		if (server == null) {
			return false;
		}
		if (port != null) {
			port = port.trim();
			if (port.length() == 0) {
				port = null;
			}
		}
		String defaultURL = protocol + "://" + server + ((port == null) ? "" : (":" + port));
		String sdURL = defaultURL + "/ServiceDispatcherServlet";
		try {
			URL url = new URL(defaultURL);
			URLConnection conn = proxyProcesser.getConnectionFromURL(url);
			InputStream in = conn.getInputStream();
			in.read();
			in.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// The https fallback sets a hostname verifier that accepts any host name before
			// reading the response code.
			if ("https".equalsIgnoreCase(protocol)) {
				try {
					HttpsURLConnection connection = (HttpsURLConnection) proxyProcesser.getConnectionFromURL(new URL(sdURL));
					connection.setRequestMethod("HEAD");
					connection.setHostnameVerifier(new HostnameVerifier() {
						@Override
						public boolean verify(String s, SSLSession sslSession) {
							return true;
						}
					});
					int responseCode = connection.getResponseCode();
					return responseCode == 500 || (200 <= responseCode && responseCode <= 399) || responseCode == 403;
				} catch (Exception exception) {
					exception.printStackTrace();
					return false;
				}
			}
			{
				try {
					HttpURLConnection connection = (HttpURLConnection) proxyProcesser.getConnectionFromURL(new URL(sdURL));
					connection.setRequestMethod("HEAD");
					int responseCode = connection.getResponseCode();
					return responseCode == 500 || (200 <= responseCode && responseCode <= 399) || responseCode == 403;
				} catch (Exception exception) {
					exception.printStackTrace();
					return false;
				}
			}
		}
	}

	/**
	 * AppletStub has no setParameter, so it is looked up by reflection on the concrete class; any
	 * failure, including a stub class without that method, is silently ignored.
	 */
	public void setParameter(AppletStub stub, String key, String v) {
		try {
			Method spMethod = stub.getClass().getMethod("setParameter", String.class, String.class);
			spMethod.setAccessible(true);
			spMethod.invoke(stub, key, v);
		} catch (Exception e) {
		}
	}

	/**
	 * Invokes a no-argument clear on the stub when its class has one; errors are swallowed.
	 */
	public void recoverParameter(AppletStub stub) {
		try {
			Method clearMethod = stub.getClass().getMethod("clear");
			clearMethod.setAccessible(true);
			clearMethod.invoke(stub);
		} catch (Exception e) {
		}
	}

	/**
	 * wakes the server check thread
	 */
	public void notifyCheckServer() {
		if (checkServerThread != null) {
			synchronized (checkServerThread) {
				checkServerThread.notifyAll();
			}
		}
	}

	/**
	 * Clears the three login keys and uiloader on mas before showing the login UI, so the next
	 * login does not reuse them.
	 */
	private void resetToLoginUI() {
		setParameter(mas, LOGINKEY, null);
		setParameter(mas, SSO_KEY, null);
		setParameter(mas, KEY, null);
		setParameter(mas, UILOADER, null);
		EmbededAppletViewer.showLoginUI(NCClassLoader.getNCClassLoader(), applet, null);
	}

	/**
	 * Looks up the desktop applet through the NC class loader; if one exists it clears the keys
	 * and calls its logout, otherwise it falls back to resetToLoginUI. A throwable whose class
	 * name contains Connect ends the JVM with 555; others are printed.
	 */
	public void logout() {
		NCClassLoader loader = NCClassLoader.getNCClassLoader();
		if (loader == null) {
			return;
		}
		try {
			Class<?> c = loader.loadClass("nc.ui.sm.cmenu.Desktop");
			Method m = c.getMethod("getApplet");
			Object obj = m.invoke(null);
			if (obj != null) {
				setParameter(mas, LOGINKEY, null);
				setParameter(mas, SSO_KEY, null);
				setParameter(mas, KEY, null);
				setParameter(mas, UILOADER, null);
				Method logout = obj.getClass().getMethod("logout");
				logout.invoke(obj);
				lastSSOKey = null;
				lastHash = 0;
			} else {
				resetToLoginUI();
				lastSSOKey = null;
				lastHash = 0;
			}
		} catch (Throwable e1) {
			if (e1.getClass().getName().indexOf("Connect") >= 0) {
				System.exit(555);
			}
			e1.printStackTrace();
		}
	}

	/**
	 * Records the start time and base URL, optionally starts the pipe-command thread, shows the
	 * viewer now when allowed, and starts the server probe thread last.
	 */
	private void startNC(String server, String port, String ssoKey) {
		now = System.currentTimeMillis();
		baseURL = getProtocol() + "://" + server + ":" + port + "";

		// Probe loop: one probe per cycle, then a wait of up to 180000 ms (three minutes) on
		// checkServerThread; an interrupt ends the loop.
		Runnable r = new Runnable() {
			public void run() {
				while (true) {
					boolean tocheck = true;
					// Over https the probe runs only when hasWarmableFile is true.
					if ("https".equalsIgnoreCase(getProtocol())) {
						tocheck = hasWarmableFile();
					}
					if (tocheck) {
						boolean available = checkServerAvaliable(getProtocol(), server, port);
						if (!available) {
							// With the window shown a failure is only recorded; a hidden client
							// retries once after five seconds and exits with 5555 if the server is
							// still down and the window still hidden.
							if (viewer != null && viewer.isVisible()) {
								isConnectable = false;
							} else {
								// wait 5 secs to check the server aviable
								try {
									Thread.sleep(5000);
								} catch (Exception e) {
								}
								available = checkServerAvaliable(getProtocol(), server, port);
								if (!available) {// check the invisible viewer
									if (viewer == null || !viewer.isVisible()) {
										System.out.println("server is not connectable, exit for uclient warm");
										exitApp(5555);
									}
								}
							}
						}
					}
					// Waiting on the thread's own monitor lets notifyCheckServer and the command
					// handlers wake it early.
					if (checkServerThread != null) {
						synchronized (checkServerThread) {
							try {
								checkServerThread.wait(180000);
							} catch (InterruptedException e) {
								break;
							}
						}
					}
				}
			};
		};

		// Not a daemon, so the JVM stays alive while it waits for pipe commands even with no
		// window shown; when waitForActive returns, the warm port file is deleted.
		if (ultraspeed) {// start a thread to wait for active from outside
			Thread waitThread = new Thread() {// no daemon
				@Override
				public void run() {
					waitForActive();
					new File(getWarmFile()).delete();
				};
			};
			waitThread.start();
		}
		System.setProperty("nc.jstarter.start", "true");
		boolean warmever = hasWarmableFile();
		// The viewer starts now over http, when a warmable file exists, or when startVisible is
		// set; otherwise, over https, waitForViewer creates it on the first activation command.
		if ("http".equalsIgnoreCase(getProtocol()) || warmever || startVisible) {
			// Over https without the warmable file the server is probed first, and the process
			// exits with 4444 if it does not answer.
			if ("https".equalsIgnoreCase(getProtocol()) && !warmever) {
				boolean available = checkServerAvaliable(getProtocol(), server, port);
				if (!available) {
					System.out.println("server is not connectable for https");
					exitApp(4444);
				}
			}
			startViewer(ssoKey, startVisible);
		}
		checkServerThread = new Thread(r);
		checkServerThread.setDaemon(true);
		checkServerThread.start();
	}

	/**
	 * True only when a trusted.jssecerts file exists under either home directory and a .warmable
	 * file exists in the working directory; if either is missing the result is false.
	 */
	private static boolean hasWarmableFile() {
		String f1 = substitute(U_TRUSTED_JSSE_CERTS_DEF, getUserHome(false), "$USER_HOME");
		String f2 = substitute(U_TRUSTED_JSSE_CERTS_DEF, getUserHome(true), "$USER_HOME");
		if (!new File(f1).exists() && !new File(f2).exists()) {
			return false;
		} else {
			boolean warmable;
			File f = new File(".warmable");
			if (f.exists()) {
				warmable = true;
			} else {
				warmable = false;
			}
			return warmable;
		}
	}

	/**
	 * Creates the frame under viewLock, taking a parent window handle from the parent.window
	 * property (0 when unset), then schedules initialization on the Swing thread and wakes threads
	 * waiting in waitForViewer.
	 */
	private void startViewer(final String ssoKey, final boolean visible) {
		synchronized (viewLock) {
			String txt = System.getProperty("parent.window");
			txt = (txt == null) ? "0" : txt;
			long hwnd = Long.valueOf(txt);
			try {
				// If construction throws, viewer keeps its previous value and the error is only
				// printed.
				viewer = new EmbededAppletViewer(hwnd);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			String sp = System.getProperty(NC_JSTART_SERVER);
			if (sp != null) {
				String port = System.getProperty(NC_JSTART_PORT);
				if (port != null) {
					sp = sp + ":" + port;
				}
			}
			Runnable r = new Runnable() {
				public void run() {
					// A visible start maximizes, initializes with the key, then shows and raises
					// the frame; a hidden start initializes with the frame kept invisible. Both
					// then mark the pipe service's initial setup finished.
					if (activeFromWait || visible) {
						viewer.setExtendedState(Frame.MAXIMIZED_BOTH);
						initialize(true, ssoKey);
						viewer.setLocation(0, 0);
						EmbededAppletViewer.toForeground();
						viewer.setVisible(true);
						EmbededAppletViewer.setDockImage();
						viewer.toFront();
						service.setInitilFinish();
					} else {
						EmbededAppletViewer.toBackground();
						initialize(false, ssoKey);
						viewer.setVisible(false);
						service.setInitilFinish();
					}
					PrintStream originalOut = System.out;
					PrintStream originalErr = System.err;
					PrintStream out = System.out;
					PrintStream err = System.err;
					if (out != originalOut && !MyPrintStream.class.isAssignableFrom(out.getClass())) {
						System.setOut(new MyPrintStream(new DualOutputStream(originalOut, System.out)));
					}
					if (err != originalErr && !MyPrintStream.class.isAssignableFrom(err.getClass())) {
						System.setErr(new MyPrintStream(new DualOutputStream(originalErr, System.err)));
					}
				};
			};
			SwingUtilities.invokeLater(r);
			// Notified before the Swing runnable runs, so waiters may see a non-null viewer that
			// is not initialized yet.
			viewLock.notifyAll();
		}
	}

	/**
	 * Parses a query such as ?ssoKey=abc&nodeid=X after dropping a leading ?; a pair is kept only
	 * when it has = and a value that is not empty or made only of = signs, so a= and a=== are
	 * dropped while k=v=w keeps v=w. If no pair survives, the whole trimmed text becomes ssoKey,
	 * key and LOGINKEY, so a bare token abc yields three entries of abc.
	 */
	private Map<String, String> parseSSOKey(String ssoKey) {
		Map<String, String> map = new HashMap<String, String>();
		if (ssoKey == null || ssoKey.length() == 0) {
			return map;
		}
		String sso = ssoKey.trim();
		if (sso.length() == 0) {
			return map;
		}
		if (sso.charAt(0) == '?') {
			sso = sso.substring(1);
		}
		String[] qs = sso.split("&");
		for (String s : qs) {
			String[] kv = s.split("=", 2);
			if (kv.length == 2 && !kv[1].matches("=*")) {
				map.put(kv[0], kv[1]);
			}
		}
		if (map.size() == 0) {
			if (sso.length() > 0) {
				map.put(SSO_KEY, sso);
				map.put(KEY, sso);
				map.put(LOGINKEY, sso);
			}
		}
		return map;
	}

	// keeps login keys out of the console output
	private static String maskKey(String key) {
		// Returns null for null, so the log still shows whether a key was given.
		return key == null ? null : "******";
	}

	/**
	 * Posts an empty body to service/jstarterservlet with every map entry in the query string,
	 * reads back one serialized MyAppletStub through a filter built from MyAppletStub.CLASSES,
	 * then sets the screen size and the map's parameters before wrapping it.
	 */
	private AppletStub getAppletStub(String strUrl, Map<String, String> map) throws Throwable {
		MyAppletStub mas = null;
		try {
			if (!strUrl.endsWith("/")) {
				strUrl = strUrl + "/";
			}
			String servletURL = strUrl + "service/jstarterservlet";
			String query = "";
			Iterator<Map.Entry<String, String>> entries = map.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<String, String> e = entries.next();
				// Values are joined as they are, with no URL encoding; the trailing & is trimmed
				// below, so a=1 and b=2 give a=1&b=2 in HashMap order.
				query += (e.getKey() + "=" + e.getValue() + "&");
			}
			if (query.endsWith("&")) {
				query = query.substring(0, query.length() - 1);
			}
			String sk = getValue(map, SSO_KEY, KEY);
			String nodecode = getValue(map, NODEID, NODECODE);
			System.out.println("getAppletStub with ssoKey: " + maskKey(sk) + ", nodeid: " + nodecode);
			System.out.println("get applet stub: " + servletURL);
			if (query.length() > 0) {
				servletURL = servletURL + "?" + query;
			}
			URL url = new URL(servletURL);
			URLConnection con = proxyProcesser.getConnectionFromURL(url);
			// setDoOutput plus closing an empty writer sends the request as a POST with no body
			// before the response is read.
			con.setDoOutput(true);
			PrintWriter pw = new PrintWriter(con.getOutputStream());
			pw.close();
			InputStream in = con.getInputStream();
			ObjectInputStream ois = new ObjectInputStream(in);
			// Only classes accepted by the filter pattern in MyAppletStub.CLASSES can be
			// deserialized; any other makes readObject throw, and the throwable is rethrown to
			// initialize.
			ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(MyAppletStub.CLASSES));
			mas = (MyAppletStub) ois.readObject();
			// also set parameter
			mas.setParameter(USER_WIDTH, (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth() + "");
			mas.setParameter(USER_HEIGHT, (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight() + "");
			applyAppletParameters(map, mas);
		} catch (Throwable e) {
			throw e;
		}
		return wrapperStub(mas);
	}

	/**
	 * Wraps the stub in LauncherAppletStub when that class loads through this class's loader and
	 * has an AppletStub constructor; on any failure the bare stub is returned, and null stays
	 * null.
	 */
	private AppletStub wrapperStub(AppletStub stub) {
		if (stub == null) {
			return null;
		}
		try {
			Class<?> c = getClass().getClassLoader().loadClass("org.pellero.launcher.applet.LauncherAppletStub");
			Constructor<AppletStub> ctor = (Constructor<AppletStub>) c.getConstructor(AppletStub.class);
			return ctor.newInstance(stub);
		} catch (Exception e) {
			return stub;
		}
	}

	/**
	 * Maps nc.jstart.* values from the map or system properties onto the stub's own parameter
	 * names, then copies every map entry as it stands; any exception stops the remaining steps and
	 * is printed.
	 */
	private void applyAppletParameters(Map<String, String> map, AppletStub stub) {
		try {
			Method spMethod = stub.getClass().getMethod("setParameter", String.class, String.class);
			spMethod.setAccessible(true);
			String v = getValue(map, NC_JSTART_PROTOCOL, null);
			if (v != null) {
				spMethod.invoke(stub, SCHEME, v);
			}
			v = getValue(map, NC_JSTART_SERVER, null);
			if (v != null) {
				spMethod.invoke(stub, SERVER_IP, v);
				spMethod.invoke(stub, SERVER_HOST_NAME, v);
			}
			v = getValue(map, NC_JSTART_PORT, null);
			if (v != null) {
				spMethod.invoke(stub, SERVER_PORT, v);
			}
			v = getValue(map, NC_JSTART_CONTEXT, CONTEXT_PATH);
			if (v != null) {
				spMethod.invoke(stub, CONTEXT_PATH, v);
			}
			v = getValue(map, IS_CLIENT_CACHE_CODE, null);
			if (v != null) {
				spMethod.invoke(stub, IS_CLIENT_CACHE_CODE, v);
			}

			File f = new File("nc_client_home/NCCAHCE");
			// listFiles gives null when the directory is missing, so a missing or empty
			// nc_client_home/NCCAHCE both blank the working dir and client home.
			File[] fs = f.listFiles();
			if (fs == null || fs.length == 0) {
				// clear the cache dir and client home, avoid to make a invalid cache
				spMethod.invoke(stub, SERVER_WORKINGDIR, "");
				spMethod.invoke(stub, CLIENT_HOME, "");
			}
			// One key, from map ssoKey, map key, property ssoKey, property key and finally
			// property LOGINKEY, is written under all three login parameter names.
			v = getValue(map, SSO_KEY, KEY);
			if (v == null) {
				v = System.getProperty(LOGINKEY);
			}
			if (v != null) {
				spMethod.invoke(stub, LOGINKEY, v);
				spMethod.invoke(stub, KEY, v);
				spMethod.invoke(stub, SSO_KEY, v);
			}
			v = getValue(map, IS_ADMIN, null);
			if (v != null) {
				spMethod.invoke(stub, IS_ADMIN, v);
			}
			v = getValue(map, UICLSNAME, null);
			if (v != null) {
				spMethod.invoke(stub, UICLSNAME, v);
			}
			v = getValue(map, LOGIN_UI_TYPE, null);
			if (v != null) {
				spMethod.invoke(stub, LOGIN_UI_TYPE, v);
			}
			v = getValue(map, CLIENTTYPE, null);
			if (v != null) {
				spMethod.invoke(stub, CLIENTTYPE, v);
			}
			v = getValue(map, UILOADER, null);
			if (v != null) {
				spMethod.invoke(stub, UILOADER, v);
			}
			v = getValue(map, NODEID, NODECODE);
			if (v != null) {
				System.out.println("set nodeid:" + v);
				spMethod.invoke(stub, NODEID, v);
			}
			// Applied after the derived values, so a raw entry wins when its name matches one set
			// above.
			Iterator<Map.Entry<String, String>> itr = map.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<String, String> e = itr.next();
				spMethod.invoke(stub, e.getKey(), e.getValue());
			}
			// When uiloader names nc.ui.iufo.applet.uclient.Loader it is replaced with the local
			// IUFOLoader class name.
			if ("nc.ui.iufo.applet.uclient.Loader".equals(stub.getParameter(UILOADER))) {
				spMethod.invoke(stub, UILOADER, IUFOLoader.class.getName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pipe channel to the hosting process; main sets it before anything else, and waitForActive,
	 * startViewer and ShutdownThread use it to read commands and post messages.
	 */
	private static PipeService service;

	/**
	 * Exits with 6665 when nc.jstart.server or nc.jstart.port is unset and with 6664 when startNC
	 * throws; the first argument, if any, is the login string passed on to initialize.
	 */
	public static void main(String[] args) {
		service = new PipeService();
		Runtime.getRuntime().addShutdownHook(new ShutdownThread());
		System.setProperty("sun.swing.enableImprovedDragGesture", "");
		try {
			EmbededJStarterUClient5 starter = new EmbededJStarterUClient5();
			String server = System.getProperty(NC_JSTART_SERVER);
			String port = System.getProperty(NC_JSTART_PORT);
			String arg = null;
			if (args.length > 0) {
				arg = args[0];
			}
			if (server == null || port == null) {
				exitApp(6665);
			} else {
				try {
					starter.startNC(server, port, arg);
				} catch (Exception e) {
					e.printStackTrace();
					exitApp(6664);
				}
			}
		} catch (Throwable exception) {
			exception.printStackTrace(System.out);

		}
	}

	/**
	 * Removes the file named by uclient.procLabel, which getWarmFile also uses as the warm port
	 * file name, before exiting with the given code.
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
	 * Lookup order is map[key1], map[key2], system property key1, then property key2; a null key2
	 * skips both of its steps. With only key=abc in the map, getValue(map, ssoKey, key) returns
	 * abc unless an ssoKey property is set.
	 */
	private String getValue(Map<String, String> map, String key1, String key2) {
		String tmp = map.get(key1);
		if (tmp == null && key2 != null) {
			tmp = map.get(key2);
		}
		if (tmp == null) {
			tmp = System.getProperty(key1);
		}
		if (tmp == null && key2 != null) {
			tmp = System.getProperty(key2);
		}
		return tmp;
	}

	public EmbededJStarterUClient5() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * True once initialize has wired the applet and window listener; readyLock guards it, and
	 * RunAfterInit checks it before running its task.
	 */
	volatile boolean ready;
	Object readyLock = new Object();

	/**
	 * Defers a task until ready is true by reposting itself to the Swing queue; once limit
	 * milliseconds pass since the first doit, it gives up and prints the message instead.
	 */
	class RunAfterInit {
		int limit;
		Runnable runnable;
		long start = -1;
		String message;

		RunAfterInit(Runnable r, int limit, String message) {
			this.limit = limit;
			this.runnable = r;
			this.message = message;
		}

		public void doit() {
			// start is set on the first call only, so the limit counts from the first attempt:
			// with limit 30000 the task is dropped after about 30 seconds of reposting.
			if (start == -1) {
				start = System.currentTimeMillis();
			}
			synchronized (readyLock) {
				// The task runs while readyLock is still held.
				if (ready) {
					runnable.run();
				} else {
					if (System.currentTimeMillis() - start > limit) {
						System.out.println("ignore: " + message);
						return;
					}
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							doit();
						};
					});
				}
			}
		}
	}

	/**
	 * Waits at most 500 ms once and returns whether or not ready became true, so callers must
	 * check ready again.
	 */
	void waitForReady() {
		synchronized (readyLock) {
			if (ready) {
				return;
			} else {
				try {
					readyLock.wait(500);
				} catch (InterruptedException e) {
				}
				return;
			}
		}
	}

	/**
	 * Later calls, when applet and mas already exist, only queue enterApp through RunAfterInit
	 * with a 30-second limit. The first call builds the applet container, downloads the stub,
	 * sizes the frame, replaces its window listeners, marks ready, and opens a node or records the
	 * key if one was given.
	 */
	public void initialize(boolean visible, String args) {
		// Hash of the raw argument string, 0 for null; enterApp compares it with lastHash to skip
		// a repeated login.
		final int hash = args == null ? 0 : args.hashCode();
		Map<String, String> map = parseSSOKey(args);
		final String sk = getValue(map, SSO_KEY, KEY);
		final String nodecode = getValue(map, NODEID, NODECODE);
		String uiloader = getValue(map, "uiloader", null);
		System.out.println("initialize with ssoKey: " + maskKey(sk) + ", nodeid: " + nodecode + " uiloader: " + uiloader);
		if (applet != null && mas != null) {
			RunAfterInit ri = new RunAfterInit(new Runnable() {
				@Override
				public void run() {
					enterApp(map, sk, nodecode, hash);
				}
			}, 30000, "run app with ssoKey: " + maskKey(sk) + ", nodeid: " + nodecode);
			ri.doit();
			return;
		}
		synchronized (readyLock) {
			// Cleared before rebuilding, so queued RunAfterInit tasks keep waiting until setup
			// ends.
			ready = false;
		}
		viewer.removeAll();
		try {
			// A failure to load or create the container exits with code 2.
			Class<?> c = Class.forName("nc.ui.sm.login.AppletContainer");
			applet = (JApplet) c.newInstance();
			viewer.addAppletContainer(applet);
		} catch (Exception e) {
			e.printStackTrace();
			exitApp(2);
		}
		mas = null;
		// On stub failure the frame shows a red error label, records the server as unreachable,
		// and exits with 9999 when closed; the applet keeps no stub and ready stays false.
		try {
			mas = getAppletStub(baseURL, map);
		} catch (Throwable e) {
			System.out.println("URL:" + baseURL);
			e.printStackTrace(System.out);
			isConnectable = false;
			viewer.removeAll();
			JLabel label = new JLabel("Error: " + baseURL + " is not avaliable now");
			label.setForeground(Color.RED);
			label.setBorder(new EmptyBorder(0, 20, 0, 0));
			viewer.add(label, BorderLayout.CENTER);
			viewer.add(label, BorderLayout.CENTER);
			viewer.invalidate();
			viewer.repaint();

			viewer.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					System.out.println("cant not connet server ,exti with 9999");
					exitApp(9999);
				}
			});

			return;
		}
		applet.setStub(mas);
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Rectangle rect = ge.getMaximumWindowBounds();
		applet.setBounds(0, 0, rect.width, rect.height - 70);
		applet.setSize(rect.width, rect.height);
		// Frame size is captured before init and start so the frame can be set back to it
		// afterwards.
		Dimension correctSize = viewer.getSize();
		applet.init();
		applet.start();
		String proVersion = System.getProperty("uclient.productVersion");
		// For product version 5.2 the applet is resized after start to the frame's width and its
		// height minus 70 pixels.
		if ("5.2".equals(proVersion)) {
			applet.setBounds(0, 0, viewer.getSize().width, viewer.getSize().height - 70);
		}
		viewer.setBounds(new Rectangle(0, 0, correctSize.width, correctSize.height));
		viewer.setLocation(0, 0);
		viewer.pack();
		viewer.setExtendedState(Frame.MAXIMIZED_BOTH);
		viewer.setLocation(0, 0);
		// All existing window listeners are removed so only the handler below reacts to close and
		// deactivate events.
		WindowListener[] wls = viewer.getWindowListeners();
		for (int i = 0; i < wls.length; i++) {
			viewer.removeWindowListener(wls[i]);
		}
		EmbededAppletViewer.setWindowCleaningExcept(NCClassLoader.getNCClassLoader(), EmbededAppletViewer.class);
		viewer.addWindowListener(new WindowEventProcessor() {
			@Override
			public void windowDeactivated(WindowEvent e) {
				// A dialog built without an owner gets Swing's shared hidden owner frame as
				// parent; such a dialog gets a listener that brings it back to the front whenever
				// focus leaves it for anything but another dialog.
				Window w = e.getOppositeWindow();
				if (w != null && w instanceof JDialog) {
					Container parent = w.getParent();
					if (parent != null && "javax.swing.SwingUtilities$SharedOwnerFrame".equalsIgnoreCase(parent.getClass().getName())) {
						System.out.println("Get none parent dialog, add listener to set to front");
						w.addWindowListener(new WindowAdapter() {
							public void windowDeactivated(WindowEvent e) {
								Window activeWin = e.getOppositeWindow();
								if (activeWin != null && activeWin instanceof JDialog) {
									System.out.println("active window class : " + activeWin.getClass().getName());
									return;
								}
								w.toFront();
							}
						});
					}
				}
			}

			@Override
			public void windowClosing(WindowEvent e) {
				// When the config file sets uclient.nc.needCloseprompt to 1, a confirmation prompt
				// runs first and any answer but yes cancels the close.
				Properties props = ProxyProcesser.loadConfigFromCFGFile();
				if ("1".equals(props.getProperty("uclient.nc.needCloseprompt")) && JOptionPane.showConfirmDialog(viewer, "请确定是否退出应用?\nAre you sure to exit the Application?", UIManager.getString("OptionPane.titleText"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
					return;
				}
				// In ultraspeed mode with a reachable server the frame is hidden instead of closed
				// so a later activation can reuse it; unless keepLast is set, the performance
				// frame is hidden and the user logged out between the beforeLogout and afterLogout
				// calls.
				if (ultraspeed && isConnectable) {
					if (!keepLast) {
						NCClassLoader loader = NCClassLoader.getNCClassLoader();
						if (loader != null) {
							// before logout, close the preformanceView
							try {
								Class<?> perfView = loader.loadClass("nc.servlet.call.NCPreformanceFrame");
								Method gpfM = perfView.getMethod("getShareNCPreformanceFrame");
								Object obj = gpfM.invoke(null);
								if (obj instanceof Component) {
									EmbededAppletViewer.toBackground();
									((Component) obj).setVisible(false);
								}
							} catch (Exception e1) {
								e1.printStackTrace();
							} catch (java.lang.Error error) {
								error.printStackTrace();
								System.exit(4444);
							}
							run("beforeLogout");
							logout();
							run("afterLogout");
						}
					}
					EmbededAppletViewer.toBackground();
					viewer.setVisible(false);
					// Wakes the probe thread so it checks the server right after the frame is
					// hidden.
					notifyCheckServer();// exit wait
				} else {
					// Otherwise the frame is disposed and the process exits with 0, or with 9999
					// when the server was marked unreachable.
					viewer.dispose();
					if (isConnectable) {
						exitApp(0);
					} else {
						System.out.println("cant not connet server ,exti with 9999");
						exitApp(9999);
					}

				}
			}
		});
		synchronized (readyLock) {
			// Set only after the window listener is in place, so deferred enterApp tasks run
			// against a fully built frame.
			ready = true;
			readyLock.notifyAll();
		}
		postSetup();
		System.out.println("UClient UILoader: " + mas.getParameter(UILOADER));
		String key = sk;
		// A non-empty uclientKey in the map replaces ssoKey as the key remembered for the last
		// login.
		String uclientKey = map.get("uclientKey");
		if (!isEmpty(uclientKey)) {
			key = uclientKey;
		}
		if (key != null && key.length() > 0) {
			if (applet == null) {
				System.out.println("initialize applet error");
				System.exit(-2);
			}
			// With a node code the node is opened at once; either way the key is remembered so a
			// later call with the same key skips logging in again.
			if (nodecode != null && nodecode.length() > 0) {// exec nc menu
				callNC(nodecode);
				lastSSOKey = key;
			} else {
				lastSSOKey = key;
			}
		}
	}

	/**
	 * Runs PostSetup.loadResources at most once per process on a background thread: uclient.setup
	 * is set to false first so later calls skip it, and errors are ignored.
	 */
	private void postSetup() {
		if ("true".equals(System.getProperty("uclient.setup"))) {
			System.setProperty("uclient.setup", "false");
			Thread thread = new Thread() {
				public void run() {
					try {
						ClassLoader loader = (ClassLoader) System.getProperties().get("nc.classLoader");
						if (loader != null) {
							PostSetup.loadResources(loader, PostSetup.res, true);
						}
					} catch (Throwable e) {
					}
				}
			};
			thread.start();
		}
	}

	/**
	 * Logs in again only when the effective key (uclientKey when set, else sk) differs from
	 * lastSSOKey, logging out first when the frame is visible or a previous key exists. Parameters
	 * are applied to mas exactly once per call. With a node code the node opens; without one a
	 * login runs unless the hash equals lastHash, so the same argument sent twice with no node
	 * returns after applying parameters.
	 */
	private void enterApp(Map<String, String> map, String sk, String nodecode, int hash) {
		boolean applyed = false;
		String uclientKey = map.get("uclientKey");
		String key = sk;
		if (uclientKey != null && uclientKey.trim().length() > 0) {
			key = uclientKey;
		}
		if (!isEmpty(key)) {
			if (!key.equals(lastSSOKey)) {
				if (viewer.isVisible() || !isEmpty(lastSSOKey)) {
					logout();
					// After logout, a map stored in the system properties under this fixed name is
					// emptied when present.
					Object aks = System.getProperties().get("_$$UFIDA_NC_APPLETCONTAINER_KEY$$_");
					if (aks instanceof Map) {
						((Map) aks).clear();
					}
				}
				applyAppletParameters(map, mas);
				applyed = true;
				EmbededAppletViewer.loginToSystem(NCClassLoader.getNCClassLoader(), applet);
				lastSSOKey = key;
				lastHash = hash;
			}
		}
		if (!applyed) {
			applyAppletParameters(map, mas);
		}
		if (!isEmpty(nodecode)) {// exec nc menu Desktop
			callNC(nodecode);
		} else {// execute login node
			if (lastHash == hash) {
				return;
			}
			EmbededAppletViewer.loginToSystem(NCClassLoader.getNCClassLoader(), applet);
			lastHash = hash;
		}
	}

	/**
	 * Warm port file name: the uclient.procLabel value when set, else admin_warm.port when isAdmin
	 * is y or true in any case, else warm.port.
	 */
	private static String getWarmFile() {
		String portName = null;
		String procLabel = System.getProperty("uclient.procLabel");
		if (procLabel == null) {
			String adminProp = System.getProperty("isAdmin");
			if ("y".equalsIgnoreCase(adminProp) || "true".equalsIgnoreCase(adminProp)) {
				portName = "admin_warm.port";
			} else {
				portName = "warm.port";
			}
		} else {
			portName = procLabel;
		}
		return portName;
	}

	/**
	 * Makes waitForViewer start the https viewer at most once.
	 */
	boolean httpsviewStarted = false;

	/**
	 * Over https with no viewer yet, it probes the server (exit 4444 if down), starts a visible
	 * viewer and wakes the probe thread. It then waits up to ten one-second rounds for viewer to
	 * become non-null, so callers must still check for null.
	 */
	private void waitForViewer() {
		synchronized (viewLock) {
			if (viewer == null && "https".equalsIgnoreCase(getProtocol()) && !httpsviewStarted) {
				boolean available = checkServerAvaliable(getProtocol(), System.getProperty(NC_JSTART_SERVER), System.getProperty(NC_JSTART_PORT));
				if (!available) {
					isConnectable = false;
					System.out.println("server is not connectable, exit for https(2)");
					exitApp(4444);
				}
				startViewer(null, true);
				httpsviewStarted = true;
				if (checkServerThread != null) {
					synchronized (checkServerThread) {
						checkServerThread.notify();
					}
				}
			}
		}
		int count = 0;
		while (viewer == null && count < 10) {
			count++;
			synchronized (viewLock) {
				try {
					viewLock.wait(1000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Opens a loopback server socket, writes its port as UTF-8 text to the warm file, then serves
	 * each connection on its own thread: command 3 only gets a reply, while others wait for the
	 * viewer and activate it.
	 */
	private void waitForActiveSocket() {
		ServerSocket ss = null;
		String portName = getWarmFile();
		File f = new File(portName);
		FileOutputStream fout = null;
		try {
			ss = newServerSocket();
			int p = ss.getLocalPort();
			System.out.println("warm port: " + p);
			System.out.println("warm port spend tme: " + (System.currentTimeMillis() - now));
			try {
				fout = new FileOutputStream(f);
				fout.write(String.valueOf(p).getBytes("utf-8"));
				fout.flush();
			} catch (Exception e2) {
			} finally {
				close(fout);
			}
			while (true) {
				final Socket clientSocket = ss.accept();
				final ServerSocket serverSocket = ss;
				Thread t = new Thread(new Runnable() {
					public void run() {
						final Cmd cmd = processClientCommand(serverSocket, clientSocket);
						System.out.println("accept process command: " + cmd);
						if (cmd != null && cmd.cmd == 3) {
							return;
						}
						if (viewer == null) {
							System.out.println("wait for viewer ready to process command: " + cmd);
						}
						waitForViewer();
						if (viewer == null) {
							System.out.println("viewer is not read to process command: " + cmd);
						}
						if (viewer != null) {
							activeFromWait = true;
							Runnable r = new Runnable() {
								public void run() {
									// Only command 2 with a non-empty argument reinitializes;
									// every other handled command still shows, maximizes and
									// raises the frame.
									if (cmd != null && cmd.cmd == 2 && cmd.arg != null && cmd.arg.length() > 0) {
										initialize(true, cmd.arg);
									}
									EmbededAppletViewer.toForeground();
									viewer.setExtendedState(Frame.MAXIMIZED_BOTH);
									viewer.setLocation(0, 0);
									viewer.setVisible(true);
									EmbededAppletViewer.setDockImage();
									viewer.invalidate();
									viewer.toFront();
									viewer.setAlwaysOnTop(false);
								};
							};
							SwingUtilities.invokeLater(r);
							if (checkServerThread != null) {
								synchronized (checkServerThread) {
									checkServerThread.notify();
								}
							}
						}
						close(clientSocket);
					}
				});
				t.start();
			}
		} catch (Exception e2) {
			// On an Exception the socket is closed and the warm file deleted; any other throwable
			// closes the socket and propagates.
			close(ss);
			f.delete();
		} catch (Throwable e2) {
			close(ss);
			throw e2;
		}
	}

	/**
	 * Blocks on the pipe service for each command line and handles it on a new thread. Lines are
	 * matched by substring on identifier values and fields are taken by splitting on commas and
	 * colons, so a field's position in the line matters; an exception from getCommand ends the
	 * loop.
	 */
	private void waitForActive() {
		try {
			while (true) {
				final String line = service.getCommand().get(0);
				Thread t = new Thread(new Runnable() {
					public void run() {
						// Lines without an identifier field are logged and dropped.
						if (line.contains("\"identifier\"") == false) {
							System.out.println("Receive invalid command :" + line);
							return;
						}
						// Stores the tab id in process.tabid so the shutdown hook can report it.
						if (line.contains("\"identifier\":\"settabid\"")) {
							String tabId = getTabId();
							System.setProperty("process.tabid", tabId);
						}

						if (line.contains("\"identifier\":\"preexit\"")) {

							Properties props = ProxyProcesser.loadConfigFromCFGFile();
							if ("1".equals(props.getProperty("uclient.nc.needCloseprompt"))) {
								if (JOptionPane.showConfirmDialog(viewer, "请确定是否退出应用?\nAre you sure to exit the Application?", UIManager.getString("OptionPane.titleText"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
									sendAppExitMsg();
									return;
								}
							} else {
								sendAppExitMsg();
							}
						}

						if (line.contains("\"identifier\":\"resize\"")) {
							// The size is the third comma field, and substring drops its opening
							// quote and the last two characters: for a line ending
							// ,"size":"800-600"} this gives width 800 and height 600.
							String size = line.split(",")[2];
							String sizeStr = size.split(":")[1];
							String[] sizeInfo = sizeStr.substring(1, sizeStr.length() - 2).split("-");
							viewer.setSize(Integer.valueOf(sizeInfo[0]).intValue(), Integer.valueOf(sizeInfo[1]).intValue());
							viewer.setLocation(0, 0);
							return;
						}

						if (line.contains("\"identifier\":\"appexit\"")) {
							// The exit code is parsed from the third field the same way; the user
							// is logged out and the pipe closed before exiting with it.
							String exitCode = line.split(",")[2];
							String codeStr = exitCode.split(":")[1];
							System.out.println("Acccept exit request with exitcode: " + codeStr);
							String codeNum = codeStr.substring(1, codeStr.length() - 2);
							logout();
							service.close();
							exitApp(Integer.valueOf(codeNum));
						}

						if (line.contains("\"identifier\":\"showframe\"")) {
							// When the third field contains 1, the fourth field carries the size
							// in the same quoted width-height form; either way the line is fully
							// handled here.
							String showStatePar = line.split(",")[2];
							String showState = showStatePar.split(":")[1];
							if (showState.contains("1")) {
								String size = line.split(",")[3];
								String sizeStr = size.split(":")[1];
								String[] sizeInfo = sizeStr.substring(1, sizeStr.length() - 2).split("-");
								viewer.setLocation(0, 0);
								viewer.setSize(Integer.valueOf(sizeInfo[0]).intValue(), Integer.valueOf(sizeInfo[1]).intValue());
							}
							return;
						}

						// Activation waits for the viewer, then on the Swing thread sets the NC
						// class loader as context loader, reinitializes for appcommand with its
						// third field as the argument, sizes the applet to the frame and raises
						// the frame.
						if (line.contains("\"identifier\":\"appcommand\"") || line.contains("\"identifier\":\"appactive\"")) {
							if (viewer == null) {
								System.out.println("wait for viewer ready to process command: " + line);
							}
							waitForViewer();
							if (viewer == null) {
								System.out.println("viewer is not ready to process command: " + line);
							}
							if (viewer != null) {
								activeFromWait = true;
								Runnable r = new Runnable() {
									public void run() {
										ClassLoader loader = (ClassLoader) System.getProperties().get("nc.classLoader");
										if (loader != null) {
											Thread.currentThread().setContextClassLoader(loader);
										} else {
											System.out.println("ncclassloader is not ready");
										}

										if (line.contains("\"appcommand\"")) {
											String command = line.split(",")[2];
											String commandStr = command.split(":")[1];
											String formatCommand = commandStr.substring(1, commandStr.length() - 2);
											if (formatCommand != null && formatCommand.trim().length() > 0) {
												initialize(true, formatCommand);
											}
										}
										EmbededAppletViewer.setDockImage();
										applet.setSize(viewer.getSize());
										applet.setBounds(0, 0, viewer.getSize().width, viewer.getSize().height);
										viewer.setVisible(true);
										viewer.invalidate();
										viewer.doLayout();
										// Always-on-top is switched on then off around toFront to
										// lift the frame above other windows, and clearing the
										// ICONIFIED bit restores a minimized frame.
										viewer.setAlwaysOnTop(true);
										viewer.setExtendedState(viewer.getExtendedState() & ~Frame.ICONIFIED);
										EmbededAppletViewer.toForeground();
										viewer.toFront();
										viewer.setAlwaysOnTop(false);
									}
								};
								SwingUtilities.invokeLater(r);
								if (checkServerThread != null) {
									synchronized (checkServerThread) {
										checkServerThread.notify();
									}
								}
							}
						}
					}

					// Logs out before posting a confirmclose JSON message carrying the tab id to
					// the pipe.
					private void sendAppExitMsg() {
						String tabId = getTabId();
						String confirmExitMsgT = "{\"identifier\":\"confirmclose\",\"tabId\":\"%s\"}";
						String confirmExitMsg = String.format(confirmExitMsgT, new Object[] { tabId });
						logout();
						service.postMsg(confirmExitMsg.getBytes());
					}

					// Only for preexit or settabid lines, the tab id is the second comma field's
					// value after the colon with its first character and last two removed; a
					// parsing error or any other line gives an empty string.
					private String getTabId() {
						try {
							if ((line.contains("preexit")) || (line.contains("settabid"))) {
								String tabIdStr = line.split(",")[1];
								String tabIdW = tabIdStr.split(":")[1];
								String tabId = tabIdW.substring(1, tabIdW.length() - 2);
								return tabId;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						return "";
					}
				});
				t.start();
			}
		} catch (Exception e2) {
			return;
		}
	}

	static ServerSocket newServerSocket() {
		ServerSocket ss = null;
		Random rand = new Random();
		int v = -1;
		while (ss == null) {
			try {
				v = rand.nextInt();
				if (v < 0) {
					v = -v;
				}
				v = v % 65535;
				if (v <= 1024) {
					v = v + 1024;
				}
				ss = new ServerSocket(v, 50, InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }));
			} catch (Exception e) {
				ss = null;
			}
		}
		return ss;
	}

	/**
	 * Text form of the commands: a line starting with 0 exits with the code after the first colon,
	 * 2 takes the text after the first colon as argument, 3 has none; any other start gives
	 * command -1, and null gives null.
	 */
	private static Cmd processClientCommand(String line) {
		int cmd = -1;
		String arg = null;
		if (line != null) {
			if (line.startsWith("0")) {// 0:111
				cmd = 0;
				String extCode = line.split(":")[1];
				System.out.println("Acccept exit request with exitcode: " + extCode);
				exitApp(Integer.valueOf(extCode));
			}
			if (line.startsWith("2")) {// ssokey 2:ssokey
				cmd = 2;
				arg = line.split(":")[1];
			}
			if (line.startsWith("3")) {// 3
				cmd = 3;
			}
			return new Cmd(cmd, arg);
		} else {
			return null;
		}
	}

	/**
	 * Reads a big-endian int command: 0 is followed by an int exit code and ends the process, 2 by
	 * a modified-UTF string argument, and 3 gets a boolean reply telling whether the frame is
	 * visible. An IOException gives null.
	 */
	private Cmd processClientCommand(ServerSocket ss, Socket s) {
		InputStream si = null;
		int cmd = -1;
		try {
			si = s.getInputStream();
			DataInputStream din = new DataInputStream(si);
			cmd = din.readInt();// 0: exit, 2: activate with argument, 3: query visibility
			String arg = null;
			if (cmd == 0) {
				int exitCode = din.readInt();
				System.out.println("Acccept exit request with exitcode: " + exitCode);
				close(ss);
				close(s);
				exitApp(exitCode);
			} else if (cmd == 2) {
				arg = din.readUTF();
			} else if (cmd == 3) {
				DataOutputStream os = new DataOutputStream(s.getOutputStream());
				os.writeBoolean(viewer != null ? viewer.isVisible() : false);// visiable
				os.flush();
			}
			si.close();
			return new Cmd(cmd, arg);
		} catch (IOException e) {
			if (si != null) {
				try {
					si.close();
				} catch (IOException e1) {
				}
			}
		}
		return null;
	}

	/**
	 * Uses logo.png from the working directory, falling back to app.png; when neither exists the
	 * frame icon is left unchanged.
	 */
	private void setLogoIcon() {
		Image icon = null;
		try {
			File f = new File("logo.png");
			if (f.exists()) {
				icon = Toolkit.getDefaultToolkit().getImage(f.getPath());
			}
			if (icon == null) {
				f = new File("app.png");
				if (f.exists()) {
					icon = Toolkit.getDefaultToolkit().getImage(f.getPath());
				}
			}
			if (null != icon) {
				viewer.setIconImage(icon);
			}
		} catch (Exception e) {
		}
		if (null != icon) {
			viewer.setIconImage(icon);
		}
	}

	/**
	 * Null-tolerant close helper; an IOException is printed, not thrown.
	 */
	private static void close(Socket fc) {
		try {
			if (fc != null) {
				fc.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void close(ServerSocket fc) {
		try {
			if (fc != null) {
				fc.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void close(Closeable fc) {
		try {
			if (fc != null) {
				fc.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static class MyPrintStream extends PrintStream {// to distinct outter created
													// system.out and system.err
		public MyPrintStream(OutputStream out) {
			super(out);
		}
	}

	/**
	 * Copies each byte to o1 then o2; only the single-byte write is overridden, so array writes
	 * reach both streams one byte at a time through the OutputStream defaults.
	 */
	static class DualOutputStream extends OutputStream {
		OutputStream o1;
		OutputStream o2;

		DualOutputStream(OutputStream o1, OutputStream o2) {
			this.o1 = o1;
			this.o2 = o2;
		}

		@Override
		public void write(int b) throws IOException {
			o1.write(b);
			o2.write(b);
		}

	}

	/**
	 * Command code and optional argument handed from the socket reader to its handler thread;
	 * toString prints [code, arg] for the logs.
	 */
	static class Cmd {
		public int cmd;
		public String arg;

		public Cmd(int cmd) {
			this(cmd, null);
		}

		public Cmd(int cmd, String arg) {
			this.cmd = cmd;
			this.arg = arg;
		}

		@Override
		public String toString() {
			return "[" + cmd + ", " + arg + "]";
		}
	}

	/**
	 * Shutdown hook registered in main: if a settabid command stored a tab id, it posts
	 * confirmclose for that tab and closes the pipe.
	 */
	static class ShutdownThread extends Thread {
		public void run() {
			System.out.println("Receive unexpected jvm exit message");
			String tabId = System.getProperty("process.tabid");
			System.out.println("Get tab id is " + tabId);
			if ((tabId != null) && (tabId.length() > 0)) {
				String confirmExitMsgT = "{\"identifier\":\"confirmclose\",\"tabId\":\"%s\"}";
				String confirmExitMsg = String.format(confirmExitMsgT, new Object[] { tabId });
				service.postMsg(confirmExitMsg.getBytes());
				service.close();
			}
		}
	}

	/**
	 * With foruclient and uclient=true, prefers uclient.home, else the grandparent of user.dir
	 * when that path ends in uclient in any case; all other cases give user.home. E.g. user.dir
	 * /opt/UClient/app/bin gives /opt/UClient.
	 */
	public static String getUserHome(boolean foruclient) {
		if (foruclient) {
			String uclient = System.getProperty("uclient");
			if (Boolean.valueOf(uclient)) {
				String s = System.getProperty("uclient.home");
				if (s != null) {
					return s;
				}
				s = System.getProperty("user.dir");
				File f = new File(s);
				f = f.getParentFile();
				s = f == null ? null : f.getParent();
				if (s != null) {
					String lowerCase = s.toLowerCase();
					if (lowerCase.endsWith("uclient")) {
						return s;
					}
				}
			}
		}
		return System.getProperty("user.home");
	}

	/**
	 * Replaces the first occurrence of p in v with r; p must occur in v, since an index of -1
	 * makes substring throw.
	 */
	public static String substitute(String v, String r, String p) {
		int i = v.indexOf(p);
		return v.substring(0, i) + r + v.substring(i + p.length());
	}
}
