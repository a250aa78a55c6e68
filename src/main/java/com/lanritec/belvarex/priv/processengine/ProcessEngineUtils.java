/*
 * Declares the process engine operations an implementation must provide: looking up starting flows
 * for a class and ruleset version, checking per-purpose lock settings for a thread, flushing
 * cached conclusions one at a time or per work pool, and listing classes by category, plus access
 * to the SLA queue helpers.
 */
package com.lanritec.belvarex.priv.processengine;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Provides process engine utility functions.
 */
public interface ProcessEngineUtils
{
  //----------------------------------------------------------------------------
  // interface version

  String VERSION = ModuleVersion.register("$Id: ProcessEngineUtils.java 50384 2013-04-01 11:39:58Z DevUserB $");

  //----------------------------------------------------------------------------
  // API

  public ClipboardPage getStartingFlows(String sPrimaryFlowClass, String sRuleSetName, String sRuleSetVersion);

  public boolean isCustomLockTimeOutSet(String sPurpose, String sLockClass, PRThread thread);

  public boolean isCustomLockingModeSet(String sPurpose, String sLockClass, PRThread thread);

  public void flushConclusion(String sConclusionName);

  public void flushConclusionsByWorkPool(String sWorkPool);

  /**
   * Fills pgResults in place instead of returning a page; the four-argument overload adds
   * chkConcrete.
   */
  public void getClassesByCategory(PublicAPI aTools, ClipboardPage pgResults, boolean incBaseCats);
  public void getClassesByCategory(PublicAPI aTools, ClipboardPage pgResults, boolean incBaseCats, boolean chkConcrete);

  public ServiceLevelUtils getServiceLevelUtils();

}
