/*
 * Opens a client node by reflection through the given loader. It finds the static open(Component,
 * String) on SFClientUtil and calls it with the object from Desktop.getApplet as the parent.
 */
package nc.uclient.starter;

import java.awt.Component;
import java.lang.reflect.Method;

public class UClient5OpenNode
{
	public static void openNode(ClassLoader loader, String nodeid) throws Exception
	{
		//イントラネットのノードの場合、"NNNNN:NNNNNN"を使うから。
		//そしたら、後の方だけ新しいノードとして処理する
		//あと、一つのnodeは渡されてきた。
		if(nodeid.contains(":")){
			String[] seps = nodeid.split(":");
			if(seps.length > 1){
				nodeid = seps[1];
			}else if (seps.length == 1){
				nodeid = seps[0];
			}else return;
		}
		Class<?> c = loader.loadClass("nc.ui.uap.sf.SFClientUtil");
		Method m = c.getMethod("open", Component.class, String.class);
		Object o = getWorkbench(loader);

		m.invoke(null, o, nodeid);
	}

	public static Object getWorkbench(ClassLoader loader) throws Exception
	{
		Class<?> c = loader.loadClass("nc.ui.sm.cmenu.Desktop");
		Method m = c.getMethod("getApplet");

		Object obj = m.invoke(null);
		return obj;
	}
}
