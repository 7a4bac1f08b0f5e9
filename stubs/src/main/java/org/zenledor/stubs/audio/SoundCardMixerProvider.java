/*
 * Stand-in for the sound card, used only by the README's stand-in start command.
 * Offers the one stand-in mixer to javax.sound.sampled.AudioSystem.
 */
package org.zenledor.stubs.audio;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class SoundCardMixerProvider extends MixerProvider {

	private static final SoundCardMixer MIXER = new SoundCardMixer();

	@Override
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { SoundCardMixer.INFO };
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		if (info == null || info == SoundCardMixer.INFO)
			return MIXER;
		throw new IllegalArgumentException("Not the stand-in mixer: " + info);
	}
}
