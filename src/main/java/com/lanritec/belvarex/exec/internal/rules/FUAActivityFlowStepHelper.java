package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Helper class for the flow steps, generating code for Flow-New,
 * Flow-End and Flow-Remove.
 */
class FUAActivityFlowStepHelper
{
  public static final String VERSION = ModuleVersion.register( "$Id: FUAActivityFlowStepHelper.java 0 2019-10-10 14:59:01Z - $" );
  public static final String COPYRIGHT =	"Copyright (c) 2003  Example Corp.";

  // Helper method to generate the step call for recognized flow method local names.
  // Flow-New has special processing, end and remove are executed as methods.
  public static void appendFlowStep( ActivityAssemblerContext context )
  {
    // Convenience variables
    FirstUseAssembler theFUA = context.mFUA;

    // Split the method name into the flow operation and the flow type
    String flowOp = null;
    String flowType = null;
    String stepMethodLC = context.mCurrentStepContext.mStepMethodNameLC;
    String stepActivityName = context.mCurrentStepContext.mStepMethodName;
    
    int idx = stepMethodLC.indexOf(' ');
    if (idx >= 0)
    {
      flowOp = stepMethodLC.substring( 0, idx ).trim();
      // The operation comes from the lowercased name but the flow type from the original name, so
      // its case is kept; both split at the same index.
      flowType = stepActivityName.substring(idx+1).trim();
    }
    else
    {
      flowOp = stepMethodLC;
    }
    if ("flow-new".equals(flowOp))
    {
      // The generated code needs a step page, as it derives the work page and interest page from
      // it.
      theFUA.addCode( "if (tools.getStepPage() == null) {\n" );
      theFUA.
          addCode( "throw new InvalidReferenceException(" + StringUtils.quote( context.mCurrentStepContext.mStepDefinition.getString( "pyStepsObjectName" ) ) + ", \"this step page does not exist and cannot be used\");\n" );
      theFUA.addCode( "}\n" );

      // Generate the call to new the embedded page.
      theFUA.addCode( "// Determine the work page.  It might be the primary page, or the primary page\n" );
      theFUA.addCode( "// might be an embedded page of the work page.\n" );
      theFUA.addCode( "ClipboardPage workPage = tools.getStepPage().getTopLevelPage();\n\n" );
      // Name of the interest page taken from the step page
      theFUA.addCode( "String interestPage = tools.getStepPage().getReference();\n" );
      theFUA.addCode( "// Create the embedded flow page\n" ).
          append( "String flowName = pega_procom_flow.AddFlow(tools, workPage, " ).
          append(StringUtils.quote(flowType)).
          append(", ").
          append(StringUtils.quote(flowType)).
          append(", interestPage);\n");

      // Emit code for the step parameters.
      PREngineProvider.getGen().getFUAHelper().
          processScalarParameters( null,
                                   false,
                                   theFUA.addCode(""),
                                   context.mCurrentStepContext.mStepNamedParmDefinition,
                                   ActivityAssembler.createForEachParamsMap(context),
                                   theFUA );

      // Emit the call to start the flow
      theFUA.addCode( "\n" ).
          append( "// Start this flow, passing the current parameter page\n" ).
          append( "pega_procom_flow.StartFlow(flowName, workPage, tools.getParameterPage());\n\n" );
    }
    else if (stepMethodLC.equals( "flow-end" ))
    {
      // Emit the flow-end as a method execution.
      FUAActivityMethodStepHelper.executeMethod( "Flow-End", context );
    }
    // Emit the flow-remove as a method execution.
    else if ( stepMethodLC.equalsIgnoreCase( "flow-remove" ) )
    {
      // Matched case-insensitively, unlike flow-end, though the lowercased name already makes both
      // comparisons equivalent.
      FUAActivityMethodStepHelper.executeMethod( "Flow-Remove", context );
    }
  }
}
