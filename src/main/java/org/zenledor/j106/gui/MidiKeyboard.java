package org.zenledor.j106.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.ShortMessage;
import javax.swing.JComponent;

import org.zenledor.jcustomgui.JCustomPanel;

/**
 * On-screen keyboard of two octaves and one key, played by mouse and by the computer keys
 * A W S E D F T G Y H U J K O L P (C up to D# an octave higher). Every message goes out through
 * the core on its MIDI channel.
 */
public class MidiKeyboard extends JCustomPanel {

	private static final String ABC_KEYS = "AWSEDFTGYHUJKOLP"; // index = semitone above the lowest C
	private static final int NUMBER_OF_KEYS = 25;
	private static final int WHITE_WIDTH = 28;
	private static final int WHITE_HEIGHT = 56;
	private static final int BLACK_WIDTH = 16;
	private static final int BLACK_HEIGHT = 34;
	private static final boolean[] IS_BLACK = { false, true, false, true, false, false, true, false, true, false, true, false };
	private static final int VELOCITY = 100;

	private Core core;
	private int octave;
	private boolean abcEnabled = false;
	private boolean mouseEnabled = false;
	private Key[] keys = new Key[NUMBER_OF_KEYS];
	private HashMap<Integer, Integer> heldAbcNotes = new HashMap<Integer, Integer>(); // key code -> note
	private KeyListener keyListener;

	/**
	 * One key of the keyboard; it remembers the note it started, so an octave change in between
	 * still stops the right note.
	 */
	private class Key extends JComponent {
		int semitone;
		int sounding = -1;

		Key(int aSemitone) {
			semitone = aSemitone;
			addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if (mouseEnabled)
						sounding = noteOn(semitone);
					repaint();
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					if (sounding != -1)
						noteOff(sounding);
					sounding = -1;
					repaint();
				}
			});
		}

		@Override
		protected void paintComponent(Graphics g) {
			boolean black = IS_BLACK[semitone % 12];
			boolean down = sounding != -1 || heldAbcNotes.containsValue(octave * 12 + semitone);
			g.setColor(down ? Color.GRAY : (black ? Color.BLACK : Color.WHITE));
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(Color.DARK_GRAY);
			g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		}
	}

	public MidiKeyboard(Core aCore, int anOctave) {
		super(15 * WHITE_WIDTH, WHITE_HEIGHT);
		core = aCore;
		octave = anOctave;
		int white = 0;
		for (int i = 0; i < NUMBER_OF_KEYS; i++) {
			keys[i] = new Key(i);
			if (IS_BLACK[i % 12])
				add(keys[i], white * WHITE_WIDTH - BLACK_WIDTH / 2, 0, BLACK_WIDTH, BLACK_HEIGHT);
			else
				add(keys[i], WHITE_WIDTH * white++, 0, WHITE_WIDTH, WHITE_HEIGHT);
		}
		// Black keys lie over the white ones: they go to the front of the z-order.
		for (Key k : keys)
			if (IS_BLACK[k.semitone % 12])
				setComponentZOrder(k, 0);

		keyListener = new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				int semitone = ABC_KEYS.indexOf(e.getKeyCode());
				// A held key repeats keyPressed; only the first one plays.
				if (!abcEnabled || semitone == -1 || heldAbcNotes.containsKey(e.getKeyCode()))
					return;
				heldAbcNotes.put(e.getKeyCode(), noteOn(semitone));
				keys[semitone].repaint();
			}

			@Override
			public void keyReleased(KeyEvent e) {
				Integer note = heldAbcNotes.remove(e.getKeyCode());
				if (note != null) {
					noteOff(note);
					keys[ABC_KEYS.indexOf(e.getKeyCode())].repaint();
				}
			}
		};
	}

	public KeyListener getKeyListener() {
		return keyListener;
	}

	private int noteOn(int aSemitone) {
		int note = octave * 12 + aSemitone;
		send(ShortMessage.NOTE_ON, note, VELOCITY);
		return note;
	}

	private void noteOff(int aNote) {
		send(ShortMessage.NOTE_OFF, aNote, 0);
	}

	private void send(int aCommand, int aData1, int aData2) {
		try {
			core.sendMidiMessage(new ShortMessage(aCommand, core.getMidiChannel(), aData1, aData2));
		} catch (InvalidMidiDataException e) {
			Core.debugPrint(e);
		}
	}

	public int getOctave() {
		return octave;
	}

	public void setOctave(int anOctave) {
		octave = anOctave;
	}

	// The highest key is two octaves above the lowest, and MIDI notes end at 127.
	public boolean canIncreaseOctave() {
		return (octave + 1) * 12 + NUMBER_OF_KEYS - 1 <= 127;
	}

	public boolean canDecreaseOctave() {
		return octave > 0;
	}

	public void increaseOctave() {
		if (canIncreaseOctave())
			octave++;
	}

	public void decreaseOctave() {
		if (canDecreaseOctave())
			octave--;
	}

	public void setAbcEnabled(boolean b) {
		abcEnabled = b;
	}

	public boolean isAbcEnabled() {
		return abcEnabled;
	}

	public void setMouseEnabled(boolean b) {
		mouseEnabled = b;
	}

	public boolean isMouseEnabled() {
		return mouseEnabled;
	}

	/**
	 * Panic: the All Notes Off controller (123) on the channel.
	 */
	public void allNotesOff() {
		send(ShortMessage.CONTROL_CHANGE, 123, 0);
		heldAbcNotes.clear();
		repaint();
	}

	/**
	 * @param aValue 0..127 from the slider, 63 is the centre (no bend)
	 */
	public void pitchBend(int aValue) {
		int bend = Math.max(0, Math.min(16383, 8192 + (aValue - 63) * 8192 / 63));
		send(ShortMessage.PITCH_BEND, bend & 0x7F, bend >> 7);
	}

	/**
	 * @param aValue 0..127, sent as the modulation wheel (controller 1)
	 */
	public void modulation(int aValue) {
		send(ShortMessage.CONTROL_CHANGE, 1, aValue);
	}

	/**
	 * Scales the keyboard and its keys by a factor relative to the current size.
	 */
	public void scale(double aFactor) {
		scaleBounds(this, aFactor);
		for (Key k : keys)
			scaleBounds(k, aFactor);
	}
}
