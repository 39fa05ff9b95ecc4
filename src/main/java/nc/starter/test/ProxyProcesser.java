/*
 * Reads client settings from a setting.cfg file and, when java.net.useUClientProxies is true,
 * builds HTTP and HTTPS proxies from its NetworkProxy entry. The single instance is created at
 * class load, so the file is read and the proxies are fixed once. getConnectionFromURL then opens
 * each connection through the proxy that matches its scheme, or directly.
 */
package nc.starter.test;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.Properties;

public class ProxyProcesser {
	
	private Proxy uclientHttpProxy = null;
	private Proxy uclientHttpsProxy = null;
	private static ProxyProcesser proxyProcesser = new ProxyProcesser();
	
	public static ProxyProcesser getProxyProcesser() {
		return proxyProcesser;
	}
	
	private ProxyProcesser(){
		 Properties props = loadConfigFromCFGFile();
		 boolean hasUClientProxy = "true".equalsIgnoreCase(System.getProperty("java.net.useUClientProxies"));
		 if(hasUClientProxy){
			 String httpProxy = props.getProperty("NetworkProxy");
			 if (httpProxy != null) {
				 // The value holds space-separated tokens of the form HTTP=url or HTTPS=url; the
				 // last token of each kind decides, and a bad one leaves that proxy null.
				 String proxies[] = httpProxy.split(" ");
				 if (proxies != null) {
					 for (String proxy : proxies) {
						 if (proxy != null) {
							 if (proxy.startsWith("HTTP=")) {
								 // Five characters strip the HTTP= prefix; an HTTPS= token never
								 // matches here, because its fifth character is S.
								 String address = proxy.substring(5);
								 try {
									 URL url = new URL(address);
									 String host = url.getHost();
									 // A URL without an explicit port gives -1, which
									 // InetSocketAddress rejects, so such entries end up null.
									 int port = url.getPort();
									 uclientHttpProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
								 } catch (Exception e) {
									 e.printStackTrace();
									 uclientHttpProxy = null;
								 }
							 }
							 if (proxy.startsWith("HTTPS=")) {
								 String address = proxy.substring(6);
								 try {
									 URL url = new URL(address);
									 String host = url.getHost();
									 int port = url.getPort();
									 // Both kinds of entry build Proxy.Type.HTTP proxies; only the
									 // address differs.
									 uclientHttpsProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
								 } catch (Exception e) {
									 e.printStackTrace();
									 uclientHttpsProxy = null;
								 }
							 }
						 }
					 }
				 }
		 }
		}

	}
	
	public URLConnection getConnectionFromURL(URL url) throws Exception {
        String protocol = url.getProtocol();
        if ("http".equalsIgnoreCase(protocol) && uclientHttpProxy != null) {
            return url.openConnection(uclientHttpProxy);
        } else if ("https".equalsIgnoreCase(protocol) && uclientHttpsProxy != null) {
            return url.openConnection(uclientHttpsProxy);
        } else {
            return url.openConnection();
        }
    }
	
	/**
	 * Prints every system property, then loads the first existing file of: UClient/setting.cfg
	 * beside the temp directory, setting.cfg under nc.client.location three levels up, or
	 * ../../setting.cfg. If loading fails, the live System properties object is returned instead.
	 */
	public static Properties loadConfigFromCFGFile() {
		for (Map.Entry<Object, Object> setting : System.getProperties().entrySet()) {
			System.out.println(setting.getKey() + " : " + setting.getValue());
		}
		String tmpDir = System.getProperty("java.io.tmpdir");
		System.getProperty("os.name");
		Properties props = new Properties();
		FileInputStream fin = null;
		System.getProperty("user.home");
		File cfgFile = new File(tmpDir,"../UClient/setting.cfg");
		if(!cfgFile.exists()){
			String locationPath = System.getProperty("nc.client.location");
			cfgFile = new File("../../../" + locationPath + "/setting.cfg");
			if(!cfgFile.exists()){
				cfgFile = new File("../../setting.cfg");
			}
		}
		try {
			fin = new FileInputStream(cfgFile);
			props.load(fin);
		} catch (Exception e) {
			props = System.getProperties();
		} finally {
			try {
				if (fin != null) {
					fin.close();
				}
			} 
			// ignore
			catch (IOException e1) {
			}
		}
		return props;
	}
}
