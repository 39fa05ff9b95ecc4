/*
 * Stand-in for the client framework's signed-in desktop: a page naming who signed in, which
 * nodes are opened on; logout goes back to the login page.
 */
package nc.ui.sm.cmenu;

import java.awt.BorderLayout;

import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.JPanel;

import nc.ui.sm.login.Loader;
import stubs.Page;

public class Desktop extends JPanel {
	private static final long serialVersionUID = 1L;
	private static Desktop current;
	private final JApplet applet;

	public Desktop(JApplet applet, String who) {
		super(new BorderLayout());
		this.applet = applet;
		Page.show(applet, "Signed in: " + who);
		add(applet.getContentPane().getComponent(0), BorderLayout.NORTH);
		applet.getContentPane().add(this, BorderLayout.CENTER);
		current = this;
	}

	public static Desktop getApplet() {
		return current;
	}

	public void showNode(String nodeId) {
		System.out.println("page: node " + nodeId);
		add(new JLabel("Node " + nodeId, JLabel.CENTER), BorderLayout.CENTER);
		validate();
		repaint();
	}

	public void logout() {
		System.out.println("logout");
		current = null;
		Loader.showLoginUI(applet, null);
	}
}
