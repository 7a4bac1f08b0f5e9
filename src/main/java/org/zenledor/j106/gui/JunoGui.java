/*
 * Builds the synthesizer editor panel: sliders, switches, buttons and LED indicators placed at
 * fixed coordinates for a 728 x 480 layout, a library list view and the core's MIDI keyboard, then
 * scaled to 125 % in the constructor. One GuiListener receives the events of every control and
 * turns them into core.controlChange calls, library edits, input-dump handling, undo, compare,
 * randomize and keyboard actions. setPatch copies a patch into the controls, setLibrary fills the
 * view, and three methods switch groups of controls on or off. The LEDs hold the range, waveform
 * and chorus state that the listener checks before sending, and the core's manualMode and
 * inputDumpMode flags are read and written here.
 */
package org.zenledor.j106.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import org.zenledor.j106.library.ExtendedLibrary;
import org.zenledor.j106.library.ExtendedPatch;
import org.zenledor.jcustomgui.JCustomButton;
import org.zenledor.jcustomgui.JCustomEvent;
import org.zenledor.jcustomgui.JCustomIndicator;
import org.zenledor.jcustomgui.JCustomListener;
import org.zenledor.jcustomgui.JCustomPanel;
import org.zenledor.jcustomgui.JCustomSlider;

/**
 * Juno Gui with elements for selecting a patch, change patch content, saving patches, input-dump mode,
 * midi-keyboard for editing mode and input mode.
 */
public class JunoGui extends JCustomPanel {

	/**
	 * Supplies images, patch and library operations, the MIDI keyboard and the mode flags this
	 * panel reads and writes. The constructor dereferences it at once, including core.midiKeyboard
	 * and core.mainFrame, so all three must exist before construction.
	 */
	Core core;
	/**
	 * List of library patches; its selected index drives rename, duplicate, erase and edit in the
	 * listener, and each of them does nothing while no entry is selected.
	 */
	LibraryView view;
	// indicators for range, waveform and chorus
	JCustomIndicator range16;
	JCustomIndicator range8;
	JCustomIndicator range4;
	JCustomIndicator square;
	JCustomIndicator saw;
	JCustomIndicator chorusI;
	JCustomIndicator chorusII;
	// range buttons
	JCustomButton button_range_16;
	JCustomButton button_range_8;
	JCustomButton button_range_4;
	// waveform and chorus buttons
	JCustomButton button_square;
	JCustomButton button_saw;
	/**
	 * Chorus OFF has no LED of its own; it shows as both chorus LEDs being dark.
	 */
	JCustomButton button_chorus_OFF;
	JCustomButton button_chorus_I;
	JCustomButton button_chorus_II;

	// slider for dynamic juno controls
	JCustomSlider sliderLfoRate;
	JCustomSlider sliderLFOdelay;
	JCustomSlider sliderDCOLFO;
	JCustomSlider sliderDCOPWM;
	JCustomSlider slidersublevel;
	JCustomSlider slidernoiselevel;
	JCustomSlider sliderVCFcutoff;
	JCustomSlider sliderresonance;
	JCustomSlider sliderVCFENV;
	JCustomSlider sliderVCFLFO;
	JCustomSlider sliderVCFKYBD;
	JCustomSlider sliderVCAlevel;
	JCustomSlider sliderattack;
	JCustomSlider sliderdecay;
	JCustomSlider slidersustain;
	JCustomSlider sliderrelease;
	JCustomSlider sliderHPfilter;
	JCustomSlider sliderPitch;
	JCustomSlider sliderMod;

	// juno controls with a limited set of values
	JCustomSlider switchPwmSource;
	/**
	 * Two-position controls built as sliders with bounds 0 and 1; setPatch maps patch strings onto
	 * these positions.
	 */
	JCustomSlider switchEnvMode;
	JCustomSlider switchVcaMode;

	// patch-editing buttons
	JCustomButton button_patch_new;
	/**
	 * Save acts on the core's active patch; rename, duplicate, erase and edit act on the selection
	 * in the library view.
	 */
	JCustomButton button_patch_save;
	JCustomButton button_patch_name; // rename
	JCustomButton button_patch_duplicate;
	JCustomButton button_patch_erase;
	JCustomButton button_patch_edit;

	// input mode
	JCustomButton button_input_save;
	/**
	 * Disabled at construction; setExternalMode enables only ignore, and the save, ignore and dump
	 * handlers disable both again.
	 */
	JCustomButton button_input_ignore;

	// midi
	JCustomButton button_keyboard_up; // +octave
	/**
	 * Each octave button disables itself at the keyboard's limit and re-enables the opposite one
	 * when pressed.
	 */
	JCustomButton button_keyboard_down; // -octave
	JCustomButton button_keyboard_mouse;
	JCustomButton button_keyboard_kybd;
	JCustomButton button_keyboard_panic;
	JCustomButton button_input_dump;
	/**
	 * Undo is enabled by setEnabled from core.hasUndoData(); compare and random are the only
	 * buttons whose release events reach the handler.
	 */
	JCustomButton button_patch_undo;
	JCustomButton button_patch_compare;
	JCustomButton button_patch_random;

	// display what actually happens
	JCustomIndicator indicator_patchsave;
	/**
	 * indicator_dump and indicator_manual start from core.inputDumpMode and core.manualMode;
	 * indicator_mouse and indicator_kybd are flipped on each press of their buttons.
	 */
	JCustomIndicator indicator_dump;
	JCustomIndicator indicator_manual;
	JCustomIndicator indicator_received;
	JCustomIndicator indicator_kybd;
	JCustomIndicator indicator_mouse;

	// Parameters passed to the core on control changes
	public enum ControllerId {

		/**
		 * One id serves all three range buttons and one serves all three chorus buttons, and the
		 * value tells them apart: 16, 8 or 4 for range, 0, 1 or 2 for chorus, while square and saw
		 * send 0 or 1.
		 */
		k_button_range,
		k_button_square,
		k_button_saw,
		k_button_chorus,

		/**
		 * Slider and switch ids carry the control's event value unchanged.
		 */
		k_sliderLfoRate,
		k_sliderLFOdelay,
		k_sliderDCOLFO,
		k_sliderDCOPWM,
		k_slidersublevel,
		k_slidernoiselevel,
		k_sliderVCFcutoff,
		k_sliderresonance,
		k_sliderVCFENV,
		k_sliderVCFLFO,
		k_sliderVCFKYBD,
		k_sliderVCAlevel,
		k_sliderattack,
		k_sliderdecay,
		k_slidersustain,
		k_sliderrelease,
		k_sliderHPfilter,

		k_switchPwmSource,
		k_switchEnvMode,
		k_switchVcaMode,
		
		k_controlUndefined
						
	};

	// Related to GUI components
	public enum ComponentId implements JCustomEvent.SourceId {

		/**
		 * Identifies the source of a JCustomEvent; the listener casts getSourceId() to this type,
		 * so every control and the view registered with guiListener has to report one of these.
		 */
		k_button_range_16,
		k_button_range_8,
		k_button_range_4,
		k_button_square,
		k_button_saw,
		k_button_chorus_OFF,
		k_button_chorus_I,
		k_button_chorus_II,

		k_sliderLfoRate,
		k_sliderLFOdelay,
		k_sliderDCOLFO,
		k_sliderDCOPWM,
		k_slidersublevel,
		k_slidernoiselevel,
		k_sliderVCFcutoff,
		k_sliderresonance,
		k_sliderVCFENV,
		k_sliderVCFLFO,
		k_sliderVCFKYBD,
		k_sliderVCAlevel,
		k_sliderattack,
		k_sliderdecay,
		k_slidersustain,
		k_sliderrelease,
		k_sliderHPfilter,

		k_switchPwmSource,
		k_switchEnvMode,
		k_switchVcaMode,

		k_button_patch_new,
		k_button_patch_save,
		k_button_patch_name,
		k_button_patch_duplicate,
		k_button_patch_erase,
		/**
		 * k_view_erase and k_view_edit belong to no button here; the listener handles them in the
		 * same cases as the erase and edit buttons.
		 */
		k_view_erase,
		k_button_patch_edit,

		k_button_input_save,
		k_button_input_ignore,

		k_button_keyboard_up,
		k_button_keyboard_down,
		k_button_keyboard_mouse,
		k_button_keyboard_kybd,
		k_button_keyboard_panic,
		k_button_input_dump,
		// Pitch-Bend/-Modulation
		k_sliderPitch,
		k_sliderMod,

		k_button_patch_undo,
		k_button_patch_compare,
		k_button_patch_random,
		k_view_edit;
	}

	/**
	 * Current absolute scale. setScale(double, boolean) divides the requested scale by it to get
	 * the factor for the children, so it must match the size the children actually have; it starts
	 * at 1.0, the unscaled layout.
	 */
	private double scale = 1.0;
	/**
	 * Font sizes setScale picks for the scales 1.0, 1.25, 1.5 and 1.75.
	 */
	private int fontSize100 = 11;
	private int fontSize125 = 13;
	private int fontSize150 = 17;
	private int fontSize175 = 20;
	
	/**
	 * Holds the name given to a received patch and shows "-------" while none is pending;
	 * patchName shows the active patch and libraryName the loaded library.
	 */
	JTextField receivedPatchName;
	JLabel patchName;
	JLabel libraryName;
	JLabel controlValue;

	/**
	 * Vertical offset of the editor section in the layout.
	 */
	int yOffsetEditor = 39;

	/**
	 * Field initializers run before the constructor body, so guiListener exists when the controls
	 * register it.
	 */
	GuiListener guiListener = new GuiListener();
	/**
	 * Focus traversal policy for the main frame, filled in the constructor with the view and the
	 * editor controls.
	 */
	FocusTracer focusTracer;
    
	/**
	 * Creates the JUNO-106 GUI, layout the user-interface elements.
	 * @param aCore Reference to the core which handles patches and MIDI.
	 */
	public JunoGui (Core aCore) {
		// 910 x 600 is the size at 125 %: the children are placed for 728 x 480, and the constructor
		// scales only them by 1.25 further down.
		super(910, 600);
		// The panel is built hidden and stays invisible until setVisible(true) is called on it.
		setVisible(false);
		core = aCore;
		// Fonts
		Font f = new Font("Monospaced", Font.BOLD, fontSize100);
		// Patch name
		//
		// input mode: Input field for patch/patch name.
		receivedPatchName = new JTextField("");
		// "-------" is the placeholder every input handler restores; the field stays disabled
		// until dump mode or external mode enables it.
		receivedPatchName.setText("-------");
		receivedPatchName.setEnabled(false);
		receivedPatchName.setFont(f);
		receivedPatchName.setOpaque(false);
		receivedPatchName.setBorder(new EmptyBorder(0, 0, 0, 0));
		receivedPatchName.setForeground(new Color(204, 0, 17));
		receivedPatchName.setDisabledTextColor(new Color(100, 0, 17));
		receivedPatchName.setSelectionColor(new Color(204, 0, 17));
		receivedPatchName.setSelectedTextColor(new Color(0, 0, 0));
		// Coordinates and sizes from here on are for the 728 x 480 layout; the setScale calls
		// below enlarge the children afterwards.
		add(receivedPatchName, 12, 377 + yOffsetEditor, 104, 16);
		// Images are fetched by file name through core.getImage and shared by every control built
		// from them.
		Image btnGreyNormal = core.getImage("button_grey.png");
		Image btnGreyActive = core.getImage("button_grey_active.png");
		Image btnOrangeNormal = core.getImage("button_orange.png");
		Image btnOrangeActive = core.getImage("button_orange_active.png");
		Image btnBlueNormal = core.getImage("button_blue.png");
		Image btnBlueActive = core.getImage("button_blue_active.png");

		Image sBtnOrangeNormal = core.getImage("small_button_orange.png");
		Image sBtnOrangeActive = core.getImage("small_button_orange_active.png");
		Image sBtnGreyNormal = core.getImage("small_button_grey.png");
		Image sBtnGreyActive = core.getImage("small_button_grey_active.png");
		Image sliderHandleNormal = core.getImage("slider_handle.png");
		// Special
		Image switchHandleNormal = core.getImage("switch_handle.png");
		Image midi = core.getImage("midi.png");
		Image pitchBendHandle = core.getImage("pbend_handle.png");
		// LEDs
		Image indicatorOn = core.getImage("light_on.png");
		Image indicatorOff = core.getImage("light_off.png");
		// Panel
		setBackground(core.getImage("bg_2.png"));
		setOverlay(core.getImage("bg_hires_layer.png"));
		// MIDI keyboard
		core.midiKeyboard.setBackground(midi);
		add(core.midiKeyboard, 280, 381 + yOffsetEditor);
		// View
		view = new LibraryView(core.getImage("listview.png"), // bg
										core.getImage("library_slider.png"), // slider
				core.getImage("library_button_up.png"), // ^
				core.getImage("library_button_down.png"), // V
				172,
				248,
				16,
				16,
				fontSize100);
		add(view, 8, 105);
		// Pitch | mod
		// ------------
		sliderPitch = new JCustomSlider(ComponentId.k_sliderPitch, pitchBendHandle, 12, 56, 12, 12, 0, 127, false);
		sliderPitch.setElastic(true, 63);
		sliderPitch.setKeyEnabled(false);
		sliderPitch.setMouseWheelEnabled(false);
		// Starts at the same 63 given to setElastic, the middle of the 0 to 127 range.
		sliderPitch.setValue(63);
		sliderMod = new JCustomSlider(ComponentId.k_sliderMod, pitchBendHandle, 12, 56, 12, 12, 0, 127, false);
		sliderMod.setElastic(true, 0);
		sliderMod.setKeyEnabled(false);
		sliderMod.setMouseWheelEnabled(false);
		add(sliderMod, 252, 381 + yOffsetEditor);
		add(sliderPitch, 220, 381 + yOffsetEditor);
		// Sliders
		sliderLfoRate = new JCustomSlider(ComponentId.k_sliderLfoRate, sliderHandleNormal, 24, 96, 24, 16, 0, 127, false);
		sliderLFOdelay = new JCustomSlider(ComponentId.k_sliderLFOdelay, sliderHandleNormal, 24, 96, 24, 16, 0, 127, false);
		sliderDCOLFO = new JCustomSlider(ComponentId.k_sliderDCOLFO, sliderHandleNormal, 24, 96, 24, 16, 0, 127, false);
		sliderDCOPWM = new JCustomSlider(ComponentId.k_sliderDCOPWM, sliderHandleNormal, 24, 96, 24, 16, 0, 127, false);
		slidersublevel = new JCustomSlider(ComponentId.k_slidersublevel, sliderHandleNormal, 24, 96, 24, 16, 0, 127, false);
		slidernoiselevel = new JCustomSlider(ComponentId.k_slidernoiselevel, sliderHandleNormal, 24, 96, 24, 16, 0, 127, false);
		sliderHPfilter = new JCustomSlider(ComponentId.k_sliderHPfilter, sliderHandleNormal, 24, 96, 24, 16, 0, 3, true);
		sliderVCFcutoff = new JCustomSlider(ComponentId.k_sliderVCFcutoff, sliderHandleNormal, 24, 96, 24, 16, 0, 127, false);
		sliderresonance = new JCustomSlider(ComponentId.k_sliderresonance, sliderHandleNormal, 24, 96, 24, 16, 0, 127, false);
		sliderVCFENV = new JCustomSlider(ComponentId.k_sliderVCFENV, sliderHandleNormal, 24, 96, 24, 16, 0, 127, false);
		sliderVCFLFO = new JCustomSlider(ComponentId.k_sliderVCFLFO, sliderHandleNormal, 24, 96, 24, 16, 0, 127, false);
		sliderVCFKYBD = new JCustomSlider(ComponentId.k_sliderVCFKYBD, sliderHandleNormal, 24, 96, 24, 16, 0, 127, false);
		sliderVCAlevel = new JCustomSlider(ComponentId.k_sliderVCAlevel, sliderHandleNormal, 24, 96, 24, 16, 0, 127, false);
		sliderattack = new JCustomSlider(ComponentId.k_sliderattack, sliderHandleNormal, 24, 96, 24, 16, 0, 127, false);
		sliderdecay = new JCustomSlider(ComponentId.k_sliderdecay, sliderHandleNormal, 24, 96, 24, 16, 0, 127, false);
		slidersustain = new JCustomSlider(ComponentId.k_slidersustain, sliderHandleNormal, 24, 96, 24, 16, 0, 127, false);
		sliderrelease = new JCustomSlider(ComponentId.k_sliderrelease, sliderHandleNormal, 24, 96, 24, 16, 0, 127, false);
		// two-position switches
		switchPwmSource = new JCustomSlider(ComponentId.k_switchPwmSource, switchHandleNormal, 16, 32, 16, 16, 0, 1, true);
		switchEnvMode = new JCustomSlider(ComponentId.k_switchEnvMode, switchHandleNormal, 16, 32, 16, 16, 0, 1, true);
		switchVcaMode = new JCustomSlider(ComponentId.k_switchVcaMode, switchHandleNormal, 16, 32, 16, 16, 0, 1, true);
		// Add the sliders to the GUI..
		add(sliderLfoRate, 208, 53 + yOffsetEditor);
		add(sliderLFOdelay, 236, 53 + yOffsetEditor);
		add(sliderDCOLFO, 408, 53 + yOffsetEditor);
		add(sliderDCOPWM, 436, 53 + yOffsetEditor);
		add(slidersublevel, 596, 53 + yOffsetEditor);
		add(slidernoiselevel, 624, 53 + yOffsetEditor);
		add(sliderHPfilter, 688, 53 + yOffsetEditor);
		add(sliderVCFcutoff, 204, 213 + yOffsetEditor);
		add(sliderresonance, 232, 213 + yOffsetEditor);
		add(sliderVCFENV, 312, 213 + yOffsetEditor);
		add(sliderVCFLFO, 340, 213 + yOffsetEditor);
		add(sliderVCFKYBD, 368, 213 + yOffsetEditor);
		add(sliderVCAlevel, 456, 213 + yOffsetEditor);
		add(sliderattack, 508, 213 + yOffsetEditor);
		add(sliderdecay, 536, 213 + yOffsetEditor);
		add(slidersustain, 564, 213 + yOffsetEditor);
		add(sliderrelease, 592, 213 + yOffsetEditor);
		// Switches
		add(switchPwmSource, 480, 85 + yOffsetEditor);
		add(switchEnvMode, 276, 245 + yOffsetEditor);
		add(switchVcaMode, 420, 245 + yOffsetEditor);
		// Buttons
		button_range_16 = new JCustomButton(ComponentId.k_button_range_16, btnGreyNormal, btnGreyActive, 28, 20);
		button_range_8 = new JCustomButton(ComponentId.k_button_range_8, btnGreyNormal, btnGreyActive, 28, 20);
		button_range_4 = new JCustomButton(ComponentId.k_button_range_4, btnGreyNormal, btnGreyActive, 28, 20);
		button_square = new JCustomButton(ComponentId.k_button_square, btnGreyNormal, btnGreyActive, 28, 20);
		button_saw = new JCustomButton(ComponentId.k_button_saw, btnGreyNormal, btnGreyActive, 28, 20);
		button_chorus_OFF = new JCustomButton(ComponentId.k_button_chorus_OFF, btnGreyNormal, btnGreyActive, 28, 20);
		button_chorus_I = new JCustomButton(ComponentId.k_button_chorus_I, btnOrangeNormal, btnOrangeActive, 28, 20);
		button_chorus_II = new JCustomButton(ComponentId.k_button_chorus_II, btnOrangeNormal, btnOrangeActive, 28, 20);
		button_patch_new = new JCustomButton(ComponentId.k_button_patch_new, btnGreyNormal, btnGreyActive, 28, 20);
		button_patch_save = new JCustomButton(ComponentId.k_button_patch_save, sBtnOrangeNormal, sBtnOrangeActive, 20, 16);
		button_patch_undo = new JCustomButton(ComponentId.k_button_patch_undo, sBtnGreyNormal, sBtnGreyActive, 20, 16);
		button_patch_compare = new JCustomButton(ComponentId.k_button_patch_compare, sBtnGreyNormal, sBtnGreyActive, 20, 16);
		button_patch_random = new JCustomButton(ComponentId.k_button_patch_random, sBtnGreyNormal, sBtnGreyActive, 20, 16);
		button_patch_name = new JCustomButton(ComponentId.k_button_patch_name, btnGreyNormal, btnGreyActive, 28, 20);
		button_patch_duplicate = new JCustomButton(ComponentId.k_button_patch_duplicate, btnGreyNormal, btnGreyActive, 28, 20);
		button_patch_erase = new JCustomButton(ComponentId.k_button_patch_erase, btnGreyNormal, btnGreyActive, 28, 20);
		button_patch_edit = new JCustomButton(ComponentId.k_button_patch_edit, btnBlueNormal, btnBlueActive, 28, 20);
		button_input_save = new JCustomButton(ComponentId.k_button_input_save, sBtnOrangeNormal, sBtnOrangeActive, 20, 16);
		button_input_ignore = new JCustomButton(ComponentId.k_button_input_ignore, sBtnGreyNormal, sBtnGreyActive, 20, 16);
		button_input_dump = new JCustomButton(ComponentId.k_button_input_dump, btnGreyNormal, btnGreyActive, 28, 20);
		button_keyboard_up = new JCustomButton(ComponentId.k_button_keyboard_up, btnGreyNormal, btnGreyActive, 28, 20);
		button_keyboard_down = new JCustomButton(ComponentId.k_button_keyboard_down, btnGreyNormal, btnGreyActive, 28, 20);
		button_keyboard_mouse = new JCustomButton(ComponentId.k_button_keyboard_mouse, btnGreyNormal, btnGreyActive, 28, 20);
		button_keyboard_kybd = new JCustomButton(ComponentId.k_button_keyboard_kybd, btnGreyNormal, btnGreyActive, 28, 20);
		button_keyboard_panic = new JCustomButton(ComponentId.k_button_keyboard_panic, btnBlueNormal, btnBlueActive, 28, 20);
		// Main menu
		add(button_patch_save, 396, 20);
		add(button_patch_undo, 440, 20);
		add(button_patch_compare, 484, 20);
		add(button_patch_random, 548, 20);
		// Patch/Library menu
		add(button_patch_edit, 8, 41 + yOffsetEditor);
		add(button_patch_new, 44, 41 + yOffsetEditor);
		add(button_patch_name, 80, 41 + yOffsetEditor);		
		add(button_patch_duplicate, 116, 41 + yOffsetEditor);
		add(button_patch_erase, 152, 41 + yOffsetEditor);
		// Input mode
		add(button_input_save, 128, 377 + yOffsetEditor);
		add(button_input_ignore, 160, 377 + yOffsetEditor);
		add(button_input_dump, 8, 417 + yOffsetEditor);
		// MIDI
		add(button_keyboard_down, 396, 353 + yOffsetEditor);
		add(button_keyboard_up, 432, 353 + yOffsetEditor);
		add(button_keyboard_mouse, 532, 353 + yOffsetEditor);
		add(button_keyboard_kybd, 568, 353 + yOffsetEditor);
		add(button_keyboard_panic, 664, 353 + yOffsetEditor);

		// Octave preset
		add(button_range_16, 300, 89 + yOffsetEditor);
		add(button_range_8, 328, 89 + yOffsetEditor);
		add(button_range_4, 356, 89 + yOffsetEditor);
		// Wave preset
		add(button_square, 516, 89 + yOffsetEditor);
		add(button_saw, 544, 89 + yOffsetEditor);
		// Chorus preset
		add(button_chorus_OFF, 640, 245 + yOffsetEditor);
		add(button_chorus_I, 668, 245 + yOffsetEditor);
		add(button_chorus_II, 696, 245 + yOffsetEditor);
		// Buttons (Mode)
		button_input_save.setEnabled(false);
		button_input_ignore.setEnabled(false);
		// Patch params with independent LEDs
		range16 = new JCustomIndicator(indicatorOn, indicatorOff, 12, 12);
		range8 = new JCustomIndicator(indicatorOn, indicatorOff, 12, 12);
		range4 = new JCustomIndicator(indicatorOn, indicatorOff, 12, 12);
		square = new JCustomIndicator(indicatorOn, indicatorOff, 12, 12);
		saw = new JCustomIndicator(indicatorOn, indicatorOff, 12, 12);
		chorusI = new JCustomIndicator(indicatorOn, indicatorOff, 12, 12);
		chorusII = new JCustomIndicator(indicatorOn, indicatorOff, 12, 12);
		// Mode
		indicator_dump = new JCustomIndicator(indicatorOn, indicatorOff, 12, 12);
		indicator_manual = new JCustomIndicator(indicatorOn, indicatorOff, 12, 12);
		indicator_received = new JCustomIndicator(indicatorOn, indicatorOff, 12, 12);
		indicator_kybd = new JCustomIndicator(indicatorOn, indicatorOff, 12, 12);
		indicator_mouse = new JCustomIndicator(indicatorOn, indicatorOff, 12, 12);
		indicator_patchsave = new JCustomIndicator(indicatorOn, indicatorOff, 12, 12);
		// Add indicators
		add(range16, 308, 73 + yOffsetEditor);
		add(range8, 336, 73 + yOffsetEditor);
		add(range4, 364, 73 + yOffsetEditor);
		add(square, 524, 73 + yOffsetEditor);
		add(saw, 552, 73 + yOffsetEditor);
		add(chorusI, 676, 229 + yOffsetEditor);
		add(chorusII, 704, 229 + yOffsetEditor);
		add(indicator_dump, 6, 401 + yOffsetEditor);
		add(indicator_manual, 74, 401 + yOffsetEditor);
		add(indicator_received, 6, 361 + yOffsetEditor);
		add(indicator_kybd, 576, 337 + yOffsetEditor);
		add(indicator_mouse, 540, 337 + yOffsetEditor);
		add(indicator_patchsave, 376, 4);
		// Set defaults
		indicator_dump.setValue(core.inputDumpMode);
		indicator_manual.setValue(core.manualMode);
		indicator_received.setValue(false);
		//
		// Patch-Name (without edit field)
		//
		patchName = new JLabel();
		patchName.setFont(f);
		patchName.setForeground(new Color(204, 0, 17));
		patchName.setOpaque(false);
		add(patchName, 196, 20, 186, 16);
		// double click on the patch name selects the active patch in the library
		patchName.addMouseListener (new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (core.manualMode == false && e.getClickCount() > 1){	
					int index = core.getIndexOfActivePatch();
					if (index > -1){
						view.setSelectedIndex(index );
						view.ensureIndexIsVisible(index);	
					}
				}
			}
		});	
		//
		// Library Name
		//
		libraryName = new JLabel();
		libraryName.setFont(f);
		libraryName.setForeground(new Color(204, 0, 17));
		libraryName.setOpaque(false);
		add(libraryName, 12, 20, 164, 16);
		// Scale to 125 %: first the children only, then the panel itself
		setScale(1.25, false);
		setScale(1.25, true);
		// Render elements
		repaint();
		// -----------------
		// register to events
		// -----------------
		sliderPitch.addGuiListener(guiListener);
		sliderMod.addGuiListener(guiListener);
		button_range_16.addGuiListener(guiListener);
		button_range_8.addGuiListener(guiListener);
		button_range_4.addGuiListener(guiListener);
		button_square.addGuiListener(guiListener);
		button_saw.addGuiListener(guiListener);
		button_chorus_OFF.addGuiListener(guiListener);
		button_chorus_I.addGuiListener(guiListener);
		button_chorus_II.addGuiListener(guiListener);
		sliderLfoRate.addGuiListener(guiListener);
		sliderLFOdelay.addGuiListener(guiListener);
		sliderDCOLFO.addGuiListener(guiListener);
		sliderDCOPWM.addGuiListener(guiListener);
		slidersublevel.addGuiListener(guiListener);
		slidernoiselevel.addGuiListener(guiListener);
		sliderHPfilter.addGuiListener(guiListener);
		sliderVCFcutoff.addGuiListener(guiListener);
		sliderresonance.addGuiListener(guiListener);
		sliderVCFENV.addGuiListener(guiListener);
		sliderVCFLFO.addGuiListener(guiListener);
		sliderVCFKYBD.addGuiListener(guiListener);
		sliderVCAlevel.addGuiListener(guiListener);
		sliderattack.addGuiListener(guiListener);
		sliderdecay.addGuiListener(guiListener);
		slidersustain.addGuiListener(guiListener);
		sliderrelease.addGuiListener(guiListener);
		switchPwmSource.addGuiListener(guiListener);
		switchEnvMode.addGuiListener(guiListener);
		switchVcaMode.addGuiListener(guiListener);
		button_patch_new.addGuiListener(guiListener);
		button_patch_save.addGuiListener(guiListener);
		button_patch_name.addGuiListener(guiListener);
		button_patch_duplicate.addGuiListener(guiListener);
		button_patch_erase.addGuiListener(guiListener);
		button_patch_edit.addGuiListener(guiListener);
		button_input_save.addGuiListener(guiListener);
		button_input_ignore.addGuiListener(guiListener);
		button_input_dump.addGuiListener(guiListener);
		button_keyboard_up.addGuiListener(guiListener);
		button_keyboard_down.addGuiListener(guiListener);
		button_keyboard_mouse.addGuiListener(guiListener);
		button_keyboard_kybd.addGuiListener(guiListener);
		button_keyboard_panic.addGuiListener(guiListener);
		button_patch_undo.addGuiListener(guiListener);
		button_patch_compare.addGuiListener(guiListener);
		button_patch_random.addGuiListener(guiListener);
		view.addGuiListener(guiListener);

		// individualize keyboard interface (most controls should be suppressed to avoid inconsistent values...)
		button_input_save.setFocusable(false);
		button_input_ignore.setFocusable(false);
		button_input_dump.setFocusable(false);
		button_keyboard_up.setFocusable(false);
		button_keyboard_down.setFocusable(false);
		button_keyboard_mouse.setFocusable(false);
		button_keyboard_kybd.setFocusable(false);
		button_keyboard_panic.setFocusable(false);
		button_patch_undo.setFocusable(false);
		button_patch_compare.setFocusable(false);
		button_patch_random.setFocusable(false);
		button_patch_new.setFocusable(false);
		button_patch_save.setFocusable(false);
		button_patch_name.setFocusable(false);
		button_patch_duplicate.setFocusable(false);
		button_patch_erase.setFocusable(false);
		button_patch_edit.setFocusable(false);
		// Pitch and mod are kept out of focus, and with them out of the traversal list below.
		sliderMod.setFocusable(false);
		sliderPitch.setFocusable(false);
		
		// the library view takes the keyboard focus
		view.setFocusable(true);
		
		// Only the view and the editor controls join the traversal, added in panel order: the
		// library, then the upper row left to right, then the lower row through to the chorus
		// buttons.
		focusTracer = new FocusTracer();
		focusTracer.addTo(view);
		focusTracer.addTo(sliderLfoRate);
		focusTracer.addTo(sliderLFOdelay);
		focusTracer.addTo(button_range_16);
		focusTracer.addTo(button_range_8);
		focusTracer.addTo(button_range_4);
		focusTracer.addTo(sliderDCOLFO);
		focusTracer.addTo(sliderDCOPWM);
		focusTracer.addTo(switchPwmSource);
		focusTracer.addTo(button_square);
		focusTracer.addTo(button_saw);
		focusTracer.addTo(slidersublevel);
		focusTracer.addTo(slidernoiselevel);
		focusTracer.addTo(sliderHPfilter);
		focusTracer.addTo(sliderVCFcutoff);
		focusTracer.addTo(sliderresonance);
		focusTracer.addTo(switchEnvMode);
		focusTracer.addTo(sliderVCFENV);
		focusTracer.addTo(sliderVCFLFO);
		focusTracer.addTo(sliderVCFKYBD);
		focusTracer.addTo(switchVcaMode);
		focusTracer.addTo(sliderVCAlevel);
		focusTracer.addTo(sliderattack);
		focusTracer.addTo(sliderdecay);
		focusTracer.addTo(slidersustain);
		focusTracer.addTo(sliderrelease);
		focusTracer.addTo(button_chorus_OFF);
		focusTracer.addTo(button_chorus_I);
		focusTracer.addTo(button_chorus_II);
		
		// Key-Listener for every component in the FocusTracer
		for (Component c : focusTracer.getComponentList()) {
			c.addKeyListener(core.midiKeyboard.getKeyListener());
		}
		// .. and add the focus tracer to the GUI
		core.mainFrame.setFocusTraversalPolicy(focusTracer);
				
		// Initialize Gui
		setPatch(new ExtendedPatch());
		
	}
	
	// --------------------------------------------------------------------------------
	// Resizing of GUI elements, useful when using the gui on other 
	// displays with different resolution
	// --------------------------------------------------------------------------------
	/**
	 * Scales the gui components to a new absolute scale (1.0 is the default size).
	 * @param aScale the new scale, i.e. 1.25 or 1.5
	 * @param scaleGui true: also scale the Root Panel bounds and size, else keep bounds and size untouched
	 */
	public void setScale (double aScale, boolean scaleGui) {
		// calculate relative scale (needed for all components)
		double relativeScale = aScale / scale;
		scale = aScale;
		// scale the "root element" (i.e. the JCustomPanel on which the
		// other elements are added
		Rectangle r = this.getBounds();
		// The panel bounds are read before resizing, so setBounds applies the factor to the old
		// size and puts the panel at 0,0.
		if (scaleGui) {
			// size
			setSize ((int)(this.getWidth() * relativeScale), (int)(this.getHeight() * relativeScale));
			setBounds (0, 0, (int)(r.getWidth() * relativeScale), (int)(r.getHeight() * relativeScale));
		}
		
		// iterate all children and check if they are scaleable
		Component[] allComponents = getComponents();
		// Only JCustomSlider, JCustomButton and JCustomIndicator children are scaled in this loop;
		// labels and the text field are handled below, and the view and keyboard last.
		for (Component c : allComponents) {
			if (c instanceof JCustomSlider)
				((JCustomSlider)c).scale(relativeScale);
			if (c instanceof JCustomButton)
				((JCustomButton)c).scale(relativeScale);
			if (c instanceof JCustomIndicator)
				((JCustomIndicator)c).scale(relativeScale);
		}
		
		// Font size is picked by exact double comparison: 1.0 gives 11, 1.25 gives 13, 1.5 gives
		// 17, 1.75 gives 20 (fontSize175). Any other scale falls back to 11.
		int fontSize = fontSize100;
		if (scale == 1.25)
			fontSize = fontSize125;
		if (scale == 1.5)
			fontSize = fontSize150;
		if (scale == 1.75)
			fontSize = fontSize175;
		
		// scale patch font
		Font f = new Font("Monospaced", Font.BOLD, fontSize);	
		
		// Labels keep their place in proportion: patchName at x 196, moved by 1.25, lands at x
		// 245.
		patchName.setFont(f);
		r = patchName.getBounds();
		patchName.setBounds(
			(int)(r.getX() * relativeScale),
			(int)(r.getY() * relativeScale),
			(int)(r.getWidth() * relativeScale),
			(int)(r.getHeight() * relativeScale)
		);		
		libraryName.setFont(f);
		r = libraryName.getBounds();
		libraryName.setBounds(
			(int)(r.getX() * relativeScale),
			(int)(r.getY() * relativeScale),
			(int)(r.getWidth() * relativeScale),
			(int)(r.getHeight() * relativeScale)
		);		
		
		receivedPatchName.setFont(f);
		r = receivedPatchName.getBounds();
		receivedPatchName.setBounds(
			(int)(r.getX() * relativeScale),
			(int)(r.getY() * relativeScale),
			(int)(r.getWidth() * relativeScale),
			(int)(r.getHeight() * relativeScale)
		);
		
		// view has children that should also scale
		view.scale(relativeScale, fontSize);
		// keyboard has children that should also scale
		core.midiKeyboard.scale(relativeScale);
	}

	public double getScale() {
		return scale;
	}

	/**
	 * Replaces the stored scale without resizing anything, so the next setScale(double, boolean)
	 * computes its factor from this value: after setScale(1.0) on a panel at 1.25, setScale(1.25,
	 * false) enlarges the children by 1.25 again.
	 */
	public void setScale(double scale) {
		this.scale = scale;
	}	
	// --------------------------------------------------------------------------------
	// End of scaling
	// --------------------------------------------------------------------------------

	/**
	 * Shows the library in the view, selects an entry and sets the library name in the Gui
	 * @param l the library
	 * @param selected index of the entry to select
	 */
	public void setLibrary (ExtendedLibrary l, int selected) {
		// l must not be null, because its name is read after the view is filled; the view gets the
		// library before the index is selected.
		view.setLibrary(l);
		view.setSelectedIndex(selected);
		libraryName.setText(l.getName());
	}

	/**
	 * Switches the GUI to "external mode": manual mode is set and the editor, patch
	 * and library controls are disabled; only ignoring the input stays enabled.
	 */
	public void setExternalMode () {
		// b is always false here; ignore takes !b and is the one input button left enabled.
		// Keyboard, pitch, mod, undo, compare and random are not touched, so the keyboard stays
		// usable.
		boolean b = false;
		// input field for patchname
		receivedPatchName.setText("External");
		receivedPatchName.setEnabled(true);
		// indicator in GUI
		core.manualMode = true;
		indicator_manual.setValue(true);
		indicator_received.setValue(false);
		indicator_patchsave.setValue(false);
		// chose operation (Patch)
		button_range_16.setEnabled(b);
		button_range_8.setEnabled(b);
		button_range_4.setEnabled(b);
		button_square.setEnabled(b);
		button_saw.setEnabled(b);
		button_chorus_OFF.setEnabled(b);
		button_chorus_I.setEnabled(b);
		button_chorus_II.setEnabled(b);
		// slider
		sliderLfoRate.setEnabled(b);
		sliderLFOdelay.setEnabled(b);
		sliderDCOLFO.setEnabled(b);
		sliderDCOPWM.setEnabled(b);
		slidersublevel.setEnabled(b);
		slidernoiselevel.setEnabled(b);
		sliderHPfilter.setEnabled(b);
		sliderVCFcutoff.setEnabled(b);
		sliderresonance.setEnabled(b);
		sliderVCFENV.setEnabled(b);
		sliderVCFLFO.setEnabled(b);
		sliderVCFKYBD.setEnabled(b);
		sliderVCAlevel.setEnabled(b);
		sliderattack.setEnabled(b);
		sliderdecay.setEnabled(b);
		slidersustain.setEnabled(b);
		sliderrelease.setEnabled(b);
		// switches
		switchPwmSource.setEnabled(b);
		switchEnvMode.setEnabled(b);
		switchVcaMode.setEnabled(b);
		// patch
		button_patch_new.setEnabled(b);
		button_patch_save.setEnabled(b);
		button_patch_name.setEnabled(b);
		button_patch_duplicate.setEnabled(b);
		button_patch_erase.setEnabled(b);
		button_patch_edit.setEnabled(b);
		// input/import
		button_input_save.setEnabled(false);
		button_input_ignore.setEnabled(!b);
		button_input_dump.setEnabled(b);
		// library
		view.setEnabled(false);
		repaint();
	}


	/**
	 * Switches only the sound controls and the library view; patch, input, keyboard, pitch, mod,
	 * undo, compare and random buttons keep their state.
	 */
	public void setEditorEnabled(boolean b) {
		button_range_16.setEnabled(b);
		button_range_8.setEnabled(b);
		button_range_4.setEnabled(b);
		button_square.setEnabled(b);
		button_saw.setEnabled(b);
		button_chorus_OFF.setEnabled(b);
		button_chorus_I.setEnabled(b);
		button_chorus_II.setEnabled(b);
		// slider
		sliderLfoRate.setEnabled(b);
		sliderLFOdelay.setEnabled(b);
		sliderDCOLFO.setEnabled(b);
		sliderDCOPWM.setEnabled(b);
		slidersublevel.setEnabled(b);
		slidernoiselevel.setEnabled(b);
		sliderHPfilter.setEnabled(b);
		sliderVCFcutoff.setEnabled(b);
		sliderresonance.setEnabled(b);
		sliderVCFENV.setEnabled(b);
		sliderVCFLFO.setEnabled(b);
		sliderVCFKYBD.setEnabled(b);
		sliderVCAlevel.setEnabled(b);
		sliderattack.setEnabled(b);
		sliderdecay.setEnabled(b);
		slidersustain.setEnabled(b);
		sliderrelease.setEnabled(b);
		// switches
		switchPwmSource.setEnabled(b);
		switchEnvMode.setEnabled(b);
		switchVcaMode.setEnabled(b);
		// library
		view.setEnabled(b);
		repaint();
	}

	
	
	//
	// enables or disables all controls; undo depends on available undo data
	//
	@Override
	public void setEnabled(boolean b) {
		sliderPitch.setEnabled(b);
		sliderMod.setEnabled(b);
		button_range_16.setEnabled(b);
		button_range_8.setEnabled(b);
		button_range_4.setEnabled(b);
		button_square.setEnabled(b);
		button_saw.setEnabled(b);
		button_chorus_OFF.setEnabled(b);
		button_chorus_I.setEnabled(b);
		button_chorus_II.setEnabled(b);
		// slider
		sliderLfoRate.setEnabled(b);
		sliderLFOdelay.setEnabled(b);
		sliderDCOLFO.setEnabled(b);
		sliderDCOPWM.setEnabled(b);
		slidersublevel.setEnabled(b);
		slidernoiselevel.setEnabled(b);
		sliderHPfilter.setEnabled(b);
		sliderVCFcutoff.setEnabled(b);
		sliderresonance.setEnabled(b);
		sliderVCFENV.setEnabled(b);
		sliderVCFLFO.setEnabled(b);
		sliderVCFKYBD.setEnabled(b);
		sliderVCAlevel.setEnabled(b);
		sliderattack.setEnabled(b);
		sliderdecay.setEnabled(b);
		slidersustain.setEnabled(b);
		sliderrelease.setEnabled(b);
		// switches
		switchPwmSource.setEnabled(b);
		switchEnvMode.setEnabled(b);
		switchVcaMode.setEnabled(b);
		// patch
		button_patch_new.setEnabled(b);
		button_patch_save.setEnabled(b);
		button_patch_name.setEnabled(b);
		button_patch_duplicate.setEnabled(b);
		button_patch_erase.setEnabled(b);
		button_patch_edit.setEnabled(b);
		// input
		button_input_save.setEnabled(b);
		button_input_ignore.setEnabled(b);
		button_input_dump.setEnabled(b);
		// keyboard
		button_keyboard_up.setEnabled(b);
		button_keyboard_down.setEnabled(b);
		button_keyboard_mouse.setEnabled(b);
		button_keyboard_kybd.setEnabled(b);
		button_keyboard_panic.setEnabled(b);
		// Follows core.hasUndoData() instead of b: setEnabled(false) still enables undo while undo
		// data exists, and setEnabled(true) disables it when there is none.
		button_patch_undo.setEnabled(core.hasUndoData());
		// library
		view.setEnabled(b);
		repaint();
	}


	public void setPatch(ExtendedPatch p) {
		// The LEDs set here are what later button presses compare against, so the loaded patch
		// decides which range or chorus press is sent.
		sliderLfoRate.setValue(p.getLFOrate());
		sliderLFOdelay.setValue(p.getLFOdelay());
		sliderDCOLFO.setValue(p.getDCOLFO());
		sliderDCOPWM.setValue(p.getDCOPWM());
		slidersublevel.setValue(p.getsublevel());
		slidernoiselevel.setValue(p.getnoiselevel());
		sliderVCFcutoff.setValue(p.getVCFcutoff());
		sliderresonance.setValue(p.getresonance());
		sliderVCFENV.setValue(p.getVCFENV());
		sliderVCFLFO.setValue(p.getVCFLFO());
		sliderVCFKYBD.setValue(p.getVCFKYBD());
		sliderVCAlevel.setValue(p.getVCAlevel());
		sliderattack.setValue(p.getattack());
		sliderdecay.setValue(p.getdecay());
		slidersustain.setValue(p.getsustain());
		sliderrelease.setValue(p.getrelease());
		sliderHPfilter.setValue(p.getHPfilter());
		// A range other than 16, 8 or 4 leaves all three range LEDs dark, and then any range press
		// is sent.
		range16.setValue(p.getrange() == 16);
		range8.setValue(p.getrange() == 8);
		range4.setValue(p.getrange() == 4);
		square.setValue(p.getpulse());
		saw.setValue(p.getsaw());
		// Chorus 0, or any value other than 1 and 2, darkens both chorus LEDs. Below, PWM "MAN",
		// ENV "-" and VCA "gate" give switch position 0, and any other string, null included,
		// gives 1, since equals is called on the literal.
		chorusI.setValue(p.getchorus() == 1);
		chorusII.setValue(p.getchorus() == 2);
		// 0 1
		if ("MAN".equals(p.getPWM()))
			switchPwmSource.setValue(0);
		else
			switchPwmSource.setValue(1);
		// 0 1
		if ("-".equals(p.getENV()))
			switchEnvMode.setValue(0);
		else
			switchEnvMode.setValue(1);
		// 0 1
		if ("gate".equals(p.getVCA())) {
			switchVcaMode.setValue(0);
		} else
			switchVcaMode.setValue(1);
		// The same label the rename handler updates when the renamed entry is the active patch.
		patchName.setText(p.getName());
	}

	// --------------------------------------------------------------------------------
	// Listener on GUI elements..
	// --------------------------------------------------------------------------------
	public class GuiListener extends MouseAdapter implements JCustomListener {
		@Override
		public void processEvent(JCustomEvent e) {
	
			// Cast without a check: each source registered with this listener reports a
			// ComponentId.
			ComponentId id = (ComponentId) e.getSourceId();
			
			// release events are only handled for compare and randomize
			if (e.getType() == JCustomEvent.EventType.RELEASE &&
				id != ComponentId.k_button_patch_compare &&
				id != ComponentId.k_button_patch_random)
				return;
 			// Sound controls send core.controlChange, patch buttons work on the view selection,
 			// input and dump buttons reset receivedPatchName, and keyboard buttons drive
 			// core.midiKeyboard. A return inside a case ends the event, which skips nothing
 			// because no code follows the switch.
 			switch (id) {
				// -------------------------------------------------------------------
				// chose operation (Patch)
				// -------------------------------------------------------------------
				// Octave
				case k_button_range_16: {
					// Pressing 16 while 8 is lit lights 16, darkens the other two and sends
					// k_button_range with 16; pressing 16 again sends nothing.
					if (!range16.getValue()) { 
						range16.setValue(true); range8.setValue(false); range4.setValue(false); 
						core.controlChange(ControllerId.k_button_range, 16);
					}
					break;
				}
				case k_button_range_8:
					if (!range8.getValue()) {
						range16.setValue(false); range8.setValue(true); range4.setValue(false);
						core.controlChange(ControllerId.k_button_range, 8);
					}
					break;
				case k_button_range_4:
					if (!range4.getValue()) {
						range16.setValue(false); range8.setValue(false); range4.setValue(true);
						core.controlChange(ControllerId.k_button_range, 4);
					}
					break;
				// Wave
				case k_button_square: {
					// Square toggles: it sends the LED's new state, 1 when it was dark and 0 when
					// it was lit, then sets the LED to match.
					if (square.getValue()) {
						core.controlChange(ControllerId.k_button_square, 0);
						square.setValue(false);
					} else {
						core.controlChange(ControllerId.k_button_square, 1);
						square.setValue(true);
					}
					break;
				}
				case k_button_saw: {
					// Same toggle as square, with the LED flipped by switchValue after sending.
					if (saw.getValue())
						core.controlChange(ControllerId.k_button_saw, 0);
					else
						core.controlChange(ControllerId.k_button_saw, 1);
					saw.switchValue();
					break;
				}
				// Chorus
				case k_button_chorus_OFF:
					// Off sends 0 only while a chorus LED is lit, so repeated presses send nothing
					// more.
					if (chorusI.getValue() || chorusII.getValue()) {
						core.controlChange(ControllerId.k_button_chorus, 0);
						chorusI.setValue(false);
						chorusII.setValue(false);
					}
					break;
				case k_button_chorus_I:
					if (!chorusI.getValue()) {
						core.controlChange(ControllerId.k_button_chorus, 1);
						chorusI.setValue(true);
						chorusII.setValue(false);
					}
					break;
				case k_button_chorus_II:
					if (!chorusII.getValue()) {
						core.controlChange(ControllerId.k_button_chorus, 2);
						chorusI.setValue(false);
						chorusII.setValue(true);
					}
					break;
				// -------------------------------------------------------------------
				// chose operation (Slider)
				// -------------------------------------------------------------------
				case k_sliderLfoRate:
					// Values pass through unchanged within each control's bounds: 0 to 127 for
					// these sliders, 0 to 3 for the HP filter.
					core.controlChange(ControllerId.k_sliderLfoRate, e.getValue());
					break;
				case k_sliderLFOdelay:
					core.controlChange(ControllerId.k_sliderLFOdelay, e.getValue());
					break;
				case k_sliderDCOLFO:
					core.controlChange(ControllerId.k_sliderDCOLFO, e.getValue());
					break;
				case k_sliderDCOPWM:
					core.controlChange(ControllerId.k_sliderDCOPWM, e.getValue());
					break;
				case k_slidersublevel:
					core.controlChange(ControllerId.k_slidersublevel, e.getValue());
					break;
				case k_slidernoiselevel:
					core.controlChange(ControllerId.k_slidernoiselevel, e.getValue());
					break;
				case k_sliderVCFcutoff:
					core.controlChange(ControllerId.k_sliderVCFcutoff, e.getValue());
					break;
				case k_sliderresonance:
					core.controlChange(ControllerId.k_sliderresonance, e.getValue());
					break;
				case k_sliderVCFENV:
					core.controlChange(ControllerId.k_sliderVCFENV, e.getValue());
					break;
				case k_sliderVCFLFO:
					core.controlChange(ControllerId.k_sliderVCFLFO, e.getValue());
					break;
				case k_sliderVCFKYBD:
					core.controlChange(ControllerId.k_sliderVCFKYBD, e.getValue());
					break;
				case k_sliderVCAlevel:
					core.controlChange(ControllerId.k_sliderVCAlevel, e.getValue());
					break;
				case k_sliderattack:
					core.controlChange(ControllerId.k_sliderattack, e.getValue());
					break;
				case k_sliderdecay:
					core.controlChange(ControllerId.k_sliderdecay, e.getValue());
					break;
				case k_slidersustain:
					core.controlChange(ControllerId.k_slidersustain, e.getValue());
					break;
				case k_sliderrelease:
					core.controlChange(ControllerId.k_sliderrelease, e.getValue());
					break;
				case k_sliderHPfilter:
					core.controlChange(ControllerId.k_sliderHPfilter, e.getValue());
					break;
				// -------------------------------------------------------------------
				// chose operation (Switches)
				// -------------------------------------------------------------------
				case k_switchPwmSource:
					// Switch values 0 and 1 match the positions setPatch uses, 0 for "MAN", "-"
					// and "gate".
					core.controlChange(ControllerId.k_switchPwmSource, e.getValue());
					break;
				case k_switchEnvMode:
					core.controlChange(ControllerId.k_switchEnvMode, e.getValue());
					break;
				case k_switchVcaMode:
					core.controlChange(ControllerId.k_switchVcaMode, e.getValue());
					break;
				// -------------------------------------------------------------------
				// patch menu
				// -------------------------------------------------------------------
				case k_button_patch_new: {	
					// core.addPatchClever returns the index the view is updated for; when the new
					// patch is the only entry it is also selected.
					ExtendedPatch p = new ExtendedPatch();
					int index = core.addPatchClever(p);
					// first patch of the library gets selected
					if (core.getLibrarySize() == 1) {
						view.setSelectedIndex(0);
					}
					core.triggerLibraryViewUpdate(index);
				}
				break;
				case k_button_patch_save: {
					core.saveActivePatch();
				}
				break;
				case k_button_patch_name: {
					// Rename works on a copy of the selected entry; the library entry is replaced
					// only after the name passes the cancel, empty and duplicate checks.
					int selected = view.getSelectedIndex();
					if (selected != -1) {
						view.ensureIndexIsVisible(selected);
						view.updateContent();
						ExtendedPatch p = new ExtendedPatch(core.getPatchAt(selected));
						String s = JOptionPane.showInputDialog(core.mainFrame, "Name of Patch", p.getName());
						// Cancel or unchanged
						if (s == null || s.equals(p.getName())) {
							// showInputDialog returns null on Cancel. Every exit path resets the
							// button, including the end of the case when nothing is selected.
							button_patch_name.reset();
							return;
						}
						// Empty name?
						if (s.equals("")) {
							JOptionPane.showMessageDialog(core.mainFrame, "Invalid name. Empty.");
							button_patch_name.reset();
							return;
						}
						// Already taken?
						if (core.hasPatch(s)) {
							// Checks the new name against the whole library; an unchanged name has
							// already returned above, so the patch never clashes with itself.
							JOptionPane.showMessageDialog(core.mainFrame, "Invalid name, library already contains patch with this name.");
							button_patch_name.reset();
							return;
						}
						// Set active patch?
						if (p.getName().equals(core.getActivePatchName())) {
							// The label and the core's active name change too, so later erase and
							// edit, which match the active patch by name, still find it.
							patchName.setText(s);
							core.setActivePatchName(s);
						}
						// Set renaming
						p.setName(s);
						// Renaming is a remove followed by an add of a fresh copy, and
						// core.addPatch decides where it lands, so the index is looked up again
						// with core.getIndexOf before selecting.
						core.removePatchAt(selected);
						core.addPatch(new ExtendedPatch(p));
						
						// select the renamed patch at its new position
						int newSelected = core.getIndexOf(p);
						view.setSelectedIndex(newSelected);
						view.ensureIndexIsVisible(newSelected);
						view.updateContent();
					}
					button_patch_name.reset();
				}
				break;
				case k_button_patch_duplicate: {
					int selected = view.getSelectedIndex();
					if (selected != -1) {
						// The copy goes through core.addPatchClever like a new patch; the view
						// scrolls to it while the selection stays on the original.
						ExtendedPatch copy = new ExtendedPatch(core.getPatchAt(selected));
						int newPatch = core.addPatchClever(copy);
						view.ensureIndexIsVisible(newPatch);
						view.updateContent();
					}
				}
				break;
				case k_button_patch_erase:
				case k_view_erase: {
					// Shared by the erase button and the view's erase event.
					int selected = view.getSelectedIndex();
					if (selected != -1) {
						// check for active patch
						if (core.getPatchAt(selected).getName().equals(core.getActivePatchName())) {
							// The erase button is reset after the dialog even when the view raised
							// the event.
							int opt = JOptionPane.showConfirmDialog(core.mainFrame, "Remove active patch from library?", "Warning", JOptionPane.OK_CANCEL_OPTION);
							button_patch_erase.reset();
							// Only OK erases; Cancel and closing the dialog abort.
							if (opt != JOptionPane.OK_OPTION)
								return;
						}
						// Select previous entry, if the last entry is erased (0-based)
						if (selected == core.getLibrarySize() - 1)
							view.setSelectedIndex(selected - 1);
						// erase from library
						core.removePatchAt(selected);
						// update library view
						view.updateContent();
					}
					break;
				}
				// -------------------------------------------------------------------
				// activate selected library patch
				// -------------------------------------------------------------------
				case k_button_patch_edit:
				case k_view_edit: {
						// Makes the selected entry the active patch through the core; with no
						// selection nothing happens.
						if (view.getSelectedIndex() != -1) {
							int index = view.getSelectedIndex();
							core.setActivePatch(core.getPatchAt(index));
						}
						
						break;
				}
				// -------------------------------------------------------------------
				// Input mode
				// -------------------------------------------------------------------
				case k_button_input_save: {
					// add received patch to library
					core.getReceivedPatch().setName(receivedPatchName.getText());
					// The name comes from the text field before adding, so the library stores the
					// edited name; the reference is cleared afterwards because both calls above
					// need it.
					core.addPatch(core.getReceivedPatch());
					// update manager
					view.updateContent();
					// reset received patch
					core.setReceivedPatch(null);
					// Both input handlers end the same way: placeholder text, field and buttons
					// disabled, manualMode false and the received LED dark.
					receivedPatchName.setText("-------");
					receivedPatchName.setEnabled(false);
					button_input_save.setEnabled(false);
					button_input_ignore.setEnabled(false);
					core.manualMode = false;
					indicator_received.setValue(false);
					break;
				}
				case k_button_input_ignore: {
					// In manual mode the core leaves it through exitManualMode; otherwise the
					// typed name is written into the received patch before the reference is
					// dropped.
					if (core.manualMode) {
						core.exitManualMode();
					} else { 
						core.getReceivedPatch().setName(receivedPatchName.getText());
					}
					core.setReceivedPatch(null);
					receivedPatchName.setText("-------");
					receivedPatchName.setEnabled(false);
					button_input_save.setEnabled(false);
					button_input_ignore.setEnabled(false);
					core.manualMode = false;
					indicator_received.setValue(false);
					break;
				}
				// -------------------------------------------------------------------
				// controller (keyboard)
				// -------------------------------------------------------------------
				case k_button_keyboard_up: {
					// Up re-enables down, shifts the octave, then disables itself once the
					// keyboard cannot go higher; down mirrors this, so neither button stays
					// disabled after the other is pressed.
					if (!button_keyboard_down.isEnabled())
						button_keyboard_down.setEnabled(true);
					core.midiKeyboard.increaseOctave();
					if (!core.midiKeyboard.canIncreaseOctave())
						button_keyboard_up.setEnabled(false);
					break;
				}
				case k_button_keyboard_down: {
					if (!button_keyboard_up.isEnabled())
						button_keyboard_up.setEnabled(true);
					core.midiKeyboard.decreaseOctave();
					if (!core.midiKeyboard.canDecreaseOctave())
						button_keyboard_down.setEnabled(false);
					break;
				}
				case k_button_keyboard_mouse: {
					// Each press inverts the keyboard flag and flips the matching LED alongside
					// it.
					core.midiKeyboard.setMouseEnabled(!core.midiKeyboard.isMouseEnabled());
					indicator_mouse.switchValue();
					break;
				}
				case k_button_keyboard_kybd: {
					core.midiKeyboard.setAbcEnabled(!core.midiKeyboard.isAbcEnabled());
					indicator_kybd.switchValue();
					break;
				}
				case k_button_keyboard_panic: {
					core.midiKeyboard.allNotesOff();
					break;
				}
				// -------------------------------------------------------------------
				// special
				// -------------------------------------------------------------------
				case k_button_input_dump: {
					// switch dump-mode
					core.inputDumpMode = !core.inputDumpMode;
					indicator_dump.setValue(core.inputDumpMode);
					// Reset control elements
					core.setReceivedPatch(null);
					receivedPatchName.setText("-------");
					receivedPatchName.setEnabled(core.inputDumpMode);
					button_input_save.setEnabled(false);
					button_input_ignore.setEnabled(false);
					indicator_received.setValue(false);
					break;
				}
				case k_sliderPitch: {
					// Pitch bend and modulation go straight to the MIDI keyboard with the slider
					// value and never reach controlChange, so the patch is unchanged.
					core.midiKeyboard.pitchBend(e.getValue());
					break;
				}
				case k_sliderMod: {
					core.midiKeyboard.modulation(e.getValue());
					break;
				}
				case k_button_patch_undo: {
					core.undo();
					break;
				}
				// --------------
				// Compare
				// --------------
				case k_button_patch_compare: {
					// Press starts comparing and the matching release ends it; the release filter
					// at the top lets this id through.
					if (e.getType() != JCustomEvent.EventType.RELEASE)
						core.startCompare();
					else
						core.endCompare();
					break;
				}
				// --------------
				// Randomize
				// --------------
				case k_button_patch_random: {
					// Passes the release filter as well but acts only on press, so each click
					// randomizes once.
					if (e.getType() != JCustomEvent.EventType.RELEASE)
						core.randomize();
					break;
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------
	
	
	/**
	 * Mouse Wheel Filter: drops wheel events that reverse the direction
	 * within minDeltaT ms of the previous accepted event.
	 */
	public static class MouseWheelEventFilter {

		 /**
		  * timestamp and currentSign describe the last accepted event; rejected events leave both
		  * unchanged.
		  */
		 long timestamp = 0;
		 long minDeltaT = 3;
		 int currentSign = 0;
		
		/**
		 * Returns true to keep the event. Same-direction events always pass. Example: +1 accepted
		 * at 100 ms, then -1 at 102 ms is dropped since 2 < 3, and -1 at 103 ms passes and becomes
		 * the new direction. A zero rotation counts as a direction of its own.
		 */
		public boolean filterMouseWheelEvent(MouseWheelEvent anEvent) {
			int sign = (int) Math.signum(anEvent.getWheelRotation());
			if (currentSign != sign)
					 if (anEvent.getWhen() - timestamp < minDeltaT)
							 return false;
			timestamp = anEvent.getWhen();
			currentSign = sign;
			return true;
		}
	}
	// --------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------
	Timer randomizeTimer = new Timer(100, new ActionListener () {
		@Override
		public void actionPerformed(ActionEvent e) {
			core.randomize();
		}});
}
