/*
 * Stand-in for the sound card, used only by the README's stand-in start command.
 * What the capture and the playback line share: format, open and running flags, frame count.
 */
package org.zenledor.stubs.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

abstract class SoundCardLine implements DataLine {

	private final DataLine.Info info;
	AudioFormat format = SoundCardMixer.FORMAT;
	boolean open;
	boolean running;
	long frames; // frames read or written since open

	SoundCardLine(DataLine.Info info) {
		this.info = info;
	}

	public abstract void open(AudioFormat format, int bufferSize) throws LineUnavailableException;

	public void open(AudioFormat format) throws LineUnavailableException {
		open(format, getBufferSize());
	}

	public void open() throws LineUnavailableException {
		open(format);
	}

	/**
	 * Called by the subclasses' open: only the tape format is offered.
	 */
	void checkFormat(AudioFormat format) {
		if (!info.isFormatSupported(format))
			throw new IllegalArgumentException("Stand-in sound card only takes " + SoundCardMixer.FORMAT);
		this.format = format;
		frames = 0;
	}

	public void close() { open = running = false; }
	public boolean isOpen() { return open; }
	public void start() { running = true; }
	public void stop() { running = false; }
	public boolean isRunning() { return running; }
	public boolean isActive() { return running; }
	public void drain() {}
	public void flush() {}
	public AudioFormat getFormat() { return format; }
	public int getBufferSize() { return (int)format.getFrameRate() * format.getFrameSize(); } // one second
	public int getFramePosition() { return (int)frames; }
	public long getLongFramePosition() { return frames; }
	public long getMicrosecondPosition() { return (long)(frames * 1e6 / format.getFrameRate()); }
	public float getLevel() { return AudioSystem.NOT_SPECIFIED; }

	public Line.Info getLineInfo() { return info; }
	public Control[] getControls() { return new Control[0]; }
	public boolean isControlSupported(Control.Type control) { return false; }
	public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
	public void addLineListener(LineListener listener) {}
	public void removeLineListener(LineListener listener) {}
}
