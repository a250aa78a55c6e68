package com.lanritec.belvarex.engine.generator;

/**
 * This interface is for assembled classes for a single Dynamic Activity step
 * method.
 */
public interface ExecuteStepMethod {
  /** Source copyright. */
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  /** Source version. */
  public static final String VERSION = "$Id: ExecuteStepMethod.java,v 1.13 2006/04/28 19:31:40 devuser Exp $";

  /**
   * Execute the activity's step method.
   *
   * @param aGenerateContext
   *          JGE assembly context
   */
  public void executeActivityMethod(
    ActivityAssemblerContext aGenerateContext);
}
