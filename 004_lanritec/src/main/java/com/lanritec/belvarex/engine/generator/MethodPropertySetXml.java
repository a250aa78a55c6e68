/*
 * Generates the code for this step by calling the shared stream helper with the fixed name "XML"
 * and true. While editing, the step's required parameters are checked first, and a failure returns
 * early.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

public class MethodPropertySetXml implements ExecuteStepMethod
{
   public final static String COPYRIGHT =
      "Copyright (c) 2003  Example Vendor Corp.";
   public final static String VERSION =
      ModuleVersion.register("$Id: MethodPropertySetXml.java,v 1.11 2006/12/14 23:47:13 dev2 Exp $");

   /**
    * Default Constructor
    */
   public MethodPropertySetXml()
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

      String sXml = "XML";
      // Same call shape as the Corr step; only the fixed name differs.
      ActivityUtilityMethods.propertySetStream(aContext, sXml, true);

   }

}
