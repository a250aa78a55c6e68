/*
 * Generates the Java source of a declarative constraints rule, one circumstanced definition at a
 * time. methodHeader opens the generated method. For each qualified definition, methodBody emits a
 * switch over its constraint rows, selected at run time by the pzRowIndex parameter. methodFinish
 * then adds the helper methods that the emitted code calls. generateConstraint records every
 * target property in mTargetProperties, and generateCallBaseRule records mBaseRuleIdx, so both
 * must run before generateClearMessagesFromOtherQualifiedVersions; methodFinish keeps that order.
 * Removed messages carry IDs built from the Java name, the circumstance index and the row, which
 * lets each version clear the messages of the others.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.exec.internal.declare.infengine.DeclarativeCommonImpl;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Assembler for rule-declare-constraints records.
 */
public class RuleDeclareConstraintsAssembler extends Assembler implements JavaGenerator {
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: RuleDeclareConstraintsAssembler.java 0 2019-10-10 14:59:01Z - $");

	private static final LogHelper oLog = new LogHelper(RuleDeclareConstraintsAssembler.class);

	// Target properties of all generated constraints, used to clear messages of other qualified versions.
	private final Set<String> mTargetProperties = new HashSet<String>();

    // the index of the circumstance record that is calling base rule
    private int mBaseRuleIdx = 0;

	/**
	 * Marks the assembler as supporting locate-page generation and as declarative before any code
	 * is generated. The FirstUseAssembler argument must also be an Assembler, or the cast throws
	 * ClassCastException.
	 */
	public RuleDeclareConstraintsAssembler(FirstUseAssembler aFUA) {
		super((Assembler) aFUA);
		setLocatePageSupported(true);
		setDeclarativeRule(true);
	}

	@Override
    public void finishCtor(IExecutable aCaller, String aPrimaryPageClassForAssembly){
		super.finishCtor(aCaller, aPrimaryPageClassForAssembly);
	}

    public String getParametersName(){
		return null;
	}

    public String getLocalParametersName(){
		return null;
	}

    /**
     * Comma-separated interfaces for the generated class; FUAReusable goes with the cleanForReuse
     * method that methodFinish adds.
     */
    public String getInterfaceName(){
		return "Activity, FUASupport, FUAReusable";
	}


    public String getPagesAndClassesName(){
		return ".pyPagesAndClasses";
	}

    /**
     * The emitted line runs inside the generated constructor.
     */
    public String getConstructorBody() {
		// Generated instances may be reused, so always reset their state.
		return "\t\tcleanForReuse(aContext);\n";
	}

    /**
     * Direct calls into this rule are not generated, and methodAccess relies on this throwing.
     */
    public void methodCall(String aMethodName, ExpressionMap aKeys) {
		throw new UnsupportedOperationException("RuleDeclareExpressionConstraints-methodCall");
	}


    public void methodHeader() {
		if (oLog.isDebugEnabled())
			oLog.debug("Keys:" + getKeys());
		RuleDeclareUtil.standardMethodStart(this);
	}

    /**
     * Delegates to methodCall, which always throws, so the return statement is never reached.
     */
    public byte methodAccess(ExpressionMap aKeys) {
		methodCall(null, aKeys);
		return 0;
	}

    /**
     * Emits a throw of UnresolvedAssemblyError whose argument is the description turned into a
     * string expression, so the failure surfaces when the generated code runs.
     */
    public void methodAbsent(final String aMsgDescr) {
		addCode("throw new com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError(");
		newStringExpression(aMsgDescr, true).addExpression(true, false);
		addCode(");\n");
	}

	/**
	 * Emits the body for one definition: a try block, a switch with one case per entry of
	 * .pyConstraintList, and the locate-page code. aCircumstanceCount names the locate-page method
	 * and goes into message IDs. aMaySkipClearMessages guards the clearing call with the
	 * aClearOtherMessages parameter, which only the generated callBaseRule has.
	 */
	private void generateConstraint(final int aCircumstanceCount, final boolean aMaySkipClearMessages) {
        final ClipboardPage curDefinition = getDefinition();
		PREngineProvider.getGen().getFUAHelper().checkAndCopyPagesAndClasses(curDefinition,
				"pyPagesAndIndexes");
		addCode("try {\n");
		// Each definition gets its own locate-page method, e.g. locatePage_circum2 for index 2, so
		// versions assembled into one class do not clash.
		setLocatePageMethodName("locatePage_circum" + aCircumstanceCount);

		//Check if it is conditional constraints rule.
		final boolean isConditionalConstraints = curDefinition.getClassName().equals(
				"Rule-Declare-Constraints");
		addCode("\n");
		addCode("// Pega-RULES Declarative Processing Rule Instance\n");
		addCode("\n");
		addCode("boolean varTrue = false;\n");
		addCode("boolean varFalse = false;\n");
		addCode("String useClass = null;\n");
		addCode("boolean varWhenName = false;\n");
		// Page holding the page context values used while generating the expressions.
		final ClipboardPage contextPage = ClipboardPageFactory.acquire();
		// The context page carries the page context and class into the RuleDeclareUtil calls
		// below, and is also read back for pyWhenChange after each row.
		contextPage.putString("pyPageContext", curDefinition.getString("pyPageContext"));
		contextPage.putString("pyPageContextClass", curDefinition.getString("pyPageContextClass"));
		contextPage.putString("pyPageClass", curDefinition.getClassName());

		// Loop through the expressions and generate a switch statement, so we can
		// get to any expression directly
		final ClipboardProperty expressionList = curDefinition.getProperty(".pyConstraintList");
		final Iterator exprIter = expressionList.iterator();
		int row = 0;
		final String pageContextClassName = RuleDeclareUtil.determinePageContextClass(this, curDefinition,
				contextPage);
		// Without the page context no valid Java code can be generated.
		if (pageContextClassName == null) {
			// Closing the try with an empty finally keeps the emitted code balanced even though no
			// constraints are generated.
			addCode("} // End of try block\n");
			addCode("finally {}\n");
			return;
		}
		final PegaAPI pega = (PegaAPI) getThread().getPublicAPI();
		// Similarity checks run only when a public API is available and the definition is
		// circumstanced. Passing this assembler makes a conflict emit error code rather than a
		// warning.
		if (pega != null && RuleDeclareUtil.hasCircumstance(curDefinition)) {
			// Circumstance records with similarity conflicts generate errors, and no code is generated.
			if (findAndRecordSimilarityConflicts(this, pega, curDefinition)) return;
		}
		RuleDeclareUtil.generatePageContextCode(pageContextClassName, this);
		pushStepPage("", pageContextClassName, true, false);
		// With the flag set, the clearing call runs only if the generated callBaseRule received
		// true. methodBody passes true only when the base rule itself is the selected version.
		if (aMaySkipClearMessages) addCode("if (aClearOtherMessages) {\n");

		// The emitted call passes this definition's index and its pyCallBaseRule flag. For
		// example, index 1 with pyCallBaseRule true keeps the messages of version 1 and of the
		// base rule.
		addCode("clearMessagesFromOtherQualifiedVersions(").append(aCircumstanceCount).append(", ")
				.append(curDefinition.getBoolean("pyCallBaseRule")).append(");\n");
		if (aMaySkipClearMessages) addCode("}\n");

		addCode("int rowNum = 0;\n");
		addCode("try {\n");
		// A missing or non-numeric pzRowIndex leaves rowNum at 0, which matches no case because
		// cases start at 1, so no constraint runs.
		addCode("rowNum = Integer.parseInt(tools.getParamValue(\"pzRowIndex\"));");
		addCode("} catch (NumberFormatException nfe) {\n");
		addCode("}\n");

		final String circPropDesc = DeclarativeCommonImpl.getInstance().getCircumstancePropertyDescription(getDefinition());
		if (circPropDesc != null) {
			// The trace event fires for any row up to the list size, including 0. With 3
			// constraints, for example, rows 0 to 3 trace the selected version.
			addCode("if (rowNum <= ").append(expressionList.size()).append(") {\n");
			addCode(RuleDeclareUtil.logTraceEvent(this, RuleDeclareUtil.eventType(getDefinition().getString("pxObjClass")),
					"Circumstance resolution", null, aCircumstanceCount, "Selected qualified rule: " + circPropDesc));
			addCode("}\n");
		}
		// Records this definition's instance key in the generated field, which cleanForReuse
		// resets to an empty string.
		addCode("pz_CurrentRuleKey = \"").append(getDefinition().getString("pzInsKey")).append(
				"\";\n");
		addCode("switch (rowNum) {\n");
		// Row counts from 1 to match the case labels, so the third constraint becomes case 3.
		while (exprIter.hasNext()) {
			row++;
			addCode("case ").append(row).append(":\n");
			// Finally clause ensures generated Java containing "break" gets emitted
			try {
				final ClipboardProperty constraintListProp = (ClipboardProperty) exprIter.next();
				final ClipboardPage exprPage = constraintListProp.getPageValue();
				CodeGenerator genCodeError = getStringForExpression(exprPage.getString("pyMessage"),
						exprPage.getProperty("pyMessage"), true);
				final String targetProperty = exprPage.getString("pyTargetProperty");
				final String categoryKey = exprPage.getStringIfPresent("Category", true);
				final String tertiaryErr = genCodeError.getTertiary();

				// With an empty target property, the message is attached to the top-level step
				// page rather than to a property.
				String tertiaryTargetProperty ="myStepPage.getTopLevelPage()";
				if (targetProperty.length() > 0) {
					// The generator is set to produce a variable for the target property, looked
					// up only if present. The resulting expression is stored in the generated
					// currentProperty.
					final CodeGenerator genCode = getCodeGenerator();
					final String javaTypeSource = getJavaTypeCodeClipboardProperty().getName();
					genCode.setJavaType(javaTypeSource);
					genCode.setMustHaveVariable(true);
					genCode.setUseIfPresent(true);
					genCode.setAvoidJavaPropertyLookup(true);
					final GeneratedCode genCodeLeft = getJavaForExpression(targetProperty,
							exprPage.getProperty("pyTargetProperty"), genCode,false);
					tertiaryTargetProperty = genCodeLeft.getTertiary();
					addCode("currentProperty = ").append(tertiaryTargetProperty).append(";\n");
				}
				// Generate the code for removing the message.
				final StringBuilder codeForMessage = StringBuilderFactory.acquire();
				// Builds the arguments of removeConstraintMessage: the target, a message ID, the
				// error text expression and the category. For Java name RDC, index 2 and row 4,
				// the generated ID evaluates to RDC_2_4, because the quoted name on the left turns
				// the char and int additions into string concatenation.
				codeForMessage.append(tertiaryTargetProperty)
						.append(", ")
						.append(StringUtils.quote(getJavaName()))
						.append("+ '_' + ")
						.append(aCircumstanceCount)
						.append(" + '_' + rowNum")
						.append(",")
						.append(tertiaryErr)
						.append(", ");
				// Category is read only if present; without it the generated call passes null.
				if (categoryKey != null) {
					codeForMessage.append("\"").append(StringUtils.escapeIntoJavaString(categoryKey)).append("\"");
				} else {
					codeForMessage.append("null");
				}
				codeForMessage.append(");\n");
				// Convert StringBuilder to String.
				final String codeForMessageString = StringBuilderFactory.exchangeForString(codeForMessage);

				// A fresh variable for each row avoids duplicate declarations, since all cases of
				// a Java switch share one scope.
				final String successVar = getUniqueID("success");
				addCode("boolean ").append(successVar).append(" = true;\n");
				final String conditionVar ;
				
				// Only Rule-Declare-Constraints definitions wrap the row in its when condition and
				// trace it. For other classes, any pyWhen is removed from the row page before
				// constraint code is generated from that page.
				if (isConditionalConstraints) {
					conditionVar = RuleDeclareUtil.evaluateCondition(exprPage, contextPage, this, aCircumstanceCount);
					addCode("if(").append(conditionVar).append(") {\n");

					// generate code here for message tracing
					addCode(RuleDeclareUtil.logTraceEvent(this, 
							RuleDeclareUtil.eventType(curDefinition.getClassName()),
								"When " + exprPage.getString(".pyWhen").trim(), "true", aCircumstanceCount));
				} else if(exprPage.containsKey("pyWhen"))
				{
					exprPage.remove("pyWhen");			
				}
				
				addCode(RuleDeclareUtil.generateConstraintCode(exprPage, contextPage, this,
						successVar, aCircumstanceCount ));
				// After the row's code is generated, its when-change list is read from the context
				// page. It is copied to the row page when non-empty, then removed so the next row
				// starts without it.
				final ClipboardProperty pyWhenChange = contextPage
						.getProperty("pyWhenChange");
				
				// While editing, a stale value is dropped first, so an empty result does not leave
				// the old list on the row page.
				if (isEditing()) exprPage.remove("pyWhenChange");
			    if (pyWhenChange.size() > 0) exprPage.put("pyWhenChange", pyWhenChange);
				contextPage.remove("pyWhenChange");
				if (isConditionalConstraints) 
				    addCode("\n} // end if condition == true\n");
			    // The message for this row is removed only when the generated constraint code
			    // leaves the success flag true.
			    addCode("if (").append(successVar).append(") tools.getInfEngUtils().removeConstraintMessage(").append(codeForMessageString);
				// generateClearMessagesFromOtherQualifiedVersions later emits clearing calls for
				// each distinct value collected here.
				mTargetProperties.add(exprPage.getString("pyTargetProperty"));
			} finally {
				// Generate a break whether there was an exception thrown or not.
				addCode("break;\n");
			}
		}
		addCode("} // end switch statement\n");
		addCode("} // End of try block\n");
		// The generated catch clauses rethrow activity terminations and runtime exceptions
		// unchanged.
		addCode("catch (ActivityTerminateException ate) {\n").append("\tthrow ate;\n");
		addCode("} catch (RuntimeException re) {\n").append("\tthrow re;\n");
		addCode("} finally {\n");
		addCode("}\n");

		if (pageContextClassName != null) {
			// Emits the locate-page method named earlier, built from this definition's
			// pyPagesAndClasses.
			generateLocatePageCode(getDefinition().getProperty("pyPagesAndClasses"), false);
		}

	}

	/**
	 * Generate the constraint code for the given circumstance.
	 */
    public void methodBody(int aCircumstanceCount) {
		// When there are circumstanced versions, the last definition is the base rule.
		final boolean assemblingBaseRule = (getDefinitions().length > 1) && (aCircumstanceCount == getDefinitions().length - 1);
		// With three definitions, indexes 0 and 1 get their own constraints, while index 2, the
		// base rule, only emits callBaseRule(true); generateCallBaseRule adds that method's body
		// later. With one definition, index 0 generates constraints directly.
		if (assemblingBaseRule) {
			// generate the call to callBaseRule
			addCode("callBaseRule(true);\n");
		} else {
			generateConstraint(aCircumstanceCount, false);
			// A qualified version that also calls the base rule passes false, because its own
			// clearing call has already run and kept the base rule's messages.
			if(getDefinition().getBoolean("pyCallBaseRule")) {
				addCode("callBaseRule(false);\n");
			}
		}
	}

    /**
     * Runs after all bodies. It adds callBaseRule only when there are several definitions, then
     * the clearing method, which needs mTargetProperties and mBaseRuleIdx from the earlier steps,
     * then init and destroy. cleanForReuse is skipped when inlining.
     */
    public void methodFinish() {
		RuleDeclareUtil.standardMethodEnd(this);
		if (getDefinitions().length > 1) {
			generateCallBaseRule();
		}
		generateClearMessagesFromOtherQualifiedVersions();
		generateInit();
		generateDestroy();

		if (!isInlining()) addCleanForReuseMethod();
	}

	private void generateCallBaseRule() {
		// The base rule's index is taken from getIndex() here and reused as the excluded base
		// prefix in the clearing method.
		mBaseRuleIdx = getIndex();
		addCode("private void callBaseRule(boolean aClearOtherMessages) {\n");

		addCode("ClipboardProperty currentProperty = null;\n");
		// Passing true wraps the clearing call in the aClearOtherMessages check.
		generateConstraint(mBaseRuleIdx, true);

		addCode("}\n");
	}

	private void generateClearMessagesFromOtherQualifiedVersions() {
		// The emitted method removes messages whose IDs start with the Java name, except those of
		// the current version and, when aCallBaseRule is true, of the base rule. For name RDC,
		// current index 1 and base index 3, messages starting RDC are removed unless they start
		// RDC_1 or RDC_3.
		addCode("private void clearMessagesFromOtherQualifiedVersions(int aCurrentInstanceIdx, boolean aCallBaseRule) {\n");
		addCode("String msgIDMustStart = ").append(StringUtils.quote(getJavaName())).append(";\n");
		addCode("String msgIDDoesntStartThis = ")
						.append("StringUtils.concat(StringUtils.ASIS, msgIDMustStart, \"_\", Integer.toString(aCurrentInstanceIdx));\n");
		addCode("String msgIDDoesntStartBase = ")
						.append("StringUtils.concat(StringUtils.ASIS, msgIDMustStart, \"_\", Integer.toString(")
						.append(mBaseRuleIdx)
						.append("));\n");
		// The target expression is rebuilt as in generateConstraint, but without a clipboard
		// property to take context from.
		for (final String targetProp : mTargetProperties) {
			String tertiaryTargetProperty ="myStepPage.getTopLevelPage()";
			if (targetProp.length() > 0) {
				final CodeGenerator genCode = getCodeGenerator();
				final String javaTypeSource = getJavaTypeCodeClipboardProperty().getName();
				genCode.setJavaType(javaTypeSource);
				genCode.setMustHaveVariable(true);
				genCode.setUseIfPresent(true);
				genCode.setAvoidJavaPropertyLookup(true);
				final GeneratedCode genCodeLeft = getJavaForExpression(targetProp, null, genCode,
						false);
				tertiaryTargetProperty = genCodeLeft.getTertiary();
			}
			addCode("if (aCallBaseRule) {\n");
			addCode("tools.getInfEngUtils().removeConstraintMessageForOtherCircumstances(");
			addCode(tertiaryTargetProperty).append(
							", " + "msgIDMustStart, new String[] {msgIDDoesntStartThis, msgIDDoesntStartBase}, "
											+ "null, null);\n");
			addCode("} else {\n");
			addCode("tools.getInfEngUtils().removeConstraintMessageForOtherCircumstances(");
			addCode(tertiaryTargetProperty).append(
							", " + "msgIDMustStart, new String[] {msgIDDoesntStartThis}, "
											+ "null, null);\n");
			addCode("}\n");
		}
		addCode("}\n");
	}

    /**
     * The primary page class is read from .pyClassName of the current definition.
     */
    public String getDefinedPrimaryPageClass() {
        final ClipboardPage stepPage = getDefinition();
        return stepPage.getString(".pyClassName");
	}

	/**
	 * Looks for page context similarity conflicts of the rule's circumstanced versions. When
	 * assembling, the first conflict generates error code; otherwise every conflict is reported
	 * as a warning.
	 * 
	 * @param aFUA
	 *            The assembler that is being used to assemble the rule. Can be null.
	 * @param aTools
	 *            Internal API for performing circumstance similarity analysis.
	 * @param aRule
	 *            The rule to check.
	 * @return true if a similarity conflict is detected, false otherwise.
	 */
	public static boolean findAndRecordSimilarityConflicts(final FirstUseAssembler aFUA, final PegaAPI aTools,
			final ClipboardPage aRule) {
		// A non-null assembler means code is being assembled, so the first conflict emits error
		// code and stops. A null one reports a warning for every conflict.
		final boolean doingAssembly = aFUA != null;
		boolean foundConflicts = false;
		// A list of the properties that could make the rule inconsistent.
		final List<String> propsToCheck = new ArrayList<String>();
		propsToCheck.add("pyPageContext");
		// Get the circumstance simularity reports.
		final Map conflicts = RuleDeclareUtil.getSimilarityConflicts(aRule, aTools, propsToCheck);
		// Only pyPageContext is checked; a null map or no entry for it returns false.
		if (conflicts != null) {
			// See if there was a page context similarity.
			final Collection mismatches = (Collection) conflicts.get("pyPageContext");
			if (mismatches != null) {
				final Iterator iter = mismatches.iterator();
				while (iter.hasNext()) {
					final ClipboardPage mismatchedRule = (ClipboardPage) iter.next();
					foundConflicts = true;
					if (doingAssembly) {
						final String type = "Page Context";
						final String ruleSet = "constraint";
						final String connector = "pyPageContext";
						RuleDeclareUtil.generateInconsistentCircumstanceErrorCode(aFUA, type, ruleSet, connector, aRule, mismatchedRule);
						// Generate error, then return without generating code.
						return true;
					} else {
						final String type = "Page Context";
						final String ruleSet = "constraint";
						final String connector = "pyPageContext";
						RuleDeclareUtil.generateInconsistentCircumstanceWarning(type, ruleSet, connector, aRule, mismatchedRule);
					}
				}
			}
		}
		return foundConflicts;
	}

	/**
	 * Versioned entry points and init/close are not supported by this assembler and always throw.
	 */
	public void methodCallVersion(String aVersion) {
		throw new UnsupportedOperationException();
 	}
 	public String methodVersionHeader(int aVersion) {
		throw new UnsupportedOperationException();
 	}
 	public void methodVersionFinish(int aVersion) {
		throw new UnsupportedOperationException();
 	}
 	public void methodInit() {
		throw new UnsupportedOperationException();
 	}
 	public void methodClose() {
		throw new UnsupportedOperationException();
 	}

    /**
     * Delegates the class header to the base assembler's reusable-header variant, in line with the
     * FUAReusable interface.
     */
    public void addClassHeader(StringBuffer aCode) {
		mAssemblerBase.addClassHeaderForFUAReusable(aCode);
	}

    /**
     * Emitted between focusOnSupport and restoreFocus, so later output returns to the previous
     * focus. The emitted method resets tools, pega, myStepPage and pz_CurrentRuleKey, so a reused
     * instance carries no state from its last run.
     */
    private void addCleanForReuseMethod() {
		focusOnSupport();
		addCode("\n/**\n * This is the cleanForReuse from the RuleDeclareConstraintsAssembler\n */");
		addCode("\npublic void cleanForReuse(PegaAPI aContext) {\n");
		addCode("\ttools = (PublicAPI)aContext;\n");
		addCode("\tpega = aContext;\n");
		addCode("\tmyStepPage = null;\n");
		addCode("\tpz_CurrentRuleKey = \"\";\n");
		addCode("}\n");
		restoreFocus();
	}
}
