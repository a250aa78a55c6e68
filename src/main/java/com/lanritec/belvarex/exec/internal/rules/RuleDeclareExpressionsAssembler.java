/*
 * Generates the Java method for one declarative expression rule, which computes a target property
 * from ordered when-conditioned rows plus a default expression, and validates that rule's
 * definition while it is being edited. methodBody does most of the work. It resolves the page
 * context class, then emits a try block in which the first row whose condition is true sets
 * evaluationResult. A finally block follows that runs the default expression when no row matched
 * and restores backward chaining. When editing, it also records messages on the definition page
 * for duplicate targets, circumstance conflicts, chaining-mode problems and declarative loops. It
 * finds loops by walking decision-rule references and the legacy chaining network. All generated
 * text goes through the inherited addCode buffer, between what RuleDeclareUtil.standardMethodStart
 * and standardMethodEnd emit.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.IRulesetContext;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.clipboard.ClipboardUtilities;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ExpressionRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ReferencedRule;
import com.lanritec.belvarex.exec.external.util.collections.ListOfObject;
import com.lanritec.belvarex.exec.internal.PRExecProviderImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.ChainingRuleDesignation;
import com.lanritec.belvarex.exec.internal.declare.infengine.DeclarativeCommonImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.IVariableDesignation;
import com.lanritec.belvarex.exec.internal.declare.infengine.IVariableReference;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DecisionRuleImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DeclarativeCacheManagerImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ExpressionRuleImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.LegacyNetwork;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.declare.ITrackableReference;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Assembler for a single expression rule; methodHeader, methodBody and methodFinish each append to
 * the shared code buffer, so the generated method is only well formed when they run in that order.
 */
public class RuleDeclareExpressionsAssembler extends Assembler implements JavaGenerator {

    /**
     * Registered with ModuleVersion when the class loads; nothing else in this class reads the
     * value.
     */
    private static final String VERSION = ModuleVersion.register("$Id: RuleDeclareExpressionsAssembler.java 137386 2015-05-25 05:45:57Z builduser $");

    /**
     * Used for debug traces of the rule keys and loop search, and for logging database errors met
     * during validation.
     */
    private static final LogHelper oLog = new LogHelper(RuleDeclareExpressionsAssembler.class);

 	/**
 	 * The first-use assembler is cast to Assembler so its state is shared; an object that is not
 	 * an Assembler raises ClassCastException here. The declarative flag set here is the one
 	 * methodBody switches off briefly while translating the target.
 	 */
 	public RuleDeclareExpressionsAssembler(FirstUseAssembler aFUA) {
		super((Assembler) aFUA);
		setLocatePageSupported(true);
		setDeclarativeRule(true);
	}

	@Override
	public void finishCtor(IExecutable aCaller,String aPrimaryPageClassForAssembly)  {

		super.finishCtor(aCaller, aPrimaryPageClassForAssembly);

	}

	/**
	 * Expression rules take no parameter pages, so both parameter names are null.
	 */
	@Override
	public String getParametersName() { return null; }
	@Override
	public String getLocalParametersName() { return null; }
	/**
	 * Comma-separated interface names written into the generated class declaration.
	 */
	@Override
	public String getInterfaceName() { return "Activity, FUASupport, FUAReusable"; }
	@Override
	public String getPagesAndClassesName() { return ".pyPagesAndClasses"; }

	@Override
	public String getConstructorBody(){
		return "\t\tcleanForReuse(aContext);\n";
	}

	@Override
	public void methodCall(String aMethodName, ExpressionMap aKeys) {
		// nothing to generate
		throw new UnsupportedOperationException("RuleDeclareExpressionsAssembler-methodCall");
	}

	@Override
	public void methodHeader() {
	    if (oLog.isDebugEnabled()) oLog.debug("Keys:" + getKeys());
		RuleDeclareUtil.standardMethodStart(this);
	}

	@Override
	public byte methodAccess(ExpressionMap aKeys) {
		if (noInlining() ) {
			methodCall(null, aKeys);
		    return 0;
		}
		else {
		    return 1;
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
		// A non-null description means this definition was chosen as a circumstance-qualified
		// rule, so a trace event records which one.
		String circPropDesc = DeclarativeCommonImpl.getInstance().getCircumstancePropertyDescription(getDefinition());
		if (circPropDesc != null) {
			addCode(RuleDeclareUtil.logTraceEvent(this, RuleDeclareUtil.eventType(getDefinition().getString("pxObjClass")), "Circumstance resolution",
					null, aCircumstanceCount,  "Selected qualified rule: " + circPropDesc));
		}

		ClipboardPage curDefinition = getDefinition();

		// Scratch page that carries values between the RuleDeclareUtil helpers: page class, class
		// name, current row number, and the pyWillChange and pyWhenChange lists that are read back
		// after generation.
		ClipboardPage contextPage = ClipboardPageFactory.acquire();
		// The stored instance key is preferred; otherwise the handle is computed from the
		// database. When that fails, insHandle stays null and the duplicate check below then
		// excludes no rule as being this one.
		String insHandle = curDefinition.getStringIfPresent("pzInsKey");

		if (insHandle == null) {
			try {
				insHandle = getDatabase().getHandle(curDefinition);
			} catch (DatabaseException aBadClassException) {
				addCode("Invalid handle. Could not generate perform method.");
			}

		}
		// Copies pyPagesAndIndexes into the pages-and-classes data before the locate-page method
		// name is fixed for this circumstance.
		PREngineProvider.getGen().getFUAHelper().checkAndCopyPagesAndClasses(getDefinition(), "pyPagesAndIndexes");
		setLocatePageMethodName("locatePage_circum" + aCircumstanceCount);

		// When no page context class can be determined, nothing further is generated for this
		// rule.
		String localClassName = RuleDeclareUtil.determinePageContextClass(this, curDefinition, contextPage);

		if (localClassName == null) {
			return;
		}

		RuleDeclareUtil.generatePageContextCode(localClassName, this);

		// The helpers called later read the page class and applies-to class from the context page.
		contextPage.putString("pyPageClass", curDefinition.getClassName());
		contextPage.putString("pyClassName", curDefinition.getString("pyClassName"));

		addCode("\n");
		addCode("// Pega-RULES Declarative Processing Rule Instance\n");

		addCode("\n");
		// Makes the context class the current step page so the target and every row translate
		// relative to it; the Java finally further down pops it.
		pushStepPage("", localClassName, true, false);
		String targetProperty = curDefinition.getString("pyTargetProperty");
		// This first, declarative-mode translation is what addWillChange uses to record the target
		// as a property that this rule changes.
		CodeGenerator genCodeLeft = translateExpression(targetProperty, curDefinition.getProperty("pyTargetProperty"), null, false);

		RuleDeclareUtil.addWillChange(genCodeLeft, contextPage, this);

		// A first-match-in-parents default changes several steps below: no currentProperty code,
		// extra mode and context checks, conditional rows flagged as errors, and detected loops
		// only logged.
		boolean defaultExprIsFirstMatching = getDefinition().getString(".pyDefaultExpression.pyExpressionType").equalsIgnoreCase("FIRSTMATCHINPARENTS");

		// Re-translating with the declarative flag off gives the plain accessor used as
		// currentProperty; the flag is set back at once so later rows still translate
		// declaratively.
		if(!defaultExprIsFirstMatching) {
			setDeclarativeRule(false);
			genCodeLeft = getJavaForExpression(targetProperty, curDefinition.getProperty("pyTargetProperty"), false);
			setDeclarativeRule(true);
			setDeclarativeTarget(genCodeLeft);

			String tertiaryLeft = genCodeLeft.getTertiary();

			addCode("currentProperty = ").append(tertiaryLeft).append(";\n");
			addCode("tools.getInfEngUtils().setCurrentTargetProperty(currentProperty);\n");
		}

		// The generated code turns on backward chaining unless missing properties are allowed. The
		// finally block after the default expression restores the original value.
		addCode("boolean pzOriginalBCValue = pega.isBackwardChaining();\n");
		addCode("if (!pzAllowMissingProperties) pega.setBackwardChaining(true);\n");

		// Opens the generated try whose end, catch blocks and finally are emitted after the
		// condition rows, or at the duplicate-target exit below.
		addCode("try {\n");
		addCode("boolean varTrue;\n");
		addCode("boolean varFalse;\n");
		addCode("String useClass = null;\n");
        addCode("boolean varWhenName;\n");

		// The duplicate check runs only while editing, and is skipped when the build was started
		// from the inference engine's updateChangeProperties frame.
		if (isEditing()){
		    //Check for duplicate target prop and circumstance - Start
		    com.lanritec.belvarex.priv.PegaAPI pega = (com.lanritec.belvarex.priv.PegaAPI)getThread().getPublicAPI();
		    if (pega != null && !pega.getStackFrame().getLabel().equals("InferenceEngine.updateChangeProperties()")){
	    		RuleDeclareUtil.checkForMatchingFormData(this, getDefinition());
	    		// Finds every expression rule on the same applies-to class whose target is
	    		// pyPageContext followed by the target, e.g. an empty context and ".Total" gives
	    		// ".Total".
	    		List<ExpressionRule>	 erMatches = PREngineProvider.getExec().getDescribeUtils().getExpressionRulesForTargetReference(
	    				(IPRThread)getThread(), curDefinition.getString("pyClassName"), curDefinition.getString("pyPageContext") + targetProperty);

	    		if(erMatches != null){
	    			ExpressionRuleImpl erMatch;
	    			String sMatchingRulesInsKey = null;
    				for (int i = 0; i < erMatches.size(); i++){
	    				erMatch = (ExpressionRuleImpl)erMatches.get(i);

	    				    // Excludes the rule being edited by comparing handles.
	    				    if(insHandle == null || !insHandle.equals(erMatch.getHandle())){
	    				        // A rule that is not Bound is a duplicate only with the same
	    				        // target, class, ruleset and version, and with neither rule
	    				        // circumstanced; Bound rules match on the same terms without the
	    				        // target comparison.
	    				        if(!erMatch.getContextBehavior().equals("Bound")){
		    				        if (erMatch.getTargetProperty().equals(targetProperty) &&
		    				            erMatch.getAppliesTo().equals(curDefinition.getString("pyClassName")) &&
		    				            erMatch.getRuleSetName().equals(curDefinition.getString("pyRuleSet")) &&
		    				            erMatch.getRuleSetVersion().equals(curDefinition.getString("pyRuleSetVersion")) &&
		    				            !erMatch.hasCircumstance() &&
		    				            !RuleDeclareUtil.hasCircumstance(curDefinition)) {
		    				        	sMatchingRulesInsKey = erMatch.getHandle();
		    				        	break;
		    				        }
	    				        }else{
	    				        	if (erMatch.getAppliesTo().equals(curDefinition.getString("pyClassName")) &&
			    				            erMatch.getRuleSetName().equals(curDefinition.getString("pyRuleSet")) &&
			    				            erMatch.getRuleSetVersion().equals(curDefinition.getString("pyRuleSetVersion")) &&
			    				            !erMatch.hasCircumstance() &&
			    				            !RuleDeclareUtil.hasCircumstance(curDefinition)) {
			    				        	sMatchingRulesInsKey = erMatch.getHandle();
			    				        	break;
	    				        	}
	    				        }
	    				}
    				}
	    			// On a duplicate, the other rule's key is attached to the target property
	    			// after a tab, and the generated try is closed with an empty finally so the
	    			// output still parses; no condition rows are generated.
	    			if(sMatchingRulesInsKey != null){
			    	 	curDefinition.getProperty("pyTargetProperty").addMessage("ATNParser-DuplicateTarget\t" + sMatchingRulesInsKey);

				    		addCode("} // End of try block\n");
							addCode("finally {}\n");
					return;
	    			}
	    		}
    		}
	    	//Check for duplicate target prop and circumstance - End
		}
    	// Circumstanced variants must agree with their siblings on chaining mode and context
    	// behaviour; a conflict found during assembly ends generation here.
    	if (RuleDeclareUtil.hasCircumstance(curDefinition)) {
    		if (findAndRecordSimilarityConflicts(this, (com.lanritec.belvarex.priv.PegaAPI)getThread().getPublicAPI(), curDefinition)) {
    			return;
    		}
		}
    	ClipboardPage defaultExprPage = null;

    	try {

			// Each element of pyConditionList is one when/expression row, handled in list order.
			ClipboardProperty expressionList = curDefinition.getProperty(".pyConditionList");
			// For a first-match-in-parents default these checks only add messages; generation
			// carries on.
			if(defaultExprIsFirstMatching) {
				if (!getDefinition().getString("pyMode").equalsIgnoreCase("INPUTSCHANGE")) {
					getDefinition().addMessage("pzRANeedsWhenInputChanges");
				}
				if (!getDefinition().getString("pyContextBehavior").equalsIgnoreCase("Free")) {
					getDefinition().addMessage("pzRANeedsRegardless");
				}
				if (getDefinition().getString("pyClassName").equals("@baseclass")) {
					getDefinition().addMessage("pzRACantUsebaseclass");
				}
			}
			Iterator exprIter = expressionList.iterator();

			// Rows are numbered from 1 and published on the context page, so the third row writes
			// "3" to rowNum.
			int row = 0;
			while (exprIter.hasNext()) {
				row ++;
				ClipboardPage exprPage = ((ClipboardProperty)exprIter.next()).getPageValue();
				exprPage.putString("pyTargetProperty", curDefinition.getString("pyTargetProperty"));
	        	contextPage.putString("rowNum", String.valueOf(row));

	        	// conditional rows may not use the first-match-in-parents expression type
				if (exprPage.getString(".pyExpressionType").equalsIgnoreCase("FIRSTMATCHINPARENTS")) {
					exprPage.addMessage("pzRANotOnConditional");
				}

	        	// A row is generated only if it names a when; while editing, a row with an empty
	        	// expression is still generated so that its errors can be recorded.
	        	if(exprPage.getString(".pyWhen").length() > 0 && (isEditing() || exprPage.getString(".pyExpression").length() > 0)) {

	        		// The default is required
		        	if(defaultExprIsFirstMatching) {
						exprPage.addMessage("pzRANoCondExpressionAllowed");
					}

	        		// If the target doesn't fit the property path requirements, add anyway so that the method can get deleted and the error message can be added to it
	        		addCode("if(!evaluationResult){\n");

					String conditionVar = RuleDeclareUtil.evaluateCondition(exprPage, contextPage, this, aCircumstanceCount);
					addCode("\nevaluationResult = "+conditionVar+";\n");
					addCode(RuleDeclareUtil.logTraceEvent(this, RuleDeclareUtil.eventType(curDefinition.getClassName()), "When " + exprPage.getString(".pyWhen").trim(),
						"evaluationResult", aCircumstanceCount));

					addCode("if(evaluationResult){\n");

					// The row's value is assigned through genCodeLeft, the target accessor
					// translated above.
					addCode(RuleDeclareUtil.evaluateExpression(exprPage, contextPage, this, genCodeLeft, aCircumstanceCount));
					// close when block
					addCode("\n}\n}\n");
	        	}
			}

			// A ChainingException sets evaluationResult to true, so the default is skipped, while
			// stale or parentless references set it to false, so the default still runs in the
			// finally.
			addCode("} // End of try block\n");

			appendCatchBlocks();

			addCode("} finally {\n");

			// The default expression runs inside its own try so that it gets the same catch
			// handling, and its inner finally restores backward chaining.
			addCode("try {\n");

			addCode("if(!evaluationResult){\n");

			defaultExprPage = curDefinition.getPage(".pyDefaultExpression");
			defaultExprPage.putString("pyTargetProperty", curDefinition.getString("pyTargetProperty"));
			// Do the default expression

			addCode(RuleDeclareUtil.evaluateExpression(defaultExprPage, contextPage, this, genCodeLeft, aCircumstanceCount));
			// close !evaluationResult block
			addCode("}\n");

			addCode("}\n");

			appendCatchBlocks();
			addCode("} finally {\n");
			// Mirrors the earlier switch: backward chaining is restored only when it could have
			// been changed.
			addCode("if (!pzAllowMissingProperties) pega.setBackwardChaining(pzOriginalBCValue);\n");

    		// close finally block
			addCode("}\n");

			// close the rule method block
			addCode("}\n");

			// Adds manual change data gathered on the context page once all code for the rule has
			// been emitted.
			RuleDeclareUtil.addManualChanges(contextPage, this);


		} finally {
			// Always pop out of the page context
			popStepPage();
		}

		// Generates the locate-page method whose name was set for this circumstance.
		generateLocatePageCode(getDefinition().getProperty("pyPagesAndClasses"), false);

		// Post-processing below needs the default expression page, so it stops if that page was
		// never reached.
		if ( localClassName == null || defaultExprPage == null) {
			return;
		}

		// remove the default expression's nondeclared properties if editing, otherwise, add when change to default expression
		ClipboardProperty pyWhenChange = contextPage.getProperty("pyWhenChange");

		// While editing, any earlier pyWhenChange is dropped from the default page before the new
		// list is added. Rules that are not legacy also get their chaining mode derived from that
		// list.
		if (isEditing()) {
			defaultExprPage.remove("pyWhenChange");
		    
		    if(!curDefinition.getBoolean(".pyIsLegacy")) { // if it's new/not modified ...
		        setChainingModeForNewExpression(pyWhenChange, curDefinition, defaultExprIsFirstMatching);
		    }
		}

		// The collected when-changes are stored on the default expression page. With none in
		// forward mode while editing, the ruleset context must hold decision rule references;
		// otherwise an error is put on the expression and validation stops.
		if (pyWhenChange.size() > 0) {
			defaultExprPage.put("pyWhenChange", pyWhenChange);
		}
		else {
			String sChainingMode =  getDefinition().getString(".pyMode");
    		if (sChainingMode.equalsIgnoreCase("INPUTSCHANGE") && isEditing()) {
    			// verify that decision rules exist in the ruleset list
				try{
					IRulesetContext rciLookup = (IRulesetContext)getDatabase().getRulesetContext(getDefinition());
					if(!rciLookup.containsDecisionRuleReferences()){
						defaultExprPage.getProperty(".pyExpression").addMessage("FUAManager-MissingReference");
						if (defaultExprPage.getProperty(".pyExpression").hasAttrError()) {
							((ClipboardPageAPI) curDefinition).setValid(false);
						}
						return;
					}
				} catch (DatabaseException dbEx) {
					oLog.error(dbEx.getMessage(), dbEx);
					curDefinition.addMessage("Database-General\t"+dbEx.getMessage());
				}
			}
			// it's ok to have a when statement with no when change
		}

		// The definition's pyWillChange is replaced with the list gathered during this build,
		// whenever inlining is on or the rule is being edited.
		if (!noInlining() || isEditing()) {
			ClipboardProperty pyWillChange = contextPage.getProperty("pyWillChange");

			curDefinition.remove("pyWillChange");
			curDefinition.put("pyWillChange", pyWillChange);
		}
		
		// Loop checks run only while editing with no messages so far, and not from the
		// updateChangeProperties frame.
		if (isEditing() && !getDefinition().hasMessages()){
		    com.lanritec.belvarex.priv.PegaAPI pega = (com.lanritec.belvarex.priv.PegaAPI)getThread().getPublicAPI();
		    if (pega != null && !pega.getStackFrame().getLabel().equals("InferenceEngine.updateChangeProperties()")){
		        if (oLog.isDebugEnabled()) oLog.debug("Starting Infinite Loop Check For: "+insHandle);

		        // If the rule is not cached yet, loading the global class caches its rules, and
		        // the lookup is tried again.
		        ExpressionRuleImpl erRef = (ExpressionRuleImpl)PREngineProvider.getExec().getDescribeUtils().getRuleIfPresent(insHandle);

		        if (erRef == null){ // not cached yet, load the global class's rules
		            ((DeclarativeCacheManagerImpl)PREngineProvider.getExec().getDeclarativeCacheManager()).getGlobalClass((IPRThread)getThread(), curDefinition.getString("pyClassName"));
		            erRef = (ExpressionRuleImpl)PREngineProvider.getExec().getDescribeUtils().getRuleIfPresent(insHandle); // redefine it after caching global class's rules
		        }

		        // Use the full definition when required, otherwise create a temporary definition.
			    try {
    		        // The check must see the current edits: either the cached rule is prepared
    		        // from the definition page, or a new rule object is built from it. Failures
    		        // become messages, and erRef keeps whatever value it had.
    		        if(erRef != null && erRef.requiresFullDefinition()) {
        		        erRef.prepareFullDefinition((IPRThread)getThread(), curDefinition);
                    }
                    else {
                        erRef = new ExpressionRuleImpl((IPRThread)getThread(), curDefinition, PRExecProviderImpl.getInternalDeclarativeCacheManagerImpl());
                    }
			    }
			    catch(DatabaseException dbEx) {
			        oLog.error(dbEx.getMessage(), dbEx);
			        curDefinition.addMessage("Database-General\t"+dbEx.getMessage());
			    } catch (IllegalStateException isEx) {
			        getDefinition().addMessage("pzJavaExceptionForRule\t" + isEx.getMessage());
			    }
		        
			    if (erRef != null) {
			    	
			        // Enhanced validation compares the rule's target with its own inputs and with
			        // the inputs of every decision rule it reaches.
			        if(DeclarativeCommonImpl.getInstance().isEnhancedExpressionValidationEnabled()) {
			            // Picks the target reference with the longest original string, keeping the
			            // earliest on ties; ".A" and ".Order.Total" give ".Order.Total".
			            List lstTargetRefs = erRef.getTargetReferences();
			            ITrackableReference itrTarget = null;
			            for(int i = 0; i < lstTargetRefs.size(); i++) {
			                if(itrTarget == null) itrTarget = (ITrackableReference)lstTargetRefs.get(i);
			                else {
			                    ITrackableReference itrCandidate = (ITrackableReference)lstTargetRefs.get(i);
			                    if(itrCandidate.getOriginalReference().length() > itrTarget.getOriginalReference().length()) {
			                        itrTarget = itrCandidate;
			                    }
			                }
			            }
			            ClassDefinition cdTargetLeafClass = getThread().getDatabase().getClassDef(itrTarget.getLeafChangeClass());
			            // The direct target-versus-input check is skipped for
			            // first-match-in-parents defaults.
			            if(!getDefinition().getString(".pyDefaultExpression.pyExpressionType").equals("FIRSTMATCHINPARENTS")) {
    			            List lstInputRefs = erRef.getWatchReferences();
    			            if(lstInputRefs != null) {
        			            for(int i = 0; i < lstInputRefs.size(); i++) {
        			                ITrackableReference itrInput = (ITrackableReference)lstInputRefs.get(i);
        			                // An input is a candidate when its leaf class equals the
        			                // target's leaf class or descends from it, and its leaf
        			                // property is the same.
        			                if(
        			                        (itrInput.getLeafChangeClass().equals(itrTarget.getLeafChangeClass()))
        			                    ||  (cdTargetLeafClass.isAncestorOf(itrInput.getLeafChangeClass())))
									{
        			                    // NOTE: the assumption is that entire ref strings are used.
        			                    if(
        			                            (itrInput.getLeafChangeProperty().equals(itrTarget.getLeafChangeProperty())))
										{
											PropertyReference.I prTarget = PropertyReferencePool.get(itrTarget.getOriginalReference(), true);
											PropertyReference.I prInput = PropertyReferencePool.get(itrInput.getOriginalReference(), true);
        			                        // compare target and input
        			                        if(erRef.getContextBehavior().equals("Bound")) {
        			                            if(prTarget.equals(prInput)) {
        			                                getDefinition().addMessage("DeclarativeLoop\t"+insHandle+"\t"+prTarget.toString());
        			                            }
        			                        }
        			                        else {
        			                            if(prTarget.endsWith(prInput, false) || prInput.endsWith(prTarget, false)) {
        			                                getDefinition().addMessage("DeclarativeLoop\t"+insHandle+"\t"+prTarget.toString());
        			                            }
        			                        }
        			                    }
        			                }
        			            }
    			            }
                        }

			            // When the ruleset context holds decision references, the rule's own list
			            // is replaced by a fresh list filled from the ruleset search.
			            List lstRuleRefs = erRef.getRuleReferences();
			            try {
			                IRulesetContext rciLookup = (IRulesetContext)getDatabase().getRulesetContext(curDefinition);
				            if(rciLookup.containsDecisionRuleReferences()) {
				                // lstRuleRefs will override any decision rules identified in the above search.
				                // Unless we get to the really complex multiple ruleset list location override there
				                // really isn't any situation where it would have been helpful to keep anything but
				                // the ones dynamically found in searching the rulesets.
				                if(lstRuleRefs == null) {
				                    lstRuleRefs = new ArrayList();
				                }
				                else {
				                    lstRuleRefs = new ArrayList();
				                }
				                rciLookup.createReferencedRuleObjects(lstRuleRefs);
				            }
			            }
			            catch(DatabaseException dbEx) {
			                getDefinition().addMessage("Database-General\t"+dbEx.getMessage());
			            }
			            if(lstRuleRefs != null) {
			                // figure out what a valid key for this rule would be
			                String sRefRuleAppliesTo = erRef.getPageContext().equals("") ? erRef.getAppliesTo() : erRef.getPageContextClass();
			                // create a local to dynamically feed back into
			                ArrayList alProcessThese = new ArrayList(lstRuleRefs);
			                ArrayList alSearchStrands = new ArrayList();	// shadow list
			                // The starting rule references each begin with an empty path of their own.
			                for(int i = 0; i < alProcessThese.size(); i++) alSearchStrands.add(new ArrayList());
			                while(alProcessThese.size() != 0) {
			                    ReferencedRule rrEntry = (ReferencedRule)alProcessThese.remove(0);
			                    // create a local list of rule keys for an infinite loop entry if one is found
			                    ArrayList alSearchPath = null;
			                    // If the paths run short, an empty path is used.
			                    if(alSearchStrands.size() != 0) alSearchPath = (ArrayList)alSearchStrands.remove(0);
			                    else alSearchPath = new ArrayList();

			                    // Every key property except pyClassName is set to the reference's
			                    // purpose. With keys [pyClassName, pyPurpose], pyPurpose gets the
			                    // purpose and pyClassName gets the starting rule's class.
			                    List lstKeyNames = getThread().getDatabase().getClassDef(rrEntry.getObjClass()).getKeyPropertyList();
			                    HashStringMap hsmKeys = new HashStringMap();
			                    hsmKeys.putString("pxObjClass", rrEntry.getObjClass());
			                    for(int j = 0; j < lstKeyNames.size(); j++) {
			                        if(lstKeyNames.get(j).equals("pyClassName")) continue; // the appliesTo is determined by the starting rule
			                        hsmKeys.putString((String)lstKeyNames.get(j), rrEntry.getPurpose());
			                    }
			                    hsmKeys.putString("pyClassName", sRefRuleAppliesTo);
			                    ClipboardPage cpDecision = null;
			                    try {
			                        // A decision that cannot be opened is logged and that branch
			                        // is dropped.
			                        cpDecision = getDatabase().openDefault(hsmKeys, /* aCopyFlag */ false);
			                    }
			                    catch(DatabaseException dbEx) {
			                        oLog.error("Error validating decision from declarative: "+dbEx.getMessage(), dbEx);
			                    }
			                    if(cpDecision == null) {
			                        continue;
			                    }
			                    DecisionRuleImpl drMatch = null;
			                    try {
			                        drMatch = new DecisionRuleImpl((IPRThread)getThread(), cpDecision, PRExecProviderImpl.getInternalDeclarativeCacheManagerImpl());
			                    }
			                    catch(DatabaseException dbEx) {
			                        oLog.error("Error obtaining decision from declarative: "+dbEx.getMessage(), dbEx);
			                    }
			                    if(drMatch != null) {
			                        // A handle already on its own path is a cycle, so the path [A,
			                        // B] reaching A is reported as "[A, B, A]" and that branch
			                        // stops.
			                        if(alSearchPath.contains(drMatch.getHandle())) {
			                            alSearchPath.add(drMatch.getHandle());
        			                    getDefinition().addMessage("DeclarativeLoop\t"+insHandle+"\t"+alSearchPath.toString());
                                        continue;
			                        }
				                    List lstAlsoRefs = drMatch.getRuleReferences();
				                    if(lstAlsoRefs != null && lstAlsoRefs.size() != 0) {
				                        // Each reference found in this decision is queued with a
				                        // copy of the path extended by this decision's handle.
				                        ArrayList alNewStrand = new ArrayList(alSearchPath); // copy the path if we have to branch
				                        alNewStrand.add(drMatch.getHandle());
				                        for(int i = 0; i < lstAlsoRefs.size(); i++) {
				                            alProcessThese.add(lstAlsoRefs.get(i));
				                            alSearchStrands.add(alNewStrand);
				                        }
				                    }
				                    List lstDecInputRefs = drMatch.getWatchReferences();
				                    if(lstDecInputRefs != null) {
	        			                for(int i = 0; i < lstDecInputRefs.size(); i++) {
	        			                    ITrackableReference itrInput = (ITrackableReference)lstDecInputRefs.get(i);
	        			                    if(
	        			                            (itrInput.getLeafChangeClass().equals(itrTarget.getLeafChangeClass()))
	        			                        ||  (cdTargetLeafClass.isAncestorOf(itrInput.getLeafChangeClass())))
											{
	        			                        // NOTE: the assumption is that entire ref strings are used.
	        			                        if(
	        			                                (itrInput.getLeafChangeProperty().equals(itrTarget.getLeafChangeProperty())))
												{
													PropertyReference.I prTarget = PropertyReferencePool.get(itrTarget.getOriginalReference(), true);
													// The input reference is prefixed with the
													// expression rule's page context before it is
													// compared with the target.
													PropertyReference.I prInput = PropertyReferencePool.get(erRef.getPageContext() + itrInput.getOriginalReference(), true);
	        			                            // compare target and input
	        			                            if(erRef.getContextBehavior().equals("Bound")) {
	        			                                if(prTarget.equals(prInput)) {
	        			                                    alSearchPath.add(drMatch.getHandle());
	        			                                    getDefinition().addMessage("DeclarativeLoop\t"+insHandle+"\t"+prTarget.toString() + ", " + alSearchPath.toString());
	        			                                }
	        			                            }
	        			                            else {
	        			                                if(prTarget.endsWith(prInput, false) || prInput.endsWith(prTarget, false)) {
	        			                                    alSearchPath.add(drMatch.getHandle());
	        			                                    getDefinition().addMessage("DeclarativeLoop\t"+insHandle+"\t"+prTarget.toString() + ", "+ alSearchPath.toString());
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
			        
			        // this portion evaluates possible infinite loops along target/when change nodes
		            ClipboardPage cpDummyPage = getThread().createPage(erRef.getAppliesTo(), null);
		            LegacyNetwork lnCheck = PRExecProviderImpl.getInternalDeclarativeCacheManagerImpl().getLegacyNetwork((IPRThread)getThread(), 1, cpDummyPage);

		            List lstInputs = erRef.getWatchReferences();
		            List lstOutputs = erRef.getTargetReferences();

		            if(lstInputs != null && lstOutputs != null && lstInputs.size() > 0 && lstOutputs.size() > 0) {
		                ArrayList alProcessLists = new ArrayList();
		                ArrayList alAlreadyConsideredLists = new ArrayList();
		                // Forward (INPUTSCHANGE) starts from the inputs, follows rules that
		                // compute each variable and then their inputs, and checks against the
		                // outputs. Backward starts from the outputs, follows rules that use them
		                // and then their outputs, and checks against the inputs.
		                boolean bIsForward = erRef.getInvocationMode().equals("INPUTSCHANGE");
		                List lstPrimeWith = bIsForward ? lstInputs : lstOutputs;
		                List lstCheckAgainstIVDs = bIsForward ? lstOutputs : lstInputs;
		                for(int i = 0; i < lstPrimeWith.size(); i++) {
		                    ITrackableReference itrSourceRef = (ITrackableReference)lstPrimeWith.get(i);
		                    IVariableReference ivdEntry = null;
		                    try {
		                        // If the ruleset context cannot be read, the error is recorded and
		                        // the lookup is retried without a context.
		                        ivdEntry = lnCheck.getVariableDesignation(itrSourceRef.getOriginalReference(), getDatabase().getRulesetContext(curDefinition));
		                    }
		                    catch(DatabaseException dbEx) {
		                        getDefinition().addMessage("Database-General\t"+dbEx.getMessage());
		                        ivdEntry = lnCheck.getVariableDesignation(itrSourceRef.getOriginalReference(), null);
		                    }
		                    // Each starting variable becomes a one-element chain with its own
		                    // empty set of visited rules.
		                    if(ivdEntry != null) {
		                        ArrayList alEvalChain = new ArrayList();
		                        alEvalChain.add(ivdEntry);
		                        alProcessLists.add(alEvalChain);
		                        alAlreadyConsideredLists.add(new ArrayList());
		                    }
		                }

						// Comparison targets are converted once into property references so that
						// each chained variable's path reference can be compared with equals.
						List lstCheckAgainst = new ArrayList();

		                for(int i = 0; i < lstCheckAgainstIVDs.size(); i++) {
		                    ITrackableReference itrSourceRef = (ITrackableReference)lstCheckAgainstIVDs.get(i);

							PropertyReference.I prConverted = PropertyReferencePool.get(itrSourceRef.getOriginalReference(), true);
		                    lstCheckAgainst.add(prConverted);
		                }

		                int numProcessed = 0;
		                int maxSize = 0;
		                if (oLog.isDebugEnabled()) oLog.debug("Beginning loop detection for " + getKeys());
		                // Breadth-first over chains that alternate variable, rule, variable;
		                // maxSize and numProcessed feed only the debug summary.
		                while(alProcessLists.size() != 0) {
		                	maxSize = Math.max(maxSize, alProcessLists.size());
		                    ArrayList alEvalChain = (ArrayList)alProcessLists.remove(0);
		                    ArrayList alAlreadyConsidered = (ArrayList)alAlreadyConsideredLists.remove(0);
		                    if (oLog.isDebugEnabled()) oLog.debug("Checking Chain: " + alEvalChain);
		                    IVariableDesignation ivdEntry = (IVariableDesignation)alEvalChain.get(alEvalChain.size() - 1);	// last designation
		                    ListOfObject looRulesToCheck = bIsForward ? ivdEntry.getRulesThatCompute() : ivdEntry.getRulesThatUse();
		                    if(looRulesToCheck != null) {
		                        for(int i = 0; i < looRulesToCheck.size(); i++) {
		                            ChainingRuleDesignation crdReferenced = (ChainingRuleDesignation)looRulesToCheck.get(i);
		                            // Visited rule keys are kept per chain and copied on
		                            // extension, so a rule is walked once per branch while sibling
		                            // branches may still reach it.
		                            if(alAlreadyConsidered.contains(crdReferenced.getRuleKey())) {
		                            	if (oLog.isDebugEnabled()) oLog.debug("Already walked references for: " + crdReferenced.getRuleKey());
		                            	continue; // skip if already walked
		                            }
		                            alAlreadyConsidered.add(crdReferenced.getRuleKey());
		                            ListOfObject looCheckThese = bIsForward ? crdReferenced.getInputVariables() : crdReferenced.getOutputVariables();
		                            if(looCheckThese != null && looCheckThese.size() > 0) {
		                                for(int j = 0; j < looCheckThese.size(); j++) {
		                                    IVariableReference ivdChainedRef = (IVariableReference)looCheckThese.get(j);

		                                    boolean halting = false;

		                                    for (int k = 0; k < lstCheckAgainst.size(); k++){

		                                        // The report reads as a ring: this rule, each chain
		                                        // entry, the rule reached, the matched reference,
		                                        // and this rule again, e.g. "R1, .Total, R2, .Price,
		                                        // R1".
		                                        if(ivdChainedRef.getPropertyPathReference().equals(lstCheckAgainst.get(k))) {
												   //Report loop detection
		                                           StringBuilder sbLoopChain = StringBuilderFactory.acquire();
		                                           sbLoopChain.append(insHandle);
		                                           for(int x = 0; x < alEvalChain.size(); x++) {
		                                               sbLoopChain.append(", ");
		                                               Object objEntry = alEvalChain.get(x);

		                                               if(objEntry instanceof ChainingRuleDesignation) {
		                                                   sbLoopChain.append(((ChainingRuleDesignation)objEntry).getRuleKey());
		                                               }
		                                               else if(objEntry instanceof IVariableReference) {
		                                                   sbLoopChain.append(((IVariableReference)objEntry).getPropertyPath());
		                                               }
		                                               else {
		                                                   throw new IllegalStateException("Unknown object encountered during infinte loop check");
		                                               }
		                                           }
		                                           sbLoopChain.append(", ");
		                                           sbLoopChain.append(crdReferenced.getRuleKey());
		                                           sbLoopChain.append(", ");
		                                           sbLoopChain.append(lstCheckAgainst.get(k));
		                                           sbLoopChain.append(", ");
		                                           sbLoopChain.append(insHandle);
		                                           String msg = "DeclarativeLoop\t"+insHandle+"\t"+StringBuilderFactory.exchangeForString(sbLoopChain);

		                                           // Loops through a first-match-in-parents default are
		                                           // logged at debug level and not recorded on the
		                                           // definition.
		                                           if (getDefinition().getString(".pyDefaultExpression.pyExpressionType").equals("FIRSTMATCHINPARENTS")){
		                                        	   oLog.debug("Found but ignored infinite loop from 'first match in parent' expression: " + msg);
		                                           }else{
		                                        	   getDefinition().addMessage(msg);
		                                           }

		                                           // Only the first loop is reported: clearing the
		                                           // queue and pushing every index to its bound ends
		                                           // all enclosing loops, and halting stops this chain
		                                           // being extended.
		                                           alProcessLists.clear();	// clear processing
		                                           i = looRulesToCheck.size();	// halt checking loop
		                                           j = looCheckThese.size();
		                           				   k = lstCheckAgainst.size();

		                           				   if (oLog.isDebugEnabled()) oLog.debug(getKeys() + " detected loop on " + ivdChainedRef.getPropertyPathReference() + ", skipping futher checks");
		                           				   halting = true;
                                                }
		                                    }

		                                    if(!halting){
		                                       // The extended chain gets the rule and the variable
		                                       // reached, along with a copy of the visited set.
		                                       ArrayList alExtendedChain = new ArrayList(alEvalChain);
		                                       alExtendedChain.add(crdReferenced);
		                                       alExtendedChain.add(ivdChainedRef);
		                                       alProcessLists.add(alExtendedChain);
		                                       alAlreadyConsideredLists.add(new ArrayList(alAlreadyConsidered)); // copy
		                                       if (oLog.isDebugEnabled()) oLog.debug("Will process chain: " + alExtendedChain);
		                                    }
		                                }
		                            }
		                        }
		                    }

		                    numProcessed++;

		                }

		                if (oLog.isDebugEnabled()) oLog.debug(StringUtils.concat(0, "Loop detection for ", getKeys(), " reached a peak check size of : " + maxSize + " and iterations: " + numProcessed));

		            }
			    }
			}
	    }
	}

	/**
	 * Any when-changes force INPUTSCHANGE mode. Without them the mode becomes ALWAYS, unless it is
	 * already ALWAYS or the default is first-match-in-parents.
	 */
	private void setChainingModeForNewExpression(ClipboardProperty pyWhenChange, ClipboardPage curDefinition, boolean defaultExprIsFirstMatching) {
	    if(pyWhenChange.size() > 0) { // when there's when's, they dictate the mode
	        if(!inForwardChainMode(curDefinition)) {
	            setChainingMode(curDefinition, "INPUTSCHANGE");
	        }
	    }
	    else if(!inBackwardChainMode(curDefinition)) {
	    	if(!defaultExprIsFirstMatching) {
		        setChainingMode(curDefinition, "ALWAYS");
	    	}
	    }
	}

	private void setChainingMode(ClipboardPage curDefinition, String aMode) {
	    curDefinition.putString(".pyMode", aMode);
	}

	private boolean inBackwardChainMode(ClipboardPage curDefinition) {
	    // Exact, case-sensitive comparison, unlike the equalsIgnoreCase mode test in methodBody.
	    return curDefinition.getString(".pyMode").equals("ALWAYS");
	}

	private boolean inForwardChainMode(ClipboardPage curDefinition) {
	    return curDefinition.getString(".pyMode").equals("INPUTSCHANGE");
	}

	public void appendCatchBlocks() {
		// Text starts with "catch", so the caller must have just closed a try block; the last
		// handler's body is left open for the caller's "} finally {". A ChainingException sets
		// evaluationResult to true and either restores backward chaining and returns, or rethrows
		// when missing properties are allowed.
		addCode("catch (com.lanritec.belvarex.pub.infengine.ChainingException ce) { evaluationResult = true;\n")
			.append("if (!pzAllowMissingProperties) {\n")
			.append("  pega.setBackwardChaining(pzOriginalBCValue);\n")
			.append("  return;\n")
			.append("} else {\n")
			.append("  throw ce;\n")
			.append("}\n");

		// Stale and parentless reference exceptions are swallowed after the worst step status is
		// backed out, leaving evaluationResult false so the default can run.
		addCode("} catch (StalePropertyReferenceException ex) {\n")
			.append("evaluationResult = false;\n")
			.append("// Discard this exception and backout the worst step status\n")
			.append("tools.getStepStatus().backoutWorst();\n")
			.append("} catch (NoSuchParentForReferenceException ex) {\n")
			.append("evaluationResult = false;\n")
			.append("// Discard this exception and backout the worst step status\n")
			.append("tools.getStepStatus().backoutWorst();\n")
			;
		addCode("}catch (ActivityTerminateException ate) {\n evaluationResult = false;\n").append("\tthrow ate;\n");
		// RuntimeException comes last so that the specific handlers above it are reached first.
		addCode("} catch (RuntimeException re) {\n evaluationResult = false;\n").append("\tthrow re;\n");

	}

	@Override
	public void methodFinish() {

		// Closes the method opened by methodHeader, then emits init and destroy. cleanForReuse is
		// added only when not inlining, matching the call in the generated constructor.
		RuleDeclareUtil.standardMethodEnd(this);

		generateInit();
		generateDestroy();

		if (!isInlining()) {
			addCleanForReuseMethod();
		}

	}

	@Override
	public String getDefinedPrimaryPageClass() {
		ClipboardPage stepPage = getDefinition();
		// The primary page class is the rule's applies-to class.
		String thisClassName = stepPage.getString(".pyClassName");
		return thisClassName;
	}

	@Override
	public CodeGenerator translateExpression(String aExpression, ClipboardProperty aProp, CodeGenerator aExpectedType, boolean aProcessBlank) {
		// Emits page context code before every translation, including those made by the helpers,
		// then delegates to the base translation.
		RuleDeclareUtil.generatePageContextCode(null, this);
		return super.translateExpression(aExpression, aProp, aExpectedType, aProcessBlank);
	}

	/**
	 * Compares this circumstanced rule with its siblings on mode, context behaviour and, for
	 * Contained rules, allowed top-level classes. A null assembler gives warnings only and the
	 * result is returned at the end. With an assembler, the first conflict emits error code and
	 * returns true at once.
	 */
	public static boolean findAndRecordSimilarityConflicts(FirstUseAssembler aFUA, PegaAPI aTools, ClipboardPage aRule) {
		boolean doingAssembly = aFUA != null;
		boolean foundConflicts = false;
		List<String> propsToCheck = new ArrayList();
		propsToCheck.add("pyMode");
		propsToCheck.add("pyContextBehavior");
		if (aRule.getString("pyContextBehavior").equals("Contained")){
			propsToCheck.add("pyContextClassesInclude");
		}
		Map conflicts = RuleDeclareUtil.getSimilarityConflicts(aRule, aTools, propsToCheck);

		if (conflicts != null) {
			Collection mismatches = (Collection) conflicts.get("pyMode");

			if (mismatches != null) {
				// if there are any rules with a different mode, there is a problem
				// if the new mode is on change or always, there is a problem with new "when"
				Iterator iter = mismatches.iterator();

				while (iter.hasNext()) {
					ClipboardPage mismatchedRule = (ClipboardPage) iter.next();
					// Modes are compared through their display strings, so differing stored
					// constants that display alike are not conflicts.
					String thisValue = DeclarativeCommonImpl.getInstance().expressionModeConstantToString(aRule);
					String otherValue = DeclarativeCommonImpl.getInstance().expressionModeConstantToString(mismatchedRule);

					if (thisValue.equals(otherValue)) {
						continue;
					}

					foundConflicts = true;
					if (doingAssembly) {
						RuleDeclareUtil.generateInconsistentCircumstanceErrorCode(aFUA, "Calculate Value", "expression", "pyMode", aRule, mismatchedRule, thisValue, otherValue);
						return true;
					}
					else {
						RuleDeclareUtil.generateInconsistentCircumstanceWarning("Calculate Value", "expression", "pyMode", aRule, mismatchedRule, thisValue, otherValue);
					}
				}
			}

			mismatches = (Collection) conflicts.get("pyContextBehavior");

			if (mismatches != null) {
				Iterator iter = mismatches.iterator();

				while (iter.hasNext()) {
					ClipboardPage mismatchedRule = (ClipboardPage) iter.next();
					String thisValue = DeclarativeCommonImpl.getInstance().expressionContextBehaviorConstantToString(aRule);
					String otherValue = DeclarativeCommonImpl.getInstance().expressionContextBehaviorConstantToString(mismatchedRule);

					if (thisValue.equals(otherValue)) {
						continue;
					}

					foundConflicts = true;
					if (doingAssembly) {
						RuleDeclareUtil.generateInconsistentCircumstanceErrorCode(aFUA, "Context Execution Behavior", "expression", "pyContextBehavior", aRule, mismatchedRule, thisValue, otherValue);
						return true;
					}
				}
			}

			mismatches = (Collection) conflicts.get("pyContextClassesInclude");

			if (mismatches != null) {
				Iterator iter = mismatches.iterator();

				while (iter.hasNext()) {
					ClipboardPage mismatchedRule = (ClipboardPage) iter.next();

					foundConflicts = true;
					String thisValue = ClipboardUtilities.stringListToString(aRule.getProperty("pyContextClassesInclude"));
					String otherValue = ClipboardUtilities.stringListToString(mismatchedRule.getProperty("pyContextClassesInclude"));
					if (doingAssembly) {
						RuleDeclareUtil.generateInconsistentCircumstanceErrorCode(aFUA, "Allowed Top-Level Classes", "expression", "pyContextClassesInclude", aRule, mismatchedRule, thisValue, otherValue);
						return true;
					}
					else {
						RuleDeclareUtil.generateInconsistentCircumstanceWarning("Allowed Top-Level Classes", "expression", "pyContextClassesInclude", aRule, mismatchedRule, thisValue, otherValue);
					}
				}
			}
		}

		return foundConflicts;
	}

	@Override
	public void methodCallVersion(String aVersion) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String methodVersionHeader(int aVersion) {
		throw new UnsupportedOperationException();
	}


	@Override
	public void methodVersionFinish(int aVersion) {
		throw new UnsupportedOperationException();
	}


	@Override
	public void methodInit() {
	    throw new UnsupportedOperationException();
	}

	@Override
	public void methodClose() {
	    throw new UnsupportedOperationException();
	}
	@Override
	public void addClassHeader(final StringBuffer aCode) {
	    // The class header comes from the shared base that supports reusable first-use classes.
	    mAssemblerBase.addClassHeaderForFUAReusable(aCode);
	}

	private void addCleanForReuseMethod() {
        // Code is emitted into the support section between focusOnSupport and restoreFocus, which
        // must stay paired. The generated method resets the context objects, the step page and the
        // current rule key so that an instance can serve another call.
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
