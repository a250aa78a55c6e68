/*
 * Generates code for a stream-based property-set step by calling
 * ActivityUtilityMethods.propertySetStream with the text Corr and the flag true, after validating
 * parameters while editing.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;

public class MethodPropertySetCorr implements ExecuteStepMethod
{
  static public final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public final static String VERSION = ModuleVersion.register ("$Id: MethodPropertySetCorr.java 0 2019-10-10 14:59:03Z - $");

  @Override
  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {

    if ( (!aContext.mFUA.isEditing()) ||(ActivityUtilityMethods.validateRequiredMethodParameters(aContext,aContext.mCurrentStepContext.mStepMethodName)) ) {
      String sCorr = "Corr";
      // The HTML handler calls the same helper with the flag false; this text-and-flag pair is the
      // only difference between the two handlers.
      ActivityUtilityMethods.propertySetStream(aContext, sCorr, true);
    }
  }
}
