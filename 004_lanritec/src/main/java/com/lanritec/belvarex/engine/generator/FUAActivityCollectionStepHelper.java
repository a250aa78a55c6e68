package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Helper for collection step method generation during FUA.
 */

public class FUAActivityCollectionStepHelper
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
  public static final String VERSION = 
    ModuleVersion.register("$Id: FUAActivityCollectionStepHelper.java,v 1.2 2006/10/24 13:56:11 jdoe Exp $");

  /**
   * Generate code to execute a collection step.
   */
  public static void appendCollectionStep(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler theFUA = aContext.mFUA;

    // Get the attributes of this Collection step

    ClipboardPage mStepDef = aContext.mCurrentStepContext.mStepDefinition;
    String mStepPPageClass = aContext.mCurrentStepContext.mStepPageClass;
    String mPPageClass = aContext.mPrimaryPageClass;

    String stepName = aContext.mCurrentStepContext.mStepMethodName;
    // The first seven characters are dropped as the method keyword, so the method name is assumed
    // to be at least seven characters long; a shorter name throws StringIndexOutOfBoundsException.
    stepName = stepName.substring(7).trim();  // strip off the leading method keyword

    // Get the Rule-Declare-Collection instance.
    final String collectionName = stepName;
    // Resolving the collection here only checks that it exists and supplies its parameter
    // definitions; the generated code still resolves the rule again at run time by class and
    // purpose.
    ClipboardPage targetCollection = checkCollectionInstance(mStepPPageClass, mPPageClass, collectionName,mStepDef.getProperty("pyStepsActivityName"), theFUA);

    // Get the step page.

    theFUA.addCode("if (myStepPage == null) {\n");
    // The step page lookup is emitted inside the null check, so the generated code resolves it
    // only when no step page is already set.
    ActivityUtilityMethods.generateStepPageReference(aContext, "myStepPage", false);
    theFUA.addCode("}\n");

    theFUA.addCode("// Calling Collection : ").append(stepName).append("\n");

    theFUA.addCode("String collectionClass = null;\n");

    // Use the class of the step page, falling back to the primary page class
    theFUA.addCode("if (myStepPage != null) {\n");
    theFUA.addCode("collectionClass = myStepPage.getClassName();\n");
    theFUA.addCode("}\n");
    theFUA.addCode("if ((collectionClass == null) || (collectionClass.length() == 0)) { \n");
    // The primary page class is fixed at assembly time, while the step page class is read at run
    // time; an empty class name on the step page also falls back.
    theFUA.addCode("collectionClass = ").append(StringUtils.quote(mPPageClass)).append(";\n").append("}\n");

    // Determine if we are passing the current parameter page, or if we must build a new one
    ClipboardProperty passCurrentParamPage = mStepDef.getIfPresent(".pyPassCurrentParameterPage");
    // A missing or false pyPassCurrentParameterPage property both lead to building a new parameter
    // page.
    if (passCurrentParamPage != null && passCurrentParamPage.toBoolean()) {
      // We are passing the current parameter page, so no new one is built
      theFUA.addCode("ParameterPage newParamsPage = null;\n");
    } else {
      // We are building a new parameter page
      ActivityUtilityMethods.processScalarParameters(targetCollection, true,
        theFUA.addCode(""),
        aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsCallParams"),
        ActivityAssembler.createForEachParamsMap(aContext),
        theFUA);
    }

    // Call the collection rule, using applyCollection().
    theFUA.addCode(
      "HashStringMap params = new HashStringMap();\n"+
      "params.putString(\"pxObjClass\", \"Rule-Declare-Collection\");\n"+
      "params.putString(\"pyClassName\", collectionClass);\n"+
      "params.putString(\"pyPurpose\", \"").append(collectionName).append("\");\n\n");
    // newParamsPage is declared either by the null branch above or by the parameter code emitted
    // in the else branch, so both paths must define it under that name.
    theFUA.addCode("tools.applyCollection(params, myStepPage, newParamsPage);\n");
  }

  /**
   * Check to make sure that a Rule-Declare-Collection instance exists.
   * If it does not, generate a diagnostic comment line.
   */

  private static final ClipboardPage checkCollectionInstance(String aStepPageClass, String aPrimaryPageClass, String aCollectionName,
    ClipboardProperty aCollectionRef, FirstUseAssembler aFUA)
  {

    String classToCheck = null;

    ClipboardPage activityPage = null;

    // Determine the class in which the collection is looked up

    if (aStepPageClass != null && aStepPageClass.length() > 0) {

      // A class beginning with '$' cannot be looked up at assembly time, so no check is made and
      // null is returned without a diagnostic.
      if (aStepPageClass.charAt(0) != '$') {

        // step page class is not local, test it against the step page class

        classToCheck = aStepPageClass;

      }

    } else {

      // no step page class, test it against the primary page class

      if (aPrimaryPageClass != null && aPrimaryPageClass.length() > 0 && aPrimaryPageClass.charAt(0) != '$') {

        classToCheck = aPrimaryPageClass;

      }

    }

    if (classToCheck != null) {

      StringMap params = new HashStringMap();

      try {

        params.putString("pxObjClass", "Rule-Declare-Collection");
        params.putString("pyClassName",classToCheck);
        params.putString("pyPurpose",aCollectionName);

        // The first lookup passes false and the retry below passes true; only a failure under
        // false reaches the diagnostic path.
        activityPage = aFUA.openRule(params, false);

      } catch (DatabaseException de) {

        throw new PRRuntimeException(de);

      }

      if (activityPage == null) {

        // the Rule-Declare-Collection could not be found. Create a diagnostic message

        StringBuffer errMessage = StringBufferFactory.acquire(512);

        if (aFUA.isEditing()) {

          // if editing then there may be a Rule-Declare-Collection that is not in the rule set.

          try {

            // When the second lookup finds the rule, that page is returned, but the wrong-ruleset
            // message is still recorded and emitted.
            activityPage = aFUA.openRule(params, true);

          } catch (DatabaseException de) {

            throw new PRRuntimeException(de);

          }

          if (activityPage != null) {

            errMessage.append("Validate-ReferencesWrongRuleset\t").
              append(classToCheck).append('.').append(aCollectionName).
              append("\t").
              append("(found Collection ").append(activityPage.getStringIfPresent("pyClassName")).
              append('.').append(activityPage.getStringIfPresent("pyPurpose")).
              append(" in ").append(activityPage.getStringIfPresent("pyRuleSet")).
              append(':').append(activityPage.getStringIfPresent("pyRuleSetVersion")).
              append(")");

          }

        }

        // An empty buffer means no rule was found under either lookup, so the generic not-found
        // message is used.
        if (errMessage.length() == 0) {

            errMessage.append("FUAInstance-RuleNotFound\tRule-Declare-Collection\t").
                append(classToCheck).append(".").append(aCollectionName);
        }

        // The message is copied out before the buffer goes back to the factory, because the buffer
        // must not be used after release.
        aCollectionRef.addMessage(errMessage.substring(0,errMessage.length()));

        aFUA.addCode("/* ").append(errMessage).append(" */\n");

        StringBufferFactory.release(errMessage);

      }
    }

    return activityPage;

  }

}
