/*
 * Stand-in for the older client framework's single-sign-on loader: signs in as UILoader does.
 */
package nc.login.sso.ui;

import nc.sfbase.client.UILoader;

public class SSOLoader extends UILoader {

	public void appletInited() {
		super.appletInited();
	}

	protected String how() {
		return "SSO";
	}
}
