/*
 * Sends a note on and a note off to the Real Time Sequencer, then checks that the device holds no
 * open receivers; reset releases the port afterwards.
 */
package org.zenledor.j7midi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.sound.midi.ShortMessage;

import org.junit.jupiter.api.Test;

/**
 * Every edit is sent on the chosen MIDI OUT port.
 */
class MidiOutTest {

	@Test
	void sendingLeavesNoReceiverOpen() throws Exception {
		MidiOut out = new MidiOut();
		out.setPort("Real Time Sequencer");
		out.send(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 100));
		out.send(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0));
		assertEquals(0, out.outputDevice.getReceivers().size());
		out.reset();
	}
}
