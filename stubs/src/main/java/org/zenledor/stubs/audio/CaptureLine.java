/*
 * Stand-in for the sound card, used only by the README's stand-in start command.
 * The capture line: plays the .wav file named by the system property j106.stub.audio.in at
 * real-time pace, then silence. Without the property it gives silence only.
 */
package org.zenledor.stubs.audio;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

class CaptureLine extends SoundCardLine implements TargetDataLine {

	private AudioInputStream in; // null: silence
	private long startNanos;

	CaptureLine(DataLine.Info info) {
		super(info);
	}

	/**
	 * Each open starts the file again from its beginning.
	 */
	public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
		checkFormat(format);
		String name = System.getProperty("j106.stub.audio.in");
		in = null;
		if (name != null) {
			try {
				in = AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(new File(name)));
			} catch (Exception e) {
				throw new LineUnavailableException("Stand-in sound card cannot play " + name + ": " + e);
			}
		}
		open = true;
	}

	public void start() {
		// real-time pace counts from here, at the current position
		startNanos = System.nanoTime() - (long)(frames * 1e9 / format.getFrameRate());
		super.start();
	}

	/**
	 * Blocks as long as the audio would take, then gives the file's next bytes, zeros past its end.
	 */
	public int read(byte[] b, int off, int len) {
		len -= len % format.getFrameSize();
		int n = 0;
		if (in != null) {
			try {
				n = in.readNBytes(b, off, len);
			} catch (IOException e) {
				System.err.println("Stand-in sound card: " + e);
				in = null;
			}
		}
		Arrays.fill(b, off + n, off + len, (byte)0);
		frames += len / format.getFrameSize();
		long wait = startNanos + (long)(frames * 1e9 / format.getFrameRate()) - System.nanoTime();
		if (wait > 0) {
			try {
				Thread.sleep(wait / 1000000, (int)(wait % 1000000));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return len;
	}

	public int available() {
		if (!running)
			return 0;
		long due = (long)((System.nanoTime() - startNanos) * 1e-9 * format.getFrameRate()) - frames;
		return (int)Math.max(0, Math.min(due * format.getFrameSize(), getBufferSize()));
	}

	public void close() {
		super.close();
		try {
			if (in != null)
				in.close();
		} catch (IOException e) {
		}
		in = null;
	}
}
