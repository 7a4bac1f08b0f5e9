package org.zenledor.jcustomgui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

import javax.swing.JPanel;

/**
 * Panel with fixed-position children, drawn over a background image and an overlay image, both
 * stretched to the panel's size.
 */
public class JCustomPanel extends JPanel {

	private Image background;
	private Image overlay;

	public JCustomPanel(int width, int height) {
		super(null);
		setSize(width, height);
	}

	public void setBackground(Image anImage) {
		background = anImage;
		repaint();
	}

	public void setOverlay(Image anImage) {
		overlay = anImage;
		repaint();
	}

	/**
	 * Places the child at x, y with its own size.
	 */
	public void add(Component c, int x, int y) {
		add(c, x, y, c.getWidth(), c.getHeight());
	}

	public void add(Component c, int x, int y, int w, int h) {
		add(c);
		c.setBounds(x, y, w, h);
	}

	/**
	 * Multiplies a component's position and size by a factor relative to its current bounds.
	 */
	public static void scaleBounds(Component c, double aFactor) {
		Rectangle r = c.getBounds();
		c.setBounds((int) (r.x * aFactor), (int) (r.y * aFactor), (int) (r.width * aFactor), (int) (r.height * aFactor));
	}

	/**
	 * The panel's current size, so that pack() follows a rescaled panel.
	 */
	@Override
	public Dimension getPreferredSize() {
		return getSize();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (background != null)
			g.drawImage(background, 0, 0, getWidth(), getHeight(), this);
		if (overlay != null)
			g.drawImage(overlay, 0, 0, getWidth(), getHeight(), this);
	}
}
