package org.zenledor.jcustomgui;

/**
 * Receives the events of the custom widgets it is registered to.
 */
public interface JCustomListener {

	public void processEvent(JCustomEvent e);
}
