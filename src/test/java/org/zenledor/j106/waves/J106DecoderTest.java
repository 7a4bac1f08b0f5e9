/*
 * J106Encoder turns a three-patch library into tape samples, and J106Decoder reads them back into
 * a final DecoderState. tape() replays the encoder's samples symbol by symbol, each symbol being a
 * run of samples between two zero crossings. It replaces one chosen symbol, so that a single
 * information bit is damaged. The tests map a damaged bit to each failure state, check that encode
 * stops exactly at the end of the signal, and check the time out and the reset that undoes it.
 */
package org.zenledor.j106.waves;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.zenledor.j106.library.ExtendedLibrary;
import org.zenledor.j106.library.ExtendedPatch;
import org.zenledor.j106.waves.J106Decoder.DecoderState;

class J106DecoderTest {

	// Sorted by name, as the library keeps them; Pad has chorus 2, where the encoder sets frame 7's bit 8.
	static ExtendedLibrary library() {
		ExtendedLibrary l = new ExtendedLibrary("Test");
		// Each row holds 18 values: 16 sliders, then two switch bytes.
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
		// The 28 spare samples leave room for the replacement, which can be longer than the symbol
		// it replaces.
		short[] out = new short[in.limit() + 28];
		// Information bit k is symbol 3600 + k here; a target of -1 matches no symbol and gives
		// the tape unchanged.
		int n = 0, symbol = 0, length = 0, target = (flip < 0) ? -1 : 3600 + flip;
		for (int i = 0; i < in.limit(); i++) {
			short s = in.get(i);
			// A change of sign ends the symbol counted so far; length then holds its sample count.
			if (i > 0 && (s >= 0) != (in.get(i - 1) >= 0)) {
				if (symbol == target)
					for (int j = (length > 17) ? 7 : 28; j > 0; j--)
						out[n++] = (short)(s >= 0 ? -10000 : 10000);
				symbol++;
				length = 0;
			}
			length++;
			// The target's own samples are dropped; only the replacement above stands for it.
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
	void oneDamagedBitEndsInTheStateNamingTheFault() throws Exception {
		assertEquals(DecoderState.FAILED_HEADER_ERROR, decode(tape(2)));
		// After 20 header bits, each frame is 10 bits: start bit 0, data bits 1 to 8, stop bit 9.
		// So 20 + 5 * 10 + 9 is frame 5's stop bit.
		assertEquals(DecoderState.FAILED_BYTE_FORMAT_ERROR, decode(tape(20 + 5 * 10 + 9))); // a stop bit
		assertEquals(DecoderState.FAILED_BYTE_FORMAT_ERROR, decode(tape(10260))); // the checksum frame's start bit
		// Bit 20 + 1 is frame 0's first data bit; the frame stays well formed, so only the
		// checksum shows the fault.
		assertEquals(DecoderState.FAILED_CHECKSUM_ERROR, decode(tape(20 + 1))); // a data bit
		assertEquals(DecoderState.FAILED_TAIL_ERROR, decode(tape(10272)));
	}

	@Test
	void encodingEndsWhenTheLastSymbolEndsTheBuffer() throws Exception {
		int n = tape(-1).length;
		J106Encoder e = new J106Encoder(false);
		e.setLibrary(library(), true);
		// A buffer exactly as long as the signal must be filled completely and still end in
		// success.
		assertEquals(n, e.encode(new short[n], n));
		assertEquals(J106Encoder.EncoderState.SUCCESSFUL_ENCODING, e.state);
	}

	@Test
	void stoppedTapeTimesOutAndFinalStatesStayUntilInit() throws Exception {
		short[] t = tape(-1);
		short[] silence = new short[44100];
		List<DecoderState> seen = new ArrayList<>();
		// The one-element array lets the listener read the decoder, which does not exist yet when
		// the listener is made.
		J106Decoder[] d = {null};
		d[0] = new J106Decoder(() -> seen.add(d[0].state), false);
		d[0].pushData(silence, silence.length);
		// A full second of silence before any sync tone leaves the decoder still searching.
		assertEquals(DecoderState.SYNC_TONE_NOT_FOUND, d[0].state); // no time out before the sync tone
		d[0].pushData(t, 120000); // sync tone and part of the data
		d[0].pushData(silence, silence.length);
		d[0].pushData(t, t.length);
		assertEquals(Arrays.asList(DecoderState.SYNC_TONE_FOUND,
				DecoderState.ATTEMPT_DECODING, DecoderState.FAILED_TIME_OUT), seen);
		d[0].initDecoderStates();
		d[0].pushData(t, t.length);
		// Only initDecoderStates clears the final state, so the next full tape decodes.
		assertEquals(DecoderState.SUCCESSFUL_DECODING, d[0].state);
	}
}
