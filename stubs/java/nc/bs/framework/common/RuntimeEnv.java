/*
 * Stand-in for the client framework's runtime settings.
 */
package nc.bs.framework.common;

import java.util.Properties;

public class RuntimeEnv {
	private static final RuntimeEnv instance = new RuntimeEnv();
	private final Properties properties = new Properties();
	private boolean runningInServer = true;

	public static RuntimeEnv getInstance() {
		return instance;
	}

	public void setRunningInServer(boolean b) {
		runningInServer = b;
	}

	public boolean isRunningInServer() {
		return runningInServer;
	}

	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}
}
