/*
 * Result of a hotfix operation, adding a list of per-hotfix status entries and an output file name
 * to the common response fields. getHotFixStatus creates an empty list on first call when none was
 * set, so callers can add entries directly without a null check; setHotFixStatus replaces the
 * list, and setting null restores that lazy creation.
 */
package com.lanritec.belvarex.pub.reqres.utils;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.updatemanager.HotfixStatus;
import com.lanritec.belvarex.pub.reqres.ResponseOUT;

import java.util.ArrayList;
import java.util.List;

public class HotFixResponse extends ResponseOUT
{

	/**
	 * The copyright tag
	 */
	public static final String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";

	/**
	 * The version tag
	 */
	public static final String VERSION = ModuleVersion.register("$Id: HotFixResponse.java 0 2019-10-10 14:59:55Z - $");

	private static final long serialVersionUID = 1L;
	
	private List<HotfixStatus> hotFixStatus;
	
	/**
	 * Set by whoever fills the response; no default is assigned.
	 */
	private String outputFileName;
	
	public HotFixResponse()
	{
		
	}
	
	public List<HotfixStatus> getHotFixStatus() 
	{
		if(hotFixStatus == null)
		{
			hotFixStatus = new ArrayList<HotfixStatus>();
		}
		return hotFixStatus;
	}

	public void setHotFixStatus(List<HotfixStatus> hotFixStatus) {
		this.hotFixStatus = hotFixStatus;
	}
	
	public String getOutputFileName() {
		return outputFileName;
	}

	public void setOutputFileName(String outputFileName) 
	{
		this.outputFileName = outputFileName;
	}
	

}
