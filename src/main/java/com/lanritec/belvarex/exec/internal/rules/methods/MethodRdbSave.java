/*
 * Generates Java for an RDB-Save step from the step's named parameters RequestType, Access,
 * ClassName and RunInParallel. RequestType and Access are always converted to Java expressions.
 * ClassName is then checked as a literal class name, and code is emitted only if that check passes
 * and no required parameter was reported missing while editing. At edit time the matching connect
 * rule is also verified. RunInParallel chooses between a direct saveRDB call and a queued child
 * batch activity that carries the same three values on a parameter page.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * MethodRdbSave - Execute step method for RDB-Save
 */

public class MethodRdbSave implements ExecuteStepMethod
  {
    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: MethodRdbSave.java 0 2019-10-10 14:59:03Z - $");

  // execute method
  public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
      Assembler aFUA = aContext.mFUA;

      // A flag is set here instead of returning early, so RequestType and Access are still
      // converted below even when a parameter is missing; the flag only suppresses the emitted
      // code further down.
      boolean isMissingReqParam = false;
      if(aContext.mFUA.isEditing())
      {
        if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
        {
          isMissingReqParam = true;

        }
      }

      ClipboardProperty requestTypeRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RequestType");
      String requesttype = requestTypeRef.getStringValue();
      // The tertiary text of the returned generator is the Java source for the value, and it is
      // spliced unquoted into the generated saveRDB call or parameter-page puts.
      CodeGenerator requestCode = aFUA.getStringForExpression(requesttype,requestTypeRef,false,true);
      requesttype = requestCode.getTertiary();

      ClipboardProperty accessRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Access");
      String access = accessRef.getStringValue();
      CodeGenerator accessCode = aFUA.getStringForExpression(access, accessRef,false,true);
      access = accessCode.getTertiary();

      ClipboardProperty classNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ClassName");
      String classname = classNameRef.getStringValue();


      // Because of the && order, validateLiteralClassName runs even when a parameter is missing;
      // if either condition fails, nothing at all is emitted for this step.
      if (aFUA.validateLiteralClassName(classNameRef, classname) && !isMissingReqParam)
      {
        CodeGenerator classNameCode = aFUA.getStringForExpression(classname, classNameRef,false,true);
        classname = classNameCode.getTertiary();


        // The connect-rule check runs only at edit time and receives the already converted class
        // name, request type and access expressions.
        if (aFUA.isEditing())
      	  {
          // validate that verifyConnect rules exist and are valid for that given classname
      	  ActivityUtilityMethods.verifyConnectRuleExists(aContext, classname, requestTypeRef, requesttype, access);
      	  }

      ClipboardProperty runInParallelRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RunInParallel");
            String sParallel = runInParallelRef.getStringValue();
            // convert the methodparameter value to boolean to decide whether to run code sync or async(batch requestor)
            String sParallelVal = new Boolean (StringUtils.interpretBoolean(sParallel)).toString();

            // The boolean is boxed and turned back into text, so sParallelVal can only be "true"
            // or "false"; any value that interpretBoolean does not read as true takes this
            // synchronous branch.
            if(!("true".equalsIgnoreCase(sParallelVal)))
          {
            // The generated code calls saveRDB with the three expressions and a fixed true flag. A
            // ConnectionException is rethrown as ResourceUnavailableException carrying its
            // handler. A DatabaseException is only logged and sets the step status to a failure,
            // and it is not thrown.
            aFUA.addCode("try {\n")
              .append("tools.getDatabase().saveRDB("+classname+", "+requesttype+", "+access+", true);\n")
              .append("} catch (ConnectionException ce) {\n")
              .append("throw new ResourceUnavailableException(\"RDB-Save failed\",ce.getHandler(),ce);\n")
              .append("} catch (DatabaseException de) {\n")
              .append("oLog.error(\"Error in RDB-Save\", de);\n")
              .append("tools.getStepStatus().set(ProcessingStatus.SEVERITY_FAIL, \"Database Exception\", null);\n")
              .append("}\n");

           }
           else
              {
            // The generated code puts the function name and the three values on a new parameter
            // page. It wraps the current step page in a new child page under pyObject, then queues
            // the ChildInvoke batch activity of Rule-RDB-SQL with both pages.
            aFUA.addCode("try {\n");
            aFUA.addCode("   ParameterPage ciParamPage = new ParameterPage();\n");
            aFUA.addCode("   ciParamPage.put(\"RDBFunction\", \"RDB-Save\");\n");
            aFUA.addCode("   ciParamPage.put(\"ClassName\", " + classname + ");\n");
            aFUA.addCode("   ciParamPage.put(\"RequestType\", " + requesttype + ");\n");
            aFUA.addCode("   ciParamPage.put(\"Access\", " + access + ");\n");
            aFUA.addCode("   ClipboardPage primPage = tools.createPage(\"Code-Pega-Child\", \"\");\n");
            aFUA.addCode("   ClipboardPage objPage = tools.getStepPage();\n");
            aFUA.addCode("   primPage.putObject(\"pyObject\", objPage);\n");
            aFUA.addCode("   Object o = tools.getRequestor().queueBatchActivity(\"Rule-RDB-SQL\", \"ChildInvoke\", ciParamPage, primPage);\n");
            // A null result from queueBatchActivity and any exception during building or queuing
            // add the same failure to the step status; neither case throws.
            aFUA.addCode("   if (o==null) {\n");
            aFUA.addCode("      tools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Fail: child requestor not created\", null);\n");
            aFUA.addCode("   }\n");
            aFUA.addCode("}\n");
            aFUA.addCode("catch(Exception e) {\n");
            aFUA.addCode("   tools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Fail: child requestor not created\", null);\n");
            aFUA.addCode("}\n");
              }
          }
         }
  }
