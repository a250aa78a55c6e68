/*
 * Exposes the engine's static content resolver statistics as a map from names to strings. One
 * eagerly created instance is handed out by getStaticContentDBStats. Each getStats call fetches
 * the resolver's current Statistics through the exec provider and copies every counter and timing
 * into a new map. Because a fresh map is built per call, callers get a snapshot that later
 * resolver activity does not change.
 */
package com.lanritec.belvarex.exec.internal.basic.staticcontent;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.staticcontent.StaticContentETierStats;
import com.lanritec.belvarex.exec.internal.PRExecProviderImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;
import java.util.Map;

public class StaticContentETierStatsImpl implements StaticContentETierStats {
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor";
	public static final String VERSION = ModuleVersion
			.register("$Id: StaticContentETierStatsImpl.java 0 2019-10-10 14:58:59Z - $");

	private static final LogHelper oLog = new LogHelper(StaticContentETierStatsImpl.class);

	/**
	 * Created when the class loads; the private constructor keeps this the only instance.
	 */
	private static StaticContentETierStatsImpl mStaticContentETierStats =  new StaticContentETierStatsImpl();

	public static StaticContentETierStatsImpl getStaticContentDBStats() {
		return mStaticContentETierStats;
	}
	
	private StaticContentETierStatsImpl() {
		
	}	
	public Map<String, String> getStats() {
		// The exec provider is cast to PRExecProviderImpl, so any other provider type causes a
		// ClassCastException here.
		StaticContentResolverImpl.Statistics stats = ((PRExecProviderImpl)PREngineProvider.getExec()).getEngineStaticContentResolver().getStatistics();
		// A new map on every call, so callers may modify it without affecting the resolver's
		// statistics.
		Map<String, String> statsMap = new HashMap<String, String>();
		
	// Counts are written with Long.toString and elapsed times with Double.toString, e.g. 12.5 ms
	// becomes "12.5" and 1000.0 becomes "1000.0".
	statsMap.put("FilesWrittenCount", Long.toString(stats.mFilesWrittenCount));
	statsMap.put("FilesWrittenTotalElapsedMS", Double.toString(stats.mFilesWrittenTotalElapsedMS));
	statsMap.put("FilesReadFromDBCount", Long.toString(stats.mFilesReadFromDBCount));
	statsMap.put("FilesReadFromDBTotalElapsedMS", Double.toString(stats.mFilesReadFromDBTotalElapsedMS));
	statsMap.put("FilesDeletedCount", Long.toString(stats.mFilesDeletedCount));
	statsMap.put("DataContentReadFromDBCount", Long.toString(stats.mDataContentReadFromDBCount));
	statsMap.put("DataContentReadFromDBTotalElapsedMS", Double.toString(stats.mDataContentReadFromDBTotalElapsedMS));
	// Stores only the number of distinct hashes, not the hashes themselves.
	statsMap.put("UniqueRuleSetListHashes", Integer.toString(stats.mUniqueRuleSetListHashes.size()));
	statsMap.put("JavascriptMinifyCandidateCount", Long.toString(stats.mJavascriptMinifyCandidateCount));
	statsMap.put("JavascriptDidMinifyCount", Long.toString(stats.mJavascriptDidMinifyCount));
	statsMap.put("RulesChangedCount", Long.toString(stats.mRulesChangedCount));
	statsMap.put("RuleInvalidationTotalElapsedMS", Double.toString(stats.mRuleInvalidationTotalElapsedMS));
	// This counter is an int, so it is converted with Integer.toString.
	statsMap.put("EntireCacheDeletionsCount", Integer.toString(stats.mEntireCacheDeletionsCount));
	statsMap.put("PersonalRuleSetExtractionsCount", Long.toString(stats.mPersonalRuleSetExtractionsCount));
	statsMap.put("PersonalRuleSetExtractionsTotalElapsedMS", Double.toString(stats.mPersonalRuleSetExtractionsTotalElapsedMS));
	// The key name differs from the field it reads (mPersonalFilesExtractedCount), so renaming
	// either one must keep the map key stable for consumers.
	statsMap.put("PersonalFilesExtractionsCount", Long.toString(stats.mPersonalFilesExtractedCount));
	statsMap.put("BundleExtractionsCount", Long.toString(stats.mBundleExtractionsCount));
	statsMap.put("BundleExtractionsTotalElapsedMS", Double.toString(stats.mBundleExtractionsTotalElapsedMS));
	statsMap.put("CSSExtractionsCount", Long.toString(stats.mCSSExtractionsCount));
	statsMap.put("CSSExtractionsTotalElapsedMS", Double.toString(stats.mCSSExtractionsTotalElapsedMS));

	return statsMap;
	}
}
