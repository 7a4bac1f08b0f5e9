package org.zenledor.j106.file;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.zenledor.j106.gui.Core;
import org.zenledor.j106.library.ExtendedLibrary;
import org.zenledor.j106.library.ExtendedPatch;

/**
 * File chooser for .106 library files. It remembers the current file, the one the library was
 * loaded from or saved to, which Save Library writes again.
 * A .106 file is UTF-8 text: line 1 is the library name, each further line one patch: its 18
 * sysex bytes as 36 hex digits, a tab, its uid, a tab, its creation time in ms, a tab, its name.
 */
public class FileHandler extends JFileChooser {
	
	J106FileFilter  filter106; // a file filter for the file chooser dialog (accepts all .106 files)
	Core core; // We need to access the main gui window
	
	private File currentFile = null; // null while the library has no file
	private String temporaryFilename = "New Library"; // the name shown while there is no current file

	public FileHandler(Core core) {
		super("./"); // use current directory as base directory
		
		filter106 = new J106FileFilter();
		filter106.addExtension("106");
		filter106.setDescription("Library file");
		setFileFilter(filter106);
		
		this.core = core;
	}
	
	/**
	 * Shows a file chooser and loads the selected library, which file then becomes the current one.
	 * @return The loaded library or null if the user declined/something went wrong.
	 */
	public ExtendedLibrary loadLibraryDialogue() {
		ExtendedLibrary l = loadLibraryDialogueMerge();
		if (l != null) {
			currentFile = getSelectedFile();
		}
		return l;
	}
	
	/**
	 * Shows a file chooser and loads the selected library for merging; the current file stays.
	 * @return The loaded library or null if the user declined/something went wrong.
	 */
	public ExtendedLibrary loadLibraryDialogueMerge() {
		if (showOpenDialog(core.mainFrame) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		try {
			return readLibrary(getSelectedFile());
		} catch (IOException e) {
			JOptionPane.showMessageDialog(core.mainFrame, "Failure when reading file " + getSelectedFile().getName() + ".");
			return null;
		}
	}
	
	/**
	 * Asks for a file (.106 is added when missing) and saves the library into it.
	 * @return true if the library was saved
	 */
	public boolean saveLibraryDialogue(ExtendedLibrary aLibrary) {
		if (showSaveDialog(core.mainFrame) != JFileChooser.APPROVE_OPTION) {
			return false;
		}
		File file = getSelectedFile();
		if (!file.getName().endsWith(".106")) {
			file = new File(file.getPath() + ".106");
		}
		return saveTo(file, aLibrary);
	}
	
	/**
	 * Saves the library into the current file, or asks for one if there is none.
	 * @return true if the library was saved
	 */
	public boolean saveLibrary(ExtendedLibrary aLibrary) {
		if (currentFile == null) {
			return saveLibraryDialogue(aLibrary);
		}
		return saveTo(currentFile, aLibrary);
	}
	
	private boolean saveTo(File file, ExtendedLibrary aLibrary) {
		try {
			writeLibrary(file, aLibrary);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(core.mainFrame, "Failure when writing file " + file.getName() + ".");
			return false;
		}
		currentFile = file;
		return true;
	}
	
	public String getLocalFileName() {
		return currentFile != null ? currentFile.getName() : temporaryFilename;
	}
	
	public void setTemporaryFilename(String aName) {
		temporaryFilename = aName;
	}
	
	/**
	 * Forgets the current file, as for a new library.
	 */
	public void setDefault() {
		currentFile = null;
	}
	
	/**
	 * Reads a .106 file.
	 * @throws IOException if the file cannot be read or is malformed
	 */
	static ExtendedLibrary readLibrary(File file) throws IOException {
		try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			String line = in.readLine();
			if (line == null) throw new IOException("No library name in " + file);
			ExtendedLibrary l = new ExtendedLibrary(line);
			
			while ((line = in.readLine()) != null) {
				// At most four fields, so the name keeps any tabs it holds.
				String[] fields = line.split("\t", 4);
				if (fields.length != 4 || !fields[0].matches("[0-9a-fA-F]{36}")) throw new IOException("Malformed patch line in " + file);
				byte[] sysex = new byte[18];
				for (int i = 0; i < 18; i++) {
					sysex[i] = (byte) Integer.parseInt(fields[0].substring(2 * i, 2 * i + 2), 16);
				}
				l.addPatch(new ExtendedPatch(fields[3], sysex, fields[1], Long.parseLong(fields[2])));
			}
			return l;
		} catch (NumberFormatException e) { // a creation time that is not a number
			throw new IOException(e);
		}
	}
	
	/**
	 * Writes the library as a .106 file.
	 */
	static void writeLibrary(File file, ExtendedLibrary aLibrary) throws IOException {
		try (BufferedWriter out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
			out.write(aLibrary.getName() + "\n");
			for (int i = 0; i < aLibrary.size(); i++) {
				ExtendedPatch p = aLibrary.getPatch(i);
				StringBuilder line = new StringBuilder();
				for (byte b : p.getSysex()) {
					line.append(String.format("%02x", b & 0xff));
				}
				line.append("\t" + p.getUid() + "\t" + p.getCreationTime() + "\t" + p.getName() + "\n");
				out.write(line.toString());
			}
		}
	}
}
