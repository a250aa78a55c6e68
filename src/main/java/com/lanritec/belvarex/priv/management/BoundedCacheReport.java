/*
 * Wraps one mutable list of per-cache statistics entries so that Jackson can write it as a JSON
 * object; callers add entries through the list the getter returns.
 */
package com.lanritec.belvarex.priv.management;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Report of the registered bounded caches of one kind (simple, or with time-to-live expiry): one
 * entry per cache; NON_EMPTY leaves the list out of the JSON while it is empty.
 */
@SuppressWarnings("nls")
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class BoundedCacheReport implements Serializable
{
	private static final long serialVersionUID = 4217598826098658555L;

	public static final String VERSION = ModuleVersion.register("$Id: BoundedCacheReport.java $");

	private List<BoundedCacheReportDTO> reportsList;

	public BoundedCacheReport()
	{
		// The list is created here so the getter never returns null and callers can add to it
		// straight away.
		reportsList = new ArrayList<BoundedCacheReportDTO>();
	}

	/**
	 * The report's own list, which callers fill.
	 */
	public List<BoundedCacheReportDTO> getReportsList()
	{
		return reportsList;
	}
}
