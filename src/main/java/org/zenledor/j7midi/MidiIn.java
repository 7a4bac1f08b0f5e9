/*
 * Lists the MIDI devices from CoreMidiDeviceProvider that can transmit, lets the caller open one
 * by name or index, and connects its transmitter to this receiver. Every incoming message is then
 * forwarded to the MidiUser. The device list is built once, in the constructor, and setPort closes
 * any previously opened device before opening the new one.
 */
package org.zenledor.j7midi;

import java.util.Vector;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;

import uk.co.xfactorylibrarians.coremidi4j.CoreMidiDeviceProvider;

public class MidiIn implements Receiver {

	/**
	 * This holds the open input device, or null when none is selected.
	 */
	MidiDevice inputDevice = null;
	private Vector<MidiDevice.Info> listOfInputDevices;
	MidiUser user;

	public MidiIn(MidiUser midiUser) {
		user = midiUser;
		listOfInputDevices = new Vector<MidiDevice.Info>();
		MidiDevice tmpDevice = null;
		MidiDevice.Info[] allDevices = CoreMidiDeviceProvider.getMidiDeviceInfo();
		// Devices attached after construction never appear in the list.
		for (int k = 0; k < allDevices.length; k++) {
			// Each device is tried on its own, so one that is unavailable leaves the rest listed.
			try {

				tmpDevice = MidiSystem.getMidiDevice(allDevices[k]);
				if (tmpDevice.getMaxTransmitters() != 0) { // keep devices with at least one transmitter
															// (-1 means unlimited)
					listOfInputDevices.add(allDevices[k]);
				}

			} catch (MidiUnavailableException e) {
				System.out.println(e.toString());
			} finally {
				if (tmpDevice != null) {
					if (tmpDevice.isOpen()) {
						tmpDevice.close();
					}

				}
			}
		}
	}

	/**
	 * This does nothing, so the input device stays open until reset or another setPort.
	 */
	public void close() {

	}

	/**
	 * The timestamp is ignored, and each message is handed to the user as it arrives.
	 */
	public void send(MidiMessage message, long time) {
		user.receiveMidiMessage(message);
	}

	/**
	 * The last exact name match wins; an unknown name gives −1, which closes the current device
	 * through reset.
	 */
	public void setPort(String name) throws MidiUnavailableException {
		String[] names = getAvailablePorts();
		int choice = -1;
		for (int k = 0; k < names.length; k++) {
			if (names[k].equals(name)) {
				choice = k;
			}
		}
		setPort(choice);
	}

	public void setPort(int choice) throws MidiUnavailableException {
		if (choice == -1) {
			reset();
		} else {
			if (inputDevice != null) {
				inputDevice.close();
			}
			// Uses the same index order as getAvailablePorts; an index out of range throws.
			inputDevice = MidiSystem.getMidiDevice(listOfInputDevices.get(choice));
			inputDevice.open();
			// This links the device to this receiver, so its messages arrive through send.
			inputDevice.getTransmitter().setReceiver(this);
		}
	}

	public void reset() {
		if (inputDevice != null) {
			inputDevice.close();
		}
		inputDevice = null;

	}

	public String[] getAvailablePorts() {
		String[] names = new String[listOfInputDevices.size()];
		for (int k = 0; k < listOfInputDevices.size(); k++) {
			names[k] = listOfInputDevices.get(k).getName();
		}
		return names;
	}
}
