/*
 * Builds the per-step data for an activity step from its definition page: its block and method
 * name, a numeric step type, repeat type, step page name and class, call parameters, and counts of
 * preconditions and transitions. The context's flattenNestedSteps creates one instance per step
 * and must first set mParentStep and make this step the context's current step before calling
 * initializeStepData, because both are read during it. Parents are initialized before their
 * children, so a commented-out parent marks all its descendants commented out. The
 * mMustStartNewMethod and mMustEndMethod flags set here are later adjusted by the context to group
 * consecutive steps into generated methods.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;
import java.util.List;

/**
 * Stores information about a step of the activity that is being processed.
 */
public class ActivityAssemblerStepContext 
{
  private static final String VERSION = ModuleVersion.register ( "$Id: ActivityAssemblerStepContext.java 102646 2014-08-27 09:20:22Z JohnRoe $" );

  public ClipboardPage mStepDefinition = null;
  /**
   * Taken from the context's running counter, which is incremented before each step, so numbering
   * starts at 1 and nested steps follow their parent in depth-first order.
   */
  public int mStepNum = - 1;
  public String mStepBlockName;
  public boolean mIsCommentedOut;
  public boolean mHasPrecondition;
  public boolean mHasTransition;
  public boolean mHasExceptionTransition;
  public String mExceptionTransitionLabel;
  public String mStepMethodName = null;
  public String mStepMethodNameLC = null;
  /**
   * Set to 1 for call, branch, queue and rule, 2 for java, 3 for flow-, 5 for collect and 4 for
   * anything else; commented-out steps return before it is assigned.
   */
  public int mStepType;
  public ClipboardProperty mStepPageProperty = null;
  public String mStepPageName = "";
  public String mStepPageClass = "";
  public PageDescriptor mStepPageDescriptor = null;
  public ClipboardProperty mStepNamedParmDefinition = null; 
  public ClipboardPage mStepNamedParm = null;
  public ClipboardProperty mStepRepeatingParm;
  public ClipboardPage mRepeatDefinition;
  public String mRepeatTypeName;
    
  public int mNumPreconditions;
  public boolean mPreconditionMaySkip;
  public ClipboardProperty mPreconditionDefinition;

  public int mNumTransitions;
  public boolean mTransitionMaySkip;
  public ClipboardProperty mTransitionDefinition;

  /**
   * A step that starts a method also ends one, so it never shares a method with the next step; the
   * context also sets mMustEndMethod on the previous active step when this one starts a method.
   */
  public boolean mMustStartNewMethod;
  public boolean mMustEndMethod;

  // Nested step information; the steps are kept flattened with a reference to the parent step.
  protected boolean mHasNestedSteps;
  protected List<ActivityAssemblerStepContext> mNestedChildren;
  protected boolean mHasParentStep;
  protected String mStepName;
  /**
   * Must be assigned before initializeStepData, since mHasParentStep and the commented-out cascade
   * are derived from it there.
   */
  protected ActivityAssemblerStepContext mParentStep;
  
  protected boolean mIsStepPageDefGenerated;
  
  protected boolean mIsResponseAction; // is step "Embed-Collection-Step-Response"
  public boolean mHasResponeActionConfigured; // has a Response configured in it

  public void initializeStepData(ActivityAssemblerContext aContext, ClipboardPage aDefinition, int aStepNum)
  {
    mStepDefinition = aDefinition;
    mStepNum = aStepNum;

    // step blocks
    mStepBlockName = mStepDefinition.getString("pyStepsBlockName").trim();

    // Cleared first so that the early returns for commented-out steps leave every derived flag
    // false.
    mHasPrecondition = false;
    mHasTransition = false;
    mHasExceptionTransition=false;
    mMustStartNewMethod=false;
    mMustEndMethod=false;
    mNumPreconditions = 0;
    mNumTransitions = 0;

    mHasNestedSteps = mStepDefinition.getIfPresent("pySteps") != null;
    mHasParentStep = mParentStep != null;

    mIsCommentedOut = mStepBlockName.startsWith ( "//" );
    
    // step method
    mStepMethodName = mStepDefinition.getString("pyStepsActivityName").trim();
    // A blank method name becomes "Java" when the step has children and "Empty" otherwise, so the
    // type test below always has a name to match.
    if ("".equals(mStepMethodName)){
      if (mHasNestedSteps){
        mStepMethodName = "Java"; // since we don't know what the child is going to be just assume a Java.
      } else {
        mStepMethodName = "Empty";
      }
    }

    mStepMethodNameLC = StringUtils.toLowerCase(null,mStepMethodName);

    // step type
    if (mIsCommentedOut) {
      // Commented-out steps skip all remaining setup, leaving the page name, class, parameters and
      // repeat type at their defaults.
      return;
    }
    else if (mHasParentStep && mParentStep.mIsCommentedOut) {
      // Child of a parent that is commented out is commented out too
      mIsCommentedOut = true;
      // This relies on the parent having been initialized first, so the flag cascades down nested
      // levels of any depth.
      return;
    }
    else if (mStepMethodNameLC.startsWith("call ") ||
         mStepMethodNameLC.startsWith("branch ") ||
         mStepMethodNameLC.startsWith("queue ") ||
         mStepMethodNameLC.startsWith("rule ")) {
      // Matching uses the lowercased name, so "Call MyActivity" becomes "call myactivity" and is
      // type 1; the trailing space means a name that is exactly "call" falls through to type 4.
      mStepType = 1; // call
    }
    else if (mStepMethodNameLC.equals("java")) {
      mStepType = 2; // java
    }
    else if (mStepMethodNameLC.startsWith("flow-")) {
      mStepType = 3; // flow
    }
    else if (mStepMethodNameLC.startsWith("collect ") ) {
      mStepType = 5; // collect
    }
    else {
      mStepType = 4; // other methods
    }

    // repeat-do, repeat-while, etc.
    ClipboardPage aRepeatDefinition = mStepDefinition.getPage("pyStepsRepeatDef");
    mRepeatDefinition = aRepeatDefinition;
    String repeatType = aRepeatDefinition.getString("pyStepsRepeatDefHasRepeat").trim();
    // A blank repeat type is stored as null, which later tells the method-start rules that the
    // step does not repeat.
    mRepeatTypeName = (repeatType.length() > 0) ? (StringUtils.toLowerCase(null, repeatType).intern()) : null;

    // save step page name and class
    // mStepPage* is the name/class for this step.
    mStepPageProperty = mStepDefinition.getProperty("pyStepsObjectName");
    mStepPageName = mStepPageProperty.getStringValue();
    
    if (mHasParentStep){
      mIsResponseAction = "Embed-Collection-Step-Response".equals ( mStepDefinition.getString ( "pxObjClass" ) );
      if (mIsResponseAction){
        mParentStep.mHasResponeActionConfigured = true;
      }
    }

    mStepPageClass = "";
    // The context has set its current step to this same step, so the property passed here is this
    // step's own pyStepsObjectName.
    mStepPageDescriptor = ActivityAssembler.guessPageClass(aContext, mStepPageName,
                                                           aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsObjectName") );
    mStepPageClass = mStepPageDescriptor.getClassName();

    // get the repeating and named parmeters
    mStepNamedParmDefinition = mStepDefinition.getProperty("pyStepsCallParams");
    mStepNamedParm = mStepNamedParmDefinition.getPageValue();
    mStepRepeatingParm = mStepDefinition.getProperty("pyParamArray");
     
    // save if preconditions and transitions exist
    mHasPrecondition = StringUtils.interpretBoolean(mStepDefinition.getString("pyStepsPreCondition"));
    mHasTransition = StringUtils.interpretBoolean(mStepDefinition.getString("pyStepsTransition"));
    mExceptionTransitionLabel = mStepDefinition.getString("pyOnException").trim();
    // An exception transition counts only when transitions are enabled and an exception label is
    // present.
    mHasExceptionTransition = mHasTransition && (mExceptionTransitionLabel.length() > 0);

    // pre conditions -- initialization... 
    mPreconditionDefinition = mStepDefinition.getProperty("pyStepsPreCondParams");
    mNumPreconditions = 0;
    mPreconditionMaySkip = false;
    {
      // find the position of the first non-blank precondition with a "5" action
      ClipboardPage precondParamDefinition;
      String preConditionWhenName;
      // Holds the 1-based position, among non-blank conditions only, of the first one whose true
      // or false action is "5", or -1 if there is none.
      int firstSkipPrecondWhen = -1;
      Iterator itr = mPreconditionDefinition.iterator();
      while (itr.hasNext()) {
        precondParamDefinition = ((ClipboardProperty) itr.next()).getPageValue();
        preConditionWhenName = precondParamDefinition.getString("pyStepsPreCondParamsWhen").trim();
        // Blank conditions are not counted
        if (preConditionWhenName.length() > 0) {
          mNumPreconditions++;
          String whenTrue = precondParamDefinition.getString("pyStepsPreCondParamsWhenTrue").trim();
          String whenFalse = precondParamDefinition.getString("pyStepsPreCondParamsWhenFalse").trim();
          if (whenTrue.equals("5") || whenFalse.equals("5")) {
            firstSkipPrecondWhen = (firstSkipPrecondWhen < 0) ? mNumPreconditions : firstSkipPrecondWhen;
          }
        }
      }

      // A precondition flag with no non-blank conditions is turned off, so an enabled but empty
      // precondition list does not force a new method.
      if (mNumPreconditions == 0) {
        mHasPrecondition = false; 
      }
      else if (firstSkipPrecondWhen > 0 && firstSkipPrecondWhen < mNumPreconditions) {
        // Set only when the "5" condition is not the last counted one: with 3 conditions, a "5" at
        // position 2 gives 2 < 3 and sets it, while one only at position 3 does not.
        mPreconditionMaySkip = true;
      }
    }
        
    // transitions -- initialization...
    mTransitionDefinition = mStepDefinition.getProperty("pyStepsTransParams");
        
    mNumTransitions = 0;
    mTransitionMaySkip = false;
    {
      // find the position of the first non-blank transition with a "5" action
      ClipboardPage transParamDefinition;
      String transWhenName;
      int firstSkipTranWhen = -1;
      Iterator itr = mTransitionDefinition.iterator();
      while (itr.hasNext()) {
        transParamDefinition = ((ClipboardProperty) itr.next()).getPageValue();
        transWhenName = transParamDefinition.getString("pyStepsTransParamsWhen").trim();
        if (transWhenName.length() > 0) {
          mNumTransitions++;
          String whenTrue = transParamDefinition.getString("pyStepsTransParamsWhenTrue").trim();
          String whenFalse = transParamDefinition.getString("pyStepsTransParamsWhenFalse").trim();
          if (whenTrue.equals("5") || whenFalse.equals("5")) {
            firstSkipTranWhen = (firstSkipTranWhen < 0) ? mNumTransitions : firstSkipTranWhen;
          }
        }
      }
      // Unlike preconditions, the transition flag survives an empty list when an exception
      // transition exists, since that still needs handling.
      if ((mNumTransitions == 0) && (! mHasExceptionTransition)) {
        mHasTransition = false;
      }
      else if (firstSkipTranWhen > 0 && firstSkipTranWhen < mNumTransitions) {
        mTransitionMaySkip = true;
      }
    }
    
    if ( mIsCommentedOut ) {
      mMustStartNewMethod = false;
    } else if (mStepBlockName.length() > 0) {
      // Checked in order, a block name, the call, java, flow or collect types, conditions, repeats
      // or nested steps each force a new method; only a plain type 4 step with none of these can
      // share a method with its neighbours.
      mMustStartNewMethod = true;
    } else if (mStepType == 2) {
      mMustStartNewMethod = true;
    } else if (mStepType == 1) {
      mMustStartNewMethod = true;
    } else if (mStepType == 3) {
      mMustStartNewMethod = true;
    } else if (mStepType == 5) {
      mMustStartNewMethod = true;
    } 
    // steps with preconditions or transitions get their own method
    else if (mHasPrecondition || mHasTransition) {
      mMustStartNewMethod = true;
    }
    else if (mRepeatTypeName != null) {
      mMustStartNewMethod = true;
    }
    else if (mHasNestedSteps) {
      mMustStartNewMethod = true;
    }
    
    if (mMustStartNewMethod) {
      mMustEndMethod = true;
         }
    
    }

    public String getStepPageClassForValidation(){
      // Page classes beginning with "$" are reported as "@baseclass" for validation; all others
      // are returned unchanged.
      if (mStepPageClass.startsWith("$")){
        return "@baseclass";
      }
      return mStepPageClass;
    }

}
