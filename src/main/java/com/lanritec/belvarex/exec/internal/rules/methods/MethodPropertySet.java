package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;

/**
 * Property-Set step; the work is done by the shared properties-set helper.
 */
public class MethodPropertySet implements ExecuteStepMethod
{
  /**The Version Identifier - Source Control Tools set this*/
  private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion
      .register("$Id: MethodPropertySet.java 22683 2012-03-13 07:49:49Z DevUserF $");

/**
   * This is the default Constructor.
   * 
   */
  public MethodPropertySet()
  {
  }

  /**
   * Sets the property (the first parameter) using 
   * Property Values (the second parameter) within the context.
   * 
   * @param aContext
   */
  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
   
    //Method Validation Support for Method Missing Parameters 
    if (aContext.mFUA.isEditing())
    {
      if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName ))
        return;
    }

    // Get the Names of the First and Second Parameters...
    String lPropNameParmName = "PropertiesName";
    // These are the names of the repeating parameter columns that hold the target properties and
    // their values; they are not values themselves.
    String lPropValueParmName = "PropertiesValue";
    
    // Generate the Java for the Property-Set
    ActivityUtilityMethods.doPropertiesSet(aContext, lPropNameParmName, lPropValueParmName, false, true);

  }
}
