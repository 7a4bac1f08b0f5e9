/*
 * setUp gives the core Bass and Pad, with VCF envelope 40 and 30 and chorus 2. It writes the
 * active library to tape.wav in the working directory through the menu: the first dialog is
 * answered with OK, then the file chooser is given the name tape. The tests read that recording
 * back, from the file or pushed into the tape window's decoder. assertBankMerged then checks that
 * 64 patches came in, named by a prefix, a patch number and the bank name.
 */
package org.zenledor.j106.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zenledor.j106.library.ExtendedPatch;

/**
 * Tape .wav import and export, and the tape window.
 */
class TapeTest {

	Core core;
	File wav;

	@BeforeEach
	void setUp() throws Exception {
		core = Fixture.start();
		wav = new File(System.getProperty("user.dir"), "tape.wav");
		Fixture.onEdt(() -> {
			for (String name : new String[] { "Bass", "Pad" }) {
				ExtendedPatch p = new ExtendedPatch(name);
				// The values make Bass 40 and Pad 30, so each imported slot can be told apart.
				p.setVCFENV(name.length() * 10);
				p.setchorus(2);
				core.addPatch(p);
			}
			return null;
		});
		Fixture.Answers a = new Fixture.Answers("OK", new File(wav.getParent(), "tape"));
		// The library holds Bass, Init and Pad at this point.
		Fixture.menu(core, "Active Library as Tape Save Recording (.wav)");
		assertEquals(0, a.left());
	}

	@AfterEach
	void tearDown() throws Exception {
		Fixture.close();
	}

	private ExtendedPatch patch(String name) {
		return core.getPatchAt(core.getIndexOf(new ExtendedPatch(name)));
	}

	private void assertBankMerged(String prefix) {
		assertEquals(67, core.getLibrarySize()); // Bass, Init, Pad and the 64 of the bank
		assertEquals(40, patch(prefix + "11 tape").getVCFENV()); // Bass
		assertEquals(2, patch(prefix + "11 tape").getchorus());
		assertEquals(30, patch(prefix + "13 tape").getVCFENV()); // Pad
		assertEquals(0, patch(prefix + "14 tape").getVCFENV()); // Init fill
	}

	@Test
	void exportThenImportTheTapeRecording() throws Exception {
		Fixture.Answers a = new Fixture.Answers(wav, "OK");
		Fixture.menu(core, "Tape Save Recording (.wav)");
		assertEquals(0, a.left());
		assertBankMerged("A");

		try (RandomAccessFile f = new RandomAccessFile(wav, "rw")) { // damage the data: 200 samples without a zero crossing
			f.seek(f.length() / 2);
			for (int i = 0; i < 400; i++)
				f.write(0x7F);
		}
		a = new Fixture.Answers(wav, "OK");
		Fixture.menu(core, "Tape Save Recording (.wav)");
		assertEquals(0, a.left());
		// After the damaged file's dialog is answered with OK, the library still holds the same 67
		// patches.
		assertEquals(67, core.getLibrarySize());

		// The missing directory makes the export fail; the extra OK answers the dialog that
		// reports it.
		a = new Fixture.Answers("OK", new File(wav.getParent(), "missing/tape"), "OK"); // a failed export is told
		Fixture.menu(core, "Active Library as Tape Save Recording (.wav)");
		assertEquals(0, a.left());
	}

	@Test
	void tapeWindowRecordsAndImports() throws Exception {
		TapeWindow w = core.tapeWindow;
		Fixture.menu(core, "Tape Interface (audio input)", true);
		Fixture.awaitShowing(w);
		Fixture.press(w.recordButton); // no audio input here: the recording is pushed below
		assertTrue(w.stopButton.isEnabled());
		assertFalse(w.recordButton.isEnabled());

		// Converted to 44.1 kHz, 16-bit, mono, signed, big-endian, the format the sample loop
		// below reads.
		AudioInputStream in = AudioSystem.getAudioInputStream(new AudioFormat(44100, 16, 1, true, true),
				AudioSystem.getAudioInputStream(wav));
		byte[] b = in.readAllBytes();
		short[] samples = new short[b.length / 2];
		for (int i = 0; i < samples.length; i++)
			samples[i] = (short) ((b[2 * i] << 8) | (b[2 * i + 1] & 0xFF));
		w.decoder.pushData(samples, samples.length);
		assertTrue(w.statusMeter.get(2).getValue()); // READY
		assertTrue(w.playButton.isEnabled());
		assertTrue(w.recordButton.isEnabled());
		Fixture.press(w.recordButton); // a new recording clears the last one: nothing to play or import
		assertFalse(w.playButton.isEnabled() || w.saveButton.isEnabled());
		// The recording is pushed again so that there is something to import.
		w.decoder.pushData(samples, samples.length);

		Fixture.onEdt(() -> {
			// The bank name is the suffix of every imported patch name, giving names such as
			// CHANGE11 tape.
			w.bankName.setText("tape");
			return null;
		});
		Fixture.press(w.saveButton);
		// Importing closes the window.
		assertFalse(w.isVisible());
		assertBankMerged("CHANGE");
	}
}
