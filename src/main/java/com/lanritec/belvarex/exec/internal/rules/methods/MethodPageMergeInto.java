/*
 * Emits code that merges source pages into the step page, one repeating MergeFromList entry at a
 * time, in list order. The Keep parameter selects the putAll mode used by every entry. For each
 * entry, if the step page is still null at runtime the source page becomes the step page, so the
 * first usable source sets it and later ones merge into it. A blank entry uses the primary page as
 * its source. Editing mode checks the required parameters first, and a repeat only adds a message.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.AssemblerHelperImpl;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

public class MethodPageMergeInto
        implements ExecuteStepMethod {
    private static final String VERSION = ModuleVersion.register("$Id: MethodPageMergeInto.java 9040 2011-03-02 22:47:17Z DeveloperFour $");

    @Override
    public void executeActivityMethod(ActivityAssemblerContext aContext) {
    	FirstUseAssembler aFUA = aContext.mFUA;
        if ((aContext.mFUA.isEditing()) &&
                    (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName)))
            return;
        String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;
        if (repeatType != null) {
            aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName").addMessage("MethodNotAllowedWithRepeat\tPage-Merge-Into");
        }
        ClipboardProperty keepRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Keep");
        String keepText = keepRef.getStringValue();
        aFUA.addCode("// Keep from parameter is : " + keepText + "\n");
        if ((keepText.length() == 0) || (keepText.equals("\"\""))) {
            keepText = "0"; // default is keepOld
        }
        // Only the bare digits 0 to 3 are mapped to putAll constants. Other text, including a
        // quoted digit, is only unquoted and then emitted as the mode.
        if (keepText.equals("0")) {
            keepText = "ClipboardPage.PUTALL_KEEPOLD";
        } else if (keepText.equals("1")) {
            keepText = "ClipboardPage.PUTALL_KEEPNEW";
        } else if (keepText.equals("2")) {
            keepText = "ClipboardPage.PUTALL_MODEL";
        } else if (keepText.equals("3")) {
            keepText = "ClipboardPage.PUTALL_MERGE";
        }
        // mergePage is declared once, outside the loop, so the generated code for each entry
        // reuses the same variable.
        aFUA.addCode("ClipboardPage mergePage;\n");
        String[] stepNames = ActivityUtilityMethods.generateStepPageReference(aContext);
        String stepPageName = stepNames[1];
        Iterator paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();
        while (paramList.hasNext()) {
        	ClipboardProperty nextParam = (ClipboardProperty)paramList.next();
            ClipboardPage thisParamPage = nextParam.getPageValue();
            ClipboardProperty mergePageRef = thisParamPage.getProperty("MergeFromList");
            // The value is trimmed so whitespace alone counts as blank; a blank or empty-literal
            // entry takes the primary page branch.
            String prm2 = mergePageRef.getStringValue().trim();
            aFUA.addCode("// putAll from page : ").append(prm2).append("\n");
            if ((prm2.length() > 0) && (!prm2.equals("\"\""))) {
                AssemblerHelperImpl.generatePageReference(aContext.mFUA, "mergePage", prm2, mergePageRef, true, aContext.mCurrentStepContext.mStepPageProperty);
                aContext.mMustEndConsolidatedBlock = true;
                // A null mergePage emits a no-op branch. The keep expression is unquoted here, so
                // a quoted value becomes its bare text in the generated call.
                aFUA.addCode("if (mergePage == null) {\n").append("// do nothing\n").append("} else if (myStepPage == null) {\n").append("myStepPage = pega.setStepPage(").append(stepPageName).append(", mergePage);\n").append("} else {\n").append("myStepPage.putAll(mergePage, ").append(StringUtils.unquote(keepText)).append(");\n").append("}\n");
            } else {
                // With no source given, the primary page is merged, under the same rule for a null
                // step page.
                aFUA.addCode("if (myStepPage == null) {\n").append("myStepPage = pega.setStepPage(").append(stepPageName).append(", tools.getPrimaryPage());\n").append("} else {\n").append("myStepPage.putAll(tools.getPrimaryPage(), ").append(StringUtils.unquote(keepText)).append(");\n").append("}\n");
            }
        }
    }
}
