/*
 * Generates the Java source of a When rule's boolean evaluate method from a rule definition page,
 * appending text through addCode and addToSupport as the assembly framework calls its method
 * hooks. The constructor shares a Context, holding the definition handle and primary page class,
 * with a parent WhenAssembler or creates a new one. methodBody calls process, which validates
 * condition labels and values and turns the logic line into a Java expression, then wraps that
 * expression in trace calls, optional chaining-setting handling and exception mapping. In editing
 * mode methodBody also rebuilds pyWhenChange and follows strWhen references through other When
 * rules, adding a message to the definition when a chain leads back to this rule. methodHeader
 * opens evaluate and methodFinish closes it, then adds cleanForReuse and, unless embedded, a
 * pooled static invoke entry point.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class generates the evaluate method for When Rules.
 */
public class WhenAssembler extends Assembler implements JavaGenerator {
	private static final String VERSION = ModuleVersion.register("$Id: WhenAssembler.java 159798 2015-10-22 15:59:27Z builduser $");
	/**
	 * The assembler given to the constructor, which is also passed to the superclass.
	 */
	private FirstUseAssembler mFua;

	/** The context. */
	Context mContext;


	private static final LogHelper oLog =
		new LogHelper(WhenAssembler.class);
	
	/**
	 * Builds the condition expression map, checks labels against the logic line and generates Java
	 * inside process; methodBody reads its mDeclarativeReferences page while editing.
	 */
	protected FUAWhenHelperImpl mFuaWhenHelper = new FUAWhenHelperImpl();

	/**
	 * Returns the primary page class, read from "pyClassName" of the
	 * definition on first use.
	 **/
	public String getDefinedPrimaryPageClass() {
		// The value is cached in the context, so in a shared context only the first assembler that
		// asks reads the definition and later ones reuse that value.
		if ( mContext.mPPageClass == null ) {
			mContext.mPPageClass = getDefinition().getString("pyClassName");
		}
		return mContext.mPPageClass;
	}

	/**
	 * Constructor Builds the required context. The context is shared
	 * when the parent is a WhenAssembler.
	 * 
	 */
	public WhenAssembler(FirstUseAssembler aFUA) {
		super((Assembler) aFUA);
		mFua = aFUA;

		// A nested When assembled under another WhenAssembler writes into the parent's Context, so
		// the handle and page class stay the same across the nesting.
		if (aFUA instanceof WhenAssembler) {
			mContext = ((WhenAssembler) aFUA).mContext;
		} else {
			mContext = new Context();
		}
		
		// methodBody later sets a locate-page method name and calls generateLocatePageCode, which
		// this setting goes with.
		setLocatePageSupported(true);
	}

	public String getInterfaceName() {
		// Comma-separated list of interface names for the generated class.
		return "WhenBlock, FUASupport, FUAReusable";
	}

	public String getPagesAndClassesName() {
		return "pyPagesAndClasses";
	}
	
	public String getParametersName() {
		return "pyParameters";
	}

	public String getLocalParametersName() {
		return null;
	}

	/* Inserts the call to cleanForReuse in its constructor
	 *
	 * @see com.lanritec.belvarex.generation.external.assembly.Assembler#getConstructorBody()
	 */
	public String getConstructorBody() {
		// The generated constructor sets tools and pega through cleanForReuse, the same method the
		// pooled invoke calls before and after each reuse.
		return "\t\tcleanForReuse(aContext);\n";
	}

	/**
	 * 
	 * Method name to be generated during an FUA evaluate call 
	 *
	 * @param aKeys Stringmap consisting of the rulekey
	 */
	public void methodCall(String aMethodName, ExpressionMap aKeys) {
		// With no method name, emits tools.evaluateWhen(keysN()) and a support method that builds
		// the key map; each addExpression call writes its expression between the surrounding
		// addToSupport fragments, so these steps must keep this order. Example: keys with
		// pxObjClass and pyBlockName but no pyClassName give a map of just those two entries.
		if (aMethodName == null) {
			// generate a call that evaluates the When by its keys
			String keysName = getUniqueID("keys");
			addCode("tools.evaluateWhen(").append(keysName).append("());");
			addToSupport("public StringMap ").append(keysName).append("() {\n")
			.append("\tStringMap  result = new HashStringMap();\n")
			.append("\tresult.putString(\"pxObjClass\", ");
			aKeys.getExpression("pxObjClass").addExpression(false, false);
			addToSupport(");\n").append("\tresult.putString(\"pyBlockName\", ");
			aKeys.getExpression("pyBlockName").addExpression(false, false);
			addToSupport(");\n");
			if (aKeys.containsKey("pyClassName")) {
				addToSupport("\tresult.putString(\"pyClassName\", ");
				aKeys.getExpression("pyClassName").addExpression(false, false);
				addToSupport(");\n");
			}
			addToSupport("return result;\n");
			addToSupport("}\n");
		} else {
			// Only "name()" is emitted, with no semicolon, so the surrounding generated statement
			// supplies the rest.
			addCode(aMethodName).append("()");
		}
	}

	public void methodCallVersion(String aVersionMethodName) {
		// Makes the current method return the result of a versioned evaluate method opened by
		// methodVersionHeader.
		addCode("return ").append(aVersionMethodName).append("();\n");
	}

	/**
	 * 
	 * Generates the header of the evaluate method:
	 * <b>public boolean evaluate() {</b>
	 *  
	 * @see com.lanritec.belvarex.generation.external.assembly.Assembler#methodHeader()
	 */
	public void methodHeader() {
		// The handle must be set before the body so the trace and exception code built in
		// methodBody can embed it.
		setContextHandle();
		addCode("public boolean evaluate() {\n");
		setDeclarativeInvoked(true);
	}

	/**
	 * @see com.lanritec.belvarex.generation.external.assembly.Assembler#methodVersionHeader(int)
	 */
	public String methodVersionHeader(int aVersion) {
		// Each version gets its own private evaluate method; the name is returned so the caller
		// can pass it to methodCallVersion.
		String methodName = getUniqueID("evaluate");
		addCode("private boolean ").append(methodName).append("() {\n");
		return methodName;
	}

	public void methodInit() {}

	public byte methodAccess(ExpressionMap aKeys) {
		// Returns 0 after emitting a call that looks the When up by its keys, and 2 after opening
		// an inline evaluateWhenN support method whose name is registered with the manager; that
		// method's opening brace is left for the following hooks to fill and close.
		if (canInlineIfExtensionRule() || noInlining()) {
			methodCall(null, aKeys);
			return 0;
		} else {
			setInlining(true);
			setContextHandle();
			String uniqueMethodName = getUniqueID("evaluateWhen");
			getManager().setEvaluateMethodName(uniqueMethodName);
			addToSupport("public boolean ").append(uniqueMethodName)
			.append("() {\n");
			setDeclarativeInvoked(true);
			return 2;
		}
	}

	public void methodAbsent(String aMsgDescr) {
		// The message is written as a string expression, so the generated code throws
		// IndeterminateConditionalException when the method is absent.
		addCode("throw new IndeterminateConditionalException(");
		newStringExpression(aMsgDescr, true).addExpression(true, false);
		addCode(");\n");
	}
	
	public void methodBody(int aCircumstanceCount) {
    setContextHandle();
    // Example: aCircumstanceCount 3 gives the locate-page method name locatePage_circum3.
    setLocatePageMethodName(StringUtils.concat(0, "locatePage_circum",
            String.valueOf(aCircumstanceCount)));
	 
    // Read here because process wraps some pyConditionValue1 values in parentheses and the loop
    // further down uses this same property to strip them from the definition again.
    ClipboardProperty conditionPropertyOnPage = getDefinition().getProperty(".pyCondition");
    
		// Trace prolog and the matching epilog below both use the trace id of the definition
		// handle; the epilog also gets the result and whether this is not the primary.
		addCode("pega.activityStepWhenProlog(").append(getManager().getTraceInfoIDForKey(mContext.mInsHandle)).append(");\n");

		boolean skipBackwardChaining = getDefinition().getBoolean("pySkipBackwardChaining");
		// When the flag is set the generated code saves both chaining settings, turns backward
		// chaining off and auto-chain avoidance on, and the finally block added below restores
		// them; the same flag drives both places so the try always gets its matching finally.
		if (skipBackwardChaining) {
			if (oLog.isWarnEnabled()) oLog.warn("When " + mContext.mInsHandle + " has pySkipBackwardChaining = true");
			
			addCode("boolean originalBackwardChainingSetting = pega.isBackwardChaining();\n");
			addCode("boolean originalAutoChainingSetting = pega.isAutoChainAvoided();\n");
			addCode("pega.setBackwardChaining(false);\n");
			addCode("pega.setAutoChainAvoided(true);\n");
		}
		
		// Step status is cleared and the step page fetched before any condition code that process
		// writes into the try.
		addCode("try {\n")
			.append("tools.getStepStatus().clear();\n")
			.append("ClipboardPage myStepPage = tools.getStepPage();\n");

		// Writes the condition code and returns the Java expression or variable to return; every
		// error path returns "false".
		String returnVariable = process();
		
		addCode("pega.activityStepWhenEpilog(").append(getManager().getTraceInfoIDForKey(mContext.mInsHandle))
			.append(", ")
			.append(returnVariable)
			.append(", ")
			.append(isPrimary() ? "false" : "true")
			.append(");\n");
		// The return sits inside the try, so the finally block still restores the chaining
		// settings.
		addCode("	return ");
		addCode(returnVariable);
		addCode(";\n");
		

		// ChainingException is caught first so it passes through unwrapped; any other
		// RuntimeException is logged and rethrown as IndeterminateConditionalException with the
		// handle in its message.
		addCode("\n} catch (ChainingException anyChainingException) {\n")
			.append(  "  throw anyChainingException;\n");

		addCode("\n} catch (RuntimeException anyException) {\n")
			.append(  "oLog.error(\"Exception caught while evaluating when\", ")
			.append(  	 		  "anyException);\n")
			.append(  "throw new IndeterminateConditionalException(\"in ")
			.append(  mContext.mInsHandle).append(": \" + anyException.getMessage(), anyException);\n");

		if (skipBackwardChaining) {
			addCode("} finally {\n");
			
			addCode("pega.setBackwardChaining(originalBackwardChainingSetting);\n");
			addCode("pega.setAutoChainAvoided(originalAutoChainingSetting);\n");
		}
		
		// Closes the last catch, or the finally block when chaining settings were saved.
		addCode("}\n");
		
		// While editing, pyWhenChange is taken from the declarative references page or made to
		// exist, then run through a temporary context page that adds the circumstance properties
		// before being copied back to the definition.
		if (isEditing()) {
			ClipboardPage refPage = mFuaWhenHelper.mDeclarativeReferences;
			if ( refPage != null ) {
				// Take the WhenChange property from the declarative references page
				getDefinition().put(refPage.getProperty("pyWhenChange"));
			}
			else {
			    // Make sure the property exists on the definition
			    getDefinition().getProperty("pyWhenChange");
			}

			ClipboardPage contextPage = ClipboardPageFactory.acquire();

			RuleDeclareUtil.determinePageContextClass(this, getDefinition(), contextPage);

			contextPage.put("pyWhenChange", getDefinition().getProperty("pyWhenChange"));

			// Add the circumstance properties to the WhenChange list
			RuleDeclareUtil.addCircumstancePropertyToWhenChange(getDefinition(), contextPage, this);
			
			getDefinition().put("pyWhenChange", contextPage.getProperty("pyWhenChange"));
		}
		generateLocatePageCode(getDefinition().getProperty("pyPagesAndClasses"), 
                false);
		
		// Strip the parentheses that process() put around true/false conditions
		Iterator conditionIter = conditionPropertyOnPage.iterator();
		while(conditionIter.hasNext()){
			ClipboardPage conditionPage = ((ClipboardProperty) conditionIter.next()).getPageValue();
			String conditionField = conditionPage.getString("pyConditionFieldName");
			if ((conditionField.equalsIgnoreCase("true")) || (conditionField.equalsIgnoreCase("false"))) {

				ClipboardProperty conditionRef = conditionPage.getProperty("pyConditionValue1");
				String condition = conditionRef.getStringValue().trim();
				if (condition.length() > 0 && 
						(!condition.equals("true")) && 
						(!condition.equals("false")) && 
						condition.charAt(0) != '=' && 
						condition.charAt(0) == '(' && 
						condition.charAt(condition.length()-1) == ')') {

					condition = condition.substring(1);
					condition = condition.substring(0,condition.length()-1);
					conditionRef.setValue(condition);
				}
			}            
		}

	    // Handle used in loop messages; it stays null if the lookup fails.
	    ClipboardPage curDefinition = getDefinition();
	    String insHandle = null;
	    try {
	        insHandle = getDatabase().getHandle(curDefinition);
	    } catch (DatabaseException aBadClassException) {
	        addCode("Invalid handle. Could not generate perform method.");
	    }
	    
	    // The reference check runs only while editing and only when the definition has no messages
	    // yet.
	    if(isEditing() && (!getDefinition().hasMessages()))
		{
			ArrayList toCheck = new ArrayList();
			String strWhen = null;
			ClipboardPage myStepPage = getDefinition();
			String ruleName = myStepPage.getProperty(".pyBlockName").getStringValue();
			String className = myStepPage.getProperty(".pyClassName").getStringValue();

			Iterator condIter = conditionPropertyOnPage.iterator();
			while(condIter.hasNext()){
		    	ClipboardPage conditionPage = ((ClipboardProperty) condIter.next()).getPageValue();
		    	strWhen = conditionPage.getString(".pyCallParams.strWhen");

				// generate a message if the When references itself directly
				if (ruleName.equals(strWhen))
				{
					toCheck.clear();
					myStepPage.addMessage("ATNParser-CircularReference\t", ".pyRuleName");
					break;
				}

				if (strWhen.length() > 0)
					toCheck.add(strWhen);
		    } 
			
			ArrayList pzInsKeys=new ArrayList();
			
			List lstInputs = toCheck;
			List lstOutputs = new ArrayList();
			lstOutputs.add(ruleName);
			// lstOutputs holds only this rule's name, so a chain counts as a loop only when it
			// reaches this rule again; with no strWhen references the method returns here.
			if( lstInputs == null || lstOutputs == null ||lstInputs.size()<= 0 ||lstOutputs.size()<= 0)
				return;
			
			// Breadth-first walk: alProcessLists is a queue of reference chains and
			// alAlreadyConsideredLists holds, at the same index, the names already walked for that
			// chain; both are removed from the front together so the indexes stay aligned.
			ArrayList alProcessLists=new ArrayList();
			ArrayList alAlreadyConsideredLists=new ArrayList();
			
			for(int i=0;i < (lstInputs.size()) ;i++)
			{
				//add first element to the array list of elements
				//as we parse call chain ensure no element is added multiple times
				Object getInputs = lstInputs.get(i);
				ArrayList alEvalChain=new ArrayList();
				alEvalChain.add(getInputs);
				alProcessLists.add(alEvalChain);
				alAlreadyConsideredLists.add(new ArrayList());
			} //for i
			
			while(alProcessLists.size() != 0)
			{
				//get chain and remove from outer loop - get matching already considered element
				ArrayList alEvalChain=(ArrayList)alProcessLists.remove(0);
				ArrayList alAlreadyConsidered=(ArrayList)alAlreadyConsideredLists.remove(0);
				// Only the last name in the chain is expanded. Example: A refers to B, B to C, C
				// to A gives chains [B], then [B, C], then C's reference A matches this rule and a
				// loop is reported.
				Object getEntry = alEvalChain.get(alEvalChain.size()-1);
				List rulesToCheck = new ArrayList();
				rulesToCheck.add(getEntry);
				if(rulesToCheck != null)
				{
					for(int i=0;i < rulesToCheck.size(); i++)
					{
						Object getRulesToCheck = rulesToCheck.get(i);
						
						if(alAlreadyConsidered.contains(getRulesToCheck))
						{
							if(oLog.isDebugEnabled()) oLog.debug ("Already walked references for: ");
							continue;
						}
						// Recording the name stops cycles that do not include this rule. Example:
						// B to C and C to B gives chains [B], [B, C], [B, C, B], and the last is
						// dropped because B was already walked.
						alAlreadyConsidered.add(getEntry);
						// References are looked up in this rule's own class.
						List nextWhenRules = getWhenRules(getEntry.toString(),className);
						if(nextWhenRules == null || nextWhenRules.size() <= 0)
							continue;
						
						for(int j=0; j < (nextWhenRules.size()) ; j++)
						{
							Object getNextWhenRules = nextWhenRules.get(j);
							for(int k=0; k < lstOutputs.size(); k++)
							{
								if(getNextWhenRules.equals(lstOutputs.get(k)))
								{
									//the chain leads back to this rule
									//append all pzInsKeys into a string and set that as message parameter
									StringBuilder sbMsg = StringBuilderFactory.acquire();
									
									sbMsg.append(insHandle);
									sbMsg.append(",  ");
									for(int x=0; x < alEvalChain.size(); x++)
									{
										Object objEntry = alEvalChain.get(x);
										PRThread theThread = getThread();
										ClipboardPage newPage = theThread.createPage("Rule-Obj-When","newPage");
										HashStringMap hsmKey = null; 
										hsmKey = new HashStringMap();
										hsmKey.putString("pxObjClass","Rule-Obj-When");
										hsmKey.putString("pyClassName",className);
										hsmKey.putString("pyBlockName",objEntry.toString());
										try 
										{
											newPage = openRule(hsmKey,true);
										} 
										catch (DatabaseException aErr)
										{
											oLog.error("DatabaseException reading " + aErr);
										}
										String pzInsKey = newPage.getString(".pzInsKey");
										pzInsKeys.add(pzInsKey);
										sbMsg.append(pzInsKey);
										sbMsg.append(",  ");
									}
									sbMsg.append(insHandle);
									String errMsg = "DeclarativeLoop\t"+ insHandle + "\t" + StringBuilderFactory.exchangeForString(sbMsg);
									// Loops from a "first match in parents" expression are only logged
									if (getDefinition().getString(".pyDefaultExpression.pyExpressionType").equals("FIRSTMATCHINPARENTS"))
									{
										oLog.debug("Found but ignored infinite loop from 'first match in parent' expression: " + errMsg);
									}
									else
									{
										// Report the loop on the rule being assembled
										getDefinition().addMessage(errMsg);

										}
										// Clearing the queue and pushing the loop indexes to their
										// limits ends the walk after the first loop found.
										alProcessLists.clear();
										i =rulesToCheck.size();
										j=nextWhenRules.size();
										k=lstOutputs.size();
										//this chain is invalid -
										continue;
									}
								else
									{
											// A non-matching reference extends a copy of the chain
											// and of its walked list, so each queued chain keeps
											// its own history.
											ArrayList alExtendedChain = new ArrayList(alEvalChain);
											alExtendedChain.add(getNextWhenRules);
											alProcessLists.add(alExtendedChain);
											alAlreadyConsideredLists.add(new ArrayList(alAlreadyConsidered));
											if(oLog.isDebugEnabled()) oLog.debug ("Will process chain: " + alExtendedChain);
									}
										
							} //for k
									
						} //for j
								
					} //for i
				}  //if
					
			} //while
			
		}
	}

	/**
	 * Opens the When rule with the given name in the given class and returns the non-empty strWhen
	 * values of its conditions in page order; a null page gives an empty list.
	 */
	public ArrayList getWhenRules(String strWhen, String className)
	{
		ArrayList whenRules = new ArrayList();
		PRThread tThread = getThread();
		ClipboardPage newPage = tThread.createPage("Rule-Obj-When","newPage");
		HashStringMap hsmKeys = null; 
		hsmKeys= new HashStringMap();
		hsmKeys.putString("pxObjClass","Rule-Obj-When");
		hsmKeys.putString("pyClassName",className); 
		hsmKeys.putString("pyBlockName",strWhen);
		try
		{
			// On DatabaseException the error is logged and the page created on the thread just
			// above is read instead.
			newPage=openRule(hsmKeys,true);
		} 
		catch (DatabaseException aErr)
		{
			oLog.error("DatabaseException reading " + aErr);
		}
		if(newPage != null)
		{
			ClipboardProperty conditionPropOnPage = newPage.getProperty(".pyCondition");
			Iterator iter = conditionPropOnPage.iterator();
			while(iter.hasNext())
			{
				newPage = ((ClipboardProperty) iter.next()).getPageValue();
				String nStrWhen = newPage.getString(".pyCallParams.strWhen");
				if(nStrWhen.length() > 0)
					whenRules.add(nStrWhen);
			}
		}
		return whenRules;
	}
	
	public void methodClose() {
	}

	/**
	 * Adds the class header of a reusable FUA class.
	 *  
	 * @param aCode The code of the class.
	 * @see com.lanritec.belvarex.generation.external.assembly.Assembler#addClassHeader(StringBuffer)
	 */
	public void addClassHeader(StringBuffer aCode) {
		// The generated class gets the header for a reusable FUA class built by mAssemblerBase.
		mAssemblerBase.addClassHeaderForFUAReusable(aCode);
	}

	public void methodFinish() {
		// Closes evaluate before init, destroy and cleanForReuse are added; cleanForReuse is added
		// only when not inlining.
		addCode("}\n");
		generateInit();
		generateDestroy();
		if (!isInlining()) {
			addCleanForReuseMethod();
		}
		// Outside embedded use, a static RulePool and invoke are generated: invoke borrows a
		// pooled instance or builds one, resets it with the caller's API, evaluates, and in
		// finally clears it with null and returns it to the pool.
		if (!mAssemblerBase.isEmbedded()) {
		// add a factory method for use by the rule pool
		addImport("com.lanritec.belvarex.priv.util.RulePool");
		String javaName = getJavaName();
		addCode("private static final RulePool<").append(javaName).append("> oWhenPool = new RulePool<").append(javaName).append(">();\n");
		addCode("public static boolean invoke(PegaAPI aTools) {\n");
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
		addCode("when.cleanForReuse(null);\n");
		addCode("oWhenPool.release(when);\n");
		addCode("}");
		addCode("}\n");
		}
		
	}

	public void methodVersionFinish(int aVersion) {
		// Closes a method opened by methodVersionHeader.
		addCode("}\n");
	}

	/**
	 * Stores the handle of the definition in the context.
	 * 
	 */
	protected void setContextHandle() {
		// Cleared before the lookup so a failed lookup does not leave the handle of an earlier
		// definition in the shared context.
		mContext.mInsHandle = "";
		try {
			ClipboardPage myPrimaryPage = getDefinition();
			mContext.mInsHandle = getDatabase().getHandle(myPrimaryPage);
		} catch (DatabaseException dbe) {
			addCode("Invalid handle. Could not generate perform method.");
		}
	}

	private static String gThisHandle;

	/**
	 * Generate the cleanForReuse method
	 */
	private void addCleanForReuseMethod() {
		// The method is written to the support section, and restoreFocus returns output to where
		// it was.
		focusOnSupport();
		addCode("\n/**\n * This is the cleanForReuse from the WhenAssembler\n */");
		addCode("\npublic void cleanForReuse(PegaAPI aContext) {\n");
		addCode("\ttools = (PublicAPI)aContext;\n");
		addCode("\tpega = aContext;\n");
		addCode("}\n");
		restoreFocus();
	}

	/**
	 * Checks each condition, writes a throwing block for each bad label, expression or logic line,
	 * and returns the Java expression for the result or "false" when it finds an error or a blank
	 * value.
	 */
	private String process() {
		boolean isConditionBlank = false;
		ClipboardPage myStepPage = getDefinition();
		ClipboardProperty logicLineRef = myStepPage.getProperty(".pyLogic");
		ClipboardProperty conditionPropertyOnPage = myStepPage.getProperty(".pyCondition");
		Iterator conditionIterator = conditionPropertyOnPage.iterator();
		boolean isValidLabel = true;
		StringBuilder msg = null;
		ClipboardPage conditionPage = null;
		ArrayList allConditionLabels = new ArrayList();
		ArrayList erroMsgListForRepeatLabel = new ArrayList();
		erroMsgListForRepeatLabel.add("Duplicate label declaration.");
		GeneratedCode generatedCodeForErrorMessages = createGeneratedCode();
		generatedCodeForErrorMessages.setErrorMessages(erroMsgListForRepeatLabel);
		while(conditionIterator.hasNext()){
			conditionPage = ((ClipboardProperty) conditionIterator.next()).getPageValue();
			String conditionLabelonPage = conditionPage.getString("pyConditionLabel");
			ClipboardProperty conditionValue1 = conditionPage.getProperty("pyConditionValue1");
			String conditionVal = conditionValue1.getStringValue().trim();
			if (conditionVal != null && !conditionVal.equals("")) {
				// conditions with a commented-out label are skipped
				if (conditionLabelonPage.startsWith("//")) {
					continue;
				}
				if (!FUAWhenRuleParserUtil.validateLabels(conditionPage, this)) {
					isValidLabel = false;
					
					msg = StringBuilderFactory.acquire(256);
					msg.append("{\n/*").append("Invalid label name:").append(conditionLabelonPage).
						append("*/\ncom.pega.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"in ").append(mContext.mInsHandle).
						append(": Invalid label name\",this);\n}");
					addCode(msg.substring(0, msg.length()));
					StringBuilderFactory.release(msg);
				}
				String conditionLabelName = conditionPage.getString("pyConditionLabel");
				// Labels are compared upper-cased, so "a1" and "A1" count as a duplicate; the
				// second one gets the error.
				if (!allConditionLabels.contains(StringUtils.toUpperCase(null,conditionLabelName))) {
					allConditionLabels.add(StringUtils.toUpperCase(null,conditionLabelName));
				} else {
					ClipboardProperty conditionLabelRef = conditionPage.getProperty("pyConditionLabel");
					addErrorMessages(conditionLabelRef, generatedCodeForErrorMessages);
					isValidLabel = false;
					
					msg = StringBuilderFactory.acquire(256);
					msg.append("{\n/*").append("Duplicate label declaration. Label ").append(conditionLabelonPage).
							append(" already exists").append("*/\ncom.pega.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"in ").append(mContext.mInsHandle).
							append(": Duplicate label declaration\",this);\n}");

					addCode(msg.substring(0, msg.length()));
					StringBuilderFactory.release(msg);

				}
				
				String conditionField = conditionPage.getString("pyConditionFieldName");
				if ((conditionField.equalsIgnoreCase("true")) || (conditionField.equalsIgnoreCase("false"))) {

					ClipboardProperty conditionRef = conditionPage.getProperty("pyConditionValue1");
					String condition = conditionRef.getStringValue().trim();
					// condition is non-empty here because blank values go to the else branch, so
					// charAt(0) has a character; values starting with "=" and the literals true
					// and false are not wrapped.
					if ((!condition.equals("true")) && (!condition.equals("false")) && condition.charAt(0) != '=') {
						condition = StringUtils.concat(0, "(", condition, ")");
						conditionRef.setValue(condition);
					}
			    } 
			} else {
				// A blank value adds a WhenRequired message and later makes the result "false"
				// without generating the logic line.
				isConditionBlank = true;
				conditionValue1.addMessage("WhenRequired\t");
			}

		}
		boolean isLogicLineComparable = false;
		int errorFreeLabels = 0;
		String returnVariable = "";
		String logicLineString = logicLineRef.getStringValue();
		// Java is generated only when every label is valid and no condition value is blank.
		if(isValidLabel== true && isConditionBlank == false){
			Map logicHash = FUAWhenUtilImpl.getInstance().validateLogicLine(logicLineRef, this);
			Boolean validationResult = (Boolean)logicHash.get("validationResult");
			if(validationResult == true){
				List completeTokenList = (List)logicHash.get("logicTokens");
				List presentLabelList = (List)logicHash.get("presentLabels");
				Map expressionMap = mFuaWhenHelper.generateConditionExpressionMap(conditionPropertyOnPage, this);
				isLogicLineComparable = mFuaWhenHelper.compareLabelsInLogicLine(expressionMap,presentLabelList,this,logicLineRef);
				if(isLogicLineComparable){
					Map resultMap = mFuaWhenHelper.generateJavaForWhen(expressionMap, completeTokenList, this,true);
					// The helper's own error code is emitted as is and the result becomes "false".
					if (resultMap.containsKey("errorCode")) {
						addCode(((StringBuffer) resultMap.get("errorCode")).toString());
						returnVariable = "false";
					} else {
						CodeGenerator resultGenCode = (CodeGenerator) resultMap.get("generatedcode");
						String varName = "";
						String nullVarName = "false";
						List theMessages = resultGenCode.getErrorMessages();
						// With error messages, labels the helper names get messages and throwing
						// blocks; if it names none, each label is regenerated alone to find the
						// bad one.
						if (theMessages != null && theMessages.size() > 0) {
							List labelsWithError = (List) resultMap.get("labellist");
							List completeConditionLableList = (List) expressionMap.get("labelList");
							if(labelsWithError.size() > 0){
								for(int i=0;i<labelsWithError.size();i++ ) {
									String errorLabel = (String)labelsWithError.get(i);
									if(completeConditionLableList.contains(errorLabel)){
										WhenRuleConditionData whenRuleConditionData = (WhenRuleConditionData)expressionMap.get(errorLabel);
										addErrorMessages(whenRuleConditionData.getConditionFieldName(), resultGenCode);
										msg = StringBuilderFactory.acquire(256);
										msg.append("{\n/*").append("Invalid expression for label").append(errorLabel).append("*/\ncom.pega.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"in ").append(mContext.mInsHandle).append(": Invalid expression for label\",this);\n}");
										addCode(msg.substring(0, msg.length()));
										StringBuilderFactory.release(msg);

									}
								}
							} else {
								List tempLabelList = new ArrayList();
								Hashtable expressionMapToFindErrorProperty = new Hashtable();
								for(int i=0;i<completeConditionLableList.size();i++ ){
									tempLabelList.clear();
									String label =  (String)completeConditionLableList.get(i);
									WhenRuleConditionData ruleData = (WhenRuleConditionData)expressionMap.get(label);
									tempLabelList.add(label);
									expressionMapToFindErrorProperty.put("labelList", tempLabelList);
									expressionMapToFindErrorProperty.put(label, ruleData);
									Map errorPropertyResultMap = mFuaWhenHelper.generateJavaForWhen(expressionMapToFindErrorProperty,tempLabelList, this, false);
									CodeGenerator errorPropertyGenCode = (CodeGenerator)errorPropertyResultMap.get("generatedcode");
									List errorMessages = errorPropertyGenCode.getErrorMessages();
									if(errorMessages != null && errorMessages.size() > 0){
										oLog.error("Error in generating code: " + mContext.mInsHandle  + ", Error Messages=" + errorMessages);
										addErrorMessages(ruleData.getConditionFieldName(), errorPropertyGenCode);
										msg = StringBuilderFactory.acquire(256);
										msg.append("{\n/*").append("Invalid expression for label").append(label).append("*/\ncom.pega.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"in ").append(mContext.mInsHandle).append(": Invalid expresson for label\",this);\n}");
										addCode(msg.substring(0, msg.length()));
										StringBuilderFactory.release(msg);

									} else {
										errorFreeLabels++;
									}
								}
								// Example: labels A and B both generate alone without error, so
								// errorFreeLabels is 2, equal to the list size, and the logic line
								// itself is reported.
								if(labelsWithError.size()<=0 && completeConditionLableList.size()==errorFreeLabels ){
									resultGenCode.getErrorMessages().add("Correct the logic line ");
									addErrorMessages(myStepPage.getProperty(".pyLogic"), resultGenCode);
									msg = StringBuilderFactory.acquire(256);
									msg.append("{\n/*").append("Error in logic line:").append(logicLineString).append("*/\ncom.pega.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"in ").append(mContext.mInsHandle).
									append(": Error in logic line\",this);\n}");
									addCode(msg.substring(0, msg.length()));
									StringBuilderFactory.release(msg);
								}
							}
						}

						// The tertiary holds the result expression; null, empty or a quoted empty
						// string all become "false".
						if (resultGenCode.getTertiary() != null) {
							varName = resultGenCode.getTertiary().toString();
						}
						if ( "\"\"".equals(varName) || (varName.length() == 0) ||  "".equals(varName)) {
							varName = "false";
						}
						if (nullVarName.equals(varName)) {
							returnVariable = "false";
						} else {
							returnVariable = varName;
						}
					}
				}else{
					returnVariable = "false";
					msg = new StringBuilder();
					msg.append("{\n/*").append("Mismatch in Logic Line and Condition Labels:").append("*/\ncom.pega.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"in ").
					append(mContext.mInsHandle).append(": Mismatch in Logic Line and Condition Labels:\",this);\n}");
					addCode(msg.toString());
				}
				
			} else {
				returnVariable = "false";
				msg = StringBuilderFactory.acquire(512);
				msg.append("{\n/*").append("Error in logic line:").append(logicLineString).append("*/\ncom.pega.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"in ").append(mContext.mInsHandle).
				append(": Error in logic line\",this);\n}");
				addCode(StringBuilderFactory.exchangeForString(msg));
			}
		} else {
			returnVariable = "false";
		}
		return(returnVariable);
	}

}
