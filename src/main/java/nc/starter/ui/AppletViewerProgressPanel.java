/*
 * The panel a viewer shows while its applet loads: it paints the image at the given URL in its
 * centre, and nothing when the image cannot be read.
 */
package nc.starter.ui;

import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

public class AppletViewerProgressPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private Image image;

	public AppletViewerProgressPanel(URL url) {
		try {
			image = url == null ? null : ImageIO.read(url);
		} catch (IOException e) {
			image = null;
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (image != null) {
			int x = (getWidth() - image.getWidth(this)) / 2;
			int y = (getHeight() - image.getHeight(this)) / 2;
			g.drawImage(image, x, y, this);
		}
	}
}
