/*
 * Generates code for a step that records a history entry for the step page's top-level page. While
 * editing, required parameters and any message key are validated. ForOperatorID, HistoryMemo,
 * Category, MessageKey and RuleAction are each converted into Java expressions for splicing into
 * the emitted text. In the emitted code, a page whose class descends from Work- goes through a
 * utility AddHistory call. Any other page gets a History- page built from a primary class and
 * saved deferred. When that history class is undefined, the step status is set to fail and no page
 * is created.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodHistoryAdd implements ExecuteStepMethod
{

    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
    public static final String VERSION =
            ModuleVersion.register("$Id: MethodHistoryAdd.java,v 1.29 2007/04/05 19:19:31 devuser Exp $");

    public MethodHistoryAdd()
    {
    }

    /**
     * Each parameter's raw text is kept for generation-time tests such as length checks, while its
     * converted expression is what appears in the emitted code.
     */
    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {

        FirstUseAssembler aFUA = aContext.mFUA;

        if(aContext.mFUA.isEditing())
        {
            // check parameters
            if (! ActivityUtilityMethods.validateRequiredMethodParameters
                    (aContext, aContext.mCurrentStepContext.mStepMethodName))
                return;

        }

        // The emitted null check fails fast with the step's page object name. An embedded page is
        // replaced by its top-level page, so the history refers to the top-level record.
        aFUA.addCode ("if (myStepPage == null) {\n");
        aFUA.addCode (new StringBuffer().append("throw new InvalidReferenceException(").
                append(StringUtils.quote(aContext.mCurrentStepContext.mStepDefinition.getString("pyStepsObjectName"))).
                append(", \"this step page does not exist and cannot be used.\");\n").toString());
        aFUA.addCode ("} else if (myStepPage.isEmbedded())\n");
        aFUA.addCode ("myStepPage = myStepPage.getTopLevelPage();");

        ClipboardProperty forOperatorIDRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty
                ("ForOperatorID");
        String forOperatorID = forOperatorIDRef.getStringValue();
        GeneratedCode forOperatorIDlValue =FUAJavaGenerateHelper.getStringForExpression(forOperatorID,forOperatorIDRef, aFUA,true);
        forOperatorID = forOperatorIDlValue.getTertiary();

        ClipboardProperty historyMemoRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty
                ("HistoryMemo");
        String historyMemo = historyMemoRef.getStringValue();
        GeneratedCode historyMemoValue =FUAJavaGenerateHelper.getStringForExpression(historyMemo,historyMemoRef, aFUA,true);
        String historyExpr = historyMemoValue.getTertiary();

        ClipboardProperty categoryRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty
                ("Category");
        String categoryKey = categoryRef.getStringValue();
        GeneratedCode categoryKeyValue =FUAJavaGenerateHelper.getStringForExpression(categoryKey,categoryRef, aFUA,true);
        String categoryExpr = categoryKeyValue.getTertiary();

        ClipboardProperty messageKeyRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty
                ("MessageKey");
        String messageKey = messageKeyRef.getStringValue();
        GeneratedCode messageKeyValue =FUAJavaGenerateHelper.getStringForExpression(messageKey,messageKeyRef, aFUA,true);
        String messageExpr = messageKeyValue.getTertiary();

        // Validate the message key value, if present
        if (aContext.mFUA.isEditing() && messageKey.length() > 0) {
            // At edit time, a message key is checked as a field value within the category when a
            // category is given, and otherwise as a message rule.
            if (categoryKey.length() > 0)  // is a field value category
                ActivityUtilityMethods.validateFieldValue(aContext, categoryKey, messageKey, messageKeyRef, null);
            else
                ActivityUtilityMethods.validateRuleMessage(aContext, messageKey, messageKeyRef, null);
        }

        // Both a category and a message are needed for the bracketed form; a category with no
        // message falls to the message expression alone. For example, class Work-Cover, a category
        // evaluating to pyStatus and a message evaluating to Open give a tab followed by
        // [Work-Cover.pyStatus]Open.
        if (categoryKey.length() > 0 && messageKey.length() > 0)  {
            // category and message key given, build the key expression
            aFUA.addCode(new StringBuffer().
              append("String strMessageKey = \"\\t[\" + myStepPage.getClassName() + \".\" + ").
              append(categoryExpr).append(" + \"]\" + ").append(messageExpr).append(";\n").toString());
        } else {
             // otherwise use the message key expression alone
             aFUA.addCode(new StringBuffer().append("String strMessageKey = ").append(messageExpr).append(";\n").toString());
        }

        // For Work- descendants, the emitted call passes the operator expression, strMemo and
        // strMessageKey, and fills the other arguments with empty strings and null.
        aFUA.addCode ("if (tools.getThread().getDictionary().getClassInfo(\"Work-\").isAncestorOf(myStepPage.getClassName())) {\n");
        aFUA.addCode(new StringBuffer().append("String strMemo = ").append(historyExpr).append(";\n").toString());

        aFUA.addCode(new StringBuffer().append("pega_procom_pegaprocomutilities.AddHistory(tools, myStepPage, ").
                append(forOperatorID).append(", \"\", \"\", \"\", \"\", strMemo, strMessageKey, null);\n").toString());
        aFUA.addCode ("}");
        aFUA.addCode ("else {\n");

        // The primary class is Rule for Rule- descendants. Otherwise it is the class's
        // pyClassGroup, falling back to the class name when the class info is missing, undefined
        // or has an empty group. A Data-X page with no class group thus targets History-Data-X.
        aFUA.addCode (new StringBuffer().append("String primaryClass = \"\";\n").toString());
        aFUA.addCode (new StringBuffer().append("boolean isARule = tools.getThread().getDictionary().getClassInfo(\"Rule-\").isAncestorOf(myStepPage.getClassName());\n").toString());
        aFUA.addCode (new StringBuffer().append("if (isARule) {\n").toString());
        aFUA.addCode (new StringBuffer().append("primaryClass = \"Rule\";\n").toString());
        aFUA.addCode (new StringBuffer().append("} else {\n").toString());
        aFUA.addCode (new StringBuffer().append("ClassInfo ci = tools.getDictionary().getClassInfo(myStepPage.getClassName());\n").toString());
        aFUA.addCode (new StringBuffer().append("if (ci == null || ci.isUndefined())\n").toString());
        aFUA.addCode (new StringBuffer().append("primaryClass = myStepPage.getClassName();\n").toString());
        aFUA.addCode (new StringBuffer().append("else\n").toString());
        aFUA.addCode (new StringBuffer().append("primaryClass = ci.fromDefinition(\"pyClassGroup\");\n").toString());
        aFUA.addCode (new StringBuffer().append("if (primaryClass.length() == 0) primaryClass = myStepPage.getClassName();\n").toString());
        aFUA.addCode (new StringBuffer().append("}\n").toString());
        aFUA.addCode (new StringBuffer().append("\n").toString());

        // Check if the history class exists
        aFUA.addCode (new StringBuffer().append("// Check if the history class exists\n").toString());
        aFUA.addCode (new StringBuffer().append(
            "ClassInfo ciHist = tools.getDictionary().getClassInfo(\"History-\" + primaryClass);\n").toString());
        // When the history class is missing, the emitted code sets a FAIL status with
        // Database-Instance-NotFound and the class name. No history page is created or saved on
        // that path.
        aFUA.addCode (new StringBuffer().append("if (ciHist == null || ciHist.isUndefined()) {\n").toString());
        aFUA.addCode (new StringBuffer().append("// Set a FAIL status and abort\n").toString());
        aFUA.addCode (
            "tools.getStepStatus().set(ProcessingStatus.SEVERITY_FAIL, \"Database-Instance-NotFound\", ").
            append("\"pyClassName = History-\" + primaryClass);\n");
        aFUA.addCode (new StringBuffer().append("} else {\n").toString());

        // The new page gets a unique creation timestamp. If getHandle fails, the error is logged,
        // pxHistoryForReference is left unset, and the page is still filled and saved.
        aFUA.addCode (new StringBuffer().append("ClipboardPage historyPage = tools.getThread().createPage(\"History-\" + primaryClass, \"\");\n").toString());
        aFUA.addCode (new StringBuffer().append("historyPage.putString(\"pxTimeCreated\", com.belvarex.generated.pega_rules_datetime.getCurrentTimeStampUnique());\n").toString());
        aFUA.addCode (new StringBuffer().append("try {\n").toString());
        aFUA.addCode (new StringBuffer().append("historyPage.putString(\"pxHistoryForReference\", tools.getDatabase().getHandle(myStepPage));\n").toString());
        aFUA.addCode (new StringBuffer().append("} catch (PRException prre) {\n oLog.error(\"History-Add: Error calling Database.getHandle()\", prre);\n }\n").toString());
        aFUA.addCode (new StringBuffer().append("historyPage.putString(\"pxAddedByID\", tools.getProperty(\"pxRequestor.pyUserIdentifier\").getStringValue());\n").toString());
        // The memo expression is evaluated again here rather than reusing strMemo, which is
        // declared only inside the Work- branch.
        aFUA.addCode (new StringBuffer().append("historyPage.putString(\"pyPerformer\", ").append(forOperatorID).append(");\n").toString());
        aFUA.addCode (new StringBuffer().append(
            "historyPage.putString(\"pxAddedBySystem\", tools.getProperty(\"pxProcess.pxSystemName\").getStringValue());\n").toString());
        aFUA.addCode (new StringBuffer().append("historyPage.putString(\"pyMemo\", ").append(historyExpr).append(");\n").toString());
        aFUA.addCode (new StringBuffer().append("historyPage.putString(\"pyMessageKey\", strMessageKey);\n").toString());

        // The RuleAction parameter is converted at generation time whatever the page class. Its
        // emitted declaration and uses sit inside this run-time Rule branch.
        aFUA.addCode (new StringBuffer().append("if (primaryClass.equals(\"Rule\")) {\n").toString());
        aFUA.addCode (new StringBuffer().append("//Here add the Rule- related properties\n").toString());
        ClipboardProperty ruleActionRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty
                ("RuleAction");
        String ruleAction = ruleActionRef.getStringValue();
        GeneratedCode ruleActionValue =FUAJavaGenerateHelper.getStringForExpression(ruleAction,ruleActionRef, aFUA,true);
        ruleAction = ruleActionValue.getTertiary();
        aFUA.addCode (new StringBuffer().append("String ruleAction = ").append(ruleAction).append(";\n").toString());
        aFUA.addCode (new StringBuffer().append("historyPage.putString(\"pxTargetRuleSet\", myStepPage.getString(\"pyRuleSet\"));\n").toString());
        aFUA.addCode (new StringBuffer().append("historyPage.putString(\"pxTargetRuleSetVersion\", myStepPage.getString(\"pyRuleSetVersion\"));\n").toString());
        aFUA.addCode (new StringBuffer().append("historyPage.putString(\"pxTargetClassName\", myStepPage.getClassName());\n").toString());
        aFUA.addCode (new StringBuffer().append("historyPage.putString(\"pxRuleAction\", ruleAction);\n").toString());
        // Delete and Version Restore copy the whole step page into pxRuleData. Rename blanks the
        // other-rule reference fields, and any other action sets only the target fields above.
        aFUA.addCode (new StringBuffer().append("if (ruleAction.equalsIgnoreCase(\"Delete\") || ruleAction.equalsIgnoreCase(\"Version Restore\"))\n").toString());
        aFUA.addCode (new StringBuffer().append("{\n").toString());
        aFUA.addCode (new StringBuffer().append("historyPage.getPage(\"pxRuleData\").replace(myStepPage);\n").toString());
        aFUA.addCode (new StringBuffer().append("}\n").toString());
        aFUA.addCode (new StringBuffer().append("else if (ruleAction.equalsIgnoreCase(\"Rename\"))\n").toString());
        aFUA.addCode (new StringBuffer().append("{\n").toString());
        aFUA.addCode (new StringBuffer().append("historyPage.putString(\"pxOtherRuleReference\", \"\");\n").toString());
        aFUA.addCode (new StringBuffer().append("historyPage.putString(\"pxOtherRuleSet\", \"\");\n").toString());
        aFUA.addCode (new StringBuffer().append("historyPage.putString(\"pxOtherRuleSetVersion\", \"\");\n").toString());
        aFUA.addCode (new StringBuffer().append("}\n").toString());
        aFUA.addCode (new StringBuffer().append("}\n").toString());

        // A failed deferred save is logged, and the step continues without an error status.
        aFUA.addCode (new StringBuffer().append("try {\n").toString());
        aFUA.addCode (new StringBuffer().append("tools.getDatabase().saveDeferred(historyPage, true, true);\n").toString());
        aFUA.addCode (new StringBuffer().append("} catch (PRException pre) {\n oLog.error(\"History-Add: database save failed.\", pre);\n }\n").toString());
        // The first brace closes the branch where the history class exists; the second closes the
        // non-Work- else branch opened earlier.
        aFUA.addCode (new StringBuffer().append("}\n").toString());
        aFUA.addCode (new StringBuffer().append("}\n").toString());
    }



}
