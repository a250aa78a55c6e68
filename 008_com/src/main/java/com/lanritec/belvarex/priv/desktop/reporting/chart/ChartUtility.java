/*
 * Reads and writes values addressed by clipboard references with subscripts, such as
 * ".list(2).field". Each "name(sub)" segment is walked on the current page before the full
 * reference is read or written on the starting page. A numeric subscript is an index, and any
 * other subscript is used as a key.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

public class ChartUtility {

	private static final String VERSION = ModuleVersion.register("$Id: ChartUtility.java 183591 2016-03-24 11:16:41Z CaseyWren $");
	private static final LogHelper oLog = new LogHelper(ChartUtility.class);

	public static void setDataValue(ClipboardPage page, String reference, String value) {
		int openIndex = reference.indexOf("(");
		int closeIndex = reference.indexOf(")");
		String tmpProp = reference;
		ClipboardPage current = page;
		// Each pass uses up one segment; tmpProp then holds the rest after ")", and both indexes
		// are searched again in it.
		while (openIndex > -1) {
			String propertyName = tmpProp.substring(0, openIndex);
			String subscript = tmpProp.substring(openIndex + 1, closeIndex)
					.trim();
			ClipboardProperty cpList = current.getProperty(propertyName);
			ClipboardProperty cp = null;
			try {
				int index = Integer.parseInt(subscript);
				// Touch every missing entry up to the index so the list is filled in order.
				for (int size = cpList.size() + 1; size < index; size++) {
					cpList.getPropertyValue(size);
				}
				cp = cpList.getPropertyValue(index);
				if (!cp.isPage()) {
					// Not a page list, so stop walking the reference here
					break;
				}
			} catch (NumberFormatException e) {
				// Reached when the subscript is not a number, so it is looked up as a key.
				cp = cpList.getPropertyValue(subscript);
			}
			current = cp.getPageValue();
			tmpProp = tmpProp.substring(closeIndex + 1);
			openIndex = tmpProp.indexOf("(");
			closeIndex = tmpProp.indexOf(")");
		}
		// The put uses the full reference on the original page, not the page reached by the walk.
		page.putString(reference, value);
	}

	public static String getDataValue(ClipboardPage page, String reference) {
		if (reference.length() == 0)
			return "";
		int openIndex = reference.indexOf("(");
		int closeIndex = reference.indexOf(")");
		String tmpProp = reference;
		ClipboardPage current = page;
		while (openIndex > -1) {
			String propertyName = tmpProp.substring(0, openIndex);
			String subscript = tmpProp.substring(openIndex + 1, closeIndex)
					.trim();
			ClipboardProperty cpList = current.getProperty(propertyName);
			try {
				int index = Integer.parseInt(subscript);
				int size = cpList.size();
				// Indexes are 1-based, so with a size-3 list both "(0)" and "(4)" return "" before
				// the page is asked for the value.
				if (index < 1 || index > size)
					return "";
			} catch (NumberFormatException e) {
				// Non-numeric subscript: fall through
			}
			// Fetches the segment including its subscript, for example "list(2)", from the current
			// page.
			ClipboardProperty cp = current.getProperty(tmpProp.substring(0, closeIndex + 1));
			if (!cp.isPage())
				break;
			current = cp.getPageValue();
			tmpProp = tmpProp.substring(closeIndex + 1);
			openIndex = tmpProp.indexOf("(");
			closeIndex = tmpProp.indexOf(")");
		}
		return page.getString(reference);
	}
}
