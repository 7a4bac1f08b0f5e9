/*
 * Coordinates a synthesizer patch editor. It owns the MIDI input, output and thru ports, the
 * active library with a snapshot used to detect unsaved changes, the patch shown in the editor and
 * an undo stack for that patch. Incoming system exclusive messages are sorted by type in
 * receiveMidiMessage: they fill the library, fill a pending received patch, or drive manual mode.
 * Editor moves arrive through controlChange, which updates the active patch and sends it out
 * either as one whole-patch sysex message (JUNO_106) or as a translated single-control message
 * (JU_06). The constructor builds the handlers and windows before any library or patch is set, and
 * port, keyboard, channel and scale settings persist in a properties file through saveState and
 * loadState.
 */
package org.zenledor.j106.gui;

import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;
import javax.swing.JOptionPane;

import org.zenledor.j106.file.BinarySysexFileImportHandler;
import org.zenledor.j106.file.FileHandler;
import org.zenledor.j106.file.JepFileImportHandler;
import org.zenledor.j106.file.LibrarySysexFileExportHandler;
import org.zenledor.j106.file.WavFileImportHandler;
import org.zenledor.j106.gui.JunoGui.ControllerId;
import org.zenledor.j106.library.ExtendedLibrary;
import org.zenledor.j106.library.ExtendedPatch;
import org.zenledor.j106.midi.MidiTranslator;
import org.zenledor.j7midi.MidiIn;
import org.zenledor.j7midi.MidiOut;
import org.zenledor.j7midi.MidiUser;

public class Core implements MidiUser {
	
	
	/**
	 * Sysex message type codes, compared against the second data byte of incoming messages and
	 * written as the third byte of outgoing patch dumps.
	 */
	private static final int SYSEX_MSG_TYPE_PROGRAM_CHANGE  = 0x30;
	private static final int SYSEX_MSG_TYPE_MANUAL_MODE     = 0x31;
	private static final int SYSEX_MSG_TYPE_CONTROL_CHANGE  = 0x32;
	
	/**
	 * Written as the header comment of the saved properties file and returned by getVersion.
	 */
	String version = "3.4.0";
	
	/**
	 * Static, so the static debugPrint can read it; each new Core overwrites it.
	 */
	static boolean DEBUG; // true=print messages to console
	
	/**
	 * While true, each program-change dump is merged into the active library at once. While false,
	 * it is held in receivedPatch until the user saves or ignores it.
	 */
	boolean inputDumpMode = false; // true when library exist and data has been received from the synth
	
	/**
	 * Set by enterManualMode. While true, incoming program changes replace the active patch and
	 * incoming control changes edit it directly.
	 */
	boolean 
	manualMode = false; // true when synchronized with the synth panel (when panel controls the synth
	
	/**
	 * activePatch is always a private copy made in setActivePatch or updateActivePatch, so edits
	 * to it never touch a library entry until saveActivePatch adds a further copy.
	 */
	private ExtendedPatch activePatch,      // patch that is visible in the GUI
	                      receivedPatch;    // patch received from MIDI during inputDumpMode=false
	
	private ExtendedLibrary activeLibrary;
	
	/**
	 * Snapshot taken whenever the library is loaded or saved. hasLibraryChanged compares it with
	 * activeLibrary, which drives the ">" name prefix and the save menu state.
	 */
	private ExtendedLibrary originalLibrary; // original library, to check if changes have been made
	
	/**
	 * When true, incoming short messages are echoed to the output port instead of the thru port.
	 */
	public boolean
	thruRouting = false;
	
	/**
	 * Zero-based channel. It must equal the channel byte of incoming sysex for the message to be
	 * handled, and it is written into outgoing patch dumps.
	 */
	private int midiChannel = 0;
	
	
	private MidiIn input;
	private MidiOut
	output,
	thru;
	
	public MidiKeyboard midiKeyboard;
	
	public AboutWindow aboutWindow;
	public OptionWindow optionWindow;
	public MergeWindowLegacy mergeWindow;
	public TapeWindow tapeWindow;
	
	public FileHandler fileHandler;
	public WavFileImportHandler wavFileImportHandler;
	public BinarySysexFileImportHandler binarySysexFileImportHandler;
	public JepFileImportHandler jepFileImportHandler;
	public LibrarySysexFileExportHandler librarySysexFileExportHandler;
	
	
	public MainFrame mainFrame;
	
	public JunoGui junoGui;
	
	private ImageHandler imageHandler;
	

	public static enum Hardware{
		JUNO_106,
		JU_06
	}
	
	/**
	 * Only JU_06 creates midiTranslator; under JUNO_106 it stays null, and every use of it sits
	 * behind a hardware check.
	 */
	Hardware hardware;
	MidiTranslator midiTranslator;
	

	/**
	 * Base folder for properties.cfg. On Mac, subFolder adds "org/zenledor/" under it in both
	 * saveState and loadState.
	 */
	private String appDataPath = null;
	private boolean subFolder = true; // block for Mac OS compliance

	/**
	 * The order of steps matters here. The undoStack field initializer has already run before this
	 * body, so setLibrary can clear and push on it. The hardware must be set before any patch is
	 * sent. fileHandler and junoGui must exist before setLibrary, which reads the file name and
	 * writes GUI labels. loadState needs optionWindow, midiKeyboard and junoGui in place because
	 * it writes into their controls.
	 */
	public Core(boolean debug) {
		
		DEBUG = debug;
		
		String os = System.getProperty("os.name");
		
		// On Mac the settings go under the user's Application Support in an org/zenledor subfolder.
		// Elsewhere they go in the working directory.
		if(os.contains("Mac OS")){
			debugPrint("Detecting Mac: "+os);
			subFolder = true;
			appDataPath = System.getProperty("user.home") + "/Library/Application Support/";
		}
		else{
			debugPrint("Detecting other OS: "+os);
			subFolder = false;
			appDataPath = System.getProperty("user.dir") + "/";
		}
		
		imageHandler = new ImageHandler();
		
		input = new MidiIn(this);
		output = new MidiOut();
		thru = new MidiOut();
		
		// Fixed to JUNO_106 here, so midiTranslator is left null unless setHardware is called
		// again.
		setHardware(Hardware.JUNO_106);
		
		fileHandler = new FileHandler(this);
		wavFileImportHandler = new WavFileImportHandler(this);
		binarySysexFileImportHandler = new BinarySysexFileImportHandler(this);
		librarySysexFileExportHandler = new LibrarySysexFileExportHandler(this);
		jepFileImportHandler = new JepFileImportHandler(this);
		midiKeyboard = new MidiKeyboard(this, 3);
		
		// init GUI
		mainFrame = new MainFrame(this);
		mainFrame.setVisible(false);
		mainFrame.setResizable(false);
		junoGui = new JunoGui(this);
		junoGui.setVisible(true);
		mainFrame.getContentPane().add(junoGui);
		
		mainFrame.setUndecorated(false);
		mainFrame.pack();
		junoGui.setFocusable(true);
		// Key events reach the on-screen MIDI keyboard through the frame's listener.
		mainFrame.addKeyListener(midiKeyboard.getKeyListener());
		mainFrame.setResizable(false);
		mainFrame.setLocationRelativeTo(null);
		
		// init sub windows
		optionWindow = new OptionWindow(this);
		aboutWindow = new AboutWindow(this);
		mergeWindow = new MergeWindowLegacy(this);
		tapeWindow = new TapeWindow(this);
		
		// Loads the init library, which also makes its first patch active and sends it. The
		// snapshot taken inside setLibrary makes the library count as unchanged until edited.
		setLibrary(ExtendedLibrary.getInitLibrary());
		evaluateLibraryChanged();
		junoGui.view.setSelectedIndex(0);
		junoGui.view.updateContent();
		
		// Runs last so that restored ports, scale and keyboard settings overwrite the defaults the
		// windows were built with.
		loadState();
		mainFrame.setVisible(true);
	}
	
	/* MIDI METHODS */

	public void sendMidiMessage(MidiMessage m){
		// With no output port chosen, the message is dropped without notice.
		if(output.getPortName() != null)
			output.send(m);
	}
	
	/**
	 * getData strips the leading F0, so index 0 is the manufacturer byte, 1 the message type and 2
	 * the channel. Sysex from another manufacturer or another channel is ignored. Whatever the
	 * sysex outcome, short messages are then routed either back to the output port when
	 * thruRouting is on, or to the thru port if one is set; sysex itself is never forwarded.
	 */
	@Override
	public void receiveMidiMessage(MidiMessage m) {
		if (m instanceof SysexMessage){
			byte[] sysexData = ((SysexMessage)m).getData();
			
			if(sysexData[0] != 0x41) return; // Ignore wrong manufacturer for now
			if(sysexData[2] != midiChannel) return;
			
			int messageType = sysexData[1];
			
			// Outside manual mode, a program-change dump becomes receivedPatch and goes one of two
			// ways depending on inputDumpMode.
			if(messageType == SYSEX_MSG_TYPE_PROGRAM_CHANGE && !manualMode){
				
				receivedPatch = patchFromMidiMessage(m);
				
				if(inputDumpMode){
					// addPatchClever decides where the patch lands in the library; the view and
					// the changed marker are refreshed afterwards.
					activeLibrary.addPatchClever(receivedPatch);
					junoGui.view.updateContent();
					junoGui.receivedPatchName.setText(receivedPatch.getName());
					
					evaluateLibraryChanged();
					debugPrint("Patch "+receivedPatch.getName()+" saved.");
				}
				else { // PASSIVE MODE
					
					// Passive mode only announces the patch and enables the save and ignore
					// buttons; the library is left untouched until the user acts.
					junoGui.receivedPatchName.setText(receivedPatch.getName());
					junoGui.receivedPatchName.setEnabled(true);
					junoGui.button_input_save.setEnabled(true);
					junoGui.button_input_ignore.setEnabled(true);
					
					junoGui.indicator_received.setValue(true);
				}
			}
			
			// In manual mode, a program change on the synth replaces the editor patch through
			// setActivePatch, which also resets the undo history.
			if(messageType == SYSEX_MSG_TYPE_PROGRAM_CHANGE && manualMode){
				
				JOptionPane.showMessageDialog(junoGui, "Selecting a patch on the Juno-106 while in manual mode makes the controllers not synchronized to the editor.\n" +
						"Press the manual button on the synthesizer again for consistency.");
				
				ExtendedPatch p = patchFromMidiMessage(m); //TODO: figure out how to set patch name "External" anyway
				setActivePatch(p);
			}
			
			if(messageType == SYSEX_MSG_TYPE_MANUAL_MODE){
				
				// The first manual-mode message from the synth asks before switching.
				// YES_NO_CANCEL is used when the patch has unsaved edits, and OK_CANCEL otherwise.
				if(!manualMode){
					
					int opt = -1;
					
					if(hasPatchChanged()) { // ask save dialogue
						opt= JOptionPane.showConfirmDialog(junoGui, 
								"Entering external mode will synchronize the active patch with your Juno-106.\nDo you want to save the active patch before?", 
								"External mode", 
								JOptionPane.YES_NO_CANCEL_OPTION);
					 }
					 else { // continue dialogue
						 opt= JOptionPane.showConfirmDialog(junoGui, 
								"Entering external mode will synchronize the active patch with your Juno-106.\nContinue?", 
								"External mode", 
								JOptionPane.OK_CANCEL_OPTION);
					}
					
				
					// Only CANCEL or closing the dialog stops here. Every other answer enters manual
					// mode, and YES saves the active patch first.
					if(opt == JOptionPane.CANCEL_OPTION || opt == JOptionPane.CLOSED_OPTION){
						;
					}
					else{ //YES or OK
						if(opt == JOptionPane.YES_OPTION){
							saveActivePatch();
						}
					
						ExtendedPatch p = patchFromMidiMessage(m);
						enterManualMode(p);
					}
				}
				else{ // Already is manual mode: update active 
					// Further manual-mode messages keep the editor in step, with the placeholder
					// name "-----".
					ExtendedPatch p = patchFromMidiMessage(m);
					p.setName("-----");
					setActivePatch(p);
				}
			}	
			
			// Control changes are applied to the active patch only in manual mode; they are not
			// pushed onto the undo stack.
			if(messageType == SYSEX_MSG_TYPE_CONTROL_CHANGE && manualMode){
				// The first argument passed to set is data byte 4 and the second is data byte 3.
				activePatch.set(sysexData[4],sysexData[3]); // param nr, value
				junoGui.setPatch(activePatch);
			}	
		}
		
		// Routing
		if(thruRouting && m instanceof ShortMessage)
			output.send(m);
		else if(thru.getPortName() != null && m instanceof ShortMessage)
			thru.send(m);
		
	}

	/**
	 * Builds a patch from a program-change dump by taking the 18 data bytes after the
	 * manufacturer, type, channel and program bytes. The name is made from the program number. Any
	 * non-sysex message yields null.
	 */
	private ExtendedPatch patchFromMidiMessage(MidiMessage mess){
		
		// Adding 48 turns the digits 1 to 8 into the characters '1' to '8'.
		final int asciiOffset = 48; // 48 is '0' char

		if (mess instanceof SysexMessage){
			
			byte[] 	sysex = new byte[18];
			StringBuffer sbuf = new StringBuffer();
			byte[] sysexData = ((SysexMessage)mess).getData();
			
			// Reads data indices 4 to 21, so the message data must hold at least 22 bytes.
			for(int i = 0; i < 18; i++)
				sysex[i] = sysexData[i+4];
			
			// Program numbers 0 to 63 give group "A" and 64 to 127 give "B". The rest is split
			// into a bank digit and a patch digit, each counted from 1. For example, 13 gives
			// "A26" (13/8=1 gives '2', 13%8=5 gives '6'), and 70 gives "B17" (70%64=6, so '1' and
			// '7').
			int pnr = sysexData[3]; // prog nr, assumed marked "0" at the moment
			
			if(pnr/64 == 0) sbuf.append("A");
			else sbuf.append("B");
			
			pnr %= 64;
			
			sbuf.append((char) ((pnr/8 + 1) + asciiOffset));
			sbuf.append((char) ((pnr%8 + 1) + asciiOffset));
			
			String name = new String(sbuf);
			
			return new ExtendedPatch(name, sysex);
		}
		// Any message other than SysexMessage yields null.
		return null;
	}
	
	/**
	 * Builds a complete 24-byte dump: F0, 0x41, the program-change type, the channel, program
	 * number 0, 18 patch bytes at indices 5 to 22, and F7 at index 23. The patch's sysex array
	 * must hold at least 18 bytes. Being static, it is also usable from places that have no Core
	 * channel to hand.
	 */
	public static byte[] patchToMidiSysex(ExtendedPatch p, int aMidiChannel){
		
		byte[] fromPatch = p.getSysex();
		byte[] d= new byte[24];
		
		// F0 Exclusive
		d[0] = (byte) 0xF0; // start 
		// 41  Manufacturer: Roland
		d[1] = (byte) 0x41;
		// 00110000  ssss (programme change 0011)
		d[2] = (byte) SYSEX_MSG_TYPE_PROGRAM_CHANGE; // todo: fix sub status and MIDI channel
		// DDDD (MIDI channel) 
		d[3] = (byte) aMidiChannel; // MIDI channel
		// pp (program number) 
		d[4] = (byte) 0x00;
		// CCC 18 data bytes
		for(int o = 0; o < 18; o++){
			d[o+5] = fromPatch[o];
		}
		// F7 end of Exclusive
		d[23] = (byte) 0xF7; // end
		
		return d;
	}
	
	/**
	 * Wraps patchToMidiSysex in a SysexMessage on the current midiChannel. Every send of a whole
	 * patch to JUNO_106 hardware goes through here.
	 */
	private MidiMessage patchToMidiMessage(ExtendedPatch p){
		
		
		// F0 Exclusive
		// 41  Manufacturer: Roland
		// 00110000  ssss (programme change 0011)
		// DDDD (MIDI channel)
		// pp (program number)
		// CCC 18 data bytes
		// F7 end of Exclusive
				
		SysexMessage m = new SysexMessage();
		
		byte[] d = patchToMidiSysex(p, midiChannel);
		
		try{
			// If setMessage rejects the bytes, the exception is dropped and m is returned as its
			// no-argument constructor left it.
			m.setMessage(d, d.length);
		}catch(InvalidMidiDataException e){;};
		
		return m;
	}

	public void setMidiOutPort(String name) throws MidiUnavailableException{
		output.setPort(name);
	}
	public String getMidiOutPort(){
		return output.getPortName();
	}
	public void disableMidiOutPort(){
		output.reset();
	}
	public String[] getMidiOutPortNames(){
		return output.getAvailablePorts();
	}
	public void setMidiInPort(String name) throws MidiUnavailableException{
		input.setPort(name);
	}
	
	public void disableMidiInPort(){
		input.reset();
	}
	public String[] getMidiInPortNames(){
		return input.getAvailablePorts();
	}
	
	public void setMidiThruPort(String name) throws MidiUnavailableException{
		thru.setPort(name);
	}
	
	public String getMidiThruPort(){
		return thru.getPortName();
	}
	
	public void disableMidiThruPort(){
		thru.reset();
	}
	
	/**
	 * Only the flag changes here; loadState disables the thru port itself before turning routing
	 * on.
	 */
	public void setMidiThruRouting(boolean b){
		thruRouting = b;
	}
	
	/**
	 * Takes effect on the next filtered incoming message and the next outgoing dump; the value is
	 * not range-checked here.
	 */
	public void setMidiChannel(int aMidiChannel){
		this.midiChannel = aMidiChannel;
	}
	
	public int getMidiChannel(){
		return midiChannel;
	}
	
	/**
	 * Switching to JU_06 creates a fresh translator; switching back leaves the old one in place
	 * without using it.
	 */
	private void setHardware(Hardware aHardware){ //Juno-106 by default
		this.hardware = aHardware;
		if(hardware.equals(Hardware.JU_06))
			midiTranslator = new MidiTranslator();
	}
	protected Hardware getHardware(){
		return hardware;
	}
	
	private ExtendedPatch getActivePatch(){
		return this.activePatch;
	}
	
	/**
	 * Replaces the editor patch with a copy of p, sends p in the form the hardware expects, and
	 * restarts undo history. After the clear, the push leaves a single baseline entry, so
	 * hasChanges is false and the undo and compare buttons are disabled.
	 */
	public void setActivePatch(ExtendedPatch p){
		this.activePatch = new ExtendedPatch(p); // hard copy to avoid changes b address reference
		if(hardware.equals(Hardware.JUNO_106))
			sendMidiMessage(patchToMidiMessage(p));
		else
			for(SysexMessage m : midiTranslator.patchToMidiMessages(p))
				sendMidiMessage(m);
		junoGui.setPatch(activePatch);
		// Clearing first matters: without it, the new patch would stack on top of the old history
		// and compare would show a different patch as the baseline.
		undoStack.clear();
		pushUndo(ControllerId.k_controlUndefined);//TODO: what about this new patch?
		debugPrint("Undo depth: "+undoStack.getDepth());
	}
	
	/**
	 * Shows and sends the undo baseline while the editor is disabled; activePatch and the stack
	 * stay untouched so endCompare can restore the top entry. This send always uses the JUNO_106
	 * dump format, whatever the hardware setting.
	 */
	public void startCompare(){
		ExtendedPatch tmp = undoStack.getBottom().getPatch();
		debugPrint(tmp);
		junoGui.setEditorEnabled(false);
		junoGui.setPatch(tmp);
		sendMidiMessage(patchToMidiMessage(tmp));
		
	}
	
	/**
	 * Restores the newest undo entry to the GUI and the synth and re-enables editing; it is meant
	 * to pair with startCompare.
	 */
	public void endCompare(){
		ExtendedPatch tmp = undoStack.peek().getPatch();
		debugPrint(tmp);
		junoGui.setEditorEnabled(true);
		junoGui.setPatch(tmp);
		sendMidiMessage(patchToMidiMessage(tmp));
	}
	
	/**
	 * The incoming patch is named after "External" with whatever suffix getUniquePatchName adds,
	 * so it can't clash with a library entry. Since that name is absent from the library,
	 * hasPatchChanged reports true until the patch is saved.
	 */
	public void enterManualMode(ExtendedPatch p){
		manualMode = true;
		p.setName(activeLibrary.getUniquePatchName("External"));
		undoStack.clear();
		setActivePatch(p);
		junoGui.setExternalMode();
		
		// System and library menus stay disabled until exitManualMode re-enables them.
		mainFrame.menuSystem.setEnabled(false);
		mainFrame.menuLibrary.setEnabled(false);
	}
	
	public void exitManualMode(){
		junoGui.indicator_manual.setValue(false);
		junoGui.setEnabled(true);
		// Re-sends the patch the editor holds and resets its undo baseline to that patch.
		setActivePatch(getActivePatch()); // the returning patch as it was
		mainFrame.menuSystem.setEnabled(true);
		mainFrame.menuLibrary.setEnabled(true);
	}
	
	/**
	 * Same sending and display as setActivePatch, but keeps the undo stack, which is why undo uses
	 * it to step back without losing history.
	 */
	private void updateActivePatch(ExtendedPatch p){
		this.activePatch = new ExtendedPatch(p);
		if(hardware.equals(Hardware.JUNO_106))
			sendMidiMessage(patchToMidiMessage(p));
		else
			for(SysexMessage m : midiTranslator.patchToMidiMessages(p))
				sendMidiMessage(m);
		junoGui.setPatch(activePatch);
	}
	
	public ExtendedPatch getReceivedPatch(){
		return this.receivedPatch;
	}
	public void setReceivedPatch(ExtendedPatch p){
		this.receivedPatch = p;
	}
	
	public int[] compareToActiveLibrary(ExtendedLibrary aLibrary){
		return ExtendedLibrary.qualitativeCompare(this.activeLibrary, aLibrary);
	}
	
	/**
	 * Chooses how mergeToLibrary treats incoming patches.
	 */
	public enum MergeDuplicateOption{
		OVERWRITE,
		DISCARD,
		SMART,
		INIT_FROM_IMPORTED_LIBRARY
	}
	
	/**
	 * OVERWRITE adds every incoming patch through addPatch. DISCARD adds only those whose name is
	 * not already present. SMART leaves the decision to addPatchClever for each patch.
	 * INIT_FROM_IMPORTED_LIBRARY replaces the whole library. The view is rebuilt with index -1 and
	 * the changed marker is re-evaluated afterwards.
	 */
	public void mergeToLibrary(ExtendedLibrary aLibrary, MergeDuplicateOption anOption){

		switch(anOption){
		case OVERWRITE:
			for(int i = 0; i < aLibrary.size(); i++)
				activeLibrary.addPatch(aLibrary.getPatch(i));
			break;
		case DISCARD:
			for(int i = 0; i < aLibrary.size(); i++)
				if(activeLibrary.getPatch(aLibrary.getPatch(i).getName()) == null)
					activeLibrary.addPatch(aLibrary.getPatch(i));
			break;
		case SMART:
			for(int i = 0; i < aLibrary.size(); i++)
				activeLibrary.addPatchClever(aLibrary.getPatch(i));
			break;
		// setLibrary also takes a new snapshot, so a library replaced this way counts as
		// unchanged.
		case INIT_FROM_IMPORTED_LIBRARY:
			setLibrary(aLibrary);
			fileHandler.setTemporaryFilename(aLibrary.getName());
			break;
		default:
			break;
		}
		
		triggerLibraryViewUpdate(-1);
		//somehow clear the color list
		//MAJOR TODO make the overlap window appear again
		evaluateLibraryChanged();
	}
	
	/**
	 * The public way to install a library: it also takes the snapshot, so the result counts as
	 * unsaved only after later edits.
	 */
	public void setLibrary(ExtendedLibrary anActiveLibrary){
		this.junoGui.libraryName.setText(fileHandler.getLocalFileName());
		this.setLibraryInternal(anActiveLibrary);
		this.originalLibrary = new ExtendedLibrary(this.activeLibrary);
	}
	
	/**
	 * Installs the given object itself as activeLibrary, without copying it. It does not take a
	 * snapshot, so callers such as trimForDuplicates leave the result marked as changed.
	 */
	private void setLibraryInternal(ExtendedLibrary anActiveLibrary){
		this.activeLibrary = anActiveLibrary;
		this.junoGui.libraryName.setText(fileHandler.getLocalFileName());

		junoGui.setLibrary(anActiveLibrary, -1);
		// An empty library leaves the active patch as it is.
		if(activeLibrary.size() != 0)
			setActivePatch(activeLibrary.getPatch(0));
	}
	
	public void setLibraryName(String s){
		activeLibrary.setName(s);
		evaluateLibraryChanged();
	}

	public int getNrofUniquePatches(){
		return ExtendedLibrary.getNrofUnique(this.activeLibrary);
	}
	
	/**
	 * The trimmed library replaces the active one without a new snapshot, so the trim shows as an
	 * unsaved library change.
	 */
	public void trimForDuplicates(int numDigits){
		ExtendedLibrary result = ExtendedLibrary.trimForDuplicates(this.activeLibrary,numDigits);
		setLibraryInternal(result);
		evaluateLibraryChanged();
	}
	
	
	public String getLibraryName(){
		return activeLibrary.getName();
	}
	
	public ExtendedPatch getPatchAt(int anIndex){
		return activeLibrary.getPatch(anIndex);
	}
	
	public boolean hasPatch(String aName){
		return this.activeLibrary.getPatch(aName) != null;
	}
	
	public int getIndexOf(ExtendedPatch aPatch){
		return this.activeLibrary.indexOf(aPatch);
	}
	
	public int getIndexOfActivePatch(){
		return activeLibrary.indexOf(activePatch);
	}
	
	public String getActivePatchName(){
		return activePatch.getName();
	}
	
	/**
	 * Renaming every undo snapshot as well keeps them all carrying the same name as the active
	 * patch.
	 */
	public void setActivePatchName(String aName){
		activePatch.setName(aName);
		undoStack.rename(aName);
	}
	
	/**
	 * Edits the active patch in place and sends it, then pushes an undo entry so randomize can be
	 * undone.
	 */
	public void randomize(){
		
		activePatch.randomize();
		
		if(hardware.equals(Hardware.JUNO_106))
			sendMidiMessage(patchToMidiMessage(activePatch));
		else
			for(SysexMessage m : midiTranslator.patchToMidiMessages(activePatch))
				sendMidiMessage(m);
		junoGui.setPatch(activePatch);
		
		pushUndo(ControllerId.k_controlUndefined);//TODO: what about this new patch?
		debugPrint("Undo depth: "+undoStack.getDepth());
	}
	
	/**
	 * Stores a copy so that later edits to the active patch stay out of the library. Only a
	 * growing library triggers a view refresh, and when it becomes the first patch it is selected.
	 */
	public void saveActivePatch(){
		int patchesInLibraryBefore = getLibrarySize();
		activeLibrary.addPatch(new ExtendedPatch(activePatch)); // hard copy, so later edits stay out of the library
		if(patchesInLibraryBefore < getLibrarySize()){
			junoGui.view.updateContent();
			if(getLibrarySize() == 1)junoGui.view.setSelectedIndex(0);
		}
			
		evaluateLibraryChanged();
		
		int undoDepthBefore = undoStack.getDepth();
		// Resets the baseline to the saved state, so hasChanges becomes false; the name now exists
		// in the library, so hasPatchChanged is false too.
		undoStack.clear();
		pushUndo(ControllerId.k_controlUndefined);//TODO: what about this new patch?
		debugPrint("Undo depth: "+undoDepthBefore+"->"+undoStack.getDepth());
	}
	
	/**
	 * Returns the index reported by addPatchClever and re-evaluates the library marker.
	 */
	public int addPatchClever(ExtendedPatch aPatch){
		int index = activeLibrary.addPatchClever(aPatch);
		evaluateLibraryChanged();
		return index;
	}
	
	/**
	 * Unlike addPatchClever, it also refreshes the patch-changed indicator, because adding or
	 * removing a patch can change whether the active patch name exists in the library.
	 */
	public int addPatch(ExtendedPatch aPatch){
		int index = activeLibrary.addPatch(aPatch);
		updatePatchHasChangesIndicator();
		evaluateLibraryChanged();
		return index;
	}
	public void removePatchAt(int anIndex){
		activeLibrary.remove(anIndex);
		updatePatchHasChangesIndicator();
		evaluateLibraryChanged();
	}
	
	/**
	 * Returns true only when the user cancels or closes the dialog. NO, YES and no pending change
	 * all return false.
	 */
	public boolean patchChangesDialogue(){
		if(hasPatchChanged()){
			int opt = JOptionPane.showConfirmDialog(junoGui, 
					"Active patch contains unsaved changes which will be lost. Save?", 
					"Save option", 
					JOptionPane.YES_NO_CANCEL_OPTION);
			
			if(opt == JOptionPane.YES_OPTION){
				saveActivePatch();
				return false;
			}
			else if(opt == JOptionPane.CANCEL_OPTION || opt == JOptionPane.CLOSED_OPTION){
				return true;
			}
		}
		return false; //TODO:avoid this by making method void
	}
	
	/**
	 * Returns -1 when the user cancels or closes the dialog, which yields -1, or when the library
	 * is to be saved and is not, and 1 otherwise. Callers abort on -1.
	 */
	public int fileStatusDialogue(){
		
		// The first two options save the patch, the library or both, and "Lose changes" just
		// continues. The last option or closing the dialog returns -1, as does a failed library
		// save. The option indices follow the order of the opts array.
		if(hasPatchChanged() && hasLibraryChanged()){
			
			Object[] opts = {"Save patch and library","Save library","Lose changes","Cancel"};
			
			int opt = JOptionPane.showOptionDialog(mainFrame, 
					"Both active patch and library contain unsaved changes. Save?",
				    "Warning",
				    JOptionPane.DEFAULT_OPTION,
				    JOptionPane.QUESTION_MESSAGE,
				    null,
				    opts,
				    opts[0]);
			
			if(opt == 0){
				saveActivePatch();
				if(!saveLibrary()) return -1;
				evaluateLibraryChanged();
			}
			else if(opt == 1){
				if(!saveLibrary()) return -1;
			}
			else if(opt == 2){
				;
			}
			else if((opt == 3) || (opt == JOptionPane.CLOSED_OPTION)){
				return -1;
			}
		}
		else if(hasPatchChanged()){
			// Here "Save Patch and Library" stores the patch into the library and then writes the
			// library, because saving the patch alone would leave it unsaved on disk.
			Object[] opts = {"Save Patch and Library","Lose changes","Cancel"};
			int opt = JOptionPane.showOptionDialog(mainFrame, 
					"Current Patch contains unsaved changes. Save?",
				    "Query",
				    JOptionPane.DEFAULT_OPTION,
				    JOptionPane.QUESTION_MESSAGE,
				    null,
				    opts,
				    opts[0]);
			
			if(opt == 0){
				saveActivePatch();
				if(!saveLibrary()) return -1;
			}
			else if(opt == 1){
				;
			}
			else if((opt == 2) || (opt == JOptionPane.CLOSED_OPTION)){
				return -1;
			}
		}
		else if(hasLibraryChanged()){
			// Option 1, "Lose changes", falls through to return 1 without saving.
			Object[] opts = {"Save Library","Lose changes","Cancel"};
			int opt = JOptionPane.showOptionDialog(mainFrame, 
					"Current Library contains unsaved changes. Save?",
				    "Query",
				    JOptionPane.DEFAULT_OPTION,
				    JOptionPane.QUESTION_MESSAGE,
				    null,
				    opts,
				    opts[0]);
			
			if((opt == 2) || (opt == JOptionPane.CLOSED_OPTION)){
				return -1;
			}
			else if(opt == 0 && !saveLibrary())
				return -1;
		}
		return 1;
	}
	
	/**
	 * Nothing happens if the status dialogue returns -1. Otherwise the init library replaces the
	 * current one, its first patch becomes active, and the file handler is reset so the next save
	 * is not written over the previous file name.
	 */
	public void initNewLibrary(){
		
		int status = fileStatusDialogue();
		
		if(!(status == -1)){
			ExtendedLibrary tmp = ExtendedLibrary.getInitLibrary();
			setLibrary(tmp);
			setActivePatch(tmp.getPatch(0));
			junoGui.view.setSelectedIndex(0);
			junoGui.view.updateContent();
			fileHandler.setDefault();
			fileHandler.setTemporaryFilename(activeLibrary.getName());
			
			evaluateLibraryChanged();
		}
	}
	
	
	public void loadLibraryDialogue(){
		int status = fileStatusDialogue();
		if(status != -1){
			ExtendedLibrary libr = fileHandler.loadLibraryDialogue();
			// A null result from the file handler leaves the current library and patch as they
			// were.
			if(libr != null){
				setLibrary(libr);
				evaluateLibraryChanged();
				// setLibrary has already made the first patch active; repeating it here also moves
				// the view selection to index 0.
				if(libr.size() != 0){ // loaded library contains patches
					setActivePatch(libr.getPatch(0));
					junoGui.view.setSelectedIndex(0);
					junoGui.view.updateContent();
					}
				
			}
		}
	}

	/**
	 * The snapshot is refreshed only when the file handler reports success, so a cancelled or
	 * failed save keeps the changed marker.
	 */
	public void saveLibraryDialogue(){
		boolean saved = fileHandler.saveLibraryDialogue(activeLibrary);
		if(saved){
			originalLibrary = new ExtendedLibrary(activeLibrary);
			evaluateLibraryChanged();
		}
	}
	
	/**
	 * Returns the file handler's result, which fileStatusDialogue uses to abort a close or replace
	 * when writing fails.
	 */
	public boolean saveLibrary(){
		boolean saved = fileHandler.saveLibrary(activeLibrary);
		if(saved){
			originalLibrary = new ExtendedLibrary(activeLibrary);
			evaluateLibraryChanged();
		}
		return saved;
	}
	
	public void exportLibraryToWav(){
		wavFileImportHandler.exportWavDialogue(activeLibrary);
	}
	
	public void exportPatchToSysex(){
		binarySysexFileImportHandler.exportDialogue(activePatch);
	}
	
	public void exportLibraryToSysex(){
		librarySysexFileExportHandler.exportDialogue(activeLibrary);
	}
	
	
	/**
	 * Prints only when the static DEBUG flag was set by the constructor.
	 */
	public static void debugPrint(Object o){
		if(DEBUG){
			System.out.println(o);
		}
	}
	
	/**
	 * Collects the option window's port choices, keyboard state, channel, GUI scale and current
	 * directory. It writes them to properties.cfg under appDataPath, inside org/zenledor/ when
	 * subFolder is set. The scale is stored as a whole percentage, so 1.25 becomes "125" and 1.257
	 * is truncated to "125".
	 */
	public void saveState(){
		
		Properties p = new Properties();
		
		/* Save MIDI state */
		p.setProperty("MIDI IN", (String)optionWindow.midiin.getSelectedItem());
		p.setProperty("MIDI OUT", (String)optionWindow.midiout.getSelectedItem());
		
		// The value "_ROUTE" marks thru routing in place of a port name; loadState checks for that
		// exact string.
		if(optionWindow.midithrurouting.isSelected())
			p.setProperty("MIDI THRU", "_ROUTE");
		else
			p.setProperty("MIDI THRU", (String)optionWindow.midithru.getSelectedItem());
		
		p.setProperty("KEYBOARD OCTAVE", Integer.toString(midiKeyboard.getOctave()));
		p.setProperty("KEYBOARD KEYS", Boolean.toString(junoGui.indicator_kybd.getValue()));
		p.setProperty("KEYBOARD MOUSE", Boolean.toString(junoGui.indicator_mouse.getValue()));
		p.setProperty("MIDI CHANNEL", Integer.toString(midiChannel));
		
		/* Save SCALE */
		p.setProperty("SCALE", Integer.toString((int)(100*junoGui.getScale())));
		
		/* Save FILE PATH */
		p.setProperty("FILE PATH", fileHandler.getCurrentDirectory().getAbsolutePath());

	
		//check if /org/zenledor/ directory exists
		String folderPath;
		// On Mac the subfolder is created when missing. If mkdirs fails or the folder can't be
		// written, the state is not saved and only a debug line is printed.
		boolean directoryExists = false;
		if(subFolder){
			folderPath = appDataPath + "org/zenledor/";
			
			if(new File(folderPath).exists()){
				debugPrint("Dir existed: "+folderPath);
				directoryExists = true;
			}
			else{
				debugPrint("Dir created: "+folderPath);
				directoryExists = new File(folderPath).mkdirs();
			}
		}
		else{
			folderPath = appDataPath;
			directoryExists = true;
		}
		
		if(directoryExists && Files.isWritable(new File(folderPath).toPath())){ // Dir exists or was created, and is writable
			
			String configFilePath = folderPath + "properties.cfg";
		
			try (FileOutputStream out = new FileOutputStream(configFilePath)) {
				debugPrint("State: "+p.toString());
				// The version string becomes the header comment of the file.
				p.store(out, version);
				debugPrint("File saved: "+configFilePath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else{
			debugPrint("Directory did not exist, and could not be created");
		}
	}
	/**
	 * Reads the file saveState writes, from the same path. A missing or unreadable file leaves the
	 * properties empty, and then nothing is applied. Each key is optional, and ports that can't be
	 * opened are counted and reported in a single dialog at the end.
	 */
	public void loadState(){
		
		String configFilePath;
		
		if(subFolder) 
			configFilePath = appDataPath+"org/zenledor/properties.cfg";
		else
			configFilePath = appDataPath+"properties.cfg";
		
		Properties p = new Properties();
		
		try (FileInputStream in = new FileInputStream(configFilePath)) {
			p.load(in);
			Core.debugPrint("Successfully read config file at: "+configFilePath);
		} catch (FileNotFoundException e1) {
			Core.debugPrint("Config file not found at: "+configFilePath);
		} catch (IOException e1) {
			Core.debugPrint("IO exception when reading config file at: "+configFilePath);
		}
		
		
		if(p.isEmpty()){
			Core.debugPrint("Configuration state could not be loaded");
		}
		else{
			Core.debugPrint("Loaded state: "+p.toString());
			int midiPortsUnavailable = 0;
			String value;
			
			/* Load FILE PATH  */
			value = p.getProperty("FILE PATH");
			// A stored directory is used only if it still exists.
			if(value != null){
				File folder = new File(value);
				if(folder.exists()){
					fileHandler.setCurrentDirectory(folder);
					debugPrint("Set path "+value);
				}
				else{
					debugPrint("Path does not exist "+ value);
				}
			}
			
			/* Load MIDI ports */
			/* 		IN */
			value = p.getProperty("MIDI IN");
			if(value != null){
				try {
					setMidiInPort(value);
					optionWindow.midiin.setSelectedItem(value);
				} catch (MidiUnavailableException e) {
					debugPrint("Could not set MIDI in to:"+value);
					midiPortsUnavailable ++;
				}
			}

			/* 		OUT */
			value = p.getProperty("MIDI OUT");
			if(value != null){
				try {
					setMidiOutPort(value);
					optionWindow.midiout.setSelectedItem(value);
				} catch (MidiUnavailableException e) {
					debugPrint("Could not set MIDI out to:"+value);
					midiPortsUnavailable ++;
				}
			}

			/* 		THRU*/
			value = p.getProperty("MIDI THRU");
			if(value != null){
				// The routing marker disables the thru port and its selector before routing is
				// turned on, so incoming short messages go only to the output port.
				if(value.equals("_ROUTE")){
					optionWindow.midithru.setEnabled(false);
					optionWindow.midithrurouting.setSelected(true);
					disableMidiThruPort();
					setMidiThruRouting(true);
				}
				else{
					try {
						setMidiThruPort(value);
						optionWindow.midithru.setSelectedItem(value);
					} catch (MidiUnavailableException e) {
						debugPrint("Could not set MIDI thru to:"+value);
						midiPortsUnavailable ++;
					}
				}
			}
			
			/* Load KEYBOARD state */
			value = p.getProperty("KEYBOARD OCTAVE");
			if(value != null) midiKeyboard.setOctave(Integer.valueOf(value));
			
			// Only one arrow button can be disabled here, checking the lower limit first.
			if(!midiKeyboard.canDecreaseOctave())
				junoGui.button_keyboard_down.setEnabled(false);
			else if(!midiKeyboard.canIncreaseOctave())
				junoGui.button_keyboard_up.setEnabled(false);
			
			value = p.getProperty("KEYBOARD KEYS");
			if(value != null){
				boolean b = Boolean.valueOf(value);
				midiKeyboard.setAbcEnabled(b);
				junoGui.indicator_kybd.setValue(b);
			}
			
			value = p.getProperty("KEYBOARD MOUSE");
			if(value != null){
				boolean b = Boolean.valueOf(value);
				midiKeyboard.setMouseEnabled(b);
				junoGui.indicator_mouse.setValue(b);
			}
			
			value = p.getProperty("MIDI CHANNEL");
			if(value != null){
				int channel = Integer.valueOf(value);
				// Only stored channels 1 to 15 are applied; a stored 0 is skipped, which matches
				// the field's default. The selector shows channels counted from 1, so a stored 3
				// sets midiChannel to 3 and selects item 4.
				if(channel > 0 && channel < 16){
					midiChannel = channel;
					optionWindow.midiChannel.setSelectedItem(channel+1);
				}
			}
			
			/* Load SCALE */
			value = p.getProperty("SCALE");
			if(value != null){
				// Turns the stored percentage back into a factor, so "125" becomes 1.25, applied
				// to the GUI and the frame.
				double fScale = ((double)(Integer.valueOf(value)))/100;
				setScale(fScale, true);
				mainFrame.setScale(fScale);
			}

			
			if(midiPortsUnavailable > 0)
				JOptionPane.showMessageDialog(mainFrame, 
						"There were problems to set one or more of the MIDI ports used in the last session.", 
						"MIDI unavailible exception", 
						JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Marks an unsaved library with a ">" before the file name and enables save; otherwise it
	 * shows the plain name and disables save.
	 */
	private void evaluateLibraryChanged(){
		if(hasLibraryChanged()){
			mainFrame.setSaveEnabled(true);
			junoGui.libraryName.setText(">" + fileHandler.getLocalFileName());
		}
		else {
			junoGui.libraryName.setText(fileHandler.getLocalFileName());
			mainFrame.setSaveEnabled(false);
		}
	}
	
	/**
	 * Exits only when the status dialogue does not return -1; before exiting it stores settings
	 * and resets all three MIDI ports.
	 */
	public void safeExit(){
		
		int status = fileStatusDialogue();
		
		if(!(status == -1)){
			saveState();
			input.reset();
			output.reset();
			thru.reset();
			System.exit(0);
		}
		
	}
	
	/**
	 * True when the newest undo entry differs from the baseline, or when no library patch has the
	 * active patch's name, as with a patch received from the synth that was never saved.
	 */
	public boolean hasPatchChanged(){
		return undoStack.hasChanges() || (activeLibrary.getPatch(activePatch.getName()) == null);
	}
	
	public int getLibrarySize(){
		return activeLibrary.size();
	}
	
	/**
	 * Index -1 is passed by callers that don't want a particular patch scrolled into view.
	 */
	public void triggerLibraryViewUpdate(int aVisibleIndex){
		junoGui.setLibrary(activeLibrary, aVisibleIndex);
	}
	
	/**
	 * Compares the working library with the snapshot taken at the last load or save.
	 */
	public boolean hasLibraryChanged(){
		return !ExtendedLibrary.equals(originalLibrary, activeLibrary);
	}
	
	public boolean isLibraryInit(){
		return activeLibrary.isInitLibrary();
	}

	/**
	 * One undo entry: a patch copy, the control that produced it and the creation time in
	 * milliseconds, which UndoStack uses to merge quick repeated moves.
	 */
	public class UndoState{
		
		private long timeStamp;
		private ExtendedPatch patch;
		private ControllerId controllerId;
		
		public UndoState(ExtendedPatch aPatch, ControllerId aControllerId){
			this.patch = aPatch;
			this.controllerId = aControllerId;
			timeStamp = System.currentTimeMillis(); // get current time, to calculate age of UndoState
		}
		
		public ExtendedPatch getPatch(){
			return this.patch;
		}
		
		public ControllerId getComponentId(){
			return this.controllerId;
		}
		
		public long getAge(){
			return System.currentTimeMillis() - timeStamp; 
		}
		
		@Override
		public String toString(){
			return this.getAge()+" "+this.patch.toString();
		}
		
	}
	
	/**
	 * List-backed history whose entry 0 is the baseline the patch is compared against. Callers
	 * push a baseline right after each clear, because peek, hasChanges and getBottom all need at
	 * least one entry.
	 */
	public class UndoStack{

		/**
		 * Window in milliseconds within which consecutive pushes from the same control are merged.
		 */
		long minDelta = 1000; //1 sec
		
		public UndoStack(){
			stack = new ArrayList<UndoState>();
		}
		
		ArrayList<UndoState> stack;
		
		/**
		 * A push from the same control within minDelta of the top entry replaces that entry, so
		 * one slider drag becomes one undo step. For example, pushes at 0, 400 and 900 ms leave
		 * one entry, because each age is measured from the previous push. The size check keeps the
		 * baseline from ever being replaced.
		 */
		public void push(ExtendedPatch patch, ControllerId aControllerId){
			// first check if continous change, and remove "last" if true
			if(stack.size() > 1){ // the baseline at index 0 never merges
				if(this.peek().getComponentId() == aControllerId){ // same component
					if(this.peek().getAge() < minDelta){ // condition for merge
						stack.remove(stack.size()-1);
						// TODO: what about undo patch name? local variable list and timestamp?
					}
				}
			}
			
			// A copy is stored so later edits to the active patch don't change the history.
			stack.add(new UndoState(new ExtendedPatch(patch), aControllerId));
		}
		
		/**
		 * Compares the contents of the baseline and top patches rather than the stack depth, so
		 * editing a value and then moving it back counts as unchanged.
		 */
		public boolean hasChanges(){
			
			return !this.stack.get(0).getPatch().deepEquals(this.peek().getPatch());
		}
		
		public boolean hasUndoData(){
			
			return (stack.size() > 1);
		}
		
		public UndoState peek(){
			return stack.get(stack.size()-1);
		}
		
		public UndoState getBottom(){
			return stack.get(0);
		}
		
		public int getDepth(){
			return stack.size();
		}
		
		/**
		 * Needs a depth of at least two: undoing from the baseline alone would empty the list and
		 * peek would fail. The undo button's enabled state follows hasUndoData for this reason.
		 */
		public UndoState undo(){
			stack.remove(stack.size()-1);
			return peek();
		}
		public void rename(String aName){
			for(UndoState s : stack)
				s.getPatch().setName(aName);
		}
		
		/**
		 * Leaves the stack empty; the next operation must be a push before peek or hasChanges is
		 * called.
		 */
		public void clear(){
			stack.clear();
		}
		
	}
	
	/**
	 * Initialized before the constructor body runs, because setLibrary in the constructor already
	 * uses it through setActivePatch.
	 */
	private UndoStack undoStack = new UndoStack();
	
	/**
	 * Keeps the save indicator and save button in step with hasPatchChanged after every edit, undo
	 * or library change.
	 */
	private void updatePatchHasChangesIndicator(){
		boolean patchChanged = hasPatchChanged();
		junoGui.indicator_patchsave.setValue(patchChanged);
		junoGui.button_patch_save.setEnabled(patchChanged);
	}
	
	/**
	 * Steps back to the previous entry without clearing history, then updates the buttons, which
	 * disable once only the baseline remains.
	 */
	public void undo(){
		updateActivePatch(undoStack.undo().getPatch());
		updatePatchHasChangesIndicator();
		junoGui.button_patch_undo.setEnabled(undoStack.hasUndoData());
		junoGui.button_patch_compare.setEnabled(undoStack.hasUndoData());
	}
	/**
	 * Snapshots the current active patch under the given control, so quick repeated moves of one
	 * control merge into one entry.
	 */
	public void pushUndo(ControllerId aControllerId){
		undoStack.push(activePatch, aControllerId);
		updatePatchHasChangesIndicator();
		junoGui.button_patch_undo.setEnabled(undoStack.hasUndoData());
		junoGui.button_patch_compare.setEnabled(undoStack.hasUndoData());
	}
	
	
	public boolean hasUndoData(){
		return undoStack.hasUndoData();
	}
	
	public Image getImage(String aName){
		return imageHandler.getImage(aName);
	}
	
	public String getVersion(){
		return this.version;
	}
	/**
	 * Index i holds floor(log2(i)) for 1 to 16, with -1 at index 0; controlChange indexes it with
	 * the range value.
	 */
	static int[] log2 = {-1,0,1,1,2,2,2,2,3,3,3,3,3,3,3,3,4};

	/**
	 * Writes the new value into the active patch, then sends either the whole patch (JUNO_106) or
	 * a single translated control (JU_06), and finally pushes an undo entry under this control.
	 */
	public void controlChange(ControllerId aControllerId, int aValue){
		int 
		ju06value = -1,
		ju06control = -1;
		
		// Scales the editor's 0 to 127 values to about 0 to 255: 127 gives 255 after truncation,
		// and 64 gives 129.
		double multiplier = 2.015748;
	
		switch(aControllerId){
		case k_button_range : 
			getActivePatch().setrange(aValue); 
			ju06control = 0x700;
			// Maps the range value through log2: 16 gives 4-4=0, 8 gives 1, 4 gives 2.
			ju06value = 4 - log2[aValue];
			break;
		case k_button_square : 
			getActivePatch().setpulse(aValue == 1); 
			ju06control = 0x708;
			ju06value = aValue;
			break;
		case k_button_saw : 
			getActivePatch().setsaw(aValue == 1); 
			ju06control = 0x70A;
			ju06value = aValue;
			break;
		case k_button_chorus : 
			getActivePatch().setchorus(aValue); 
			ju06control = 0x1000;
			ju06value = aValue;
			break;
		case k_switchEnvMode : 
			if(aValue == 0) getActivePatch().setENV("-"); else getActivePatch().setENV("+");
			ju06control = 0x806; 
			ju06value = aValue;
			break;
		case k_switchPwmSource :  
			if(aValue == 0) getActivePatch().setPWM("MAN"); else getActivePatch().setPWM("LFO");
			ju06control = 0x706;
			ju06value = aValue;
			break;
		case k_switchVcaMode : 
			if(aValue == 0) getActivePatch().setVCA("gate"); else getActivePatch().setVCA("ENV");
			ju06control = 0x900;
			ju06value = aValue;
			break;
		case k_sliderHPfilter : 
			getActivePatch().setHPfilter(aValue);
			ju06control = 0x800;
			// Each high-pass step becomes 85 units, so 3 gives 255.
			ju06value = aValue*85;
			break;
		case k_sliderDCOLFO : 
			getActivePatch().setDCOLFO(aValue); 
			ju06control = 0x702;
			ju06value = (int)(multiplier*aValue);
			break;
		case k_sliderDCOPWM : 
			getActivePatch().setDCOPWM(aValue); 
			ju06control = 0x704;
			ju06value = (int)(multiplier*aValue);
			break;
		case k_sliderLFOdelay : 
			getActivePatch().setLFOdelay(aValue); 
			ju06control = 0x602;
			ju06value = (int)(multiplier*aValue);
			break;
		case k_sliderLfoRate : 
			getActivePatch().setLFOrate(aValue); 
			ju06control = 0x600;
			ju06value = (int)(multiplier*aValue);
			break;
		case k_sliderVCAlevel : 
			getActivePatch().setVCAlevel(aValue); 
			ju06control = 0x902;
			ju06value = (int)(multiplier*aValue);
			break;
		case k_sliderVCFENV : 
			getActivePatch().setVCFENV(aValue); 
			ju06control = 0x808;
			ju06value = (int)(multiplier*aValue);
			break;
		case k_sliderVCFKYBD: 
			getActivePatch().setVCFKYBD(aValue);
			ju06control = 0x80C;
			ju06value = (int)(multiplier*aValue);
			break;
		case k_sliderVCFLFO: 
			getActivePatch().setVCFLFO(aValue); 
			ju06control = 0x80A;
			ju06value = (int)(multiplier*aValue);
			break;
		case k_sliderVCFcutoff: 
			getActivePatch().setVCFcutoff(aValue); 
			ju06control = 0x802;
			// Cutoff is adjusted and clamped to 0 to 127 before scaling: 100 gives 119.33 and then
			// 240, 0 clamps to 0, and 127 clamps to 127 and gives 255.
			double tmpVal = 1.239*aValue - 4.57;
			if (tmpVal > 127) tmpVal = 127;
			else if (tmpVal < 0) tmpVal = 0;
			ju06value = (int)(multiplier*tmpVal);
			break;
		case k_sliderattack: 
			getActivePatch().setattack(aValue); 
			ju06control = 0xA00;
			ju06value = (int)(multiplier*aValue);
			break;
		case k_sliderdecay: 
			getActivePatch().setdecay(aValue); 
			ju06control = 0xA02;
			ju06value = (int)(multiplier*aValue);
			break;
		case k_slidernoiselevel: 
			getActivePatch().setnoiselevel(aValue);
			ju06control = 0x70E;
			ju06value = (int)(multiplier*aValue);
			break;
		case k_sliderrelease: 
			getActivePatch().setrelease(aValue); 
			ju06control = 0xA06;
			ju06value = (int)(multiplier*aValue);
			break;
		case k_sliderresonance: 
			getActivePatch().setresonance(aValue); 
			ju06control = 0x804;
			ju06value = (int)(multiplier*aValue);
			break;
		case k_slidersublevel: 
			getActivePatch().setsublevel(aValue);
			ju06control = 0x70C;
			ju06value = (int)(multiplier*aValue);
			break;
		case k_slidersustain: 
			getActivePatch().setsustain(aValue); 
			ju06control = 0xA04;
			ju06value = (int)(multiplier*aValue);
			break;
		// No field is changed here, and the translator is still called with -1 for both control
		// and value.
		case k_controlUndefined:
			debugPrint("Suspicous k_controlUndefined"); 
			break;
		}
		
		if(hardware.equals(Hardware.JUNO_106))
			sendMidiMessage(patchToMidiMessage(getActivePatch()));
		else
			sendMidiMessage(midiTranslator.controlToMidiMessage(ju06control,ju06value));
		
		
		// Each move passes its own controller id, so the stack can merge rapid moves of the same
		// control.
		pushUndo(aControllerId);
		
	}
	
	/**
	 * Re-packs the frame after scaling so the window fits the rescaled GUI.
	 */
	public void setScale(double aScale, boolean scaleGui){
		junoGui.setScale(aScale, scaleGui);
		mainFrame.pack();
	}
}
