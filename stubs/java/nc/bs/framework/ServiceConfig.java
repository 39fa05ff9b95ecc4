/*
 * Stand-in for the server framework's client configuration: the local file base and the
 * server's base HTTP URL.
 */
package nc.bs.framework;

public class ServiceConfig {
	private static String fileBase;
	private static String baseHttpURL;

	public static void setFileBase(String base) {
		fileBase = base;
	}

	public static void setBaseHttpURL(String url) {
		baseHttpURL = url;
	}

	public static String getBaseHttpURL() {
		return baseHttpURL;
	}
}
