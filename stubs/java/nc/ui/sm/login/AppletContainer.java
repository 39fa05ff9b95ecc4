/*
 * Stand-in for the client framework's applet: init points ServiceConfig at the server its
 * parameters name and publishes the code class loader; start signs in with LOGINKEY when given,
 * else shows the login page.
 */
package nc.ui.sm.login;

import javax.swing.JApplet;

import nc.bs.framework.ServiceConfig;
import nc.bs.framework.codesync.client.NCClassLoader;

public class AppletContainer extends JApplet {
	private static final long serialVersionUID = 1L;

	public void init() {
		ServiceConfig.setBaseHttpURL(getParameter("SCHEME") + "://" + getParameter("SERVER_IP") + ":" + getParameter("SERVER_PORT"));
		System.getProperties().put("nc.classLoader", NCClassLoader.getNCClassLoader());
	}

	public void start() {
		String key = getParameter("LOGINKEY");
		if (key != null && key.length() > 0)
			new Loader3(this, key);
		else
			Loader.showLoginUI(this, getParameter("LoginUIType"));
	}
}
