package com.lanritec.belvarex.exec.external.declare.infengine;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Propagates save and delete actions to the trigger rules whose conditions match.
 */
public interface Trigger
{
  public static final String VERSION = ModuleVersion.register("$Id: Trigger.java 438 2009-08-14 15:52:48Z developerg $");
    
  /**
   * Action for propagate save.  This must be the same as the default trigger action.
   */
  public static final String sActionSave = "s";

  /**
   * Action for propagate delete.  This equivalent to the default delete action - just "d".
   */
  public static final String sActionDelete = "d";

  /** 
   * Action for propagate after commit save.  This only gives the type (save | delete).
   */
  public static final String sActionCommittedSave = "cs";

  /**
   * Action for propagate after commit delete.  This only gives the type (save | delete).
   */
  public static final String sActionCommittedDelete = "cd";
  
  /**
   * Property name under which the current trigger action is stored.
   */
  public static final String triggerAction = "pyTriggerAction";

  /**
   * Trigger followup rules according to the engine parameter
   * 
   * @param aTheClip
   * @param aTheAction the action that is causing the trigger.
   * @param aTheThreadToUse
   */
  public void evaluateNetworks(ClipboardPage aTheClip, String aTheAction, PublicAPI aTheThreadToUse);

}
