/*
 * Holds the date and datetime format strings for a load and falls back to fixed defaults when
 * either was not supplied.
 */
package com.lanritec.belvarex.data.internal.database.uploadutility;

import com.lanritec.belvarex.priv.ModuleVersion;

import org.apache.commons.lang.StringUtils;

public class ColumnFormatter {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final String DEFAULT_DATE_FORMAT = "mm/dd/yyyy";
	private static final String DEFAULT_DATETIME_FORMAT = "YYYY-MM-DD HH24:MI:SS.FF";
	private String dateFormat;
	private String dateTimeFormat;


	public ColumnFormatter(String aDateFormat, String aDateTimeFormat) {
		dateFormat = aDateFormat;
		dateTimeFormat = aDateTimeFormat;
	}

	public String getDateFormat() {
		// StringUtils.isEmpty is true for null and "", so both use the default, while a blank " "
		// is returned unchanged.
		if (StringUtils.isEmpty(dateFormat))
			return DEFAULT_DATE_FORMAT;
		return dateFormat;
	}

	public String getDateTimeFormat() {
		if (StringUtils.isEmpty(dateTimeFormat))
			return DEFAULT_DATETIME_FORMAT;
		return dateTimeFormat;
	}
}
