/*
 * Emits two statements that set pxThread.pxTaskStatus and pxThread.pxTaskStatusInfo. The values
 * come from the TaskStatus and TaskStatusInfo parameter expressions, each resolved through
 * getStringForExpression with the same flags. While editing, missing required parameters stop
 * generation before either parameter is read.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;

public class MethodTaskstatusSet implements ExecuteStepMethod
{
  private static final String VERSION = ModuleVersion.register("$Id: MethodTaskstatusSet.java 26276 2012-04-26 14:14:11Z mlee $");

  @Override
  public void executeActivityMethod(final ActivityAssemblerContext aContext)
  {
    final Assembler aFUA = aContext.mFUA;
    if (aContext.mFUA.isEditing() && !ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName)) {
      return;
    }

    ClipboardProperty taskStatusRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("TaskStatus");
    String taskStatusText = taskStatusRef.getStringValue();
    // The tertiary text is inserted unchanged as the setValue argument, so it is evaluated at run
    // time in the generated code rather than at assembly time.
    CodeGenerator taskStatusCode = aFUA.getStringForExpression(taskStatusText, taskStatusRef, true, true);
    taskStatusText = taskStatusCode.getTertiary();

    ClipboardProperty taskStatusInfoRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("TaskStatusInfo");
    String taskStatusInfoText = taskStatusInfoRef.getStringValue();
    CodeGenerator taskStatusInfoCode = aFUA.getStringForExpression(taskStatusInfoText, taskStatusInfoRef, true, true);
    taskStatusInfoText = taskStatusInfoCode.getTertiary();

    // Status is set before info, in the order the statements are added.
    aFUA.addCode("tools.getProperty(\"pxThread.pxTaskStatus\").setValue(" + taskStatusText + ");\n");
    aFUA.addCode("tools.getProperty(\"pxThread.pxTaskStatusInfo\").setValue(" + taskStatusInfoText + ");\n");
  }
}
