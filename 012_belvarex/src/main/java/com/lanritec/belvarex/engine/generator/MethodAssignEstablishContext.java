package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * Java method for an Assign-EstablishContext method step.
 * The Assign-EstablishContext method step opens the object
 * referenced by an assignment step page and names it
 * pyWorkPage.
 */

public class MethodAssignEstablishContext implements ExecuteStepMethod
{

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: MethodAssignEstablishContext.java,v 1.11 2006/04/26 21:10:22 devuser Exp $");

  /**
   * Emits code that commits pending changes and then opens the object referenced by the Assign
   * step page under the name pyWorkPage.
   */
  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler aFUA = aContext.mFUA;

    //Is this Assign-EC being applied to an Assign Page?  The step page may have
    //been switched by a previous step, so we double-check it here.
    aFUA.addCode("String stepClass = myStepPage.getClassName();\n");
    // The page passes the check when its class is "Assign-" itself or a descendant of it, the same
    // test Assign-Delete uses.
    aFUA.addCode("boolean isAParentOf = tools.getThread().getDictionary().getClassInfo(\"Assign-\").isAncestorOf(stepClass);\n");
    aFUA.addCode("if (!stepClass.equals(\"Assign-\") && !isAParentOf)\n");
    aFUA.addCode("{\n");
    aFUA.addCode("// Insert Debug Code (\"Cannot perform Assign-EstablishContext on a non-Assign page.\");\n");
    aFUA.addCode("return false;\n");
    aFUA.addCode("}\n");
    // The key is read before the commit, so the commit cannot change which object gets opened.
    aFUA.addCode("String refObjectKey = myStepPage.getString(\"pxRefObjectKey\");\n");

    // Commit pending database changes.
    FUAActivityMethodStepHelper.executeMethod("Commit", aContext);

    // Open the referenced page.
    aFUA.addCode("ClipboardPage refObjectPage = null;\n");
    aFUA.addCode("try {\n");
    aFUA.addCode("refObjectPage = tools.getDatabase().open(refObjectKey, false);\n");
    // A failed open is logged and the step fails. If open returns no page, the null guard below
    // skips the rename.
    aFUA.addCode("} catch (PRException pre) {\n");
    aFUA.addCode("oLog.error(\"Assign-EstablishContext: Error opening: \" + refObjectKey, pre);\n");
    aFUA.addCode("return false;\n");
    aFUA.addCode("}\n");

    // Rename the opened page to pyWorkPage.
    aFUA.addCode("if (refObjectPage != null) {\n");
    aFUA.addCode("refObjectPage.rename(\"pyWorkPage\");\n");
    aFUA.addCode("}\n");
  }

}   // end MethodAssignEstablishContext
