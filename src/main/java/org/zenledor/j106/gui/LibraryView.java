/*
 * Keeps a library and two indexes, the selection and the topmost visible row, and derives the rest
 * from them. Every scroll source (slider, buttons, wheel, arrow keys) ends in scrollTo, which
 * clamps the top row to 0..lastFirstRow and moves the slider to match. Clicks and keys change the
 * selection and notify the registered listeners with PRESS events that carry the selected index.
 * After the library changes, updateContent has to run so the selection and scroll stay in range.
 */
package org.zenledor.j106.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;

import org.zenledor.j106.gui.JunoGui.ComponentId;
import org.zenledor.j106.library.ExtendedLibrary;
import org.zenledor.jcustomgui.JCustomButton;
import org.zenledor.jcustomgui.JCustomEvent;
import org.zenledor.jcustomgui.JCustomListener;
import org.zenledor.jcustomgui.JCustomPanel;
import org.zenledor.jcustomgui.JCustomSlider;

/**
 * Library list: the patch names row by row in the library's order, the selected row marked, with
 * a scroll slider and up/down buttons on the right. A click selects, a double click or Enter sends
 * k_view_edit, Delete sends k_view_erase, Up and Down move the selection.
 */
public class LibraryView extends JCustomPanel {

	/**
	 * Ids of the scroll controls; they are handled here and never reach the GUI listener.
	 */
	private enum ScrollId implements JCustomEvent.SourceId {
		k_slider,
		k_button_up,
		k_button_down
	}

	private ExtendedLibrary library;
	/**
	 * -1 means no row is selected; updateContent also falls back to -1 when the library is empty.
	 */
	private int selected = -1;
	private int firstRow = 0; // index of the topmost visible row
	private int fontSize;
	private int rowHeight;
	private int listWidth;

	private JCustomSlider slider;
	private JCustomButton buttonUp;
	private JCustomButton buttonDown;
	private ArrayList<JCustomListener> listeners = new ArrayList<JCustomListener>();
	private JunoGui.MouseWheelEventFilter wheelFilter = new JunoGui.MouseWheelEventFilter();

	/**
	 * The slider runs from SCROLL_RANGE at the top (first row shown) to 0 at the bottom (last rows
	 * shown), whatever the library's length.
	 */
	private static final int SCROLL_RANGE = 1000;

	/**
	 * @param scrollWidth width of the scroll column (slider and buttons)
	 * @param buttonHeight height of the up and down buttons
	 */
	public LibraryView(Image background, Image sliderHandle, Image buttonUpImage, Image buttonDownImage, int width,
			int height, int scrollWidth, int buttonHeight, int aFontSize) {
		super(width, height);
		setBackground(background);
		fontSize = aFontSize;
		// Three pixels of spacing per row: a font size of 12 gives 15-pixel rows, the unit used
		// for both hit testing and painting.
		rowHeight = aFontSize + 3;
		listWidth = width - scrollWidth;

		buttonUp = new JCustomButton(ScrollId.k_button_up, buttonUpImage, buttonUpImage, scrollWidth, buttonHeight);
		buttonDown = new JCustomButton(ScrollId.k_button_down, buttonDownImage, buttonDownImage, scrollWidth, buttonHeight);
		slider = new JCustomSlider(ScrollId.k_slider, sliderHandle, scrollWidth, height - 2 * buttonHeight, scrollWidth,
				buttonHeight, 0, SCROLL_RANGE, false);
		// The slider takes no keys, wheel or focus, so those events stay with the list's own
		// handlers.
		slider.setKeyEnabled(false);
		slider.setMouseWheelEnabled(false);
		slider.setValue(SCROLL_RANGE);
		slider.setFocusable(false);
		buttonUp.setFocusable(false);
		buttonDown.setFocusable(false);
		add(buttonUp, listWidth, 0);
		add(slider, listWidth, buttonHeight);
		add(buttonDown, listWidth, height - buttonHeight);

		JCustomListener scroll = new JCustomListener() {
			@Override
			public void processEvent(JCustomEvent e) {
				// Only presses scroll, so each button click moves exactly one row instead of two.
				if (e.getType() == JCustomEvent.EventType.RELEASE)
					return;
				if (e.getSourceId() == ScrollId.k_button_up)
					scrollTo(firstRow - 1);
				else if (e.getSourceId() == ScrollId.k_button_down)
					scrollTo(firstRow + 1);
				else
					scrollTo((int) Math.round((SCROLL_RANGE - e.getValue()) * (double) lastFirstRow() / SCROLL_RANGE));
			}
		};
		buttonUp.addGuiListener(scroll);
		buttonDown.addGuiListener(scroll);
		slider.addGuiListener(scroll);

		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (!isEnabled() || e.getX() >= listWidth)
					return;
				// Takes the focus so the key listener below receives Enter, Delete and the arrow
				// keys.
				requestFocusInWindow();
				// With 15-pixel rows, a click at y = 40 while row 5 is on top hits index 5 + 40 /
				// 15 = 7.
				int index = firstRow + e.getY() / rowHeight;
				if (library != null && index < library.size()) {
					setSelectedIndex(index);
					if (e.getClickCount() > 1)
						fire(ComponentId.k_view_edit);
				}
			}

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				if (isEnabled() && wheelFilter.filterMouseWheelEvent(e))
					scrollTo(firstRow + (int) Math.signum(e.getWheelRotation()));
			}
		};
		addMouseListener(mouse);
		addMouseWheelListener(mouse);
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (!isEnabled() || library == null)
					return;
				switch (e.getKeyCode()) {
				case KeyEvent.VK_ENTER:
					fire(ComponentId.k_view_edit);
					break;
				case KeyEvent.VK_DELETE:
					fire(ComponentId.k_view_erase);
					break;
				case KeyEvent.VK_UP:
					// With no selection (-1), Up selects nothing, and ensureIndexIsVisible(-1)
					// scrolls to the top through scrollTo's clamp.
					if (selected > 0)
						setSelectedIndex(selected - 1);
					ensureIndexIsVisible(selected);
					break;
				case KeyEvent.VK_DOWN:
					if (selected < library.size() - 1)
						setSelectedIndex(selected + 1);
					ensureIndexIsVisible(selected);
					break;
				}
			}
		});
	}

	public void addGuiListener(JCustomListener l) {
		listeners.add(l);
	}

	private void fire(ComponentId anId) {
		// Enter and Delete send the index even when it is -1, so listeners must handle no
		// selection.
		JCustomEvent e = new JCustomEvent(anId, JCustomEvent.EventType.PRESS, selected);
		for (JCustomListener l : listeners)
			l.processEvent(e);
	}

	public void setLibrary(ExtendedLibrary aLibrary) {
		library = aLibrary;
		updateContent();
	}

	public void setSelectedIndex(int anIndex) {
		selected = anIndex;
		repaint();
	}

	public int getSelectedIndex() {
		return selected;
	}

	private int visibleRows() {
		// At least one row, so a panel shorter than a row still scrolls one patch at a time.
		return Math.max(1, getHeight() / rowHeight);
	}

	private int lastFirstRow() {
		return library == null ? 0 : Math.max(0, library.size() - visibleRows());
	}

	private void scrollTo(int aFirstRow) {
		firstRow = Math.max(0, Math.min(lastFirstRow(), aFirstRow));
		int last = lastFirstRow();
		// When every patch fits, last is 0 and the slider rests at the top instead of dividing by
		// zero; otherwise row 5 of 20 gives 1000 - 5 * 1000 / 20 = 750.
		slider.setValue(last == 0 ? SCROLL_RANGE : SCROLL_RANGE - firstRow * SCROLL_RANGE / last);
		repaint();
	}

	/**
	 * Redraws from the library, keeping the selection and the scroll position in range.
	 */
	public void updateContent() {
		int size = library == null ? 0 : library.size();
		if (selected >= size)
			selected = size - 1;
		// Re-clamps the top row, since a shorter library can lower lastFirstRow.
		scrollTo(firstRow);
	}

	public void ensureIndexIsVisible(int anIndex) {
		if (anIndex < firstRow)
			scrollTo(anIndex);
		else if (anIndex >= firstRow + visibleRows())
			scrollTo(anIndex - visibleRows() + 1);
		else
			repaint();
	}

	/**
	 * Scales bounds, rows and the scroll controls by a factor relative to the current size.
	 */
	public void scale(double aFactor, int aFontSize) {
		scaleBounds(this, aFactor);
		fontSize = aFontSize;
		rowHeight = aFontSize + 3;
		// The list width is scaled by the factor, whereas the row height comes from the new font
		// size.
		listWidth = (int) (listWidth * aFactor);
		slider.scale(aFactor);
		buttonUp.scale(aFactor);
		buttonDown.scale(aFactor);
		// The new row height changes visibleRows, so the top row and slider are clamped again.
		scrollTo(firstRow);
	}

	@Override
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		slider.setEnabled(b);
		buttonUp.setEnabled(b);
		buttonDown.setEnabled(b);
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (library == null)
			return;
		g.setFont(new Font("Monospaced", Font.BOLD, fontSize));
		int ascent = g.getFontMetrics().getAscent();
		// Stops at whichever ends first, the visible rows or the library.
		for (int row = 0; row < visibleRows() && firstRow + row < library.size(); row++) {
			int index = firstRow + row;
			if (index == selected) {
				g.setColor(new Color(204, 0, 17));
				g.fillRect(0, row * rowHeight, listWidth, rowHeight);
				g.setColor(Color.BLACK);
			} else {
				// Unselected names are dimmed while the view is disabled; the selected row keeps
				// black text on red.
				g.setColor(isEnabled() ? new Color(204, 0, 17) : new Color(100, 0, 17));
			}
			g.drawString(library.getPatch(index).getName(), 3, row * rowHeight + ascent + 1);
		}
	}
}
