/*
 * Stand-in for the client framework's node opener: shows the node on the signed-in desktop.
 */
package nc.ui.uap.sf;

import java.awt.Component;

import nc.ui.sm.cmenu.Desktop;

public class SFClientUtil {
	public static void open(Component parent, String nodeId) {
		if (parent instanceof Desktop)
			((Desktop) parent).showNode(nodeId);
		else
			System.out.println("no desktop to open node " + nodeId);
	}
}
