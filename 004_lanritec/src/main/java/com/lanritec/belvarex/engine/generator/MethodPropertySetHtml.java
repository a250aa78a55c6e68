/*
 * Generates the code for this step by calling the shared stream helper with the fixed name "HTML".
 * While editing, the step's required parameters are checked first, and a failure returns before
 * any code is generated.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

public class MethodPropertySetHtml implements ExecuteStepMethod
{
   public final static String COPYRIGHT =
      "Copyright (c) 2003  Example Vendor Corp.";
   public final static String VERSION =
      ModuleVersion.register("$Id: MethodPropertySetHtml.java,v 1.11 2006/12/14 23:47:13 dev2 Exp $");

   /**
    * Default Constructor
    */
   public MethodPropertySetHtml()
   {
      super();
   }

   public void executeActivityMethod(ActivityAssemblerContext aContext)
   {
      // Check required parameters
      if (aContext.mFUA.isEditing())
      {
         if (ActivityUtilityMethods.validateRequiredMethodParameters(aContext,aContext.mCurrentStepContext.mStepMethodName) == false ) return;
      }

      String sHtml = "HTML";
      // Among the stream steps, this is the only one that passes false as the last argument.
      ActivityUtilityMethods.propertySetStream(aContext, sHtml, false);

   }

}
