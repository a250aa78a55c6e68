package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;

/**
* <b>Set Task Status Step Method</b>
*/

public class MethodTaskstatusSet implements ExecuteStepMethod {

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor";

  /* $Id: MethodTaskstatusSet.java 0 2019-10-10 14:59:03Z - $ */
  public static final String VERSION = ModuleVersion.register("$Id: MethodTaskstatusSet.java 0 2019-10-10 14:59:03Z - $");

  /**
   * Execute the SetTaskStatus method.
   *
   * @param aContext the context of the execution step method being executed
   */
  @Override
  public void executeActivityMethod(ActivityAssemblerContext aContext) {
    // get the form utility assembler
    Assembler aFUA = aContext.mFUA;
    // when editing, validate the required method parameters; stop if they are not valid
    if (aContext.mFUA.isEditing() && !ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName)) 
    {
      return;
    }
    // get the TaskStatus parameter
    ClipboardProperty taskStatusRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("TaskStatus");
    // extract the parameter's string value
    String taskStatusText = taskStatusRef.getStringValue();
    // build the code required to return a String containing the value to be set
    CodeGenerator taskStatusCode = aFUA.getStringForExpression(taskStatusText, taskStatusRef, true, true);
    // use the tertiary form of the generated code
    taskStatusText = taskStatusCode.getTertiary();
    // get the second parameter that specifies the status info
    ClipboardProperty taskStatusInfoRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("TaskStatusInfo");
    // TaskStatusInfo is read and converted exactly as TaskStatus is. An empty value still yields a
    // setValue call, because this method never checks for emptiness.
    String taskStatusInfoText = taskStatusInfoRef.getStringValue();
    // build the code required to return a String containing the value to be set
    CodeGenerator taskStatusInfoCode = aFUA.getStringForExpression(taskStatusInfoText, taskStatusInfoRef, true, true);
    // use the tertiary form of the generated code
    taskStatusInfoText = taskStatusInfoCode.getTertiary();
    // generate the code to set the task status 
    aFUA.addCode("tools.getProperty(\"pxThread.pxTaskStatus\").setValue(" + taskStatusText + ");\n");
    // generate the code to set the task status info text
    aFUA.addCode("tools.getProperty(\"pxThread.pxTaskStatusInfo\").setValue(" + taskStatusInfoText + ");\n");
  }
}
