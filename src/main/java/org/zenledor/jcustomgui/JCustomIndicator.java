/*
 * Two-image light: the boolean value picks which image is drawn, and setting or toggling it
 * repaints. It carries no id and fires no events.
 */
package org.zenledor.jcustomgui;

import java.awt.Graphics;
import java.awt.Image;

/**
 * A light showing one of two images, on or off.
 */
public class JCustomIndicator extends JCustomComponent {

	private Image on;
	private Image off;
	private boolean value = false;

	public JCustomIndicator(Image anOn, Image anOff, int width, int height) {
		on = anOn;
		off = anOff;
		setSize(width, height);
	}

	public void setValue(boolean b) {
		value = b;
		repaint();
	}

	public boolean getValue() {
		return value;
	}

	public void switchValue() {
		setValue(!value);
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Drawn at half opacity while disabled, through drawImage.
		drawImage(g, value ? on : off, 0, 0, getWidth(), getHeight());
	}
}
