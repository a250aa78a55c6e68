/*
 * Emits Java source for an activity step that blocks until child batch requestors finish. It reads
 * the WaitSeconds and ObjectReference step parameters and turns each into a Java string expression
 * through FUAJavaGenerateHelper. It then appends code to the FirstUseAssembler in a fixed order:
 * first it fetches the requestor, then it emits a wait guarded by try/catch. An empty
 * ObjectReference waits on all batch activities; otherwise the generated code waits on the object
 * found at that property, and falls back to waiting on all when none is found. Timeouts and
 * missing children become failure entries in the step status instead of exceptions.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodWaitForRequestor implements ExecuteStepMethod {

    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: MethodWaitForRequestor.java,v 1.14 2006/04/26 21:10:18 devuser Exp $");

    public void executeActivityMethod(ActivityAssemblerContext aContext) {
    FirstUseAssembler aFUA = aContext.mFUA;

    // first, get the wait seconds parameter
    ClipboardProperty waitSecondsRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("WaitSeconds");
    // An empty WaitSeconds is replaced by -1 before the expression is built, so both the generated
    // expression and the later branch test see the same value.
    String waitexp = waitSecondsRef.getStringValue();
    if (waitexp.length() == 0)
      waitexp = "-1";   // indicates wait indefinitely

    // retrieve the expression as String.
    GeneratedCode waitsecondsValue = FUAJavaGenerateHelper.getStringForExpression(waitexp, waitSecondsRef, aFUA, true);
    // The tertiary form is spliced into the generated code as an expression that yields a String,
    // which the generated code then parses with Long.parseLong.
    String waitseconds = waitsecondsValue.getTertiary();


    // second, get the task status info
    ClipboardProperty taskStatusInfoRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ObjectReference");
    String taskStatusInfoText = taskStatusInfoRef.getStringValue();
    // retrieve the expression as String.
    GeneratedCode taskStatusInfoTextValue = FUAJavaGenerateHelper.getStringForExpression(taskStatusInfoText, taskStatusInfoRef, aFUA, true);
    taskStatusInfoText = taskStatusInfoTextValue.getTertiary();

    // The unquoted text is used only to test for an empty reference; the expression in
    // taskStatusInfoText is what goes into the generated tools.getProperty call.
    String unquotedTaskStatusInfo = StringUtils.unquote(taskStatusInfoText);

    aFUA.addCode("\n// get requestor\n");
    // Every wait emitted below calls methods on req, so this declaration must be appended before
    // any of them.
    aFUA.addCode("PRRequestor req = tools.getRequestor();\n\n");

    // parse the first parameter
    String waitCode = null;

    // Only the literal text -1 selects the indefinite wait; an expression that merely evaluates to
    // -1 at runtime takes the timed path.
    if (!waitexp.equals("-1")) {
      // a wait period was specified

      aFUA.addCode("// Wait for requestor(s) for " + waitexp + " Seconds\n");
      // Seconds are converted to milliseconds at runtime, so a WaitSeconds of 30 produces a wait
      // of 30000. The string is held and emitted later, inside whichever try block the reference
      // check chooses.
      waitCode = "  req.waitOnAllBatchActivities(Long.parseLong(" + waitseconds + ") * 1000);\n";

    }
    else {
      // no wait period was specified; just wait

      aFUA.addCode("// Wait indefinitely for requestor(s)\n");
      waitCode = "  req.waitOnAllBatchActivities(-1);\n";
    }

    // An ObjectReference of "" unquotes to empty and selects waiting on every child.
    if (unquotedTaskStatusInfo.length() == 0) {
      // if "" was specified for TaskStatusInfo, then wait for all children

      aFUA.addCode("try {\n");

      aFUA.addCode(waitCode);

      aFUA.addCode("}\n");

      // The generated catch logs the timeout and records a SEVERITY_FAIL status rather than
      // rethrowing, so the generated activity goes on after a timeout.
      aFUA.addCode("catch(PRTimeoutExpiredException e) {\n");
      aFUA.addCode("  oLog.error(\"Wait for all requestors failed: time out occurred\");\n");
      aFUA.addCode("  tools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL,\n");
      aFUA.addCode("    \"Fail: time out occurred, child requestor(s)still running\", null);\n");
      aFUA.addCode("}\n");

    }
    else {
      // else a specific TaskStatusInfo is what we wait on

      // for TaskStatusInfo, retrieve its runtime value string representation from clipboard
      aFUA.addCode("Object obj = null;\n");
      aFUA.addCode("ClipboardProperty prop = tools.getProperty(" +  taskStatusInfoText + ");\n");
      aFUA.addCode("if (prop != null)\n");
      aFUA.addCode("  obj = prop.getObjectValue();\n\n");
      
      // If the property is absent or holds no object, the generated code falls back to the same
      // all-children wait as the empty-reference case.
      aFUA.addCode("if (obj == null) {\n");
      aFUA.addCode("  try {\n");
      
      aFUA.addCode(waitCode);

      aFUA.addCode("  }\n");
      aFUA.addCode("  catch(PRTimeoutExpiredException e) {\n");
      aFUA.addCode("    oLog.error(\"Wait for all requestors failed: time out occurred\");\n");
      aFUA.addCode("    tools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL,\n");
      aFUA.addCode("      \"Fail: time out occurred, child requestor(s) still running\", null);\n");
      aFUA.addCode("  }\n");
      aFUA.addCode("}\n");

      aFUA.addCode("else {\n");

      aFUA.addCode("  try {\n");

      // The timed single-object wait always uses waitseconds times 1000, whichever waitCode was
      // chosen above.
      aFUA.addCode("    req.waitOnBatchActivity(obj, Long.parseLong(" + waitseconds + ") * 1000);\n");

      aFUA.addCode("  }\n");
      // Only this branch names a specific child, so only it handles PRNoSuchChildException, which
      // it again records as a failure status.
      aFUA.addCode("  catch(PRNoSuchChildException e) {\n");
      aFUA.addCode("    oLog.error(\"Wait for requestor failed: no such child\");\n");
      aFUA.addCode("    tools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL,\n");
      aFUA.addCode("      \"Fail: child requestor does not exist\", null);\n");
      aFUA.addCode("  }\n");
      aFUA.addCode("  catch(PRTimeoutExpiredException e) {\n");
      aFUA.addCode("    oLog.error(\"Wait for all requestors failed: time out occurred\");\n");
      aFUA.addCode("    tools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL,\n");
      aFUA.addCode("      \"Fail: time out occurred, child requestor(s) still running\", null);\n");
      aFUA.addCode("  }\n");

      aFUA.addCode("}\n");
    }
    }
    
}
