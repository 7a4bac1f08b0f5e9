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
import org.zenledor.j106.library.ExtendedLibrary;
import org.zenledor.j106.library.ExtendedPatch;

/**
 * The file formats of the file package: .106 libraries, single-patch .syx and .jep files.
 */
class FileFormatsTest {
	
	@TempDir
	Path dir;
	
	private static byte[] values(int start) {
		byte[] b = new byte[18];
		for (int i = 0; i < 18; i++) {
			b[i] = (byte) ((start + 7 * i) % 128);
		}
		return b;
	}
	
	private File file(String name, String content) throws IOException {
		return Files.write(dir.resolve(name), content.getBytes(StandardCharsets.UTF_8)).toFile();
	}
	
	@Test
	void libraryFileKeepsNameValuesOrderUidAndTime() throws IOException {
		ExtendedLibrary l = new ExtendedLibrary("Bänk ü");
		l.addPatch(new ExtendedPatch("Zither\tlead ü", values(120), "uid-z", 42L));
		l.addPatch(new ExtendedPatch("Brass", values(3), "uid-b", 1700000000123L));
		l.addPatch(new ExtendedPatch());
		File f = dir.resolve("lib.106").toFile();
		
		FileHandler.writeLibrary(f, l);
		ExtendedLibrary r = FileHandler.readLibrary(f);
		
		assertEquals("Bänk ü", r.getName());
		assertEquals(3, r.size());
		for (int i = 0; i < 3; i++) {
			ExtendedPatch a = l.getPatch(i), b = r.getPatch(i);
			assertEquals(a.getName(), b.getName());
			assertArrayEquals(a.getSysex(), b.getSysex());
			assertEquals(a.getUid(), b.getUid());
			assertEquals(a.getCreationTime(), b.getCreationTime());
		}
	}
	
	@Test
	void malformedLibraryFileIsRefused() throws IOException {
		String hex = "00".repeat(18);
		String[] broken = {
				"", // no library name
				"Lib\n" + hex + "0\tuid\t1\tName", // 37 hex digits
				"Lib\n" + hex.replaceFirst("00", "+1") + "\tuid\t1\tName", // not hex digits
				"Lib\n" + hex + "\tuid\t1", // no name field
				"Lib\n" + hex + "\tuid\tnever\tName" }; // time not a number
		for (String content : broken) {
			File f = file("bad.106", content);
			assertThrows(IOException.class, () -> FileHandler.readLibrary(f), content);
		}
	}
	
	@Test
	void syxFileIsReadBackAndBrokenOnesAreRefused() throws IOException {
		ExtendedPatch p = new ExtendedPatch("Pad", values(5));
		p.setVCFcutoff(127);
		File f = dir.resolve("Pad.syx").toFile();
		
		BinarySysexFileImportHandler.writeSysexFile(f, p, 4);
		byte[] written = Files.readAllBytes(f.toPath());
		assertEquals(24, written.length);
		assertEquals(4, written[3]);
		assertArrayEquals(p.getSysex(), BinarySysexFileImportHandler.importFromSysexFile(f.getPath()).getSysex());
		
		Files.write(f.toPath(), Arrays.copyOf(written, 23));
		assertNull(BinarySysexFileImportHandler.importFromSysexFile(f.getPath()), "truncated");
	}
	
	@Test
	void jepFileGivesTheEighteenValuesAndBrokenOnesAreRefused() throws IOException {
		String ok = " 0, 7 14,21\n28,35 42 49 56 63 70 77 84 91 98 105\t112,\r\n127\n";
		byte[] expected = values(0);
		expected[17] = 127;
		assertArrayEquals(expected, JepFileImportHandler.importFromJepFile(file("a.jep", ok).getPath()).getSysex());
		
		String seventeen = "1 ".repeat(17);
		String[] broken = { seventeen, seventeen + "1 1", seventeen + "128", seventeen + "x", seventeen + "-1", seventeen + "1.5" };
		for (String content : broken) {
			assertNull(JepFileImportHandler.importFromJepFile(file("b.jep", content).getPath()), content);
		}
	}
}
