/*
 * Hosts a reflectively loaded JApplet inside a frame embedded in a native window handle, getting
 * its AppletStub from a server servlet and pushing login and node parameters into it. initialize
 * is the entry point. On the first call it shows a progress panel, then builds the stub and inits
 * the applet on a SwingWorker thread. Its done() swaps the applet in, sets inited under initLock,
 * tees redirected System.out/err and may open a node. Later calls defer enterDesktop through
 * RunAfterInit until inited is true. Several methods share the applet's class loader through the
 * system property "nc.classLoader".
 */
package uclient;

import java.applet.Applet;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import nc.bs.framework.common.UserExit;
import nc.starter.ui.AppletViewerProgressPanel;
import nc.uclient.starter.UClient5OpenNode;
import nc.vo.starter.MyAppletStub;

import org.pellero.util.ProxyProcesser;

import sun.awt.windows.WEmbeddedFrame;

public class EmbeddedUClientAppletViewer extends WEmbeddedFrame {
  /**
   * Static and shared by all viewers; set to false only when getAppletStub fails, and the shown
   * code never sets it back to true.
   */
  public static boolean isConnectable = true;
  private static final long serialVersionUID = 6195829231526672595L;
  private String protocol = "http";
  private String server = null;
  private int port = 80;
  /**
   * The four-argument constructor never assigns file, so with that constructor this default path
   * is always the one requested.
   */
  private String file = "/service/ncstarterservlet";
  protected JApplet applet = null;
  private AppletViewerProgressPanel progressPanel = null;

  /**
   * Once true it stays cached, and isReady skips the server check after that; a failed check does
   * not stick, so it is retried on every later call.
   */
  private boolean ready;
  /**
   * The key used by the last successful login; enterDesktop compares the incoming key with it to
   * decide whether to log in again.
   */
  protected String lastSSOKey = null;
  private Object logoutObj;
  /**
   * Resolved lazily by getLogoutMethod and then reused; it stays null if the workbench object has
   * no public no-argument logout method.
   */
  private Method logoutMethod;
  private String baseURL;
  /**
   * The stub built by the first initialize call; later calls reuse it and overwrite its parameters
   * instead of fetching a new one.
   */
  private AppletStub mas;
  /**
   * Captured before the applet runs, so done() can tell whether System.out or System.err was
   * replaced while the applet was initializing.
   */
  private PrintStream originalOut;
  private PrintStream originalErr;
  private JPanel mainFrame;
  private ProxyProcesser proxyProcesser = ProxyProcesser.getProxyProcesser();

  public EmbeddedUClientAppletViewer(String protocol, String server, int port, String file, long hwnd)
      throws HeadlessException {
    super(hwnd);

    this.protocol = protocol;
    this.server = server;
    this.port = port;
    this.file = file;
    baseURL = protocol + "://" + server + ":" + port;
    originalOut = System.out;
    originalErr = System.err;

    mainFrame = new JPanel();
  }

  public EmbeddedUClientAppletViewer(String protocol, String server, int port, long hwnd) throws HeadlessException {
    super(hwnd);
    // Unlike the five-argument constructor, this one maximizes the frame and installs listeners
    // for dialog focus and for closing.
    setExtendedState(Frame.MAXIMIZED_BOTH);
    this.protocol = protocol;
    this.server = server;
    this.port = port;
    baseURL = protocol + "://" + server + ":" + port;
    originalOut = System.out;
    originalErr = System.err;
    mainFrame = new JPanel();
    this.addWindowListener(new WindowAdapter() {

      // Reacts only when focus moves to a JDialog whose parent is Swing's shared owner frame,
      // which is the owner Swing uses for a dialog created without an owner.
      public void windowDeactivated(final WindowEvent e) {
        Window window = e.getOppositeWindow();
        if (window == null || !(window instanceof JDialog))
          return;
        Container container = window.getParent();
        if (container == null)
          return;
        if (!"javax.swing.SwingUtilities$SharedOwnerFrame".equalsIgnoreCase(container.getClass().getName()))
          return;

        System.out.println("Get none parent dialog, add listener to set to front");
        // From then on the ownerless dialog is pushed back to the front whenever it loses focus to
        // anything other than another JDialog, so it does not vanish behind the embedding window.
        window.addWindowListener(new WindowAdapter() {
          public void windowDeactivated(final WindowEvent e) {
            Window activeWindow = e.getOppositeWindow();
            if (activeWindow == null || !(activeWindow instanceof JDialog)) {
              window.toFront();
            }
            else {
              System.out.println("active window class : " + activeWindow.getClass().getName());
            }

          }
        });
      }

      public void windowClosed(WindowEvent e) {
        // Closing this frame ends the whole JVM, not just the viewer.
        System.exit(0);
      }

    });
  }

  /**
   * Lookup order is map[key1], map[key2], System property key1, then System property key2. For
   * example, with map {key=abc}, getValue(map,"ssoKey","key") returns "abc" even if the property
   * ssoKey is set.
   */
  private String getValue(Map<String, String> map, String key1, String key2) {
    String tmp = map.get(key1);
    if (tmp == null)
      if (key2 != null)
        tmp = map.get(key2);
    if (tmp == null)
      tmp = System.getProperty(key1);
    if (tmp == null && key2 != null)
      tmp = System.getProperty(key2);
    return tmp;
  }

  public String getFile() {
    return file;
  }

  public boolean isReady() {
    if (ready)
      return true;
    else {
      try {
        // The server check may throw while the applet's runtime is still starting; the catch below
        // treats that as not ready without caching the result.
        ready = getApplet() != null && UserExit.getInstance().getServerBaseURL().trim().startsWith(baseURL);
        if (ready == false) {
          System.out.println("app is not ready now");
        }
        return ready;
      }
      catch (Throwable e) {
        System.out.println("app is not ready: " + e);
        ready = false;
        return false;
      }
    }
  }

  public void simpleLogout() {
    // getLogoutMethod returns true when the viewer is not ready, which means "do nothing".
    if (getLogoutMethod())
      return;
    // The frame is shrunk and hidden before logging out, and no login UI is restored afterwards;
    // without a logout method this call only resizes the frame.
    this.setSize(0, 0);
    if (logoutMethod != null) {
      setVisible(false);
      executeLogoutMethod(false);
      return;
    }
  }

  public void logout() {
    if (getLogoutMethod())
      return;
    if (logoutMethod != null) {
      executeLogoutMethod(true);
      return;
    }

    // The applet is only reset once initialize has finished, so a logout during startup does
    // nothing.
    synchronized (initLock) {
      if (!inited)
        return;
    }

    if (applet != null) {
      resetToLoginUI();
    }

  }

  /**
   * 
   * @param needResetLoginUI
   */
  private void executeLogoutMethod(boolean needResetLoginUI) {
    try {
      // If the reflective logout throws, the fallback below resets to the login UI, but only when
      // a reset was requested and initialization has completed.
      logoutMethod.invoke(logoutObj);
      return;
    }
    catch (Throwable e) {
      e.printStackTrace();
      synchronized (initLock) {
        if (!inited)
          return;
      }

      if (applet != null) {
        if (needResetLoginUI)
          resetToLoginUI();
      }
      return;
    }
  }

  /**
   * The return value is inverted: true means "not ready, caller must stop". As a side effect it
   * clears lastSSOKey, so the next ssoKey passed to initialize always counts as new.
   */
  private boolean getLogoutMethod() {
    if (!isReady()) {
      return true;
    }
    lastSSOKey = null;
    if (logoutObj == null) {
      logoutObj = getWorkbenchObject();
    }
    if (logoutObj != null) {
      if (logoutMethod == null)
        try {
          logoutMethod = logoutObj.getClass().getMethod("logout");
        }
        catch (Throwable e) {
          e.printStackTrace();
        }
    }
    return false;
  }

  private void resetToLoginUI() {
    // The applet is destroyed and its stub keys and uiloader are blanked before login runs again,
    // so loginToSystem falls back to the default UI loader.
    applet.destroy();
    setParameter(mas, "ssoKey", "");
    setParameter(mas, "key", "");
    setParameter(mas, "uiloader", "");

    ClassLoader loader = waitForReady();
    loginToSystem(loader, applet);
  }

  public static Object getWorkbenchObject() {
    try {
      // The class loader is published as a system property, which lets this static method reach
      // the applet's classes without holding a reference to the viewer.
      Object obj = System.getProperties().get("nc.classLoader");
      if (obj == null || obj instanceof ClassLoader == false)
        return null;
      ClassLoader c = (ClassLoader) obj;
      Class<?> c1 = Class.forName("nc.desktop.ui.WorkbenchEnvironment", false, c);
      Method m = c1.getMethod("getInstance");
      m.setAccessible(true);
      Object wenv = m.invoke(null);
      Method m1 = c1.getMethod("getWorkbench");
      Object result = m1.invoke(wenv);
      return result;
    }
    catch (Throwable e) {
      e.printStackTrace();
      return null;
    }
  }

  public ClassLoader waitForReady() {
    // Polls at most 10 times with 200 ms sleeps, so it gives up after about 2 seconds and returns
    // null. An interrupt is swallowed and polling continues.
    for (int i = 0; i < 10; i++) {
      Object obj = System.getProperties().get("nc.classLoader");
      if (obj != null && obj instanceof ClassLoader) {
        return (ClassLoader) obj;
      }
      try {
        Thread.sleep(200);
      }
      catch (InterruptedException e) {}
    }
    return null;
  }

  /**
   * Guards inited; done() sets inited and calls notify under this lock, and RunAfterInit and
   * waitForInited read inited under the same lock.
   */
  private Object initLock = new Object();
  private boolean inited = false;

  /**
   * Retries a task on the event thread until initialization completes or until limit milliseconds
   * have passed since the first attempt.
   */
  class RunAfterInit {
    int limit;
    Runnable wrapper;
    Runnable runnable;
    long start = -1;
    String message;


    RunAfterInit(Runnable r, int limit, String message) {
      this.limit = limit;
      this.runnable = r;
      this.message = message;
      wrapper = new Runnable() {
        public void run() {
          RunAfterInit.this.doit();
        }
      };
    }

    /**
     * The timer starts on the first call. With limit 60000, if inited is still false 60 s later
     * the message is logged and the task is dropped; until then each attempt reposts the wrapper
     * with invokeLater. The task itself runs while initLock is held.
     */
    public void doit() {
      if (start == -1)
        start = System.currentTimeMillis();
      synchronized (initLock) {
        if (!inited) {
          if (System.currentTimeMillis() - start > limit) {
            System.out.println("ignore: " + message);
            return;
          }
          else
            SwingUtilities.invokeLater(wrapper);
        }
        else
          runnable.run();
      }
    }
  }

  public synchronized void initialize(String ssoKey) {
    final Map<String, String> map = new HashMap<String, String>();
    // A blank ssoKey leaves the map empty, so every getValue below falls back to System
    // properties.
    if (ssoKey != null && ssoKey.length() > 0)
      map.putAll(parseSSOKey(ssoKey));
    final String sk = getValue(map, "ssoKey", "key");
    final String nodecode = getValue(map, "nodeid", "nodecode");
    final String uiloader = getValue(map, "uiloader", null);
    System.out.println("initialize with ssoKey: " + sk + ", nodeid: " + nodecode + " uiloader: " + uiloader);
    // First-time path: there is no applet or stub yet, so a progress screen is shown and the
    // applet is built in the background.
    if (applet == null || mas == null) {
      synchronized (initLock) {
        inited = false;
      }
      mainFrame.removeAll();
      mainFrame.setLayout(new BorderLayout());
      JPanel panel = new JPanel();
      panel.setBackground(Color.white);
      URL url = null;
      try {
        url = new URL(protocol, server, port, "/logo/images/" + getImageFileName());
      }
      catch (MalformedURLException e1) {
        e1.printStackTrace();
      }
      progressPanel = new AppletViewerProgressPanel(url);
      progressPanel.setOpaque(false);

      // The progress panel is sized to the whole screen, not to this frame.
      progressPanel.setPreferredSize(getScreenSize());
      progressPanel.setBounds(0, 0, progressPanel.getPreferredSize().width, progressPanel.getPreferredSize().height);
      panel.setLayout(new BorderLayout());
      panel.add(progressPanel, BorderLayout.CENTER);

      mainFrame.add(panel, BorderLayout.CENTER);
      this.add(mainFrame);
      SwingWorker<Object, Applet> worker = new SwingWorker<Object, Applet>() {

        @Override
        protected Object doInBackground() throws Exception {
          // Runs on the worker thread. If getAppletStub throws, the error is printed and mas stays
          // unset, which done() reports as a failed connection.
          Class<?> objCls = Class.forName("nc.sfbase.applet.NCApplet");
          applet = (JApplet) objCls.newInstance();
          applet.setPreferredSize(new Dimension(0, 1));
          try {
            mas = getAppletStub(map);
            if (mas != null) {
              applet.setStub(mas);
              System.out.println("NC Applet init begin , time : " + System.currentTimeMillis());
              applet.init();
              System.out.println("NC Applet init end , time : " + System.currentTimeMillis());
              postSetup();
            }
          }
          catch (Throwable e) {
            e.printStackTrace();
          }

          return null;
        }

        @Override
        protected void done() {
          try {
            try {
              mainFrame.removeAll();
              // A null stub means the server could not be reached; an error label replaces the
              // progress panel and the applet is never started.
              if (mas == null) {
                JLabel label = new JLabel("Error: can not connect to server");
                label.setBorder(new EmptyBorder(0, 20, 0, 0));
                label.setForeground(Color.RED);
                mainFrame.add(label, BorderLayout.CENTER);
                mainFrame.invalidate();
                mainFrame.validate();
                mainFrame.repaint();
                return;
              }
              mainFrame.add(applet, BorderLayout.CENTER);
              applet.start();
              mainFrame.invalidate();
              mainFrame.validate();
              mainFrame.repaint();
              lastSSOKey = sk;
            }
            finally {
              // inited is set in a finally block, so it becomes true even on the error path and
              // any pending RunAfterInit tasks are released.
              synchronized (initLock) {
                inited = true;
                initLock.notify();
                System.out.println("AppletViewer init success");
              }
            }

            ClassLoader loader = (ClassLoader) System.getProperties().get("nc.classLoader");
            if (loader != null) {
              System.out.println("set content classloader to ncclassloader");
              // done() runs on the event thread. The context loader is set now and again in a
              // later queued event, so code on the event thread can resolve classes through the
              // applet's loader.
              Thread.currentThread().setContextClassLoader(loader);
              final ClassLoader loader1 = loader;
              SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                  Thread.currentThread().setContextClassLoader(loader1);
                }
              });
            }
            else {
              System.out.println("ncclassloader is not ready");
            }

            PrintStream out = System.out;
            PrintStream err = System.err;
            // If the applet replaced System.out, it is wrapped so output reaches both the original
            // and the replacement stream. The MyPrintStream check prevents wrapping an already
            // wrapped stream again.
            if (out != originalOut) {
              if (!MyPrintStream.class.isAssignableFrom(out.getClass()))
                System.setOut(new MyPrintStream(new DualOutputStream(originalOut, System.out)));
            }
            if (err != originalErr) {
              if (!MyPrintStream.class.isAssignableFrom(err.getClass()))
                System.setErr(new MyPrintStream(new DualOutputStream(originalErr, System.err)));
            }

            System.out.println("UClient UILoader: " + mas.getParameter("uiloader"));
            // A node is opened only when both an ssoKey and a nodecode were given; without an
            // ssoKey nothing further happens.
            if (sk != null && sk.length() > 0) {
              if (applet == null) {
                System.out.println("init applet error");
                System.exit(-2);
              }
              if (nodecode != null && nodecode.length() > 0) {
                callNC(nodecode);
              }
              else {
                return;
              }
            }
          }
          catch (Throwable e) {
            e.printStackTrace();
          }
        }
      };
      worker.execute();
    }
    else {
      // Applet already exists: the request is queued until initialization has completed, with a
      // limit of 60 s.
      RunAfterInit ri = new RunAfterInit(new Runnable() {

        @Override
        public void run() {
          enterDesktop(map, sk, nodecode);
        }

      }, 60000, "run app with ssoKey: " + sk + ", nodeid: " + nodecode);
      ri.doit();
    }

  }

  /**
   * @param nodecode
   * @param map
   * @param ssoKey
   */

  private void enterDesktop(Map<String, String> map, String sk, String nodecode) {

    // If the System property app.category equals "NC Cloud", ignoring case, login is decided by
    // the user and biz-center match in enterDesktopForNCC instead.
    String category = System.getProperty("app.category");
    if ("NC Cloud".equalsIgnoreCase(category)) {
      System.out.println("Check app category is NC Cloud");
      enterDesktopForNCC(map, sk, nodecode);
      return;
    }
    boolean applyed = false;
    // A new, non-blank key forces a fresh login. The current session is logged out first if the
    // frame is visible or a key was used before, and the applet container map is cleared.
    if (!isEmpty(sk) && !sk.equals(lastSSOKey)) {
      if (isVisible() || !isEmpty(lastSSOKey)) {
        logout();
        Object aks = System.getProperties().get("_$$UFIDA_NC_APPLETCONTAINER_KEY$$_");
        if (aks instanceof Map)
          ((Map) aks).clear();
      }
      applyAppletParameters(map, mas);
      applyed = true;
      ClassLoader loader = waitForReady();
      if (loader != null)
        loginToSystem(loader, applet);
      lastSSOKey = sk;
    }
    // For the same or a blank key, only the stub parameters are refreshed, without logging in
    // again.
    if (!applyed)
      applyAppletParameters(map, mas);
    System.out.println("UClient UILoader: " + mas.getParameter("uiloader"));
    if (!isEmpty(nodecode)) {
      callNC(nodecode);
    }
  }

  /**
   * @param nodecode
   * @param map
   * @param ssoKey
   */

  private void enterDesktopForNCC(Map<String, String> map, String sk, String nodecode) {
    boolean applyed = false;
    String userCode = UserExit.getInstance().getUserCode();
    String biCenterCode = UserExit.getInstance().getBizCenterCode();
    String paramUserCode =  map.get("userCode");
    String paramBizCenterCode =  map.get("bizCenterCode");
    // True only when the key is present and both the current user code and the biz-center code are
    // non-blank and equal to the userCode and bizCenterCode parameters.
    boolean userMatched = !isEmpty(sk) && !isEmpty(userCode) && userCode.equals(paramUserCode)&&
    !isEmpty(biCenterCode) && biCenterCode.equals(paramBizCenterCode);
    boolean ssoKeyMatched =!isEmpty(sk)&& sk.equals(lastSSOKey);   
    // A matching user or a repeated key skips logout and re-login entirely.
    if(userMatched || ssoKeyMatched){
    }else if  (!isEmpty(sk) && !sk.equals(lastSSOKey)) {
      if (isVisible() || !isEmpty(lastSSOKey)) {
        logout();
        Object aks = System.getProperties().get("_$$UFIDA_NC_APPLETCONTAINER_KEY$$_");
        if (aks instanceof Map)
          ((Map) aks).clear();
      }
      applyAppletParameters(map, mas);
      applyed = true;
      ClassLoader loader = waitForReady();
      if (loader != null){
        loginToSystem(loader, applet);
      }
      lastSSOKey = sk;
    }
    if (!applyed){
      applyAppletParameters(map, mas);
    }
    System.out.println("UClient UILoader: " + mas.getParameter("uiloader"));
    if (!isEmpty(nodecode)) {
      callNC(nodecode);
    }
    // Called only for a matching user, because then no login ran to call appletInited.
    executeAppletInited(userMatched, mas.getParameter("uiloader"));
 
  }

  /**
   * 执行appletInited
   */
  private void executeAppletInited(boolean userMatched, String uiLoader) {
    // A new instance of the uiloader class is created through the published class loader, and its
    // declared appletInited is called even if it is private.
    if (userMatched) {
      try {
        Object obj = System.getProperties().get("nc.classLoader");
        if (obj != null && obj instanceof ClassLoader) {
          ClassLoader loader = (ClassLoader) obj;
          Class c = Class.forName(uiLoader, true, loader);
          Object o=  c.newInstance();
          Method m = o.getClass().getDeclaredMethod("appletInited");
          m.setAccessible(true);
          m.invoke(o);
        }
      }
      catch (Exception e) {
       e.printStackTrace();
      }
    }
  }

  public void callNC(String nodecode) {
    System.out.println("open node: " + nodecode);
    try {
      // The preferred route opens the node through UClient5OpenNode. If the loader is still
      // missing after about 2 s, or openNode throws, the applet's own callNC method is used
      // instead.
      ClassLoader loader = waitForReady();
      if (loader != null) {
        UClient5OpenNode.openNode(loader, nodecode);
        return;
      }
    }
    catch (Throwable e) {
      e.printStackTrace();
    }
    try {
      Method m = applet.getClass().getMethod("callNC", String.class, String.class, String.class);
      m.invoke(applet, "nc.uap.lfw.applet.NCNodeOpener", "appletTabItem", nodecode);
    }
    catch (Throwable e) {
      e.printStackTrace();
    }
  }

  public void destroy() {
    if (applet != null) {
      try {
        // Errors from destroy are ignored, and applet is always set to null, so isReady only
        // becomes true again if a later initialize builds a new applet.
        applet.destroy();
      }
      catch (Throwable e) {
      }
      applet = null;
    }
  }

  /**
   * Parses a query string. For example, "?ssoKey=abc&nodeid=1001" gives {ssoKey=abc, nodeid=1001}.
   * Empty values and values made only of '=' are dropped, but "k=abc==" keeps "abc==" because of
   * the split limit of 2. If no pair survives, the whole string becomes both ssoKey and key; for
   * example, "x==" gives ssoKey=key="x==".
   */
  private Map<String, String> parseSSOKey(String ssoKey) {
    Map<String, String> map = new HashMap<String, String>();
    if (ssoKey == null || ssoKey.length() == 0)
      return map;
    String sso = ssoKey.trim();
    if (sso.length() == 0)
      return map;
    // A leading '?' is allowed, so a URL query can be passed as it stands.
    if (sso.charAt(0) == '?')
      sso = sso.substring(1);
    String[] qs = sso.split("&");
    for (String s : qs) {
      String[] kv = s.split("=", 2);
      if (kv.length == 2 && !kv[1].matches("=*"))
        map.put(kv[0], kv[1]);
    }
    if (map.size() == 0 && sso.length() > 0) {
      map.put("ssoKey", sso);
      map.put("key", sso);
    }
    return map;
  }

  public AppletStub getAppletStub(Map<String, String> map) throws Throwable {

    String param = this.file;

    String query = "";
    Iterator<Map.Entry<String, String>> entries = map.entrySet().iterator();
    while (entries.hasNext()) {
      Map.Entry<String, String> e = entries.next();
      // Keys and values are joined without URL encoding, in HashMap iteration order, which has no
      // fixed sequence.
      query += e.getKey() + "=" + e.getValue() + "&";
    }
    if (query.endsWith("&"))
      query = query.substring(0, query.length() - 1);
    if (!query.isEmpty())
      param = param + "?" + query;

    URL url = null;
    URLConnection con = null;
    PrintWriter pw = null;
    ObjectInputStream ois = null;
    AppletStub stub = null;
    try {
      url = new URL(protocol, server, port, param);
      con = proxyProcesser.getConnectionFromURL(url);
      con.setDoOutput(true);
      con.setDoInput(true);
      pw = new PrintWriter(con.getOutputStream());
      Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
      // The screen size is sent as the POST body, so the server can build a stub for this display.
      pw.print("width=" + size.width + "&height=" + size.height);
      // The body must be closed before the response is read; pw is set to null so the finally
      // block does not close it again.
      pw.close();
      pw = null;
      ois = new ObjectInputStream(con.getInputStream());
      // Deserialization is limited to the classes allowed by the filter pattern in
      // MyAppletStub.CLASSES.
      ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(MyAppletStub.CLASSES));
      stub = (AppletStub) ois.readObject();

      applyAppletParameters(map, stub);
    }
    catch (Throwable t) {
      // Any failure marks the server as not connectable and is rethrown, so initialize leaves mas
      // null.
      isConnectable = false;
      System.out.println("getAppletStub error: " + protocol + "://" + server + ":" + port + param);
      throw t;
    }
    finally {
      if (pw != null) {
        pw.close();
      }
      if (ois != null) {
        ois.close();
      }
    }

    return wrapperStub(stub);
  }

  /**
   * Wraps the stub in LauncherAppletStub when that class can be loaded and constructed; on any
   * failure the plain stub is returned unchanged.
   */
  private AppletStub wrapperStub(AppletStub stub) {
    if (stub == null)
      return null;
    try {
      Class<?> c = this.getClass().getClassLoader().loadClass("org.pellero.launcher.applet.LauncherAppletStub");
      Constructor<AppletStub> ctor = (Constructor<AppletStub>) c.getConstructor(AppletStub.class);
      return ctor.newInstance(stub);
    }
    catch (Throwable e) {}
    return stub;
  }

  private void setParameter(AppletStub stub, String key, String v) {
    try {
      // Works only if the stub's runtime class has a public setParameter(String, String); if not,
      // the error is printed and nothing is set.
      Method spMethod = stub.getClass().getMethod("setParameter", String.class, String.class);
      spMethod.setAccessible(true);
      spMethod.invoke(stub, key, v);
    }
    catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * The order of the writes matters because later ones overwrite earlier ones. nc.jstart.context
   * overrides CONTEXT_PATH, and the final loop writes every map entry as it stands, so a map
   * "uiloader" replaces the SSOLoader chosen above.
   */
  private void applyAppletParameters(Map<String, String> map, AppletStub stub) {
    try {
      Method spMethod = stub.getClass().getMethod("setParameter", String.class, String.class);
      spMethod.setAccessible(true);
      String v = null;

      v = getValue(map, "ssoKey", "key");
      // Falls back to the LOGINKEY property; the chosen key is written under all three names
      // LOGINKEY, key and ssoKey.
      if (v == null)
        v = System.getProperty("LOGINKEY");
      if (v != null) {
        spMethod.invoke(stub, "LOGINKEY", v);
        spMethod.invoke(stub, "key", v);
        spMethod.invoke(stub, "ssoKey", v);
        // The loader is switched to SSOLoader only if the stub already has a uiloader parameter.
        if (stub.getParameter("uiloader") != null)
          spMethod.invoke(stub, "uiloader", "nc.login.sso.ui.SSOLoader");
      }

      v = getValue(map, "CONTEXT_PATH", null);
      if (v != null) {
        spMethod.invoke(stub, "CONTEXT_PATH", v);
      }

      v = getValue(map, "isAdmin", null);
      if (v != null) {
        spMethod.invoke(stub, "isAdmin", v);
      }

      v = getValue(map, "nc.jstart.protocol", null);
      if (v != null) {
        spMethod.invoke(stub, "SCHEME", v);
      }

      v = getValue(map, "nc.jstart.server", null);
      if (v != null) {
        spMethod.invoke(stub, "SERVER_IP", v);
        spMethod.invoke(stub, "SERVER_HOST_NAME", v);
      }

      v = getValue(map, "nc.jstart.port", null);
      if (v != null) {
        spMethod.invoke(stub, "SERVER_PORT", v);
      }

      v = getValue(map, "nc.jstart.context", null);
      if (v != null) {
        spMethod.invoke(stub, "CONTEXT_PATH", v);
      }

      File f = new File("nc_client_home/NCCAHCE");
      File[] fs = f.listFiles();
      // A missing or empty local cache directory makes listFiles return null or an empty array; in
      // either case the working directory and client home are blanked.
      if (fs == null || fs.length == 0) {
        spMethod.invoke(stub, "SERVER_WORKINGDIR", "");
        spMethod.invoke(stub, "ClientHome", "");
      }
      v = getValue(map, "clienttype", null);
      if (v != null) {
        spMethod.invoke(stub, "clienttype", v);
      }

      v = getValue(map, "uiloader", null);
      if (v != null) {
        spMethod.invoke(stub, "uiloader", v);
      }

      v = getValue(map, "nodeid", "nodecode");
      if (v != null) {
        System.out.println("set nodeid:" + v);
        spMethod.invoke(stub, "nodeid", v);
      }

      Iterator<Map.Entry<String, String>> itr = map.entrySet().iterator();
      while (itr.hasNext()) {
        Map.Entry<String, String> e = itr.next();
        spMethod.invoke(stub, e.getKey(), e.getValue());
      }
    }
    catch (Throwable e) {
      e.printStackTrace();
    }
  }

  public JApplet getApplet() {
    return applet;
  }

  private Dimension getScreenSize() {
    return Toolkit.getDefaultToolkit().getScreenSize();
  }

  private Dimension dimScr = null;

  /**
   * The screen size is read once and cached, so later display changes are not seen here.
   */
  private Dimension getDimScr() {
    if (dimScr == null)
      dimScr = getScreenSize();
    return dimScr;
  }

  String fileName1280 = "waiting_background1280.gif";
  String fileName1600 = "waiting_background1600.gif";
  String fileName1920 = "waiting_background1920.gif";
  String notfound = "logo.gif";

  /**
   * The System property uclient.progress.image overrides the choice. Otherwise the image depends
   * on screen width: 1280 gives the 1280 image, 1440 the 1600 image, and 2560 the 1920 image.
   */
  private String getImageFileName() {
    String fileName = System.getProperty("uclient.progress.image");
    if (fileName == null) {
      fileName = fileName1280;
      if (getDimScr().width <= 1280) {
        return fileName1280;
      }
      else if (getDimScr().width > 1280 && getDimScr().width <= 1600) {
        return fileName1600;
      }
      else {
        return fileName1920;
      }
    }
    return fileName;
  }

  public static boolean isEmpty(String s) {
    return s == null || s.trim().length() == 0;
  }

  /**
   * Waits at most 10 times 500 ms, about 5 s. It returns silently on timeout or interrupt, so
   * callers cannot tell either case from success.
   */
  public void waitForInited() {
    int c = 0;
    while (c < 10) {
      synchronized (initLock) {
        if (inited)
          return;
        else {
          try {
            initLock.wait(500);
          }
          catch (Exception e) {
            return;
          }
          c++;
        }
      }
    }

  }

  public static void initApplet(JApplet applet, Object uiLoader) {
    try {
      synchronized (applet) {

        // Uses fields declared on the applet's own runtime class, so it fails if "loader" or
        // "isInited" are declared on a superclass; the outer catch prints that failure.
        Field f = applet.getClass().getDeclaredField("loader");
        f.setAccessible(true);
        f.set(applet, uiLoader);
        f = applet.getClass().getDeclaredField("isInited");
        f.setAccessible(true);
        f.set(applet, true);
        // The fields are set and notifyAll is called while holding the applet's monitor, so
        // threads waiting on the applet wake with both fields already set.
        applet.notifyAll();
      }

      Class<?> cls = uiLoader.getClass();
      try {
        Method m = cls.getDeclaredMethod("appletInited");
        m.setAccessible(true);
        m.invoke(uiLoader);
      }
      catch (NoSuchMethodException nsm) {
        // the UI loader need not define "appletInited"
      }
      catch (Exception e) {
        e.printStackTrace();
      }

    }
    catch (Throwable e) {
      e.printStackTrace();
    }

  }

  public void loginToSystem(ClassLoader loader, JApplet applet) {
    // The applet container map is cleared before the UI loader is rebuilt, so entries from the
    // previous login are dropped.
    Map aks = (Map) System.getProperties().get("_$$UFIDA_NC_APPLETCONTAINER_KEY$$_");
    if (aks != null) {
      aks.clear();
    }

    String uiLoader = applet.getParameter("uiloader");
    if (isEmpty(uiLoader)) {
      // A blank uiloader parameter, as left by resetToLoginUI, falls back to this default loader
      // class.
      uiLoader = "nc.sfbase.client.UILoader";
    }

    try {

      Class<?> c = Class.forName(uiLoader, true, loader);
      Object o = c.newInstance();
      EmbeddedUClientAppletViewer.initApplet(applet, o);

    }
    catch (Throwable th) {
      th.printStackTrace();
    }
  }

  /**
   * Writes each byte to o1 and then to o2; done() uses it with the original stream first.
   */
  static class DualOutputStream extends OutputStream {
    OutputStream o1;
    OutputStream o2;

    DualOutputStream(OutputStream o1, OutputStream o2) {
      this.o1 = o1;
      this.o2 = o2;
    }

    public void write(int b)
        throws IOException {
      o1.write(b);
      o2.write(b);
    }

  }

  /**
   * Marks streams this class has already wrapped, so repeated initialize calls do not nest
   * wrappers.
   */
  static class MyPrintStream extends PrintStream {

    public MyPrintStream(OutputStream out) {
      super(out);
    }

  }

  private void postSetup() {
    // Setting the property to false before the thread starts makes this run only once, however
    // many times init calls postSetup; any errors while loading resources are ignored.
    if ("true".equals(System.getProperty("uclient.setup"))) {
      System.setProperty("uclient.setup", "false");
      Thread t = new Thread() {
        public void run() {
          try {
            ClassLoader loader = (ClassLoader) System.getProperties().get("nc.classLoader");
            if (loader != null) {
              PostSetup.loadResources(loader, PostSetup.res, true);
            }
          }
          catch (Throwable th) {
          }
        };
      };
      t.start();

    }
  }

}
