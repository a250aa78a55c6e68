/*
 * Emits two statements that set the thread's task status and task status info from the TaskStatus
 * and TaskStatusInfo parameters. Each parameter is converted to a Java string expression, and that
 * expression becomes the argument of setValue. Once the required-parameter check passes, both
 * statements are emitted, status first.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

public class MethodTaskstatusSet
  implements ExecuteStepMethod
  {
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: MethodTaskstatusSet.java,v 1.12 2006/12/14 23:47:13 devuser2 Exp $");

    public MethodTaskstatusSet()
    {
    }  

    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
      FirstUseAssembler aFUA = aContext.mFUA;
    
      if (aContext.mFUA.isEditing())
      {
        if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext,aContext.mCurrentStepContext.mStepMethodName))
        {
          // problem with pattern
          return ;
        }  
      }
      {
        ClipboardProperty taskStatusRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("TaskStatus");
        String taskStatusText = taskStatusRef.getStringValue();
        {
          // The tertiary text is Java source evaluated at run time, so the status can come from an
          // expression rather than only a literal.
          GeneratedCode taskStatusCode = FUAJavaGenerateHelper.getStringForExpression(taskStatusText,taskStatusRef,aFUA,true);
          taskStatusText = taskStatusCode.getTertiary();
        }
        {  
          GeneratedCode taskStatusInfoCode = null;
          ClipboardProperty taskStatusInfoRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("TaskStatusInfo");
          String taskStatusInfoText = taskStatusInfoRef.getStringValue();
          {
            taskStatusInfoCode = FUAJavaGenerateHelper.getStringForExpression(taskStatusInfoText,taskStatusInfoRef,aFUA,true);
            taskStatusInfoText = taskStatusInfoCode.getTertiary();
          }
          // Both targets are reached through the pxThread page by a dotted property reference, so
          // the generated code sets values on the current thread.
          aFUA.addCode(new StringBuffer()
                       .append("tools.getProperty(\"pxThread.pxTaskStatus\").setValue(")
                      .append(taskStatusText)
                      .append(");\n")
                      .toString());
          aFUA.addCode(new StringBuffer()
                       .append("tools.getProperty(\"pxThread.pxTaskStatusInfo\").setValue(")
                       .append(taskStatusInfoText)
                       .append(");\n")
                       .toString());
          
        }
      }
  
    }
  }
