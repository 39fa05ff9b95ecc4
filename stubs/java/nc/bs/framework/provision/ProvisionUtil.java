/*
 * Stand-in for the framework's package-index download: the server's /provision answer is the
 * digest of its code.
 */
package nc.bs.framework.provision;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;

public class ProvisionUtil {

	/**
	 * Null when the server's digest equals the one given, else the server's new index.
	 */
	public static PackIndex downloadPackIndex(String digest, URL url, Proxy proxy) throws IOException {
		InputStream in = (proxy == null ? url.openConnection() : url.openConnection(proxy)).getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			in.transferTo(out);
		} finally {
			in.close();
		}
		String d = out.toString("UTF-8").trim();
		return d.equals(digest) ? null : new PackIndex(d);
	}
}
