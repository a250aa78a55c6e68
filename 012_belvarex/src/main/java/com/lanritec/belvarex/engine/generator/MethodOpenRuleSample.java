/*
 * Translates an Open-Rule-Sample step into generated Java that opens a rule instance into the step
 * page. It prepares the step page from the OpenClass expression and sets properties from the
 * PropertyName and PropertyValue parameters. It then emits code that opens the page through the
 * ruleset context of the primary page. On success the opened content replaces the step page, which
 * is then registered under the step page name. Otherwise a fail status is added to the step.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * This implements the Open-Rule-Sample method
 */
public class MethodOpenRuleSample
  implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: MethodOpenRuleSample.java,v 1.16 2006/04/26 21:10:26 jdoe Exp $");

  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler aFUA = aContext.mFUA;

    String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;
    if (repeatType != null)
      {
        ClipboardProperty stepLabel2 = aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName");
        stepLabel2.addMessage("MethodNotAllowedWithRepeat\tOpen-Rule-Sample");
      }

  	aContext.mMustEndConsolidatedBlock = true;
	// Element 0 of the returned names is used to create the page, and element 1 is used to
	// register it with setStepPage below.
	String[] stepNames = ActivityUtilityMethods.generateStepPageReference(aContext);
    String stepPageName = stepNames[0];

    ClipboardProperty openClassRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("OpenClass");
    String openclass = openClassRef.getStringValue();
    GeneratedCode prm1sub =
      FUAJavaGenerateHelper.getStringForExpression(openclass, openClassRef, aFUA, true);
    String Prm1 = prm1sub.getTertiary();

    ActivityUtilityMethods.createStepPageForOpen(aContext, stepPageName, Prm1);

    String propNameName = "PropertyName";
    String propValueName = "PropertyValue";
    ActivityUtilityMethods.doPropertiesSet (aContext, propNameName, propValueName, true);

	aFUA.addCode("ClipboardPage primaryPage = tools.getPrimaryPage();\n");
	// The generated code throws at runtime when there is no primary page, because the open needs
	// that page's ruleset context.
	aFUA.addCode("if (primaryPage == null) {\n");
	aFUA.addCode("\tthrow new PRRuntimeException(\"Cannot call Start-Validate when there is no primary page\");\n");
	aFUA.addCode("}\n");
	aFUA.addCode("boolean openval = false;\n");
	// A PRException from the open is logged and leaves openval false, so the step ends with the
	// fail status rather than throwing.
	aFUA.addCode("try {\n")
    .append("\tClipboardPage  cp = tools.getDatabase().getRulesetContext(primaryPage).open(myStepPage);\n")
    .append("\tif (cp != null) {\n")
    .append("\t\tmyStepPage.replace(cp, true);\n")
    .append("\t\topenval = true;\n")
    .append("\t} else {\n")
    .append("\t\topenval = false;\n")
    .append("\t}\n")
    .append("} catch (PRException pre) {\n")
    .append("\toLog.error(\"Error in Obj-Open-Sample()\", pre);\n")
    .append("}\n");

	aFUA.addCode("if (openval == true) {\n")
	.append("\tpega.setStepPage(").append(stepNames[1]).append(", myStepPage);\n")
	.append("} else {\n")
	.append("\ttools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Fail: not found\", null);\n")
	.append("}\n");

  }
}
