/*
 * Shared by the client-framework stand-ins: shows one page of plain text in an applet's content
 * pane and logs it to standard output, so a screenshot or the log tells which page was reached.
 */
package stubs;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JApplet;
import javax.swing.JLabel;

public class Page {
	public static void show(JApplet applet, String text) {
		System.out.println("page: " + text);
		Container pane = applet.getContentPane();
		pane.removeAll();
		pane.setLayout(new BorderLayout());
		pane.add(new JLabel(text, JLabel.CENTER), BorderLayout.CENTER);
		pane.validate();
		pane.repaint();
	}
}
