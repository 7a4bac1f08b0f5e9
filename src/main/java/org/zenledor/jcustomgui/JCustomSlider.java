package org.zenledor.jcustomgui;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * Vertical slider: min at the bottom, max at the top. setValue sends nothing; a click, a drag, the
 * mouse wheel or the up/down keys send a CHANGE event with the new value. A stepped slider snaps
 * to the nearest step, an elastic one springs back to its rest value on release.
 */
public class JCustomSlider extends JCustomComponent {

	private Image handle;
	private int handleWidth;
	private int handleHeight;
	private int min;
	private int max;
	private boolean stepped;
	private int value;
	private boolean elastic = false;
	private int restValue;
	private boolean keyEnabled = true;
	private boolean mouseWheelEnabled = true;
	private int grabOffset = 0; // where a drag took the handle, from the handle's centre

	public JCustomSlider(JCustomEvent.SourceId anId, Image aHandle, int width, int height, int aHandleWidth,
			int aHandleHeight, int aMin, int aMax, boolean isStepped) {
		id = anId;
		handle = aHandle;
		handleWidth = aHandleWidth;
		handleHeight = aHandleHeight;
		min = aMin;
		max = aMax;
		stepped = isStepped;
		value = aMin;
		setSize(width, height);
		setFocusable(true);
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (!takePress())
					return;
				// A press on the handle takes it where it is; elsewhere the handle jumps there.
				int centre = handleY() + scaledHandleHeight() / 2;
				grabOffset = Math.abs(e.getY() - centre) <= scaledHandleHeight() / 2 ? e.getY() - centre : 0;
				change(valueAt(e.getY() - grabOffset));
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (isEnabled())
					change(valueAt(e.getY() - grabOffset));
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (isEnabled() && elastic) {
					setValue(restValue);
					fire(JCustomEvent.EventType.CHANGE, value);
				}
			}

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				if (isEnabled() && mouseWheelEnabled)
					change(value - (int) Math.signum(e.getWheelRotation()));
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		addMouseWheelListener(mouse);
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (!isEnabled() || !keyEnabled)
					return;
				if (e.getKeyCode() == KeyEvent.VK_UP)
					change(value + 1);
				if (e.getKeyCode() == KeyEvent.VK_DOWN)
					change(value - 1);
			}
		});
	}

	/**
	 * The value under a y position, taken at the handle's centre; a stepped slider rounds to the
	 * nearest step, the others take the step the position lies in.
	 */
	private int valueAt(int y) {
		double travel = getHeight() - scaledHandleHeight();
		double fraction = (getHeight() - scaledHandleHeight() / 2.0 - y) / travel;
		double v = min + fraction * (max - min);
		return (int) (stepped ? Math.round(v) : Math.floor(v));
	}

	private void change(int aValue) {
		aValue = Math.max(min, Math.min(max, aValue));
		if (aValue != value) {
			setValue(aValue);
			fire(JCustomEvent.EventType.CHANGE, value);
		}
	}

	public void setValue(int aValue) {
		value = aValue;
		repaint();
	}

	public void setElastic(boolean b, int aRestValue) {
		elastic = b;
		restValue = aRestValue;
	}

	public void setKeyEnabled(boolean b) {
		keyEnabled = b;
	}

	public void setMouseWheelEnabled(boolean b) {
		mouseWheelEnabled = b;
	}

	private int scaledHandleHeight() {
		return handleHeight * getWidth() / handleWidth;
	}

	private int handleY() {
		int clamped = Math.max(min, Math.min(max, value));
		return (int) Math.round((getHeight() - scaledHandleHeight()) * (double) (max - clamped) / (max - min));
	}

	@Override
	protected void paintComponent(Graphics g) {
		drawImage(g, handle, 0, handleY(), getWidth(), scaledHandleHeight());
		drawFocus(g);
	}
}
