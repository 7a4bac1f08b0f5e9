package org.zenledor.j106.file;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JFileChooser;

import org.zenledor.j106.gui.Core;
import org.zenledor.j106.library.ExtendedLibrary;
import org.zenledor.j106.library.ExtendedPatch;

/**
 * File chooser that imports one or more .jep files (Juno Editor Presets) into a new library,
 * each patch named after its file.
 */
public class JepFileImportHandler extends JFileChooser {
	
	J106FileFilter  filterjep; // a file filter for the file chooser dialog (accepts all .jep files)
	Core core; // We need to access the main gui window

	public JepFileImportHandler(Core core) {
		super("./"); // use current directory as base directory
		
		setMultiSelectionEnabled(true); // allow importing multiple .jep files at once
		
		filterjep = new J106FileFilter();
		filterjep.addExtension("jep");
		filterjep.setDescription("Juno Editor Presets");
		setFileFilter(filterjep);
		
		this.core = core;
	}
	
	/**
	 * Shows a file chooser, and if a file or files is/are selected imports them into a library.
	 * @return The imported library or null if the user declined/something went wrong.
	 */
	public ExtendedLibrary importMultipleJepDialogue() {
		return BinarySysexFileImportHandler.importMultiple(this, core, ".jep", JepFileImportHandler::importFromJepFile);
	}
	
	/**
	 * Reads a .jep file: the 18 patch values in ExtendedPatch's byte order as decimal numbers
	 * 0..127, separated by white space or commas.
	 * @param filename The full path (including filename) to the .jep file
	 * @return On success, a Patch holding the values. null otherwise.
	 */
	static ExtendedPatch importFromJepFile(String filename) {
		String text;
		try {
			text = new String(Files.readAllBytes(Paths.get(filename)), StandardCharsets.US_ASCII);
		} catch (IOException e) {
			return null;
		}
		
		ExtendedPatch p = new ExtendedPatch();
		int index = 0;
		for (String t : text.split("[\\s,]+")) {
			if (t.isEmpty()) continue; // a separator at the start gives one empty token
			// More than 18 numbers, a value above 127 or anything but digits rejects the file.
			if (index == 18 || !t.matches("[0-9]{1,9}") || Integer.parseInt(t) > 127) return null;
			p.set(Integer.parseInt(t), index);
			index++;
		}
		return index == 18 ? p : null;
	}
}
