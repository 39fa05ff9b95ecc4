/*
 * Holds the launcher's file locations and flags in a static Properties table filled with defaults
 * when the class loads. Values may contain the placeholders $JAVA_HOME, $JRE_HOME, $USER_HOME and
 * $WORK_DIR. getStringProperty resolves them on every read through replaceVariables, which asks
 * getJavaHome, getJREHome, getUserHome and getWorkDir for their current values. The class also
 * derives Java version flags from the java.version prefix and a normalized OS name, and reads
 * several system properties inside doPrivileged blocks.
 */
package org.pellero.launcher.config;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;

import sun.security.action.GetPropertyAction;

public class Config
{
    /**
     * Both are cached lazily; jreHome is derived from javaHome once and is not recomputed when
     * setJavaHome later changes javaHome.
     */
    private static String javaHome;
    private static String jreHome;
    
    public final static String S_CACERTS_KEY="certstore.system.root";    
    /**
     * Example on Unix: "$JRE_HOME/lib/security/cacerts", with the placeholder resolved only when
     * the property is read.
     */
    public final static String S_CACERTS_DEF=new StringBuilder("$JRE_HOME").append(File.separator).append("lib").append(File.separator).append("security").append(File.separator).append("cacerts").toString();
    public final static String U_CACERTS_KEY="certstore.user.root";
    public final static String U_CACERTS_DEF=new StringBuilder("$USER_HOME").append(File.separator).append("security").append(File.separator).append("cacerts").toString();
    public final static String U_JSSECERTS_KEY="certstore.user.jssecacerts";
    public final static String U_JSSECERTS_DEF=new StringBuilder("$USER_HOME").append(File.separator).append("security").append(File.separator).append("jssecacerts").toString();
    public final static String S_JSSECERTS_KEY="certstore.system.jssecacerts";
    public final static String S_JSSECERTS_DEF=new StringBuilder("$JRE_HOME").append(File.separator).append("lib").append(File.separator).append("security").append(File.separator).append("jssecacerts").toString();
    public final static String U_TRUSTED_JSSE_CERTS_KEY="certstore.user.jssecerts";
    public final static String U_TRUSTED_JSSE_CERTS_DEF=new StringBuilder("$USER_HOME").append(File.separator).append("security").append(File.separator).append("trusted.jssecerts").toString();
    public final static String S_TRUSTED_JSSE_CERTS_KEY="certstore.system.jssecerts";
    /**
     * Unlike the cacerts and jssecacerts system defaults, this one and S_CLIENT_CERTS_DEF use
     * $JAVA_HOME, so when a jre subfolder exists they resolve under a different directory.
     */
    public final static String S_TRUSTED_JSSE_CERTS_DEF=new StringBuilder("$JAVA_HOME").append(File.separator).append("lib").append(File.separator).append("security").append(File.separator).append("trusted.jssecerts").toString();
    public final static String S_SESSION_TRUST_CERTS_KEY="certstore.session.file";
    public final static String S_SESSION_TRUST_CERTS_FILE=new StringBuilder("$WORK_DIR").append(File.separator).append("security").append(File.separator).append(".sessioncerts").toString();
    /**
     * The static block sets no value for this key, so getBooleanProperty on it returns false,
     * while CLIENTAUTH_AUTO_KEY defaults to true.
     */
    public final static String CERT_AUTO_ACCEPT_KEY="security.cert.autoaccept";
    public final static String CLIENTAUTH_AUTO_KEY="security.clientauth.autoaccept";
    public final static String U_CLIENT_CERTS_KEY="clientauth.user.certs";
    public final static String U_CLIENT_CERTS_DEF=new StringBuilder("$USER_HOME").append(File.separator).append("security").append(File.separator).append("trusted.clientcerts").toString();
    public final static String S_CLIENT_CERTS_KEY="clientauth.system.certs";
    public final static String S_CLIENT_CERTS_DEF=new StringBuilder("$JAVA_HOME").append(File.separator).append("lib").append(File.separator).append("security").append(File.separator).append("trusted.clientcerts").toString();   
    
    public final static String OUT_KEY="out.key";
    public final static String OUT_DEF=new StringBuilder("$WORK_DIR").append(File.separator).append("app.log").toString();

    private final static String javaVersion=System.getProperty("java.version");
    
    /**
     * Each flag requires the previous one and excludes one more prefix. Example: "1.6.0_45" sets
     * up13 through up16 true and up17 false; a version such as "11.0.2" matches none of the
     * prefixes, so every flag is true.
     */
    private final static boolean up13=!javaVersion.startsWith("1.2"); //Java1.3+
    private final static boolean up14=(up13 && !javaVersion.startsWith("1.3")); //Java1.4+
    private final static boolean up15=(up14 && !javaVersion.startsWith("1.4")); //Java1.5+
    private final static boolean up16=(up15 && !javaVersion.startsWith("1.5")); //Java1.6+
    private final static boolean up17=(up16 && !javaVersion.startsWith("1.6")); //Java1.7+
    private final static boolean up18=(up17 && !javaVersion.startsWith("1.7")); //Java1.8+
    
    public static boolean isUp18() { return up18; }
    public static boolean isUp17() { return up17; }
    public static boolean isUp16() { return up16; }
    public static boolean isUp15() { return up15; }
    public static boolean isUp14() { return up14; }
    public static boolean isUp13() { return up13; }
    
    private final static Properties properties=new Properties();
    
    private static String os;
    
    /**
     * Runs once at class load, before any getter can read the table, so every getter sees these
     * defaults.
     */
    static
    {        
        properties.setProperty(S_CACERTS_KEY, S_CACERTS_DEF);
        properties.setProperty(U_CACERTS_KEY, U_CACERTS_DEF);
        properties.setProperty(U_JSSECERTS_KEY, U_JSSECERTS_DEF);
        properties.setProperty(S_JSSECERTS_KEY, S_JSSECERTS_DEF);
        properties.setProperty(U_TRUSTED_JSSE_CERTS_KEY, U_TRUSTED_JSSE_CERTS_DEF);
        properties.setProperty(S_TRUSTED_JSSE_CERTS_KEY, S_TRUSTED_JSSE_CERTS_DEF);
        properties.setProperty(U_CLIENT_CERTS_KEY, U_CLIENT_CERTS_DEF);
        properties.setProperty(S_CLIENT_CERTS_KEY, S_CLIENT_CERTS_DEF);
        properties.setProperty(S_SESSION_TRUST_CERTS_KEY, S_SESSION_TRUST_CERTS_FILE);
        
        properties.setProperty(Config.CLIENTAUTH_AUTO_KEY, "true");
        properties.setProperty(OUT_KEY, OUT_DEF);
        
        String osName=System.getProperty("os.name");
        // Any os.name starting with "Win", such as "Windows 10", is reported as "Windows"; other
        // names are kept as given.
        if(osName.startsWith("Win"))
            os="Windows";
        else os=osName;
    }    

    public static String getSystemProperty(final String key)
    {
        // The privileged block makes the read depend on this class's own permissions rather than
        // on those of every caller on the stack.
        return AccessController.doPrivileged(
            new PrivilegedAction<String>()
            {
                @Override
                public String run()
                {
                    return System.getProperty(key); 
                }
            });
    }
    
    public static String getSystemRootKeyStoreFile()
    {
        return getStringProperty(S_CACERTS_KEY);
    }      

    public static String getUserRootKeyStoreFile()
    {
        return getStringProperty(U_CACERTS_KEY);
    }
    
    public static String getUserSSLRootKeyStoreFile()
    {
        return getStringProperty(U_JSSECERTS_KEY);
    }
    
    public static String getSystemSSLRootKeyStoreFile()
    {
        return getStringProperty(S_JSSECERTS_KEY);
    }
    
    public static String getUserTrustedCertificateFile()
    {
        return getStringProperty(U_TRUSTED_JSSE_CERTS_KEY);
    }

    /**
     * Same as getUserTrustedCertificateFile, except $USER_HOME resolves with forUclient false, so
     * it is always user.home even when uclient is set.
     */
    public static String getTrustedCertificateFileAtUserDir()
    {
        String value=properties.getProperty(U_TRUSTED_JSSE_CERTS_KEY);
        if(value!=null) return replaceVariables(value, false).trim();
        
        return null;
    }

    
    public static String getSystemTrustedKeyStoreFile()
    {
        return getStringProperty(S_TRUSTED_JSSE_CERTS_KEY);
    }
    
    public static String getSessionKeyStoreFile()
    {
        return getStringProperty(S_SESSION_TRUST_CERTS_KEY);
    }
    
    public static String getUserClientAuthCertFile()
    {
        return getStringProperty(U_CLIENT_CERTS_KEY);
    }
    
    public static String getSystemClientAuthCertFile()
    {
        return getStringProperty(S_CLIENT_CERTS_KEY);
    }
    
    /**
     * Returns null when the key has no entry; otherwise returns the value with placeholders
     * replaced and surrounding whitespace trimmed.
     */
    public static String getStringProperty(String prop)
    {
        String value=properties.getProperty(prop);
        if(value!=null) return replaceVariables(value).trim();
        
        return null;
    }
    
    public static boolean getBooleanProperty(String prop)
    {
        String v=getStringProperty(prop);
        if(v==null) return false;
        // Boolean.valueOf is true only for "true" in any case; any other text, such as "yes",
        // gives false.
        return Boolean.valueOf(v);
    }
    
    private static String substitute(String value, String replacement, String target)
    {
        // Replaces only the first occurrence of target; callers check indexOf first because a
        // missing target gives -1 here. Example: ("$JRE_HOME/lib", "/opt/jre", "$JRE_HOME") gives
        // "/opt/jre/lib".
        int index=value.indexOf(target);
        
        return value.substring(0, index)+replacement+value.substring(index+target.length());
    }
    
    protected static String replaceVariables(String value)
    {
        return replaceVariables(value, true);
    }
    
    protected static String replaceVariables(String value, boolean forUclient)
    {
        // Each placeholder is handled once, in a fixed order, so a second $JAVA_HOME in the same
        // value stays as written.
        if(value.indexOf("$JAVA_HOME")>=0)
            value=substitute(value, Config.getJavaHome(), "$JAVA_HOME");
        
        if(value.indexOf("$JRE_HOME")>=0)
            value=substitute(value, Config.getJREHome(), "$JRE_HOME");
        
        if(value.indexOf("$USER_HOME")>=0)
            value=substitute(value, Config.getUserHome(forUclient), "$USER_HOME");
        
        if(value.indexOf("$WORK_DIR")>=0)
            value=substitute(value, Config.getWorkDir(), "$WORK_DIR");
        
        return value;
    }
    
    public static String getWorkDir()
    {
        return AccessController.doPrivileged(new GetPropertyAction("user.dir"));
    }

    public static String getUserHome()
    {
        return getUserHome(true);
    }
    public static String getUserHome(boolean foruclient)
    {
        // Check for uclient first
        if(foruclient)
        {
            // Only when foruclient is true and the uclient property is "true" in any case is
            // uclient.home consulted; otherwise the result is user.home.
            String uclient=System.getProperty("uclient");
            if(Boolean.valueOf(uclient))
            {
                String s=AccessController.doPrivileged(new GetPropertyAction("uclient.home"));
                if(s!=null) return s;
                else
                {
                    // Without uclient.home, the directory two levels above the working directory
                    // is used if its name ends in "uclient", ignoring case. Example:
                    // /a/uclient/app/bin gives /a/uclient; a path with no grandparent gives null
                    // and falls through.
                    s=Config.getWorkDir();
                    File f=new File(s);
                    f=f.getParentFile();
                    s=f==null?null:f.getParent();
                    if(s!=null)
                    {
                        String lower=s.toLowerCase();
                        if(lower.endsWith("uclient"))
                            return s;
                    }               
                }
            }
        }

        return AccessController.doPrivileged(new GetPropertyAction("user.home"));
    }
    
    public static String getJavaHome()
    {
        // Read once and then cached; setJavaHome can replace the value, and setting null makes the
        // next call read java.home again.
        if(javaHome==null)
        {
            String home=System.getProperty("java.home");
            
            javaHome=home;
        }
        
        return javaHome;
    }
    
    public static String getJREHome()
    {
        if(jreHome==null)
        {
            String home=getJavaHome();            
            // A jre subfolder of the Java home is preferred; otherwise the Java home itself serves
            // as the JRE home, and either result is cached.
            File f=new File(home, "jre");
            if(f.exists())
                jreHome=f.getAbsolutePath();
            else
            {
                jreHome=home;
            }
        }
        return jreHome;
    }
    
    public static void setJavaHome(String home)
    {
        // Changes later $JAVA_HOME substitutions at once, but getJREHome keeps any value it has
        // already cached.
        javaHome=home;
    }
    
    public static String getOSName()
    {
        return os;
    }
    
}
