/*
 * Generates the Java source for an activity step that creates and saves a link object joining the
 * step page to another page. executeActivityMethod resolves the target page (the primary page when
 * LinkToPage is blank), translates LinkClass, LinkModel and LinkMemo into Java expressions, and
 * emits code that builds the link page, fills creator and linked-class fields, stores both pages'
 * handles, and saves it. It can then add history for both pages and emit one setValue per
 * repeating LinkPageProperty/LinkPageValue row, finishing with a second save so those values reach
 * the database.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

public class MethodLinkObjects implements ExecuteStepMethod
{

  public static final String COPYRIGHT = "Copyright (c) 2003  " +
       "Example Software Corp.";

  public static final String VERSION = ModuleVersion.register("$Id: MethodLinkObjects.java,v 1.18 2006/12/14 23:47:11 devuser Exp $");

  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler aFUA = aContext.mFUA;

    if( (aContext.mFUA.isEditing() ) &&
      !(ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName)) )
    {
      // While editing, a failed required-parameter check means no code is emitted for the step.
      return;
    }

    // ------------------------ LinkToPage -----------------------
    ClipboardProperty linkToPageRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("LinkToPage");

    aFUA.addCode("ClipboardPage LinkTo = null;");
    String linkToPage = linkToPageRef.getStringValue();

    // A blank LinkToPage, or one that is just an empty quoted string, links to the primary page
    // instead of a named page.
    if ( (linkToPage.trim().length() == 0) || (linkToPage.trim().equals("\"\"")) )
    {
      aFUA.addCode("LinkTo = tools.getPrimaryPage();\n");
    }
    else
    {
      GeneratedCode generatedCode = FUAJavaGenerateHelper.getStringForExpression(linkToPage, linkToPageRef, aFUA, true);
      linkToPage = generatedCode.getTertiary();
      aFUA.addCode("LinkTo = tools.getThread().getPage(" + linkToPage + ");\n");
    }

    // Emitted as an early return false, so the generated step ends before creating a link page
    // when either end of the link is missing.
    aFUA.addCode("if ((LinkTo == null) || (myStepPage == null)) {");
    aFUA.addCode("return false; }");

    // ------------------------ LinkClass -----------------------
    ClipboardProperty linkClassRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("LinkClass");
    String linkClass = linkClassRef.getStringValue();

    GeneratedCode linkClassCode = FUAJavaGenerateHelper.getStringForExpression(linkClass, linkClassRef, aFUA, true);
    linkClass = linkClassCode.getTertiary();

    // rawlinkClass is the class name without quotes, used as the pyClassName key when checking
    // that the class rule exists.
    String rawlinkClass = StringUtils.unquote(linkClass);
    boolean validClass = false;

    if (aContext.mFUA.isEditing())
    {
      // Only a non-empty literal quoted class name is checked at edit time; an expression or any
      // call outside editing leaves validClass false.
      if (linkClass.length() > 0 && !linkClass.equals("\"\"") && 
          linkClass.startsWith("\"") && linkClass.endsWith("\""))    
      {     
        StringMap instancekeys = new HashStringMap();
    
        instancekeys.putString("pxObjClass", "Rule-Obj-Class");
        instancekeys.putString("pyClassName", rawlinkClass);
    
        validClass = ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, instancekeys, linkClassRef, rawlinkClass);
      }
    }

    // ------------------------ LinkModel -----------------------
    ClipboardProperty linkModelRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("LinkModel");
    String linkModel = linkModelRef.getStringValue();

    GeneratedCode linkModelCode = FUAJavaGenerateHelper.getStringForExpression(linkModel, linkModelRef, aFUA, true);
    linkModel = linkModelCode.getTertiary();

    // ------------------------ LinkMemo -----------------------
    ClipboardProperty linkMemoRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("LinkMemo");
    String linkMemo = linkMemoRef.getStringValue();

    GeneratedCode linkMemoCode = FUAJavaGenerateHelper.getStringForExpression(linkMemo, linkMemoRef, aFUA, true);
    linkMemo = linkMemoCode.getTertiary();

    // The link page's class is whatever the LinkClass expression yields at runtime, and it is
    // created with an empty page name.
    aFUA.addCode("ClipboardPage myLinkPage = tools.getThread().createPage(" + linkClass + ", \"\");\n");
    aFUA.addCode("myLinkPage.putString(\"pxCreateOperator\",tools.getPrimaryPage().getString(\"pxRequestor.pyUserIdentifier\"));\n");
    aFUA.addCode("myLinkPage.putString(\"pxCreateSystemID\", tools.getPrimaryPage().getString(\"pxProcess.pxSystemName\"));\n");
    aFUA.addCode("myLinkPage.putString(\"pxCreateDateTime\",com.belvarex.generated.pega_rules_datetime.getCurrentTimeStamp());\n");
    aFUA.addCode("myLinkPage.putString(\"pyMemo\"," + linkMemo + ");\n");

    // An empty quoted LinkModel skips applying a model altogether.
    if (!linkModel.equals("\"\""))
    {
      // a literal model name is checked now; otherwise the model is resolved at runtime
      if (linkModel.startsWith("\"") && (!aFUA.checkModelInstance(aContext.mCurrentStepContext.mStepPageClass,
                                                                  aContext.mPrimaryPageClass,
                                                                  StringUtils.unquote(linkModel),
                                                                  linkModelRef)) )
      {
        // An unresolved literal model only leaves a marker comment in the generated source;
        // applyModel is still emitted and resolved at runtime.
        aFUA.addCode("/* Could not find valid Model instance: ").append(linkModel).append("; deferring to runtime */\n");
      }

      aFUA.addCode("tools.applyModel(myLinkPage, null, " + linkModel + ");\n");
    }

    aFUA.addCode("myLinkPage.putString(\"pxLinkedClassFrom\",myStepPage.getClassName());\n");
    aFUA.addCode("myLinkPage.putString(\"pxLinkedClassTo\", LinkTo.getClassName());\n");

    // The two handles share one try block, so if the first getHandle fails, the second is not
    // attempted and the error is only logged.
    aFUA.addCode("try {\n");
    aFUA.addCode("myLinkPage.putString(\"pxLinkedRefFrom\",tools.getDatabase().getHandle(myStepPage));\n");
    aFUA.addCode("myLinkPage.putString(\"pxLinkedRefTo\",tools.getDatabase().getHandle(LinkTo));\n");
    aFUA.addCode("} catch (PRException prre) {\n oLog.error(\"Link-Objects: getHandle() failed\", prre);\n }\n");


    aFUA.addCode("try {\n");
    aFUA.addCode("tools.getDatabase().save(myLinkPage, true,true);\n");
    aFUA.addCode("} catch (PRException pre) {\n oLog.error(\"Link-Objects:database save failed.\", pre);\n }\n");

    ClipboardProperty writeHistoryRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("WriteHistory");
    boolean bWriteHistory = false;

    // A blank WriteHistory value keeps bWriteHistory false without calling toBoolean.
    if (writeHistoryRef.getStringValue().length() > 0)
    {
      bWriteHistory = writeHistoryRef.toBoolean();
    }

    if (bWriteHistory)
    {
      // History is added for both ends of the link, first the target page, then the step page.
      ActivityUtilityMethods.buildAddHistoryCode(aFUA, "LinkTo");
      ActivityUtilityMethods.buildAddHistoryCode(aFUA, "myStepPage");
    }

    // Each repeating row holds a LinkPageProperty naming a property on the link page and a
    // LinkPageValue expression to assign to it.
    Iterator paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();

    while (paramList.hasNext())
    {
      ClipboardProperty nextParam = (ClipboardProperty)paramList.next();
      ClipboardPage thisParamPage = nextParam.getPageValue();

      ClipboardProperty leftSideRef = thisParamPage.getProperty("LinkPageProperty");
      ClipboardProperty rightSideRef = thisParamPage.getProperty("LinkPageValue");

      String prm1 = leftSideRef.getStringValue();
      String prm2 = rightSideRef.getStringValue();

      // A non-empty property that lacks a leading dot adds a message and ends generation; later
      // rows and the final save are not emitted. A blank row is skipped.
      if (!prm1.startsWith("."))
      {
        if (!prm1.equals("") && !prm1.equals("\"\"")) 
        {
          leftSideRef.addMessage("InvalidParameter\tLinkPageProperty must refer to a "
                                 +"Property defined on the Link Page, and must start with a \".\" ."
                                 + "\tLinkPageProperty\tLink-Objects");
        } 
        else
        {
          continue;
        }

        return;
      }

      // In editing mode the property reference is translated with the link class pushed as the
      // step page when the class validated, so it resolves against that class; popStepPage
      // restores the previous step page.
      if (aContext.mFUA.isEditing() == true)
      {
        if (validClass)
        {
          aFUA.pushStepPage("", rawlinkClass, true, false);
          FUAJavaGenerateHelper.translateExpression(prm1, leftSideRef, null, aFUA, false);
          aFUA.popStepPage();
        }
        else
        {
          FUAJavaGenerateHelper.translateExpression(prm1, leftSideRef, null, aFUA, false);
        }
      }
      
      
      aFUA.addCode("\n");   

      // For example, a row with property .pyLabel and a value expression emits
      // myLinkPage.getProperty with the quoted property name, followed by setValue of the
      // translated value; a row with an empty value emits no assignment.
      if (prm1.length() > 0 && !prm1.equals("\"\"")) 
      {
        prm1 = "myLinkPage.getProperty(" + StringUtils.quote(prm1) + ")";

        if (prm2.length() > 0)
        {
          // generate Java code from codeEscape expression
          GeneratedCode expCode = FUAJavaGenerateHelper.getStringForExpression(prm2, rightSideRef, aFUA, true);
          prm2 = expCode.getTertiary();

          aFUA.addCode(prm1 + ".setValue(" + prm2 + ");\n");
        }
      }
    }

    // need to save again because values have been added to parms.
    aFUA.addCode("try {\n");
    // Runs after the row assignments, so the saved link page carries the values set from the
    // repeating rows as well as the earlier fields.
    aFUA.addCode("tools.getDatabase().save(myLinkPage, true,true);\n");
    aFUA.addCode("} catch (PRException pre) {\n oLog.error(\"Link-Objects: Database save failed.\", pre);\n }\n");
  }
}
