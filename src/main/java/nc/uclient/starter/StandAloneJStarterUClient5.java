/*
 * Runs a desktop client in a Swing frame: it fetches a serialized applet stub from a server
 * servlet, hosts an applet container in an AppletViewer and keeps the process alive as a
 * background warm instance. main reads server and port from system properties and calls startNC,
 * which may show the viewer at once and starts a daemon thread that probes the server every few
 * minutes. In ultraspeed mode it also listens on a loopback port, written to a file, so other
 * processes can ask it to exit, report visibility or re-initialize with a new query string.
 * initialize builds the applet on its first successful call and later routes each new key through
 * enterApp. The viewer, applet, stub, last key and ready flag are shared across threads through
 * viewLock, readyLock and the Swing event thread.
 */
package nc.uclient.starter;

import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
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
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import nc.bs.framework.codesync.client.NCClassLoader;
import nc.vo.starter.MyAppletStub;

import org.pellero.util.ProxyProcesser;

public class StandAloneJStarterUClient5 {

  /**
   * Path template; hasWarmableFile replaces the $USER_HOME token with each candidate home
   * directory from getUserHome to find a trusted certificate store.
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

  /**
   * Every URLConnection opened in this class comes from this processor: server probes and the stub
   * download alike.
   */
  private static final ProxyProcesser proxyProcesser = ProxyProcesser.getProxyProcesser();

  /**
   * Public list of parameter names for the connection, paths, loader and screen size, the same
   * names applyAppletParameters and getAppletStub write into the stub.
   */
  public static final String[] BASIC_PARAM_KEYS = { SCHEME, NC_JSTART_PROTOCOL, NC_JSTART_SERVER, SERVER_IP, SERVER_HOST_NAME, NC_JSTART_PORT, SERVER_PORT, NC_JSTART_CONTEXT, CONTEXT_PATH, SERVER_WORKINGDIR, IS_CLIENT_CACHE_CODE, CLIENT_HOME, UILOADER, USER_HEIGHT, USER_WIDTH };

  private JApplet applet;

  /**
   * Stub returned by getAppletStub, possibly wrapped; it is set on the applet and later changed
   * through reflective setParameter calls for logout and re-login.
   */
  AppletStub mas;

  /**
   * Created in startViewer under viewLock and null until then; waitForViewer polls for it to
   * become non-null.
   */
  AppletViewer viewer;

  Object viewLock = new Object();

  private String baseURL;

  /**
   * True only when both uclient.ultraSpeed and uclient are "true" (case-insensitive); it enables
   * the warm port listener and makes window close hide instead of exit.
   */
  static boolean ultraspeed = "true".equalsIgnoreCase(System.getProperty("uclient.ultraSpeed")) && "true".equalsIgnoreCase(System.getProperty("uclient"));

  /**
   * When true, closing the window in ultraspeed mode hides it without logging out first.
   */
  private boolean keepLast = "true".equalsIgnoreCase(System.getProperty("uclient.keepLast"));

  /**
   * True whenever ultraspeed is off; in ultraspeed it is true only if uclient.startVisible is
   * exactly "true", as this check is case-sensitive.
   */
  static boolean startVisible = "true".equals(System.getProperty("uclient.startVisible")) || !ultraspeed;

  /**
   * Cleared when a probe or the stub download fails; the close handler uses it to choose between
   * hiding, exit 0 and exit 9999.
   */
  private boolean isConnectable = true;

  /**
   * Besides being the probe loop, this thread object is the monitor other threads notify to cut
   * its 180 second wait short.
   */
  Thread checkServerThread;

  /**
   * Start time from startNC, used only to log how long the warm port took to open.
   */
  static long now;

  /**
   * Set by a warm port command thread before it asks the viewer to show, so a viewer initialized
   * later on the event thread comes up visible.
   */
  volatile boolean activeFromWait = false;

  /**
   * Key and argument hash of the last applied login; enterApp compares against them to skip a
   * repeated login, and logout resets both.
   */
  String lastSSOKey = null;

  int lastHash = 0;
  
  /**
   * True once initialize has wired the applet and window listeners; read and written under
   * readyLock.
   */
  volatile boolean ready;
  
  Object readyLock = new Object();
  
  /**
   * Keeps waitForViewer from starting the https viewer more than once.
   */
  boolean httpsviewStarted = false;

  /**
   * Opens a node in two independent steps, first through UClient5OpenNode with the client class
   * loader and then through the applet's own callNC(String, String, String) found by reflection; a
   * failure in either is printed and does not stop the other.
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

  /**
   * Read on every call, so a changed nc.jstart.protocol takes effect at once; null or blank falls
   * back to "http".
   */
  private String getProtocol() {
    String protocol = System.getProperty(NC_JSTART_PROTOCOL);
    if (protocol == null || protocol.trim().length() == 0) {
      protocol = "http";
    }
    return protocol;
  }

  private static boolean checkServerAvaliable(String protocol, String server, String port) {
    if (protocol == null)
      protocol = "http";
    if (server == null)
      return false;
    if (port != null) {
      port = port.trim();
      if (port.length() == 0)
        port = null;
    }
    String defaultURL = protocol + "://" + server + (port == null ? "" : (":" + port));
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
      if ("https".equalsIgnoreCase(protocol)) {
        try {
          HttpsURLConnection connection = (HttpsURLConnection) proxyProcesser.getConnectionFromURL(new URL(sdURL));
          connection.setRequestMethod("HEAD");
          connection.setHostnameVerifier(new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession session) {
              return true;
            }
          });
          int responseCode = connection.getResponseCode();
          // Any answer from the servlet counts as reachable, refusals included: 302 or 403 or 500
          // gives true, while 404 or 503 gives false.
          return (responseCode == 500 || (200 <= responseCode && responseCode <= 399) || responseCode == 403);
        } catch (Exception exception) {
          exception.printStackTrace();
          return false;
        }
      } else {
        try {
          HttpURLConnection connection = (HttpURLConnection) proxyProcesser.getConnectionFromURL(new URL(sdURL));
          connection.setRequestMethod("HEAD");
          int responseCode = connection.getResponseCode();
          return (responseCode == 500 || (200 <= responseCode && responseCode <= 399) || responseCode == 403);
        } catch (Exception exception) {
          exception.printStackTrace();
          return false;
        }
      }
    }
  }

  /**
   * AppletStub has no setParameter, so it is looked up on the runtime class by reflection; if the
   * class lacks a public method of that name, or the call throws, the exception is swallowed and
   * the value is not set.
   */
  public void setParameter(AppletStub stub, String key, String v) {
    try {
      Method spMethod = stub.getClass().getMethod("setParameter", new Class[] { String.class, String.class });
      spMethod.setAccessible(true);
      spMethod.invoke(stub, new Object[] { key, v });
    } catch (Exception e) {
    }
  }

  /**
   * Calls a no-argument clear() on the stub by reflection; a missing method or a thrown exception
   * is ignored.
   */
  public void recoverParameter(AppletStub stub) {
    try {
      Method clearMethod = stub.getClass().getMethod("clear", new Class[] {});
      clearMethod.setAccessible(true);
      clearMethod.invoke(stub, new Object[] {});
    } catch (Exception e) {
    }
  }

  /**
   * Wakes the probe loop in startNC early from its 180 second wait; does nothing before that
   * thread exists.
   */
  public void notifyCheckServer() {
    if (checkServerThread != null) {
      synchronized (checkServerThread) {
        checkServerThread.notifyAll();
      }
    }
  }

  /**
   * The four login parameters are nulled first so the login screen does not log in again with the
   * previous key.
   */
  private void resetToLoginUI() {
    setParameter(mas, LOGINKEY, null);
    setParameter(mas, SSO_KEY, null);
    setParameter(mas, KEY, null);
    setParameter(mas, UILOADER, null);
    AppletViewer.showLoginUI(NCClassLoader.getNCClassLoader(), applet, null);
  }

  /**
   * If the desktop class reports a live applet, the login parameters are cleared and its logout is
   * called; otherwise the login screen is shown. Either way lastSSOKey and lastHash are reset, so
   * the next key counts as new. A Throwable whose class name contains "Connect", such as
   * java.net.ConnectException, ends the process with 555.
   */
  public void logout() {
    NCClassLoader loader = NCClassLoader.getNCClassLoader();
    if (loader == null)
      return;
    try {
      Class<?> c = loader.loadClass("nc.ui.sm.cmenu.Desktop");
      Method m = c.getMethod("getApplet", new Class[] {});
      Object obj = m.invoke(null, new Object[] {});
      if (obj != null) {
        setParameter(mas, LOGINKEY, null);
        setParameter(mas, SSO_KEY, null);
        setParameter(mas, KEY, null);
        setParameter(mas, UILOADER, null);
        Method logout = obj.getClass().getMethod("logout", new Class[] {});
        logout.invoke(obj, new Object[] {});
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

  private void startNC(final String server, final String port, final String ssoKey) {
    now = System.currentTimeMillis();
    this.baseURL = getProtocol() + "://" + server + ":" + port + "";
    Runnable r = new Runnable() {
      public void run() {
        // Each pass probes the server; under https it probes only if the warm files exist. If the
        // server is down while the window is visible, the instance is only marked unconnectable.
        // If the window is hidden, it retries once after 5 seconds and exits with 5555 on a second
        // failure. It then waits up to 180000 ms (3 minutes) or until notified, and an interrupt
        // ends the thread.
        while (true) {
          boolean tocheck = true;
          if ("https".equalsIgnoreCase(getProtocol())) {
            tocheck = hasWarmableFile();
          }
          if (tocheck) {
            boolean available = checkServerAvaliable(getProtocol(), server, port);
            if (!available) {
              if (viewer != null && viewer.isVisible()) {
                StandAloneJStarterUClient5.this.isConnectable = false;
              } else {
                try {
                  Thread.sleep(5000);
                } catch (Exception e) {
                }
                available = checkServerAvaliable(getProtocol(), server, port);
                if (!available) {
                  if (viewer == null || !viewer.isVisible()) {
                    System.out.println("server is not connectable, exit for uclient warm");
                    exitApp(5555);
                  }
                }
              }
            }
          }
          if (checkServerThread != null) {
            synchronized (checkServerThread) {
              try {
                checkServerThread.wait(180000);
              } catch (InterruptedException e) {
                return;
              }
            }
          }
        }
      }
    };
    // In ultraspeed a separate thread runs the warm port listener, which blocks in its accept
    // loop; the warm file is deleted only after waitForActive returns, which happens on an
    // IOException.
    if (ultraspeed) {
      Thread t = new Thread() {
        public void run() {
          waitForActive();
          // now clean warm file
          new File(getWarmFile()).delete();
        }
      };
      t.start();
    }
    System.setProperty("nc.jstarter.start", "true");
    boolean warmever = hasWarmableFile();
    // Over http the viewer always starts here; over https it starts only if the warm files exist
    // or startVisible is set, and otherwise waitForViewer starts it later when a warm command
    // arrives. Over https without the warm files, an unreachable server exits with 4444 before
    // anything is shown.
    if ("http".equalsIgnoreCase(getProtocol()) || warmever || startVisible) {
      if ("https".equalsIgnoreCase(getProtocol()) && !warmever) {
        boolean available = checkServerAvaliable(getProtocol(), server, port);
        if (!available) {
          System.out.println("server is not connectable for https");
          exitApp(4444);
        }
      }
      startViewer(ssoKey, startVisible);
    }
    // The field is assigned before start, so the loop's own null checks on checkServerThread
    // always see this thread.
    checkServerThread = new Thread(r);
    checkServerThread.setDaemon(true);
    checkServerThread.start();
  }

  /**
   * Both conditions must hold: a trusted certificate store exists under the plain or the client
   * user home, and a ".warmable" file exists in the working directory.
   */
  private static boolean hasWarmableFile() {
    String f1 = substitute(U_TRUSTED_JSSE_CERTS_DEF, getUserHome(false), "$USER_HOME");
    String f2 = substitute(U_TRUSTED_JSSE_CERTS_DEF, getUserHome(true), "$USER_HOME");
    if (!new File(f1).exists() && !new File(f2).exists()) {
      return false;
    }

    File f = new File(".warmable");
    boolean warmable = false;
    if (f.exists()) {
      warmable = true;
    }
    return warmable;
  }

  /**
   * Creates the frame under viewLock and calls notifyAll so waitForViewer can return; the applet
   * itself is built later on the event thread by initialize. The title comes from
   * TitleConfigParser when that class loads and answers; if loading or the call throws, the
   * default title is used with " - server:port" appended when the server property is set.
   */
  private void startViewer(final String ssoKey, final boolean visible) {
    synchronized (viewLock) {
      viewer = new AppletViewer();
      String sp = System.getProperty(NC_JSTART_SERVER);
      if (sp != null) {
        String port = System.getProperty(NC_JSTART_PORT);
        if (port != null) {
          sp += ":" + port;
        }
      }
      String title = "Yonyou NC";
      try {
        Class<?> c = Class.forName("nc.starter.ui.TitleConfigParser");
        Object o = c.newInstance();
        Method m = c.getMethod("getTitle", new Class[] {});
        Object o1 = m.invoke(o, new Object[] {});
        if (o1 != null) {
          title = (String) o1;
        }
        viewer.setTitle(title);
      } catch (Throwable e) {
        viewer.setTitle(title + (sp == null ? "" : " - " + sp));
      }
      setLogoIcon();
      Runnable r = new Runnable() {
        public void run() {
          // A warm command that arrived before this runnable ran, through activeFromWait, makes
          // the first display visible and maximized even when startVisible is false; otherwise the
          // applet is initialized with the frame hidden.
          if (activeFromWait || visible) {
            viewer.setExtendedState(Frame.MAXIMIZED_BOTH);
            initialize(true, ssoKey);
            viewer.setLocation(0, 0);
            AppletViewer.toForeground();
            viewer.setVisible(true);
            AppletViewer.setDockImage();
            viewer.toFront();
          } else {
            AppletViewer.toBackground();
            initialize(false, ssoKey);
            viewer.setVisible(false);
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
        }
      };
      SwingUtilities.invokeLater(r);
      viewLock.notifyAll();
    }
  }

  /**
   * Accepts an optional leading '?', splits on '&' and then on the first '=' only, and drops pairs
   * whose value is empty or all '='. "?ssoKey=abc&nodeid=" gives {ssoKey=abc} and "a=b=c" gives
   * {a=b=c}. A string with no usable pair, such as "abc", is stored whole under ssoKey, key and
   * LOGINKEY. Null, empty or blank input gives an empty map.
   */
  private Map<String, String> parseSSOKey(String ssoKey) {
    Map<String, String> map = new HashMap<String, String>();
    if (ssoKey == null || ssoKey.length() == 0) {
      return map;
    }
    String sso = ssoKey.trim();
    if (sso.length() == 0)
      return map;
    if (sso.charAt(0) == '?') {
      sso = sso.substring(1);
    }
    String qs[] = sso.split("&");
    for (String s : qs) {
      String[] kv = s.split("=", 2);
      if (kv.length == 2 && !kv[1].matches("=*")) {
        map.put(kv[0], kv[1]);
      }
    }
    if (map.size() == 0 && sso.length() > 0) {
      map.put(SSO_KEY, sso);
      map.put(KEY, sso);
      map.put(LOGINKEY, sso);
    }
    return map;
  }

  private AppletStub getAppletStub(String strUrl, Map<String, String> map) throws Throwable {
    MyAppletStub mas = null;
    try {
      if (!strUrl.endsWith("/")) {
        strUrl += "/";
      }
      String servletURL = strUrl + "service/jstarterservlet";
      String query = "";
      Iterator<Map.Entry<String, String>> entries = map.entrySet().iterator();
      while (entries.hasNext()) {
        Map.Entry<String, String> e = entries.next();
        query += e.getKey() + "=" + e.getValue() + "&";
      }
      if (query.endsWith("&")) {
        query = query.substring(0, query.length() - 1);
      }
      String sk = getValue(map, SSO_KEY, KEY);
      String nodecode = getValue(map, NODEID, NODECODE);
      System.out.println("getAppletStub with ssoKey: " + sk + ", nodeid: " + nodecode);
      if (query.length() > 0) {
        servletURL = servletURL + "?" + query;
      }
      System.out.println("get applet stub: " + servletURL);
      URL url = new URL(servletURL);
      URLConnection con = proxyProcesser.getConnectionFromURL(url);
      // Enabling output and opening and closing the stream sends the request with an empty body,
      // which turns an HttpURLConnection request into a POST.
      con.setDoOutput(true);
      PrintWriter pw = new PrintWriter(con.getOutputStream());
      pw.close();
      InputStream in = con.getInputStream();
      ObjectInputStream ois = new ObjectInputStream(in);
      ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(MyAppletStub.CLASSES));
      mas = (MyAppletStub) ois.readObject();
      mas.setParameter(USER_WIDTH, (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth() + "");
      mas.setParameter(USER_HEIGHT, (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight() + "");

      applyAppletParameters(map, mas);
    } catch (Throwable e) {
      throw e;
    }
    return wrapperStub(mas);
  }

  /**
   * Wraps the stub in a LauncherAppletStub loaded by this class's loader, using its (AppletStub)
   * constructor; if the class or constructor is missing or construction fails, the bare stub is
   * returned. Null stays null.
   */
  private AppletStub wrapperStub(AppletStub stub) {
    if (stub == null)
      return null;
    try {
      Class<?> c = getClass().getClassLoader().loadClass("org.pellero.launcher.applet.LauncherAppletStub");
      @SuppressWarnings("unchecked")
      Constructor<AppletStub> ctor = (Constructor<AppletStub>) c.getConstructor(new Class[] { AppletStub.class });
      return ctor.newInstance(new Object[] { stub });
    } catch (Exception e) {
      return stub;
    }
  }

  /**
   * Copies launcher-level names onto the names the applet reads: protocol to SCHEME, server to
   * both SERVER_IP and SERVER_HOST_NAME, port to SERVER_PORT; each value may come from the map or
   * from system properties through getValue. Any exception is printed, and the parameters set
   * before it stay in place.
   */
  private void applyAppletParameters(Map<String, String> map, AppletStub stub) {
    try {
      Method spMethod = stub.getClass().getMethod("setParameter", new Class[] { String.class, String.class });
      spMethod.setAccessible(true);
      String v = getValue(map, NC_JSTART_PROTOCOL, null);
      if (v != null) {
        spMethod.invoke(stub, new Object[] { SCHEME, v });
      }
      v = getValue(map, NC_JSTART_SERVER, null);
      if (v != null) {
        spMethod.invoke(stub, new Object[] { SERVER_IP, v });
        spMethod.invoke(stub, new Object[] { SERVER_HOST_NAME, v });
      }
      v = getValue(map, NC_JSTART_PORT, null);
      if (v != null) {
        spMethod.invoke(stub, new Object[] { SERVER_PORT, v });
      }
      v = getValue(map, NC_JSTART_CONTEXT, CONTEXT_PATH);
      if (v != null) {
        spMethod.invoke(stub, new Object[] { CONTEXT_PATH, v });
      }
      v = getValue(map, IS_CLIENT_CACHE_CODE, null);
      if (v != null) {
        spMethod.invoke(stub, new Object[] { IS_CLIENT_CACHE_CODE, v });
      }
      // listFiles returns null when the cache directory is missing, so a missing or empty cache
      // blanks both the working directory and the client home.
      File f = new File("nc_client_home/NCCAHCE");
      File[] fs = f.listFiles();
      if (fs == null || fs.length == 0) {
        spMethod.invoke(stub, new Object[] { SERVER_WORKINGDIR, "" });
        spMethod.invoke(stub, new Object[] { CLIENT_HOME, "" });
      }
      // Login key precedence is map ssoKey, map key, property ssoKey, property key and finally
      // property LOGINKEY; the chosen value goes under all three key names.
      v = getValue(map, SSO_KEY, KEY);

      if (v == null) {
        v = System.getProperty(LOGINKEY);
      }
      if (v != null) {
        spMethod.invoke(stub, new Object[] { LOGINKEY, v });
        spMethod.invoke(stub, new Object[] { KEY, v });
        spMethod.invoke(stub, new Object[] { SSO_KEY, v });
      }
      v = getValue(map, IS_ADMIN, null);
      if (v != null) {
        spMethod.invoke(stub, new Object[] { IS_ADMIN, v });
      }
      v = getValue(map, UICLSNAME, null);
      if (v != null) {
        spMethod.invoke(stub, new Object[] { UICLSNAME, v });
      }
      v = getValue(map, LOGIN_UI_TYPE, null);
      if (v != null) {
        spMethod.invoke(stub, new Object[] { LOGIN_UI_TYPE, v });
      }
      v = getValue(map, CLIENTTYPE, null);
      if (v != null) {
        spMethod.invoke(stub, new Object[] { CLIENTTYPE, v });
      }
      v = getValue(map, UILOADER, null);
      if (v != null) {
        spMethod.invoke(stub, new Object[] { UILOADER, v });
      }
      v = getValue(map, NODEID, NODECODE);
      if (v != null) {
        System.out.println("set nodeid:" + v);
        spMethod.invoke(stub, new Object[] { NODEID, v });
      }
      // Raw map entries are copied last, so a map entry such as SERVER_PORT overrides the value
      // derived from nc.jstart.port above.
      Iterator<Map.Entry<String, String>> itr = map.entrySet().iterator();
      while (itr.hasNext()) {
        Map.Entry<String, String> e = itr.next();
        spMethod.invoke(stub, new Object[] { e.getKey(), e.getValue() });
      }
      // Reads the uiloader value the stub holds after all copies, and replaces that one loader
      // class name with IUFOLoader.
      if ("nc.ui.iufo.applet.uclient.Loader".equals(stub.getParameter("uiloader"))) {
        spMethod.invoke(stub, new Object[] { "uiloader", IUFOLoader.class.getName() });
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The first argument, if any, is the query string passed to parseSSOKey. A missing server or
   * port property exits with 6665, and an exception from startNC exits with 6664.
   */
  public static void main(String[] args) {
    System.setProperty("sun.swing.enableImprovedDragGesture", "");

    try {
      StandAloneJStarterUClient5 starter = new StandAloneJStarterUClient5();
      String server = System.getProperty(NC_JSTART_SERVER);
      String port = System.getProperty(NC_JSTART_PORT);
      String arg = null;
      if (args.length > 0)
        arg = args[0];
      if (server != null && port != null) {
        try {
          starter.startNC(server, port, arg);
        } catch (Exception e) {
          e.printStackTrace();
          exitApp(6664);
        }
      } else {
        exitApp(6665);
      }
    } catch (Throwable exception) {
      exception.printStackTrace(System.out);
    }
  }

  /**
   * Deletes the procLabel file first, which is also the warm port file when that property is set,
   * so the file does not name a port of a process that has ended.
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
   * Lookup order is map key1, map key2, property key1 and then property key2, so a map entry
   * always beats a system property. With map {key=x}, getValue(map, "ssoKey", "key") returns x
   * even when the ssoKey property is set.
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

  public static boolean isEmpty(String s) {
    return s == null || s.trim().length() == 0;
  }

  /**
   * Waits at most one 500 ms interval and returns whether or not ready has been set.
   */
  void waitForReady() {
    synchronized (readyLock) {
      if (ready)
        return;
      try {
        readyLock.wait(500);
      } catch (InterruptedException e) {
      }
    }
  }
  
  /**
   * The hash of the raw argument string, 0 for null, lets enterApp tell a repeated argument from a
   * new one. Once applet and stub exist, the call only schedules enterApp through RunAfterInit,
   * giving up after 30000 ms if ready never becomes true. Otherwise it builds the container,
   * downloads the stub and lays out the frame. If the download fails, it shows a red error label
   * and returns with ready still false.
   */
  public void initialize(boolean visible, final String _args) {
    final int hash = _args == null ? 0 : _args.hashCode();
    final Map<String, String> map = parseSSOKey(_args);
    final String sk = getValue(map, SSO_KEY, KEY);
    final String nodecode = getValue(map, NODEID, NODECODE);
    String uiloader = getValue(map, UILOADER, null);
    System.out.println("initialize with ssoKey: " + sk + ", nodeid: " + nodecode + " uiloader: " + uiloader);
    if (applet != null && mas != null) {
      RunAfterInit ri = new RunAfterInit(new Runnable() {
        public void run() {
          enterApp(map, sk, nodecode, hash);
        }
      }, 30000, "run app with ssoKey: " + sk + ", nodeid: " + nodecode);
      ri.doit();
      return;
    }
    // ready is cleared first so a RunAfterInit started in the meantime keeps deferring until the
    // wiring below has finished.
    synchronized (readyLock) {
      ready = false;
    }
    viewer.getContentPane().removeAll();
    try {
      Class<?> c = Class.forName("nc.ui.sm.login.AppletContainer");
      this.applet = (JApplet) c.newInstance();
      this.viewer.addAppletContainer(this.applet);
    } catch (Exception e) {
      e.printStackTrace();
      // Exit code 2 means the container class could not be created.
      exitApp(2);
    }
    this.mas = null;
    try {
      this.mas = getAppletStub(this.baseURL, map);
    } catch (Throwable e) {
      System.out.println("URL:" + this.baseURL);
      e.printStackTrace(System.out);
      this.isConnectable = false;
      viewer.getContentPane().removeAll();
      JLabel label = new JLabel("Error: " + this.baseURL + " is not avaliable now");
      label.setForeground(Color.RED);
      label.setBorder(new EmptyBorder(0, 20, 0, 0));
      this.viewer.getContentPane().add(label, "Center");
      this.viewer.invalidate();
      this.viewer.repaint();
      this.viewer.addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          System.out.println("cant not connet server ,exti with 9999");
          exitApp(9999);
        }
      });
      return;
    }
    this.applet.setStub(this.mas);
    // The applet is first sized to the screen's usable bounds for init and start, then resized to
    // the frame size minus its insets. A 1920x1080 frame with insets 8, 8, 31 and 8 leaves
    // 1904x1041.
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    Rectangle rect = ge.getMaximumWindowBounds();
    this.applet.setBounds(0, 0, rect.width, rect.height);
    this.applet.setSize(rect.width, rect.height);

    Dimension correctSize = this.viewer.getSize();
    this.applet.setPreferredSize(correctSize);
    this.applet.init();
    this.applet.start();
    Insets vi = this.viewer.getInsets();
    this.applet.setBounds(new Rectangle(0, 0, correctSize.width - (vi.left + vi.right), correctSize.height - (vi.top + vi.bottom)));
    this.applet.setPreferredSize(this.applet.getSize());
    this.viewer.setBounds(new Rectangle(0, 0, correctSize.width, correctSize.height));
    this.viewer.setLocation(0, 0);
    this.viewer.pack();
    this.viewer.setExtendedState(Frame.MAXIMIZED_BOTH);
    this.viewer.setLocation(0, 0);

    // Removing every listener also drops the exit-on-close listener added after a failed download;
    // DO_NOTHING_ON_CLOSE leaves the close decision to the handler below.
    WindowListener[] wls = this.viewer.getWindowListeners();
    for (int i = 0; i < wls.length; i++) {
      this.viewer.removeWindowListener(wls[i]);
    }
    AppletViewer.setWindowCleaningExcept(NCClassLoader.getNCClassLoader(), AppletViewer.class);
    this.viewer.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    // Asks for confirmation only when uclient.nc.needCloseprompt is "1" in the config file. In
    // ultraspeed with a reachable server, the handler hides the performance frame, logs out unless
    // keepLast is set, hides the window and wakes the probe thread. Otherwise it disposes the
    // frame and exits with 0, or with 9999 when unconnectable. An Error while hiding the
    // performance frame exits with 4444.
    this.viewer.addWindowListener(new WindowEventProcessor() {
      public void windowClosing(WindowEvent e) {
        Properties props = ProxyProcesser.loadConfigFromCFGFile();
        if ("1".equals(props.getProperty("uclient.nc.needCloseprompt"))) {
          if (JOptionPane.showConfirmDialog(viewer, "\u8bf7\u786e\u5b9a\u662f\u5426\u9000\u51fa\u5e94\ufffd?\nAre you sure to exit the Application?", UIManager.getString("OptionPane.titleText"), JOptionPane.YES_NO_OPTION) != JOptionPane.OK_OPTION) {
            return;
          }
        }
        if ((ultraspeed) && isConnectable) {
          if (!keepLast) {
            NCClassLoader loader = NCClassLoader.getNCClassLoader();
            if (loader != null) {
              try {
                Class<?> perfView = loader.loadClass("nc.servlet.call.NCPreformanceFrame");
                Method gpfM = perfView.getMethod("getShareNCPreformanceFrame", new Class[] {});
                Object obj = gpfM.invoke(null, new Object[] {});
                if (obj instanceof Component) {
                  AppletViewer.toBackground();
                  ((Component) obj).setVisible(false);
                }
              } catch (Exception e1) {
                e1.printStackTrace();
              } catch (Error error) {
                error.printStackTrace();
                System.exit(4444);
              }
              run("beforeLogout");
              logout();
              run("afterLogout");
            }
          }
          AppletViewer.toBackground();
          viewer.setVisible(false);
          notifyCheckServer();
        } else {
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
    // ready is published after the close handler is installed, and notifyAll releases any
    // waitForReady caller.
    synchronized (readyLock) {
      ready = true;
      readyLock.notifyAll();
    }
    postSetup();
    System.out.println("UClient UILoader: " + this.mas.getParameter(UILOADER));

    // A non-empty uclientKey in the map replaces the SSO key as the key remembered in lastSSOKey,
    // so a later enterApp with the same key skips the logout and login; a node id is opened right
    // away.
    String key = sk;
    String uclientKey = map.get("uclientKey");
    if (!isEmpty(uclientKey))
      key = uclientKey;
    if (key != null && key.length() > 0) {
      if (this.applet == null) {
        System.out.println("initialize applet error");
        System.exit(-2);
      }
      if (nodecode != null && nodecode.length() > 0) {
        callNC(nodecode);
        lastSSOKey = key;
        return;
      }
      lastSSOKey = key;
      return;
    }
  }

  /**
   * Runs at most once per process, because the property is set back to "false" before the loader
   * thread starts; resources are loaded through the class loader stored under nc.classLoader in
   * the system properties, and any failure is ignored.
   */
  private void postSetup() {
    if ("true".equals(System.getProperty("uclient.setup"))) {
      System.setProperty("uclient.setup", "false");
      (new Thread() {
        public void run() {
          try {
            ClassLoader loader = (ClassLoader) System.getProperties().get("nc.classLoader");
            if (loader != null) {
              PostSetup.loadResources(loader, PostSetup.res, true);
            }
          } catch (Throwable e) {
          }
        }
      }).start();
    }
  }

  /**
   * The effective key is uclientKey when non-blank, else the SSO key. A new non-empty key logs out
   * when the window is visible or a previous key exists, clears the stored container key map,
   * reapplies parameters and logs in. With a node id the node is opened; without one, a changed
   * argument hash alone triggers another login. With the same key but a new argument string such
   * as "ssoKey=k&x=1", parameters are reapplied and loginToSystem runs once more.
   */
  private void enterApp(Map<String, String> map, String sk, String nodecode, int hash) {
    boolean applyed = false;
    String uclientKey = map.get("uclientKey");
    String key = sk;
    if (uclientKey != null && uclientKey.trim().length() > 0) {
      key = uclientKey;
    }
    if (!isEmpty(key) && (!key.equals(lastSSOKey))) {
      if (viewer.isVisible() || !isEmpty(lastSSOKey)) {
        logout();
        Object aks = System.getProperties().get("_$$UFIDA_NC_APPLETCONTAINER_KEY$$_");
        if ((aks instanceof Map)) {
          ((Map<?, ?>) aks).clear();
        }
      }
      applyAppletParameters(map, mas);
      applyed = true;
      AppletViewer.loginToSystem(NCClassLoader.getNCClassLoader(), applet);
      lastSSOKey = key;
      lastHash = hash;
    }

    if (!applyed) {
      applyAppletParameters(map, mas);
    }

    if (!isEmpty(nodecode)) {
      callNC(nodecode);
    } else {
      if (lastHash != hash) {
        AppletViewer.loginToSystem(NCClassLoader.getNCClassLoader(), applet);
        lastHash = hash;
      }
    }
  }

  /**
   * Name of the file that holds the warm port, relative to the working directory: the procLabel
   * property if set, else admin_warm.port when isAdmin is "y" or "true" (case-insensitive), else
   * warm.port.
   */
  private static String getWarmFile() {
    String portName = null;
    String procLabel = System.getProperty("uclient.procLabel");
    if (procLabel == null) {
      String adminProp = System.getProperty(IS_ADMIN);
      if("y".equalsIgnoreCase(adminProp) || "true".equalsIgnoreCase(adminProp)) {
        portName = "admin_warm.port";
      }else{
        portName = "warm.port";
      }
    }else{
      portName = procLabel;
    }
    return portName;
  }

  /**
   * Under https with no viewer yet, checks the server, exiting with 4444 if it is down, starts a
   * visible viewer once and wakes the probe thread. It then waits in 1 second steps up to 10
   * times, about 10 seconds, and may return with viewer still null.
   */
  private void waitForViewer() {
    int count;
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
      count = 0;
    }
    while (viewer == null && count < 10) {
      synchronized (viewLock) {
        try {
          viewLock.wait(1000);
        } catch (InterruptedException e) {
        }
      }
      count++;
    }
  }

  /**
   * Binds a random loopback port, writes its number as UTF-8 text into the warm file and serves
   * each accepted connection on its own thread. A failure writing the file is ignored, so the
   * listener can run with no port file. An IOException closes the socket and deletes the file; any
   * other Throwable closes the socket and is rethrown.
   */
  private void waitForActive() {
    ServerSocket ss = null;
    String portName = getWarmFile();
    File f = new File(portName);
    FileOutputStream fout = null;
    try {
      ss = newServerSocket();
      final int p = ss.getLocalPort();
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
            // Command 3 is a status query already answered in processClientCommand, so it neither
            // waits for the viewer nor changes the window.
            if (cmd != null && cmd.cmd == 3)
              return;
            if (viewer == null) {
              System.out.println("wait for viewer ready to process command: " + cmd);
            }
            waitForViewer();
            if (viewer == null) {
              System.out.println("viewer is not read to process command: " + cmd);
            }
            if (viewer != null) {
              // The flag is set before the runnable is queued, so a viewer still waiting for its
              // first initialize is shown rather than kept hidden.
              activeFromWait = true;
              Runnable r = new Runnable() {
                public void run() {
                  // Only command 2 with a non-empty argument re-initializes; any other command, or
                  // a failed read that produced null, just brings the window forward.
                  if (cmd != null && cmd.cmd == 2 && cmd.arg != null && cmd.arg.length() > 0) {
                    initialize(true, cmd.arg);
                  }
                  AppletViewer.toForeground();
                  viewer.setExtendedState(Frame.MAXIMIZED_BOTH);
                  viewer.setLocation(0, 0);
                  viewer.setVisible(true);
                  AppletViewer.setDockImage();
                  viewer.invalidate();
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
            close(clientSocket);
          }
        });
        t.start();
      }
    } catch (IOException e2) {
      close(ss);
      f.delete();
    } catch (Throwable e2) {
      close(ss);
      throw e2;
    }
  }

  /**
   * Reads a command as a big-endian int. Command 0 reads a second int as the exit code, closes
   * both sockets and exits. Command 2 reads one string in DataInput's modified UTF-8 with a 2-byte
   * length. Command 3 answers with one boolean telling whether the viewer is visible. Other codes
   * return a Cmd with a null argument, and an IOException returns null.
   */
  private Cmd processClientCommand(ServerSocket ss, Socket s) {
    InputStream si = null;
    int cmd = -1;
    try {
      si = s.getInputStream();
      DataInputStream din = new DataInputStream(si);
      cmd = din.readInt();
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
        os.writeBoolean((viewer != null ? viewer.isVisible() : false));
        os.flush();
      }
      si.close();
      return new Cmd(cmd, arg);
    } catch (IOException e) {
      if (si != null)
        try {
          si.close();
        } catch (IOException e1) {
        }
    }
    return null;
  }

  /**
   * Looks for logo.png and then app.png in the working directory; when neither exists the frame
   * icon is left as it was.
   */
  private void setLogoIcon() {
    Image icon = null;
    try {
      File f = new File("logo.png");
      if (f.exists()) {
        icon = Toolkit.getDefaultToolkit().getImage(f.getPath());
      }
      if(null==icon) {
        f = new File("app.png");
        if(f.exists()) {
          icon = Toolkit.getDefaultToolkit().getImage(f.getPath());
        }
      }
      if (null != icon) {
        viewer.setIconImage(icon);
      }
    } catch (Exception e) {
    }
    if (null != icon) {
      this.viewer.setIconImage(icon);
    }
  }

  /**
   * Each close overload ignores null and prints an IOException rather than throwing it; which
   * overload runs depends on the argument's static type.
   */
  private static void close(Socket fc) {
    try {
      if (fc != null)
        fc.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private static void close(ServerSocket fc) {
    try {
      if (fc != null)
        fc.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private static void close(Closeable fc) {
    try {
      if (fc != null)
        fc.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  static ServerSocket newServerSocket() {
    ServerSocket ss = null;
    Random rand = new Random();
    int v = -1;
    while (ss == null) {
      try {
        v = rand.nextInt();
        if (v < 0)
          v = -v;
        v = v % 65535;
        if (v <= 1024)
          v += 1024;
        ss = new ServerSocket(v, 50, InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }));
      } catch (Exception e) {
        ss = null;
      }
    }
    return ss;
  }

  /**
   * One decoded request from the warm port: the command code and its optional string argument;
   * toString is used only for log lines.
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
   * Only when foruclient is set and the uclient property parses as true is a client-specific home
   * used: uclient.home if set, else the grandparent of user.dir when its path ends in "uclient"
   * (case-insensitive). For user.dir /opt/UClient/apps/x that gives /opt/UClient; every other case
   * returns user.home.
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
          String s1 = s.toLowerCase();
          if (s1.endsWith("uclient")) {
            return s;
          }
        }
      }
    }
    return System.getProperty("user.home");
  }

  /**
   * Runs a task once ready is true, holding readyLock on the calling thread. Until then it reposts
   * itself to the event thread, timing from its first attempt, and logs and drops the task once
   * limit milliseconds have passed.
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
      if(start == -1) {
        start = System.currentTimeMillis();
      }
      synchronized (readyLock) {
        if (ready) {
          runnable.run();
        } else {
          if(System.currentTimeMillis() - start > limit) {
            System.out.println("ignore: " + message);
            return;
          }else {
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                doit();
              }
            });
          }
        }
      }
    }
  }

  /**
   * Replaces only the first occurrence of p, which must occur in v: substitute("$USER_HOME/s/x",
   * "/home/u", "$USER_HOME") gives "/home/u/s/x".
   */
  public static String substitute(String v, String r, String p) {
    int i = v.indexOf(p);
    return v.substring(0, i) + r + v.substring(i + p.length());
  }

  /**
   * Marker type that lets a check on System.out or System.err tell whether a stream already
   * belongs to this class.
   */
  static class MyPrintStream extends PrintStream {

    public MyPrintStream(OutputStream out) {
      super(out);
    }

  }

  /**
   * Tees each byte to o1 and then o2; since only write(int) is overridden, array writes fall back
   * to OutputStream's loop of single-byte writes.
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
      this.o1.write(b);
      this.o2.write(b);
    }
  }
}
