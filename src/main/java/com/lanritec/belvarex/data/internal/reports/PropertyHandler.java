/*
 * Maps a field name, looked up against the primary page, to property info; ListFieldsResolver
 * casts the result to the link or stream info type of each handler.
 */
package com.lanritec.belvarex.data.internal.reports;

import com.lanritec.belvarex.data.internal.reports.model.PropertyInfo;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface PropertyHandler
{
	public static final String VERSION = ModuleVersion.register("$Id: PropertyHandler.java 163643 2015-11-17 08:20:01Z ReportDev $");

	public PropertyInfo process(String fieldName, ClipboardPage primaryPage);
}
