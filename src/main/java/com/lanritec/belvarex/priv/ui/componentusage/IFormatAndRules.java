/*
 * Read view of a format name and the report items using it.
 */
package com.lanritec.belvarex.priv.ui.componentusage;

import java.util.Set;

public interface IFormatAndRules {

	public String getName();
	public Set<ITraversalReportItem> getRules();
}
