/*
 * Builds a modal, borderless dialog owned by the main window that shows the splash image with the
 * build version, the OS and Java details and the CoreMidi4J loader state. It is fully laid out but
 * left hidden, so the caller must call setVisible(true) to show it. A click anywhere on the image
 * hides it again, ready to be shown once more.
 */
package org.zenledor.j106.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.MouseInputAdapter;

import org.zenledor.jcustomgui.JCustomPanel;

import uk.co.xfactorylibrarians.coremidi4j.CoreMidiException;
import uk.co.xfactorylibrarians.coremidi4j.Loader;

public class AboutWindow extends JDialog{

	JPanel innerPanel;
	Core core;
	
	@SuppressWarnings("serial")
	AboutWindow(Core core) {
		// Passing true makes the dialog modal, so input to the main window is blocked while it is
		// shown.
		super(core.mainFrame, true);
		
		this.core = core;
		
 		Container container = getContentPane();
		
		// Set up a panel showing the splash image with build and system info
		JCustomPanel panel = new JCustomPanel(400, 260);
		panel.setBackground(core.getImage("splash.png"));
		
		Color textColor = new Color(0xD9, 0xD9, 0xD9);
		Font textFont = new Font("SansSerif", Font.PLAIN, 12);
		
		JLabel versionLabel = new JLabel("The Juno-106 Librarian. Build: " + core.getVersion());
		versionLabel.setFont(textFont);
		versionLabel.setForeground(textColor);
		versionLabel.setHorizontalAlignment(SwingConstants.CENTER);
		// The four labels span the full 400 px width and sit 15 px apart, from y 185 to 230, under
		// the image in the 260 px high panel.
		panel.add(versionLabel,0, 185, 400, 20);
		
		JLabel osLabel = new JLabel("OS: " + System.getProperty("os.name") + " " +  System.getProperty("os.version"));
		osLabel.setFont(textFont);
		osLabel.setForeground(textColor);
		osLabel.setHorizontalAlignment(SwingConstants.CENTER);
		panel.add(osLabel, 0, 200, 400, 20);
		
		JLabel javaLabel = new JLabel("Java version: " + System.getProperty("java.vendor") + " " + System.getProperty("java.version"));
		javaLabel.setFont(textFont);
		javaLabel.setForeground(textColor);
		javaLabel.setHorizontalAlignment(SwingConstants.CENTER);
		panel.add(javaLabel, 0, 215, 400, 20);

		String loaderState = "";
		// Loader.isAvailable can throw CoreMidiException, which is shown as ERROR rather than
		// stopping the dialog from being built.
		try {
			if (Loader.isAvailable()) {
				loaderState = "TRUE";
			} else {
				loaderState = "FALSE";
			}
		} catch (CoreMidiException e) {
			loaderState = "ERROR";
			e.printStackTrace();
		}
		
		JLabel midiLabel = new JLabel("CoreMidi4J loaded: " + loaderState);
		midiLabel.setFont(textFont);
		midiLabel.setForeground(textColor);
		midiLabel.setHorizontalAlignment(SwingConstants.CENTER);
		panel.add(midiLabel, 0, 230, 400, 20);

		// Clicking anywhere on the panel hides the dialog
		panel.addMouseListener(new MouseInputAdapter( ) {
        	public void mouseClicked(MouseEvent e) {
        		setVisible(false);
        	}
        });
		
		// setUndecorated only works while the dialog is not yet displayable, so it has to come
		// before pack().
		setUndecorated(true);
		container.add(panel);
		pack();
		setVisible(false);
		setResizable(false);
	}
}
