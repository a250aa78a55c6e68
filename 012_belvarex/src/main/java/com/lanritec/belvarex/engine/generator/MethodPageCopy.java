/*
 * Translates a Page-Copy step into generated Java that replaces the contents of a target page with
 * those of a source page. CopyFrom and CopyInto each name a page: the keyword primary selects the
 * primary page, a blank value selects the current step page, and at least one of the two must be
 * given. The generated code clears the target, keeps a class in pxObjClass, applies an optional
 * model and then copies the source over it. All of this is skipped when source and target are the
 * same page. A PageList parameter, if set, adds the step page's name to that list.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

/** This implements the Page-Copy method
 *
 */
public class MethodPageCopy
   implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: MethodPageCopy.java,v 1.18 2006/05/11 03:45:55 asmith Exp $");


  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler aFUA = aContext.mFUA;

    //Name of the page to copy FROM
    ClipboardProperty copyFromRef = (ClipboardProperty)aContext.mCurrentStepContext.mStepNamedParm.getProperty("CopyFrom");
    String strCopyFromPageName = copyFromRef.getStringValue();


    //Name of the page to copy INTO
    ClipboardProperty copyIntoRef = (ClipboardProperty)aContext.mCurrentStepContext.mStepNamedParm.getProperty("CopyInto");
    String strCopyIntoPageName = copyIntoRef.getStringValue();

    // With both names blank there is nothing to copy, so the error is marked on both parameters
    // and nothing beyond the comment is emitted.
    if ( (strCopyFromPageName.length() == 0) && (strCopyIntoPageName.length() == 0)
       )
    {
       aFUA.addCode("// ERROR : at least one CopyInto or CopyFrom page has to be provided.\n");
       copyFromRef.addMessage("InvalidParameter\tAt least one CopyInto or CopyFrom page has to be provided");
       copyIntoRef.addMessage("InvalidParameter\tAt least one CopyInto or CopyFrom page has to be provided");
       return;
    }

    aFUA.addCode("ClipboardPage sourcePage = null;\n"
       +         "ClipboardPage targetPage = null;\n"
    );

    //Determine copy FROM
    if ( strCopyFromPageName.length() > 0 )
    {
       // The keyword is matched case-insensitively, so Primary and PRIMARY also pick the primary
       // page.
       if (strCopyFromPageName.equalsIgnoreCase("primary")) {
           aFUA.addCode("sourcePage = tools.getPrimaryPage();\n");
       } else {
           ActivityAssembler.generatePageReference(aContext, "sourcePage", strCopyFromPageName, copyFromRef, true);
       }
    }
    //Copy from the current (step) page
    else
    {
       // For example, a blank CopyFrom with CopyInto "primary" copies the current step page into
       // the primary page.
       aFUA.addCode("sourcePage = tools.getStepPage();\n");
    }

    //Determine copy INTO
    if ( strCopyIntoPageName.length() > 0 )
    {
       if (strCopyIntoPageName.equalsIgnoreCase("primary")) {
         aFUA.addCode("targetPage = tools.getPrimaryPage();\n");
       } else {
         ActivityAssembler.generatePageReference(aContext, "targetPage", strCopyIntoPageName, copyIntoRef, false);
       }
    }
    //copy into current (step) page
    else
    {
       aFUA.addCode("targetPage = tools.getStepPage();\n");
    }

    aFUA.addCode("if (!(targetPage != null && sourcePage != null && targetPage == sourcePage)) {\n");      // self-ref check
    aFUA.addCode("if (targetPage != null) {\n");
    // The class comes from the source when there is one, otherwise the target keeps its own; it is
    // read before clear() wipes the target.
    aFUA.addCode("String pageClass = sourcePage != null ? sourcePage.getClassName() : targetPage.getClassName();\n");
    aFUA.addCode("targetPage.clear();\n");
    aFUA.addCode("targetPage.putString(\"pxObjClass\", pageClass);\n");          // add pxObjClass
    aFUA.addCode("}\n\n");

    ClipboardProperty modelRef = (ClipboardProperty)aContext.mCurrentStepContext.mStepNamedParm.getProperty("Model");
    String strModelName = modelRef.getStringValue();

    // Model text is tested raw for emptiness before conversion. A quoted literal that fails
    // checkModelInstance still gets an applyModel call, deferred to runtime.
    if (strModelName.length() > 0 && !strModelName.equals("\"\"")) {
      aFUA.addCode("// apply Model : " + strModelName + "\n");
      GeneratedCode strModelNameValue = FUAJavaGenerateHelper.getStringForExpression(strModelName, modelRef, aFUA, true);
      strModelName = strModelNameValue.getTertiary();
      if (strModelName.startsWith("\"") &&
          !aFUA.checkModelInstance(aContext.mCurrentStepContext.mStepPageClass,
               aContext.mPrimaryPageClass, StringUtils.unquote(strModelName), modelRef)) {
        aFUA.addCode("/* Could not find valid Model instance: ").append(strModelName).append("; deferring to runtime */\n");
      }
      aFUA.addCode("tools.applyModel(targetPage, null, "+ strModelName +");\n");
    }

    aFUA.addCode("if ((targetPage != null) && (sourcePage != null)) {\n");
    // The copy runs after the model, so the source's properties are merged onto the modelled
    // target with PUTALL_KEEPNEW.
    aFUA.addCode("targetPage.putAll(sourcePage, ClipboardPage.PUTALL_KEEPNEW);\n");
    aFUA.addCode("}\n");
    aFUA.addCode("} // end self-ref check;\n");

    ClipboardProperty pageListRef = (ClipboardProperty)aContext.mCurrentStepContext.mStepNamedParm.getProperty("PageList");
    String pagelisttext = pageListRef.getStringValue();
    // PageList text is used verbatim as a Java expression in the generated code, with no
    // conversion; a blank value or an empty literal emits nothing.
    if ( pagelisttext != null && pagelisttext.length() > 0 && !"\"\"".equals(pagelisttext) )
    {
       aFUA.addCode("if (myStepPage != null) {\n");
       aFUA.addCode("//add to PageList : " + pagelisttext + "\n");
       aFUA.addCode(pagelisttext + ".add(tools.getStepPage().getName());\n");
       aFUA.addCode("}\n");
    }
  }

}
