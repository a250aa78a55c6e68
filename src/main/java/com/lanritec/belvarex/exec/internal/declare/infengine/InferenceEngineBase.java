/*
 * Shared base of the inference engine. Each instance reads several declarative and compatibility
 * settings into final flags. The constructor then logs notices about deprecated or risky values.
 * It also holds the per-thread and per-requestor switches that turn declarative processing on or
 * off, and it maps flavor numbers to display names for reports and the tracer.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.LazyDeclarativeCacheManagerMember;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

class InferenceEngineBase extends LazyDeclarativeCacheManagerMember
{
  private static final String VERSION = ModuleVersion.register("$Id: InferenceEngineBase.java 163646 2015-11-17 08:34:30Z JordanLee $");

  /**
   * The logger is registered under InferenceEngineImpl, so messages from this base class appear
   * under that class's name.
   */
  protected static final LogHelper oLog= new LogHelper(InferenceEngineImpl.class);

  /**
   * Field initializers run before the constructor body, so these flags are already set when the
   * constructor logs about them. The second argument of each call is the value used when the
   * setting is absent.
   */
  protected final boolean gDisableUpdateChangeProperties = PREngineProvider.getExec().getSettings().getAsBoolean("declarative/avoidassembly", false);
  protected final boolean gBuildAllDepNets                      = PREngineProvider.getExec().getSettings().getAsBoolean("/Compatibility/BuildAllDepNets",              true);
  protected final boolean gWalkAllNets                          = PREngineProvider.getExec().getSettings().getAsBoolean("/Compatibility/WalkNetsForDecClassInfo",        false);
  protected final boolean gEnableOptimizeSortNodeList           = PREngineProvider.getExec().getSettings().getAsBoolean("/declarative/optimizeChanges",                  true);
  protected final boolean gRefMatchRelativeToTopLevelPage       = PREngineProvider.getExec().getSettings().getAsBoolean("/Compatibility/RefMatchRelativeToTopLevelPage", true);
  protected final boolean gDeclarativeExecOnRuleDeclare         = PREngineProvider.getExec().getSettings().getAsBoolean("/Compatibility/AllowDeclarativesOnRuleDeclare", true);

  static final String PROPERTY_FLAVOR = "Property";

  InferenceEngineBase()
  {
    // Only the presence of this setting is checked. Any value triggers the fatal message and is
    // otherwise ignored.
    String sSettingValue = PREngineProvider.getExec().getSettings().getSetting("/Compatibility/BackwardChainAllAncestors");
    if (sSettingValue != null)
    {
      oLog.fatal("This setting is DEPRECATED and no longer works. Use /Compatibility/BuildAllDepNets instead.");
    }

    if (!gBuildAllDepNets)
    {
      oLog.warnForced("Pre-5.2 Declarative Rule Resolution Process enabled; this behavior is deprecated.");
    }

    if (gWalkAllNets)
    {
      oLog.warnForced("/Compatibility/WalkNetsForDecClassInfo has been enabled; this may result in incorrect behavior");
    }

    if (!gRefMatchRelativeToTopLevelPage)
    {
      oLog.infoForced("/Compatibility/RefMatchRelativeToTopLevelPage is false; TopLevelPage for reference is NOT explicitly mentioned");
    }

    if (!gDeclarativeExecOnRuleDeclare)
    {
      oLog.infoForced("/Compatibility/AllowDeclarativesOnRuleDeclare is false; declaratives will not execute on Rule-Declare- instances");
    }
  }

  public boolean isOptimizerEnabled()
  {
     return gEnableOptimizeSortNodeList;
  }

  /**
   * Reads the requestor-level switch. A null thread counts as inactive, while a thread with no
   * requestor counts as active.
   */
  public boolean isActive(PRThread aThread)
  {
    if(aThread == null)
      return false;
    IPRRequestor req = (IPRRequestor)((IPRThread)aThread).getRequestorNoUsageValidation();
    if(req == null)
      return true;
    return req.getExecRequestorState().areDeclarativesEnabled();
  }

  /**
   * Returns whatever the requestor state returns from setDeclarativesEnabled. With no requestor
   * nothing is changed and true is returned.
   */
  public boolean setActive(PRThread aThread, boolean aSetActive)
  {
    if(aThread==null)
      return false;
    if(aThread.getRequestor()==null)
      return true;
    return ((IPRRequestor)aThread.getRequestor()).getExecRequestorState().setDeclarativesEnabled(aSetActive);
  }

  /**
   * This is the thread-level switch, separate from the requestor-level one in isActive(). The
   * thread must be an IPRThread for the cast to succeed.
   */
  public boolean isEnabled(PRThread aThread)
  {
    if(aThread == null)
      return false;
    return ((IPRThread)aThread).getInferenceEngineEnabled();
  }

  public void enable(PRThread aThread, boolean aEnable)
  {
    if(aThread != null)
      ((IPRThread)aThread).setInferenceEngineEnabled(aEnable);
  }

  /**
   * "System-CachedConclusion" matches in any letter case, but the "Code-" prefix is
   * case-sensitive. A null name throws.
   */
  protected boolean isRestrictedSystemClass(String aClassName)
  {
    return aClassName.equalsIgnoreCase("System-CachedConclusion") ||
       aClassName.startsWith("Code-");
  }

  /**
   * Flavor 6 has no case and yields "Unknown", and flavor 7 maps to "Property".
   */
  public String getFlavorName(int aFlavor)
  {
    switch (aFlavor)
    {
      case 0:
        return "None";
      case 1:
        return "Expression";
      case 2:
        return "Constraint";
      case 3:
        return "Index";
      case 4:
        return "OnChange";
      case 5:
        return "Trigger";
      case 7:
        return PROPERTY_FLAVOR;
      default:
        return "Unknown";
    }
  }

  /**
   * Same numbering as getFlavorName(), with a "Declare " prefix on every name except flavor 7,
   * which stays "Property".
   */
  protected String getTracerFlavorName(int aFlavor)
  {
    switch (aFlavor)
    {
      case 0:
        return "Declare None";
      case 1:
        return "Declare Expression";
      case 2:
        return "Declare Constraint";
      case 3:
        return "Declare Index";
      case 4:
        return "Declare OnChange";
      case 5:
        return "Declare Trigger";
      case 7:
        return PROPERTY_FLAVOR;
      default:
        return "Declare Unknown";
    }
  }
}
