/*
 * A modal dialog that records a tape signal through a J106Decoder on a background thread and shows
 * its peak level and decode progress. RECORD starts two threads: the decoder itself and a
 * GuiUpdater that polls the decoder's average power into the level meter. They share the volatile
 * decoding flag, and clearing it ends the poll loop. The window passes itself to the decoder as
 * its DecoderStateListener, and notifyStateChange turns decoder states into status lamps and
 * button states. After a successful decode, PLAY sends the received library to a J106Encoder and
 * IMPORT merges it into the active library.
 */
package org.zenledor.j106.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Image;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.zenledor.j106.library.ExtendedLibrary;
import org.zenledor.j106.waves.J106Decoder;
import org.zenledor.j106.waves.J106Decoder.DecoderState;
import org.zenledor.j106.waves.J106Decoder.DecoderStateListener;
import org.zenledor.j106.waves.J106Encoder;
import org.zenledor.jcustomgui.JCustomButton;
import org.zenledor.jcustomgui.JCustomEvent;
import org.zenledor.jcustomgui.JCustomEvent.SourceId;
import org.zenledor.jcustomgui.JCustomIndicator;
import org.zenledor.jcustomgui.JCustomListener;
import org.zenledor.jcustomgui.JCustomPanel;

public class TapeWindow extends JDialog implements JCustomListener, DecoderStateListener {
	JPanel innerPanel;
	Core core;

	JCustomButton recordButton;
	JCustomButton stopButton;
	JCustomButton playButton;
	JCustomButton saveButton;
	JCustomButton resetButton;

	JTextField bankName;
	
	/**
	 * Created once in the constructor and reused for every recording, so each RECORD resets it
	 * with initDecoderStates rather than building a new one.
	 */
	J106Decoder decoder; 
	J106Encoder encoder;
	
	private enum ComponentId implements SourceId {
		k_button_record,
		k_button_stop,
		k_button_play,
		k_button_save,
		k_button_reset
	}

	Thread decodingThread = null;
	Thread encodingThread = null;
	Thread monitorThread = null;
	/**
	 * Read by the GuiUpdater thread and written by the button and state handlers; volatile makes a
	 * cleared flag visible to the poll loop.
	 */
	volatile boolean decoding = false;
	/**
	 * Thresholds in dB, ascending; updateVuMeter stops at the first one not reached, so the order
	 * must stay ascending, and the length should match numberOfVuSteps.
	 */
	double[] vuMeterThresholds = {-40.,-20., -10, -5, -3, -0.5};
	/**
	 * Two indicators per step, stored as a pair at indexes i*2 and i*2+1.
	 */
	ArrayList<JCustomIndicator> vuMeter; 
	JLabel vuMeterText;
	int numberOfVuSteps = 6;
	/**
	 * Ordered SYNC, DATA, READY, ERROR, matching the status labels placed beside them.
	 */
	ArrayList<JCustomIndicator> statusMeter; 
	
	/**
	 * Lights the steps whose threshold the value reaches, counting up from the lowest. For
	 * example, -7 dB reaches -40, -20 and -10 but not -5, so three steps light.
	 */
	private void updateVuMeter(double value) {
		int onSteps=0;
		for(int i=0; i<vuMeterThresholds.length; i++) {
			if(value >= vuMeterThresholds[i]) {
				onSteps=i+1;
			} else {
				break;
			}
		}
		for(int i=0; i<numberOfVuSteps; i++) {		
			// Each pair is touched only when its first indicator must change, which skips
			// redundant updates on every 100 ms poll.
			if(vuMeter.get(i*2).getValue() != (i<onSteps)) {
				vuMeter.get(i*2).setValue(i<onSteps);
				vuMeter.get(i*2+1).setValue(i<onSteps);
			}
		}
	}
	
	int numberOfStatusSteps = 4;
	// lights the single indicator matching value (0..1); a negative value turns all off
	private void updateStatusMeter(double value) {
		// Truncation maps the values used by notifyStateChange to lamps: 0 gives 0 (SYNC), 0.25
		// gives 1 (DATA), 0.5 gives 2 (READY) and 0.75 gives 3 (ERROR); -1 gives -4, which matches
		// no lamp.
		int onStep = (int)(numberOfStatusSteps*value);
		for(int i=0; i<numberOfStatusSteps; i++) {
			statusMeter.get(i).setValue(i==onStep);
		}
	}
	
	/**
	 * Polls the decoder's power while decoding is true, so it exits within about 100 ms of
	 * decoding being cleared.
	 */
	class GuiUpdater implements Runnable {
		public void run() {
			Core.debugPrint("ENTER MONITORING");
			while(decoding) {
				// Clamped at -96 dB, which stays below the lowest threshold, so very low or
				// negative-infinite readings light nothing.
				double power = Math.max(decoder.getAveragePower(), -96);
				updateVuMeter(power);
				// An interrupt is printed and the loop goes on; only the flag ends it.
				try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
			}
			Core.debugPrint("EXIT MONITORING");
		}
	}
	
	TapeWindow(Core aCore) {
		// Modal and owned by the main frame.
		super(aCore.mainFrame, true);

		core = aCore;
		
		// Passes this window to the decoder as its DecoderStateListener, so decoder state changes
		// can reach notifyStateChange.
		decoder = new J106Decoder(this, true);

		Font font = new Font("Monospaced", Font.PLAIN, 10);
		Color lightGreyText = new Color(0xCE, 0xCE, 0xCE);
		Color lightGreenVuMeter = new Color(0xF3, 0xFC, 0xE9);
		Color mediumGreyStatus = new Color(0x8E, 0x8C, 0x97);
		// One attribute map is mutated between deriveFont calls, so each font captures the
		// settings current at that point. The bold weight is set last, so it affects only
		// f_vuMeterText; moving that line earlier would make the other fonts bold too.
		Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>();
		attributes.put(TextAttribute.FAMILY, "Helvetica");
		attributes.put(TextAttribute.TRACKING, 0.03);
		attributes.put(TextAttribute.FOREGROUND, lightGreyText);
		attributes.put(TextAttribute.WIDTH, 1.11);
		attributes.put(TextAttribute.SIZE, 14.4);
		attributes.put(TextAttribute.FOREGROUND, lightGreyText);
		Font f_logo = font.deriveFont(attributes);
		attributes.put(TextAttribute.SIZE, 10.8);
		attributes.put(TextAttribute.FOREGROUND, lightGreyText);
		Font f_manualButtons = font.deriveFont(attributes);
		attributes.put(TextAttribute.SIZE, 9.);
		attributes.put(TextAttribute.FOREGROUND, lightGreyText);
		Font f_smallButtons = font.deriveFont(attributes);
		attributes.put(TextAttribute.SIZE, 9.);
		attributes.put(TextAttribute.FOREGROUND, mediumGreyStatus);
		Font f_status = font.deriveFont(attributes);
		attributes.put(TextAttribute.SIZE, 10.8);
		attributes.put(TextAttribute.FOREGROUND, lightGreenVuMeter);
		Font f_vuMeter = font.deriveFont(attributes);
		attributes.put(TextAttribute.SIZE, 8.1);
		attributes.put(TextAttribute.FOREGROUND, lightGreenVuMeter);
		attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
		Font f_vuMeterText = font.deriveFont(attributes);

		JLabel logo = new JLabel("JUNO-106 TAPE DECODER");
		logo.setFont(f_logo);
		logo.setForeground(Color.BLUE);
		JLabel record = new JLabel("RECORD", JLabel.CENTER);
		record.setFont(f_manualButtons);
		JLabel stop = new JLabel("STOP", JLabel.CENTER);
		stop.setFont(f_manualButtons);
		JLabel play = new JLabel("PLAY", JLabel.CENTER);
		play.setFont(f_manualButtons);
		JLabel save = new JLabel("IMPORT", JLabel.CENTER);
		save.setFont(f_smallButtons);
		JLabel reset = new JLabel("RESET", JLabel.CENTER);
		reset.setFont(f_smallButtons);

		JLabel peakLevelText = new JLabel("PEAK LEVEL METER");
		peakLevelText.setFont(f_vuMeterText);
		JLabel bankNameText = new JLabel("BANK NAME");
		bankNameText.setFont(f_vuMeterText);

		bankName = new JTextField("My Juno-106");
		bankName.setFont(f_vuMeter);
		bankName.setOpaque(false);
		bankName.setBorder(new EmptyBorder(0, 0, 0, 0));
		bankName.setCaretColor(lightGreenVuMeter);
		// Puts the caret after the default name, so typing appends to it.
		bankName.setCaretPosition(bankName.getText().length());

		JLabel statusTag = new JLabel("STATUS");
		statusTag.setFont(f_status);
		JLabel status1 = new JLabel("SYNC");
		status1.setFont(f_status);
		JLabel status2 = new JLabel("DATA");
		status2.setFont(f_status);
		JLabel status3 = new JLabel("READY");
		status3.setFont(f_status);
		JLabel status4 = new JLabel("ERROR");
		status4.setFont(f_status);

		Container container = this.getContentPane();
		// The labels, buttons and indicators below are added with pixel coordinates laid over this
		// background image; the text labels share the x positions of the buttons they name.
		JCustomPanel p = new JCustomPanel(472, 282);
		p.setBackground(core.getImage("tapeload.png"));
		
		p.add(logo, 31,23,250,30);
		p.add(record, 124,228,97,15);
		p.add(stop, 225,228,97,15);
		p.add(play, 326,228,97,15);
		p.add(save, 37, 195,50,15);
		p.add(reset, 37, 230,50,15);
		p.add(statusTag, 304,68,50,15);
		p.add(status1, 391,68,50,15);
		p.add(status2, 391,91,50,15);
		p.add(status3, 391,114,50,15);
		p.add(status4, 391,137,50,15);
		JLabel dB0 = new JLabel("dB");
		dB0.setFont(f_vuMeter);
		JLabel dB1 = new JLabel("-40");
		dB1.setFont(f_vuMeter);
		JLabel dB2 = new JLabel("-20");
		dB2.setFont(f_vuMeter);
		JLabel dB3 = new JLabel("-10");
		dB3.setFont(f_vuMeter);
		JLabel dB4 = new JLabel("-5");
		dB4.setFont(f_vuMeter);
		JLabel dB5 = new JLabel("-3");
		dB5.setFont(f_vuMeter);
		JLabel dB6 = new JLabel("0");
		dB6.setFont(f_vuMeter);
		p.add(dB0,92,123,250,30);
		p.add(dB1,113,123,250,30);
		p.add(dB2,133,123,250,30);
		p.add(dB3,153,123,250,30);
		p.add(dB4,177,123,250,30);
		p.add(dB5,196,123,250,30);
		p.add(dB6,219,123,250,30);
		p.add(peakLevelText,113,112,250,15);
		p.add(bankNameText,113,82,250,15);
		p.add(bankName,113,98,250,15);

		Image btnStopNormal = core.getImage("button_tape_stop.png");
		Image btnStopActive = core.getImage("button_tape_stop_active.png");
		Image btnRecNormal = core.getImage("button_tape_rec.png");
		Image btnRecActive = core.getImage("button_tape_rec_active.png");
		Image btnPlayNormal = core.getImage("button_tape_play.png");
		Image btnPlayActive = core.getImage("button_tape_play_active.png");
		Image btnSaveActive = core.getImage("button_tape_green_active.png");
		Image btnReset = core.getImage("button_tape_blue.png");

		recordButton = new JCustomButton(ComponentId.k_button_record, btnRecNormal, btnRecActive, 97, 65);
		recordButton.setFocusable(false);
		recordButton.addGuiListener(this);
		p.add(recordButton, 124,185);

		stopButton = new JCustomButton(ComponentId.k_button_stop, btnStopNormal, btnStopActive, 97, 65);
		stopButton.setFocusable(false);
		stopButton.addGuiListener(this);
		p.add(stopButton, 225,185);

		playButton = new JCustomButton(ComponentId.k_button_play, btnPlayNormal, btnPlayActive,97, 65);
		playButton.setFocusable(false);
		playButton.addGuiListener(this);
		p.add(playButton, 326,185);

		// Both image arguments are the same, so the button looks the same in either state.
		saveButton = new JCustomButton(ComponentId.k_button_save, btnSaveActive, btnSaveActive,50, 30);
		saveButton.setFocusable(false);
		saveButton.addGuiListener(this);
		p.add(saveButton, 37, 185);

		resetButton = new JCustomButton(ComponentId.k_button_reset, btnReset, btnReset,50, 30);
		resetButton.setFocusable(false);
		resetButton.addGuiListener(this);
		p.add(resetButton, 37, 220);

		vuMeter = new ArrayList<JCustomIndicator>();
		// The two indicators of each step sit 18 px apart vertically, and each step is 20 px to
		// the right of the previous one.
		for(int i=0; i<numberOfVuSteps; i++) {
			vuMeter.add(new JCustomIndicator(core.getImage("vu_low_on.png"), core.getImage("vu_low_off.png"), 20, 8));
			vuMeter.add(new JCustomIndicator(core.getImage("vu_low_on.png"), core.getImage("vu_low_off.png"), 20, 8));
			p.add(vuMeter.get(i*2), 112 + i*20, 125);
			p.add(vuMeter.get(i*2+1), 112 + i*20, 143);
		}
		statusMeter = new ArrayList<JCustomIndicator>();
		statusMeter.add(new JCustomIndicator(core.getImage("indicator_status_on_yellow.png"), core.getImage("indicator_status_off.png"), 17, 10));
		p.add(statusMeter.get(0), 363, 68);
		statusMeter.add(new JCustomIndicator(core.getImage("indicator_status_on_yellow.png"), core.getImage("indicator_status_off.png"), 17, 10));
		p.add(statusMeter.get(1), 363, 91);
		statusMeter.add(new JCustomIndicator(core.getImage("indicator_status_on_green.png"), core.getImage("indicator_status_off.png"), 17, 10));
		p.add(statusMeter.get(2), 363, 114);
		statusMeter.add(new JCustomIndicator(core.getImage("indicator_status_on_red.png"), core.getImage("indicator_status_off.png"), 17, 10));
		p.add(statusMeter.get(3), 363, 137);

		// Sets the starting lamp and button states before the dialog is packed.
		init();
		
		this.setUndecorated(false);
		container.add(p);
		this.pack();
		this.setVisible(false);
		this.setResizable(false);
	}

	/**
	 * Turns all lamps and meter steps off and leaves only RECORD and RESET enabled, since nothing
	 * has been decoded yet.
	 */
	public void init() {
		updateStatusMeter(-1);
		updateVuMeter(-100);
		recordButton.setEnabled(true);
		stopButton.setEnabled(false);
		playButton.setEnabled(false);
		saveButton.setEnabled(false);
		resetButton.setEnabled(true);
	}
	
	public void processEvent(JCustomEvent e) {
		// The cast relies on every listened component being created with a ComponentId.
		ComponentId id = (ComponentId)e.getSourceId();
		// Each click acts once: the press does the work, the release is not an action.
		if(e.getType() == JCustomEvent.EventType.RELEASE) return;
		if(id == ComponentId.k_button_record) {
			// The decoder is reset and flagged as started before its thread starts, so the run
			// begins from a clean state.
			decoder.initDecoderStates();
			decoder.isStarted = true;
			// Set before the monitor thread starts; otherwise GuiUpdater would see false and exit
			// at once.
			decoding = true;
			updateStatusMeter(-1);
			decodingThread = new Thread(decoder);
			decodingThread.start();
			recordButton.setEnabled(false);
			recordButton.setPushed(true);
			playButton.setEnabled(false);
			saveButton.setEnabled(false);
			stopButton.setEnabled(true);
			monitorThread = new Thread(new GuiUpdater());
			monitorThread.start();
		} if(id == ComponentId.k_button_stop) {
			decoder.isStarted = false;
			decoding = false;
			// Blanks the meter now rather than waiting for the poll loop to notice the cleared
			// flag.
			updateVuMeter(-100);
			recordButton.setEnabled(true);
			stopButton.setEnabled(false);
		} if(id == ComponentId.k_button_play) {
			encoder = new J106Encoder(true);
			encoder.setLibrary(decoder.getReceivedLibrary("","", true), true);
			// run() is called directly, so playback runs on the calling thread and this handler
			// returns only when it finishes.
			encoder.run();
		} if(id == ComponentId.k_button_save) {
			// Takes the decoded library under the bank name typed by the user.
			ExtendedLibrary library = decoder.getReceivedLibrary("CHANGE", bankName.getText(), true);
			library.setName("Tape interface data");
			// Hides the dialog before handing the library to the merge window.
			setVisible(false);
			core.mergeWindow.mergeToActiveLibrary(library);
		} if(id == ComponentId.k_button_reset) {
		}
	}

	double test = -45;
	double add = 1;
	@Override
	public void notifyStateChange() {
		// Only acts while decoding is true, so states reported after STOP or after a finished run
		// leave the display alone.
		if(decoding) {
			if(decoder.state.equals(DecoderState.SYNC_TONE_NOT_FOUND)) {
				System.out.println("WINDOW SHOWS: "+decoder.state);
				updateStatusMeter(-1);
			}
			if(decoder.state.equals(DecoderState.SYNC_TONE_FOUND)) {
				System.out.println("WINDOW SHOWS: "+decoder.state);
				updateStatusMeter(0);
			}
			if(decoder.state.equals(DecoderState.ATTEMPT_DECODING)) {
				System.out.println("WINDOW SHOWS: "+decoder.state);
				updateStatusMeter(0.25);
			}
			if(decoder.state.equals(DecoderState.SUCCESSFUL_DECODING)) {
				System.out.println("WINDOW SHOWS: "+decoder.state);
				updateStatusMeter(0.5);
				// A successful decode ends the run the same way STOP does: it clears both flags
				// and blanks the meter.
				decoder.isStarted = false;
				decoding = false;
				updateVuMeter(-100);
				recordButton.setEnabled(true);
				stopButton.setEnabled(false);
				// Play and import become usable only after a successful decode. RECORD turns them
				// off, since it clears the previous result, and a failure leaves them off.
				playButton.setEnabled(true);
				saveButton.setEnabled(true);
			}
			// Any of the five failure states lights ERROR and ends the run, but play and import
			// stay disabled.
			if(decoder.state.equals(DecoderState.FAILED_BYTE_FORMAT_ERROR) ||
					decoder.state.equals(DecoderState.FAILED_CHECKSUM_ERROR) ||
					decoder.state.equals(DecoderState.FAILED_HEADER_ERROR) ||
					decoder.state.equals(DecoderState.FAILED_TAIL_ERROR) ||
					decoder.state.equals(DecoderState.FAILED_TIME_OUT)) {
				System.out.println("WINDOW SHOWS: "+decoder.state);
				updateStatusMeter(0.75);
				decoder.isStarted = false;
				decoding = false;
				updateVuMeter(-200);
				recordButton.setEnabled(true);
				stopButton.setEnabled(false);
			}
		}
	}
}
