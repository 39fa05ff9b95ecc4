/*
 * Hosts a downloaded applet in a standalone Swing window and drives its login and node opening
 * from a single-sign-on query string. The first initialize call fetches a serialized AppletStub
 * from the server and builds the applet on a worker thread while a progress screen shows. It then
 * swaps that screen for the applet on the event thread. Later calls wait for that setup to finish,
 * then reapply parameters, log out and log in again when the key changes, and open the requested
 * node. The login, logout and node-opening paths look up a shared class loader stored in system
 * properties under nc.classLoader before they act, and the inited flag guarded by initLock orders
 * setup before everything else.
 */
package uclient;

import java.applet.Applet;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Toolkit;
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
import javax.swing.JFrame;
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

public class StandAloneUClientAppletViewer extends JFrame {
	/**
	 * Static flag cleared by getAppletStub when fetching the stub fails; this class never sets it
	 * back to true, so once false it stays false for the life of the JVM.
	 */
	public static boolean isConnectable = true;
	
	private ProxyProcesser proxyProcesser =ProxyProcesser.getProxyProcesser();
    private static final long serialVersionUID = 6195829231526672595L;
    /**
     * file keeps this servlet path unless the four-argument constructor overrides it; protocol,
     * server and port are always supplied by a constructor.
     */
    private String protocol = "http", server = null, file = "/service/ncstarterservlet";
    private int port = 80;
    protected JApplet applet = null;
    private AppletViewerProgressPanel progressPanel = null;
    /**
     * Caches a positive result of isReady; once true it is never recomputed.
     */
    private boolean ready;
    /**
     * Key of the last login, compared with incoming keys to decide whether a logout and a new
     * login are needed; logout clears it.
     */
    protected String lastSSOKey = null;
    /**
     * Workbench object and its no-argument logout method, resolved lazily and reused across logout
     * calls.
     */
    private Object logoutObj;
    private Method logoutMethod;
    private String baseURL;
    /**
     * Stub downloaded by getAppletStub and set on the applet; later parameter changes are written
     * into it by reflection.
     */
    private AppletStub mas;

    /**
     * Streams captured at construction, so that if the applet later replaces System.out or
     * System.err, output can be teed back to these originals.
     */
    private PrintStream originalOut;
    private PrintStream originalErr;
    

    public StandAloneUClientAppletViewer(String protocol, String server, int port, String file) throws HeadlessException {
        this.protocol = protocol;
        this.server = server;
        this.port = port;
        this.file = file;
        baseURL = this.protocol + "://" + this.server + ":" + this.port ;
        originalOut = System.out;
        originalErr = System.err;
    }

    public StandAloneUClientAppletViewer(String protocol, String server, int port) throws HeadlessException {
        this.protocol = protocol;
        this.server = server;
        this.port = port;
        baseURL = this.protocol + "://" + this.server + ":" + this.port ;
        originalOut = System.out;
        originalErr = System.err;
        
        // Closing the window disposes it, and the windowClosed listener then ends the whole JVM;
        // the four-argument constructor installs neither, keeping JFrame's default close behavior.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                System.exit(0);
            }
        });
    }

    /**
     * Looks up in priority order: map[key1], map[key2], system property key1, system property
     * key2, and the first non-null wins. E.g. getValue(map, "ssoKey", "key") with map {key=K}
     * returns K even if an ssoKey system property is set. A null key2 skips both second lookups.
     */
    private String getValue(Map<String, String> map, String key1, String key2) {
        String tmp = map.get(key1);
        if (tmp == null && key2 != null)
            tmp = map.get(key2);
        if (tmp == null) {
            tmp = System.getProperty(key1);
        }
        if (tmp == null && key2 != null)
            tmp = System.getProperty(key2);
        return tmp;
    }

    public String getFile() {
        return file;
    }

    /**
     * Ready means the applet exists and the server base URL reported by UserExit starts with this
     * viewer's baseURL, so a session against another server counts as not ready. Only a true
     * result is cached; false is recomputed on each call, and any exception thrown while checking
     * yields false.
     */
    public boolean isReady() {
        if (ready)
            return true;
        try {
            ready = getApplet() != null && UserExit.getInstance().getServerBaseURL().trim().startsWith(baseURL);
            if (!ready) {
                System.out.println("app is not ready now");
            }
            return ready;
        } catch (Throwable e) {
            System.out.println("app is not ready: " + e);
            ready = false;
        } 
        return false;
    }
    

    /**
     * Does nothing until isReady holds. Prefers the workbench's own logout method, found by
     * reflection and cached. If no such method is found, or invoking it throws, it falls back to
     * resetToLoginUI, but only after the first setup has completed and an applet exists.
     */
    public void logout() {
        if (!isReady())
            return;
        lastSSOKey = null;
        if (logoutObj == null) {
            logoutObj = getWorkbenchObject();
        }
        if (logoutObj != null && logoutMethod == null) {
            try {
                logoutMethod = logoutObj.getClass().getMethod("logout");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // Checking inited under initLock keeps the reset from running before the first setup's
        // done step has set the flag.
        if (logoutMethod == null) {
            synchronized (initLock) {
                if (!inited)
                    return;
            }
            if (applet != null)
                resetToLoginUI();
            return;
        }

        try {
            logoutMethod.invoke(logoutObj);
        } catch (Throwable e) {
            e.printStackTrace();
            synchronized (initLock) {
                if (!inited)
                    return;
            }
            if (applet != null)
                resetToLoginUI();
        }
    }

    /**
     * Tears down the current applet session and blanks the ssoKey, key and uiloader stub
     * parameters, so loginToSystem, which reads uiloader, falls back to its default loader class.
     */
    private void resetToLoginUI() {
        applet.destroy();
        setParameter(mas, "ssoKey", "");
        setParameter(mas, "key", "");
        setParameter(mas, "uiloader", "");
        ClassLoader loader = waitForReady();
        loginToSystem(loader, applet);
    }

    /**
     * Resolves the workbench through the shared class loader by reflection: it loads the
     * environment class without initializing it, then calls its static getInstance and
     * getWorkbench. Returns null when the loader is absent or any step throws.
     */
    public static Object getWorkbenchObject() {
        Object wenv;
        try {
            Object obj = System.getProperties().get("nc.classLoader");
            if (obj == null || !(obj instanceof ClassLoader)) {
                return null;
            }

            Class<?> c = Class.forName("nc.desktop.ui.WorkbenchEnvironment", false, (ClassLoader) obj);
            Method m = c.getMethod("getInstance");
            m.setAccessible(true);

            wenv = m.invoke(null);
            Method m1 = c.getMethod("getWorkbench");
            return m1.invoke(wenv);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Polls the system property up to 10 times, 200 ms apart, so it waits about 2 seconds at most
     * before returning null; an interrupt only cuts the current sleep short and polling continues.
     */
    public ClassLoader waitForReady() {
        int i = 0;
        while (i < 10) {
            Object obj = System.getProperties().get("nc.classLoader");
            if (obj == null || !(obj instanceof ClassLoader)) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
            } else {
                return (ClassLoader) obj;
            }
            ++i;
        }

        return null;
    }

    // 带应答机制的Runnable,能保证在applet.init后执行指定的Runnable
    class RunAfterInit {
        int limit; // 最大等待限制
        Runnable runnable;
        /**
         * Time of the first doit call, -1 until then; limit is measured from it, so time spent
         * queued on the event thread counts against the limit.
         */
        long start = -1;
        String message;

        /**
         * Reposted to the event queue so that each retry is another doit call.
         */
        Runnable wrapper;

        RunAfterInit(Runnable r, int limit, String message) {
            this.limit = limit;
            this.runnable = r;
            this.message = message;
            this.wrapper = new Runnable() {
                public void run() {
                    doit();
                }
            };
        }

        /**
         * Runs the task at once if setup is done. Otherwise it reposts itself with invokeLater,
         * cycling through the event queue until inited turns true or limit ms have passed since
         * the first attempt; past the limit the task is dropped and the message logged. E.g. with
         * limit 60000, a call made while the applet is still loading retries until done sets
         * inited, or gives up after a minute.
         */
        public void doit() {
            if (start == -1) {
                start = System.currentTimeMillis();
            }
            synchronized (initLock) {
                if (inited) {
                    runnable.run();
                    return;
                } else if (System.currentTimeMillis() - start > limit) {
                    System.out.println("ignore: " + message);
                    return;
                } else {
                    SwingUtilities.invokeLater(wrapper);
                }
            }
        }
    }

    /**
     * Lock and flag marking that the first applet setup has finished, successfully or not;
     * waitForInited waits on them, and RunAfterInit and logout check them.
     */
    private Object initLock = new Object();
    private boolean inited = false;

    /**
     * Synchronized on the viewer, so calls run one at a time, though the applet itself is assigned
     * later on a worker thread. The ssoKey argument is parsed into a parameter map, and key, node
     * and loader values are resolved with getValue. With no applet or stub yet it builds
     * everything asynchronously; otherwise it defers enterDesktop until setup has completed.
     */
    public synchronized void initialize(String ssoKey) {
        final Map<String, String> map = new HashMap<String, String>();

        if (ssoKey != null && ssoKey.length() > 0) {
            map.putAll(parseSSOKey(ssoKey));
        }

        final String sk = getValue(map, "ssoKey", "key");
        final String nodecode = getValue(map, "nodeid", "nodecode");
        final String uiloader = getValue(map, "uiloader", null);

        System.out.println("initialize with ssoKey: " + sk + ", nodeid: " + nodecode + " uiloader: " + uiloader);

        // inited is reset before building so RunAfterInit tasks and waitForInited hold off until
        // this setup's done step runs.
        if (applet == null || mas == null) {
            synchronized (initLock) {
                inited = false;
            }

            
            getContentPane().removeAll();
            getContentPane().setLayout(new BorderLayout());

            JPanel panel = new JPanel();
            panel.setBackground(Color.white);

            // The progress image comes from the same server; a malformed URL is only logged, and
            // the panel then receives a null URL.
            URL url = null;
            try {
                url = new URL(protocol, server, port, "/logo/images/" + getImageFileName());
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            }

            progressPanel = new AppletViewerProgressPanel(url);
            progressPanel.setOpaque(false);
            progressPanel.setPreferredSize(getScreenSize());

            progressPanel.setBounds(0, 0, progressPanel.getPreferredSize().width, progressPanel.getPreferredSize().height);
            panel.setLayout(new BorderLayout());
            panel.add(progressPanel, BorderLayout.CENTER);
            getContentPane().add(panel, BorderLayout.CENTER);

            // Loading and init run on a worker thread so the progress panel keeps painting; done
            // then runs on the event thread to swap in the applet.
            SwingWorker<Object, Applet> worker = new SwingWorker<Object, Applet>() {
                @Override
                protected Object doInBackground() throws Exception {
                    Class<?> objCls = Class.forName("nc.sfbase.applet.NCApplet");
                    applet = (JApplet) objCls.newInstance();
                    applet.setPreferredSize(new Dimension(0, 0));
                    try {
                        // If the stub fetch throws, the error is logged here and mas stays null,
                        // which done treats as a connection failure.
                        mas = getAppletStub(map);
                        if (mas != null) {
                            applet.setStub(mas);
                            applet.init();
                            postSetup();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void done() {
                    try {
                        try {
                            getContentPane().removeAll();
                            if(mas== null ) {
                                JLabel label = new JLabel("Error: can not connect to server");
                                label.setBorder(new EmptyBorder(0, 20, 0, 0));
                                label.setForeground(Color.RED);
                                getContentPane().add(label, BorderLayout.CENTER);
                                getContentPane().invalidate();
                                getContentPane().validate();
                                getContentPane().repaint();              
                                return;
                            }
                            getContentPane().add(applet, BorderLayout.CENTER);
                            applet.start();
                            getContentPane().invalidate();
                            getContentPane().validate();
                            getContentPane().repaint();
                            lastSSOKey = sk;
                        } finally {
                            synchronized (initLock) {
                                inited = true;
                                initLock.notify();
                                System.out.println("AppletViewer init success");
                            }
                        }
                        {
                            // The shared loader becomes the context class loader now and again in
                            // a task queued on the event thread; if it is not yet published, only
                            // a message is logged.
                            ClassLoader loader = (ClassLoader) System.getProperties().get("nc.classLoader");
                            if (loader != null) {
                                System.out.println("set content classloader to ncclassloader");
                                Thread.currentThread().setContextClassLoader(loader);
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        Thread.currentThread().setContextClassLoader(loader);
                                    }
                                });
                            } else {
                                System.out.println("ncclassloader is not ready");
                            }
                        }
                        
                        // If the applet has replaced System.out or System.err, the new stream is
                        // wrapped in a DualOutputStream so output reaches both it and the original
                        // console stream; the MyPrintStream check stops an already teed stream
                        // from being wrapped again.
                        final PrintStream out = System.out;
                        final PrintStream err = System.err;
                        if (out != originalOut && !MyPrintStream.class.isAssignableFrom(out.getClass())) {
                            System.setOut(new MyPrintStream(new DualOutputStream(originalOut, System.out)));
                        }

                        if (err != originalErr && !MyPrintStream.class.isAssignableFrom(err.getClass())) {
                            System.setErr(new MyPrintStream(new DualOutputStream(originalErr, System.err)));
                        }
                        System.out.println("UClient UILoader: " + mas.getParameter("uiloader"));
                        // On first start, a supplied key together with a node code opens that node
                        // right away; an absent applet at this point ends the process with exit
                        // code -2.
                        if (sk != null && sk.length() > 0) {
                            if (applet == null) {
                                System.out.println("init applet error");
                                System.exit(-2);
                            }

                            if (nodecode != null && nodecode.length() > 0) {
                                callNC(nodecode);
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            };
            worker.execute();
       
        } else {
            // 需要保证applet.init之后执行
            RunAfterInit ri = new RunAfterInit(new Runnable() {
                public void run() {
                    enterDesktop(map, sk, nodecode);
                }
            }, 60000, "run app with ssoKey: " + sk + ", nodeid: " + nodecode);

            // The first doit call runs on the calling thread; while setup is still in progress it
            // retries through the event queue for up to 60 seconds.
            ri.doit();
        }
    }

    private void enterDesktop(Map<String, String> map, String sk, String nodecode) {
    	// nccloud 逻辑单独处理
    	String category = System.getProperty("app.category");
    	// A case-insensitive match on the app.category system property routes to the variant that
    	// also compares the logged-in user before resetting.
    	if("NC Cloud".equalsIgnoreCase(category)){
    		System.out.println("Check app category is NC Cloud");
    		enterDesktopForNCC(map, sk, nodecode);
    		return;
    	}
        boolean applyed = false;
        // A new login is needed only for a non-empty key that differs from the last one used. The
        // session is torn down first only when one may exist, that is, the window is visible or an
        // earlier key was recorded, and the applet-container map in system properties is cleared
        // too.
        if (!isEmpty(sk) && !sk.equals(lastSSOKey)) {
            if (isVisible() || !isEmpty(lastSSOKey)) {
                logout();
                Object aks = System.getProperties().get("_$$UFIDA_NC_APPLETCONTAINER_KEY$$_");
                if (aks instanceof Map) {
                    ((Map) aks).clear();
                }
            }

            // Parameters must be applied before loginToSystem, which reads uiloader from the stub;
            // when no new login happens they are applied below instead, so each call applies them
            // exactly once.
            applyAppletParameters(map, mas);
            applyed = true;
            // 需要重新触发登录
            ClassLoader loader = waitForReady();
            if (loader != null) {
                loginToSystem(loader, applet);
            }
            lastSSOKey = sk;
        }
        
        if(!applyed){
        	applyAppletParameters(map, mas);
        }
        
        System.out.println("UClient UILoader: " + mas.getParameter("uiloader"));
        if (!isEmpty(nodecode)) {
            callNC(nodecode);
        }
        
    }
    
    
    /**
     * nc cloud 桌面逻辑
     */
    private void enterDesktopForNCC(Map<String, String> map, String sk, String nodecode) {
    	 // A non-empty key plus a logged-in user code and business-center code equal to the map's
    	 // userCode and bizCenterCode entries counts as the same user. A reset and new login
    	 // happen only if neither the user nor the key matches and a session may exist. The node
    	 // is then opened, and for a matched user the loader's appletInited hook is invoked.
    	 boolean applyed = false;
    	 String userCode = UserExit.getInstance().getUserCode();
    	 String biCenterCode = UserExit.getInstance().getBizCenterCode();
         String paramUserCode = map.get("userCode");
         String paramBizCenterCode = map.get("bizCenterCode");
         boolean userMatched = !isEmpty(sk) &&
        		 			  !isEmpty(userCode) && // 登陆用户ID不为空 
        		 			  userCode.equals(paramUserCode) &&
        		 			  !isEmpty(biCenterCode) &&
        		 			  biCenterCode.equals(paramBizCenterCode); // 登陆用户业务单元和传入的业务单元一致
         
         boolean ssoKeyMatched = !isEmpty(sk) && sk.equals(lastSSOKey);
         if (!userMatched && !ssoKeyMatched &&  (isVisible() || !isEmpty(lastSSOKey)) ) {
        	// 窗口可见或者ssoKey不为空，重置成UClient初始态
             logout();
             Object aks = System.getProperties().get("_$$UFIDA_NC_APPLETCONTAINER_KEY$$_");
             if (aks instanceof Map) {
                 ((Map) aks).clear();
             }

             applyAppletParameters(map, mas);
             applyed = true;
             // 需要重新触发登录
             ClassLoader loader = waitForReady();
             if (loader != null) {
                 loginToSystem(loader, applet);
             }
             lastSSOKey = sk;
         }
         
         if(!applyed){
         	applyAppletParameters(map, mas);
         }
         
         System.out.println("UClient UILoader: " + mas.getParameter("uiloader"));
         if (!isEmpty(nodecode)) {
             callNC(nodecode);
         }
         
         executeAppletInited(userMatched, mas.getParameter("uiloader"));
         
    }
    
    /**
     * For a matched user only, instantiates the uiloader class through the shared loader and calls
     * its declared no-argument appletInited method. If the loader is absent nothing happens, and
     * any failure, including a null class name, is only logged.
     */
    private void executeAppletInited(boolean userMatched, String uiLoader){
    	if(userMatched){
    		try{
        		Object obj = System.getProperties().get("nc.classLoader");
                if (obj == null || !(obj instanceof ClassLoader)) {
                    return;
                }
                ClassLoader loader = (ClassLoader)obj;
                Class c = Class.forName(uiLoader, true, loader);
                Object o = c.newInstance();
                Method m = o.getClass().getDeclaredMethod("appletInited");
                m.setAccessible(true);
                m.invoke(o);
        	}catch(Exception e){
        		e.printStackTrace();
        	}
    	}
    }

    /**
     * Opens the node through UClient5OpenNode when the shared loader appears within about 2
     * seconds. If the loader never appears or that call throws, it falls back to a reflective
     * callNC on the applet with an opener class name, a tab name and the node code.
     */
    public void callNC(String nodecode) {
        System.out.println("open node: " + nodecode);
        try {
            ClassLoader loader = waitForReady();
            if (loader != null) {
                UClient5OpenNode.openNode(loader, nodecode);
                return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // 旧版本的打开节点的方式
        try {
            Method m = applet.getClass().getMethod("callNC", String.class, String.class, String.class);
            m.invoke(applet, "nc.uap.lfw.applet.NCNodeOpener", "appletTabItem", nodecode);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Errors from the applet's own destroy are swallowed, so the reference is always cleared.
     */
    public void destroy() {
        if (applet != null) {
            try {
                applet.destroy();
            } catch (Throwable e) {
            }
            applet = null;
        }
    }

    /**
     * Accepts an optional leading '?' and then '&'-separated pairs, each split at its first '='.
     * Pairs whose value is empty or made only of '=' characters are dropped, and if none survive
     * the whole trimmed string becomes the key. E.g. "?ssoKey=abc&nodeid=N" gives {ssoKey=abc,
     * nodeid=N}; "abc" gives {ssoKey=abc, key=abc}; "x=" drops x and gives {ssoKey=x=, key=x=}.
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

    /**
     * Appends every map entry, in HashMap iteration order, as a query to the servlet path; e.g.
     * {nodeid=N} with file /service/ncstarterservlet gives /service/ncstarterservlet?nodeid=N.
     */
    public AppletStub getAppletStub(Map<String, String> map) throws Throwable {
        String param = file;

        String query = "";
        Iterator<Map.Entry<String, String>> entries = map.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, String> e = entries.next();
            query += e.getKey() + "=" + e.getValue() + "&";
        }

        if (query.endsWith("&")) {
            query = query.substring(0, query.length() - 1);
        }
        if (!query.isEmpty()) {
            param += "?" + query;
        }

        URL url = null;
        URLConnection con = null;
        PrintWriter pw = null;
        ObjectInputStream ois = null;
        AppletStub stub = null;
        try {
            url = new URL(protocol, server, port, param);
            
            con=proxyProcesser.getConnectionFromURL(url);

            // Enabling output lets the screen size go in the request body, e.g.
            // width=1920&height=1080; the writer is closed before the response stream is opened so
            // the body is complete first.
            con.setDoOutput(true);
            con.setDoInput(true);
            pw = new PrintWriter(con.getOutputStream());
            Dimension size = Toolkit.getDefaultToolkit().getScreenSize();

            pw.print("width=" + size.width + "&height=" + size.height);

            pw.close();
            pw = null;

            ois = new ObjectInputStream(con.getInputStream());
            // The filter built from MyAppletStub.CLASSES limits which classes readObject may
            // deserialize; a rejected class makes readObject throw.
            ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(MyAppletStub.CLASSES));
            stub = (AppletStub) ois.readObject();
            applyAppletParameters(map, stub);
        } catch (Throwable t) {
        	// Any failure clears the static isConnectable flag, logs the URL tried and rethrows,
        	// so initialize sees the error and leaves mas null.
        	isConnectable =false;
            System.out.println("getAppletStub error: " + protocol+"://"+server+":"+port + param);
            throw t;
        } finally {
            if (pw != null)
                pw.close();
            if (ois != null)
                ois.close();
        }

        return wrapperStub(stub);
    }

    /**
     * Wraps the stub in the launcher stub class when that class loads and has a constructor taking
     * an AppletStub; on any failure the unwrapped stub is returned, and a null stub stays null.
     */
    private AppletStub wrapperStub(AppletStub stub) {
        if (stub == null)
            return null;
        try {
            Class<?> c = getClass().getClassLoader().loadClass("org.pellero.launcher.applet.LauncherAppletStub");
            Constructor<AppletStub> ctor = (Constructor<AppletStub>) c.getConstructor(AppletStub.class);
            return ctor.newInstance(stub);
        } catch (Throwable e) {
        }
        return stub;
    }

    /**
     * AppletStub declares no setter, so the concrete stub's public setParameter(String, String) is
     * found by reflection; failures are only logged.
     */
    private void setParameter(AppletStub stub, String key, String v) {
        try {
            Method spMethod = stub.getClass().getMethod("setParameter", String.class, String.class);
            spMethod.setAccessible(true);
            spMethod.invoke(stub, key, v);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies login and server settings onto the stub in a fixed order, then copies every raw map
     * entry last, so a raw entry overrides an earlier value under the same name. E.g. ssoKey=K
     * sets LOGINKEY, key and ssoKey to K and swaps uiloader to the single-sign-on loader if the
     * stub already had one; a uiloader entry in the map then replaces that choice. Any reflective
     * failure stops the remaining steps and is only logged.
     */
    private void applyAppletParameters(Map<String, String> map, AppletStub stub) {
        try {
            Method spMethod = stub.getClass().getMethod("setParameter", String.class, String.class);
            spMethod.setAccessible(true);
            String v = null;

            v = getValue(map, "ssoKey", "key");
            // With no key in the map or the matching properties, the LOGINKEY system property is
            // the last source.
            if (v == null)
                v = System.getProperty("LOGINKEY");
            if (v != null) {
                spMethod.invoke(stub, "LOGINKEY", v);
                spMethod.invoke(stub, "key", v);
                spMethod.invoke(stub, "ssoKey", v);
                if (stub.getParameter("uiloader") != null) {
                    spMethod.invoke(stub, "uiloader", "nc.login.sso.ui.SSOLoader");
                }
            }

            v = getValue(map, "CONTEXT_PATH", null);
            if (v != null)
                spMethod.invoke(stub, "CONTEXT_PATH", v);

            v = getValue(map, "isAdmin", null);
            if (v != null)
                spMethod.invoke(stub, "isAdmin", v);

            v = getValue(map, "nc.jstart.protocol", null);
            if (v != null)
                spMethod.invoke(stub, "SCHEME", v);

            v = getValue(map, "nc.jstart.server", null);
            if (v != null) {
                spMethod.invoke(stub, "SERVER_IP", v);
                spMethod.invoke(stub, "SERVER_HOST_NAME", v);
            }

            v = getValue(map, "nc.jstart.port", null);
            if (v != null)
                spMethod.invoke(stub, "SERVER_PORT", v);

            // Set after the CONTEXT_PATH entry, so nc.jstart.context wins when both are present.
            v = getValue(map, "nc.jstart.context", null);
            if (v != null)
                spMethod.invoke(stub, "CONTEXT_PATH", v);

            // The path is relative to the working directory; listFiles returns null when it is
            // missing or not a directory, and then, or when it is empty, the working-dir and
            // client-home parameters are blanked.
            File f = new File("nc_client_home/NCCAHCE");
            File[] fs = f.listFiles();
            if (fs == null || fs.length == 0) {
                spMethod.invoke(stub, "SERVER_WORKINGDIR", "");
                spMethod.invoke(stub, "ClientHome", "");
            }

            v = getValue(map, "clienttype", null);
            if (v != null)
                spMethod.invoke(stub, "clienttype", v);

            v = getValue(map, "uiloader", null);
            if (v != null)
                spMethod.invoke(stub, "uiloader", v);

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

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public JApplet getApplet() {
        return applet;
    }

    private Dimension getScreenSize() {
        return Toolkit.getDefaultToolkit().getScreenSize();
    }

    /**
     * Screen size cached on first use by getImageFileName.
     */
    private Dimension dimScr = null;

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
     * The uclient.progress.image property overrides the choice; otherwise screen width picks the
     * image: up to 1280 uses the 1280 file, 1281 to 1600 the 1600 file, and anything wider the
     * 1920 file. E.g. a 1366-pixel screen gets the 1600 image.
     */
    private String getImageFileName() {
        String fileName = System.getProperty("uclient.progress.image");
        if (fileName == null) {
            fileName = fileName1280;
            if (getDimScr().width <= 1280) {
                fileName = fileName1280;
            } else if (getDimScr().width > 1280 && getDimScr().width <= 1600) {
                fileName = fileName1600;
            } else {
                fileName = fileName1920;
            }
        }
        return fileName;
    }

    /**
     * null and strings of only whitespace both count as empty.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * Waits on initLock in up to 10 rounds of 500 ms, about 5 seconds at most; returns early once
     * inited is true or if the wait is interrupted, and does not report whether setup actually
     * finished.
     */
    public void waitForInited() {
        int c = 0;
        while (c < 10) {
            synchronized (initLock) {
                if (inited)
                    return;
                try {
                    initLock.wait(500);
                } catch (Exception e) {
                    return;
                }
                ++c;
            }
        }
    }

    /**
     * Pushes a loader object into the applet by setting its private loader and isInited fields;
     * getDeclaredField searches only the applet's runtime class, not its superclasses. The writes
     * happen under the applet's monitor, and notifyAll wakes any thread waiting on it. The
     * optional appletInited hook is then called, and its absence is ignored.
     */
    public static void initApplet(JApplet applet, Object uiLoader) {
        try {
            synchronized (applet) {
                Field f = applet.getClass().getDeclaredField("loader");
                f.setAccessible(true);
                f.set(applet, uiLoader);
                f = applet.getClass().getDeclaredField("isInited");
                f.setAccessible(true);
                f.set(applet, true);
                applet.notifyAll();
            }

            Class<?> cls = uiLoader.getClass();
            try {
                Method m = cls.getDeclaredMethod("appletInited");
                m.setAccessible(true);

                m.invoke(uiLoader);
            } catch (NoSuchMethodException e) {
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the applet-container map, then loads the stub's uiloader class, or the default loader
     * class when that is blank, through the given loader with static initialization, and hands a
     * new instance to initApplet.
     */
    public void loginToSystem(ClassLoader loader, JApplet applet) {
        Map aks = (Map) System.getProperties().get("_$$UFIDA_NC_APPLETCONTAINER_KEY$$_");
        if (aks != null)
            aks.clear();
        String uiLoader = applet.getParameter("uiloader");
        if (isEmpty(uiLoader)) {
            uiLoader = "nc.sfbase.client.UILoader";
        }
        try {
            Class<?> c = Class.forName(uiLoader, true, loader);
            Object o = c.newInstance();
            initApplet(applet, o);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Runs at most once while uclient.setup is true: the property is set to false before the
     * thread starts, so later calls skip it. Resources load on a background thread through the
     * shared loader, and all errors there are ignored.
     */
    private void postSetup() {
        if ("true".equals(System.getProperty("uclient.setup"))) {
            System.setProperty("uclient.setup", "false");
            new Thread() {
                public void run() {
                    try {
                        ClassLoader loader = (ClassLoader) System.getProperties().get("nc.classLoader");
                        if (loader != null)
                            PostSetup.loadResources(loader, PostSetup.res, true);
                    } catch (Throwable e) {
                    }
                }
            }.start();
        }

    }

    /**
     * Marker subclass used only to recognize streams this viewer has already teed.
     */
    static class MyPrintStream extends PrintStream {
        public MyPrintStream(OutputStream out) {
            super(out);
        }
    }

    /**
     * Sends each byte to o1 and then o2, so an exception from o1 keeps that byte from reaching o2.
     * Only single-byte write is overridden, so array writes go through OutputStream's default
     * byte-by-byte loop.
     */
    static class DualOutputStream extends OutputStream {
        OutputStream o1, o2;

        DualOutputStream(OutputStream o1, OutputStream o2) {
            this.o1 = o1;
            this.o2 = o2;
        }

        public void write(int b) throws IOException {
            o1.write(b);
            o2.write(b);
        }
    }
}
