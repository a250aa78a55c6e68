/*
 * Builds XML reports on the application-centric assembly cache for management calls, and can clear
 * its memory or disable entries by name. Most methods pass the cache from cache() and an element
 * name to AssemblyCacheReports. File reports also pass the report folder, a report name and a
 * writer callback. The writer is either a shared one from AssemblyCacheReports or a lambda that
 * dumps one database table. RemoveFromCache and ClearMemoryCache build their own Status element
 * instead.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.cache.AppCentricCacheSysMgmt;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;

import java.io.PrintWriter;

/**
 * Operations of the AppCentricCacheManagement bean on the application centric assembly cache,
 * read through its system management interface: the reports it shares with the rule assembly
 * cache, its database tables (entries, dependencies, shortcuts) and the clearing of its memory.
 */
public class AppCentricCacheManagementAPI extends ManagementAPIHelper
{
  public static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * Passed with each file report's name to AssemblyCacheReports.fileReport, which decides how the
   * two are combined.
   */
  private static final String REPORT_FOLDER = "AppCentricCache/";
  private static final String SUMMARY = "AppCentricCacheSummary";
  private static final String DETAIL = "AppCentricCacheDetail";
  private static final String REMOVE = "AppCentricCacheRemove";
  private static final String REPORT = "AppCentricCacheReport";
  private static final String ASSEMBLER = "AppCentricAssemblerInfo";
  private static final String CLEAR = "AppCentricCacheClear";

  public static String Summary()
  {
    return AssemblyCacheReports.summary(cache(), SUMMARY);
  }

  public static String AssemblerInfo()
  {
    return AssemblyCacheReports.assemblerInfo(cache(), ASSEMBLER);
  }

  public static String Detail(String aRule)
  {
    return AssemblyCacheReports.detail(cache(), DETAIL, aRule);
  }

  public static String GenerateReport(String aReportType)
  {
    return AssemblyCacheReports.namedReport(cache(), REPORT, REPORT_FOLDER, aReportType);
  }

  /**
   * The assembled class entries saved in the database (pdc_prediagnostic_cache); the argument
   * selects the entries as the cache's dump takes it (its node selection).
   */
  public static String GenerateACEntriesDatabaseReport(String rulename)
  {
    // The callback casts the cache to its system management type and wraps the output in a
    // PrintWriter; the three database reports differ only in which table is dumped and in their
    // report name.
    return AssemblyCacheReports.fileReport(cache(), REPORT, REPORT_FOLDER, "ACEntriesDatabase",
      (c, out) -> ((AppCentricCacheSysMgmt) c).dumpEntriesFromDatabase(new PrintWriter(out), rulename));
  }

  public static String GenerateACDependenciesDatabaseReport(String rulename)
  {
    return AssemblyCacheReports.fileReport(cache(), REPORT, REPORT_FOLDER, "ACDependenciesDatabase",
      (c, out) -> ((AppCentricCacheSysMgmt) c).dumpDependenciesFromDatabase(new PrintWriter(out), rulename));
  }

  public static String GenerateACShortcutsDatabaseReport(String rulename)
  {
    return AssemblyCacheReports.fileReport(cache(), REPORT, REPORT_FOLDER, "ACShortcutsDatabase",
      (c, out) -> ((AppCentricCacheSysMgmt) c).dumpShortcutsFromDatabase(new PrintWriter(out), rulename));
  }

  public static String GenerateNameIndexReport()
  {
    // The index, invalidation and assembled-class reports use shared writers from
    // AssemblyCacheReports, so they take no argument.
    return AssemblyCacheReports.fileReport(cache(), REPORT, REPORT_FOLDER, "NameIndex", AssemblyCacheReports.NAME_INDEX);
  }

  public static String GenerateRuleIndexReport()
  {
    return AssemblyCacheReports.fileReport(cache(), REPORT, REPORT_FOLDER, "RuleIndex", AssemblyCacheReports.RULE_INDEX);
  }

  public static String GenerateRuleInvalidationbyCostReport()
  {
    return AssemblyCacheReports.fileReport(cache(), REPORT, REPORT_FOLDER, "InvalidationByCost", AssemblyCacheReports.BY_COST);
  }

  public static String GenerateRuleInvalidationbyReasonReport()
  {
    return AssemblyCacheReports.fileReport(cache(), REPORT, REPORT_FOLDER, "InvalidationByReason", AssemblyCacheReports.BY_REASON);
  }

  public static String GenerateAssembledClassesReport()
  {
    return AssemblyCacheReports.fileReport(cache(), REPORT, REPORT_FOLDER, "AssembledClasses", AssemblyCacheReports.ASSEMBLED_CLASSES);
  }

  /**
   * Disables the cache entries of the assembled classes named.
   */
  public static String RemoveFromCache(String aRule)
  {
    // A null or empty name short-circuits to false without touching the engine; for example, ""
    // gives a Status of false. This call goes to the generation engine's getAssemblyCache, not to
    // cache().
    boolean status = aRule != null && aRule.length() > 0 && PREngineProvider.getGen().getAssemblyCache().disableByName(aRule);
    // The buffer is acquired from the factory and handed back by exchangeForString, which returns
    // its text; appends must sit between initialize and finish on the same element name.
    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, REMOVE);
    appendSimpleElement(sb, "Status", status);
    finish(sb, REMOVE);
    return StringBufferFactory.exchangeForString(sb);
  }

  public static String PrunedDetail()
  {
    return AssemblyCacheReports.prunedDetail(cache(), DETAIL);
  }

  /**
   * Clears the cache's memory; the status is the cache's summary of the entries deleted.
   */
  public static String ClearMemoryCache()
  {
    // The cache is cleared before the report is started, so the Status is the text the clear
    // itself returned.
    String status = cache().clearMemoryCache();
    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, CLEAR);
    appendSimpleElement(sb, "Status", status);
    finish(sb, CLEAR);
    return StringBufferFactory.exchangeForString(sb);
  }

  /**
   * Looked up on every call rather than kept in a field, so each report uses whatever instance the
   * engine returns at that time.
   */
  private static AppCentricCacheSysMgmt cache()
  {
    return PREngineProvider.getGen().getACCacheSysMgmt();
  }
}
