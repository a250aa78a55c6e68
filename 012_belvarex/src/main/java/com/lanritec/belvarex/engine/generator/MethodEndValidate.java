package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * Java method for an End-Validate method step.
 * The End-Validate method step stops tracking rule references
 * for the primary page and copies the collected references
 * to pyReturnToClient.
 */

public class MethodEndValidate implements ExecuteStepMethod
{

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: MethodEndValidate.java,v 1.8 2006/04/26 21:10:19 devuser Exp $");

  public void executeActivityMethod(ActivityAssemblerContext aContext) {

    FirstUseAssembler aFUA = aContext.mFUA;

    aFUA.addCode("try {\n");

    // Get the primary page.
    aFUA.addCode("\tClipboardPage primaryPage = tools.getPrimaryPage();\n");
    
    //  If there is no primary page, we must err; can't just work on the constant
    aFUA.addCode("\tif (primaryPage == null) {\n");
    aFUA.addCode("\t\tthrow new PRRuntimeException(\"Cannot call End-Validate when there is no primary page\");\n");
    aFUA.addCode("\t}\n");
    aFUA.addCode("\ttools.getDatabase().getRulesetContext(primaryPage).stopTrackingReferences();\n");
    //  Copy the collected reference properties to pyReturnToClient, if that page exists.
    aFUA.addCode("\tClipboardPage propertiesToReturn = tools.findPage(\"pyReturnToClient\", true);");
    aFUA.addCode("\tif (propertiesToReturn != null) {");
    aFUA.addCode("\t\tClipboardProperty ruleReferences = primaryPage.getIfPresent(\"pxRuleReferences\");");
    aFUA.addCode("\t\tif (ruleReferences != null) {");
    aFUA.addCode("\t\t\tpropertiesToReturn.put(ruleReferences);");
    aFUA.addCode("\t\t}");
    aFUA.addCode("\t\tClipboardProperty namedPageReferences = primaryPage.getIfPresent(\"pxNamedPageReferences\");");
    aFUA.addCode("\t\tif (namedPageReferences != null) {");
    aFUA.addCode("\t\t\tpropertiesToReturn.put(namedPageReferences);");
    aFUA.addCode("\t\t}");
    aFUA.addCode("\t\tClipboardProperty apiMethodReferences = primaryPage.getIfPresent(\"pxAPIMethodReferences\");");
    aFUA.addCode("\t\tif (apiMethodReferences != null) {");
    aFUA.addCode("\t\t\tpropertiesToReturn.put(apiMethodReferences);");
    aFUA.addCode("\t\t}");
    aFUA.addCode("\t\tpropertiesToReturn.putString(\"pzIndexCount\", primaryPage.getString(\"pzIndexCount\"));");
    aFUA.addCode("\t}");
    // Only a DatabaseException is caught. The PRRuntimeException for a missing primary page
    // propagates.
    aFUA.addCode("} catch (DatabaseException ex) {\n");
    aFUA.addCode("\toLog.error(\"Error getting RuleSet context in End-Validate\", ex);\n");
    aFUA.addCode("}\n");
  }

}   // end class MethodEndValidate
