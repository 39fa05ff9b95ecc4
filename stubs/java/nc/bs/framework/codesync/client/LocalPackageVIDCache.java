/*
 * Stand-in for the framework's cache of the server's package versions: it asks the server once
 * and keeps the answer.
 */
package nc.bs.framework.codesync.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class LocalPackageVIDCache {
	private static final LocalPackageVIDCache instance = new LocalPackageVIDCache();
	private String versions;

	public static LocalPackageVIDCache getInstance() {
		return instance;
	}

	public void initPackageVIDCache(String url) throws IOException {
		InputStream in = new URL(url).openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			versions = out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
