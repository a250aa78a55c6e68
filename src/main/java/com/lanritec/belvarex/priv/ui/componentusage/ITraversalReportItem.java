/*
 * Read view of one traversed rule: its identity fields, the key of the rule that called it, the
 * components it used looked up by id, and its feature list.
 */
package com.lanritec.belvarex.priv.ui.componentusage;

import com.lanritec.belvarex.priv.ui.componentusage.component.IComponent;

import java.util.Collection;
import java.util.List;

public interface ITraversalReportItem {

	String getCallingRule();
	Collection<IComponent> getComponents3();
	IComponent getComponent(String id);
	List<String> getFeatures();
	boolean hasUsedFeatures();
	
	void printHeader();
	void printItem();

	String getInsKey();
	String getInsName();
	String getRuleName();
	String getObjClass();
	String getRuleset();
	String getRulesetVersion();
}
