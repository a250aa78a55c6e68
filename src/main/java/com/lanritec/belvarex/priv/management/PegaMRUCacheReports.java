/*
 * Gathers per-cache report objects into one serializable list, which Jackson writes under the JSON
 * name "mostRecentlyUsedCachesStatistics". Callers can add one report, add many at once, or
 * replace the whole list.
 */
package com.lanritec.belvarex.priv.management;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("nls")
public class PegaMRUCacheReports implements Serializable
{
	private static final long serialVersionUID = 7839946449121414925L;
	
	public static final String COPYRIGHT = "Copyright (c) 2017  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: PegaMRUCacheReports.java 0 2019-10-10 14:59:46Z - $");

    
	/**
	 * The list starts out empty, so addReport and addReports work on a new instance without first
	 * calling setReports.
	 */
	private List<PegaMRUCacheReportDTO> mReports = new ArrayList<PegaMRUCacheReportDTO>();
	
	@JsonProperty("mostRecentlyUsedCachesStatistics")
	public List<PegaMRUCacheReportDTO> getReports() 
	{
		return this.mReports;
	}
	/**
	 * Default constructor
	 */
	public PegaMRUCacheReports()
	{
		super();
	}
    /**
     * Sets the report structure.
     */
	public void setReports( List<PegaMRUCacheReportDTO> aReport ) 
	{
		// Swaps in the caller's list object itself, so later adds go into that list. If null is
		// passed, the next add throws NullPointerException.
		mReports = aReport;
	}
	public void addReport( PegaMRUCacheReportDTO aReport )
	{
		mReports.add( aReport );
	}
	
	public void addReports(List<PegaMRUCacheReportDTO> aReports) 
	{
		mReports.addAll(aReports);
	}
}
