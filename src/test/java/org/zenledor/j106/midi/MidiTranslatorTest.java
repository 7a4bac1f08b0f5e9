package org.zenledor.j106.midi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.sound.midi.SysexMessage;

import org.junit.jupiter.api.Test;
import org.zenledor.j106.library.ExtendedPatch;

class MidiTranslatorTest {

	private final MidiTranslator translator = new MidiTranslator();

	private static byte[] bytes(int... b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++) r[i] = (byte) b[i];
		return r;
	}

	@Test
	void controlMessageHasRolandLayoutAndChecksum() {
		// Cutoff at 240: address 00 00 08 02, value nibbles 0F 00, checksum (128 - 25) % 128.
		assertArrayEquals(bytes(0xF0, 0x41, 0x10, 0x00, 0x00, 0x00, 0x1D, 0x12,
				0x00, 0x00, 0x08, 0x02, 0x0F, 0x00, 0x67, 0xF7),
				translator.controlToMidiMessage(0x802, 240).getMessage());
		// Core sends -1, -1 for k_controlUndefined: every byte stays a 7-bit data byte.
		assertArrayEquals(bytes(0x7F, 0x7F, 0x7F, 0x7F, 0x0F, 0x0F, 0x66, 0xF7),
				Arrays.copyOfRange(translator.controlToMidiMessage(-1, -1).getMessage(), 8, 16));
	}

	/** Address to value, decoded from the messages. */
	private Map<Integer, Integer> sent(ExtendedPatch p) {
		Map<Integer, Integer> m = new HashMap<Integer, Integer>();
		for (SysexMessage s : translator.patchToMidiMessages(p)) {
			byte[] d = s.getMessage();
			m.put(d[8] << 24 | d[9] << 16 | d[10] << 8 | d[11], d[12] << 4 | d[13]);
		}
		return m;
	}

	@Test
	void patchGivesCoreControlChangeValues() {
		ExtendedPatch p = new ExtendedPatch(); // cutoff 127, PWM MAN, pulse on
		p.setLFOrate(64);
		p.setHPfilter(2);
		p.setENV("-");
		p.setVCA("ENV");
		p.setrange(16);
		p.setchorus(2);
		Map<Integer, Integer> m = sent(p);
		assertEquals(24, m.size());
		// Values as Core.controlChange computes them for the same control moves.
		assertEquals(129, m.get(0x600)); // 2.015748 * 64
		assertEquals(255, m.get(0x802)); // cutoff 127 remaps to 152.78, clamps to 127
		assertEquals(170, m.get(0x800)); // HPF 2 * 85
		assertEquals(0, m.get(0x806));   // ENV "-"
		assertEquals(1, m.get(0x900));   // VCA ENV
		assertEquals(0, m.get(0x706));   // PWM MAN
		assertEquals(1, m.get(0x708));   // pulse on
		assertEquals(0, m.get(0x700));   // range 16: 4 - log2(16)
		assertEquals(2, m.get(0x1000));  // chorus II

		p.setVCFcutoff(100);
		assertEquals(240, sent(p).get(0x802));
		p.setVCFcutoff(3);
		assertEquals(0, sent(p).get(0x802)); // clamps to 0
	}
}
