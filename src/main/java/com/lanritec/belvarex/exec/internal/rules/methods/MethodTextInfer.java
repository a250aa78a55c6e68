/*
 * Generates the Java source for an activity step that runs a Rule-Parse-Infer rule over a piece of
 * text. While editing, it first validates the step's parameters. If free-text support is
 * unavailable, it stops assembly by throwing. Otherwise it emits code that evaluates the ApplyTo
 * expression to a string and stores it as "Content" on the parameter page. The emitted code then
 * builds a key map from the rule name and the step page's class, runs the rule with
 * tools.doActivity, and returns the key map to its factory.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.parsing.InferHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * <b>Rule-Parse-Infer Step Method</b>
 */
public class MethodTextInfer  implements ExecuteStepMethod {

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor";

  /* $Id: MethodTextInfer.java 0 2019-10-10 14:59:03Z - $ */
  public static final String VERSION = ModuleVersion.register("$Id: MethodTextInfer.java 0 2019-10-10 14:59:03Z - $");

  /**
   * Execute the ParseInferText method by copying the input ApplyTo property to
   * the parameter '&lt;ParamPage&gt;.Content' and executing the
   * Rule-Parse-Infer rule.
   *
   * @param aContext the context of the execution step method being executed
   */
  @Override
  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    // when editing, validate the required method parameters; stop if they are not valid
    if (aContext.mFUA.isEditing() && !ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName)) {
      return;
    }
    // This check comes after parameter validation, so an editing pass with invalid parameters
    // returns before reaching it.
    if (!InferHelper.isFreeTextAvailable())
    {
      throw new UnresolvedAssemblyError("Pega-FreeText is not available. Please ensure you are running at least Java 1.4.1");
    }
    // The Name and ApplyTo values are read from the step's named parameter page.
    ClipboardProperty propRuleParseInfer = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Name");
    ClipboardProperty propSourcePropertyName = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ApplyTo");


    // verify validity of Rule-Parse-Infer Key
    if (propRuleParseInfer == null || propRuleParseInfer.isEmpty() || !propRuleParseInfer.isScalar())
    {
      // invalid key
      propRuleParseInfer.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzRule-Parse-Infer Key Not Specified");

      // Outside editing, the bad key produces code that fails at run time, and generation ends
      // here. While editing, the message on the property is the only effect and assembly
      // continues.
      if(!aContext.mFUA.isEditing())
      {
        aContext.mFUA.addCode("/* Invalid Rule-Parse-Infer Key */\n");
        aContext.mFUA.addCode("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(");
        aContext.mFUA.addCode("\"The Rule-Parse-Infer key was not specified.\"");
        aContext.mFUA.addCode(");\n");
        return;
      }
    }

    String propRuleParseInferName = propRuleParseInfer.getStringValue();
    // Referencing rules are validated and updated only while editing and only for a non-empty rule
    // name.
    if (aContext.mFUA.isEditing() && propRuleParseInferName.length() > 0)
    {
      StringMap instancekeys = new HashStringMap();
      instancekeys.putString("pxObjClass", "Rule-Parse-Infer");
      instancekeys.putString("pyRuleName", propRuleParseInferName);
      ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, instancekeys, propRuleParseInfer, propRuleParseInfer.getStringValue());
    }

    // The ApplyTo expression is compiled with the string code generator, so getTertiary yields a
    // String-typed Java expression that the next line assigns to sSource.
    CodeGenerator cgSource = aContext.mFUA.getJavaForExpression(propSourcePropertyName.getStringValue(),
        propSourcePropertyName, (CodeGenerator)aContext.mFUA.getStringCodeGenerator(), false, true);

    aContext.mFUA.addCode("String sSource = ").append(cgSource.getTertiary()).append(";\n");
    // The rule receives its input through "Content" because this same parameter page is passed to
    // doActivity below.
    aContext.mFUA.addCode("tools.getParameterPage().putString(\"Content\", sSource);\n");

    // These imports are registered because the emitted lines use these types by their simple
    // names.
    aContext.mFUA.addImport("com.lanritec.belvarex.pub.util.StringMap");
    aContext.mFUA.addImport("com.lanritec.belvarex.pub.util.StringMapFactory");
    aContext.mFUA.addImport("com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl");

    // Create a StringMap to use as key for the Rule-Parse-Infer
    aContext.mFUA.addCode("StringMap hsmKeys = ThreadLocalStringMapFactoryImpl.getFactory().acquire();\n");

    // Name value pair to determine the rule.
    aContext.mFUA.addCode("hsmKeys.putString(\"pxObjClass\", \"Rule-Parse-Infer\");\n");
    // The class key is read from the step page at run time, so the rule is resolved against
    // whatever class that page has when the step executes.
    aContext.mFUA.addCode("hsmKeys.putString(\"pyClassName\", tools.getStepPage().getString(\"pxObjClass\"));\n");
    // The rule name is fixed at assembly time and written into the emitted source as a string
    // literal.
    aContext.mFUA.addCode("hsmKeys.putString(\"pyRuleName\", \""
        + propRuleParseInfer.getStringValue()
        + "\");\n");

    // run the Rule-Parse-Infer against the step page, then release the keys
    aContext.mFUA.addCode("tools.doActivity(hsmKeys, tools.getStepPage(), tools.getParameterPage());\n");
    // The key map was acquired from the thread-local factory a few lines earlier, so the emitted
    // code hands it back once the rule has run.
    aContext.mFUA.addCode("ThreadLocalStringMapFactoryImpl.getFactory().release(hsmKeys);\n");
  }

}
