package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.IRulesetContext;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.dictionary.EngineClassInfo;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.generation.internal.assembly.FUAPagesAndClassesHelper;
import com.lanritec.belvarex.generation.internal.library.LibraryMetadataCache;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class Antlr3Semantics
{
  private final static String VERSION =  ModuleVersion.register("$Id: Antlr3Semantics.java 182149 2016-03-16 17:06:05Z devuser $");
  private static final LogHelper oLog = new LogHelper(Antlr3Semantics.class);
  private static final boolean gUseBug4465 = PREngineProvider.getExec().getSettings().getAsBoolean("/Compatibility/IncludePageContextInDecisionChangeList",true);
  private static final boolean useJavaExpressions = PREngineProvider.getExec().getSettings().getAsBoolean("Compatibility/useJavaExpressions", false);

  public static final String sGroupSubscriptMarker = "pzPRNodeUtil_IsGroupSubscript";

/**
 Validates and types a function call node: handles the @if, @and/@or and @java
built-ins, resolves all other calls, and checks the rules referenced by calls made
from declarative and collection rules.
**/
  public static PRFunctionNodeInfo selectRUFForMethodCall(PRFunctionNodeInfo aFunctionNode, AssemblyContext aContext)
  {
    // if a rule is declarative rule and the whole methodname is upper case,
    // lowercase the methodname for java compilation
    if (aContext.isDeclarativeRule() && aFunctionNode.getLibrary() == null){
      // Only names made entirely of upper-case letters qualify. A single digit or underscore
      // counts as not upper case, so a name like ABC1 is left unchanged.
      String currentFunctionName = aFunctionNode.getFunctionName();
      boolean isUCName = true;
      int len = currentFunctionName.length();
      for (int idx = 0; idx < len; idx++){
        if ( ! Character.isUpperCase(currentFunctionName.charAt(idx))) {
          isUCName = false;
          break;
        }
      }
      // all chars are upper case, turn to lower
      if (isUCName){
        aFunctionNode.setFunctionName(StringUtils.toLowerCase(null, currentFunctionName));
      }
    }

    List actualParameters = aFunctionNode.getFormalParameters();
    String functionName = aFunctionNode.getFunctionName();

		// A call with an explicit ruleset or library is never treated as a built-in; clearing the
		// name here skips the @if, @and/@or and @java branches and sends it to normal resolution.
		if ((aFunctionNode.getRuleSet() != null) || (aFunctionNode.getLibrary() != null))
			functionName = null;

		if ("if".equalsIgnoreCase(functionName))
		{
			if (actualParameters.size() != 3)
				aContext.addError("PegaEL-InvalidExpression	Error: Improper formation of @if method");
			else
			{
	      final PRNodeInfo firstOperand = (PRNodeInfo)actualParameters.get(0);
	      final PRNodeInfo secondOperand = (PRNodeInfo)actualParameters.get(1);
	      final PRNodeInfo thirdOperand = (PRNodeInfo)actualParameters.get(2);

				firstOperand.setValueForm(TypeCodesValueForm.VFORM_VALUE);
				secondOperand.setValueForm(TypeCodesValueForm.VFORM_VALUE);
				thirdOperand.setValueForm(TypeCodesValueForm.VFORM_VALUE);

				TypeCodesPegaImpl secondOperandPegaType = secondOperand.getPegaType();
				TypeCodesPegaImpl thirdOperandPegaType = thirdOperand.getPegaType();

				TypeCodesJavaImpl secondOperandJavaType = secondOperand.getJavaType();
				TypeCodesJavaImpl thirdOperandJavaType = thirdOperand.getJavaType();

				secondOperand.setPromotedJavaType(secondOperandJavaType);
				secondOperand.setPromotedPegaType(secondOperandPegaType);
				thirdOperand.setPromotedJavaType(thirdOperandJavaType);
				thirdOperand.setPromotedPegaType(thirdOperandPegaType);

				//The result type of the function is the promoted java/pega type of the second operand
				aFunctionNode.setJavaType(secondOperandJavaType);
				aFunctionNode.setPegaType(secondOperandPegaType);

				//Do numeric promotion if both the second and the third operands are numeric and of different data type
				int op2rank = PROperatorNodeInfo.oNumericPromotions.indexOf(secondOperandJavaType);
				int op3rank = PROperatorNodeInfo.oNumericPromotions.indexOf(thirdOperandJavaType);
				// Promotes only when both result operands are numeric (both ranks found) and the
				// ranks differ. The wider type is the one with the higher index in the promotion
				// list, so for ranks 1 and 3 both operands and the result take the type at index
				// 3.
				if ((op2rank != op3rank) && (op2rank >= 0) && (op3rank >= 0))
				{
					int promoteTo = Math.max(op2rank, op3rank);
					TypeCodesJavaImpl promotedType = (TypeCodesJavaImpl) PROperatorNodeInfo.oNumericPromotions.get(promoteTo);

					secondOperandJavaType = promotedType;
					thirdOperandJavaType = promotedType;

					secondOperand.setJavaType(promotedType);
					secondOperand.setPromotedJavaType(promotedType);
					thirdOperand.setJavaType(promotedType);
					thirdOperand.setPromotedJavaType(promotedType);
					aFunctionNode.setJavaType(promotedType);
				}

				// After promotion, two numeric operands always share a type. Any remaining
				// mismatch means a non-numeric pair of different types, and the result type
				// becomes UNKNOWN.
				if (secondOperandJavaType != thirdOperandJavaType)
				{
					aContext.addError("PegaEL-InvalidExpression	Error: The second and the third operands for the @if function should be of same type");
					aFunctionNode.setTypesFromPegaType(TypeCodesPegaImpl.UNKNOWN);
				}

				if (firstOperand.getPegaType() != TypeCodesPegaImpl.TRUEFALSE)
				{
					aContext.addError("PegaEL-InvalidExpression	Error: The first operand for @if function should be of type boolean");
				}
			}
		}
		else if ("and".equalsIgnoreCase(functionName) || "or".equalsIgnoreCase(functionName) )
		{
			if (actualParameters.size() >= 2)
			{
        for (int aCounter = 0; aCounter < actualParameters.size(); aCounter++)
				{
					if (((PRNodeInfo)actualParameters.get(aCounter)).getPegaType() != TypeCodesPegaImpl.TRUEFALSE)
					{
						aContext.addError("PegaEL-InvalidExpression	Error: The operands for the @and/@or function should be of type boolean");
						break;
					}
				}
			}
			else
				aContext.addError("PegaEL-InvalidExpression	Error: Too few parameters for @and/@or method");

			aFunctionNode.setTypesFromPegaType(TypeCodesPegaImpl.TRUEFALSE);
		}
		else if("java".equalsIgnoreCase(functionName))
		{
			//Add an error if the settings are turned off
			if (!useJavaExpressions && aContext.isEditing())
			{
				String msg = aContext.getThread().getPublicAPI().getRuleMessage("pxUnsupportedJavaExpressions", "Rule-");
				aContext.addError(msg);
			}

			//Count the @java usages on the rule being edited
			if (aContext.isEditing())
      {
        ClipboardPage cp = aContext.getRuleDefinition();
        // Counts the @java uses on the rule being edited by incrementing a property on its
        // definition page, once per call processed.
        int javaUsageCount = cp.getInteger("pxJavaFunctionCount");
        javaUsageCount++;
        cp.getProperty("pxJavaFunctionCount").setValue(javaUsageCount);
      }

			// If the system is MTE environment, ensure the user can use @java on rules marked as MTRestricted

			if (aContext.isEditing() && ((IPRNode)aContext.getThread().getRequestor().getNode()).isMultiTenantEnvironment())
			{
				// The access when rule is evaluated against @baseclass
				StringMap whenParams = new HashStringMap();
				whenParams.putString("pyClassName", "@baseclass");
				whenParams.putString("pyBlockName", "pyHasAccessToMTRestrictedRules");

        // Add error if the WhenCondition fails
				if (!aContext.getThread().getPublicAPI().evaluateWhen(whenParams))
				{
					String message = aContext.getThread().getPublicAPI().getLocalizedTextForString("pyLocalePage.pyMessageLabel",
              "\t[@baseclass.pyMessageLabel]NoJavaRUFPrivilege\t");
					aContext.addError("PegaEL-InvalidExpression	Error: " + message);
				}
			}

			if (actualParameters.size() != 1)
				aContext.addError("PegaEL-InvalidExpression	Error: Improper formation of @java method");
			else if (((PRNodeInfo)actualParameters.get(0)).getPegaType() != TypeCodesPegaImpl.TEXT)
				aContext.addError("PegaEL-InvalidExpression	Error: The operand for the @java function should be of type Text");
			else
			{
				PRNodeInfo javaNode = (PRNodeInfo)actualParameters.get(0);
				String javaCode = javaNode.getText();
				// Drops the first and last characters, the quotes of the text literal, so only the
				// body reaches the preprocessor. This assumes the operand text is at least two
				// characters long; a shorter string would throw here.
				javaCode = javaCode.substring(1, javaCode.length()-1);
				String ppStr = PRPreprocessor.postProcess(javaCode);
				javaNode.setText(ppStr);
				if(javaNode instanceof PRExpressionNodeInfo)
					((PRConstantNodeInfo)((PRExpressionNodeInfo)javaNode).getSourceNode()).setText(ppStr);
			}

			aFunctionNode.setTypesFromPegaType(TypeCodesPegaImpl.TEXT);
		}
		else
		{
      String theText = aFunctionNode.getText();
      boolean isDeprecated = aFunctionNode.isDeprecatedInvocation();
      // We go to the PRNodeUtil to resolve the "domain-specific" behaviours
			aFunctionNode = PRNodeUtil.resolveMethodCall(aFunctionNode, aContext);
      aFunctionNode.setText(theText);
      aFunctionNode.setIsDeprecatedInvocation(isDeprecated);
		}

    // On error, the expression text is added to the messages. The Pega type is set to UNKNOWN only
    // when no return type was resolved, so the resolved signature is kept where one was found.
    if (aFunctionNode.getErrorMessages() != null)
    {
      aContext.addError(PRNodeUtil.appendExpressionStringToErrorMessages(aFunctionNode.getErrorMessages(), aFunctionNode.getText()));
      if (aFunctionNode.getReturnType() == null)
      {
        aFunctionNode.setPegaType(TypeCodesPegaImpl.UNKNOWN);
      }
    }
    else
    {
      // Check for validity of the specified ruleset name.  If method call has explicit to ruleset context, then, we should check if that ruleset is available in ruleset list  
      checkFunctionInstance(aContext, aFunctionNode.getDecoratedFunctionName(), aFunctionNode.getRuleSet(), aFunctionNode.getLibrary());
    }

		aFunctionNode.setActualParameters(actualParameters);

		// and here we start special handling for rufs applied in
		// collection and decision rule
		//
    boolean isExecutedInCollectionContext = "Rule-Declare-Collection".equalsIgnoreCase(aContext.getRuleClassName());

    if (aContext.isDeclarativeRule() ||  // Is this a rule of type declare-Expressions ?
		    aContext.isDeclarativeInvoked() || isExecutedInCollectionContext ) // Is this DI or run in collection section ?
		{
      if ( "ExpressionEvaluators".equals(aFunctionNode.getLibrary()) ) // If ruf is @evaluateDecisionTree() or @evaluateWhen()
      {
        functionName = aFunctionNode.getFunctionName();

        // right now all known parameters are parameter 0.
        PRNodeInfo paramInfo = (PRNodeInfo)actualParameters.get(0);

        // first check what warrants a check
        String firstParameter = paramInfo.getText();


        // Any non-decision function falls through to the when check. A decision function whose
        // first argument is not a literal, or whose rule is not found, also returns false and is
        // then checked again as a when; that second check does nothing unless the name is when or
        // evaluatewhen.
        if (!validateDecisionCall(aContext, functionName, firstParameter))
        {
          validateWhenCall(aContext, functionName, firstParameter, isExecutedInCollectionContext );
        }

      } // ruf is evaluateDecisionTree() or evaluateWhen()
		} // special declarative stuff

    if ( "Rule-Declare-Collection".equalsIgnoreCase(aContext.getRuleClassName()) && aFunctionNode.getHasRuleRef()){
      validateRuleCall(aContext, aFunctionNode);
    }

    return aFunctionNode;
  } // selectRUFForMethodCall

  /**
   * Opens each rule that a Rule-Declare-Collection call refers to, built from its reference
   * metadata, so a missing rule is reported at assembly time.
   */
  private static void validateRuleCall(AssemblyContext aContext, PRFunctionNodeInfo aFunctionNode) {

    String instanceClass = null;
    String instanceNameProperty = null;

    List ruleRefMetaDataList = aFunctionNode.getRuleRefMetaData();

    Iterator<Map> itr = ruleRefMetaDataList.iterator();

    while (itr.hasNext()) {

      Map refDataMap = itr.next();

      instanceClass = (String) refDataMap.get("pyClassName");
      StringMap keys = new HashStringMap();
      keys.putString("pxObjClass", instanceClass);
      String ruleClass = aContext.getAppliesToClassName();
      keys.putString("pyClassName", ruleClass);

      List<PRNodeInfo> actualParamList = aFunctionNode.getActualParameters();
      List<String[]> ruleKeys = (List<String[]>)refDataMap.get("pyKeyDefList");

      for (String[] rulekey : ruleKeys) {
        boolean isStaticRef = "-1".equals(rulekey[2]);
        // The third key field holds the index of the actual parameter that supplies the value, or
        // "-1" when the second field is a fixed value. For example, {"pyPurpose", "", "0"} takes
        // the text of the first actual parameter.
        String paramVal =  isStaticRef? rulekey[1]: actualParamList.get(Integer.parseInt(rulekey[2])).getText();

        String unquotedText = StringUtils.unquote(paramVal);

        // If unquoting changes nothing, the argument was not a quoted literal. The error is
        // reported, but the key is still filled with that text and the open below still runs.
        if(!isStaticRef && (paramVal.equals(unquotedText))){
          //Report an error if the rule name specified is not a literal string.
          aContext.addError(
              "PegaEL-InvalidCollection	Error: The name of the rule must be a literal string, not a property reference.");          
        }

        //append the name in to the HashStringMap
        keys.put(rulekey[0], unquotedText);
        // The last key definition names the property that is used to report the rule name if the
        // open fails.
        instanceNameProperty = rulekey[0];

      }
      openRuleAndCollectReferences(keys, instanceNameProperty, aContext);
    }
  }

  /**
    * Set the promoted type for actual parameters in PRNodeInfos based on the formal parameters
    * If the formal param is of type unknown, set promoted type to node's type itself
    */
  public static void promoteRUFActualParameters(PRFunctionNodeInfo aFunctionNode)
  {
		List actualParameters = aFunctionNode.getActualParameters();
		List formalParameters = null;

		if (aFunctionNode.getReturnType() != null)
			formalParameters = aFunctionNode.getFormalParameters();

		// Iterates over the formal parameters, so the list of actuals must be at least as long as
		// the list of formals. Extra actuals keep their own types.
		if ((actualParameters != null) && (formalParameters != null))
			for (int index = 0; index < formalParameters.size(); ++index)
			{
				PRNodeInfo formalParameterInfo = (PRNodeInfo) formalParameters.get(index);
				PRNodeInfo actualExpressionInfo = (PRNodeInfo) actualParameters.get(index);
				PRNodeInfo actualValueInfo = null;
				if (actualExpressionInfo instanceof PRExpressionNodeInfo)
          actualValueInfo = ((PRExpressionNodeInfo) actualExpressionInfo).getSourceNode();
        else
          actualValueInfo = actualExpressionInfo;

        // an unknown formal type keeps the actual parameter's own type
        TypeCodesPegaImpl expectedType = formalParameterInfo.getPegaType();
        if (expectedType == TypeCodesPegaImpl.UNKNOWN)
        {
          actualExpressionInfo.setPromotedPegaType(actualExpressionInfo.getPegaType());
        }
        else
        {
          actualExpressionInfo.setPromotedPegaType(expectedType);
        }
				actualExpressionInfo.setPromotedJavaType(formalParameterInfo.getJavaType());
				// The underlying value node always takes the formal type, even when that type is
				// UNKNOWN. Only the expression node keeps its own Pega type in that case.
				actualValueInfo.setPromotedPegaType(formalParameterInfo.getPegaType());
				actualValueInfo.setPromotedJavaType(formalParameterInfo.getJavaType());

				// A formal of type property reference leaves the value form as it is.
				if ((actualValueInfo.getPromotedJavaType() == TypeCodesJavaImpl.CLIPBOARD_PROPERTY))
					//It is ok to pass property references as parameters
					continue;

				// The page-reference form is used only when the formal and the actual are both
				// pages. Any other pairing is passed by value.
				if (
            (actualValueInfo.getPromotedJavaType() == TypeCodesJavaImpl.CLIPBOARD_PAGE) &&
						(actualValueInfo.getJavaType() == TypeCodesJavaImpl.CLIPBOARD_PAGE)
					 )
				{
					//A page reference context
					actualExpressionInfo.setValueForm(TypeCodesValueForm.VFORM_PEGA_PAGE_REFERENCE);
					actualValueInfo.setValueForm(TypeCodesValueForm.VFORM_PEGA_PAGE_REFERENCE);
				}
				else
				{
					actualExpressionInfo.setValueForm(TypeCodesValueForm.VFORM_VALUE);
					actualValueInfo.setValueForm(TypeCodesValueForm.VFORM_VALUE);
				}
			}
  }

  private static boolean validateDecisionCall(AssemblyContext aContext , String aFunctionName, String aFirstParameter )
  {
    String instanceClass = null;
    String instanceNameProperty = null;

    if (aFunctionName.equalsIgnoreCase("evaluateDecisionTree"))
    {
      instanceClass = "Rule-Declare-DecisionTree";
      instanceNameProperty = "pyDecisionTreeName";
    }
    else if (aFunctionName.equalsIgnoreCase("evaluateDecisionTable"))
    {
      instanceClass = "Rule-Declare-DecisionTable";
      instanceNameProperty = "pyPurpose";
    }
    else if (aFunctionName.equalsIgnoreCase("evaluateDecisionMap"))
    {
      instanceClass = "Rule-Obj-MapValue";
      instanceNameProperty = "pyMapName";
    }
    else
    {
      return false;
    }

    String unquotedText = StringUtils.unquote(aFirstParameter);

    // Same test as for collection calls: if unquoting does nothing, the argument is not a literal,
    // so no rule lookup is attempted.
    if (aFirstParameter.equals(unquotedText))
    {
      // Add an error if the the function call is not using a string literal.
      aContext.addError(
          "PegaEL-InvalidExpression	Error: The name of the Decision rule must be a literal string, not a property reference.");

      return false;
    }

        // don't let any of theses types that take a literal string value as the first parameter refers to a rule that isn't found
    String contextClass = aContext.getDeclarativeContextClassName();
    String ruleClass = aContext.getAppliesToClassName();


    String ruleName = unquotedText;

    StringMap keys = new HashStringMap();
    keys.putString("pxObjClass", instanceClass);
    // An empty declarative context class falls back to the applies-to class. This assumes the
    // context class name is never null.
    keys.putString("pyClassName", contextClass.length() > 0 ? contextClass : ruleClass); // If not empty take the context class name else take the applies to class name
    keys.putString(instanceNameProperty, ruleName);

    return openRuleAndCollectReferences(keys, instanceNameProperty, aContext);
  }


  private static boolean validateWhenCall(AssemblyContext aContext , String aFunctionName, String aFirstParameter, boolean aIgnoreLiteralString )
  {

    if (aFunctionName.equalsIgnoreCase("when") ||
        aFunctionName.equalsIgnoreCase("evaluatewhen")  )
    {
      String unquotedText = StringUtils.unquote(aFirstParameter);


      if (aFirstParameter.equals(unquotedText))
      {

        // Allow for property.method call form.  Make an exception for
        // If property is at end of string, assume it was granted a literal treatment.
        int periodPos = unquotedText.indexOf('.');
        // A reference whose only period is the last character, such as MyWhen., is treated as a
        // literal name with the period removed. A period elsewhere marks a property reference,
        // which is skipped.
        if (periodPos == (unquotedText.length() - 1)){
          // remove the period and proceed
          unquotedText = unquotedText.substring(0, periodPos);
        } else if (periodPos >= 0) {
          // report the property reference unless told to ignore it, and bypass.
          if (!aIgnoreLiteralString) {
            aContext.addError(
            "PegaEL-InvalidExpression	Error: The name of the When rule must be a literal string, not a property reference.");
          }
          return false;
        }

      }

      String ruleName = unquotedText;

      // Try to determine the class name of the when rule
      String ruleClass = null;

      // Class resolution order: an index rule uses its applies-to class, then the declarative
      // context class, then the step page class, and finally the applies-to class.
      if ("Rule-Declare-Index".equalsIgnoreCase(aContext.getRuleDefinition().getClassName()))
      {
        // If it's an index rule, this when call will be looking for a when as defined in the baseclass of the applies to.
        ruleClass = aContext.getAppliesToClassName();
      }
      else if (! StringUtils.isBlank(aContext.getDeclarativeContextClassName()))
      {
        // If it's a declarative rule (DR, DTree, DTable, DMap), we'll ask the context class name.
        ruleClass = aContext.getDeclarativeContextClassName();
      }
      else
      {
        PageDescriptor stepPage = aContext.getFUAInstance().getStepPage();

        if (stepPage != null && !StringUtils.isBlank(stepPage.getClassName()))
          ruleClass = stepPage.getClassName();
        else
          ruleClass = aContext.getAppliesToClassName();
      }
      StringMap keys = new HashStringMap();
      keys.putString("pxObjClass", "Rule-Obj-When");
      keys.putString("pyClassName", ruleClass);
      keys.putString("pyBlockName", ruleName);
      return openRuleAndCollectReferences(keys, "pyBlockName", aContext);

    }
    return false;
  }

  private static boolean openRuleAndCollectReferences(StringMap aKeys, String aInstanceNameProp, AssemblyContext aContext) {
    EngineDatabase d = (EngineDatabase)aContext.getDatabase();

    String ruleClass = aKeys.getString("pyClassName");
    String ruleName = aKeys.getString(aInstanceNameProp);
    ClipboardPage page = null;

    // A database failure is raised as a runtime exception, while a rule that simply was not found
    // is only added as an error and returns false.
    try
    {
      // While editing, open the rule through the ruleset context of the rule being edited
      if (aContext.isEditing())
      {
        IRulesetContext rc = (IRulesetContext)d.getRulesetContext(aContext.getRuleDefinition());
        page = rc.openDefault(aKeys);
      }
      else
      {
        page = d.open(aKeys, false);
      }
    }
    catch(DatabaseException de)
    {
      throw new PRRuntimeException("InstanceNotFound	"
          + aKeys.getString("pxObjClass") + "	" + ruleClass + "	"+ ruleName, de);
    }

    if(page == null)
    {
      aContext.addError("InstanceNotFound	"
          + aKeys.getString("pxObjClass") + "	" + ruleClass + "	"+ ruleName);
      return false;
    }
    else
    {
      return true;
    }
  }

  /**
   * Validates the use of <current> based on the context being declarative, DM Index, or index (non-DM)
   */
  public static void validateSuffixCurrent(AssemblyContext aContext, String aReferenceToProcess, PRSuffixNodeInfo aSuffixNode)
  {
    // Is the use of <current> in the context of an embedded, a clipboard or a table page group
    String repeatType = aContext.getCurrentRepeatType();
    if (repeatType != null)
    {
      boolean isValid = true;
      if (!"embedded".equals(repeatType) && !"page".equals(repeatType) &&
          !"propertylist".equals(repeatType) && !"propertygroup".equals(repeatType) &&
          !"repeat".equals(repeatType))
      {
        // Report and error if the context itself is invalid.
        isValid = false;
        aContext.addError("PegaEL-InvalidExpression	Error: <current> is not valid here");
      }

      if (isValid)
      {
        aSuffixNode.setRepeatTypeForCurrent(repeatType);
      }
    }
    else
    {
      String sRuleType = aContext.getRuleClassName();
      if (sRuleType.equalsIgnoreCase("Rule-Declare-Expressions") || sRuleType.equalsIgnoreCase("Rule-Declare-Index") )
      {
        // In a declarative case, such as DRs, indexes, DMValues, Decision maps, we need
        //  to track the context page as well.

        // Mark the current expression as valid for the "current" test, since we know we need to track its value.
        aSuffixNode.setCurrentValidForRuleType(true);

        String sPageContext = aContext.getDeclarativePageContext();

        String sTopLevelClass = aContext.getAppliesToClassName();
        Dictionary dictReference = aContext.getDictionary();
        EngineClassInfo ciiTopLevelClass = (EngineClassInfo)dictReference.getClassInfo(sTopLevelClass);

        // Let's get all of the pages in the context (len = # dots plus 1)
        ArrayList alContextClasses = PRNodeUtil.getPageContextClasses(aContext, dictReference, ciiTopLevelClass, sPageContext);

        // Determine properties in "current page context" chain

        // These are the props we expect the context path to have, as part of this expression
        // len = # dots plus 1, mainly because the first piece is blank (from before the leading ".")
        ArrayList alContextProperties = new ArrayList();

        // The empty placeholder puts each context property at the same index as the class it leads
        // into, so index i+1 is the property stepped into from context level i.
        alContextProperties.add("");  // Stub, so other elements line up.

        StringTokenizer stPageContextProps = new StringTokenizer(sPageContext, ".",false);
        while (stPageContextProps.hasMoreTokens())
        {
          String sPropName = stPageContextProps.nextToken();
          int nCollectionIndex = sPropName.indexOf('(');
          // A subscript such as Items(1) is removed so that only the property name is compared.
          if (nCollectionIndex != -1)
          {
            sPropName = sPropName.substring(0, nCollectionIndex);
          }
          alContextProperties.add(sPropName);
        }

        // Let's walk through the reference whose <current> is being processed.
        StringTokenizer stRefParts = new StringTokenizer(aReferenceToProcess,".",false);

        // These are dealing with the processing of page contexts

        // By default, the index should be for the last element of the context list
        int nPageContextIndex = alContextClasses.size() - 1;

        // If "Top" or "Parent" has been referenced, we need to flag that ".<current>" is inadequate.
        boolean bHandledStartingContext = false;

        // For properties, if no pages are involved, the beginning must be "." to represent the known base page
        // for if PageList is encountered, the class of the <current> expression is different.
        boolean bIsPageQualified = !aReferenceToProcess.startsWith(".");

        // Cleared once a part of the reference falls outside the page context.
        boolean bCurrentAllowed = true;

        // Walks the reference step by step along the page context. Each matching property moves
        // one level deeper, and Top and Parent reset or step back the current level. The first
        // mismatch stops the walk.
        while (stRefParts.hasMoreTokens() && bCurrentAllowed)
        {
          String sRefPart = stRefParts.nextToken();

          if (sRefPart.equalsIgnoreCase("Top"))
          {
            // Determine whether instead this is a symbolic reference to a property
            boolean bIsSymbolicReference = true;
            // When reserved-name checking is enabled, a property actually named Top or Parent at
            // the current level is treated as a normal property rather than a keyword.
            if (PropertyReference.isCheckForPropertyWithReservedNameEnabled())
            {
              //Don't limit check to the specified namespace
              ImmutablePropertyInfo ipiRef = EngineDictionary.getInstance().getImmutablePropertyInfo((String)alContextClasses.get(nPageContextIndex), sRefPart);
              if (ipiRef != null)
              {
                bIsSymbolicReference = false; // It's a property at the current level, use "Top" as property
              }
            }
            if (bIsSymbolicReference)
            {
              if (bHandledStartingContext)
              {
                aContext.addError("PegaEL-InvalidExpression	" + aReferenceToProcess +
                    " Reason: Top may only be used once, at the start of a property reference");
              }
              bHandledStartingContext = true;
              nPageContextIndex = 0;
              bIsPageQualified = false;
              continue;
            }
          }
          else if (sRefPart.equalsIgnoreCase("Parent"))
          {
            // Determine whether instead this is a symbolic reference to a property.
            boolean bIsSymbolicReference = true;
            if (PropertyReference.isCheckForPropertyWithReservedNameEnabled())
            {
              //Don't limit check to the specified namespace
              ImmutablePropertyInfo ipiRef = EngineDictionary.getInstance().getImmutablePropertyInfo((String)alContextClasses.get(nPageContextIndex), sRefPart);
              if (ipiRef != null)
              {
                bIsSymbolicReference = false; // It's a property at the current level, use "Parent" as property
              }
            }
            if (bIsSymbolicReference)
            {
              if (bHandledStartingContext)
              {

              aContext.addError("PegaEL-InvalidExpression	" + aReferenceToProcess +
                  " Reason: Parent may only be at the start of a property reference");
              // Parent after the start of the reference is reported and that part is skipped, so
              // the walk continues without changing the level.
              continue;
              }
              bIsPageQualified = false; // Since Parent was used.
              // This would only go up a page level.  If more are needed, the caller needs to put in extra Parents.
              if (nPageContextIndex == 0)
              {
                aContext.addError("PegaEL-InvalidExpression	" +aReferenceToProcess +
                    " Reason: Too many Parent references");
              }
              // This decrement still runs after the "too many Parent" error. The index can then
              // reach -1, and a later lookup at that level would fail.
              nPageContextIndex--;
              continue;
            }
          }

          if (!bHandledStartingContext)
          {
            // A reference that does not start with a period and has no Top or Parent has no base
            // page to resolve <current> against.
            if (bIsPageQualified)
            {
              aContext.addError("PegaEL-InvalidExpression	" +aReferenceToProcess +
                  " Reason: No context evaluation for <current> evaluation");
            }
            bHandledStartingContext = true;
          }

          // Some kind of property reference.  Is it a property that would change the context?  If not, flag error
          int nCollectionIndex = sRefPart.indexOf('(');
          if (nCollectionIndex != -1)
          {
            sRefPart = sRefPart.substring(0, nCollectionIndex);
          }

          // When the reference goes beyond the end of the context chain, an error is added for
          // each extra part, because the walk does not stop there.
          if (nPageContextIndex + 1 < alContextProperties.size())
          {
            String sNextProp = (String)alContextProperties.get(nPageContextIndex + 1);
            if (sNextProp.equalsIgnoreCase(sRefPart))
            {
              nPageContextIndex++;
              continue;
            }
            bCurrentAllowed = false;
            aContext.addError("PegaEL-InvalidExpression	" +aReferenceToProcess +
                " Reason: Use of <current> on a property not in the page context");
            continue;
          }

          // If we get here, we ran out of chain.
          aContext.addError("PegaEL-InvalidExpression	" +aReferenceToProcess +
              " Reason: Use of <current> in a property beyond the page context");
        }
      }
      else if (sRuleType.equals("Rule-Obj-MapValue") ||
          sRuleType.equals("Rule-Declare-DecisionTable") ||
          sRuleType.equals("Rule-Declare-DecisionTree"))
      {
        // Mark the current expression as valid for the "current" test, since we know we need to track its value.
        aSuffixNode.setCurrentValidForRuleType(true);
        ArrayList alTop = new ArrayList();
        alTop.add("Top");
        PageDescriptor pdCheckTopRedef = FUAPagesAndClassesHelper.detectPageInPagesAndClasses(aContext,alTop);
        // A match type of 'N' means Top was not found among the step's pages and classes.
        if (pdCheckTopRedef.getMatchType() == 'N')
        {
          // There is nothing to resolve against, so the "Top" has no context to assess.
          aContext.addError("FUAInstance-TopNotDefined"); // "Top" must reference a page in the page list of the step's context."
        }
      }
      else
      {
        // If it's not the DM Editing rule types, and not a declarative one,
        //  and not any sort of repeat region, record it as an error.
        aContext.addError("PegaEL-InvalidExpression	Error: <current> is not valid here");
      }
    }
  }

/**
Make sure the function instance referenced by this references an instance that exists in the context.

Params:
	aContext The assembly context
	aFunctionName A String representing the name of the function, so the validity
	check can be notated to a message that references the called function
 **/
  private final static void checkFunctionInstance(AssemblyContext aContext, String aFunctionName,String aRulesetName, String aLibraryName)
  {
    // only checked in edit mode
    if(aContext.isEditing())
    {
      // Calls without a library, such as built-ins, are not checked.
      if (aFunctionName == null || aLibraryName == null)
      {
        return;
      }
      // Check whether the function's ruleset is part of the edit context's ruleset list.
      boolean result = LibraryMetadataCache.getInstance().isFunctionRulesetExistsInEditContext(aFunctionName, aRulesetName, aLibraryName,((IRulesetContext)aContext.getEditContext()).getRulesetList());

      if(!result)
      {
        StringBuilder errMessage = StringBuilderFactory.acquire(128);
        ClipboardPage funcPage = null;
        try
        {
          StringMap params = new HashStringMap();
          params.putString("pxObjClass","Rule-Utility-Function");
          params.putString("pyLibraryName",aLibraryName);
          params.putString("pyFunctionName",aFunctionName);
          // attempt to open using normal ruleset list
          funcPage = aContext.openRule(params, true);
        }
        catch (DatabaseException dbEx)
        {
          oLog.debug( "unable to validate R-U-Function in checkFunctionInstance via openRuleCall using normal ruleset list", dbEx);
        }
        if (funcPage != null)
        {
          errMessage.append("Validate-ReferencesWrongRuleset").append('	')
            .append(aLibraryName).append('.').append(aFunctionName).append('	')
            .append("(found Rule-Utility-Function ")
            .append(funcPage.getStringIfPresent("pyLibraryName")).append('.')
            .append(funcPage.getStringIfPresent("pyFunctionName")).append(" in ")
            .append(funcPage.getStringIfPresent("pyRuleSet")).append(':')
            .append(funcPage.getStringIfPresent("pyRuleSetVersion")).append(")");
        }
        else
        {
          errMessage.append("The ruleset in which the function resides on is not part of the current Edit Context **   ").append(aLibraryName).append('.').append(aFunctionName);
        }

        // The builder is copied to a string before it is released back to the factory, so the
        // message does not depend on the pooled buffer.
        aContext.addError(errMessage.substring(0, errMessage.length()));
        StringBuilderFactory.release(errMessage);
      }
    }
  }

	}
