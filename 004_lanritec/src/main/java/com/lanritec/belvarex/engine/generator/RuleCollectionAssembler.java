package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.engine.translator.TypeCodesJava;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.util.Date;
import java.util.Iterator;

/**  Assembles the Java code for a Collection rule
*
 */
public final class RuleCollectionAssembler extends FUAInstance implements JavaGenerator
{

  public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";

  public static final String VERSION = "$Id: RuleCollectionAssembler.java,v 1.18 2006/12/04 14:55:44 builder Exp $";

  /**
   * Creates an assembler that shares the state of the given first-use assembler.
   * @param aFUA
   */
  public RuleCollectionAssembler(FirstUseAssembler aFUA)
  {
    // The cast requires the given assembler to be an FUAInstance, whose state this assembler
    // shares.
    super((FUAInstance)aFUA);
  }

  public String getConstructorBody()
  {
    // Collection rules need no generated constructor code.
    return null;
  }

  public String getDefinedPrimaryPageClass()
  {
    return getDefinition().getString("pyClassName");
  }

  public String getInterfaceName()
  {
    return "RuleDeclareCollection, FUASupport";
  }

  public String getLocalParametersName()
  {
    return null;
  }

  public String getPagesAndClassesName()
  {
    return "pyPagesAndClasses";
  }

  public String getParametersName()
  {
    return "pyParameters";
  }

  public void methodAbsent(String aMsgDescr)
  {
    addCode("throw new UnresolvedAssemblyError(\"").append(aMsgDescr).append("\");\n");
  }

  public byte methodAccess(ExpressionMap aKeys)
  {
    return 0;
  }

  public void methodBody(int aCircumstanceCount)
  {
    ClipboardPage rule = getDefinition();

    // First generate the shared stop-condition and preset helper methods once.

    Iterator specIter = rule.getProperty("pyRuleSpecs").iterator();
    // The stop-condition and preset helpers are generated once, into the support area, before the
    // loop. Every spec's anonymous CollectionRule then delegates to the same two methods.
    String stopConditionMethod = generateJavaForStopConditionCheck(rule);
    String presetMethod = generateJavaForPresets(rule);
    String ruleSet = rule.getString("pyRuleSet");
    
    boolean haveOne = false;
    while (specIter.hasNext()) 
    {
      haveOne = true;
      ClipboardPage spec = ((ClipboardProperty) specIter.next()).getPageValue();

      // Mark step page as scoped (in case we're using one in step-pages or params)

      String stepPage = spec.getString("pyStepPage");
      // A spec without a step page pushes nothing, and the matching pop below is skipped under the
      // same test.
      if (stepPage.length() > 0)
      {
        pushStepPage(stepPage);
      }

      // The pop is in a finally block so the step-page scope pushed above is always unwound, even
      // if generating this spec throws. Without it, later specs would resolve against a stale
      // scope.
      try
      {
        addCode("mRules.add(new CollectionRule() {\n");

        // Now generate the code that's specific to this rule spec line
        addJavaToGetRuleSet(ruleSet);
        addJavaToExecuteStopConditions(stopConditionMethod);
        addJavaToPerformPresets(presetMethod);
        // The rule found while building the keys is passed on, so parameter generation can use the
        // called rule's definition. It is null when the rule was not found or not checked.
        ClipboardPage stepRule = addJavaToGenerateRuleKeys(spec);
        addJavaToGenerateStepParams(stepRule, spec);
        addJavaToCheckPrecondition(spec);
        addJavaToGenerateQualifiers(spec);
        addCode("});\n");
      }
      finally
      {
        if (stepPage.length() > 0)
        {
          popStepPage(stepPage);
        }
      }
    }

    // With no specs at all, one CollectionRule is still emitted. Its keys, params, precondition
    // and overrides all return null, but it keeps the rule set, stop conditions and presets.
    if (!haveOne)
    {
      addCode("mRules.add(new CollectionRule() {\n");
      addJavaToGetRuleSet(ruleSet);

      addCode("\tpublic StringMap getRuleKeys() {\n");
      addCode("\t\treturn null;\n");
      addCode("\t}\n");

      addCode("public ParameterPage getStepParams() {\n");
      addCode("\t\treturn null;\n");
      addCode("\t}\n");

      addCode("public String checkPrecondition() {\n");
      addCode("\t\treturn null;\n");
      addCode("\t}\n");

      addCode("\tpublic String getCircumstanceOverride() {\n");
      addCode("\t\treturn null;\n");
      addCode("\t}\n");

      addCode("\tpublic Date getCircumstanceDateOverride() {\n");
      addCode("\t\treturn null;\n");
      addCode("\t}\n");

      addCode("\tpublic Date getDateOverride() {\n");
      addCode("\t\treturn null;\n");
      addCode("\t}\n");

      addJavaToExecuteStopConditions(stopConditionMethod);
      addJavaToPerformPresets(presetMethod);
      addCode("});\n");
    }
  }

  private void addJavaToGetRuleSet(String aRuleSet)
  {
    addCode("public String getRuleSetName() {\n");
    addCode("\treturn \"").append(aRuleSet).append("\";\n");
    addCode("}\n");
  }

  /**
   * Creates a "checkPrecondition()" method for the current rule spec, based on what the owning
   * collection rule calls for
   * @param aSpec The collection spec to generate precondition code for
   */
  private void addJavaToCheckPrecondition(ClipboardPage aSpec)
  {
    addCode("public String checkPrecondition() {\n");
    addCode("\tClipboardPage myStepPage = tools.getStepPage();\n");

    String conditionClass = aSpec.getString("pyPreconditionType");
    if (conditionClass == null || conditionClass.length() == 0)
    {
      // No precondition?  Return null.
      addCode("\treturn null;\n");
    }
    else if (conditionClass.equals("Rule-Obj-When"))
    {
      ClipboardProperty precondition = aSpec.getProperty("pyPreconditionWhen");
      // While editing, an empty when-name is flagged on the property. Generated code then treats
      // the precondition as passed, so no condition code is produced from an empty name.
      if (isEditing() && precondition.getStringValue().length() == 0)
      {
        precondition.addMessage("Validate-PleaseEnterAValue");
        addCode("\treturn null;\n");
      }
      else
      {
        String resultVar = generateCondition(precondition);
        addCode("\tif (").append(resultVar).append(") {\n");
        addCode("\t\treturn null;\n");
        addCode("\t} else {\n");
        addCode("\t\treturn \"Precondition ").append(StringUtils.escapeIntoJavaString(precondition.getStringValue())).append(" failed\";\n");
        addCode("\t}\n");
      }
    }
    else
    {
      // Precondition is via Decision Tree, Table, or MapValue
      String keyVar = getUniqueID("conditionKeys");
      addCode("\tfinal StringMap ").append(keyVar).append(" = new HashStringMap();\n");
      addCode("\t").append(keyVar).append(".putString(\"pxObjClass\", \"").append(conditionClass).append("\");\n");
      addCode("\t").append(keyVar).append(".putString(\"pyClassName\", tools.getStepPage().getClassName());\n");
      String s;
      String s1;
      String s2;
      if (conditionClass.equals("Rule-Declare-DecisionTree"))
      {
        s = "pyDecisionTreeName";
        s1 = "pyPreconditionDecisionTree";
        s2 = "DecisionTreeResult";
      }
      else if (conditionClass.equals("Rule-Declare-DecisionTable"))
      {
        s = "pyPurpose";
        s1 = "pyPreconditionDecisionTable";
        s2 = "DecisionResult";
      }
      else if (conditionClass.equals("Rule-Obj-MapValue"))
      {
        s = "pyMapName";
        s1 = "pyPreconditionMap";
        s2 = "DecisionResult";
      }
      else
      {
        // Only decision tree, decision table and map value are supported besides when rules. Any
        // other precondition class fails generation immediately rather than producing runtime
        // code.
        throw new IllegalStateException("Collection encountered bad precondition class " + conditionClass);
      }

      // s is the key property name, s1 is the spec property that holds the rule name, and s2 is
      // the parameter the called rule leaves its result in.
      ClipboardProperty nameProperty = aSpec.getProperty(s1);
      GeneratedCode nameVal = FUAJavaGenerateHelper.getStringForExpression(nameProperty.getStringValue(), nameProperty, this, true);
      String nameText = nameVal.getTertiary();
      addCode("\t").append(keyVar).append(".putString(\"").append(s).append("\", ").append(nameText).append(");\n");
      // The class check uses the spec's step page, while the generated keys use the runtime step
      // page's class.
      verifyRuleExists(conditionClass, s, nameProperty, nameText, getClassForPage(aSpec.getString("pyStepPage")));
      addCode("\ttools.doAction(").append(keyVar).append(", tools.getStepPage(), null);\n");
      String resultVar = getUniqueID("result");
      // The result is read back from the parameter page after doAction, and interpretBoolean
      // decides whether the precondition passed.
      addCode("\tfinal String ").append(resultVar).append(" = tools.getParamValue(\"").append(s2).append("\");\n");
      addCode("\tif (StringUtils.interpretBoolean(").append(resultVar).append(")) {\n");
      addCode("\t\treturn null;\n");
      addCode("\t} else {\n");
      // When the name is a quoted literal, the quotes are stripped for the failure message. A
      // non-literal name is embedded as-is, which shows its expression text.
      addCode("\t\treturn \"").append(conditionClass).append(" precondition ").append(nameText.startsWith("\"") ? nameText.substring(1, nameText.length() - 1) : nameText).append(" failed\";\n");
      addCode("\t}\n");
    }

    addCode("}\n");
  }

  /**
   * Generates methods for getting the Circumstance and Date qualifiers
   * @param aSpec The collection rule spec all of this java code is in support of
   */
  private void addJavaToGenerateQualifiers(ClipboardPage aSpec)
  {
    addCode("public String getCircumstanceOverride() {\n");
    if (aSpec.getBoolean("pyOverrideCircumstance"))
    {
      addCode("\tClipboardPage myStepPage = tools.getStepPage();\n");
      ClipboardProperty qualifierProperty = aSpec.getProperty("pyCircumstancePropertyVal");
      GeneratedCode qualifierVal = FUAJavaGenerateHelper.getStringForExpression(qualifierProperty.getStringValue(), qualifierProperty, this, true);
      String nameText = qualifierVal.getTertiary();
      addCode("\treturn ").append(nameText).append(";\n");
    }
    else
    {
      addCode("\treturn null;\n");
    }
    addCode("}\n");

    // The import is added because the generated override methods return java.util.Date.
    addImport("java.util.Date");
    addCode("public Date getCircumstanceDateOverride() {\n");
    if (aSpec.getBoolean("pyOverrideCircumstanceDate"))
    {
      addCode("\tClipboardPage myStepPage = tools.getStepPage();\n");
      ClipboardProperty qualifierProperty = aSpec.getProperty("pyCircumstanceDatePropertyVal");
      // An empty date property yields null, meaning no override, even when the override flag is
      // set.
      if (qualifierProperty.getStringValue().length() > 0)
      {
        String var = getJavaForDateValue(qualifierProperty);
        if (var == null)
        {
          // A bad literal date does not stop generation. The generated method throws at runtime
          // instead.
          addCode("\tthrow new PRRuntimeException(\"Bad date specified for Circumstance Date override: ").append(StringUtils.escapeIntoJavaString(qualifierProperty.getStringValue())).append("\");\n"); //$CASE_SENSITIVE$
        }
        else
        {
          addCode("\treturn ").append(var).append(";\n");
        }
      }
      else
      {
        addCode("\treturn null;\n");
      }
    }
    else
    {
      addCode("\treturn null;\n");
    }
    addCode("}\n");

    addCode("public Date getDateOverride() {\n");
    if (aSpec.getBoolean("pyOverrideDate"))
    {
      addCode("\tClipboardPage myStepPage = tools.getStepPage();\n");
      ClipboardProperty qualifierProperty = aSpec.getProperty("pyRuleResolutionDate");
      if (qualifierProperty.getStringValue().length() > 0)
      {
        String var = getJavaForDateValue(qualifierProperty);
        if (var == null)
        {
          addCode("\tthrow new PRRuntimeException(\"Bad date specified for Rule Resolution Date override: ").append(StringUtils.escapeIntoJavaString(qualifierProperty.getStringValue())).append("\");\n"); //$CASE_SENSITIVE$
        }
        else
        {
          addCode("\treturn ").append(var).append(";\n");
        }
      }
      else
      {
        addCode("\treturn null;\n");
      }
    }
    else
    {
      addCode("\treturn null;\n");
    }
    addCode("}\n");
  }

  /**
   * Generate and return the Java variable name of the date represented by the expression contained
   * in the given property.  Return null if the date cannot be generated.
   * @param aProperty the property to inspect for the date expression
   * @return A Java variable name that can be assumed to hold the specified date value at runtime,
   * or null if it can't be clearly ascertained.
   */
  private String getJavaForDateValue(ClipboardProperty aProperty)
  {
    String val = aProperty.getStringValue();
    // The caller has already checked that the value is non-empty, so charAt(0) is in range. A
    // value that both starts and ends with a double quote is a literal timestamp rather than an
    // expression.
    if (val.charAt(0) == '"' && val.charAt(val.length() - 1) == '"')
    {
      // If it's a quoted expression, then it's a timestamp.
      val = val.substring(1, Math.max(1, val.length() - 1));
      // An unparseable literal returns null here, before any code is emitted, so the caller can
      // emit a runtime throw in its place.
      Date parsed = PRDateTimeUtils.getInstance().parseDateTimeStamp(val);
      if (parsed == null)
      {
        if (isEditing())
        {
          aProperty.addMessage("Cannot parse DateTime " + val);
        }
        return null;
      }
      // Timestamp given in quotes, so we can generate Java for it.
      addCode("/* Date: ").append(val).append(" */\n");
      String var = getUniqueID("date");
      // The parsed instant is baked into the generated code as epoch milliseconds. The L suffix is
      // needed because such values exceed the int range and would not compile as a plain literal.
      addCode("final Date ").append(var).append("= new Date(").append(parsed.getTime()).append("L);\n");
      return var;
    }

    // Otherwise translate the expression as a DateTime value.
    CodeGenerator dateType = getCodeGeneratorInstance();
    dateType.setJavaType(TypeCodesJava.DATE.getName());
    dateType.setPegaType('M');
    dateType.setGeneratedType(4);
    dateType.setMode('s');

    CodeGenerator expr = getJavaForExpression(aProperty.getStringValue(), aProperty, dateType, false);
    return expr.getTertiary();
  }

  /**
   * Verify that an instance of the rule with the given class and rule name exist
   * in the database according to the current session keys.  If it doesn't exist, flag
   * the given property with a FUAInstance-RuleNotFound message
   * @param aRuleClass the class name of the rule
   * @param aClassNameProperty the property name by which, coupled with aRuleClass, the rule can be located
   * @param aNameProperty a property holding the name of the rule for which to search
   * @param aNameTertiaryText text describing the tertiary portion of the Java code being generated to capture
   * the rule aNameProperty is resolving
   * @param aDefinedOnClass the class the rule was obtained from
   * @returns the object describing the rule requested if it could be found
   */
  private ClipboardPage verifyRuleExists(String aRuleClass, String aClassNameProperty, ClipboardProperty aNameProperty, String aNameTertiaryText, String aDefinedOnClass)
  {
    // Existence is only checked while editing, and only when the name is a quoted literal and the
    // class is known. A null class (unknown named page) or a "$" placeholder such as $CLASS or
    // $ANY from getClassForPage skips the lookup and returns null.
    if (isEditing() && aNameTertiaryText.startsWith("\"") && aDefinedOnClass != null && !aDefinedOnClass.startsWith("$"))
    {
      StringMap keys = new HashStringMap();
      keys.putString("pxObjClass", aRuleClass);
      keys.putString("pyClassName", aDefinedOnClass);
      // Strips the surrounding double quotes from the literal, so "\"MyRule\"" becomes the key
      // MyRule.
      String key = aNameTertiaryText.substring(1, aNameTertiaryText.length() - 1);
      keys.putString(aClassNameProperty, key);

      try
      {
        // A missing rule is reported as a message on the property rather than thrown, so editing
        // can continue. A database failure is rethrown unchecked.
        ClipboardPage targetRule = openRule(keys, false);
        if (targetRule == null)
        {
          aNameProperty.addMessage(StringUtils.concat(0, "FUAInstance-RuleNotFound\t", aRuleClass, "\t", aDefinedOnClass, ".", key));
        }
        return targetRule;
      }
      catch (DatabaseException ex)
      {
        throw new PRRuntimeException(ex);
      }
    }
    return null;
  }

  /**
   * Generate a support method that applies the initial property sets of the Collection Rule
   * (pyInitialPropSet), forward chaining after each one.
   * @param aRule the Collection Rule to use
   * @return The name of the Java method that was generated for the presets.
   */
  private String generateJavaForPresets(ClipboardPage aRule)
  {
    String method = getUniqueID("performPresets");

    // Code from here to restoreFocus goes into the support section rather than the current spec.
    // The two calls must stay paired.
    focusOnSupport();

    addCode("public void ").append(method).append("() {\n");
    addCode("\tClipboardPage myStepPage = tools.getStepPage();");

    // For each predefined property set line, generate the Java code to assign default values to
    // the set of properties, and put a call to forward chain at the end.
    ClipboardProperty presetProperty = aRule.getProperty("pyInitialPropSet");
    Iterator paramList = presetProperty.iterator();
    while (paramList.hasNext())
    {
      ClipboardProperty nextParam = (ClipboardProperty)paramList.next();
      ClipboardPage thisParamPage = nextParam.getPageValue();
      ClipboardProperty leftSideRef = thisParamPage.getProperty("pyPropertiesName");
      ClipboardProperty rightSideRef = thisParamPage.getProperty("pyPropertiesValue");
      String javaCode = FUAModelHelper.generateJavaForPropertySet(leftSideRef, rightSideRef, this);
      if (javaCode != null)
      {
        addCode(javaCode).append("\n");
      }
      // Forward chaining runs after every preset line, even when that line produced no assignment
      // code.
      addCode("\tpega.getInfEngUtils().forwardChain(pega);\n");
    }

    addCode("}\n");

    restoreFocus();

    return method;
  }

  /**
   * Add a checkStopConditions() method that delegates to the named helper method.
   * @param aMethodName the helper method to call
   */
  private void addJavaToExecuteStopConditions(String aMethodName)
  {
    addCode("public String checkStopConditions() {\n");
    addCode("\treturn ").append(aMethodName).append("();\n");
    addCode("}\n");
  }

  /**
   * Add code to the current FUA (i.e. the current Collection Rule spec code to be generated) to call
   * presets for the collection.
   * @param aMethodName the name of the helper method containing the necessary Java code to do the job
   */
  private void addJavaToPerformPresets(String aMethodName)
  {
    addCode("public void performPresets() {\n");
    addCode("\t").append(aMethodName).append("();\n");
    addCode("}\n");
  }

  /**
   * Set up referencing to the given step page, and notify FUA that it is entering that scope.
   * @param aPage the page name or expression
   */
  private void pushStepPage(String aPage)
  {
    if (aPage.length() > 0)
    {
      if (aPage.indexOf('.') == -1)
      {
        //  Single step page name referencing a page in memory
        pushStepPage(aPage, false);
      }
      else
      {
        //  An expression which resolves to a step page, per code generated.
        pushStepPage(aPage, getClassForPage(aPage), false, false);
      }
    }
  }

  /**
   * Determine the class of the given step page.
   * @param aPage the page name or expression; empty for the current step page
   * @return the class name, "$CLASS" or "$ANY" for expressions of undetermined class,
   * or null if a named page is unknown
   */
  private String getClassForPage(String aPage)
  {
    if (aPage.length() > 0)
    {
      if (aPage.indexOf('.') == -1)
      {
        //  Single step page name referencing a page in memory
        PageDescriptor pageDescriptor = getPageDescriptor(aPage, true);
        if (pageDescriptor == null)
        {
          return null;
        }
        return pageDescriptor.getClassName();
      }

      if (aPage.startsWith("."))
      {
        // An expression starting with "." is relative to the primary page, so the primary-page
        // prefix is added before translation.
        aPage = StringUtils.concat(0, "PrImArYpAgE", aPage);
      }

      // An expression which resolves to a step page.  Translate it and take the expected
      // class of that page from the resolved property.

      GeneratedCode stepPageGenCode = (GeneratedCode)translateExpression(aPage, null, null, true);

      ImmutablePropertyInfo stepPageInfo = stepPageGenCode.getPropInfo();
      // Without property info, the expression's class falls back to the current step page's class.
      String theClass = (stepPageInfo != null ? stepPageInfo.getEmbeddedPageClass() : getStepPage().getClassName());

      // "-" and an empty class are mapped to the $CLASS and $ANY placeholders. Because these start
      // with "$", verifyRuleExists skips its lookup for them.
      if (theClass.equals("-"))
      {
        theClass = "$CLASS";
      }
      else if (theClass.length() == 0)
      {
        theClass = "$ANY";
      }
      return theClass;
    }
    // An empty page name means the current step page.
    return getStepPage().getClassName();
  }

  /**
   * Reset referencing to the given step page, and notify FUA that it is leaving that scope
   * @param aPage a page or expression signaling the page scope to end
   */
  private void popStepPage(String aPage)
  {
    if (aPage.length() > 0)
    {
      popStepPage();
    }
  }

  /**
   * Assemble the Java code that can generate a set of step parameters at runtime to be passed
   * along to the step being looped upon.
   * @param aStepRule The rule associated with the pyExecuteRuleType/Name properties, if passed in.
   * If the rule was not passed in, it may not exist yet.
   * @param aSpec the collection rule spec to generate for
   */
  private void addJavaToGenerateStepParams(ClipboardPage aStepRule, ClipboardPage aSpec)
  {
    addCode("public ParameterPage getStepParams() {\n");

    // Params from the spec are treated as scalar values.

    String ruleClass = aSpec.getString("pyExecuteRuleType");
    // Parameters only apply when the called rule is an activity or a collection. Every other type
    // gets a null parameter page.
    if (!ruleClass.equals("Rule-Obj-Activity") && // $NON-NLS-1$
        !ruleClass.equals("Rule-Declare-Collection")) // $NON-NLS-1$
    {
      // No parameters are valid if the next rule isn't an activity or collection rule
      addCode("\treturn null;\n");
    }
    else if (aSpec.getBoolean("pyUseExistingParameters"))
    {
      addCode("\treturn null;\n");
    }
    else
    {
      addCode("\tClipboardPage myStepPage = tools.getStepPage();\n");
      String paramVarName = generateCodeToSetUpParameterPage(aStepRule, aSpec.getProperty("pyExecuteActivityParameters"));
      addCode("\treturn ").append(paramVarName).append(";\n");
    }

    addCode("}\n");
  }

  private String generateCodeToSetUpParameterPage(ClipboardPage aTarget, ClipboardProperty aParams)
  {
    ActivityUtilityMethods.processScalarParameters(aTarget, true, addCode(""), aParams, null, this);
    // The returned name is always newParamsPage, so every caller references that same variable in
    // the code it generates.
    return "newParamsPage";
  }

  /**
   * Add code to the current FUA (i.e. the current Collection Rule spec code to be generated) to generate
   * the keys of the rule called by that spec.
   * @param aSpec The specification to generate keys for
   * @returns the called rule, if it could be found while editing
   */
  private ClipboardPage addJavaToGenerateRuleKeys(ClipboardPage aSpec)
  {
    ClipboardPage rule = null;

    // First generate key to identify rule we're going to call
    addCode("public StringMap getRuleKeys() {\n");
    addCode("\tfinal StringMap keys = new HashStringMap();\n");

    String ruleClass = aSpec.getString("pyExecuteRuleType");
    if (ruleClass.equals("Rule-Declare-DecisionTree"))
    {
      // Decision Tree
      addCode("\tClipboardPage myStepPage = tools.getStepPage();\n");
      addCode("\tkeys.putString(\"pxObjClass\", \"Rule-Declare-DecisionTree\");\n");
      addCode("\tkeys.putString(\"pyClassName\", tools.getStepPage().getClassName());\n");
      ClipboardProperty treeProperty = aSpec.getProperty("pyExecuteDecisionTree");
      GeneratedCode treeNameVal = FUAJavaGenerateHelper.getStringForExpression(treeProperty.getStringValue(), treeProperty, this, true);
      String treeNameText = treeNameVal.getTertiary();
      addCode("\tkeys.putString(\"pyDecisionTreeName\", ").append(treeNameText).append(");\n");
      addCode("\treturn keys;\n");

      rule = verifyRuleExists("Rule-Declare-DecisionTree", "pyDecisionTreeName", treeProperty, treeNameText, getClassForPage(aSpec.getString("pyStepPage")));
    }
    else if (ruleClass.equals("Rule-Obj-Activity"))
    {
      // Activity
      addCode("\tClipboardPage myStepPage = tools.getStepPage();\n");
      addCode("\tkeys.putString(\"pxObjClass\", \"Rule-Obj-Activity\");\n");
      addCode("\tkeys.putString(\"pyClassName\", tools.getStepPage().getClassName());\n");
      ClipboardProperty nameProperty = aSpec.getProperty("pyExecuteActivity");
      GeneratedCode nameVal = FUAJavaGenerateHelper.getStringForExpression(nameProperty.getStringValue(), nameProperty, this, true);
      String nameText = nameVal.getTertiary();
      addCode("\tkeys.putString(\"pyActivityName\", ").append(nameText).append(");\n");
      addCode("\treturn keys;\n");

      rule = verifyRuleExists("Rule-Obj-Activity", "pyActivityName", nameProperty, nameText, getClassForPage(aSpec.getString("pyStepPage")));
    }
    else if (ruleClass.equals("Rule-Declare-DecisionTable")) // $NON-NLS-1$
    {
      addCode("\tClipboardPage myStepPage = tools.getStepPage();\n");
      addCode("\tkeys.putString(\"pxObjClass\", \"Rule-Declare-DecisionTable\");\n");
      addCode("\tkeys.putString(\"pyClassName\", tools.getStepPage().getClassName());\n");
      ClipboardProperty nameProperty = aSpec.getProperty("pyExecuteDecisionTable");
      GeneratedCode nameVal = FUAJavaGenerateHelper.getStringForExpression(nameProperty.getStringValue(), nameProperty, this, true);
      String nameText = nameVal.getTertiary();
      addCode("\tkeys.putString(\"pyPurpose\", ").append(nameText).append(");\n");
      addCode("\treturn keys;\n");

      rule = verifyRuleExists("Rule-Declare-DecisionTable", "pyPurpose", nameProperty, nameText, getClassForPage(aSpec.getString("pyStepPage")));
    }
    else if (ruleClass.equals("Rule-Obj-MapValue")) // $NON-NLS-1$
    {
      addCode("\tClipboardPage myStepPage = tools.getStepPage();\n");
      addCode("\tkeys.putString(\"pxObjClass\", \"Rule-Obj-MapValue\");\n");
      addCode("\tkeys.putString(\"pyClassName\", tools.getStepPage().getClassName());\n");
      ClipboardProperty nameProperty = aSpec.getProperty("pyExecuteMapValue");
      GeneratedCode nameVal = FUAJavaGenerateHelper.getStringForExpression(nameProperty.getStringValue(), nameProperty, this, true);
      String nameText = nameVal.getTertiary();
      addCode("\tkeys.putString(\"pyMapName\", ").append(nameText).append(");\n");
      addCode("\treturn keys;\n");

      rule = verifyRuleExists("Rule-Obj-MapValue", "pyMapName", nameProperty, nameText, getClassForPage(aSpec.getString("pyStepPage")));
    }
    else if (ruleClass.equals("Rule-Declare-Collection"))
    {
      // Nested collection
      rule = getKeysForCollectionCall(aSpec);
    }
    else if (ruleClass.equals("Rule-Connect-SQL"))
    {
      // SQL connector
      rule = getKeysForConnectSQLCall(aSpec);
    }
    else if (ruleClass.equals("Rule-Obj-ListView"))
    {
      // Or a List View Rule
      rule = getKeysForListViewCall(aSpec);
    }
    else if (ruleClass.equals("Rule-Declare-Expressions"))
    {
      // Or an Expression Rule
      rule = getKeysForExpressionCall(aSpec);
    }
    else
    {
      //  Rule type not supported in a collection
      addCode("\tthrow new PRRuntimeException(\"Encountered bad Rule type in a Collection: ").append(ruleClass).append("\");\n");
    }

    // This closes getRuleKeys. Each branch above emits its own return or throw before this closing
    // brace.
    addCode("\t}\n");
    return rule;
  }

  /**
   * Validates the declare expression reference of the spec while editing; no rule keys are generated.
   * @param aSpec The collection rule spec to generate for
   * @return always null
   */
  private ClipboardPage getKeysForExpressionCall(ClipboardPage aSpec)
  {
    if (isEditing())
    {
      // An empty name asks for the current step page's class.
      String stepPageClass = getClassForPage("");
      // If "stepPageClass" is null, then we're trying to check the property for sanity when it actually
      // operates on multiple classes.  This isn't a fatal error—we can assume to be "correct".
      if (stepPageClass != null)
      {
        ClipboardProperty refProperty = aSpec.getProperty("pyExecuteDeclareExpression");
        String ref = refProperty.getStringValue();
        if (ref.length() == 0)
        {
          refProperty.addMessage("Validate-PleaseEnterAValue");
        }
        else
        {
          ClassInfo classInfo = getDictionary().getClassInfo(stepPageClass);
          if (classInfo.isUndefined())
          {
            refProperty.addMessage(StringUtils.concat(0, "FUAManager-BadClassName\t", stepPageClass));
          }
          else
          {
            ImmutablePropertyInfo propertyInfo = classInfo.getImmutableTerminalPropertyInfo(ref);
            if (propertyInfo == null)
            {
              refProperty.addMessage(StringUtils.concat(0, "Property-InvalidReference\t", ref));
            }
          }
        }
      }
    }
    // Declare expressions need no rule keys, so the generated getRuleKeys returns null.
    addCode("return null;\n");
    return null;
  }

  /**
   * Generates the keys for calling another Collection rule.
   * @param aSpec The collection rule spec to generate for
   * @return the called collection rule, if it could be found while editing
   */
  private ClipboardPage getKeysForCollectionCall(ClipboardPage aSpec)
  {

    addCode("\tClipboardPage myStepPage = tools.getStepPage();\n");
    addCode("\tkeys.putString(\"pxObjClass\", \"Rule-Declare-Collection\");\n");
    addCode("\tkeys.putString(\"pyClassName\", tools.getStepPage().getClassName());\n");
    ClipboardProperty nameProperty = aSpec.getProperty("pyExecuteCollection");
    GeneratedCode nameVal = FUAJavaGenerateHelper.getStringForExpression(nameProperty.getStringValue(), nameProperty, this, true);
    String nameText = nameVal.getTertiary();
    addCode("\tkeys.putString(\"pyPurpose\", ").append(nameText).append(");\n");
    addCode("\treturn keys;\n");

    ClipboardPage rule = verifyRuleExists("Rule-Declare-Collection", "pyPurpose", nameProperty, nameText, getClassForPage(aSpec.getString("pyStepPage")));

    // We're going to do a little extra checking of duplicate handling property since it ends up in an odd place:

    if (isEditing())
    {
      ClipboardProperty duplicateHandlingProperty = aSpec.getProperty("pyDupHandling");
      String duplicateHandlingVal = duplicateHandlingProperty.getStringValue();
      // The only accepted values are All, RemoveDupInsKey and RemoveDupInsID. Anything else,
      // including empty, is flagged while editing.
      if (!(duplicateHandlingVal.equals("All") || duplicateHandlingVal.equals("RemoveDupInsKey") || duplicateHandlingVal.equals("RemoveDupInsID"))) // $NON-NLS-1$ //$NON-NLS-2$
      {
        duplicateHandlingProperty.addMessage("Validate-PleaseEnterAValue");
      }
    }

    return rule;
  }

  /**
   * Method used to retrieve a List View rule
   * @param aSpec The collection rule spec to generate for
   * @return the called list view rule, if it could be found while editing
   */
  private ClipboardPage getKeysForListViewCall(ClipboardPage aSpec)
  {
    addCode("\tClipboardPage myStepPage = tools.getStepPage();\n");
    addCode("\tkeys.putString(\"pxObjClass\", \"Rule-Obj-ListView\");\n");

    ClipboardProperty classProperty = aSpec.getProperty("pyExecuteListViewClass");
    GeneratedCode classVal = FUAJavaGenerateHelper.getStringForExpression(classProperty.getStringValue(), classProperty, this, true);
    String classText = classVal.getTertiary();
    ClassInfo classInfo = null;
    if (isEditing() && classText.startsWith("\""))
    {
      String className = classText.substring(1, classText.length() - 1);
      classInfo = getDictionary().getClassInfo(className);
      if (classInfo.isUndefined() || classInfo.isClassless())
      {
        classProperty.addMessage(StringUtils.concat(0, "FUAManager-BadClassName\t", className));
      }
    }
    addCode("\tkeys.putString(\"pyClassName\", ").append(classText).append(");\n");

    ClipboardProperty purposeProperty = aSpec.getProperty("pyExecuteListViewPurpose");
    GeneratedCode purposeVal = FUAJavaGenerateHelper.getStringForExpression(purposeProperty.getStringValue(), purposeProperty, this, true);
    String purposeText = purposeVal.getTertiary();
    addCode("\tkeys.putString(\"pyStreamName\", ").append(purposeText).append(");\n");

    // List view keys always use the owner ALL, both in generated code and in the edit-time lookup.
    addCode("\tkeys.putString(\"pyOwner\", \"ALL\");\n");
    addCode("\treturn keys;\n");

    // Soft check of the rule's existence.  If the stepPage is unresolved or a classless page,
    // then don't even bother to begin checking.

    // Now check for existence of list view:
    ClipboardPage rule = null;
    PageDescriptor descr = getPageDescriptor(aSpec.getString("pyStepPage"), true);
    // Because editing and a quoted class literal were both required at the class check above,
    // classInfo is set whenever this test reaches it. The lookup is also skipped when the step
    // page has no known class.
    if (isEditing() && classText.startsWith("\"") && purposeText.startsWith("\"") && !classInfo.isUndefined() && !classInfo.isClassless() && (descr != null && descr.getClassName() != null))
    {
      StringMap keys = new HashStringMap();
      keys.putString("pxObjClass", "Rule-Obj-ListView"); // $NON-NLS-1$
      String classKey = classText.substring(1, classText.length() - 1);
      keys.putString("pyClassName", classKey);
      String purposeKey = purposeText.substring(1, purposeText.length() - 1);
      keys.putString("pyStreamName", purposeKey);
      keys.putString("pyOwner", "ALL");

      try
      {
        rule = openRule(keys, false);
        if (rule == null)
        {
          purposeProperty.addMessage(StringUtils.concat(0, "FUAInstance-RuleNotFound\tRule-Obj-ListView\t", classKey, ".", purposeKey, ".ALL"));
        }
      }
      catch (DatabaseException ex)
      {
        throw new PRRuntimeException(ex);
      }
    }

    // We're going to do a little extra checking of duplicate handling property since it ends up in an odd place:
    if (isEditing())
    {
      ClipboardProperty duplicateHandlingProperty = aSpec.getProperty("pyDupHandling");
      String duplicateHandlingVal = duplicateHandlingProperty.getStringValue();
      if (!(duplicateHandlingVal.equals("All") || duplicateHandlingVal.equals("RemoveDupInsKey") || duplicateHandlingVal.equals("RemoveDupInsID"))) // $NON-NLS-1$ //$NON-NLS-2$
      {
        duplicateHandlingProperty.addMessage("Validate-PleaseEnterAValue");
      }
    }

    return rule;
  }

  /**
   * Method invoked to declare keys for connect SQL,
   * @param aSpec The collection rule spec to generate for 
   * @returns a rule instance representing what we think we're calling
   */
  private ClipboardPage getKeysForConnectSQLCall(ClipboardPage aSpec)
  {
    addCode("\tClipboardPage myStepPage = tools.getStepPage();\n");
    addCode("\tkeys.putString(\"pxObjClass\", \"Rule-Connect-SQL\");\n");

    ClipboardProperty classProperty = aSpec.getProperty("pyExecuteConnectSQLClass");
    GeneratedCode classVal = FUAJavaGenerateHelper.getStringForExpression(classProperty.getStringValue(), classProperty, this, true);
    String classText = classVal.getTertiary();
    addCode("\tkeys.putString(\"pyClassName\", ").append(classText).append(");\n");

    ClipboardProperty requestTypeProperty = aSpec.getProperty("pyExecuteConnectSQLRequestType");
    GeneratedCode requestTypeVal = FUAJavaGenerateHelper.getStringForExpression(requestTypeProperty.getStringValue(), requestTypeProperty, this, true);
    String requestTypeText = requestTypeVal.getTertiary();
    addCode("\tkeys.putString(\"pyRequestType\", ").append(requestTypeText).append(");\n");

    ClipboardProperty packageProperty = aSpec.getProperty("pyExecuteConnectSQLPackage");
    GeneratedCode packageVal = FUAJavaGenerateHelper.getStringForExpression(packageProperty.getStringValue(), packageProperty, this, true);
    String packageText = packageVal.getTertiary();
    addCode("\tkeys.putString(\"pyRWAccess\", ").append(packageText).append(");\n");

    addCode("\treturn keys;\n");

    // Soft check of the rule's existence.  If the stepPage is unresolved, then don't check.

    PageDescriptor descr = getPageDescriptor(aSpec.getString("pyStepPage"), true);
    ClipboardPage rule = null;
    // The SQL connector lookup runs only when class, request type and package are all quoted
    // literals and the step page's class is known.
    if (isEditing() && classText.startsWith("\"") && requestTypeText.startsWith("\"") && packageText.startsWith("\"") && (descr != null && descr.getClassName() != null))
    {
      // Now check for existence of rule:
      StringMap keys = new HashStringMap();
      keys.putString("pxObjClass", "Rule-Connect-SQL"); // $NON-NLS-1$
      String classKey = classText.substring(1, classText.length() - 1);
      keys.putString("pyClassName", classKey);
      String requestTypeKey = requestTypeText.substring(1, requestTypeText.length() - 1);
      keys.putString("pyRequestType", requestTypeKey); // $NON-NLS-1$
      String packageKey = packageText.substring(1, packageText.length() - 1);
      keys.putString("pyRWAccess", packageKey); // $NON-NLS-1$

      try
      {
        rule = openRule(keys, false);
        if (rule == null)
        {
          // A missing connector is reported on the request type property, with the full key in the
          // message.
          requestTypeProperty.addMessage(StringUtils.concat(0, "FUAInstance-RuleNotFound\tRule-Connect-SQL\t", classKey, ".", requestTypeKey, ".", packageKey));
        }
      }
      catch (DatabaseException ex)
      {
        throw new PRRuntimeException(ex);
      }
    }

    // We're going to do a little extra checking of duplicate handling property since it ends up in an odd place:

    if (isEditing())
    {
      ClipboardProperty duplicateHandlingProperty = aSpec.getProperty("pyDupHandling");
      String duplicateHandlingVal = duplicateHandlingProperty.getStringValue();
      if (!(duplicateHandlingVal.equals("All") || duplicateHandlingVal.equals("RemoveDupInsKey") || duplicateHandlingVal.equals("RemoveDupInsID"))) // $NON-NLS-1$ //$NON-NLS-2$
      {
        duplicateHandlingProperty.addMessage("Validate-PleaseEnterAValue");
      }
    }

    return rule;
  }

  /**
   * Generates a call to the named method, or, without a method name, a collection call
   * using the given keys.
   */
  public void methodCall(String aMethodName, ExpressionMap aKeys)
  {
    if (aMethodName == null)
    {
      String keys = getUniqueID("keys");
      StringBuffer keyBuffer = StringBufferFactory.acquire(256);
      keyBuffer.append("StringMap ").append(keys).append(" = new HashStringMap();\n");
      for (Iterator iter = aKeys.keySet().iterator(); iter.hasNext();)
      {
        String keyName = (String)iter.next();
        keyBuffer.append(keys).append(".putString(\"").append(keyName).append("\", ");
        addCode(keyBuffer.toString());
        keyBuffer.setLength(0);
        aKeys.getExpression(keyName).addExpression(true, false);
        keyBuffer.append(");\n");
      }
      // The remaining key text is copied out of the pooled buffer as one string before being added
      // to the code.
      String value = keyBuffer.substring(0, keyBuffer.length());
      addCode(value);
      addCode("tools.applyCollection(").append(keys);
      addCode(", tools.getStepPage(), tools.getParameterPage());");
    }
    else
    {
      addCode(aMethodName).append("()");
    }
  }

  public void methodFinish()
  {
    // This closes the getRules method that methodHeader opened. mRules holds one CollectionRule
    // per spec, or a single placeholder when there are no specs.
    addCode("\treturn mRules;\n");
    addCode("}\n");
    generateInit();
    generateDestroy();
  }

  /**
   * Invoked when our code generator is just getting started.
   */
  public void methodHeader()
  {
    addImport("java.util.ArrayList");
    addImport("java.util.List");
    addCode("final List mRules = new ArrayList();\n");
    // Left open on purpose; methodBody adds entries and methodFinish closes it.
    addCode("public List getRules() {\n");
  }

  /**
   * Generate a private Java method that handles all of the stop conditions
   * for this collection rule.  The Java code declares a method that iterates
   * over the pyStopWhen property of the Collection Rule, and each of its
   * contained Page properties pyActivity.  The activities are run for their
   * side-effects.  The method returns a String suitable for display if a
   * stop condition is satisfied.  If no stop condition is satisfied, the
   * String returned is null.
   * @param aCollectionRule the Collection Rule to use
   * @return The name of the Java method that was generated for custom exit conditions.
   */
  private String generateJavaForStopConditionCheck(ClipboardPage aCollectionRule)
  {
    focusOnSupport();

    String method = getUniqueID("checkStopConditions");

    addCode("public String ").append(method).append("() {\n");
    addCode("\tClipboardPage myStepPage = tools.getStepPage();");

    ClipboardProperty stopConditionProperty = aCollectionRule.getProperty("pyStopWhen");
    Iterator stopIter = stopConditionProperty.iterator();
    int stopIdx = 0;
    while (stopIter.hasNext())
    {
      ClipboardPage stop = ((ClipboardProperty)stopIter.next()).getPageValue();

      ClipboardProperty stopCondition = stop.getProperty("pyWhen");
      // Stop lines with an empty condition are skipped entirely, including their activity.
      if (stopCondition.getStringValue().length() > 0)
      {
        String resultVar = generateCondition(stopCondition);
        addCode("\tif (").append(resultVar).append(") {\n");
        if (stop.getString("pyActivity").length() > 0)
        {
          ClipboardPage activity = null;
          if (isEditing())
          {
            // While editing, the stop activity is looked up on the rule's defined primary page
            // class. The generated call resolves it against the runtime primary page's class.
            StringMap keys = new HashStringMap();
            keys.putString("pxObjClass", "Rule-Obj-Activity");
            keys.putString("pyClassName", getDefinedPrimaryPageClass());
            String key = stop.getString("pyActivity");
            keys.putString("pyActivityName", key);
            try
            {
              activity = openRule(keys, false);
              if (activity == null)
              {
                stop.getProperty("pyActivity").addMessage(StringUtils.concat(0, "FUAInstance-RuleNotFound\tRule-Obj-Activity\t", getDefinedPrimaryPageClass(), ".", stop.getProperty("pyActivity")));
              }
            }
            catch (DatabaseException ex)
            {
              throw new PRRuntimeException(ex);
            }
          }
          String paramsVal;
          // With pyUseExistingParameters, a null parameter page is declared, so doActivity
          // receives null instead of a newly built page.
          if (stop.getBoolean("pyUseExistingParameters"))
          {
            paramsVal = getUniqueID("params");
            addCode("\t\tfinal ParameterPage ").append(paramsVal).append(" = null;\n");
          }
          else
          {
            paramsVal = generateCodeToSetUpParameterPage(activity, stop.getProperty("pyActivityParameters"));
          }
          String keyVar = getUniqueID("activityKeys");
          addCode("\t\tfinal StringMap ").append(keyVar).append(" = new HashStringMap();\n");
          addCode("\t\t").append(keyVar).append(".putString(\"pxObjClass\", \"Rule-Obj-Activity\");");
          addCode("\t\t").append(keyVar).append(".putString(\"pyClassName\", tools.getPrimaryPage().getClassName());");
          addCode("\t\t").append(keyVar).append(".putString(\"pyActivityName\", \"").append(stop.getString("pyActivity")).append("\");\n");
          addCode("\t\ttools.doActivity(").append(keyVar).append(", tools.getStepPage(), ").append(paramsVal).append(");\n");
        }
        // The first satisfied stop condition returns its message. Later conditions are not
        // evaluated, and the generated method returns null only when none match.
        addCode("\t\treturn \"Stop condition ").append(StringUtils.escapeIntoJavaString(stopCondition.getStringValue())).append(" hit\";\n");
        addCode("\t}\n");
      }
      stopIdx++;
    }

    addCode("\nreturn null;\n");
    addCode("}\n");

    restoreFocus();

    return method;
  }

  /**
   * Add code to the current FUA (i.e. the current Collection Rule spec code to be generated)
   * to evaluate the given condition and return a variable name referencing the result.
   * @param aConditionProperty the condition to evaluate
   * @return the name of a variable that will be generated to hold the result of the condition
   * at runtime.
   */
  private String generateCondition(ClipboardProperty aConditionProperty)
  {
    // If a condition is specified, then we do the following:
    // 1.  Condition empty or "()", so it is true
    // 2.  Condition = "(true)" or "(false)", so unwrap that
    // 3.  A plain block name is converted into =Lib(...).evaluateWhen("Blah-BlockName")
    // 4.  Otherwise generate the expression as given
    String exprCondition = aConditionProperty.toString().trim();
    // An empty condition or "()" counts as always true.
    if (exprCondition.length() == 0 || exprCondition.equals("()"))
    {
      exprCondition = "true";
    }
    else
    {
      if (exprCondition.equals("(true)") || exprCondition.equals("(false)"))
      {
        // "(true)" and "(false)" are unwrapped so the shortcut branches below catch them.
        exprCondition = exprCondition.substring(1, exprCondition.length() - 1);
      }
      else
      {
        String quotedCondition = StringUtils.quote(exprCondition);
        // If quoting the text gives the same result as preprocessing it, the text is taken to be a
        // plain when-block name. It is then wrapped in an evaluateWhen call, and while editing the
        // block is checked to exist on the primary page class.
        if (quotedCondition.equals(preprocessExpression(exprCondition)))
        {
          if (isEditing())
          {
            // This is a specified Block Name.
            verifyRuleExists("Rule-Obj-When", "pyBlockName", aConditionProperty, quotedCondition, getDefinedPrimaryPageClass());
          }
          exprCondition = StringUtils.concat(0, "=Lib(Pega-RULES:ExpressionEvaluators).evaluateWhen(", quotedCondition, ")");
        }
      }
    }

    String varName = "";
    // Constant conditions are assigned to a fixed variable name instead of being translated as an
    // expression.
    if (exprCondition.equalsIgnoreCase("true") || exprCondition.equalsIgnoreCase("(true)")) // $NON-NLS-1$ //$NON-NLS-2$
    {
      varName = "varTrue"; // $NON-NLS-1$
      addCode(varName).append(" = true;\n");
    }
    else if (exprCondition.equalsIgnoreCase("false") || exprCondition.equalsIgnoreCase("(false)")) // $NON-NLS-1$ //$NON-NLS-2$
    {
      varName = "varFalse"; // $NON-NLS-1$
      addCode(varName).append("= false;\n");
    }
    else
    {

      // For any other condition, the translated boolean expression text itself is returned and
      // used directly inside the generated if.
      GeneratedCode code = FUAJavaGenerateHelper.getBooleanForExpression(exprCondition, aConditionProperty, this, false);
      String exprString = code.getTertiary();
      varName = exprString;
      exprCondition = exprString;
    }
    return varName;
  }

}
