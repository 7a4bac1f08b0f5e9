package org.zenledor.j106.file;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.zenledor.j106.gui.Core;
import org.zenledor.j106.library.ExtendedLibrary;
import org.zenledor.j106.waves.J106Decoder;
import org.zenledor.j106.waves.J106Encoder;

/**
 * File chooser for a single tape .wav file. It imports through J106Decoder and exports through
 * J106Encoder.
 */
public class WavFileImportHandler extends JFileChooser {
	
	J106FileFilter  filterwav; // a file filter for the file chooser dialog (accepts all .wav files)
	Core core; // We need to access the main gui window

	public WavFileImportHandler(Core core) {
		super("./"); // use current directory as base directory
		
		setMultiSelectionEnabled(false); // only one .wav file can be selected at a time
		
		filterwav = new J106FileFilter();
		filterwav.addExtension("wav");
		filterwav.setDescription("Wav file");
		setFileFilter(filterwav);
		
		this.core = core;
	}
	
	/**
	 * Shows a file chooser, and if a file is selected imports it into a library.
	 * @return The imported library or null if the user declined/something went wrong.
	 */
	public ExtendedLibrary importWavDialogue() {
        
		int returnVal = showOpenDialog(core.mainFrame);
		
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			return readfile(getSelectedFile());
		}
		return null;
	}
	
	/**
	 * Asks for export options and a target file, then writes the library as tape wav data.
	 * @param aLibrary - The library to export
	 */
	public void exportWavDialogue(ExtendedLibrary aLibrary) {
		boolean prioritizeTop = true;
		int returnVal;
		// Starts as OK so that a library of exactly 64 patches skips the question and goes
		// straight to the save dialog.
		int option = JOptionPane.OK_OPTION;

		// A bank holds exactly 64 patches.
		// If the library has more or less patches we alert the user and preselect exporting the 64 first.
		if (core.getLibrarySize() > 64) {
			JRadioButton firstRadioButton = new JRadioButton("Export the 64 first patches", true);
			JRadioButton secondRadioButton = new JRadioButton("Export the 64 last patches");
			ButtonGroup btngroup = new ButtonGroup( );
			btngroup.add(firstRadioButton);
			btngroup.add(secondRadioButton);
			Object[] message = { "A Juno-106 bank (A or B) can only contain 64 patches.\nThe current library contains " + core.getLibrarySize() + " patches.\n",
					     firstRadioButton,
					     secondRadioButton };
	
			option = JOptionPane.showConfirmDialog(core.mainFrame, message, "Export options", JOptionPane.OK_CANCEL_OPTION);
			// The radio button is read even if the user cancels; it only matters when option is
			// OK.
			if ( secondRadioButton.isSelected( ) ) {
				prioritizeTop = false;		
			}
		
		} else if (core.getLibrarySize() < 64) {
			Object[] message = { "A Juno-106 bank (A or B) must contain 64 patches.\nThe current library contains only " + core.getLibrarySize() + " patches.\n" + "Remaining slots will be filled with \"Init\" patch data" };	
			option = JOptionPane.showConfirmDialog(core.mainFrame, message, "Export options", JOptionPane.OK_CANCEL_OPTION);
		}
		
				
		if (option == JOptionPane.OK_OPTION) {

			returnVal = showSaveDialog(core.mainFrame);
			
			if (returnVal == JFileChooser.APPROVE_OPTION) {
		        String path = getSelectedFile().getAbsolutePath();
				// Makes sure the written file ends in .wav. writefile uses the chooser's selected
				// file, so that is the one replaced.
				if(!(path.substring(path.length()-4, path.length())).equals(".wav")){
					setSelectedFile(new File(path + ".wav"));
				}
				
				// prioritizeTop stays true unless the user picked the last 64 patches.
				writefile(getSelectedFile(), aLibrary, prioritizeTop);
			}
		}
	}
	
	/**
	 * Writes 16-bit mono big-endian PCM at 44100 Hz. The frame size of 2 bytes holds exactly one
	 * sample.
	 */
	private static void writefile(File fileOut, ExtendedLibrary aLibrary, boolean prioritizeTop) {
		//Define standard format
		//It may be possible to change these values if we wish to support other formats. We'll cross that bridge when we come to it.
		AudioFormat desiredFormat = new AudioFormat(
                AudioFormat.Encoding.PCM_SIGNED,
                44100.0F, // sample rate
                16, // Sample size in bits
                1, // Channels
                2, // Frame size
                44100.0f, // Frame rate: One sample per frame
                true); // Big Endian
		
		// Write wave data and save to file
		J106Encoder encoder = new J106Encoder(false); //false: no audio output line, the encoder's stream is written to the file.
		Core.debugPrint("Save " + fileOut + " size: " + aLibrary.size() + " top: " + prioritizeTop);
		encoder.setLibrary(aLibrary, prioritizeTop);
		AudioFileFormat fileFormat = new AudioFileFormat(AudioFileFormat.Type.WAVE,desiredFormat,AudioSystem.NOT_SPECIFIED);
		AudioFileFormat.Type fileType = fileFormat.getType();
		AudioInputStream stream = encoder.getStream();
	
		try {
			// AudioSystem.write returns the number of bytes written, which only goes to debug
			// output.
			Core.debugPrint(AudioSystem.write(stream, fileType, fileOut));
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "Failure when exporting file " + fileOut.getName() + ".");
		} finally {
            // The encoder stream is closed even when writing fails.
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

	}

	/**
	 * Reads wav data from file, runs it through the J106Decoder
	 * @param fileIn - The .wav file to read
	 * @return - On success, a Library containing all patches read from the file. Otherwise null.
	 */
	private ExtendedLibrary readfile(File fileIn) {
		
		//Define standard format
		//It may be possible to change these values if we wish to import other formats. We'll cross that bridge when we come to it.
		AudioFormat desiredFormat = new AudioFormat(
	            AudioFormat.Encoding.PCM_SIGNED,
	            44100.0F, // sample rate
	            16, // Sample size in bits
	            1, // Channels
	            2, // Frame size
	            44100.0f, // Frame rate: One sample per frame
	            true); // Big Endian
		
		//Create a decoder object. The second parameter is false: it decodes the data pushed below, not the audio input.
		J106Decoder decoder = new J106Decoder(null, false);
		decoder.initDecoderStates();
		
		AudioInputStream audioInputStream = null;
		try {
			// Convert input stream to target format
			// The file's own stream is held first, so that the finally block closes it when the
			// conversion fails.
			audioInputStream = AudioSystem.getAudioInputStream(fileIn);
			audioInputStream = AudioSystem.getAudioInputStream(desiredFormat, audioInputStream);
			
			// With the requested format this is 2. The fallback of 1 only applies if the format
			// leaves the size unspecified.
			int bytesPerFrame = audioInputStream.getFormat().getFrameSize();
			    if (bytesPerFrame == AudioSystem.NOT_SPECIFIED) {
			        bytesPerFrame = 1; // some default
			    }
			    // Set an arbitrary buffer size of 1024 frames.
			    
			    int numBytes = 1024 * bytesPerFrame;
			    byte audioBytes[] = new byte[numBytes];
			    // One short per two bytes: 1024 frames * 2 bytes = 2048 bytes, which gives 1024
			    // shorts.
			    short audioShorts[] = new short[(audioBytes.length)/2];
			    int numberOfBytesRead = 0;
			    
			    while  ((numberOfBytesRead = audioInputStream.read(audioBytes)) != -1) {
			    	// A fresh stream per block makes reading start at the block's first byte.
			    	// readShort is big-endian, matching the requested format.
			    	DataInputStream dis = new DataInputStream(new ByteArrayInputStream(audioBytes));
			    	// Only the frames filled by this read are converted. Slots past that count
			    	// keep data from the previous block, so pushData is given the count.
			    	for (int i = 0; i<numberOfBytesRead/bytesPerFrame; i++) {
			    		audioShorts[i] = dis.readShort();
			    	}

			    	decoder.pushData(audioShorts, numberOfBytesRead/bytesPerFrame);
			    }			
		} catch (Exception e) {
			// Read or conversion errors return null without a message, unlike the decoder failure
			// reported below.
			return null;
		} finally {
			try {
				if (audioInputStream != null) {
					audioInputStream.close();
				}
			} catch (IOException e) {}
		}

	    // The decoder's state after all data has been pushed decides whether anything is returned.
	    if (decoder.state.equals(J106Decoder.DecoderState.SUCCESSFUL_DECODING)) {
	    	JComboBox<String> bank = new JComboBox<String>();
	    	bank.addItem("A");
	    	bank.addItem("B");
	    	
	    	JTextField suffix = new JTextField();
	    	String name = getSelectedFile().getName();
	    	// Drops the last four characters, so "bank1.wav" becomes "bank1", the default bank
	    	// name.
	    	name = name.substring(0,name.length()-4);
	    	suffix.setText(name);
	    	
	    	JComboBox<String> naming = new JComboBox<String>();
	    	naming.addItem("Start with location");
	    	naming.addItem("Start with name");

	    	Object[] message = {
	    	    "Bank location (A or B):", bank,
	    	    "Bank name:", suffix,
	    	    "Naming rule:", naming
	    	};

	    	int option = JOptionPane.showConfirmDialog(null, message, "Naming options", JOptionPane.OK_CANCEL_OPTION);
	    	
	    	if (option == JOptionPane.OK_OPTION) {
	    		// The last argument is true when "Start with location" is chosen.
	    		return decoder.getReceivedLibrary((String)bank.getSelectedItem(), suffix.getText(), naming.getSelectedItem().equals("Start with location") );
	    	}
	    } else {
	    	JOptionPane.showMessageDialog(core.mainFrame, "Failure (" + decoder.state + ") when importing tape data from " + getSelectedFile().getName() + ". Aborting operation.");
	    }
		return null;
	}
}
