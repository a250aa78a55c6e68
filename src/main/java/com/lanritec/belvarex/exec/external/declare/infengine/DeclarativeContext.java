package com.lanritec.belvarex.exec.external.declare.infengine;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Per-thread stack of declarative frames, plus a separate stack of trigger contexts.
 */
public interface DeclarativeContext
{
  public static final String VERSION = ModuleVersion.register("$Id: DeclarativeContext.java 171653 2016-01-19 19:50:54Z DeveloperC $");

  /**
   * Name of the clipboard page that holds the declarative context.
   */
  public static final String sDeclarativeContextPage = "pyDeclarativeContext";

  public void clear();

  /** Ensure all resources are cleaned up */
  public void destroy();

  /**
   * Get the requested/current frame definition.
   * 
   * Used by anything that can be added from a rule (e.g. ADD/PUTALL) or where the flags need to be
   * performed immediately (e.g. DOCOMPUTEDIFF)
   */
  public ClipboardPage currentContext();

  /**
   * Get the App context to be used for the AppBuilder to determine the ABV to assign to a rule upon
   * import
   */
  public ImportABVContext getAppCtxforABVRulesetforImport();

  /**
   * Set the App context to be used for the AppBuilder to determine the ABV to assign to a rule upon
   * import
   */
  public void setAppCtxforABVRulesetforImport(ImportABVContext appCtxt);

  /**
   * Clears App context to be used for the AppBuilder to determine the ABV
   */
  public void clearAppCtxforABVRulesetforImport();

  /**
   * Create a frame to record both the configuration and deferred work performed by Declarative
   * Rules.
   */
  public ClipboardPage newContext(String code);

  /**
   * Remove the current declarative context holder.
   */
  public void popContext();

  /**
   * Every push must be matched by popTriggerContext, or getTriggerExecutionPath reports a stale
   * trigger.
   */
  public void pushTriggerContext(String sTrigger, String combinedTriggerKey);

  /**
   * Removes the most recent trigger context; call it once for each pushTriggerContext.
   */
  public void popTriggerContext();

  /**
   * This method returns Trigger execution path which is a combined key between trigger & Trigger
   * reference
   */
  public String getTriggerExecutionPath();

}
