package org.zenledor.j106.file;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.zenledor.j106.gui.Core;
import org.zenledor.j106.library.ExtendedLibrary;
import org.zenledor.j106.library.ExtendedPatch;

/**
 * Folder chooser that exports every patch of a library as its own .syx file, named after the
 * patch, so the .syx import reads the folder back with the same names.
 */
public class LibrarySysexFileExportHandler extends JFileChooser {
	
	Core core; // We need to access the main gui window

	public LibrarySysexFileExportHandler(Core core) {
		super("./"); // use current directory as base directory
		
		setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		
		this.core = core;
	}
	
	/**
	 * Asks for a folder and writes the patches into it. The first file that cannot be written
	 * is reported and ends the export.
	 * @param aLibrary - The library to export
	 */
	public void exportDialogue(ExtendedLibrary aLibrary) {
		if (showSaveDialog(core.mainFrame) == JFileChooser.APPROVE_OPTION) {
			File folder = getSelectedFile();
			for (int i = 0; i < aLibrary.size(); i++) {
				ExtendedPatch p = aLibrary.getPatch(i);
				File file = new File(folder, p.getName() + ".syx");
				try {
					BinarySysexFileImportHandler.writeSysexFile(file, p, core.getMidiChannel());
				} catch (IOException e) {
					JOptionPane.showMessageDialog(core.mainFrame, "Failure when exporting file " + file.getName() + " to " + folder + ". Aborting operation.");
					return;
				}
			}
		}
	}
}
