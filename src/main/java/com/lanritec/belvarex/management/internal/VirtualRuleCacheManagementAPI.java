/*
 * Gives a management bean access to the virtual rule table: a sorted summary map, the candidates
 * held for one rule with their aspects, assembled-class reports written to files, and reloading
 * the candidates of a rule. The Summary overloads are aliases: the one-argument form is the tenant
 * report and the three-argument form is Detail. Reads go through cache(), which fetches the
 * management view from the generation engine on every call, while reload goes to the execution
 * engine's virtual table with the current thread. ClearMemoryCache always throws.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.cache.IVirtualTableCandidate;
import com.lanritec.belvarex.generation.external.cache.VirtualRuleCacheSysMgmt;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.XMLUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Operations of the VirtualRuleCacheManagement bean on the virtual rule table: its summary, the
 * candidates it holds for one rule, its assembled class reports, and reloading or reassembling the
 * candidates of a rule.
 */
public class VirtualRuleCacheManagementAPI extends ManagementAPIHelper
{
  public static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * Folder passed to fileReport together with the report's file name.
   */
  private static final String REPORT_FOLDER = "VirtualRuleCache/";
  private static final String SUMMARY = "VirtualRuleCacheSummary";
  private static final String DETAIL = "VirtualRuleCacheDetail";
  private static final String REPORT = "VirtualRuleCacheReport";
  private static final String RELOAD = "VirtualRuleCacheReload";

  public static String Summary()
  {
    return summary(cache().getCacheSummary());
  }

  /**
   * The candidates of all rules of the tenant, as the assembled classes report of the tenant
   * lists them.
   */
  public static String Summary(String aTenantID)
  {
    return GenerateAssembledClassesReportForTenant(aTenantID);
  }

  /**
   * The candidates the table holds for the rule (of the tenant when one is named).
   */
  public static String Summary(String aObjClass, String aInsId, String aTenantID)
  {
    return Detail(aObjClass, aInsId, aTenantID);
  }

  /**
   * The assembler is shared with the rule assembly cache: its figures.
   */
  public static String AssemblerInfo()
  {
    // The figures come from the management view of the rule assembly cache and are written under
    // the VirtualRuleAssemblerInfo root.
    return AssemblyCacheReports.assemblerInfo(PREngineProvider.getGen().getAssemblyCacheSysMgmt(), "VirtualRuleAssemblerInfo");
  }

  public static String Detail(String aObjClass, String aInsId, String aTenantID)
  {
    // A null list gives an empty Detail document, because the loop checks for null before each
    // step.
    List<? extends IVirtualTableCandidate> candidates = cache().getCandidateList(aObjClass, aInsId);
    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, DETAIL);
    for (int i = 0; candidates != null && i < candidates.size(); i++)
    {
      IVirtualTableCandidate candidate = candidates.get(i);
      // A null or empty tenant keeps every candidate; otherwise only exact matches are kept, so
      // naming tenant T1 shows T1's candidates and skips those of T2.
      if (aTenantID != null && aTenantID.length() > 0 && !aTenantID.equals(candidate.getTenantId()))
        continue;
      appendElementStart(sb, "Candidate");
      appendSimpleElement(sb, "TenantId", String.valueOf(candidate.getTenantId()));
      Map<String, String> aspects = candidate.aspectInfo();
      if (aspects != null)
      {
        // The aspects are copied into a TreeMap so they come out sorted by name; a null aspect
        // value is written as the text null.
        for (Map.Entry<String, String> aspect : new TreeMap<String, String>(aspects).entrySet())
        {
          appendElementWithAtts(sb, "Aspect");
          appendAttribute(sb, "Name", XMLUtils.encodeString(aspect.getKey()));
          appendAttribute(sb, "Value", XMLUtils.encodeString(String.valueOf(aspect.getValue())));
          appendElementWithAttsEnd(sb);
        }
      }
      appendElementEnd(sb, "Candidate");
    }
    finish(sb, DETAIL);
    return StringBufferFactory.exchangeForString(sb);
  }

  public static String GenerateAssembledClassesReportForTenant(String aTenantID)
  {
    // The file name ends in the tenant id, so a null tenant gives AssembledClasses_null; the
    // callback reports only that tenant's entries, using the session's tenant information cache.
    return AssemblyCacheReports.fileReport(null, REPORT, REPORT_FOLDER, "AssembledClasses_" + aTenantID,
      (c, out) -> cache().reportOnAssembledClassEntries(out, aTenantID, PREngineProvider.getSession().getTenantInformationCache()));
  }

  public static String GenerateAssembledClassesReport()
  {
    return AssemblyCacheReports.fileReport(null, REPORT, REPORT_FOLDER, "AssembledClasses",
      (c, out) -> cache().reportOnAssembledClassEntries(out));
  }

  public static String ReloadCacheCandidates(String aObjClass, String aInsId)
  {
    // The flag passed to reload is the only difference between reloading and reassembling.
    return reload(aObjClass, aInsId, false);
  }

  /**
   * Reloads the candidates of the rule and makes it assembled again on its next use.
   */
  public static String ReassembleCacheCandidates(String aObjClass, String aInsId)
  {
    return reload(aObjClass, aInsId, true);
  }

  public static String ClearMemoryCache()
  {
    throw new UnsupportedOperationException("ClearMemoryCache: clearing the virtual rule table's memory is held by no part of the engine (its candidates are reloaded rule by rule)");
  }

  private static String reload(String aObjClass, String aInsId, boolean aReassemble)
  {
    // The rule is identified to the virtual table by its class and instance id keys only.
    HashStringMap ruleKeys = new HashStringMap();
    ruleKeys.putString("pxObjClass", aObjClass);
    ruleKeys.putString("pxInsId", aInsId);
    // The current thread is cast to IPRThread for the virtual table; Status True is written
    // whenever this call returns without throwing.
    PRModulesProvider.get().getExecutionEngine().getVirtualTable().reloadForCandidates((IPRThread) ThreadContainer.get(), ruleKeys, aReassemble);
    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, RELOAD);
    appendSimpleElement(sb, "Status", "True");
    finish(sb, RELOAD);
    return StringBufferFactory.exchangeForString(sb);
  }

  private static String summary(Map<String, String> aSummary)
  {
    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, SUMMARY);
    if (aSummary != null)
    {
      // A sorted copy puts the summary items in name order; a null map gives an empty summary.
      for (Map.Entry<String, String> entry : new TreeMap<String, String>(aSummary).entrySet())
      {
        appendElementWithAtts(sb, "SummaryItem");
        appendAttribute(sb, "Name", XMLUtils.encodeString(entry.getKey()));
        appendAttribute(sb, "Value", XMLUtils.encodeString(String.valueOf(entry.getValue())));
        appendElementWithAttsEnd(sb);
      }
    }
    finish(sb, SUMMARY);
    return StringBufferFactory.exchangeForString(sb);
  }

  private static VirtualRuleCacheSysMgmt cache()
  {
    return PREngineProvider.getGen().getVirtualRuleCacheSysMgmt();
  }
}
