/*
 * Builds the program's main window: a menu bar with File, Library, View and Help menus whose items
 * all report to this frame's single actionPerformed. That method matches the event source against
 * each item and hands the work to the shared Core object, which owns the library state, the file
 * handlers and the other windows. File imports each yield an ExtendedLibrary that goes through
 * Core's merge window, while exports, saving and loading call Core directly. setSaveEnabled and
 * setScale let other code bring the Save item and the View scale radio items into line with Core's
 * state. Closing the window and the Exit item both end in core.safeExit.
 */
package org.zenledor.j106.gui;

import java.awt.AWTKeyStroke;
import java.awt.Desktop;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.util.HashSet;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;

import org.zenledor.j106.library.ExtendedLibrary;

/**
 * 
 * MainFrame class
 * 
 * Functions:
 * 
 * This is the main frame for the j106 program. All components are connected from here.
 * 
 */
public class MainFrame extends JFrame implements ActionListener {

	/**
	 * Shared application core; every menu action is forwarded to it, and it also supplies the
	 * about, options, tape and merge windows and the import handlers used in actionPerformed.
	 */
	Core core;
	
	private JMenuBar menuBar = new JMenuBar();
	/**
	 * Public, unlike the other menus, so code outside this class can reach the File and Library
	 * menus.
	 */
	public JMenu menuSystem = new JMenu("File");
	public JMenu menuLibrary = new JMenu("Library");
	private JMenu menuHelp = new JMenu("Help");
	private JMenu menuSubImport = new JMenu("Import");
	private JMenu menuSubExport = new JMenu("Export");

	private JMenuItem menuItemImportTapeBackup = new JMenuItem("Tape Save Recording (.wav)");
	private JMenuItem menuItemImportTapeInterface = new JMenuItem("Tape Interface (audio input)");
	private JMenuItem menuItemImportSysex = new JMenuItem("Binary Sysex (.syx)");
	private JMenuItem menuItemImportJep = new JMenuItem("Juno Editor Presets (.jep)");

	private JMenuItem menuItemExportWav = new JMenuItem("Active Library as Tape Save Recording (.wav)");
	private JMenuItem menuItemExportSyx = new JMenuItem("Active Patch as Binary Sysex (.syx)");
	private JMenuItem menuItemExportSyxLibrary = new JMenuItem("Active Library as Binary Sysex files (.syx)");

	
	private JMenuItem menuItemAbout = new JMenuItem("About");
	private JMenuItem menuItemPreferences= new JMenuItem("MIDI Settings");
	private JMenuItem menuItemWeb= new JMenuItem("Visit Web page");

	private JMenuItem menuItemLoadLibrary = new JMenuItem("Load Library");
	private JMenuItem menuItemSaveLibrary = new JMenuItem("Save Library");
	private JMenuItem menuItemSaveLibraryAs = new JMenuItem("Save Library as...");
	private JMenuItem menuItemNewLibrary = new JMenuItem("Create new Library");

	private JMenuItem menuItemMergeLibrary = new JMenuItem("Patches from other Library (.106)");
	private JMenuItem menuItemRenameLibrary = new JMenuItem("Rename Library");	
	private JMenuItem menuItemCheckForDuplicates = new JMenuItem("Duplicate check");	
	
	private JMenuItem menuItemExit = new JMenuItem("Exit");

	private JMenu menuView = new JMenu("View");
	private JRadioButtonMenuItem menuViewScale100 = new JRadioButtonMenuItem("100%");
	private JRadioButtonMenuItem menuViewScale125 = new JRadioButtonMenuItem("125%");
	private JRadioButtonMenuItem menuViewScale150 = new JRadioButtonMenuItem("150%");
	private JRadioButtonMenuItem menuViewScale175 = new JRadioButtonMenuItem("175%");
	
	//Constructor for mainframe.
	public MainFrame(Core c) {

		super("j106 - Juno-106 Librarian");

		core = c;
		this.setJMenuBar(menuBar);
		menuBar.add(menuSystem);
		menuBar.add(menuLibrary);
		menuLibrary.add(menuItemCheckForDuplicates);
		
		menuSystem.add(menuItemNewLibrary);

		menuSystem.add(menuItemLoadLibrary);
		menuSystem.add(menuItemSaveLibrary);
		menuSystem.add(menuItemSaveLibraryAs);
		menuSystem.add(menuItemRenameLibrary);
		// In the Import submenu the file-based entries each produce an ExtendedLibrary that
		// actionPerformed passes to the merge window, while the audio-input entry opens the tape
		// window instead.
		menuSubImport.add(menuItemImportTapeBackup);
		menuSubImport.add(menuItemImportTapeInterface);
		menuSubImport.add(menuItemMergeLibrary);
		menuSubImport.add(menuItemImportJep);
		menuSubImport.add(menuItemImportSysex);
		menuSystem.add(menuSubImport);
		// Export entries call straight into Core, with no dialog in this class.
		menuSubExport.add(menuItemExportSyx);
		menuSubExport.add(menuItemExportSyxLibrary);
		menuSubExport.add(menuItemExportWav);
		menuSystem.add(menuSubExport);

		menuSystem.addSeparator();
		

		menuSystem.add(menuItemPreferences);
		menuSystem.addSeparator();
		menuSystem.add(menuItemExit);

		
		menuView.add(menuViewScale100);
		menuView.add(menuViewScale125);
		menuView.add(menuViewScale150);
		menuView.add(menuViewScale175);
		// Grouping makes the four scale items mutually exclusive, so selecting one clears the
		// others.
		ButtonGroup group = new ButtonGroup();
		group.add(menuViewScale100);
		group.add(menuViewScale125);
		group.add(menuViewScale150);
		group.add(menuViewScale175);
		// 125% is preselected at construction; setScale can move the selection later to match the
		// scale in use.
		menuViewScale125.setSelected(true);

		menuBar.add(menuView);
		
		// The scale items are JRadioButtonMenuItem, a JMenuItem subclass, so their events pass the
		// instanceof check in actionPerformed.
		menuViewScale100.addActionListener(this);
		menuViewScale125.addActionListener(this);
		menuViewScale150.addActionListener(this);
		menuViewScale175.addActionListener(this);
		
		
		
		
		menuBar.add(menuHelp);
		
		menuHelp.add(menuItemWeb);
		menuHelp.add(menuItemAbout);

		menuItemPreferences.addActionListener(this);
		menuItemExit.addActionListener(this);
		menuItemAbout.addActionListener(this);
		menuItemWeb.addActionListener(this);
		
		menuItemLoadLibrary.addActionListener(this);
		menuItemSaveLibrary.addActionListener(this);
		menuItemSaveLibraryAs.addActionListener(this);
		menuItemNewLibrary.addActionListener(this);		
		
		menuItemMergeLibrary.addActionListener(this);
		menuItemRenameLibrary.addActionListener(this);
		menuItemCheckForDuplicates.addActionListener(this);
		menuItemImportTapeBackup.addActionListener(this);
		menuItemImportTapeInterface.addActionListener(this);
		menuItemImportSysex.addActionListener(this);
		menuItemImportJep.addActionListener(this);
		menuItemExportSyx.addActionListener(this);
		menuItemExportSyxLibrary.addActionListener(this);
		menuItemExportWav.addActionListener(this);
		

		//Setting focus traversal to left and right arrows.
		HashSet<AWTKeyStroke> rightKeyStrokeSet = new HashSet<AWTKeyStroke>();
		// Right arrow and Tab move focus forward, Left arrow and Shift+Tab move it backward; these
		// sets replace the frame's defaults, and components that set no keys of their own inherit
		// them.
		rightKeyStrokeSet.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_RIGHT, 0));
		rightKeyStrokeSet.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_TAB, 0));
		HashSet<AWTKeyStroke> leftKeyStrokeSet = new HashSet<AWTKeyStroke>();
		leftKeyStrokeSet.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_LEFT, 0));
		leftKeyStrokeSet.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK));
		this.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, rightKeyStrokeSet);
		this.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, leftKeyStrokeSet);
		
		// Closing the window goes to core.safeExit, the same path as the Exit item.
		addWindowListener(new WindowAdapter(){
			@Override
			public void windowClosing(WindowEvent e){
				core.safeExit();
			}
		});
		// With DO_NOTHING_ON_CLOSE, Swing neither hides nor disposes the frame on close, so
		// whether the program ends is left to core.safeExit.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		
		
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Each source is tested with a separate if rather than else-if, and only some branches
		// return; this works because no event source matches more than one item.
		if(e.getSource() instanceof JMenuItem){
			if(e.getSource() == menuItemAbout){
					
				// Centers the about window over the main frame: half the size difference plus the
				// frame's position. For example, a frame 800 wide at x=100 and a window 400 wide
				// give (800-400)/2+100 = 300; y is computed the same way.
				core.aboutWindow.setLocation(
						((((core.mainFrame.getWidth() - core.aboutWindow.getWidth()) / 2 ) + (int)core.mainFrame.getLocation().getX())),
						((((core.mainFrame.getHeight() - core.aboutWindow.getHeight()) / 2 ) + (int)core.mainFrame.getLocation().getY()))
						);
				core.aboutWindow.setVisible(true);
			}
			if (e.getSource() == menuItemWeb){
				// The browser is launched only after the user answers Yes; an IOException from
				// browse is printed and otherwise ignored.
				int opt = JOptionPane.showConfirmDialog(this, "The web page http://www.synth-librarian.example/juno-106 will be opened in your default web browser. Continue?", "Confirm browser launch", JOptionPane.YES_NO_OPTION);
				if(opt == JOptionPane.YES_OPTION){
					try {
						Desktop.getDesktop().browse(URI.create("http://www.synth-librarian.example/juno-106/"));
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
				
			if(e.getSource() == menuItemPreferences){

				// Same centering as for the about window, applied to the options window.
				core.optionWindow.setLocation(
						((((core.mainFrame.getWidth() - core.optionWindow.getWidth()) / 2 ) + (int)core.mainFrame.getLocation().getX())),
						((((core.mainFrame.getHeight() - core.optionWindow.getHeight()) / 2 ) + (int)core.mainFrame.getLocation().getY()))
						);
				core.optionWindow.setVisible(true);
			}
			if(e.getSource() == menuItemLoadLibrary){
				core.loadLibraryDialogue();
				return;
			}
			if(e.getSource() == menuItemMergeLibrary){
				// The dialog can return null; the name is set only when a library came back, and
				// mergeToActiveLibrary itself returns at once on null.
				ExtendedLibrary imported = core.fileHandler.loadLibraryDialogueMerge();
				if(imported != null){
					// This name is what the merge dialog shows as the import source.
					imported.setName("Library file");
				}
				core.mergeWindow.mergeToActiveLibrary(imported);
			}
			if(e.getSource() == menuItemImportTapeBackup){
				ExtendedLibrary imported = core.wavFileImportHandler.importWavDialogue();
				if(imported == null){
					return;
				}
				core.mergeWindow.mergeToActiveLibrary(imported);
			}
			if(e.getSource() == menuItemImportTapeInterface){
				// Audio input is read through the tape window, so this branch merges nothing
				// itself.
				core.tapeWindow.setLocationRelativeTo(this);
				core.tapeWindow.setVisible(true);
			}
			if(e.getSource() == menuItemExportWav){
				core.exportLibraryToWav();
			}
			if(e.getSource() == menuItemExportSyx){
				core.exportPatchToSysex();
			}			
			if(e.getSource() == menuItemExportSyxLibrary){
				core.exportLibraryToSysex();
			}
			if((e.getSource() == menuItemImportSysex) || (e.getSource() == menuItemImportJep) ){
				// Each branch returns early on a null or zero-size result, so only a non-empty
				// library reaches the merge. The name set on it becomes the source label in the
				// merge dialog.
				ExtendedLibrary imported = null;
				if(e.getSource() == menuItemImportSysex){
					imported = core.binarySysexFileImportHandler.importMultipleSysexDialogue();
					if(imported == null || imported.size() == 0){
						return;
					}
					imported.setName(".syx files");
				}
				if(e.getSource() == menuItemImportJep){
					imported = core.jepFileImportHandler.importMultipleJepDialogue();
					if(imported == null || imported.size() == 0){
						return;
					}
					imported.setName(".jep files");
				}
				core.mergeWindow.mergeToActiveLibrary(imported);
			}
			
			if(e.getSource() == menuItemSaveLibraryAs){
				core.saveLibraryDialogue();
				return;
			}			
			if(e.getSource() == menuItemSaveLibrary){
				core.saveLibrary();
				return;
			}
			if(e.getSource() == menuItemNewLibrary){
				core.initNewLibrary();
				return;
			}
			if(e.getSource() == menuItemRenameLibrary){
				String n = core.getLibraryName();
				// A null result means the dialog was cancelled; an unchanged name skips
				// setLibraryName.
				String s =JOptionPane.showInputDialog(this, "Name of Library", n);
				if(s!= null){
					if(!s.equals(n)){
						core.setLibraryName(s);
					}
				}
				}
			if(e.getSource() == menuItemCheckForDuplicates){
				// True means the user chose not to continue with the patch open for editing, so
				// the check stops here.
				boolean operationCancelled = core.patchChangesDialogue();
				//Break out if user has chosen not to continue with element in list open for editing.
				if(operationCancelled){return;}
				
				int nrofUnique = core.getNrofUniquePatches();
				// Duplicates are counted as library size minus unique patches; for example, 40
				// patches with 35 unique gives 5.
				int nrofDuplicates = core.getLibrarySize() - nrofUnique;
				// The value -1 differs from OK_OPTION (0), so when there are no duplicates the
				// trim below is skipped; the answer to the no-duplicates dialog is ignored.
				int option = -1;
				if(nrofUnique < core.getLibrarySize()){
					 option = JOptionPane.showConfirmDialog(null, "There are " + nrofDuplicates + " duplicates in the library. Perform renaming?", "Naming options",  JOptionPane.OK_CANCEL_OPTION);
				}else{
					JOptionPane.showConfirmDialog(null, "There are no duplicates in the library.", "Naming options", JOptionPane.DEFAULT_OPTION);
				}
				if(option == JOptionPane.OK_OPTION){
					// The argument is ceil(log10(unique count)); for example, 35 unique patches
					// give ceil(1.54) = 2.
					core.trimForDuplicates((int)Math.ceil(Math.log10(nrofUnique)));
				}
			
			}
			if(e.getSource() == menuItemExit){
				core.safeExit();
			}
			// Each scale item passes its factor, from 1.0 to 1.75, to core.setScale together with
			// true.
			if(e.getSource() == menuViewScale100){
				core.setScale(1.0,true);
			}
			if(e.getSource() == menuViewScale125){
				core.setScale(1.25,true);
			}
			if(e.getSource() == menuViewScale150){
				core.setScale(1.5,true);
			}
			if(e.getSource() == menuViewScale175){
				core.setScale(1.75,true);
			}
		}
	}

	/**
	 * Only the plain Save item is toggled; Save Library as... is not affected.
	 */
	public void setSaveEnabled(boolean enabled){
		menuItemSaveLibrary.setEnabled(enabled);
	}
	/**
	 * Moves the View selection to match a scale set elsewhere. Only exactly 1, 1.25, 1.5 or 1.75
	 * match; these are exact in binary, so == works for those literals, and any other value leaves
	 * the selection as it is. setSelected fires no action event, so this does not call back into
	 * core.setScale.
	 */
	public void setScale(double aScale){
		if(aScale == 1){
			menuViewScale100.setSelected(true);
		}else if(aScale == 1.25){
			menuViewScale125.setSelected(true);
		}else if(aScale == 1.5){
			menuViewScale150.setSelected(true);
		}else if(aScale == 1.75){
			menuViewScale175.setSelected(true);
		}
		
	}
}
