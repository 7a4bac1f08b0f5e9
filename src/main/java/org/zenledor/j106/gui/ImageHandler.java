/*
 * Loads every GUI image named in imageFiles from the /gui/ resource folder and blocks until the
 * MediaTracker has finished with all of them. Each image is stored under its bare file name, such
 * as "splash.png". getImage looks images up by that name and returns null for an unknown one. Load
 * errors are only printed through Core.debugPrint, and a failed image still stays in the map.
 */
package org.zenledor.j106.gui;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.util.TreeMap;

import javax.swing.JFrame;

/*
 * Loads all gui images up front and hands them out by file name.
 */
public class ImageHandler {

	String[] imageFiles = {"bg_2.png",
						   "bg_hires_layer.png",
						   "button_blue.png",
						   "button_blue_active.png",
						   "button_grey.png",
						   "button_grey_active.png",
						   "button_orange.png",
						   "button_orange_active.png",
						   "light_off.png",
						   "light_on.png",
						   "listview.png",
						   "menu.png",
						   "midi.png",
						   "midimon.png",
						   "pbend_handle.png",
						   "slider_handle.png",
						   "small_button_grey.png",
						   "small_button_grey_active.png",
						   "small_button_orange.png",
						   "small_button_orange_active.png",
						   "splash.png",
						   "switch_handle.png",
						   "library_slider.png",
						   "library_button_up.png",
						   "library_button_down.png",
						   "tapeload.png",
						   "button_tape_stop.png",
						   "button_tape_stop_active.png",
						   "button_tape_rec.png",
						   "button_tape_rec_active.png",
						   "button_tape_play.png",
						   "button_tape_play_active.png",
						   "button_tape_green_active.png",
						   "button_tape_blue.png",
						   "vu_low_on.png",
						   "vu_low_off.png",
						   "indicator_status_off.png",
						   "indicator_status_on_yellow.png",
						   "indicator_status_on_green.png",
						   "indicator_status_on_red.png"};
	TreeMap<String,Image> images;
	
	public ImageHandler() {
		
		Toolkit tk = Toolkit.getDefaultToolkit();
		images = new TreeMap<String,Image>();
		// MediaTracker needs a component to work with. A new, never shown JFrame serves only that
		// purpose.
		MediaTracker mt = new MediaTracker(new JFrame());
	    int mtIndex = 0;
		
		// load all images that might be used
		// (images that fail to load are reported through debug output)
		for (String filename : imageFiles) {
			Image image = tk.getImage(getClass().getResource("/gui/" + filename));
			images.put(filename, image);
			// Each image gets its own tracker ID. waitForAll waits on every ID either way.
			mt.addImage(image, mtIndex);
			mtIndex++;
		}
		
		try {
			// If this wait is interrupted, the stack trace is printed and construction goes on,
			// possibly with images that are still loading.
			mt.waitForAll();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
			
		if (mt.isErrorAny()) {
				Object[] err = mt.getErrorsAny();
				for (int i = 0; i<err.length; i++) {
					Core.debugPrint(err[i].toString());
				}
		}
	}
	
	public Image getImage(String name) {
		// Keys are the exact strings from imageFiles, so a name with a path prefix or a different
		// case is not found.
		if (images.containsKey(name)) {
			return images.get(name);
		} else {
			Core.debugPrint("Image not found: " + name); 
			return null;
		}
	}
}
