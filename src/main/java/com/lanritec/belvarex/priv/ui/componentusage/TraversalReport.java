/*
 * Records rules in the order they are traversed. It keeps an ordered list for iteration and index
 * access, and a map keyed by instance key for lookup. addRule appends an item and makes it
 * current, and setCurrentRule can switch to any recorded item. addComponent attributes each
 * component to whichever rule is current, so a current rule must be set before components are
 * added.
 */
package com.lanritec.belvarex.priv.ui.componentusage;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ui.componentusage.component.IComponent;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TraversalReport implements ITraversalReport {

	private static final LogHelper oLog = new LogHelper(TraversalReport.class);
	
	protected List<ITraversalReportItem> listOfItems = null;
	/**
	 * Holds the same items as listOfItems, keyed by pzInsKey; a later rule with the same key
	 * replaces the map entry while the list keeps both.
	 */
	protected Map<String, TraversalReportItem> mapOfItems = null;
	protected TraversalReportItem currentRule = null;
	
	public TraversalReport(int capacity) {
		mapOfItems = new HashMap<String, TraversalReportItem> (capacity);
		listOfItems = new LinkedList<ITraversalReportItem>();
	}
	
	@Deprecated
	public Iterator<TraversalReportItem> iterator() {
		List<TraversalReportItem> loI = new LinkedList<TraversalReportItem>();
		Iterator<ITraversalReportItem> it = listOfItems.iterator();
		while(it.hasNext())
		{
			loI.add((TraversalReportItem)it.next());
		}
		return(loI.iterator());
	}

	@Override
	public Iterator<ITraversalReportItem> iterator1() {
		return(listOfItems.iterator());
	}
	
	public int size() {
		return(listOfItems.size());
	}
	
	public ITraversalReportItem get(int idx) {
		return(listOfItems.get(idx));
	}
	
	public void printPath() {
		System.out.println("\r\nrules traversed count=" + listOfItems.size());
		// A blank item exists only to call printHeader, which is an instance method.
		ITraversalReportItem rti = new TraversalReportItem();
		rti.printHeader();
		Iterator<ITraversalReportItem> it = iterator1();
		while(it.hasNext()) {
			it.next().printItem();
		}
		System.out.println("\r\n");
	}
	
	/**
	 * currentRule is left as it was.
	 */
	void clear() {
		listOfItems.clear();
		mapOfItems.clear();
	}
	
	public void addRule(ClipboardPage page, String callerKey) {
		if(page != null) 
			{
				oLog.info("addRule(" + page.getStringIfPresent("pxInsName") + ", from " + callerKey + ")");
				// Positions are 1-based: the first rule added gets 1.
				TraversalReportItem item = new TraversalReportItem(listOfItems.size()+1, page, callerKey);
				listOfItems.add(item);
				mapOfItems.put(item.getInsKey(), item);
				currentRule = item;
			}
	}

	public void setCurrentRule(String insKey) {
		oLog.info("setCurrentRule(" + insKey + ")");
		// A null key clears the current rule; an unknown key also leaves it null, after logging an
		// error.
		if(insKey != null) {
			currentRule = mapOfItems.get(insKey);
			if(currentRule == null) oLog.error("failed to set current rule to " + insKey);
		}
		else
		{
			currentRule = null;
		}
	}

	
	public TraversalReportItem getCurrentRule() {
		return(currentRule);
	}
	
	public void addComponent(IComponent component, String format) {
		oLog.info("addComponent(" + component.id() + ", " + format + ")");
		// Without a current rule, the component is dropped and only an error is logged.
		if(currentRule != null)
		{
			currentRule.addComponent(component, format);
		}
		else
		{
			oLog.error("could not add component '" + component.id() + "' to currentRule of null");
		}
	}
	
	public TraversalReportItem getRuleByInsKey(String insKey) {
		return(mapOfItems.get(insKey));
	}
}
