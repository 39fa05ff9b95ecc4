/*
 * Stand-in for the client framework's loader that works without the client code cache.
 */
package nc.ui.sm.login;

import javax.swing.JApplet;

import stubs.Page;

public class Loader2 {
	public Loader2(JApplet applet) {
		Page.show(applet, "Login page without code cache");
	}
}
