/*
 * Generates removal code for a property-remove step: each entry of the step's repeating parameter
 * list is passed, by its "Property" value, to AssemblerHelperImpl along with the assembler and the
 * step number.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.AssemblerHelperImpl;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Iterator;

public class MethodPropertyRemove implements ExecuteStepMethod
{
  static public final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public final static String VERSION = ModuleVersion.register ("$Id: MethodPropertyRemove.java 0 2019-10-10 14:59:03Z - $");

  @Override
  public void executeActivityMethod (ActivityAssemblerContext aContext)
  {
    Assembler aFUA = aContext.mFUA;
    // Parameter validation runs only while the assembler is editing. Outside editing the
    // short-circuit skips it and code is always generated; while editing, a failed validation
    // generates nothing.
    if ((!aContext.mFUA.isEditing()) || (ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName)))
    {
      Iterator  paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();
      while (paramList.hasNext())
      {
        // Entries are cast from a raw iterator and handled in list order, with one helper call per
        // entry.
        ClipboardProperty nextParam = (ClipboardProperty) paramList.next();
        AssemblerHelperImpl.generateJavaForPropertyRemove(nextParam.getProperty("Property"), aFUA, aContext.mStepNum);
      }
    }
  }
}
