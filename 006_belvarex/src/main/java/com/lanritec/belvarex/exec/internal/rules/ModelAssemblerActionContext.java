package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.exec.internal.rules.actions.Action;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * All non-generic context variables/settings are handled by this class.
 */
public class ModelAssemblerActionContext
{
  /**
   * This class holds per-action state that the model assembler shares between generation steps.
   * Each setter replaces the value that was there before.
   */
  public static final String VERSION = ModuleVersion.register( "$Id: ModelAssemblerActionContext.java 0 2019-10-10 14:59:01Z - $" );

  /**
   * These hold the Java expressions from the last generation step, and they are null until a
   * setter has been called.
   */
  private String  mGeneratedTargetRef;
  private String  mGeneratedSourceRef;
  /**
   * This is null until setAssemblingAction is called.
   */
  private Action mAssemblingAction;

  /** 
   * Get the last generated source java expression
   *
   * @return - String containing the java expression of the source variable used
   */
  public String getGeneratedSourceRef()
  {
    return mGeneratedSourceRef;
  }

  /**
   * Get the last generated target java expression
   *
   * @return - String containing the java expression of the target variable used
   */
  public String getGeneratedTargetRef() 
  {
    return mGeneratedTargetRef;
  }

  /**
   * Set the last generated target java expression
   *
   * @param  aGeneratedTargetRef - String containing the java expression of the target variable used
   */
  public void setGeneratedTargetRef( final String aGeneratedTargetRef )
  {
    mGeneratedTargetRef = aGeneratedTargetRef;
  }

  /**
   * Set the last generated source java expression
   *
   * @param  aGeneratedSourceRef - String containing the java expression of the source variable used
   */
  public void setGeneratedSourceRef( final String aGeneratedSourceRef )
  {
    mGeneratedSourceRef = aGeneratedSourceRef;
  }

  /**
   * Get the action currently being assembled
   *
   * @return - Action currently being assembled
   */
  public Action getAssemblingAction()
  {
    return mAssemblingAction;
  }

  /**
   * Set the action to be assembled
   * 
   * @param aAssemblingAction - Action to be assembled
   */
  public void setAssemblingAction( final Action aAssemblingAction )
  {
    mAssemblingAction = aAssemblingAction;
  }

}
