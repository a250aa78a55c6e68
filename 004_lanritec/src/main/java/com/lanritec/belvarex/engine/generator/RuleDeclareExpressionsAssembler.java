/*
 * Generates the Java method for a declarative expression rule and, while the rule is being edited,
 * checks it for duplicate targets and dependency loops. The generator methods rely on being called
 * in order. finishCtor acquires a scratch context page. methodHeader loads the definition and its
 * handle. methodBody emits code that tries each when/expression row until one condition is true
 * and otherwise runs the default expression. methodFinish closes the method, copies the change
 * lists gathered on the context page onto the definition, and reports any problems as messages
 * rather than exceptions.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.RulesetContextImpl;
import com.lanritec.belvarex.engine.infengine.ChainingRuleDesignation;
import com.lanritec.belvarex.engine.infengine.ChainingRuleProcessor;
import com.lanritec.belvarex.engine.infengine.DeclarativeCache;
import com.lanritec.belvarex.engine.infengine.DeclarativeCommon;
import com.lanritec.belvarex.engine.infengine.DependencyNetwork;
import com.lanritec.belvarex.engine.infengine.IVariableDesignation;
import com.lanritec.belvarex.engine.infengine.InfEngUtilsImpl;
import com.lanritec.belvarex.engine.infengine.InferenceEngine;
import com.lanritec.belvarex.engine.infengine.cbi.DecisionRule;
import com.lanritec.belvarex.engine.infengine.cbi.DeclarativeCacheManager;
import com.lanritec.belvarex.engine.infengine.cbi.DescribeUtils;
import com.lanritec.belvarex.engine.infengine.cbi.ExpressionRule;
import com.lanritec.belvarex.engine.infengine.cbi.ITrackableReference;
import com.lanritec.belvarex.engine.infengine.cbi.LegacyNetwork;
import com.lanritec.belvarex.engine.infengine.cbi.ReferencedRule;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.util.collections.ListOfObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Fields below carry state for the definition being generated from one generator call to the next,
 * while FUAInstance supplies addCode, the step-page stack and expression translation.
 */
public class RuleDeclareExpressionsAssembler extends FUAInstance implements JavaGenerator
{
    public static final String COPYRIGHT =
      "Copyright (c) 2003  Example Corp.";

    public static final String VERSION =
        ModuleVersion.register(
            "$Id: RuleDeclareExpressionsAssembler.java,v 1.64.2.1 2007/05/22 14:21:27 devuser Exp $");

    /**
     * Cached Class object for this generator, filled lazily by the logger initializer below
     * through loadClass; being static, it is shared by all instances.
     */
    static Class generatorClass;

    /**
     * Uses generatorClass when already set, otherwise resolves this class by name and stores it,
     * so the logger is created for this class; a failed lookup surfaces as NoClassDefFoundError
     * during class initialization.
     */
    private static final LogHelper oLog = new LogHelper(generatorClass == null ? (generatorClass = loadClass("com.lanritec.belvarex.engine.generator.RuleDeclareExpressionsAssembler")) : generatorClass);
    /**
     * Database handle of the rule being generated; it stays null when getHandle fails, which the
     * duplicate-target check treats as differing from every other rule's key, and it is embedded
     * in every DeclarativeLoop message.
     */
    private String mInsHandle;
    
    /**
     * Definition page set by methodHeader; methodBody and methodFinish read it without null
     * checks, so methodHeader must run before them.
     */
    ClipboardPage currentStepPage = null;
    /**
     * The definition's pyClassName, used by the legacy dependency-network check to find and read
     * cached declarative rules.
     */
    public String mPPageClass;
    /**
     * Class of the definition page itself (getClassName), as opposed to its pyClassName value; it
     * selects the trace event type for each row.
     */
    String mClassName = null;
    /**
     * Page context class from determinePageContextClass; null makes methodBody emit only block
     * closers and makes methodFinish skip copying the change lists.
     */
    String mLocalClassName = null;
    /**
     * Scratch page handed to the RuleDeclareUtil helpers; methodBody writes pyPageClass,
     * pyClassName and rowNum to it, and methodFinish reads pyWhenChange and pyWillChange back from
     * it.
     */
    ClipboardPage mContextPage = null;
    /**
     * Default-expression page of the definition, set only once methodBody reaches the generated
     * finally section; it stays null after an early return, so methodFinish then skips copying
     * change lists.
     */
    ClipboardPage mDefaultExprPage;
    
    /**
     * Number of rows whose when text and expression are both non-empty, counted as methodBody
     * generates code for them.
     */
    private int mConditionsFound = 0;


    /**
     * Casts the assembler to FUAInstance for the superclass, enables locate-page support and
     * starts in declarative mode, which methodBody turns off only around one translation of the
     * target.
     */
    public RuleDeclareExpressionsAssembler(FirstUseAssembler fua)
    {
        super((FUAInstance)fua);
        mIsLocatePageSupported = true;
        setDeclarativeRule(true);
    }

    /**
     * Acquires the context page before delegating to the superclass, so the page exists for every
     * later generation step.
     */
    public void finishCtor(Executable caller)
    {
        mContextPage = ClipboardPageFactory.acquire();
        super.finishCtor(caller);
    }

    public String getParametersName()
    {
        return null;
    }

    public String getLocalParametersName()
    {
        return null;
    }

    public String getInterfaceName()
    {
        return "Activity, FUASupport";
    }

    public String getPagesAndClassesName()
    {
        return ".pyPagesAndClasses";
    }

    public String getConstructorBody()
    {
        return null;
    }

    /**
     * Direct method calls are not supported by this generator; every call fails with
     * UnsupportedOperationException naming this class.
     */
    public void methodCall(String methodName, ExpressionMap keys)
    {
        throw new UnsupportedOperationException("RuleDeclareExpressionsAssembler-methodCall");
    }

    public void methodHeader()
    {
        StringMap keys = getKeys();
        if (oLog.isDebugEnabled()) {oLog.debug("Keys:"+keys);}

        // The definition becomes the current step page for the whole generation; its pyClassName
        // is kept for the legacy loop check in methodFinish.
        currentStepPage = getDefinition();
        mPPageClass = currentStepPage.getString("pyClassName");

        //Get the Ins handle of this Expression rule
        try
        {
            // On a DatabaseException mInsHandle stays null and the text below is added to the
            // generated output; generation continues either way.
            mInsHandle = getDatabase().getHandle(currentStepPage);
        }
        catch(DatabaseException badClassException)
        {
            addCode("Invalid handle. Could not generate perform method.");
        }

        // Emits the shared method prologue after the handle lookup.
        RuleDeclareUtil.standardMethodStart(this);
    }

    public byte methodAccess(ExpressionMap keys)
    {
        // Returns the same value whatever keys are passed.
        return 1;
    }

    public void methodAbsent(String msgDescr)
    {
        // Emits a throw of IndeterminateConditionalException whose single argument is msgDescr
        // turned into a string expression, followed by the closing parenthesis and semicolon.
        addCode("throw new IndeterminateConditionalException(");
        newStringExpression(msgDescr, true).addExpression(true, false);
        addCode(");\n");
    }

    public void methodBody(int circumstanceCount)
    {
        RuleDeclareUtil.checkAndCopyPagesAndClasses(getDefinition(), "pyPagesAndIndexes");
        mClassName = currentStepPage.getClassName();

        // One locate-page method per circumstance, e.g. circumstanceCount 2 gives
        // locatePage_circum2; the name is set here and the method itself is emitted by
        // generateLocatePageCode at the end of methodBody.
        String methodName = "locatePage_circum" + circumstanceCount;
        setLocatePageMethodName(methodName);
        mLocalClassName = RuleDeclareUtil.determinePageContextClass(this, currentStepPage, mContextPage);

        // Returning here happens before pushStepPage, so there is no step page to pop, and it also
        // skips generateLocatePageCode.
        if (mLocalClassName == null)
        {
            // No local class, so bail out
            addCode("} // End of try block\n");
            addCode("finally {}\n");
            return;
        }

        RuleDeclareUtil.generatePageContextCode(mLocalClassName,this);

        // Records both class names on the context page for the RuleDeclareUtil helpers called
        // later.
        mContextPage.putString("pyPageClass", currentStepPage.getClassName());
        mContextPage.putString("pyClassName", currentStepPage.getString("pyClassName"));

        addCode("\n");
        addCode("// Pega-RULES Declarative Processing Rule Instance\n");
        addCode("\n");

        // Pushes a step page for the local class; the matching popStepPage is in the finally
        // around the row loop.
        pushStepPage("", mLocalClassName, true, false);

        String targetProperty  = currentStepPage.getString("pyTargetProperty");
        // The target is translated twice: first in declarative mode so addWillChange can record it
        // on the context page, then with the declarative flag off to get plain Java for
        // assignment. The flag is restored right after, and the second result becomes the
        // declarative target passed to every evaluateExpression.
        GeneratedCode genCodeLeft = FUAJavaGenerateHelper.translateExpression(targetProperty,
                                                                              currentStepPage.getProperty("pyTargetProperty"),
                                                                              null,this, false);
        RuleDeclareUtil.addWillChange(genCodeLeft, mContextPage, this);
        setDeclarativeRule(false);
        genCodeLeft = FUAJavaGenerateHelper.getJavaForExpression(targetProperty,
                                                              currentStepPage.getProperty("pyTargetProperty"),
                                                              this, false);
        setDeclarativeRule(true);
        setDeclarativeTarget(genCodeLeft);
        String tertiaryLeft = genCodeLeft.getTertiary();
        // The tertiary form of the target's Java is what the generated code stores in
        // currentProperty and registers with the inference utilities as the current target.
        addCode("currentProperty = ").append(tertiaryLeft).append(";\n");

      addCode("tools.getInfEngUtils().setCurrentTargetProperty(currentProperty);\n");
      // Force backward chaining unless missing properties are allowed
      addCode("boolean pzOriginalBCValue = pega.isBackwardChaining();\n");
      addCode("if (!pzAllowMissingProperties) pega.setBackwardChaining(true);\n");

      // Opens the generated try that the row loop fills; it is closed after the loop and followed
      // by appendCatchBlocks.
      addCode("try {\n");
        String conditionVar = "";
        addCode("boolean varTrue;\n");
        addCode("boolean varFalse;\n");
        addCode("String useClass = null;\n");
        addCode("boolean varWhenName;\n");
        // Each element of pyConditionList holds a page with a when condition and an expression;
        // rows are processed in list order.
        ClipboardProperty expressionList = currentStepPage.getProperty(".pyConditionList");

        Iterator exprIter     = expressionList.iterator();
        int row               = 0;

        //Edit-time validation
        if (this.isEditing())
        {
            PegaAPI pega = (PegaAPI)getThread().getPublicAPI();
            if(pega!=null && !pega.getStackFrame().getLabel().equals("InferenceEngine.updateChangeProperties()"))
            {
                InfEngUtilsImpl utils = (InfEngUtilsImpl)mManager.mThread.getInfEngUtils();

                RuleDeclareUtil.checkForMatchingFormData(this, getDefinition());

                // The change-based implementation looks up the existing expression rule for the
                // class and the full target reference (page context text followed by the target);
                // otherwise the inference utilities are asked whether the target is already
                // produced.
                if(DeclarativeCommon.runChangeBasedImplementation()){
                    ExpressionRule erMatch = DescribeUtils.getExpressionRuleForTargetReference((PRThreadImpl)getThread(), currentStepPage.getString("pyClassName"),
                            currentStepPage.getString("pyPageContext")+targetProperty);

                    String sMatchingRulesInsKey = null;
                    // A match counts only if it is another rule: its key differs from this handle,
                    // or this handle is null. A non-Bound match must also have the same target
                    // property, and both kinds must share the applies-to class, ruleset and
                    // ruleset version.
                    if (erMatch != null && (this.mInsHandle == null || !this.mInsHandle.equals(erMatch.getInsKey())))
                    {
                        if(!erMatch.getContextBehavior().equals("Bound")){
                            if(erMatch.getTargetProperty().equals(targetProperty) &&
                                    erMatch.getAppliesTo().equals(currentStepPage.getString("pyClassName")) &&
                                    erMatch.getRuleSet().equals(currentStepPage.getString("pyRuleSet")) &&
                                    erMatch.getRuleSetVersion().equals(currentStepPage.getString("pyRuleSetVersion"))){
                                sMatchingRulesInsKey = erMatch.getInsKey();
                            }
                        }else{
                            if (erMatch.getAppliesTo().equals(currentStepPage.getString("pyClassName")) &&
                                    erMatch.getRuleSet().equals(currentStepPage.getString("pyRuleSet")) &&
                                    erMatch.getRuleSetVersion().equals(currentStepPage.getString("pyRuleSetVersion")))
                            {
                                sMatchingRulesInsKey = erMatch.getInsKey();
                            }
                        }
                    }

                    if (sMatchingRulesInsKey != null)
                    {
                        // The conflicting key follows a tab in the message on pyTargetProperty;
                        // generation stops after closing the generated try with an empty finally,
                        // so no row code is produced.
                        currentStepPage.getProperty("pyTargetProperty").addMessage("ATNParser-DuplicateTarget\t" + sMatchingRulesInsKey);

                        addCode("} // End of try block\n");
                        addCode("finally {}\n");
                        return;
                    }
                }else{
                    // A non-null result from isTarget is reported as the conflicting target, with
                    // the same message and early exit as the change-based branch.
                    String targetInfo = utils.isTarget(currentStepPage, currentStepPage.getString("pyClassName"), currentStepPage.getString("pyClassName"), currentStepPage.getString("pyPageContext")+targetProperty);
                    if(targetInfo !=null)
                    {
                            currentStepPage.getProperty("pyTargetProperty").addMessage("ATNParser-DuplicateTarget\t" + targetInfo);
                            addCode("} // End of try block\n");
                            addCode("finally {}\n");
                            return;
                    }
                }
            }
        }

        try
        {
        //Loop to iterate over the condition list
		while(exprIter.hasNext())
        {
            // Row numbers start at 1 and grow for every row, empty or not, so rowNum matches the
            // row's position; e.g. the third row sets rowNum to "3" even if the first row was
            // skipped.
            row++;
            ClipboardPage exprPage = ((ClipboardProperty)exprIter.next()).getPageValue();

            // Copying the target onto each row page lets the condition and expression helpers read
            // it from the row alone.
            exprPage.putString("pyTargetProperty", currentStepPage.getString("pyTargetProperty"));
            mContextPage.putString("rowNum", String.valueOf(row));

            // Don't generate code when non executable (empty rows)
            if (exprPage.getString(".pyWhen").length() > 0 && exprPage.getString(".pyExpression").length() > 0)
            {
            	// Each generated row is guarded by !evaluationResult, so the first row whose
            	// condition is true runs its expression and every later row is skipped; with rows
            	// A false, B true, C true, only B's expression runs.
            	mConditionsFound++;
            	addCode("if(!evaluationResult){\n");
            	conditionVar = RuleDeclareUtil.evaluateCondition(exprPage, mContextPage, this);
            	// The condition result is stored before the trace call, so the trace event reports
            	// evaluationResult for this row's when text.
            	addCode(new StringBuffer("\nevaluationResult = ").append(conditionVar).append(";\n").toString());
            	// If condition is false, no need to evaluate expression
            	addCode(RuleDeclareUtil.logTraceEvent(this, RuleDeclareUtil.eventType(mClassName),
            			              new StringBuffer("When ").append(exprPage.getString(".pyWhen").trim()).toString(), "evaluationResult", getDefinition().getString(".pyRuleSet")));

            	addCode("if(evaluationResult){\n");
            	//Generate code for expression for a when clause//
            	addCode(RuleDeclareUtil.evaluateExpression(exprPage, mContextPage, this, genCodeLeft));
            	// Closes the inner if on the condition and then the outer if on !evaluationResult.
            	addCode("\n}\n}\n");

            }
        }

        // Closes the try opened before the rows; appendCatchBlocks leaves its last catch open, and
        // the following finally header closes it.
        addCode("} // End of try block\n");
        appendCatchBlocks();
        addCode("} finally {\n");

        // Inside the generated finally the default expression runs only if no row set
        // evaluationResult. A ChainingException sets it to true, so the default is skipped; the
        // other caught exceptions set it to false, so the default still runs.
        addCode("try {\n");
        addCode("if(!evaluationResult){\n");
        mDefaultExprPage = currentStepPage.getPage(".pyDefaultExpression");

        // Like each row, the default page is given the target property before evaluateExpression
        // reads it.
        mDefaultExprPage.putString("pyTargetProperty", currentStepPage.getString("pyTargetProperty"));

        addCode(RuleDeclareUtil.evaluateExpression(mDefaultExprPage, mContextPage, this, genCodeLeft));
        addCode("}\n");
        addCode("}\n");
        // Second use of the same catch clauses, this time for the try around the default
        // expression.
        appendCatchBlocks();

        // The first brace closes the last catch opened by appendCatchBlocks, the second closes the
        // generated finally.
        addCode("}\n");
        addCode("}\n");

        // Runs inside the outer try, so popStepPage still follows if this throws.
        RuleDeclareUtil.addManualChanges(mContextPage, this);
        }
        finally
        {
            // Pops the step page pushed for the local class even when row generation throws.
            popStepPage();
        }
        // Emits the locate-page method named earlier in methodBody, from the definition's
        // pyPagesAndClasses.
        generateLocatePageCode(getDefinition().getProperty("pyPagesAndClasses"), false);
    }

	/**
	 * Emits catch clauses for a generated try. ChainingException sets evaluationResult true, then
	 * restores the saved backward-chaining flag and returns when missing properties are not
	 * allowed, or rethrows otherwise. Stale-reference and missing-parent exceptions set it false
	 * and back out the worst step status. ActivityTerminateException and RuntimeException set it
	 * false and rethrow. The text starts at catch and ends inside the RuntimeException handler, so
	 * the caller supplies the surrounding braces.
	 */
	public void appendCatchBlocks() {
		//Catch block for Chaining Exception
        addCode("catch (com.lanritec.belvarex.pub.infengine.ChainingException ce) { evaluationResult = true;\n")
        .append  ("if (!pzAllowMissingProperties) {\n")
        .append    ("  pega.setBackwardChaining(pzOriginalBCValue);\n")
        .append    ("  return;\n")
        .append  ("} else {\n")
        .append    ("  throw ce;\n")
        .append  ("}\n");

        //Catch block for Stale PropertyReference Exception
        addCode("} catch (StalePropertyReferenceException ex) {\n")
        .append ("evaluationResult = false;\n")
        .append ("// Discard this exception and backout the worst step status\n")
        .append ("tools.getStepStatus().backoutWorst();\n")
        .append("} catch (NoSuchParentForReferenceException ex) {\n")
        .append ("evaluationResult = false;\n")
        .append ("// Discard this exception and backout the worst step status\n")
        .append ("tools.getStepStatus().backoutWorst();\n");

        //Catch block for Activity Terminate Exception
        addCode("}catch (ActivityTerminateException ate) {\n evaluationResult = false;\n")
        .append ("\tthrow ate;\n");

        //Catch block for Generic Runtime Exceptions
        addCode("} catch (RuntimeException re) {\n evaluationResult = false;\n")
        .append ("\tthrow re;\n");
	}

    /**
     * Closes the generated method, emits init and destroy code, copies change lists onto the
     * definition and at edit time runs the loop checks; it reads mLocalClassName and
     * mDefaultExprPage, so methodBody must have run first.
     */
    public void methodFinish()
    {
        RuleDeclareUtil.standardMethodEnd(this, mContextPage);

        generateInit();
        generateDestroy();

        // Skipped after an early return in methodBody, since then the local class or the default
        // page is missing.
        if(mLocalClassName != null && mDefaultExprPage != null)
        {
            // Set allowed values in defaultExpression properties
	            ClipboardProperty pyWhenChange = mContextPage.getProperty("pyWhenChange");

	            // Any earlier pyWhenChange on the default page is removed, and a new one is put
	            // only when the context page collected at least one entry.
	            mDefaultExprPage.remove("pyWhenChange");
	            if(pyWhenChange.size() > 0)
	            {
	                mDefaultExprPage.put("pyWhenChange", pyWhenChange);
	            }
                //when mode is Inputs change and there are no calculated properties to produce in
                //the software assistance
				else
				{
				    // With no when-change entries and INPUTSCHANGE mode, compared ignoring case,
				    // the default expression gets a MissingReference message. The change-based
				    // implementation does this only when the ruleset context has no decision-rule
				    // references; the legacy implementation always does it.
				    String sChainingMode = getDefinition().getString(".pyMode");
				    if(sChainingMode.equalsIgnoreCase("INPUTSCHANGE"))
				    {
				        boolean bRestrictToCalculateProps = DeclarativeCommon.runChangeBasedImplementation();
                        if(bRestrictToCalculateProps){
                            try
                            {
                                // A DatabaseException here is logged and reported on the step page
                                // but, unlike a missing reference, does not end methodFinish.
                                RulesetContextImpl rsContext = (RulesetContextImpl)getDatabase().getRulesetContext(getDefinition());
                                boolean bContainsCalculatedProps = rsContext.containsDecisionRuleReferences();
                                if(!bContainsCalculatedProps){
                                    mDefaultExprPage.getProperty(".pyExpression").addMessage("FUAManager-MissingReference");
                                    // Returning here skips the pyWillChange copy and all edit-time
                                    // loop checks.
                                    return;
                                }

                            }
                            catch (DatabaseException dbEx)
                            {
                                oLog.error(dbEx.getMessage(), dbEx);
                                currentStepPage.addMessage("Database-General\t" + dbEx.getMessage());
                            }
                        }else{
                            mDefaultExprPage.getProperty(".pyExpression").addMessage("FUAManager-MissingReference");
                            // Same early exit as the change-based case, skipping the pyWillChange
                            // copy and the loop checks.
                            return;
                        }
				    }
				}

	        // For target property
	        ClipboardProperty pyWillChange = mContextPage.getProperty("pyWillChange");
	        // Replaces the definition's pyWillChange with the list collected on the context page;
	        // the legacy loop check later walks this list.
	        currentStepPage.remove("pyWillChange");
	        currentStepPage.put("pyWillChange", pyWillChange);
        }

           // Loop checks run only at edit time, only if the definition has no messages yet, and
           // not from InferenceEngine.updateChangeProperties().
           if(isEditing()){
                if (!this.getDefinition().hasMessages())
                {
                    PegaAPI pega = (PegaAPI)getThread().getPublicAPI();
                    if (pega != null &&
                    		 !pega.getStackFrame().getLabel().equals("InferenceEngine.updateChangeProperties()"))
                    {
                        InfEngUtilsImpl infEng    = (InfEngUtilsImpl)((PRThreadImpl)this.getThread()).getInfEngUtils();
                        // Collects findings from the legacy network check; as a set, each distinct
                        // message reaches the definition once.
                        Set messageSet = new HashSet();
                        if(DeclarativeCommon.runChangeBasedImplementation()){
                            if (oLog.isDebugEnabled()) {oLog.debug("Starting Infinite Loop Check For: " + this.mInsHandle);}

                            ExpressionRule erCheck = null;
                            try{
                                // Analyzing the definition can fail with a DatabaseException or
                                // IllegalStateException; either becomes a message and leaves
                                // erCheck null, which skips every change-based check.
                                erCheck = new ExpressionRule((PRThreadImpl)getThread(),currentStepPage);
                            } catch (DatabaseException dbEx)
                            {
                                oLog.error("Unable to analyze Expression Rule",dbEx);
                                this.getDefinition().addMessage("Database-General\t" + dbEx.getMessage());
                            }catch (IllegalStateException isEx)
                            {
                                this.getDefinition().addMessage(isEx.getMessage());
                            }

                            if(erCheck!=null)
                            {
                                // The enhanced checks first test whether the target is one of the
                                // rule's own inputs, then search the decision rules it references
                                // for one that watches the target.
                                if(DeclarativeCommon.isEnhancedExpressionValidationEnabled()){
                                    //Check whether the target is also one of its own inputs
                                    List lstTargetRefs = erCheck.getTargetReferences();
                                    ITrackableReference itrTarget = null;

                                    //Locate the most specific target
                                    for(int i=0;i<lstTargetRefs.size();i++)
                                    {
                                        // Keeps the reference with the longest original text; on
                                        // equal lengths the earlier one stays, e.g. .A then .A.B
                                        // picks .A.B.
                                        if(itrTarget==null){
                                            itrTarget = (ITrackableReference)lstTargetRefs.get(i);
                                        }else{
                                            ITrackableReference itrCandidate = (ITrackableReference)lstTargetRefs.get(i);
                                            if(itrCandidate.getOriginalReference().length() > itrTarget.getOriginalReference().length()){
                                                itrTarget = itrCandidate;
                                            }
                                        }
                                    }

                                    // Leaf class definition of the target, used to accept inputs
                                    // whose leaf class is the target's leaf class or a descendant
                                    // of it.
                                    ClassDefinition cdTargetLeafClass = this.getThread().getDatabase().getClassDef(itrTarget.getLeafChangeClass());

                                    List lstInputRefs = erCheck.getWatchReferences();
                                    if(lstInputRefs!=null){
                                        for(int i=0;i<lstInputRefs.size();i++)
                                        {
                                            ITrackableReference itrInput = (ITrackableReference)lstInputRefs.get(i);

                                            // An input is compared further only when its leaf
                                            // class equals or descends from the target's and its
                                            // leaf property is the same.
                                            if(itrInput.getLeafChangeClass().equals(itrTarget.getLeafChangeClass()) ||
                                               cdTargetLeafClass.isAncestorOf(itrInput.getLeafChangeClass()))
                                            {
                                                if(itrInput.getLeafChangeProperty().equals(itrTarget.getLeafChangeProperty())){
                                                    PropertyReference prTarget = PropertyReferencePool.get(itrTarget.getOriginalReference(),true);
                                                    PropertyReference prInput = PropertyReferencePool.get(itrInput.getOriginalReference(),true);
                                                    // Bound rules need identical references; other rules
                                                    // match when either reference ends with the other
                                                    // according to endsWith.
                                                    if(erCheck.getContextBehavior().equals("Bound")){
                                                        if(prTarget.equals(prInput)){
                                                            // The message is DeclarativeLoop, this handle and
                                                            // the target reference, separated by tabs.
                                                            this.getDefinition().addMessage("DeclarativeLoop\t" + this.mInsHandle + "\t" + prTarget.toString());
                                                        }
                                                    }else{
                                                        if(prTarget.endsWith(prInput,false) || prInput.endsWith(prTarget,false)){
                                                            this.getDefinition().addMessage("DeclarativeLoop\t" + this.mInsHandle + "\t" + prTarget.toString());
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    //Now check for a possible loop using decision rules.
                                    List lstRuleRefs = erCheck.getRuleReferences();
                                    try{
                                        // Decision rules are added only when the ruleset context
                                        // reports decision-rule references; a copy, or a new empty
                                        // list when there are none, is passed to
                                        // createReferencedRuleObjects, so the list from erCheck is
                                        // not the one handed over.
                                        RulesetContextImpl rciLookup = (RulesetContextImpl)getDatabase().getRulesetContext(currentStepPage);
                                        if(rciLookup.containsDecisionRuleReferences()){
                                            if(lstRuleRefs==null){
                                                lstRuleRefs = new ArrayList();
                                            }else{
                                                lstRuleRefs = new ArrayList(lstRuleRefs);
                                            }

                                            rciLookup.createReferencedRuleObjects(lstRuleRefs);
                                            //Decision rules may be returned for computed references, but in that case we still do not want to update the list
                                        }
                                    }catch(DatabaseException dbEx)
                                    {
                                        // The failure is reported, but the search below still runs
                                        // with whatever references the list holds.
                                        this.getDefinition().addMessage("Database-General\t" + dbEx.getMessage());
                                    }

                                    if(lstRuleRefs!=null){
                                        // Referenced decisions are opened for the page context
                                        // class when the expression has a page context, otherwise
                                        // for its applies-to class.
                                        String sRefRuleAppliesTo = (erCheck.getPageContext().equals("")) ? erCheck.getAppliesTo() : erCheck.getPageContextClass();
                                        // alProcessThese and alSearchStrands are parallel queues:
                                        // each queued rule reference has, at the same position,
                                        // the decision keys on the path that led to it.
                                        ArrayList alProcessThese = new ArrayList(lstRuleRefs);
                                        ArrayList alSearchStrands = new ArrayList();
                                        for(int i=0;i<alProcessThese.size();i++)
                                        {
                                            alSearchStrands.add(new ArrayList());
                                        }

                                        while(alProcessThese.size()!=0)
                                        {
                                            // Entries are taken from the front, so the search is
                                            // breadth first. The first level comes from
                                            // lstRuleRefs, whose strands are queued empty, so
                                            // its path starts empty.
                                            ReferencedRule rrEntry = (ReferencedRule)alProcessThese.remove(0);
                                            ArrayList alSearchPath = null;
                                            // Both queues are dequeued before any skip below, so
                                            // they stay aligned; an empty strand queue gives a
                                            // fresh empty path.
                                            if(alSearchStrands.size()!=0){
                                                alSearchPath = (ArrayList)alSearchStrands.remove(0);
                                            }else{
                                                alSearchPath = new ArrayList();
                                            }
                                            // Builds open keys: pxObjClass is the reference's
                                            // object class, every key property except pyClassName
                                            // gets the reference's purpose, and pyClassName gets
                                            // the class chosen above; e.g. key list [pyClassName,
                                            // pyPurpose] yields pxObjClass, pyPurpose=purpose and
                                            // pyClassName.
                                            List lstKeyNames = this.getThread().getDatabase().getClassDef(rrEntry.getObjClass()).getKeyPropertyList();
                                            HashStringMap hsmKeys = new HashStringMap();
                                            hsmKeys.putString("pxObjClass", rrEntry.getObjClass());
                                            for(int i=0;i<lstKeyNames.size();i++)
                                            {
                                                if(!lstKeyNames.get(i).equals("pyClassName")){
                                                    hsmKeys.putString((String)lstKeyNames.get(i), rrEntry.getPurpose());
                                                }
                                            }

                                            hsmKeys.putString("pyClassName", sRefRuleAppliesTo);

                                            ClipboardPage cpDecision = null;
                                            try{
                                                // A reference that cannot be opened is logged and
                                                // skipped; a null page is skipped the same way.
                                                cpDecision = getDatabase().open(hsmKeys, false);
                                            }catch (DatabaseException dbEx)
                                            {
                                                oLog.error("Error validating decision from declarative: " + dbEx.getMessage(), dbEx);
                                            }

                                            if(cpDecision==null){
                                                continue;
                                            }

                                            DecisionRule drMatch = null;
                                            try {
                                                drMatch = new DecisionRule((PRThreadImpl)this.getThread(),cpDecision);
                                            } catch (DatabaseException dbEx)
                                            {
                                                oLog.error("Error obtaining decision from declarative: " + dbEx.getMessage(), dbEx);
                                            }
                                            if(drMatch!=null){

                                                // A decision key already on this path means the
                                                // search came back to it: the key is appended, the
                                                // whole path is reported, and its references are not
                                                // queued, which ends this strand.
                                                if(alSearchPath.contains(drMatch.getInsKey())){
                                                    alSearchPath.add(drMatch.getInsKey());
                                                    this.getDefinition().addMessage("DeclarativeLoop\t" + mInsHandle + "\t" + alSearchPath.toString());
                                                }else{
                                                    List lstAlsoRefs = drMatch.getRuleReferences();
                                                    // Each reference of this decision is queued with a
                                                    // path extended by this decision's key; all of them
                                                    // share that one extended list.
                                                    if(lstAlsoRefs!=null && lstAlsoRefs.size()!=0){
                                                        ArrayList alNewStrand = new ArrayList(alSearchPath);
                                                        alNewStrand.add(drMatch.getInsKey());

                                                        for(int i=0;i<lstAlsoRefs.size();i++)
                                                        {
                                                            alProcessThese.add(lstAlsoRefs.get(i));
                                                            alSearchStrands.add(alNewStrand);
                                                        }
                                                    }

                                                    // The decision's watched inputs are compared with
                                                    // the target by the same rules as the expression's
                                                    // own inputs, except that the expression's page
                                                    // context text is prepended to the input reference.
                                                    List lstDecInputRefs = drMatch.getWatchReferences();

                                                    if(lstDecInputRefs!=null){
                                                        for(int i=0;i<lstDecInputRefs.size();i++)
                                                        {
                                                            ITrackableReference itrInput = (ITrackableReference)lstDecInputRefs.get(i);

                                                            if(itrInput.getLeafChangeClass().equals(itrTarget.getLeafChangeClass()) ||
                                                                    cdTargetLeafClass.isAncestorOf(itrInput.getLeafChangeClass()))
                                                            {
                                                                if(itrInput.getLeafChangeProperty().equals(itrTarget.getLeafChangeProperty())){
                                                                    PropertyReference prTarget = PropertyReferencePool.get(itrTarget.getOriginalReference(),true);
                                                                    PropertyReference prInput = PropertyReferencePool.get(erCheck.getPageContext()+itrInput.getOriginalReference(),true);
                                                                    if(erCheck.getContextBehavior().equals("Bound")){
                                                                        if(prTarget.equals(prInput)){
                                                                            // On a match the decision key is added to the
                                                                            // current path and the message lists the target
                                                                            // followed by that path.
                                                                            alSearchPath.add(drMatch.getInsKey());
                                                                            this.getDefinition().addMessage("DeclarativeLoop\t" + mInsHandle + "\t" + prTarget.toString() + ", " + alSearchPath.toString());
                                                                        }
                                                                    }else{
                                                                        if(prTarget.endsWith(prInput,false) || prInput.endsWith(prTarget,false)){
                                                                            alSearchPath.add(drMatch.getInsKey());
                                                                            this.getDefinition().addMessage("DeclarativeLoop\t" + mInsHandle + "\t" + prTarget.toString() + ", " + alSearchPath.toString());
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                //We're first going to get a legacy network to check for loops through dc/ds
                                //This is transient, the dn won't be saved, it's stuff will be discarded once
                                //the loop is finished processing, it's just a helper
                                ClipboardPage cpDummyPage = getThread().createPage(erCheck.getAppliesTo(), null);
                                // The legacy network is obtained for a new page of the applies-to
                                // class; this check runs whether or not enhanced validation is
                                // enabled.
                                LegacyNetwork lnCheck = DeclarativeCacheManager.getLegacyNetwork((PRThreadImpl)getThread(), 1, cpDummyPage);

                                List lstInputs = erCheck.getWatchReferences();
                                List lstOutputs = erCheck.getTargetReferences();
                                // Needs at least one input and one output reference.
                                if(lstInputs!=null && lstOutputs!=null && lstInputs.size() > 0 && lstOutputs.size() > 0)
                                {
                                    ArrayList alProcessLists = new ArrayList();
                                    ArrayList alAlreadyConsideredLists = new ArrayList();
                                    // INPUTSCHANGE rules are walked from their inputs and checked
                                    // against their outputs; any other mode walks from outputs and
                                    // checks against inputs.
                                    boolean bIsForward = erCheck.getInvocationMode().equals("INPUTSCHANGE");

                                    List lstPrimeWith = (bIsForward) ? lstInputs : lstOutputs;
                                    List lstCheckAgainstIVDs = (bIsForward) ? lstOutputs : lstInputs;

                                    //We must sync up the prime with list to objects in the LegacyNetwork
                                    //First we must obtain the VariableDesignation objects
                                    for(int i=0;i<lstPrimeWith.size();i++)
                                    {
                                        ITrackableReference itrSourceRef = (ITrackableReference)lstPrimeWith.get(i);
                                        // Start references without a variable designation in the
                                        // network are skipped; each one found starts a chain
                                        // holding just that designation, with an empty considered
                                        // list at the same queue position.
                                        IVariableDesignation ivdEntry = lnCheck.getVariableDesignation(itrSourceRef.getOriginalReference());
                                        if(ivdEntry!=null){
                                            ArrayList alEvalChain = new ArrayList();
                                            alEvalChain.add(ivdEntry);
                                            alProcessLists.add(alEvalChain);
                                            alAlreadyConsideredLists.add(new ArrayList());
                                        }
                                    }

                                    //Now we must convert the Trackable References to Property References as that is what declarative rules use
                                    List lstCheckAgainst = new ArrayList();

                                    for(int i=0;i<lstCheckAgainstIVDs.size();i++)
                                    {
                                        ITrackableReference itrSourceRef = (ITrackableReference)lstCheckAgainstIVDs.get(i);
                                        // Converted because network variables are compared through
                                        // getPropertyPathReference.
                                        PropertyReference prConverted = PropertyReferencePool.get(itrSourceRef.getOriginalReference(),true);
                                        lstCheckAgainst.add(prConverted);
                                    }

                                    while(alProcessLists.size()!=0)
                                    {
                                        // Chains and their considered lists are dequeued together
                                        // from the front, so chains are extended breadth first.
                                        ArrayList alEvalChain = (ArrayList)alProcessLists.remove(0);
                                        ArrayList alAlreadyConsidered = (ArrayList)alAlreadyConsideredLists.remove(0);
                                        if (oLog.isDebugEnabled()) {oLog.debug("Checking Chain: " + alEvalChain);}
                                        IVariableDesignation ivdEntry = (IVariableDesignation)alEvalChain.get(alEvalChain.size()-1);
                                        // The last element is always a variable designation, since
                                        // chains start with one and grow by a rule and then a
                                        // variable; forward walks follow rules that compute it,
                                        // others rules that use it.
                                        ListOfObject looRulesToCheck = (bIsForward) ? ivdEntry.getRulesThatCompute() : ivdEntry.getRulesThatUse();
                                        if(looRulesToCheck!=null){
                                            for(int i=0;i<looRulesToCheck.size();i++)
                                            {
                                                ChainingRuleDesignation crdReferenced = (ChainingRuleDesignation)looRulesToCheck.get(i);
                                                // A rule key already considered on this chain is not
                                                // expanded again, and it is recorded before any
                                                // extension copies the list, so a chain cannot pass
                                                // through the same rule twice.
                                                if(alAlreadyConsidered.contains(crdReferenced.getRuleKey())){
                                                    if (oLog.isDebugEnabled()) {oLog.debug("Already walked references for: " + crdReferenced.getRuleKey());}
                                                    continue;
                                                }else{
                                                    alAlreadyConsidered.add(crdReferenced.getRuleKey());
                                                }

                                                // Forward walks look at the rule's input variables,
                                                // other walks at its output variables.
                                                ListOfObject looCheckThese = (bIsForward) ? crdReferenced.getInputVariables() : crdReferenced.getOutputVariables();
                                                if(looCheckThese!=null && looCheckThese.size()>0){
                                                    for(int j=0;j<looCheckThese.size();j++)
                                                    {
                                                        IVariableDesignation ivdChainedRef = (IVariableDesignation)looCheckThese.get(j);


                                                        for(int k=0;k<lstCheckAgainst.size();k++)
                                                        {
                                                            // A variable whose path reference equals a
                                                            // check-against reference closes a loop back to this
                                                            // rule.
                                                            if(ivdChainedRef.getPropertyPathReference().equals(lstCheckAgainst.get(k)))
                                                            {
                                                                // Message text: this handle, each chain entry (rule
                                                                // key or property path), the rule just reached, the
                                                                // matched reference and this handle again, comma
                                                                // separated; e.g. H, .A, R1, .B, H for a
                                                                // one-variable chain.
                                                                StringBuffer sbLoopChain = StringBufferFactory.acquire();
                                                                sbLoopChain.append(mInsHandle);

                                                                for(int x=0;x<alEvalChain.size();x++)
                                                                {
                                                                   sbLoopChain.append(", ");
                                                                   Object objEntry = alEvalChain.get(x);
                                                                   if(objEntry instanceof ChainingRuleDesignation){
                                                                       sbLoopChain.append(((ChainingRuleDesignation)objEntry).getRuleKey());
                                                                   }else if(objEntry instanceof IVariableDesignation){
                                                                       sbLoopChain.append(((IVariableDesignation)objEntry).getPropertyPath());
                                                                   }else{
                                                                       // Chains hold only rule and variable designations;
                                                                       // anything else aborts the check with
                                                                       // IllegalStateException.
                                                                       throw new IllegalStateException("Unknown object encountered during infinte loop check");
                                                                   }
                                                                }

                                                                sbLoopChain.append(", ");
                                                                sbLoopChain.append(crdReferenced.getRuleKey());
                                                                sbLoopChain.append(", ");
                                                                sbLoopChain.append(lstCheckAgainst.get(k));
                                                                sbLoopChain.append(", ");
                                                                sbLoopChain.append(mInsHandle);
                                                                this.getDefinition().addMessage("DeclarativeLoop\t" + mInsHandle + "\t" + StringBufferFactory.exchangeForString(sbLoopChain));
                                                                // Clearing the queue and moving i, j and k to their
                                                                // bounds ends every loop, so this walk reports at
                                                                // most one loop.
                                                                alProcessLists.clear();
                                                                i = looRulesToCheck.size();
                                                                j = looCheckThese.size();
                                                                k = lstCheckAgainst.size();
                                                            }else{
                                                                // Otherwise the chain is extended with the rule and
                                                                // the variable and queued with a copy of the
                                                                // considered keys.
                                                                ArrayList alExtendedChain = new ArrayList(alEvalChain);
                                                                alExtendedChain.add(crdReferenced);
                                                                alExtendedChain.add(ivdChainedRef);
                                                                alProcessLists.add(alExtendedChain);
                                                                alAlreadyConsideredLists.add(new ArrayList(alAlreadyConsidered));
                                                                if (oLog.isDebugEnabled()) {oLog.debug("Will process chain: " + alExtendedChain);}
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } // end for checking all rules designations
                                    } // end while still paths to process
                                }
                            }
                        }else{
                            // legacy dependency network check
                            DependencyNetwork originalDn = null;
                            //check if rules has been retrieved.
                            if (!InferenceEngine.hasCacheEntryValue(1, mPPageClass, getThread()))
                        	{
                        		// Rules have not been read. Read them now.
                        		InferenceEngine.readDeclarativeRules(false, mPPageClass, getThread(), 1,null,false);
                        	}
                            // Declarative rules for mPPageClass are read first if none are cached;
                            // when no dependency network is then found, no legacy check runs.
                            originalDn = (DependencyNetwork)InferenceEngine.getDependencyNetwork (1, 1, mPPageClass, getThread());
    						if (originalDn != null)
    						{
    						    // Works on a clone: marks this definition as changed, clears the
    						    // declarative caches, removes this rule's designation and rebuilds
    						    // it from the definition page.
    						    DependencyNetwork dn = (DependencyNetwork)originalDn.clone();
        						InferenceEngine.noteChange(getDefinition(),true, getThread());
        						DeclarativeCache.clear();
        						DeclarativeCacheManager.noteLocalChange((PRThreadImpl)this.getThread(),getDefinition());
    							dn.removeChainingRuleDesignation(getDefinition());
    						    //rebuild the dependency network
    							ChainingRuleProcessor.processExpressionsRulePage(getDefinition(),dn,new HashSet(),getThread());

    						    //Iterate thru  pywillchange and set the variables.
    						    Iterator i = currentStepPage.getProperty("pyWillChange").iterator();
    			                // Each pyWillChange page names a variable by
    			                // .pyDesignatedClassPath; createVariableNode runs for those found
    			                // in the rebuilt network and adds its findings to messageSet.
    			                while (i.hasNext())
    			                {
    			                    ClipboardPage p = ((ClipboardProperty)i.next()).getPageValue();
    			                    String varKey = p.getString(".pyDesignatedClassPath");
    			                    IVariableDesignation vd = dn.getVariableDesignation(varKey);

    			                    if(vd!=null)
                                    {
                                        infEng.createVariableNode(messageSet, new ArrayList(), vd, false);
                                    }
    			                }

                                //Add edit time messages, if there are any.
                                Iterator messageIter = messageSet.iterator();
                                // Messages are added after the walk; the set gives them no fixed
                                // order.
                                while(messageIter.hasNext())
                                {
                                    String message = (String)messageIter.next();
                                    getDefinition().addMessage(message);
                                }
                                dn = null;
    						}
                        }//end of legacy dependency network check
                    }//End of null/PegaAPI condition
                }// end of  if hasMessages
            }// end of isEditing
    }

    /**
     * Reads the definition's pyClassName on every call instead of using mPPageClass.
     */
    public String getDefinedPrimaryPageClass()
    {
        ClipboardPage stepPage = getDefinition();
        String thisClassName = stepPage.getString(".pyClassName");
        return thisClassName;
    }

    /**
     * Resets the page context with a null class before every translation done through this
     * generator, then translates as the superclass does.
     */
    public CodeGenerator translateExpression(String expression, ClipboardProperty prop, CodeGenerator expectedType, boolean processBlank)
    {
      // Reset the page context before translating
      RuleDeclareUtil.generatePageContextCode(null,this);
      return super.translateExpression(expression, prop, expectedType, processBlank);
    }
    
    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError, an unchecked error, so the lookup can
     * be used in a static field initializer.
     */
    static Class loadClass(String className)  {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
