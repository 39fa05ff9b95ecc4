/*
 * Launches a desktop client window for a server named by system properties, and can keep it
 * pre-started and hidden until it is woken over a loopback socket. main fills in default settings
 * and calls startNC. startNC decides whether to build the viewer now and starts a daemon thread
 * that re-probes the server every three minutes. In ultra-speed mode it also starts a listener
 * that writes its random port to a warm file and handles one command per connection. Static state
 * (viewer, viewLock, checkServerThread, activeFromWait) links these threads: notifying viewLock
 * releases waitForViewer, and notifying checkServerThread makes the checker probe early.
 */
package nc.starter.test;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

import javax.swing.SwingUtilities;

import nc.starter.ui.NCLauncher;

import uclient.StandAloneUClientAppletViewer;

public class StandAloneJStarterUClient {

  /**
   * Template path whose $USER_HOME placeholder hasWarmableFile replaces through substitute with
   * each candidate home directory.
   */
  public static final String U_TRUSTED_JSSE_CERTS_DEF =
      "$USER_HOME" + File.separator + "security" + File.separator + "trusted.jssecerts";
  /**
   * True unless both uclient and uclient.ultraSpeed are "true" (case-insensitive);
   * uclient.startVisible must be exactly "true" to force it on in that case.
   */
  static boolean startVisible = "true".equals(System.getProperty("uclient.startVisible"))
      || !(("true".equalsIgnoreCase(System.getProperty("uclient.ultraSpeed")) && "true"
          .equalsIgnoreCase(System.getProperty("uclient"))));
  /**
   * The same pair of properties as above without the startVisible override, so this is on exactly
   * when the window may start hidden.
   */
  static boolean ultraspeed = "true".equalsIgnoreCase(System.getProperty("uclient.ultraSpeed"))
      && "true".equalsIgnoreCase(System.getProperty("uclient"));
  /**
   * Also used as the monitor object: the checker waits on it and other threads notify it to
   * trigger an early probe.
   */
  static Thread checkServerThread = null;
  static long startTime;

  private static org.pellero.util.ProxyProcesser proxyProcesser = org.pellero.util.ProxyProcesser
      .getProxyProcesser();

  /**
   * Deletes the file named by uclient.procLabel before exiting; getWarmFile returns that same
   * name, so the port file written by waitForActive is removed.
   */
  private static void exitApp(int code) {
    String procLabel = System.getProperty("uclient.procLabel");
    if (procLabel != null) {
      File f = new File(procLabel);
      f.delete();
    }
    System.exit(code);
  }

  public static void main(String[] args) {

    // Reference point for the elapsed-time log lines printed in initializeView and waitForActive.
    startTime = System.currentTimeMillis();
    try {
      System.setProperty("sun.swing.enableImprovedDragGesture", "");
      String protocol = System.getProperty("nc.jstart.protocol");
      String server = System.getProperty("nc.jstart.server");
      String port = System.getProperty("nc.jstart.port");
      if (protocol == null || protocol.trim().length() == 0) {
        protocol = "http";
      }
      if (server == null || server.trim().length() == 0) {
        server = "localhost";
      }
      if (port == null || port.trim().length() == 0) {
        port = "80";
      }
      String arg = null;
      if (args.length > 0) {
        arg = args[0];
      }
      startNC(protocol, server, port, arg);
    } catch (Throwable t) {
      t.printStackTrace(System.out);
    }
  }

  public static boolean checkServerAvaliable(String protocol, String server, String port) {
    if (protocol == null) {
      protocol = "http";
    }
    if (server == null)
      return false;
    if (port != null) {
      port = port.trim();
      if (port.length() == 0) {
        port = null;
      }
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
      // fall back to probing the dispatcher servlet
    }
    try {
      HttpURLConnection connection =
          (HttpURLConnection) proxyProcesser.getConnectionFromURL(new URL(sdURL));
      connection.setRequestMethod("GET");
      int responseCode = connection.getResponseCode();
      // 500, 403 and anything in 200..399 count as reachable because the server answered; for
      // example a 404 or 401 here returns false.
      return responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR
          || (HttpURLConnection.HTTP_OK <= responseCode && responseCode <= 399)
          || responseCode == HttpURLConnection.HTTP_FORBIDDEN;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Wakes the checker loop from its three-minute wait so it probes again immediately.
   */
  public static void notifyCheckServer() {
    if (checkServerThread != null) {
      synchronized (checkServerThread) {
        checkServerThread.notifyAll();
      }
    }
  }

  /**
   * Cached so waitForViewer, which runs on listener worker threads without parameters, can start
   * the view and probe the same server.
   */
  static String _protocol, _server;
  static int _port;

  private static void startNC(final String protocol, final String server, final String portStr,
      String arg) {
    _protocol = protocol;
    _server = server;
    // A non-numeric port throws NumberFormatException here, which main catches and prints.
    _port = Integer.valueOf(portStr);
    final Runnable checker = new Runnable() {

      public void run() {
        // Loops until interrupted. For https it probes only when hasWarmableFile holds. A failed
        // probe marks the visible viewer as not connectable, but exits the process if no viewer is
        // showing.
        while (true) {
          boolean tocheck = true;
          if ("https".equalsIgnoreCase(protocol)) {
            tocheck = hasWarmableFile();
          }
          if (tocheck) {
            boolean available = checkServerAvaliable(protocol, server, portStr);
            if (!available) {
              if (viewer != null && viewer.isVisible()) {
                StandAloneUClientAppletViewer.isConnectable = false;
              } else {
                System.out.println("server is not connectable, exit for uclient warm");
                exitApp(5555);
              }
            }
          }

          if (checkServerThread != null) {
            synchronized (checkServerThread) {
              try {
                // Waits up to three minutes, or less if another thread notifies this monitor.
                checkServerThread.wait(3 * 60 * 1000);
              } catch (InterruptedException e) {
                break;
              }
            }
          }
        }
      }
    };
    final int port = Integer.valueOf(portStr);
    // The listener blocks in waitForActive until its socket fails, then removes the warm file so
    // clients stop using the dead port.
    if (ultraspeed) {
      Thread waitThread = new Thread() {

        @Override
        public void run() {
          waitForActive();
          new File(getWarmFile()).delete();
        }
      };
      waitThread.start();
    }
    // http always builds the viewer now; https does so only when warmable or startVisible.
    // Otherwise the viewer is built lazily by waitForViewer on the first socket command.
    boolean warmever = hasWarmableFile();
    if ("http".equalsIgnoreCase(protocol) || warmever || startVisible) {
      // This branch is reached for https only through startVisible, so the server is probed first
      // and the process exits if it is down.
      if ("https".equalsIgnoreCase(protocol) && !warmever) {
        boolean available = checkServerAvaliable(_protocol, _server, "" + _port);
        if (!available) {
          System.out.println("server is not connectable for https");
          exitApp(4444);
        }
      }
      startView(protocol, server, port, arg, startVisible);
    }
    // The checker starts after the view is scheduled and is a daemon, so it never keeps the JVM
    // alive by itself.
    checkServerThread = new Thread(checker);
    checkServerThread.setDaemon(true);
    checkServerThread.start();
  }

  /**
   * Requires both a trusted-certs file under the plain or the client-specific home directory and a
   * .warmable file in the working directory.
   */
  private static boolean hasWarmableFile() {
    String certPath =
        substitute(U_TRUSTED_JSSE_CERTS_DEF, getUserHome(false), "$USER_HOME");
    String altCertPath =
        substitute(U_TRUSTED_JSSE_CERTS_DEF, getUserHome(true), "$USER_HOME");
    if (!new File(certPath).exists() && !new File(altCertPath).exists()) {
      return false;
    }
    File f = new File(".warmable");
    return f.exists();
  }

  /**
   * Only a product version of exactly "6.0" selects the 6 variant; any other value, including
   * null, gets the default viewer.
   */
  private static StandAloneUClientAppletViewer newMyAppletViewer(String protocol, String server,
      int port) {
    String productVersion = System.getProperty("uclient.productVersion");
    if ("6.0".equals(productVersion)) {
      return new StandAloneMyAppletViewer6(protocol, server, port);
    } else {
      return new StandAloneMyAppletViewer(protocol, server, port);
    }
  }

  /**
   * Chooses the warm-file name: uclient.procLabel if set, otherwise an admin or normal name in the
   * working directory, depending on isAdmin being "y" or "true".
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
   * Volatile because the listener workers, the checker and the Swing thread read it while
   * startView assigns it.
   */
  static volatile StandAloneUClientAppletViewer viewer = null;
  /**
   * Set by a listener worker so that a view still being initialized is shown even if it was
   * started hidden.
   */
  static volatile boolean activeFromWait = false;

  private static void startView(final String protocol, final String server, final int port,
      final String arg, final boolean visible) {
    String productVersion = System.getProperty("uclient.productVersion");
    // compareTo is lexical: "6.0" and "10.0" both sort before "6.5" and set the image, while "6.5"
    // itself and "7.0" do not.
    if (productVersion != null && ("6.5".compareTo(productVersion) > 0 || productVersion.equals("6.x"))) {
      System.setProperty("uclient.progress.image", "logo.gif");
    }
    String appCategory = System.getProperty("app.category");
    // Runs after the line above, so a category containing both words clears the image even when
    // the version set it.
    if (appCategory != null && appCategory.contains("NC") && appCategory.contains("Cloud")) {
      System.clearProperty("uclient.progress.image");
    }
    if (ultraspeed) {
      viewer = newMyAppletViewer(protocol, server, port);
    } else {
      viewer = new StandAloneUClientAppletViewer(protocol, server, port);
    }
    // Notified right after assignment so waiting workers wake up, but the viewer is initialized
    // only later on the Swing thread.
    synchronized (viewLock) {
      viewLock.notifyAll();
    }
    SwingUtilities.invokeLater(new Runnable() {

      public void run() {
        initializeView(arg);
        if (visible || activeFromWait) {
          StandAloneMyAppletViewer.toForeground();
          StandAloneJStarterUClient.viewer.setVisible(true);
          StandAloneMyAppletViewer.setDockImage();
          StandAloneJStarterUClient.viewer.toFront();
        } else {

          StandAloneMyAppletViewer.toBackground();
          System.out.println("start with hidden: " + System.currentTimeMillis());
          StandAloneJStarterUClient.viewer.setVisible(false);
        }
      }
    });
  }

  static Object viewLock = new Object();

  /**
   * Restores the normal state and maximizes where supported, sets the preferred size to the full
   * screen, initializes with the argument, then applies the icon and title; pack runs only on
   * Windows.
   */
  private static void initializeView(String arg) {
    viewer.setState(Frame.NORMAL);
    if (Toolkit.getDefaultToolkit().isFrameStateSupported(Frame.MAXIMIZED_BOTH)) {
      viewer.setExtendedState(Frame.MAXIMIZED_BOTH);
    }

    viewer.setPreferredSize(new Dimension((int) (Toolkit.getDefaultToolkit().getScreenSize()
        .getWidth()), (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight())));
    viewer.initialize(arg);
    setLogoIcon(viewer);
    String osName = System.getProperty("os.name");
    if (osName != null && osName.toLowerCase().contains("win")) {
      viewer.pack();
    }
    System.out.println("Init view spend timme: " + (System.currentTimeMillis() - startTime));
  }

  static boolean httpsviewStarted = false;

  /**
   * Under viewLock, the first worker to arrive for https with no viewer probes the server, starts
   * a visible view and sets httpsviewStarted so later workers do not start a second one. It then
   * polls up to ten times at one second each, so it can return after about ten seconds with viewer
   * still null.
   */
  private static void waitForViewer() {
    synchronized (viewLock) {
      if (viewer == null && "https".equalsIgnoreCase(_protocol) && !httpsviewStarted) {
        boolean available = checkServerAvaliable(_protocol, _server, "" + _port);
        if (!available) {
          System.out.println("server is not connectable for https(2)");
          exitApp(4444);
        }
        startView(_protocol, _server, _port, null, true);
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
   * Deletes any stale warm file, binds a loopback port and writes it as decimal UTF-8 text so
   * other processes can find the listener. It then accepts connections forever with one worker
   * thread each; only an IOException ends the loop.
   */
  private static void waitForActive() {
    ServerSocket ss = null;
    String portName = getWarmFile();
    File f = new File(portName);
    f.delete();
    FileOutputStream fout = null;
    try {
      ss = newServerSocket();
      int p = ss.getLocalPort();
      System.out.println(p);
      try {
        fout = new FileOutputStream(f);
        fout.write(String.valueOf(p).getBytes("utf-8"));
        fout.flush();
      } catch (Exception e) {
      } finally {
        close(fout);
      }
      System.out.println("After listener spend timme: " + (System.currentTimeMillis() - startTime));
      while (true) {
        final Socket clientSocket = ss.accept();
        final ServerSocket serverSocket = ss;
        Thread worker = new Thread(new Runnable() {

          public void run() {

            Cmd cmd = processClientCommand(serverSocket, clientSocket);

            System.out.println("accept process command: " + cmd);
            // Command 3 only queries visibility, so it does not show the window.
            if (cmd != null && cmd.cmd == 3) {
              return;
            }
            if (viewer == null) {
              System.out.println("wait for viewer ready to process command: " + cmd);
            }
            waitForViewer();
            if (viewer == null) {
              System.out.println("viewer is not ready to process command: " + cmd);
            }
            if (viewer != null) {
              // Set before posting so that a startView still pending on the Swing thread also
              // takes the visible branch.
              activeFromWait = true;
              Runnable viewerRunnable = new Runnable() {

                public void run() {

                  // Installs the class loader published in the nc.classLoader system property as
                  // the Swing thread's context loader before the viewer runs its code.
                  ClassLoader loader =
                      (ClassLoader) System.getProperties().get("nc.classLoader");
                  if (loader != null) {
                    Thread.currentThread().setContextClassLoader(loader);
                  } else {
                    System.out.println("ncclassloader is not ready");
                  }
                  // Only command 2 with a non-blank argument reinitializes the viewer; other
                  // commands, including a null result from a failed read, just raise the window.
                  if (cmd != null && cmd.cmd == 2 && cmd.arg != null && cmd.arg.trim().length() > 0) {
                    viewer.initialize(cmd.arg);
                  }
                  StandAloneMyAppletViewer.setDockImage();
                  viewer.setVisible(true);
                  viewer.invalidate();
                  viewer.doLayout();
                  // Clearing the ICONIFIED bit restores a minimized window, and toggling
                  // always-on-top forces it above other windows before releasing that hold.
                  viewer.setAlwaysOnTop(true);
                  viewer.setExtendedState(viewer.getExtendedState() & ~Frame.ICONIFIED);
                  StandAloneMyAppletViewer.toForeground();
                  viewer.toFront();
                  viewer.setAlwaysOnTop(false);
                }
              };
              SwingUtilities.invokeLater(viewerRunnable);
              // Wakes the checker so the server is probed as soon as the window is shown.
              if (checkServerThread != null) {
                synchronized (checkServerThread) {
                  checkServerThread.notify();
                }
              }
            }
            close(clientSocket);
          }
        });
        worker.start();
      }
    } catch (IOException e1) {
      close(ss);
      f.delete();
    } finally {
      close(ss);
    }
  }

  /**
   * A decoded socket command: its numeric code plus the string argument, which only command 2
   * carries; toString is used in log lines.
   */
  static class Cmd {
    public int cmd;
    public String arg;

    public Cmd(int cmd) {
      this(cmd, null);
    }

    public Cmd(int cmd, String arg) {
      super();
      this.cmd = cmd;
      this.arg = arg;
    }

    public String toString() {
      return "[" + cmd + ", " + arg + "]";
    }
  }

  /**
   * Reads a big-endian int command. Command 0 reads an int exit code and exits the process,
   * command 2 reads a modified-UTF-8 string, and command 3 replies with one boolean telling
   * whether the viewer is visible. Any IOException yields null.
   */
  private static Cmd processClientCommand(ServerSocket serverSocket, Socket socket) {
    int cmd = -1;
    InputStream si = null;

    try {
      si = socket.getInputStream();
      DataInputStream din = new DataInputStream(si);
      cmd = din.readInt();
      String arg = null;
      if (cmd == 0) {
        int exitCode = din.readInt();
        System.out.println("Acccept exit request with exitcode: " + exitCode);
        close(serverSocket);
        close(socket);
        exitApp(exitCode);
        // Reached only if exitApp returns, which System.exit normally prevents.
        return new Cmd(0);
      } else if (cmd == 2) {
        arg = din.readUTF();
      } else if (cmd == 3) {
        DataOutputStream os = new DataOutputStream(socket.getOutputStream());
        os.writeBoolean((viewer != null) ? viewer.isVisible() : false);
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
      return null;
    }

  }

  private static void close(Socket socket) {
    try {
      if (socket != null) {
        socket.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private static void close(ServerSocket serverSocket) {
    try {
      if (serverSocket != null) {
        serverSocket.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Looks for the icon in this order: logo.png in the working directory, ../logo.png under
   * nc.client.location, app.png, then the classpath resource. On Mac OS it also sets the dock icon
   * through reflection, and any failure in this block is ignored.
   */
  private static void setLogoIcon(StandAloneUClientAppletViewer viewer) {
    URL resource = null;
    Image icon = null;
    try {
      // set logo
      File f = new File("logo.png");
      if (!f.exists()) {
        String ncLocationPath = System.getProperty("nc.client.location");
        f = new File(ncLocationPath, "../logo.png");
        System.out.println(f.getAbsolutePath());
      }
      if (f.exists()) {
        icon = Toolkit.getDefaultToolkit().getImage(f.getPath());
      }
      if (icon == null) {
        f = new File("app.png");
        if (f.exists()) {
          icon = Toolkit.getDefaultToolkit().getImage(f.getPath());
        }
      }
      if (icon == null) {
        resource =
            (NCLauncher.class.getClassLoader().getResource("nc/starter/ui/logo.png"));
        if (resource != null)
          icon = Toolkit.getDefaultToolkit().createImage(resource);
      }
      if (null != icon)
        viewer.setIconImage(icon);
      final String os = System.getProperty("os.name");
      if (os.startsWith("Mac OS")) {
        Object curApplication =
            Class.forName("com.apple.eawt.Application").getMethod("getApplication").invoke(null);
        Class.forName("com.apple.eawt.Application").getMethod("setDockIconImage", Image.class)
            .invoke(curApplication, icon);
      }
    } catch (Exception e) {

    }
    // The port is appended only when a server is set, giving a suffix such as " - host:8080".
    String sp = System.getProperty("nc.jstart.server");
    if (sp != null) {
      String port = System.getProperty("nc.jstart.port");
      if (port != null) {
        sp = sp + ":" + port;
      }
    }
    String title = "Acme NC" + (sp == null ? "" : (" - " + sp));
    try {
      // If TitleConfigParser can be loaded and returns a non-null title, it replaces the default
      // prefix; any failure keeps the default title.
      Class<?> configClass = Class.forName("nc.starter.ui.TitleConfigParser");
      Object parser = configClass.newInstance();
      Method getTitleMethod = configClass.getMethod("getTitle");
      Object titleValue = getTitleMethod.invoke(parser);
      if (titleValue != null) {
        title = titleValue + (sp == null ? "" : (" - " + sp));
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    viewer.setTitle(title);
  }

  private static void close(Closeable outputStream) {
    try {
      if (outputStream != null)
        outputStream.close();
    } catch (IOException e) {

      e.printStackTrace();
    }
  }

  static ServerSocket newServerSocket() {
    ServerSocket ss = null;
    Random rand = new Random();
    int port = -1;
    while (ss == null) {
      try {
        port = rand.nextInt();
        if (port < 0) {
          port = -port;
        }
        port = port % 65535;
        if (port <= 1024) {
          port = port + 1024;
        }
        ss = new ServerSocket(port, 50, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
      } catch (Exception e) {
        ss = null;
      }
    }
    return ss;
  }

  /**
   * For the client-specific home (uclient is "true"), returns uclient.home if set. Otherwise it
   * returns the grandparent of user.dir when that path ends with "uclient" ignoring case; e.g.
   * user.dir /opt/uclient/a/b gives /opt/uclient. All other cases fall back to user.home.
   */
  public static String getUserHome(boolean foruclient) {
    if (foruclient) {
      String uclient = System.getProperty("uclient");
      if (Boolean.valueOf(uclient)) {
        String path = System.getProperty("uclient.home");
        if (path != null) {
          return path;
        } else {
          path = System.getProperty("user.dir");
          File f = new File(path);
          f = f.getParentFile();
          path = f == null ? null : f.getParent();
          if (path != null) {
            String lowerPath = path.toLowerCase();
            if (lowerPath.endsWith("uclient")) {
              return path;
            }
          }
        }
      }
    }
    return System.getProperty("user.home");
  }

  /**
   * Replaces only the first occurrence, and the placeholder must be present: indexOf returns -1
   * otherwise, and substring(0, -1) throws StringIndexOutOfBoundsException.
   */
  public static String substitute(String text, String replacement, String placeholder) {
    int i = text.indexOf(placeholder);
    return text.substring(0, i) + replacement + text.substring(i + placeholder.length());
  }

}
