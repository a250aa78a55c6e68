package com.lanritec.belvarex.generation.external.cache;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.util.PRWriter;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformationCache;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Provides access to the internals of the VirtualRuleCache.
 */
public interface VirtualRuleCacheSysMgmt
{
  /**
   * Read access to the virtual rule cache, for reports and diagnostics.
   */
  static final String VERSION = ModuleVersion.register("$Id: VirtualRuleCacheSysMgmt.java 96446 2014-07-03 16:08:38Z JamieWalsh $");

  public Map<String, String> getCacheSummary();

  /**
   * Summary limited to one class.
   */
  public Map<String, String> getCacheSummary(String className);

   /*
   * Report on entries for cache debug
   */
  public void reportOnAssembledClassEntries(PRWriter out) throws IOException;

  /**
   * Returns the list of rules that could match for the given class/rule combo.
   * This list is just the label rules, the top-level rules.
   *
   * @param strClass class to inspect
   * @param strRule rule name to inspect
   * @return the candidates for the given class and rule name
   */
  public List<? extends IVirtualTableCandidate> getCandidateList(String strClass, String strRule);

  /**
   * Returns the candidates together with the resolved candidate for each key, each paired with a
   * long value.
   */
  public Pair<List<IVirtualTableCandidate>, Map<String, Pair<IVirtualTableCandidate, Long>>> getCandidateListAndResolvedCandidates(
      String strClass, String strRule);

  /**
   * Report limited to one tenant, looked up through the given tenant information.
   */
  public void reportOnAssembledClassEntries(PRWriter out, String strTenantId, ITenantInformationCache tenantInfo)
      throws IOException;

  /**
   * Logs the candidates for the given label keys; this can fail with FirstUseAssemblerException.
   */
  public void logExecutionRuleCandidates(StringMap pLabelKeys, ITenantInformationCache pTenantInfo)
      throws FirstUseAssemblerException;


}
