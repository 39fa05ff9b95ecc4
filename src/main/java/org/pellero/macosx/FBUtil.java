/*
 * Wraps macOS-only helpers. On a Mac the static initializer loads a bundled native library for
 * FBSwitch and finds the Application object and its setDockIconImage method by reflection; the
 * public methods then do nothing on other systems or where that setup failed.
 */
package org.pellero.macosx;

import java.awt.Image;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;

import org.pellero.util.NativeUtil;

public class FBUtil {
    static final boolean osx;
    static Class<?> appclass;
    static Object app;
    static Method setDockImageMethod;

    static {
        String osname = System.getProperty("os.name", "");
        // Any os.name starting with mac, in any case, counts; a missing property becomes an empty
        // string and does not.
        osx = (osname.toLowerCase().startsWith("mac"));
        if (osx) {
            URL url = FBUtil.class.getResource("libmacosx.dylib");
            try {
                NativeUtil.loadLibraryFromURL(url);
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                appclass = Class.forName("com.apple.eawt.Application");
                Method m = appclass.getMethod("getApplication");
                app = m.invoke(null);
                setDockImageMethod = appclass.getMethod("setDockIconImage", Image.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void setDockImage(Image image) {
        if(setDockImageMethod != null && app != null) {
            try {
                setDockImageMethod.invoke(app, image);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void toForeground() {
        if (osx)
            FBSwitch.toForground();
    }

    public static void toBackground() {
        if (osx)
            FBSwitch.toBackground();
    }
}
