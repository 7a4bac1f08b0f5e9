/*
 * Writes malformed files into a JUnit temporary directory and checks that each reader refuses
 * them. readLibrary must throw IOException, and the .syx and .jep importers must return null.
 */
package org.zenledor.j106.file;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zenledor.j106.gui.Core;
import org.zenledor.j106.library.ExtendedPatch;

/**
 * The broken .106, .syx and .jep files that the file package refuses.
 */
class FileFormatsTest {
	
	@TempDir
	Path dir;
	
	private File file(String name, String content) throws IOException {
		return Files.write(dir.resolve(name), content.getBytes(StandardCharsets.UTF_8)).toFile();
	}
	
	@Test
	void malformedLibraryFileIsRefused() throws IOException {
		// Eighteen zero bytes as 36 hex digits, the patch field of a library line; the second case
		// adds one digit to that.
		String hex = "00".repeat(18);
		String[] broken = {
				"", // no library name
				"Lib\n" + hex + "0\tuid\t1\tName", // 37 hex digits
				"Lib\n" + hex + "\tuid\t1", // no name field
				"Lib\n" + hex + "\tuid\tnever\tName" }; // time not a number
		for (String content : broken) {
			File f = file("bad.106", content);
			// The content doubles as the failure message, so a failing case shows which input got
			// through.
			assertThrows(IOException.class, () -> FileHandler.readLibrary(f), content);
		}
	}
	
	@Test
	void brokenSyxAndJepFilesAreRefused() throws IOException {
		File f = dir.resolve("Pad.syx").toFile();
		// Only the first 23 bytes of a patch's sysex reach the file.
		Files.write(f.toPath(), Arrays.copyOf(Core.patchToMidiSysex(new ExtendedPatch(), 0), 23));
		assertNull(BinarySysexFileImportHandler.importFromSysexFile(f.getPath()), "truncated");
		
		// Seventeen numbers, then each case adds a broken tail: a nineteenth field, an eighteenth
		// value of 128, or a non-number.
		String seventeen = "1 ".repeat(17);
		String[] broken = { seventeen + "1 1", seventeen + "128", seventeen + "x" };
		for (String content : broken) {
			assertNull(JepFileImportHandler.importFromJepFile(file("b.jep", content).getPath()), content);
		}
	}
}
