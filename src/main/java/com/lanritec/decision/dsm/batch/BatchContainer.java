package com.lanritec.decision.dsm.batch;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * Runtime holder for the step page, the interaction history and the
 * strategy result of a batch record.
 */
public class BatchContainer 
{
  public static final String COPYRIGHT = "Copyright (c) 2013  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: BatchContainer.java 0 2019-10-10 14:59:39Z - $");

  /**
   * All fields stay null until they are set, either through the two-argument constructor or
   * through the setters.
   */
  private ClipboardPage stepPage;
  private Object interactionHistory;
  /**
   * The strategy result has no constructor argument and is only set through setStrategyResult.
   */
  private ClipboardProperty strategyResult;
  
  /** Default constructor **/
  public BatchContainer()
  {
    
  }
  
  /**
   * Constructor
   * @param stepPage step page clipboard property
   * @param interactionHistory interaction history Object
   */
  public BatchContainer(ClipboardPage stepPage, Object interactionHistory)
  {
    this.stepPage = stepPage;
    this.interactionHistory = interactionHistory;
  }

  /**
   * @return the stepPage
   */
  public ClipboardPage getStepPage()
  {
    return this.stepPage;
  }

  /**
   * @param aStepPage the stepPage to set
   */
  public void setStepPage(ClipboardPage aStepPage)
  {
    this.stepPage = aStepPage;
  }

  /**
   * @return the interactionHistory
   */
  public Object getInteractionHistory()
  {
    return this.interactionHistory;
  }

  /**
   * @param aInteractionHistory the interactionHistory to set
   */
  public void setInteractionHistory(Object aInteractionHistory)
  {
    this.interactionHistory = aInteractionHistory;
  }

  /**
   * @return the strategyResult
   */
  public ClipboardProperty getStrategyResult()
  {
    return this.strategyResult;
  }

  /**
   * @param aStrategyResult the strategyResult to set
   */
  public void setStrategyResult(ClipboardProperty aStrategyResult)
  {
    this.strategyResult = aStrategyResult;
  }
}
