/*
 * Generates Java source text for steps whose method is Flow-New, Flow-End or Flow-Remove,
 * appending it through the assembler held in the context. The step method name is split at its
 * first space into an operation, taken from mStepMethodNameLC, and a flow type, taken from
 * mStepMethodName. For Flow-New the emitted code checks for a step page, takes its top-level page
 * as the work page, then adds and starts a flow of that type. Flow-End and Flow-Remove are handed
 * to FUAActivityMethodStepHelper.executeMethod.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Helper for flow step method generation during FUA.
 */

public class FUAActivityFlowStepHelper
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: FUAActivityFlowStepHelper.java,v 1.31 2007/03/22 19:36:23 asmith Exp $");

  /**
   * Generate code to execute step with method Flow-New, Flow-End or Flow-Remove.
   */
  public static void appendFlowStep(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler theFUA = aContext.mFUA;
    String flowOp = null;
    String flowType = null;


    String stepMethodLC = aContext.mCurrentStepContext.mStepMethodNameLC;
    String stepActivityName = aContext.mCurrentStepContext.mStepMethodName;

    // The index found in the LC string is reused on the original-case name, so both strings must
    // have equal length; for "Flow-New MyFlow", idx is 8, giving the operation "flow-new" and the
    // type "MyFlow".
    final int idx = stepMethodLC.indexOf(' ');
    // With no space the whole string is the operation and flowType stays null.
    if (idx >= 0)
    {
      flowOp = stepMethodLC.substring(0, idx).trim();
      flowType = stepActivityName.substring(idx + 1).trim();
    }
    else flowOp = stepMethodLC;


    // Only this branch uses the split operation; the two others compare the whole string, so they
    // match only when nothing follows the method name.
    if ("flow-new".equals(flowOp))
    {
      // Need to make sure there is a step page.
      theFUA.addCode("if (tools.getStepPage() == null) {\n");
      // The step's object name is quoted into the generated exception so the failing reference is
      // named at run time.
      theFUA.addCode("throw new InvalidReferenceException(").
        append(StringUtils.quote(aContext.mCurrentStepContext.mStepDefinition.getString("pyStepsObjectName"))).
        append(", \"this step page does not exist and cannot be used\");\n");
      theFUA.addCode("}\n");

      // Generate the code for the local variables for the top level page and the interest page reference
      theFUA.addCode("// Determine the work page.  It might be the primary page, or the primary page\n");
      theFUA.addCode("// might be an embedded page of the work page.\n");
      theFUA.addCode("ClipboardPage workPage = tools.getStepPage().getTopLevelPage();\n\n");

      // The generated code passes this reference of the step page to AddFlow as its last argument.
      theFUA.addCode("String interestPage = tools.getStepPage().getReference();\n");

      // Start creating the flow.
      theFUA.addCode("// Create the embedded flow page\n").
        append("String flowName = pega_procom_flow.AddFlow(tools, workPage, ").
        append(StringUtils.quote(flowType)).append(", ").append(StringUtils.quote(flowType)).append(", interestPage);\n");

      // Process the parameters, if any.
      ActivityUtilityMethods.processScalarParameters(null, false,
          theFUA.addCode(""),
          aContext.mCurrentStepContext.mStepNamedParmDefinition,
          ActivityAssembler.createForEachParamsMap(aContext),
          theFUA);

      theFUA.addCode("\n").append("// Start this flow, passing the current parameter page\n").
            append("pega_procom_flow.StartFlow(flowName, workPage, tools.getParameterPage());\n\n");
    }
    else if (stepMethodLC.equals("flow-end"))
      FUAActivityMethodStepHelper.executeMethod("Flow-End", aContext);
    else if (stepMethodLC.equalsIgnoreCase("flow-remove"))
      FUAActivityMethodStepHelper.executeMethod("Flow-Remove", aContext);
  }

}
