/*
 * Drives the editor through Fixture and checks the MIDI it sends, the patch-save state, the View
 * and Help menus and keyboard focus. Each test starts a fresh Core and records outgoing messages
 * in sent, so lastSent reads the newest. The messages checked here are 24-byte patch sysex whose
 * data byte k sits at index 5 + k: 0 is LFO rate, 6 resonance, 11 attack, and 16 and 17 hold
 * switch bits.
 */
package org.zenledor.j106.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.sound.midi.MidiMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The editor panel, its keyboard focus, and the View and Help menus.
 */
class EditorTest {

	Core core;
	List<MidiMessage> sent;

	@BeforeEach
	void setUp() throws Exception {
		core = Fixture.start();
		sent = Fixture.captureOut(core);
	}

	@AfterEach
	void tearDown() throws Exception {
		Fixture.close();
	}

	private byte[] lastSent() {
		return sent.get(sent.size() - 1).getMessage();
	}

	@Test
	void controlsEditTheActivePatchAndSendItAsSysex() throws Exception {
		Fixture.press(core.junoGui.sliderresonance, 0, 1); // top of the slider: 127
		byte[] m = lastSent();
		assertEquals(24, m.length);
		assertArrayEquals(new byte[] { (byte) 0xF0, 0x41, 0x30, 0, 0 }, java.util.Arrays.copyOf(m, 5));
		assertEquals(127, m[5 + 6]);
		Fixture.press(core.junoGui.button_range_16);
		assertEquals(8, core.getPatchAt(0).getrange()); // the library entry is untouched
		// Range 16 is coded as 1 in the low three bits of data byte 16.
		assertEquals(1, lastSent()[5 + 16] & 0x7);
		Fixture.press(core.junoGui.switchVcaMode, 0, 1); // up: ENV
		// ENV mode clears bit 0x4 of data byte 17.
		assertEquals(0, lastSent()[5 + 17] & 0x4);
		// Counting messages shows whether the next press sent anything.
		int before = sent.size();
		Fixture.press(core.junoGui.switchVcaMode, 8, 1); // a press on the handle leaves it where it is
		assertEquals(before, sent.size());
	}

	@Test
	void undoCompareSaveAndRandomize() throws Exception {
		JunoGui g = core.junoGui;
		assertFalse(g.indicator_patchsave.getValue());
		// Raising attack to 127 marks the patch unsaved and enables undo; undo then sends attack 0
		// again and clears the mark.
		Fixture.press(g.sliderattack, 0, 1);
		assertTrue(g.indicator_patchsave.getValue());
		assertTrue(g.button_patch_undo.isEnabled());
		Fixture.press(g.button_patch_undo);
		assertEquals(0, lastSent()[5 + 11]);
		assertFalse(g.indicator_patchsave.getValue());

		Fixture.press(g.sliderattack, 0, 1);
		// Holding compare plays the stored patch (attack 0) and disables the slider; releasing it
		// restores the edit at 127.
		Fixture.mouse(g.button_patch_compare, MouseEvent.MOUSE_PRESSED, 2, 1);
		assertEquals(0, lastSent()[5 + 11]);
		assertFalse(g.sliderattack.isEnabled());
		Fixture.mouse(g.button_patch_compare, MouseEvent.MOUSE_RELEASED, 2, 1);
		assertEquals(127, lastSent()[5 + 11]);
		assertTrue(g.sliderattack.isEnabled());

		// Saving writes the edit into library entry 0; the later key edit changes only the active
		// patch.
		Fixture.press(g.button_patch_save);
		assertEquals(127, core.getPatchAt(0).getattack());
		assertFalse(g.indicator_patchsave.getValue());
		Fixture.key(g.sliderattack, KeyEvent.KEY_PRESSED, KeyEvent.VK_DOWN); // not saved
		assertEquals(127, core.getPatchAt(0).getattack());

		// Random sends a single new patch that differs from the saved one.
		int before = sent.size();
		byte[] saved = lastSent();
		Fixture.press(g.button_patch_random);
		assertEquals(before + 1, sent.size()); // the release does not randomize again
		assertFalse(java.util.Arrays.equals(saved, lastSent()));
		// A random edit right after a save still marks the patch unsaved.
		Fixture.press(g.button_patch_save);
		Fixture.press(g.button_patch_random); // within a second of the save
		assertTrue(g.indicator_patchsave.getValue());
	}

	@Test
	void viewMenuRescalesTheWindow() throws Exception {
		Fixture.menu(core, "100%");
		assertEquals(728, core.junoGui.getWidth());
		assertEquals(728, core.mainFrame.getContentPane().getWidth());
		// 150% of the 728-pixel width gives 1092.
		Fixture.menu(core, "150%");
		assertEquals(1092, core.mainFrame.getContentPane().getWidth());
	}

	@Test
	void helpMenu() throws Exception {
		// Answers queues dialog replies in order; left() counts the unused ones, so 0 shows each
		// dialog appeared.
		Fixture.Answers no = new Fixture.Answers("No");
		Fixture.menu(core, "Visit Web page");
		assertEquals(0, no.left());

		Fixture.menu(core, "About", true);
		Fixture.awaitShowing(core.aboutWindow);
		assertTrue(core.aboutWindow.isShowing());
		java.awt.Component panel = core.aboutWindow.getContentPane().getComponent(0);
		// A click on the about panel hides the window.
		Fixture.mouse(panel, MouseEvent.MOUSE_CLICKED, 2, 1);
		assertFalse(core.aboutWindow.isVisible());
	}

	@Test
	void focusMovesBetweenControlsAndArrowsMoveASlider() throws Exception {
		// The right arrow moves focus forward; the order wraps from button_chorus_II to view,
		// which is followed by sliderLfoRate.
		assertTrue(core.mainFrame.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS)
				.contains(java.awt.AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_RIGHT, 0)));
		FocusTracer f = (FocusTracer) core.mainFrame.getFocusTraversalPolicy();
		assertEquals(core.junoGui.sliderLfoRate, f.getComponentAfter(core.mainFrame, core.junoGui.view));
		assertEquals(core.junoGui.view, f.getComponentAfter(core.mainFrame, core.junoGui.button_chorus_II));
		// Up raises LFO rate by one, to 1, sent as data byte 0.
		Fixture.key(core.junoGui.sliderLfoRate, KeyEvent.KEY_PRESSED, KeyEvent.VK_UP);
		assertEquals(1, lastSent()[5]);
	}
}
