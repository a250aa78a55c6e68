package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.monitor.external.database.Reporter;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RuleResolutionCandidates;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RuleResolutionInformation;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;

import java.util.Map;

/**
 * Static helpers that check the class named on a key page and then open rule instances through
 * rule resolution.
 */
final class OpenRuleResolver
{
  private static final String VERSION = ModuleVersion.register("$Id: OpenRuleResolver.java 183910 2016-03-28 05:46:26Z SamJones $");
  
  private static final String PROBLEM_OPENING_AN_INSTANCE = 
    "Problem opening an instance: the object class property (" +
      "pxObjClass" + ") on the input page is not set.";
  
  static final LogHelper oLog = new LogHelper(OpenRuleResolver.class);

  // strings for good reporting
  private static final String OPEN_PAGE = 
    "trying to open with a key page that does not have ." + 
    "pxObjClass" + " set";
  private static final String CANNOT_OPENREQUESTED_INSTANCE = 
    "Cannot open the requested instance: class ";
  private static final String DOES_NOT_EXIST = " does not exist";
  private static final String CANNOT_OPEN_INSTANCE = 
    "Cannot open an instance of class ";

  private static final String CLASS = "class ";

  private static final String SOPEN_ALL_CLASS = "open all versions on class ";


  
  /**
   * Opens an instance of a Static Content class from the database.
   *
   * @param aKeyPage  pxObjClass and key parts of the instance
   *
   * @return  the resolved rule
   *
   * @exception BadInputException  pxObjClass property
   *            not available in aKeyPage
   * @exception IllegalArgumentException  the class uses neither inheritance
   *            nor rule resolution
   * @exception DatabaseException  there was a problem accessing the database
   */
  static ClipboardPage openStaticContentRule(DatabaseImpl aDBImpl,
      StringMap aKeyPage,
      RulesetList aRuleSetList,
      String aRuleSetListHash)
    throws DatabaseException
  {
    ClipboardPage resultPage = null;
    String instanceClassName = aKeyPage.getString("pxObjClass");
    // An empty class name counts as missing and is logged before the bad-input exception is
    // thrown.
    if (null == instanceClassName || "".equals(instanceClassName))
    {
      oLog.error(PROBLEM_OPENING_AN_INSTANCE);
      throw new BadInputException(OPEN_PAGE);
    }

    EngineClassDefinition.I instanceClass = DataProviderBridge.get().getClass(instanceClassName);

    if (null == instanceClass)
    {
      oLog.error(CANNOT_OPENREQUESTED_INSTANCE +
          instanceClassName + DOES_NOT_EXIST);
      throw new BadClassDefinitionException(
        instanceClassName, CLASS + instanceClassName + DOES_NOT_EXIST);
    }

    // Classes that cannot hold instances are refused before any instance name is built.
    if (!instanceClass.canWriteInstances())
    {
      throw BadInputException.createClassCannotHaveInstancesException(
          instanceClassName,
          CANNOT_OPEN_INSTANCE + instanceClassName);
    }
    try
    {
      if (instanceClass.usesInheritance() || instanceClass.usesRuleResolution())
      {
        String instanceName = DataProviderBridge.get().getInstanceName().getInstanceName(aKeyPage, instanceClass);
        CacheContainerImpl cacheContainer = (CacheContainerImpl)DataProviderBridge.get().getCacheContainer(aDBImpl.getTenantForStaticContentResolution());
        // While caches are disabled during assembly and cache builds, the resolve bypasses the
        // cache and both not-cached miss counters are incremented for the class.
        boolean useCache = ! cacheContainer.isDisabledDuringAssemblyAndOtherCacheBuilds();
        if ( ! useCache )
        {
          cacheContainer.incrementInstanceNotCachedMissCounter(instanceClass);
          cacheContainer.incrementRRNotCachedMissCounter(instanceClass);
        }
        // Circumstances are not considered; the best candidate is resolved only by class, name and
        // ruleset list.
        resultPage = RuleResolver.resolveRuleWithoutCircumstances(instanceClass, instanceName, aRuleSetList, aRuleSetListHash, aDBImpl, useCache);
      }
      else
      {
        // Plain classes without inheritance or rule resolution are refused, because this path
        // resolves only by rule resolution.
        throw new IllegalArgumentException(
          "Trying to open static content stored in an inappropriate class: " +
            instanceClass.getName());
      }
    }
    catch (DatabaseException ex)
    {
      oLog.error("There was a problem opening a database instance" +
          " (class: " + instanceClassName + "): " + ex.getMessage(), ex);
      // Logged here with the class name, then rethrown unchanged so callers see the original
      // exception.
      throw ex;
    }

    if (resultPage != null)
    {
      // Trimming is skipped when nothing resolved; null is returned as is.
      DatabaseImpl.trimUnwantedPropertiesFromOpenedPage(resultPage);
    }
    return resultPage;

  }

  /**
   * Opens all versions of an instance that match the given class and instance name of an instance of
   * a class in the database and loads relevant stats.
   *
   * @param aClassDef  the engine class definition of the instance to open
   * @param aInstanceClass  class of the instance to open
   * @param aInstanceName  instance name of the instances to open.
   * @param aRuleSetList  the ruleset list used for all instances opened.
   *
   * @return  the collection of resolved objects
   *
   * @exception BadInputException  the class of the instance does not use
   *            inheritance
   * @exception BadInputException  the class of the instance cannot
   *            have instances
   * @exception BadClassDefinitionException  the referenced class does not exist.
   * @exception DatabaseException  there was a problem accessing the database
   */
  static RuleResolutionCandidates openAllVersionsWithStatsByClassAndName(
                                                                         DatabaseImpl aDBImpl,
                                                                         EngineClassDefinition.I aClassDef,
                                                                         String aInstanceClass,
                                                                         String aInstanceName,
                                                                         RulesetList aRuleSetList)
    throws DatabaseException
  {
    RulesetList ruleSetList;
    String sRuleSetListHash;
    // Without an explicit list, the thread's authorized rulesets are used with the base ruleset
    // added, along with their stored hash; an explicit list is used as given and its hash
    // computed.
    if (aRuleSetList == null)
    {
      ruleSetList = ((IAuthorization)aDBImpl.getThread().getAuthorization()).getRuleSets();
      ruleSetList.makeSureBaseRulesetIsIncluded();
      sRuleSetListHash = ((IAuthorization)aDBImpl.getThread().getAuthorization()).getEncodedRuleSetList();
    }
    else
    {
      ruleSetList = aRuleSetList;
      sRuleSetListHash = PREngineProvider.getSession().static_AuthorizationUtils().getHashForList(ruleSetList);
    }
    if (null == aInstanceClass || "".equals(aInstanceClass))
    {
      oLog.error(PROBLEM_OPENING_AN_INSTANCE);
      throw new BadInputException(OPEN_PAGE);
    }

    try
    {
      EngineClassDefinition.I instanceClass = null;

      // A class definition already looked up by the caller skips a second lookup by name.
      if(aClassDef != null) {
        instanceClass = aClassDef;
      }
      else {
        instanceClass = DataProviderBridge.get().getClass(aInstanceClass);
      }

      if (null == instanceClass)
      {
        oLog.error(CANNOT_OPENREQUESTED_INSTANCE +
            aInstanceClass + DOES_NOT_EXIST);
        throw new BadClassDefinitionException(
          aInstanceClass, CLASS + aInstanceClass + DOES_NOT_EXIST);
      }

      if (!instanceClass.canWriteInstances())
      {
        throw BadInputException.createClassCannotHaveInstancesException(
            aInstanceClass,
            CANNOT_OPEN_INSTANCE + aInstanceClass);
      }

      if (!instanceClass.usesInheritance() && !instanceClass.usesRuleResolution())
      {
        throw new BadInputException(
          "Called method Database.openAllVersions with a class, " +
            aInstanceClass + ", that does not use Rule Resolution");
      }
      else
      {
        // log statistics about rule resolution
            IPAL pal = (IPAL)aDBImpl.getThread().getPAL();
        PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
        PALDuration ruleTimer = (PALDuration)pal.getStatVal(psf.getRuleIOElapsed());
        PALCount ruleCount = (PALCount)pal.getStatVal(psf.getRuleCount());

        ruleCount.increment();
        // Recursive timing allows nested rule opens to run under the same timer; the finally block
        // stops it even when the open fails.
        ruleTimer.startRecursiveTiming();
        try
        {
          return RuleResolver.openAllVersions(instanceClass, aInstanceName, ruleSetList, sRuleSetListHash, aDBImpl);
        }
        finally
        {
          ruleTimer.stopTiming();
        }
      }
    }
    catch (DatabaseException ex)
    {
      oLog.error("There was a problem opening a database instance" +
                 " (class: " + aInstanceClass + "): " + ex.getMessage(), ex);
      throw ex;
    }
  }

  /**
   * Opens all versions of an instance that match the given key values
   * of an instance of a class in the database and loads relevant stats.
   *
   * NOTE: This method currently just takes the pxObjClass and instance
   * name keys to do the resolution.
   *
   * @param aKeys  key values for the resolution
   *
   * @return  the collection of resolved objects
   *
   * @exception BadInputException  the class of the instance does not use
   *            inheritance
   * @exception BadInputException  the class of the instance cannot
   *            have instances
   * @exception BadClassDefinitionException  the referenced class does not exist.
   * @exception DatabaseException  there was a problem accessing the database
   */
  static RuleResolutionCandidates openAllVersionsWithStats(DatabaseImpl aDBImpl,
      StringMap aKeys)
    throws DatabaseException
  {
    // The reporter is pushed before validation, so even the missing-class failure is reported and
    // then popped by the finally.
    Reporter reporter = aDBImpl.getReporterStack().push(StringUtils.concat(0, SOPEN_ALL_CLASS, aKeys.getString("pxObjClass")));

    try
    {
      String instanceClassName = aKeys.getString("pxObjClass");
      if (null == instanceClassName || "".equals(instanceClassName))
      {
        oLog.error(PROBLEM_OPENING_AN_INSTANCE);
        throw new BadInputException(OPEN_PAGE);
      }

      EngineClassDefinition.I instanceClass = DataProviderBridge.get().getClass(instanceClassName);
      if (null == instanceClass)
      {
        oLog.error(CANNOT_OPENREQUESTED_INSTANCE +
            instanceClassName + DOES_NOT_EXIST);
        throw new BadClassDefinitionException(
          instanceClassName, CLASS + instanceClassName + DOES_NOT_EXIST);
      }

      String instanceName = DataProviderBridge.get().getInstanceName().getInstanceName(aKeys, instanceClass);

      // Passing null for the ruleset list makes the callee use the thread's authorized rulesets.
      return openAllVersionsWithStatsByClassAndName(aDBImpl, instanceClass, instanceClassName, instanceName, null);
    }
    finally
    {
      aDBImpl.getReporterStack().pop(reporter);
    }
  }

  /**
   * Opens the instance described by the given page for all of its circumstance values.
   *
   * @param aInstancePage  page holding pxObjClass and the key values of the instance
   * @param aRuleInfo  rule resolution information for the open
   *
   * @return  the map of the resolved results
   *
   * @exception DatabaseException  there was a problem accessing the database
   */
  static Map openForAllCircumstanceVals(DatabaseImpl aDBImpl,
                                           StringMap aInstancePage,
                                           RuleResolutionInformation aRuleInfo)

    throws DatabaseException
  {
    Reporter reporter = aDBImpl.getReporterStack().push(StringUtils.concat(0, "open for all circumstance values on class ", aInstancePage.getString("pxObjClass")));

    try
    {
      RulesetList rulesetList = ((IAuthorization)aDBImpl.getThread().getAuthorization()).getRuleSets();
      String sRuleSetListHash = ((IAuthorization)aDBImpl.getThread().getAuthorization()).getEncodedRuleSetList();
      // Unlike the explicit-list path, the hash is read before the base ruleset is added to the
      // list.
      rulesetList.makeSureBaseRulesetIsIncluded();

      return OldRuleResolver.openByKeys(aInstancePage,
                                        rulesetList,
                                        sRuleSetListHash,
                                        aRuleInfo,
                                        aDBImpl,
                                        null);
    }
    finally
    {
      aDBImpl.getReporterStack().pop(reporter);
    }
  }

}
