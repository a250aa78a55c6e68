package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.exec.internal.rules.FUAActivityMethodStepHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * Generate code for Assign-EstablishContext.
 */
public class MethodAssignEstablishContext implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String  VERSION   = ModuleVersion.register("$Id: MethodAssignEstablishContext.java 0 2019-10-10 14:59:02Z - $");

    /**
     * Interface to Calling Rule-Obj-Activity (Step Method) To execute a method call for this step
     */
    @Override
	public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        FirstUseAssembler aFUA = aContext.mFUA;

        // step which is going to perform "EstablishContext()"
        aFUA.addCode("String stepClass = myStepPage.getClassName();\n");
        // The same class guard as Assign-Delete: only "Assign-" or its descendants pass, and
        // anything else makes the generated step return false.
        aFUA.addCode("boolean isAParentOf = tools.getThread().getDictionary().getClassInfo(\"Assign-\").isAncestorOf(stepClass);\n");
        aFUA.addCode("if (!stepClass.equals(\"Assign-\") && !isAParentOf)\n");
        aFUA.addCode("{\n");
        aFUA.addCode("// Insert Debug Code (\"Cannot perform Assign-EstablishContext on a non-Assign page.\");\n");
        aFUA.addCode("return false;\n");
        aFUA.addCode("}\n");
        aFUA.addCode("String refObjectKey = myStepPage.getString(\"pxRefObjectKey\");\n");

        // commit pending changes
        FUAActivityMethodStepHelper.executeMethod("Commit", aContext);
        
        // open data passed as refObjectKey
        aFUA.addCode("ClipboardPage refObjectPage = null;\n");
        // Runs after the Commit code emitted just above, so pending changes are saved before the
        // referenced object is opened.
        aFUA.addCode("try {\n");
        aFUA.addCode("refObjectPage = tools.getDatabase().open(refObjectKey, false);\n");
        // An open failure is logged with the key and the step returns false.
        aFUA.addCode("} catch (PRException pre) {\n");
        aFUA.addCode("oLog.error(\"Assign-EstablishContext: Error opening: \" + refObjectKey, pre);\n");
        aFUA.addCode("return false;\n");
        aFUA.addCode("}\n");

        // assign refObjectPage as working page if refObjectPage is valid
        aFUA.addCode("if (refObjectPage != null) {\n");
        // Renaming makes the opened object the pyWorkPage; when open returns no page none is renamed
        // and the existing working page stays.
        aFUA.addCode("refObjectPage.rename(\"pyWorkPage\");\n");
        aFUA.addCode("}\n");
    }

}
