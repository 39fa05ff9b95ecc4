/*
 * Stand-in for the client framework's sign-in with a user code and a client key.
 */
package nc.ui.sm.login;

import javax.swing.JApplet;

import nc.ui.sm.cmenu.Desktop;

public class Loader4 {
	public Loader4(JApplet applet, String userCode, String uclientKey) {
		new Desktop(applet, "user " + userCode + ", uclientKey " + uclientKey);
	}
}
