package org.zenledor.j106.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.sound.midi.MidiMessage;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.zenledor.j7midi.MidiOut;

/**
 * Test helpers: a Core built as J106.main builds it (in a fresh working directory), MIDI OUT
 * captured, menu items clicked, widgets pressed and modal dialogs answered from another thread.
 */
class Fixture {

	static Core start() throws Exception {
		System.setProperty("user.dir", Files.createTempDirectory("j106").toString());
		return restart();
	}

	/**
	 * A new Core in the same working directory, as a second start of the program.
	 */
	static Core restart() throws Exception {
		return onEdt(() -> new Core(false));
	}

	static void close() throws Exception {
		onEdt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
			return null;
		});
	}

	static <T> T onEdt(Callable<T> c) throws Exception {
		List<Object> result = new ArrayList<Object>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.add(c.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		@SuppressWarnings("unchecked")
		T t = (T) result.get(0);
		return t;
	}

	/**
	 * Replaces the core's MIDI OUT port by one that keeps what it is sent.
	 */
	static List<MidiMessage> captureOut(Core core) throws Exception {
		List<MidiMessage> sent = Collections.synchronizedList(new ArrayList<MidiMessage>());
		MidiOut out = new MidiOut() {
			@Override
			public String getPortName() {
				return "test";
			}

			@Override
			public void send(MidiMessage m) {
				sent.add(m);
			}
		};
		Field f = Core.class.getDeclaredField("output");
		f.setAccessible(true);
		f.set(core, out);
		return sent;
	}

	/**
	 * Clicks the menu item with this text, as a user would, in the main frame's menu bar; with
	 * later, the click is queued and the test goes on at once (for a dialog it must watch).
	 */
	static void menu(Core core, String text, boolean later) throws Exception {
		JMenuItem item = null;
		for (int i = 0; i < core.mainFrame.getJMenuBar().getMenuCount() && item == null; i++)
			item = findItem(core.mainFrame.getJMenuBar().getMenu(i), text);
		if (item == null)
			throw new AssertionError("no menu item " + text);
		JMenuItem found = item;
		if (later)
			SwingUtilities.invokeLater(() -> found.doClick(0));
		else
			onEdt(() -> {
				found.doClick(0);
				return null;
			});
	}

	static void menu(Core core, String text) throws Exception {
		menu(core, text, false);
	}

	private static JMenuItem findItem(JMenu m, String text) {
		for (Component c : m.getMenuComponents()) {
			if (c instanceof JMenu && findItem((JMenu) c, text) != null)
				return findItem((JMenu) c, text);
			if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()))
				return (JMenuItem) c;
		}
		return null;
	}

	static void awaitShowing(Window w) throws InterruptedException {
		for (int i = 0; i < 100 && !w.isShowing(); i++)
			Thread.sleep(50);
	}

	static void mouse(Component c, int id, int y, int clicks) throws Exception {
		onEdt(() -> {
			c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, 2, y, clicks, false, MouseEvent.BUTTON1));
			return null;
		});
	}

	static void key(Component c, int id, int keyCode) throws Exception {
		onEdt(() -> {
			c.dispatchEvent(new KeyEvent(c, id, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED));
			return null;
		});
	}

	/**
	 * A mouse press and release on a widget; y is where the press lands (for sliders).
	 */
	static void press(Component c, int y, int clicks) throws Exception {
		mouse(c, MouseEvent.MOUSE_PRESSED, y, clicks);
		mouse(c, MouseEvent.MOUSE_RELEASED, y, clicks);
	}

	static void press(Component c) throws Exception {
		press(c, 2, 1);
	}

	/**
	 * Answers the next modal dialogs in turn: a String clicks the button with that text, a
	 * String[] {text, button} types into the dialog's text field first, a File or File[] is
	 * chosen in a file chooser, CLOSE closes the dialog as its close box does. join() then tells
	 * how many steps found no dialog.
	 */
	static class Answers extends Thread {
		Object[] steps;
		int unanswered;

		Answers(Object... someSteps) {
			steps = someSteps;
			unanswered = steps.length;
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			try {
				for (Object step : steps) {
					long end = System.currentTimeMillis() + 10000;
					while (!onEdt(() -> answer(step)))
						if (System.currentTimeMillis() > end)
							return;
						else
							Thread.sleep(50);
					unanswered--;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		int left() throws InterruptedException {
			join(15000);
			return unanswered;
		}
	}

	static final Object CLOSE = new Object();

	private static boolean answer(Object step) {
		for (Window w : Window.getWindows()) {
			if (!(w instanceof JDialog) || !w.isShowing())
				continue;
			if (step == CLOSE) {
				w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
				return true;
			}
			if (step instanceof File || step instanceof File[]) {
				JFileChooser fc = find(w, JFileChooser.class, null);
				if (fc == null)
					continue;
				if (step instanceof File[])
					fc.setSelectedFiles((File[]) step);
				else
					fc.setSelectedFile((File) step);
				fc.approveSelection();
				return true;
			}
			String[] s = step instanceof String[] ? (String[]) step : new String[] { null, (String) step };
			AbstractButton b = find(w, AbstractButton.class, s[1]);
			if (b == null)
				continue;
			if (s[0] != null)
				find(w, JTextField.class, null).setText(s[0]);
			b.doClick(0);
			return true;
		}
		return false;
	}

	static <T> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
				return type.cast(child);
			if (child instanceof Container) {
				T t = find((Container) child, type, text);
				if (t != null)
					return t;
			}
		}
		return null;
	}
}
