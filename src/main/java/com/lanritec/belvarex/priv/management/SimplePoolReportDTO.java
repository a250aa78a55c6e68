/*
 * Statistics for one pool, with every value kept as a String, so callers format numbers before
 * setting them. JsonInclude NON_EMPTY leaves out null and empty-string fields; a field that was
 * never set, or was set to "", does not appear in the JSON. Only the implicit no-argument
 * constructor exists, and every field is filled through a setter with no checks.
 */
package com.lanritec.belvarex.priv.management;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

@SuppressWarnings("nls")
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class SimplePoolReportDTO implements Serializable
{
	
	private static final long serialVersionUID = 4217598826098658555L;

	public static final String COPYRIGHT = "Copyright (c) 2017  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: SimplePoolReportDTO.java 0 2019-10-10 14:59:46Z - $");

  
	private String poolName;
	/**
	 * Kept exactly as the text given. Nothing here checks that it parses as a number or that the
	 * current count stays within it.
	 */
	private String limit;
	private String currentCount;
	private String requestCount; 
	private String reusedCount; 
	private String notFoundCount; 
	private String prunedCount;
	/**
	 * Also plain text; nothing here limits it to a fixed set of values such as true or false.
	 */
	private String keepingSecondClassCitizens;
	/**
	 * The field name speaks of bytes, but the text is stored unchanged, with no unit conversion or
	 * numeric check.
	 */
	private String estimatedSizeInBytes;

	public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String aPoolName) {
		this.poolName = aPoolName;
	}

	public String getLimit() {
		return limit;
	}

	public void setLimit(String aLimit) {
		this.limit = aLimit;
	}

	public String getCurrentCount() {
		return currentCount;
	}

	public void setCurrentCount(String aCurrentCount) {
		this.currentCount = aCurrentCount;
	}

	public String getRequestCount() {
		return requestCount;
	}

	public void setRequestCount(String aRequestCount) {
		this.requestCount = aRequestCount;
	}

	public String getReusedCount() {
		return reusedCount;
	}

	public void setReusedCount(String aReusedCount) {
		this.reusedCount = aReusedCount;
	}

	public String getNotFoundCount() {
		return notFoundCount;
	}

	public void setNotFoundCount(String aNotFoundCount) {
		this.notFoundCount = aNotFoundCount;
	}

	public String getPrunedCount() {
		return prunedCount;
	}

	public void setPrunedCount(String aPrunedCount) {
		this.prunedCount = aPrunedCount;
	}

	public String getKeepingSecondClassCitizens() {
		return keepingSecondClassCitizens;
	}

	public void setKeepingSecondClassCitizens(String aKeepingSecondClassCitizens) {
		this.keepingSecondClassCitizens = aKeepingSecondClassCitizens;
	}

	public String getEstimatedSizeInBytes() {
		return estimatedSizeInBytes;
	}

	public void setEstimatedSizeInBytes(String aEstimatedSizeInBytes) {
		this.estimatedSizeInBytes = aEstimatedSizeInBytes;
	}
}
