/*
 * Each test starts a fresh Core through Fixture, swaps its MIDI OUT for a list that records every
 * message, and sets channel 5. The tests then press the keyboard's buttons and keys through the
 * Swing event thread. taken() turns the recorded short messages into strings and empties the list,
 * so each assertion sees only what was sent since the one before it.
 */
package org.zenledor.j106.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The on-screen keyboard, its buttons and the pitch and modulation sliders.
 */
class KeyboardTest {

	Core core;
	JunoGui g;
	List<MidiMessage> sent;

	@BeforeEach
	void setUp() throws Exception {
		core = Fixture.start();
		g = core.junoGui;
		sent = Fixture.captureOut(core);
		// taken() asserts channel 5 on every message, so this value has to reach the sent messages
		// unchanged.
		core.setMidiChannel(5);
	}

	@AfterEach
	void tearDown() throws Exception {
		Fixture.close();
	}

	/**
	 * The short messages sent since the last call, as "command data1 data2", all checked to be on
	 * channel 5.
	 */
	private List<String> taken() {
		List<String> result = new ArrayList<String>();
		for (MidiMessage m : sent) {
			// The cast fails the test if anything other than a short message was sent, such as a
			// patch sysex.
			ShortMessage s = (ShortMessage) m;
			assertEquals(5, s.getChannel());
			result.add(s.getCommand() + " " + s.getData1() + " " + s.getData2());
		}
		sent.clear();
		return result;
	}

	@Test
	void mouseAndComputerKeysPlayNotesOnlyWhenEnabled() throws Exception {
		// A point 2 pixels in from the bottom-left corner lands on the leftmost key, which the
		// assertion below expects to play note 36.
		Component lowC = core.midiKeyboard.getComponentAt(2, core.midiKeyboard.getHeight() - 2);
		Fixture.press(lowC);
		Fixture.key(g.view, KeyEvent.KEY_PRESSED, KeyEvent.VK_A);
		// Nothing is sent yet, because mouse play and computer-key play both start switched off;
		// each of the two buttons below turns one of them on.
		assertEquals(List.of(), taken());

		Fixture.press(g.button_keyboard_mouse);
		Fixture.press(g.button_keyboard_kybd);
		Fixture.press(lowC);
		// 144 is note on with velocity 100 and 128 is note off; the release sends 0.
		assertEquals(List.of("144 36 100", "128 36 0"), taken());
		Fixture.key(g.view, KeyEvent.KEY_PRESSED, KeyEvent.VK_W);
		// Only one note on and one note off for 37 are expected. So a repeated press of a held key
		// sends nothing, whichever component gets it, and the release is still heard when it
		// arrives at the main frame.
		Fixture.key(g.sliderattack, KeyEvent.KEY_PRESSED, KeyEvent.VK_W); // auto-repeat
		Fixture.key(core.mainFrame, KeyEvent.KEY_RELEASED, KeyEvent.VK_W);
		assertEquals(List.of("144 37 100", "128 37 0"), taken());
	}

	@Test
	void octaveButtonsShiftTheNotesAndStopAtTheEnds() throws Exception {
		Fixture.press(g.button_keyboard_kybd);
		Fixture.press(g.button_keyboard_up);
		Fixture.key(g.view, KeyEvent.KEY_PRESSED, KeyEvent.VK_A);
		// The release must still end note 48, not the note the new octave would give A.
		Fixture.press(g.button_keyboard_up); // a held note still ends where it started
		Fixture.key(g.view, KeyEvent.KEY_RELEASED, KeyEvent.VK_A);
		assertEquals(List.of("144 48 100", "128 48 0"), taken());
		for (int i = 0; i < 10; i++)
			Fixture.press(g.button_keyboard_up);
		// Ten more presses stop at octave 8, where the up button is disabled; ten down presses
		// stop at 0 in the same way.
		assertEquals(8, core.midiKeyboard.getOctave());
		assertFalse(g.button_keyboard_up.isEnabled());
		for (int i = 0; i < 10; i++)
			Fixture.press(g.button_keyboard_down);
		assertEquals(0, core.midiKeyboard.getOctave());
		assertFalse(g.button_keyboard_down.isEnabled());
	}

	@Test
	void panicPitchBendAndModulation() throws Exception {
		Fixture.press(g.button_keyboard_panic);
		// Control change 123, All Notes Off, is sent on the panic button.
		assertEquals(List.of("176 123 0"), taken());
		Fixture.press(g.sliderPitch, 0, 1); // top, then back to the centre on release
		// Pitch bend carries LSB then MSB, so 127 127 is the maximum, 16383, and 0 64 is the
		// centre, 8192.
		assertEquals(List.of("224 127 127", "224 0 64"), taken());
		Fixture.press(g.sliderMod, 0, 1);
		// Control change 1 is the modulation wheel: 127 while pressed at the top, then 0 on
		// release.
		assertEquals(List.of("176 1 127", "176 1 0"), taken());
	}
}
