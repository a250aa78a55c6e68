package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.AssemblerHelperImpl;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Iterator;

/**
 * Generates Java that removes each property listed in the repeating parameters of the step.
 */
public class MethodPropertyRemove implements ExecuteStepMethod
{
  /**The Version Identifier - Source Control Tools set this*/
  private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion
      .register("$Id: MethodPropertyRemove.java 9040 2011-03-02 22:47:17Z DevUserE $");

/**
   * This is the default Constructor.
   * 
   */
  public MethodPropertyRemove()
  {
  }

  /*
   * Description: remove property(s) from current step page
   *  
   */
  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    Assembler aFUA = aContext.mFUA;

    //Method Validation Support for Method Missing Parameters 
    if (aContext.mFUA.isEditing())
    {
      if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName ))
        return;
    }

    // list properties in the repeating mode
    Iterator lParmList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();
    while (lParmList.hasNext())
    {
      ClipboardProperty lThisParam = (ClipboardProperty) lParmList.next();
      
      // The step number is passed along with each property reference.
      AssemblerHelperImpl.generateJavaForPropertyRemove( lThisParam.getProperty("Property"), aFUA, aContext.mStepNum );
    }
  }
}
