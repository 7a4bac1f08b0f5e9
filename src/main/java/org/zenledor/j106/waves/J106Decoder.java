package org.zenledor.j106.waves;

import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

import org.zenledor.j106.library.ExtendedLibrary;
import org.zenledor.j106.library.ExtendedPatch;

/**
 * Turns tape audio back into a bank of 64 patches, the inverse of J106Encoder. Each symbol is one
 * half-wave, so the samples between two sign changes make one bit: about 7 for a 0, 28 for a 1.
 */
public class J106Decoder implements Runnable{
	
	// The final states follow ATTEMPT_DECODING; once one is reached, pushed data changes nothing.
	public enum DecoderState {
		SYNC_TONE_NOT_FOUND,
		SYNC_TONE_FOUND,
		ATTEMPT_DECODING,
		SUCCESSFUL_DECODING,
		FAILED_HEADER_ERROR,
		FAILED_BYTE_FORMAT_ERROR,
		FAILED_CHECKSUM_ERROR,
		FAILED_TAIL_ERROR,
		FAILED_TIME_OUT
	}
	
	public interface DecoderStateListener {
		void notifyStateChange();
	}
	
	public DecoderState state = DecoderState.SYNC_TONE_NOT_FOUND;
	public volatile boolean isStarted = false;
	
	private static final int DECODER_INFORMATION_BITS = 10290;
	private static final int NR_OF_HEADER_BITS = 20;
	private static final int NUM_PATCHES_PER_BANK = 64;
	private static final int SYNC_TONE_MIN_BITS = 200; //This many 1s in a row count as the sync tone
	private static final int SYMBOL_THRESHOLD = 17; //Longer half-waves are 1s, shorter ones 0s
	private static final int TIME_OUT_SAMPLES = 4410; //0.1 s without a sign change
	
	private static final byte[] header = new byte[]{0,0,1,0,1,0,0,1,0,1,0,1,0,1,0,1,0,1,0,1};
	private static final byte[] tail = new byte[]{0,0,1,0,1,0,1,0,1,1,0,0,1,0,1,0,1,0,1,0};
	
	private DecoderStateListener listener;
	private boolean recorder;
	private float samplingRate = 44100f;
	
	private byte[] receivedBits;
	private int bitCounter;
	private int syncCounter;
	private int halfWaveLength;
	private boolean positive;
	private volatile double averagePower;
	
	public J106Decoder(DecoderStateListener listener, boolean recorder) {
		this.recorder = recorder;
		initDecoderStates();
		this.listener = listener; //Told from here on, not while the decoder is being built
	}
	
	public void initDecoderStates(){
		receivedBits = new byte[DECODER_INFORMATION_BITS];
		bitCounter = 0;
		syncCounter = 0;
		halfWaveLength = 0;
		positive = true;
		averagePower = Double.NEGATIVE_INFINITY;
		setState(DecoderState.SYNC_TONE_NOT_FOUND);
	}
	
	void setState(DecoderState newState){
		state = newState;
		if(listener != null)
			listener.notifyStateChange();
	}
	
	/**
	 * Records from the audio input in the encoder's format until isStarted turns false.
	 */
	public void run() {
		if(!recorder)
			return;
		AudioFormat format = new AudioFormat(samplingRate,16,1,true,true);
		TargetDataLine line;
		try {
			line = (TargetDataLine)AudioSystem.getLine(new DataLine.Info(TargetDataLine.class,format));
			line.open(format);
		} catch (LineUnavailableException | IllegalArgumentException e) { // no audio input
			e.printStackTrace();
			return;
		}
		line.start();
		int numberOfFrames = 1024;
		byte[] audioBytes = new byte[numberOfFrames*2];
		short[] audioBuffer = new short[numberOfFrames];
		while(isStarted){
			int numberOfBytes = line.read(audioBytes,0,audioBytes.length);
			ByteBuffer byteBuffer = ByteBuffer.wrap(audioBytes);
			for(int i=0;i<numberOfBytes/2;i++)
				audioBuffer[i] = byteBuffer.getShort();
			pushData(audioBuffer,numberOfBytes/2);
		}
		line.stop();
		line.close();
	}
	
	/**
	 * Level of the last pushed block in dB relative to full scale; silence gives -Infinity.
	 */
	public double getAveragePower(){
		return averagePower;
	}
	
	public void pushData(short[] samples, int count){
		double sum = 0;
		for(int i=0;i<count;i++){
			sum += (double)samples[i]*samples[i];
			if(state.ordinal() >= DecoderState.SUCCESSFUL_DECODING.ordinal())
				continue;
			if((samples[i]>=0) != positive){
				receiveBit((byte)(halfWaveLength>SYMBOL_THRESHOLD ? 1 : 0));
				positive = !positive;
				halfWaveLength = 0;
			}
			halfWaveLength++;
			if(halfWaveLength>TIME_OUT_SAMPLES && 
					(state.equals(DecoderState.SYNC_TONE_FOUND) || state.equals(DecoderState.ATTEMPT_DECODING)))
				setState(DecoderState.FAILED_TIME_OUT);
		}
		if(count>0)
			averagePower = 10*Math.log10(sum/count/(32768.0*32768.0));
	}
	
	private void receiveBit(byte bit){
		if(state.equals(DecoderState.SYNC_TONE_NOT_FOUND)){
			syncCounter = (bit==1) ? syncCounter+1 : 0;
			if(syncCounter == SYNC_TONE_MIN_BITS)
				setState(DecoderState.SYNC_TONE_FOUND);
			return;
		}
		// The first 0 after the sync tone is the first header bit.
		if(state.equals(DecoderState.SYNC_TONE_FOUND)){
			if(bit==1)
				return;
			setState(DecoderState.ATTEMPT_DECODING);
		}
		if(state.equals(DecoderState.ATTEMPT_DECODING)){
			receivedBits[bitCounter++] = bit;
			if(bitCounter == DECODER_INFORMATION_BITS)
				setState(checkReceivedBits());
		}
	}
	
	/**
	 * Checks the layout J106Encoder.setLibrary writes, in the order header, frames, checksum, tail.
	 */
	private DecoderState checkReceivedBits(){
		int i;
		long checksum = 0;
		for(i=0;i<NR_OF_HEADER_BITS;++i)
			if(receivedBits[i] != header[i])
				return DecoderState.FAILED_HEADER_ERROR;
		// The 1024 patch frames and the checksum frame at 10260
		for(i=0;i<NUM_PATCHES_PER_BANK*16+1;++i)
			if(receivedBits[NR_OF_HEADER_BITS+i*10] != 0 || receivedBits[NR_OF_HEADER_BITS+i*10+9] != 1)
				return DecoderState.FAILED_BYTE_FORMAT_ERROR;
		for(i=0;i<NUM_PATCHES_PER_BANK*16+1;++i)
			checksum += bitArrayToByte(receivedBits, 1+i*10, 8);
		if(checksum%256 != bitArrayToByte(receivedBits, 10261, 8))
			return DecoderState.FAILED_CHECKSUM_ERROR;
		for(i=0;i<NR_OF_HEADER_BITS;++i)
			if(receivedBits[i+10270] != tail[i])
				return DecoderState.FAILED_TAIL_ERROR;
		return DecoderState.SUCCESSFUL_DECODING;
	}
	
	/**
	 * Reads nbits starting at offset, least significant first; 1,0,1 gives 5.
	 */
	static int bitArrayToByte(byte[] bits, int offset, int nbits){
		int b = 0;
		for(int i=0;i<nbits;++i)
			b |= (bits[i+offset]&1)<<i;
		return b;
	}
	
	/**
	 * The received bank, patch i named location + (i/8+1) + (i%8+1) and the bank name, e.g.
	 * "A11 Strings" with startWithLocation, "Strings A11" without.
	 */
	public ExtendedLibrary getReceivedLibrary(String bankLocation, String bankName, boolean startWithLocation){
		ExtendedLibrary library = new ExtendedLibrary(bankName);
		for(int i=0;i<NUM_PATCHES_PER_BANK;++i){
			byte[] sysex = new byte[18];
			int frame = NR_OF_HEADER_BITS+i*16*10;
			for(int j=0;j<16;++j)
				sysex[j] = (byte)bitArrayToByte(receivedBits, frame+j*10+1, 7);
			// Bit 8 of frames 0-6 carries sysex[16], of frames 8-12 sysex[17]; frame 7's is ignored.
			for(int j=0;j<7;++j)
				sysex[16] |= receivedBits[frame+j*10+8]<<j;
			for(int j=0;j<5;++j)
				sysex[17] |= receivedBits[frame+(j+8)*10+8]<<j;
			String location = bankLocation + (i/8+1) + (i%8+1);
			String name = startWithLocation ? location + " " + bankName : bankName + " " + location;
			library.addPatch(new ExtendedPatch(name.trim(), sysex));
		}
		return library;
	}
}
