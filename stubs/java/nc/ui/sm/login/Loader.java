/*
 * Stand-in for the client framework's login loader: shows the login page.
 */
package nc.ui.sm.login;

import javax.swing.JApplet;

import stubs.Page;

public class Loader {
	public Loader(JApplet applet, String uiType) {
		showLoginUI(applet, uiType);
	}

	public static void showLoginUI(JApplet applet, String uiType) {
		Page.show(applet, "Login page" + (uiType == null ? "" : " (" + uiType + ")"));
	}
}
