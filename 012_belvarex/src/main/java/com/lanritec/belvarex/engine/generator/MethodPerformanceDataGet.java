/*
 * Generates Java that fetches the statistics page from the PAL object and sets it as the step page
 * named by the step's page reference. A step with a repeat type still produces code, but it also
 * gets a message on its activity-name property.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * This class generates Java code for the Performance-Data-Get step method.
 */
public class MethodPerformanceDataGet implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION   = ModuleVersion.register("$Id: MethodPerformanceDataGet.java,v 1.15 2006/04/26 21:10:22 dev3 Exp $");

  public MethodPerformanceDataGet()
  {
  }

  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler aFUA = aContext.mFUA;

    String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;
    if (repeatType != null)
    {
      aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName")
        .addMessage("MethodNotAllowedWithRepeat\tPerformance-Data-Get");
    }

    // Element 1 of the returned array holds the page-name text that is spliced into the generated
    // setStepPage call.
    String name[] = ActivityUtilityMethods.generateStepPageReference(aContext); 

    String pageName = name[1];

    aContext.mMustEndConsolidatedBlock = true;
    aFUA.addCode( "ClipboardPage  palData = tools.getPAL().getStats();\n" )
        .append( "pega.setStepPage(" ).append( pageName ).append( ", palData);\n" );
  }

}
