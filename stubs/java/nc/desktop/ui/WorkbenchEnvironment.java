/*
 * Stand-in for the older client framework's workbench registry: the signed-in page, if any.
 */
package nc.desktop.ui;

import nc.ui.sm.cmenu.Desktop;

public class WorkbenchEnvironment {
	private static final WorkbenchEnvironment instance = new WorkbenchEnvironment();

	public static WorkbenchEnvironment getInstance() {
		return instance;
	}

	public Desktop getWorkbench() {
		return Desktop.getApplet();
	}
}
