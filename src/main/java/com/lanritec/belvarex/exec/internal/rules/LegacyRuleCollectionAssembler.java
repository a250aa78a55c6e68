/*
 * Generates the Java source of a class that assembles a rule collection from its definition page.
 * methodHeader declares the mRules list and opens getRules. methodBody then emits one anonymous
 * CollectionRule per entry of pyRuleSpecs, and each entry is added to mRules with its own rule-set
 * name, rule keys, step parameters, precondition and date or circumstance overrides. The
 * stop-condition method and the preset method are generated once into the support section and
 * shared by every entry. methodFinish closes getRules and adds init, destroy and, unless inlining,
 * cleanForReuse. When isEditing() is true, the same pass attaches validation messages to the
 * definition's properties and looks up each referenced rule with openRule.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.FUAManager;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Date;
import java.util.Iterator;

/**
 * Both the Assembler hooks and the private helpers work through the inherited addCode buffer.
 * Output therefore depends on call order: methodHeader must come before methodBody, and methodBody
 * before methodFinish.
 */
public final class LegacyRuleCollectionAssembler extends Assembler implements JavaGenerator
{
    /**
     * Passes the identifier string to ModuleVersion.register when the class is initialised and
     * keeps the returned value. Nothing else in this class reads it.
     */
    private static final String VERSION = ModuleVersion.register("$Id: LegacyRuleCollectionAssembler.java 90851 2014-05-26 19:15:43Z DevUser $");

    /**
     * Passes the manager straight to Assembler; this class adds no state of its own.
     */
    public LegacyRuleCollectionAssembler(FUAManager aManager)
    {
        super(aManager);
    }

    /**
     * Same as the manager constructor, but built from another Assembler.
     */
    public LegacyRuleCollectionAssembler(Assembler aManager)
    {
        super(aManager);
    }

    /*************************** Pega-RULES:Assembler    *************************************************/

    @Override
    public String getConstructorBody()
    {
        // The generated constructor calls cleanForReuse, which addCleanForReuseMethod emits. A new
        // instance and a reused one therefore set tools and pega and empty mRules in the same way.
        return "\t\tcleanForReuse(aContext);\n";
    }

    @Override
    public String getDefinedPrimaryPageClass()
    {
        // Read from the definition's pyClassName. generateJavaForStopConditionCheck and
        // generateCondition also use it as the class for edit-time rule lookups.
        return getDefinition().getString("pyClassName");
    }

    @Override
    public String getInterfaceName()
    {
        // This comma-separated text is spliced as it stands into the generated class's implements
        // list.
        return "RuleDeclareCollection, FUASupport, FUAReusable";
    }

    @Override
    public String getLocalParametersName()
    {
        // Returning null means the generated code has no local-parameters page name.
        return null;
    }

    @Override
    public String getPagesAndClassesName()
    {
        return "pyPagesAndClasses";
    }

    @Override
    public String getParametersName()
    {
        return "pyParameters";
    }

    @Override
    public void methodAbsent(String aMsgDescr)
    {
        // aMsgDescr is placed between quotes without escaping. It must therefore already be valid
        // inside a Java string literal, or the generated source will not compile.
        addCode("throw new UnresolvedAssemblyError(\"").append(aMsgDescr).append("\");\n");
    }

    @Override
    public byte methodAccess(ExpressionMap aKeys)
    {
        // Returns 0 for every key map; the keys are not examined.
        return 0;
    }

    @Override
    public void methodBody(int aCircumstanceCount)
    {
        // Every CollectionRule emitted below implements the same seven methods: getRuleSetName,
        // checkStopConditions, performPresets, getRuleKeys, getStepParams, checkPrecondition and
        // the three override getters. The placeholder branch supplies the ones that have no spec
        // behind them.
        ClipboardPage rule = getDefinition();

        // For each specification, the structure exist for a call to a rule. If there are none, we put in a placeholder so
        // stopconditions, and initializations can still be computed.
        Iterator specIter = rule.getProperty("pyRuleSpecs").iterator();

        // Both helper methods are generated once, before the loop, under unique names. Each
        // entry's checkStopConditions and performPresets then delegates to these same two methods.
        // With three specs, there are still only one stop-check method and one preset method.
        String stopConditionMethod = generateJavaForStopConditionCheck(rule);
        String presetMethod = generateJavaForPresets(rule);

        // Copied as a literal into every entry's getRuleSetName.
        String ruleSet = rule.getString("pyRuleSet");

        // Stays false only when pyRuleSpecs yields no elements, which selects the placeholder
        // entry after the loop.
        boolean haveOne = false;

        while(specIter.hasNext())
        {
            haveOne = true;
            ClipboardProperty specProp = (ClipboardProperty)specIter.next();
            ClipboardPage spec = specProp.getPageValue();

            // If sub-page exists, push it
            String stepPage = spec.getString("pyStepPage");
            // An empty pyStepPage means the expressions in this spec resolve against the current
            // page, so nothing is pushed.
            if (stepPage.length() > 0)
            {
                // While pushed, getClassForPage, getStringForExpression and the other helpers
                // resolve property references against the step page. Everything emitted for this
                // spec must happen before the pop in the finally block.
                pushStepPage(stepPage);
            }

            // The finally block pops exactly when a push happened. A failure while generating one
            // spec therefore leaves no extra step page on the stack.
            try
            {
                // Opens the anonymous class. Each addJavaTo call below appends one complete method
                // to it, and the closing line after them ends both the class and the mRules.add
                // call.
                addCode("mRules.add(new CollectionRule() {\n");

                addJavaToGetRuleSet(ruleSet);

                addJavaToExecuteStopConditions(stopConditionMethod);

                addJavaToPerformPresets(presetMethod);
                // The rule page found during edit-time validation, or null, is handed on.
                // getStepParams can then build its parameters against that rule's definition.
                ClipboardPage stepRule = addJavaToGenerateRuleKeys(spec);
                addJavaToGenerateStepParams(stepRule, spec);
                addJavaToCheckPrecondition(spec);
                addJavaToGenerateQualifiers(spec);

                addCode("});\n");
            }
            finally
            {
                // If sub page exists, pop it
                if (stepPage.length() > 0)
                {
                    popStepPage(stepPage);
                }
            }
        }

        // With no specs, a single entry is still added. Its lookup methods all return null, but
        // stop conditions and presets stay wired to the shared methods, so they can still run.
        if (!haveOne)
        {
            // Needed because two of the placeholder getters below return Date.
            addImport("java.util.Date");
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

    /**
     * aRuleSet is inserted between quotes without escaping. The generated method returns that
     * fixed name at run time.
     */
    private void addJavaToGetRuleSet(String aRuleSet)
    {
        addCode("public String getRuleSetName() {\n");
        addCode("\treturn \"").append(aRuleSet).append("\";\n");
        addCode("}\n");
    }

    /**
     * The generated checkPrecondition returns null when the step may run, and a message naming the
     * failed condition otherwise.
     */
    private void addJavaToCheckPrecondition(ClipboardPage aSpec)
    {
        addCode("public String checkPrecondition() {\n");

        // Declares myStepPage so that code produced from property expressions can refer to the
        // step page.
        addCode("\tClipboardPage myStepPage = tools.getStepPage();\n");

        String preconditionType = aSpec.getString("pyPreconditionType");
        // A blank type is treated as Rule-Obj-When when a when name is present. For example, type
        // "" with pyPreconditionWhen set to IsActive gives Rule-Obj-When. A blank type with no
        // when name leaves the type blank, so no precondition is generated.
        if ((preconditionType == null || preconditionType.length() == 0) && (aSpec.getIfPresent("pyPreconditionWhen") != null && aSpec.getString("pyPreconditionWhen").length() > 0))
        {
            preconditionType = "Rule-Obj-When";
        }
        String conditionClass = preconditionType;

        // pzShowPrecondition equal to false, in any letter case, turns the precondition off even
        // when a type is set.
        if (conditionClass == null || conditionClass.length() == 0 || "false".equalsIgnoreCase(aSpec.getString("pzShowPrecondition")))
        {
            addCode("\treturn null;\n");
        }
        else
        {
            if (conditionClass.equals("Rule-Obj-When"))
            {
                ClipboardProperty precondition = aSpec.getProperty("pyPreconditionWhen");
                // While editing, an empty when name gets a validation message. The generated code
                // then passes the precondition by returning null.
                if (isEditing() && precondition.getStringValue().length() == 0)
                {
                    precondition.addMessage("Validate-PleaseEnterAValue");
                    addCode("\treturn null;\n");
                }
                else
                {
                    // generateCondition emits any needed setup code and returns Java text usable
                    // directly as the if condition.
                    String resultVar = generateCondition(precondition);
                    addCode("\tif (").append(resultVar).append(") {\n");

                    addCode("\t\treturn null;\n");
                    addCode("\t} else {\n");
                    // The original when text is escaped before it goes inside the generated string
                    // literal, so quotes in it cannot break the source.
                    addCode("\t\treturn \"Precondition ").append(StringUtils.escapeIntoJavaString(precondition.getStringValue())).append(" failed\";\n");
                    addCode("\t}\n");
                }
            }
            else
            {
                // The decision keys
                String keyVar = getUniqueID("conditionKeys");

                addCode("\tfinal StringMap ").append(keyVar).append(" = new HashStringMap();\n");
                addCode("\t").append(keyVar).append(".putString(\"pxObjClass\", \"").append(conditionClass).append("\");\n");
                // The class key comes from the step page at run time, not from the definition.
                addCode("\t").append(keyVar).append(".putString(\"pyClassName\", tools.getStepPage().getClassName());\n");

                // The Condition Name
                String keyName = RuleCollection.getNamePropertyForDecisionClass(conditionClass);
                String nameSource = RuleCollection.getPreconditionPropertyForDecisionClass(conditionClass);
                String resultParam = RuleCollection.getResultParamNameForDecisionClass(conditionClass);
                ClipboardProperty nameProperty = aSpec.getProperty(nameSource);
                // With the true flag the result is string-valued. getTertiary is its Java text,
                // which starts with a quote only when the name is a literal; verifyRuleExists and
                // the failure message both depend on that.
                CodeGenerator nameVal = getStringForExpression(nameProperty.getStringValue(), nameProperty, true);
                String nameText = nameVal.getTertiary();

                addCode("\t").append(keyVar).append(".putString(\"").append(keyName).append("\", ").append(nameText).append(");\n");
                // Checks at edit time that the named rule exists on the step page's class. This
                // has no effect on the generated code.
                verifyRuleExists(conditionClass, keyName, nameProperty, nameText, getClassForPage(aSpec.getString("pyStepPage")));

                // Actually making the call into the FUA
                addCode("\ttools.doAction(").append(keyVar).append(", tools.getStepPage(), null);\n");

                // Seeing if the precondition was satisfied
                String resultVar = getUniqueID("result");

                addCode("\tfinal String ").append(resultVar).append(" = tools.getParamValue(\"").append(resultParam).append("\");\n");
                // The result parameter is text, so interpretBoolean decides whether the
                // precondition passed.
                addCode("\tif (StringUtils.interpretBoolean(").append(resultVar).append(")) {\n");

                addCode("\t\treturn null;\n");
                addCode("\t} else {\n");
                // A literal name loses its quotes in the message: nameText "Route" with quotes
                // becomes Route, giving the text "precondition Route failed". A non-literal name
                // is inserted as it stands.
                addCode("\t\treturn \"").append(conditionClass).append(" precondition ").append(nameText.startsWith("\"") ? nameText.substring(1, nameText.length() - 1) : nameText).append(" failed\";\n");
                addCode("\t}\n");
            }
        }
        addCode("}\n");
    }

    /**
     * Emits the three override getters. Each returns null unless the spec's matching flag is set,
     * which leaves the normal circumstance or date resolution in place.
     */
    private void addJavaToGenerateQualifiers(ClipboardPage aSpec)
    {
        addCode("public String getCircumstanceOverride() {\n");
        // When pyOverrideCircumstance is set, the circumstance value is generated from
        // pyCircumstancePropertyVal as a string expression.
        if (aSpec.getBoolean("pyOverrideCircumstance"))
        {
            addCode("\tClipboardPage myStepPage = tools.getStepPage();\n");
            ClipboardProperty qualifierProperty = aSpec.getProperty("pyCircumstancePropertyVal");

            CodeGenerator qualifierVal = getStringForExpression(qualifierProperty.getStringValue(), qualifierProperty, true);
            String nameText = qualifierVal.getTertiary();
            addCode("\treturn ").append(nameText).append(";\n");
        }
        else
        {
            addCode("\treturn null;\n");
        }
        addCode("}\n");

        // getCircumstanceDateOverride and getDateOverride both return Date.
        addImport("java.util.Date");
        addCode("public Date getCircumstanceDateOverride() {\n");
        if (aSpec.getBoolean("pyOverrideCircumstanceDate"))
        {
            addCode("\tClipboardPage myStepPage = tools.getStepPage();\n");
            ClipboardProperty qualifierProperty = aSpec.getProperty("pyCircumstanceDatePropertyVal");
            // An empty date value returns null. The check also guarantees getJavaForDateValue a
            // non-empty string, which it needs for its first-character test.
            if (qualifierProperty.getStringValue().length() > 0)
            {
                String var = getJavaForDateValue(qualifierProperty);
                // null means a quoted literal did not parse. The generated method then throws at
                // run time, and while editing the property also carries a pzValidateBadDate
                // message.
                if (var == null)
                {
                    addCode("\tthrow new PRRuntimeException(\"Bad date specified for Circumstance Date override: ").append(StringUtils.escapeIntoJavaString(qualifierProperty.getStringValue())).append("\");\n");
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
        // Same structure as the circumstance date above, driven by pyOverrideDate and
        // pyRuleResolutionDate.
        if (aSpec.getBoolean("pyOverrideDate"))
        {
            addCode("\tClipboardPage myStepPage = tools.getStepPage();\n");
            ClipboardProperty qualifierProperty = aSpec.getProperty("pyRuleResolutionDate");
            if (qualifierProperty.getStringValue().length() > 0)
            {
                String var = getJavaForDateValue(qualifierProperty);
                if (var == null)
                {
                    addCode("\tthrow new PRRuntimeException(\"Bad date specified for Rule Resolution Date override: ").append(StringUtils.escapeIntoJavaString(qualifierProperty.getStringValue())).append("\");\n");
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
     * Accepts two forms. A value wrapped in double quotes is parsed now and embedded as a fixed
     * millisecond count. Any other value is compiled as a date-typed expression. It returns the
     * Java text that yields the Date, or null for an unparseable literal. Callers pass only
     * non-empty values.
     */
    private String getJavaForDateValue(ClipboardProperty aProperty)
    {
        String val = aProperty.getStringValue();

        if (val.charAt(0) == '\"' && val.charAt(val.length() - 1) == '\"')
        {
            // The quotes are removed before parsing. For example, a value written with surrounding
            // quotes is parsed as the bare timestamp text inside them.
            val = val.substring(1, val.length() - 1);
            Date parsed = PREngineProvider.getExec().getDateTimeUtils().parseDateTimeStamp(val);
            if (parsed == null)
            {
                if (isEditing())
                {
                    aProperty.addMessage("pzValidateBadDate\t" + val);
                }
                return null;
            }

            // Emits the literal text as a comment in the generated code, so the numeric constant
            // on the next line stays readable.
            addCode("/* Date: ").append(val).append(" */\n");
            String var = getUniqueID("date");
            // If the parsed time were 1500 ms, this emits a final Date declaration with the unique
            // name, initialised to new Date(1500L). The instant is then fixed when the code is
            // generated.
            addCode("final Date ").append(var).append("= new Date(").append(parsed.getTime()).append("L);\n");
            return var;
        }

        // Describes the wanted result as the date Java type, using the type, generated-type and
        // mode settings shown, so that getJavaForExpression produces date-valued code.
        CodeGenerator dateType = getCodeGeneratorInstance();
        dateType.setJavaType(getJavaTypeCodeDate().getName());
        dateType.setPegaType('M');
        dateType.setGeneratedType(4);
        dateType.setMode('s');
        CodeGenerator expr = getJavaForExpression(aProperty.getStringValue(), aProperty, dateType, false);
        return expr.getTertiary();
    }

    /**
     * Looks up the rule only while editing, only when the name text is a quoted literal, and only
     * when the defining class is known and does not start with $. A missing rule adds a
     * FUAInstance-RuleNotFound message to aNameProperty. It returns the opened rule page, or null
     * in every other case, and a DatabaseException is rethrown wrapped in PRRuntimeException.
     */
    private ClipboardPage verifyRuleExists(String aRuleClass, String aClassNameProperty, ClipboardProperty aNameProperty, String aNameTertiaryText, String aDefinedOnClass)
    {
        if (isEditing() && aNameTertiaryText.startsWith("\"") && (aDefinedOnClass != null) && (!aDefinedOnClass.startsWith("$")))
        {
            StringMap keys = new HashStringMap();
            keys.putString("pxObjClass", aRuleClass);
            keys.putString("pyClassName", aDefinedOnClass);

            // Drops the first and last characters, the quotes: a name text of "Route" in quotes
            // gives the key Route.
            String key = aNameTertiaryText.substring(1, aNameTertiaryText.length() - 1);

            keys.putString(aClassNameProperty, key);
            try
            {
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
     * focusOnSupport sends the following addCode output to the support section until restoreFocus.
     * The method therefore sits beside the generated class's other members rather than inside
     * getRules. It returns the unique method name.
     */
    private String generateJavaForPresets(ClipboardPage aRule)
    {
        String method = getUniqueID("performPresets");

        focusOnSupport();
        addCode("public void ").append(method).append("() {\n");
        addCode("\tClipboardPage myStepPage = tools.getStepPage();");

        // Any initialization property sets
        ClipboardProperty presetProperty = aRule.getProperty("pyInitialPropSet");

        // Each element of pyInitialPropSet is a page holding one assignment, with pyPropertiesName
        // as the target and pyPropertiesValue as the value.
        Iterator paramList = presetProperty.iterator();
        while (paramList.hasNext())
        {
            ClipboardProperty next = (ClipboardProperty)paramList.next();
            ClipboardPage thisParamPage = next.getPageValue();

            ClipboardProperty leftSideRef = thisParamPage.getProperty("pyPropertiesName");
            ClipboardProperty rightSideRef = thisParamPage.getProperty("pyPropertiesValue");

            // The model helper returns the Java for one assignment, or null. On null nothing is
            // added for that entry, but the forward chain below is still emitted.
            String javaCode = PREngineProvider.getGen().getFUAModelHelper().generateJavaForPropertySet(leftSideRef, rightSideRef, this);
            if (javaCode != null)
            {
                addCode(javaCode).append("\n");
            }
            // Force a forward chain after each property set
            addCode("\tpega.getInfEngUtils().forwardChain(pega);\n");
        }

        addCode("}\n");
        restoreFocus();
        return method;
    }

    /**
     * Emits a thin checkStopConditions that returns the shared method's result, so each
     * CollectionRule reports the same stop state.
     */
    private void addJavaToExecuteStopConditions(String aMethodName)
    {
        addCode("public String checkStopConditions() {\n");
        addCode("\treturn ").append(aMethodName).append("();\n");
        addCode("}\n");
    }

    /**
     * Emits performPresets as a plain call to the shared preset method.
     */
    private void addJavaToPerformPresets(String aMethodName)
    {
        addCode("public void performPresets() {\n");
        addCode("\t").append(aMethodName).append("();\n");
        addCode("}\n");
    }

    /**
     * A page name without a dot is pushed by name alone. A dotted reference first has its class
     * resolved through getClassForPage, and then the page is pushed with that class.
     */
    private void pushStepPage(String aPage)
    {
        if (aPage.length() > 0)
        {
            if (aPage.indexOf('.') == -1)
            {
                pushStepPage(aPage, false);
            }
            else
            {
                String aClass = getClassForPage(aPage);

                pushStepPage(aPage, aClass, false, false);
            }
        }
    }

    /**
     * Always resolves with the true flag passed through; callers in this class rely on the
     * single-argument form.
     */
    private String getClassForPage(String aPage)
    {
        return getClassForPage(aPage, true);
    }

    /**
     * Pops only when aPage is non-empty, which mirrors pushStepPage, so each push has exactly one
     * pop.
     */
    private void popStepPage(String aPage)
    {
        if (aPage.length() > 0)
        {
            popStepPage();
        }
    }

    /**
     * Parameters are generated only for Rule-Obj-Activity and Rule-Declare-Collection steps. Every
     * other rule type, and any step set to use existing parameters, returns null from the
     * generated method.
     */
    private void addJavaToGenerateStepParams(ClipboardPage aStepRule, ClipboardPage aSpec)
    {
        addCode("public ParameterPage getStepParams() {\n");

        String ruleClass = aSpec.getString("pyExecuteRuleType");

        if (!ruleClass.equals("Rule-Obj-Activity") && !ruleClass.equals("Rule-Declare-Collection"))
        {
            addCode("\treturn null;\n");
        }
        else
        {
            if (aSpec.getBoolean("pyUseExistingParameters"))
            {
                addCode("\treturn null;\n");
            }
            else
            {
                addCode("\tClipboardPage myStepPage = tools.getStepPage();\n");
                // aStepRule may be null when editing is off or the rule was not found; it is
                // passed on as it is.
                String paramVarName = generateCodeToSetUpParameterPage(aStepRule, aSpec.getProperty("pyExecuteActivityParameters"));
                addCode("\treturn ").append(paramVarName).append(";\n");
            }
        }

        addCode("}\n");
    }

    /**
     * processScalarParameters writes its statements into the builder returned by addCode(""). The
     * caller then emits a return of newParamsPage, so this name must match the variable that the
     * helper's output declares.
     */
    private String generateCodeToSetUpParameterPage(ClipboardPage aTarget, ClipboardProperty aParams)
    {
        ClipboardPage myRuleInfoPage = aTarget;
        PREngineProvider.getGen().getFUAHelper().processScalarParameters(myRuleInfoPage, true, addCode(""), aParams, null, this);
        return "newParamsPage";
    }

    /**
     * Emits getRuleKeys, which builds the keys of the rule a step runs. It also returns the rule
     * page found during edit-time validation, or null, for addJavaToGenerateStepParams to use.
     */
    private ClipboardPage addJavaToGenerateRuleKeys(ClipboardPage aSpec)
    {
        ClipboardPage rule = null;
        addCode("public StringMap getRuleKeys() {\n");
        addCode("\tfinal StringMap keys = new HashStringMap();\n");

        String ruleClass = aSpec.getString("pyExecuteRuleType");

        // The four inline branches follow one pattern. pxObjClass is fixed, pyClassName is taken
        // from the step page at run time, and a single name key comes from the matching spec
        // property. The branches differ only in the property read and the key written, for example
        // pyDecisionTreeName for trees and pyPurpose for tables.
        if (ruleClass.equals("Rule-Declare-DecisionTree"))
        {
            addCode("\tClipboardPage myStepPage = tools.getStepPage();\n");
            addCode("\tkeys.putString(\"pxObjClass\", \"Rule-Declare-DecisionTree\");\n");
            addCode("\tkeys.putString(\"pyClassName\", tools.getStepPage().getClassName());\n");
            ClipboardProperty treeProperty = aSpec.getProperty("pyExecuteDecisionTree");
            CodeGenerator treeNameVal = getStringForExpression(treeProperty.getStringValue(), treeProperty, true);

            String treeNameText = treeNameVal.getTertiary();

            addCode("\tkeys.putString(\"pyDecisionTreeName\", ").append(treeNameText).append(");\n");
            addCode("\treturn keys;\n");
            rule = verifyRuleExists("Rule-Declare-DecisionTree", "pyDecisionTreeName", treeProperty, treeNameText, getClassForPage(aSpec.getString("pyStepPage")));
        }
        else if (ruleClass.equals("Rule-Obj-Activity"))
        {
            addCode("\tClipboardPage myStepPage = tools.getStepPage();\n");
            addCode("\tkeys.putString(\"pxObjClass\", \"Rule-Obj-Activity\");\n");
            addCode("\tkeys.putString(\"pyClassName\", tools.getStepPage().getClassName());\n");
            ClipboardProperty nameProperty = aSpec.getProperty("pyExecuteActivity");
            CodeGenerator nameVal = getStringForExpression(nameProperty.getStringValue(), nameProperty, true);

            String nameText = nameVal.getTertiary();

            addCode("\tkeys.putString(\"pyActivityName\", ").append(nameText).append(");\n");
            addCode("\treturn keys;\n");
            rule = verifyRuleExists("Rule-Obj-Activity", "pyActivityName", nameProperty, nameText, getClassForPage(aSpec.getString("pyStepPage")));
        }
        else if (ruleClass.equals("Rule-Declare-DecisionTable"))
        {
            addCode("\tClipboardPage myStepPage = tools.getStepPage();\n");
            addCode("\tkeys.putString(\"pxObjClass\", \"Rule-Declare-DecisionTable\");\n");
            addCode("\tkeys.putString(\"pyClassName\", tools.getStepPage().getClassName());\n");
            ClipboardProperty nameProperty = aSpec.getProperty("pyExecuteDecisionTable");
            CodeGenerator nameVal = getStringForExpression(nameProperty.getStringValue(), nameProperty, true);

            String nameText = nameVal.getTertiary();

            addCode("\tkeys.putString(\"pyPurpose\", ").append(nameText).append(");\n");
            addCode("\treturn keys;\n");
            rule = verifyRuleExists("Rule-Declare-DecisionTable", "pyPurpose", nameProperty, nameText, getClassForPage(aSpec.getString("pyStepPage")));
        }
        else if (ruleClass.equals("Rule-Obj-MapValue"))
        {
            addCode("\tClipboardPage myStepPage = tools.getStepPage();\n");
            addCode("\tkeys.putString(\"pxObjClass\", \"Rule-Obj-MapValue\");\n");
            addCode("\tkeys.putString(\"pyClassName\", tools.getStepPage().getClassName());\n");
            ClipboardProperty nameProperty = aSpec.getProperty("pyExecuteMapValue");
            CodeGenerator nameVal = getStringForExpression(nameProperty.getStringValue(), nameProperty, true);

            String nameText = nameVal.getTertiary();

            addCode("\tkeys.putString(\"pyMapName\", ").append(nameText).append(");\n");
            addCode("\treturn keys;\n");
            rule = verifyRuleExists("Rule-Obj-MapValue", "pyMapName", nameProperty, nameText, getClassForPage(aSpec.getString("pyStepPage")));
        }
        else if (ruleClass.equals("Rule-Declare-Collection"))
        {
            // The collection, SQL connector, list view and expression branches each emit their own
            // key code, including the return statement, through a helper.
            rule = getKeysForCollectionCall(aSpec);
        }
        else if (ruleClass.equals("Rule-Connect-SQL"))
        {
            rule = getKeysForConnectSQLCall(aSpec);
        }
        else if (ruleClass.equals("Rule-Obj-ListView"))
        {
            rule = getKeysForListViewCall(aSpec);
        }
        else if (ruleClass.equals("Rule-Declare-Expressions"))
        {
            rule = getKeysForExpressionCall(aSpec);
        }
        else
        {
            // An unknown type still produces compilable code: the generated method throws when it
            // is called, and no rule page is returned.
            addCode("\tthrow new PRRuntimeException(\"Encountered bad Rule type in a Collection: ").append(ruleClass).append("\");\n");
        }
        // Closes getRuleKeys for every branch.
        addCode("\t}\n");

        return rule;
    }

    /**
     * Declare-expressions steps need no rule keys, so the generated method returns null. While
     * editing, the referenced property is still checked against the step page's class.
     */
    private ClipboardPage getKeysForExpressionCall(ClipboardPage aSpec)
    {
        if (isEditing())
        {
            // An empty page name asks for the class of the current step page; a null result skips
            // validation.
            String stepPageClass = getClassForPage("");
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
                        // The reference must resolve to a terminal property of that class; if it
                        // does not, a Property-InvalidReference message is added.
                        ImmutablePropertyInfo propertyInfo = classInfo.getImmutableTerminalPropertyInfo(ref);
                        if (propertyInfo == null)
                        {
                            refProperty.addMessage(StringUtils.concat(0, "Property-InvalidReference\t", ref));
                        }
                    }
                }
            }
        }
        addCode("return null;\n");
        return null;

    }

    /**
     * Keys a nested collection by pxObjClass, the runtime step page class and pyPurpose, then
     * checks at edit time that the named collection exists.
     */
    private ClipboardPage getKeysForCollectionCall(ClipboardPage aSpec)
    {
        addCode("\tClipboardPage myStepPage = tools.getStepPage();\n");
        addCode("\tkeys.putString(\"pxObjClass\", \"Rule-Declare-Collection\");\n");
        addCode("\tkeys.putString(\"pyClassName\", tools.getStepPage().getClassName());\n");
        ClipboardProperty nameProperty = aSpec.getProperty("pyExecuteCollection");
        CodeGenerator nameVal = getStringForExpression(nameProperty.getStringValue(), nameProperty, true);

        String nameText = nameVal.getTertiary();

        addCode("\tkeys.putString(\"pyPurpose\", ").append(nameText).append(");\n");
        addCode("\treturn keys;\n");
        ClipboardPage rule = verifyRuleExists("Rule-Declare-Collection", "pyPurpose", nameProperty, nameText, getClassForPage(aSpec.getString("pyStepPage")));

        // Just do a quick check of the duplicate handling option you picked.

        if (isEditing())
        {
            ClipboardProperty duplicateHandlingProperty = aSpec.getProperty("pyDupHandling");
            String duplicateHandlingVal = duplicateHandlingProperty.getStringValue();

            // Only All, RemoveDupInsKey and RemoveDupInsID are accepted. Any other value,
            // including an empty one, is flagged.
            if (!duplicateHandlingVal.equals("All") && !duplicateHandlingVal.equals("RemoveDupInsKey") && !duplicateHandlingVal.equals("RemoveDupInsID"))
            {
                duplicateHandlingProperty.addMessage("Validate-PleaseEnterAValue");
            }
        }
        return rule;
    }

    /**
     * Unlike the other key builders, the list-view class comes from the spec rather than the step
     * page. The owner key is always the literal ALL.
     */
    private ClipboardPage getKeysForListViewCall(ClipboardPage aSpec)
    {
        addCode("\tClipboardPage myStepPage = tools.getStepPage();\n");
        addCode("\tkeys.putString(\"pxObjClass\", \"Rule-Obj-ListView\");\n");
        ClipboardProperty classProperty = aSpec.getProperty("pyExecuteListViewClass");
        CodeGenerator classVal = getStringForExpression(classProperty.getStringValue(), classProperty, true);

        String classText = classVal.getTertiary();
        ClassInfo classInfo = null;
        // Only a literal class name can be checked at edit time; a computed class is left until
        // run time.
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
        CodeGenerator purposeVal = getStringForExpression(purposeProperty.getStringValue(), purposeProperty, true);

        String purposeText = purposeVal.getTertiary();

        addCode("\tkeys.putString(\"pyStreamName\", ").append(purposeText).append(");\n");

        addCode("\tkeys.putString(\"pyOwner\", \"ALL\");\n");
        addCode("\treturn keys;\n");

        ClipboardPage rule = null;
        PageDescriptor descr = getPageDescriptor(aSpec.getString("pyStepPage"), true);
        // classInfo is non-null here because the first two conditions are the same ones that
        // assigned it above. The lookup also needs the step page descriptor to have a class.
        if (isEditing() && classText.startsWith("\"") && purposeText.startsWith("\"") && !classInfo.isUndefined() && !classInfo.isClassless() && (descr != null && descr.getClassName() != null))
        {
            StringMap keys = new HashStringMap();
            keys.putString("pxObjClass", "Rule-Obj-ListView");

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
                    // The missing-rule message names the rule as class, purpose and ALL joined
                    // with dots, and it is attached to the purpose property.
                    purposeProperty.addMessage(StringUtils.concat(0, "FUAInstance-RuleNotFound\tRule-Obj-ListView\t", classKey, ".", purposeKey, ".ALL"));
                }
            }
            catch (DatabaseException ex)
            {
                throw new PRRuntimeException(ex);
            }
        }
        if (isEditing())
        {
            ClipboardProperty duplicateHandlingProperty = aSpec.getProperty("pyDupHandling");
            String duplicateHandlingVal = duplicateHandlingProperty.getStringValue();

            if (!duplicateHandlingVal.equals("All") && !duplicateHandlingVal.equals("RemoveDupInsKey") && !duplicateHandlingVal.equals("RemoveDupInsID"))
            {
                duplicateHandlingProperty.addMessage("Validate-PleaseEnterAValue");
            }
        }
        return rule;
    }

    /**
     * Keys a SQL connector by class, request type and pyRWAccess. All three come from spec
     * expressions, so any of them may be computed at run time.
     */
    private ClipboardPage getKeysForConnectSQLCall(ClipboardPage aSpec)
    {
        addCode("\tClipboardPage myStepPage = tools.getStepPage();\n");
        addCode("\tkeys.putString(\"pxObjClass\", \"Rule-Connect-SQL\");\n");
        ClipboardProperty classProperty = aSpec.getProperty("pyExecuteConnectSQLClass");
        CodeGenerator classVal = getStringForExpression(classProperty.getStringValue(), classProperty, true);

        String classText = classVal.getTertiary();

        addCode("\tkeys.putString(\"pyClassName\", ").append(classText).append(");\n");

        ClipboardProperty requestTypeProperty = aSpec.getProperty("pyExecuteConnectSQLRequestType");
        CodeGenerator requestTypeVal = getStringForExpression(requestTypeProperty.getStringValue(), requestTypeProperty, true);

        String requestTypeText = requestTypeVal.getTertiary();

        addCode("\tkeys.putString(\"pyRequestType\", ").append(requestTypeText).append(");\n");

        ClipboardProperty packageProperty = aSpec.getProperty("pyExecuteConnectSQLPackage");
        CodeGenerator packageVal = getStringForExpression(packageProperty.getStringValue(), packageProperty, true);

        String packageText = packageVal.getTertiary();

        addCode("\tkeys.putString(\"pyRWAccess\", ").append(packageText).append(");\n");
        addCode("\treturn keys;\n");
        PageDescriptor descr = getPageDescriptor(aSpec.getString("pyStepPage"), true);
        ClipboardPage rule = null;
        // The lookup runs only while editing and only when all three key texts are quoted
        // literals, so the keys can be known before run time.
        if (isEditing() && classText.startsWith("\"") && requestTypeText.startsWith("\"") && packageText.startsWith("\"") && (descr != null && descr.getClassName() != null))
        {
            StringMap keys = new HashStringMap();
            keys.putString("pxObjClass", "Rule-Connect-SQL");

            String classKey = classText.substring(1, classText.length() - 1);
            keys.putString("pyClassName", classKey);
            String requestTypeKey = requestTypeText.substring(1, requestTypeText.length() - 1);
            keys.putString("pyRequestType", requestTypeKey);
            String packageKey = packageText.substring(1, packageText.length() - 1);
            keys.putString("pyRWAccess", packageKey);

            try
            {
                rule = openRule(keys, false);
                if (rule == null)
                {
                    // The message is attached to the request-type property and lists class,
                    // request type and package joined with dots.
                    requestTypeProperty.addMessage(StringUtils.concat(0, "FUAInstance-RuleNotFound\tRule-Connect-SQL\t", classKey, ".", requestTypeKey, ".", packageKey));
                }
            }
            catch (DatabaseException ex)
            {
                throw new PRRuntimeException(ex);
            }
        }

        if (isEditing())
        {
            ClipboardProperty duplicateHandlingProperty = aSpec.getProperty("pyDupHandling");
            String duplicateHandlingVal = duplicateHandlingProperty.getStringValue();

            if (!duplicateHandlingVal.equals("All") && !duplicateHandlingVal.equals("RemoveDupInsKey") && !duplicateHandlingVal.equals("RemoveDupInsID"))
            {
                duplicateHandlingProperty.addMessage("Validate-PleaseEnterAValue");
            }
        }
        return rule;
    }

    /**
     * With no method name, emits code that fills a pooled StringMap from aKeys, applies the
     * collection on the step page with the current parameters, and releases the map. With a name,
     * emits a bare call to that method.
     */
    @Override
    public void methodCall(String aMethodName, ExpressionMap aKeys)
    {
        if (aMethodName == null)
        {
            String keys = getUniqueID("keys");

            // Builder taken from StringBuilderFactory. It is handed back by exchangeForString at
            // the end, which also yields its text.
            StringBuilder keyBuffer = StringBuilderFactory.acquire(256);
            keyBuffer.append("StringMap ").append(keys).append(" = ThreadLocalStringMapFactoryImpl.getFactory().acquire();\n");
            addImport("com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl");
            Iterator iter = aKeys.keySet().iterator();
            while (iter.hasNext())
            {
                String keyName = (String)iter.next();
                keyBuffer.append(keys).append(".putString(\"").append(keyName).append("\", ");
                // Each key expression is written straight into the method's output rather than
                // into keyBuffer. The text gathered in keyBuffer so far is added just before it.
                addCode(keyBuffer.toString());
                keyBuffer.setLength(0);
                aKeys.getExpression(keyName).addExpression(true, false);
                // The closing part of each putString is held in keyBuffer. It is flushed just
                // before the next key's prefix, or by the final addCode after the loop. For keys a
                // and b, the output is the declaration, then putString a, expression, close, then
                // putString b, expression, close.
                keyBuffer.append(");\n");
            }

            addCode(StringBuilderFactory.exchangeForString(keyBuffer));

            addCode("tools.applyCollection(").append(keys);
            addCode(", tools.getStepPage(), tools.getParameterPage());\n");

            // The map is released only after applyCollection returns, so the pooled map is in use
            // for exactly the duration of the call.
            addCode("ThreadLocalStringMapFactoryImpl.getFactory().release(").append(keys).append(");\n");
        }
        else
        {
            addCode(aMethodName).append("()");
        }
    }

    @Override
    public void methodFinish()
    {
        // Closes getRules, which methodHeader opened; its body is the mRules.add statements from
        // methodBody.
        addCode("\treturn mRules;\n");
        addCode("}\n");

        generateInit();
        generateDestroy();
        // cleanForReuse is not emitted when inlining. The call in getConstructorBody then depends
        // on the enclosing code to provide it.
        if (!isInlining())
        {
            addCleanForReuseMethod();
        }
    }

    @Override
    public void methodHeader()
    {
        addImport("java.util.ArrayList");
        addImport("java.util.List");

        // mRules is shared by getRules, which fills it, and by cleanForReuse, which empties it.
        addCode("final List mRules = new ArrayList();\n");

        addCode("public List getRules() {\n");
    }

    /**
     * Builds the shared stop-check method in the support section. Each pyStopWhen entry with a
     * non-blank pyWhen becomes an if statement. The first condition that holds optionally runs its
     * activity and returns a hit message, and the method returns null only when none match.
     * Entries are tested in list order.
     */
    private String generateJavaForStopConditionCheck(ClipboardPage aCollectionRule)
    {
        focusOnSupport();
        String method = getUniqueID("checkStopConditions");

        addCode("public String ").append(method).append("() {\n");

        addCode("\tClipboardPage myStepPage = tools.getStepPage();");
        // The stop conditions
        ClipboardProperty stopConditionProperty = aCollectionRule.getProperty("pyStopWhen");

        Iterator stopIter = stopConditionProperty.iterator();
        while (stopIter.hasNext())
        {
            ClipboardProperty nextStop = (ClipboardProperty)stopIter.next();
            ClipboardPage stop = nextStop.getPageValue();

            ClipboardProperty stopCondition = stop.getProperty("pyWhen");

            // Entries with an empty pyWhen produce no code, so they can never stop the collection.
            if (stopCondition.getStringValue().length() > 0)
            {
                String resultVar = generateCondition(stopCondition);
                addCode("\tif (").append(resultVar).append(") {\n");
                // If an activity is being called, do it now.
                if (stop.getString("pyActivity").length() > 0)
                {
                    ClipboardPage activity = null;
                    // At edit time the activity is looked up on the collection's primary page
                    // class. At run time the class comes from the primary page's actual class.
                    if (isEditing())
                    {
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
                    // Reusing existing parameters is expressed by passing a null ParameterPage to
                    // doActivity.
                    if (stop.getBoolean("pyUseExistingParameters"))
                    {
                        paramsVal = getUniqueID("params");
                        addCode("\t\tfinal ParameterPage ").append(paramsVal).append(" = null;\n");
                    }
                    else
                    {
                        // activity is null outside editing or when the lookup failed; the
                        // parameter helper receives it as it is.
                        paramsVal = generateCodeToSetUpParameterPage(activity, stop.getProperty("pyActivityParameters"));
                    }

                    String keyVar = getUniqueID("activityKeys");
                    addCode("\t\tfinal StringMap ").append(keyVar).append(" = new HashStringMap();\n");
                    addCode("\t\t").append(keyVar).append(".putString(\"pxObjClass\", \"Rule-Obj-Activity\");");
                    addCode("\t\t").append(keyVar).append(".putString(\"pyClassName\", tools.getPrimaryPage().getClassName());");
                    addCode("\t\t").append(keyVar).append(".putString(\"pyActivityName\", \"").append(stop.getString("pyActivity")).append("\");\n");
                    addCode("\t\ttools.doActivity(").append(keyVar).append(", tools.getStepPage(), ").append(paramsVal).append(");\n");
                }
                // The stop condition's source text is escaped into the returned message, so the
                // caller can tell which condition ended the collection.
                addCode("\t\treturn \"Stop condition ").append(StringUtils.escapeIntoJavaString(stopCondition.getStringValue())).append(" hit\";\n");
                addCode("\t}\n");
            }
        }

        addCode("\nreturn null;\n");
        addCode("}\n");
        restoreFocus();

        return method;
    }

    /**
     * Turns a condition property into a Java boolean expression. Blank or () becomes true, and
     * (true) or (false) lose their parentheses. A bare word that preprocessExpression returns as
     * exactly its quoted form is treated as a when-rule name. For example, IsActive becomes an
     * evaluateWhen library call on the quoted name. It returns either varTrue, varFalse, or the
     * generated expression text.
     */
    private String generateCondition(ClipboardProperty aConditionProperty)
    {
        String exprCondition = aConditionProperty.toString().trim();

        if (exprCondition.length() == 0 || exprCondition.equals("()"))
        {
            exprCondition = "true";
        }
        else
        {

            if (exprCondition.equals("(true)") || exprCondition.equals("(false)"))
            {
                exprCondition = exprCondition.substring(1, exprCondition.length() - 1);
            }
            else // possibly a when rule defined
            {
                String quotedCondition = StringUtils.quote(exprCondition);
                // Equality with the quoted form means preprocessing treated the text as a plain
                // name rather than an expression, which is what identifies a when-rule name.
                if (quotedCondition.equals(preprocessExpression(exprCondition)))
                {
                    if (isEditing())
                    {
                        // Checks only while editing, and against the primary page class, that the
                        // named when rule exists.
                        verifyRuleExists("Rule-Obj-When", "pyBlockName", aConditionProperty, quotedCondition, getDefinedPrimaryPageClass());
                    }
                    exprCondition = StringUtils.concat(0, "=Lib(Pega-RULES:ExpressionEvaluators).evaluateWhen(", quotedCondition, ")");
                }
            }
        }

        String varName = "";

        // Constant outcomes are declared as a local boolean, and the variable name is returned for
        // the caller's if statement.
        if (exprCondition.equalsIgnoreCase("true") || exprCondition.equalsIgnoreCase("(true)"))
        {
            varName = "varTrue";
            addCode("boolean " + varName).append(" = true;\n");
        }
        else if (exprCondition.equalsIgnoreCase("false") || exprCondition.equalsIgnoreCase("(false)"))
        {
            varName = "varFalse";
            addCode("boolean " + varName).append("= false;\n");
        }
        else
        {
            // Any other text is compiled as a boolean expression; its Java text is used directly
            // as the returned value.
            CodeGenerator code = getBooleanForExpression(exprCondition, aConditionProperty, false);

            String exprString = code.getTertiary();

            varName = exprString;
            exprCondition = exprString;
        }

        return varName;

    }

    /**
     * Versioned-method generation, methodInit and methodClose are not offered by this assembler.
     * Each of these overrides throws UnsupportedOperationException.
     */
    @Override
    public void methodCallVersion(String aVersion)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String methodVersionHeader(int aVersion)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void methodVersionFinish(int aVersion)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void methodInit()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void methodClose()
    {
        throw new UnsupportedOperationException();
    }

    /*************************** FUAReusable    *********************************************************/

    @Override
    public void addClassHeader(StringBuffer aCode)
    {
        // The class header comes from mAssemblerBase's FUAReusable form, which matches the
        // FUAReusable entry in getInterfaceName.
        mAssemblerBase.addClassHeaderForFUAReusable(aCode);
    }

    /**
     * Emits cleanForReuse into the support section. It casts the context to PublicAPI for tools,
     * keeps the raw context as pega, and empties mRules. A reused instance therefore starts from
     * an empty list before getRules adds entries again.
     */
    private void addCleanForReuseMethod()
    {
        // Generate the cleanForReuse method in the support, clearing the collected rules
        focusOnSupport();
        addCode("\n/**\n * This is the cleanForReuse from the RuleCollectionAssembler\n */");
        addCode("\npublic void cleanForReuse(PegaAPI aContext) {\n");
        addCode("\ttools = (PublicAPI)aContext;\n");
        addCode("\tpega = aContext;\n");
        addCode("\tmRules.clear();\n");
        addCode("}\n");
        restoreFocus();
    }

}
