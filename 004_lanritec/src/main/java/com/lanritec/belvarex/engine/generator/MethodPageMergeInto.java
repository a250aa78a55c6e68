/*
 * Emits Java that merges pages into the step page, producing one putAll block for each repeating
 * MergeFromList entry. Keep is mapped to a putAll mode once, before the loop, and that mode is
 * reused for every entry. An entry naming a page resolves into the emitted mergePage variable,
 * while a blank entry merges the primary page instead. If there is no step page at runtime, the
 * first merged page becomes the step page.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

/**
 *
 *
 *   Generate code for the Page-Merge-Into activity method.
 */

public class MethodPageMergeInto implements ExecuteStepMethod
{
   static final public String COPYRIGHT = "Copyright (c) 2003  Acme Software Ltd.";
   public static final String VERSION = ModuleVersion.register ("$Id: MethodPageMergeInto.java,v 1.18 2006/12/14 23:47:11 jdoe Exp $");

public void executeActivityMethod(ActivityAssemblerContext aContext) {
            FirstUseAssembler aFUA = aContext.mFUA;
            // Here the required-parameter check runs before the repeat check, so a failed check
            // returns before any repeat message is attached.
            if (aContext.mFUA.isEditing())
              if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext,aContext.mCurrentStepContext.mStepMethodName))
                return;
            //check if repeating
            String repeatType =
            aContext.mCurrentStepContext.mRepeatTypeName;
            if (repeatType != null) {
              ClipboardProperty cp =
              aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName");
              // Attaching this message does not stop generation.
              cp.addMessage("MethodNotAllowedWithRepeat" + "\t" + "Page-Merge-Into");
              
            }
             // Get the keep mode parameter
            ClipboardProperty keepRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Keep");
            String keepText = keepRef.getStringValue();
            
            aFUA.addCode(  "// Keep from parameter is : " + keepText + "\n");

            // An empty or "" Keep becomes 0, that is PUTALL_KEEPOLD; for example, "2" maps to
            // PUTALL_MODEL. Unmatched values are unquoted later and emitted verbatim.
            if ( keepText.length() == 0 || keepText.equals("\"\"") )
               keepText = "0";
            if (keepText.equals("0"))
               keepText = "ClipboardPage.PUTALL_KEEPOLD";
            else if (keepText.equals("1"))
               keepText = "ClipboardPage.PUTALL_KEEPNEW";
            else if (keepText.equals("2"))
               keepText = "ClipboardPage.PUTALL_MODEL";
            // mergePage is declared once, before the loop, and each entry's generated block
            // reassigns and reuses it.
            aFUA.addCode("ClipboardPage mergePage;\n");
            // Create the java code to access the step Page.
            String stepPageName, stepNames[] = ActivityUtilityMethods.generateStepPageReference(aContext);
            // Index 1 of the step names is the expression passed to pega.setStepPage in each
            // emitted block.
            stepPageName = stepNames[1];
            // Each repeating parameter holds a page carrying MergeFromList; if there are no
            // entries, only the declaration and the Keep comment are emitted.
            Iterator we = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();
            for (; we.hasNext();) {
              ClipboardProperty nextParam = (ClipboardProperty) we.next();
              ClipboardPage thisParamPage = nextParam.getPageValue();
              ClipboardProperty mergePageRef = thisParamPage.getProperty("MergeFromList");
              // Trimming makes a whitespace-only entry count as blank, which selects the
              // primary-page branch.
              String prm2 = mergePageRef.getStringValue().trim();
              aFUA.addCode( "// putAll from page : " + prm2 + "\n");
              // if MergeFromList is not present, putAll from the primary page
              if ( prm2.length() > 0 && !prm2.equals("\"\"") ) {
                // The emitted reference code assigns the resolved page to mergePage.
                ActivityAssembler.generatePageReference (aContext, "mergePage", prm2, mergePageRef, true);
               // Now we do the actual putall
               // record the fact that a consolidated block generator was used
               aContext.mMustEndConsolidatedBlock = true;
            
              // A null mergePage skips the entry at runtime. The consolidated-block flag above is
              // set only on this non-blank branch.
              aFUA.addCode( "if (mergePage == null) {\n")
                  .append( "// do nothing\n")
                  .append( "} else if (myStepPage == null) {\n")
                  .append( "myStepPage = pega.setStepPage(").append(stepPageName).append(", mergePage);\n")
                  .append("} else {\n")
                  .append("myStepPage.putAll(mergePage, ").append(StringUtils.unquote(keepText)).append(");\n")
                  .append("}\n");
              }
              else {
                  // A blank entry uses tools.getPrimaryPage() both as the new step page and as the
                  // merge source.
                  aFUA.addCode( "if (myStepPage == null) {\n")
                      .append("myStepPage = pega.setStepPage(").append(stepPageName).append(", tools.getPrimaryPage());\n")
                      .append("} else {\n")
                      .append("myStepPage.putAll(tools.getPrimaryPage(), ").append(StringUtils.unquote(keepText)).append(");\n")
                   .append("}\n");
                }
              
            }
          } // end executeActivityMethod
} // end MethodPageMergeInto
