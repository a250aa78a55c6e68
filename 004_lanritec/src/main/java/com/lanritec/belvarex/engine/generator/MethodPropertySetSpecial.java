/*
 * Generates the code for a special property-set step by passing the parameter names "Property" and
 * "Value" to the same helper the plain property-set step uses, with the last flag true. While
 * editing, required parameters are checked first.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

public class MethodPropertySetSpecial implements ExecuteStepMethod
{
   public final static String COPYRIGHT =
      "Copyright (c) 2003  Example Vendor Corp.";
   public final static String VERSION =
      ModuleVersion.register("$Id: MethodPropertySetSpecial.java,v 1.10 2006/12/14 23:47:12 dev2 Exp $");

   /**
    * Default Constructor
    */
   public MethodPropertySetSpecial()
   {
      super();
   }

   public void executeActivityMethod(ActivityAssemblerContext aContext)
   {
      // Check required parameters
      if (aContext.mFUA.isEditing())
      {
         // A failed check returns before the helper is called.
         if (ActivityUtilityMethods.validateRequiredMethodParameters(aContext,aContext.mCurrentStepContext.mStepMethodName) == false ) return;
      }

      // The property name here really is "Property" not "PropertyName"
      String propNameName  = "Property";
      String propValueName = "Value";

      // Apart from the parameter names, the true here is the only difference from the plain
      // property-set step.
      ActivityUtilityMethods.doPropertiesSet(aContext, propNameName , propValueName, true);

   } //  executeActivityMethod

}
