/*
 * Holds one traversed rule: identity fields read from its clipboard page, the caller's instance
 * key and its 1-based traversal position. It also keeps a map from store component id to a
 * per-rule ReportItemComponent that records the formats used, plus an optional feature list.
 * TraversalReport creates items and feeds them components. printItem writes a fixed-width row,
 * then one line per component and one per feature.
 */
package com.lanritec.belvarex.priv.ui.componentusage;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ui.componentusage.component.IComponent;
import com.lanritec.belvarex.priv.ui.componentusage.component.ReportItemComponent;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TraversalReportItem implements ITraversalReportItem {
	
	private static final LogHelper oLog = new LogHelper(TraversalReportItem.class);
	
	/**
	 * Set only by the page constructor; the header item and createRule copies keep 0.
	 */
	private int traversalIdx =0;
	private String insKey = null;
	private String insName = null;
	private String ruleName = null;
	private String objClass = null;
	private String ruleset = null;
	private String rulesetversion = null;
	private String callingRule = null;
	
	private Map<String, IComponent> componentObjs = null;	// map of store component id as key, per-rule component usage as value
	/**
	 * Null until setFeatures, which stores the given list itself.
	 */
	private List<String> usedFeatures = null;
	
	public TraversalReportItem() {
		// for use in print header
	}
	
	/**
	 * createRule's copy carries identity only: no traversal index, caller, component map or
	 * features.
	 */
	private TraversalReportItem(String iKey, String iName, String rName, String oClass, String rs, String rsv)
	{
		insKey = iKey;
		insName = iName;
		ruleName = rName;
		objClass = oClass;
		ruleset = rs;
		rulesetversion = rsv;
	}
	
	public TraversalReportItem(int count, ClipboardPage page, String callerInsKey) {
		traversalIdx = count;
		insKey = page.getStringIfPresent("pzInsKey");
		insName = page.getStringIfPresent("pxInsName");
		objClass = page.getStringIfPresent("pxObjClass");
		ruleName = page.getStringIfPresent("pyRuleName");
		ruleset = page.getStringIfPresent("pyRuleSet");
		// Missing ruleset or version become empty strings, so printItem shows ":" instead of
		// "null:null" when both are absent.
		if(ruleset == null) ruleset = "";
		rulesetversion = page.getStringIfPresent("pyRuleSetVersion");
		if(rulesetversion == null) rulesetversion = "";
		// A null caller, as for a starting rule, is stored as an empty string so the calling-rule
		// column prints blank.
		if(callerInsKey != null) 
		{
			callingRule = callerInsKey;
		}
		else 
		{
			callingRule = "";
		}
		componentObjs = new HashMap<String, IComponent>(10);
	}
	
	/*
	 * Records a use of the store component with the given format,
	 * creating the per-rule component entry on first use.
	 */
	void addComponent(IComponent storeCmpnt, String format) {
		oLog.info("'" + insKey + "'.addComponent(" + storeCmpnt.id() + ", " + format + ")");
		
		// Entries are keyed by the store component's id, so repeated calls for one component reuse
		// a single entry and only pass the new format to setUsed. The cast holds because this
		// method is the only one that puts into the map.
		ReportItemComponent ruleCmpnt = (ReportItemComponent)componentObjs.get(storeCmpnt.id());
		if(ruleCmpnt == null)
		{
			ruleCmpnt = new ReportItemComponent(storeCmpnt);
			componentObjs.put(storeCmpnt.id(), ruleCmpnt);
		}
		ruleCmpnt.setUsed(format);
		oLog.info("addComponent(" + storeCmpnt.id() + ") ... done");
	}
	
	public void printHeader() {
		// Columns are left-aligned and padded to 5, 24, 96, 32 and 32 characters; longer values
		// are not cut and push the later columns right.
		System.out.format("%-5s %-24s %-96s %-32s %-32s\r\n", "#", "ObjClass", "InsKey", "Ruleset", "calling rule"); 
	}

	public void printItem() {
		System.out.format("%-5d %-24s %-96s %-32s %-32s\r\n", traversalIdx, objClass, insKey, ruleset + ":" + rulesetversion, callingRule);
		
		// list the components affected by the rule
		Iterator<IComponent> it = componentObjs.values().iterator();
		while(it.hasNext())
		{
			ReportItemComponent cmpnt = (ReportItemComponent)it.next();
			System.out.println("component.id:" + cmpnt.id() + ", formats:" + cmpnt.getCSSFormats());
		}
		
		// list the features affected by the rule
		if(hasUsedFeatures())
		{
			Iterator<String> itf = usedFeatures.iterator();
			while(itf.hasNext())
			{
				System.out.println("f:" + itf.next());
			}
		}
	}
	
	public int getTraversalCount() { return(traversalIdx); }
	public String getInsKey() { return(insKey); }
	public String getInsName() { return(insName); }
	public String getRuleName() { return(ruleName); }
	public String getObjClass() { return(objClass); }
	public String getRuleset() { return(ruleset); }
	public String getRulesetVersion() { return(rulesetversion); }
	public String getCallingRule() { return(callingRule); }
	
	@Deprecated
	public Map<String, Integer> getComponents2() {
		// Always returns null.
		return(null);
	}
	
	public Collection<IComponent> getComponents3() {
		// Returns the map's live values view, so components added later show through it.
		return(componentObjs.values());
	}
	
	public IComponent getComponent(String id) {
		oLog.info("'" + insKey + "'.getComponent(" + id + ")");
		return(componentObjs.get(id));
	}
	
	public void setFeatures(List<String> features)
	{
		usedFeatures = features;
	}
	
	public List<String> getFeatures() {
		return(usedFeatures);
	}
	
	public boolean hasUsedFeatures()
	{
		// False for both a null and an empty feature list.
		return(usedFeatures != null && usedFeatures.isEmpty() == false);
	}
	
	public ITraversalReportItem createRule() {
		return(new TraversalReportItem(insKey, insName, ruleName, objClass, ruleset, rulesetversion));
	}
}
