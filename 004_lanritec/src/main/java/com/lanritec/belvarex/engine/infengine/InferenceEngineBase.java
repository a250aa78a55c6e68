package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.generator.FUAManager;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;

/**
* This class contains constants and support methods for InferenceEngine.
*
*/

public class InferenceEngineBase
{

	public static final String COPYRIGHT = "Copyright (c) 2006  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: InferenceEngineBase.java,v 1.22 2007/04/18 19:48:46 jdoe Exp $");

	/**
	 * The logger is keyed to the InferenceEngine class, loaded lazily through classForName and
	 * cached in inferenceEngineClass; a missing class surfaces as NoClassDefFoundError during
	 * class initialization.
	 */
	protected static final LogHelper oLog = new LogHelper(InferenceEngineBase.inferenceEngineClass == null ? (InferenceEngineBase.inferenceEngineClass = classForName("com.lanritec.belvarex.engine.infengine.InferenceEngine")) : InferenceEngineBase.inferenceEngineClass);

	/**
	* Constant representing a non-declarative rule
	* <P>
	*/
	public static final int FLAVOR_NONE = 0;

	/**
	* Constant representing Rule-Declare-Expressions
	* <P>
	*/
	public static final int FLAVOR_EXPRESSION = 1;

	/**
	* Constant representing Rule-Declare-Constraints
	* <P>
	*/
	public static final int FLAVOR_CONSTRAINT = 2;

	/**
	* Constant representing Rule-Declare-Index
	* <P>
	*/
	public static final int FLAVOR_INDEX = 3;

	/**
	* Constant representing Rule-Declare-OnChange
	* <P>
	*/
	public static final int FLAVOR_ONCHANGE = 4;

	/**
	* Constant representing Rule-Declare-Trigger
	* <P>
	*/
	public static final int FLAVOR_TRIGGER = 5;

	/**
	 * Identifier for the stack frame created by <code>updateChangeProperties()</code>.
	 */
	public static final String sStackFrameLabel = "InferenceEngine.updateChangeProperties()";

	public static final String sMarkerComment = "// Pega-RULES Declarative Processing Rule Instance" + '\n';

	// properties/variables that affect DR behavior.
	// Ok to cache up front since these should NOT change at runtime
	// all declared final to ensure they are NOT mutable.

	// When set, updateChangeProperties() returns the rule page without editing it.
	protected static final boolean gDisableUpdateChangeProperties = Settings.getAsBoolean("declarative/avoidassembly", false);

	// This system property causes the engine to build dependency networks
	// for all parents for a given referent class.
	protected static final boolean gBuildAllDepNets = Settings.getAsBoolean("/Compatibility/BuildAllDepNets", true);

	// Hidden system setting to walk the dependency networks for the new class hierarchy when a new
	// rule is added to the system. WARNING: the result of walking these structures IS UNDESIRABLE.
	protected static final boolean gWalkAllNets = Settings.getAsBoolean("/Compatibility/WalkNetsForDecClassInfo", false);

	// This system property switches the optimized ordering of rule evaluation on or off.
	protected static final boolean gEnableOptimizeSortNodeList = Settings.getAsBoolean("/declarative/optimizeChanges", true);

	// system property that allows (disallows) declaratives to execute on Rule-Declare- instances
	protected static final boolean gDeclarativeExecOnRuleDeclare = Settings.getAsBoolean("/Compatibility/AllowDeclarativesOnRuleDeclare", true);
	/**
	 * Runs once at class load, after the flags above are read, so the warnings reflect the cached
	 * values; changing settings later has no effect.
	 */
	static
	{
		// Only the presence of this setting matters; any value, even false, triggers the fatal
		// log.
		final String sSettingValue = Settings.getSetting("/Compatibility/BackwardChainAllAncestors");
		if (sSettingValue != null) {
			oLog.fatal("This setting is DEPRECATED and no longer works. Use /Compatibility/BuildAllDepNets instead.");
		}
		if (!gBuildAllDepNets) {
			oLog.warnForced("Pre-5.2 Declarative Rule Resolution Process enabled; this behavior is deprecated.");
		}
		if (gWalkAllNets) {
			oLog.warnForced("/Compatibility/WalkNetsForDecClassInfo has been enabled; this may result in incorrect behavior");
		}
		if (!gDeclarativeExecOnRuleDeclare) {
			oLog.infoForced("/Compatibility/AllowDeclarativesOnRuleDeclare is false; declaratives will not execute on Rule-Declare- instances");
		}
	}

	public static boolean isBuildAllDepNetsEnabled()
	{
		return gBuildAllDepNets;
	}

	public static boolean isDeclareExecOnRuleDeclareEnabled()
	{
		return gDeclarativeExecOnRuleDeclare;
	}

	public static boolean isWalkNetworksForDeclClassDataEnabled()
	{
		return gWalkAllNets;
	}

	public static boolean isOptimizerEnabled()
	{
		return gEnableOptimizeSortNodeList;
	}

	/**
	* returns TRUE if the Inference Engine should honor declarative rules for this[R]equestor
	* <p>
	*
	* @param aThread  The Thread to check for whether declarative rules should execute
	* @return Returns whether or not the declarative rule network is active
	* <p>
	*/
	public static boolean isActive(PRThread aThread)
	{
		// With no thread or no requestor there is nothing to switch off, so declaratives count as
		// active.
		if (aThread == null) { return true; }
		if (aThread.getRequestor() == null) {
			return true;
		}
		return ((PRRequestorImpl) aThread.getRequestor()).areDeclarativesEnabled();
	}

	/**
	* Enables or disables the declarative network for the requestor of the thread.
	* <p>
	*
	* @param aThread  The Thread whose requestor is updated
	* @param aSetActive  The new state of the declarative engine (TRUE = active)
	* @return Returns the result reported by the requestor; TRUE if there is no thread or requestor
	* <p>
	*/
	public static boolean setActive(PRThread aThread, boolean aSetActive)
	{
		// Nothing is changed without a thread or requestor, and the call still reports true.
		if (aThread == null) { return true; }
		if (aThread.getRequestor() == null) {
			return true;
		}
		return ((PRRequestorImpl) aThread.getRequestor()).setDeclarativesEnabled(aSetActive);
	}

	/**
	* Returns TRUE if dependency networking is enabled for aThread.
	* <p>
	*
	* @param aThread The working thread.
	* <p>
	* @return True if dependency networking is enabled on the thread, false otherwise
	*/
	public static boolean isEnabled(PRThread aThread) {
		// A null thread counts as enabled; any non-null thread must be a PRThreadImpl or the cast
		// fails.
		if (aThread == null) { return true; }
		return ((PRThreadImpl) aThread).getInferenceEngineEnabled();
	}

	/**
	* Used to enable or disable dependency networking.
	* <p>
	*
	* @param aThread The working thread.
	* @param aEnable Flag indicating Inference Engine status on the active frame.
	*/
	public static void enable(PRThread aThread, boolean aEnable) {
		if (aThread != null) {
			((PRThreadImpl) aThread).setInferenceEngineEnabled(aEnable);
		}
	}

	/**
	* Edits the declarative rule page, unless an already edited version is
	* held in the edited declarative rule cache.
	* <p>
	*
	* @param aThread This is the thread running the RD Rule.
	* @param aRulePage   This is the clipboard page for the RD Rule.
	* @return ClipboardPage The rule page that was edited (or passed)
	*/
	protected static ClipboardPage updateChangeProperties(PRThread aThread, ClipboardPage aRulePage)
	{
		// With declarative/avoidassembly set, the page is returned unedited and nothing is cached.
		if (gDisableUpdateChangeProperties) {
			return aRulePage;
		}
		// While a Rule- page is being edited, reading further Rule- pages is switched off, so a
		// nested call returns the page as is instead of recursing into another edit.
		if (!((PRThreadImpl) aThread).getReadDeclareRulesEnabled() && aRulePage.getClassName().startsWith("Rule-")) {
			return aRulePage;
		}

		// Cache lookup is by pzInsKey, so a cached edit replaces the passed page entirely.
		ClipboardPage editedRule = EditedDeclarativeRuleCache.get(aRulePage.getString("pzInsKey"));

		if (editedRule != null) {
			return editedRule;
		}

		// Only Rule- pages switch reading off, but the finally block below always switches it back
		// on, even for pages that did not switch it off.
		if (aRulePage.getClassName().startsWith("Rule-")) {
			((PRThreadImpl) aThread).setReadDeclareRulesEnabled(false);
		}
		try {
			// Let FUA do all the work
			final PegaAPI pega = (PegaAPI) aThread.getPublicAPI();
			if (pega != null) {
				// The frame puts aRulePage in step-page position so FUAManager.edit works on it;
				// it is always popped in the finally, even if the edit throws.
				final PRStackFrame stackFrame = pega.pushStackFrame(sStackFrameLabel, null, aRulePage, true, true);
				try {
					// may not need the input page here.
					final ClipboardPage instance = pega.getStepPage();
					if (instance == null) {
						throw new PRRuntimeError("Executable-NoPageForCheckJavaGen");
					}
					// Edits aRulePage in place; the same page is returned below whether or not it
					// was cached.
					FUAManager.edit("Action", (Executable) pega, false, false, true);

					// if there are no errors(messages) assume latest content of Rule.
					if (!aRulePage.hasMessages()) {
						// A page that gathered messages is not cached and will be edited again on
						// the next call.
						EditedDeclarativeRuleCache.put(aRulePage);
					}
				} finally {
					pega.popStackFrame(stackFrame, false);
				}
			}
		} finally {
			((PRThreadImpl) aThread).setReadDeclareRulesEnabled(true);
		}
		return aRulePage;
	}

	// =====================
	// Helper-Methods
	// =====================

	/**
	* Returns TRUE if aClassName is in a restricted system class.
	*
	* <p>
	*
	* @param aClassName
	*            The name of the class
	* @return Returns whether this class is a restricted system class
	*/

	protected static boolean isRestrictedSystemClass(String aClassName)
	{
		// Class names compare case-insensitively, but the Code- prefix is case-sensitive.
		return ((aClassName.equalsIgnoreCase("System-CachedConclusion")) || (aClassName.equalsIgnoreCase("Rule-System-Generated-Access")) || (aClassName.startsWith("Code-")));
	}

	/**
	* Populates a ClipboardPage with WhenConditions
	*
	* <p>
	*
	* @param aProperty
	*            Field of the condition
	* @param aOperation
	*            The operation of the condition
	* @param aValue1
	*            The Condition's value
	* @param aListPage
	*            The page whose "pyCondition" list receives the condition.
	*/

	protected static final void addListCondition(String aProperty, String aOperation, String aValue1, ClipboardPage aListPage)
	{
		ClipboardProperty conditionListProperty = aListPage.getProperty("pyCondition");
		ClipboardPage nameConditionPage = ClipboardPageFactory.acquire();
		nameConditionPage.putString("pxObjClass", "Embed-WhenConditions");
		nameConditionPage.putString("pyConditionFieldName", aProperty);
		nameConditionPage.putString("pyConditionOperation", aOperation);
		nameConditionPage.putString("pyConditionValue1", aValue1);

		// aListPage must already define pyCondition; the new condition is appended, so repeated
		// calls add duplicate rows.
		conditionListProperty.add(nameConditionPage);
	}

	/**
	* This method joins together two property references. aReference may be
	* a naked-atomic-reference, an explicit reference (from Top or Parent),
	* a hardcoded (constant) value, or a relative reference. aPageContextPath
	* is the qualified context that the class or restricted rule is based on.
	* If the return value is null, aReference is purely a constant.
	* <p>
	*
	* @param aPageContextPath
	*            The qualified page context path
	* @param aReference
	*            The reference to join to the context
	* @return Returns the combined reference, or null for a constant
	* <p>
	*/

	protected static String combineReferences(String aPageContextPath, String aReference)
	{
		// aReference must be non-empty or charAt(0) throws. A single '"' counts as a constant,
		// since its first and last characters match.
		if ((aReference.charAt(0) == '"') && (aReference.charAt(aReference.length() - 1) == '"')) { // returned value is the constant
			return null; // indicates this is a constant
		} else if (PropertyReference.isAtomicName(aReference)) {
			// Example: context "Top.A" with "B" gives "Top.A.B".
			return aPageContextPath + "." + aReference;
		} else if (aReference.charAt(0) == '.') {
			// Example: context "Top.A" with ".B" gives "Top.A.B".
			return aPageContextPath + aReference;
		}
		else if (aReference.length() > 4 && aReference.substring(0, 4).equalsIgnoreCase("Top.")) {
			// Drops only "Top" and keeps the dot, so "Top.X.Y" gives ".X.Y", and "top." matches
			// too.
			return aReference.substring(3);
		} else if (aReference.length() > 7 && aReference.substring(0, 7).equalsIgnoreCase("Parent.")) {
			int lastPageContextNodePos = aPageContextPath.lastIndexOf('.');
			if (lastPageContextNodePos < 0) {
				return aReference;
			}
			// Replaces the last context segment. Example: context "Top.A.B" with "Parent.C" gives
			// "Top.A.C". A context without a dot returns the reference unchanged.
			return aPageContextPath.substring(0, lastPageContextNodePos + 1) + aReference.substring(7);
		} else { // not able to properly resolve
			// Anything else, such as a page name reference, passes through as written.
			return aReference;
		}
	}

	/**
	* This method maps the given flavor int to a prop classname. Legacy flavor-ints
	* are hardcoded in this method.
	* <p>
	* @param aFlavor
	*            legacy flavor-int to convert to a classname
	* @return Returns the Class-name of the given flavor.
	* <p>
	*/
	protected static final String flavorToClass(int aFlavor) {
		// FLAVOR_NONE and unknown values throw here, unlike getFlavorName, which returns a name
		// for every int.
		final String s;
		if (aFlavor == FLAVOR_EXPRESSION) {
			s = "Rule-Declare-Expressions";
		} else if (aFlavor == FLAVOR_CONSTRAINT) {
			s = "Rule-Declare-Constraints";
		} else if (aFlavor == FLAVOR_ONCHANGE) {
			s = "Rule-Declare-OnChange";
		} else if (aFlavor == FLAVOR_TRIGGER) {
			s = "Rule-Declare-Trigger";
		} else if (aFlavor == FLAVOR_INDEX) {
			s = "Rule-Declare-Index";
		} else {
			throw new InvalidParameterException("Invalid flavor: " + aFlavor);
		}
		return s;

	}

	/**
	* This method maps flavor-int to its name.
	* <p>
	* @param aFlavor
	*            legacy flavor-int to for which to get the name
	* @return Returns the name adornment for the given flavor.
	* <p>
	*/
	protected static String getFlavorName(int aFlavor) {
		switch(aFlavor) {
		case FLAVOR_EXPRESSION: {
			return "Expression";

		}
		case FLAVOR_CONSTRAINT: {
			return "Constraint";
		}
		case FLAVOR_INDEX: {
			return "Index";
		}
		case FLAVOR_ONCHANGE: {
			return "OnChange";
		}
		case FLAVOR_TRIGGER: {
			return "Trigger";
		}
		case FLAVOR_NONE: {
			return "None";
		}
		}
		// Unknown flavors yield a name instead of an exception, so this is usable in log messages.
		return "Unknown";
	}

	/**
	 * Package-visible cache filled by the logger initializer at the top of the class.
	 */
	static Class inferenceEngineClass;

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
