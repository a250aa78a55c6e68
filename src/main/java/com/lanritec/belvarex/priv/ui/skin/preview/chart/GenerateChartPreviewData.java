/*
 * Fills a clipboard property with fixed sample rows for a chart preview: three workbaskets crossed
 * with three statuses, nine rows in all. generatePreviewData calls addRow once for each pair, and
 * addRow takes a page from the property through getPageValue(-1) and sets the workbasket, status,
 * urgency and class on it.
 */
package com.lanritec.belvarex.priv.ui.skin.preview.chart;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

public class GenerateChartPreviewData {
	public static final String VERSION = ModuleVersion.register("$Id: GenerateChartPreviewData.java 0 2019-10-10 14:59:51Z - $");    // $NON-NLS-1$	
	public static final String COPYRIGHT = "Copyright (c) 2016  Example Software Inc.";
	
	private final static LogHelper oLog = new LogHelper(GenerateChartPreviewData.class); 

	public static final String OPEN = "Open";
	public static final String NEW = "New";
	public static final String PENDING = "Pending";
	public static final String WORKBASKET1 = "Service call";
	public static final String WORKBASKET2 = "Customer follow up";
	public static final String WORKBASKET3 = "Billing";

	/**
	 * The urgency totals per workbasket are 165 for the first (35+55+75) and 110 each for the
	 * other two (65+35+10 and 10+55+45).
	 */
	public static void generatePreviewData(ClipboardProperty results)
	{
		addRow(results,WORKBASKET1,NEW, 35);
		addRow(results,WORKBASKET1,OPEN, 55);
		addRow(results,WORKBASKET1,PENDING, 75);
		addRow(results,WORKBASKET2,NEW, 65);
		addRow(results,WORKBASKET2,OPEN, 35);
		addRow(results,WORKBASKET2,PENDING, 10);
		addRow(results,WORKBASKET3,NEW, 10);
		addRow(results,WORKBASKET3,OPEN, 55);
		addRow(results,WORKBASKET3,PENDING, 45);
	}
	
	/**
	 * The priority is stored as text, so 35 becomes "35", and every row gets the same class,
	 * "Work-".
	 */
	private static void addRow(ClipboardProperty results, String workbasket, String status, int priority) {
		ClipboardPage row = results.getPageValue(-1);
		row.putString(".pyAssignedToWorkBasket", workbasket);
		row.putString(".pyStatusWork", status);
		row.putString(".pxUrgencyWork", String.valueOf(priority));
		row.putString(".pxObjClass", "Work-");
	}
}
