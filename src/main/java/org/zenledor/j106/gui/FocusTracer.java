/*
 * Supplies the Tab and Shift-Tab order for the GUI from a list that callers fill with addTo, one
 * component at a time. The next and previous lookups wrap from the last component to the first and
 * back. The first, last and default lookups read the ends of the list, so at least one component
 * must be added before focus moves.
 */
package org.zenledor.j106.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.ArrayList;
import java.util.List;

/*
 * This class handles tabbing through the gui's components.
 * Components are traversed in the order they were added, wrapping around at both ends.
 */

public class FocusTracer extends FocusTraversalPolicy {

	private ArrayList<Component> componentList = new ArrayList<Component>();
	
	public void addTo (Component c) {
		componentList.add(c);
	}
	
	public List<Component> getComponentList() {
		return componentList;
	}
	
	@Override
	public Component getComponentAfter(Container container, Component component) {
		// indexOf gives -1 for an unlisted component, and with a non-empty list that returns the
		// first entry. With 3 entries, index 2 wraps to 0.
		int index = componentList.indexOf(component);
		if (index < componentList.size()-1) return componentList.get(index+1);
		if (index == componentList.size()-1) return componentList.get(0);
		return null;
	}

	@Override
	public Component getComponentBefore(Container container, Component component) {
		// An unlisted component (-1) gets null here. Index 0 wraps to the last entry.
		int index = componentList.indexOf(component);
		if (index > 0) return componentList.get(index-1);
		if (index == 0) return componentList.get(componentList.size()-1);
		return null;
	}

	@Override
	public Component getDefaultComponent(Container container) {
		return  componentList.get(0);
	}

	@Override
	public Component getFirstComponent(Container container) {
		return  componentList.get(0);
	}

	@Override
	public Component getLastComponent(Container container) {
		return  componentList.get(componentList.size()-1);
	}
}
