/*
 * Stand-in for the framework's record of the client session: server base URL, client home, and
 * the signed-in user and business centre.
 */
package nc.bs.framework.common;

public class UserExit {
	private static final UserExit instance = new UserExit();
	private String serverBaseURL;
	private String clientHome;
	private String userCode;
	private String bizCenterCode;

	public static UserExit getInstance() {
		return instance;
	}

	public String getServerBaseURL() {
		return serverBaseURL;
	}

	public void setServerBaseURL(String url) {
		serverBaseURL = url;
	}

	public void setClientHome(String home) {
		clientHome = home;
	}

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String code) {
		userCode = code;
	}

	public String getBizCenterCode() {
		return bizCenterCode;
	}

	public void setBizCenterCode(String code) {
		bizCenterCode = code;
	}
}
