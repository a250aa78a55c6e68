/*
 * Generates the code for a general stream step by reading the stream name from the step's
 * StreamClass parameter and passing it, with true, to the shared stream helper. While editing,
 * required parameters are checked first, and a failure returns before any code is generated.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

public class MethodPropertySetStream implements ExecuteStepMethod
{
   public final static String COPYRIGHT =
      "Copyright (c) 2004  Example Vendor Corp.";
   public final static String VERSION =
      ModuleVersion.register("$Id: MethodPropertySetStream.java,v 1.9 2006/12/14 23:47:12 dev2 Exp $");

   /**
    * Default Constructor
    */
   public MethodPropertySetStream()
   {
      super();
   }

   public void executeActivityMethod(ActivityAssemblerContext aContext)
   {
      // Check required parameters
      if (aContext.mFUA.isEditing())
      {
         if ( !ActivityUtilityMethods.validateRequiredMethodParameters( aContext, aContext.mCurrentStepContext.mStepMethodName)) return;
      }

      // StreamClass parameter is a name
      String streamClass = aContext.mCurrentStepContext.mStepNamedParm.getString("StreamClass");

      // No check is made on the name here, so an empty value is passed to the helper as it is.
      ActivityUtilityMethods.propertySetStream( aContext, streamClass, true);

   }  // executeActivityMethod
  
}
