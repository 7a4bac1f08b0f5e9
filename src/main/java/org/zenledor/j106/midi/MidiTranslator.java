package org.zenledor.j106.midi;

import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.SysexMessage;

import org.zenledor.j106.library.ExtendedPatch;

/**
 * Builds the JU-06's messages: one Roland data-set sysex per parameter. The addresses and the
 * value scaling are those that Core.controlChange uses for a single control.
 */
public class MidiTranslator {

	// F0 Exclusive, 41 Roland, 10 device id, 00 00 00 1D model id, 12 data set
	private static final byte[] HEADER = {(byte)0xF0, 0x41, 0x10, 0x00, 0x00, 0x00, 0x1D, 0x12};
	
	// 256/127, as in Core.controlChange: stretches 0..127 onto 0..255.
	private static final double MULTIPLIER = 2.015748;

	/**
	 * Layout: header, four address bytes (highest first), the value as two nibbles (high
	 * first), the checksum, F7. Example: address 0x802, value 240 gives data 00 00 08 02 0F 00
	 * and checksum (128 - 25 % 128) % 128 = 0x67.
	 */
	public SysexMessage controlToMidiMessage(int address, int value){
		byte[] d = new byte[HEADER.length + 8];
		System.arraycopy(HEADER, 0, d, 0, HEADER.length);
		int[] body = {address >> 24 & 0x7F, address >> 16 & 0x7F, address >> 8 & 0x7F, address & 0x7F,
				value >> 4 & 0x0F, value & 0x0F};
		int sum = 0;
		for(int i = 0; i < body.length; i++){
			d[HEADER.length + i] = (byte) body[i];
			sum += body[i];
		}
		d[d.length - 2] = (byte) ((128 - sum % 128) % 128); // Roland checksum
		d[d.length - 1] = (byte) 0xF7; // end of Exclusive
		
		SysexMessage m = new SysexMessage();
		try{
			m.setMessage(d, d.length);
		}catch(InvalidMidiDataException e){;};
		return m;
	}
	
	/**
	 * One message for each of the patch's 24 parameters. Switches are 0 or 1 the way
	 * JunoGui.setPatch maps them (MAN, "-" and gate are 0).
	 */
	public List<SysexMessage> patchToMidiMessages(ExtendedPatch p){
		// Cutoff is remapped linearly and clamped to 0..127 before scaling.
		double cutoff = Math.max(0, Math.min(127, 1.239*p.getVCFcutoff() - 4.57));
		// Range 16, 8, 4 gives 0, 1, 2: 4 minus floor(log2(range)).
		int range = 4 - (31 - Integer.numberOfLeadingZeros(p.getrange()));
		
		int[][] controls = {
				{0x600, scale(p.getLFOrate())},
				{0x602, scale(p.getLFOdelay())},
				{0x700, range},
				{0x702, scale(p.getDCOLFO())},
				{0x704, scale(p.getDCOPWM())},
				{0x706, p.getPWM().equals("MAN") ? 0 : 1},
				{0x708, p.getpulse() ? 1 : 0},
				{0x70A, p.getsaw() ? 1 : 0},
				{0x70C, scale(p.getsublevel())},
				{0x70E, scale(p.getnoiselevel())},
				{0x800, p.getHPfilter()*85},
				{0x802, scale(cutoff)},
				{0x804, scale(p.getresonance())},
				{0x806, p.getENV().equals("-") ? 0 : 1},
				{0x808, scale(p.getVCFENV())},
				{0x80A, scale(p.getVCFLFO())},
				{0x80C, scale(p.getVCFKYBD())},
				{0x900, p.getVCA().equals("gate") ? 0 : 1},
				{0x902, scale(p.getVCAlevel())},
				{0xA00, scale(p.getattack())},
				{0xA02, scale(p.getdecay())},
				{0xA04, scale(p.getsustain())},
				{0xA06, scale(p.getrelease())},
				{0x1000, p.getchorus()}
		};
		
		List<SysexMessage> messages = new ArrayList<SysexMessage>();
		for(int[] c : controls)
			messages.add(controlToMidiMessage(c[0], c[1]));
		return messages;
	}
	
	private static int scale(double aValue){
		return (int)(MULTIPLIER*aValue);
	}
}
