package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * Java method for an Assign-Delete method step.
 * The Assign-Delete method step deletes the Assign record
 * of the step page. Refresh-on-Update, and 
 * Property-Set actions take place in the Rule-Obj-Activity:#FlowEvaluate Activity
 */

public class MethodAssignDelete implements ExecuteStepMethod
{

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: MethodAssignDelete.java,v 1.8 2006/04/26 21:10:25 devuser Exp $");

  /**
   * Emits the body of the generated doActivity method; the emitted code returns false when the
   * step page is not an Assign page.
   */
  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    //function prototype:
    // public boolean doActivity()
    FirstUseAssembler aFUA = aContext.mFUA;

    //Is this Assign-Delete still being applied to an Assign Page, or has the
    //step page been switched to something else?
    aFUA.addCode("String stepClass = myStepPage.getClassName();\n");
    // The page passes the check when its class is "Assign-" itself or any class descended from it.
    // The equals test covers the base class, whether or not isAncestorOf counts a class as its own
    // ancestor.
    aFUA.addCode("boolean isAParentOf = tools.getThread().getDictionary().getClassInfo(\"Assign-\").isAncestorOf(stepClass);\n");
    aFUA.addCode("if (!stepClass.equals(\"Assign-\") && !isAParentOf)\n");
    aFUA.addCode("{\n");
    aFUA.addCode("// Insert Debug Code (\"Cannot perform Assign-Delete on a non-Assign page.\");\n");
    aFUA.addCode("return false;\n");
    aFUA.addCode("}\n");
    aFUA.addCode("String refObjectClass = myStepPage.getString(\"pxRefObjectClass\");\n");
    aFUA.addCode("String refObjectKey = myStepPage.getString(\"pxRefObjectKey\");\n");
    aFUA.addCode("String refFlowName = myStepPage.getString(\"pxFlowName\");\n");

    // Open the ref object if it isn't already set, and grab a handle to it
    aFUA.addCode("ClipboardPage refObjectPage = null;\n");
    // An existing pyRefObjectPage is reused rather than opened again. If the open fails, an
    // error is logged and the step returns false.
    aFUA.addCode("if (!tools.getThread().pageExists(\"pyRefObjectPage\")) {\n");
    aFUA.addCode("try {\n");
    aFUA.addCode("refObjectPage = tools.getDatabase().open(refObjectKey, false);\n");
    aFUA.addCode("} catch (PRException prre) {\n oLog.error(\"Assign-Delete failed while calling Database.open()\", prre);\nreturn false;\n} \n");
    aFUA.addCode("} else {\n");
    aFUA.addCode("refObjectPage = tools.getThread().getPage(\"pyRefObjectPage\");\n}\n");

    // Invoke the database.delete() call on myStepPage
    aFUA.addCode("//delete the Assign record\n");
    aFUA.addCode("try {\n");
    // A failed delete is logged and the step returns false, so the flow page is not marked "Good"
    // when the Assign record was not removed.
    aFUA.addCode("tools.getDatabase().delete(myStepPage, true);\n");
    aFUA.addCode("} catch (PRException pre) {\noLog.error(\"Assign-Delete failed while calling Database.delete().\", pre);\nreturn false;\n} \n");

    // Navigate to the Flow.  Set the .pxLastActivityStatus
    aFUA.addCode("ClipboardPage flowPage = refObjectPage.getPage(\".pxFlow(\" + refFlowName + \")\");\n");
    // This runs after the delete, so pxLastActivityStatus reports the step result to FlowEvaluate
    // on the referenced object.
    aFUA.addCode("flowPage.putString(\"pxLastActivityStatus\",\"Good\");\n");
    aFUA.addCode("flowPage.putString(\"pxLastUpdateBy\",myStepPage.getString(\"pxRequestor.pyUserName\"));\n");

    // Build a new parameter page, setting the flowname parameter
    aFUA.addCode("ParameterPage newParamsPage  = new ParameterPage();\n");
    // FlowEvaluate finds the flow by this parameter, so it must be the same name used in the
    // .pxFlow(...) lookup above.
    aFUA.addCode("newParamsPage.putString(\"flowName\", refFlowName);\n");

    // Call the Rule-Obj-Activity that evaluates on-update conditions and applies property sets
    ActivityUtilityMethods.buildDoActivityCode(aContext,"doActivity","Rule-Obj-Activity", null, "\"FlowEvaluate\"", "refObjectPage", "newParamsPage");
    }

}   // end MethodAssignDelete
