/*
 * The applet stub the server's starter servlet sends to the client, serialized: the applet's code
 * base, document base and parameters. The client adds or removes parameters with setParameter.
 */
package nc.vo.starter;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;

public class MyAppletStub implements AppletStub, Serializable {

	private static final long serialVersionUID = 1L;

	/** What a served stub is made of; the clients read no other class from the server. */
	public static final String CLASSES = "nc.vo.starter.MyAppletStub;java.net.URL;java.util.HashMap;java.util.Map$Entry;!*";

	private URL codeBase;
	private URL documentBase;
	private HashMap<String, String> hm = new HashMap<String, String>();

	public MyAppletStub(URL codeBase, URL documentBase) {
		this.codeBase = codeBase;
		this.documentBase = documentBase;
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return documentBase;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String name) {
		return hm.get(name);
	}

	/**
	 * A null value removes the parameter.
	 */
	public void setParameter(String name, String value) {
		if (value == null)
			hm.remove(name);
		else
			hm.put(name, value);
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}
}
