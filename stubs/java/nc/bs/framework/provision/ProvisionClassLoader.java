/*
 * Stand-in for the framework's provisioning class loader: a URL class loader over the CODE folder
 * of the server UserExit names, holding the package index it downloaded when made.
 */
package nc.bs.framework.provision;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

import nc.bs.framework.common.UserExit;

public class ProvisionClassLoader extends URLClassLoader {
	private static ProvisionClassLoader instance;
	private PackIndex packIndex;

	private ProvisionClassLoader(URL base) throws IOException {
		super(new URL[] { new URL(base, "CODE/") }, ClassLoader.getSystemClassLoader());
		packIndex = ProvisionUtil.downloadPackIndex(null, new URL(base, "provision"), null);
	}

	public static synchronized ProvisionClassLoader getInstance() {
		if (instance == null) {
			try {
				String base = UserExit.getInstance().getServerBaseURL();
				instance = new ProvisionClassLoader(new URL(base.endsWith("/") ? base : base + "/"));
			} catch (IOException e) {
				throw new IllegalStateException("Cannot reach the server: " + e, e);
			}
		}
		return instance;
	}
}
