package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 *  This generates the code for the Property-Set-Stream method
 */
public class MethodPropertySetStream implements ExecuteStepMethod {
  public static final String COPYRIGHT = "Copyright (c) 2004  Example Vendor";
  
  /** Version Details */
  public static final String VERSION = ModuleVersion.register("$Id: MethodPropertySetStream.java,v 1.8 2006/04/26 21:10:24 devuser Exp $");

  /**
   *  Generate code for this method
   *
   * @param  aContext  Method Context
   */
  public void executeActivityMethod(ActivityAssemblerContext aContext) {
    // StreamClass is read as plain text with no expression evaluation, so it reaches
    // propertySetStream exactly as entered.
    String streamClass = aContext.mCurrentStepContext.mStepNamedParm.getString("StreamClass");
    ActivityUtilityMethods.propertySetStream(aContext, streamClass, true);
  }
}
