/*
 * Generates the code for a property-set step by passing the parameter names "PropertiesName" and
 * "PropertiesValue" to a shared helper with the last flag false. While editing, the step's
 * required parameters are checked first.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

public class MethodPropertySet implements ExecuteStepMethod
{
   public final static String COPYRIGHT =
      "Copyright (c) 2003  Example Vendor Corp.";
   public final static String VERSION =
      ModuleVersion.register("$Id: MethodPropertySet.java,v 1.10 2006/12/14 23:47:13 dev2 Exp $");

   /**
    * Default Constructor
    */
   public MethodPropertySet()
   {
      super();
   }

   public void executeActivityMethod(ActivityAssemblerContext aContext)
   {      
      // Check required parameters
      if (aContext.mFUA.isEditing())
      {
         // A failed check returns before the helper runs, so this step adds nothing to the
         // generated code.
         if (ActivityUtilityMethods.validateRequiredMethodParameters(aContext,aContext.mCurrentStepContext.mStepMethodName) == false ) return;
      }

      String propNameName  = "PropertiesName";
      String propValueName = "PropertiesValue";

      // The false here is the only argument that differs from the special property-set step, apart
      // from the two parameter names.
      ActivityUtilityMethods.doPropertiesSet(aContext, propNameName , propValueName, false);
            
   } //  executeActivityMethod
} //  MethodPropertySet
