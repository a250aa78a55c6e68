/*
 * Generates the Java source for one activity step's precondition or transition table and appends
 * it through the context's FirstUseAssembler. generateConditions walks the step's condition pages
 * and turns each when name into a boolean variable. The value comes from a literal, a translated
 * Java expression, or a named when rule through generateWhenBlockCode. It then emits if/else code
 * for the chosen "when true" and "when false" actions. A named when rule is inlined only at
 * runtime, and only when rule resolution finds every candidate on one class; otherwise
 * generateOutOfLineWhenCall emits a runtime tools.evaluateWhen call. The emitted text uses names
 * it never declares itself, such as nextBlock, myStepPage, pz_CheckMessage, pz_CurrentRuleKey,
 * tools and pega.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.RuleResolutionCandidates;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

/**
 * The methods involved with generating pre-condition/transition code for the JavaGeneratorActivityStep.
 */
public class ActivityStepPreTranGen
{
    public static final String COPYRIGHT = "Copyright (c) 2005  Example Software Ltd.";
    public static final String VERSION = ModuleVersion.register("$Id: ActivityStepPreTranGen.java,v 1.8 2006/07/17 17:31:49 jdoe Exp $");

    /**
     * Logger assigned once, in the static initializer at the end of the class.
     */
    private static final LogHelper oLog;

    /**
     * Property names read from each precondition page, by position: 0 is the when name, 1 the true
     * action, 2 its parameter, 3 the false action and 4 its parameter. gTransitionFields keeps the
     * same order, so the loop indexes either array the same way.
     */
    private static final String[] gPreconditionFields = {
        "pyStepsPreCondParamsWhen",
        "pyStepsPreCondParamsWhenTrue",
        "pyStepsPreCondParamsWhenTruePrms",
        "pyStepsPreCondParamsWhenFalse",
        "pyStepsPreCondParamsWhenFalsePrms"
    };

    private static final String[] gTransitionFields = {
        "pyStepsTransParamsWhen",
        "pyStepsTransParamsWhenTrue",
        "pyStepsTransParamsWhenTruePrms",
        "pyStepsTransParamsWhenFalse",
        "pyStepsTransParamsWhenFalsePrms"
    };

    /**
     * Action codes compared with the trimmed true and false action strings of a condition. Any
     * other value emits no flow-control code for that outcome.
     */
    private static final String sActionBranch = "1";
    private static final String sActionContinueWhens = "2";
    private static final String sActionSkipStep = "3";
    private static final String sActionExitIteration = "4";
    private static final String sActionSkipWhens = "5";
    private static final String sActionExitActivity = "6";

    /**
     * Generate code for the entire flow and condition table for the Step attribute of this Activity.
     *
     * @param aContext The generation context
     * @param aIsPrecondition If true, generate code for preconditions; otherwise, generate code for transitions.
     * @return true if all paths through the When evaluations result in a branch, step skip
     *      or continue iteration. It returns false if any path doesn't result in such
     *      a change in flow of control, i.e., it can "fall through" to subsequent step processing.
     */
    public static boolean generateConditions(ActivityAssemblerContext aContext, boolean aIsPrecondition)
    {
        FirstUseAssembler theFUA = aContext.mFUA;
        ActivityAssemblerStepContext stepCtx = aContext.mCurrentStepContext;

        boolean isEnabled;
        if ( aIsPrecondition )
        {
            isEnabled = stepCtx.mHasPrecondition && stepCtx.mNumPreconditions > 0;
        }
        else
        {
            isEnabled = stepCtx.mHasTransition && stepCtx.mNumTransitions > 0;
        }
        // With nothing to generate, no code is emitted and false is returned, so the caller treats
        // the step as able to fall through.
        if (!isEnabled)
        {
            return false;
        }

        String[] fieldNames;
        ClipboardProperty conditionList;
        int numConditions;
        boolean maySkip;
        String  nameCond;
        String  stackVar;

        // Each choice made here is used through the rest of the method: which fields to read, the
        // condition count that limits the skip flag, and the stack-frame variable name shared by
        // the push and the final check.
        if ( aIsPrecondition )
        {
            fieldNames = gPreconditionFields;
            conditionList = stepCtx.mPreconditionDefinition;
            numConditions = stepCtx.mNumPreconditions;
            maySkip = stepCtx.mPreconditionMaySkip;
            nameCond = "Preconditions";
            stackVar = "pz_preStackFrame";
        }
        else
        {
            fieldNames = gTransitionFields;
            conditionList = stepCtx.mTransitionDefinition;
            numConditions = stepCtx.mNumTransitions;
            maySkip = stepCtx.mTransitionMaySkip;
            nameCond = "Transitions";
            stackVar = "pz_tranStackFrame";
        }

        // Both hold 1-based numbers of non-blank conditions and stay -1 until seen. They are
        // compared after the loop to decide whether the step page may be unchecked.
        int firstStepPageRef = -1;
        int firstSkip = -1;

        // Set back to true for each condition, so the returned value describes the last condition
        // processed.
        boolean allConditionsReturn = true;
        // The try opened here is closed by the finally block emitted after the loop. That block
        // passes this stack frame to the indeterminate-condition check.
        theFUA.addCode("PRStackFrame ").append(stackVar).append(" = pega.pushStackFrame(\"")
                .append(nameCond).append("\", null, false, true);\n")
              .append("try {")
              .append("\t// ").append(nameCond).append("\n");
        if (maySkip)
        {
            // Emitted once before the first condition. A "skip whens" action can clear it so that
            // later conditions are bypassed at runtime.
            theFUA.addCode("boolean doWhenProcessing = true;\n");
        }
        int thisConditionNum = 0;
        for (Iterator conditionPageList = conditionList.iterator(); conditionPageList.hasNext();)
        {
            ClipboardPage thisCondPage = ((ClipboardProperty) conditionPageList.next()).getPageValue();
            ClipboardProperty whenCondRef = thisCondPage.getProperty(fieldNames[0]);
            String whenName = whenCondRef.getStringValue().trim();

            // A blank when name does not advance thisConditionNum, so condition numbers count only
            // the entries that generate code.
            if (whenName.length() <= 0)
            {
                // Skip blank entries.
                continue;
            }

            thisConditionNum++;
            allConditionsReturn = true;
            // The first condition always runs, because nothing can have cleared doWhenProcessing
            // yet. Every later one is wrapped, and the wrapper is closed after its flow code.
            if (maySkip && thisConditionNum > 1)
            {
                theFUA.addCode("if (doWhenProcessing) {\n");
            }

            String whenTrue = thisCondPage.getString(fieldNames[1]).trim();
            ClipboardProperty whenTruePrmProp = thisCondPage.getProperty(fieldNames[2]);
            String whenTruePrm = whenTruePrmProp.getStringValue().trim();
            String whenFalse = thisCondPage.getString(fieldNames[3]).trim();
            ClipboardProperty whenFalsePrmProp = thisCondPage.getProperty(fieldNames[4]);
            String whenFalsePrm = whenFalsePrmProp.getStringValue().trim();

            // A name containing '=', '.' or '@' is treated as an expression rather than a rule
            // name. The literal true/false tests come first, so "TRUE" becomes a constant and is
            // never translated.
            boolean haveJavaExpr = (whenName.indexOf('=') >= 0) || (whenName.indexOf(".") >= 0) || (whenName.indexOf("@") >= 0);

            String varName = null;
            if (whenName.equalsIgnoreCase("true"))
            {
                varName = theFUA.getUniqueID("pz_");
                theFUA.addCode("boolean ").append(varName).append(" = true;\n");
            }
            else if (whenName.equalsIgnoreCase("false"))
            {
                varName = theFUA.getUniqueID("pz_");
                theFUA.addCode("boolean ").append(varName).append(" = false;\n");
            }
            else if (haveJavaExpr)
            {
                // Translates the expression as a boolean. The primary part is the statement text
                // to emit, and the tertiary part names the variable holding its result, which the
                // if tests below use.
                GeneratedCode stepPageCheck = FUAJavaGenerateHelper.translateExpression(whenName,
                                                                     whenCondRef,
                                                                     GeneratedCode.getBooleanTypeWithVariableInstance(),
                                                                     theFUA,
                                                                     false);
                String primaryCode = stepPageCheck.getPrimary();
                varName = stepPageCheck.getTertiary();
                // Records the first condition whose generated code reads myStepPage, scanning only
                // expression conditions.
                if (primaryCode != null && primaryCode.indexOf("myStepPage.") != -1)
                {
                    if (firstStepPageRef < 0)
                    {
                        firstStepPageRef = thisConditionNum;
                    }
                }

                // Opens a try around the expression and the flow code that follows. The matching
                // catch, which wraps any RuntimeException in IndeterminateConditionalException, is
                // emitted after the if/else blocks.
                theFUA.addCode("pega.activityStepWhenExpressionProlog(pz_CurrentRuleKey, \"")
                        .append(FUAJavaGenerateHelper.formatAsJavaAndHTMLString(whenName)).append("\");\n")
                      .append("try {\n")
                      .append(primaryCode)
                      .append("pega.activityStepWhenExpressionEpilog(pz_CurrentRuleKey, \"")
                        .append(FUAJavaGenerateHelper.formatAsJavaAndHTMLString(whenName)).append("\",")
                        .append(varName).append(");\n");
            }
            else
            {
                // Evaluate a named when rule, inlined where that is safe
                varName = theFUA.getUniqueID("pz_");
                String paramName = theFUA.getUniqueID("pz_");
                // A rule that cannot be found only adds a comment; the evaluation code is still
                // generated and the rule is resolved when the code runs.
                if (!theFUA.checkWhenInstance(stepCtx.mStepPageClass,
                                              aContext.mPrimaryPageClass,
                                              whenName, whenCondRef))
                {
                    theFUA.addCode("// Could not find valid Rule-Obj-When instance: ")
                          .append(whenName).append("; deferring to runtime\n");
                }
                generateWhenBlockCode(aContext, whenName, paramName, varName);
            }

            // Each buffer collects the code for one outcome and stays empty when that outcome does
            // not change the flow. The two are turned into strings before choosing the if shape.
            StringBuffer bufTrue = StringBufferFactory.acquire(2048);
            StringBuffer bufFalse = StringBufferFactory.acquire(2048);

            if (whenTrue.equals(sActionBranch))
            {
                // Registers the target step label with the context, then sets nextBlock to the
                // quoted label and returns false from the generated code.
                aContext.addStepLabelReference(whenTruePrmProp);
                bufTrue.append("// branch to block ").append(whenTruePrm).append("\n")
                       .append("nextBlock = ").append(StringUtils.quote(whenTruePrm)).append(";\n");
                if (aIsPrecondition)
                {
                    bufTrue.append("pega.activityStepSkipped(\"Jump To Step\");\n");
                }
                bufTrue.append("return false;\n");
            }
            else if (whenTrue.equals(sActionContinueWhens))
            {
                // "Continue whens" emits nothing; this path falls through to the next condition.
                allConditionsReturn = false;
            }
            else if (whenTrue.equals(sActionSkipStep))
            {
                bufTrue.append("// skip step / stop remaining iterations\n");
                if (aIsPrecondition)
                {
                    bufTrue.append("pega.activityStepSkipped(\"Skip Step / exit remaining iterations\");\n");
                }
                bufTrue.append("return false;\n");
            }
            else if (whenTrue.equals(sActionExitIteration))
            {
                bufTrue.append("// skip / exit this iteration\n");
                if (aIsPrecondition)
                {
                    bufTrue.append("pega.activityStepSkipped(\"Exit Iteration\");\n");
                }
                // Exiting this iteration is the only action whose generated code returns true;
                // every other leaving action returns false.
                bufTrue.append("return true;\n");
            }
            else if (whenTrue.equals(sActionSkipWhens))
            {
                allConditionsReturn = false;
                if (maySkip)
                {
                    // Keeps the number of the earliest condition that uses "skip whens".
                    firstSkip = (firstSkip < 0 )?thisConditionNum:firstSkip;
                    // Clearing the flag is emitted only when a later condition exists to be
                    // skipped. With numConditions 3, a skip at condition 3 emits nothing.
                    if ( thisConditionNum < numConditions )
                    {
                        bufTrue.append("doWhenProcessing = false;\n");
                    }
                }
            }
            else if (whenTrue.equals(sActionExitActivity))
            {
                // Exit activity always ends in a return, so it leaves allConditionsReturn true.
                handleExitActivity(bufTrue, aIsPrecondition, whenTruePrm, aContext.mActivityName);
            }
            else
            {
                allConditionsReturn = false;
            }

            // The false outcome uses the same action table as the true outcome, writing into
            // bufFalse.
            if (whenFalse.equals(sActionBranch))
            {
                aContext.addStepLabelReference(whenFalsePrmProp);
                bufFalse.append("// branch to block ").append(whenFalsePrm).append("\n")
                        .append("nextBlock = ").append(StringUtils.quote(whenFalsePrm)).append(";\n");
                if (aIsPrecondition)
                {
                    bufFalse.append("pega.activityStepSkipped(\"Jump To Step\");\n");
                }
                bufFalse.append("return false;\n");
            }
            else if (whenFalse.equals(sActionContinueWhens))
            {
                allConditionsReturn = false;
            }
            else if (whenFalse.equals(sActionSkipStep))
            {
                bufFalse.append("// skip step / stop remaining iterations\n");
                if (aIsPrecondition)
                {
                    bufFalse.append("pega.activityStepSkipped(\"Skip Step / exit remaining iterations\");\n");
                }
                bufFalse.append("return false;\n");
            }
            else if (whenFalse.equals(sActionExitIteration))
            {
                bufFalse.append("// skip / exit this iteration\n");
                if (aIsPrecondition)
                {
                    bufFalse.append("pega.activityStepSkipped(\"Exit Iteration\");\n");
                }
                bufFalse.append("return true;\n");
            }
            else if (whenFalse.equals(sActionSkipWhens))
            {
                allConditionsReturn = false;
                if (maySkip)
                {
                    firstSkip = (firstSkip < 0 )?thisConditionNum:firstSkip;
                    if ( thisConditionNum < numConditions )
                    {
                        bufFalse.append("doWhenProcessing = false;\n");
                    }
                }
            }
            else if (whenFalse.equals(sActionExitActivity))
            {
                handleExitActivity(bufFalse, aIsPrecondition, whenFalsePrm, aContext.mActivityName);
            }
            else
            {
                allConditionsReturn = false;
            }

            String strTrue = StringBufferFactory.exchangeForString(bufTrue);
            String strFalse = StringBufferFactory.exchangeForString(bufFalse);
            // Chooses the smallest form. For example, a branch when true with "continue whens"
            // when false gives only "if (var) { ... }", and two empty outcomes give comments only,
            // though the evaluation code is still emitted.
            if (strTrue.length() == 0 && strFalse.length() == 0)
            {
                theFUA.addCode("// preceding conditional evaluated for side-effects only\n")
                    .append("// specified \"when true\" and \"when false\" options have no effect on flow of control\n");
            }
            else if (strTrue.length() == 0)
            {
                theFUA.addCode("if (!").append(varName).append(") {\n")
                      .append(strFalse)
                      .append("}\n");
            }
            else if (strFalse.length() == 0)
            {
                theFUA.addCode("if (").append(varName).append(") {\n")
                      .append(strTrue)
                      .append("}\n");
            }
            else
            {
                theFUA.addCode("if (").append(varName).append(") {\n")
                      .append(strTrue)
                      .append("} else {\n")
                      .append(strFalse)
                      .append("}\n");
            }

            if (haveJavaExpr)
            {
                // Closes the try opened before the expression. It must come after the flow code,
                // because that code sits inside the try.
                theFUA.addCode("} catch (RuntimeException anyException) {\n")
                        .append("oLog.error(\"Exception caught while evaluating when\", anyException);\n")
                        .append("throw new IndeterminateConditionalException(\"")
                            .append(FUAJavaGenerateHelper.formatAsJavaAndHTMLString(whenName)).append(" \" + ")
                            .append("anyException.getMessage(), anyException);\n")
                        .append("}\n");
            }

            if (maySkip && thisConditionNum > 1)
            {
                theFUA.addCode("}\n");
            }

            // When every path of this condition returns, later conditions cannot be reached unless
            // a skip flag could route around it. So without maySkip the loop stops, and with
            // maySkip the result is reset to false.
            if (allConditionsReturn)
            {
                if ( maySkip )
                {
                    allConditionsReturn = false;
                }
                else
                {
                    break;
                }
            }
        }

        // Closes the try opened with the stack frame. The check runs on every exit from the
        // generated block, including returns and exceptions.
        theFUA.addCode("} finally {\n")
              .append("FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, ").append(stackVar).append(");\n")
              .append("}\n");

        // A skip before the first myStepPage reference means the step page may not have been checked
        if ( aIsPrecondition && firstSkip >= 0 && firstStepPageRef > firstSkip )
        {
            // Example: condition 1 uses "skip whens" and condition 3 is the first to read
            // myStepPage, giving firstSkip 1 and firstStepPageRef 3. Because 3 > 1, the step page
            // is marked unchecked. This happens only for preconditions.
            theFUA.setMyStepPageChecked(false);
        }
        // Stays true when every entry was blank, because the loop never ran.
        return allConditionsReturn;
    }

    /**
     * Emits code that stores the named when rule's result in aEvalVarName. When not generating
     * runtime code, or when inlining cannot be shown to be safe, it emits the out-of-line call
     * instead.
     */
    private static void generateWhenBlockCode(ActivityAssemblerContext aContext,
                                              String aWhenName,
                                              String aParamVarName,
                                              String aEvalVarName)
    {
        FirstUseAssembler theFUA = aContext.mFUA;

        if ( theFUA.isRuntime() )
        {
            // If we're working with runtime code, see if we can inline the when
            try
            {
                String stepPageClass = aContext.mCurrentStepContext.mStepPageClass;
                String primaryPageClass = aContext.mPrimaryPageClass;

                // Use the step page class if there is one, otherwise the primary page class.
                String classToCheck = null;
                // A non-empty step page class is used unless it starts with '$'. In that case
                // classToCheck stays null and the primary page class is not tried either, which
                // leads to the out-of-line call.
                if ( stepPageClass != null && stepPageClass.length()> 0 )
                {
                    if ( stepPageClass.charAt(0) != '$' )
                    {
                        classToCheck = stepPageClass;
                    }
                }
                else if ( primaryPageClass != null && primaryPageClass.length()> 0 && primaryPageClass.charAt(0) != '$' )
                {
                    classToCheck = primaryPageClass;
                }
                if ( classToCheck != null  )
                {
                    // Then, check to see if all candidates are defined on the same class
                    StringMap keys = new HashStringMap();
                    // Keys that look up every version of this when rule for the chosen class, with
                    // resolution statistics.
                    keys.putString("pxObjClass", "Rule-Obj-When");
                    keys.putString("pyClassName", classToCheck);
                    keys.putString("pyBlockName", aWhenName);

                    RuleResolutionCandidates results = ((PegaDatabase) theFUA.getDatabase()).openAllVersionsWithStats(keys);

                    RuleResolutionStatistics stats = results.getStats();
                    // Inlining is allowed only when every candidate found is defined on one class.
                    // Otherwise resolution at runtime could pick a different rule.
                    boolean isInliningSafe = stats.wereCandidatesDefinedOnSingleClass();

                    if ( isInliningSafe )
                    {
                        // All candidates are on one class, so inline the when; otherwise call it out of line.
                        String evaluateMethodName = FUAWhenHelper.inlineWhenBlock(theFUA, classToCheck, aWhenName);
                        // The inlined rule is reached through the method name returned by
                        // inlineWhenBlock, called with no arguments.
                        theFUA.addCode("boolean ").append(aEvalVarName).append(" = ")
                              .append(evaluateMethodName).append("();\n");
                    }
                    else
                    {
                        generateOutOfLineWhenCall(aContext, aParamVarName, aWhenName, aEvalVarName);
                    }
                }
                else
                {
                    generateOutOfLineWhenCall(aContext, aParamVarName, aWhenName, aEvalVarName);
                }
            }
            catch (FirstUseAssemblerException e)
            {
                // Assembler and database failures both fall back to the out-of-line call, so code
                // is still generated. Only the database failure is logged.
                generateOutOfLineWhenCall(aContext, aParamVarName, aWhenName, aEvalVarName);
            }
            catch (DatabaseException dbe)
            {
                oLog.error(new StringBuffer("Could not determine if when block ")
                        .append(aWhenName)
                        .append(" can be inlined.")
                        .toString());
                generateOutOfLineWhenCall(aContext, aParamVarName, aWhenName, aEvalVarName);
            }
        }
        else
        {
            // Not runtime, so generate the out-of-line when call
            generateOutOfLineWhenCall(aContext, aParamVarName, aWhenName, aEvalVarName);
        }
    }

    /**
     * Emits runtime code that takes the class from myStepPage when it is present and has a
     * non-empty class name, and otherwise uses the primary page class quoted at generation time.
     * It then fills a new ParameterPage with the class and rule name and calls tools.evaluateWhen.
     */
    private static void generateOutOfLineWhenCall(ActivityAssemblerContext aContext,
                                                  String aParamVarName,
                                                  String aWhenBlockName,
                                                  String aEvalVarName)
    {
        FirstUseAssembler theFUA = aContext.mFUA;

        // Use the step page's class at runtime, falling back to the primary page class
        String useClassVar = theFUA.getUniqueID("pz_");
        theFUA.addCode("String ").append(useClassVar).append(" = (myStepPage == null) ? null : myStepPage.getClassName();\n")
                    .append("if ((").append(useClassVar).append(" == null) || (")
                    .append(useClassVar).append(".length() == 0)")
                    .append(") { \n")
                    .append(useClassVar).append(" = ").append(StringUtils.quote(aContext.mPrimaryPageClass)).append(";\n")
                    .append("}\n");

        // pxObjClass is set to null on the parameter page; the class and block name are the keys
        // that vary.
        theFUA.addCode("ParameterPage ").append(aParamVarName)
                  .append(" = new ParameterPage();\n")
              .append(aParamVarName).append(".putString(\"pxObjClass\", null);\n")
              .append(aParamVarName).append(".putString(\"pyClassName\", ").append(useClassVar).append(");\n")
              .append(aParamVarName).append(".putString(\"pyBlockName\", ").append(StringUtils.quote(aWhenBlockName)).append(");\n\n")
              .append("boolean ").append(aEvalVarName).append(" = tools.evaluateWhen(").append(aParamVarName).append(");\n");
    }

    /**
     * Common code generation for precondition/transition exit activity.
     */
    private static final void handleExitActivity(StringBuffer aBuf, boolean aIsPrecondition, String aStatus, String aActivityName)
    {
        // Setting nextBlock to "***" together with return false is the emitted exit-activity
        // sequence. Only for preconditions is the step also recorded as skipped.
        aBuf.append("// Skip remaining steps in this activity\n")
            .append("nextBlock = \"***\";\n");
        String namePreTran = " - Transition";
        if (aIsPrecondition)
        {
            namePreTran = " - Precondition";
            aBuf.append("pega.activityStepSkipped(\"Exit Activity\");\n");
        }
        String theStatus;
        // The status parameter maps as 0 to good, a positive value to fail and a negative value to
        // warn. For example, "5" gives SEVERITY_FAIL and "-1" gives SEVERITY_WARN.
        int code = FUAUtil.parseInt(aStatus);
        if (code == 0)
        {
            theStatus = "ProcessingStatus.SEVERITY_GOOD";
        }
        else
        {
            if (code > 0)
            {
                theStatus = "ProcessingStatus.SEVERITY_FAIL";
            }
            else
            {
                theStatus = "ProcessingStatus.SEVERITY_WARN";
            }
        }
        // Clearing pz_CheckMessage here is followed by the emitted finally block, which passes it
        // to the indeterminate-condition check.
        aBuf.append("tools.getStepStatus().set(").append(theStatus).append(", ")
                    .append('"').append(aActivityName).append(namePreTran).append("\", ")
                .append("null);\n")
            .append("pz_CheckMessage = false;\n")
            .append("return false;\n");
    }

    static Class activityStepPreTranGenClass;
    static
    {
        // The Class object is looked up once by name and cached in activityStepPreTranGenClass
        // before the logger is built from it.
        oLog = new LogHelper(activityStepPreTranGenClass == null ?
                             (activityStepPreTranGenClass = classForName("com.lanritec.belvarex.engine.generator.ActivityStepPreTranGen")) :
                             activityStepPreTranGenClass );
    }
    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the static
     * initializer needs no exception handling.
     */
    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
