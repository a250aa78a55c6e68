package com.lanritec.belvarex.session.internal.mgmt;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.FirstLevelCandidateResults;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.data.external.access.SimpleRuleCandidateIterator;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.monitor.eventlogger.MapSerializer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.authorization.PegaAuthorization;
import com.lanritec.belvarex.priv.compare.PegaCompareTools;
import com.lanritec.belvarex.priv.database.IChangeLog;
import com.lanritec.belvarex.priv.database.IColPopulation;
import com.lanritec.belvarex.priv.database.IDatabaseValidationUtils;
import com.lanritec.belvarex.priv.database.INoDBAUtils;
import com.lanritec.belvarex.priv.database.IReportStatistics;
import com.lanritec.belvarex.priv.database.ISchemaChangesAPI;
import com.lanritec.belvarex.priv.database.IUpgradeApplicationSchema;
import com.lanritec.belvarex.priv.database.RuleChooser;
import com.lanritec.belvarex.priv.dictionary.CEPEventInfoConclusion;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.priv.generator.PegaTranslatorUtils;
import com.lanritec.belvarex.priv.updatemanager.UpdateManagerAPI;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.AppInfo;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.authorization.Authorization;
import com.lanritec.belvarex.session.internal.authorization.context.AppCentricRulesetIndexWriter;
import com.lanritec.belvarex.session.internal.mgmt.base.MultiThreadHelper;
import com.lanritec.belvarex.session.internal.stats.StatsCollector;
import com.lanritec.belvarex.session.internal.stats.lookuplist.LookupListStats;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Executable implements IExecutable, MapSerializer, com.lanritec.platform.executionengine.runtime.Runtime
{
  protected static final LogHelper oLog = new LogHelper(Executable.class);
  protected static final StatsCollector ollcStats = new LookupListStats();
  // Lookuplist stats are on or off for the JVM.
  private static final boolean glookuplistStatsEnabled;

  /**
   * The thread this session operates in.
   */
  protected final IPRThread mThread;

  // Clipboard pages listed by context
  private Map<String, List<ClipboardPage>> mScopedContexts = null;

  @Override
  public void logCall(Map params)
  {
    ollcStats.logCall(params);
  }

  /*
   * @return true if lookup list statistics are enabled.
   */
  @Override
  public boolean isLookuplistStatsEnabled()
  {
    return glookuplistStatsEnabled;
  }

  @Override
  public String convertLegacyAssemblerName(String aFullyQualifiedClassName)
  {
    return PREngineProvider.getGen().convertLegacyAssemblerName(aFullyQualifiedClassName);
  }

  @Override
  public Class getAssemblerClass(String aFullyQualifiedClassName)
  {
    return PREngineProvider.getGen().getAssemblerClass(aFullyQualifiedClassName);
  }

  @Override
  public UpdateManagerAPI getUpdateManagerAPI()
  {
    return PREngineProvider.getUpdateManager().getUpdateManagerAPI();
  }

  @Override
  public IColPopulation getColumnPopulationAPI()
  {
    return PREngineProvider.getData().getColumnPopulator();
  }

  @Override
  public IDatabaseValidationUtils getDatabaseValidationUtils()
  {
    return PREngineProvider.getData().getDatabaseValidationUtils();
  }

  @Override
  public CEPEventInfoConclusion getCEPEventInfo(String aKey)
  {
    return PREngineProvider.getExec().getConclusionCache().getCEPEventInfo(aKey);
  }

  /**
   * Sets the thread of any subsequent access to the data base and also sets the appropriate thread identifier in the
   * clipboard cache.
   *
   * @param aLocation is a list of parameters separated with ampersands
   * @throws PRRuntimeException
   */
  @Override
  public void setResponseThread(String aNewThread, String aLocation, String[] aPageNamesToCopy)
  {
    IPRThread nThread = null;
    boolean sameThread = false;

    // A null or empty name means the calling thread itself, which also turns off page copying
    // further down.
    if (aNewThread == null || aNewThread.length() == 0)
    {
      aNewThread = mThread.getName();
    }

    if (aNewThread.equals(mThread.getName()))
    {
      sameThread = true;
    }

    // The second argument asks for the thread to be created when it does not yet exist, so a null
    // result means creation failed.
    nThread = (IPRThread) mThread.getRequestor().getOrCreateThread(aNewThread, true);

    // proceed only when the thread has been successfully created
    if (nThread == null)
    {
      throw new PRRuntimeException("Unable to create thread named \"" + aNewThread + "\"");
    }

    // Multi-Threading - acquire lock on thread
    if (nThread.getRequestor().isMultiThreadRequestor())
    {
      // The lock is taken only for multi-threaded requestors; the two long values are passed as
      // given and govern how long the caller waits for the thread.
      PREngineProvider.getSession().acquireLockOnThread(mThread.getRequestor(), nThread, 160L,
              160000L, true);
      if (MultiThreadHelper.mtLog.isInfoEnabled())
      {
        MultiThreadHelper.mtLog.info("Acquired lock on PRThread, " + nThread.getName()
                + " in Executable.setResponseThread() method");
      }
    }

    // Processing the query information
    Map queryMap = StringUtils.parseQueryString(aLocation);
    // The requestor's response thread is switched before the access group is aligned, so the
    // access group switch below acts on a thread the requestor already answers from.
    mThread.getRequestor().setResponseThread(aNewThread, queryMap);

    // Make sure the new or existing thread has its access group set to the same one the current (i.e. calling)
    // thread is using.
    boolean switchSuccess = switchAccessGroupOfThread(nThread);
    if (!switchSuccess) {
      if (oLog.isWarnEnabled()) {
        oLog.warn("Unable to switch access group of thread : " + aNewThread);
      }
    }

    // If we have page names to copy, then copy them to the new thread using
    // copyPageToAnotherThread
    if (aPageNamesToCopy == null)
    {
      return;
    }
    else if (sameThread)
    {
      return;
    }
    else
    {
      for (int pageIdx = 0; pageIdx < aPageNamesToCopy.length; pageIdx++)
      {
        String pageName = aPageNamesToCopy[pageIdx];
        if (pageName != null)
        {
          // Names that find no page are skipped silently, as are null entries in the array, so a
          // partial list copies what exists.
          ClipboardPage cpToBeCopied = findPage(pageName);
          if (cpToBeCopied != null)
          {
            // prevent copying reserved pages
            String sNameCheck = cpToBeCopied.getName();
            // A name that resolves to a page of a different, reserved name is refused; asking for
            // a reserved page by its own name is still allowed through.
            if (!sNameCheck.equals(pageName) && PropertyReference.reservedPageName(sNameCheck))
            {
              throw new IllegalArgumentException("You may not copy a reserved page across threads");
            }

            mThread.copyPageToAnotherThread(pageName, nThread);
          }
        }
      }
    }
  }

  @Override
  public INoDBAUtils getNODBAUtils()
  {
    return PREngineProvider.getData().getNoDBAUtils();
  }

  @Override
  public boolean areLibraryFunctionsInOwnClasses()
  {
    return PREngineProvider.getGen().createLibraryUtility(mThread).areFunctionsInOwnClasses();
  }

  @Override
  public Object invokeLibraryRuntime(Object aArg1, Object aArg2, Object aArg3)
  {
    return PREngineProvider.getGen().getLibraryRuntime().invokeLibraryRuntime(aArg1, aArg2, aArg3);
  }

  @Override
  public Object invokeLibraryRuntimeMethod(LibrarySupport.LibraryRuntimeMethod libraryRuntimeMethod, Object... aArgs)
  {
    return PREngineProvider.getGen().getLibraryRuntime().invokeLibraryRuntimeMethod(libraryRuntimeMethod, aArgs);
  }

  @Override
  public PegaTranslatorUtils getTranslatorUtils()
  {
    return PREngineProvider.getGen().getTranslatorUtils();
  }

  @Override
  public ClipboardPage popStackFrameAndReturnStepPage(PRStackFrame aFrame)
  {
    if (aFrame != null)
    {
    	// A null frame skips the pop and still returns the current step page.
    	popStackFrame(aFrame, false);
    }
    return getStepPage();
  }

  @Override
  public boolean pushScopedStepContext(String aContext, String aReference, ClipboardPage aPage)
  {
    if (aPage == null)
    {
      throw new InvalidReferenceException(aReference, "FUAInstance-NullMyStepPage");
    }

    if (mScopedContexts == null)
    {
      mScopedContexts = new HashMap();
    }
    List stack = mScopedContexts.get(aContext);
    if (stack == null)
    {
      mScopedContexts.put(aContext, stack = new LinkedList());
    }

    // New pages go to the head of the list, so index 0 is always the most recently pushed page for
    // that context.
    stack.add(0, aPage);
    return true;
  }

  @Override
  public void popScopedStepContext(String aContext)
  {
    if (mScopedContexts == null)
    {
      throw new IllegalStateException("Attemtped to pop a scoped context from an empty context frame");
    }

    List<ClipboardPage> stack = mScopedContexts.get(aContext);
    if (stack == null)
    {
      throw new IllegalStateException("Attemtped to pop a scoped context from an empty context frame");
    }
    // Removes the newest page; an existing but already emptied stack makes this throw
    // IndexOutOfBoundsException rather than the IllegalStateException above.
    stack.remove(0);
  }

  @Override
  public ClipboardPage getScopedStepContext(String aContext)
  {
    ClipboardPage scopeStepContext = getScopedStepContextIfPresent(aContext);
    // Falls back to the primary page when nothing is scoped under the given context.
    return scopeStepContext == null ? getPrimaryPage() : scopeStepContext;
  }

  @Override
  public final String getUniqueThreadName()
  {
    String threadName = mThread.getRequestor().getUniqueThreadName();

    return threadName;
  }

  @Override
  public PegaCompareTools getCompareTools()
  {
    return PREngineProvider.getData().getCompareTools();
  }

  @Override
  public ISchemaChangesAPI getCustomerChanges()
  {
    return PREngineProvider.getData().getCustomerSchemaChanges();
  }

  @Override
  public IChangeLog getMetaDataLogger()
  {
    return PREngineProvider.getData().getMetaDataLogger();
  }

  @Override
  public ISchemaChangesAPI getShippedSchemaChanges()
  {
    return PREngineProvider.getData().getShippedSchemaChanges();
  }

  @Override
  public IUpgradeApplicationSchema getUpgradeApplicationSchemaImpl()
  {
    return PREngineProvider.getData().getUpgradeApplicationSchemaImpl();
  }

  @Override
  public IChangeLog getMetaDataLogger(String aDbName)
  {
    return PREngineProvider.getData().getMetaDataLogger(aDbName);
  }

  @Override
  public boolean getLoadOnlyDeclarePageSetting()
  {
    return PREngineProvider.getExec().getSettings().getAsBoolean("initialization/declarePages/enableLoadOnlyPages", false);
  }

  @Override
  public IReportStatistics getReportStats()
  {
    return PREngineProvider.getData().getReportStatistics();
  }

  @Override
  public void startApplicationAssembler(String appName, String appVersion, String accessGroup)
  {
    PREngineProvider.getGen().startAppAssember(appName, appVersion, accessGroup);
  }

  @Override
  public ClipboardPage getClosestAncestorRule(ClipboardPage aRulePage)
  {
    try
    {
      if (aRulePage == null)
      {
	throw new InvalidParameterException("aRulePage is null");
      }
      EngineDatabase db = (EngineDatabase) mThread.getDatabase();
      ClassMap classMap = PREngineProvider.getData().getClassMap();

      String ruleType = aRulePage.getString("pxObjClass");
      EngineClassDefinition.I ruleTypeClassDef = classMap.getDef(ruleType);
      // Rule types that do not use inheritance have no ancestor, so null is returned without a
      // lookup.
      if (!ruleTypeClassDef.usesInheritance())
      {
	return null;
      }

      String appliesToClass = aRulePage.getString("pyClassName");
      ClassDefinition appliesToClassDef = classMap.getDef(appliesToClass);

      String instanceName = aRulePage.getString("pxInsName");
      // When the page has no stored instance name, one is derived from the page and its rule type.
      if (instanceName == null || instanceName.length() == 0)
      {
	instanceName = db.getInstanceName(aRulePage, classMap.getDef(ruleType));
      }

      SimpleRuleCandidateIterator candidateIter = PREngineProvider.getData().invokeRuleResolutiongetRuleCandidateIterator(ruleTypeClassDef, instanceName, appliesToClassDef, db);
      List<RuleCandidate> firstLevelCandidates = new ArrayList<RuleCandidate>();
      try
      {
	while (candidateIter.hasNext())
	{
	  RuleCandidate candidate = (RuleCandidate) candidateIter.next();
	  ClipboardPage candidatePage = candidate.getPage(db);
	  String candidatesClassName = candidatePage.getString("pyClassName");
	  // Candidates defined on the rule's own applies-to class are dropped, leaving only those from
	  // other classes in the inheritance path, which is what makes the result an ancestor rather
	  // than the rule itself.
	  if (!appliesToClass.equals(candidatesClassName))
	  {
	    firstLevelCandidates.add(candidate);
	  }
	}
      }
      finally
      {
	// The iterator is closed even when reading a candidate page fails, so the underlying lookup is
	// always released.
	candidateIter.close();
      }

      if (firstLevelCandidates.size() == 0)
      {
	return null;
      }

      RulesetList rulesetList = ((IAuthorization) mThread.getAuthorization()).getRuleSets();
      FirstLevelCandidateResults<RuleCandidate> results = null;
      try
      {
	// The results object is borrowed and must be handed back; the finally below releases it on
	// every path, including an exception in the chooser.
	results = PREngineProvider.getData().borrowFirstLevelCandidateResults(firstLevelCandidates, rulesetList, (EngineClassDefinition.I) appliesToClassDef, true);

	RuleChooser ruleChooser = db.getRuleChooser(mThread);
	RuleCandidate candidate = PREngineProvider.getData().invokeRuleResolutionFilterCachedCandidates(appliesToClassDef, instanceName, results.getInternalCollection(), ruleChooser, db);
	if (candidate != null)
	{
	  return candidate.getPage(db);
	}
	return null;
      }
      finally
      {
	if (results != null)
	{
	  PREngineProvider.getData().releaseFirstLevelCandidatesObject(results);
	}
      }
    }
    catch (PRException ex)
    {
      throw new PRRuntimeException(ex);
    }
  }

  /**
   * This method sets access group on newly created thread to access group on the calling thread
   */
  private boolean switchAccessGroupOfThread(IPRThread aThread) {
    String newThreadName = aThread.getName();
    String currentThreadAG = ((Authorization) getThread().getAuthorization()).getCurrentAccessGroup();
    String newThreadAG = ((Authorization) aThread.getAuthorization()).getCurrentAccessGroup();
    boolean setSuccess = false;

    try {
      // The message is written with infoForced, but only when debug logging is on.
      if (oLog.isDebugEnabled()) {
        oLog.infoForced("Switching access group of thread : " + newThreadName + " from " + newThreadAG + " to " + currentThreadAG);
      }
      setSuccess = ((PegaAuthorization) aThread.getAuthorization()).setActiveAccessGroup(aThread,
              currentThreadAG, Authorization.isVerEnabled(currentThreadAG));
    } catch (BadRulesetException brsEx) {
      oLog.error("Encountered invalid ruleset configuring Thread : " + newThreadName, brsEx);
    } catch (InvalidLocaleException ilEx) {
      oLog.error("Encountered locale error configuring Thread : " + newThreadName, ilEx);
    } catch (InvalidConfigurationException icEx) {
      oLog.error("Encountered bad configuration when setting Thread : " + newThreadName, icEx);
    }

    return setSuccess;
  }

  @Override
  public void writeApplicationInfoToDatabase(ClipboardPage aRulePage)
  {
    // Set the product information from the application name and version. We need to consider that the product information
    // may only be partially specified. We assule that if the pyProductName is set, we should accept it even if the version is blank.
    if (aRulePage.getStringIfPresent("pyProductName") == null || aRulePage.getStringIfPresent("pyProductName").length() <= 0)
    {
      // If the default is also absent, the value put back is null.
      aRulePage.putString("pyProductName", aRulePage.getStringIfPresent("pyDefaultAppName"));
    }
    if (aRulePage.getStringIfPresent("pyProductVersion") == null || aRulePage.getStringIfPresent("pyProductVersion").length() <= 0)
    {
      aRulePage.putString("pyProductVersion", aRulePage.getStringIfPresent("pyDefaultAppVersion"));
    }

    try
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("writeApplicationInfoToDatabase for App name " + aRulePage.getString("pyProductName") + " version " + aRulePage.getString("pyProductVersion"));
      }
      AppInfo appInfo = PREngineProvider.getSession().static_ContextUtils().getAppStackForApplication(getThread(), aRulePage, null, null);
      AppCentricRulesetIndexWriter.writeApplicationInfoToDatabase(appInfo);
    }
    catch (InvalidConfigurationException e)
    {
      oLog.warn(e.getMessage());
    }
    catch (DatabaseException e)
    {
      oLog.error("Exception attempting to open an application.", e);
      throw new IllegalStateException("Exception attempting to open an application.", e);
    }
  }
}
