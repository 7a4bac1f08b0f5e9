/*
 * Turns a patch library into a bit stream and renders it as 44100 Hz, 16-bit, signed, big-endian
 * mono audio. The audio goes either to a sound line through run() or to a caller through
 * EncodingStream. setLibrary must fill encodedBits before encode reaches the data phase. encode is
 * a resumable state machine: its counters, waveform position, sign and filter memory persist
 * between calls. It emits 3600 one-symbols, then the 10290 data bits, then 3600 more one-symbols,
 * with a 10-symbol fade-in and fade-out. Once SUCCESSFUL_ENCODING is reached nothing resets the
 * state, so each encoder yields one transmission.
 */
package org.zenledor.j106.waves;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import org.zenledor.j106.library.ExtendedLibrary;
import org.zenledor.j106.library.ExtendedPatch;

public class J106Encoder implements Runnable{
	
	public enum EncoderState {
		NOT_STARTED,
		SYNC_TONE,
		ENCODING_DATA,
		ENCODING_TAIL,
		SUCCESSFUL_ENCODING
	}
	
	/**
	 * run(), encode and EncodingStream all read and advance this same state.
	 */
	EncoderState state = EncoderState.NOT_STARTED;
	
	private byte[] encodedBits;
	/**
	 * 10290 is 20 header bits, plus 64 patches × 16 frames × 10 bits (10240), plus one 10-bit
	 * checksum frame, plus 20 tail bits.
	 */
	private static final int ENCODER_INFORMATION_BITS = 10290;
	private static final int NR_OF_HEADER_BITS = 20;
	/**
	 * The same count of one-symbols follows the data, so a whole transmission is 3600 + 10290 +
	 * 3600 = 17490 symbols.
	 */
	private static final int ENCODER_SYNCTONE_BITS = 3600;
	private static final int NUM_PATCHES_PER_BANK = 64;
	
	/**
	 * Each output sample is 0.3 × new sample + 0.7 × previous output; a step from 0 to 1000 gives
	 * 300, then 510.
	 */
	private static final double EXPONENTIAL_FILTER_FF = 0.3; //Smoothing factor
	
	SourceDataLine line;
	private float samplingRate = 44100f;
	private final int encodingPeriodMs = 100; //Encode this many milliseconds of audio at a time
	
	boolean isRunning = true;
	
	/**
	 * These counters survive between encode calls, so a symbol cut off by a full buffer resumes in
	 * the next call.
	 */
	int bitCounter;
	int waveformPointer;
	short currentSign = 1;
	
	long sampleCounter;
	
	private short memory = 0;

	/**
	 * With player false, line stays null, run() returns at once and audio is only reachable
	 * through getStream.
	 */
	public J106Encoder(boolean player) {
		if(player)
			init();
	}
	
	private void init(){
		line = null;
		// Big-endian samples match the default byte order of ByteBuffer.putShort, which run and
		// EncodingStream use to build the bytes.
		AudioFormat format = new AudioFormat(samplingRate,16,1,true,true);
		DataLine.Info info = new DataLine.Info(SourceDataLine.class,format);
		if (!AudioSystem.isLineSupported(info)) {

		}
		try {
			line = (SourceDataLine)AudioSystem.getLine(info);
			line.open(format);
		} catch (LineUnavailableException e) {
			e.printStackTrace();
		}		
	}


	public void run() {
		if(line == null)
			return;
		line.start();
		// 100 ms at 44100 Hz is 4410 samples, or 8820 bytes per write. Needs construction with
		// player true and an audio line, otherwise line is null and nothing is played.
		int numberOfFrames = (int)(encodingPeriodMs*0.001*samplingRate);
		short[] audioBuffer = new short[numberOfFrames];
		while(!state.equals(EncoderState.SUCCESSFUL_ENCODING)){
			ByteBuffer byteBuffer = ByteBuffer.allocate(numberOfFrames*2);
			encode(audioBuffer,numberOfFrames);
			for(int i=0;i<numberOfFrames;i++)
				byteBuffer.putShort(audioBuffer[i]);
			line.write(byteBuffer.array(),0,numberOfFrames*2);
		}			
		// drain waits until the queued samples have played; closing first would cut off the end of
		// the transmission.
		line.drain();
		line.close();
	}
	
	public EncodingStream getStream(){
		return new EncodingStream();
	}
	
	/**
	 * The wrapped stream is empty and the length is -1 (unspecified), so every byte comes from the
	 * overridden read calling encode on the shared encoder state.
	 */
	public class EncodingStream extends AudioInputStream{

		public EncodingStream(){
			super(new ByteArrayInputStream(new byte[0]),
					new AudioFormat(samplingRate,16,1,true,true),-1);
		}

		@Override
		public int available(){
			int nAvailable = 0;
			if(!state.equals(EncoderState.SUCCESSFUL_ENCODING))
				nAvailable = Integer.MAX_VALUE;
			else
				nAvailable = 0;
			return nAvailable;
		}

		@Override
		public int read(byte[] byteArray, int nOffset, int nLength){
			if(!state.equals(EncoderState.SUCCESSFUL_ENCODING)){
				int i, numFrames;
				// nLength bytes means nLength/2 samples, e.g. 4096 bytes gives 2048 samples. Near
				// the end encode fills fewer, the rest stay zero, and only numFrames*2 bytes are
				// reported.
				short[] audioBuffer = new short[nLength/2];
				numFrames = encode(audioBuffer,nLength/2);
				ByteBuffer byteBuffer = ByteBuffer.wrap(byteArray, nOffset, nLength);

				for (i=0; i<nLength/2; i++){
					byteBuffer.putShort(audioBuffer[i]);
				}

				return numFrames*2;
			}
			else{
				return -1;
			}
		}
	}
	
	/**
	 * A 0 bit is one pass through these 7 samples and a 1 bit is one pass through the 28 of
	 * wavetable1, with the sign flipped every symbol.
	 */
	private static short[] wavetable0={
		48,
		16701,
		28670,
		32654,
		30426,
		25015,
		16873};
	
	private static short[] wavetable1={
             1092,
             8173,
             13230,
             16606,
             18611,
             19516,
             19563,
             18964,
             17900,
             16526,
             14972,
             13346,
             11732,
             10194,
             8780,
             7521,
             6431,
             5515,
             4765,
             4162,
             3684,
             3298,
             2971,
             2665,
             2345,
             1973,
             1517,
             950};
	private static final int NUM_SYMBOLS_TO_FADE = 10; //For smoothing the beginning/end of transmissions
	
	//Header and tail:
	private byte[] header = 			new byte[]{0,0,1,0,1,0,0,1,0,1,0,1,0,1,0,1,0,1,0,1};
	
	private byte[] tail = 				new byte[]{0,0,1,0,1,0,1,0,1,1,0,0,1,0,1,0,1,0,1,0};
	
	void setState(EncoderState newState){
		state = newState;
	}
	
	/**
	 * Writes the low nbits of b, least significant first; b = 5 with nbits = 7 gives
	 * 1,0,1,0,0,0,0.
	 */
	static void byteToBitArray(byte b, byte[] bits, int offset, int nbits){
		int i;
		for(i=0;i<nbits;++i){
			bits[i+offset] = (byte)((b>>i)&1);
		}
	}
	
	public void setLibrary(ExtendedLibrary library, boolean prioritizeTop){
		int i,j;
		byte[] sysex = null;
		long checksum = 0;
		
		this.encodedBits = new byte[ENCODER_INFORMATION_BITS];
		
		for(i=0;i<NR_OF_HEADER_BITS;++i){
			encodedBits[i] = header[i];
		}
		
		ExtendedPatch spare = null;
		
		int libraryOffset = 0;
		// With 70 patches and prioritizeTop false, the offset is 6 and patches 6 to 69 are sent;
		// with true, patches 0 to 63. Below 64, a blank patch pads the bank.
		if(library.size()>NUM_PATCHES_PER_BANK && !prioritizeTop)
			libraryOffset = library.size()-NUM_PATCHES_PER_BANK;
		else if(library.size()<NUM_PATCHES_PER_BANK)
			spare = new ExtendedPatch();
		
		// Each patch takes 16 frames of 10 bits: a start bit of 0, 7 data bits, one extra bit at
		// position 8, and a stop bit of 1.
		for(i=0;i<NUM_PATCHES_PER_BANK;++i){
			for(j=0;j<16;++j){
				encodedBits[10*(i*16+j)+9+NR_OF_HEADER_BITS] = 1;
				encodedBits[10*(i*16+j)+0+NR_OF_HEADER_BITS] = 0;
			}
			if(library != null){
				if(i+libraryOffset < library.size()){
					sysex = library.getPatch(i+libraryOffset).getSysex();
				}
				else{
					sysex = spare.getSysex();
					if(libraryOffset>0){
						throw new RuntimeException("Faulty input");
					}
				}
			}
			else
				sysex = spare.getSysex();
			for(j=0;j<16;++j){
				byteToBitArray(sysex[j],encodedBits,NR_OF_HEADER_BITS+i*16*10+j*10+1,7);
			}
			// The extra bits of frames 0 to 6 carry bits 0 to 6 of sysex[16], and those of frames
			// 8 to 12 carry bits 0 to 4 of sysex[17].
			for(j=0;j<7;++j)
				encodedBits[i*16*10+j*10+8+NR_OF_HEADER_BITS] = (byte)((sysex[16]>>j)&1);
			for(j=0;j<5;++j)
				encodedBits[i*16*10+(j+8)*10+8+NR_OF_HEADER_BITS] = (byte)((sysex[17]>>j)&1);
			
			// Frame 7's extra bit becomes 1 only when the extra bits of frames 5 and 6 are both 0;
			// otherwise it stays 0.
			if(encodedBits[i*16*10+(5)*10+8+NR_OF_HEADER_BITS]+encodedBits[i*16*10+(6)*10+8+NR_OF_HEADER_BITS] == 0)
				encodedBits[i*16*10+(7)*10+8+NR_OF_HEADER_BITS] = 1;

			encodedBits[i*16*10+(14)*10+8+NR_OF_HEADER_BITS] = 
				encodedBits[i*16*10+(13)*10+8+NR_OF_HEADER_BITS] = 
					encodedBits[i*16*10+(15)*10+8+NR_OF_HEADER_BITS] = 0;
		}
		// Sums the 8 bits after the first bit of each 10-bit block from bit 0: 1025 blocks, the
		// first two lying in the header and the last starting at bit 10240.
		for(i=0;i<NUM_PATCHES_PER_BANK*16+1;++i){
			checksum += J106Decoder.bitArrayToByte(encodedBits, 1+i*10, 8);
		}
		// The checksum frame fills bits 10260 to 10269 as a start 0, the low 8 bits of the sum,
		// and a stop 1; the tail then fills 10270 to 10289.
		encodedBits[10260] = 0;
		byteToBitArray((byte)(checksum%256),encodedBits,10261,8);
		encodedBits[10269] = 1;
		
		for(i=0;i<NR_OF_HEADER_BITS;++i){
			encodedBits[i+10270] = tail[i];
		}
	}
	
	/**
	 * Returns the number of samples written. This is fewer than numberOfSamples only when the
	 * transmission ends during this call, and 0 once it has already ended.
	 */
	int encode(short[] audioBuffer, int numberOfSamples){
		short currentBit;
		int audioBufferPointer = 0; //Pointer in the audioBuffer
		
		short[] currentWaveform;
		
		//Main encoding loop
		while(!state.equals(EncoderState.SUCCESSFUL_ENCODING)){
			
			//Figure out what the next symbol should be.
			//Move to the next state in the phase machine if appropriate
			if(bitCounter == 0 && state.equals(EncoderState.NOT_STARTED))
				setState(EncoderState.SYNC_TONE);
			if(bitCounter == ENCODER_SYNCTONE_BITS && state.equals(EncoderState.SYNC_TONE))
				setState(EncoderState.ENCODING_DATA);
			if(bitCounter == (ENCODER_INFORMATION_BITS+ENCODER_SYNCTONE_BITS) && state.equals(EncoderState.ENCODING_DATA))
				setState(EncoderState.ENCODING_TAIL);

			currentBit = 0;
			// The sync tone and the tail send ones; data bits are read at bitCounter − 3600, so
			// symbol 3600 sends encodedBits[0].
			if(state.equals(EncoderState.SYNC_TONE) || state.equals(EncoderState.ENCODING_TAIL))
				currentBit = 1;
			else if(state.equals(EncoderState.ENCODING_DATA))
				currentBit = encodedBits[bitCounter-ENCODER_SYNCTONE_BITS];
			
			currentWaveform = wavetable1;
			if(currentBit==0)
				currentWaveform = wavetable0;

			//Fill the audio buffer for one symbol
			while(waveformPointer<currentWaveform.length && audioBufferPointer<numberOfSamples){
				short current = (short)(currentSign*currentWaveform[waveformPointer]);
				if(bitCounter<NUM_SYMBOLS_TO_FADE){ //Fade in
					// The fade-in for bitCounter 0 on a 28-sample symbol at pointer 14 gives
					// 14/280 = 0.05, and the scale reaches 279/280 at the end of symbol 9.
					double scale = ((double)(bitCounter*currentWaveform.length + waveformPointer))/(NUM_SYMBOLS_TO_FADE*currentWaveform.length);
					current = (short)(scale * current);
				}
				else if(bitCounter>(ENCODER_SYNCTONE_BITS+ENCODER_INFORMATION_BITS+ENCODER_SYNCTONE_BITS-NUM_SYMBOLS_TO_FADE-1)){
					//Fade out
					int numBitsLeft = ENCODER_SYNCTONE_BITS+ENCODER_INFORMATION_BITS+ENCODER_SYNCTONE_BITS-bitCounter-1;
					// Fade-out covers symbols 17480 to 17489; at 17489, numBitsLeft is 0 and the
					// scale falls from 28/280 to 1/280.
					double scale = ((double)(numBitsLeft*currentWaveform.length + currentWaveform.length - waveformPointer))/(NUM_SYMBOLS_TO_FADE*currentWaveform.length);
					current = (short)(scale * current);
				}
				
				audioBuffer[audioBufferPointer] = (short)(EXPONENTIAL_FILTER_FF*current + (1-EXPONENTIAL_FILTER_FF)*memory);
				memory = audioBuffer[audioBufferPointer];
				
				waveformPointer++;
				audioBufferPointer++;
				sampleCounter++;
			}
			//If all samples have been filled
			if(audioBufferPointer==numberOfSamples){
				if(waveformPointer == currentWaveform.length){
					//The current symbol is finished
					bitCounter++;
					currentSign*=-1;
					waveformPointer=0;
					if(bitCounter==(ENCODER_SYNCTONE_BITS+ENCODER_INFORMATION_BITS+ENCODER_SYNCTONE_BITS) && state.equals(EncoderState.ENCODING_TAIL))
						setState(EncoderState.SUCCESSFUL_ENCODING);
				}
				return audioBufferPointer;
			}
			//If all samples haven't been filled, we've only finished one symbol
			bitCounter++;
			currentSign*=-1;
			waveformPointer=0;
			
			if(bitCounter==(ENCODER_SYNCTONE_BITS+ENCODER_INFORMATION_BITS+ENCODER_SYNCTONE_BITS) && state.equals(EncoderState.ENCODING_TAIL))
				setState(EncoderState.SUCCESSFUL_ENCODING);
		}
		
		// Reached when the last symbol ends before the buffer is full.
		return audioBufferPointer;
	}
}
