/*
 * Launches a client viewer window for the server named by the nc.jstart.* properties and ties it
 * to a host process. main fills in defaults and calls startNC, which builds the viewer at once or,
 * for https without a warm marker, leaves it to waitForViewer on the first activation command. In
 * ultra-speed mode a thread reads JSON commands from the shared PipeService to resize, show,
 * re-initialize or exit the viewer; a loopback socket listener offers a binary protocol to the
 * same end. A daemon thread re-checks the server every three minutes or when notified. The static
 * viewer, viewLock and activeFromWait fields link these threads with the Swing event thread.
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
import java.util.Properties;
import java.util.Random;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import nc.starter.pipe.PipeService;
import nc.starter.ui.NCLauncher;

import org.pellero.util.ProxyProcesser;

import uclient.EmbeddedUClientAppletViewer;

public class EmbededJStarterUClient {

	/**
	 * Pipe to the host process, created in main before startNC; every command handler and
	 * startView rely on it being set.
	 */
	static PipeService service;
	/**
	 * Path template for the trusted certificate store; hasWarmableFile replaces $USER_HOME with
	 * each of the two homes from getUserHome.
	 */
	public static final String U_TRUSTED_JSSE_CERTS_DEF = "$USER_HOME" + File.separator +"security"+File.separator+"trusted.jssecerts";


	
	/**
	 * True only when both uclient and uclient.ultraSpeed are "true" in any case; it selects the
	 * pipe command loop and newMyAppletViewer.
	 */
	static boolean ultraspeed = "true".equalsIgnoreCase(System.getProperty("uclient.ultraSpeed")) && "true".equalsIgnoreCase(System.getProperty("uclient"));
	/**
	 * Outside ultra-speed mode the window always starts visible; in that mode it does so only when
	 * uclient.startVisible is exactly "true".
	 */
	static boolean startVisible = "true".equals(System.getProperty("uclient.startVisible")) || ultraspeed == false;
	/**
	 * Monitor thread started at the end of startNC; it doubles as the lock object that other
	 * threads notify to force an early server re-check.
	 */
	static Thread checkServerThread;
	/**
	 * Set in main; the start-up timing printouts subtract it.
	 */
	static long startTime;
	private static ProxyProcesser proxyProcesser = ProxyProcesser.getProxyProcesser();

	/**
	 * Deletes the file named by uclient.procLabel, which is the same name getWarmFile returns in
	 * that case, then ends the JVM with the given code.
	 */
	static void exitApp(int code){
		String procLabel = System.getProperty("uclient.procLabel");
		if(procLabel != null){
			File f = new File(procLabel);
			f.delete();
		}
		System.exit(code);
	}
	
	@SuppressWarnings("unchecked")
	public static void main(String[] args) {
		// A hidden https start quits with code 0 before any pipe or viewer is created.
		String protocol = System.getProperty("nc.jstart.protocol");
		if("https".equalsIgnoreCase(protocol) && startVisible == false){
			System.exit(0);
		}
		service = new PipeService();
		startTime = System.currentTimeMillis();
		try {
			System.setProperty("sun.swing.enableImprovedDragGesture", "");

			String server = System.getProperty("nc.jstart.server");
			String port = System.getProperty("nc.jstart.port");

			// Blank or missing values fall back to http, localhost and port 80.
			if (isNullString(protocol)) {
				protocol = "http";
			}

			if (isNullString(server)) {
				server = "localhost";
			}

			if (isNullString(port)) {
				port = "80";
			}
			String arg = null;
			if(args.length>0){
				arg = args[0];
			}
			// A non-numeric port makes startNC throw NumberFormatException, which lands in the
			// catch below and is only printed.
			startNC(protocol, server, port, arg);
		} catch (Throwable t) {
			t.printStackTrace(System.out);
		}
	}

	private static boolean isNullString(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean checkServerAvaliable(String protocol, String server,
			String port) {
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

		String defaultURL = protocol + "://" + server
				+ (port == null ? "" : ":" + port);

		String sdURL = defaultURL + "/ServiceDispatcherServlet";
		try {
			URL url = new URL(defaultURL);
			URLConnection conn = proxyProcesser.getConnectionFromURL(url);
			InputStream in = conn.getInputStream();
			// A single byte is enough to show the base URL answers; any exception falls through to
			// the servlet probe.
			in.read();
			in.close();
			return true;
		} catch (Exception e) {
			try {
				HttpURLConnection connection = (HttpURLConnection) proxyProcesser.getConnectionFromURL(new URL(sdURL));
				connection.setRequestMethod("GET");
				int responseCode = connection.getResponseCode();
				// 500 and 403 still come from a live server, so they count as reachable; a 404,
				// for example, returns false.
				return responseCode == 500
						|| (200 <= responseCode && responseCode <= 399)
						|| responseCode == 403;
			} catch (Exception e1) {
				return false;
			}
		}

	}

	/**
	 * Wakes the monitor thread from startNC so it re-checks the server now instead of after its
	 * three-minute wait.
	 */
	public static void notifyCheckServer() {
		if (checkServerThread != null) {
			synchronized (checkServerThread) {
				checkServerThread.notifyAll();
			}
		}
	}
	

	/**
	 * Records the connection target in the static fields used by waitForViewer, starts the pipe
	 * command thread in ultra-speed mode, opens the viewer when allowed, and finally starts the
	 * daemon monitor.
	 */
	private static void startNC(final String protocol, final String server, final String portStr, String arg){
		_protocol = protocol;
		_server = server;
		_port = Integer.valueOf(portStr);
		Runnable r = new Runnable() {
			public void run() {
				// For https the check runs only while the warm marker files exist. An unreachable
				// server with a visible viewer only clears isConnectable; otherwise the process
				// exits with 5555.
				while (true) {
					boolean tocheck = true;
					if ("https".equalsIgnoreCase(protocol)) {
						tocheck = hasWarmableFile();
					}
					if (tocheck) {
						boolean available = checkServerAvaliable(protocol, server, portStr);
						if (!available) {
							if (viewer!=null && viewer.isVisible()) {
								viewer.isConnectable = false;
							} else {
								System.out.println("server is not connectable, exit for uclient warm");
								exitApp(5555);
							}
						}
					}
					// checkServerThread is assigned before this thread starts, so the wait always
					// happens; an interrupt ends the loop.
					if (checkServerThread != null) {
						synchronized (checkServerThread) {
							try {
								checkServerThread.wait(3 * 60 * 1000);
							} catch (InterruptedException e) {
								break;
							}
						}
					}
				}
			}
		};
		
		int port = Integer.valueOf(portStr);

		if (ultraspeed) {
			// Runs the pipe command loop; when that loop ends on an exception, the warm file is
			// deleted.
			Thread waitThread = new Thread() {
				public void run() {
					waitForActive();
					new File(getWarmFile()).delete();
				}
			};
			waitThread.start();
		}
		
		boolean warmever = hasWarmableFile();
		// http, a present warm marker or a visible start opens the view now. For https without the
		// marker the server must answer, or the process exits with 4444; in the remaining case
		// waitForViewer creates the view later.
		if ("http".equalsIgnoreCase(protocol) || warmever || startVisible) {
			if("https".equalsIgnoreCase(protocol) && !warmever){
				boolean available = checkServerAvaliable(_protocol, _server,""+_port);
				if(!available){
					System.out.println("server is not connectable for https");
					exitApp(4444);
				}
			}			
			startView(protocol, server, port, arg, startVisible);
		}

		// Assigned before start so the Runnable above sees a non-null lock object.
		checkServerThread = new Thread(r);
		checkServerThread.setDaemon(true);
		checkServerThread.start();
	}
	
	/**
	 * Needs two things: the certificate store under at least one of the two user homes, and a
	 * .warmable file in the working directory.
	 */
	private static boolean hasWarmableFile(){
		
		String f1 = substitute(U_TRUSTED_JSSE_CERTS_DEF, getUserHome(false), "$USER_HOME");
		String f2 = substitute(U_TRUSTED_JSSE_CERTS_DEF, getUserHome(true),"$USER_HOME");
		if (!new File(f1).exists() && !(new File(f2).exists())) {
			return false;
		}
		File f = new File(".warmable");
		boolean warmable;
		if(f.exists()){
			warmable = true;
		}else{
			warmable = false;
		}
		return  warmable;
	}
	
	/**
	 * Exactly "6.0" selects EmbededMyAppletViewer6; any other value, including null, selects
	 * EmbededMyAppletViewer.
	 */
	private static EmbeddedUClientAppletViewer newMyAppletViewer(String protocol,
			String server, int port, long hwnd) {
		String productVersion = System.getProperty("uclient.productVersion");
		if("6.0".equals(productVersion)){
			return new EmbededMyAppletViewer6(protocol, server, port, hwnd);
		}else{
			return new EmbededMyAppletViewer(protocol, server, port, hwnd);
		}
	}


	/**
	 * Name of the file that holds the listener port: uclient.procLabel when set, else
	 * admin_warm.port when isAdmin is "y" or "true", else warm.port.
	 */
	private static String getWarmFile(){
		String portName = null;
		String procLabel = System.getProperty("uclient.procLabel");
		if(procLabel == null){			
			String adminProp = System.getProperty("isAdmin");
			if("y".equalsIgnoreCase(adminProp) || "true".equalsIgnoreCase(adminProp)){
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
	 * startView writes this from whatever thread calls it, and command threads and the event
	 * thread read it, hence volatile; it stays null until the first startView.
	 */
	static volatile EmbeddedUClientAppletViewer viewer;

	/**
	 * Builds the viewer on the calling thread, wakes any waitForViewer callers, and leaves layout
	 * and showing to the Swing event thread.
	 */
	private static void startView(final String protocol, final String server, final int port, final String arg, final boolean visible) {

		String productVersion = System.getProperty("uclient.productVersion");
		// This is a string comparison: "6.3" sorts below "6.5" and gets logo.gif, as does the
		// literal "6.x".
		if(productVersion != null
				&& ("6.5".compareTo(productVersion) > 0 || productVersion.equals("6.x"))){
			System.setProperty("uclient.progress.image", "logo.gif");
		}
		//判断是否为新云平台，true则不用显示加载进度
		String appCategory = System.getProperty("app.category");
		if (appCategory !=null && appCategory.contains("NC") && appCategory.contains("Cloud")){
			System.clearProperty("uclient.progress.image");
		}
		String txt = System.getProperty("parent.window");
		System.out.println(txt);
		// parent.window must hold a decimal handle; an absent value means 0.
		long parentHandle = txt == null?0:Long.valueOf(txt);
		viewer = ultraspeed?newMyAppletViewer(protocol, server, port, parentHandle):new EmbeddedUClientAppletViewer(protocol, server, port, parentHandle);

		// Releases threads blocked in waitForViewer now that viewer is non-null.
		synchronized (viewLock) {
			viewLock.notifyAll();
		}
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				initializeView(arg);
				//可见启动，或已由外部命令激活时显示窗口
				if(visible ||activeFromWait) {
					EmbededMyAppletViewer.toForeground();
					viewer.setVisible(true);
					EmbededMyAppletViewer.setDockImage();
					viewer.toFront();
					String txt = System.getProperty("parent.window");
					// Both branches report initialization as finished only after the visibility
					// decision.
					service.setInitilFinish();
					// When embedded in a parent window, asks the host over the pipe for its size
					// with an askSize message carrying the handle text.
					if (txt != null) {
						String resizeMsgT = "{\"identifier\":\"askSize\",\"hWnd\":\"%s\"}";
						String resizeMsg = String.format(resizeMsgT, txt);
						service.postMsg(resizeMsg.getBytes());
					}
				}else{//如果是不可见，说明是以隐藏方式启动
					EmbededMyAppletViewer.toBackground();
					System.out.println("start with hidden: "+System.currentTimeMillis());
					viewer.setVisible(false);
					//UCLient 启动完成，发送消息回水晶 
					service.setInitilFinish();
				}
			}
		});


	}

	/**
	 * Opens the window maximized where supported and sets its preferred size to the full screen,
	 * so pack on Windows keeps it screen-sized; it then initializes the viewer with arg and sets
	 * the icon and title.
	 */
	private static void initializeView(String arg) {
		viewer.setState(Frame.NORMAL);
		if(Toolkit.getDefaultToolkit().isFrameStateSupported(Frame.MAXIMIZED_BOTH)){
			viewer.setExtendedState(Frame.MAXIMIZED_BOTH);
		}
		viewer.setPreferredSize(new Dimension((int)Toolkit.getDefaultToolkit().getScreenSize().getWidth(),(int)Toolkit.getDefaultToolkit().getScreenSize().getHeight()));
		viewer.initialize(arg);			
		setLogoIcon(viewer);
		
		String osName = System.getProperty("os.name");
		if(osName != null && osName.toLowerCase().contains("win")){
			viewer.pack();
		}
		System.out.println("Init view spend timme: "+ (System.currentTimeMillis()-startTime));
	}
	
	/**
	 * Set by activation commands, so a view created later still opens visible even after a hidden
	 * start.
	 */
	static volatile boolean activeFromWait = false;
	
	/**
	 * Connection target copied by startNC for the deferred https start in waitForViewer.
	 */
	static String _protocol;
	static String _server;
	static int _port;
	/**
	 * Guards the one-time deferred start and carries the viewer-created signal from startView.
	 */
	static Object viewLock = new Object();  
	/**
	 * Ensures the deferred https view is started at most once.
	 */
	static boolean httpsviewStarted = false;
	
	/**
	 * Under viewLock, starts the deferred https view if nothing has built one yet, exiting with
	 * 4444 when the server is unreachable, and prods the monitor thread. It then waits in
	 * one-second slices, at most ten, for viewer to appear; callers must still handle null
	 * afterwards.
	 */
	static void waitForViewer(){
		synchronized (viewLock) {
			if(viewer==null && "https".equalsIgnoreCase(_protocol) && !httpsviewStarted){
				boolean available = checkServerAvaliable(_protocol, _server,""+_port);
				if(!available){
					System.out.println("server is not connectable for https(2)");
					exitApp(4444);
				}
				startView(_protocol, _server, _port, null,true);
				httpsviewStarted = true;
				if (checkServerThread != null) {
					synchronized (checkServerThread) {
						checkServerThread.notify();
				    }
			    }
			}
		}
		int count = 0;
		// Covers the case where the startView call from startNC is still running on another
		// thread.
		while(viewer==null && count< 10){
			synchronized (viewLock) {
				try{
					viewLock.wait(1000);
				}catch(InterruptedException e){
				}
				count++;
			}
		}
	}

	/**
	 * Publishes a loopback listener: deletes any stale port file, binds a random local port,
	 * writes that port as UTF-8 decimal text to the file, then serves each connection on its own
	 * thread.
	 */
	private static void waitForActiveSocket() {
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
				// For example, port 40123 is written as the five bytes "40123".
				fout.write(String.valueOf(p).getBytes("utf-8"));
				fout.flush();
			}catch(Exception e1){	
			}finally {
				close(fout);
			}
			System.out.println("After listener spend timme: "+ (System.currentTimeMillis()-startTime));
			while (true) {

				Socket clientSocket = ss.accept();
				ServerSocket serverSocket = ss;
				Thread t = new Thread(new Runnable() {
					public void run() {
						Cmd cmd;
						cmd = processClientCommand(serverSocket, clientSocket);
						System.out.println("accept process command: "+cmd);
						// processClientCommand has already answered a query, so no activation
						// follows.
						if(cmd !=null && cmd.cmd == Cmd.QUERY){
							return;
						}
						if(viewer == null){
							System.out.println("wait for viewer ready to process command: "+cmd);
						}
						waitForViewer();
						if(viewer == null){
							System.out.println("viewer is not ready to process command: "+cmd);
						}
						if(viewer!= null){
							activeFromWait = true;

							Runnable r = new Runnable() {
								@Override
								public void run() {
									ClassLoader loader = (ClassLoader)System.getProperties().get("nc.classLoader");
									if(loader!=null){
										Thread.currentThread().setContextClassLoader(loader);
									}else{
										System.out.println("ncclassloader is not ready");
									}
									if (cmd != null && cmd.cmd == Cmd.APP_CONTEXT && cmd.arg != null	&& cmd.arg.trim().length() > 0) {
									  	viewer.initialize(cmd.arg);
								    }
									EmbededMyAppletViewer.setDockImage();
									viewer.setVisible(true);
									viewer.invalidate();
									viewer.doLayout();
									// Toggling always-on-top around toFront lifts the window above
									// the others, then restores normal stacking.
									viewer.setAlwaysOnTop(true);
									// Clears only the minimized bit: MAXIMIZED_BOTH|ICONIFIED (7)
									// becomes MAXIMIZED_BOTH (6).
									viewer.setExtendedState(viewer.getExtendedState() & ~Frame.ICONIFIED);
									EmbededMyAppletViewer.toForeground();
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
		} catch (Exception e) {
			// Any failure, including one in accept, closes the listener and removes the port file
			// so it no longer names a dead port.
			close(ss);
			f.delete();

		}finally{
			close(ss);
		}
	}

	/**
	 * Reads JSON text commands from the pipe one at a time and handles each on a fresh thread, so
	 * a dialog or a wait for the viewer does not block further reads. The loop ends only on an
	 * exception, which is swallowed.
	 */
	private static void waitForActive() {
		
		try {
			
			System.out.println("After listener spend timme: "+ (System.currentTimeMillis()-startTime));
			while (true) {
				// Only the first element of each list returned by getCommand is used.
				String line = service.getCommand().get(0);
				System.out.println("Receive command from uclient : "+line);				
				Thread t = new Thread(new Runnable() {
					public void run() {
						// Lines without an identifier key are dropped.
						if(!line.contains("\"identifier\"")){
							System.out.println("Receive invalid command :"+line);
							return;
						}
						// With uclient.nc.needCloseprompt set to "1" in the config file the user
						// must confirm, and a "no" answer does nothing; otherwise the exit message
						// is sent at once.
						if(line.contains("\"identifier\":\"preexit\"")){
							Properties props = ProxyProcesser.loadConfigFromCFGFile();
							String needclose = props.getProperty("uclient.nc.needCloseprompt");
							if("1".equals(needclose)){
								if(JOptionPane.showConfirmDialog(viewer,"请确定是否退出应用?\nAre you sure to exit the Application?",
									UIManager.getString("OptionPane.titleText"), JOptionPane.YES_NO_OPTION )==0){
									sendAppExitMsg();
									return;
								}
							}else{
								sendAppExitMsg();								
							}
							
							
						}
							
						if (line.contains("\"identifier\":\"resize\"")) {
							// Fields are found by comma position, not by JSON parsing. For a last
							// field "size":"800-600"}, the text after the colon is "800-600"};
							// stripping one leading and two trailing characters leaves 800-600,
							// which gives width 800 and height 600.
							String size = line.split(",")[2];
							String sizeStr = size.split(":")[1];
							String[] sizeInfo = sizeStr.substring(1,sizeStr.length() - 2).split("-");
							viewer.setSize(Integer.valueOf(sizeInfo[0]), Integer.valueOf(sizeInfo[1]));
							viewer.setLocation(0, 0);
						}else if(line.contains("\"identifier\":\"appexit\"")){
							// The exit code is the third comma-separated field, cut the same way;
							// the pipe is closed and a logout runs before exitApp.
							String exitCode = line.split(",")[2];
							String codeStr = exitCode.split(":")[1];
							System.out.println("Acccept exit request with exitcode: "+codeStr);
							String codeNum = codeStr.substring(1,codeStr.length() - 2);
							service.close();
							viewer.simpleLogout();
							exitApp(Integer.valueOf(codeNum));
						}else if(line.contains("\"identifier\":\"showframe\"")){
							String showStatePar = line.split(",")[2];
							String showState = showStatePar.split(":")[1];
							// Only a state containing 1 applies the fourth field as the window
							// size; otherwise the frame is left as it is.
							if(showState.contains("1")){
								String size = line.split(",")[3];
								String sizeStr = size.split(":")[1];
								String[] sizeInfo = sizeStr.substring(1,sizeStr.length() - 2).split("-");
								viewer.setLocation(0, 0);
								viewer.setSize(Integer.valueOf(sizeInfo[0]), Integer.valueOf(sizeInfo[1]));
							}
							
							
						}else if(line.contains("\"identifier\":\"appcommand\"") || line.contains("\"identifier\":\"appactive\"")){
							// appactive carries the parent window handle, which is stored in
							// parent.window before the viewer may be created, so startView picks
							// it up.
							setParentWindowHandle(line);
							System.setProperty("uclient.startVisible", "true");
							if(viewer == null){
								System.out.println("wait for viewer ready to process command: "+line);
							}
							waitForViewer();
							if(viewer == null){
								System.out.println("viewer is not ready to process command: "+line);
							}
							if(viewer!= null){
								activeFromWait = true;					
								Runnable r = new Runnable() {
									@Override
									public void run() {
										ClassLoader loader = (ClassLoader)System.getProperties().get("nc.classLoader");
										if(loader!=null){
											Thread.currentThread().setContextClassLoader(loader);
										}else{
											System.out.println("ncclassloader is not ready");
										}
										// For appcommand the third field is the argument passed to
										// initialize; a blank value skips re-initialization.
										if(line.contains("\"appcommand\"")) {
											String command = line.split(",")[2];
											String commandStr = command.split(":")[1];
											String formatCommand = commandStr.substring(1, commandStr.length() - 2);
											if (formatCommand != null	&& formatCommand.trim().length() > 0) {
												viewer.initialize(formatCommand);
											}
										}
										EmbededMyAppletViewer.setDockImage();
										viewer.setVisible(true);
										viewer.invalidate();
										viewer.doLayout();
										viewer.setAlwaysOnTop(true);
										viewer.setExtendedState(viewer.getExtendedState() & ~Frame.ICONIFIED);
										EmbededMyAppletViewer.toForeground();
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
					
					// Logs out, then tells the host over the pipe that closing is confirmed for
					// the tab.
					private void sendAppExitMsg() {
						viewer.simpleLogout();
						String tabId = getTabId();
						String confirmExitMsgT = "{\"identifier\":\"confirmclose\",\"tabId\":\"%s\"}";
						String confirmExitMsg = String.format(confirmExitMsgT, tabId);
						service.postMsg(confirmExitMsg.getBytes());
					}
					
					// The tab id is the second field of a preexit line; any other line, or a parse
					// failure, gives an empty id.
					private String getTabId() {
						try{
							if(!line.contains("preexit")){
								return "";
							}
							String tabIdStr = line.split(",")[1];
							String tabIdW = tabIdStr.split(":")[1];
							String tabId = tabIdW.substring(1, tabIdW.length() - 2);
							return tabId;
						}catch(Exception e){
							e.printStackTrace();
							return "";
						}
						
					}

				});
				t.start();

			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Copies the second field of an appactive line into parent.window, dropping its first
	 * character and last two; parse errors are printed and ignored.
	 */
	static void setParentWindowHandle(String line) {
        try{
        	if(line.contains("appactive")){
    			String hwndStr = line.split(",")[1];
    			String hwndW = hwndStr.split(":")[1];
    			String hwnd = hwndW.substring(1, hwndW.length() - 2);
    			System.setProperty("parent.window", hwnd);
        	}
        }catch(Exception e){
        	e.printStackTrace();
        }		
	}

	
	/**
	 * Command codes matching the socket protocol described below; arg is set only for APP_CONTEXT.
	 */
	static class Cmd{
		public static final int EXIT = 0;
		public static final int ACTIVE = 1;
		public static final int APP_CONTEXT = 2;
		public static final int QUERY = 3;
		public int cmd;
		public String arg;
		public Cmd(int cmd){
			this(cmd,null);
		}
		public Cmd(int cmd, String arg){
			this.cmd = cmd;
			this.arg = arg;
		}
		public String toString(){
			return "["+cmd+", "+arg+"]";
		}
	}
	/**
	 * Text form of the same protocol, keyed on the first character: "0:3" exits with code 3,
	 * "2:ctx" yields APP_CONTEXT with arg ctx, and any other non-null text counts as QUERY. Null
	 * gives null.
	 */
	private static Cmd processClientCommand(String line) {
		int cmd = -1;
		String arg = null;
		if (line != null) {
			if (line.startsWith("0")) {
				cmd = Cmd.EXIT;
				String extCode =line.split(":")[1];
				System.out.println("Acccept exit request with exitcode: "+extCode);
				exitApp(Integer.valueOf(extCode));
			} else if (line.startsWith("1")) {
				cmd = Cmd.ACTIVE;
			} else if (line.startsWith("2")) {
				cmd = Cmd.APP_CONTEXT;
				arg = line.split(":")[1];
			}else if (line.startsWith("3")) {
				cmd = Cmd.QUERY;
			}else{
				cmd =Cmd.QUERY;
			}

			return new Cmd(cmd, arg);
		}
		return null;
	}

	//通信协议：先读一个int命令，0代表退出程序（后跟int退出码），1代表激活应用程序，2代表传递应用参数（后跟UTF字符串），3代表查询窗口是否可见
	private static Cmd processClientCommand(final ServerSocket ss,final Socket s) {

		// EXIT reads the code, closes both sockets and exits; APP_CONTEXT reads one modified-UTF
		// string; QUERY replies with one boolean telling whether viewer is visible, false while it
		// is null. Any other int is returned as is with no arg, and an IOException gives null.
		int cmd = -1;
		InputStream si = null;
		try {
			si = s.getInputStream();
			DataInputStream din = new DataInputStream(si);
			cmd = din.readInt();

			String arg = null;
			if (cmd == Cmd.EXIT) {
				int exitCode = din.readInt();
				System.out.println("Acccept exit request with exitcode: "+exitCode);
				close(ss);
				close(s);
				exitApp(exitCode);
				return new Cmd(Cmd.EXIT);
			} else if (cmd == Cmd.APP_CONTEXT) {
				arg = din.readUTF();
			}else if(cmd == Cmd.QUERY){
				DataOutputStream os = new DataOutputStream(s.getOutputStream());
				boolean rv = viewer != null?viewer.isVisible():false;
				os.writeBoolean(rv);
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
	 * Failures to close are printed, not thrown; the same holds for the ServerSocket and Closeable
	 * overloads.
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
	

	/**
	 * Picks the first icon found: logo.png, then app.png in the working directory, then
	 * nc/starter/ui/logo.png on the class path. On macOS the same image is set as the dock icon
	 * through reflection, and any failure there is ignored.
	 */
	private static void setLogoIcon(EmbeddedUClientAppletViewer viewer) {

		URL resource = null;
		Image icon = null;
		try {
			File f = new File("logo.png");
			if (f.exists()){
				icon = Toolkit.getDefaultToolkit().getImage(f.getPath());
			}
			if(icon == null){
				f = new File("app.png");
				if (f.exists()){
					icon = Toolkit.getDefaultToolkit().getImage(f.getPath());
				}
			} 	
			if (icon == null) {
				resource = NCLauncher.class.getClassLoader().getResource("nc/starter/ui/logo.png");
				if (resource != null) {
					icon = Toolkit.getDefaultToolkit().createImage(resource);
				}
			}
			if(null != icon){
				viewer.setIconImage(icon);
			}  
			String os = System.getProperty("os.name");                                                                        
			if(os.startsWith("Mac OS")){                                         
		       Object curApplication = Class.forName("com.apple.eawt.Application").getMethod("getApplication").invoke (null);
		       Class.forName("com.apple.eawt.Application").getMethod("setDockIconImage",Image.class).invoke(curApplication, icon);   
			}   
		} catch (Exception e1) {
		}
		
		
		
		// The suffix is " - server" or " - server:port", taken from the launch properties.
		String sp = System.getProperty("nc.jstart.server");
		if(sp != null){
			String port = System.getProperty("nc.jstart.port");
			if(port != null){
				sp += ":" + port;
			}
		}
		String title = "Yonyou NC"+(sp == null? "" :  " - " +sp );
		// An optional TitleConfigParser class may replace the default prefix through its getTitle;
		// if the class is absent or fails, the default title stays.
		try {
			Class<?> c = Class.forName("nc.starter.ui.TitleConfigParser");
			Object o = c.newInstance();
			Method m = c.getMethod("getTitle");
			Object o1 = m.invoke(o);
			if(o1!= null){
				title = o1+(sp == null? "" :  " - " +sp );
			}
		} catch (Throwable e) {
		}
		
		viewer.setTitle(title);
	}

	/**
	 * Used for streams such as the port file writer.
	 */
	private static void close(Closeable fc) {
		try {
			if (fc != null)
				fc.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Retries random loopback ports until one binds. A negative draw is negated, reduced modulo
	 * 65535 and raised by 1024 when it is at most 1024, so 500 becomes 1524 and 70000 becomes
	 * 4465.
	 */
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
				if(v <=1024){
					v+=1024;
				}
				ss = new ServerSocket(v, 50, InetAddress
						.getByAddress(new byte[] { 127, 0, 0, 1 }));
			} catch (Exception e) {
				ss = null;
			}
		}
		return ss;
	}

	/**
	 * With foruclient set and uclient "true", returns uclient.home, or else the grandparent of
	 * user.dir when that path ends in uclient in any case: /opt/uclient/app/bin gives
	 * /opt/uclient. Every other case returns user.home.
	 */
	public static String getUserHome(boolean foruclient) {
		if (foruclient) {
			String uclient = System.getProperty("uclient");
			if (Boolean.valueOf(uclient)) {
				String s = System.getProperty("uclient.home");
				if (s != null) {
					return s;
				// 如果没有设置标准属性，计算 uclient.home属性
				}else{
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
		}

		return System.getProperty("user.home");
	}
	/**
	 * Replaces the first occurrence of placeholder; value must contain it, because indexOf
	 * returning -1 makes substring throw.
	 */
	public static String substitute(String value, String replacement, String placeholder) {
		int i = value.indexOf(placeholder);
		return value.substring(0,i) + replacement + value.substring(i+ placeholder.length());
	}

}
