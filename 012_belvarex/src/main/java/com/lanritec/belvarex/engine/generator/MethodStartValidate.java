package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * Method for setting RuleSet context validation in an activity
 */
public class MethodStartValidate implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Sample Vendor";

  public static final String VERSION = ModuleVersion.register("$Id: MethodStartValidate.java,v 1.8 2006/04/26 21:10:20 devuser Exp $");

  /**
   *    Starts RuleSet reference tracking on the primary page
   */
  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler   aFUA = aContext.mFUA;

    // Only database errors are caught and logged, so the activity carries on; a missing primary
    // page still throws out of the step.
    aFUA.addCode("try {\n");
    aFUA.addCode("\tClipboardPage primaryPage = tools.getPrimaryPage();\n");

    // error out if there is no primarypage
    aFUA.addCode("\tif (primaryPage == null) {\n");
    aFUA.addCode("\t\tthrow new PRRuntimeException(\"Cannot call Start-Validate when there is no primary page\");\n");
    aFUA.addCode("\t}\n");
    // Tracking is started against the primary page's RuleSet context, so later references are
    // recorded for that page.
    aFUA.addCode("\ttools.getDatabase().getRulesetContext(primaryPage).startTrackingReferences();\n");
    aFUA.addCode("} catch (DatabaseException ex) {\n");
    aFUA.addCode("\toLog.error(\"Error setting up RuleSet context in Start-Validate\", ex);\n");
    aFUA.addCode("}\n");
  }

} // class MethodStartValidate
