/*
 * Pairs a format name with a set of report items that use it; the constructor seeds the set with
 * one item.
 */
package com.lanritec.belvarex.priv.ui.componentusage;

import java.util.HashSet;
import java.util.Set;

public class FormatWithRules implements IFormatAndRules {

	private String formatName = null;
	private Set<ITraversalReportItem> rules = null;
	
	public FormatWithRules(String name, ITraversalReportItem rule) {
		formatName = name;
		rules = new HashSet<ITraversalReportItem>();
		rules.add(rule);
	}

	public String getName() {
		return(formatName);
	}
	
	public Set<ITraversalReportItem> getRules() {
		return(rules);
	}

	/**
	 * The HashSet ignores an item that is already present.
	 */
	public void add(ITraversalReportItem rule) {
		rules.add(rule);
	}
}
