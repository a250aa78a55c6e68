package com.lanritec.platform.executionengine.invokedynamic;

import com.lanritec.belvarex.invokedyn.IdyManagerBase;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;

/**
 * Extends IdyManagerBase by adding storing of current class name being
 * instrumented, and provides a hook for change tracking.
 * 
 */
public interface IdyManager
  extends IdyManagerBase
{
  /** Version */
  public static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * @return The name of the current class that is being instrumented.
   */
  String getCurrentClassName();
  
  /**
   * Notes a change of a rule.
   * @param aKey the VirtualRule key of the changed rule.
   */
  void noteChange(VirtualRuleKey aKey);
}
