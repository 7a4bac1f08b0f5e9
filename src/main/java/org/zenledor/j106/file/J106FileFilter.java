package org.zenledor.j106.file;

import java.io.File;
import java.util.ArrayList;

import javax.swing.filechooser.FileFilter;

/**
 * File filter for the file choosers: accepts directories and files with one of the added
 * extensions, whatever their case.
 */
public class J106FileFilter extends FileFilter {
	
	private ArrayList<String> extensions = new ArrayList<String>(); // lower case, without the dot
	private String description = "";

	public void addExtension(String extension) {
		extensions.add(extension.toLowerCase());
	}
	
	public void setDescription(String aDescription) {
		description = aDescription;
	}
	
	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) return true;
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		return dot != -1 && extensions.contains(name.substring(dot + 1).toLowerCase());
	}

	@Override
	public String getDescription() {
		return description;
	}
}
