/*
 * Reads the launcher's user-interface texts from the Messages bundle beside this class and its
 * logo image. A key the bundle lacks is returned as the text itself.
 */
package org.pellero.launcher.resource;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Resources
{
    private final static ResourceBundle bundle=ResourceBundle.getBundle("org.pellero.launcher.resource.Messages");

    public static String getMessage(String key)
    {
        try
        {
            return bundle.getString(key);
        }
        catch(MissingResourceException e)
        {
            return key;
        }
    }

    /**
     * Fills the {0}, {1}... places of the message with the arguments.
     */
    public static String getString(String key, Object... args)
    {
        return MessageFormat.format(getMessage(key), args);
    }

    public static String getFormattedMessage(String key, Object... args)
    {
        return getString(key, args);
    }

    public static Image getLogo()
    {
        URL url=Resources.class.getResource("logo.png");
        return url==null?null:Toolkit.getDefaultToolkit().getImage(url);
    }
}
