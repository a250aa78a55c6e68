/*
 * Writes Java source for an activity flow step into the assembler's code. The step method text is
 * split at its first space into a lower-cased operation and a flow name that keeps its case.
 * "flow-new" writes code that finds the work page, adds an embedded flow, handles the step's
 * scalar parameters and starts the flow with the current parameter page. When the whole step text
 * is "flow-end" or "flow-remove", the method-step helper handles it instead, and any other text
 * writes nothing.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

public class FUAActivityFlowStepHelper {
  /** Source copyright. */
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  /** Source version. */
  public static final String VERSION = ModuleVersion
    .register("$Id: FUAActivityFlowStepHelper.java,v 1.30 2006/04/26 21:10:23 devuser Exp $");

  /**
   * Assemble code for a flow step
   *
   * @param aContext
   *          The context
   */
  static public void appendFlowStep(ActivityAssemblerContext aContext) {
    FirstUseAssembler theFUA = aContext.mFUA;

    String theOperation = null;
    String theFlowName = null;
    String theStepLC = aContext.mCurrentStepContext.mStepMethodNameLC;
    String theStep = aContext.mCurrentStepContext.mStepMethodName;

    // The step method is the operation, optionally followed by the flow name.
    int theOpPos = theStepLC.indexOf(' ');
    if (theOpPos >= 0) {
      theOperation = theStepLC.substring(0, theOpPos).trim();
      // The flow name comes from the original-case text: "Flow-New MyFlow" gives operation
      // "flow-new" and flow name "MyFlow".
      theFlowName = theStep.substring(theOpPos + 1).trim();
    } else {
      // With no space the whole text is the operation and theFlowName stays null.
      theOperation = theStepLC;
    }

    if ("flow-new".equals(theOperation)) {
      theFUA
        .addCode("// Determine the work page.  It might be the primary page, or the primary page\n");
      theFUA
        .addCode("// might be an embedded page of the work page.\n");
      theFUA
        .addCode("ClipboardPage workPage = tools.getStepPage().getTopLevelPage();\n\n");

      theFUA.addCode("String interestPage = tools.getStepPage().getReference();\n");
      theFUA.addCode("// Create the embedded flow page\n").append(
        "String flowName = pega_procom_flow.AddFlow(tools, workPage, ").append(
        StringUtils.quote(theFlowName)).append(", ").append(
        StringUtils.quote(theFlowName))
        .append(", interestPage);\n");

      // Parameter code is written after AddFlow and before StartFlow, so it runs between them.
      ActivityUtilityMethods
        .processScalarParameters(
          null,
          false,
          theFUA.addCode(""),
          aContext.mCurrentStepContext.mStepNamedParmDefinition,
          ActivityAssembler.createForEachParamsMap(aContext), theFUA);

      theFUA.addCode("\n").append(
        "// Start this flow, passing the current parameter page\n").append(
        "pega_procom_flow.StartFlow(flowName, workPage, tools.getParameterPage());\n\n");
    } else if (theStepLC
      .equals("flow-end")) {
      FUAActivityMethodStepHelper.executeMethod("Flow-End", aContext);
    } else if (theStepLC
      .equalsIgnoreCase("flow-remove")) {
      FUAActivityMethodStepHelper.executeMethod("Flow-Remove", aContext);
    }
  }
}
