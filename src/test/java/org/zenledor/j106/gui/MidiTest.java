/*
 * Each test starts a fresh Core in an empty working directory. receive() builds what the synth
 * would send: a patch sysex from Core.patchToMidiSysex with resonance 77 and a chosen type and
 * patch number. It hands that to receiveMidiMessage as though it came from MIDI IN. The tests
 * cover the MIDI settings window, the state written by saveState and read back by a second Core in
 * the same directory, received patches, following the synth's panel, and thru routing.
 */
package org.zenledor.j106.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zenledor.j106.library.ExtendedPatch;

/**
 * The MIDI settings, exit and the saved state, and MIDI input.
 */
class MidiTest {

	Core core;
	JunoGui g;

	@BeforeEach
	void setUp() throws Exception {
		core = Fixture.start();
		g = core.junoGui;
	}

	@AfterEach
	void tearDown() throws Exception {
		Fixture.close();
	}

	/** What the synth sends: a sysex of this type on channel 0 with two bytes, then a patch. */
	private void receive(int type, int b3, int b4) throws Exception {
		ExtendedPatch p = new ExtendedPatch("x");
		p.setresonance(77);
		byte[] d = Core.patchToMidiSysex(p, 0);
		d[2] = (byte) type;
		d[4] = (byte) b3;
		if (type == 0x32)
			d = new byte[] { (byte) 0xF0, 0x41, 0x32, 0, (byte) b3, (byte) b4, (byte) 0xF7 };
		SysexMessage m = new SysexMessage(d, d.length);
		// Run on the event thread and waited for, so the asserts that follow see every widget
		// change it makes.
		Fixture.onEdt(() -> {
			core.receiveMidiMessage(m);
			return null;
		});
	}

	@Test
	void settingsWindowSetsPortsRoutingAndChannel() throws Exception {
		OptionWindow o = core.optionWindow;
		// The click is queued because opening the window may not return until it closes;
		// awaitShowing waits up to 5 seconds for it.
		Fixture.menu(core, "MIDI Settings", true);
		Fixture.awaitShowing(o);
		Fixture.onEdt(() -> {
			o.midiChannel.setSelectedItem(6);
			o.midithrurouting.doClick(0);
			return null;
		});
		// Item 6 of the list gives channel 5: the list counts from 1 and Core from 0, as item 10
		// gives 9 below.
		assertEquals(5, core.getMidiChannel());
		Fixture.onEdt(() -> {
			// Java Sound provides this port in software, so the test needs no MIDI hardware.
			o.midiout.setSelectedItem("Real Time Sequencer");
			return null;
		});
		assertEquals("Real Time Sequencer", core.getMidiOutPort());
		assertTrue(core.thruRouting);
		// While thru routing is on, the plain thru option is disabled.
		assertFalse(o.midithru.isEnabled());
		Fixture.onEdt(() -> {
			o.midiout.setSelectedIndex(0);
			o.midithrurouting.doClick(0);
			return null;
		});
		// Index 0 of the port list clears the port, so getMidiOutPort gives null.
		assertEquals(null, core.getMidiOutPort());
		assertFalse(core.thruRouting);
		// The Close button hides the window rather than leaving it up.
		assertEquals(0, new Fixture.Answers("Close").left());
		assertFalse(o.isVisible());
	}

	@Test
	void exitAsksFirstAndTheStateComesBackAtTheNextStart() throws Exception {
		File cfg = new File(System.getProperty("user.dir"), "properties.cfg");
		// After a slider edit, Exit shows a dialog; Cancel answers it and the program keeps
		// running.
		Fixture.press(g.sliderattack, 0, 1);
		Fixture.Answers a = new Fixture.Answers("Cancel");
		Fixture.menu(core, "Exit");
		assertEquals(0, a.left());

		Fixture.press(g.button_keyboard_up);
		Fixture.press(g.button_keyboard_kybd);
		Fixture.menu(core, "150%");
		Fixture.onEdt(() -> {
			core.optionWindow.midiChannel.setSelectedItem(10);
			core.optionWindow.midithrurouting.doClick(0);
			core.fileHandler.setCurrentDirectory(cfg.getParentFile());
			// The state is written to properties.cfg in the working directory that Fixture.start
			// set.
			core.saveState();
			return null;
		});
		assertTrue(cfg.exists());
		Fixture.close();
		// restart keeps user.dir, so the new Core reads the file written above.
		core = Fixture.restart();
		assertEquals(9, core.getMidiChannel());
		assertEquals(10, core.optionWindow.midiChannel.getSelectedItem());
		// One press up from the start octave 3 gives 4.
		assertEquals(4, core.midiKeyboard.getOctave());
		assertTrue(core.midiKeyboard.isAbcEnabled() && core.junoGui.indicator_kybd.getValue());
		assertTrue(core.thruRouting && core.optionWindow.midithrurouting.isSelected());
		assertEquals(1.5, core.junoGui.getScale());
		assertEquals(cfg.getParentFile(), core.fileHandler.getCurrentDirectory());
	}

	@Test
	void receivedPatchIsShownThenSavedOrIgnored() throws Exception {
		// Patch number 70 is past 64, so it is bank B; 70 - 64 = 6 gives group 6 / 8 + 1 = 1 and
		// patch 6 % 8 + 1 = 7, which is B17. In the same way 0, 1 and 2 give A11, A12 and A13.
		receive(0x30, 70, 0);
		assertEquals("B17", g.receivedPatchName.getText());
		assertTrue(g.indicator_received.getValue() && g.button_input_save.isEnabled());
		Fixture.press(g.button_input_save);
		// The patch is stored under its shown name, with the resonance it was received with.
		assertEquals(77, core.getPatchAt(core.getIndexOf(new ExtendedPatch("B17"))).getresonance());
		assertFalse(g.button_input_save.isEnabled());

		receive(0x30, 0, 0);
		Fixture.press(g.button_input_ignore);
		assertFalse(core.hasPatch("A11"));
		assertEquals("-------", g.receivedPatchName.getText());

		Fixture.press(g.button_input_dump); // dump mode: every received patch goes in
		receive(0x30, 1, 0);
		receive(0x30, 2, 0);
		assertTrue(core.hasPatch("A12") && core.hasPatch("A13"));
		// Init, B17, A12 and A13.
		assertEquals(4, core.getLibrarySize());
	}

	@Test
	void manualModeFollowsTheSynthPanel() throws Exception {
		List<MidiMessage> sent = Fixture.captureOut(core);
		// The first 0x31 message's dialog is closed without an answer; the second is answered with
		// OK.
		Fixture.Answers a = new Fixture.Answers(Fixture.CLOSE, "OK");
		receive(0x31, 0, 0); // closing the dialog stays out of external mode
		assertFalse(core.manualMode);
		receive(0x31, 0, 0);
		assertEquals(0, a.left());
		assertTrue(core.manualMode && g.indicator_manual.getValue());
		assertEquals("External", core.getActivePatchName());
		// The last message sent is the received patch, with resonance 77 at 5 + 6, that is, value
		// 6 after the five-byte header.
		assertEquals(77, sent.get(sent.size() - 1).getMessage()[5 + 6]);
		// While the synth's panel is followed, the resonance slider and the system menu are
		// disabled.
		assertFalse(g.sliderresonance.isEnabled() || core.mainFrame.menuSystem.isEnabled());

		receive(0x32, 6, 99); // the synth's resonance slider moved

		Fixture.press(g.button_input_ignore); // leaves external mode and sends the patch
		assertFalse(core.manualMode);
		// Leaving this mode sends the patch again, now with the 99 from the panel change.
		assertEquals(99, sent.get(sent.size() - 1).getMessage()[5 + 6]);
		assertTrue(g.sliderresonance.isEnabled() && core.mainFrame.menuSystem.isEnabled());
	}

	@Test
	void thruRoutingPassesShortMessagesToTheOutput() throws Exception {
		List<MidiMessage> sent = Fixture.captureOut(core);
		ShortMessage note = new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 100);
		// Called straight from the test thread. A note on reaches the output only while thru
		// routing is on, and it arrives as the same message object.
		core.receiveMidiMessage(note);
		assertTrue(sent.isEmpty());
		core.setMidiThruRouting(true);
		core.receiveMidiMessage(note);
		assertEquals(List.of(note), sent);
	}
}
