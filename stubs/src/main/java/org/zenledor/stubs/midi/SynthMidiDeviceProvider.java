/*
 * Stand-in for the synthesizer on MIDI, used only by the README's stand-in start command.
 * Offers the one stand-in device to javax.sound.midi.MidiSystem.
 */
package org.zenledor.stubs.midi;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.spi.MidiDeviceProvider;

public class SynthMidiDeviceProvider extends MidiDeviceProvider {

	@Override
	public MidiDevice.Info[] getDeviceInfo() {
		return new MidiDevice.Info[] { SynthMidiDevice.INFO };
	}

	/**
	 * A fresh device for each call, so the in, out and thru ports can open and close it apart.
	 */
	@Override
	public MidiDevice getDevice(MidiDevice.Info info) {
		if (info != SynthMidiDevice.INFO)
			throw new IllegalArgumentException("Not a device of this provider: " + info);
		return new SynthMidiDevice();
	}
}
