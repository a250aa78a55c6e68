/*
 * Emits code for a page-copy step using shared helper methods. The helpers validate CopyFrom and
 * CopyInto and then produce the copy code, given the optional Model parameter and the step page's
 * property and class. Afterwards, if a PageList expression is given, the generated code adds
 * targetPage's name to that list.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.AssemblerHelperImpl;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

public class MethodPageCopy
        implements ExecuteStepMethod {
    private static final String VERSION = ModuleVersion.register("$Id: MethodPageCopy.java 9040 2011-03-02 22:47:17Z DeveloperFour $");

    @Override
    public void executeActivityMethod(ActivityAssemblerContext aContext) {
        Assembler aFUA = aContext.mFUA;
        ClipboardProperty copyFromRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("CopyFrom");
        ClipboardProperty copyIntoRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("CopyInto");
        // Validation runs before generation on every call, not only while editing.
        AssemblerHelperImpl.validatePageCopyParameters(copyFromRef, copyIntoRef, "Page-Copy", aFUA);
        AssemblerHelperImpl.generateJavaForPageCopy(copyFromRef,
                copyIntoRef,
                "Page-Copy",
                aContext.mCurrentStepContext.mStepNamedParm.getProperty("Model"),
                aContext.mCurrentStepContext.mStepPageProperty,
                aContext.mCurrentStepContext.mStepPageClass,
                aContext.mPrimaryPageClass,
                aFUA);
        

        ClipboardProperty pageListRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PageList");
        String pagelisttext = pageListRef.getStringValue();

        // A null, empty or empty-literal PageList emits nothing. Otherwise the text is pasted
        // as-is as the list expression, guarded so nothing is added when targetPage is null at
        // runtime.
        if ((pagelisttext != null) && (pagelisttext.length() > 0) && (!"\"\"".equals(pagelisttext))) {
            aFUA.addCode("if (targetPage != null) {\n");
            aFUA.addCode("//add to PageList : " + pagelisttext + "\n");
            // The name is taken from the page copied into, which is the step page only when
            // CopyInto is blank.
            aFUA.addCode(pagelisttext + ".add(targetPage.getName());\n");
            aFUA.addCode("}\n");
        }
    }
}
