/*
 * Runs the File and Library menus against a live Core, with dialog replies queued in
 * Fixture.Answers and taken in order. Each test starts from the Init library plus Bass (attack 4)
 * and Pad (attack 3) and writes its files into the working directory. content() lists the library
 * as name:attack in its order, which here is always by name, and a final left() of 0 shows every
 * reply was used.
 */
package org.zenledor.j106.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zenledor.j106.library.ExtendedPatch;

/**
 * The File menu, Library > Duplicate check and the merge dialog.
 */
class FilesTest {

	Core core;
	File dir;

	@BeforeEach
	void setUp() throws Exception {
		core = Fixture.start();
		dir = new File(System.getProperty("user.dir"));
		add("Bass", 4);
		add("Pad", 3);
	}

	@AfterEach
	void tearDown() throws Exception {
		Fixture.close();
	}

	private void add(String name, int attack) throws Exception {
		Fixture.onEdt(() -> {
			ExtendedPatch p = new ExtendedPatch(name);
			p.setattack(attack);
			core.addPatch(p);
			core.junoGui.view.updateContent();
			return null;
		});
	}

	/** The library as "name:attack" entries in its order. */
	private String content() {
		List<String> s = new ArrayList<String>();
		for (int i = 0; i < core.getLibrarySize(); i++)
			s.add(core.getPatchAt(i).getName() + ":" + core.getPatchAt(i).getattack());
		return String.join(",", s);
	}

	private File file(String name, String text) throws Exception {
		File f = new File(dir, name);
		Files.writeString(f.toPath(), text);
		return f;
	}

	@Test
	void newLibraryAsksAboutUnsavedChanges() throws Exception {
		// The first run cancels the question. The second picks Save Library and then cancels the
		// file chooser, so nothing changes. The third discards the changes.
		Fixture.Answers a = new Fixture.Answers("Cancel", "Save Library", "Cancel", "Lose changes");
		Fixture.menu(core, "Create new Library");
		Fixture.menu(core, "Create new Library"); // the save is cancelled in the file chooser
		assertEquals("Bass:4,Init:0,Pad:3", content());
		Fixture.menu(core, "Create new Library");
		assertEquals(0, a.left());
		assertTrue(core.isLibraryInit());
		assertEquals("New Library", core.junoGui.libraryName.getText());
	}

	@Test
	void saveRenameSaveAgainAndLoad() throws Exception {
		File lib = new File(dir, "mine");
		// The file chooser gets mine, saved as mine.106; the rename dialog gets Synths and OK.
		Fixture.Answers a = new Fixture.Answers(lib, new String[] { "Synths", "OK" });
		Fixture.menu(core, "Save Library as...");
		assertEquals("mine.106", core.junoGui.libraryName.getText());
		Fixture.menu(core, "Rename Library");
		// The leading > appears after the rename and goes with the next save.
		assertEquals(">mine.106", core.junoGui.libraryName.getText());
		Fixture.menu(core, "Save Library"); // to the current file, no dialog
		assertEquals(0, a.left());
		assertEquals("mine.106", core.junoGui.libraryName.getText());

		// A library file holding only its name line E and no patches.
		File empty = file("empty.106", "E\n");
		// The replies are empty.106 and OK for the refused import, then mine.106 and empty.106 for
		// the two loads.
		a = new Fixture.Answers(empty, "OK", new File(dir, "mine.106"), empty);
		Fixture.onEdt(() -> {
			core.initNewLibrary();
			return null;
		});
		Fixture.menu(core, "Patches from other Library (.106)"); // refused, though the init library asks first otherwise
		Fixture.menu(core, "Load Library");
		// Loading mine.106 restores the saved name and the three patches.
		assertEquals("Synths", core.getLibraryName());
		assertEquals("Bass:4,Init:0,Pad:3", content());
		Fixture.menu(core, "Load Library");
		assertEquals(0, a.left());
		assertEquals("E", core.getLibraryName());
		assertEquals("", content());
	}

	@Test
	void mergeLibraryFileWithConflicts() throws Exception {
		ExtendedPatch bass = new ExtendedPatch("Bass");
		String hex = "";
		for (byte b : bass.getSysex())
			hex += String.format("%02x", b);
		// Bass and Lead carry a fresh patch's sysex with uids u1 and u2. On the first merge only
		// Bass clashes by name; later both clash.
		File other = file("other.106", "Other\n" + hex + "\tu1\t1\tBass\n" + hex + "\tu2\t2\tLead\n");
		Fixture.Answers a = new Fixture.Answers(other, "Discard from source", "Merge", other,
				"Automatically rename duplicates", "Merge", other, "Overwrite from source", "Merge", file("empty.106", "E\n"), "OK");
		Fixture.menu(core, "Patches from other Library (.106)");
		// Discard from source keeps the local Bass:4 and adds only Lead.
		assertEquals("Bass:4,Init:0,Lead:0,Pad:3", content());
		Fixture.menu(core, "Patches from other Library (.106)");
		// Renaming adds both clashing patches again as Bass (1) and Lead (1).
		assertEquals("Bass:4,Bass (1):0,Init:0,Lead:0,Lead (1):0,Pad:3", content());
		Fixture.menu(core, "Patches from other Library (.106)");
		// Overwrite from source replaces Bass's attack 4 with the source's 0; Bass (1) is not
		// touched.
		assertEquals("Bass:0,Bass (1):0,Init:0,Lead:0,Lead (1):0,Pad:3", content());
		Fixture.menu(core, "Patches from other Library (.106)"); // an empty import is refused
		assertEquals(0, a.left());
		assertEquals(6, core.getLibrarySize());
		// The merges leave the > prefix on the label.
		assertEquals(">New Library", core.junoGui.libraryName.getText());
	}

	@Test
	void sysexExportAndImportRoundTrip() throws Exception {
		File folder = new File(dir, "bank");
		folder.mkdir();
		File one = new File(dir, "one");
		Fixture.Answers a = new Fixture.Answers(one, folder);
		Fixture.menu(core, "Active Patch as Binary Sysex (.syx)");
		Fixture.menu(core, "Active Library as Binary Sysex files (.syx)");
		assertEquals(0, a.left());
		// Entry 1 is Init in the sorted library, and the exported active patch matches its sysex
		// byte for byte; the chosen name one gains .syx.
		assertArrayEquals(Core.patchToMidiSysex(core.getPatchAt(1), 0), Files.readAllBytes(new File(dir, "one.syx").toPath()));

		// Lose changes clears the library, then every file in the exported folder is imported.
		a = new Fixture.Answers("Lose changes", folder.listFiles(), "Yes");
		Fixture.menu(core, "Create new Library");
		Fixture.menu(core, "Binary Sysex (.syx)");
		assertEquals(0, a.left());
		// The imported library is named .syx files and gets the three patches back.
		assertEquals(".syx files", core.getLibraryName());
		assertEquals("Bass:4,Init:0,Pad:3", content());
	}

	@Test
	void jepImportAndItsFailure() throws Exception {
		File[] good = { file("Brass.jep", "1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 41 24"),
				file("Organ.jep", "0,0,0,0,0,127,0,0,0,0,127,9,0,0,0,0,42,25\n") };
		Fixture.Answers a = new Fixture.Answers(new File[] { good[0], file("Bad.jep", "1 2 3") }, "OK", good,
				"Automatically rename duplicates", "Merge");
		// Bad.jep holds only three numbers, so the whole import fails with an OK message and Brass
		// is not added either.
		Fixture.menu(core, "Juno Editor Presets (.jep)");
		assertEquals("Bass:4,Init:0,Pad:3", content());
		add("Organ", 1);
		Fixture.menu(core, "Juno Editor Presets (.jep)");
		assertEquals(0, a.left());
		// Field twelve is the attack: 12 for Brass and 9 for Organ, which becomes Organ (1)
		// because Organ exists. Commas, spaces and a trailing newline are all accepted.
		assertEquals("Bass:4,Brass:12,Init:0,Organ:1,Organ (1):9,Pad:3", content());
		// getPatchAt(1) is Brass after sorting.
		assertEquals(16, core.getPatchAt(1).getrange());
	}

	@Test
	void duplicateCheckRenamesIdenticalPatches() throws Exception {
		add("Pluck", 4);
		Fixture.press(core.junoGui.sliderattack, 0, 1); // an unsaved edit: closing the save question ends the check
		Fixture.Answers a = new Fixture.Answers(Fixture.CLOSE, "OK");
		Fixture.menu(core, "Duplicate check");
		// Nothing is renamed, and the attack edit never reached Init.
		assertEquals("Bass:4,Init:0,Pad:3,Pluck:4", content());
		Fixture.Answers no = new Fixture.Answers("No"); // a's OK then answers the renaming question
		Fixture.menu(core, "Duplicate check");
		assertEquals(0, a.left() + no.left());
		// Bass and Pluck are identical and share the prefix 0; Init and Pad get 1 and 2.
		assertEquals("0 Bass:4,0 Pluck:4,1 Init:0,2 Pad:3", content());
	}
}
