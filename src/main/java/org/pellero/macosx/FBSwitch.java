/*
 * Declares native calls that move the application to background or foreground.
 */
package org.pellero.macosx;

public class FBSwitch {
    public static native void toBackground();
    public static native void toForground();
}
