/*
 * Generates Java that creates a link page joining the step page to a second page and queues it for
 * saving. The emitted code resolves LinkTo, returns false if either page is null, and creates the
 * link page in LinkClass, optionally applying a data transform. It then stamps creator, memo,
 * class and handle properties on the link page, optionally adds history to both pages, and assigns
 * each repeating LinkPageProperty/LinkPageValue row. Finally it calls saveDeferred. The emitted
 * statements expect myStepPage, tools, oLog and PRException to be in scope in the generated
 * method. During editing, a quoted literal class is also validated and, when valid, pushed as
 * context for translating row property names.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

/**
 * "Link-Objects" step-method on development activities.
 * 
 */
public class MethodLinkObjects implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: MethodLinkObjects.java 0 2019-10-10 14:59:02Z - $");

  public MethodLinkObjects()
  {
    // nothing to construct, just define the constructor
  }

  @SuppressWarnings("unchecked")
  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    Assembler aFUA = aContext.mFUA;
    // During editing, missing required parameters stop the step before any code is emitted.
    if ((aContext.mFUA.isEditing()) && (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName)))
      return;
    ClipboardProperty linkToPageRef = (ClipboardProperty) aContext.mCurrentStepContext.mStepNamedParm.getProperty("LinkToPage");
    // LinkTo is declared before the branch so both assignment forms below set the same variable.
    aFUA.addCode("ClipboardPage LinkTo = null;");
    String linkToPage = linkToPageRef.getStringValue();
    // Both a blank value and the quoted empty literal "" count as no page given.
    if ((linkToPage.trim().length() == 0) || (linkToPage.trim().equals("\"\"")))
    {
      // no link-to page given: default to the primary page
      aFUA.addCode("LinkTo = tools.getPrimaryPage();\n");
    }
    else
    {
      CodeGenerator generatedCode = aFUA.getStringForExpression(linkToPage, linkToPageRef, true, true);
      linkToPage = ((CodeGenerator) generatedCode).getTertiary();
      // The page-name expression text is passed straight to getPage, so it may be a literal or a
      // value computed at runtime.
      aFUA.addCode("LinkTo = tools.getThread().getPage(" + linkToPage + ");\n");
    }
    // When either page is missing, the generated step returns false before anything is created or
    // saved.
    aFUA.addCode("if ((LinkTo == null) || (myStepPage == null)) {");
    aFUA.addCode("return false; }");

    ClipboardProperty linkClassRef = (ClipboardProperty) aContext.mCurrentStepContext.mStepNamedParm.getProperty("LinkClass");
    String linkClass = linkClassRef.getStringValue();
    CodeGenerator generatedCode = aFUA.getStringForExpression(linkClass, linkClassRef, true);
    linkClass = ((CodeGenerator) generatedCode).getTertiary();
    // linkClass stays the expression text used in generated code, while rawlinkClass is the
    // unquoted name used for the class key map and the data transform check.
    String rawlinkClass = StringUtils.unquote(linkClass);
    // validClass stays false outside editing and for non-literal classes, so no class context is
    // pushed for those in the row loop.
    boolean validClass = false;

    // A literal link class is validated while editing
    if (aContext.mFUA.isEditing())
    {
      if ((linkClass.length() > 0) && (!linkClass.equals("\"\"")))
      {
        // Only a quoted literal can be checked now; a class computed at runtime is left unchecked.
        if ((linkClass.startsWith("\"")) && (linkClass.endsWith("\"")))
        {
          StringMap instancekeys = new HashStringMap();
          instancekeys.putString("pxObjClass", "Rule-Obj-Class");
          instancekeys.putString("pyClassName", rawlinkClass);
          // Validate the class and add References
          validClass = ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, instancekeys, linkClassRef, rawlinkClass);
        }
      }
    }
    // This parameter is a data transform; a literal name is checked
    // against an existing instance.
    ClipboardProperty linkModelRef = (ClipboardProperty) aContext.mCurrentStepContext.mStepNamedParm.getProperty("LinkModel");
    String linkModel = (String) linkModelRef.getStringValue();
    CodeGenerator linkModelCode = aFUA.getStringForExpression(linkModel, linkModelRef, true);
    linkModel = ((CodeGenerator) linkModelCode).getTertiary();

    ClipboardProperty linkMemoRef = (ClipboardProperty) aContext.mCurrentStepContext.mStepNamedParm.getProperty("LinkMemo");
    String linkMemo = linkMemoRef.getStringValue();
    CodeGenerator linkMemoCode = aFUA.getStringForExpression(linkMemo, linkMemoRef, true, true);
    linkMemo = ((CodeGenerator) linkMemoCode).getTertiary();
    // The link page is created from the class expression, whatever it evaluates to at runtime.
    aFUA.addCode("ClipboardPage myLinkPage = tools.getThread().createPage(" + linkClass + ", \"\");\n");
    // A data transform given as the literal "" is skipped; any other literal or expression yields
    // an applyModel call.
    if (!(linkModel.equals("\"\"")))
    {
      if (linkModel.startsWith("\""))
      {
        // A missing data transform instance is not fatal here; the lookup
        // is deferred to runtime.
        if (!(aFUA.checkModelInstance(rawlinkClass, aContext.mPrimaryPageClass, StringUtils.unquote(linkModel), linkModelRef)))
          aFUA.addCode("/* Could not find valid Data Transform instance: ").append(linkModel).append("; deferring to runtime */\n");
      }
      // Emitted even when the literal check above failed, so a missing transform surfaces only
      // when the generated code runs.
      aFUA.addCode("tools.applyModel(myLinkPage, null, " + linkModel + ");\n");
    }
    // standard audit values on the link page
    aFUA.addCode("myLinkPage.putString(\"pxCreateOperator\",tools.findPage(\"pxRequestor\").getString(\".pyUserIdentifier\"));\n");
    aFUA.addCode("myLinkPage.putString(\"pxCreateOpName\",tools.findPage(\"pxRequestor\").getString(\".pyUserName\"));\n");
    aFUA.addCode("myLinkPage.putString(\"pxCreateSystemID\", tools.getRequestor().getNode().getSystemName());\n");
    aFUA.addCode("myLinkPage.putString(\"pxCreateDateTime\",com.belvarex.generated.pega_rules_datetime.pxGetCurrentTimeStampThreadUnique());\n");
    aFUA.addCode("myLinkPage.putString(\"pyMemo\"," + linkMemo + ");\n");

    // The class names come from the two pages at runtime, which relies on the null check emitted
    // earlier.
    aFUA.addCode("myLinkPage.putString(\"pxLinkedClassFrom\",myStepPage.getClassName());\n");
    aFUA.addCode("myLinkPage.putString(\"pxLinkedClassTo\", LinkTo.getClassName());\n");
    // A failing handle lookup is only logged, so the link page can still be saved without the two
    // ref properties.
    aFUA.addCode("try {\n");
    aFUA.addCode("myLinkPage.putString(\"pxLinkedRefFrom\",tools.getDatabase().getHandle(myStepPage));\n");
    aFUA.addCode("myLinkPage.putString(\"pxLinkedRefTo\",tools.getDatabase().getHandle(LinkTo));\n");
    aFUA.addCode("} catch (PRException prre) {\n oLog.error(\"Link-Objects: getHandle() failed\", prre);\n }\n");

    ClipboardProperty writeHistoryRef = (ClipboardProperty) aContext.mCurrentStepContext.mStepNamedParm.getProperty("WriteHistory");
    // A blank WriteHistory leaves history off; a non-blank value is converted with toBoolean.
    boolean bWriteHistory = false; // default it off, since "not implied"
    if (writeHistoryRef.getStringValue().length() > 0)
    {
      bWriteHistory = ((ClipboardProperty) writeHistoryRef).toBoolean();
    }
    if (bWriteHistory)
    {
      // History code is added for LinkTo first and then for the step page.
      ActivityUtilityMethods.buildAddHistoryCode(aFUA, "LinkTo");
      ActivityUtilityMethods.buildAddHistoryCode(aFUA, "myStepPage");
    }

    // Each repeating parameter page holds a link page property (.name)
    // and the expression to assign to it.

    Iterator paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();
    while (paramList.hasNext())
    {
      // Each repeating parameter is a page holding one LinkPageProperty/LinkPageValue row.
      ClipboardProperty nextParam = (ClipboardProperty) paramList.next();
      ClipboardPage thisParamPage = nextParam.getPageValue();
      ClipboardProperty leftSideRef = (ClipboardProperty) thisParamPage.getProperty("LinkPageProperty");
      ClipboardProperty rightSideRef = (ClipboardProperty) thisParamPage.getProperty("LinkPageValue");
      String prm1 = leftSideRef.getStringValue();
      String prm2 = rightSideRef.getStringValue();
      if (prm1.startsWith("."))
      {

        // The push and pop are paired around the translation so the link class context applies
        // only to it.
        if ((aContext.mFUA.isEditing()) && (validClass))
        { // valid link page class, actually use it
          aFUA.pushStepPage("", rawlinkClass, true, false);
        }
        if (aContext.mFUA.isEditing())
          aFUA.translateExpression(prm1, leftSideRef, null, false);
        if ((aContext.mFUA.isEditing()) && (validClass))
          aFUA.popStepPage();
        aFUA.addCode("\n"); // no trailing ";" allows LHS to be an input parameter/expression

        if (!(prm1.length() > 0 && (!prm1.equals("\"\""))))
          continue;

        // The property name is quoted into a getProperty lookup on the link page.
        prm1 = "myLinkPage.getProperty(" + StringUtils.quote(prm1) + ")";
        // A row with a property but an empty value emits no assignment.
        if (!(prm2.length() > 0))
          continue;
        CodeGenerator expCode = aFUA.getStringForExpression(prm2, rightSideRef, true, true);
        prm2 = ((CodeGenerator) expCode).getTertiary();
        // Emits myLinkPage.getProperty(<quoted name>).setValue(<value expression>); for the row.
        aFUA.addCode(prm1 + ".setValue(" + prm2 + ");\n");
      }
      else
      {
        // The first non-empty property that does not start with "." gets a message and ends the
        // loop, so later rows are not processed; a blank row is skipped.
        if ((!(prm1.equals(""))) && (!(prm1.equals("\"\""))))
        {
          leftSideRef.addMessage("InvalidParameter\tLinkPageProperty must refer to a Property defined on the Link Page, and must start with a \".\" .\tLinkPageProperty\tLink-Objects");
          break;
        }
      }
    } // end of while (paramList.hasNext())
    // The save follows all assignments; a failure is only logged, and the generated step
    // continues.
    aFUA.addCode("try {\n");
    aFUA.addCode("tools.getDatabase().saveDeferred(myLinkPage, true,true);\n");
    aFUA.addCode("} catch (PRException pre) {\n oLog.error(\"Link-Objects: Database save failed.\", pre);\n }\n");
    return;
  }

} // end of class
