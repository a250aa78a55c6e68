package com.lanritec.belvarex.session.internal.authorization.context;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.Specializer;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.internal.priv.authorization.ContextHash;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.AppInfo;
import com.lanritec.belvarex.session.external.authorization.context.IContextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Application context localized by user specializations and built on a basic context. It holds the
 * localized ruleset list and its hash, tracks in-session uses, and keeps a map of personal
 * editions built on it. It registers itself with its parent on first use and deregisters when the
 * count returns to zero.
 */
public class LocalizedApplicationContextImmutableImpl extends ApplicationContextImmutableCommonBase
    implements com.lanritec.belvarex.session.internal.authorization.context.LocalizedApplicationContext
{
  private static final String VERSION = ModuleVersion.register("$Id: LocalizedApplicationContextImmutableImpl.java 172368 2016-01-23 17:47:32Z builduser $");

  private static final LogHelper oLog = new LogHelper(com.lanritec.belvarex.session.internal.authorization.context.LocalizedApplicationContextImmutableImpl.class);


  /**
   * Flag controlling synchronization in register/deregister localized context.
   * If true then traditional approach using Java synch block(s) is used; if
   * false then a fast/lazy approach is used. Is read only once during static
   * init.
   */
  protected static boolean traditionalLACRegisterSynch = PREngineProvider.getExec().getSettings().getAsBoolean("lac/traditionalLACRegisterSynch", true);


  /**
   * The basic context this one localizes; level 1 hashes come from here, other levels go to it.
   */
  private com.lanritec.belvarex.session.internal.authorization.context.BasicApplicationContext mParent = null;

  private UserSpecializations mSpecializations = null;

  private RulesetList mRuleSetList = null;

  /**
   * Hash of the localized ruleset list, returned for level 1 by getContextHash.
   */
  private final ContextHash mLocalizedContext = new ContextHash();

  /**
   * Number of in-session uses. Crossing between 0 and 1 is what registers or deregisters this
   * context with the parent.
   */
  private AtomicInteger mInSessionUseCount = new AtomicInteger();

  private final ConcurrentHashMap mPersonalEditions = new ConcurrentHashMap(); // key
                                                                               // =
                                                                               // personal
                                                                               // rule
                                                                               // set
                                                                               // name;
                                                                               // value
                                                                               // =
                                                                               // personal
                                                                               // context

  private ReentrantReadWriteLock cashRefreshLock = new ReentrantReadWriteLock();

  /**
   * Set only when the first ancestor application lookup returns a result; otherwise stays null,
   * and the getters return null.
   */
  protected List<String> mFirstAncestorApplicationRuleSets = null;

  private List<String> mFirstAncestorApplicationRuleSetsAndVersion = null;

  protected String mFirstAncestorApplicationRuleSetsHash = null;


  /**
   * Computed once in the constructor, after the ruleset list and ancestor rulesets are set.
   */
  private boolean mValidContextForSharedEntry = false;


  /**
   * Creates a LocalizedApplicationContext.
   * 
   * @param aBasicContext
   *          a basic applicationContext as the base context for a new
   *          localizedContextCreated
   * @param aSpecializations
   *          the user specializations and their order for this localization.
   */
  protected LocalizedApplicationContextImmutableImpl(com.lanritec.belvarex.session.internal.authorization.context.BasicApplicationContext aBasicContext, UserSpecializations aSpecializations)
  {
    super();

    mParent = aBasicContext;
    AppInfo base = aBasicContext.getAppInfo();
    AppInfo mobileAppInfo = null;
    try
    {
      // A failure here is only logged, and the localized AppInfo is built with a null mobile
      // AppInfo.
      mobileAppInfo = createMobileSynthetic(base, aSpecializations);
    }
    catch (BadRulesetException e)
    {
      oLog.error("failed to create synthetic mobile application...");
    }



    String specialization = aSpecializations.toString();
    // Keeps the context name bounded: a 40 character specialization string is cut to its first 32
    // characters.
    if (specialization.length() > 32) // prevent extremely long names
    {
      specialization = specialization.substring(0, 32);
    }
    String name = mParent.getApplicationName() + '!' + specialization + '!' + mParent.getAccessGroupName();
    Specializer specializer = PREngineProvider.getExec().getSpecializer();
    mAppInfo = new AppInfoImpl(name, mParent.getAppInfo().getVersion(),
                               mParent.getAppInfo().getTenantIDHash(),
                               specializer.getSpecializedLocalizeList(getUnlocalizedList(mParent), aSpecializations),
                               null, mobileAppInfo, AppInfo.AppType.Localized);

    allBranchRuleset = null;

    mDefineTimeWrapper = aBasicContext.getDefineTimeWrapper();

    // Chooses the read-only list from the localized AppInfo or from the parent's ruleset list, so
    // mAppInfo must be assigned before this step.
    if (supportsAppCentric())
    {
      mRuleSetList = PREngineProvider.getExec().getStaticRulesetList().getReadOnlyList(mAppInfo, aSpecializations);
    }
    else
    {
      mRuleSetList = PREngineProvider.getExec().getStaticRulesetList().getReadOnlyList(mParent.getRuleSetList(), aSpecializations);
    }

    // Must run after mRuleSetList is set, since the hash is taken from it.
    mLocalizedContext.setHash(mRuleSetList.getLocalizedHash());

    mSpecializations = aSpecializations;

    IContextUtils.IBelvaRexRuleApplicationInfo appInfo =
                                                        PREngineProvider.getSession().static_ContextUtils().getRuleSetListForFirstAncestorApplication(null, mParent.getApplicationName(), mParent.getApplicationVersion(), true, mSpecializations);
    if (appInfo != null)
    {
      mFirstAncestorApplicationRuleSets = appInfo.getRuleApplicationRuleSets();
      mFirstAncestorApplicationRuleSetsAndVersion = appInfo.getRuleApplicationRuleSetsAndVersion();
      mFirstAncestorApplicationRuleSetsHash = appInfo.getRuleApplicationRuleSetsHash();
    }
    // Reads mRuleSetList and the ancestor ruleset versions, so it must come after both are
    // assigned.
    mValidContextForSharedEntry = getValidContextForSharedEntry();


    // prime folder caches
    RulesetIndexWriter.populateRuleSetNameVersionAndListHashMapForTenant(mRuleSetList, true);
    // These writes use the finished ruleset list and this fully built context, so they stay last
    // in the constructor.
    RulesetIndexWriter.writeRuleSetListHashToDB(mRuleSetList);
    AppCentricRulesetIndexWriter.writeApplicationInfoToDatabase(this);
  }

  @Override
  protected IContextInternal getParentContext()
  {
    return mParent;
  }



  /**
   * Builds a mobile AppInfo from the same unlocalized rulesets, with "mobile" in the
   * specialization slot of the name.
   */
  private AppInfo createMobileSynthetic(AppInfo base, UserSpecializations aSpecializations) throws BadRulesetException
  {
    Specializer specializer = PREngineProvider.getExec().getSpecializer();
    final String versionPlaceholder = "mobile";
    String name = mParent.getApplicationName() + '!' + versionPlaceholder + '!' + mParent.getAccessGroupName();
    return new AppInfoImpl(name, base.getVersion(),
                           base.getTenantIDHash(),
                           specializer.getSpecializedMobileList(getUnlocalizedList(mParent),aSpecializations,false),
                           null, base, AppInfo.AppType.Mobile);

  }


  @Override
  public RulesetList getRuleSetList()
  {
    return mRuleSetList;
  }

  @Override
  public UserSpecializations getSpecializations()
  {
    return mSpecializations;
  }

  @Override
  public List<String> getRuleSetListForFirstAncestorApplication()
  {
    return mFirstAncestorApplicationRuleSets;
  }

  @Override
  public List<String> getFirstAncestorApplicationRuleSetsAndVersion()
  {
    return mFirstAncestorApplicationRuleSetsAndVersion;
  }

  @Override
  public String getRuleSetListHashForFirstAncestorApplication()
  {
    return mFirstAncestorApplicationRuleSetsHash;
  }

  @Override
  public String toString()
  {
    return "LocalizedApplicationContextImmutableImpl (" + System.identityHashCode(this) + ") has mInSessionUseCount = " + mInSessionUseCount + " with mParent = [" + mParent.toString() + "], mSpecializations = " + mSpecializations;
  }


  /**
   * Returns the ruleset list based hash associated with this application
   * context for the inputted offset. This hash is a representation of the
   * actual ruleset list defined by the context that is localized corresponding
   * to the offset amount. {@inheritDoc}
   * 
   * @see com.lanritec.belvarex.session.internal.authorization.context.BasicApplicationContext#getContextHash(int)
   */
  @Override
  public ContextHash getContextHash(int aLevel)
  {
    // Only level 1 belongs to this context; every other level, including 0, comes from the parent.
    if (aLevel == 1)
    {
      return mLocalizedContext;
    }
    else
    {
      return mParent.getContextHash(aLevel);
    }
  }



  /*** IContextInternal methods ***/


  /**
   * Register an in session use by RequestorImpl Asks parent to register itself.
   * {@inheritDoc}
   * 
   * @see com.lanritec.belvarex.session.internal.authorization.context.LocalizedApplicationContext#registerUse()
   */
  @Override
  public boolean registerUse()
  {
    boolean bSuccessful = true;

    // The flag is read once at class load, so the chosen path stays fixed for the process.
    if (traditionalLACRegisterSynch)
    {
      synchronized (this)
      {
        // Only the 0 to 1 transition registers with the parent. If that fails, the count stays at
        // 0, so the next caller retries.
        if (mInSessionUseCount.get() == 0)
        {
          // let the parent application context register this guy:
          bSuccessful = mParent.registerLocalizedEdition(this);
        }
        if (bSuccessful)
        {
          mInSessionUseCount.getAndIncrement();
        }
      }
    }
    else
    {
      // Fast path: once the count is positive, a plain atomic increment is used without locking.
      if (mInSessionUseCount.get() < 1)
      {
        synchronized (this)
        {
          // The count may have been raised by another thread while this one waited for the lock.
          if (mInSessionUseCount.get() < 1) // re-check
          {
            // let the parent application context register this guy:
            bSuccessful = mParent.registerLocalizedEdition(this);
          }
          if (bSuccessful)
          {
            mInSessionUseCount.incrementAndGet();
          }
        }
      }
      else
      {
        mInSessionUseCount.incrementAndGet();
      }
    }
    return bSuccessful;
  }

  /**
   * BIG NOTE: this method should only be called once even if you are
   * de-registering a usr as an agent and a USR at the same time as the outter
   * wrapper (UserSessionRequestor) of this application context contains the
   * "up-count" for the ruleset index directory use and can only be keeping it
   * from being pruned, much less removed. Removal of the ruleset index
   * directory (and subsequent pruning) is done upon cleaning up the last
   * reference therein to zero.
   * 
   * @param aIsAgent
   *          indicates that parent (USR) is still in session as a USR, whereas
   *          a value of false indicates this user session is about to
   *          terminate.
   */
  @Override
  public void deregisterUse(boolean aIsAgent)
  {
    if (traditionalLACRegisterSynch)
    {
      synchronized (this)
      {
        int count = mInSessionUseCount.get();
        // An agent call never takes the last count. A lone agent holding count 1 leaves it at 1,
        // and the context stays registered.
        if (count > 0 && (!aIsAgent || // otherwise this one might be acting alone as an agent
            count > 1))
        {
          count = mInSessionUseCount.decrementAndGet();
        }

        // Reached also when the count was already 0, which calls deregisterLocalizedEdition again.
        if (count == 0)
        { // Would mean its truly called by the last consumer.
          // let the parent application context deregister this guy:
          mParent.deregisterLocalizedEdition(this);
        }
      }
    }
    else
    {
      if (mInSessionUseCount.get() > 0 && (!aIsAgent || mInSessionUseCount.get() > 1))
      {
        int count = mInSessionUseCount.decrementAndGet();

        if (count == 0)
        { // Would mean its truly called by the last consumer.
          // The lock and re-check guard against a concurrent registerUse raising the count again
          // before the parent is told.
          synchronized (this)
          {
            count = mInSessionUseCount.get(); // re-check
            if (count < 1)
            {
              // let the parent application context deregister this guy:
              mParent.deregisterLocalizedEdition(this);
            }
          }
        }
      }
    }
  }

  @Override
  public boolean registerPersonalEdition(PersonalApplicationContext aPersonal)
  {
    Object ob1 = null;
    String pRuleSet = aPersonal.getPersonalRuleSetName();

    // A personal edition costs one use of this context. A second edition with the same ruleset
    // name is refused without taking a use.
    if (mPersonalEditions.get(pRuleSet) == null)
    {
      boolean bRegister = registerUse();
      // When putIfAbsent loses the race, the use taken by registerUse above is not released here.
      if (bRegister && pRuleSet != null && aPersonal != null)
      {
        // register if no one else has
        ob1 = mPersonalEditions.putIfAbsent(pRuleSet, aPersonal);
        if (ob1 != null)
        {
          return false; // another thread must have done registered this
                        // personal one for itself first.
        }
      }
      return bRegister;
    }
    // else found existing personal context with same ruleset name
    return false; // Failed to get the use (someone else has already got it)
  }

  @Override
  public void deregisterPersonalEdition(PersonalApplicationContext aPersonal)
  {
    // Releases this context's use only if this call actually removed the edition, so duplicate
    // deregistrations do not undercount.
    if (mPersonalEditions.remove(aPersonal.getPersonalRuleSetName()) != null)
    {
      deregisterUse(false);
    }
  }

  @Override
  public PersonalApplicationContext getPersonalEdition(String aPersonalRuleSetName)
  {
    return (PersonalApplicationContext) mPersonalEditions.get(aPersonalRuleSetName);
  }


  @Override
  public boolean isValidContextForSharedEntry()
  {
    return mValidContextForSharedEntry;
  }

  private boolean getValidContextForSharedEntry()
  {
    // rulesets defined by Application:Version of passed in accessgroup
    // must not override those used by the first ancestor application(BelvaRex)
    boolean verdict =
                    PREngineProvider.getSession().static_ContextUtils().doesRuleSetListHasFirstAncestorApplicationRuleSets(mFirstAncestorApplicationRuleSetsAndVersion, mRuleSetList.toListOfStrings());
    if (!verdict && oLog.isInfoEnabled())
    {
      oLog.info(StringUtils.concat(0, "Invalid configuration: application context defined by access Group(", mParent.getAccessGroupName(), ") and Application:Version(", mParent.getApplicationName(), ":", mParent.getApplicationVersion(),
                                   ") defines one or more ruleset that override ruleset(s) in ancestor BelvaRex:",
                                   mFirstAncestorApplicationRuleSetsAndVersion, "\"; RuleSetList=", mRuleSetList.toListOfStrings().toString()));
    }
    return verdict;
  }

  /**
   * Collects the ruleset specifications of the parent's AppInfo and each built-on AppInfo in turn,
   * from the nearest to the furthest ancestor.
   */
  private List<RuleSetSpecification> getUnlocalizedList(BasicApplicationContext parent)
  {
    List<RuleSetSpecification> unlocalizedRSL = new ArrayList<>();
    AppInfo anAppInfo = parent.getAppInfo();
    do
    {
      Iterator<RuleSetSpecification> iter = anAppInfo.getRuleSets().iterator();
      while (iter.hasNext())
      {
        unlocalizedRSL.add(iter.next());
      }
    }
    while ((anAppInfo = anAppInfo.getBuiltOn()) != null);
    return unlocalizedRSL;
  }
}
