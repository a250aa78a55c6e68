/*
 * Answers rule assembly cache queries for a management bean. Most operations pass the cache's
 * system management interface, fetched on each call, to AssemblyCacheReports, together with the
 * root element name the reply should carry. The report operations also pass the REPORT_FOLDER
 * prefix, and the file reports pass a fixed report name with its matching AssemblyCacheReports
 * constant. RemoveFromCache alone acts on the cache itself, through the generation service's
 * assembly cache, and builds its own reply.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.cache.AssemblyCacheSysMgmt;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;

/**
 * Operations of the RuleAssemblyCacheManagement bean on the rule assembly cache, read through its
 * system management interface.
 */
public class RuleAssemblyCacheManagementAPI extends ManagementAPIHelper
{
  public static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * Every report operation passes this same prefix, so all report outputs share it.
   */
  private static final String REPORT_FOLDER = "RuleAssemblyCache/";
  /**
   * Detail and PrunedDetail share DETAIL, and GenerateReport and every file report share REPORT.
   * Replies with the same root are told apart by their content, not their root.
   */
  private static final String SUMMARY = "RuleAssemblyCacheSummary";
  private static final String DETAIL = "RuleAssemblyCacheDetail";
  private static final String REMOVE = "RuleAssemblyCacheRemove";
  private static final String REPORT = "RuleAssemblyCacheReport";
  private static final String ASSEMBLER = "RuleAssemblyAssemblerInfo";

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
    // Here the report kind comes from the caller's text, unlike the file reports below, whose kind
    // is fixed by a constant.
    return AssemblyCacheReports.namedReport(cache(), REPORT, REPORT_FOLDER, aReportType);
  }

  /**
   * The first-use assembly entries saved in the database: the assembly cache of this engine keeps
   * no database form of its own (the application centric cache does), so no part can report it.
   */
  public static String GenerateFUADatabaseReport()
  {
    throw new UnsupportedOperationException("GenerateFUADatabaseReport: the rule assembly cache keeps no database entries to report; the application centric cache's database reports hold them");
  }

  public static String GenerateNameIndexReport()
  {
    // Each file report pairs a fixed name with the matching AssemblyCacheReports constant, so a
    // new report needs both.
    return AssemblyCacheReports.fileReport(cache(), REPORT, REPORT_FOLDER, "NameIndex", AssemblyCacheReports.NAME_INDEX);
  }

  public static String GenerateRuleIndexReport()
  {
    return AssemblyCacheReports.fileReport(cache(), REPORT, REPORT_FOLDER, "RuleIndex", AssemblyCacheReports.RULE_INDEX);
  }

  public static String GenerateSecondUseReport()
  {
    throw new UnsupportedOperationException("GenerateSecondUseReport: a report of rules assembled on their second use is held by no part of the engine");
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
    // The check short-circuits: a null or empty rule gives false without touching the cache.
    // Status false therefore means either no name was given or disableByName returned false; for
    // example, RemoveFromCache("") replies with Status false.
    boolean status = aRule != null && aRule.length() > 0 && PREngineProvider.getGen().getAssemblyCache().disableByName(aRule);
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

  private static AssemblyCacheSysMgmt cache()
  {
    // Looked up on each call rather than kept in a field.
    return PREngineProvider.getGen().getAssemblyCacheSysMgmt();
  }
}
