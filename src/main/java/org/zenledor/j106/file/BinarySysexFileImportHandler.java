package org.zenledor.j106.file;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.Function;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.zenledor.j106.gui.Core;
import org.zenledor.j106.library.ExtendedLibrary;
import org.zenledor.j106.library.ExtendedPatch;

/**
 * File chooser that imports one or more single-patch .syx files into a new library, each patch
 * named after its file.
 */
public class BinarySysexFileImportHandler extends JFileChooser {
	
	J106FileFilter  filtersyx; // a file filter for the file chooser dialog (accepts all .syx files)
	Core core; // We need to access the main gui window

	public BinarySysexFileImportHandler(Core core) {
		super("./"); // use current directory as base directory
		
		setMultiSelectionEnabled(true); // allow importing multiple .syx files at once
		
		filtersyx = new J106FileFilter();
		filtersyx.addExtension("syx");
		filtersyx.setDescription("Single Patch SysEx file");
		setFileFilter(filtersyx);
		
		this.core = core;
	}
	
	/**
	 * Shows a file chooser, and if a file or files is/are selected imports them into a library.
	 * @return The imported library or null if the user declined/something went wrong.
	 */
	public ExtendedLibrary importMultipleSysexDialogue() {
		return importMultiple(this, core, ".syx", BinarySysexFileImportHandler::importFromSysexFile);
	}
	
	/**
	 * The import loop shared with JepFileImportHandler: each file is read by the reader and named
	 * after the file less the extension.
	 */
	static ExtendedLibrary importMultiple(JFileChooser chooser, Core core, String extension, Function<String, ExtendedPatch> reader) {
        int returnVal = chooser.showOpenDialog(core.mainFrame); //Show file selection dialog
		
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File[] files = chooser.getSelectedFiles(); // get all selected files
			ExtendedPatch p = null; // This variable holds the reference to the currently imported patch file
			ExtendedLibrary l = new ExtendedLibrary(); //Create a library to collect the imported patches
			
			for (int k = 0; k <files.length; k++) {
				String tmp = files[k].getAbsolutePath(); // Get the filename of the selected file and store it in a string						
				String localname = files[k].getName();  // Stores the file name to be used in the patch object. Name is inherited from the file.
				// Names of four characters or fewer are skipped silently; they are neither
				// imported nor reported.
				if (localname.length()>4) {
					String originalName = localname;
					if(localname.substring(localname.length()-4, localname.length()).equals(extension)) { // File extension .syx (or .jep) detected
						localname = localname.substring(0,localname.length()-4); //Stripping filename extension if present
					}
					
					p = reader.apply(tmp); // Get the patch data

					if (p == null) { // couldn't read the file (no patch could be created) => return null and abort
						JOptionPane.showMessageDialog(core.mainFrame, "Failure when importing file " + originalName + ". Aborting operation.");
						// A single unreadable file discards the whole selection, including the
						// patches already collected.
						return null;
					} else {
						p.setName(localname); // change the patch name to the already calculated string
						l.addPatchClever(p); // add the patch to the library		
					}
				}
			}
			return l;
		} else {
			return null; //User aborted import by pressing the cancel button
		}
	}
	
	/**
	 * Imports the binary patch data from a .syx file
	 * @param filename The full path (including filename) to the .syx file
	 * @return On success, a Patch containing the read patch settings and data. null otherwise.
	 */
	static ExtendedPatch importFromSysexFile(String filename) {
		DataInputStream inputStream = null;
		// Byte pos: 0 = sysex initiator; 1 = Roland ID; 5-22 = patch data; 23 = sysex terminator
		int[] temp = new int[24];
		int nRead = 0;
		
		try {
			
			//Read the file into the temp array
			inputStream = new DataInputStream(new FileInputStream(filename));
			
			// At most 24 bytes are read. Extra bytes in a longer file are ignored, and a shorter
			// file leaves nRead below 24.
			for (int i = 0; i < 24; i++) {
				if (inputStream.available()>0) {
					int t = inputStream.readByte();
					// readByte gives -128..127, so adding 256 maps a value like -16 to 240 (0xF0).
					if (t < 0) { // convert signed byte value to unsigned int
						t = t + 256;
					}
					temp[i] = t;
					nRead++;
				}
			}
			
		} catch (IOException e) {
			return null;
			
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {}
		}
		
		// Files shorter than 24 bytes are rejected here.
		if (nRead != 24) return null;
		
		if (temp[0] == 240 && // verify SysEx initiator
		    temp[23] == 247 && // verify SysEx terminator
		    temp[1] == 65) { // verify Roland ID
			
			ExtendedPatch p = new ExtendedPatch();
			int index = 0;
			// Bytes 5 to 22 give 18 patch values, stored at indexes 0 to 17. Bytes 2 to 4 are not
			// checked.
			for (int k = 5; k < 23; k++) {
				// SysEx data bytes are 7-bit, so one value above 127 rejects the whole file.
				if (temp[k]>127) return null; // Illegal byte data. We are not really using the checksum anyway.
				p.set((byte)temp[k], index);
				index++;
			}
			
			return p;
		}
		return null;
	}
	
	/**
	 * Asks for a file, the patch name suggested, and writes the patch into it as a .syx file.
	 * @param patch The patch to export
	 */
	public void exportDialogue(ExtendedPatch patch) {
		setSelectedFile(new File(getCurrentDirectory(), patch.getName()));
		
		if (showSaveDialog(core.mainFrame) == JFileChooser.APPROVE_OPTION) {
			File file = getSelectedFile();
			if (!file.getName().endsWith(".syx")) {
				file = new File(file.getPath() + ".syx");
			}
			try {
				writeSysexFile(file, patch, core.getMidiChannel());
			} catch (IOException e) {
				JOptionPane.showMessageDialog(core.mainFrame, "Failure when exporting file " + file.getName() + ".");
			}
		}
	}
	
	/**
	 * Writes the patch as the 24-byte sysex message of Core.patchToMidiSysex, the layout
	 * importFromSysexFile reads.
	 */
	static void writeSysexFile(File file, ExtendedPatch patch, int midiChannel) throws IOException {
		Files.write(file.toPath(), Core.patchToMidiSysex(patch, midiChannel));
	}
}
