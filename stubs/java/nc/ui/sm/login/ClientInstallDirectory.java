/*
 * Stand-in for the framework's client install folders: the local code-base folder for one server.
 */
package nc.ui.sm.login;

import java.io.File;

public class ClientInstallDirectory {

	/**
	 * Creates, when missing, ~/NCCACHE/<host>_<port><context> and returns its path.
	 */
	public static String initNCCodeBase(String host, String context, String port) {
		File dir = new File(System.getProperty("user.home"), "NCCACHE" + File.separator + host + "_" + port + context.replace('/', '_'));
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
