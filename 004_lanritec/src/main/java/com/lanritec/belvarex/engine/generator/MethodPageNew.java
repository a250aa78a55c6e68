/*
 * Emits Java that creates a new page as the step page, optionally applies a model, and adds the
 * page name to a string-list PageList. It also records the page's name and class as a known page
 * descriptor. The class comes from NewClass or, when that is blank, from the step page class or
 * else the primary page class, quoted as a literal. Generation returns before createPage if
 * required parameters or the literal class name fail validation. It returns after createPage if
 * PageList is not a string-list property.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 *   Generate code for the Page-New activity method.
 */

public class MethodPageNew implements ExecuteStepMethod
{
  static final public String COPYRIGHT = "Copyright (c) 2003  Acme Software Ltd.";
  public static final String VERSION = ModuleVersion.register ("$Id: MethodPageNew.java,v 1.28 2006/12/14 23:47:10 jdoe Exp $");

   public void executeActivityMethod(ActivityAssemblerContext aContext)
   {
      FirstUseAssembler aFUA = aContext.mFUA;

      // Validation runs before the repeat check, so a failed check returns before any repeat
      // message is attached.
      if (aContext.mFUA.isEditing())
         if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
            return;

      //check if repeating
      String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;
      
      if (repeatType != null )
      {
         ClipboardProperty cp = aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName");
         // This message does not stop generation.
         cp.addMessage("MethodNotAllowedWithRepeat\t" + "Page-New");
      }

      // record the fact that a consolidated block generator was used
      aContext.mMustEndConsolidatedBlock = true;

	  // Create the java code to access the step Page.

	  String stepPageName, pagename, stepNames[] = ActivityUtilityMethods.generateStepPageReference(aContext);
	  // Index 0 is the page name used for the PageList add and the known descriptor, and index 1
	  // is passed to setStepPage. Index 2 is tested below to tell whether the step names a page.
	  pagename = stepNames[0];
	  stepPageName = stepNames[1];

	  // check into naming of step page to issue strict validation errrors
	  FUAHelper.checkAndFlagReservedStepPageNames(aContext);

	  String pageClass;

      // Get the NewClass property.  If it is an expression, generate code for it.
	  ClipboardProperty newClassRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("NewClass");
	  String newClassText = newClassRef.getStringValue();
	  
	  // A null value means NewClass gave no class and the fallback below applies.
	  pageClass = null;
	  
	  if (newClassText != null && newClassText.length() != 0) 
	  {
          GeneratedCode genCodeRight = FUAJavaGenerateHelper.getStringForExpression(newClassText, newClassRef, aFUA, true);
          pageClass = genCodeRight.getTertiary();
	  }
      

      // Worked case: with NewClass blank and an empty step page class, a primary class X is used
      // and quoted as a string literal.
      if (pageClass == null || "\"\"".equals(pageClass)) 
   	  {
         if ( aContext.mCurrentStepContext.mStepPageClass.length() == 0 )
            pageClass = aContext.mPrimaryPageClass;
         else
            pageClass = aContext.mCurrentStepContext.mStepPageClass;
         pageClass = StringUtils.quote( pageClass );
      }

      // The fallback class is also checked here, and any problem is reported against the NewClass
      // property.
      if (!FUAHelper.validateLiteralClassName(aFUA, newClassRef, pageClass))
		  return;
      // These three calls build a single createPage statement.
      aFUA.addCode("myStepPage = tools.getThread().createPage(");
      aFUA.addCode(pageClass);
      aFUA.addCode(", \"\");\n");

      // Get the PageList parameter
      ClipboardProperty pageListRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PageList");
      String pagelisttext = pageListRef.getStringValue();

      /* If top level page is not named, prepend "primary" to PageList
       */
      if (stepNames[2].length() == 0 ) {
        // With no step page name, a PageList such as ".Names" becomes "primary.Names".
        if (pagelisttext.length() > 0 && pagelisttext.charAt(0) == '.')
          pagelisttext = "primary" + pagelisttext;
       }

      String myPageList = "";
      boolean addToPageList = false;
      GeneratedCode generatedCodeForPageListRef = null;
      
      if ( !pagelisttext.equals("") )
      {
    	  // Unlike the class and model, PageList goes through getJavaForExpression, and its mode
    	  // is checked below.
    	  generatedCodeForPageListRef = FUAJavaGenerateHelper.getJavaForExpression(pagelisttext, pageListRef, aFUA, true);
    	  myPageList = generatedCodeForPageListRef.getTertiary();
      }
      
      // addToPageList is true only after myPageList was assigned, so the generated code used on
      // the next line is never null when read.
      addToPageList = ( myPageList.length() > 0 && !myPageList.equals("\"\"") );

      // 'l' is the string list mode
      if ( addToPageList && (generatedCodeForPageListRef.getMode() != 'l') )
      {
         // Returning here leaves createPage emitted but emits no setStepPage or descriptor for
         // this step.
         pageListRef.addMessage("InvalidParameter\tSpecified property is not defined as a string list\tPageList field\tPage-New");
         aFUA.addCode("// Property specified in PageList fieldis not of mode String List\n");
         return ;
      }

      // Get the model parameter
      ClipboardProperty modelRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Model");
      String modelText = modelRef.getStringValue();
      if ( (modelText.length() > 0) && (!modelText.equals( "\"\"" ))  ) 
      {
    	  // Here false is passed where the class expression used true.
    	  GeneratedCode genCodeRight = FUAJavaGenerateHelper.getStringForExpression(modelText, modelRef, aFUA, false);
    	  modelText = genCodeRight.getTertiary();
         
          // check for valid Model instance ...
          if (modelText.startsWith("\"") && !aFUA.checkModelInstance(aContext.mCurrentStepContext.mStepPageClass, aContext.mPrimaryPageClass, StringUtils.unquote(modelText), modelRef)) {
              // A missing model only leaves a marker comment, and applyModel is still emitted for
              // runtime lookup.
              aFUA.addCode("/* Could not find valid Model instance: " + modelText + "; deferring to runtime */\n");
          } 
          aFUA.addCode("tools.applyModel(myStepPage, null, " + modelText + ");\n");
      } 
    
      // Only named pages reach the PageList add, and only when the step page class is not
      // "primary".
      if ( stepNames[2].length() > 0 )
      {
         //*** THIS ONLY COVERS ONLY ONE PAGELIST ELEMENT ***//

         if ( !aContext.mCurrentStepContext.mStepPageClass.equalsIgnoreCase( "primary" ) )
         {
            if (addToPageList)
            {
               aFUA.addCode("// add this page name to PageList\n");
               // Emits a call of the form list.add(pagename), where both names are the generated
               // expressions.
               aFUA.addCode(myPageList).append(".add(").append(pagename).append(");\n");
            } 
            else
            {
               aFUA.addCode("// primary page will not be added to PageList\n");
            }
         }
      } 
      else if (addToPageList)
      {
         // An unnamed page is never added, even when PageList is set.
         aFUA.addCode("// blank page names will not be added to PageList\n");
	  }

      // Every path that did not return early ends by installing myStepPage as the step page.
      aFUA.addCode("pega.setStepPage(").append(stepPageName).append(", myStepPage);\n");
      // Registers the page name with its class, so later generation can know the page.
      aFUA.addKnownPageDescriptor(pagename, pageClass);
   }  // end executeActivityMethod

} // end MethodPageNew
