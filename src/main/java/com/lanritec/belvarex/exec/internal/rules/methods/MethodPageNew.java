/*
 * Emits code that creates a new step page and registers it under the step page name. It can also
 * apply a data transform and add the page name to a string list property. The class comes from
 * NewClass, else the step page class, else the primary page class, and a rejected literal class
 * ends generation. A PageList that is not a string list adds a message and stops before the
 * transform and registration are emitted. At the end the page name and class are recorded with the
 * assembler as a known page.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.exec.internal.rules.FUAActivityMethodStepHelper;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodPageNew
        implements ExecuteStepMethod {
    private static final String VERSION = ModuleVersion.register("$Id: MethodPageNew.java 66338 2013-08-21 12:41:37Z DeveloperFive $");

    @Override
    public void executeActivityMethod(ActivityAssemblerContext aContext) {
        Assembler aFUA = aContext.mFUA;
        if ((aContext.mFUA.isEditing()) &&
                    (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName)))
            return;
        String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;
        if (repeatType != null) {
            aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName").addMessage("MethodNotAllowedWithRepeat\tPage-New");
        }
        // This is set before any early return below, so the consolidated block ends even if
        // generation stops partway.
        aContext.mMustEndConsolidatedBlock = true;
        FUAActivityMethodStepHelper.checkAndFlagParameterizedDPStepPageNames(aContext);

        // stepNames[0] is the page name and stepNames[1] the expression used in the generated
        // code. An empty stepNames[2] is treated below as a blank page name.
        String[] stepNames = ActivityUtilityMethods.generateStepPageReference(aContext);
        String pagename = stepNames[0];
        String stepPageName = stepNames[1];
        FUAActivityMethodStepHelper.checkAndFlagReservedStepPageNames(aContext);

        ClipboardProperty newClassRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("NewClass");
        String newClassText = newClassRef.getStringValue();
        String pageClass = null;
        if ((newClassText != null) && (newClassText.length() != 0)) {
            CodeGenerator genCodeRight = aFUA.getStringForExpression(newClassText, newClassRef, true, true);
            pageClass = genCodeRight.getTertiary();
        }

        // Example: if NewClass is blank and the step page class is blank, the quoted primary page
        // class is used. An empty literal is handled the same way as blank.
        if ((pageClass == null) || ("\"\"".equals(pageClass))) {
            if (aContext.mCurrentStepContext.mStepPageClass.length() == 0) {
                pageClass = aContext.mPrimaryPageClass;
            } else {
                pageClass = aContext.mCurrentStepContext.mStepPageClass;
            }
            pageClass = StringUtils.quote(pageClass);
        }


        // A false result stops generation here, before any page code is emitted.
        if (!aFUA.validateLiteralClassName(newClassRef, pageClass))
            return;

        aFUA.addCode("\t myStepPage = ((com.lanritec.belvarex.priv.context.PegaThread)tools.getThread()).createPageForPageNew(");
        aFUA.addCode(pageClass);
        aFUA.addCode(",");
        aFUA.addCode(stepPageName);
        aFUA.addCode(",");
        // The last argument tells createPageForPageNew whether the step page name is a reserved
        // page name.
        aFUA.addCode(PropertyReference.reservedPageName(stepPageName) ? "true" : "false");
        aFUA.addCode("); \n");


        ClipboardProperty pageListRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PageList");
        String pagelisttext = pageListRef.getStringValue();


        // With a blank step page name, a PageList starting with a dot is resolved against the
        // primary page. Example: .Names becomes primary.Names.
        if ((stepNames[2].length() == 0) && (pagelisttext.length() > 0) && (pagelisttext.charAt(0) == '.')) {
            pagelisttext = "primary" + pagelisttext;
        }

        String myPageList = "";
        boolean addToPageList = false;

        CodeGenerator generatedCodeForPageListRef = null;
        if (!pagelisttext.equals("")) {
            generatedCodeForPageListRef = aFUA.getJavaForExpression(pagelisttext, pageListRef, true);
            myPageList = generatedCodeForPageListRef.getTertiary();
        }

        addToPageList = ((myPageList.length() > 0) && (!myPageList.equals("\"\"")));

        // Only mode 'l' is accepted, the string list mode named in the message. Any other mode
        // adds a message and returns after the page creation code but before the transform and
        // setStepPage code.
        if ((addToPageList) && (generatedCodeForPageListRef.getMode() != 'l')) {
            pageListRef.addMessage("InvalidParameter\tSpecified property is not defined as a string list\tPageList field\tPage-New");
            aFUA.addCode("// Property specified in PageList fieldis not of mode String List\n");
            return;
        }

        ClipboardProperty modelRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Model");
        String modelText = modelRef.getStringValue();

        if ((modelText.length() > 0) && (!modelText.equals("\"\""))) {
            CodeGenerator genCodeRight = aFUA.getStringForExpression(modelText, modelRef, false, true);
            modelText = genCodeRight.getTertiary();

            // Validate Data Transform instance, if possible
            if (modelText.startsWith("\"")) {
                // Unlike the class-change step, a failed lookup here leaves the Model parameter's
                // messages in place, though the applyModel call is still emitted.
                if (!aFUA.checkModelInstance(aContext.mCurrentStepContext.mStepPageClass, aContext.mPrimaryPageClass, StringUtils.unquote(modelText), modelRef)) {
                    aFUA.addCode("/* Could not find valid Data Transform instance: ").append(modelText).append("; deferring to runtime */\n");
                }
            }

            aFUA.addCode("tools.applyModel(myStepPage, null, ").append(modelText).append(");\n");
        }

        // The page name is added only when the step has a page name, the step page class is not
        // primary (in any case), and a list was given. The other cases emit only an explanatory
        // comment.
        if (stepNames[2].length() > 0) {
            if (!aContext.mCurrentStepContext.mStepPageClass.equalsIgnoreCase("primary")) {
                if (addToPageList) {
                    aFUA.addCode("// add this page name to PageList\n");
                    aFUA.addCode(myPageList).append(".add(").append(pagename).append(");\n");
                } else {
                    aFUA.addCode("// primary page will not be added to PageList\n");
                }
            }
        } else if (addToPageList) {
            aFUA.addCode("// blank page names will not be added to PageList\n");
        }

        // The step page is registered after the data transform and PageList code has been emitted.
        aFUA.addCode("\t pega.setStepPage(").append(stepPageName).append(", myStepPage);\n");

        /*
         * Add the required page information for validation from the
         * assembler.
         */
        aFUA.addKnownPageDescriptor(pagename, pageClass);
    }
}
