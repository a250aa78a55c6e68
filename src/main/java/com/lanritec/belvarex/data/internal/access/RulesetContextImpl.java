package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.IRulesetContext;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.exec.external.basic.DependentRuleSetList;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.HashStringMapFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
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
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.AppInfo;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The default IRulesetContext implementation.
 *
 */

public class RulesetContextImpl implements IRulesetContext
{
  private static final String VERSION =
    ModuleVersion.register( "$Id: RulesetContextImpl.java 207257 2016-08-07 14:53:34Z builduser $" );
  private static final LogHelper oLog = new LogHelper( RulesetContextImpl.class );
  /** All opens in a start/stop tracking reference block will have their references added to the rule being edited. */
  private final ClipboardPage mEditedRule;
  /** The program-order list of rulesets that are applicable */
  private DependentRuleSetList mRulesetList;
  /** The hashcode of the ruleset list */
  private String mRuleSetListHash;
  /** The database object that this RulesetContext is associated with. */
  private EngineDatabase mDB;
  /** ruleset to which the rule being edited belongs */
  private RuleSetSpecification mRuleSetSpec;
  /** holds the references collected while reference tracking is active */
  private References mReferences = null;

  private IPRThread mThread;

  /** Constructor that takes a rule page. If present and not empty, the lock properties (pxInstanceLockedRuleSet and
   * pxInstanceLockedRuleSetVersion) are used for the ruleset context; otherwise the "base" properties (pyRuleSet and
   * pyRuleSetVersion) are used.
   *
   * @param aDB A db connection.
   * @param aRulePage The rule to set up the ruleset context for; at least the .pxObjClass property is
   * required for this constructor.
   */
  public RulesetContextImpl(ClipboardPage aRulePage, EngineDatabase aDB)
    throws DatabaseException
  {
    mEditedRule = aRulePage;
    mDB = aDB;
    mThread = aDB.getThread();
    // check arguments
    String ruleClassName=aRulePage.getString("pxObjClass");
    if (oLog.isDebugEnabled()) oLog.debug("Looking up Class Definition for rule: "+aRulePage.getString("pzInsKey"));
    // Resolves the class named by pxObjClass; a missing class and a non-rule class are rejected
    // separately so the caller can tell a bad class definition from bad input.
    ClassDefinition ruleClass=DataProviderBridge.get().getClass(ruleClassName);

    if(ruleClass==null)
    {
      throw new BadClassDefinitionException(ruleClassName,
      "trying to set up a ruleset context from a rule with a bad class: \"" + ruleClassName + "\"");
    }
    else if (!ruleClass.isRule())
    { // caller passed us some bad input
      throw new BadInputException("trying to set up a ruleset context from an instance whose class is not a rule: \""
        + ruleClassName + "\"");
    }

    //validating the rule is already done above
    RuleSetSpecification ruleset = getRuleSetOfRule(aRulePage);
    
    if( ruleset == null)
    {
    	oLog.infoForced("Error in retrieving ruleset from this page, " + aRulePage);
    	throw new BadInputException("No ruleset found for rule: \"" + aRulePage.getString("pzInsKey") + "\"");
    }
     
    // copy local data
    mRuleSetSpec = ruleset;
    // The dependent list can come back null; that is only logged here, so later calls on
    // mRulesetList, such as open and getListOfRulesets, must tolerate it.
    mRulesetList = RuleResolver.getDependentRuleSetList(ruleset, aDB);
    if(mRulesetList==null)
      oLog.error(" RulesetContextImpl, rulesetList is null. ruleset="+mRuleSetSpec);
    // The hash is always recomputed together with the list; resolution calls receive both, so they
    // must be kept in step whenever mRulesetList changes.
    mRuleSetListHash=PREngineProvider.getSession().static_AuthorizationUtils().getHashForList(mRulesetList);
    if (oLog.isDebugEnabled()) oLog.debug("Found RuleSetSpecification for rule: "+aRulePage.getString("pzInsKey"));
  }

    /**
     * This method is used to re-resolve the dependent rulesets, i.e. use the latest ruleset versions as in RSV.
     */
    @Override
    public void updateRulesetContext()
    {
        //load the ruleset list from db:
        RulesetList rulesetList = null;
        try
        {
            // If this lookup throws, rulesetList stays null and the loop below fails on size();
            // the error is logged but processing does not stop.
            rulesetList = RuleResolver.getDependentRuleSetList(mRuleSetSpec, mDB);
        }
        catch (DatabaseException e)
        {
            oLog.error("DatabaseException in getting the dependentrulesetlist while updating the rulesetlist context", e);
        }

        // now for each ruleset in the rulesetlist, retrieve the latest version and construct the new rulesetlist whole set again
        List<RuleSetSpecification> latestVersions = new ArrayList<RuleSetSpecification>();
        for (int i = 0; i < rulesetList.size(); i++)
        {
            RuleSetSpecification currentVersionSpec = rulesetList.get(i);
            // Pega-ProcessCommander is skipped here because it is passed separately as the base
            // ruleset to invokeRuleResolutionAddDependentRulesets below.
            if (!currentVersionSpec.getName().equals("Pega-ProcessCommander"))
            {
                ArrayList<RuleSetSpecification> currentRuleSetSpecs = new ArrayList<RuleSetSpecification>();
                try
                {
                    // Candidates are tried in order: first the name with its two-digit major
                    // version, then the bare name. For example, a spec named MyApp with major 7
                    // yields "MyApp:07" and then "MyApp", so the highest version within major 7 is
                    // preferred over the highest overall.
                    if (currentVersionSpec.getMajorVersion() > 0)
                    {

                        // The "00" pattern pads the major version to two digits, so 7 becomes "07"
                        // and 12 stays "12".
                        DecimalFormat formatter = new DecimalFormat("00");
                        String currentRuleSetMajor =
                                currentVersionSpec.getName()
                                        + ":"
                                        + formatter.format(currentVersionSpec
                                        .getMajorVersion());
                        currentRuleSetSpecs.add(PREngineProvider.getExec().getRuleSetSpecificationCache()
                                .getInstance(currentRuleSetMajor));
                    }
                    currentRuleSetSpecs.add(PREngineProvider.getExec().getRuleSetSpecificationCache()
                            .getInstance(currentVersionSpec.getName()));
                }
                catch (BadRulesetException e)
                {
                    oLog.error(e.getMessage(), e);
                }
                boolean found = false;
                for (RuleSetSpecification currentSpec : currentRuleSetSpecs)
                {
                    ClipboardPage rsvInstance = null;
                    try
                    {
                        // Each failure is logged and the candidate is skipped, so one missing or
                        // broken version does not stop the rest of the rebuild.
                        rsvInstance = mDB.getHighestRuleSetMatchingSpec(currentSpec);
                    }
                    catch (DatabaseException e)
                    {
                        oLog.error(e.getMessage(), e);
                    }
                    if (rsvInstance == null)
                    {
                        continue;
                    }

                    String name = rsvInstance.getString("pyRuleSetName");
                    String version = rsvInstance.getString("pyRuleSetVersionID");

                    RuleSetSpecification newVersionSpec = null;
                    try
                    {
                        // The trailing true is passed through to the cache as given; the spec is
                        // built from the name and version found on the highest matching RSV
                        // instance.
                        newVersionSpec =
                                PREngineProvider.getExec().getRuleSetSpecificationCache()
                                        .getInstance(mDB, name, version, true);
                    }
                    catch (DatabaseException e)
                    {
                        oLog.error(e.getMessage(), e);
                    }
                    if (newVersionSpec != null)
                    {
                        latestVersions.add(newVersionSpec);
                        found = true;
                        // Only the first candidate that resolves is used, so the major-specific
                        // match wins whenever it exists.
                        break;
                    }
                }
                // A ruleset with no resolvable candidate is left out of the new list and only a
                // warning is logged.
                if (!found)
                {
                    oLog.warnForced("Unable to acquire a specification for "
                            + currentVersionSpec.getName());
                }
            }
        }
        try
        {
            RuleSetSpecification baseRuleSet = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance("Pega-ProcessCommander");
            // The dependents of the base ruleset are added to latestVersions before the pooled
            // list is built.
            DataProviderBridge.get().invokeRuleResolutionAddDependentRulesets(baseRuleSet, latestVersions, mDB);
        }
        catch (BadRulesetException e)
        {
            oLog.error(e.getMessage(), e);
        }

        // The list and its hash are replaced together, and the session's ruleset index table and
        // cache are repopulated from the new list.
        mRulesetList = PREngineProvider.getExec().getDependentRuleSetListPool().get(mRuleSetSpec, latestVersions, mDB);
        mRuleSetListHash = PREngineProvider.getSession().static_AuthorizationUtils().getHashForList(mRulesetList);

        PREngineProvider.getSession().populateRuleSetIndexTableAndCache(mRulesetList);
    }



  /** Constructor that takes a page, a ruleset name property pointer, and a ruleset version property pointer. If the
   * ruleset version property is missing or empty, only the ruleset name is used.
   *
   * @param aRulePage The rule to set up the ruleset context for; at least the .pxObjClass property is
   * required for this constructor.
   * @param aRuleSetNameProperty A property reference pointing to the ruleset name to use.
   * @param aRuleSetVersionProperty A property reference pointing to the ruleset version to use.
   * @param aDB A db connection.
   */

  public RulesetContextImpl(final ClipboardPage aRulePage, final String aRuleSetNameProperty,
    final String aRuleSetVersionProperty, final EngineDatabase aDB)
    throws DatabaseException
  {
    mEditedRule = aRulePage;
    mDB = aDB;
    mThread = aDB.getThread();
    // check arguments
    String ruleClassName=aRulePage.getString("pxObjClass");
    ClassDefinition ruleClass=DataProviderBridge.get().getClass(ruleClassName);

    if(ruleClass==null)
    {
      throw new BadClassDefinitionException(ruleClassName,
      "trying to set up a ruleset context from a rule with a bad class: \"" + ruleClassName + "\"");
    }
    else if(!ruleClass.isRule())
    { // caller passed us some bad input
      throw new BadInputException("trying to set up a ruleset context from an instance whose class is not a rule: \""
        + ruleClassName + "\"");
    }

    RuleSetSpecification ruleset;
    try
    {
      String rulesetName = aRulePage.getString(aRuleSetNameProperty);
      // getIfPresent is used so that a version property that is missing from the page is treated
      // the same as an empty one.
      ClipboardProperty rulesetVersionProperty = aRulePage.getIfPresent(aRuleSetVersionProperty);

      // With no version, the spec is built from the ruleset name alone.
      if ( (rulesetVersionProperty==null) || (rulesetVersionProperty.getStringValue().length()==0) )
      { // ruleset version was empty
        ruleset = PREngineProvider.getExec().getRuleSetSpecificationCache()
            .getInstance(rulesetName);
      }
      else
      { // ruleset version was not empty
        ruleset = PREngineProvider.getExec().getRuleSetSpecificationCache()
            .getInstance(rulesetName, rulesetVersionProperty.getStringValue());
      }
    }
    catch (BadRulesetException ex)
    {
      // A bad ruleset is rethrown as BadInputException, unlike the page-only constructor, which
      // goes through getRuleSetOfRule and checks for null.
      throw new BadInputException(ex, "trying to create a ruleset context for a rule with a bad ruleset: " + ex.getMessage());
    }

    // copy local data
    mRuleSetSpec = ruleset;
    mRulesetList = RuleResolver.getDependentRuleSetList(ruleset, aDB);
    if(mRulesetList==null)
      oLog.error(" RulesetContextImpl, rulesetList is null. ruleset="+ruleset);
    mRuleSetListHash=PREngineProvider.getSession().static_AuthorizationUtils().getHashForList(mRulesetList);
  }

  @SuppressWarnings("unchecked")
  private List<RuleSetSpecification> getUnlocalizedList(AppInfo basicAppInfo)
  {
    List<RuleSetSpecification> unlocalizedRSL = new ArrayList<RuleSetSpecification>();
    AppInfo anAppInfo = basicAppInfo;
    do
    {
      Iterator<RuleSetSpecification> iter = anAppInfo.getRuleSets().iterator();
      while (iter.hasNext())
      {
        unlocalizedRSL.add(iter.next());
      }
    }
    while ( (anAppInfo = anAppInfo.getBuiltOn()) != null);
    return unlocalizedRSL;
  }

  /** Returns the program-order list of rulesets that are in the RulesetContext.
   *
   * @return The program-order list of rulesets that are available from this ruleset context.
   */
  @Override
  public RulesetList getRulesetList()
  {
    return mRulesetList;
  }

  /** Returns the unique hash for the rulesets list in the ruleset context.
   *
   * @return A string identifying the current rulesetlist.
   */
  @Override
  public String getRuleSetListHash()
  {
    return mRuleSetListHash;
  }

  /** Start tracking references; every time a rule is opened, a record of the openat is made and used later if required.
   * No nesting or checking for repeat calls is done, so be sure to call stopTrackingReferences() to end the references
   * capture, or the object that keeps track of the references, "mReferences" will accumlate all open references.
   */
  @Override
  public void startTrackingReferences()
  {
    // The dependent list is refreshed before tracking starts, so references resolve against
    // current dependencies. Calling this again while tracking is active throws away any references
    // collected so far.
    checkForDependencyChanges();
    mReferences = new References();
  }

  /** Stop tracking references and write the collected references to the rule being edited. Does nothing if
   * reference tracking is not active.
   */
  @Override
  public void stopTrackingReferences()
  {
    if (mReferences!=null)
    {
      // References are written to the rule page given at construction, and tracking ends by
      // clearing mReferences.
      mReferences.writeReferencesToPage(mEditedRule);
      mReferences=null;
    }
  }

  /** Return true if the given class can be seen from the point of view of this RulesetContext. The idea is that
   * non-privileged classes can be hidden from all but the rulesets needing to get to them; however, classes that are
   * used by more than one ruleset must be visible everywhere. Basically, if the ruleset of the requested class is in
   * the dependent rulesetlist for this RulesetContext, then that class can be seen from this point of view. If it's
   * not, then false.
   *
   * @param aClassName The class to check.
   * @return True if the given class can be seen from the rulesetlist in this RulesetContext.
   */
  @Override
  public boolean isClassVisible(String aClassName)
  {
    ClassDefinition testClass = DataProviderBridge.get().getClass(aClassName);
    // A class that cannot be found is treated as not visible instead of raising an error.
    if (testClass==null) return false;

    String rulesetName = testClass.getRuleSetName();
    // Visibility depends only on the ruleset name; the version is ignored.
    return getRulesetList().containsIgnoreVersion(rulesetName);
  }

  /**
   * Open a rule based on the content of the key page.
   * @param aKeyPage A page containing the minimum data necessary to open the object.
   *  Must contain an instance class (pxObjClass).
   * @return The ClipboardPage object for the opened rule, or null if no rule was found.
   * @throws BadClassDefinitionException Thrown if the class does not exist.
   */
  @Override
  public ClipboardPage open(StringMap aKeyPage)
  throws BadClassDefinitionException, ConfigurationException,
  MultipleCircumstancePropertiesException, MultipleRuleVersionException, BadInputException,
  BadInstanceDataException, DatabaseException
  {
    // openByKeys also records a reference when tracking is active, so a page that is hidden below
    // is still recorded as a reference.
    ClipboardPage resultPage = (ClipboardPage) openByKeys(aKeyPage, mRulesetList,mRuleSetListHash);
    if (resultPage!=null)
    { // the open was successful
      ClipboardProperty rulesetProperty = resultPage.getIfPresent("pyRuleSet");
      if (rulesetProperty!=null)
      { // the page has a ruleset
        String ruleset = rulesetProperty.getStringValue();
        if (ruleset.length()>0)
        { // the result page, if not null, should have a ruleset
          // A page whose ruleset is not in this context's list is hidden by returning null. Pages
          // with no pyRuleSet, or an empty one, are always returned.
          if (!mRulesetList.containsIgnoreVersion(ruleset))
          { // oops! this instance is not visible in this context
            resultPage=null;
          }
        }
      }
    }
    return resultPage;
  }

  /**
   * Open a rule based on the content of the key page. This open does full opens of declarative classes with the
   * results being placed in the instance if found. This differs from the open method in behavior, but not in interface.
   * @param aKeys A page containing the minimum data necessary to open the object.
   * Must contain an instance class (pxObjClass).
   * @return The ClipboardPage object for the default opened rule, or null if no rule was found.
   * @throws BadInputException Either the key page given to the open method was malformed, or the call to this method
   * was invalid. The message specifies the problem.
   * @throws DatabaseException An unrecoverable error occurred while attempting to open the object.
   */
  @Override
  public ClipboardPage openDefault(StringMap aKeys)
  throws BadClassDefinitionException, ConfigurationException,
  MultipleCircumstancePropertiesException, MultipleRuleVersionException, BadInputException,
  BadInstanceDataException, DatabaseException
  {
    // check arguments
    String instanceClassName = aKeys.getString("pxObjClass");
    if ((instanceClassName!=null) && (!instanceClassName.equals("")) )
    { // got a instance class to open
      // check argument
      EngineClassDefinition.I instanceClass = DataProviderBridge.get().getClassMap().getDef(instanceClassName);
      ClipboardPage resultPage = null;  // this is what the method returns; null means no instance found, and that is okay
      // getDef is expected to throw BadClassDefinitionException for an unknown class, so
      // instanceClass is not null-checked here.
      if(!instanceClass.canWriteInstances())
      { // caller passed us some invalid data
        throw BadInputException.createClassCannotHaveInstancesException(instanceClassName, "Cannot open an instance of class " + instanceClassName);
      }
      String instanceName = null;  // need this for failed opens
      // Classes that use neither inheritance nor rule resolution are opened directly by key; every
      // other class goes through rule resolution.
      if ( (!instanceClass.usesInheritance()) && (!instanceClass.usesRuleResolution()) )
      { // this class has by-name instances, so let's get just that instance
        resultPage = new Opener((DatabaseImpl)mDB).openData(instanceClass,
          aKeys,null,null,null,false,
        true,true);        
      }
      else //rule resolution
      { // this is a rule class, let's do a rule resolution
        IPAL pal = (IPAL)mThread.getPAL();
        PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
        // Rule I/O time and the rule count are recorded; the finally block stops the timer even
        // when resolution throws.
        PALDuration ruleTimer = (PALDuration) pal.getStatVal(psf.getRuleIOElapsed());
        ((PALCount)pal.getStatVal(psf.getRuleCount())).increment();
        ruleTimer.startRecursiveTiming();
        try {
          instanceName = DataProviderBridge.get().getInstanceName().getInstanceName(aKeys, instanceClass);
          resultPage = RuleResolver.openDefaultRule(instanceClass, instanceName, mRulesetList, mRuleSetListHash, mDB);
        }
        finally {
          ruleTimer.stopTiming();
        }
      }
      // When nothing was found, the rule name for the reference is taken from the keys, so failed
      // opens are recorded too.
      String ruleName = resultPage!= null?
                        resultPage.getString("pyRuleName"):
                        DataProviderBridge.get().getInstanceName().getRuleName(aKeys);
      String aMethodStatus = "";
      if(resultPage!=null)
        aMethodStatus = resultPage.getString("pyMethodStatus");
      // ADD REFERENCE
      if( (instanceClass.isRule()) && (mReferences !=null) )
      { // this is a rule, and we're tracking references, so add a reference
        // Rule-Obj-Class is recorded by family even though it does not use inheritance, the same
        // as inheritable rule types.
        if( (!instanceClass.usesInheritance())
            && (!instanceClass.getName().equals("Rule-Obj-Class"))) {

          if( (resultPage !=null) ) {
            // After a successful open, the instance name is taken from pxInsName on the result
            // page and replaces the one built from the keys.
            instanceName = resultPage.getString("pxInsName");
          }

          String aUsage = getUsageForReferenceRule(resultPage, aMethodStatus);
          // For Rule-Declare-Pages, the embedded class of the named data page is stored as the
          // object class; every other class stores null there.
          mReferences.addRuleReference(
            instanceClass.getName(), "Rule-Declare-Pages"
            .equals(instanceClassName) ? mThread.getDeclarativePageUtils()
                .getEmbeddedClassOfDeclarePage(aKeys.getString("pyPageName")) : null,
            instanceName, ruleName, aMethodStatus, aUsage);
        }
        else { //Inheritable rules e.g. Rule-Obj-When or rules of type "Rule-Obj-Class"?
          // get the "family" property from the key page that was used to do the rule resolution
          String objectClassName = aKeys.getString("pyClassName");
          // The rule's own method status is overridden with "Deprecated-Class" when the rule type
          // named by pyClassName is deprecated.
          String aMethodStatusToAdd = getMethodStatusForReferenceRule(objectClassName, aMethodStatus);
          String aUsageToAdd = getUsageForReferenceRule(resultPage, aMethodStatusToAdd);

          mReferences.addRuleReference(
          instanceClass.getName(),objectClassName, DataProviderBridge.get().getInstanceName().getFamilyName(instanceClass, aKeys),
          ruleName, aMethodStatusToAdd, aUsageToAdd);
        }
      }

      if (resultPage != null)
      { // the open was successful
        ClipboardProperty rulesetProperty = resultPage.getIfPresent("pyRuleSet");
        if (rulesetProperty != null)
        { // the page has a ruleset
          String ruleset = rulesetProperty.getStringValue();
          if (ruleset.length()>0)
          { // the result page, if not null, should have a ruleset
            // The visibility filter is applied after the reference is recorded, the same as in
            // open.
            if (!mRulesetList.containsIgnoreVersion(ruleset))
            { // oops! this instance is not visible in this context
              resultPage = null;
            }
          }
        }
      }
      return resultPage;
    }
    else
    { // no class to open
      oLog.error("Problem opening an instance: the object class property (pxObjClass) on the input page is not set.");
      throw new BadInputException("trying to open with a key page that does not have .pxObjClass set");
    }
  }


  /** Opens all circumstance versions of the given rule, delegating to the OldRuleResolver.
   *
   * @param aInstancePage A page containing the keys necessary to open the instances.
   * @param aRuleInfo Optional. A rule info struct to hold any compatibility data that is needed.
   * @return A map of the found rule pages keyed by their circumstance and rules values.
   */
  @Override
  public Map openForAllCircumstanceVals(StringMap aInstancePage, RuleResolutionInformation aRuleInfo)
  throws DatabaseException
  {
    // The map is keyed by circumstance and rules values; this context is passed along as well.
    return OldRuleResolver.openByKeys(aInstancePage, mRulesetList, mRuleSetListHash , aRuleInfo, mDB , this);
}

  /**
   * Open rule utility functions based on the content of the key page.
   * This opens all the library and function combinations present in key page.
   * @param aKeyPage A page containing the minimum data necessary to open the object.
   *  Must contain an instance class (pxObjClass).
   * @throws BadClassDefinitionException Thrown if the class does not exist.
   * @throws BadInputException Thrown if the key page does not have .pxObjClass set.
   * @throws DatabaseException
   */
  @Override
  public void openRuleUtilityFunction(StringMap aKeyPage)
  throws DatabaseException, BadClassDefinitionException, BadInputException
  {
    // check arguments
    String instanceClassName = aKeyPage.getString("pxObjClass");
    if ((instanceClassName!=null) && (!instanceClassName.equals("")) )
    { // got a instance class to open

      // check argument
      ClassDefinition instanceClass = DataProviderBridge.get().getClass(instanceClassName);
      if (instanceClass==null)
      { // class not found
        oLog.error("Cannot open the requested instance: class "+instanceClassName+" does not exist.");
        throw new BadClassDefinitionException(instanceClassName,
          "class " + instanceClassName + " does not exist");
      }

      // The list page receives the raw query results under pxResults. pyRuleResolveResults is set
      // before the query runs.
      ClipboardPage listPage = mThread.createPage("Code-Pega-List","");
      listPage.putString("pyObjClass","Rule-Utility-Function");
      listPage.putString("pyRuleResolveResults","true");

      // try to open the requested instance
      try
      {
          EngineDatabaseTable classTableName = DataProviderBridge.get().getClassMap().getTableName(instanceClass.getName(), mDB);
          DatabaseTableKey tableKey = new DatabaseTableKey(classTableName);
          TableInformation tableInfo = TableInformationMapImpl.getDBTableMap().get(tableKey, mDB);
           
          String functionName =aKeyPage.getString("pyFunctionName");
          String libraryName = aKeyPage.getString("pyLibraryName");
          // single quotes are doubled as the values are placed in SQL string literals
          functionName = functionName==null?"":functionName.replace("'", "''");
          libraryName =libraryName==null?"":libraryName.replace("'", "''");
             StringBuilder query=StringBuilderFactory.acquire(8192);
            query.append("select ");
            query.append("pxInsId as \"pxInsId\" ,pxInsName as \"pxInsName\",pyFunctionName as \"pyFunctionName\",pyMethodName as \"pyMethodName\",pyRuleName as \"pyRuleName\",pyRuleSet as \"pyRuleSet\",pyRuleSetVersion as \"pyRuleSetVersion\",pzInsKey as \"pzInsKey\"");
            query.append(" from ");
            query.append(classTableName.getFullyQualifiedTableName());
            query.append(" where pxObjClass = ");
            query.append("'").append(instanceClass.getName()).append("'");
            query.append(" and pyLibraryName = ");
            query.append("'").append(libraryName).append("'");
            // A function matches either on pyMethodName, or on pyFunctionName when pyMethodName is
            // null.
            query.append(" and ((pyMethodName = ");
            query.append("'").append(functionName).append("')");
            query.append(" or (pyMethodName is null and pyFunctionName =");
            query.append("'").append(functionName).append("'))");
            // Soft-deleted rows are excluded only when the table actually has a pzDeleted column.
            if ( tableInfo.hasDeletedColumn() )
            {
              query.append(" and ").append("(pzDeleted is null or pzDeleted = 'false')");
            }
          // exchangeForString releases the pooled builder back to the factory, so query must not
          // be used after this call.
          mDB.executeRDB(StringBuilderFactory.exchangeForString(query), listPage);

          ClipboardProperty resultList = listPage.getProperty("pxResults");
          // iterate over the results list and do follow up open for each result
          // add reference with the result insName + methodName + result RuleName
          Iterator i = resultList.iterator();
          while(i.hasNext()){
            ClipboardPage oneRule = ((ClipboardProperty)i.next()).getPageValue();
            String ruleName = oneRule.getString("pyRuleName");
            String insName = oneRule.getString("pxInsId");
            String methodName = oneRule.getString("pyMethodName");
            // pyClassName and pyMethodStatus are not among the selected columns, so these values
            // are whatever the result pages hold without them.
            String objectClassName = oneRule.getString("pyClassName");
            String aMethodStatus = oneRule.getString("pyMethodStatus");
            String aMethodStatusToAdd = getMethodStatusForReferenceRule(objectClassName, aMethodStatus);
            String aUsageToAdd = getUsageForReferenceRule(oneRule, aMethodStatusToAdd);

            // The query still runs when tracking is off; only the recording of references depends
            // on mReferences.
            if( (instanceClass.isRule()) && (mReferences!=null) ) {
              mReferences.addRuleReference(
                instanceClass.getName(),null, insName,
                ruleName, methodName, aMethodStatusToAdd, aUsageToAdd);
            }
          }
       }
      catch (DatabaseException ex)
      { // log error and re-throw database exception
        oLog.error("There was a problem opening a database instance (class: "+instanceClassName+"): "+ex.getMessage(), ex);
        throw ex;
      }
    }
    else
    { // no class to open
      oLog.error("Problem opening an instance: the object class property (pxObjClass) on the input page is not set.");
      throw new BadInputException("trying to open with a key page that does not have .pxObjClass set");
    }
  }

  /**
   * This method adds Rule-Utility-Function references, e.g. whenever a function calls another function.
   */
  @Override
  public void addRuleReferencingInfo(String libraryName, String functionName, String decoratedFunctionName, String methodStatus)
  {
    if(mReferences == null) return;
    // Instance names are upper-cased to the LIBRARY!FUNCTION form, while ruleName keeps the
    // original case.
    String libraryNameUpperCase = libraryName.toUpperCase();
    String decoratedFunctionNameUpperCase = decoratedFunctionName.toUpperCase();
    String instanceClass = "Rule-Utility-Function";
    String insName = libraryNameUpperCase + "!" + decoratedFunctionNameUpperCase;
    String ruleName = libraryName + " " + decoratedFunctionName;
    String aMethodStatusToAdd = getMethodStatusForReferenceRule(instanceClass, methodStatus);
    // The pooled map only carries pyClassName into getUsageForReferenceRule and is released right
    // after that use.
    StringMap aPropertyKeys = HashStringMapFactory.acquire();
    aPropertyKeys.putString("pyClassName", instanceClass);
    String aUsageToAdd = getUsageForReferenceRule(aPropertyKeys, aMethodStatusToAdd);
    HashStringMapFactory.release(aPropertyKeys);

    // A stored pxInsId replaces the built name only when one exists and does not contain the "--("
    // decoration.
    String rufInsID = getRUFInsId(functionName, libraryName);
    if(!rufInsID.isEmpty() && rufInsID.indexOf("--(") == -1)
      insName = rufInsID;

      mReferences.addRuleReference(instanceClass, null, insName, ruleName , functionName, aMethodStatusToAdd,aUsageToAdd);
  }

  // get the page for this rule function from the database along with all the relevant metadata.
  private ClipboardPage getRufMetaData(String aFunctionName, String aLibraryName)
  {
    ClipboardPage rulePage = ClipboardPageFactoryImpl.acquire();
    StringMap keys = new HashStringMap();
    keys.put("pyFunctionName", aFunctionName);
    keys.put("pyLibraryName", aLibraryName);
    keys.put("pxObjClass", "Rule-Utility-Function");
    try
    {
      // The factory page acquired above is replaced by the open result; on a DatabaseException it
      // is returned as it is.
      rulePage = mThread.getPublicAPI().getDatabase().open(keys, false);
    }
    catch (DatabaseException e)
    {
      e.printStackTrace();
    }
    return rulePage;
  }

  private String getRUFInsId(String aFunctionName, String aLibraryName)
  {
   ClipboardPage rulePage = getRufMetaData(aFunctionName, aLibraryName);
   // A null page becomes "", which callers treat as not found.
   return  rulePage == null ? "" : rulePage.getString("pxInsId") ;
  }

  /**
   * Open a rule based on the content of the key page, without worrying about
   * rule resolution. This method passes the work on to the getClosest
   * VersionInner method, with a true value for always returning our own rule.
   * @param aRulePage A page containing the minimum data necessary to open the
   *            object. Must contain an instance class (pxObjClass).
   * @return The ClipboardPage object for the closest version rule, or null if
   *         no rule was found.
   * @throws BadClassDefinitionException Thrown if the class does not exist.
   */
  @Override
  public ClipboardPage getClosestVersionOrCurrentRule(ClipboardPage aRulePage)
  throws BadClassDefinitionException, ConfigurationException,
  MultipleCircumstancePropertiesException, MultipleRuleVersionException, BadInputException,
  BadInstanceDataException, DatabaseException
  {
    return getClosestVersionInner(aRulePage, true);
  }

  /**
   * Open a rule based on the content of the key page, without checking
   * ourselves. This method passes the work on to the getClosestVersionInner
   * method, with a false value for returning our own rule.
   * @param aRulePage A page containing the minimum data necessary to open the
   *            object. Must contain an instance class (pxObjClass).
   * @return The ClipboardPage object for the closest version rule, or null if
   *         no rule was found.
   * @throws BadClassDefinitionException Thrown if the class does not exist.
   */
  @Override
  public ClipboardPage getClosestVersion(ClipboardPage aRulePage)
  throws BadClassDefinitionException, ConfigurationException,
  MultipleCircumstancePropertiesException, MultipleRuleVersionException, BadInputException,
  BadInstanceDataException, DatabaseException
  {
    return getClosestVersionInner(aRulePage, false);
  }

  /**
   * Open a rule based on the content of the key page, without worrying about
   * rule resolution and conflicts.
   * @param aRulePage A page containing the minimum data necessary to open the
   *            object. Must contain an instance class (pxObjClass).
   * @param returnSelf A boolean representing whether or not we should return
   *            our own rule if it's encountered during processing.
   * @return The ClipboardPage object for the opened rule, or null if no rule
   *         was found.
   * @throws BadClassDefinitionException Thrown if the class does not exist.
   * @throws BadInputException Thrown if the class does not use rule resolution or class inheritance.
   */
  private ClipboardPage getClosestVersionInner(ClipboardPage aRulePage,
  Boolean returnSelf)
  throws BadClassDefinitionException, ConfigurationException,
  MultipleCircumstancePropertiesException, MultipleRuleVersionException, BadInputException,
  BadInstanceDataException, DatabaseException
  {
    // check arguments
    String instanceClassName = aRulePage.getString("pxObjClass");
    if ((instanceClassName != null) && (!instanceClassName.equals("")))
    { // got a instance class to open

      // check argument
      EngineClassDefinition.I instanceClass = DataProviderBridge.get()
      .getClass(instanceClassName);
      if (instanceClass == null)
      { // class not found
        oLog.error("Cannot open the requested instance: class "
        + instanceClassName + " does not exist.");
        throw new BadClassDefinitionException(instanceClassName, "class "
        + instanceClassName + " does not exist");
      }

      // try to open the requested instance
      IPAL pal = (IPAL) mThread.getPAL();
      PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
      ((PALCount) pal.getStatVal(psf.getOtherIOCount())).increment();
      PALDuration timer = (PALDuration) pal.getStatVal(psf.getOtherIOElapsed());
      timer.startRecursiveTiming();
      try
      {
        if ((instanceClass.usesInheritance())
        || (instanceClass.usesRuleResolution()))
        { // is rule class

          PALDuration ruleTimer = (PALDuration) pal.getStatVal(psf
          .getRuleIOElapsed());
          ((PALCount) pal.getStatVal(psf.getRuleCount())).increment();
          ruleTimer.startRecursiveTiming();

          // do a rule resolution

          try
          {
            // 1) identify keys which should be checked for "does it conflict?"
            Set handleSet = new HashSet();
            if (returnSelf)
            {
              ClipboardProperty handleProperty = aRulePage.getIfPresent("pzInsKey");
              ClipboardProperty chkdOutHandleProperty = aRulePage.getIfPresent("pxInstanceLockedKey");
              // With returnSelf, the rule's own pzInsKey is skipped only when the rule is checked
              // out, that is when pxInstanceLockedKey is set. Otherwise the rule itself can be
              // returned.
              if( chkdOutHandleProperty != null && chkdOutHandleProperty.getStringValue().length()!=0)
                handleSet.add(handleProperty.getStringValue());
            }
            else
            {
              ClipboardProperty handleProperty = aRulePage.getIfPresent("pzInsKey");
              if (handleProperty != null)
              { // the key page has a handle

                // Without returnSelf, both the rule's own key and its checked-out key are skipped,
                // so the result is always a different version.
                handleSet.add(handleProperty.getStringValue());
              } // the key page has a handle
              ClipboardProperty chkdOutHandleProperty = aRulePage.getIfPresent("pxInstanceLockedKey");
              if( chkdOutHandleProperty != null && chkdOutHandleProperty.getStringValue().length()!=0) 
                handleSet.add(chkdOutHandleProperty.getStringValue());
            }

            // 2) determine the instance name
            String instanceName = aRulePage.getString("pxInsName");
            // pxInsName is used when set; otherwise the name is derived from the page's keys.
            if(instanceName.length()==0)
              instanceName = DataProviderBridge.get().getInstanceName().getInstanceName(aRulePage, instanceClass);

            // 3) find the closest version, skipping the handles collected above
            ClipboardPage page = RuleResolver.findClosestVersion(aRulePage, instanceClass, mRulesetList, mRuleSetListHash, handleSet, mDB);

            return page;
          }
          finally
          {
            ruleTimer.stopTiming();
          }
        }
        else
        { // not a rule class
          // this is a bad start
          oLog.error("Trying to find the closest version of an instance of a class that does not use rule resolution or class inheritance: "
          +aRulePage.getString("pzInsKey"));
          throw new BadInputException("trying to find the closest version of an instance of a class that does not use rule resolution or class inheritance: "
          +aRulePage.getString("pzInsKey"));
        }
      }
      catch (DatabaseException ex)
      { // log error and re-throw database exception
        oLog.error("There was a problem opening a database instance (class: "
        + instanceClassName + "): " + ex.getMessage(), ex);
        throw ex;
      }
      finally
      {
        timer.stopTiming();
      }
    }
    else
    { // no class to try to get a rule resolution against
      oLog.error("Problem getting a rule basis: the object class property (pxObjClass) on the input page is not set.");
      throw new BadInputException(
      "trying to open with a key page that does not have .pxObjClass set");
    }
  }

    /** Return true if the first given rule is a basis of the second given rule. The first rule is a basis of the second
     * rule if the class of the first rule is an ancestor class of the class of the second rule. A rule whose class
     * cannot be found, or two rules of the same class, are never in a basis relationship. Note that this method should
     * only be called with rules that can actually be basises of each other (usually from the result of a
     * getClosestVersion call).
     *
     * @param aVersion1 A rule to test for basisness of the second parameter.
     * @param aVersion2 A rule to test.
     * @return True if the first given rule is a basis of the second given rule.
     */
    @Override
    public boolean isBasisOf(ClipboardPage aVersion1, ClipboardPage aVersion2)
    {
      EngineClassDefinition.I class1 = DataProviderBridge.get().getClass(aVersion1.getString("pyClassName"));
      if (class1==null) return false;
      EngineClassDefinition.I class2 = DataProviderBridge.get().getClass(aVersion2.getString("pyClassName"));
      if (class2==null) return false;
      // The same class object means no basis relationship, because isAncestorOf would otherwise
      // test a class against itself.
      if (class1==class2) return false;
      return class1.isAncestorOf(class2);
    }


  /** Add a rule reference based on the given rule data. Does no checking of the data except that the given class is
   * in fact a rule. This call doesn't result in the rule actually being opened.
   *
   * @param aRuleKeys The rule keys of the rule to add.
   */
  @Override
  public void addRuleReference(StringMap aRuleKeys)
  {
    try
    {
      // ADD REFERENCE
      String aMethodStatus = aRuleKeys.getString("pyMethodStatus");
      ClassDefinition instanceClass = DataProviderBridge.get().getClassMap().getDef(aRuleKeys.getString("pxObjClass"));
      // getDef throws for an unknown pxObjClass; the catch below then skips the reference
      // silently.
      if ((instanceClass.isRule()) && (mReferences !=null) ) // we're tracking references and we care
      {
        if ((!instanceClass.usesInheritance()) && (!instanceClass.getName().equals("Rule-Obj-Class")))
        {
          String ruleName = DataProviderBridge.get().getInstanceName().getRuleName(aRuleKeys);
          // for data pages, look up the class name from the declare page if the keys don't supply one
          String dataPageClassName = null;
          if ("Rule-Declare-Pages".equals(aRuleKeys.getString("pxObjClass")))
          {
            dataPageClassName = aRuleKeys.getString("pyClassName");

            // When the keys carry no class, the data page's embedded class is looked up and
            // written back into aRuleKeys. This changes the caller's map, and null is stored as
            // "".
            if (StringUtils.isBlank(dataPageClassName))
            {

              dataPageClassName =mThread.getDeclarativePageUtils().getEmbeddedClassOfDeclarePage(ruleName);
              // populate the key map with the possibly-resolved class name
              aRuleKeys.putString("pyClassName", dataPageClassName != null ? dataPageClassName : "");
            }
          }

          // For non-data-page rules, dataPageClassName is null, so the method status is not
          // checked for deprecation.
          String aMethodStatusToAdd = getMethodStatusForReferenceRule(dataPageClassName, aMethodStatus);
          String aUsageToAdd = getUsageForReferenceRule(aRuleKeys, aMethodStatusToAdd);

          mReferences.addRuleReference(instanceClass.getName(), dataPageClassName, mDB.getInstanceName(aRuleKeys, instanceClass),
          ruleName, aMethodStatusToAdd, aUsageToAdd);
        }
        else
        {
          // get the "family" property from the key page that was used to do the rule resolution
          String objectClassName = aRuleKeys.getString("pyClassName");
          String aMethodStatusToAdd = getMethodStatusForReferenceRule(objectClassName, aMethodStatus);
          String aUsageToAdd = getUsageForReferenceRule(aRuleKeys, aMethodStatusToAdd);

          mReferences.addRuleReference(
          instanceClass.getName(),objectClassName, DataProviderBridge.get().getInstanceName().getFamilyName(instanceClass, aRuleKeys),
          DataProviderBridge.get().getInstanceName().getRuleName(aRuleKeys), aMethodStatusToAdd, aUsageToAdd);
        }
      }
    }
    catch (BadClassDefinitionException e)
    {
      // no reference is added if the class cannot be found
    }
  }

  /**
   * Add a data rule reference to the current rule object.
   * @param aPropertyKeys the StringMap holding the property keys of the data page rule which made the reference.
   */
  @Override
  public void addDataPageAsRuleReference(StringMap aPropertyKeys)
  {
    addRuleReference(aPropertyKeys);
  }

  /** Add a property pointer based on the given string.
   *
   * @param aPageName The property pointer to add.
   */
  @Override
  public void addNamedPageReference(String aPageName)
  {
    if (mReferences !=null)
    {
      mReferences.addNamedPageReference(aPageName);
    }
  }

  /** Add a property pointer with the given class based on the given string. Clipboard pages have a class; by putting
   * this reference into the stored data, we can hint what class is actually expected.
   *
   * @param aPageName The property pointer to add.
   * @param aPageClass The the class of the property to add.
   */
  @Override
  public void addNamedPageReference(String aPageName, String aPageClass)
  {
    if (mReferences !=null)
    {
      mReferences.addNamedPageReference(aPageName,aPageClass);
    }
  }

  /** Add an API method reference.
   *
   * @param aClassName The class name.
   * @param aMethodName The method name.
   * @param aParameterTypes The parameter types; null means don't specify.
   */
  @Override
  public void addAPIMethodReference(String aClassName, String aMethodName, String[] aParameterTypes)
  {
    if (mReferences !=null)
    {
      mReferences.addAPIMethodReference(aClassName,aMethodName,aParameterTypes);
    }
  }

  /** Validate the passed in collected pages and classes set to verify that we can access them from the rule being saved.
   *
   * @param aPagesAndClassesProperty The CollectedPagesAndClasses property to validate.
   * @param aParameterProperty The CollectedPagesAndClassesParameter property to validate that the collected pages and
   * class comes from.
   */
  @Override
  public void validatePagesAndClasses(ClipboardProperty aPagesAndClassesProperty,
  ClipboardProperty aParameterProperty)
  {
    ClassDefinition instanceClass = null;
    String instanceClassName = mEditedRule.getString("pxObjClass");
    try
    {
      instanceClass = DataProviderBridge.get().getClassMap().getDef(instanceClassName);
    }
    catch (BadClassDefinitionException ex)
    { // should not happen b/c we just used this class during the original resolution, so
      // an error here just results in bad data being in the database.
      mEditedRule.getProperty("pxObjClass").addMessage("Database-BadClassDef\t" + instanceClassName);
      return;
    }
    EngineClassDefinition.I objectClass = null;
    // Only rules that use inheritance have an applies-to class; for all others, objectClass stays
    // null.
    if (instanceClass.usesInheritance())
    {
      ClipboardProperty objectClassProperty = mEditedRule.getIfPresent("pyClassName");
      if (objectClassProperty!=null)
      {
        String objectClassName = objectClassProperty.getStringValue();
        try
        {
          objectClass = DataProviderBridge.get().getClassMap().getDef(objectClassName);
        }
        catch (BadClassDefinitionException ex)
        {
          objectClassProperty.addMessage("Database-BadClassDef-BadObjectClass\t"+objectClassName+"\tThis rule is invalid");
          return;
        }
      }
    }
    PREngineProvider.getGen().validatePagesAndClasses(this.mEditedRule, objectClass, aPagesAndClassesProperty, aParameterProperty, this, null);
  }

  /** Create and return a view of the dictionary from the point of view of this ruleset context.
   *
   * @return A view of the dictionary from the point of view of this ruleset context.
   */
  @Override
  public Dictionary getDictionary()
  {
    return new DictionaryImpl(this);
  }

  /** Find a rule based on the content of the key page. This method differs from the open function in that it
   * returns the handle of the rule. A rule reference is added for the found rule.
   * @param aKeys A page containing the minimum data necessary to open the
   *            object. Must contain an instance class (pxObjClass).
   * @throws BadClassDefinitionException Thrown if the class does not exist.
   * @throws BadInputException Either the key page given to the open method was malformed, or the call to this method
   *             was invalid. The message specifies the problem.
   * @throws DatabaseException An unrecoverable error occurred while attempting to open the object.
   */
  @Override
  public String findHandle(StringMap aKeys)
  throws DatabaseException
  {
    String instanceHandle = null;
    ClipboardPage openedInstance;
    // check arguments
    String instanceClassName = aKeys.getString("pxObjClass");
    if ((instanceClassName!=null) && (!instanceClassName.equals("")) )
    { // got a instance class to open
      // check argument
      EngineClassDefinition.I instanceClass = DataProviderBridge.get().getClass(instanceClassName);
      if (instanceClass==null)
      { // class not found
        oLog.error("Cannot open the requested instance: class "+instanceClassName+" does not exist.");
        throw new BadClassDefinitionException(instanceClassName,
          "class " + instanceClassName + " does not exist");
      }

      // try to open the requested instance
      try
      {
        RuleCandidate openedRuleCandidate = null;
        String instanceName;
        openedInstance = null;
        instanceName = DataProviderBridge.get().getInstanceName().getInstanceName(aKeys,instanceClass);
        // A by-name instance has a handle only if it exists in the database; in that case the page
        // is opened to read its method status.
        if ( (!instanceClass.usesInheritance()) && (!instanceClass.usesRuleResolution()) )
        { // this class has by-name instances, so let's get just that instance

          String handle = InstanceName.getInstance().getHandle(aKeys, instanceClass, mDB);
          if ( mDB.doesInstanceExist(handle) )
          {
            instanceHandle = handle;
          }
          openedInstance = instanceHandle != null ? mDB.open(instanceHandle, true) : null;
        }
        else
        { // this is a rule class, let's do a rule resolution
          IPAL pal = (IPAL)mThread.getPAL();
          PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
          PALDuration ruleTimer = (PALDuration) pal.getStatVal(psf.getRuleIOElapsed());
          ((PALCount)pal.getStatVal(psf.getRuleCount())).increment();
          ruleTimer.startRecursiveTiming();

          try {
            openedRuleCandidate = RuleResolver.findBestRuleCandidate (instanceClass, instanceName, mRulesetList, mRuleSetListHash, null, null, null, mDB);
            instanceHandle = (openedRuleCandidate == null) ? null : openedRuleCandidate.getHandle();
            openedInstance = openedRuleCandidate != null ? openedRuleCandidate.getPage(mDB, true) : null;
          }
          finally {
            ruleTimer.stopTiming();
          }
        }

        if (openedInstance!=null)
        {
          // copy the method status of the opened page into the key page
          String pyMethodStatus = openedInstance.getString("pyMethodStatus");
          // The method status is written into the caller's key map so that the reference recorded
          // below carries it.
          aKeys.putString("pyMethodStatus", pyMethodStatus!=null?pyMethodStatus:"");
        }

        // Functions with an opened page are recorded per library and function; every other case,
        // including a function with no page, goes through addRuleReference.
        if (instanceClassName.equals("Rule-Utility-Function") && openedInstance != null) {
          addRuleReferencesForFunctions(aKeys, openedInstance);
        }
        else {

          // A reference is recorded even when nothing was found and the handle is null.
          addRuleReference(aKeys);
        }

        return instanceHandle;
      }
      catch (DatabaseException ex)
      { // log error and re-throw database exception
        oLog.error("There was a problem opening a database instance (class: "+instanceClassName+"): "+ex.getMessage(), ex);
        throw ex;
      }
    }
    else
    { // no class to open
      oLog.error("Problem opening an instance: the object class property (pxObjClass) on the input page is not set.");
      throw new BadInputException("trying to open with a key page that does not have .pxObjClass set");
    }
  }
  private void addRuleReferencesForFunctions(StringMap aKeys,ClipboardPage aKeyPage) {
    String libName = aKeys.getString("pyLibraryName");
    String funcName = aKeys.getString("pyFunctionName");
    // case 1: decorated function name used at function calls
    if (funcName.contains("--(")) {
      // A decorated name such as "f--(x)" gives "f" as the plain function name, taken from the
      // part before "--".
      addRuleReferencingInfo(libName, funcName.split("--")[0], funcName, "");
    }
    // case2: regular function name for Pega-List usage, etc, when opening rules
    else {
      // A plain name is decorated from the page's parameter definitions, so the reference uses the
      // same unique name that function calls use.
      String decoratedFunctionName = PREngineProvider.getGen().getUniqueFunctionName(funcName + "--",
          aKeyPage.getIfPresent(".pyParametersDefinition"));
      addRuleReferencingInfo(libName, funcName, decoratedFunctionName, "");
    }
    if(oLog.isDebugEnabled())
      oLog.debug("Rule Utility Function Reference for Library Name "+libName + ", Func Name " + funcName);
  }

  /**
   * Builds a quoted, comma-separated list of ruleset names, such as 'A', 'B'. The list must not be
   * empty, because get(0) runs before any size check.
   */
  static String getRulesetList(RulesetList aRulesetList)
  {
    RuleSetSpecification ruleset = aRulesetList.get(0);

    StringBuilder list=StringBuilderFactory.acquire(1024);
    list.append( "'" ).append( ruleset.getName() ).append( "'" );

    for (int i=1; i<aRulesetList.size(); i++)
    {
      ruleset = aRulesetList.get(i);
      list.append( ", '" ).append( ruleset.getName() ).append( "'" );
    }
    // The string is copied out before the pooled builder is released back to the factory.
    String value = list.substring( 0, list.length());
    StringBuilderFactory.release(list);
    return value;
  }

  /** Open a rule based on the content of the key page, using the given ruleset list.
   *
   * @param aKeyPage A page containing the minimum data necessary to open the object.
   * Must contain an instance class (pxObjClass).
   * @return The ClipboardPage object for the opened rule, or null if no rule was found.
   * @throws BadClassDefinitionException Thrown if the class does not exist.
   * @throws BadInputException Either the key page given to the open method was malformed, or the call to this method
   * was invalid. The message specifies the problem.
   * @throws DatabaseException An unrecoverable error occurred while attempting to open the object.
   */
  private Object openByKeys(StringMap aKeyPage, RulesetList aRuleSetList, String aRuleSetListHash)
  throws DatabaseException
  {
    // check arguments
    String instanceClassName = aKeyPage.getString("pxObjClass");
    if ((instanceClassName!=null) && (!instanceClassName.equals("")) )
    { // got a instance class to open

      // check argument
      EngineClassDefinition.I instanceClass = DataProviderBridge.get().getClass(instanceClassName);
      if (instanceClass==null)
      { // class not found
        oLog.error("Cannot open the requested instance: class "+instanceClassName+" does not exist.");
        throw new BadClassDefinitionException(instanceClassName,
          "class " + instanceClassName + " does not exist");
      }

      // try to open the requested instance
      try
      {
        ClipboardPage openedInstance = null;
        String instanceName = DataProviderBridge.get().getInstanceName().getInstanceName(aKeyPage, instanceClass);
        // Unlike openDefault, this path checks for a missing class with a null test, and it uses
        // resolveRule with the ruleset list passed in by the caller.
        if ( (!instanceClass.usesInheritance()) && (!instanceClass.usesRuleResolution()) )
        { // this class has by-name instances, so let's get just that instance
          openedInstance = new Opener((DatabaseImpl)mDB).openData(instanceClass,
            aKeyPage,null,null,null,false,
          true,true);
        }
        else
        { // this is a rule class, let's do a rule resolution
          IPAL pal = (IPAL)mThread.getPAL();
          PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
          PALDuration ruleTimer = (PALDuration) pal.getStatVal(psf.getRuleIOElapsed());
          ((PALCount)pal.getStatVal(psf.getRuleCount())).increment();
          ruleTimer.startRecursiveTiming();

          try {
            openedInstance = RuleResolver.resolveRule(instanceClass, instanceName, aRuleSetList, aRuleSetListHash , null, mDB);
          }
          finally {
            ruleTimer.stopTiming();
          }
        }
        
        // ADD REFERENCE
        String ruleName = openedInstance!= null? 
                          openedInstance.getString("pyRuleName"):
                          DataProviderBridge.get().getInstanceName().getRuleName(aKeyPage);
        String aMethodStatus = "";
        if(openedInstance!=null)
          aMethodStatus = openedInstance.getString("pyMethodStatus");
        if( (instanceClass.isRule()) && (mReferences !=null) )
        { // this is a rule, and we're tracking references, so add a reference
          if( (!instanceClass.usesInheritance()) && (!instanceClass.getName().equals("Rule-Obj-Class")) )
          {
            String aUsage = getUsageForReferenceRule(openedInstance, aMethodStatus);

            mReferences.addRuleReference(
              instanceClass.getName(), "Rule-Declare-Pages"
              .equals(instanceClassName) ? mThread.getDeclarativePageUtils()
                  .getEmbeddedClassOfDeclarePage(aKeyPage.getString("pyPageName")) : null,
              instanceName, ruleName, aMethodStatus, aUsage);
          }
          else
          {
            // get the "family" property from the key page that was used to do the rule resolution
            String objectClassName = aKeyPage.getString("pyClassName");
            String aMethodStatusToAdd = getMethodStatusForReferenceRule(objectClassName, aMethodStatus);
            String aUsageToAdd = getUsageForReferenceRule(openedInstance, aMethodStatusToAdd);

            mReferences.addRuleReference(
            instanceClass.getName(),objectClassName, DataProviderBridge.get().getInstanceName().getFamilyName(instanceClass, aKeyPage),
            ruleName, aMethodStatusToAdd, aUsageToAdd);
          }
        }

        return openedInstance;
      }
      catch (DatabaseException ex)
      { // log error and re-throw database exception
        oLog.error("There was a problem opening a database instance (class: "+instanceClassName+"): "+ex.getMessage(), ex);
        throw ex;
      }
    }
    else
    { // no class to open
      oLog.error("Problem opening an instance: the object class property (pxObjClass) on the input page is not set.");
      throw new BadInputException("trying to open with a key page that does not have .pxObjClass set");
    }
  }

  private RuleSetSpecification getRuleSetOfRule(ClipboardPage aRulePage)
  throws DatabaseException
  {
    RuleSetSpecification ruleset = null;
    // set up ruleset context based on the ruleset and version of the parameter page
    try
    {
      ClipboardProperty lockedRulesetProperty = aRulePage.getIfPresent("pxInstanceLockedRuleSet");
      // A non-empty locked ruleset takes priority; the base pyRuleSet and pyRuleSetVersion are
      // used only when there is no lock.
      if ( (lockedRulesetProperty==null) || (lockedRulesetProperty.isEmpty() ) )
      { // there was no locked ruleset
        // get the run-time properties and use them
        String rulesetName = aRulePage.getString("pyRuleSet");
        ClipboardProperty rulesetVersionProperty = aRulePage.getIfPresent("pyRuleSetVersion");

        if ( (rulesetVersionProperty==null) || (rulesetVersionProperty.getStringValue().length()==0) )
        { // ruleset version was empty
          ruleset = PREngineProvider.getExec().getRuleSetSpecificationCache()
              .getInstance(rulesetName);
        }
        else
        { // ruleset version was not empty
          ruleset = PREngineProvider.getExec().getRuleSetSpecificationCache()
              .getInstance(rulesetName, rulesetVersionProperty.getStringValue());
        }
      }
      else
      {
        String rulesetName = lockedRulesetProperty.getStringValue();
        String rulesetVersion = aRulePage.getString("pxInstanceLockedRuleSetVersion");
        ruleset = PREngineProvider.getExec().getRuleSetSpecificationCache()
            .getInstance(rulesetName,rulesetVersion);
      }
    }
    catch (BadRulesetException ex)
    {
      // The exception is built only so it can be logged, never thrown; the method then returns
      // null and callers must check for it.
      try {
        throw new BadInputException(ex, "trying to create a ruleset context for a rule with a bad ruleset: "+ex.getMessage());
      }
      catch (BadInputException e) {
        oLog.error(e);
      }
    }
    return ruleset;
  }

  /**
   * This method determines whether the rule passed in has the same ruleset as the ruleset
   * cached in this context
   * @param aPage The rule page to compare.
   * @return True if the ruleset name and major version of the rule match those of this context.
   */
  @Override
  public boolean compareRuleSetOfRuleWithRuleSetOnPage(ClipboardPage aPage) {

    RuleSetSpecification ruleSetSpec = null;
    if( oLog.isDebugEnabled())
      oLog.debug("Calling getRuleSetOfRule for rule: " +aPage.getString("pzInsKey"));
    try {
      ruleSetSpec = getRuleSetOfRule(aPage);
    }
    catch (DatabaseException e) {
      oLog.error(e);
    }
    // Only the ruleset name and major version are compared; a null spec counts as no match.
    if (ruleSetSpec != null && ruleSetSpec.compareNameAndMajorVersion(mRuleSetSpec)) {// only the major version is checked
      if( oLog.isDebugEnabled())
        oLog.debug("getRuleSetOfRule returning true for rule: " +aPage.getString("pzInsKey"));
      return true;
    }
    else {
      if( oLog.isDebugEnabled())
        oLog.debug("getRuleSetOfRule returning false for rule: " +aPage.getString("pzInsKey"));
      return false;
    }
  }

  /**
   * Loop through set of classes, determining if there is a rule found
   * @param aKeys a map containing the keys used to find the rules.
   * @param classesToTry set of classes to try
   * @return true if one more rules with the name specified were found in one of the class names
   * @throws DatabaseException
   */
  @Override
  public boolean findRuleInClassSet(StringMap aKeys, Set classesToTry)
  throws DatabaseException
  {
    String currentClass;
    Iterator classItr = classesToTry.iterator();
    while(classItr.hasNext())
    {
      currentClass = (String) classItr.next();
      // This overwrites pyClassName in the caller's map, which keeps the last class tried. Each
      // try also records a reference through findHandle.
      aKeys.putString("pyClassName", currentClass);
      String handle = this.findHandle(aKeys);
      if(handle != null)
        return true;
    }
    return false;
  }


  /** Return true if the references collected in this ruleset context contain decision rule references.
   *
   * @return True if references are being tracked and they contain decision rule references.
   */
  @Override
  public boolean containsDecisionRuleReferences()
  {
    if(mReferences != null)
      return mReferences.containsDecisionRuleReferences();

    return false;
  }

  /** Create a list of references to the round trip data for the dependencies that were
   * listed in this ruleset context when the context was started with references.
   *
   * @param aCreateTarget The set to add the rule objects sheets into.
   * @throws IllegalStateException Thrown if references are not being tracked in this ruleset context.
   */
  @Override
  public void createReferencedRuleObjects(List aCreateTarget)
  {
    if (mReferences == null)
    {
      throw new IllegalStateException("No references available");
    }
    mReferences.createReferencedRuleObjects(aCreateTarget);
  }

  // refetch the dependent ruleset list and its hash
  public void checkForDependencyChanges()
  {
      try{
        // On failure, the old list is kept, but the hash below is recomputed from it anyway.
        mRulesetList = RuleResolver.getDependentRuleSetList(mRuleSetSpec,mDB);
      }catch(DatabaseException e){oLog.error("DatabaseException in getting the dependent rulesetlist ",e);}
      mRuleSetListHash=PREngineProvider.getSession().static_AuthorizationUtils().getHashForList(mRulesetList);
  }
  @Override
  public List getListOfRulesets() {
    return mRulesetList.toListOfStrings();
  }

  private String getMethodStatusForReferenceRule(String objectClassName, String aMethodStatus)
  {
    String methodStatus = aMethodStatus;
    // A rule that is already marked Deprecated keeps that status; otherwise a deprecated rule type
    // turns the status into "Deprecated-Class".
    if(objectClassName!= null && !"Deprecated".equals(aMethodStatus)) // check if the ruleType has been deprecated
    {
      // Without a thread, the shared dictionary is used instead of the thread's own view.
      EngineDictionary.I dict = mThread == null ? DictionaryImpl.getDictionary() : mThread.getDictionary();
      String ruleTypeStatus = dict.getMethodStatus(objectClassName);
      if("Deprecated".equals(ruleTypeStatus))
        methodStatus = ruleTypeStatus + "-Class";
    }
    return methodStatus;
  }

  private String getUsageForReferenceRule(StringMap aMap, String aMethodStatus)
  {
    String aUsage = "";
    if (null != aMap)
    {
      // pyUsage is read only for deprecated statuses; every other status leaves the usage empty.
      if ("Deprecated".equals(aMethodStatus))
      {
        if (aMap instanceof ClipboardPage)
          aUsage = ((ClipboardPage) aMap).getString("pyUsage");
        else
        {
          try
          {
            // A key map that is not a page is opened to read pyUsage; on a failure the usage stays
            // empty, and the error is logged only at debug level.
            ClipboardPage openedInstance = mDB.open(aMap, true);
            aUsage = openedInstance != null ? openedInstance.getString("pyUsage"):"";
          } catch(DatabaseException e)
          {
            if (oLog.isDebugEnabled()) oLog.error("DatabaseException in opening the rule instance while getting the usage for the rule Instance",e);
          }
        }
      }
      else if ("Deprecated-Class".equals(aMethodStatus))
      {
        String objectClassName = aMap.getString("pyClassName");
        try
        {
          // Class rules are keyed by upper-cased class name. A missing pyClassName would throw a
          // NullPointerException here, since it is not inside the DatabaseException catch.
          ClipboardPage openedInstance = mDB.open("Rule-Obj-Class", objectClassName.toUpperCase(), false);
          aUsage = openedInstance != null ? openedInstance.getString("pyUsage"):"";
        } catch(DatabaseException e)
        {
          if (oLog.isDebugEnabled()) oLog.error("DatabaseException in opening the class rule while getting the usage for the class rule : "+objectClassName,e);
        }
      }
    }
    return aUsage;
  }
}
