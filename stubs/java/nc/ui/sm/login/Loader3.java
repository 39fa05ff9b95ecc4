/*
 * Stand-in for the client framework's sign-in with a login key.
 */
package nc.ui.sm.login;

import javax.swing.JApplet;

import nc.ui.sm.cmenu.Desktop;

public class Loader3 {
	public Loader3(JApplet applet, String key) {
		new Desktop(applet, "key " + key);
	}
}
