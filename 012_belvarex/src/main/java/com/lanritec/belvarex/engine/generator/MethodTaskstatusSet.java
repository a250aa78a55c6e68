/*
 * Generates two statements that set the thread's task status and task status info. TaskStatus and
 * TaskStatusInfo are each translated into Java string expressions and then assigned to
 * pxThread.pxTaskStatus and pxThread.pxTaskStatusInfo through tools.getProperty. There is no
 * emptiness check, so both assignments are always emitted, status first.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * Method for the TaskStatus action in an activity
 */
public class MethodTaskstatusSet implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Sample Vendor";

  public static final String VERSION = ModuleVersion.register("$Id: MethodTaskstatusSet.java,v 1.11 2006/04/26 21:10:26 devuser Exp $");

  /**
   *    Sets the task status (and optional message) on the current thread
   */

  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler aFUA = aContext.mFUA;

    // translate the passed field references

    ClipboardProperty   taskStatusRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("TaskStatus");
    String              taskStatusText = taskStatusRef.getStringValue();

    GeneratedCode         taskStatusCode = FUAJavaGenerateHelper.getStringForExpression(taskStatusText, taskStatusRef, aFUA, true);
    // The raw text is replaced by its Java expression form, which is what gets spliced into the
    // setValue call.
    taskStatusText = taskStatusCode.getTertiary();


    ClipboardProperty   taskStatusInfoRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("TaskStatusInfo");
    String              taskStatusInfoText = taskStatusInfoRef.getStringValue();

    GeneratedCode         taskStatusInfoCode = FUAJavaGenerateHelper.getStringForExpression(taskStatusInfoText, taskStatusInfoRef, aFUA, true);
    // The info parameter is translated the same way, with the string helper and the flag true.
    taskStatusInfoText = taskStatusInfoCode.getTertiary();

    // The translated expression is appended without quotes because it is already Java source. For
    // a literal status this is the quoted string the helper produced.
    aFUA.addCode("tools.getProperty(\"pxThread.pxTaskStatus\").setValue(").append(taskStatusText).append(");\n");
    aFUA.addCode("tools.getProperty(\"pxThread.pxTaskStatusInfo\").setValue(").append(taskStatusInfoText).append(");\n");

  }

} // class MethodTaskstatusSet
