/*
 * Declares the collection of report statistics: add one report page, save, purge, and query
 * whether collection is enabled.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface IReportStatistics {

	public static final String VERSION = ModuleVersion.register("$Id: IReportStatistics.java 0 2019-10-10 14:59:42Z - $"); //$NON-NLS-1$

	public void addReportStats( ClipboardPage aReportPage );

	public void saveReportStats();

	public void purgeReportStats();

	public boolean isEnabledReportStats();

}
