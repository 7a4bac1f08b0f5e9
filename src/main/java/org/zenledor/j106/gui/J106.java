/*
 * Starts the application. It turns on debug output only when the first argument is exactly --debug
 * and picks a look and feel. It then builds Core on the Swing event thread.
 */
package org.zenledor.j106.gui;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Juno-106 Librarian main class
 */
public class J106 {
	
	/**
	 * Main method
	 * @param args - Command line arguments (if any)
	 * 
	 * --debug turns debug output to console on.
	 */
	public static void main(String[] args) {
		 // final so that the anonymous Runnable below can capture it.
		 final boolean debug;
		 
		 String lookAndFeel = UIManager.getSystemLookAndFeelClassName();
		 
		 // Only args[0] is checked. Any further arguments are ignored.
		 if ( args.length > 0 ){
			 if (args[0].equals("--debug")){
				 debug = true;
			 } else {
				 debug = false;
			 }
		 } else {
			 debug = false;
		 }
		 
		 try {
			 if (lookAndFeel.equals("com.sun.java.swing.plaf.windows.WindowsLookAndFeel")) {
				 UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
			 } else if (lookAndFeel.equals("com.apple.laf.AquaLookAndFeel")) {
				 UIManager.setLookAndFeel("com.apple.laf.AquaLookAndFeel");
				 // This call replaces the Aqua look and feel just set, so the cross-platform look
				 // and feel ends up active here too.
				 UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			 } else {
				 UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			 }
        } catch (Exception e) { System.out.println("Could not set look and feel. Application may not look as supposed."); }
		
		
		// invokeLater makes Core build the GUI on the event dispatch thread instead of the main
		// thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new Core(debug);
			}
		});
	}
}
