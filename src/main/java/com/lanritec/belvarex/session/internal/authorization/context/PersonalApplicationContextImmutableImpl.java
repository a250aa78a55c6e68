package com.lanritec.belvarex.session.internal.authorization.context;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.internal.priv.authorization.ContextHash;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.session.external.authorization.AppInfo;

/**
 * Provides an application context implementation that adds a personal rule
 * set on top of a localized application context.
 */
public class PersonalApplicationContextImmutableImpl extends ApplicationContextImmutableCommonBase
    implements com.lanritec.belvarex.session.internal.authorization.context.PersonalApplicationContext
{
  private static final String VERSION = ModuleVersion.register("$Id: PersonalApplicationContextImmutableImpl.java 172368 2016-01-23 17:47:32Z builduser $");

  private static final LogHelper oLog = new LogHelper(com.lanritec.belvarex.session.internal.authorization.context.PersonalApplicationContextImmutableImpl.class);

  /**
   * The localized context this personal context is built on and registered with as a personal
   * edition.
   */
  private LocalizedApplicationContext mParent = null;

  private RulesetList mRuleSetList = null;

  private String mPersonalRuleSetName = null;

  private ContextHash mPersonalContext = new ContextHash();

  /**
   * Plain int, so every read and write of it happens under the lock on this.
   */
  private int mInSessionUseCount = 0;

  /**
   * Creates a PersonalApplicationContext.
   *
   * @param aBase
   *          - this application context became "built on" by the personal rule
   *          set passed in.
   * @param aPersonalRuleSetName
   *          - the name of the personal rule set that is added the aBase
   *          applicationContext's rule list.
   */
  protected PersonalApplicationContextImmutableImpl(LocalizedApplicationContext aBase, String aPersonalRuleSetName)
    throws BadRulesetException
  {
    this.mParent = aBase;
    this.mPersonalRuleSetName = aPersonalRuleSetName;

    RuleSetSpecification personalRuleset = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(this.mPersonalRuleSetName, true);
    // The AppInfo holds only the personal ruleset and is built on the parent's AppInfo; the name
    // ends in "!Pers".
    mAppInfo = new AppInfoImpl(mPersonalRuleSetName + '!' + "Pers", mParent.getAppInfo().getVersion(),
                               mParent.getAppInfo().getTenantIDHash(),
                               personalRuleset, mParent.getAppInfo(), AppInfo.AppType.Personal);

    mDefineTimeWrapper = aBase.getDefineTimeWrapper();

    allBranchRuleset = null;

    // The personal ruleset is added onto the parent's localized list; the hash below depends on
    // this list.
    mRuleSetList = PREngineProvider.getExec().getStaticRulesetList().getNormalizedReadOnlyList(mParent.getRuleSetList(),
                                                                                               PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(aPersonalRuleSetName, true),
                                                                                               false);
    mPersonalContext.setHash(mRuleSetList.getLocalizedHash());

    // prime folder caches
    RulesetIndexWriter.populateRuleSetNameVersionAndListHashMapForTenant(mRuleSetList, true);
  }

  @Override
  protected IContextInternal getParentContext()
  {
    return this.mParent;
  }


  /** {@inheritDoc} */
  @Override
  public String getPersonalRuleSetName()
  {
    return this.mPersonalRuleSetName;
  }


  /** {@inheritDoc} */
  @Override
  public RulesetList getRuleSetList()
  {
    return this.mRuleSetList;
  }


  @Override
  public String toString()
  {
    return "PersonalApplicationContextImmutableImpl (" + System.identityHashCode(this)
      + ") with mParent = [" + this.mParent.toString() + "], mPersonalRuleSetName = "
      + this.mPersonalRuleSetName;
  }

  /**
   * Returns the ruleset list based hash associated with this application
   * context for the inputted offset. Level 0 is the personal ruleset list;
   * other levels are delegated to the parent context.
   *
   * @return this PersonalApplicationContext's hash if aLvl is 0, else the
   *         parent's hash for aLvl
   */
  @Override
  public ContextHash getContextHash(int aLvl)
  {
    // Only level 0 belongs to this context. Level 1 and higher resolve through the localized
    // parent.
    if (aLvl == 0)
    {
      return this.mPersonalContext;
    }
    else 
    {
      return this.mParent.getContextHash(aLvl);
    }

  }

  /*** IContextInternal methods ***/


  /**
   * Register an in session use by RequestorImpl. Asks parent to register
   * itself. {@inheritDoc}
   * 
   * @see com.lanritec.belvarex.session.internal.authorization.context.PersonalApplicationContext#registerUse()
   */
  @Override
  public boolean registerUse()
    {
    boolean bSuccessful = true;
    synchronized (this)
    {
      // Only the first use registers with the parent. The parent refuses when an edition with the
      // same ruleset name already exists, and the count then stays at 0.
      if (mInSessionUseCount == 0)
      {
        // let the parent application context register this guy:
        bSuccessful = this.mParent.registerPersonalEdition(this);
      }
      if (bSuccessful)
      {
        this.mInSessionUseCount++;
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
   *          indicates that parent (USR) is still in session as a
   *          com.lanritec.belvarex.session.internal.authorization.user.USR, whereas a value of false indicates this
   *          user session is about to terminate.
   */
  @Override
  public void deregisterUse(boolean aIsAgent)
  {
    synchronized (this)
    {
      // An agent call never takes the last count; otherwise each call decrements by one while above zero.
      if (this.mInSessionUseCount > 0 && (!aIsAgent || this.mInSessionUseCount > 1)) // otherwise this one is
                                                    // acting alone...
      {
        this.mInSessionUseCount--;
      }

      // Reached at zero even if the count was already zero. The parent removes the edition only
      // once, so its own use is released only once.
      if (this.mInSessionUseCount == 0) // Would mean its truly called by the
                                        // last consumer.
      {
        // let the parent application context deregister this guy:
        this.mParent.deregisterPersonalEdition(this);
      }
    }
  }

  /**
   * @return the number of in-session uses currently registered for this
   *         context
   */
  protected int getInSessionUseCount()
  {
    return this.mInSessionUseCount;
  }


  /** {@inheritDoc} */
  @Override
  public boolean isValidContextForSharedEntry()
  {
    // Validity is inherited from the localized parent, because the personal ruleset does not
    // change the ancestor check.
    return this.mParent.isValidContextForSharedEntry();
  }



}
