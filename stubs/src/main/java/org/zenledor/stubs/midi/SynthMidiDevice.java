/*
 * Stand-in for the synthesizer on MIDI, used only by the README's stand-in start command.
 * Both a MIDI in and a MIDI out port: each message it receives is printed on standard output as
 * one line of hex bytes; it sends the messages read, one line of hex bytes each, from the file
 * that the system property j106.stub.midi.in names (a named pipe or a regular file).
 */
package org.zenledor.stubs.midi;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;
import javax.sound.midi.Transmitter;

public class SynthMidiDevice implements MidiDevice {

	/** The one info: MidiSystem matches infos by identity. */
	static final MidiDevice.Info INFO = new MidiDevice.Info("Synth stand-in", "j106 stubs",
			"Stand-in for the synthesizer on MIDI", "1.0") {};

	static final String IN_PROPERTY = "j106.stub.midi.in";

	/**
	 * Open devices with a transmitter that has a receiver. One reader thread serves them all, so
	 * a port closed and opened again neither reads the file twice nor loses a line.
	 */
	private static final List<SynthMidiDevice> listeners = new ArrayList<SynthMidiDevice>();
	private static Thread reader = null;

	private volatile boolean open = false;
	private final List<Transmitter> transmitters = new CopyOnWriteArrayList<Transmitter>();

	private final Receiver receiver = new Receiver() {
		@Override
		public void send(MidiMessage message, long timeStamp) {
			System.out.println(hex(message.getMessage()));
			System.out.flush();
		}

		@Override
		public void close() {
		}
	};

	@Override
	public Info getDeviceInfo() {
		return INFO;
	}

	@Override
	public void open() {
		open = true;
		listen();
	}

	@Override
	public void close() {
		open = false;
		transmitters.clear();
		synchronized (listeners) {
			listeners.remove(this);
		}
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public long getMicrosecondPosition() {
		return -1;
	}

	@Override
	public int getMaxReceivers() {
		return -1;
	}

	@Override
	public int getMaxTransmitters() {
		return -1;
	}

	@Override
	public Receiver getReceiver() {
		return receiver;
	}

	@Override
	public List<Receiver> getReceivers() {
		return List.of(receiver);
	}

	@Override
	public Transmitter getTransmitter() {
		Transmitter t = new Transmitter() {
			private volatile Receiver target;

			@Override
			public void setReceiver(Receiver aReceiver) {
				target = aReceiver;
				listen();
			}

			@Override
			public Receiver getReceiver() {
				return target;
			}

			@Override
			public void close() {
				transmitters.remove(this);
				if (transmitters.isEmpty())
					synchronized (listeners) {
						listeners.remove(SynthMidiDevice.this);
					}
			}
		};
		transmitters.add(t);
		return t;
	}

	@Override
	public List<Transmitter> getTransmitters() {
		return new ArrayList<Transmitter>(transmitters);
	}

	/** Joins the listeners once open with a receiver, and starts the reader at the first. */
	private void listen() {
		String file = System.getProperty(IN_PROPERTY);
		synchronized (listeners) {
			if (!open || file == null || listeners.contains(this)
					|| transmitters.stream().allMatch(t -> t.getReceiver() == null))
				return;
			listeners.add(this);
			listeners.notifyAll();
			if (reader == null) {
				reader = new Thread(() -> read(Path.of(file)), "MIDI stand-in reader");
				reader.setDaemon(true);
				reader.start();
			}
		}
	}

	/**
	 * Opens the file again at each end: a named pipe waits there for its next writer, a regular
	 * file is read on from where the last pass stopped, like tail -f. Waits while nobody listens.
	 */
	private static void read(Path path) {
		long offset = 0;
		try {
			while (true) {
				awaitListeners();
				boolean regular = Files.isRegularFile(path);
				try (InputStream in = new FileInputStream(path.toFile())) {
					if (regular)
						in.skip(offset);
					ByteArrayOutputStream line = new ByteArrayOutputStream();
					int b;
					while ((b = in.read()) != -1) {
						if (b != '\n') {
							line.write(b);
							continue;
						}
						send(line.toString());
						offset += line.size() + 1;
						line.reset();
					}
					// A regular file's unfinished last line is read once its newline is there.
					if (!regular)
						send(line.toString());
				} catch (IOException e) {
					// Not there yet or unreadable: tried again after the pause.
				}
				Thread.sleep(200);
			}
		} catch (InterruptedException e) {
			return;
		}
	}

	/** Waits until a device listens; gives the devices that do. */
	private static List<SynthMidiDevice> awaitListeners() throws InterruptedException {
		synchronized (listeners) {
			while (listeners.isEmpty())
				listeners.wait();
			return new ArrayList<SynthMidiDevice>(listeners);
		}
	}

	/** Blank or unparsable lines are skipped. */
	private static void send(String line) throws InterruptedException {
		MidiMessage m;
		try {
			String[] t = line.trim().split("\\s+");
			byte[] b = new byte[t.length];
			for (int i = 0; i < t.length; i++)
				b[i] = (byte) Integer.parseInt(t[i], 16);
			if ((b[0] & 0xFF) == 0xF0)
				m = new SysexMessage(b, b.length);
			else
				m = new ShortMessage(b[0] & 0xFF, b.length > 1 ? b[1] : 0, b.length > 2 ? b[2] : 0);
		} catch (NumberFormatException | InvalidMidiDataException e) {
			return;
		}
		for (SynthMidiDevice d : awaitListeners())
			for (Transmitter t : d.transmitters) {
				Receiver r = t.getReceiver();
				if (r != null)
					r.send(m, -1);
			}
	}

	private static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (byte b : bytes)
			s.append(s.length() == 0 ? "" : " ").append(String.format("%02X", b & 0xFF));
		return s.toString();
	}
}
