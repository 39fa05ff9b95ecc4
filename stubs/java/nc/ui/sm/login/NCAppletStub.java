/*
 * Stand-in for the client framework's holder of the current applet.
 */
package nc.ui.sm.login;

import javax.swing.JApplet;

public class NCAppletStub {
	private static final NCAppletStub instance = new NCAppletStub();
	private JApplet applet;

	public static NCAppletStub getInstance() {
		return instance;
	}

	public void setAppletContainer(JApplet applet) {
		this.applet = applet;
	}
}
