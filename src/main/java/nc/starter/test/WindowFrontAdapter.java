/*
 * Window listener that brings its window back to the front each time it loses activation.
 */
package nc.starter.test;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowFrontAdapter extends WindowAdapter{
	final Window window;
	WindowFrontAdapter(Window window){
		this.window = window;
	}
	public void windowDeactivated(WindowEvent e){
		window.toFront();
	}
}
