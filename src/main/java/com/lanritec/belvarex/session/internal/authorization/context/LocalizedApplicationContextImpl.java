/*
 * Keeps one localized edition object over a basic context while its contents are rebuilt on
 * demand. Every content call goes through current, which compares the basic context's generation
 * with the one the contents were built for and calls build when they differ. build records the
 * base generation, makes new immutable contents and increments this edition's own generation. Use
 * counting and the dirty and deleted flags are all delegated to the basic context. The edition
 * tracks its personal editions by personal ruleset name.
 */
package com.lanritec.belvarex.session.internal.authorization.context;

import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.internal.priv.authorization.ContextHash;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.authorization.AppInfo;
import com.lanritec.belvarex.session.external.authorization.IAuthorizationContext;

import java.util.HashMap;
import java.util.Map;

/**
 * The mutable localized edition of an access group context: the rulesets of the user's locale and
 * other specializations over the basic context.  Its contents are built like an immutable localized
 * edition, and built again whenever the basic context was updated (a new generation), so it
 * follows the in-place updates of the access group.
 */
public class LocalizedApplicationContextImpl extends ApplicationContextImmutableCommonBase implements LocalizedApplicationContext, MutableApplicationContext
{
  private static final String VERSION = ModuleVersion.register("$Id: LocalizedApplicationContextImpl.java $");

  private final BasicApplicationContext mBase;
  private final UserSpecializations mSpecializations;
  private volatile LocalizedApplicationContextImmutableImpl mCurrent;
  private volatile int mBuiltForGeneration;
  private volatile int mGeneration = 0;
  private final Map<String, PersonalApplicationContext> mPersonalEditions = new HashMap<String, PersonalApplicationContext>();

  protected LocalizedApplicationContextImpl(BasicApplicationContext aBase, UserSpecializations aSpecializations)
  {
    mBase = aBase;
    mSpecializations = aSpecializations;
    // The first build sets this edition's generation to 1.
    build();
  }

  /**
   * Synchronized so the recorded base generation, the contents and the own generation change
   * together.
   */
  private synchronized void build()
  {
    mBuiltForGeneration = baseGeneration();
    mCurrent = new LocalizedApplicationContextImmutableImpl(mBase, mSpecializations);
    mGeneration++;
  }

  private int baseGeneration()
  {
    // A base that is not mutable always counts as generation 0, so current never rebuilds over it.
    return mBase instanceof MutableApplicationContext ? ((MutableApplicationContext) mBase).getGeneration() : 0;
  }

  /** @return the contents for the current generation of the basic context */
  private LocalizedApplicationContextImmutableImpl current()
  {
    // For example, contents built for base generation 3 with the base now at 4 make build run,
    // record 4 and raise this edition's generation from 1 to 2.
    if (mBuiltForGeneration != baseGeneration())
    {
      build();
    }
    return mCurrent;
  }

  @Override
  protected IContextInternal getParentContext()
  {
    return current();
  }

  @Override
  public int getGeneration()
  {
    // Brings the contents up to date first, so the answer includes a rebuild that was due.
    current();
    return mGeneration;
  }

  @Override
  public AppInfo getAppInfo()
  {
    return current().getAppInfo();
  }

  @Override
  public com.lanritec.belvarex.session.external.authorization.DefineTimeWrapper getDefineTimeWrapper()
  {
    return current().getDefineTimeWrapper();
  }

  @Override
  public RulesetList getRuleSetList()
  {
    return current().getRuleSetList();
  }

  @Override
  public ContextHash getContextHash(int aLevel)
  {
    return current().getContextHash(aLevel);
  }

  @Override
  public UserSpecializations getSpecializations()
  {
    return mSpecializations;
  }

  @Override
  public IAuthorizationContext getBuiltOnApplicationContext()
  {
    return mBase;
  }

  @Override
  public PersonalApplicationContext getPersonalEdition(String aPersonalRuleset)
  {
    synchronized (mPersonalEditions)
    {
      return mPersonalEditions.get(aPersonalRuleset);
    }
  }

  @Override
  public boolean registerPersonalEdition(PersonalApplicationContext aPersonalEdition)
  {
    synchronized (mPersonalEditions)
    {
      // The first registration for each personal ruleset name wins; a second is refused with
      // false.
      if (mPersonalEditions.containsKey(aPersonalEdition.getPersonalRuleSetName()))
      {
        return false;
      }
      mPersonalEditions.put(aPersonalEdition.getPersonalRuleSetName(), aPersonalEdition);
      return true;
    }
  }

  @Override
  public void deregisterPersonalEdition(PersonalApplicationContext aPersonalEdition)
  {
    synchronized (mPersonalEditions)
    {
      // Only the registered instance itself is removed, so a stale edition cannot drop its
      // replacement.
      if (mPersonalEditions.get(aPersonalEdition.getPersonalRuleSetName()) == aPersonalEdition)
      {
        mPersonalEditions.remove(aPersonalEdition.getPersonalRuleSetName());
      }
    }
  }

  @Override
  public boolean registerUse()
  {
    // Uses are counted on the basic context, so all editions over one access group share one count
    // and one deleted check.
    return mBase.registerUse();
  }

  @Override
  public void deregisterUse(boolean aSaveCache)
  {
    mBase.deregisterUse(aSaveCache);
  }

  @Override
  public boolean isDirty()
  {
    return mBase.isDirty();
  }

  @Override
  public boolean isDeleted()
  {
    return mBase.isDeleted();
  }

  @Override
  public boolean isValidContextForSharedEntry()
  {
    return current().isValidContextForSharedEntry();
  }
}
