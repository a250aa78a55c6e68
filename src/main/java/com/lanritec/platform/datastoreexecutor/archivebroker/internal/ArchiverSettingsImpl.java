/*
 * Resolves data archival tuning values, with each getter reading one named key under a fixed owner
 * string from the dynamic system settings on every call and caching nothing in this class. Numeric
 * getters start from a hard-coded default and parse the text with Integer.parseInt. They keep the
 * default when the text is blank or not an integer, and log the parse failure at debug level. The
 * getters for purge query limit, timeout, pacing, maximum duration, bulk delete batch size and
 * forced logging fall back to the static settings store when the dynamic value is blank. Several
 * getters also clamp zero or negative results, or convert minutes and seconds into seconds or
 * milliseconds.
 */
package com.lanritec.platform.datastoreexecutor.archivebroker.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.PRExecProviderForModules;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings;

public class ArchiverSettingsImpl implements ArchiverSettings {

	/**
	 * Debug logger that receives each rejected numeric setting, with its key, the raw text and the
	 * NumberFormatException.
	 */
	private static final LogHelper oLog;
	private static final String VERSION;


	static {
		oLog = new LogHelper("datastoreexecutor.DataArchiverSettings");
		// Registers this class's revision marker with the module version registry once, when the
		// class is loaded.
		VERSION = ModuleVersion.register("$Id:ArchiverSettings.java$");
	}

	/**
	 * Dynamic settings source, queried again on every getter call, so nothing read from it is held
	 * between calls here.
	 */
	private SystemSettings systemSettings;
	/**
	 * Static settings store, used for the temp path and as the fallback for the purge settings
	 * listed above when their dynamic value is blank.
	 */
	private Settings setting;

	/**
	 * Constructor for ArchiverSettingsImpl
	 * 
	 * @param oExecProviderForModules
	 */
	@Inject
	public ArchiverSettingsImpl(PRExecProviderForModules oExecProviderForModules) {
		// Both sources are captured once at construction, and every later call reuses these
		// references.
		this.systemSettings = oExecProviderForModules.getSystemSettings();
		this.setting = oExecProviderForModules.getSettings();
	}

	/* (non-Javadoc)
	 * @see com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings#getBatchSize()
	 */
	@Override
	public int getBatchSize() {
		// Default of 1000 when the dailyLimitPerPolicy key is blank or not an integer; any parsed
		// value, even zero or negative, is returned unchanged.
		int value = 1000;
		String valueAsString = systemSettings.getDynamic("Pega-RULES", "dataarchival/dailyLimitPerPolicy");
		if (!StringUtils.isBlank(valueAsString)){
			try{
				value = Integer.parseInt(valueAsString);
			} catch (NumberFormatException nfe){
				oLog.debug(String.format("Invalid value specified for %s::%s", "dataarchival/dailyLimitPerPolicy", valueAsString), nfe);
			}
		}
		return value;
	}

	/* (non-Javadoc)
	 * @see com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings#getCommitSize()
	 */
	@Override
	public int getCommitSize() {
		// Default 200, read from the batchSize key with no range check, so a value of "0" returns
		// 0.
		int value = 200;
		String valueAsString = systemSettings.getDynamic("Pega-RULES", "dataarchival/batchSize");
		if (!StringUtils.isBlank(valueAsString)){
			try{
				value = Integer.parseInt(valueAsString);
			} catch (NumberFormatException nfe){
				oLog.debug(String.format("Invalid value specified for %s::%s", "dataarchival/batchSize", valueAsString), nfe);
			}
		}
		return value;
	}
	
	
	/* (non-Javadoc)
	 * @see com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings#getInsertBatchSize()
	 */
	@Override
	public int getInsertBatchSize() {
		// Same pattern as the other batch sizes: default 200, and any parsed integer is kept as it
		// is.
		int value = 200;
		String valueAsString = systemSettings.getDynamic("Pega-RULES", "dataarchival/insertbatchsize");
		if (!StringUtils.isBlank(valueAsString)){
			try{
				value = Integer.parseInt(valueAsString);
			} catch (NumberFormatException nfe){
				oLog.debug(String.format("Invalid value specified for %s::%s", "dataarchival/insertbatchsize", valueAsString), nfe);
			}
		}
		return value;
	}

	/* (non-Javadoc)
	 * @see com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings#getTempPath()
	 */
	@Override
	public String getTempPath() {
		return this.setting.getTempPath();
	}

	/* (non-Javadoc)
	 * @see com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings#getCaseTypes()
	 */
	@Override
	public String getCaseTypes() {
		// Raw text of the case types key, returned as read with no default, trimming or parsing.
		return systemSettings.getDynamic("Pega-RULES", "dataarchival/casetypes");
	}

	/* (non-Javadoc)
	 * @see com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings#getCaseAge()
	 */
	@Override
	public int getCaseAge() {
		// Default of one year in days; negative parsed values are not rejected here.
		int value = 365;
		String valueAsString = systemSettings.getDynamic("Pega-RULES", "dataarchival/caseageindays");
		if (!StringUtils.isBlank(valueAsString)){
			try{
				value = Integer.parseInt(valueAsString);
			} catch (NumberFormatException nfe){
				oLog.debug(String.format("Invalid value specified for %s::%s", "dataarchival/caseageindays", valueAsString), nfe);
			}
		}
		return value; // in days
	}

	/* (non-Javadoc)
	 * @see com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings#getArchivalLocation()
	 */
	@Override
	public String getArchivalLocation() {
		// Returned as read; no default is supplied when the key is unset.
		return systemSettings.getDynamic("Pega-RULES", "dataarchival/archivallocation");
	}

	

	/* (non-Javadoc)
	 * @see com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings#getMaxRequestorChildren()
	 */
	@Override
	public int getMaxRequestorChildren() {
		// The result is kept at 1 or more: "0" or "-3" become 1, while text like "two" keeps the
		// default 1 through the catch.
		int value=1;
		String valueAsString = systemSettings.getDynamic("Pega-RULES", "dataarchival/maxCrawlerRequestors");
		if (!StringUtils.isBlank(valueAsString)){
			try{
				value = Integer.parseInt(valueAsString);
				if (value<=0){
					value=1;
				}
			} catch (NumberFormatException nfe){
				oLog.debug(String.format("Invalid value specified for %s::%s", "dataarchival/maxCrawlerRequestors", valueAsString), nfe);
			}
		}
		return value;
	}

	/* (non-Javadoc)
	 * @see com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings#getPurgeQueryLimit()
	 */
	@Override
	public int getPurgeQueryLimit() {
		// Lookup order is the dynamic key, then the static key with "100000" as its default, then
		// parsing. For example, a blank dynamic value and a static "-5" yield 100000, while "0" is
		// accepted and returns 0.
		int defaultLimit = 100000;
		int limit = defaultLimit;
		
		String valueAsString = systemSettings.getDynamic("Pega-RULES", "dataarchival/purgeQueryLimit");
		
		oLog.debug(String.format("System setting value for %s: %s", "dataarchival/purgeQueryLimit", valueAsString));
		
		if (StringUtils.isBlank(valueAsString)){
			// The default is passed as text, so an unset static setting still parses to 100000.
			valueAsString = setting.getSetting("dataarchival/purgeQueryLimit", Integer.toString(defaultLimit));
			
			oLog.debug(String.format("Dynamic system setting not set, using system setting for %s: %s", "dataarchival/purgeQueryLimit", valueAsString));
		}
		
		if (!StringUtils.isBlank(valueAsString)){

			try{
				limit = Integer.parseInt(valueAsString);
				
				// Only negative values are reset; zero passes through unchanged.
				if (limit < 0) {
					oLog.debug(String.format("Parsed setting value for %s converted to negative integer: %d, using defaultvalue of %d", 
											 "dataarchival/purgeQueryLimit", limit, defaultLimit));
					
					limit = defaultLimit;
				}
			} catch (NumberFormatException nfe){
				oLog.debug(String.format("Invalid value specified for %s::%s", "dataarchival/purgeQueryLimit", valueAsString), nfe);
			}
		}
		
		return limit;
	}

	/* (non-Javadoc)
	 * @see com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings#getPurgeQueryTimeout()
	 */
	@Override
	public int getPurgeQueryTimeout() {
		//default we'll use 15
		int timeOut = 15;
				
		String valueAsString = systemSettings.getDynamic("Pega-RULES", "dataarchival/purgeQueryTimeOutInMinutes");

		if (StringUtils.isBlank(valueAsString)) {
			valueAsString = setting.getSetting("dataarchival/purgeQueryTimeOutInMinutes", "15");
		}
		
		if (!StringUtils.isBlank(valueAsString)){

			try{
				timeOut = Integer.parseInt(valueAsString);
				
				if (timeOut < 0) {
					timeOut = 15;
				}
			} catch (NumberFormatException nfe){
				oLog.debug(String.format("Invalid value specified for %s::%s", "dataarchival/purgeQueryTimeOutInMinutes", valueAsString), nfe);
			}
		}
		// Minutes are converted to seconds: "20" gives 1200, while a negative or non-integer value
		// leaves 15 and gives 900.
		return timeOut * 60;
	}

	/* (non-Javadoc)
	 * @see com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings#getPurgeQueryPacing()
	 */
	@Override
	public long getPurgeQueryPacing() {
		// Zero means no pacing. Parsing goes through Integer.parseInt, so text outside the int
		// range fails and keeps 0.
		long pacing = 0;
		
		String valueAsString = systemSettings.getDynamic("Pega-RULES", "dataarchival/purgeQueryPacingInSeconds");
		if (StringUtils.isBlank(valueAsString)){
			valueAsString = setting.getSetting("dataarchival/purgeQueryPacingInSeconds", "0");
		}
		if (!StringUtils.isBlank(valueAsString)){
			try{
				pacing = Integer.parseInt(valueAsString);
				
				if (pacing < 0) {
					pacing = 0;
				}
			} catch (NumberFormatException nfe){
				oLog.debug(String.format("Invalid value specified for %s::%s", "dataarchival/purgeQueryPacingInSeconds", valueAsString), nfe);
			}
		}
		// Converts seconds to milliseconds: "3" returns 3000, and negative values were already
		// clamped to 0 above.
		return pacing * 1000; //millisecond
	}

	/* (non-Javadoc)
	 * @see com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings#getPurgeMaxDuration()
	 */
	@Override
	public long getPurgeMaxDuration() {
		// Zero is both the default and the result for negative or unparsable input.
		long duration = 0;
		
		String valueAsString = systemSettings.getDynamic("Pega-RULES", "dataarchival/purgeMaxDurationInMinutes");
		if (StringUtils.isBlank(valueAsString)){
			valueAsString = setting.getSetting("dataarchival/purgeMaxDurationInMinutes", "0");
		}
		if (!StringUtils.isBlank(valueAsString)){
			try{
				duration = Integer.parseInt(valueAsString);
				
				if (duration < 0) {
					duration = 0;
				}
			} catch (NumberFormatException nfe){
				oLog.debug(String.format("Invalid value specified for %s::%s", "dataarchival/purgeMaxDurationInMinutes", valueAsString), nfe);
			}
		}
		// Converts minutes to milliseconds in long arithmetic: "10" returns 600000.
		return duration * 60000; //in millisecond
	}
	
	@Override
	public int getPurgeBulkIndexBatchSize() {
		// Default 1000. Only negative values are replaced, so "0" returns 0, unlike
		// getPurgeBatchSize, which also rejects zero.
		int batchSize = 1000;
		String valueAsString = systemSettings.getDynamic("Pega-RULES", "dataarchival/purgeBulkDeleteBatchSize");
		if (StringUtils.isBlank(valueAsString)){
			valueAsString = setting.getSetting("dataarchival/purgeBulkDeleteBatchSize", "1000");
		}
		if (!StringUtils.isBlank(valueAsString)){
			try{
				batchSize = Integer.parseInt(valueAsString);
				if (batchSize < 0)
					batchSize = 1000;				
			} catch (NumberFormatException nfe){
				oLog.debug(String.format("Invalid value specified for %s::%s", "dataarchival/purgeBulkDeleteBatchSize", valueAsString), nfe);
			}
		}
		return batchSize;
	}
	
	@Override
	public int getPurgeBatchSize() {
		// Reads only the dynamic key, with no static fallback; zero or negative values become 200.
		int batchSize = 200;
		String valueAsString = systemSettings.getDynamic("Pega-RULES", "dataarchival/purgeBatchSize");	
		
		if (StringUtils.isNotBlank(valueAsString)){
			try{
				batchSize = Integer.parseInt(valueAsString);
				if (batchSize <= 0) {
					batchSize = 200;
				}
			} catch (NumberFormatException e){
				oLog.debug(String.format("Invalid value specified for %s::%s", "dataarchival/purgeBatchSize", valueAsString), e);
			}
		}
		return batchSize;
	}
	
	@Override
	public boolean useForcedLoggingEnabled() {
		// Starts true, and the static fallback defaults to "true". Boolean.valueOf returns true
		// only for "true" in any letter case, so "yes" or "1" give false.
		boolean forcedLogging = true;
		String valueAsString = systemSettings.getDynamic("Pega-RULES", "dataarchival/purgeForceLoggingEnabled");
		if (StringUtils.isBlank(valueAsString)) {
			valueAsString = setting.getSetting("dataarchival/purgeForceLoggingEnabled", "true");
		}
		
		forcedLogging = Boolean.valueOf(valueAsString);	
		return forcedLogging;
	}
	
	/* (non-Javadoc)
	 * @see com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings#getUpdateBatchSizeForIndexing()
	 */
	@Override
	public int getUpdateBatchSizeForIndexing() {
		// Default 50; a parsed value is returned without a range check.
		int value = 50;
		String valueAsString = systemSettings.getDynamic("Pega-RULES", "dataarchival/indexingUpdateBatchSize");
		if (!StringUtils.isBlank(valueAsString)){
			try{
				value = Integer.parseInt(valueAsString);
			} catch (NumberFormatException nfe){
				oLog.debug(String.format("Invalid value specified for %s::%s", "dataarchival/indexingUpdateBatchSize", valueAsString), nfe);
			}
		}
		return value;
	}
	@Override
	public int getMaxIndexerRequestors() {
		// Same floor of 1 as the other requestor counts, so zero or negative values become 1.
		int value=1;
		String valueAsString = systemSettings.getDynamic("Pega-RULES", "dataarchival/maxIndexerRequestors");
		if (!StringUtils.isBlank(valueAsString)){
			try{
				value = Integer.parseInt(valueAsString);
				if (value<=0){
					value=1;
				}
			} catch (NumberFormatException nfe){
				oLog.debug(String.format("Invalid value specified for %s::%s", "dataarchival/maxIndexerRequestors", valueAsString), nfe);
			}
		}
		return value;
	}
	
	/* (non-Javadoc)
	 * @see com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings#getIndexerQueryLimit()
	 */
	@Override
	public int getIndexerQueryLimit() {
		// Zero or negative limits fall back to 100000 instead of passing through.
		int value = 100000;
		String valueAsString = systemSettings.getDynamic("Pega-RULES", "dataarchival/indexerQueryLimit");
		if (!StringUtils.isBlank(valueAsString)){
			try{
				value = Integer.parseInt(valueAsString);
				if (value <= 0){
					value = 100000;
				}
			} catch (NumberFormatException nfe){
				oLog.debug(String.format("Invalid value specified for %s::%s", "dataarchival/indexerQueryLimit", valueAsString), nfe);
			}
		}
		return value;
	}

	/* (non-Javadoc)
	 * @see com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings#getMaxCopierRequestors()
	 */
	@Override
	public int getMaxCopierRequestors() {
		// Copier requestor count, floored at 1 the same way.
		int value=1;
		String valueAsString = systemSettings.getDynamic("Pega-RULES", "dataarchival/maxCopierRequestors");
		if (!StringUtils.isBlank(valueAsString)){
			try{
				value = Integer.parseInt(valueAsString);
				if (value<=0){
					value=1;
				}
			} catch (NumberFormatException nfe){
				oLog.debug(String.format("Invalid value specified for %s::%s", "dataarchival/maxCopierRequestors", valueAsString), nfe);
			}
		}
		return value;
	}

	/* (non-Javadoc)
	 * @see com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings#getMaxPurgerRequestors()
	 */
	@Override
	public int getMaxPurgerRequestors() {
		// Purger requestor count, floored at 1 the same way.
		int value=1;
		String valueAsString = systemSettings.getDynamic("Pega-RULES", "dataarchival/maxPurgerRequestors");
		if (!StringUtils.isBlank(valueAsString)){
			try{
				value = Integer.parseInt(valueAsString);
				if (value<=0){
					value=1;
				}
			} catch (NumberFormatException nfe){
				oLog.debug(String.format("Invalid value specified for %s::%s", "dataarchival/maxPurgerRequestors", valueAsString), nfe);
			}
		}
		return value;
	}

	@Override
	public boolean getZipCompressionFlag() {
		// Boolean.parseBoolean gives false for an unset key or any text other than "true" ignoring
		// case, so compression stays off unless it is set explicitly.
		return Boolean.parseBoolean(this.systemSettings.getDynamic("Pega-RULES", "dataarchival/compressArchivedData"));
	}
}
