/*
 * Stand-in for the framework's code-synchronising class loader: a URL class loader over the
 * server's CODE folder, made once ServiceConfig knows the server.
 */
package nc.bs.framework.codesync.client;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import nc.bs.framework.ServiceConfig;

public class NCClassLoader extends URLClassLoader {
	private static NCClassLoader instance;

	private NCClassLoader(URL code) {
		super(new URL[] { code }, ClassLoader.getSystemClassLoader());
	}

	public static synchronized NCClassLoader getNCClassLoader() {
		String base = ServiceConfig.getBaseHttpURL();
		if (instance == null && base != null) {
			try {
				instance = new NCClassLoader(new URL(base.endsWith("/") ? base + "CODE/" : base + "/CODE/"));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return instance;
	}
}
