/*
 * Reads proxy settings from a setting.cfg file once, when the single shared instance is created,
 * and opens URL connections through them. The constructor parses the NetworkProxy value only when
 * the system property java.net.useUClientProxies is true, keeping at most one HTTP and one HTTPS
 * proxy. getConnectionFromURL then picks the proxy matching the URL's protocol or falls back to a
 * default connection.
 */
package org.pellero.util;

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
	
	/**
	 * Proxies read from the NetworkProxy setting, null if none is configured.
	 */
	private Proxy uclientHttpProxy = null;
	private Proxy uclientHttpsProxy = null;
	
	/**
	 * Created eagerly when the class loads, so the config file is read once per class loader.
	 */
	private static ProxyProcesser proxyProcesser = new ProxyProcesser();
	
	public static ProxyProcesser getProxyProcesser(){
		return proxyProcesser;
	}
	private ProxyProcesser(){
		/**
		 * Initiate uclientproxy.
		 */
		Properties props = loadConfigFromCFGFile(); 
		
		boolean hasUClientProxy = "true".equalsIgnoreCase(System.getProperty("java.net.useUClientProxies"));
		if(hasUClientProxy){
			String httpProxy = props.getProperty("NetworkProxy");
		
			if(httpProxy != null){
				//Found a proxy setting in the config file.
				String[] proxies = httpProxy.split(" ");
				if(proxies != null){
					for(String proxy : proxies){
						if(proxy == null) continue;
						
						if(proxy.startsWith("HTTP=")){
							//http proxies
							String address = proxy.substring(5);
							try{
								URL url = new URL(address);
								String host = url.getHost();
								// getPort gives -1 when the address has no explicit port, and
								// InetSocketAddress rejects that, so the catch leaves this proxy
								// null.
								int port = url.getPort();
								uclientHttpProxy = new Proxy(Proxy.Type.HTTP ,new InetSocketAddress(host, port));
							}catch(Exception e){
								e.printStackTrace();
								uclientHttpProxy = null;
							}
						}
						if(proxy.startsWith("HTTPS=")){
							//https proxies
							String address = proxy.substring(6);
							try{
								URL url = new URL(address);
								String host = url.getHost();
								int port = url.getPort();
								// The HTTPS entry still builds a Proxy of type HTTP, the type Java
								// uses for an HTTP proxy that tunnels HTTPS traffic.
								uclientHttpsProxy = new Proxy(Proxy.Type.HTTP ,new InetSocketAddress(host, port));
							}catch(Exception e){
								e.printStackTrace();
								uclientHttpsProxy = null;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Opens a connection to the url, through the configured proxy for its
	 * protocol if there is one.
	 * 
	 * @param url
	 * 		url to open connection
	 * 
	 * @return
	 * 		URLConnection opened.
	 * 
	 * @throws Exception
	 */
	public URLConnection getConnectionFromURL(URL url) throws Exception{
		String protocol = url.getProtocol();
		// The protocol test ignores case; any other protocol, such as file or ftp, always gets a
		// plain openConnection.
		if("http".equalsIgnoreCase(protocol) && uclientHttpProxy != null){
			return url.openConnection(uclientHttpProxy);
		}
		
		if("https".equalsIgnoreCase(protocol) && uclientHttpsProxy != null){
			return url.openConnection(uclientHttpsProxy);
		}
		
		return url.openConnection();
	}

	public static Properties loadConfigFromCFGFile(){
		for(Map.Entry<Object, Object> entry : System.getProperties().entrySet()){
			System.out.println(entry.getKey() + " : " + entry.getValue());
		}
		
		Properties props = new Properties();
		// Relative paths resolve against the working directory; the search tries two levels up
		// from it, then three levels above nc.client.location, then a UClient folder one level
		// above java.io.tmpdir, or two when os.name contains xp.
		File cfgFile = new File("../../setting.cfg");
		if(!cfgFile.exists()){
			String locationPath = System.getProperty("nc.client.location");
			cfgFile = new File(locationPath + "/../../../setting.cfg");
			if(!cfgFile.exists()){
				String tmpDir = System.getProperty("java.io.tmpdir");
				//Is name like Windows XP?
				String osName = System.getProperty("os.name");
				String cfgPrefix = "../UClient/";
				if(osName != null && osName.toLowerCase().contains("xp")){
					cfgPrefix = "../../UClient/";
				}
				cfgFile = new File(tmpDir,cfgPrefix+ "setting.cfg");
			}
		}
		FileInputStream fin = null;
		try{
			fin = new FileInputStream(cfgFile);
			props.load(fin);
		}
		catch(Exception e){
			//Use system properties instead.
			props = System.getProperties();
		}
		finally{
			if(fin != null){
				try {
					fin.close();
				} catch (IOException e) {
							
				}
			}
		}
		return props;
	}
}
