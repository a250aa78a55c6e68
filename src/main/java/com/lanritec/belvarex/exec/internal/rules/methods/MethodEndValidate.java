/*
 * Emits a try block that, at runtime, fetches the primary page and throws if there is none. It
 * then tells that page's ruleset context to stop tracking references and copies the collected
 * reference lists onto the pyReturnToClient page. The generator reads no step parameters and emits
 * the same text every time.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

public class MethodEndValidate implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
    public static final String VERSION   = ModuleVersion.register("$Id: MethodEndValidate.java 0 2019-10-10 14:59:02Z - $");

    public MethodEndValidate()
    {
    }

    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        FirstUseAssembler aFUA = aContext.mFUA;
        aFUA.addCode("try {\n");
        aFUA.addCode("\tClipboardPage primaryPage = tools.getPrimaryPage();\n");
        aFUA.addCode("\tif (primaryPage == null) {\n");
        aFUA.addCode("\t\tthrow new PRRuntimeException(\"Cannot call End-Validate when there is no primary page\");\n");
        aFUA.addCode("\t}\n");
        // A DatabaseException from getting the ruleset context jumps to the catch below and skips
        // the whole copy.
        aFUA.addCode("\ttools.getDatabase().getRulesetContext(primaryPage).stopTrackingReferences();\n");
        // When findPage returns null nothing is copied. Otherwise each of the three reference
        // properties is copied only if present on the primary page, and pzIndexCount is always
        // copied as a string.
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
        // Only DatabaseException is caught and logged; the PRRuntimeException thrown for a missing
        // primary page propagates out of the generated step.
        aFUA.addCode("} catch (DatabaseException ex) {\n");
        aFUA.addCode("\toLog.error(\"Error getting RuleSet context in End-Validate\", ex);\n");
        aFUA.addCode("}\n");
    }
}
