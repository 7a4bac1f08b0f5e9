package org.zenledor.jcustomgui;

/**
 * Event sent by the custom widgets to their JCustomListeners: who sent it, what happened and the
 * widget's value at that moment.
 */
public class JCustomEvent {

	/**
	 * Marks the ids that widgets carry; listeners cast it back to their own enum.
	 */
	public interface SourceId {
	}

	public enum EventType {
		PRESS,   // button pressed, or a library row activated or erased
		RELEASE, // button released, after a press
		CHANGE   // slider moved to a new value
	}

	private SourceId sourceId;
	private EventType type;
	private int value;

	public JCustomEvent(SourceId aSourceId, EventType aType, int aValue) {
		sourceId = aSourceId;
		type = aType;
		value = aValue;
	}

	public SourceId getSourceId() {
		return sourceId;
	}

	public EventType getType() {
		return type;
	}

	public int getValue() {
		return value;
	}
}
