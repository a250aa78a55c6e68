/*
 * Emits the Java for a Page-Remove step. When the step names a page that is not reserved, the
 * current step page is removed first. Then each repeating-parameter row names another page, which
 * is looked up into myStepPage and removed. Removal goes through the page's parent property when
 * it has one, so an embedded page is removed by dropping the property that holds it, while a
 * top-level page is removed directly. Every removal is guarded, so a missing page does nothing at
 * runtime.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

import java.util.Iterator;

/**
 * Creates Java source to implement the Step Method Page-Remove. 
 *
 */
public class MethodPageRemove implements ExecuteStepMethod 
  { 

    public static final String COPYRIGHT = "Copyright (c) 2003  Acme Software Inc.";
    public static final String VERSION = 
      ModuleVersion.register("$Id: MethodPageRemove.java,v 1.20 2006/04/26 21:10:26 devuser Exp $");

    //---------------------------------------------------------------------
    // Page-Remove
    //---------------------------------------------------------------------
    public void executeActivityMethod(ActivityAssemblerContext aContext) 
      {
        FirstUseAssembler aFUA = aContext.mFUA;

        // Set unconditionally, even when no removal code is emitted.
        aContext.mMustEndConsolidatedBlock = true;

        // support for deleting the thread-specific stepPage
        if ( aContext.mCurrentStepContext.mStepPageName.length() > 0 &&
             !aContext.mCurrentStepContext.mStepPageName.equals("\"\"") &&
             !FUAHelper.checkAndFlagReservedStepPageNames(aContext))
          {
           // When checkAndFlagReservedStepPageNames returns true for the step page name, this
           // block is not emitted.
           aFUA.addCode("if (myStepPage != null) {\n");
           aFUA.addCode("ClipboardProperty parentProp = myStepPage.getParentProperty();\n");
           aFUA.addCode("if (parentProp != null) {\n");
           aFUA.addCode("parentProp.removeFromClipboard();\n");
           aFUA.addCode("} else {\n");
           aFUA.addCode("myStepPage.removeFromClipboard();\n");
           aFUA.addCode("}\n");
           aFUA.addCode("}\n");
         }

        // Iterate over the repeating list of parameters for this method
        Iterator i = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();
        while (i.hasNext()) 
          {
            // get prm1 which must be non-blank (but might be @prompt...)
            ClipboardProperty stepRepeatRef  = (ClipboardProperty)i.next();
            // Each row is a page whose Page value holds the page to remove.
            String            prm1           = stepRepeatRef.getPageValue().getString("Page");

            // Blank rows and an empty quoted literal are skipped without emitting any code.
            if (prm1.length() > 0 && !prm1.equals("\"\"") ) 
              {
                boolean havePage = true;
                String pageName = null;
                String propName = null; char propMode = '?';  
                GeneratedCode prm1Value = FUAJavaGenerateHelper.getJavaForExpression(prm1, stepRepeatRef, aFUA, true);
                // A generated type of 1 is handled as a property reference with a mode; any other
                // type is handled as a page name expression.
                if (prm1Value.getGeneratedType() == 1) {
                    propName = prm1Value.getTertiary();
                    propMode = prm1Value.getMode();
                } else {
                    pageName = prm1Value.getTertiary();
                }
        
                // The raw text primary (in any case) is checked before the evaluated result and
                // resolves to the primary page.
                if ( prm1.equalsIgnoreCase("primary") )  
                    aFUA.addCode("myStepPage = tools.getPrimaryPage();\n");  
                else if ( pageName != null && pageName.startsWith("\"prompt") ) {
                    // prompt mode not allowed here
                    stepRepeatRef.addMessage("Activity-PromptPageNotValidHere");
                    // A page name whose text starts with a quote followed by prompt is rejected
                    // with a message, and no removal code is emitted for that row.
                    havePage = false;  
                } else if ( pageName != null ) {
                    // assume it is a page name i.e. tempPage or "tempPage" etc
                    aFUA.addCode("myStepPage = tools.findPage(").append(pageName).append(");\n"); 
                } else {
                    // we have a java expression, lookup ".pvalue" if a property or "pvalue" is a page
                    if (propMode == 's' || propMode == 'r') {
                        // Modes 's' and 'r' are read as text holding a page name, so the page is
                        // found by that string. Any other mode is read as a property holding the
                        // page itself.
                        aFUA.addCode("myStepPage = tools.findPage(")
                            .append(propName).append(".getStringValue()").append(");\n");
                    } else {  // a property holding a page
                        aFUA.addCode("myStepPage = ")
                            .append(propName).append(".getPageValue();\n");
                    }
                } 

                // Each row's lookup reassigns myStepPage, so after this loop's code runs it no
                // longer refers to the original step page.
                if (havePage) {
                  aFUA.addCode("if (myStepPage != null) {\n");
                  aFUA.addCode("ClipboardProperty parentProp = myStepPage.getParentProperty();\n");
                  aFUA.addCode("if (parentProp != null) {\n");
                  aFUA.addCode("parentProp.removeFromClipboard();\n");
                  aFUA.addCode("} else {\n");
                  aFUA.addCode("myStepPage.removeFromClipboard();\n");
                  aFUA.addCode("}\n");
                  aFUA.addCode("}\n");
                }
              }
          }
      }
  }
