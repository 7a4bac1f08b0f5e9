/*
 * The library already holds Init; setUp adds three patches, whose attack is the length of their
 * name, so the list reads Bass, Init, Pad, Strings in rows 0 to 3. The tests click row n at y = n
 * * ROW + 4, a few pixels inside the row. They check the selection, the active patch and the
 * library order read by names(). Dialogs are answered by Fixture.Answers on its own thread, and
 * left() checks that each expected dialog really appeared.
 */
package org.zenledor.j106.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.sound.midi.MidiMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zenledor.j106.library.ExtendedPatch;

/**
 * The library list and its buttons, through LibraryView and JunoGui's listener.
 */
class LibraryTest {

	static final int ROW = 16; // row height at the start scale of 125 %

	Core core;
	JunoGui g;

	@BeforeEach
	void setUp() throws Exception {
		core = Fixture.start();
		g = core.junoGui;
		Fixture.onEdt(() -> {
			for (String name : new String[] { "Bass", "Pad", "Strings" }) {
				ExtendedPatch p = new ExtendedPatch(name);
				// Attack is 4 for Bass, 3 for Pad and 7 for Strings, which lets a test tell from
				// the sent or copied values which patch it got.
				p.setattack(name.length());
				core.addPatch(p);
			}
			g.view.updateContent();
			return null;
		});
	}

	@AfterEach
	void tearDown() throws Exception {
		Fixture.close();
	}

	private String[] names() {
		String[] n = new String[core.getLibrarySize()];
		for (int i = 0; i < n.length; i++)
			n[i] = core.getPatchAt(i).getName();
		return n;
	}

	@Test
	void selectAndActivate() throws Exception {
		// Row 2 is Pad; a single click only selects it, so Init stays active.
		Fixture.press(g.view, 2 * ROW + 4, 1);
		assertEquals(2, g.view.getSelectedIndex());
		assertEquals("Init", core.getActivePatchName());
		// Capturing starts here, so the first message recorded comes from the double click.
		List<MidiMessage> sent = Fixture.captureOut(core);
		Fixture.press(g.view, 2 * ROW + 4, 2);
		assertEquals("Pad", core.getActivePatchName());
		// The patch values follow a five-byte sysex header; value 11 is attack, 3 for Pad.
		assertEquals(3, sent.get(0).getMessage()[5 + 11]);
		Fixture.key(g.view, KeyEvent.KEY_PRESSED, KeyEvent.VK_DOWN);
		Fixture.key(g.view, KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER);
		assertEquals("Strings", core.getActivePatchName());
		Fixture.press(g.view, 4, 1);
		Fixture.press(g.button_patch_edit);
		// The edit button activates the selected row, Bass, without a double click.
		assertEquals("Bass", core.getActivePatchName());
		// a double click on the patch name selects the active patch in the list
		Fixture.press(g.view, 3 * ROW + 4, 1);
		Fixture.mouse(g.patchName, MouseEvent.MOUSE_CLICKED, 2, 2);
		assertEquals(0, g.view.getSelectedIndex());
	}

	@Test
	void newAndDuplicate() throws Exception {
		Fixture.press(g.button_patch_new);
		// Init (1) sorts just after Init, at index 2.
		assertEquals("Init (1)", core.getPatchAt(2).getName());
		Fixture.press(g.view, 4, 1);
		Fixture.press(g.button_patch_duplicate);
		assertEquals("Bass (1)", core.getPatchAt(1).getName());
		// The duplicate keeps the source's attack, 4.
		assertEquals(4, core.getPatchAt(1).getattack());
	}

	@Test
	void renameRefusesCancelEmptyAndTakenNames() throws Exception {
		Fixture.press(g.view, 1 * ROW + 4, 1); // Init, the active patch
		// There are six steps for four presses: the empty name and the taken name each bring a
		// second dialog, closed with OK, after the refused entry.
		Fixture.Answers a = new Fixture.Answers("Cancel", new String[] { "", "OK" }, "OK",
				new String[] { "Pad", "OK" }, "OK", new String[] { "Lead", "OK" });
		for (int i = 0; i < 4; i++)
			Fixture.press(g.button_patch_name);
		assertEquals(0, a.left());
		assertEquals(String.join(",", "Bass", "Lead", "Pad", "Strings"), String.join(",", names()));
		assertEquals("Lead", core.getActivePatchName());
		assertEquals("Lead", g.patchName.getText());
		// Renamed to Lead, the patch sorts to index 1, stays active and stays selected.
		assertEquals(1, g.view.getSelectedIndex());
	}

	@Test
	void eraseAsksOnlyForTheActivePatch() throws Exception {
		Fixture.press(g.view, 3 * ROW + 4, 1);
		// Strings is not the active patch, so it goes without a dialog.
		Fixture.press(g.button_patch_erase);
		assertEquals("Bass,Init,Pad", String.join(",", names()));
		assertEquals(2, g.view.getSelectedIndex()); // the last entry went: the one before is selected
		// The first Delete on the active Init is answered by closing the dialog, which keeps the
		// patch; the second is answered with OK.
		Fixture.Answers a = new Fixture.Answers(Fixture.CLOSE, "OK");
		Fixture.press(g.view, 1 * ROW + 4, 1);
		Fixture.key(g.view, KeyEvent.KEY_PRESSED, KeyEvent.VK_DELETE);
		assertEquals(3, core.getLibrarySize());
		Fixture.key(g.view, KeyEvent.KEY_PRESSED, KeyEvent.VK_DELETE);
		assertEquals(0, a.left());
		assertEquals("Bass,Pad", String.join(",", names()));
		assertTrue(g.indicator_patchsave.getValue()); // the active patch is no longer in the library
	}
}
