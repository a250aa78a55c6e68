/*
 * Emits the Java for a Page-Merge-Into step. For each row of the step's repeating parameters, it
 * merges one source page into the step page, or makes the source the step page when there is no
 * step page yet. The Keep parameter is read once and mapped to a ClipboardPage putAll mode
 * constant that every row reuses. The step page name comes from
 * ActivityUtilityMethods.generateStepPageReference. The emitted code relies on the myStepPage and
 * tools variables of the surrounding generated method, and on one mergePage local declared before
 * the loop.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

/**
 * Creates Java source to implement the Step Method Page-Merge-Into. 
 *
 */
public class MethodPageMergeInto implements ExecuteStepMethod 
  { 

    public static final String COPYRIGHT = "Copyright (c) 2003  Acme Software Inc.";
    public static final String VERSION = 
      ModuleVersion.register("$Id: MethodPageMergeInto.java,v 1.17 2006/04/26 21:10:19 devuser Exp $");

    //---------------------------------------------------------------------
    //  Page-Merge-Into
    //---------------------------------------------------------------------
    public void executeActivityMethod(ActivityAssemblerContext aContext) 
      {

        FirstUseAssembler aFUA = aContext.mFUA;

        // check for repeating method
        String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;
        // A repeat setting only adds a message to the step's activity-name property; generation
        // still continues below.
        if (repeatType != null) 
          {
            aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName").addMessage("MethodNotAllowedWithRepeat\tPage-Merge-Into");
          }

        // determine what "keep" parameter was passed, and ultimately, the constant that matches it
        ClipboardProperty keepRef       = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Keep");
        String            keepText      = keepRef.getStringValue();
      
        // The generated comment shows the Keep text as entered, before the defaults below replace
        // it.
        aFUA.addCode(new StringBuffer().append("// Keep from parameter is : ").append(keepText).append("\n").toString());

        // Blank text or an empty quoted literal both default to 0, so an unset Keep maps to
        // PUTALL_KEEPOLD. Text other than 0, 1 or 2 is left as it is and later placed in the
        // putAll call after StringUtils.unquote. For example, 1 becomes
        // ClipboardPage.PUTALL_KEEPNEW.
        if (keepText.length() == 0 || keepText.equals("\"\"") ) { keepText = "0"; }
        if      ( keepText.equals("0") ) { keepText = "ClipboardPage.PUTALL_KEEPOLD"; }
        else if ( keepText.equals("1") ) { keepText = "ClipboardPage.PUTALL_KEEPNEW"; } 
        else if ( keepText.equals("2") ) { keepText = "ClipboardPage.PUTALL_MODEL";   }

        // do the actual page merge
        aFUA.addCode("ClipboardPage mergePage;\n");

        // Element 1 of the returned array is the step page name expression passed to setStepPage
        // in the emitted code.
        String[] stepNames    = ActivityUtilityMethods.generateStepPageReference(aContext);
        String   stepPageName = stepNames[1];

        Iterator i = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();
        while (i.hasNext()) 
          {
            ClipboardProperty stepRepeatRef  = (ClipboardProperty)i.next();
            ClipboardPage     thisParamPage  = stepRepeatRef.getPageValue();

            ClipboardProperty mergePageRef  = thisParamPage.getProperty("MergeFromList");
            String            prm2          = mergePageRef.getStringValue().trim();

            aFUA.addCode("// putAll from page : ").append(prm2).append("\n");

            // A row with a blank source, or only an empty quoted literal, merges the primary page
            // instead.
            if ( prm2.length() > 0 && !prm2.equals("\"\"") ) 
              {
                // Emits code that assigns the resolved source page to mergePage, so each row that
                // names a source overwrites the value left by the previous row.
                ActivityAssembler.generatePageReference(aContext, "mergePage", prm2, mergePageRef, true);

                // Only rows that name a source page mark the consolidated block as needing to end.
                aContext.mMustEndConsolidatedBlock = true;

                // At runtime, a missing source page is skipped. A missing step page is replaced by
                // the source through setStepPage. Otherwise, the source's properties are put into
                // the step page under the Keep mode.
                aFUA.addCode("if (mergePage == null) {\n")
                    .append("// do nothing\n")
                    .append("} else if (myStepPage == null) {\n")
                    .append("myStepPage = pega.setStepPage(")
                    .append(stepPageName)
                    .append(", mergePage);\n")
                    .append("} else {\n")
                    .append("myStepPage.putAll(mergePage, ")
                    .append(StringUtils.unquote(keepText))
                    .append(");\n}\n");
              }

            else 
              {
                aFUA.addCode("if (myStepPage == null) {\n")
                    .append("myStepPage = pega.setStepPage(")
                    .append(stepPageName)
                    .append(", tools.getPrimaryPage());\n")
                    .append("} else {\n")
                    .append("myStepPage.putAll(tools.getPrimaryPage(), ")
                    .append(StringUtils.unquote(keepText))
                    .append(");\n}\n");
              }
          }
      }
}
