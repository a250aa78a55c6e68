/*
 * Generates the code for this step by calling the shared stream helper with the fixed name "Corr"
 * and true. The general stream step fills that argument from its StreamClass parameter instead.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

public class MethodPropertySetCorr implements ExecuteStepMethod
{
   public final static String COPYRIGHT =
      "Copyright (c) 2003  Example Vendor Corp.";
   public final static String VERSION =
      ModuleVersion.register("$Id: MethodPropertySetCorr.java,v 1.10 2006/12/14 23:47:11 dev2 Exp $");

   /**
    * Default Constructor
    */
   public MethodPropertySetCorr()
   {
      super();
   }

   public void executeActivityMethod(ActivityAssemblerContext aContext)
   {
      // Check required parameters
      if (aContext.mFUA.isEditing())
      {
         // Validation runs only while editing; a failure returns before any code is generated.
         if (ActivityUtilityMethods.validateRequiredMethodParameters(aContext,aContext.mCurrentStepContext.mStepMethodName) == false ) return;
      }
      
      String sCorr = "Corr";
      // Like the XML step, this passes true; only the HTML step passes false.
      ActivityUtilityMethods.propertySetStream(aContext, sCorr, true);
      
   }

}
