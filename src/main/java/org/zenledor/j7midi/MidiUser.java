/*
 * Callback through which MidiIn passes on each incoming MIDI message.
 */
package org.zenledor.j7midi;

import javax.sound.midi.MidiMessage;

public interface MidiUser {
	
	public void receiveMidiMessage(MidiMessage message);
}
