/*
 * Stand-in for the older client framework's UI loader: once the applet is initialised, signs in
 * with the applet's login key (user code and business centre from its parameters go to
 * UserExit) and shows the signed-in page; without a key it shows the login page.
 */
package nc.sfbase.client;

import javax.swing.JApplet;

import nc.bs.framework.common.UserExit;
import nc.sfbase.applet.NCApplet;
import nc.ui.sm.cmenu.Desktop;
import nc.ui.sm.login.Loader;

public class UILoader {

	public void appletInited() {
		JApplet applet = NCApplet.getCurrent();
		String key = applet.getParameter("LOGINKEY");
		if (key == null || key.length() == 0) {
			Loader.showLoginUI(applet, null);
			return;
		}
		String user = applet.getParameter("userCode");
		String biz = applet.getParameter("bizCenterCode");
		UserExit.getInstance().setUserCode(user);
		UserExit.getInstance().setBizCenterCode(biz);
		new Desktop(applet, how() + " key " + key + ", user " + user + ", business centre " + biz);
	}

	protected String how() {
		return "UILoader";
	}
}
