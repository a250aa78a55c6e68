/*
 * Ordered record of traversed rules, readable by index or iterator and printable as a path.
 */
package com.lanritec.belvarex.priv.ui.componentusage;

import java.util.Iterator;

public interface ITraversalReport {

	Iterator<ITraversalReportItem> iterator1();

	@Deprecated
	Iterator<TraversalReportItem> iterator();
	
	int size();
	ITraversalReportItem get(int idx);
	void printPath();
}
