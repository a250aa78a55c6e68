/*
 * Plain mutable holder whose three fields start null and change only through their setters, each
 * of which stores the argument as given, null included, without any checks.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.exec.internal.rules.actions.Action;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Holds the state of the action currently being assembled: the action itself and the
 * generated source and target references.
 */

public class ModelAssemblerActionContext
{
  /**
   * The version string is registered once, when the class is first initialized.
   */
  private static final String VERSION = ModuleVersion.register("$Id: ModelAssemblerActionContext.java 93988 2014-06-17 07:35:04Z SamRivera $");
  private String mGeneratedTargetRef;
  private String mGeneratedSourceRef;

  /**
   * Nothing links this action to the two reference strings, so each setter changes only its own
   * field and the others keep their earlier values.
   */
  private Action mAssemblingAction;

  public String getGeneratedSourceRef ()
  {
    return mGeneratedSourceRef;
  }

  public String getGeneratedTargetRef ()
  {
    return mGeneratedTargetRef;
  }

  public void setGeneratedTargetRef (String aGeneratedTargetRef)
  {
    this.mGeneratedTargetRef = aGeneratedTargetRef;
  }


  public void setGeneratedSourceRef (String aGeneratedSourceRef)
  {
    this.mGeneratedSourceRef = aGeneratedSourceRef;
  }

  public Action getAssemblingAction ()
  {
    return mAssemblingAction;
  }

  public void setAssemblingAction (Action aAssemblingAction)
  {
    this.mAssemblingAction = aAssemblingAction;
  }
}
