package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is the Assembler for policy condition when rules. It is constructed
 * from a <tt>FirstUseAssembler</tt> taking part in assembly.
 */
public class PolicyConditionWhenAssembler extends com.lanritec.belvarex.generation.external.assembly.Assembler
		implements JavaGenerator {
	private static final String VERSION = ModuleVersion
			.register("$Id: PolicyConditionWhenAssembler.java 184240 2016-03-29 09:51:41Z jdoe $");

	private FirstUseAssembler mFua;

	/** The assembler specific functionality -- loosely coupled as a helper instance */
	private FUAWhenHelperImpl mFuaWhenHelper;

	/** Flag values reached by the last validateConditions call. */
	private boolean mLabelsValid = true;
	private boolean mConditionsBlank = false;

	/** Static Log */
	private static final LogHelper oLog = new LogHelper(PolicyConditionWhenAssembler.class);

	protected static class Context {
		protected String mPPageClass = null;
		protected String mInsHandle = null;
	}

	Context mContext;

	@Override
	public String getDefinedPrimaryPageClass() {
		// The class name is read from the definition's pyClassName once and cached in the shared
		// Context. Later calls return the cached value even if the definition changes.
		if (mContext.mPPageClass == null) {
			mContext.mPPageClass = getDefinition().getString("pyClassName");
		}

		return mContext.mPPageClass;
	}

	/**
	 * Create one of these guys as part of the FirstUseAssembler Request processor
	 * @param aFUA The FUA taking part in assembly
	 */
	public PolicyConditionWhenAssembler(FirstUseAssembler aFUA) {
		super((Assembler) aFUA);

		mFuaWhenHelper = new FUAWhenHelperImpl();

		// Keep track of the FUA -- typically for FirstUseMethodAssemblers
		// (like PegaGenerator) to know who we are working with
		mFua = aFUA;
		// A wrapped PolicyConditionWhenAssembler passes on its Context, so both assemblers share
		// the cached primary page class and instance handle instead of each keeping its own.
		if (aFUA instanceof PolicyConditionWhenAssembler) {
			mContext = ((PolicyConditionWhenAssembler) aFUA).mContext;
		} else {
			mContext = new Context();
		}
		setLocatePageSupported(true);
	}

	@Override
	public String getInterfaceName() {
		return "WhenBlock, FUASupport, FUAReusable";
	}

	@Override
	public String getPagesAndClassesName() {
		return "pyPagesAndClasses";
	}

	@Override
	public String getParametersName() {
		// Return the "canonical" name of the (rule-level) parameters property
		return "pyParameters";
	}

	@Override
	public String getLocalParametersName() {
		// when rules do not have a local parameters property at the rule level

		return null;
	}

	@Override
	public String getConstructorBody() {
		// Have to override to avoid the default constructor behavior
		// of Assembler that results in an AssemblerField property to
		// be retrieved from the definition which the "FUA-ified"
		// WhenAssembler does not have.

		// cleanForReuse method will set StepPage and Definition, if first time
		// construction, StepPage will be null, so no page gets set.

		return "\t\tcleanForReuse(aContext);\n";
	}

	@Override
	public void methodCall(String aMethodName, ExpressionMap aKeys) {
		// A null method name selects the inline path. The call site evaluates a StringMap built by
		// a uniquely named keys method, and that method is written to the support area rather than
		// the main code.
		if (aMethodName == null) {
			// method is inlined

			String keysName = getUniqueID("keys");

			// inline code should be written directly since it is already within method separately.
			addCode("tools.evaluateWhen(").append(keysName).append("());");

			addToSupport("public StringMap ").append(keysName).append("() {\n").append("\tStringMap  result = new HashStringMap();\n").append("\tresult.putString(\"pxObjClass\", ");

			aKeys.getExpression("pxObjClass").addExpression(false, false);

			addToSupport(");\n").append("\tresult.putString(\"pyBlockName\", ");

			aKeys.getExpression("pyBlockName").addExpression(false, false);

			addToSupport(");\n");

			// pyClassName is optional in the keys, while pxObjClass and pyBlockName are always
			// written.
			if (aKeys.containsKey("pyClassName")) {
				addToSupport("\tresult.putString(\"pyClassName\", ");

				aKeys.getExpression("pyClassName").addExpression(false, false);

				addToSupport(");\n");
			}

			addToSupport("return result;\n");
			addToSupport("}\n");
		} else {
			addCode(aMethodName).append("()");
		}
	}

	@Override
	public void methodCallVersion(String aVersionMethodName) {
		addCode("return ").append(aVersionMethodName).append("();\n");
	}

	@Override
	public void methodHeader() {
		setContextHandle();

		addCode("public boolean evaluate() {\n");

		setDeclarativeInvoked(true);
	}

	@Override
	public String methodVersionHeader(int aVersion) {
		String methodName = getUniqueID("evaluate");

		addCode("private boolean ").append(methodName).append("() {\n");

		return methodName;
	}

	@Override
	public void methodInit() {
		// noop
	}

	@Override
	public byte methodAccess(ExpressionMap aKeys) {
		// will specifically disallow inlining for embedded when rule of if extension
		// rule. This is because during inlining, there is no support for parameter
		// mapping and such. The called method uses the local parameters and
		// values are not mapped.

		if (canInlineIfExtensionRule()
				|| noInlining()) {
			methodCall(null, aKeys);
			
			// Returning 0 tells the caller that the call was emitted in place and no method body
			// follows.
			return 0;
		} else {
			setInlining(true);

			setContextHandle();

			String uniqueMethodName = getUniqueID("evaluateWhen");

			// The manager records the generated name so that callers can invoke this evaluate
			// method.
			getManager().setEvaluateMethodName(uniqueMethodName);

			addToSupport("public boolean ").append(uniqueMethodName).append("() {\n");

			setDeclarativeInvoked(true);

			// Returning 2 leaves the support method open, and later body and finish steps close
			// it.
			return 2; // LEAVE METHOD OPEN
		}
	}

	@Override
	public void methodAbsent(String aMsgDescr) {
		addCode("throw new IndeterminateConditionalException(");

		newStringExpression(aMsgDescr, true).addExpression(true, false);

		addCode(");\n");
	}

	@Override
	public void methodBody(int aCircumstanceCount) {
		setContextHandle();

		// There is one locate-page method per circumstance count. For example, a count of 3 gives
		// "locatePage_circum3".
		setLocatePageMethodName(StringUtils.concat(0, "locatePage_circum", String.valueOf(aCircumstanceCount)));

		// This kicks off the lightning trace support for Activity-StepWhen.
		addCode("pega.activityStepWhenProlog(").append(getManager().getTraceInfoIDForKey(mContext.mInsHandle)).append(");\n");

		// myStepPage is declared outside the try so that the generated RuntimeException handler
		// can test it for null.
		addCode("ClipboardPage myStepPage = null;\n");
		addCode("try {\n").append("tools.getStepStatus().clear();\n").append("myStepPage = tools.getStepPage();\n");

		
		
		ClipboardPage myStepPage = getDefinition();
		boolean isPrivateRule = false;
		boolean singleLogic = false;
		
		// When rule cannot have private rule.
		String rulsetName = myStepPage.getString(".pyRuleSet");
		// A ruleset name containing "@" marks a private rule. Only the result variable is declared
		// and no logic lines are generated, so the emitted method returns false.
		if (rulsetName.contains("@")) {
			addCode("boolean expressionToBeReturned = false;\n");
			isPrivateRule = true;
		}

		ClipboardProperty conditionPropertyOnPage = myStepPage.getProperty(".pyCondition");

		boolean areLabelsValid = true;
		boolean areConditionsBlank = false;

		validateConditions(conditionPropertyOnPage, areLabelsValid, areConditionsBlank);
		areLabelsValid = mLabelsValid;
		areConditionsBlank = mConditionsBlank;

		int errorFreeLabels = 0;

		String returnVariable = "";
		String epilogFlag = "";
		StringBuilder msg = null;

		// start writing the logic stuff ONLY if we have valid conditions and valid labels
		if (areLabelsValid && !areConditionsBlank && !isPrivateRule) {

			// get the expression maps for conditions
			Map expressionMap = mFuaWhenHelper.generateConditionExpressionMap(conditionPropertyOnPage, this);

			Map resultMap = null;

			// we need to get the condition logic properties of form :
			// <pyCondFilterLogic>
			// <rowdata pxObjClass="Rule-Decision-ConditionLogic" rowNumber="1">
			// <pyCondWhen>this is going to be the filter condition</pyCondWhen>
			// <pyLogic>a and b or c</pyLogic>
			// </rowdata>
			// </pyCondFilterLog>

			ClipboardProperty conditionalLogicList = myStepPage.getProperty(".pyCondFilterLogic");

			// in case we are using the old form, we need to access conditions normally and set logic line as true
			if (conditionalLogicList.size() == 0) {
				ClipboardPage whenConditionPage = myStepPage.getPage(".pyCondFilterLogic(1)");
				whenConditionPage.putString(".pyCondWhen", "true");
				whenConditionPage.putString(".pyLogic", myStepPage.getProperty(".pyLogic").toString());
				singleLogic = true;
			}

			// iterate through whole set of logic lines
			Iterator conditionalLogicListIterator = conditionalLogicList.iterator();
			
			String logicLineString = null;
			List completeTokenList = null;
			int noOfWhens = 0;
			int totalConditions = conditionalLogicList.size();
			
			addCode("StringMap whenRule = new HashStringMap();");

			while (conditionalLogicListIterator.hasNext()) {

				// iterating over each of the logic lines
				ClipboardProperty conditionLogicProperty = (ClipboardProperty) conditionalLogicListIterator.next();
				ClipboardPage conditionsList = conditionLogicProperty.getPageValue();
				ClipboardProperty logicExpression = conditionsList.getProperty(".pyLogic");
				logicLineString = logicExpression.toString();
				
				// The result variable and the trusted-context shortcut are emitted only before the
				// first logic line. A trusted context returns true without evaluating any
				// condition.
				if (noOfWhens == 0) {
					addCode("boolean expressionToBeReturned = false;\n");
					addCode("if(tools.getAuthorizationHandle().isTrustedContext()) return true;");
				}

				// validating each of the logic lines below for validity of labels coming from assembler
				Map logicHash = FUAWhenUtilImpl.getInstance().validateLogicLine(logicExpression, this);

				CodeGenerator resultGenCode = null;

				// we only have one property with this name in the map
				completeTokenList = (List) logicHash.get("logicTokens");

				// also set of declared labels present in logic-line
				List presentLabelList = (List) logicHash.get("presentLabels");

				// check if logic line labels match same in expression map
				if (!compareLabelsInLogicLine(expressionMap, presentLabelList, this, logicExpression)) {
					// A logic line with an undeclared label stops the processing of all remaining
					// lines. Code already emitted for earlier lines is kept.
					break;
				} 

				String whenCondition = conditionsList.getString(".pyCondWhen");
				String className = myStepPage.getProperty(".pyClassName").toString();

				// generating code for each logic line here
				
				addCode("\n");
				addCode("\n");
				addCode("\n");
				addCode("\n");
				addCode("\n");

				// Rows become an if / else if / else chain. The last row's pyCondWhen is never
				// evaluated because it becomes a plain else. With only one row the first branch
				// wins, so its when is still tested.
				if (noOfWhens == 0) {
					addCode("if(evaluateEmbeddedWhen(\""+className+"\",\""+whenCondition+"\")){");
					addCode("\n");
				} else if (noOfWhens == totalConditions-1) {
					addCode("else{");
					addCode("\n");
				} else {
					addCode("else if(evaluateEmbeddedWhen(\""+className+"\",\""+whenCondition+"\")){");
					addCode("\n");
				}
				
				// Case FALSE is special case
				if (presentLabelList != null && presentLabelList.size() == 1 && presentLabelList.get(0).toString().equalsIgnoreCase("FALSE")) {
					addCode("expressionToBeReturned = false;");
					addCode("\n");
					addCode("}\n");
				} else {
					// A logic line with labels is compiled from the condition expressions. Its
					// tertiary expression becomes the branch result.
					if (presentLabelList != null && presentLabelList.size() > 0) {

						// pass this boolean flag saying that conditions are to be solved
						resultMap = mFuaWhenHelper.generateJavaForWhen(expressionMap, completeTokenList, this, true);

						resultGenCode = (CodeGenerator) resultMap.get("generatedcode");
						addCode("");
						addCode("\n");
						addCode("expressionToBeReturned = " +resultGenCode.getTertiary().toString()+";");
						addCode("\n");
						addCode("}");
						addCode("\n");
					}
					else {
						addCode("\n");
						addCode("expressionToBeReturned = true;");
						addCode("\n");
						addCode("}\n");
						addCode("\n");
					}
				}

				noOfWhens++;
				
				// Actual Handling for generated code is here
				// for failed resultMap, show error code and add individual errors
				// else try displaying tertiary of the generated code
				if (resultMap != null && resultMap.containsKey("errorCode")) {
					addCode(((StringBuffer) resultMap.get("errorCode")).toString());
					addCode("\nreturn false;");
				} else {
					resultGenCode = resultMap == null ? null : (CodeGenerator) resultMap.get("generatedcode");

					String varName = "";
					String nullVarName = "false";

					List theMessages = resultGenCode == null ? null : resultGenCode.getErrorMessages();

					// hand over the error handling to handleErrors method
					if (theMessages != null && theMessages.size() > 0) {
						handleErrors(myStepPage , resultMap, expressionMap, resultGenCode, msg, errorFreeLabels, logicLineString);
					}

					if (resultGenCode != null && resultGenCode.getTertiary() != null) {
						varName = resultGenCode.getTertiary().toString();
					}
					// An empty tertiary, or the literal "", is treated as "false" for the trailing
					// comment values.
					if ("\"\"".equals(varName) || (varName.length() == 0) || ("".equals(varName))) {
						varName = nullVarName;
					}
					epilogFlag = varName;
					if (nullVarName.equals(varName)) {
						returnVariable = "false";
					} else {
						returnVariable = varName;
					}
				}
				
			}
		}
		else {
			epilogFlag = "false";
			returnVariable = "false";
		}
		
		// Lightning trace End Activity-StepWhen.
		addCode("pega.activityStepWhenEpilog(").append(getManager().getTraceInfoIDForKey(mContext.mInsHandle)).append(", ").append(true).append(", ").append(isPrimary() ? "false" : "true").append(");\n");// Don't log return

		// The generated method always returns expressionToBeReturned. returnVariable and
		// epilogFlag are emitted only as comment lines after it.
		addCode("\treturn ");

		addCode("expressionToBeReturned");

		addCode(";\n");

		
		//Leave the comments as it is
		addCode("//"+returnVariable);
		addCode("//"+epilogFlag);

		// The catch blocks close the try opened at the start of the body, so they must come after
		// the return and before the locate-page method.
		addCodeForCatchingException(this);
		handleWhenChange();

		// Add the locate page method here.
		generateLocatePageCode(getDefinition().getProperty("pyPagesAndClasses"), false);

		// go ahead and restore the condition page -- Just before the close brace of the method
		restoreConditionPage(conditionPropertyOnPage, myStepPage, singleLogic);
	}
	
	/**
	 * This helper is emitted into the generated class. A block name of "true" short-circuits to
	 * true, which matches the pyCondWhen of the synthesised old-form row.
	 */
	private void addGenerateCodeForWhenEvaluation() {
		addCode("private boolean evaluateEmbeddedWhen(String className,String blockName){");
		addCode("\n");
		addCode("if(blockName.equals(\"true\"))");
		addCode("{\n");
		addCode("return true;"); 
		addCode("\n");
		addCode("}\n");
		addCode("StringMap whenRule = new HashStringMap();");
		addCode("\n");
		addCode("whenRule.put(\"pxObjClass\",\"Rule-Access-When\");");
		addCode("\n");
		addCode("whenRule.put(\"pyClassName\",className);");
		addCode("\n");
		addCode("whenRule.put(\"pyBlockName\",blockName);");
		addCode("\n");
		addCode("return tools.evaluateWhen(whenRule);");
		addCode("\n");
		addCode("}"); 
	}
	/**
	 * @param myStepPage
	 * @param resultMap
	 * @param expressionMap
	 * @param resultGenCode
	 * @param msg
	 * @param errorFreeLabels
	 * @param logicLineString
	 */
	private void handleErrors(ClipboardPage myStepPage , Map resultMap, Map expressionMap, CodeGenerator resultGenCode, StringBuilder msg, int errorFreeLabels, String logicLineString) {
		// The first branch reports errors against the labels named by the generator. The second
		// branch recompiles each declared label alone to find the faulty one.
		List labelsWithError = (List) resultMap.get("labellist");
		List completeConditionLableList = (List) expressionMap.get("labelList");
		if (labelsWithError.size() > 0) {

			// Now comparing the labels with errors against those in expression Map
			for (int i = 0; i < labelsWithError.size(); i++) {
				String errorLabel = (String) labelsWithError.get(i);
				if (completeConditionLableList.contains(errorLabel)) {

					// If the label contains in the logic line is also present declared as condition
					// we retrieve the respective conditional field for that label
					// which is getting used for the logic line
					WhenRuleConditionData whenRuleConditionData = ((WhenRuleConditionData) expressionMap.get(errorLabel));

					addErrorMessages(whenRuleConditionData.getConditionFieldName(), resultGenCode);

					msg = StringBuilderFactory.acquire(256);
					// Making a call to the throwUnresolvedAssemblyError method to display the ErrorMessage
					msg.append("{\n").append("/*").append("Invalid expression for label").append(errorLabel).append("*/\n").append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"in ").append(mContext.mInsHandle).append(": ").append("Invalid expression for label").append("\",this);\n}");
					addCode(msg.substring(0, msg.length()));
					StringBuilderFactory.release(msg);
				}
			}
		}
		// No label was reported with errors: check each declared label on its own
		// and, if all of them are fine, report the logic line itself.
		else {
			// A one-label expression map is reused for each label, so every generateJavaForWhen
			// call sees only that label's condition.
			List tempLabelList = new ArrayList();
			Hashtable expressionMapToFindErrorProperty = new Hashtable();

			for (int i = 0; i < completeConditionLableList.size(); i++) {
				tempLabelList.clear();

				String label = (String) completeConditionLableList.get(i);
				WhenRuleConditionData ruleData = (WhenRuleConditionData) expressionMap.get(label);
				tempLabelList.add(label);
				expressionMapToFindErrorProperty.put("labelList", tempLabelList);
				expressionMapToFindErrorProperty.put(label, ruleData);

				Map errorPropertyResultMap = mFuaWhenHelper.generateJavaForWhen(expressionMapToFindErrorProperty, tempLabelList, this, false);
				CodeGenerator errorPropertyGenCode = (CodeGenerator) errorPropertyResultMap.get("generatedcode");
				List errorMessages = errorPropertyGenCode.getErrorMessages();
				if (errorMessages != null && errorMessages.size() > 0) {
					addErrorMessages(ruleData.getConditionFieldName(), errorPropertyGenCode);
					msg = StringBuilderFactory.acquire(256);
					// Making a call to the throwUnresolvedAssemblyError method to display the ErrorMessage
					msg.append("{\n").append("/*").append("Invalid expression for label").append(label).append("*/\n").append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"in ").append(mContext.mInsHandle).append(": ").append("Invalid expresson for label").append("\",this);\n}");
					addCode(msg.substring(0, msg.length()));
					StringBuilderFactory.release(msg);
				}
				else {
					errorFreeLabels++;
				}
			}

			// If every label compiles on its own, the fault lies in the logic line itself, and the
			// error is attached to pyLogic.
			if (labelsWithError.size() <= 0 && completeConditionLableList.size() == errorFreeLabels) {
				resultGenCode.getErrorMessages().add("Correct the logic line ");
				addErrorMessages(myStepPage.getProperty(".pyLogic"), resultGenCode);
				msg = StringBuilderFactory.acquire(256);
				// Making a call to the throwUnresolvedAssemblyError method to display the ErrorMessage
				msg.append("{\n").append("/*").append("Error in logic line").append(':').append(logicLineString).append("*/\n").append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"in ").append(mContext.mInsHandle).append(": ").append("Error in logic line").append("\",this);\n}");
				addCode(msg.substring(0, msg.length()));
				StringBuilderFactory.release(msg);
			}
		}

	}

	/** The comparison returns true only in the following cases - a. When Boolean FALSE is typed in logic line
	 * b. When all the labels in logic-line are declared as conditions; it returns false otherwise.  */
	public boolean compareLabelsInLogicLine(Map expressionMap, List presentLabels, Assembler aFUA, ClipboardProperty aLogicLineRef) {

		if (expressionMap == null) {
			return false;
		}

		boolean isValid = true;

		List conditionLabelList = (List) expressionMap.get("labelList");

		StringBuilder errorMsgForLogicLineLblMissing = null;

		List errorMsgList = new ArrayList();

		GeneratedCode genCodeForErrorMsg = aFUA.createGeneratedCode();

		for (int i = 0; i < presentLabels.size(); i++) {

			errorMsgForLogicLineLblMissing = new StringBuilder("Logic line contains a label:");

			errorMsgList.clear();

			boolean onlyOneLabel = presentLabels.size() == 1;

			String conditionLabel = (String) presentLabels.get(i);

			// FALSE is accepted only when it is the sole label on the line.
			if (onlyOneLabel && "FALSE".equalsIgnoreCase(conditionLabel)) {
				isValid = true;
			}
			else if (!conditionLabelList.contains(conditionLabel)) {
				errorMsgForLogicLineLblMissing.append(conditionLabel);
				errorMsgForLogicLineLblMissing.append(" That is missing declaration.");
				errorMsgList.add(errorMsgForLogicLineLblMissing.toString());
				genCodeForErrorMsg.setErrorMessages(errorMsgList);
				aFUA.addErrorMessages(aLogicLineRef, genCodeForErrorMsg);
				isValid = false;
			}
		}

		return isValid;
	}

	/**
	 * @param conditionPropertyOnPage
	 * @param isValidLabel
	 * @param isConditionBlank
	 */
	private void validateConditions(ClipboardProperty conditionPropertyOnPage, boolean isValidLabel, boolean isConditionBlank) {
		StringBuilder msg = null;
		ClipboardPage conditionPage = null;
		ArrayList allConditionLabels = new ArrayList();

		ArrayList erroMsgListForRepeatLabel = new ArrayList();
		erroMsgListForRepeatLabel.add("Duplicate label declaration.");

		GeneratedCode generatedCodeForErrorMessages = createGeneratedCode();
		generatedCodeForErrorMessages.setErrorMessages(erroMsgListForRepeatLabel);

		Iterator conditionIterator = conditionPropertyOnPage.iterator();

		while (conditionIterator.hasNext()) {

			conditionPage = ((ClipboardProperty) conditionIterator.next()).getPageValue();

			String conditionLabelonPage = conditionPage.getString("pyConditionLabel");

			ClipboardProperty conditionValue1 = conditionPage.getProperty("pyConditionValue1");
			String conditionVal = conditionValue1.getStringValue().trim();

			// blank condition values are reported as "WhenRequired"
			if (conditionVal != null && !conditionVal.equals("")) {

				// A label starting with "//" skips all further checks for that row. Blank values
				// are still reported above, before this check.
				if (conditionLabelonPage.startsWith("//")) {
					continue;
				}

				// Check against label name as boolean 'false'
				if ("FALSE".equalsIgnoreCase(conditionPage.getString("pyConditionLabel"))) {
					List errorList = new ArrayList();
					isValidLabel = false;
					msg = StringBuilderFactory.acquire(256);
					GeneratedCode generatedCodeForLabel = createGeneratedCode();
					generatedCodeForLabel.setErrorMessages(errorList);
					msg.append("{\n").append("/*").append("Invalid label name").append(':').append(conditionLabelonPage).append("*/\n").append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"in ").append(mContext.mInsHandle).append(": ").append("Invalid label name").append("\",this);\n}");
					addCode(msg.substring(0, msg.length()));
					errorList.add("Invalid label name:"+ conditionPage.getString("pyConditionLabel"));
					addErrorMessages(conditionPage.getProperty("pyConditionLabel"), generatedCodeForLabel);
					StringBuilderFactory.release(msg);
				}

				// that to check for invalid "Label" names.
				if (!FUAWhenRuleParserUtil.validateLabels(conditionPage, this)) {
					isValidLabel = false;
					msg = StringBuilderFactory.acquire(256);
					msg.append("{\n").append("/*").append("Invalid label name").append(':').append(conditionLabelonPage).append("*/\n").append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"in ").append(mContext.mInsHandle).append(": ").append("Invalid label name").append("\",this);\n}");
					addCode(msg.substring(0, msg.length()));
					StringBuilderFactory.release(msg);
				}

				String conditionLabelName = conditionPage.getString("pyConditionLabel");
				// Duplicate labels are detected without regard to case. For example, "a" followed
				// by "A" is reported as a duplicate.
				if (!allConditionLabels.contains(StringUtils.toUpperCase(null, conditionLabelName))) {
					allConditionLabels.add(StringUtils.toUpperCase(null, conditionLabelName));
				}
				else {
					ClipboardProperty conditionLabelRef = conditionPage.getProperty("pyConditionLabel");
					addErrorMessages(conditionLabelRef, generatedCodeForErrorMessages);
					isValidLabel = false;
					msg = StringBuilderFactory.acquire(256);
					msg.append("{\n").append("/*").append("Duplicate label declaration. Label").append(' ').append(conditionLabelonPage).append(' ').append("already exists").append("*/\n").append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"in ").append(mContext.mInsHandle).append(": ").append("Duplicate label declaration").append("\",this);\n}");
					addCode(msg.substring(0, msg.length()));
					StringBuilderFactory.release(msg);
				}

				// condition handling when condition field is a whole boolean.
				String conditionField = conditionPage.getString("pyConditionFieldName");
				// For a field of true or false, the value is wrapped in brackets unless it is
				// true, false or starts with "=". For example, "x>1" becomes "(x>1)".
				// restoreConditionPage strips the brackets again.
				if (conditionField.equalsIgnoreCase("true") || conditionField.equalsIgnoreCase("false")) {
					ClipboardProperty conditionRef = conditionPage.getProperty("pyConditionValue1");
					String condition = conditionRef.getStringValue().trim();
					// make sure we make it an expression, since otherwise its a literal by default
					if (!condition.equals("true") && !condition.equals("false") && condition.charAt(0) != '=') {
						// bracketize this guy and resave
						condition = StringUtils.concat(0, "(", condition, ")");
						conditionRef.setValue(condition);
					}
				}
			}
			else {
				// got a problem with the condition value
				isConditionBlank = true;
				// Blank values get the "WhenRequired" message on pyConditionValue1 instead of an
				// assembly error.
				conditionValue1.addMessage("WhenRequired\t");
			}
		}
		mLabelsValid = isValidLabel;
		mConditionsBlank = isConditionBlank;
	}

	/**
	 * @param policyConditionWhenAssembler
	 */
	private void addCodeForCatchingException(PolicyConditionWhenAssembler policyConditionWhenAssembler) {
		// rethrow chaining exceptions; log and wrap any other runtime exception

		policyConditionWhenAssembler.addCode("\n} catch (ChainingException anyChainingException) {\n").append("  throw anyChainingException;\n");

		// A null myStepPage means getStepPage failed, and this is reported with a dedicated
		// message. Any other runtime exception is logged and wrapped with the instance handle.
		policyConditionWhenAssembler.addCode("\n} catch (RuntimeException anyException) {\n").append(
				"if (myStepPage == null) {\n").append(
						"throw new IndeterminateConditionalException(\"No steppage found before when condition evaluation\");").append("}\n").append("oLog.error(\"Exception caught while evaluating when\", ").append("anyException);\n").append("throw new IndeterminateConditionalException(\"in ").append(mContext.mInsHandle).append(": \" + anyException.getMessage(), anyException);\n");

		policyConditionWhenAssembler.addCode("}\n");
	}

	/**
	 * Updates the pyWhenChange property of the definition while editing.
	 */
	private void handleWhenChange() {
		// pyWhenChange is only maintained while the rule is being edited.
		if (isEditing()) {
			ClipboardPage refPage = mFuaWhenHelper.mDeclarativeReferences;

			if (refPage != null) {
				getDefinition().put(refPage.getProperty("pyWhenChange"));
			}
			else {
				getDefinition().getProperty("pyWhenChange");
			}

			// A scratch page computes the context class and circumstance properties. The result is
			// copied back into the definition's pyWhenChange.
			ClipboardPage contextPage = ClipboardPageFactory.acquire();
			RuleDeclareUtil.determinePageContextClass(this, getDefinition(), contextPage);
			contextPage.put("pyWhenChange", getDefinition().getProperty("pyWhenChange"));
			RuleDeclareUtil.addCircumstancePropertyToWhenChange(getDefinition(), contextPage, this);
			getDefinition().put("pyWhenChange", contextPage.getProperty("pyWhenChange"));
		}
	}

	/**
	 * @param conditionPropertyOnPage
	 * @param myStepPage
	 * @param singleLogic
	 */
	private void restoreConditionPage(ClipboardProperty conditionPropertyOnPage, ClipboardPage myStepPage, boolean singleLogic) {
		Iterator conditionIter = conditionPropertyOnPage.iterator();

		while (conditionIter.hasNext()) {
			ClipboardPage conditionPage = ((ClipboardProperty) conditionIter.next()).getPageValue();
			String conditionField = conditionPage.getString("pyConditionFieldName");

			if (conditionField.equalsIgnoreCase("true") || conditionField.equalsIgnoreCase("false")) {
				ClipboardProperty conditionRef = conditionPage.getProperty("pyConditionValue1");
				String condition = conditionRef.getStringValue().trim();
				// Removing the first and last characters reverses the bracketing done in
				// validateConditions, for example "(x>1)" back to "x>1". The same skip rules keep
				// values that were never bracketed untouched.
				if (condition.length() > 0 && !conditionPage.getString("pyConditionLabel").startsWith("//") && !condition.equals("true") && !condition.equals("false") && condition.charAt(0) != '=') {
					// strip the brackets added in validateConditions
					condition = condition.substring(1);
					condition = condition.substring(0, condition.length() - 1);
					conditionRef.setValue(condition);
				}
			}
		}

		// Messages raised on the step page are moved onto pyLogic before the synthesised
		// filter-logic list is removed, so they stay visible on the rule form.
		if (singleLogic) {
			ClipboardProperty conditionalLogicList = myStepPage.getProperty(".pyCondFilterLogic");
			// add the errors if any to the set of conditions.
			if (myStepPage.hasMessages()) {
				myStepPage.getProperty(".pyLogic").addMessage(myStepPage.getMessagesAll());
			}
			conditionalLogicList.removeFromClipboard();
		}
	}

	@Override
	public void methodClose() {
		// noop
	}

	@Override
	public void methodFinish() {
		addCode("}\n");

		// What we need to do with the init and destroy methods
		generateInit();
		generateDestroy();

		// When inlining, the cleanForReuse method is not added by this assembler.
		if (!isInlining()) {
			addCleanForReuseMethod();
		}

		// Only non-embedded rules get the pooled static invoke entry point and the
		// evaluateEmbeddedWhen helper.
		if (!mAssemblerBase.isEmbedded()) {
			addImport("com.lanritec.belvarex.priv.util.RulePool");

			String javaName = getJavaName();

			addCode("private static final RulePool<").append(javaName).append("> oWhenPool = new RulePool<").append(javaName).append(">();\n");
			addCode("public static boolean invoke(PegaAPI aTools) {\n");
			// A pooled instance is reset with the caller's context, and a new one is built only
			// when the pool is empty.
			addCode(javaName).append(" when = oWhenPool.borrow();\n");
			addCode("if (when == null) {\n");
			addCode("when = new ").append(javaName).append("(aTools);\n");
			addCode("} else {\n");
			addCode("when.cleanForReuse(aTools);\n");
			addCode("}\n");
			addCode("try {\n");
			addCode("aTools.beforeEvaluateWhen();\n");
			addCode("return when.evaluate();\n");
			addCode("} finally {\n");
			// The instance is cleared with a null context before release, so a pooled object keeps
			// no reference to the last caller's context, even when evaluate throws.
			addCode("when.cleanForReuse(null);\n");
			addCode("oWhenPool.release(when);\n");
			addCode("}");
			addCode("}\n");
			addGenerateCodeForWhenEvaluation();
		}
	}

	@Override
	public void methodVersionFinish(int aVersion) {
		addCode("}\n");
	}

	private void setContextHandle() {
		// The handle is reset to "" first, so it stays empty if the database lookup fails.
		mContext.mInsHandle = "";
		// set instance handle for now, pattern matching will set
		// it again when ready.
		try {
			ClipboardPage myPrimaryPage = getDefinition();
			mContext.mInsHandle = getDatabase().getHandle(myPrimaryPage);
		} catch (DatabaseException dbe) {
			addCode("Invalid handle. Could not generate perform method.");
		}
	}

	/**
	 * Assist the <tt>PegaGenerator.addClassHeader(...)</tt> to add the "generic" class header exposed for a FUAReusable implementation
	 * @param aCode Overridden to use as buffer as FirstUseAssembler works only within support area
	 */
	@Override
	public void addClassHeader(StringBuffer aCode) {
		mAssemblerBase.addClassHeaderForFUAReusable(aCode);
	}

	private void addCleanForReuseMethod() {
		// cleanForReuse is written to the support area. restoreFocus must follow so that later
		// code goes back to the previous area.
		focusOnSupport();

		addCode("\n/**\n * This is the cleanForReuse from the WhenAssembler\n */");
		addCode("\npublic void cleanForReuse(PegaAPI aContext) {\n");
		addCode("\ttools = (PublicAPI)aContext;\n");
		addCode("\tpega = aContext;\n");
		addCode("}\n");

		restoreFocus();
	}
}
