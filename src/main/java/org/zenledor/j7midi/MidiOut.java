/*
 * Lists the MIDI devices from CoreMidiDeviceProvider that can receive, opens one chosen by name or
 * index, and sends messages to it. activePort tracks the name of the chosen port for getPortName.
 * The device list is built once, at construction, and its order defines the indexes used by both
 * setPort methods.
 */
package org.zenledor.j7midi;

import java.util.Vector;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;

import uk.co.xfactorylibrarians.coremidi4j.CoreMidiDeviceProvider;

public class MidiOut {

	MidiDevice outputDevice = null;
	/**
	 * This is the name of the selected port, or null when none is selected.
	 */
	String activePort = null;
	private Vector<MidiDevice.Info> listOfOutputDevices;

	public MidiOut() {
		initListOfDevices();
	}

	private void initListOfDevices() {
		listOfOutputDevices = new Vector<MidiDevice.Info>();
		MidiDevice tmpDevice = null;
		MidiDevice.Info[] allDevices = CoreMidiDeviceProvider.getMidiDeviceInfo();
		for (int k = 0; k < allDevices.length; k++) {
			// Each device is tried on its own, so one that is unavailable leaves the rest listed.
			try {

				tmpDevice = MidiSystem.getMidiDevice(allDevices[k]);
				if (tmpDevice.getMaxReceivers() != 0) { // keep devices with at least one receiver
														// (-1 means unlimited)
					listOfOutputDevices.add(allDevices[k]);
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
	 * The last exact name match wins; an unknown name gives −1, which clears the port.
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
			activePort = null;
		} else {
			// Uses the same index order as getAvailablePorts.
			activePort = getAvailablePorts()[choice];
			if (outputDevice != null) {
				outputDevice.close();
			}
			outputDevice = MidiSystem.getMidiDevice(listOfOutputDevices.get(choice));
			outputDevice.open();
		}

	}

	public String getPortName() {
		return activePort;
	}

	/**
	 * Each message gets a fresh receiver that is closed afterwards, and −1 asks for no timestamp.
	 * Errors are printed, not thrown, and messages are dropped while no port is open.
	 */
	public void send(MidiMessage message) {
		if (outputDevice != null) {
			try {
				Receiver tmpReceiver = outputDevice.getReceiver();
				tmpReceiver.send(message, -1);
				tmpReceiver.close();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (MidiUnavailableException e) {
				e.printStackTrace();
			}
		}
	}

	public void reset() {
		if (outputDevice != null) {
			outputDevice.close();
		}
		outputDevice = null;
		activePort = null;
	}

	public String[] getAvailablePorts() {
		String[] names = new String[listOfOutputDevices.size()];
		for (int k = 0; k < listOfOutputDevices.size(); k++) {
			names[k] = listOfOutputDevices.get(k).getName();
		}
		return names;
	}
}
