/*
 * Hosts a JApplet inside a WEmbeddedFrame built from a native window handle, with the same
 * reflection-based static helpers for starting the login or desktop UI. The constructor hands the
 * handle to WEmbeddedFrame and then runs initialize, which hides the frame, records appMode and
 * sets the size, preferred size and maximized state. Later, addAppletContainer stores the applet,
 * sizes it to the whole screen, adds it and packs the frame. loginToSystem chooses a start path
 * from applet parameters, and showErrorInfo shows any errors in the applet.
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

import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.pellero.macosx.FBUtil;

import sun.awt.windows.WEmbeddedFrame;

public class EmbededAppletViewer extends WEmbeddedFrame {
	private static final long serialVersionUID = 2804882003838534868L;
	/**
	 * Holds the applet only when addAppletContainer was given a JApplet; refreshUI uses it.
	 */
	JApplet applet = null;

	/**
	 * The handle is passed unchanged to the WEmbeddedFrame constructor before initialize runs.
	 */
	public EmbededAppletViewer(long hwnd) {
		super(hwnd);
		initialize();
	}

	public EmbededAppletViewer(String title, long hwnd) {
		super(hwnd);
		initialize();
	}

	// 在应用程序窗口当中加入applet组件
	protected void addAppletContainer(Component ac) {
		if (ac instanceof JApplet){
			applet = (JApplet) ac;
		}
		// The component is sized to the full screen width and height. pack() then sizes the frame
		// to the preferred size set in initialize.
		ac.setSize((int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth()), (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight()));
		add(ac, BorderLayout.CENTER);
		this.pack();
	}

	private void handleException(java.lang.Throwable exception) {

	}

	public void initialize() {
		try {
			// The frame is hidden before any sizing, so showing it is left to the caller.
			hide();
			// Records EmbededAppletViewer's runtime class name under appMode, so code that reads
			// the property can tell this mode from AppletViewer.
			System.setProperty("appMode", this.getClass().getName());
			this.setName("AppletViewer");

			// 获取当前机器屏幕的最大可使用的矩形
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			Rectangle rect = ge.getMaximumWindowBounds();
			// The width is the whole screen, and the height is the maximum window bounds, which
			// exclude reserved areas such as a taskbar.
			this.setSize((int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth()), rect.height);
			String osName = System.getProperty("os.name");
			// Away from Windows, half the top inset is taken off the preferred height: a top inset
			// of 24 gives taskbarHalf 12 and a height of rect.height - 12. A null os.name keeps
			// the full height.
			if( osName != null && !osName.toLowerCase().contains("win")){
			    Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(this.getGraphicsConfiguration());
			    int taskbarHalf = screenInsets.top / 2;
			    this.setPreferredSize(new Dimension((int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth()), rect.height - taskbarHalf));
			}else{
			    this.setPreferredSize(new Dimension((int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth()), rect.height));
			}
			// Both axes are tried first; failing that, only the vertical or the horizontal bit is
			// ORed into the existing state.
			if (Toolkit.getDefaultToolkit().isFrameStateSupported(Frame.MAXIMIZED_BOTH)){
				this.setExtendedState(Frame.MAXIMIZED_BOTH);
			}
			else if (Toolkit.getDefaultToolkit().isFrameStateSupported(Frame.MAXIMIZED_VERT)){
				this.setExtendedState(getExtendedState() | Frame.MAXIMIZED_VERT);
			}
			else if (Toolkit.getDefaultToolkit().isFrameStateSupported(Frame.MAXIMIZED_HORIZ)){
				this.setExtendedState(getExtendedState() | Frame.MAXIMIZED_HORIZ);
			}
		} catch (java.lang.Throwable ivjExc) {
			// Setup failures go to handleException and do not leave the constructor.
			handleException(ivjExc);
		}
	}

	/**
	 * Zero insets on all sides let children use the whole embedded area with no space kept for
	 * decorations; the older insets() below returns the same.
	 */
	@Override
	public Insets getInsets() {
		return new Insets(0, 0, 0, 0);
	}

	public Insets insets() {
		return new Insets(0, 0, 0, 0);
	}

	/**
	 * Refreshes the look and feel of the recorded applet's tree; the applet must have been set by
	 * addAppletContainer.
	 */
	public void refreshUI() {
	    SwingUtilities.updateComponentTreeUI(applet);
	}
	
	/**
	 * ClientUIConfig is reached through the loader as a singleton from its static getInstance.
	 * Null comes back on any missing class or method, any error, or a non-Rectangle value.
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
	 * getDeclaredMethod sees only a getCompPanel declared on o's own class, and setAccessible
	 * allows a non-public one. Any failure, including a null o, returns null.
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
     * Clears the applet's content pane and puts msg in a centered label under BorderLayout, then
     * refreshes the tree so that only the message remains.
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
     * With no loginType, the LoginUIType applet parameter is used. The static Loader.showLoginUI
     * is invoked reflectively, and errors are printed and displayed.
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
	 * Constructing UILoader with the applet and the class name starts the UI, and the instance is
	 * discarded. Errors show the class name in the applet.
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
	 * Trims the name and creates the class through its public JApplet constructor, loading it from
	 * the given loader with class initialization on.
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
     * These three desktop starters declare throws Exception and do not catch, so loginToSystem
     * does the reporting.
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
	public static void startDesktopU8C(ClassLoader loader, JApplet a,String uclientKey, String userCode ) throws Exception {
		Class<?> c = Class.forName("nc.ui.sm.login.Loader4", true, loader);
		Constructor<?> con = c.getConstructor(JApplet.class, String.class,String.class);
		con.newInstance(a, userCode, uclientKey);
	}
    
    /**
     * Picks a start path from applet parameters: a non-blank uiclsname first, then uiloader, then
     * the client-cache-code paths.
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
				// Absent means true; any other value is true only for "Y" ignoring case, so "Yes"
				// turns caching off.
				boolean isClientCacheCode = strClientCacheCode == null ? true : strClientCacheCode.equalsIgnoreCase("Y");
				if( isClientCacheCode ){
					String key = applet.getParameter("LOGINKEY");
					String uclientKey = applet.getParameter("uclientKey");
					String userCode = applet.getParameter("usercode");
					// uclientKey takes precedence over LOGINKEY. With both blank, startDescktop
					// gets LoginUIType, which may be null.
					if( uclientKey != null && uclientKey.trim().length() > 0 ){	
						startDesktopU8C(loader, applet, uclientKey, userCode);
					}else if( key != null && key.trim().length() > 0 ){	
						startDescktop2(loader, applet, key);
					}else{
						String loginUIType = applet.getParameter("LoginUIType");
						startDescktop(loader, applet, loginUIType);
					}
				}else{
					// When caching is off, Loader2 starts through loaderUI, whose own catch
					// reports failures.
					loaderUI(loader,"nc.ui.sm.login.Loader2",applet);
				}
    		}
    	} catch (Throwable e) {
			// Catches what the desktop starters throw; startUI and loaderUI have already handled
			// their own errors.
			e.printStackTrace();
			String msg = "Login to system error, exception: " + e.getMessage();
			showErrorInfo(applet, msg);
		}    	
    }
    
    /**
     * Replaces WindowCleaner's private static classes array with a copy holding one more slot for
     * c; for example, two entries become three, with c at index 2. No duplicate check is made, and
     * failures leave the field as it was.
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
     * Set once by a call to getLogo when the class initializes, and shared by every FBUtil call
     * below.
     */
    static Image dockImage = getLogo();

	/**
	 * Tries logo.png, then app.png, relative to the working directory, and otherwise asks the
	 * Toolkit for logo.icon. Any Throwable is printed and null is returned.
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
	 * Sends dockImage to FBUtil again each time before calling FBUtil.toForeground.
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
