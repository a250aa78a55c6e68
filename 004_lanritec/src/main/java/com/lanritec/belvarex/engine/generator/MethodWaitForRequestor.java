/*
 * Assembles the Java source for a Wait-For-Requestor step, which emits calls that wait on the
 * requestor's batch activities. WaitSeconds, defaulting to -1 when blank, decides at assembly time
 * whether a timed or an indefinite wait on all batch activities is emitted. ObjectReference
 * decides whether the generated code may also wait on a single child object looked up through a
 * property at run time. Timeouts and a missing child become an error log line plus a fail entry on
 * the step status instead of an exception.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * ***************************************************************************
 * ===========================================================
 * Method assembly routine for step rule function, Wait-For-Requestor
 *
 * Parameters
 * WaitSeconds             Property containing number of seconds to wait
 *
 * ObjectReference         Property holding the object of the child requestor to wait on
 */
public class MethodWaitForRequestor implements ExecuteStepMethod {

        public static final String VERSION = ModuleVersion.register(
                "$Id: MethodWaitForRequestor.java,v 1.15 2006/12/14 23:47:11 devuser Exp $");
        public static final String COPYRIGHT = "Copyright (c) 2003  Sample Vendor Corp.";

    /**
     ***************************************************************************
     * {@inheritDoc}
     *
     */
    public void executeActivityMethod( ActivityAssemblerContext aContext )
    {
        FirstUseAssembler aFUA = aContext.mFUA;
        // In edit mode a failed required-parameter check ends assembly with no code emitted.
        if( aContext.mFUA.isEditing() )
        {
                 // The entire process of validation
                 // is by-passed if there is a step-code edit problem.
                 if( !ActivityUtilityMethods.validateRequiredMethodParameters( aContext,
                     aContext.mCurrentStepContext.mStepMethodName ))
              {
                 return;
              }
        }

        ClipboardProperty waitSecondsRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty( "WaitSeconds" );

        // get the value
        String waitexp = waitSecondsRef.getStringValue();

        // if WaitSeconds not defined use -1 as the default
        if( waitexp.length() == 0 )
          waitexp = "-1";

        String waitseconds = null;

        // get generated code for WaitSecondsRef property
        GeneratedCode waitsecondsValue = FUAJavaGenerateHelper.getStringForExpression( waitexp,
                                                                                               waitSecondsRef, aFUA, true );
        // waitseconds holds Java expression text and is spliced into Long.parseLong calls below,
        // so a value that is not a whole number makes Long.parseLong throw at run time.
        waitseconds = waitsecondsValue.getTertiary();

        // get property holding obj of process requesting info
        ClipboardProperty taskStatusInfoRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty( "ObjectReference" );
        String taskStatusInfoText = taskStatusInfoRef.getStringValue();

        // get generated code for taskStatusInfoText property
        GeneratedCode taskStatusInfoTextValue = FUAJavaGenerateHelper.getStringForExpression( taskStatusInfoText,
                                                                                               taskStatusInfoRef, aFUA, true );
        // The variable now holds the generated expression text rather than the source text, and it
        // is used as the argument to tools.getProperty below.
        taskStatusInfoText = taskStatusInfoTextValue.getTertiary();

        // An empty result after unquoting means no object reference was given, which selects the
        // simpler wait-on-all form.
        String temp = StringUtils.unquote(taskStatusInfoText);

        // get requestor
        aFUA.addCode("\n// get requestor\n");
        // Both emitted branches call methods on req, so this declaration must come first.
        aFUA.addCode("PRRequestor req = tools.getRequestor();\n\n");

        String waitCode = null;
        // The choice is made on the source text, not on the runtime value: only a literal -1 or a
        // blank WaitSeconds gives the indefinite wait. With WaitSeconds 30 the emitted call passes
        // Long.parseLong of the expression times 1000, so 30 becomes 30000.
        if ( ! waitexp.equals( "-1" ))
        {
           aFUA.addCode(new StringBuffer().append("// Wait for requestor(s) for ").append(waitexp).append(" Seconds\n").toString());
           waitCode = new StringBuffer().append("  req.waitOnAllBatchActivities(Long.parseLong(").append(waitseconds).append(") * 1000").append(");\n").toString();
        }

        else
        {
           aFUA.addCode("// Wait indefinitely for requestor(s)\n");
           waitCode = "  req.waitOnAllBatchActivities(-1);\n";
        }

        if(temp.length() == 0)
        {
           // Without an object reference only the wait on all batch activities is emitted, and a
           // timeout adds a fail status instead of ending the activity with an exception.
           aFUA.addCode("try {\n");
           aFUA.addCode(waitCode);
           aFUA.addCode("}\n");
           aFUA.addCode("catch(PRTimeoutExpiredException e) {\n");
           aFUA.addCode("  oLog.error(\"Wait for all requestors failed: time out occurred\");\n");
           aFUA.addCode("  tools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL,\n");
           aFUA.addCode("    \"Fail: time out occurred, child requestor(s)still running\", null);\n");
           aFUA.addCode("}\n");
        }
        else
        {
           // The property named by ObjectReference is read at run time; if it is absent or holds
           // no object, the code falls back to waiting on all batch activities.
           aFUA.addCode("Object obj = null;\n");
           aFUA.addCode(new StringBuffer().append("ClipboardProperty prop = tools.getProperty(").append(taskStatusInfoText).append(");\n").toString());
           aFUA.addCode("if (prop != null)\n");
           aFUA.addCode("  obj = prop.getObjectValue();\n\n");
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
           aFUA.addCode(new StringBuffer().append("    req.waitOnBatchActivity(obj, Long.parseLong(").append(waitseconds).append(") * 1000").append(");\n").toString());
           aFUA.addCode("  }\n");
           // A reference to a child that does not exist is reported as a fail status with its own
           // message, separate from the timeout case.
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
