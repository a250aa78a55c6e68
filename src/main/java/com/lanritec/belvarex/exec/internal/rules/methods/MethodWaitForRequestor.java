package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;

/**
 * Class implementing the Method.Wait-For-Requestor
 *
 */
public class MethodWaitForRequestor implements ExecuteStepMethod
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: MethodWaitForRequestor.java 0 2019-10-10 14:59:03Z - $");

	/**
	 * Implements method invocation of Wait-For-Requestor. It generates the call for requestor.waitOnAllBatchActivities to
	 * force the current thread to wait on the completion of all asynchronous activities that started by background
	 * requestors. If a PoolID is given, it also waits for the data page pool to load. Logs and records a failing step
	 * status if the wait times out.
	 *
	 * @param aContext
	 *            - the execution context during the first use assembly.
	 */
	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{
		Assembler aFUA = aContext.mFUA;
		// should not proceed if method parameters are not valid
		if (aContext.mFUA.isEditing()
			&& !ActivityUtilityMethods.validateRequiredMethodParameters(aContext,
				aContext.mCurrentStepContext.mStepMethodName))
			return;

		ClipboardProperty waitSecondsRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("WaitSeconds");
		String waitexp = waitSecondsRef.getStringValue();
		// A blank WaitSeconds becomes "-1", the value that selects the indefinite wait below.
		if (waitexp.length()==0)
			waitexp = "-1";

		CodeGenerator waitsecondsCodeGen = aFUA.getStringForExpression(waitexp, waitSecondsRef, true);
		String waitseconds = null;
		// When translation reports errors, waitseconds stays null and only a comment is emitted; a
		// non-blank value would then put "null" into the generated wait call.
		if (!aFUA.addErrorMessages(waitSecondsRef, waitsecondsCodeGen))
			waitseconds = waitsecondsCodeGen.getTertiary();
		else
			aFUA.addCode("// Error : Invalid value entered for input WaitSeconds.");

        //PoolID
        ClipboardProperty poolIDRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PoolID");
        String poolID = poolIDRef.getStringValue();
        // An empty PoolID becomes null, which suppresses the timing variables, the pool wait and
        // the pool exception handler.
        if(poolID.equals(""))
        {
            poolID = null;
        }
        else
        {
            CodeGenerator poolIDCodeGen = aFUA.getStringForExpression(poolID, poolIDRef, true);
            if (!aFUA.addErrorMessages(poolIDRef, poolIDCodeGen))
                poolID = poolIDCodeGen.getTertiary();
            else
                aFUA.addCode("// Error : Invalid value entered for input PoolID.");
        }

        // get requestor object
        aFUA.addCode("\n// get requestor\n");
        aFUA.addCode("PRRequestor req = tools.getRequestor();\n\n");
        String waitCode = null;

        if (!waitexp.equals("-1")) { // wait a fixed time specified by parameter.
            aFUA.addCode("// Wait for requestor(s) for "+ waitexp + " Seconds\n");
            // convert seconds to milliseconds
            waitCode = "  req.waitOnAllBatchActivities(Long.parseLong(" + waitseconds + ") * 1000);\n";
        } else { // wait "indefinitely"
            aFUA.addCode("// Wait indefinitely for requestor(s)\n");
            waitCode = "  req.waitOnAllBatchActivities(-1);\n";
        }

        aFUA.addCode("try {\n");
        if (poolID != null && !waitexp.equals("-1"))
        {
            // The start time is recorded only when both a pool and a fixed wait exist, the only
            // case that reads it.
            aFUA.addCode("long startWaitForChildReq = System.currentTimeMillis();\n");
        }
        aFUA.addCode(waitCode); // could throw PRTimeoutExpiredException
        if (poolID != null)
        {
            // With an indefinite wait the pool wait also stays "-1".
            String timeToWaitForDataPagesToLoad = "-1";
            if (!waitexp.equals("-1")) {
                aFUA.addCode("long endWaitForChildReq = System.currentTimeMillis();\n");
                //we have to have same wait limit for Data page pools also.
                //so if total wait is 10 seconds and child requestors finishes after 8 seconds,
                //then data page pool must wait for only 2 secs.
                timeToWaitForDataPagesToLoad = "(Long.parseLong(" + waitseconds + ") * 1000 ) - (endWaitForChildReq - startWaitForChildReq)";
            }

            aFUA.addCode("pega.waitOnLoadDataPageActivities(" + poolID + ", " + timeToWaitForDataPagesToLoad + ");\n");
        }
        aFUA.addCode("}\n");

		// Log and record a failing step status if the wait times out
		aFUA.addCode("catch(PRTimeoutExpiredException e) {\n");
		aFUA.addCode("  oLog.error(\"Wait for all requestors failed: time out occurred\");\n");
		aFUA.addCode("  tools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL,\n");
		aFUA.addCode("    \"Fail: time out occurred, child requestor(s)still running\", null);\n");
		aFUA.addCode("}\n");

		// The pool exception catch is generated only when a pool wait can throw it.
		if (poolID != null) {
            aFUA.addCode("catch(PRDataPagePoolException e) {\n");
            aFUA.addCode("  oLog.error(\"Wait failed : \" + e.getMessage());\n");

            // adding the error message to primary page ONLY for Load Declarative Page.
            if(aContext.mActivityType != null && aContext.mActivityType.equals("LOADDECLARATIVEPAGE"))
            {
                // The message is attached only if a primary page exists at runtime.
                aFUA.addCode(" if(tools.getPrimaryPage() != null) { \n");
                aFUA.addCode("tools.getPrimaryPage().addMessage(e.getMessage());\n");
                aFUA.addCode("}\n");
            }

            aFUA.addCode("}\n");
		}
    }

}
