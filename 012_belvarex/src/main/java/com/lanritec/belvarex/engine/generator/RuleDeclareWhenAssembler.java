/*
 * Generates the Java source for a declarative rule's When-condition method by appending code text
 * through addCode as the assembler calls its hooks. finishCtor creates a context page, and
 * methodHeader captures the rule page, its class and its handle. methodBody emits a try block that
 * evaluates the When condition and records the result, and methodFinish closes the method and adds
 * init and destroy code. The hooks pass state through fields, so finishCtor must run before
 * methodHeader, and methodHeader before methodBody.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.util.StringMap;

public class RuleDeclareWhenAssembler extends FUAInstance implements JavaGenerator {

    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

    public static final String VERSION = ModuleVersion.register(
            "$Id: RuleDeclareWhenAssembler.java,v 1.19 2006/04/26 21:10:20 builder Exp $");

    private FirstUseAssembler mFua;

    private String mInsHandle;

    private String mPPageClass = null;

    private String mLocalClassName = null;

    /**
     * Scratch page holding the rule's page-context values for RuleDeclareUtil. It is created in
     * finishCtor, filled in methodBody and passed to standardMethodEnd in methodFinish.
     */
    ClipboardPage mContextPage = null;

    /**
     * Rule definition page captured in methodHeader. methodBody reads it without a null check, so
     * it must not run first.
     */
    ClipboardPage currentStepPage = null;

    public RuleDeclareWhenAssembler(FirstUseAssembler aFUA) {
        super((FUAInstance) aFUA);
        mFua = aFUA;
        this.setDeclarativeRule(true);
    }

    @Override
    public void finishCtor(Executable aCaller) {
        // Acquired before the superclass finish so the page already exists when methodBody writes
        // into it.
        mContextPage = ClipboardPageFactory.acquire();
        super.finishCtor(aCaller);
    }

    @Override
    public String getParametersName() {
        return null;
    }

    @Override
    public String getLocalParametersName() {
        return null;
    }

    public String getInterfaceName() {
        return "Activity, FUASupport";
    }

    public String getPagesAndClassesName() {
        return ".pyPagesAndClasses";
    }

    public String getConstructorBody() {
        return null;
    }

    public void methodCall(String aMethodName, ExpressionMap aKeys) {
        // Always throws, so methodAccess, which delegates here, never returns normally.
        throw new UnsupportedOperationException("RuleDeclareExpressionIndex-methodCall");
    }

    public void methodHeader() {

        StringMap lKeys = getKeys();
        if (oLog.isDebugEnabled()) {
            oLog.debug("Keys:" + lKeys);
        }

        currentStepPage = this.getDefinition();

        mPPageClass = currentStepPage.getString("pyClassName");

        try {
            mInsHandle = getDatabase().getHandle(currentStepPage);
        } catch (DatabaseException aBadClassException) {
            // A failed handle lookup does not stop generation. The message text goes into the
            // emitted code and mInsHandle keeps its previous value.
            addCode("Invalid handle. Could not generate perform method.");
        }

        RuleDeclareUtil.standardMethodStart(this);
    }

    public byte methodAccess(ExpressionMap aKeys) {

        methodCall(null, aKeys);

        return 0;
    }

    public void methodAbsent(String aMsgDescr) {

        addCode("throw new com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError(");
        (newStringExpression(aMsgDescr, true)).
                addExpression(true, false);
        addCode(");\n");
    }

    public void methodBody(int aCircumstanceCount) {

        RuleDeclareUtil.checkAndCopyPagesAndClasses(this.getDefinition(), "pyPagesAndIndexes");

        addCode("try {\n");
        addCode("\n");
        addCode("// Pega-RULES Declarative Processing Rule Instance\n");
        addCode("\n");

        String classPath = currentStepPage.getString("pyPageContext");
        String pageContextClass = currentStepPage.getString("pyPageContextClass");
        String className = currentStepPage.getClassName();

        // This stores the page context class read from the rule, before the
        // determinePageContextClass call.
        mContextPage.putString("pyPageContext", classPath);
        mContextPage.putString("pyPageContextClass", pageContextClass);
        mContextPage.putString("pyPageClass", className);

        String propertyName = "";
        String conditionVar = "";

        // A null result means no page context class could be resolved. The method then emits only
        // an empty try/finally and returns without pushing a step page.
        mLocalClassName = RuleDeclareUtil.determinePageContextClass(this, currentStepPage, mContextPage);

        if (mLocalClassName == null) {

            addCode("} // End of try block\n");
            addCode("finally {}\n");
            return;
        }

        pushStepPage("", mLocalClassName, true, false);

        addCode("boolean varTrue;\n");
        addCode("boolean varFalse;\n");
        addCode("String useClass = null;\n");
        addCode("boolean varWhenName;\n");

        String whenPropertyName = "";

        // The rule's own class picks the property that holds its When text; for example,
        // Rule-Declare-OnChange reads pyOnChangeWhen. Any other class aborts generation with
        // InvalidParameterException.
        if (className.equals("Rule-Declare-Index")) {
            whenPropertyName = "pyIndexWhen";
        } else if (className.equals("Rule-Declare-OnChange")) {
            whenPropertyName = "pyOnChangeWhen";
        } else if (className.equals("Rule-Declare-Trigger")) {
            whenPropertyName = "pyTriggerWhen";
        } else {
            throw new InvalidParameterException("mClassName = " + className, "RuleDeclareWhenAssembler", "methodBody",
                    "invalid class name");
        }

        ClipboardProperty whenProperty = currentStepPage.getProperty(whenPropertyName);

        // Blank or whitespace-only When text emits no assignment to evaluationResult and no
        // condition trace.
        if (whenProperty.toString().trim().length() > 0) {
            conditionVar = RuleDeclareUtil.evaluateWhenCondition(currentStepPage, mContextPage, whenProperty, this);

            // generate java conditional code
            addCode("\nevaluationResult = ").append(conditionVar).append(";\n");

            //generate trace tool
            addCode(RuleDeclareUtil.logTraceEvent(this, RuleDeclareUtil.eventType(className),
                    "When " + whenProperty.toString().trim(), "evaluationResult", this.getDefinition()
                    .getString(".pyRuleSet")));
        } else {
            oLog.debug("Skipping compilation of disabled When field for:  " + currentStepPage.getClassName());
        }

        addCode("} // End of try block\n");
        addCode("catch (ActivityTerminateException ate) {\n").append("\tthrow ate;\n");
        addCode("} catch (RuntimeException re) {\n").append("\tthrow re;\n");
        // The generated finally stores evaluationResult into
        // pyDeclarativeContext.pyEvaluationResult and logs a trace event, whether or not the When
        // condition was compiled.
        addCode("} finally {\n");
        addCode("tools.getProperty(\"").append("pyDeclarativeContext.pyEvaluationResult\").setValue(evaluationResult);\n");
        addCode("pega.logTraceEvent(\"Declare Trigger").append("\",\"When ").append(propertyName).append(
                "\",String.valueOf(evaluationResult)")
                .append(",\"").append(currentStepPage.getString(".pyRuleSet")).append("\",\"").append(mPPageClass).append(
                "\", ")
                .append("null, false, null, null, null);\n");
        addCode("}\n");

        // Always true here, because a null class returned early above. This emits code that
        // locates the pages listed in pyPagesAndClasses.
        if (mLocalClassName != null) {
            generateLocatePageCode(this.getDefinition().getProperty("pyPagesAndClasses"), false);
        }
    }

    public void methodFinish() {
        // The context page filled in methodBody is handed to the shared method end before the init
        // and destroy code are appended.
        RuleDeclareUtil.standardMethodEnd(this, mContextPage);
        generateInit();
        generateDestroy();
    }

    public String getDefinedPrimaryPageClass() {
        ClipboardPage stepPage = getDefinition();
        // Reads the class of the rule definition itself, not the page context class resolved in
        // methodBody.
        String thisClassName = stepPage.getString(".pyClassName");
        return thisClassName;
    }

    private static final LogHelper oLog = new LogHelper(RuleDeclareWhenAssembler.class);
}
