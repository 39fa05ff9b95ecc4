/*
 * Hosts a JApplet inside a maximized Swing frame and provides static helpers that start the login
 * or desktop UI by reflection through a supplied ClassLoader. The constructors size and maximize
 * the frame in initialize. After that, addAppletContainer records the applet for refreshUI and
 * places it in the content pane. loginToSystem reads applet parameters and picks startUI, loaderUI
 * or one of the startDescktop variants. Failures on those paths end in showErrorInfo, which
 * replaces the applet's content with a centered message. The static dockImage is loaded once at
 * class initialization and reused by the FBUtil calls.
 */
package nc.uclient.starter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.pellero.macosx.FBUtil;

public class AppletViewer extends javax.swing.JFrame {
	private static final long serialVersionUID = 2804882003838534868L;
	/**
	 * Set only when addAppletContainer receives a JApplet; refreshUI depends on it having been
	 * set.
	 */
	JApplet applet = null;

	public AppletViewer() {
		super();
		initialize();
	}

	public AppletViewer(String title) {
		super(title);
		initialize();
	}

	// 在应用程序窗口当中加入applet组件
	protected void addAppletContainer(Component ac) {
		// Any component is added, but only a JApplet is remembered for later refreshUI calls.
		if (ac instanceof JApplet){
			applet = (JApplet) ac;
		}
		getContentPane().add(ac, BorderLayout.CENTER);
	}

	private void handleException(java.lang.Throwable exception) {

	}

	public void initialize() {
		try {
			// Stores the runtime class name under the appMode system property, so this viewer and
			// a subclass report different values to code that reads it.
			System.setProperty("appMode", this.getClass().getName());
			this.setName("AppletViewer");
			setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

			// 获取当前机器屏幕的最大可使用的矩形
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			Rectangle rect = ge.getMaximumWindowBounds();
			// The width is the full screen width, and the height comes from the maximum window
			// bounds, which leave out areas such as a taskbar. The pack() call at the end replaces
			// this size with the preferred size set below.
			setSize((int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth()), rect.height);
			
			String osName = System.getProperty("os.name");
			// On systems whose name lacks "win", the preferred height loses half of the top screen
			// inset. For example, a top inset of 30 gives taskbarHalf 15 and a height of
			// rect.height - 15. A null os.name takes the Windows branch and keeps the full height.
			if( osName != null && !osName.toLowerCase().contains("win")){
			    Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(this.getGraphicsConfiguration());
			    int taskbarHalf = screenInsets.top / 2;
			    this.setPreferredSize(new Dimension((int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth()), rect.height - taskbarHalf));
			}else{
			    this.setPreferredSize(new Dimension((int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth()), rect.height));
			}
			// Maximizing both ways is tried first; otherwise one axis is ORed into the current
			// state so that its other bits are kept.
			if (Toolkit.getDefaultToolkit().isFrameStateSupported(Frame.MAXIMIZED_BOTH)){
				this.setExtendedState(Frame.MAXIMIZED_BOTH);
			}
			else if (Toolkit.getDefaultToolkit().isFrameStateSupported(Frame.MAXIMIZED_VERT)){
				this.setExtendedState(getExtendedState() | Frame.MAXIMIZED_VERT);
			}
			else if (Toolkit.getDefaultToolkit().isFrameStateSupported(Frame.MAXIMIZED_HORIZ)){
				this.setExtendedState(getExtendedState() | Frame.MAXIMIZED_HORIZ);
			}
			
			// This plain panel with a zero-width empty border replaces the default content pane
			// before pack(), so addAppletContainer adds to this panel.
			JPanel panel = new JPanel();
			Border zeroBorder = BorderFactory.createEmptyBorder(0, 0, 0, 0);
			panel.setBorder(zeroBorder);
			this.setContentPane(panel);
			
			pack();			
		} catch (java.lang.Throwable ivjExc) {
			// Throwables from any setup step are routed to handleException rather than out of the
			// constructor.
			handleException(ivjExc);
		}
	}

	/**
	 * Reports a fixed 25-pixel top inset and none elsewhere, whatever the real decorations are, so
	 * layout of the frame's children starts 25 pixels down.
	 */
	@Override
	public Insets getInsets() {
		return new Insets(25, 0, 0, 0);
	}

	/**
	 * The older insets() method returns the same values, so callers of either API see matching
	 * insets.
	 */
	@Override
	public Insets insets() {
		return new Insets(25, 0, 0, 0);
	}

	/**
	 * Re-applies the current look and feel across the recorded applet's component tree;
	 * addAppletContainer must have stored a JApplet first.
	 */
	public void refreshUI() {
	    SwingUtilities.updateComponentTreeUI(applet);
	}
	
	/**
	 * Calls the static getInstance of ClientUIConfig through the given loader, then asks that
	 * instance for getLoginCompsPanelRect. A missing class or method, a thrown error or a
	 * non-Rectangle result yields null.
	 */
	public static Rectangle getLoginCompsPanelRect(ClassLoader loader){
	    try {
            Class<?> c = loader.loadClass("nc.ui.sm.login.ClientUIConfig");
            Method m = c.getMethod("getInstance");
            Object o = m.invoke(null);
            m = c.getMethod("getLoginCompsPanelRect");
            Object rect = m.invoke(o);
            return (Rectangle) rect;
        } catch (Throwable e) {
        }
	    return null;
	}
	
	/**
	 * Only methods declared directly on o's own class are found, not inherited ones. setAccessible
	 * lets a non-public getCompPanel be called, and any failure, including a null o or a
	 * non-JPanel result, returns null.
	 */
	public static JPanel getLoginCompPanel(ClassLoader c,Object o){
	    try {
            Method m = o.getClass().getDeclaredMethod("getCompPanel");
            m.setAccessible(true);
            Object r = m.invoke(o);
            return (JPanel) r;
        } catch (Throwable e) {
        }
	    return null;
	}
	
	
    /**
     * Empties the applet's content pane, switches it to BorderLayout and shows msg centered, then
     * refreshes the component tree so the message replaces whatever UI was there.
     */
    public static void showErrorInfo(JApplet applet, String msg) {
        Container panel = applet.getContentPane();
        panel.removeAll();
        panel.setLayout(new BorderLayout());
        JLabel label = new JLabel(msg, JLabel.CENTER);
        panel.add(label, BorderLayout.CENTER);
        SwingUtilities.updateComponentTreeUI(applet);
    }

    /**
     * A null loginType falls back to the applet's LoginUIType parameter. showLoginUI is called as
     * a static method of nc.ui.sm.login.Loader, and any failure is printed and shown in the
     * applet.
     */
    public static void showLoginUI(ClassLoader loader, JApplet applet,String loginType) {
        String uiloaderName = "nc.ui.sm.login.Loader";
        if( loginType == null){
        	loginType = applet.getParameter("LoginUIType");
        }
        try {
            Class<?> c = loader.loadClass(uiloaderName);
            Method m = c.getMethod("showLoginUI", JApplet.class,String.class);
            m.invoke(null, applet,loginType);
        } catch (Throwable e) {
            String msg = "showLoginUI error : " + e.getMessage();
            e.printStackTrace();
            showErrorInfo(applet, msg);
        }
    }

	/**
	 * The work happens in the UILoader constructor, which receives the applet and the UI class
	 * name; the created instance is not kept. Class.forName with initialize set to true loads the
	 * class from the given loader rather than this class's own loader.
	 */
	public static void startUI(ClassLoader loader,String uiClsName, JApplet applet) {
		try{
			System.out.println("restartUI ui :"+uiClsName);
			Class<?> c = Class
            .forName("nc.ui.sm.login.UILoader", true, loader);
			Constructor<?> con = c.getConstructor(JApplet.class,String.class);
			con.newInstance(applet,uiClsName);
		}catch(Throwable e){
			e.printStackTrace();
			String msg = "restart ui err:  '" + uiClsName + "'  Exception: "+e.getMessage();
			showErrorInfo(applet, msg);
		}
	}
	
	/**
	 * The class name is trimmed before loading, and the class must have a public constructor
	 * taking a JApplet. Failures, including a name that cannot be loaded, are shown in the applet
	 * with the name in the message.
	 */
	public static void loaderUI(ClassLoader loader, String uiLoaderCls,JApplet applet) {
		try {
			uiLoaderCls = uiLoaderCls.trim();
			Class<?> c = Class.forName(uiLoaderCls, true,loader);
			Constructor<?> con = c.getConstructor(JApplet.class);
			con.newInstance(applet);
		} catch (Throwable e) {
			e.printStackTrace();
			String msg = "UILoader: '" + uiLoaderCls + "'  Exception: "
					+ e.getMessage();
			showErrorInfo(applet, msg);
		}
	}
	
    /**
     * Unlike startUI and loaderUI, this method and the two below let exceptions propagate, so the
     * catch in loginToSystem reports them.
     */
    public static void startDescktop(ClassLoader loader, JApplet a,
            String uiType) throws Exception {
        Class<?> c = Class.forName("nc.ui.sm.login.Loader", true, loader);
        Constructor<?> con = c.getConstructor(JApplet.class,String.class);
        con.newInstance(a,uiType);
    }
    public static void startDescktop2(ClassLoader loader, JApplet a,
            String key) throws Exception {
        Class<?> c = Class.forName("nc.ui.sm.login.Loader3", true, loader);
        Constructor<?> con = c.getConstructor(JApplet.class, String.class);
        con.newInstance(a,key);
    }	
	/**
	 * Requires a public Loader4 constructor taking a JApplet and two Strings.
	 */
	public static void startDesktopU8C(ClassLoader loader, JApplet a,String uclientKey, String userCode ) throws Exception {
		Class<?> c = Class.forName("nc.ui.sm.login.Loader4", true, loader);
		Constructor<?> con = c.getConstructor(JApplet.class, String.class,String.class);
		con.newInstance(a, userCode, uclientKey);
	}
    
    /**
     * Parameters are checked in priority order: a non-blank uiclsname wins, then a non-blank
     * uiloader, and the desktop path below runs only when both are blank.
     */
    public static void loginToSystem( ClassLoader loader ,JApplet applet){
    	try{
			String uiClsName = applet.getParameter("uiclsname");
    		String uiLoaderCls = applet.getParameter("uiloader");
    		if (uiClsName != null  && uiClsName.trim().length() > 0){
    			startUI(loader,uiClsName.trim(), applet);
    		}else if( uiLoaderCls != null && uiLoaderCls.trim().length() > 0 ){
    			loaderUI(loader,uiLoaderCls,applet);
    		}else{
				String strClientCacheCode = applet.getParameter("isClientCacheCode");
				// A missing isClientCacheCode counts as true. Otherwise only "Y" in any case is
				// true, so "y" is true and "N" or "yes" is false.
				boolean isClientCacheCode = strClientCacheCode == null ? true : strClientCacheCode.equalsIgnoreCase("Y");
				if( isClientCacheCode ){
					String key = applet.getParameter("LOGINKEY");
					String uclientKey = applet.getParameter("uclientKey");
					String userCode = applet.getParameter("usercode");
					// Within the cached-code path, a non-blank uclientKey beats LOGINKEY. With
					// neither set, startDescktop is called with LoginUIType, which may be null.
					if( uclientKey != null && uclientKey.trim().length() > 0 ){	
						startDesktopU8C(loader, applet, uclientKey, userCode);
					}else if( key != null && key.trim().length() > 0 ){	
						startDescktop2(loader, applet, key);
					}else{
						String loginUIType = applet.getParameter("LoginUIType");
						startDescktop(loader, applet, loginUIType);
					}
				}else{
					// With client code caching off, Loader2 is started through loaderUI, which
					// reports its own errors.
					loaderUI(loader,"nc.ui.sm.login.Loader2",applet);
				}
    		}
    	} catch (Throwable e) {
			// Reached by failures from the startDescktop variants or from getParameter; startUI
			// and loaderUI catch their own.
			e.printStackTrace();
			String msg = "Login to system error, exception: " + e.getMessage();
			showErrorInfo(applet, msg);
		}    	
    }
    
    /**
     * Appends c to the private static classes array of WindowCleaner by building a copy one slot
     * longer; with three entries, the new array has four, with c at index 3. Duplicates are not
     * checked, so repeated calls add c again, and any failure leaves the field unchanged because
     * f.set is the last step.
     */
    public static void setWindowCleaningExcept(ClassLoader loader, Class<?> c ){
    	try{
    		Class<?> windowCleaner = loader.loadClass("nc.ui.pub.WindowCleaner");
			Field f = windowCleaner.getDeclaredField("classes");
    		f.setAccessible(true);
    		Class<?>[] classes = (Class[])f.get(null);
    		Class<?>[] newClasses = new Class[classes.length + 1];
			System.arraycopy(classes, 0, newClasses, 0, classes.length);
			newClasses[classes.length] = c;
    		f.set(null, newClasses);
    	}catch(Throwable e){
    	}
    }
    /**
     * Initialized once, when the class loads and before any viewer exists, by calling getLogo.
     */
    static Image dockImage = getLogo();

	/**
	 * Looks in the working directory for logo.png, then app.png; if neither exists it falls back
	 * to the image named logo.icon. Any Throwable is printed and yields null.
	 */
	public static Image getLogo() {
		try {
			File f = new File("logo.png");
			if( !f.exists()){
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

	/**
	 * Passes the cached dockImage to FBUtil before calling its toForeground, so the image is set
	 * again on every call.
	 */
	public static void toForeground() {
		FBUtil.setDockImage(dockImage);
		FBUtil.toForeground();
	}
    
	public static void toBackground() {
		FBUtil.toBackground();
	}
	
	public static void setDockImage() {
		FBUtil.setDockImage(dockImage);
	}
}
