/*
 * Stand-in for the client framework's loader of a named UI class: shows that UI's page.
 */
package nc.ui.sm.login;

import javax.swing.JApplet;

import stubs.Page;

public class UILoader {
	public UILoader(JApplet applet, String uiClsName) {
		Page.show(applet, "UI " + uiClsName);
	}
}
