/*
 * Stand-in for the report client's loader: a page showing the service URLs RuntimeEnv holds.
 */
package nc.ui.iufo.applet.uclient;

import javax.swing.JApplet;

import nc.bs.framework.common.RuntimeEnv;
import stubs.Page;

public class Loader {
	public Loader(JApplet applet) {
		RuntimeEnv env = RuntimeEnv.getInstance();
		Page.show(applet, "IUFO client, in server " + env.isRunningInServer() + ", lookup "
				+ env.getProperty("SERVICELOOKUP_URL") + ", dispatch " + env.getProperty("SERVICEDISPATCH_URL"));
	}
}
