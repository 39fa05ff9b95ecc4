/*
 * Stand-in for the older client framework's applet: init points UserExit at the server its
 * parameters name and publishes the provisioning class loader; start runs the UI loader the
 * uiloader parameter names (nc.sfbase.client.UILoader by default), as the viewers' initApplet
 * does. The applet last initialised is the one the loaders sign in on.
 */
package nc.sfbase.applet;

import java.lang.reflect.Method;

import javax.swing.JApplet;

import nc.bs.framework.common.UserExit;
import nc.bs.framework.provision.ProvisionClassLoader;
import nc.ui.sm.login.ClientInstallDirectory;

public class NCApplet extends JApplet {
	private static final long serialVersionUID = 1L;
	private static NCApplet current;
	private Object loader;
	private boolean isInited;

	public static String initNCCodeBase(String host, String context, String port) {
		return ClientInstallDirectory.initNCCodeBase(host, context, port);
	}

	public static NCApplet getCurrent() {
		return current;
	}

	public void init() {
		current = this;
		UserExit.getInstance().setServerBaseURL(getParameter("SCHEME") + "://" + getParameter("SERVER_IP") + ":" + getParameter("SERVER_PORT"));
		System.getProperties().put("nc.classLoader", ProvisionClassLoader.getInstance());
	}

	public void start() {
		String name = getParameter("uiloader");
		if (name == null || name.trim().length() == 0)
			name = "nc.sfbase.client.UILoader";
		try {
			ClassLoader cl = (ClassLoader) System.getProperties().get("nc.classLoader");
			Object o = Class.forName(name.trim(), true, cl).getDeclaredConstructor().newInstance();
			synchronized (this) {
				loader = o;
				isInited = true;
				notifyAll();
			}
			Method m = o.getClass().getDeclaredMethod("appletInited");
			m.setAccessible(true);
			m.invoke(o);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
