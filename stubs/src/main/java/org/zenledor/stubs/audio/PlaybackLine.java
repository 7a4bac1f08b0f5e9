/*
 * Stand-in for the sound card, used only by the README's stand-in start command.
 * The playback line: appends what it is given to the file named by the system property
 * j106.stub.audio.out. A name ending in .wav stays a valid WAV file after every write. Without
 * the property the audio is dropped.
 */
package org.zenledor.stubs.audio;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

class PlaybackLine extends SoundCardLine implements SourceDataLine {

	private static final int HEADER_SIZE = 44;
	private File out; // null: the audio is dropped

	PlaybackLine(DataLine.Info info) {
		super(info);
	}

	public void open(AudioFormat format, int bufferSize) {
		checkFormat(format);
		String name = System.getProperty("j106.stub.audio.out");
		out = (name == null) ? null : new File(name);
		open = true;
	}

	public int write(byte[] b, int off, int len) {
		len -= len % format.getFrameSize();
		if (out != null) {
			try (RandomAccessFile file = new RandomAccessFile(out, "rw")) {
				if (!out.getName().toLowerCase().endsWith(".wav")) {
					file.seek(file.length());
					file.write(b, off, len);
				} else {
					if (file.length() == 0)
						file.write(wavHeader());
					// WAV samples are little-endian: swap the bytes of each 16-bit sample
					byte[] samples = new byte[len];
					for (int i = 0; i < len; i += 2) {
						samples[i] = b[off + i + 1];
						samples[i + 1] = b[off + i];
					}
					file.seek(file.length());
					file.write(samples);
					file.seek(4);
					file.writeInt(Integer.reverseBytes((int)file.length() - 8)); // RIFF size
					file.seek(40);
					file.writeInt(Integer.reverseBytes((int)file.length() - HEADER_SIZE)); // data size
				}
			} catch (IOException e) {
				System.err.println("Stand-in sound card stops writing " + out + ": " + e);
				out = null;
			}
		}
		frames += len / format.getFrameSize();
		return len;
	}

	public int available() {
		return getBufferSize();
	}

	/**
	 * A PCM WAV header for the line's format, with empty RIFF and data sizes.
	 */
	private byte[] wavHeader() {
		ByteBuffer h = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(HEADER_SIZE - 8);
		h.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
		h.putShort((short)1).putShort((short)format.getChannels()).putInt((int)format.getSampleRate());
		h.putInt((int)format.getFrameRate() * format.getFrameSize()).putShort((short)format.getFrameSize());
		h.putShort((short)format.getSampleSizeInBits());
		h.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(0);
		return h.array();
	}
}
