package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ActivityStepPreTranGen
{

  private static final String VERSION = ModuleVersion.register("$Id: ActivityStepPreTranGen.java 84564 2014-03-20 07:40:27Z jdeveloper $");
  private static final LogHelper oLog = new LogHelper (ActivityStepPreTranGen.class);

  // Property names ...
  private static final String[] gPreconditionFields = {
    "pyStepsPreCondParamsWhen",       // 0
    "pyStepsPreCondParamsWhenTrue",   // 1
    "pyStepsPreCondParamsWhenTruePrms",   // 2
    "pyStepsPreCondParamsWhenFalse",  // 3
    "pyStepsPreCondParamsWhenFalsePrms" // 4
  };

  private static final String[] gTransitionFields = {
    "pyStepsTransParamsWhen",       // 0
    "pyStepsTransParamsWhenTrue",   // 1
    "pyStepsTransParamsWhenTruePrms",   // 2
    "pyStepsTransParamsWhenFalse",  // 3
    "pyStepsTransParamsWhenFalsePrms" // 4
  };

  // Action code constants ...
  private static final String sActionBranch = "1";
  private static final String sActionContinueWhens = "2";
  private static final String sActionSkipStep = "3";
  private static final String sActionExitIteration = "4";
  private static final String sActionSkipWhens = "5";
  private static final String sActionExitActivity = "6";

  /**
   * Convenience class ...
   * Used to simplify logic when processing a set of conditions ...
   */
  static class ActivityWhenGenerationState
  {
    /**
     * Reset to true before each condition; any branch that falls through (continue, skip, unknown
     * action) clears it.
     */
    boolean mAllConditionsReturn = true; // set for particular branches for conditions
    int mCurConditionNum = 0; // iteration count, for processing conditions as a group
    final int mNumConditions;
    final boolean mMaySkip;
    /**
     * Stays -1 when no condition skips, which the step-page check in generateConditions relies on.
     */
    int mFirstSkip = -1;

    public ActivityWhenGenerationState (boolean aMaySkip, int aNumConditions)
    {
      mNumConditions = aNumConditions;
      mMaySkip = aMaySkip;
    }

    boolean checkSkipWhenProcessing ()
    {
      if (mMaySkip)
      {
        // The first condition that asks to skip the remaining conditions is remembered; later skip
        // requests leave mFirstSkip unchanged.
        mFirstSkip = mFirstSkip < 0 ? mCurConditionNum : mFirstSkip;
        // A skip flag is only worth emitting when conditions follow this one; for the last
        // condition nothing remains to skip.
        if (mCurConditionNum < mNumConditions) return true;
      }
      return false;
    }
  }

  /**
   * Common routine to generate the conditions of the current step, either preconditions or transitions ...
   * @return true if the generated code for the processed conditions always returns
   */
  public static boolean generateConditions (
          ActivityAssemblerContext aContext,
          boolean aIsPrecondition)
  {

    Assembler theFUA = aContext.mFUA;
    ActivityAssemblerStepContext stepCtx = aContext.mCurrentStepContext;

    // Check that transition/precondition logic is enabled for this step ...

    boolean isEnabled = aIsPrecondition
            ? (stepCtx.mHasPrecondition && stepCtx.mNumPreconditions > 0)
            : (stepCtx.mHasTransition && stepCtx.mNumTransitions > 0);
    if (!isEnabled) return false;

    // Get step references for generated code...

    List lStepLabels = new ArrayList();
    Set stepLabels = new HashSet();
    for (int i = 0; i < aContext.mNumSteps; i++)
    {
      lStepLabels.add(aContext.mAllStepContext[i].mStepBlockName);
      // Only the current step and later steps with a non-empty label go into the set, so the set
      // lists forward targets while the list keeps every label in execution order.
      if (i >= stepCtx.mStepNum &&
          aContext.mAllStepContext[i].mStepBlockName.length() > 0)
      {
        stepLabels.add(aContext.mAllStepContext[i].mStepBlockName);
      }
    }

    // Some things that are common to preconditions and transition logic ...

    final String[] fieldNames = aIsPrecondition
            ? ActivityStepPreTranGen.gPreconditionFields
            : gTransitionFields;
    ClipboardProperty conditionList = aIsPrecondition
            ? stepCtx.mPreconditionDefinition
            : stepCtx.mTransitionDefinition;
    final int numConditions = aIsPrecondition
            ? stepCtx.mNumPreconditions
            : stepCtx.mNumTransitions;
    final boolean maySkip = aIsPrecondition
            ? stepCtx.mPreconditionMaySkip
            : stepCtx.mTransitionMaySkip;
    final String nameCond = aIsPrecondition
            ? "Preconditions"
            : "Transitions";
    final String stackVar = aIsPrecondition
            ? "pz_preStackFrame" : "pz_tranStackFrame";

    ActivityWhenGenerationState state =
            new ActivityWhenGenerationState (maySkip, numConditions);

    int firstStepPageRef = -1;

    // Initialize the conditional expression generator ...

    WhenConditionalGenerator whenGenerator =
            new WhenConditionalGenerator (
                    aContext.mPrimaryPageClass,
                    aContext.mFUA.getPrimaryDescriptor(),
                    stepCtx.mStepPageClass,
                    stepCtx.mStepPageDescriptor,
                    theFUA,
                    stackVar,
                    nameCond,
                    "pz_CheckMessage"
                    );
    whenGenerator.beginGeneration();

    // Declared only when skipping is possible; the if (doWhenProcessing) guards emitted below
    // depend on this variable existing.
    if (maySkip) theFUA.addCode("boolean doWhenProcessing = true;\n");


    // Iterate thru conditions in order ...


    for (final Iterator conditionPageList = conditionList.iterator (); conditionPageList.hasNext ();)
    {
      final ClipboardPage thisCondPage =
              ((ClipboardProperty) conditionPageList.next ()).getPageValue ();

      // Generate the code for this condition

      final ClipboardProperty whenCondRef = thisCondPage.getProperty(fieldNames[0]);
      String whenName = whenCondRef.getStringValue().trim();
      // Blank when names are passed over without counting, so condition numbers count only real
      // conditions.
      if (whenName.length() <= 0) continue;

      state.mCurConditionNum++;
      state.mAllConditionsReturn = true;

      // The first condition always runs; only the second and later ones are wrapped so an earlier
      // "skip whens" can suppress them.
      if (maySkip && state.mCurConditionNum > 1)
      {
        theFUA.addCode("if (doWhenProcessing) {\n");
      }


      // Generate the conditional code. The callback generator provides
      // the logic to generate the code within the "then" or "else" branch
      // of the conditional. The state is kept in a local object so the
      // callback can update the values we care about here ...

      boolean referencesStepPage = whenGenerator.generateWhen(
              whenName,
              whenCondRef,
              new WhenConditionalGenerator.WhenBranchGenerator ()
              {
                public void generateBranch (String aWhenVaraibleName)
                {

                  // Generate the post-conditional code ...

                  String whenTrue = thisCondPage.getString (
                          fieldNames[1]) /* accessor for 'true' condition */
                          .trim ();
                  ClipboardProperty whenTruePrmProp = thisCondPage.getProperty (
                          fieldNames[2]); // accessor for 'true' condition param
                  String whenTruePrm = whenTruePrmProp.getStringValue ().trim ();
                  String whenFalse = thisCondPage.getString (
                          fieldNames[3])
                          .trim ();
                  ClipboardProperty whenFalsePrmProp = thisCondPage.getProperty (
                          fieldNames[4]); // accessor for 'false' condition param
                  String whenFalsePrm = whenFalsePrmProp.getStringValue ().trim ();


                  // Start by generating both 'true' and 'false' bodies ...

                  StringBuilder bufTrue = StringBuilderFactory.acquire(2048);
                  StringBuilder bufFalse = StringBuilderFactory.acquire(2048);
                  // Both branches are built into separate buffers first so that an empty branch
                  // can be left out of the emitted if/else.
                  generateWhenBranch(
                          aContext,
                          aIsPrecondition,
                          theFUA,
                          stepCtx, //aStepCtx
                          lStepLabels,
                          stepLabels,
                          state,
                          bufTrue,
                          whenTrue,
                          whenTruePrmProp,
                          whenTruePrm
                          );
                  generateWhenBranch(
                          aContext,
                          aIsPrecondition,
                          theFUA,
                          stepCtx, //aStepCtx
                          lStepLabels,
                          stepLabels,
                          state,
                          bufFalse,
                          whenFalse,
                          whenFalsePrmProp,
                          whenFalsePrm
                          );


                  // Now write all of this out ...

                  String strTrue = StringBuilderFactory.exchangeForString(bufTrue);
                  String strFalse = StringBuilderFactory.exchangeForString(bufFalse);

                  // With both branches empty the when is still evaluated for its side effects, but
                  // no branch code is emitted.
                  if (strTrue.length() == 0 && strFalse.length() == 0)
                  {
                    theFUA
                            .addCode("// preceding conditional evaluated for side-effects only\n")
                            .append("// specified \"when true\" and \"when false\" options have no effect on flow of control\n");
                  } else if (strTrue.length() == 0)
                  {
                    theFUA
                            .addCode("if (!").append(aWhenVaraibleName).append(")")
                            .append(" {\n").append(strFalse)
                            .append("}\n");
                  } else if (strFalse.length() == 0)
                  {
                    theFUA
                            .addCode("if (").append(aWhenVaraibleName).append(")")
                            .append(" {\n").append(strTrue)
                            .append("}\n");
                  } else
                  {
                    theFUA
                            .addCode("if (").append(aWhenVaraibleName).append(")")
                            .append(" {\n").append(strTrue)
                            .append("} else {\n").append(strFalse)
                            .append("}\n");
                  }


                }
              } // END OF BRANCH GENERATOR CLASS
      ); // end of when generation

      if (referencesStepPage)
      {
        // Records the number of the first condition that touches the step page, for the check
        // after the loop.
        if (firstStepPageRef < 0) firstStepPageRef = state.mCurConditionNum;
      }

      // Closes the guard opened above; the two conditions must stay identical or the generated
      // braces will not balance.
      if (maySkip && state.mCurConditionNum > 1)
      {
        theFUA.addCode("}\n");
      }

      // At least one branch falls through, so later conditions can still be reached.
      if (!state.mAllConditionsReturn) continue; // for loop

      // Both branches return, so any later condition is unreachable unless an earlier "skip whens"
      // may have run; without skipping, generation stops here.
      if (!maySkip) break; // for loop

      // Cleared so that, when the loop runs out, the result claims "always returns" only if the
      // last condition was the one that did.
      state.mAllConditionsReturn = false;

    } // end of for loop

    whenGenerator.endGeneration();


    // Does step page checked semantics break on this step?
    // If a precondition referenced the step page only after the point
    // where the remaining conditions may be skipped, the step page
    // can no longer be assumed to be checked.

    if (aIsPrecondition &&
            state.mFirstSkip >= 0 &&
            firstStepPageRef > state.mFirstSkip)
    {
      theFUA.setMyStepPageChecked(false);
    }

    // The caller gets true only when the last processed condition returns on both branches.
    return state.mAllConditionsReturn;

  }  // end of generateConditions

  /**
   * Breaking out code to handle exit activity.
   */
  static final void handleExitActivity(
          StringBuilder aBuf,
          boolean aIsPrecondition,
          ClipboardProperty aStatusProperty,
          String aActivityName
          )
  {

    aBuf.append ("// Skip remaining steps in this activity\n");
    // "***" is the value this code uses as nextBlock to skip the remaining steps.
    aBuf.append ("nextBlock = \"***\";\n");
    String namePreTran = " - Transition";
    if (aIsPrecondition) {
      namePreTran = " - Precondition";
      aBuf.append("pega.activityStepSkipped(\"Exit Activity\");\n");
    }
    try
    {
      int code;
      code = FUAUtil.parseInt (
              aStatusProperty.getStringValue ().trim ());
      String theStatus;
      // Sign of the status picks severity: 0 good, positive fail, negative warn.
      if (code == 0) theStatus = "ProcessingStatus.SEVERITY_GOOD";
      else if (code > 0) theStatus = "ProcessingStatus.SEVERITY_FAIL";
      else theStatus = "ProcessingStatus.SEVERITY_WARN";

      aBuf.append("tools.getStepStatus().set(").append(theStatus).append(", \"").append(aActivityName).append(namePreTran).append("\", ");
      aBuf.append("null);\n");

      aBuf.append ("pz_CheckMessage = false;\n");
      aBuf.append ("return false;\n");
    } catch (NumberFormatException ex)
    {
      // A non-numeric status does not stop generation; the message is attached to the property and
      // the generated code throws when it runs.
      aStatusProperty.addMessage ("Generator-BadActivityExitStatusParam");
      aBuf.append (
              "throw new com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError(\"Bad value \\\"");
      aBuf.append (
              StringUtils.escapeIntoJavaString (
              aStatusProperty.getStringValue ().trim ()));
      aBuf.append ("\\\" specified for exit status parameter\");");
    }

  }

  /**
   * Breaking out the code that appends to the buffer for a particular branch.
   *
   * If there is a transition parameter, it will be validated individually.
   *
   * @param aContext current activity assembler context
   * @param aFUA current FUA for aContext
   * @param aStepContext current step context state
   * @param aStepLabelsList step labels in execution (sequential) order
   * @param aStepLabelsSet step labels excluding current step and any step earlier
   *   in execution sequence
   * @param aState conditional processing state variables
   * @param aBuffer output text buffer
   * @param aWhenAction one of the sActionXxx action codes
   * @param aWhenParameterPropRef property with parameter, if any
   * @param aWhenParameter parameter value
   */
  static void generateWhenBranch(ActivityAssemblerContext aContext,
          boolean aIsPrecondition,
          Assembler aFUA,
          ActivityAssemblerStepContext aStepContext,
          List aStepLabelsList,
          Set aStepLabelsSet,
          ActivityWhenGenerationState aState,
          StringBuilder aBuffer,
          String aWhenAction,
          ClipboardProperty aWhenParameterPropRef,
          String aWhenParameter)
  {

    if (aWhenAction.equals(sActionBranch))
    {
      // Validate the target step label ...

      FUAActivityHelper.validateStepTransitionLabel(
              aContext,
              aFUA,
              aStepContext,
              aStepLabelsList,
              aStepLabelsSet,
              aWhenParameterPropRef,
              aWhenParameter);

      // Register forward traceability ...

      aContext.addStepLabelReference (aWhenParameterPropRef);

      // Generate the branch ...

      aBuffer.append ("// branch to block ").append(aWhenParameter).append("\n")
              .append ("nextBlock = ").append(StringUtils.quote(aWhenParameter))
              .append(";\n");
      // Only preconditions record a skipped step; a transition runs after the step, so the step
      // was not skipped.
      if (aIsPrecondition) aBuffer.append("pega.activityStepSkipped(\"Jump To Step\");\n");
      aBuffer.append ("return false;\n");

    } else if (aWhenAction.equals(sActionContinueWhens))
    {

      // Continue emits no code, so this branch falls through to later conditions.
      aState.mAllConditionsReturn = false;

    } else if (aWhenAction.equals(sActionSkipStep))
    {

      aBuffer.append ("// skip step / stop remaining iterations\n");
      if (aIsPrecondition) aBuffer.append("pega.activityStepSkipped(\"Skip Step / exit remaining iterations\");\n");
      aBuffer.append ("return false;\n");

    } else if (aWhenAction.equals(sActionExitIteration))
    {
      aBuffer.append("// skip / exit this iteration\n");
      aBuffer.append("pega.activityStepSkipped(\"Exit Iteration\");\n");
      aBuffer.append("statusReturnedFromNestedLoop=\"EXIT_ITER\";\n");
      // Unlike the other exits, this returns true, with the EXIT_ITER marker set for the enclosing
      // loop.
      aBuffer.append("return true;\n");
    } else if (aWhenAction.equals(sActionSkipWhens))
    {

      aState.mAllConditionsReturn = false;
      if (aState.checkSkipWhenProcessing())
      {
        // The flag is emitted only when more conditions follow; either way this branch falls
        // through.
        aBuffer.append("doWhenProcessing = false;\n");
      }

    } else if (aWhenAction.equals(sActionExitActivity))
      {
      handleExitActivity (
              aBuffer,
              aIsPrecondition,
              aWhenParameterPropRef,
              aContext.mActivityName);
    } else
    {
      // An unknown or empty action code emits nothing and counts as falling through.
      aState.mAllConditionsReturn = false;
    }

  }

}
