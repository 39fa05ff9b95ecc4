/*
 * Sets up HTTPS for the launched program, so every HTTPS connection goes through the launcher's
 * trust managers and host-name verifier, and starts the program's main class.
 */
package org.pellero.launcher;

import java.lang.reflect.Method;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.pellero.launcher.config.Config;
import org.pellero.launcher.security.CertificateHostnameVerifier;
import org.pellero.launcher.security.CustomInternalX509ExtendTrustManager;
import org.pellero.launcher.security.CustomX509ExtendedTrustManager;
import org.pellero.launcher.security.CustomX509TrustManager;

public class Launcher
{
    public static void setupProtocoHandler() throws Exception
    {
        TrustManager tm;
        if(Config.isUp17())
            tm=new CustomX509ExtendedTrustManager();
        else if(Config.isUp16())
            tm=new CustomInternalX509ExtendTrustManager();
        else
            tm=new CustomX509TrustManager();

        SSLContext ctx=SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[] { tm }, null);
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier(new CertificateHostnameVerifier());
    }

    /**
     * Runs the static main of the class named by args[0] with the remaining arguments.
     */
    public static void startApp(String[] args) throws Exception
    {
        if(args==null || args.length==0)
            throw new IllegalArgumentException("No application class given");
        String[] appArgs=new String[args.length-1];
        System.arraycopy(args, 1, appArgs, 0, appArgs.length);
        Class<?> c=Class.forName(args[0]);
        Method m=c.getMethod("main", String[].class);
        m.invoke(null, (Object)appArgs);
    }
}
