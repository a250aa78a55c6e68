/*
 * A serializable bean of eight string fields, each set and read through its own pair of accessors;
 * Jackson maps every getter to a JSON property named after the field, so getEstimatedSizeInBytes
 * becomes "estimatedSizeInBytes".
 */
package com.lanritec.belvarex.priv.management;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * Statistics of one bounded cache, kept as the preformatted strings the cache report writes;
 * with NON_EMPTY, values never set are left out of the JSON.
 */
@SuppressWarnings("nls")
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class BoundedCacheReportDTO implements Serializable
{
	private static final long serialVersionUID = 4217598826098658555L;

	public static final String VERSION = ModuleVersion.register("$Id: BoundedCacheReportDTO.java $");

	/**
	 * All eight fields start null, and NON_EMPTY also drops a field set to an empty string, so a
	 * field appears in the JSON only when it holds non-empty text.
	 */
	private String cacheName;
	/**
	 * Like the counts below, the limit is held as text: nothing here parses, compares or validates
	 * the values, so they appear exactly as the caller formatted them.
	 */
	private String limit;
	private String currentCount;
	private String requestCount;
	private String reusedCount;
	private String notFoundCount;
	private String prunedCount;
	private String estimatedSizeInBytes;

	public String getCacheName() {
		return cacheName;
	}

	public void setCacheName(String aCacheName) {
		cacheName = aCacheName;
	}

	public String getLimit() {
		return limit;
	}

	public void setLimit(String aLimit) {
		limit = aLimit;
	}

	public String getCurrentCount() {
		return currentCount;
	}

	public void setCurrentCount(String aCurrentCount) {
		currentCount = aCurrentCount;
	}

	public String getRequestCount() {
		return requestCount;
	}

	public void setRequestCount(String aRequestCount) {
		requestCount = aRequestCount;
	}

	public String getReusedCount() {
		return reusedCount;
	}

	public void setReusedCount(String aReusedCount) {
		reusedCount = aReusedCount;
	}

	public String getNotFoundCount() {
		return notFoundCount;
	}

	public void setNotFoundCount(String aNotFoundCount) {
		notFoundCount = aNotFoundCount;
	}

	public String getPrunedCount() {
		return prunedCount;
	}

	public void setPrunedCount(String aPrunedCount) {
		prunedCount = aPrunedCount;
	}

	public String getEstimatedSizeInBytes() {
		return estimatedSizeInBytes;
	}

	public void setEstimatedSizeInBytes(String aEstimatedSizeInBytes) {
		estimatedSizeInBytes = aEstimatedSizeInBytes;
	}
}
