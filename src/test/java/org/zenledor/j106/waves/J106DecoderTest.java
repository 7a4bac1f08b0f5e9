package org.zenledor.j106.waves;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zenledor.j106.library.ExtendedLibrary;
import org.zenledor.j106.library.ExtendedPatch;
import org.zenledor.j106.waves.J106Decoder.DecoderState;

class J106DecoderTest {

	// Sorted by name, as the library keeps them; Pad has chorus 2, where the encoder sets frame 7's bit 8.
	static ExtendedLibrary library() {
		ExtendedLibrary l = new ExtendedLibrary("Test");
		byte[][] values = {
				{127, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 0x51, 0x1f},
				{0, 127, 64, 33, 99, 17, 100, 1, 2, 126, 3, 4, 5, 6, 7, 8, 0x2c, 0x00},
				{5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 127, 0x14, 0x12}};
		String[] names = {"Bass", "Lead", "Pad"};
		for (int i = 0; i < 3; i++)
			l.addPatch(new ExtendedPatch(names[i], values[i]));
		return l;
	}

	// The encoder's samples for library(); information bit 'flip' (if >= 0) is sent as the other symbol.
	static short[] tape(int flip) throws Exception {
		J106Encoder e = new J106Encoder(false);
		e.setLibrary(library(), true);
		ShortBuffer in = ByteBuffer.wrap(e.getStream().readAllBytes()).asShortBuffer();
		short[] out = new short[in.limit() + 28];
		int n = 0, symbol = 0, length = 0, target = (flip < 0) ? -1 : 3600 + flip;
		for (int i = 0; i < in.limit(); i++) {
			short s = in.get(i);
			if (i > 0 && (s >= 0) != (in.get(i - 1) >= 0)) {
				if (symbol == target)
					for (int j = (length > 17) ? 7 : 28; j > 0; j--)
						out[n++] = (short)(s >= 0 ? -10000 : 10000);
				symbol++;
				length = 0;
			}
			length++;
			if (symbol != target)
				out[n++] = s;
		}
		return Arrays.copyOf(out, n);
	}

	static DecoderState decode(short[] samples) {
		J106Decoder d = new J106Decoder(null, false);
		d.pushData(samples, samples.length);
		return d.state;
	}

	@Test
	void wavFileRoundTripGivesTheBank(@TempDir File dir) throws Exception {
		J106Encoder e = new J106Encoder(false);
		e.setLibrary(library(), true);
		File f = new File(dir, "bank.wav");
		AudioSystem.write(e.getStream(), AudioFileFormat.Type.WAVE, f);
		// read back as WavFileImportHandler does, in blocks of 1024 samples
		AudioInputStream in = AudioSystem.getAudioInputStream(new AudioFormat(44100, 16, 1, true, true),
				AudioSystem.getAudioInputStream(f));
		J106Decoder d = new J106Decoder(null, false);
		d.initDecoderStates();
		byte[] bytes = new byte[2048];
		short[] samples = new short[1024];
		int n;
		while ((n = in.read(bytes)) != -1) {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
			for (int i = 0; i < n / 2; i++)
				samples[i] = dis.readShort();
			d.pushData(samples, n / 2);
		}
		in.close();
		assertEquals(DecoderState.SUCCESSFUL_DECODING, d.state);

		ExtendedLibrary got = d.getReceivedLibrary("A", "Tape", true);
		assertEquals("Tape", got.getName());
		assertEquals(64, got.size());
		for (int i = 0; i < 64; i++) {
			String name = "A" + (i / 8 + 1) + (i % 8 + 1) + " Tape";
			byte[] expected = (i < 3) ? library().getPatch(i).getSysex() : new ExtendedPatch().getSysex();
			assertArrayEquals(expected, got.getPatch(name).getSysex(), name);
		}
		assertNotNull(d.getReceivedLibrary("B", "Tape", false).getPatch("Tape B88"));
		assertNotNull(d.getReceivedLibrary("", "", true).getPatch("11"));
	}

	@Test
	void oneDamagedBitEndsInTheStateNamingTheFault() throws Exception {
		assertEquals(DecoderState.SUCCESSFUL_DECODING, decode(tape(-1)));
		assertEquals(DecoderState.FAILED_HEADER_ERROR, decode(tape(2)));
		assertEquals(DecoderState.FAILED_BYTE_FORMAT_ERROR, decode(tape(20 + 5 * 10 + 9))); // a stop bit
		assertEquals(DecoderState.FAILED_BYTE_FORMAT_ERROR, decode(tape(10260))); // the checksum frame's start bit
		assertEquals(DecoderState.FAILED_CHECKSUM_ERROR, decode(tape(20 + 1))); // a data bit
		assertEquals(DecoderState.FAILED_TAIL_ERROR, decode(tape(10272)));
	}

	@Test
	void stoppedTapeTimesOutAndFinalStatesStayUntilInit() throws Exception {
		short[] t = tape(-1);
		short[] silence = new short[44100];
		List<DecoderState> seen = new ArrayList<>();
		J106Decoder[] d = {null};
		d[0] = new J106Decoder(() -> seen.add(d[0].state), false);
		d[0].pushData(silence, silence.length);
		assertEquals(DecoderState.SYNC_TONE_NOT_FOUND, d[0].state); // no time out before the sync tone
		assertTrue(d[0].getAveragePower() < -96);
		d[0].pushData(t, 120000); // sync tone and part of the data
		assertTrue(d[0].getAveragePower() > -20);
		d[0].pushData(silence, silence.length);
		d[0].pushData(t, t.length);
		assertEquals(Arrays.asList(DecoderState.SYNC_TONE_FOUND,
				DecoderState.ATTEMPT_DECODING, DecoderState.FAILED_TIME_OUT), seen);
		d[0].initDecoderStates();
		d[0].pushData(t, t.length);
		assertEquals(DecoderState.SUCCESSFUL_DECODING, d[0].state);
	}
}
