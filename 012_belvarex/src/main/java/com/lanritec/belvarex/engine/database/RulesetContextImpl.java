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
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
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
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.util.RuleSetSpecificationImpl;
import com.lanritec.belvarex.util.RulesetList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements com.lanritec.belvarex.pub.database.RulesetContext. Mostly provides the same functions as DatabaseImpl, but restricts rule
 * openings and finds to a single ruleset list and performs rule dependency tracking.
 */
public class RulesetContextImpl
    implements com.lanritec.belvarex.pub.database.RulesetContext
{
  public static final String COPYRIGHT =
      "Copyright (c) 2003  Acme Corp.";
  public static final String VERSION =
      ModuleVersion.register("$Id: RulesetContextImpl.java,v 1.42 2006/04/26 21:10:29 jdoe Exp $");

  private static final LogHelper oLog = new LogHelper(RulesetContextImpl.class);

  private DatabaseImpl mDB;

  // The ruleset list for this context
  private RulesetList mRulesetList;

  // The thread for this context
  private PRThreadImpl mThread;

  // The array of rules we were using
  private References mReferences = null;
  // The rule we were editing when we created this context
  private final ClipboardPage mEditedRule;

  /**
   * Sets up a ruleset context using the ruleset (or locked ruleset) of the given rule, and the thread and database of the given
   * database.
   *
   * @param aRulePage the rule being edited. Its ruleset determines the ruleset list of this context.
   * @param aDB the database this context uses.
   * @exception BadClassDefinitionException Thrown if the class of the rule is not defined.
   * @exception BadInputException Thrown if the given instance is not a rule, or its ruleset is bad.
   */
  public RulesetContextImpl(ClipboardPage aRulePage, DatabaseImpl aDB)
      throws DatabaseException
  {
    // Remember the rule we are editing.
    mEditedRule = aRulePage;

    // Remember the database.
    mDB = aDB;

    // Get the thread from the database.
    mThread = aDB.getThread();

    // Get the class of the rule and make sure it is valid
    String ruleClassName = aRulePage.getString("pxObjClass");
    // The class is checked before the ruleset is read, so a non-rule instance is rejected even if
    // its ruleset properties look valid.
    ClassDefinitionImpl ruleClass = ClassDefinitionImpl.getClass(ruleClassName);

    if (ruleClass == null)
    {
      throw new BadClassDefinitionException(ruleClassName, "trying to set up a ruleset context from a rule with a bad class: \"" + ruleClassName + "\"");
    }
    else if (!ruleClass.isRule())
    {
      throw new BadInputException("trying to set up a ruleset context from an instance whose class is not a rule: \"" + ruleClassName + "\"");
    }

    // Extract the ruleset name, and maybe version name from the rule
    RuleSetSpecificationImpl ruleset;
    try
    {
      ClipboardProperty lockedRulesetProperty = aRulePage.getIfPresent("pxInstanceLockedRuleSet");
      // A locked ruleset takes precedence over pyRuleSet, so a rule checked out into a locked
      // ruleset resolves against the ruleset it was locked into. An empty locked property counts
      // as absent.
      if ((lockedRulesetProperty != null) && !lockedRulesetProperty.isEmpty())
      {
        // We are editing a rule in a locked ruleset, so we will have
        // its actual ruleset context.
        String rulesetName = lockedRulesetProperty.getStringValue();
        // Read only when the locked ruleset name is set; here the version is always passed, even
        // if empty.
        String rulesetVersion = aRulePage.getString("pxInstanceLockedRuleSetVersion");
        ruleset = RuleSetSpecificationImpl.getInstance(rulesetName, rulesetVersion);
      }
      else
      {
        // Extract the ruleset from the rule's ruleset property.
        String rulesetName = aRulePage.getString("pyRuleSet");
        ClipboardProperty rulesetVersionProperty = aRulePage.getIfPresent("pyRuleSetVersion");

        // An absent version property and an empty one both mean "no version", so the unversioned
        // specification is used.
        if (rulesetVersionProperty == null || rulesetVersionProperty.getStringValue().length() == 0)
        {
          ruleset = RuleSetSpecificationImpl.getInstance(rulesetName);
        }
        else
        {
          ruleset = RuleSetSpecificationImpl.getInstance(rulesetName, rulesetVersionProperty.getStringValue());
        }
      }
    }
    catch (BadRulesetException ex)
    {
      // A bad ruleset on the rule is reported as bad input to the caller, keeping the original
      // exception as the cause.
      throw new BadInputException(ex, "trying to create a ruleset context for a rule with a bad ruleset: " + ex.getMessage());
    }

    // Build the dependent ruleset list of the rule's ruleset.
    mRulesetList = RuleResolver.getDependentRuleSetList(ruleset, aDB);
  }

  /**
   * Sets up a ruleset context using the ruleset named by the given properties of the rule, and the thread and database of the given
   * database.
   *
   * @param aRulePage the rule being edited.
   * @param aRuleSetNameProperty the name of the property holding the ruleset name.
   * @param aRuleSetVersionProperty the name of the property holding the ruleset version.
   * @param aDB the database this context uses.
   * @exception BadClassDefinitionException Thrown if the class of the rule is not defined.
   * @exception BadInputException Thrown if the given instance is not a rule, or its ruleset is bad.
   */
  public RulesetContextImpl(ClipboardPage aRulePage, String aRuleSetNameProperty, String aRuleSetVersionProperty, DatabaseImpl aDB)
      throws DatabaseException
  {
    // Remember the rule we are editing.
    mEditedRule = aRulePage;

    // Remember the database.
    mDB = aDB;

    // Get the thread from the database.
    mThread = aDB.getThread();

    // Get the class of the rule and make sure it is valid
    String ruleClassName = aRulePage.getString("pxObjClass");
    ClassDefinitionImpl ruleClass = ClassDefinitionImpl.getClass(ruleClassName);

    if (ruleClass == null)
    {
      throw new BadClassDefinitionException(ruleClassName, "trying to set up a ruleset context from a rule with a bad class: \"" + ruleClassName + "\"");
    }
    else if (!ruleClass.isRule())
    {
      throw new BadInputException("trying to set up a ruleset context from an instance whose class is not a rule: \"" + ruleClassName + "\"");
    }

    // Extract the ruleset name from the rule and get the specification
    RuleSetSpecificationImpl ruleset;
    try
    {
      String rulesetName = aRulePage.getString(aRuleSetNameProperty);
      ClipboardProperty rulesetVersionProperty = aRulePage.getIfPresent(aRuleSetVersionProperty);

      if (rulesetVersionProperty == null || rulesetVersionProperty.getStringValue().length() == 0)
      {
        ruleset = RuleSetSpecificationImpl.getInstance(rulesetName);
      }
      else
      {
        ruleset = RuleSetSpecificationImpl.getInstance(rulesetName, rulesetVersionProperty.getStringValue());
      }
    }
    catch (BadRulesetException ex)
    {
      throw new BadInputException(ex, "trying to create a ruleset context for a rule with a bad ruleset: " + ex.getMessage());
    }

    // The rule's own ruleset goes first, so it stays ahead of the dependents that are appended
    // after it.
    List rulesetList = new ArrayList();
    rulesetList.add(ruleset);
    // The empty set is passed fresh on each call. Its contents are not read back here.
    RuleResolver.addDependentRulesets(ruleset, rulesetList, new HashSet(), aDB);

    try
    {
      // The list is built with the requestor's first locale. If that locale is rejected, only a
      // fatal log is written, mRulesetList stays null, and the next line then fails on it.
      mRulesetList = RulesetList.getReadOnlyList(rulesetList, mThread.getLocaleName(0));
    }
    catch (InvalidLocaleException ilEx)
    {
      // This should never happen.
      oLog.fatal("Assetion failed - Requestor provided invalid localed while creating RuleSet list: " + ilEx.getMessage());
    }

    // Make sure the base ruleset is included.
    mRulesetList.makeSureBaseRulesetIsIncluded();
  }

  /**
   * Returns the ruleset list which we were created with.
   *
   * @return the ruleset list of this context
   */
  public RulesetList getRulesetList()
  {
    return mRulesetList;
  }

  /**
   * Begins tracking references. All opened rules will be recorded until stopTrackingReferences is called. When
   * stopTrackingReferences is called, the references collected will be written to the edited rule page. If stopTrackingReferences
   * is never called, no references will be written.
   * <p>
   * If tracking is already being done, this call will reset the tracking to start over.
   * </p>
   */
  public void startTrackingReferences()
  {
    // Replacing the collector throws away anything gathered so far. A second start therefore
    // restarts tracking; it does not append.
    mReferences = new References();
  }

  /**
   * Stops tracking references. If tracking is not being done, nothing will be done. Otherwise, the current references array will be
   * written to the editedRulePage, and future openings will not be tracked.
   */
  public void stopTrackingReferences()
  {
    // References are written only here, so a context that never calls stop never touches the
    // edited rule page. A second stop does nothing.
    if (mReferences != null)
    {
      // Write out the references array and forget we had one.
      mReferences.writeReferencesToPage(mEditedRule);
      // Clearing the field is what turns off tracking in every add method and in the open paths.
      mReferences = null;
    }
  }

  /**
   * Checks whether the given class is visible from this context. The class must exist and its ruleset must be in this context's
   * ruleset list.
   *
   * @param aClassName the name of the class to check the visibility of.
   * @return <code>true</code> if the class is visible from the context (its ruleset is in this context's ruleset list),
   * <code>false</code> if <code>aClassName</code> is not visible or not defined.
   */
  public boolean isClassVisible(String aClassName)
  {
    boolean canSee = false;

    // Get the class definition.
    ClassDefinitionImpl testClass = ClassDefinitionImpl.getClass(aClassName);

    if (testClass == null)
    {
      // An undefined class counts as not visible rather than raising an error.
      canSee = false;
    }
    else
    {
      String rulesetName = testClass.getRuleSetName();

      // Check that the ruleset list from this context should be able to get
      // at this class.
      canSee = getRulesetList().isAnyRulesetVersionInList(rulesetName);
    }

    return canSee;
  }

  /**
   * Opens an instance based on a page containing keys. Rules are resolved against this context's ruleset list. If the instance is a
   * rule and references are being tracked, it becomes an element of the rule dependencies of this context.
   * <p>
   * This context will verify that the rule is in one of its rulesets; if it is not, <tt>null</tt> is returned.
   * </p>
   *
   * @param aKeyPage has object keys. Cannot be a page with a property chain.
   * @return A page with the named page as the root. Actually, it will be the system-generated primary page of an instance corresponding
   * to the key page.
   * @exception BadClassDefinitionException thrown if class not found in the database.
   * @exception ConfigurationException thrown if the key page is not set up, or is set up badly, based on the requested class.
   * @exception MultipleCircumstancePropertiesException thrown if two or more properties with the same marked property and the same
   * circumstance values were found in the instance. This should not be possible unless the instance is inconsistent.
   * @exception MultipleRuleVersionException thrown if more than one version of an instance matches the given rule qualifiers best.
   * This should not be possible unless the rules are inconsistent.
   * @exception BadInputException thrown if the key page does not have its object class set.
   * @exception DatabaseException thrown by a underlying Database (see the Database class) which can't do the retrieval.
   */
  public ClipboardPage open(StringMap aKeyPage)
      throws BadClassDefinitionException, ConfigurationException, MultipleCircumstancePropertiesException,
      MultipleRuleVersionException, BadInputException, BadInstanceDataException, DatabaseException
  {
    // Rule references are recorded inside openByKeys, before the ruleset check below. So a rule
    // rejected here still appears in the tracked references.
    ClipboardPage resultPage = (ClipboardPage)openByKeys(aKeyPage, mRulesetList);

    // Verify that the returned page exists in the rule set specified by this context.
    if (resultPage != null)
    {
      ClipboardProperty rulesetProperty = resultPage.getIfPresent("pyRuleSet");
      if (rulesetProperty != null)
      {
        String ruleset = rulesetProperty.getStringValue();
        // A page with no pyRuleSet, or an empty one, is returned unchecked. This covers data
        // instances that carry no ruleset.
        if (ruleset.length() > 0 && !mRulesetList.isAnyRulesetVersionInList(ruleset))
        {
          // Opened a rule not in the context's ruleset, act like a rule was not found.
          return null;
        }
      }
    }

    return resultPage;
  }

  /**
   * Opens the default version of an instance based on a page containing keys. If the instance is a rule and references are being
   * tracked, it becomes an element of the rule dependencies of this context.
   * <p>
   * This context will verify that the rule is in one of its rulesets; if it is not, <tt>null</tt> is returned.
   * </p>
   *
   * @param aKeys has object keys. Cannot be a page with a property chain.
   * @return A page with the named page as the root. Actually, it will be the system-generated primary page of an instance corresponding
   * to the key page.
   * @exception BadClassDefinitionException thrown if class not found in the database.
   * @exception ConfigurationException thrown if the key page is not set up, or is set up badly, based on the requested class.
   * @exception MultipleCircumstancePropertiesException thrown if two or more properties with the same marked property and the same
   * circumstance values were found in the instance. This should not be possible unless the instance is inconsistent.
   * @exception MultipleRuleVersionException thrown if more than one version of an instance matches the given rule qualifiers best.
   * This should not be possible unless the rules are inconsistent.
   * @exception BadInputException thrown if the key page does not have its object class set, or the class cannot have instances.
   * @exception DatabaseException thrown by a underlying Database (see the Database class) which can't do the retrieval.
   */
  public ClipboardPage openDefault(StringMap aKeys)
      throws BadClassDefinitionException, ConfigurationException, MultipleCircumstancePropertiesException,
      MultipleRuleVersionException, BadInputException, BadInstanceDataException, DatabaseException
  {
    // This repeats the pxObjClass check from openByKeys because this path does not go through it.
    String instanceClassName = aKeys.getString("pxObjClass");
    if (instanceClassName == null || instanceClassName.equals(""))
    {
      oLog.error("Problem opening an instance: the object class property (pxObjClass) on the input page is not set.");
      throw new BadInputException("trying to open with a key page that does not have .pxObjClass set");
    }

    // Get the instance class definition.
    ClassDefinitionImpl instanceClass = ClassMap.getClassMap().getDef(instanceClassName);


    // If the class of the instance pointed to by aKey does not support instances, throw an
    // exception.
    if (!instanceClass.canWriteInstances())
    {
      // This is checked before any lookup, so classes that cannot have instances fail whatever
      // keys are given.
      throw BadInputException.createClassCannotHaveInstancesException(instanceClassName,
          "Cannot open an instance of class " + instanceClassName);
    }

    ClipboardPage resultPage = null;
    String instanceName = null;
    // Data classes are opened directly, without rule resolution or the rule I/O timer, and
    // instanceName stays null for them.
    if (!instanceClass.usesInheritance() && !instanceClass.usesRuleResolution())
    {
      resultPage = Opener.openDataByKeys(instanceClass, aKeys, null, null, false, true, true, mDB);
    }
    else
    {
      // Get the rule IO timer for statistics tracking
      PALImpl pal = (PALImpl)mThread.getPAL();
      PALDuration ruleTimer = (PALDuration)pal.getStatVal(PALStatistic.oRuleIOElapsed);
      ((PALCount)pal.getStatVal(PALStatistic.oRuleCount)).increment();
      // The timer is recursive so nested rule opens inside resolution do not double-count. The
      // finally block guarantees stopTiming pairs with this start, even on exceptions.
      ruleTimer.startRecursiveTiming();
      try
      {
        instanceName = InstanceName.getInstanceName(aKeys, instanceClass);
        resultPage = RuleResolver.openDefaultRule(instanceClass, instanceName, mRulesetList, mDB);
      }
      finally
      {
        // Stop the timer.
        ruleTimer.stopTiming();
      }
    }

    // If a rule is requested, and we're watching for that, make note of it.
    if (instanceClass.isRule() && mReferences != null)
    {
      // If the class doesn't do inheritance, and it isn't Rule-Obj-Class (the
      // version used to store rules whose class isn't known at compile time),
      // the instance is specific to a class - just use that.
      if (!instanceClass.usesInheritance() && !instanceClass.getName().equals("Rule-Obj-Class"))
      {
        // instanceName is null here when the class uses neither inheritance nor rule resolution,
        // because it is only set on the resolving path.
        mReferences.addRuleReference(instanceClass.getName(), null, instanceName);
      }
      else
      {
        // The actual rule type should be pyClassName
        String objectClassName = aKeys.getString("pyClassName");
        // Rule-Obj-Class and inheriting classes are recorded by family name plus pyClassName, not
        // by the full instance name.
        mReferences.addRuleReference(instanceClass.getName(), objectClassName, InstanceName.getFamilyName(instanceClass, aKeys));
      }
    }

    // Verify that the returned page exists in the rule set specified by this context.
    if (resultPage != null)
    {
      ClipboardProperty rulesetProperty = resultPage.getIfPresent("pyRuleSet");
      if (rulesetProperty != null)
      {
        String ruleset = rulesetProperty.getStringValue();
        // Same ruleset filter as open(): a rule from outside this context's list is reported as
        // not found.
        if (ruleset.length() > 0 && !mRulesetList.isAnyRulesetVersionInList(ruleset))
        {
          // Opened a rule not in the context's ruleset, act like a rule was not found.
          return null;
        }
      }
    }

    return resultPage;
  }

  /**
   * Opens rules for every circumstance value based on a page containing keys or a pzInsKey. Any successfully opened instances become
   * elements of the rule dependencies of this context.
   *
   * @param aInstancePage has object keys. Cannot be a page with a property chain.
   * @param aRuleInfo an object to be filled with the rule resolution information
   * @return A Map containing Strings as keys and ClipboardPages as values. Each key is the circumstance value as returned by
   * getPropertyMarkValue, and each key page contains the entire set of properties beginning with that mark as a root page. Actually,
   * they will be the system-generated primary pages of instances corresponding to the key page.
   * @exception DatabaseException thrown by a underlying Database (see the Database class) which can't do the retrieval.
   */
  public Map openForAllCircumstanceVals(StringMap aInstancePage, RuleResolutionInformation aRuleInfo)
      throws DatabaseException
  {
    // Circumstance resolution is delegated; this context is passed along so that the opened rules
    // can be recorded as references.
    return OldRuleResolver.openByKeys(aInstancePage, mRulesetList, aRuleInfo, mDB, this);
  }

  /**
   * Finds a version of a rule which is not the one provided, resolving against this context's ruleset list.
   *
   * @param aRulePage a page with the rule's keys properties. These can be as specific or vauge as the user wishes, but the closer it
   * is to a full set of keys, the better. Notably, if this is an abstract rule and the keys do not represent only one instance, the
   * results may be inappropriate.
   *
   * @return a page with the returned instance, or null if no returnable instance was found - either no match or a match of the same
   * version as the provided rule.
   *
   * @exception BadClassDefinitionException thrown if the class is not found in the database
   * @exception ConfigurationException thrown if the key page is not set up, or is set up badly, based on the ruleset list
   * or the requested class.
   * @exception MultipleCircumstancePropertiesException thrown if two or more properties with the same marked property and the same
   * circumstance values were found in the instance. This should not be possible unless the instance is inconsistent.
   * @exception MultipleRuleVersionException thrown if more than one version of an instance matches the given rule qualifiers best.
   * This should not be possible unless the rules are inconsistent.
   *
   * @exception BadInputException thrown if the given page has no object class, or its class uses neither rule resolution nor class
   * inheritance.
   *
   * @exception DatabaseException thrown by a underlying Database (see the Database class) which can't do the retrieval.
   *
   */
  public ClipboardPage getClosestVersion(ClipboardPage aRulePage)
      throws BadClassDefinitionException, ConfigurationException, MultipleCircumstancePropertiesException,
      MultipleRuleVersionException, BadInputException, BadInstanceDataException, DatabaseException
  {
    String instanceClassName = aRulePage.getString("pxObjClass");
    if (instanceClassName == null || instanceClassName.equals(""))
    {
      oLog.error("Problem getting a rule basis: the object class property (pxObjClass) on the input page is not set.");
      throw new BadInputException("trying to open with a key page that does not have .pxObjClass set");
    }

    // Get the instance class definition.
    ClassDefinitionImpl instanceClass = ClassDefinitionImpl.getClass(instanceClassName);
    if (instanceClass == null)
    {
      oLog.error("Cannot open the requested instance: class " + instanceClassName + " does not exist.");
      throw new BadClassDefinitionException(instanceClassName, "class " + instanceClassName + " does not exist");
    }

    // Get the objects timer for statistics tracking
    PALImpl pal = (PALImpl)mThread.getPAL();
    ((PALCount)pal.getStatVal(PALStatistic.oOtherIOCount)).increment();

    // There are two timers: the outer one measures the whole call, the inner one only rule I/O.
    // Each start has a matching stop in its own finally block.
    PALDuration timer = (PALDuration)pal.getStatVal(PALStatistic.oOtherIOElapsed);
    timer.startRecursiveTiming();

    ClipboardPage page;
    try
    {
      if (!instanceClass.usesInheritance() && !instanceClass.usesRuleResolution())
      {
        oLog.error("Trying to find the closest version of an instance of a class that does not use rule resolution or class inheritance: " + aRulePage.getString("pzInsKey"));
        // Thrown inside the try, so it is logged again by the DatabaseException catch below and
        // the outer timer is still stopped.
        throw new BadInputException("trying to find the closest version of an instance of a class that does not use rule resolution or class inheritance: " + aRulePage.getString("pzInsKey"));
      }

      PALDuration ruleTimer = (PALDuration)pal.getStatVal(PALStatistic.oRuleIOElapsed);
      ((PALCount)pal.getStatVal(PALStatistic.oRuleCount)).increment();

      ruleTimer.startRecursiveTiming();

      try
      {
        // Keep track of handles of rules we don't want to be returned
        // as closest versions.
        Set handleSet = new HashSet();

        // Get the handle
        ClipboardProperty handleProperty = aRulePage.getIfPresent("pzInsKey");
        if (handleProperty != null)
        {
          // Both the rule's own handle and its locked-copy handle are excluded, so the result is
          // never the rule itself or its checked-out copy.
          handleSet.add(handleProperty.getStringValue());
        }

        // Get the locked handle
        ClipboardProperty checkedOutHandleProperty = aRulePage.getIfPresent("pxInstanceLockedKey");
        if (checkedOutHandleProperty != null)
        {
          handleSet.add(checkedOutHandleProperty.getStringValue());
        }

        // Get the instance/family name of the rule.
        String instanceName = aRulePage.getString("pxInsName");
        // The computed instanceName is not passed to findClosestVersion, which receives the whole
        // page instead.
        if (instanceName.length() == 0)
        {
          // If it wasn't there, look for the (virtual) property that is the key.
          instanceName = InstanceName.getInstanceName(aRulePage, instanceClass);
        }

        page = RuleResolver.findClosestVersion(aRulePage, instanceClass, mRulesetList, handleSet, mDB);
      }
      finally
      {
        // Stop the timer.
        ruleTimer.stopTiming();
      }
    }
    catch (DatabaseException ex)
    {
      // The exception is logged here and rethrown unchanged, so callers still see the specific
      // subclass.
      oLog.error("There was a problem opening a database instance (class: " + instanceClassName + "): " + ex.getMessage(), ex);
      throw ex;
    }
    finally
    {
      timer.stopTiming();
    }

    return page;
  }

  /**
   * Checks whether the first page's class is a basis of the second page's class.
   *
   * @param aVersion1 a rule page whose pyClassName names the first class.
   * @param aVersion2 a rule page whose pyClassName names the second class.
   *
   * @return
   * <ul>
   * <li><tt>true</tt> if the first page's class is an ancestor of the second page's class</li>
   * <li><tt>false</tt> if if the first page's class is not a basis of the second, including the case where they are both in the same
   * class or either class is not defined</li>
   * </ul>
   */
  public boolean isBasisOf(ClipboardPage aVersion1, ClipboardPage aVersion2)
  {
    // Get the class of the first rule
    ClassDefinitionImpl class1 = ClassDefinitionImpl.getClass(aVersion1.getString("pyClassName"));
    // An undefined class on either page means no basis relation, so false is returned instead of
    // throwing.
    if (class1 == null)
    {
      return false;
    }

    // Get the class of the second rule
    ClassDefinitionImpl class2 = ClassDefinitionImpl.getClass(aVersion2.getString("pyClassName"));
    if (class2 == null)
    {
      return false;
    }

    // If it really is the exact same class, it is not a basis.
    if (class1 == class2)
    {
      // Identity comparison works because getClass returns the shared definition for a name, as
      // the shown lookups rely on.
      return false;
    }

    // Otherwise it is a basis if it is an ancestor.
    return class1.isAncestorOf(class2);
  }

  /**
   * Adds a reference to a rule to the references array being kept. If this is not being tracked, nothing happens.
   *
   * @param aRuleKeys a non-null page with the rule's keys properties in it. These must provide class information.
   */
  public void addRuleReference(StringMap aRuleKeys)
  {
    try
    {
      // getDef throws for an undefined class; the catch below turns that into "record nothing".
      ClassDefinition instanceClass = ClassMap.getClassMap().getDef(aRuleKeys.getString("pxObjClass"));

      // If a rule is requested, and we're watching for that, make note of it.
      if (instanceClass.isRule() && mReferences != null)
      {
        // If the class doesn't do inheritance, and it isn't Rule-Obj-Class (the
        // version used to store rules whose class isn't known at compile time),
        // the instance is specific to a class - just use that.
        if (!instanceClass.usesInheritance() && !instanceClass.getName().equals("Rule-Obj-Class"))
        {
          // Uses mDB's instance-name computation; the open paths use InstanceName directly.
          mReferences.addRuleReference(instanceClass.getName(), null, mDB.getInstanceName(aRuleKeys, instanceClass));
        }
        else
        {
          // The actual rule type should be pyClassName
          String objectClassName = aRuleKeys.getString("pyClassName");
          mReferences.addRuleReference(instanceClass.getName(), objectClassName, InstanceName.getFamilyName(instanceClass, aRuleKeys));
        }
      }
    }
    catch (BadClassDefinitionException ex)
    {
      // A rule of an undefined class is not recorded as a reference.
    }
  }

  /**
   * Adds a reference to a named page. If this is not being tracked, nothing happens.
   *
   * @param aPageName the name of a page to add to the references array.
   */
  public void addNamedPageReference(String aPageName)
  {
    // If we are tracking references, add our little page to it.
    if (mReferences != null)
    {
      mReferences.addNamedPageReference(aPageName);
    }
  }

  /**
   * Adds a reference to an api method. If this is not being tracked, nothing happens.
   *
   * @param aClassName the name of the class of the instance on which to perform the method.
   * @param aMethodName the name of the method to perform
   * @param aParameterTypes the names of the method's parameter classes
   */
  public void addAPIMethodReference(String aClassName, String aMethodName, String[] aParameterTypes)
  {
    // If we are tracking references, add our little method to it.
    if (mReferences != null)
    {
      mReferences.addAPIMethodReference(aClassName, aMethodName, aParameterTypes);
    }
  }

  /**
   * Validates the pages and classes of the edited rule. A bad rule class or object class is reported as a message on the edited
   * rule's property instead of being validated further.
   *
   * @param aPagesAndClassesProperty The edited instance's pagesAndClasses property
   * @param aParameterProperty the rule's parameter property, null if not present, or empty
   */
  public void validatePagesAndClasses(ClipboardProperty aPagesAndClassesProperty, ClipboardProperty aParameterProperty)
  {
    ClassDefinitionImpl instanceClass = null;

    // Get the class of the of the edited rule.
    String instanceClassName = mEditedRule.getString("pxObjClass");
    try
    {
      // A bad rule class is reported as a message on pxObjClass and validation stops there, with
      // no exception raised.
      instanceClass = ClassMap.getClassMap().getDef(instanceClassName);
    }
    catch (BadClassDefinitionException ex)
    {
      // We just need to report a bad class.
      mEditedRule.getProperty("pxObjClass").addMessage("Database-BadClassDef\t" + instanceClassName);
      return;
    }

    ClassDefinitionImpl objectClass = null;

    // Only classes that use inheritance get an object class qualifier. For all others objectClass
    // is passed on as null.
    if (instanceClass.usesInheritance())
    {
      // Get the object class property.
      ClipboardProperty objectClassProperty = mEditedRule.getIfPresent("pyClassName");

      // If present
      if (objectClassProperty != null)
      {
        // Get the object class definition - we ned it to send down a class qualifier.
        String objectClassName = objectClassProperty.getStringValue();
        try
        {
          objectClass = ClassMap.getClassMap().getDef(objectClassName);
        }
        catch (BadClassDefinitionException ex)
        {
          // Display an error on the property. We just need to report a bad class.
          objectClassProperty.addMessage("Database-BadClassDef-BadObjectClass\t" + objectClassName + "\tThis rule is invalid");
          // A bad pyClassName stops validation after flagging that property, so FUAManager is
          // never called with an undefined class.
          return;
        }
      }
    }

    FUAManager.validatePagesAndClasses(mEditedRule, objectClass, aPagesAndClassesProperty, aParameterProperty, this);
  }

  /**
   * {@inheritDoc}
   */
  public Dictionary getDictionary()
  {
    // A new dictionary is built on every call and bound to this context, so its lookups see this
    // context's ruleset list.
    return new DictionaryImpl(this);
  }

  /**
   * Finds the handle of the best rule for a requested instance, resolving against this context's ruleset list. Instances of classes
   * which use neither rule resolution nor class inheritance are looked up directly.
   *
   * @param aKeys has object keys. Cannot be a page with a property chain.
   *
   * @return A handle to the appropriate rule, or null if none was found.
   *
   * @exception BadInputException thrown if the key page contains no object class.
   *
   * @exception BadClassDefinitionException thrown if class not found in the database.
   * @exception ConfigurationException thrown if the key page is not set up, or is set up badly, based on the requested class.
   *
   * @exception DatabaseException thrown by an underlying Database (see the Database class) which can't do the finds
   */
  public java.lang.String findHandle(StringMap aKeys)
      throws DatabaseException
  {
    // Create return value return
    String openedInstance = null;

    String instanceClassName = aKeys.getString("pxObjClass");
    if (instanceClassName == null || instanceClassName.equals(""))
    {
      oLog.error("Problem opening an instance: the object class property (pxObjClass) on the input page is not set.");
      throw new BadInputException("trying to open with a key page that does not have .pxObjClass set");
    }

    // Get the instance class definition.
    ClassDefinitionImpl instanceClass = ClassDefinitionImpl.getClass(instanceClassName);
    if (instanceClass == null)
    {
      oLog.error("Cannot open the requested instance: class " + instanceClassName + " does not exist.");
      throw new BadClassDefinitionException(instanceClassName, "class " + instanceClassName + " does not exist");
    }

    try
    {
      // Computed for both branches, but only the rule-resolution branch uses it; the direct branch
      // builds its handle from the keys.
      String instanceName = InstanceName.getInstanceName(aKeys, instanceClass);

      if (!instanceClass.usesInheritance() && !instanceClass.usesRuleResolution())
      {
        // Let the database do the work to get the instance.
        String handle = InstanceName.getHandle(aKeys, instanceClass, mDB);
        // For data classes a handle is returned only if the instance exists, otherwise null. No
        // page is opened.
        if (mDB.doesInstanceExist(handle))
        {
          // Found one.
          openedInstance = handle;
        }
      }
      else
      {
        // Get the rule IO timer for statistics tracking
        PALImpl pal = (PALImpl)mThread.getPAL();
        PALDuration ruleTimer = (PALDuration)pal.getStatVal(PALStatistic.oRuleIOElapsed);
        ((PALCount)pal.getStatVal(PALStatistic.oRuleCount)).increment();

        ruleTimer.startRecursiveTiming();
        try
        {
          // Returns null when no rule in mRulesetList matches.
          openedInstance = RuleResolver.findBestRuleHandle(instanceClass, instanceName, mRulesetList, mDB);
        }
        finally
        {
          // Stop the timer.
          ruleTimer.stopTiming();
        }
      }
    }
    catch (DatabaseException ex)
    {
      oLog.error("There was a problem opening a database instance (class: " + instanceClassName + "): " + ex.getMessage(), ex);
      throw ex;
    }

    return openedInstance;
  }

/**
* Builds a comma-seperated list of the names of the rulesets in the given list.
*
* @param aRulesetList the ruleset list to describe.
* @return A string containing the quoted names of the rulesets, separated by commas.
*/
  static String getRulesetList(RulesetList aRulesetList)
  {
    // Go through the ruleset list and add each ruleset name to the fragment,
    // putting in commas as appropriate.
    Iterator rulesetIter = aRulesetList.iterator();

    // Get and use the first element.
    RuleSetSpecificationImpl ruleset = (RuleSetSpecificationImpl)rulesetIter.next();
    // The buffer is pooled and must be released after use. substring copies the text first, so the
    // returned string survives the release.
    StringBuffer list = StringBufferFactory.acquire(1024);
    // The first element is read with no hasNext check, so an empty list throws
    // NoSuchElementException. Example output for two rulesets A and B: 'A', 'B'.
    list.append("'").append(ruleset.getName()).append("'");

    // Add subsequent elements.
    while (rulesetIter.hasNext())
    {
      // Put in the comma, then the element.
      ruleset = (RuleSetSpecificationImpl)rulesetIter.next();
      list.append(", '").append(ruleset.getName()).append("'");
    }

    // Get the string and clean up
    String value = list.substring(0, list.length());
    StringBufferFactory.release(list);

    return value;
  }


  /**
   * Opens an instance based on a page containing keys. Rules are resolved against the given ruleset list; other instances are
   * opened directly. If the instance is a rule and references are being tracked, it is recorded.
   *
   * @param aKeyPage has object keys. Cannot be a page with a property chain.
   * @param aRuleSetList the ruleset list to resolve rules against.
   * @return A page with the named page as the root. Actually, it will be the system-generated primary page of an instance corresponding
   * to the key page.
   * @exception BadInputException thrown if the key page contains no object class.
   * @exception BadClassDefinitionException thrown if class not found in the database.
   * @exception DatabaseException and its subclasses will be thrown by the underlying Database (see the Database class) which can't do
   * the retrieval.
   */
  private Object openByKeys(StringMap aKeyPage, RulesetList aRuleSetList)
      throws DatabaseException
  {
    String instanceClassName = aKeyPage.getString("pxObjClass");
    if (instanceClassName == null || instanceClassName.equals(""))
    {
      oLog.error("Problem opening an instance: the object class property (pxObjClass) on the input page is not set.");
      throw new BadInputException("trying to open with a key page that does not have .pxObjClass set");
    }

    // Get the instance class definition.
    ClassDefinitionImpl instanceClass = ClassDefinitionImpl.getClass(instanceClassName);
    if (instanceClass == null)
    {
      oLog.error("Cannot open the requested instance: class " + instanceClassName + " does not exist.");
      throw new BadClassDefinitionException(instanceClassName, "class " + instanceClassName + " does not exist");
    }

    Object openedInstance = null;
    try
    {
      // Computed before the branch because the reference-tracking step below needs it for both
      // kinds of class.
      String instanceName = InstanceName.getInstanceName(aKeyPage, instanceClass);

      if (!instanceClass.usesInheritance() && !instanceClass.usesRuleResolution())
      {
        openedInstance = Opener.openDataByKeys(instanceClass, aKeyPage, null, null, false, true, true, mDB);
      }
      else
      {
        // Get the rule IO timer for statistics tracking
        PALImpl pal = (PALImpl)mThread.getPAL();
        PALDuration ruleTimer = (PALDuration)pal.getStatVal(PALStatistic.oRuleIOElapsed);
        ((PALCount)pal.getStatVal(PALStatistic.oRuleCount)).increment();

        ruleTimer.startRecursiveTiming();
        try
        {
          // Resolution uses the list passed in, not mRulesetList, so callers choose which list
          // applies.
          openedInstance = RuleResolver.resolveRule(instanceClass, instanceName, aRuleSetList, null, mDB);
        }
        finally
        {
          // Stop the timer.
          ruleTimer.stopTiming();
        }
      }

      // If a rule is requested, and we're watching for that, make note of it.
      if (instanceClass.isRule() && mReferences != null)
      {
        // If the class doesn't do inheritance, and it isn't Rule-Obj-Class (the
        // version used to store rules whose class isn't known at compile time),
        // the instance is specific to a class - just use that.
        if (!instanceClass.usesInheritance() && !instanceClass.getName().equals("Rule-Obj-Class"))
        {
          mReferences.addRuleReference(instanceClass.getName(), null, instanceName);
        }
        else
        {
          // The actual rule type should be pyClassName
          String objectClassName = aKeyPage.getString("pyClassName");
          // The reference uses the family name, so any version of the rule in the family satisfies
          // the dependency.
          mReferences.addRuleReference(instanceClass.getName(), objectClassName, InstanceName.getFamilyName(instanceClass, aKeyPage));
        }
      }
    }
    catch (DatabaseException ex)
    {
      // Logs and rethrows unchanged; the BadInputException and BadClassDefinitionException above
      // are thrown before this try and are not logged here.
      oLog.error("There was a problem opening a database instance (class: " + instanceClassName + "): " + ex.getMessage(), ex);
      throw ex;
    }

    return openedInstance;
  }
}
