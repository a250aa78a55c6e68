package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.engine.generator.FUAManager;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.MultipleCircumstancePropertiesException;
import com.lanritec.belvarex.pub.database.MultipleRuleVersionException;
import com.lanritec.belvarex.pub.database.RuleResolutionInformation;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.util.RuleSetSpecificationImpl;
import com.lanritec.belvarex.util.RulesetList;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contains API functions for finding the right version of a rule for the
 * current ruleset.
 */
public class RulesetContextImpl implements RulesetContext {
	/* ---------- static module information ---------- */

	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.",
			VERSION = ModuleVersion.register("$Id: RulesetContextImpl.java,v 1.57 2007/04/23 20:02:59 jdoe Exp $");

	private static final LogHelper oLog = new LogHelper(RulesetContextImpl.class);

	/* ---------- member variables ---------- */

	// the ruleset list, for finding the appropriate version of a rule.
	private RulesetList mRulesetList;

	// the database from which referenced rules are found
	private DatabaseImpl mDB;

	// the "current thread" for this request
	private PRThreadImpl mThread;

	// The references being tracked for the edited rule. It is null if
	// references are not being tracked. See "startTrackingReferences".
	private References mReferences = null;
	private final ClipboardPage mEditedRule;

	/* ---------- member functions ---------- */

	/**
	 * Constructor for the "RulesetContextImpl"
	 * 
	 * @param aRulePage
	 *            the rule whose ruleset and ruleset version determine the
	 *            ruleset list
	 * @param aDB
	 *            the database and thread from which to find referenced rules
	 * @exception BadInputException
	 *                if the input page does not represent a rule
	 * @exception BadRulesetException
	 *                if the ruleset structure has some problem
	 */
	public RulesetContextImpl(ClipboardPage aRulePage, DatabaseImpl aDB) throws DatabaseException {
		// The page is kept so that stopTrackingReferences can write the tracked references back to
		// it.
		mEditedRule = aRulePage;
		mDB = aDB;
		mThread = aDB.getThread();

		String ruleClassName = aRulePage.getString("pxObjClass");
		ClassDefinitionImpl ruleClass = ClassDefinitionImpl.getClass(ruleClassName);
		// A page whose class is unknown or is not a rule cannot give a ruleset list, so
		// construction fails early.
		if (ruleClass == null) {
			throw new BadClassDefinitionException(ruleClassName, "trying to set up a ruleset context from a rule" + " with a bad class: \"" + ruleClassName + "\"");
		}
		if (!ruleClass.isRule()) {
			throw new BadInputException("trying to set up a ruleset context from an instance whose" + " class is not a rule: \"" + ruleClassName + "\"");
		}

		RuleSetSpecificationImpl ruleset;
		try {
			// a locked ruleset takes precedence over the rule's own ruleset
			ClipboardProperty lockedRulesetProperty = aRulePage.getIfPresent("pxInstanceLockedRuleSet");
			// A present but empty locked-ruleset property counts as not locked, and the rule's own
			// pyRuleSet is used instead.
			if ((lockedRulesetProperty != null) && !lockedRulesetProperty.isEmpty()) {
				String rulesetName = lockedRulesetProperty.getStringValue();
				String rulesetVersion = aRulePage.getString("pxInstanceLockedRuleSetVersion");
				ruleset = RuleSetSpecificationImpl.getInstance(rulesetName, rulesetVersion);
			} else {
				String rulesetName = aRulePage.getString("pyRuleSet");
				ClipboardProperty rulesetVersionProperty = aRulePage.getIfPresent("pyRuleSetVersion");
				// An empty version string is treated like a missing one, and the ruleset is then
				// specified by name alone.
				if ((rulesetVersionProperty != null) && (rulesetVersionProperty.getStringValue().length() != 0)) {
					ruleset = RuleSetSpecificationImpl.getInstance(rulesetName, rulesetVersionProperty.getStringValue());
				} else {
					ruleset = RuleSetSpecificationImpl.getInstance(rulesetName);
				}
			}
		} catch (BadRulesetException ex) {
			// A bad ruleset on the page is reported as bad input, so callers see one exception
			// type for every page problem. The original exception is kept as the cause.
			throw new BadInputException(ex, "trying to create a ruleset context for a rule" + " with a bad ruleset: " + ex.getMessage());
		}

		// find the ruleset list
		mRulesetList = RuleResolver.getDependentRuleSetList(ruleset, aDB);
	}

	/**
	 * Constructor for the "RulesetContextImpl"
	 * 
	 * @param aRulePage
	 *            the rule whose ruleset and ruleset version determine the
	 *            ruleset list
	 * @param aRuleSetNameProperty
	 *            the property holding the ruleset name
	 * @param aRuleSetVersionProperty
	 *            the property holding the ruleset version
	 * @param aDB
	 *            the database and thread from which to find referenced rules
	 * @exception BadInputException
	 *                if the input page does not represent a rule
	 * @exception BadRulesetException
	 *                if the ruleset structure has some problem
	 */
	public RulesetContextImpl(ClipboardPage aRulePage, String aRuleSetNameProperty, String aRuleSetVersionProperty, DatabaseImpl aDB) throws DatabaseException {
		mEditedRule = aRulePage;
		mDB = aDB;
		mThread = aDB.getThread();

		// does this page represent a rule?
		String ruleClassName = aRulePage.getString("pxObjClass");
		ClassDefinitionImpl ruleClass = ClassDefinitionImpl.getClass(ruleClassName);
		if (ruleClass == null) {
			throw new BadClassDefinitionException(ruleClassName, "trying to set up a ruleset context from a rule" + " with a bad class: \"" + ruleClassName + "\"");
		}
		if (!ruleClass.isRule()) {
			throw new BadInputException("trying to set up a ruleset context from an instance whose" + " class is not a rule: \"" + ruleClassName + "\"");
		}

		RuleSetSpecificationImpl ruleset;
		try {
			String rulesetName = aRulePage.getString(aRuleSetNameProperty);
			ClipboardProperty rulesetVersionProperty = aRulePage.getIfPresent(aRuleSetVersionProperty);
			// Same version rule as the one-page constructor: a missing or empty version means the
			// name alone is used. This constructor does not look at the locked-ruleset properties.
			if ((rulesetVersionProperty != null) && (rulesetVersionProperty.getStringValue().length() != 0)) {
				ruleset = RuleSetSpecificationImpl.getInstance(rulesetName, rulesetVersionProperty.getStringValue());
			} else {
				ruleset = RuleSetSpecificationImpl.getInstance(rulesetName);
			}
		} catch (BadRulesetException ex) {
			throw new BadInputException(ex, "trying to create a ruleset context for a rule" + " with a bad ruleset: " + ex.getMessage());
		}

		// find the ruleset list
		mRulesetList = RuleResolver.getDependentRuleSetList(ruleset, aDB);
	}

	/**
	 * Find the whole list of rulesets that this rule can reference.
	 * 
	 * @return the ruleset list
	 */
	public RulesetList getRulesetList() {
		return mRulesetList;
	}

	/**
	 * Start tracking rule references. Any references tracked so far are
	 * discarded.
	 */
	public void startTrackingReferences() {
		// note: it is legitimate to start tracking references twice
		mReferences = new References();
	}

	/**
	 * Stop tracking rule references and write the tracked references to the
	 * edited rule. It is ok if no tracking was defined.
	 */
	public void stopTrackingReferences() {
		// Without this check, calling stop twice, or without a start, would fail. After the first
		// call the references are written once and then dropped.
		if (mReferences != null) {
			// writes the list of referenced rules into the rules page
			mReferences.writeReferencesToPage(mEditedRule);
			mReferences = null;
		}
	}

	/**
	 * Determine if this class is visible to this ruleset context. A class is
	 * visible if its ruleset is in the current "RuleSetList".
	 * 
	 * @param aClassName
	 *            the name of the class
	 * @return true if the class is visible; false otherwise
	 */
	public boolean isClassVisible(String aClassName) {
		ClassDefinitionImpl testClass = ClassDefinitionImpl.getClass(aClassName);
		// An unknown class is reported as not visible rather than raising an exception.
		if (testClass == null) {
			return false;
		}
		String rulesetName = testClass.getRuleSetName();
		// the class must come from a ruleset that is in the current ruleset
		// list.
		return getRulesetList().isAnyRulesetVersionInList(rulesetName);
	}

	/**
	 * Open an instance of a business rule
	 * 
	 * @param aKeyPage
	 *            a key page, with at least .pxObjClass set
	 * @exception BadClassDefinitionException
	 *                if the input page represents a bad class
	 * @exception BadInputException
	 *                if there is some problem with the key page
	 * @exception DatabaseException
	 *                if there is some database problem
	 * @exception MultipleCircumstancePropertiesException
	 * @exception MultipleRuleVersionException
	 * @exception BadInstanceDataException
	 * @exception ConfigurationException
	 */
	public ClipboardPage open(StringMap aKeyPage) throws BadClassDefinitionException, ConfigurationException, MultipleCircumstancePropertiesException,
			MultipleRuleVersionException, BadInputException, BadInstanceDataException, DatabaseException {
		// openByKeys already records a reference, even when the result is later hidden below. A
		// rule that is out of the list is still tracked as referenced.
		ClipboardPage resultPage = (ClipboardPage) openByKeys(aKeyPage, mRulesetList);
		if (resultPage == null) {
			// couldn't find a page
			return null;
		}
		ClipboardProperty rulesetProperty = resultPage.getIfPresent("pyRuleSet");
		if (rulesetProperty != null) {
			// a rule whose ruleset is not in the ruleset list is not visible
			String ruleset = rulesetProperty.getStringValue();
			// A missing or empty pyRuleSet leaves the page visible. Only a non-empty ruleset that
			// is outside the list hides it.
			if ((ruleset.length() > 0) && !mRulesetList.isAnyRulesetVersionInList(ruleset)) {
				return null;
			}
		}
		return resultPage;
	}

	/**
	 * Open an instance of a business rule, resolving all circumstance
	 * parameters to default values.
	 * 
	 * @param aKeys
	 *            a key page, with at least .pxObjClass set
	 * @exception BadClassDefinitionException
	 *                if the input page represents a bad class
	 * @exception BadInputException
	 *                if there is some problem with the key page
	 * @exception DatabaseException
	 *                if there is some database problem
	 * @exception MultipleCircumstancePropertiesException
	 * @exception MultipleRuleVersionException
	 * @exception BadInstanceDataException
	 * @exception ConfigurationException
	 */
	public ClipboardPage openDefault(StringMap aKeys) throws BadClassDefinitionException, ConfigurationException, MultipleCircumstancePropertiesException,
			MultipleRuleVersionException, BadInputException, BadInstanceDataException, DatabaseException {
		// what class of business rule is this?
		String instanceClassName = aKeys.getString("pxObjClass");
		if ((instanceClassName == null) || instanceClassName.equals("")) {
			oLog.error("Problem opening an instance: the object class property (pxObjClass)" + " on the input page is not set.");
			throw new BadInputException("trying to open with a key page that does not have .pxObjClass set");
		}

		// find the class
		ClassDefinitionImpl instanceClass = ClassMap.getClassMap().getDef(instanceClassName);
		// getDef is not null-checked here, unlike getClass elsewhere. An unknown class is expected
		// to show up as a BadClassDefinitionException from getDef.
		if (!instanceClass.canWriteInstances()) {
			throw BadInputException.createClassCannotHaveInstancesException(instanceClassName, "Cannot open an instance of class " + instanceClassName);
		}

		ClipboardPage resultPage = null;
		String instanceName = null;

		if (instanceClass.usesInheritance() || instanceClass.usesRuleResolution()) {
			PALImpl pal = (PALImpl) mThread.getPAL();

			// increment total rules and elapsed rules IO
			PALDuration ruleTimer = (PALDuration) pal.getStatVal(PALStatistic.oRuleIOElapsed);
			((PALCount) pal.getStatVal(PALStatistic.oRuleCount)).increment();
			// Recursive timing lets nested rule opens on the same thread share one elapsed
			// counter. The finally block must stop the timer on every path, or later timings are
			// skewed.
			ruleTimer.startRecursiveTiming();
			try {
				// find the name of the instance.
				instanceName = InstanceName.getInstanceName(aKeys, instanceClass);
				resultPage = RuleResolver.openDefaultRule(instanceClass, instanceName, mRulesetList, mDB);
			} finally {
				ruleTimer.stopTiming();
			}
		} else {
			// For data classes the rule-IO counters are not touched.
			resultPage = Opener.openData(instanceClass, aKeys, null, null, null, false, true, true, mDB);
		}

		// find the rule name to record in the reference
		String ruleName;
		if (resultPage != null) {
			ruleName = resultPage.getString("pyRuleName");
		} else {
			// When nothing was found, the reference is still recorded, using the name taken from
			// the keys, so that missing rules are tracked too.
			ruleName = InstanceName.getRuleName(aKeys);
		}

		// add a reference for the rule
		if (instanceClass.isRule() && (mReferences != null)) {
			// Rule-Obj-Class is recorded with its object class and family, like classes that use
			// inheritance, even though it may not use inheritance itself.
			if (instanceClass.usesInheritance() || instanceClass.getName().equals("Rule-Obj-Class")) {
				String objectClassName = aKeys.getString("pyClassName");
				mReferences.addRuleReference(instanceClass.getName(), objectClassName, InstanceName.getFamilyName(instanceClass, aKeys), ruleName);
			} else {
				if (resultPage != null) {
					// When a page was found, its stored pxInsName is preferred over the name
					// resolved from the keys.
					instanceName = resultPage.getString("pxInsName");
				}
				mReferences.addRuleReference(instanceClass.getName(), null, instanceName, ruleName);
			}
		}

		if (resultPage == null) {
			// couldn't find a page
			return null;
		}
		// now, check that the rule's ruleset is in the ruleset list.
		{
			ClipboardProperty rulesetProperty = resultPage.getIfPresent("pyRuleSet");
			if (rulesetProperty != null) {
				// a rule whose ruleset is not in the ruleset list is not
				// visible
				String ruleset = rulesetProperty.getStringValue();
				// The visibility check runs after the reference is recorded. A hidden rule still
				// shows up in the tracked references.
				if ((ruleset.length() > 0) && !mRulesetList.isAnyRulesetVersionInList(ruleset)) {
					return null;
				}
			}
		}
		return resultPage;
	}

	/**
	 * Open all circumstance values for a page. Opens the most specific page for
	 * each distinct value of circumstance parameters.
	 * 
	 * @param aInstancePage
	 *            the key page
	 * @param aRuleInfo
	 *            the rule resolution information
	 * @return a map of the opened pages
	 * @exception DatabaseException
	 *                if there is some database problem
	 */
	public Map openForAllCircumstanceVals(StringMap aInstancePage, RuleResolutionInformation aRuleInfo) throws DatabaseException {
		// This delegates to the resolver that handles circumstance values, passing this context
		// along with the lookup.
		return OldRuleResolver.openByKeys(aInstancePage, mRulesetList, aRuleInfo, mDB, this);
	}

	/**
	 * Get a version of a rule that matches, or comes from a ruleset that is
	 * prior to, the ruleset for the input rule.
	 * 
	 * @param aRulePage
	 *            a rule page, with at least .pxObjClass set
	 * @exception BadClassDefinitionException
	 *                if the input page represents a bad class
	 * @exception BadInputException
	 *                if there is some problem with the key page
	 * @exception DatabaseException
	 *                if there is some database problem
	 * @exception MultipleCircumstancePropertiesException
	 * @exception MultipleRuleVersionException
	 * @exception BadInstanceDataException
	 * @exception ConfigurationException
	 */
	public ClipboardPage getClosestVersion(ClipboardPage aRulePage) throws BadClassDefinitionException, ConfigurationException,
			MultipleCircumstancePropertiesException, MultipleRuleVersionException, BadInputException, BadInstanceDataException, DatabaseException {
		// what class of business rule is this?
		String instanceClassName = aRulePage.getString("pxObjClass");
		if ((instanceClassName == null) || instanceClassName.equals("")) {
			oLog.error("Problem getting a rule basis: the object class property (pxObjClass)" + " on the input page is not set.");
			throw new BadInputException("trying to open with a key page that does not have .pxObjClass set");
		}

		// find the class
		ClassDefinitionImpl instanceClass = ClassDefinitionImpl.getClass(instanceClassName);
		if (instanceClass == null) {
			oLog.error("Cannot open the requested instance: class " + instanceClassName + " does not exist.");
			throw new BadClassDefinitionException(instanceClassName, "class " + instanceClassName + " does not exist");
		}

		PALImpl pal = (PALImpl) mThread.getPAL();

		// increment total instances and elapsed instance time
		((PALCount) pal.getStatVal(PALStatistic.oOtherIOCount)).increment();
		PALDuration timer = (PALDuration) pal.getStatVal(PALStatistic.oOtherIOElapsed);
		// Two timers nest here: other-IO time covers the whole call, and rule-IO time covers only
		// the resolution step. Each is stopped in its own finally block.
		timer.startRecursiveTiming();
		try {
			if (instanceClass.usesInheritance() || instanceClass.usesRuleResolution()) {
				PALDuration ruleTimer = (PALDuration) pal.getStatVal(PALStatistic.oRuleIOElapsed);
				((PALCount) pal.getStatVal(PALStatistic.oRuleCount)).increment();
				ruleTimer.startRecursiveTiming();
				try {
					// collect the handles under which this rule is known: its
					// own key and the key of the instance it has locked

					Set handleSet = new HashSet();
					ClipboardProperty handleProperty = aRulePage.getIfPresent("pzInsKey");
					if (handleProperty != null) {
						handleSet.add(handleProperty.getStringValue());
					}
					ClipboardProperty checkedOutHandleProperty = aRulePage.getIfPresent("pxInstanceLockedKey");
					if (checkedOutHandleProperty != null) {
						handleSet.add(checkedOutHandleProperty.getStringValue());
					}

					// find the name of the rule instance
					String instanceName = aRulePage.getString("pxInsName");
					// This instanceName is computed but is not passed to findClosestVersion.
					if (instanceName.length() == 0) {
						instanceName = InstanceName.getInstanceName(aRulePage, instanceClass);
					}
					return RuleResolver.findClosestVersion(aRulePage, instanceClass, mRulesetList, handleSet, mDB);
				} finally {
					ruleTimer.stopTiming();
				}
			}

			// getting a rule basis for something that doesn't have rules is an
			// error
			oLog.error("Trying to find the closest version of an instance of a class that" + " does not use rule resolution or class inheritance: "
					+ aRulePage.getString("pzInsKey"));
			// Reached only for classes that use neither inheritance nor rule resolution. The catch
			// below logs this error a second time before rethrowing it.
			throw new BadInputException("trying to find the closest version of an instance of" + " a class that does not use rule resolution"
					+ " or class inheritance: " + aRulePage.getString("pzInsKey"));
		} catch (DatabaseException ex) {
			oLog.error("There was a problem opening a database instance" + " (class: " + instanceClassName + "): " + ex.getMessage(), ex);
			throw ex;
		} finally {
			// stop PAL timing
			timer.stopTiming();
		}
	}

	/**
	 * Determine if the one page represents an ancestor class of another.
	 * 
	 * @param aVersion1
	 *            the one page
	 * @param aVersion2
	 *            the other page
	 * @return true if the class of the one page is a proper ancestor of the
	 *         class of the other page
	 */
	public boolean isBasisOf(ClipboardPage aVersion1, ClipboardPage aVersion2) {
		ClassDefinitionImpl class1 = ClassDefinitionImpl.getClass(aVersion1.getString("pyClassName"));
		if (class1 == null) {
			return false;
		}
		ClassDefinitionImpl class2 = ClassDefinitionImpl.getClass(aVersion2.getString("pyClassName"));
		if (class2 == null) {
			return false;
		}
		// Identity comparison is enough because getClass is expected to return one shared
		// definition per class name. The same class is never its own basis.
		if (class1 == class2) {
			return false;
		}
		return class1.isAncestorOf(class2);
	}

	/**
	 * Add a rule to the reference list. Adds the rule to the reference list
	 * only if we are tracking references and if the input reference is valid
	 * 
	 * @param aRuleKeys
	 *            the key page from which to get the rule keys. Must have at a
	 *            minimum, .pxObjClass set.
	 */
	public void addRuleReference(StringMap aRuleKeys) {
		// A bad class in the keys is swallowed, so recording a reference can never fail the
		// caller.
		try {
			ClassDefinition instanceClass = ClassMap.getClassMap().getDef(aRuleKeys.getString("pxObjClass"));
			if (instanceClass.isRule() && (mReferences != null)) {
				if (instanceClass.usesInheritance() || instanceClass.getName().equals("Rule-Obj-Class")) {
					String objectClassName = aRuleKeys.getString("pyClassName");
					mReferences.addRuleReference(instanceClass.getName(), objectClassName, InstanceName.getFamilyName(instanceClass, aRuleKeys),
							InstanceName.getRuleName(aRuleKeys));
				} else {
					// For non-inheriting rules the instance name comes from the database layer,
					// not from InstanceName.
					mReferences.addRuleReference(instanceClass.getName(), null, mDB.getInstanceName(aRuleKeys, instanceClass), InstanceName.getRuleName(aRuleKeys));
				}
			}
		} catch (BadClassDefinitionException ex) {
			// a reference to a class that doesn't exist is ignored
		}
	}

	/**
	 * Add a clipboard page by name to the reference list.
	 * 
	 * @param aPageName
	 *            the name of the clipboard page to which to add a reference
	 */
	public void addNamedPageReference(String aPageName) {
		if (mReferences != null) {
			mReferences.addNamedPageReference(aPageName);
		}
	}

	/**
	 * Add a reference to an API method, if references are being tracked.
	 * 
	 * @param aClassName
	 * @param aMethodName
	 * @param aParameterTypes
	 */
	public void addAPIMethodReference(String aClassName, String aMethodName, String[] aParameterTypes) {
		if (mReferences != null) {
			mReferences.addAPIMethodReference(aClassName, aMethodName, aParameterTypes);
		}
	}

	/**
	 * Validate the pages and classes of the edited rule.
	 * 
	 * @param aPagesAndClassesProperty
	 * @param aParameterProperty
	 */
	public void validatePagesAndClasses(ClipboardProperty aPagesAndClassesProperty, ClipboardProperty aParameterProperty) {
		ClassDefinitionImpl instanceClass = null;
		String instanceClassName = mEditedRule.getString("pxObjClass");
		try {
			instanceClass = ClassMap.getClassMap().getDef(instanceClassName);
		} catch (BadClassDefinitionException ex) {
			// The tab separates the message key from its parameter. Validation stops at the first
			// bad class.
			mEditedRule.getProperty("pxObjClass").addMessage("Database-BadClassDef\t" + instanceClassName);
			return;
		}
		ClassDefinitionImpl objectClass = null;
		// The object class is resolved only for classes that use inheritance. Otherwise a null
		// object class is passed on for validation.
		if (instanceClass.usesInheritance()) {
			ClipboardProperty objectClassProperty = mEditedRule.getIfPresent("pyClassName");
			if (objectClassProperty != null) {
				String objectClassName = objectClassProperty.getStringValue();
				try {
					objectClass = ClassMap.getClassMap().getDef(objectClassName);
				} catch (BadClassDefinitionException ex) {
					objectClassProperty.addMessage("Database-BadClassDef-BadObjectClass\t" + objectClassName + "\t" + "This rule is invalid");
					return;
				}
			}
		}

		FUAManager.validatePagesAndClasses(mEditedRule, objectClass, aPagesAndClassesProperty, aParameterProperty, this, null);
	}

	/**
	 * Get a Dictionary that will be used to validate names.
	 * 
	 * @return a Dictionary
	 */
	public Dictionary getDictionary() {
		// A new dictionary is built on each call, tied to this context's ruleset list.
		return new DictionaryImpl(this);
	}

	/**
	 * Find the handle of the instance that matches the keys.
	 * 
	 * @param aKeys
	 *            a key page, with .pxObjClass set
	 * @return the handle, or null if no instance was found
	 * @exception BadClassDefinitionException
	 *                if the input page represents a bad class
	 * @exception BadInputException
	 *                if there is some problem with the key page
	 * @exception DatabaseException
	 *                if there is some database problem
	 */
	public String findHandle(StringMap aKeys) throws DatabaseException {
		// what class of business rule is this?
		String instanceClassName = aKeys.getString("pxObjClass");
		if ((instanceClassName == null) || instanceClassName.equals("")) {
			oLog.error("Problem opening an instance: the object class property (pxObjClass)" + " on the input page is not set.");
			throw new BadInputException("trying to open with a key page that does not have .pxObjClass set");
		}

		// find the class
		ClassDefinitionImpl instanceClass = ClassDefinitionImpl.getClass(instanceClassName);
		if (instanceClass == null) {
			oLog.error("Cannot open the requested instance: class " + instanceClassName + " does not exist.");
			throw new BadClassDefinitionException(instanceClassName, "class " + instanceClassName + " does not exist");
		}

		try {
			String openedInstance = null;

			// find the name of the instance
			String instanceName = InstanceName.getInstanceName(aKeys, instanceClass);

			if (instanceClass.usesInheritance() || instanceClass.usesRuleResolution()) {
				// increment total rules and elapsed rules IO
				PALImpl pal = (PALImpl) mThread.getPAL();
				PALDuration ruleTimer = (PALDuration) pal.getStatVal(PALStatistic.oRuleIOElapsed);
				((PALCount) pal.getStatVal(PALStatistic.oRuleCount)).increment();
				ruleTimer.startRecursiveTiming();
				try {
					// Rule lookups return the best handle within the ruleset list. Unlike open, no
					// ruleset visibility check is applied to the result.
					openedInstance = RuleResolver.findBestRuleHandle(instanceClass, instanceName, mRulesetList, null, null, null, mDB);
				} finally {
					ruleTimer.stopTiming();
				}
			} else {
				String handle = InstanceName.getHandle(aKeys, instanceClass, mDB);
				// A data instance is confirmed by an existence check, so a handle is returned only
				// when the row is really there.
				if (mDB.doesInstanceExist(handle)) {
					openedInstance = handle;
				}
			}

			return openedInstance;
		} catch (DatabaseException ex) {
			oLog.error("There was a problem opening a database instance" + " (class: " + instanceClassName + "): " + ex.getMessage(), ex);
			throw ex;
		}
	}

	/**
	 * Convert a ruleset list to a comma-separated list of quoted ruleset names.
	 * 
	 * @param aRulesetList
	 *            the ruleset list to convert
	 * @return the ruleset list as a string, suitable for use in a database query
	 */
	static String getRulesetList(RulesetList aRulesetList) {
		Iterator rulesetIter = aRulesetList.iterator();
		// Precondition: the list must hold at least one ruleset. An empty list makes this first
		// next() throw NoSuchElementException before anything is appended.
		RuleSetSpecificationImpl ruleset = (RuleSetSpecificationImpl) rulesetIter.next();

		// Names are joined without escaping, so a ruleset name with a single quote would break the
		// quoted list. The 1024 is only the starting capacity; the buffer grows past it.
		StringBuffer list = StringBufferFactory.acquire(1024);
		list.append("'").append(ruleset.getName()).append("'");

		while (rulesetIter.hasNext()) {
			ruleset = (RuleSetSpecificationImpl) rulesetIter.next();
			list.append(", '").append(ruleset.getName()).append("'");
		}
		// The text is copied out before the buffer goes back to the factory, so the returned
		// string never shares a released buffer. Example: rulesets A and B give "'A', 'B'".
		String value = list.substring(0, list.length());
		StringBufferFactory.release(list);
		return value;
	}

	// open an instance by resolving from a key page
	private Object openByKeys(StringMap aKeyPage, RulesetList aRuleSetList) throws DatabaseException {
		// what class of business rule is this?
		String instanceClassName = aKeyPage.getString("pxObjClass");
		if ((instanceClassName == null) || instanceClassName.equals("")) {
			oLog.error("Problem opening an instance: the object class property (pxObjClass)" + " on the input page is not set.");
			throw new BadInputException("trying to open with a key page that does not have .pxObjClass set");
		}

		// find the class
		ClassDefinitionImpl instanceClass = ClassDefinitionImpl.getClass(instanceClassName);
		if (instanceClass == null) {
			oLog.error("Cannot open the requested instance: class " + instanceClassName + " does not exist.");
			throw new BadClassDefinitionException(instanceClassName, "class " + instanceClassName + " does not exist");
		}

		try {
			ClipboardPage openedInstance = null;

			// find the name of the instance
			String instanceName = InstanceName.getInstanceName(aKeyPage, instanceClass);

			if (instanceClass.usesInheritance() || instanceClass.usesRuleResolution()) {
				// increment total rules and elapsed rules IO
				PALImpl pal = (PALImpl) mThread.getPAL();
				PALDuration ruleTimer = (PALDuration) pal.getStatVal(PALStatistic.oRuleIOElapsed);
				((PALCount) pal.getStatVal(PALStatistic.oRuleCount)).increment();
				ruleTimer.startRecursiveTiming();

				try {
					// No circumstance information is passed, so resolution uses only the class,
					// the name and the ruleset list.
					openedInstance = RuleResolver.resolveRule(instanceClass, instanceName, aRuleSetList, null, mDB);
				} finally {
					ruleTimer.stopTiming();
				}
			} else {
				openedInstance = Opener.openData(instanceClass, aKeyPage, null, null, null, false, true, true, mDB);
			}

			// find the rule name to record in the reference
			String ruleName;
			if (openedInstance != null) {
				ruleName = openedInstance.getString("pyRuleName");
			} else {
				ruleName = InstanceName.getRuleName(aKeyPage);
			}

			// add a reference for the rule
			if (instanceClass.isRule() && (mReferences != null)) {
				if (instanceClass.usesInheritance() || instanceClass.getName().equals("Rule-Obj-Class")) {
					String objectClassName = aKeyPage.getString("pyClassName");
					mReferences.addRuleReference(instanceClass.getName(), objectClassName, InstanceName.getFamilyName(instanceClass, aKeyPage), ruleName);
				} else {
					mReferences.addRuleReference(instanceClass.getName(), null, instanceName, ruleName);
				}
			}

			return openedInstance;
		} catch (DatabaseException ex) {
			oLog.error("There was a problem opening a database instance" + " (class: " + instanceClassName + "): " + ex.getMessage(), ex);
			throw ex;
		}
	}

	/**
	 * Determine whether the rule given by the keys exists in any of the
	 * classes. Sets .pyClassName on the keys to each class in turn.
	 */
	public boolean findRuleInClassSet(StringMap aKeys, Set classesToTry) throws DatabaseException {
		Iterator classItr = classesToTry.iterator();
		while (classItr.hasNext()) {
			String currentClass = (String) classItr.next();
			// This permanently overwrites pyClassName on the caller's keys. After a hit it holds
			// the matching class; after a miss it holds the last class tried. The order of the
			// tries follows the set's iterator.
			aKeys.putString("pyClassName", currentClass);
			String handle = findHandle(aKeys);
			if (handle != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Determine if the references being tracked contain any decision rule
	 * references
	 * 
	 * @return true if the references contain any decision rule references
	 */
	public boolean containsDecisionRuleReferences() {
		if (mReferences != null) {
			return mReferences.containsDecisionRuleReferences();
		}
		return false;
	}

	public void createReferencedRuleObjects(List aCreateTarget) {
		if (mReferences == null) {
			// Unlike the other reference methods, this one requires tracking to be on. It must be
			// called between start and stop.
			throw new IllegalStateException("No references available");
		}
		mReferences.createReferencedRuleObjects(aCreateTarget);
	}
}
