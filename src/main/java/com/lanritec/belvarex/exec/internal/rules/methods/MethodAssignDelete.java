package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * Generate code for Assign-Delete method.
 */
public class MethodAssignDelete implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String  VERSION   = ModuleVersion.register("$Id: MethodAssignDelete.java 0 2019-10-10 14:59:02Z - $");

    /**
     * Interface to Calling Rule-Obj-Activity (Step Method) To execute a method call for this step
     */
    @Override
	public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        FirstUseAssembler aFUA = aContext.mFUA;

        // Everything below is emitted as source text run later against the step page, not executed
        // here while assembling.
        aFUA.addCode("String stepClass = myStepPage.getClassName();\n");
        aFUA.addCode("boolean isAParentOf = tools.getThread().getDictionary().getClassInfo(\"Assign-\").isAncestorOf(stepClass);\n");
        // Accepts the page class "Assign-" itself or any class that has it as an ancestor; any
        // other class makes the generated step return false before anything is deleted.
        aFUA.addCode("if (!stepClass.equals(\"Assign-\") && !isAParentOf)\n");
        aFUA.addCode("{\n");
        aFUA.addCode("// Insert Debug Code (\"Cannot perform Assign-Delete on a non-Assign page.\");\n");
        aFUA.addCode("return false;\n");
        aFUA.addCode("}\n");
        aFUA.addCode("String refObjectClass = myStepPage.getString(\"pxRefObjectClass\");\n");
        aFUA.addCode("String refObjectKey = myStepPage.getString(\"pxRefObjectKey\");\n");
        aFUA.addCode("String refFlowName = myStepPage.getString(\"pxFlowName\");\n");
        aFUA.addCode("ClipboardPage refObjectPage = null;\n");
        // An existing pyRefObjectPage on the thread is reused; only when it is absent is the
        // referenced object opened from the database by its key.
        aFUA.addCode("if (!tools.getThread().pageExists(\"pyRefObjectPage\")) {\n");
        aFUA.addCode("try {\n");
        aFUA.addCode("refObjectPage = tools.getDatabase().open(refObjectKey, false);\n");
        // A failed open is logged and the step returns false.
        aFUA.addCode("} catch (PRException prre) {\n oLog.error(\"Assign-Delete failed while calling Database.open()\", prre);\nreturn false;\n} \n");
        aFUA.addCode("} else {\n"); // page exists in thread
        aFUA.addCode("refObjectPage = tools.getThread().getPage(\"pyRefObjectPage\");\n");
        aFUA.addCode("}\n");
        // A stale key opens nothing; the step then returns false as well.
        aFUA.addCode("if (refObjectPage == null) {\n oLog.error(\"Assign-Delete could not open \" + refObjectKey);\nreturn false;\n}\n");
        aFUA.addCode("//delete the Assign record\n");
        aFUA.addCode("try {\n");
        // The Assign record is deleted before the flow page is updated; a delete failure is logged
        // and the step returns false without the flow update.
        aFUA.addCode("tools.getDatabase().delete(myStepPage, true);\n");
        aFUA.addCode("} catch (PRException pre) {\noLog.error(\"Assign-Delete failed while calling Database.delete().\", pre);\nreturn false;\n} \n");

        // update the flow page of the referenced object
        aFUA.addCode("ClipboardPage flowPage = refObjectPage.getPage(\".pxFlow(\" + refFlowName + \")\");\n");
        
        // Assumes the referenced object holds a pxFlow entry named by pxFlowName; a missing entry
        // leaves flowPage null.
        aFUA.addCode("flowPage.putString(\"pxLastActivityStatus\",\"Good\");\n");
        aFUA.addCode("flowPage.putString(\"pxLastUpdateBy\",myStepPage.getString(\"pxRequestor.pyUserName\"));\n");

        // FlowEvaluate receives only flowName, the flow named on the deleted Assign page.
        aFUA.addCode("ParameterPage newParamsPage  = new ParameterPage();\n");
        // Add parameters to the parameterPage
        aFUA.addCode("newParamsPage.putString(\"flowName\", refFlowName);\n");

        // call FlowEvaluate on the referenced object page
        ActivityUtilityMethods.buildDoActivityCode(aContext, "doActivity", "Rule-Obj-Activity", null, "\"FlowEvaluate\"", "refObjectPage", "newParamsPage");
    }
}
