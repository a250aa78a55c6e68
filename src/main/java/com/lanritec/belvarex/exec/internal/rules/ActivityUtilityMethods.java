package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.generation.external.assembly.translator.TypeCodesJava;
import com.lanritec.belvarex.generation.external.assembly.translator.TypeCodesPega;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

public class ActivityUtilityMethods {
	private static final String VERSION = ModuleVersion.register(
			"$Id: ActivityUtilityMethods.java 139897 2015-06-12 08:40:55Z devuser $");

	static final LogHelper oLog = new LogHelper(ActivityUtilityMethods.class);


	/**
	 * Generate the names of the step pages that could be used to
	 * supply a primary Page to a step and the variable into which
	 * this Page should be stored.  If the primary Page is named
	 * with a property, we assume that this property contains the
	 * step page reference and we use only this property as the
	 * step page.  Otherwise, we assume one step page if the step
	 * executes at the level of the activity it's in and two
	 * step pages if we're running in a repeating block.
	 *
	 * @param aContext The current assembler context
	 */
	public final static String[] generateStepPageReference(ActivityAssemblerContext aContext){
		return generateStepPageReference(aContext, "myStepPage", true);
	}

	/**
	 * Generate the names of the step pages that could be used to
	 * supply a primary Page to a step and the variable into which
	 * this Page should be stored.  If the primary Page is named
	 * with a property, we assume that this property contains the
	 * step page reference and we use only this property as the
	 * step page.  Otherwise, we assume one step page if the step
	 * executes at the level of the activity it's in and two
	 * step pages if we're running in a repeating block.
	 *
	 * @param aContext The current assembler context
	 * @param aVarName The name under which the step page should
	 *  be stored.
	 * @param aIfPresent If true, generate code to use the step
	 *  page property only if the property is present.
	 */
	public final static String[] generateStepPageReference(
			   ActivityAssemblerContext aContext,
			   String           aVarName,
			   boolean          aIfPresent){
		ClipboardProperty theProp       = aContext.mCurrentStepContext.mStepPageProperty;
		boolean           isNestedStep  = aContext.mCurrentStepContext.mHasParentStep;
		String            sRepeatTypeName = aContext.mCurrentStepContext.mRepeatTypeName;
		
		// Some step methods skip the data page step page resolution
		String            currentStepMethod = aContext.mCurrentStepContext.mStepMethodName;
		boolean skipPageLoadIfDataPage = false;
		for (String method : FUAActivityRepeatHelper.skipDataPageStepPageResolutionForMethod) {
			if (method.equalsIgnoreCase(currentStepMethod)) {
				skipPageLoadIfDataPage = true;
				break;
			}
		}
		
		String[] allNames = AssemblerHelperImpl.getInstance().generateStepPageReference(aContext.mFUA, theProp, isNestedStep,sRepeatTypeName, aVarName, aIfPresent, skipPageLoadIfDataPage);
		aContext.mStepPageNames = allNames;
		return allNames;
	}

	/**
	 * Generate Java code to put a newly constructed Page into the step page
	 * parameter.  The default for the class of the new page is the primary
	 * class of the activity.
	 *
	 * @param aContext The current assembler context
	 * @param aStepPageName  Java expression for step page name
	 * @param aClassName     Java expression for class of new page.
	 */
	public final static String createStepPageForOpen(
				ActivityAssemblerContext aContext,
			    String                   aStepPageName,
			    String                   aClassName){

		FirstUseAssembler aFUA = aContext.mFUA;

		// Remember for runtime checking that steps in this activity can
		// supply step page instances of this class.
		String pageclass = "";
		// Empty class means either no text or a quoted empty literal. In that case the class comes
		// from the primary page when the page name is also empty, and otherwise from the step page
		// class.
		if (aClassName.length() == 0 || aClassName.equals("\"\"")){
			if (aStepPageName.length() == 0 || aStepPageName.equals("\"\"")){
				pageclass = StringUtils.quote(aContext.mPrimaryPageClass);
			}
			else{
				pageclass = StringUtils.quote(aContext.mCurrentStepContext.mStepPageClass);
			}
		}
		else{
			pageclass = aClassName;
		}

		// An empty page name is turned into the literal "\"\"" so the generated createPage call
		// stays valid Java.
		if (aStepPageName.length() == 0){
			aStepPageName = StringUtils.quote(aStepPageName);
		}

		aFUA.addCode("myStepPage = tools.getThread().createPage(").append(pageclass).append(", ").append(aStepPageName).append(");\n");
		aFUA.addKnownPageDescriptor(aStepPageName, pageclass);
		String usePageName = StringUtils.unquote(aStepPageName).trim();
		// The step page stack is replaced only for simple names. For example, "MyPage" qualifies,
		// while "MyPage.Sub" or a blank name leaves the stack unchanged.
		if (((usePageName.length() > 0) && (usePageName.indexOf('.') == -1))){	// Only for plain page names without intermediate properties.
			aFUA.popStepPage();
			aFUA.pushStepPage(usePageName, StringUtils.unquote(pageclass), true, false);
		}
		return pageclass;
	}

	/**
	 * Build up DoActivity() tools call for all "branching" elements.
	 *
	 * @param aContext The current assembler context
	 * @param aMethod Method name for corresponding tools call
	 * @param aObjClass Object class (typically Rule-Obj-Activity)
	 * @param aClassName Java code for class param for activity
	 * @param aActivityName Java code for activity param for activity
	 * @param aStepPage Java code for Activity step page
	 * @param aParamPage Java code for parent's parameter page
	 */
	public static void buildDoActivityCode(ActivityAssemblerContext aContext,String aMethod, String aObjClass, String aClassName, String aActivityName, String aStepPage, String aParamPage){
		Assembler theFUA = aContext.mFUA;

		theFUA.addCode("{\n");

		String actClass = "";
		String actName = "";
		// Three ways to find the class. An explicit class expression comes first; then a
		// "Class.Activity" name split at the first dot; and otherwise a run-time fallback from the
		// step page's class to the primary page class.
		if (aClassName != null && aClassName.length() > 0){
			theFUA.addCode("String activityClass = ").append(aClassName).append(";\n");
			actName = aActivityName;
		} else if (aActivityName.indexOf('.') != -1){
			actClass = aActivityName.substring(0, aActivityName.indexOf('.'));
			actName = aActivityName.substring(aActivityName.indexOf('.') + 1);
			theFUA.addCode("String activityClass = \"");
			theFUA.addCode(actClass);
			theFUA.addCode("\";\n");
		} else{
			actClass = "";
			actName = aActivityName;

			//First check if classname is part of main step page. If not - use primary class
			theFUA.addCode("String activityClass = null;\n");
			theFUA.addCode("if (").append(aStepPage).append(" != null) {\n");
			theFUA.addCode("activityClass = ").append(aStepPage).append(".getClassName();\n");
			theFUA.addCode("}\n");
			theFUA.addCode("if ((activityClass == null) || (activityClass.length() == 0)){ \n");
			theFUA.addCode("activityClass = ");
			theFUA.addCode(StringUtils.quote(aContext.mPrimaryPageClass));
			theFUA.addCode(";\n");
			theFUA.addCode("}\n");
		}
		// A missing object class defaults to Rule-Obj-Activity.
		if (aObjClass == null || aObjClass.length() == 0){
			aObjClass = "Rule-Obj-Activity";
		}
		CodeGenerator actNameValue = theFUA.getStringForExpression(actName,null,true,true);
		actName = actNameValue.getTertiary();

		theFUA.addImport("com.lanritec.belvarex.pub.util.StringMap");
		theFUA.addImport("com.lanritec.belvarex.pub.util.StringMapFactory");
		theFUA.addImport("com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl");
		theFUA.addCode("StringMap doParams = ThreadLocalStringMapFactoryImpl.getFactory().acquire();\n");
		theFUA.addCode("doParams.putString(\"pxObjClass\", ").append(StringUtils.quote(aObjClass)).append(");\n");
		theFUA.addCode("doParams.putString(\"pyClassName\", activityClass);\n");
		theFUA.addCode("doParams.putString(\"pyActivityName\", ");
		theFUA.addCode(actName);
		theFUA.addCode(");\n\n");
		// A validate rule calling a validate rule is invoked through doActivity with the pz_Aspect parameter set.
		if ("Rule-Obj-Validate".equals(aContext.mActivityClass) && "Rule-Obj-Validate".equals(aObjClass)) {
		        aMethod = "doActivity";
			theFUA.addCode("\tdoParams.putString(\"pz_Aspect\", ").append("\"Activity\");\n");
		}
		theFUA.addCode("tools.").append(aMethod).append("(doParams, ").append(aStepPage).append(", ");
		theFUA.addCode(aParamPage).append(");\n");
		// The parameter map is taken from a thread-local factory and handed back right after the
		// call. The generated code does not release it if the call throws.
		theFUA.addCode("ThreadLocalStringMapFactoryImpl.getFactory().release(doParams);\n");
		theFUA.addCode("}\n");
	}

	/**
	 * Build code that sets a target (parameter, local variable or property)
	 * to the output of a stream rule.
	 *
	 * @param aContext The current activity assembler context
	 * @param aKind Either a full rule class name (contains a dash) or a short
	 *  kind that is prefixed with "Rule-Obj-".
	 * @param aHasSuffix If true, the stream rule reference also includes a
	 *  stream type key.
	 */
	public static void propertySetStream(ActivityAssemblerContext aContext,String aKind, boolean aHasSuffix) {
		Assembler assembler = aContext.mFUA;

		ClipboardProperty streamNameRef = null;
		// A dash marks a full class name, for example "Rule-Obj-HTML". Then the key name starts
		// after the last dash and the name comes from StreamName. Otherwise the parameter is
		// "<kind>Stream".
		int startOfKeyName = aKind.lastIndexOf("-");
		boolean  wholeClassName = startOfKeyName > -1 ;
		if (wholeClassName){
			startOfKeyName++;
			streamNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("StreamName");
		}
		else{
			startOfKeyName = 0;
			streamNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty(aKind + "Stream");
		}

		String streamName = streamNameRef.getStringValue();
		CodeGenerator streamNameValue = assembler.getStringForExpression(streamName,streamNameRef,false,true);
		streamName = streamNameValue.getTertiary();

		String streamType = null;
		String streamParamName = "";
		String keyTypeName = "";

		// Resolve the stream type, first from the StreamType parameter, then from the <kind>Type parameter
		if (aHasSuffix){
			streamParamName = "StreamType";
			StringBuilder temp = StringBuilderFactory.acquire(aKind.length() + 5);
			temp.append(aKind.substring(startOfKeyName)).append("Type");
			keyTypeName = StringBuilderFactory.exchangeForString(temp);
			// This comparison ignores case. It maps this fragment class to the key type name
			// CorrType instead of "FragmentType".
			if ("RUle-Corr-Fragment".equalsIgnoreCase(aKind)){
				keyTypeName = "CorrType";
			}

			// The StreamType parameter is used first, and "<kind>Type" only when StreamType is
			// absent. When both are missing, streamType is an empty string.
			ClipboardProperty streamTypeRef = aContext.mCurrentStepContext.mStepNamedParm.getIfPresent(streamParamName);
			if (streamTypeRef == null){
				temp = StringBuilderFactory.acquire(aKind.length() + 5);
				temp.append(aKind).append("Type");
				streamParamName = StringBuilderFactory.exchangeForString(temp);
				streamTypeRef = aContext.mCurrentStepContext.mStepNamedParm.getIfPresent(streamParamName);
			}

			streamType = ((streamTypeRef != null)?streamTypeRef.getStringValue():"");
			CodeGenerator streamTypeValue = assembler.getStringForExpression(streamType,streamTypeRef,true,true);
			streamType = streamTypeValue.getTertiary();
		}
		String streamClass = wholeClassName ? aKind : StringUtils.concat(0, "Rule-Obj-", aKind);

		String suffixProperty = null;
		if (aHasSuffix){
			suffixProperty = StringUtils.concat(0, "py", keyTypeName);
		}

		// Check for literal keys if we're in the IDE.
		if (assembler.isEditing()){
			verifyStreamRuleExists(aContext, streamClass, streamNameRef, streamName, aHasSuffix, suffixProperty,  streamType);
		}

		assembler.addCode("StringMap  keys = new HashStringMap();\n");
		assembler.addCode("keys.putString(\"pxObjClass\", \"").append(streamClass).append("\");\n");
		assembler.addCode("keys.putString(\"pyStreamName\", ");
		assembler.addCode(streamName);
		assembler.addCode(");\n");
		// Without a step page class, resolve the stream rule against the primary page class
		assembler.addCode("if (myStepPage == null || myStepPage.getClassName().length() == 0) {\n");
		assembler.addCode("keys.putString(\"pyClassName\", \"").append(assembler.getPrimaryDescriptor().getClassName()).append("\");\n");
		assembler.addCode("}\n");
		if (aHasSuffix){
			assembler.addCode("keys.putString(\"").append(suffixProperty).append("\", ");
			assembler.addCode(streamType);
			assembler.addCode(");\n");
		}

		String getStream = "tools.getStream(keys, null)";

		ClipboardProperty propertyNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PropertyName");
		String propertyName = propertyNameRef.getStringValue().trim();
		CodeGenerator genCode = assembler.translateExpression(propertyName, propertyNameRef, null, false);

		// A constant value cannot be the target; report an error.
		int leftSideType = genCode.getGeneratedType();
		// Generated type 4 marks a constant. Assigning to it is reported, but code generation
		// still continues.
		if (leftSideType == 4){			
			String errorMessage = "PegaEL-InvalidExpression\tThe instance of Rule-Obj-Property cannot be a constant value";

			propertyNameRef.addMessage(errorMessage);
		}

		// The target is a parameter, a local variable or a property.
		String propertyNameLC = StringUtils.toLowerCase(null,propertyName);
		// The "param." and "local." prefixes are matched without regard to case and both are 6
		// characters long. An empty remaining name generates code that throws an unresolved
		// assembly error at run time.
		if (propertyNameLC.startsWith("param.")){
			propertyName = propertyName.substring(6);

			if (propertyName.length() > 0){
				assembler.addCode("tools.putParamValue(");
				assembler.addCode(StringUtils.quote(propertyName));
				assembler.addCode(", ");
				assembler.addCode(getStream);
				assembler.addCode(");\n");
			}
			else{
				assembler.addCode("{\n/*\n").
					append("Target param name missing").
					append("\n*/\ncom.pega.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"").
					append("Target param name missing").
					append("\",this);\n}");
			}
		}
		else if (propertyNameLC.startsWith("local.")){
			propertyName = propertyName.substring(6);

			if (propertyName.length() > 0){
				assembler.addCode(propertyName);
				assembler.addCode(" = ");
				assembler.addCode(getStream);
				assembler.addCode(";\n");
			}
			else{
				assembler.addCode("{\n/*\n").
					  append("Target local variable name missing").
					  append("\n*/\ncom.pega.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"").
					  append("Target local variable name missing").
					  append("\");\n}");
			}
		}
		else{
			CodeGenerator javaCode = assembler.getJavaForExpression(propertyName,propertyNameRef,false);

			// If the target has a declarative expression, the helper handles it and no assignment
			// is generated here.
			if (PREngineProvider.getGen().getFUAModelHelper().checkTargetForDeclarativeExpressions(assembler, propertyNameRef, propertyName, javaCode)){
				return;
			}

			String javaCodeforPropName = javaCode.getTertiary();
			// A direct setValue is generated only when the target's Java form is a pz_ reference.
			// Any other form generates no assignment.
			if (javaCodeforPropName != null && !javaCodeforPropName.equals("\"\"") && javaCodeforPropName.startsWith("pz_")){
				assembler.addCode(javaCodeforPropName);
				assembler.addCode(".setValue(");
				assembler.addCode(getStream);
				assembler.addCode(");\n");
			}
		}
	}

	/*
	 * Validate instances of subordinate streams.
	 * Check the stream instance only if stream rule key & stream type key are not expressions (i.e. they don't begin
	 * with characters other than quote)
	 */
	private static void verifyStreamRuleExists(
				ActivityAssemblerContext aContext,
			    String  aStreamClass,
			    ClipboardProperty aStreamNameProperty,
				String    aStreamName,
				boolean   aHasStreamType,
				String    aStreamTypePropertyName,
				String    aStreamType){

		// An empty name counts as constant. substring(1, length-1) below would then throw for a
		// zero-length value, so that case relies on name length.
		boolean isConstantStreamName = ((aStreamName.length() == 0) ||
								  ((aStreamName.startsWith("\"")) &&
								   (aStreamName.endsWith("\""))));

		boolean isConstantStreamType = true;
		if (aHasStreamType){
			isConstantStreamType = ((aStreamType.length() == 0) ||
									((aStreamType.startsWith("\"")) &&
									 (aStreamType.endsWith("\""))));
		}

		// If either key part is a run-time expression, the rule cannot be looked up now, so
		// validation is skipped.
		if (!(isConstantStreamName && isConstantStreamType)){
			return;
		}

		StringMap keys = new HashStringMap();
		keys.putString("pxObjClass", aStreamClass);
		keys.putString("pyClassName", aContext.mCurrentStepContext.mStepPageClass);
		// Removes the surrounding quotes, for example "\"Main\"" becomes "Main".
		String rawStreamName = aStreamName.substring(1, aStreamName.length() - 1);
		keys.putString("pyStreamName", rawStreamName);
		String rawStreamType = null;
		if (aHasStreamType){
			rawStreamType = aStreamType.substring(1, aStreamType.length() - 1);
			keys.putString(aStreamTypePropertyName, rawStreamType);
		}
		ClipboardPage rule;
		try{
			rule  = aContext.mFUA.openRule(keys, false);
		}
		catch(DatabaseException ex){
			// A database failure aborts assembly with an unchecked exception, rather than being
			// reported as a message.
			throw new PRRuntimeException(ex);
		}

		if (rule == null){
			String msg = StringUtils.concat(0,
									        "FUAInstance-RuleNotFound\t",
									        aStreamClass,
									        "\t",
									        rawStreamName,
									        (aHasStreamType?("." + rawStreamType):""));
			aStreamNameProperty.addMessage(msg);
		}
	}

	/**
	 * Build up code for a property set step: one assignment per row of the
	 * repeating step parameters.
	 *
	 * @param aContext The current assembler context
	 * @param propNameName Name of the row property holding the target of the assignment
	 * @param propValueName Name of the row property holding the value of the assignment
	 * @param handleReservedRefs Not used
	 * @param validateProperty If false, property definition should not be validated
	 * @return True if any row has both a target and a value, false otherwise
	 */
	public static boolean doPropertiesSet(
				ActivityAssemblerContext aContext,
		        String propNameName,
		        String propValueName, 
		        boolean handleReservedRefs, 
		        boolean validateProperty) {

		boolean havePopulatedRow = false;
		FirstUseAssembler aFUA = aContext.mFUA;

		Iterator paramItr = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();
		while (paramItr.hasNext()) {
			ClipboardProperty nextParam = (ClipboardProperty) paramItr.next();

			ClipboardPage thisParamPage = nextParam.getPageValue();
			ClipboardProperty leftSideRef = thisParamPage.getProperty(propNameName);
			ClipboardProperty rightSideRef = thisParamPage.getProperty(propValueName);

			// The flag records whether any row has both sides filled. Code is still generated for
			// every row, including empty ones.
			if (!havePopulatedRow && leftSideRef.size() > 0 && rightSideRef.size() > 0) {
				havePopulatedRow = true;
			} 			
			aFUA.addCode(PREngineProvider.getGen().getFUAModelHelper().generateJavaForPropertySet(leftSideRef, rightSideRef,aFUA,!validateProperty));

			aFUA.addCode("\n");
		}
		return havePopulatedRow;
	}

	/**
	 *  Generate Java code (to be stored in a local Java variable) that computes the
	 *  class name to use to resolve a rule reference.
	 *
	 * @param aReturnVar The name of the local Java variable to hold the class name.
	 * @param aDefaultClass If the step page reference isn't properly initialized
	 *  or has no class, this class is used instead.
	 * @return Java code to compute the class name.
	 */
	public static StringBuffer generateDefaultClassName(String aReturnVar, String aDefaultClass){
		StringBuffer result = new StringBuffer(512);

		result.append("/* Get the class of the primary page.  Default if empty. */\n");
		result.append("String ").append(aReturnVar).append(" = null;\n");
		result.append("if (myStepPage != null) {\n");
		result.append("\t").append(aReturnVar).append(" = myStepPage.getClassName();\n");
		result.append("}\n");
		result.append("if ((").append(aReturnVar).append(" == null) || (").append(aReturnVar).append(".length() == 0)) { \n");
		result.append("\t").append(aReturnVar).append(" = ").append(StringUtils.quote(aDefaultClass)).append(";\n");
		result.append("}\n");

		return result;
	}

	/**
	 * Generate code into the method body for the addHistory step.
	 *
	 * @param aFUA The assembler to use for code generation.
	 * @param aPageName The name of the step page to use.
	 */
	public final static void buildAddHistoryCode(FirstUseAssembler aFUA, String aPageName){
		aFUA.addCode("{ ");
		aFUA.addCode("// Add history instance for ").append(aPageName).append("\n");
		aFUA.addCode("ClipboardPage classPage = tools.getThread().createPage(\"Rule-Obj-Class\", \"\");\n");
		aFUA.addCode("classPage.putString(\"pyClassName\", ").append(aPageName).append(".getClassName());\n");
		aFUA.addCode("try { \n");
		aFUA.addCode("classPage = tools.getDatabase().open(classPage, false);\n");
		aFUA.addCode("} catch (PRException pre) { oLog.error(\"error loading Rule-Obj-Class instance: \" + ").append(aPageName).
			 append(".getClassName(), pre);\n}\n");
		aFUA.addCode("if (classPage == null) { tools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Database.NotFound\", ").
			 append(aPageName).append(".getClassName());\n");
		aFUA.addCode("} else {");
		aFUA.addCode("String primaryClass = classPage.getString(\"pyClassGroup\");\n");
		aFUA.addCode("ClipboardPage historyPage = tools.getThread().createPage(\"History-\" + primaryClass, \"\");\n");
		aFUA.addCode("try {\n");
		aFUA.addCode("String  strHandle = tools.getDatabase().getHandle(").append(aPageName).append(") ;\n");
		aFUA.addCode("historyPage.putString(\"pxTimeCreated\", com.belvarex.generated.pega_rules_datetime.getCurrentTimeStamp());\n");
		aFUA.addCode("historyPage.putString(\"pxHistoryForReference\", strHandle);\n");
		aFUA.addCode("historyPage.putString(\"pxAddedByID\", tools.findPage(\"pxRequestor\").getString(\"pyUserIdentifier\"));\n");
		aFUA.addCode("historyPage.putString(\"pyPerformer\", tools.findPage(\"pxRequestor\").getString(\"pyUserIdentifier\"));\n");
		aFUA.addCode("historyPage.putString(\"pxAddedBySystem\", tools.findPage(\"pxProcess\").getString(\"pxSystemName\"));\n");
		aFUA.addCode("strHandle  = tools.getDatabase().getHandle(myStepPage);\n");
		aFUA.addCode("historyPage.putString(\"pyMemo\", \"Linked to \" + strHandle);\n");
		aFUA.addCode("historyPage.putString(\"pyLinkedObject\", strHandle);\n");
		aFUA.addCode("} catch (PRException prre) {\n oLog.error(\"History-Add: operation failed\", prre);\n }\n");
 		aFUA.addCode("historyPage.putString(\"pyLinkedObjectClass\", ").append(aPageName).append(".getClassName());\n");

		aFUA.addCode("try {\n");
		aFUA.addCode("tools.getDatabase().saveDeferred(historyPage, true,true);\n");
		aFUA.addCode("} catch (PRException pre) {\n oLog.error(\"History add failed.\", pre);\n }\n");
		aFUA.addCode("}\n");  // close classPage != null clause
		aFUA.addCode("}\n");
	}

	/**
	 * Utility method to replace characters that can't be part of a Java
	 * identifier with underscores, so that the result can be used in a
	 * java method name
	 *
	 * @param aInput
	 *            string to process
	 * @return String processed string
	 */
	public final static String removeSpecialChars(String aInput){

		StringBuilder OutputString = new StringBuilder(aInput);

		for (int i = 0; i < OutputString.length(); ++i) {
			// Each character that cannot be part of a Unicode identifier becomes an underscore.
			// For example, "a-b c" becomes "a_b_c". The length never changes.
			if (!Character.isUnicodeIdentifierPart(OutputString.charAt(i))) {
				OutputString.setCharAt(i, '_'); // Replace the Non identifier
				// char with _
			}
		}
		return OutputString.toString();
	}

	// **********************************************************
	// Code for validating rule references
	//
	protected static boolean validateAndUpdateReferencingRules(
			 	ActivityAssemblerContext   aContext,
			 	StringMap                            aInstanceKeys,
				ClipboardProperty                theErrorMessageProp, 
				String                           aErrorMessageInstance,
				boolean                          aReportErrorMessage)
	{

		String stepPPageClass = aContext.mCurrentStepContext.mStepPageClass;
		String primaryPageClass = aContext.mPrimaryPageClass;

		String classToCheck = null;


		// Determine the class to check, unless the keys already name one.
		if (!aInstanceKeys.containsKey("pyClassName")){
			if (stepPPageClass != null && stepPPageClass.length() > 0){
				if (stepPPageClass.charAt(0) != '$'){	// Skip special class 
					classToCheck = stepPPageClass;
				}
			}
			else if (primaryPageClass != null && primaryPageClass.length() > 0) {
				if (primaryPageClass.charAt(0) != '$'){			// Skip special class 
					classToCheck = primaryPageClass;
				}
			}
		if (classToCheck != null){
				aInstanceKeys.putString("pyClassName",classToCheck);
			}
		}
		else{
			classToCheck = (String)aInstanceKeys.get("pyClassName");
		}

		try{
			if (aContext.mFUA.openRule(aInstanceKeys, false) != null) return true;

			if (aReportErrorMessage){
				String preReqMsg = null;
				// With no usable class, or a class equal to the instance name, the message names
				// only the instance. Otherwise it is qualified as "class.instance".
				if ((classToCheck != null && (classToCheck.equalsIgnoreCase(aErrorMessageInstance) ||(classToCheck.length() == 0)))|| (classToCheck == null)) {
					preReqMsg = StringUtils.concat(0, "Validate-InvalidForPreReq\t",
														 aErrorMessageInstance);
				}
				else {
					preReqMsg = StringUtils.concat(0, "Validate-InvalidForPreReq\t",
														 classToCheck,
														 ".",
														 aErrorMessageInstance);
				}
				if (theErrorMessageProp != null) {
					theErrorMessageProp.addMessage(preReqMsg);
				}
			}
		}
		catch (DatabaseException de) {
			oLog.error("Database error trying to add rule reference for \"" + classToCheck + "-"+ aErrorMessageInstance+"\"", de);
		} 

		return false;
	}

	/**
	 * Check that a rule with the given keys exists.  If not, report an error
	 * on the given property.
	 *
	 */
	public static boolean validateAndUpdateReferencingRules(ActivityAssemblerContext aContext,
			                                               StringMap               aInstanceKeys, 
			                                               ClipboardProperty       theErrorMessageProp,
			                                               String                  aErrorMessageInstance){
		return validateAndUpdateReferencingRules(aContext, aInstanceKeys, theErrorMessageProp, aErrorMessageInstance,true);
	}

    /**
     * Test whether a string is likely to be a field value or rule message reference. This is used to
     * decide whether a missing rule reference should be reported.
     *
     * @param aMsgDescr
     *            The string to evaluate.
     * @param aMessageType
     *            Type of message to validate - F: validate field value, M: validate rule message
     * @return Boolean indication whether this string should be evaluated as a rule message reference.
     */
    protected static boolean isFieldValueOrRuleMessageReference(String aMsgDescr, char aMessageType) {
        // Inputs that reference a library function or start with "@" or "." are already filtered
        // out by the callers of this method.

    	String messageKey = aMsgDescr;
        boolean isValidReference = false;

        /*
         * We have 3 categories of rule references: 1. Only reference - e.g. .VSP_07 2.
         * Reference and category - .VSP_03[CreditCheck]\t +
         * $param.OriginatorsCountry 3. Reference and parameterized subcategory - [$param.MyCategory]\t +
         * $param.MyMessage
         */

        // F is for field categories
        if (aMessageType == 'F') {
            // We will split based on the + and if there are double quotes around it
            String originalMessage = aMsgDescr;
            // Splits on a quote followed by "+", or "+" followed by a quote, allowing whitespace
            // in between. For example, "\"A\\t\" + x" gives two tokens.
            String[] tokens = originalMessage.split("\"[\\s]*?\\+|\\+[\\s]*?\"");

            if (tokens.length == 1) {
                String messageToken = tokens[0];

                if (messageToken.startsWith("\\")) {
                    isValidReference = true;
                } else {
                    // A token containing a period is not validated.
                    if (messageToken.indexOf(".") > -1) {
                        isValidReference = false;
                    } else {
                        isValidReference = true;
                    }
                }

            } else {
                // The message is built from several fragments

                // First token - Check whether the category is followed by \\t
                String token = tokens[0];

                token = StringUtils.unquote(token);
                if (token.endsWith("\\t")) {
                    isValidReference = true;
                }
                // Second token - Check for the message and its message tokens
                else {
                    token = StringUtils.unquote(tokens[1]);

                    // Check whether the second part of the message starts with \\t
                    if (token.startsWith("\\t")) {
                        isValidReference = true;
                    }
                }
            }
        }

        // M is for Rule messages
        else {

            // 1. Strip a leading "=".
            if (messageKey.startsWith("=")) {
                messageKey = messageKey.substring(1);
            }

            // A bare key with no quotes, "+" or "." is treated as a plain rule message name.
            if (!(messageKey.startsWith("\"") || messageKey.endsWith("\"") || messageKey.indexOf("+") > -1 || messageKey
                    .indexOf(".") > -1)) {
                isValidReference = true;
            }

            else {

                // 2. Rule message contains a message and the user did not change the category
                if (messageKey.startsWith("\"") && messageKey.endsWith("\"")) {
                    messageKey = StringUtils.unquote(messageKey);
                    if (aMessageType == 'M') {
                        if ((messageKey.indexOf("\\t") > -1)) {
                            isValidReference = true;
                        }
                    }
                } else {
                    // 3. The category has been provided as a fragment and unparameterized category fragment exists
                    int beginQuote = messageKey.indexOf("\"");
                    if (beginQuote == 0) {
                        messageKey = messageKey.substring(1);
                    }
                }

                // 4. Special Checks to handle The category has been provided as a fragment and parameterized
                // category fragment exists
                // .Param... \t +..Param..
                if ((messageKey.indexOf("\\t") > -1 && messageKey.indexOf("+") > -1 && messageKey.indexOf("\\t") < messageKey
                        .indexOf("+"))) {
                    isValidReference = true;
                }

            }
        }
        return isValidReference;
    }

	/**
	 * Validate a rule message reference.
	 * Descriptions that call a library function, start with "@" or start with a
	 * period are not validated.
	 *
	 * @param aContext The current assemble context (class).
	 * @param aMsgDescr The message description to check.
	 * @param messageRef Property to attach any messages.     
	 * @param aClassName Class name to validate message.
	 */
	public static void validateRuleMessage(
	      ActivityAssemblerContext  aContext, 
	      String                          aMsgDescr, 			   
	      ClipboardProperty               messageRef,		   		   
	      String                          aClassName
	   )
	{
		// Library calls, "@" references and leading-period property references are never
		// validated.
		if (aMsgDescr.toLowerCase().startsWith("lib(") ||
			aMsgDescr.startsWith("@")      				||
			(aMsgDescr.indexOf(".")) == 0){
			return;
		}

		validateRuleMessage(aContext, aMsgDescr, messageRef,aClassName, isFieldValueOrRuleMessageReference(aMsgDescr, 'M') );
	}

    protected static void validateRuleMessage(ActivityAssemblerContext  aContext,
    		                                  String                    aMsgDescr, 
                                              ClipboardProperty         messageRef,
                                              String                    aClassName,
                                              boolean                   aReportErrorMsg
    ) {
		 String messageKey = aMsgDescr;
		
		 if (messageKey.startsWith("\"") && messageKey.endsWith("\"")){
			 messageKey = StringUtils.unquote(messageKey);
		   }
		   else{
			   int beginQuote = messageKey.indexOf("\"");
			   if (beginQuote == 0){
				   messageKey = messageKey.substring(1);
			   }
		   }
		  
		   aClassName = substituteSpecialClassNameWithBaseclass(aClassName);

		   // Find and check the field value categories.
		   int beginParms = messageKey.indexOf("\\t");

		   String msgName = "";		   
		   // The form "\\t[Field]Value" names a field value. Reading from offset 3 skips the
		   // two-character "\t" and the "[".
		   if ((beginParms == 0) && (messageKey.length() > 2) && (messageKey.charAt(2) == '[')){  // Pick up a field value-based category  			
			   String className = null;
			   
			   int endFieldName = messageKey.indexOf(']');
			   String fieldName = messageKey.substring(beginParms + 3,endFieldName);
			   
			   int pos;
			   // "Class.Field" splits at the first dot. A leading dot is dropped, and the class
			   // falls back to aClassName or @baseclass.
			   if ((pos = fieldName.indexOf('.')) > 0){
				   className = fieldName.substring(0,pos);
				   fieldName = fieldName.substring(pos + 1);
			   } else {					   
					if(pos == 0) {
				    	fieldName = fieldName.substring(1);
				    }
					
				    if(aClassName != null) {
				    	className = aClassName;
				    }
				    else {
				    	className = "@baseclass";
				    }					
			   }
			   beginParms = messageKey.indexOf("\\t" , endFieldName);

			   // Without a second "\t", the field value runs to the end of the key.
			   if (beginParms == -1) beginParms = messageKey.length();

			   msgName = messageKey.substring(endFieldName + 1 , beginParms);

			   StringMap instancekeys = new HashStringMap();
			   instancekeys.putString("pxObjClass","Rule-Obj-FieldValue");
			   instancekeys.putString("pyFieldName",fieldName);
			   instancekeys.putString("pyFieldValue",msgName);
			   instancekeys.putString("pyClassName",className);

			   if (!(validateAndUpdateReferencingRules(aContext, instancekeys,	messageRef, null,false)) && aReportErrorMsg){				   
				  messageRef.addMessage(StringUtils.concat(0, "Validate-InvalidForPreReq\tField Value: ", 
					 	                                   className,
					 	                                   ".",
					 	                                   fieldName,
					 	                                   ".",
					 	                                    msgName));

			   }
		   }
		   else {
		      msgName  = (beginParms > -1)?messageKey.substring(0,beginParms):messageKey;
		      // Names longer than 255 characters, and empty names, are not looked up.
		      if (msgName.length() > 0 && msgName.length() <= 255){

		    	  StringMap instancekeys = new HashStringMap();
		    	  instancekeys.putString("pxObjClass","Rule-Message");
		    	  instancekeys.putString("pyMessageName",msgName);		    	  
		    	  String messageClass = aClassName;
		    	  if (StringUtils.isBlank(messageClass)) {
		    		  messageClass = aContext.mCurrentStepContext.mStepPageClass;
		    	  }
		    	 instancekeys.putString("pyClassName",messageClass);
			     if (!validateAndUpdateReferencingRules(aContext, instancekeys,	messageRef, null,false)  && aReportErrorMsg){
			    	  messageRef.addMessage(StringUtils.concat(0, "Validate-InvalidForPreReq\tRule-Message: ", msgName));			    	  
			     }
		      }		      
		   }		   
	}  
    
    
    private static  String substituteSpecialClassNameWithBaseclass(String aClassName) {
    	// Don't validate $ANY and $CLASS. Convert them to @baseclass
    	if(aClassName != null && (aClassName.equalsIgnoreCase("$ANY") || aClassName.equalsIgnoreCase("$CLASS"))) {
			   aClassName ="@baseclass";
		   } 
	    return aClassName;
	}

	/**
	 * Check whether a string likely represents a field value reference 
	 * 
     * @param aContext            The assembler context     
	 * @param aCategory           Category name
	 * @param aMsgDescr           Category description that is a likely reference to a field value
	 * @param messageRef          Property to attach any messages
	 * @param aClassName          Class name to validate the field value
	 */
	public static  void validateFieldValue(
				ActivityAssemblerContext  aContext, 
		        String    aCategory,
		        String    aMsgDescr,
		        ClipboardProperty  messageRef, 		  
		        String    aClassName
	) {
	
		if (aMsgDescr.toLowerCase().startsWith("lib(") ||
			aMsgDescr.startsWith("@")      				||
			(aMsgDescr.indexOf(".")) == 0){
			return;
		}

		validateFieldValue(aContext, aCategory, aMsgDescr, messageRef,aClassName, isFieldValueOrRuleMessageReference(aMsgDescr, 'F') );
	}
		
	/**
	  * Try to validate whether a message description is a field value reference. 
	  */
	 protected static void validateFieldValue(
			ActivityAssemblerContext  aContext, 
	        String    aCategory,
	        String    aMsgDescr,
	        ClipboardProperty  messageRef,		  
	        String          aClassName,	  
	        boolean   aReportErrorMsg
	        ) {

		   aClassName = substituteSpecialClassNameWithBaseclass(aClassName);
		   // A blank class falls back to the step page class, then to the primary page class. '$'
		   // classes are skipped, and aClassName can remain blank or null.
		   if( aClassName == null || aClassName.length() == 0) {
			   String aStepPageClass = aContext.mCurrentStepContext.mStepPageClass;
			   String aPrimaryPageClass = aContext.mPrimaryPageClass;

			   // only if current step page class is non - blank and not a special value ($) use it, else
			   // fall back to primary page's class (unless it's a special value)
			   if (aStepPageClass != null && aStepPageClass.length() > 0){
					if (aStepPageClass.charAt(0) != '$'){
						aClassName = aStepPageClass;
					}
				}
				else if(aPrimaryPageClass != null && aPrimaryPageClass.length() > 0){
					if (aPrimaryPageClass.charAt(0) != '$'){
						aClassName = aPrimaryPageClass;
				}
				}
		   }	   
		   
		  String originalMessage = aMsgDescr;
		  String[] tokens = originalMessage.split("\"[\\s]*?\\+|\\+[\\s]*?\"");

		  // First token - Check for the message and its category
		  // categoryName or "category"\\t
		  // We are not checking ".Param." as it's not possible to validate the parameter value at this moment.
		  String messageKey = StringUtils.unquote(tokens[0]);
		  
		  if (aClassName != null ){// Proceed to validation of the field value reference 
		   int beginParms = messageKey.indexOf("\\t");
		   if(beginParms > -1){
			   messageKey = messageKey.substring(0,beginParms);
		   }		   

		   // Keys longer than 255 characters are skipped without any message.
		   if (messageKey.length() > 255){
			   return;
		   }

			StringMap instancekeys = new HashStringMap();
			instancekeys.putString("pxObjClass","Rule-Obj-FieldValue");
			instancekeys.putString("pyFieldName",aCategory);
			instancekeys.putString("pyFieldValue",messageKey);
			instancekeys.putString("pyClassName",aClassName);		   
		   	
			if (!(validateAndUpdateReferencingRules(aContext, instancekeys,	  messageRef, null,false)) && aReportErrorMsg){				   
				messageRef.addMessage(StringUtils.concat(0, "Validate-InvalidForPreReq\tField Value: ", 
						                                   aClassName,
						                                   ".",
								 	                       aCategory,
								 	                       ".",
								 	                       originalMessage,
								 	                       "\tthis ruleset and its prerequisites. If you intend to supply a literal for the message, clear the category field."));					
			}
		  }
	}

   // *************************************************************** 
   // Validation methods for rule references with instance names
   // *************************************************************** 
	
	 public static void verifyConnectRuleExists(
		       ActivityAssemblerContext           aActivityContext, 
		       String                             aOpenClass,
		       ClipboardProperty                  aRequestTypeProperty,
			   String                             aRequestType,
			   String                             aAccess){
			StringMap keys = new HashStringMap();
					
			keys.putString("pxObjClass","Rule-Connect-SQL");
		
			// Only literal (quoted) keys can be checked
			if ((aOpenClass.startsWith("\"")) && (aOpenClass.endsWith("\""))){
			   keys.putString("pyClassName",aOpenClass.substring(1,aOpenClass.length() - 1));


			   if ((aRequestType.startsWith("\"")) && (aRequestType.endsWith("\""))){
				   keys.putString("pyRequestType",aRequestType.substring(1,aRequestType.length() - 1));

				   if ((aAccess.startsWith("\"")) && (aAccess.endsWith("\""))){
					   keys.putString("pyRWAccess",aAccess.substring(1,aAccess.length() - 1));
			
					   try{
				           boolean foundRule = false;
						
						   if (aActivityContext.mFUA.openRule(keys,false) != null) foundRule = true;
		
						   keys.putString("pxObjClass","Rule-RDB-SQL");
									
						   if (aActivityContext.mFUA.openRule( keys,false) != null) foundRule = true;
		
						   if (!foundRule){															
								aRequestTypeProperty.addMessage(StringUtils.concat(0, "FUAInstance-RuleNotFound\t","Rule-Connect-SQL","\t",aOpenClass,".",aRequestType,".",aAccess));
								
						   }
					   } 
					   catch(DatabaseException ex){
					   		throw new PRRuntimeException(ex);
					   }
				   }
			   }
		   }
		}
	 
	 /**
	  * Validate that a user supplied the required parameters for a given method.
	  * If not, add a message to the clipboard.
	  *
	  * @param aContext The step context.
	  * @param aMethodName Method to validate
	  * @return true if validation completed successfully, false if some required
	  *   parameter is blank.
	  */
	 public static boolean validateRequiredMethodParameters(ActivityAssemblerContext aContext, String aMethodName){
		 boolean isValid = true;

		 if (aMethodName != null && aMethodName.length() > 0){
			 HashStringMap hsmKeys = new HashStringMap();
			 hsmKeys.putString("pxObjClass", "Rule-Method");
			 hsmKeys.putString("pyMethodName", aMethodName);
			 ClipboardPage methodPage = null;
			 try{
			     methodPage = aContext.mFUA.getDatabase().open(hsmKeys, false);
			 }
			 catch(DatabaseException de){
			     oLog.error("Error opening Rule-Method instance " + aMethodName, de);
			 }
			 
			 if (methodPage != null){
				 ClipboardProperty paramList = methodPage.getProperty("pyParameters");
				 int numParams = (paramList == null ? 0 : paramList.size());
				 ClipboardPage paramPage = null;

				 // The parameter list is indexed from 1. BOOLEAN parameters are never checked for
				 // blankness.
				 for (int paramIdx = 1; paramIdx <= numParams; paramIdx++){
					  paramPage = paramList.getPageValue(paramIdx);
					  if (!"BOOLEAN".equalsIgnoreCase(paramPage.getString("pyParametersParamType"))){
						  String paramName = paramPage.getString("pyParametersParamName");
						  boolean isParamRequired = "Y".equalsIgnoreCase(paramPage.getString("pyParametersParamReq"));
						  String errorMsg = StringUtils.concat(0, "InvalidParameter\tCannot be blank\t", paramName, "\t", aMethodName);

						  // A name ending in "()" refers to a repeating parameter. Every row of
						  // the repeating step parameters is checked against the bare name.
						  if (paramName.indexOf("()") > -1){
						     paramName = paramName.substring(0, paramName.indexOf("()"));
						     
						     Iterator repeatingParamList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();
						     while (repeatingParamList.hasNext()){
						         ClipboardProperty nextRepeatingParam = (ClipboardProperty) repeatingParamList.next();
						         ClipboardProperty repeatingParamRefProp = nextRepeatingParam.getPageValue().getProperty(paramName);

						         String paramValue = repeatingParamRefProp.getStringValue();
						         if (paramValue.length() == 0 && isParamRequired){					  
						  	        repeatingParamRefProp.addMessage(errorMsg);
						  	        isValid = false;
						         }
					        }
						  }
						  else{
							  ClipboardProperty paramRefProp = aContext.mCurrentStepContext.mStepNamedParm.getProperty(paramName);
							  String paramValue = paramRefProp.getStringValue();
							  if (paramValue.length() == 0 && isParamRequired){					  
								  paramRefProp.addMessage(errorMsg);
								  isValid = false;
							  }
						  }
					  }
				 }
			 }
		 }
		 return isValid;
	 }

	 /**
	  * Enum used to determine how to create a ParameterPage when generating
	  * code for an invoked activity.
	  */
	 public enum ParameterPageMode{
		   DEFER_TO_STEP_DEF,  // Decide from the pyPassCurrentParameterPage setting of the step definition
		   PASS_CURRENT,       // Call the activity with the current activity's ParameterPage
		   USE_NEW             // Always create new ParameterPage for the called activity
	 };

	 /**
	  * Generate code in a step context to call an activity.
	  *
	  * @param aContext The current output model for this step.
	  * @param theFUA The assembler to generate code into
	  * @param aStepDef The current step definition.
	  * @param aStepPPageClass The class of the step page, if known and available
	  * @param aPPageClass The class of the primary page, if known and available
	  * @param stepName name of the activity to call
	  * @param branching If true, generate code to branch rather than to call.
	  * @param invokingRule If true, then invoke the evaluateRule activity
	  * @param queuing If true, queue the activity as a batch activity
	  * @param aParamPageMode Controls which parameter page is passed to the 
	  *        top of the invoked activity.
	  */  
	 public static void appendActivityStepBody(ActivityAssemblerContext aContext,
			                                   Assembler theFUA,
			                                   ClipboardPage aStepDef,
			                                   String aStepPPageClass,
			                                   String aPPageClass,
			                                   String stepName, 
			                                   boolean branching,
			                                   boolean invokingRule,
			                                   boolean queuing, 
			                                   ParameterPageMode aParamPageMode){
		 appendActivityStepBody(aContext, theFUA, aStepDef, aStepPPageClass, aPPageClass, stepName, branching, invokingRule, queuing, aParamPageMode, false);
	 }

	 /**
	  * Generate code in a step context to call an activity.
	  * Version of appendActivityStepBody() supporting the case of getting
	  * actName from a named parm instead of a inline Activity Name
	  *
	  */
	 public static void appendActivityStepBodyForCollections(ActivityAssemblerContext aContext,
			 Assembler theFUA,
			 ClipboardPage aStepDef,
			 String aStepPPageClass,
			 String aPPageClass,
			 String stepName,
			 boolean branching,
			 boolean invokingRule,
			 boolean queuing,
			 ParameterPageMode aParamPageMode){
		 appendActivityStepBody(aContext, theFUA, aStepDef, aStepPPageClass, aPPageClass, stepName, branching, invokingRule, queuing, aParamPageMode, true);
	 }

	 /**
	  * Generate code in a step context to call an activity.
	  *
	  * Validates the prompt page aliases of the step, sets them up, and
	  * generates the call (or the queuing) of the activity with its parameters.
	  * 
	  * @param aContext The activity assembler
	  * @param theFUA The FUA object
	  * @param mStepDef The definition of the activity step
	  * @param mStepPPageClass The required class, from the page type of the step page property
	  * @param mPPageClass The class of the primary page
	  * @param stepName Name of the activity, possibly qualified with a class name
	  * @param branching If true, used from a branch step
	  * @param invokingRule Set if used for invoking the evaluateRule activity of the class named by stepName
	  * @param queuing Set if used for batch (queued activity) processing
	  * @param aParamPageMode What ParameterPage to use in the called activity
	  * @param aIsFromCollection If true, the activity name comes from the ActivityName step parameter
	  */     
	 public static void appendActivityStepBody(
				   ActivityAssemblerContext aContext,
				   Assembler                theFUA, 
				   ClipboardPage            mStepDef,
				   String                   mStepPPageClass, 
				   String                   mPPageClass,
				   String                   stepName,               // most likely an activity name/class combination
				   boolean                  branching,
				   boolean                  invokingRule,
				   boolean                  queuing,
				   ParameterPageMode        aParamPageMode,
				   boolean				    aIsFromCollection
	 ){
		 
		 // Collection steps read their arguments from pyStepsRuleParams; ordinary calls read them
		 // from pyStepsCallParams. The choice must match aIsFromCollection, or the wrong rows are
		 // turned into parameters.
		 ClipboardProperty actualParamsPage = (aIsFromCollection)?aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsRuleParams"):aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsCallParams");
		 String actClass = null;
		 String repeatBlockType = aContext.mCurrentStepContext.mRepeatTypeName;
		 String actName = null;
		 String actExpression = null;
		 boolean isLiteral = true;

		 if (aIsFromCollection) {
			 actName = stepName; 
			 actClass = "";
			 // For a collection step the activity name can be an expression. Only a result that
			 // starts with a quote counts as a literal, and only a literal can be checked against
			 // an activity instance while assembling.
			 if (actName.length() > 0 && !actName.equals("")){
				 ClipboardProperty actRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ActivityName");
				 CodeGenerator genCodeRight = theFUA.getStringForExpression(actName ,actRef,false);
				 actExpression = genCodeRight.getTertiary();
				 isLiteral = actExpression.startsWith("\"");
			 }
		 } else if (invokingRule) {
			 actClass = stepName;
			 actName  = "evaluateRule";
		 }
		 else if (stepName.indexOf('.') >= 0){
			 actClass = stepName.substring(0,stepName.indexOf('.'));
			 if (actClass == null || actClass.length() == 0){
				 actName = stepName;
			 }
			 else{
				 actName = stepName.substring(stepName.indexOf('.') + 1).trim();
			 }

			 // A name like "Class." has nothing after the dot. The class then keeps the trailing
			 // dot, for example "Class." gives actClass "Class." with an empty activity name.
			 if (actName == null || actName.length() == 0){
				 actClass = stepName.substring(0,stepName.indexOf('.') + 1);
			 }
		 }
		 else{
			 actClass = "";
			 actName = stepName;
		 }
		 // A non-collection name is always quoted as a Java string literal. For collection steps
		 // actExpression was already set from the translated expression, and it stays null when
		 // the name is empty.
		 if(!aIsFromCollection) {
			 actExpression  = StringUtils.quote(actName);
		 }
		 ClipboardPage targetActivity = null;

		 // This check runs only for literal names. With a dynamic name targetActivity stays null,
		 // so the alias class checks, the LOCATE check and target-driven parameter handling are
		 // all skipped.
		 if (isLiteral){
			 if (actClass.length() > 0){
				 targetActivity = PREngineProvider.getGen().getFUAHelper().
						 checkActivityInstance(actClass, null, actName, mStepDef.getProperty("pyStepsActivityName"), theFUA);
			 }
			 else{
				 targetActivity = PREngineProvider.getGen().getFUAHelper().
						 checkActivityInstance(mStepPPageClass, mPPageClass, actName, mStepDef.getProperty("pyStepsActivityName"), theFUA);
			 }
		 }

		 // Validate the prompt page aliases
		 ClipboardProperty targetPAndC = null;
		 if (targetActivity != null) targetPAndC = targetActivity.getIfPresent(".pyPagesAndClasses");

		 ClipboardPage pageAliases = mStepDef.getPage("pyStepsPageAliases");

		 // pageAliases holds the alias properties plus up to two bookkeeping entries. The count
		 // excludes pyTempPlaceHolder and pxObjClass so it reflects only real aliases.
		 int aliasCount = pageAliases.size();
		 if (aliasCount > 0 && pageAliases.containsKey("pyTempPlaceHolder")) {
			 aliasCount -- ;
		 }
		 // Ignore the pxObjClass property, it is not an alias
		 if (aliasCount > 0 && pageAliases.containsKey("pxObjClass")) {
			 aliasCount -- ;
		 }
		 // aliasCount decides the generated form. With exactly one alias the code assigns to a
		 // plain "previousAliases"; with more than one it indexes "previousAliases[idx]". The
		 // generated declaration has to match that shape.
		 if (aliasCount > 0) {
			 Iterator iter = pageAliases.values().iterator();
			 int idx = 0;

			 while (iter.hasNext()){
				 ClipboardProperty alias = (ClipboardProperty)iter.next();
				 String aliasName = alias.getName();
				 // Ignore the pyTempPlaceHolder and pxObjClass properties, they are not aliases
				 if (!aliasName.equals("pyTempPlaceHolder") && !aliasName.equals("pxObjClass")) {
				 String pageReference = alias.getStringValue();
				 boolean skipGeneration = false;

				 // A blank alias reference is reported as an error, but the code is still
				 // generated, using the quoted empty string "\"\"" as the reference.
				 if (pageReference.length() == 0){
					 // it's an error to have a blank page reference for an alias.
					 pageReference = "\"\"";
					 alias.addMessage("Activity-PromptPageRefMissing\t" + aliasName);
				 }
				 else{
					 GeneratedCode newCode = (GeneratedCode)theFUA.translateExpression(pageReference, alias, null, false);
					 String evalPrimary = newCode.getPrimary();
					 String evalTertiary = newCode.getTertiary();
					 String evalDiagnosticPrimary = newCode.getDiagnosticPrimary();
					 int generatedType = newCode.getGeneratedType();
					 TypeCodesJava evalType = newCode.getTSJavaType();
					 ImmutablePropertyInfo propInfo = newCode.getPropInfo();

					 String targetPageClass = null;
					 String actualPromptPageClass = null;
					 ClassInfo targetClassInfo = null;
					 boolean isValidPromptClass = true;

					 // Finds the class that the called activity declares for this alias in PROMPT
					 // mode. If the alias is not found there, targetPageClass stays null and no
					 // class compatibility check is made.
					 if (targetPAndC != null){
						 Iterator pAndCIter = targetPAndC.iterator();
						 while (pAndCIter.hasNext()){
							 ClipboardPage embeddedPAndC = ((ClipboardProperty)pAndCIter.next()).getPageValue();
							 String pageName = embeddedPAndC.getString("pyPagesAndClassesPage");
							 if (pageName.equals(aliasName) && embeddedPAndC.getString("pyPagesAndClassesMode").equalsIgnoreCase("PROMPT")){
								 targetPageClass = embeddedPAndC.getString("pyPagesAndClassesClass");
								 break;
							 }
						 }
					 }

					 if (targetPageClass != null){
						 Dictionary dictionary = theFUA.getDictionary();
						 targetClassInfo = dictionary.getClassInfo(targetPageClass);
					 }

					 // Generated type 1: the expression's setup code, the primary, is emitted only
					 // when it differs from its diagnostic form. This avoids adding a redundant
					 // statement.
					 if (generatedType == 1){
						 if (!evalDiagnosticPrimary.equals(evalTertiary)){
							 theFUA.addCode(evalPrimary);
						 }

						 if (evalType == theFUA.getJavaTypeCodeClipboardPage()){
							 // generatedPrimary contains the string representation of the reference to the page.
							 pageReference  = evalTertiary;
							 pageReference += ".getReference()";

							 actualPromptPageClass = propInfo.getEmbeddedPageClass();

							 // The check passes when the target class is unknown, or when it is an
							 // ancestor of the page's embedded class.
							 isValidPromptClass = (targetClassInfo == null ? true : targetClassInfo.isAncestorOf(actualPromptPageClass));
						 }
						 else if (evalType == theFUA.getJavaTypeCodeString()){
							 // The resolutive string contains a page reference
							 pageReference = evalTertiary;
							 pageReference += ".toString()";
						 }
						 else{
							 oLog.error("Unexpected datatype for alias \"" + pageReference + "\": " + evalType.getName());
							 alias.addMessage("Unexpected datatype for alias \"" + pageReference + "\": " + evalType.getName());
							 skipGeneration = true;
						 }
					 }
					 else if (generatedType == 4){
						 if (evalType == theFUA.getJavaTypeCodeString()){
							 // Assume that "pageReference" is a string
							 if (!evalDiagnosticPrimary.equals(evalTertiary)){
								 theFUA.addCode(evalPrimary);
							 }

							 // Take the class from the Activity rule, not the parameter page, if possible
							 ClipboardProperty actualPAndC = theFUA.getDefinition().getIfPresent(".pyPagesAndClasses");
							 if (actualPAndC != null){
								 Iterator actualPAndCIter = actualPAndC.iterator();
								 while (actualPAndCIter.hasNext()){
									 ClipboardPage embeddedPAndC = ((ClipboardProperty)actualPAndCIter.next()).getPageValue();
									 if (embeddedPAndC.getString("pyPagesAndClassesPage").equals(pageReference)) {
										 actualPromptPageClass = embeddedPAndC.getString("pyPagesAndClassesClass");
										 break;
									 }
								 }

								 if (actualPromptPageClass != null && targetClassInfo != null){
									 isValidPromptClass = targetClassInfo.isAncestorOf(actualPromptPageClass);
								 }
							 }

							 pageReference = evalTertiary;
						 }
						 else{
							 oLog.error("Unexpected datatype for alias \"" + pageReference + "\": " + evalType.getName());
							 alias.addMessage("Unexpected datatype for alias \"" + pageReference + "\": " + evalType.getName());
							 skipGeneration = true;
						 }
					 }
					 else if (generatedType == 3){
						 if (evalType == theFUA.getJavaTypeCodeString()){
							 TypeCodesPega pegaType = newCode.getTSPegaType();

							 if (pegaType == theFUA.getPegaTypeCodeText() ||
								 pegaType == theFUA.getPegaTypeCodeIncludedPage()){
								 if (!evalDiagnosticPrimary.equals(evalTertiary)){
									 theFUA.addCode(evalPrimary);
								 }

								 pageReference = evalTertiary;
							 }
							 else{
								 oLog.error("Invalid datatype for param \"" + pageReference + "\": " + pegaType.getName());
								 alias.addMessage("Invalid datatype for param \"" + pageReference + "\": " + pegaType.getName() + " - MUST be a Page or a String");
								 skipGeneration = true;
							 }
						 }
						 else if (evalType == theFUA.getJavaTypeCodeClipboardPage()){
							 CodeGenerator pageParamCode = theFUA.getStringForExpression(pageReference,alias,false);

							 // See if we can find the class we're looking for.

							 // Take the class from the Activity rule, not the parameter page, if possible
							 ClipboardProperty actualPAndC = theFUA.getDefinition().getIfPresent(".pyPagesAndClasses");
							 if (actualPAndC != null){
								 Iterator actualPAndCIter = actualPAndC.iterator();
								 // A "param." prefix is stripped only for this lookup. For
								 // example, "param.MyPage" is matched against "MyPage" in the
								 // pages-and-classes list. The generated reference still comes
								 // from pageParamCode.
								 if (pageReference.startsWith("param."))
									 pageReference = pageReference.substring(6);
								 while (actualPAndCIter.hasNext()){
									 ClipboardPage embeddedPAndC = ((ClipboardProperty)actualPAndCIter.next()).getPageValue();
									 if (embeddedPAndC.getString("pyPagesAndClassesPage").equals(pageReference)){
										 actualPromptPageClass = embeddedPAndC.getString("pyPagesAndClassesClass");
										 break;
									 }
								 }

								 if (actualPromptPageClass != null && targetClassInfo != null){
									 isValidPromptClass = targetClassInfo.isAncestorOf(actualPromptPageClass);
								 }
							 }

							 // It's a dynamic reference.  Still need to generate code.
							 pageReference = pageParamCode.getTertiary();
						 }
						 else{
							 oLog.error("Invalid datatype for param \"" + pageReference + "\": " + evalType.getName());
							 alias.addMessage("Invalid datatype for param \"" + pageReference + "\": " + evalType.getName() + " - MUST be a Page or a String");
							 skipGeneration = true;
						 }
					 }
					 else{
						 oLog.error("Unexpected datatype for alias \"" + pageReference + "\": " + evalType.getName());
						 alias.addMessage("Unexpected datatype for alias \"" + pageReference + "\": " + evalType.getName());
						 skipGeneration = true;
					 }

					 if (!isValidPromptClass){
						 alias.addMessage("Invalid-PromptPageClass\t" + actualPromptPageClass + "\t" + aliasName + "\t" + targetPageClass + "\t" + actName);
					 }
				 }

				 // Aliases that failed type checking get a block that throws an unresolved
				 // assembly error at run time, instead of a setPageAlias call. The index is not
				 // advanced for them.
				 if (!skipGeneration){
					 theFUA.addCode("previousAliases");
					 // idx advances only for aliases that were generated. A skipped alias
					 // therefore does not leave a gap in the previousAliases array.
					 if (aliasCount > 1){
						 theFUA.addCode("[").append(idx).append("]");
						 idx++;
					 }
					 theFUA.addCode(" = pega.setPageAlias(\"").append(aliasName).append("\", ").append(pageReference).append(");\n");
				 }
				 else{
					 theFUA.addCode("{\n/*\n");
					 theFUA.addCode("Invalid datatype for alias");
					 theFUA.addCode("\n*/\n");
					 theFUA.addCode("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\n\"");
					 theFUA.addCode("Invalid datatype for alias \\\"" + pageReference + "\\\"");
					 theFUA.addCode("\",this);\n}\n");
				 }
			 }
		 }
		 }

		 //  If <STEPPAGE> is not declared and we're not in a repeating
		 // block, initialize the primary page with runtime code if it's not explicitly initialized.
		 if (repeatBlockType == null){
			 theFUA.addCode("if (myStepPage == null) {\n");
			 generateStepPageReference(aContext,"myStepPage", false);
			 theFUA.addCode("}\n");
		 }

		 // The generated comment tells branching, rule invocation, queuing and calling apart
		 if (branching){
			 theFUA.addCode("// Branching to Activity : ").append(stepName).append("\n");
		 }
		 else if (invokingRule) {
			 theFUA.addCode("// Invoking evaluateRule Activity for class: ").append(stepName).append("\n");
		 }
		 else if (queuing){
			 theFUA.addCode("// Queuing Activity : ").append(stepName).append("\n");
		 } else {
			 theFUA.addCode("// Calling Activity : ").append(stepName).append("\n");
		 }

		 // Queued activities need an explicit activityClass. When none is given, it falls back
		 // from the step page's class to the primary page class.
		 if (queuing) {
			 if (actClass.length() > 0){
				 theFUA.addCode("String activityClass = \"").append(actClass).append("\";\n");
			 } else {
				 theFUA.addCode("String activityClass = null;\n");
				 theFUA.addCode("if (myStepPage != null) {\n");
				 theFUA.addCode("activityClass = myStepPage.getClassName();\n");
				 theFUA.addCode("}\n");
				 theFUA.addCode("if ((activityClass == null) || (activityClass.length() == 0)) { \n");
				 theFUA.addCode("activityClass = ").append(StringUtils.quote(mPPageClass)).append(";\n").append("}\n");
			 }
		 }

		 // In a Locate activity, one cannot call a non-locate activity and vice versa
		 String thisActivityType = aContext.mActivityType;
		 // LOCATE and non-LOCATE activities cannot call each other in either direction. The
		 // violation is reported on the step's activity name and does not stop code generation.
		 if (targetActivity != null) {
			 String targetActivityType = targetActivity.getString("pyActivityType");
			 if (thisActivityType.equalsIgnoreCase("LOCATE")) {
				 if (!targetActivityType.equalsIgnoreCase("LOCATE")) {
					 mStepDef.getProperty("pyStepsActivityName").addMessage("Illegal invocation - Cannot invoke non-LOCATE activity: '" + actName + "' from a LOCATE activity");
				}
			 } else {
				 if (targetActivityType.equalsIgnoreCase("LOCATE")) {
					 mStepDef.getProperty("pyStepsActivityName").addMessage("Illegal invocation - Cannot invoke LOCATE activity: '" + actName + "' from a non-LOCATE activity");
				 }
			 }
		 }

		 // If the step definition asks for it, pass the Parameter Page
		 // of the current activity as the Parameter page of the called activity
		 if (aParamPageMode == ParameterPageMode.DEFER_TO_STEP_DEF) {
			 ClipboardProperty passCurrentParamPage = mStepDef.getIfPresent(".pyPassCurrentParameterPage");
			 if (passCurrentParamPage != null && passCurrentParamPage.toBoolean()) {
				 aParamPageMode = ParameterPageMode.PASS_CURRENT;
			 } else {
				 aParamPageMode = ParameterPageMode.USE_NEW;
			 }

		 }

		 // If using the existing parameter page, don't create new one
		 if (aParamPageMode == ParameterPageMode.PASS_CURRENT) {
			 // With PASS_CURRENT, newParamsPage stays null for a normal call. For a queued call
			 // the current parameter page is reused and marked with pzIsQueuedActivity.
			 theFUA.addCode("ParameterPage newParamsPage = null;\n");
			 if (queuing) {
				 theFUA.addCode("newParamsPage = tools.getParameterPage();\n");
				 theFUA.addCode("if(newParamsPage != null) {\n");
				 theFUA.addCode("newParamsPage.putString(\"pzIsQueuedActivity\",\"true\");\n");
				 theFUA.addCode("}\n");
			 }
		 } else {
			 // Otherwise the parameter helper generates code that builds newParamsPage from the
			 // step's call parameters, with for-each values substituted.
			 PREngineProvider.getGen().getFUAHelper().processScalarParameters(targetActivity,true,theFUA.addCode(""),actualParamsPage, ActivityAssembler.createForEachParamsMap(aContext),theFUA);
		 }

		 if (queuing) {
			 theFUA.addCode("tools.getRequestor().queueBatchActivity(activityClass,\"" + actName + "\",newParamsPage);\n");
		 } else {
			 if(aContext.mCurrentStepContext.mHasResponeActionConfigured)theFUA.addCode("pega.enableRuleTrackingForCollection();\n"); // Enable collection of response action results.
			 theFUA.addCode("pega.invokeActivity(myStepPage, newParamsPage, ").append(actExpression).append(", ").
			 append(StringUtils.quote(mPPageClass == null ? "" : mPPageClass)).append(", ").
			 append(StringUtils.quote(actClass == null ? "" : actClass)).append(");\n");
		 }
		 
		 if (branching){
			 theFUA.addCode("// Do not execute any more steps in this Activity\n");
			 // Setting nextBlock to "***" stops the remaining steps of this activity after the
			 // branch returns.
			 theFUA.addCode("nextBlock = \"***\";\n");
		 }
	 }

	 public static void generateCollectionCallforCollections(ActivityAssemblerContext aContext, 
		            FirstUseAssembler theFUA, 
		            String repeatBlockType,
		            ClipboardPage mStepDef, 
		            String mStepPPageClass, 
		            String mPPageClass,
		            String stepName){
		    generateCollectionCall(aContext,theFUA, repeatBlockType, mStepDef, mStepPPageClass, mPPageClass, stepName, true);
	 }

	 public static void generateCollectionCall(ActivityAssemblerContext aContext, 
	            FirstUseAssembler theFUA, 
	            String repeatBlockType,
	            ClipboardPage mStepDef, 
	            String mStepPPageClass, 
	            String mPPageClass,
	            String stepName){
	    generateCollectionCall(aContext,theFUA, repeatBlockType, mStepDef, mStepPPageClass, mPPageClass, stepName, false);
	 }

	 private static void generateCollectionCall(ActivityAssemblerContext aContext, 
		                              FirstUseAssembler theFUA, 
		                              String repeatBlockType,
		                              ClipboardPage mStepDef, 
		                              String mStepPPageClass, 
		                              String mPPageClass,
		                              String stepName,
		                              boolean aIsFromCollection){
		 // As in appendActivityStepBody, collection steps take their arguments from
		 // pyStepsRuleParams and plain calls from pyStepsCallParams.
		 ClipboardProperty actualParamsPage = (aIsFromCollection)?aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsRuleParams"):aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsCallParams");
		 String collectionName = stepName;
		 boolean isLiteral = true;
		 ClipboardPage targetCollection = null;
		 String collectionExpression = null;

		 if (aIsFromCollection) {
			 if (collectionName.length() > 0 && !collectionName.equals("")){
				 ClipboardProperty collectionRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("CollectionName");
	             CodeGenerator genCodeRight = ((Assembler) theFUA).getStringForExpression(collectionName ,collectionRef,false);
	             collectionExpression = genCodeRight.getTertiary();
				 // Only a literal collection name is checked against a collection instance. A
				 // dynamic name leaves targetCollection null.
				 isLiteral = collectionExpression.startsWith("\"");
			 }
		 } else {
			 collectionExpression  = StringUtils.quote(collectionName);
		 }

		 if (isLiteral){			
			targetCollection = FUAActivityCollectionStepHelper.
				checkCollectionInstance(mStepPPageClass, mPPageClass, collectionName, mStepDef.getProperty("pyStepsActivityName"), theFUA);
		 }	
		 
		 //  If <STEPPAGE> is not declared and we're not in a repeating
		 // block, initialize the primary page with runtime code if it's not explicitly initialized.
		 if (repeatBlockType == null){
			 theFUA.addCode("if (myStepPage == null) {\n");
			 generateStepPageReference(aContext,"myStepPage", false);
			 theFUA.addCode("}\n");
		 }

		 theFUA.addCode("// Calling Collection : ").append(stepName).append("\n");
		 theFUA.addCode("String collectionClass = null;\n");
		 theFUA.addCode("if (myStepPage != null) {\n");
		 theFUA.addCode("collectionClass = myStepPage.getClassName();\n"); 
		 theFUA.addCode("}\n");		
		 theFUA.addCode("if ((collectionClass == null) || (collectionClass.length() == 0)) { \n");
		 theFUA.addCode("collectionClass = ").append(StringUtils.quote(mPPageClass)).append(";\n").append("}\n");

		 ClipboardProperty passCurrentParamPage = mStepDef.getIfPresent(".pyPassCurrentParameterPage");
		 if (passCurrentParamPage != null && passCurrentParamPage.toBoolean()) {
			 theFUA.addCode("ParameterPage newParamsPage = null;\n");
		 } else {
			 PREngineProvider.getGen().getFUAHelper().processScalarParameters(targetCollection,true,theFUA.addCode(""),actualParamsPage, ActivityAssembler.createForEachParamsMap(aContext),theFUA);
		 }

		 // The collection is resolved by Rule-Declare-Collection keys. The class is taken at run
		 // time, and the purpose is the quoted or computed name expression.
		 theFUA.addCode("HashStringMap params = new HashStringMap();\n" + 
				 		"params.putString(\"pxObjClass\", \"Rule-Declare-Collection\");\n" + 
				 		"params.putString(\"pyClassName\", collectionClass);\n" + 
				 		"params.putString(\"pyPurpose\", " + collectionExpression + ");\n\n");
		 if(aContext.mCurrentStepContext.mHasResponeActionConfigured)theFUA.addCode("pega.enableRuleTrackingForCollection();\n");// Enable collection of response action results.
		 theFUA.addCode("tools.applyCollection(params, myStepPage, newParamsPage);\n");
	 }
	
}
