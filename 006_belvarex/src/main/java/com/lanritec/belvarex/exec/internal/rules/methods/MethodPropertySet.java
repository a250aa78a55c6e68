/*
 * Generates code for a property-set step by handing the whole step to
 * ActivityUtilityMethods.doPropertiesSet. It passes the parameter names PropertiesName and
 * PropertiesValue and the fixed flags false and true.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;

public class MethodPropertySet implements ExecuteStepMethod
{
  static public final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public final static String VERSION = ModuleVersion.register ("$Id: MethodPropertySet.java 0 2019-10-10 14:59:03Z - $");

  @Override
  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {

    // While editing, nothing is generated unless the required method parameters validate; outside
    // editing the check is skipped entirely.
    if ( (!aContext.mFUA.isEditing()) ||(ActivityUtilityMethods.validateRequiredMethodParameters(aContext,aContext.mCurrentStepContext.mStepMethodName)) ) {
      String propNameName, propValueName;
      propNameName = "PropertiesName";
      propValueName = "PropertiesValue";
      ActivityUtilityMethods.doPropertiesSet(aContext,propNameName,propValueName,false,true);
    }
  }

}
