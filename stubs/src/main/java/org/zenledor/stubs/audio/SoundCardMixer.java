/*
 * Stand-in for the sound card, used only by the README's stand-in start command.
 * One mixer with a capture line (CaptureLine) and a playback line (PlaybackLine), both in the
 * tape format: 44100 Hz, 16 bit, mono, signed, big-endian.
 */
package org.zenledor.stubs.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Hands out a new capture or playback line for the one fixed tape format and throws on any other
 * line info; open and close do nothing.
 */
public class SoundCardMixer implements Mixer {

	static final AudioFormat FORMAT = new AudioFormat(44100f, 16, 1, true, true);
	static final Mixer.Info INFO = new Mixer.Info("j106 stand-in sound card", "j106 stubs",
			"Plays a .wav file as input, appends output to a file", "1.0") {};

	private final DataLine.Info[] sources = { new DataLine.Info(SourceDataLine.class, FORMAT) };
	private final DataLine.Info[] targets = { new DataLine.Info(TargetDataLine.class, FORMAT) };

	public Mixer.Info getMixerInfo() { return INFO; }
	public Line.Info[] getSourceLineInfo() { return sources; }
	public Line.Info[] getTargetLineInfo() { return targets; }
	public Line.Info[] getSourceLineInfo(Line.Info info) { return info.matches(sources[0]) ? sources : new Line.Info[0]; }
	public Line.Info[] getTargetLineInfo(Line.Info info) { return info.matches(targets[0]) ? targets : new Line.Info[0]; }

	public boolean isLineSupported(Line.Info info) {
		return info.matches(sources[0]) || info.matches(targets[0]);
	}

	/**
	 * A fresh line for each call.
	 */
	public Line getLine(Line.Info info) {
		if (info.matches(targets[0]))
			return new CaptureLine(targets[0]);
		if (info.matches(sources[0]))
			return new PlaybackLine(sources[0]);
		throw new IllegalArgumentException("Not supported by the stand-in sound card: " + info);
	}

	public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
	/**
	 * Always empty here, unlike a Java Sound mixer, which lists the lines currently open on it.
	 */
	public Line[] getSourceLines() { return new Line[0]; }
	public Line[] getTargetLines() { return new Line[0]; }
	public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("No synchronization"); }
	public void unsynchronize(Line[] lines) {}
	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

	public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
	public void open() {}
	public void close() {}
	public boolean isOpen() { return true; }
	public Control[] getControls() { return new Control[0]; }
	public boolean isControlSupported(Control.Type control) { return false; }
	public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
	public void addLineListener(LineListener listener) {}
	public void removeLineListener(LineListener listener) {}
}
