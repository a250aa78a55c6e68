package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 *     Generate code for the Page-Copy activity method.
 */

public class MethodPageCopy implements ExecuteStepMethod
{
   static final public String COPYRIGHT = "Copyright (c) 2003  Acme Software Ltd.";
   public static final String VERSION = ModuleVersion.register ("$Id: MethodPageCopy.java,v 1.22 2006/12/14 23:47:11 jdoe Exp $");

   public void executeActivityMethod(ActivityAssemblerContext aContext)
   {
      FirstUseAssembler                aFUA        = aContext.mFUA;
      GeneratedCode                    gc1 = null;
      String                           strCopyFromPageName;
      String                           strCopyIntoPageName;
      String                           strModelName;

      ClipboardProperty copyFromRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("CopyFrom");
      strCopyFromPageName = copyFromRef.getStringValue();
      ClipboardProperty copyIntoRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("CopyInto");
      strCopyIntoPageName = copyIntoRef.getStringValue();

      // At least one of CopyFrom and CopyInto is required, since both default to the step page and
      // would otherwise copy a page onto itself.
      if ( strCopyFromPageName.length() == 0 && strCopyIntoPageName.length() == 0 )
      {
         aFUA.addCode(  "// ERROR : at least one CopyInto or CopyFrom page has to be provided.\n" );
         copyFromRef.addMessage("InvalidParameter\tAt least one CopyInto or CopyFrom page has to be provided\tCopyFrom\tPage-Copy");
         copyIntoRef.addMessage("InvalidParameter\tAt least one CopyInto or CopyFrom page has to be provided\tCopyInto\tPage-Copy");
         return ;
      }

      // An embedded <append> target on the step page, copied from the step page itself, would copy
      // the source into its own new child; indexOf > 0 requires text before the tag.
      if ( strCopyIntoPageName.startsWith(".") &&
      StringUtils.toLowerCase(null, strCopyIntoPageName).indexOf("<append>") > 0 && strCopyFromPageName.length() == 0 )
      {
         copyIntoRef.addMessage("InvalidParameter\tCopying from a page to a new embedded page on that original page will result in an infinite loop\tCopyInto\tPage-Copy");
         return ;
      }

//    Clipboard setup
      aFUA.addCode("ClipboardPage sourcePage = null;\n" +
                  "ClipboardPage targetPage = null;\n");

//    if CopyFrom is empty, it is assumed that the step page is to be used
      if ( strCopyFromPageName.length() <= 0 )
      {
         aFUA.addCode("sourcePage = tools.getStepPage();\n");
      }
//    if CopyFrom is specified and it is "primary", it is assumed that the primary page is to be used
      else if( strCopyFromPageName.equalsIgnoreCase("primary") )
      {
         aFUA.addCode("sourcePage = tools.getPrimaryPage();\n");
      }
//    if CopyFrom is specified and it is something else, we use it to to get the page     
      else
      {
         ActivityAssembler.generatePageReference (aContext, "sourcePage", strCopyFromPageName, copyFromRef, true);  
      }

//    if CopyInto is empty, it is assumed that the step page is to be used as the target
      if ( strCopyIntoPageName.length() <= 0 )
      {
         aFUA.addCode("targetPage = tools.getStepPage();\n");
      }
//    if CopyInto is specified and it is "primary", it is assumed that the primary page is to be used as the target
      else if( strCopyIntoPageName.equalsIgnoreCase("primary") )
      {
         aFUA.addCode("targetPage = tools.getPrimaryPage();\n");      
      }
//    if CopyInto is specified and it is something else, we use it to to get the page
      else
      {
         ActivityAssembler.generatePageReference (aContext, "targetPage", strCopyIntoPageName, copyIntoRef, false);
      }

// Skip the copy when the target page is the source page.
      aFUA.addCode(  "if (!(targetPage != null && sourcePage != null && targetPage == sourcePage)) {\n");

//     We deliberately erase the prior contents of the target page
      aFUA.addCode(  "if (targetPage != null) {\n");
      // The target keeps the source class if there is one, else its own, because clear() also
      // removes pxObjClass.
      aFUA.addCode(  "String pageClass = sourcePage != null ? sourcePage.getClassName() : targetPage.getClassName();\n");
      aFUA.addCode(  "targetPage.clear();\n");
      aFUA.addCode(  "targetPage.putString(\"pxObjClass\", pageClass);\n");
      aFUA.addCode(  "}\n\n");

//    Target Page is cleared, now check for Model
      ClipboardProperty modelRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Model");
      strModelName = modelRef.getStringValue();

//    Get model if specified
      if ( (strModelName.length() > 0) && (!strModelName.equals( "\"\"" )) )
      {
         aFUA.addCode(  "// apply Model : " + strModelName + "\n" );
         GeneratedCode strModelNameValue = FUAJavaGenerateHelper.getStringForExpression(strModelName, modelRef, aFUA, true);
         gc1 = strModelNameValue;
         strModelName = gc1.getTertiary();

         // check for valid Model instance ...
         if (strModelName.startsWith("\"") && !aFUA.checkModelInstance(aContext.mCurrentStepContext.mStepPageClass, aContext.mPrimaryPageClass, StringUtils.unquote(strModelName), modelRef))
         {
            aFUA.addCode("/* Could not find valid Model instance: " + strModelName + "; deferring to runtime */\n");
         }
               
         // The model goes onto the cleared target before the copy, so source values win over model
         // defaults under KEEPNEW.
         aFUA.addCode(  "tools.applyModel(targetPage, null, " + strModelName + ");\n" );
      }

      aFUA.addCode(          "if ((targetPage != null) && (sourcePage != null)) {\n" +
                             "targetPage.putAll(sourcePage, ClipboardPage.PUTALL_KEEPNEW);\n" +
                             "targetPage.addMessages(sourcePage);\n"+
                             "}\n" );

// Close the self-reference check.
      aFUA.addCode(  "} // end self-ref check;\n" );

//    Get the PageList parameter
      ClipboardProperty pageListRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PageList");
      String pagelisttext = pageListRef.getStringValue();
   
      if ( pagelisttext != null && pagelisttext.length() > 0 && !"\"\"".equals(pagelisttext))
      {
         aFUA.addCode("if (targetPage != null) {\n"); 
         aFUA.addCode("//add to PageList : " + pagelisttext + "\n");
         // The generated code reads the target page name.
         aFUA.addCode( pagelisttext + ".add(targetPage.getName());\n");
         aFUA.addCode("}\n");
      }
   }  // end executeActivityMethod

} // end MethodPageCopy
