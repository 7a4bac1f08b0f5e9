package org.zenledor.j106.gui;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.sound.midi.MidiUnavailableException;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Modal MIDI settings dialog over the main frame. Each choice is applied to Core at once; Core's
 * saveState and loadState read and write the selections.
 */
public class OptionWindow extends JDialog implements ActionListener{

	/**
	 * First entry of each port box. It is no port name, so setting it as a port, as loadState
	 * does with a saved "(none)", simply resets the port.
	 */
	static final String NO_PORT = "(none)";
	
	Core core;
	
	JComboBox<String> midiin = new JComboBox<String>();
	JComboBox<String> midiout = new JComboBox<String>();
	// Thru is an output port.
	JComboBox<String> midithru = new JComboBox<String>();
	JCheckBox midithrurouting = new JCheckBox("Route MIDI thru to MIDI out");
	// Shows channels one-based; Core counts from 0.
	JComboBox<Integer> midiChannel = new JComboBox<Integer>();
	
	JButton close = new JButton("Close");
	
	OptionWindow(Core c) {
		super(c.mainFrame, "MIDI Settings", true);
		Container pane = this.getContentPane();
		
		core = c;
		
		// Filled before the listeners are added, so the first items select no port.
		midiin.addItem(NO_PORT);
		for(String s : core.getMidiInPortNames()) midiin.addItem(s);
		midiout.addItem(NO_PORT);
		midithru.addItem(NO_PORT);
		for(String s : core.getMidiOutPortNames()){
			midiout.addItem(s);
			midithru.addItem(s);
		}
		for(int i = 1; i <= 16; i++) midiChannel.addItem(i);
		
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p,BoxLayout.Y_AXIS));
		p.setBorder(new TitledBorder("MIDI"));
		
		JPanel grid = new JPanel(new GridLayout(0, 2, 5, 5));
		grid.add(new JLabel("MIDI in:"));
		grid.add(midiin);
		grid.add(new JLabel("MIDI out:"));
		grid.add(midiout);
		grid.add(new JLabel("MIDI thru:"));
		grid.add(midithru);
		grid.add(new JLabel(""));
		grid.add(midithrurouting);
		grid.add(new JLabel("MIDI channel:"));
		grid.add(midiChannel);
		p.add(grid);
		
		JPanel pb = new JPanel(new FlowLayout(FlowLayout.CENTER));
		pb.add(close);
		p.add(pb);
		pane.add(p);
		
		this.setResizable(false);
		pack();
		setVisible(false);
		
		//Add listeners
		midiin.addActionListener(this);
		midiout.addActionListener(this);
		midithru.addActionListener(this);
		midithrurouting.addActionListener(this);
		midiChannel.addActionListener(this);
		close.addActionListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try{
			if(e.getSource() == midiin){
				if(NO_PORT.equals(midiin.getSelectedItem())) core.disableMidiInPort();
				else core.setMidiInPort((String)midiin.getSelectedItem());
			}
			if(e.getSource() == midiout){
				if(NO_PORT.equals(midiout.getSelectedItem())) core.disableMidiOutPort();
				else core.setMidiOutPort((String)midiout.getSelectedItem());
			}
			if(e.getSource() == midithrurouting){
				// Routed thru goes to the out port, so the thru port is closed meanwhile.
				midithru.setEnabled(!midithrurouting.isSelected());
				core.setMidiThruRouting(midithrurouting.isSelected());
				if(midithrurouting.isSelected()) core.disableMidiThruPort();
			}
			if(e.getSource() == midithru || (e.getSource() == midithrurouting && !midithrurouting.isSelected())){
				if(NO_PORT.equals(midithru.getSelectedItem())) core.disableMidiThruPort();
				else core.setMidiThruPort((String)midithru.getSelectedItem());
			}
		}catch(MidiUnavailableException ex){
			JOptionPane.showMessageDialog(this, "The MIDI port could not be opened: " + ex.getMessage(), 
					"MIDI unavailible exception", JOptionPane.ERROR_MESSAGE);
		}
		if(e.getSource() == midiChannel){
			core.setMidiChannel((Integer)midiChannel.getSelectedItem() - 1);
		}
		if(e.getSource() == close){
			this.setVisible(false);
		}
	}
}
