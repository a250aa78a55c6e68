/*
 * Defines the map keys for statistics about static content. They cover file writes and database
 * reads, JavaScript minification, rule changes and invalidation, cache deletions, and personal,
 * bundle and CSS extractions. An implementation returns the figures from getStats as a map keyed
 * by these constant strings, so a reader looks up a counter by one of the constants.
 */
package com.lanritec.belvarex.exec.external.basic.staticcontent;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

public interface StaticContentETierStats
{
  public static final String VERSION = ModuleVersion.register("$Id: StaticContentETierStats.java 28680 2012-06-04 11:39:03Z JohnDoe $");

  /**
   * Most metrics pair a count with a total elapsed time in milliseconds, and dividing one by the
   * other gives a mean; for example, 2000 ms over 40 files is 50 ms per file.
   */
  public static final String FILES_WRITTEN_COUNT = "FilesWrittenCount";
  public static final String FILES_WRITTEN_TOTAL_ELAPSED_MS = "FilesWrittenTotalElapsedMS";
  public static final String FILES_READ_FROM_DB_COUNT = "FilesReadFromDBCount";
  public static final String FILES_READ_FROM_DB_TOTAL_ELAPSED_MS = "FilesReadFromDBTotalElapsedMS";
  public static final String DATA_CONTENT_READ_FROM_DB_COUNT = "DataContentReadFromDBCount";
  public static final String DATA_CONTENT_READ_FROM_DB_TOTAL_ELAPSED_MS = "DataContentReadFromDBTotalElapsedMS";
  public static final String JAVASCRIPT_MINIFY_CANDIDATE_COUNT = "JavascriptMinifyCandidateCount";
  public static final String JAVASCRIPT_DID_MINIFY_COUNT = "JavascriptDidMinifyCount";
  public static final String UNIQUE_RULESETLIST_HASHES = "UniqueRuleSetListHashes";
  public static final String RULES_CHANGED_COUNT = "RulesChangedCount";
  public static final String FILES_DELETED_COUNT = "FilesDeletedCount";
  /**
   * The constant name starts with RULES but its string value starts with Rule, so lookups must use
   * the constant rather than a retyped name.
   */
  public static final String RULES_INVALIDATION_TOTAL_ELAPSED_MS = "RuleInvalidationTotalElapsedMS";
  public static final String ENTIRE_CACHE_DELETIONS_COUNT = "EntireCacheDeletionsCount";
  public static final String PERSONAL_RULESET_EXTRACTIONS_COUNT = "PersonalRuleSetExtractionsCount";
  public static final String PERSONAL_FILES_EXTRACTIONS_COUNT = "PersonalFilesExtractionsCount";
  public static final String PERSONAL_RULESET_EXTRACTIONS_TOTAL_ELAPSED_MS = "PersonalRuleSetExtractionsTotalElapsedMS";
  public static final String BUNDLE_EXTRACTIONS_COUNT = "BundleExtractionsCount";
  public static final String BUNDLE_EXTRACTIONS_TOTAL_ELAPSED_MS = "BundleExtractionsTotalElapsedMS";
  public static final String CSS_EXTRACTIONS_COUNT = "CSSExtractionsCount";
  public static final String CSS_EXTRACTIONS_TOTAL_ELAPSED_MS = "CSSExtractionsTotalElapsedMS";

  
  /**
   * Values come back as strings, so a caller that wants numbers must parse them first.
   */
  public Map<String, String> getStats();
}
