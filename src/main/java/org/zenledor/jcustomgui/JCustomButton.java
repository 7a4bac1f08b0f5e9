package org.zenledor.jcustomgui;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Push button drawn with a normal and a pushed image. A mouse press sends a PRESS event, the
 * release a RELEASE event; a disabled button sends nothing and keeps its look until it is enabled
 * again or reset.
 */
public class JCustomButton extends JCustomComponent {

	private Image normal;
	private Image pushed;
	private boolean isPushed = false;

	public JCustomButton(JCustomEvent.SourceId anId, Image aNormal, Image aPushed, int width, int height) {
		id = anId;
		normal = aNormal;
		pushed = aPushed;
		setSize(width, height);
		setFocusable(true);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (!takePress())
					return;
				setPushed(true);
				fire(JCustomEvent.EventType.PRESS, 1);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (!isEnabled() || !isPushed)
					return;
				setPushed(false);
				fire(JCustomEvent.EventType.RELEASE, 0);
			}
		});
	}

	public void setPushed(boolean b) {
		isPushed = b;
		repaint();
	}

	/**
	 * Shows the normal image again, for a press whose release never arrived (a dialog took it).
	 */
	public void reset() {
		setPushed(false);
	}

	@Override
	public void setEnabled(boolean b) {
		if (b && !isEnabled())
			isPushed = false;
		super.setEnabled(b);
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		drawImage(g, isPushed ? pushed : normal, 0, 0, getWidth(), getHeight());
		drawFocus(g);
	}
}
