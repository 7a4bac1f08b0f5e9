/*
 * Shows a modal merge dialog, owned by the main frame, that decides how an imported
 * ExtendedLibrary joins the active library. mergeToActiveLibrary is the entry point: it stores the
 * import in the source field and may offer to replace an unchanged init library outright. It
 * merges directly when there are no name conflicts; otherwise it fills the labels through setInfo
 * and shows the dialog. The Merge button then reads which option radio is selected and passes
 * source, with the matching Core.MergeDuplicateOption, to core.mergeToLibrary. Merge and Cancel
 * both clear source and hide the dialog, so source is the state shared between the entry point and
 * the button handler.
 */
package org.zenledor.j106.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.zenledor.j106.library.ExtendedLibrary;

public class MergeWindowLegacy extends JDialog implements ActionListener{

	Core core;
	
	/**
	 * Holds automatic, overwrite and discard, so at most one is selected and Merge makes at most
	 * one core.mergeToLibrary call.
	 */
	ButtonGroup radios = new ButtonGroup(); 
	
	//The different options buttons
	JRadioButton  automatic = new JRadioButton("Automatically rename duplicates");
	JRadioButton  manual = new JRadioButton("Manually rename duplicates");
	JRadioButton  overwrite = new JRadioButton("Overwrite from source");
	JRadioButton  discard = new JRadioButton("Discard from source");
	
	JLabel sourcename = new JLabel("");
	JLabel sourcenumber = new JLabel("(0 Patches)");
	JLabel targetname = new JLabel("");
	JLabel nrofConflicts = new JLabel("There are 12 name conflicts.");
	

	ButtonGroup nameradios = new ButtonGroup(); 
	
	//The different options buttons
	JRadioButton  renamesource = new JRadioButton("Rename in source");
	JRadioButton  renametarget = new JRadioButton("Rename in target");

	JTextField name = new JTextField();
	
	JButton merge = new JButton("Merge");
	JButton cancel = new JButton("Cancel");
	
	//source Library must be reference to be able to relay it in actionPerformed
	ExtendedLibrary source;
	
	
	String currentNameMemory = null;
	
	
	//This is the constructor for the merge dialog.
	public MergeWindowLegacy(Core c) { 
	
		// Modal and owned by c.mainFrame, so Core's main frame must exist before this dialog is
		// built; while the dialog is shown it blocks input to its owner.
		super(c.mainFrame,"Merge", true);
		Container pane = this.getContentPane();
		
		core = c;
		
	

		//Main window
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p,BoxLayout.Y_AXIS));
		p.setBorder(new TitledBorder("Options"));
		
		p.add(new JLabel("Import:"));
		p.add(sourcename);
		p.add(new JLabel(" "));
		p.add(new JLabel("Current Library:"));
		p.add(targetname);
		p.add(new JLabel(" "));
		p.add(nrofConflicts);

		p.add(automatic);
		p.add(overwrite);
		p.add(discard);
		
		radios.add(automatic);
		radios.add(overwrite);
		radios.add(discard);
		

		

		
		JPanel pb = new JPanel();
		pb.setLayout(new FlowLayout(FlowLayout.CENTER));
		pb.setAlignmentX(Component.LEFT_ALIGNMENT);
		pb.add(merge);
		pb.add(cancel);
		
		
		
		p.add(pb);
		//Add main panel (containing the button panel) to dialog
		pane.add(p);
		
		
		this.setResizable(true);
		// pack sizes the dialog for its current labels; the dialog stays hidden until
		// mergeToActiveLibrary shows it.
		pack();
		setVisible(false);

		//Default values
		automatic.setSelected(true);
		
		
		//Add listeners
		merge.addActionListener(this);
		cancel.addActionListener(this);

		
		
	}

	/**
	 * Fills the source and target labels; for example, "Library file" with 32 patches reads
	 * "Library file (32 patches)". The three options are enabled only when there is at least one
	 * conflict, and mergeToActiveLibrary calls this only with a nonzero count.
	 */
	public void setInfo(String aSourceName, int aNrofSourcePatches, String aTargetName, int aNrofTargetPatches,int aNrofConflicts){
		
		sourcename.setText(aSourceName + " (" + Integer.toString(aNrofSourcePatches) + " patches)");
		targetname.setText(aTargetName + " (" + Integer.toString(aNrofTargetPatches) + " patches)");
		if(aNrofConflicts > 0){
			nrofConflicts.setText("Found " + aNrofConflicts + " name conflicts. Select how to handle:");

			//Enable options buttons.
			automatic.setEnabled(true);
			overwrite.setEnabled(true);
			discard.setEnabled(true);
		}else{
			nrofConflicts.setText("No name conflicts found.");
			
			//Disable options buttons.
			automatic.setEnabled(false);
			overwrite.setEnabled(false);
			discard.setEnabled(false);
		}
		
		
	}
	//ActionListener that implements what happens when buttons are pressed
	@Override
	public void actionPerformed(ActionEvent e) {
			// source is cleared after merging or cancelling, so the dialog holds no finished
			// import; the next mergeToActiveLibrary call sets it again.
			if(e.getSource() == merge){
				//******************************************************
				//*****************EXECUTE MERGE OPERATION**************
				//******************************************************
				if(automatic.isSelected()){
					core.mergeToLibrary(source,Core.MergeDuplicateOption.SMART);
				}
				if(overwrite.isSelected()){
					core.mergeToLibrary(source,Core.MergeDuplicateOption.OVERWRITE);
				}
				if(discard.isSelected()){
					core.mergeToLibrary(source,Core.MergeDuplicateOption.DISCARD);
				}
				source = null;
				this.setVisible(false);
			}else{
				if(e.getSource() == cancel){
					source = null;
					this.setVisible(false);
				}
			} 
		

	}
	public void mergeToActiveLibrary(ExtendedLibrary aSource){
		// Stored before the null check so the Merge handler can read it once the dialog is shown.
		source = aSource;
		if(source == null){return;}
		
		//Check if we can blindly initialize the library with the merged imported library
		if(!(core.hasPatchChanged()) && core.isLibraryInit() && source.size()!=0){
			int opt = JOptionPane.showConfirmDialog(core.junoGui, "Current session has no useful changes (is init library). Init from import?", "Import option", JOptionPane.YES_NO_OPTION);
			if(opt == JOptionPane.YES_OPTION){
				core.mergeToLibrary(source,Core.MergeDuplicateOption.INIT_FROM_IMPORTED_LIBRARY);
				return;
			}
		} 
		
		// comparison[1] is the name-conflict count later shown by setInfo.
		int[] comparison = core.compareToActiveLibrary(source);
		// With no name conflicts the import is merged with DISCARD without asking; an empty import
		// gets an error message and clears source instead.
		if(source.size()!=0){
				//Confirm that name duplicates exists.
			if(comparison[1]==0){
				//Blindly merge when no duplicates are present. 
				core.mergeToLibrary(source, Core.MergeDuplicateOption.DISCARD);
				return;
			}else{
				setInfo(source.getName(),source.size(),core.getLibraryName(),core.getLibrarySize(),comparison[1]);
				// pack resizes for the new label text so the centering below uses the final size;
				// setVisible then blocks until Merge or Cancel hides the modal dialog.
				this.pack();
				this.setLocation(
						((((core.mainFrame.getWidth() - this.getWidth()) / 2 ) + (int)core.mainFrame.getLocation().getX())),
						((((core.mainFrame.getHeight() - this.getHeight()) / 2 ) + (int)core.mainFrame.getLocation().getY()))
						);
				this.setVisible(true);
			}
			
		}else{
			JOptionPane.showMessageDialog(core.mainFrame, "Loaded Library is empty. Merge operation cancelled.","Merge error",JOptionPane.ERROR_MESSAGE);
			source = null;
		}
		
		
	}
	
	
	
}
