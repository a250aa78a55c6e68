/*
 * Wraps a personal edition so that it follows a localized base which may change in place. It holds
 * one immutable personal edition built over the base, together with the base generation that
 * edition was built for. Every content read goes through current(), which compares that generation
 * with the base's present one and builds a new immutable edition when they differ. Use counting
 * and the base reference go straight to the base. The personal ruleset name is fixed at
 * construction.
 */
package com.lanritec.belvarex.session.internal.authorization.context;

import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.internal.priv.authorization.ContextHash;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.session.external.authorization.AppInfo;
import com.lanritec.belvarex.session.external.authorization.IAuthorizationContext;

/**
 * The mutable personal edition of an access group context: the operator's personal ruleset over a
 * localized edition.  Its contents are built like an immutable personal edition, and built again
 * whenever the localized edition below it was rebuilt.
 */
public class PersonalApplicationContextImpl extends ApplicationContextImmutableCommonBase implements PersonalApplicationContext
{
  private static final String VERSION = ModuleVersion.register("$Id: PersonalApplicationContextImpl.java $");

  private final LocalizedApplicationContext mBase;
  private final String mPersonalRuleSetName;
  /**
   * The edition that all reads are answered from; volatile so that a replacement made by one
   * thread is seen by the others.
   */
  private volatile PersonalApplicationContextImmutableImpl mCurrent;
  /**
   * Base generation that mCurrent was built for, compared on every read.
   */
  private volatile int mBuiltForGeneration;

  protected PersonalApplicationContextImpl(LocalizedApplicationContext aBase, String aPersonalRuleSetName) throws BadRulesetException
  {
    mBase = aBase;
    mPersonalRuleSetName = aPersonalRuleSetName;
    // Taken before the build, so a base update made during construction leaves this value behind
    // and the first read rebuilds.
    mBuiltForGeneration = baseGeneration();
    mCurrent = new PersonalApplicationContextImmutableImpl(aBase, aPersonalRuleSetName);
  }

  private int baseGeneration()
  {
    // A base that is not mutable always reports 0, so the stored and present values stay equal and
    // the edition is never rebuilt.
    return mBase instanceof MutableApplicationContext ? ((MutableApplicationContext) mBase).getGeneration() : 0;
  }

  private PersonalApplicationContextImmutableImpl current()
  {
    int generation = baseGeneration();
    // Example: the edition was built for generation 3 and the base is now at 4, so a new edition
    // is built and 4 is stored. The next read, with the base still at 4, returns that edition
    // unchanged.
    if (mBuiltForGeneration != generation)
    {
      synchronized (this)
      {
        try
        {
          mCurrent = new PersonalApplicationContextImmutableImpl(mBase, mPersonalRuleSetName);
          // Stored only after a successful build, and it is the generation read before the build,
          // so an update made meanwhile causes another rebuild on the next read.
          mBuiltForGeneration = generation;
        }
        catch (BadRulesetException e)
        {
          // A personal ruleset that no longer builds over the updated base fails the read with an
          // unchecked exception, and mCurrent keeps the previous edition.
          throw new PRRuntimeException("Personal ruleset " + mPersonalRuleSetName + " no longer valid", e);
        }
      }
    }
    return mCurrent;
  }

  @Override
  protected IContextInternal getParentContext()
  {
    return current();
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
  public String getPersonalRuleSetName()
  {
    return mPersonalRuleSetName;
  }

  @Override
  public IAuthorizationContext getBuiltOnApplicationContext()
  {
    return mBase;
  }

  @Override
  public boolean registerUse()
  {
    // Use registration goes to the base, not to the current edition.
    return mBase.registerUse();
  }

  @Override
  public void deregisterUse(boolean aSaveCache)
  {
    mBase.deregisterUse(aSaveCache);
  }

  @Override
  public boolean isValidContextForSharedEntry()
  {
    return current().isValidContextForSharedEntry();
  }
}
