/*
 * Stand-in for the JDK's Windows-only frame embedded in a native window, which JDK 17 on Linux
 * lacks: a plain frame that keeps the handle it was given.
 */
package sun.awt.windows;

import java.awt.Frame;

public class WEmbeddedFrame extends Frame {
	private static final long serialVersionUID = 1L;

	public WEmbeddedFrame(long hwnd) {
		setTitle("hWnd " + hwnd);
	}
}
