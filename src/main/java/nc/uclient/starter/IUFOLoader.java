/*
 * Starts the nc.ui.iufo.applet.uclient.Loader UI for an applet after preparing the runtime it
 * needs. The constructor finds a ClassLoader, and prepare registers the applet with NCAppletStub.
 * prepare then configures RuntimeEnv with a communicator class and service URLs built from applet
 * parameters. Only after that does init construct the Loader.
 */
package nc.uclient.starter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.swing.JApplet;

public class IUFOLoader {    
    
    private Object getRuntimeObject( ClassLoader loader ) throws Exception{
        Class<?> c =  loader.loadClass("nc.bs.framework.common.RuntimeEnv");
        Method m = c.getMethod("getInstance");
        return m.invoke(null);
    }
    
    private String getBaseHttpURL(JApplet applet){
        StringBuffer sb = new StringBuffer();
        sb.append(applet.getParameter("SCHEME"));
        sb.append("://");
        sb.append(applet.getParameter("SERVER_IP"));
        sb.append(":");
        sb.append(applet.getParameter("SERVER_PORT"));
        return sb.toString();
    }
    
    public IUFOLoader( JApplet applet )throws Exception{
        // A ClassLoader object stored under nc.classLoader in the system properties is used first;
        // otherwise the static getNCClassLoader supplies one.
        ClassLoader loader = (ClassLoader)System.getProperties().get("nc.classLoader");
        if( loader  == null ){
            Class<?> loaderClass = Class.forName("nc.bs.framework.codesync.client.NCClassLoader");
            Method getter = loaderClass.getMethod("getNCClassLoader");
            loader = (ClassLoader) getter.invoke(null);
        }
        // prepare catches and prints its own exceptions, so init runs even if preparation failed;
        // exceptions from init leave the constructor.
        prepare( applet ,loader);
        init (loader,applet);
    }
    
    private void prepare( JApplet applet,ClassLoader loader){
    	//设置stub
    	try{
            Class<?> c = loader.loadClass("nc.ui.sm.login.NCAppletStub");
            Method m = c.getMethod("getInstance");
            Object appletStub = m.invoke(null);
            m = c.getDeclaredMethod("setAppletContainer",JApplet.class);
            m.setAccessible(true);
            m.invoke(appletStub, applet);
        }catch(Exception e){
            e.printStackTrace();
        }
    	try {
            Object obj = getRuntimeObject(loader);
            // Marks the runtime as not running in a server before the properties below are set.
            // The two URLs share the base from getBaseHttpURL and differ in the servlet path.
            Method m = obj.getClass().getMethod("setRunningInServer", boolean.class);
            m.invoke(obj, false );
            Method setter = obj.getClass().getMethod("setProperty", String.class,String.class);
            String baseURL = this.getBaseHttpURL(applet);
            setter.invoke(obj, "CLIENT_COMMUNICATOR", "nc.bs.framework.comn.cli.JavaURLCommunicator");
            setter.invoke(obj, "SERVICELOOKUP_URL", baseURL+"/ServiceLookuperServlet");
            setter.invoke(obj, "SERVICEDISPATCH_URL", baseURL+"/ServiceDispatcherServlet");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
	public void init(ClassLoader loader,JApplet applet) throws Exception{
        
        Class<?> c =  loader.loadClass("nc.ui.iufo.applet.uclient.Loader");
        Class<?>[] paramTypes = {JApplet.class};
        Constructor<?> con = c.getConstructor(paramTypes);
        Object[] initArgs = { applet};
        con.newInstance(initArgs);
    }
}
