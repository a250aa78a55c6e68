/*
 * Keeps one stable context object for each access group while its contents change underneath. All
 * resolution calls are delegated to the current immutable contents in mCurrent. updateDefinition
 * replaces those contents and increments the generation; updateApplication and
 * updateIfUsingRuleSet reach it through rebuild with the stored definition. The object also tracks
 * its localized editions by specializations, a dirty flag set from outside, a deleted flag and a
 * count of sessions using it. Localized editions compare the generation they were built for with
 * getGeneration to know when to build again.
 */
package com.lanritec.belvarex.session.internal.authorization.context;

import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.internal.priv.authorization.ContextHash;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.LegacyConfigurationException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.authorization.AppInfo;
import com.lanritec.belvarex.session.external.authorization.IAuthorizationContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The mutable application context of an access group (appcontext/useimmutable=false): one context
 * per access group that the global context cache updates in place when the access group, its
 * applications or one of their rulesets change.  The contents of each version are built like an
 * immutable context; this context keeps its identity, its localized editions and its use count
 * across versions, and counts its versions (generation) so that the editions built on it follow.
 */
public class BasicApplicationContextImpl extends ApplicationContextImmutableCommonBase implements BasicApplicationContext, MutableApplicationContext
{
  private static final String VERSION = ModuleVersion.register("$Id: BasicApplicationContextImpl.java $");
  private static final LogHelper oLog = new LogHelper(BasicApplicationContextImpl.class);

  /**
   * Built over the bootstrap contents with no definition, so the update methods leave it
   * unchanged.
   */
  private static final BasicApplicationContextImpl oBootstrap =
      new BasicApplicationContextImpl((BasicApplicationContextImmutableImpl) BasicApplicationContextImmutableImpl.getBootstrapContext(), null);

  /**
   * Volatile so readers see a rebuilt version without locking. Each delegating call reads it
   * afresh, so two calls can be answered by different generations.
   */
  private volatile BasicApplicationContextImmutableImpl mCurrent;
  private volatile ClipboardPage mDefinition;
  /**
   * Starts at 0 and grows by one per rebuild; localized editions rebuild when it differs from the
   * value they were built for.
   */
  private volatile int mGeneration = 0;
  private final AtomicBoolean mDirty = new AtomicBoolean(false);
  private final AtomicBoolean mDeleted = new AtomicBoolean(false);
  /**
   * Guarded by the monitor of this object through registerUse and deregisterUse.
   */
  private int mInSessionUseCount = 0;
  private final Map<UserSpecializations, LocalizedApplicationContext> mLocalizedEditions = new HashMap<UserSpecializations, LocalizedApplicationContext>();

  private BasicApplicationContextImpl(BasicApplicationContextImmutableImpl aCurrent, ClipboardPage aDefinition)
  {
    mCurrent = aCurrent;
    mDefinition = aDefinition;
  }

  protected BasicApplicationContextImpl(PRThread aThread, ClipboardPage aDefinition)
      throws LegacyConfigurationException, InvalidConfigurationException, DatabaseException
  {
    this(new BasicApplicationContextImmutableImpl(aThread, aDefinition), aDefinition);
  }

  public static IAuthorizationContext getBootstrapContext()
  {
    return oBootstrap;
  }

  @Override
  protected IContextInternal getParentContext()
  {
    return mCurrent;
  }

  @Override
  public int getGeneration()
  {
    return mGeneration;
  }

  /** Rebuilds the contents from the changed access group definition. */
  public void updateDefinition(PRThread aThread, ClipboardPage aDefinition)
      throws LegacyConfigurationException, BadRulesetException, InvalidConfigurationException, DatabaseException
  {
    // Built before the lock is taken, so a slow build does not hold the lock. A build that throws
    // leaves the contents, generation and dirty flag as they were.
    BasicApplicationContextImmutableImpl rebuilt = new BasicApplicationContextImmutableImpl(aThread, aDefinition);
    // Contents, definition and generation change together under the lock. For example, generation
    // 3 becomes 4, and a localized edition built for 3 rebuilds on its next call.
    synchronized (this)
    {
      mCurrent = rebuilt;
      mDefinition = aDefinition;
      mGeneration++;
      // The dirty mark is cleared with each rebuild, so updateApplication without force rebuilds
      // again only after setDirty(true).
      mDirty.set(false);
    }
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Access group context " + getAccessGroupName() + " updated to generation " + mGeneration);
    }
  }

  /** Rebuilds the contents from the access group definition, after one of its applications changed. */
  public void updateApplication(PRThread aThread, boolean aForce)
      throws BadRulesetException, InvalidConfigurationException, DatabaseException
  {
    // The bootstrap context has no definition to build from.
    if (mDefinition == null)
    {
      return;
    }
    if (aForce || isDirty())
    {
      rebuild(aThread);
    }
  }

  /** Rebuilds the contents when the ruleset list of the context holds the changed ruleset. */
  public void updateIfUsingRuleSet(PRThread aThread, String aRuleSetName)
      throws BadRulesetException, InvalidConfigurationException, DatabaseException
  {
    if (mDefinition == null || aRuleSetName == null)
    {
      return;
    }
    RulesetList list = getRuleSetList();
    for (int i = 0; i < list.size(); i++)
    {
      // Names match ignoring case, so MyRules matches myrules. The first match rebuilds once and
      // stops the scan.
      if (aRuleSetName.equalsIgnoreCase(list.get(i).getName()))
      {
        rebuild(aThread);
        return;
      }
    }
  }

  /** Builds the contents again from the access group definition, which was accepted before. */
  private void rebuild(PRThread aThread) throws BadRulesetException, InvalidConfigurationException, DatabaseException
  {
    try
    {
      updateDefinition(aThread, mDefinition);
    }
    catch (LegacyConfigurationException lcEx)
    {
      // A legacy format error is reported as an invalid configuration, since the callers of
      // rebuild do not declare LegacyConfigurationException.
      throw new InvalidConfigurationException("Access group " + getAccessGroupName() + " now uses the deprecated RuleSet list format");
    }
  }

  public boolean isRefreshNeeded(ClipboardPage aApplicationDefinition)
  {
    return mCurrent.isRefreshNeeded(aApplicationDefinition);
  }

  @Override
  public boolean isRefreshNeeded(String aApplicationKey)
  {
    return mCurrent.isRefreshNeeded(aApplicationKey);
  }

  @Override
  public AppInfo getAppInfo()
  {
    return mCurrent.getAppInfo();
  }

  @Override
  public com.lanritec.belvarex.session.external.authorization.DefineTimeWrapper getDefineTimeWrapper()
  {
    return mCurrent.getDefineTimeWrapper();
  }

  @Override
  public RulesetList getRuleSetList()
  {
    return mCurrent.getRuleSetList();
  }

  @Override
  public ContextHash getContextHash(int aLevel)
  {
    return mCurrent.getContextHash(aLevel);
  }

  @Override
  public String getRegisteredTenant()
  {
    return mCurrent.getRegisteredTenant();
  }

  @Override
  public LocalizedApplicationContext getLocalizedEdition(UserSpecializations aSpecializations)
  {
    synchronized (mLocalizedEditions)
    {
      return mLocalizedEditions.get(aSpecializations);
    }
  }

  @Override
  public boolean registerLocalizedEdition(LocalizedApplicationContext aEdition)
  {
    synchronized (mLocalizedEditions)
    {
      // The first registration wins: a second edition for the same specializations is refused with
      // false, and the map keeps the first.
      if (mLocalizedEditions.containsKey(aEdition.getSpecializations()))
      {
        return false;
      }
      mLocalizedEditions.put(aEdition.getSpecializations(), aEdition);
      return true;
    }
  }

  @Override
  public void deregisterLocalizedEdition(LocalizedApplicationContext aEdition)
  {
    synchronized (mLocalizedEditions)
    {
      // Removed only when this very instance is registered, so a stale edition cannot drop the one
      // that replaced it.
      if (mLocalizedEditions.get(aEdition.getSpecializations()) == aEdition)
      {
        mLocalizedEditions.remove(aEdition.getSpecializations());
      }
    }
  }

  @Override
  public List<String> getRegisteredLocales()
  {
    // Built under the lock and returned as a new list, so callers can use it while editions
    // change.
    List<String> locales = new ArrayList<String>();
    synchronized (mLocalizedEditions)
    {
      for (UserSpecializations specializations : mLocalizedEditions.keySet())
      {
        locales.add(specializations.toString());
      }
    }
    return locales;
  }

  @Override
  public void markDeleted()
  {
    mDeleted.set(true);
    // The current contents are marked too, and from now on registerUse refuses new users.
    mCurrent.markDeleted();
  }

  @Override
  public boolean isDeleted()
  {
    return mDeleted.get();
  }

  @Override
  public void setDirty(boolean aDirty)
  {
    mDirty.set(aDirty);
  }

  @Override
  public boolean isDirty()
  {
    return mDirty.get();
  }

  @Override
  public synchronized boolean registerUse()
  {
    if (mDeleted.get())
    {
      return false;
    }
    mInSessionUseCount++;
    return true;
  }

  @Override
  public synchronized void deregisterUse(boolean aSaveCache)
  {
    // Never drops below zero, so an unmatched deregistration is ignored.
    if (mInSessionUseCount > 0)
    {
      mInSessionUseCount--;
    }
  }

  @Override
  public String toString()
  {
    return "BasicApplicationContextImpl(" + getAccessGroupName() + ", generation " + mGeneration + ")";
  }

  @Override
  public boolean isValidContextForSharedEntry()
  {
    return mCurrent.isValidContextForSharedEntry();
  }
}
