/*
 * Holds the per-step state used while assembling an activity. initialzeStepData reads one step
 * definition page and derives from it the step type, the repeat type, the step page and its class,
 * the parameters, the precondition and transition counts and skip flags, and whether the step
 * starts and ends a method. Callers then read these public fields directly. For a commented-out
 * step the method returns early, so the fields set after that point keep their earlier values.
 * getStepPageClassForValidation reports the page class, with "$"-prefixed classes mapped to
 * "@baseclass".
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

class ActivityAssemblerStepContext {

	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

	public static final String VERSION = ModuleVersion
			.register("$Id: ActivityAssemblerStepContext.java,v 1.15 2007/05/03 15:55:03 jdoe Exp $");

	/**
	 * The step page last passed to initialzeStepData; it stays null until that method runs.
	 */
	public ClipboardPage mStepDefinition = null;

	/**
	 * Stays -1 until initialzeStepData stores the step number.
	 */
	public int mStepNum = -1;

	public String mStepBlockName;

	public boolean mIsCommentedOut;

	public boolean mHasPrecondition;

	public boolean mHasTransition;

	public boolean mHasExceptionTransition;

	public String mExceptionTransitionLabel;

	public String mStepMethodName = null;

	public String mStepMethodNameLC = null;

	/**
	 * Codes set by initialzeStepData: 1 for call, branch or rule; 2 for java; 3 for flow-; 5 for
	 * collect; 4 for anything else, including a blank name.
	 */
	public int mStepType;

	public ClipboardProperty mStepPageProperty = null;

	public String mStepPageName = "";

	public String mStepPageClass = "";

	public ClipboardProperty mStepNamedParmDefinition = null;

	public ClipboardPage mStepNamedParm = null;

	public ClipboardProperty mStepRepeatingParm;

	public ClipboardPage mRepeatDefinition;

	/**
	 * Lower-cased and interned, so it can be compared by reference with interned literals; it is
	 * null when the repeat field is blank.
	 */
	public String mRepeatTypeName;

	public int mNumPreconditions;

	/**
	 * True only when a skip entry sits before the last counted precondition, so later
	 * preconditions may never be evaluated.
	 */
	public boolean mPreconditionMaySkip;

	public ClipboardProperty mPreconditionDefinition;

	public int mNumTransitions;

	public boolean mTransitionMaySkip;

	public ClipboardProperty mTransitionDefinition;

	public boolean mMustStartNewMethod;

	public boolean mMustEndMethod;

	public void initialzeStepData(ActivityAssemblerContext aContext,
			ClipboardPage aDefinition, int aStepNum) {
		this.mStepDefinition = aDefinition;
		this.mStepNum = aStepNum;
		// Get step block name.
		this.mStepBlockName = this.mStepDefinition.getString(
				"pyStepsBlockName").trim();
		// A block name beginning with "//" marks the whole step as commented out.
		this.mIsCommentedOut = this.mStepBlockName.startsWith("//");
		this.mHasPrecondition = false;
		this.mHasTransition = false;
		this.mHasExceptionTransition = false;
		this.mMustStartNewMethod = false;
		this.mMustEndMethod = false;
		this.mNumPreconditions = 0;
		this.mNumTransitions = 0;
		// Get step method name and classify type of step.
		this.mStepMethodName = this.mStepDefinition.getString(
				"pyStepsActivityName").trim();
		// A blank method name becomes "Empty", which matches no prefix below and so is classified
		// as type 4.
		if ("".equals(this.mStepMethodName)) {
			this.mStepMethodName = "Empty";
		}
		this.mStepMethodNameLC = StringUtils.toLowerCase(null,
				this.mStepMethodName);
		// A commented-out step needs no type, page, parameter, precondition or transition data.
		// Those fields are left untouched, and mMustStartNewMethod and mMustEndMethod stay false
		// from the resets above.
		if (this.mIsCommentedOut) {
			return;
		}
		// Each prefix includes its trailing space, so "callx" falls through to type 4, while
		// "java" must match the whole name.
		if (this.mStepMethodNameLC.startsWith("call ")
				|| this.mStepMethodNameLC.startsWith("branch ")
				|| this.mStepMethodNameLC.startsWith("rule ")) {
			this.mStepType = 1;
		} else if (this.mStepMethodNameLC.equals("java")) {
			this.mStepType = 2;
		} else if (this.mStepMethodNameLC.startsWith("flow-")) {
			this.mStepType = 3;
		} else if (this.mStepMethodNameLC.startsWith("collect ")) {
			this.mStepType = 5;
		} else { // primitive or empty
			this.mStepType = 4;
		}
		// Get the type of repeat specification if any.
		this.mRepeatDefinition = this.mStepDefinition.getPage("pyStepsRepeatDef");
		String repeatType = this.mRepeatDefinition.getString(
				"pyStepsRepeatDefHasRepeat").trim();
		if (repeatType.length() > 0) {
			this.mRepeatTypeName = StringUtils.toLowerCase(null, repeatType).intern();
		} else {
			this.mRepeatTypeName = null;
		}
		// Identify the step page and its class
		this.mStepPageProperty = this.mStepDefinition
				.getProperty("pyStepsObjectName");
		this.mStepPageName = this.mStepPageProperty.getStringValue();
		this.mStepPageClass = "";
		this.mStepPageClass = ActivityAssembler.guessPageClass(aContext,
				this.mStepPageName);
		// Get step parameters.
		this.mStepNamedParmDefinition = this.mStepDefinition
				.getProperty("pyStepsCallParams");
		this.mStepNamedParm = this.mStepNamedParmDefinition.getPageValue();
		this.mStepRepeatingParm = this.mStepDefinition
				.getProperty("pyParamArray");

		// Get precondition definitions.
		this.mHasPrecondition = StringUtils.interpretBoolean(this.mStepDefinition
				.getString("pyStepsPreCondition"));
		// Get transition definitions.
		this.mHasTransition = StringUtils.interpretBoolean(this.mStepDefinition
				.getString("pyStepsTransition"));
		this.mExceptionTransitionLabel = this.mStepDefinition.getString(
				"pyOnException").trim();
		// An exception label counts only when the transition flag is also set. With the flag off,
		// a non-empty pyOnException is ignored.
		this.mHasExceptionTransition = this.mHasTransition
				&& (this.mExceptionTransitionLabel.length() > 0);

		// Find the precondition definition in the step and determine if step
		// may be skipped.
		this.mPreconditionDefinition = this.mStepDefinition
				.getProperty("pyStepsPreCondParams");
		this.mNumPreconditions = 0;
		this.mPreconditionMaySkip = false;
		{
			Iterator itr = this.mPreconditionDefinition.iterator();
			int firstSkip = -1;
			while (itr.hasNext()) {
				ClipboardProperty whenProp = (ClipboardProperty) itr.next();
				ClipboardPage whenPage = whenProp.getPageValue();
				String whenName = whenPage.getString("pyStepsPreCondParamsWhen")
						.trim();
				// Entries with a blank when name are neither counted nor checked for skips.
				if (whenName.length() > 0) {
					this.mNumPreconditions++;
					String whenTrue = whenPage.getString(
							"pyStepsPreCondParamsWhenTrue").trim();
					String whenFalse = whenPage.getString(
							"pyStepsPreCondParamsWhenFalse").trim();
					// An entry whose true or false action is "5" is treated as the skip-step entry
					// described for transitions below.
					if (whenTrue.equals("5") || whenFalse.equals("5")) {
						if (firstSkip < 0) {
							// firstSkip holds the 1-based position among counted entries. Example:
							// with three counted preconditions and "5" on the second, firstSkip is
							// 2, and 2 < 3 sets mPreconditionMaySkip. With "5" only on the third,
							// 3 < 3 fails and the flag stays false.
							firstSkip = this.mNumPreconditions;
						}
					}
				}
			} // while precondition definition
			// The precondition flag read from the step is cleared when no when names are filled
			// in, even if the step page sets it.
			if (this.mNumPreconditions == 0) {
				// no preconditions defined, prevent precond code generation.
				this.mHasPrecondition = false;
			} else if ((firstSkip > 0) && (firstSkip < this.mNumPreconditions)) {
				this.mPreconditionMaySkip = true;
			}
		}
		// Find the transition definition in the step and determine if a
		// skip-step entry comes before the last transition.
		this.mTransitionDefinition = this.mStepDefinition
				.getProperty("pyStepsTransParams");
		this.mNumTransitions = 0;
		this.mTransitionMaySkip = false;
		{
			Iterator itr = this.mTransitionDefinition.iterator();
			int firstSkip = -1;
			while (itr.hasNext()) {
				ClipboardProperty whenProp = (ClipboardProperty) itr.next();
				ClipboardPage whenPage = whenProp.getPageValue();
				String whenName = whenPage.getString("pyStepsTransParamsWhen")
						.trim();
				if (whenName.length() > 0) {
					this.mNumTransitions++;
					String whenTrue = whenPage.getString(
							"pyStepsTransParamsWhenTrue").trim();
					String whenFalse = whenPage.getString(
							"pyStepsTransParamsWhenFalse").trim();
					if (whenTrue.equals("5") || whenFalse.equals("5")) {
						if (firstSkip < 0) {
							firstSkip = this.mNumTransitions;
						}
					}
				}
			} // while transition definition
			// Unlike preconditions, the transition flag survives with zero counted transitions as
			// long as an exception transition exists.
			if ((this.mNumTransitions == 0) && (!this.mHasExceptionTransition)) {
				// no transitions defined, prevent transition code generation.
				this.mHasTransition = false;
			} else if ((firstSkip > 0) && (firstSkip < this.mNumTransitions)) {
				this.mTransitionMaySkip = true;
			}
		}
		// Determine if the step must start a new method
		if (this.mIsCommentedOut) {
			this.mMustStartNewMethod = false;
		} else if (this.mStepBlockName.length() > 0) {
			// step has a block name
			this.mMustStartNewMethod = true;
		} else if (this.mStepType == 2) {
			// java step
			this.mMustStartNewMethod = true;
		} else if (this.mStepType == 1) {
			// call, branch or rule step
			this.mMustStartNewMethod = true;
		} else if (this.mStepType == 3) {
			// flow step
			this.mMustStartNewMethod = true;
		} else if (this.mStepType == 5) {
			// collect step
			this.mMustStartNewMethod = true;
		} else if (this.mHasPrecondition || this.mHasTransition) {
			// step has preconditions or transitions
			this.mMustStartNewMethod = true;
		} else if (this.mRepeatTypeName != null) {
			// repeating step
			this.mMustStartNewMethod = true;
		}
		// mMustEndMethod is only ever set to true here, so it always equals mMustStartNewMethod
		// after this method.
		if (this.mMustStartNewMethod) {
			// Any step that starts a new method also ends it.
			this.mMustEndMethod = true;
		}
	}

	public String getStepPageClassForValidation() {
		if (mStepPageClass.startsWith("$")) {
			return "@baseclass";
		}
		return mStepPageClass;
	}

}
