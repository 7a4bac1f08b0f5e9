package org.zenledor.jcustomgui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * Common base of the image widgets: listeners, scaling of the bounds, and drawing an image over
 * the whole component (faded while disabled, framed while it has the keyboard focus).
 */
abstract class JCustomComponent extends JComponent {

	private ArrayList<JCustomListener> listeners = new ArrayList<JCustomListener>();
	JCustomEvent.SourceId id;

	JCustomComponent() {
		// The focus frame comes and goes with the focus.
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				repaint();
			}

			@Override
			public void focusLost(FocusEvent e) {
				repaint();
			}
		});
	}

	public void addGuiListener(JCustomListener l) {
		listeners.add(l);
	}

	void fire(JCustomEvent.EventType aType, int aValue) {
		JCustomEvent e = new JCustomEvent(id, aType, aValue);
		for (JCustomListener l : new ArrayList<JCustomListener>(listeners))
			l.processEvent(e);
	}

	/**
	 * Multiplies position and size by a factor relative to the current size.
	 */
	public void scale(double aFactor) {
		JCustomPanel.scaleBounds(this, aFactor);
	}

	/**
	 * Whether a mouse press is taken: only while enabled, and then the widget takes the focus.
	 */
	boolean takePress() {
		if (isEnabled() && isFocusable())
			requestFocusInWindow();
		return isEnabled();
	}

	void drawImage(Graphics g, Image img, int x, int y, int w, int h) {
		Graphics2D g2 = (Graphics2D) g.create();
		if (!isEnabled())
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		if (img != null)
			g2.drawImage(img, x, y, w, h, this);
		g2.dispose();
	}

	void drawFocus(Graphics g) {
		if (isFocusOwner()) {
			g.setColor(Color.WHITE);
			g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		}
	}
}
