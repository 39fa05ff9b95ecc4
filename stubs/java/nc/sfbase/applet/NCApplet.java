/*
 * Stand-in for the older client framework's applet.
 */
package nc.sfbase.applet;

import javax.swing.JApplet;

import nc.ui.sm.login.ClientInstallDirectory;

public class NCApplet extends JApplet {
	private static final long serialVersionUID = 1L;

	public static String initNCCodeBase(String host, String context, String port) {
		return ClientInstallDirectory.initNCCodeBase(host, context, port);
	}
}
