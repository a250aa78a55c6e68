package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.CachedAlias;
import com.lanritec.belvarex.data.external.access.CachedItem;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RuleResolutionCandidates;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics;
import com.lanritec.belvarex.priv.factory.SequencedEntry;
import com.lanritec.belvarex.pub.database.CacheRuntimeException;

import java.util.Collection;
import java.util.Iterator;

/**
 * A cached alias entry: maps a key and identity to the rule-resolution
 * candidates that were found for it.
 */
public class CachedAliasImpl extends CachedItemImpl implements CachedAlias, SequencedEntry {

  //////// CONSTANTS AND INSTANCE VARIABLES ////////////////////////////////////
  private static final String VERSION = ModuleVersion.register ("$Id: CachedAliasImpl.java 182112 2016-03-16 14:15:05Z DanEngineer $");

  // constant object to use when not found
  public static final RuleResolutionCandidates oCachedNotFound = new RuleResolutionCandidates (null, null);

  private final RuleResolutionCandidates mRuleResInfo;
  private final String mIdentity;

  /**
   * A shared marker for a miss; it has no key or candidates, so getRuleCollection throws on it.
   */
  static final CachedAliasImpl oEntryNotFound = new CachedAliasImpl(null, null, CachedItem.Status.Miss, null);

  private static final LogHelper oLog = new LogHelper(CachedAliasImpl.class);


  //////// CONSTRUCTORS ////////////////////////////////////////////////////////
  CachedAliasImpl(String aKey, String aIdentity, CachedItem.Status aStatus, RuleResolutionCandidates aCandidates) 
    {
    super(aKey, aStatus);
    mIdentity = aIdentity;
    mRuleResInfo = aCandidates;
    }


  //////// CLASS INSTANCE METHODS //////////////////////////////////////////////

  public boolean dropEntry() 
    {
    return ((CacheContainerImpl)DataProviderBridge.get().getCacheContainer()).removeAlias(mKey, true);
    }

  /**
   * Throws if no candidates were cached, so callers must not call it on a miss entry.
   */
  public final Collection getRuleCollection() 
    {
    if (mRuleResInfo == null)
      throw new CacheRuntimeException("No Cache Result was present for Rule Resolution?!? "+
                                      (this == oEntryNotFound ? "found oEntryNotFound" : 
                                       "Key: '"+mKey+"', Identity: '"+mIdentity+"', Status: '"+mStatus+"'"));
    return mRuleResInfo.getCandidates();
    }

  /**
   * Gives 0 when either the info or its candidate collection is null, so callers can check it
   * before iterating.
   */
  public final int getCountOfRuleCandidates() 
    {
    int count = 0;
    if (mRuleResInfo != null &&
        mRuleResInfo.getCandidates() != null)
      {
      count = mRuleResInfo.getCandidates().size();
      }
    return count;
    }



  /**
   * Go to the instances this alias mapped to and remove this alias
   * from the set of aliases they are related to.
   */
  final synchronized void deregister() {
    // A negative message level turns on console tracing.
    CacheContainerImpl cache = (CacheContainerImpl)DataProviderBridge.get().getCacheContainer();
    int msgLevel = cache.getMsgLevel();
    if (getCountOfRuleCandidates() == 0)
      {
      if (msgLevel < 0) System.out.println ("deregister()::No registrations found!");
      return;
      }

    // Takes the container's lock as well as this alias's lock, in that order; other code that
    // locks both must use the same order to avoid deadlock.
    synchronized (cache)
      {//do deregistration as an atomic operation so that another thread cant "get" the instance
      //via the alias, while this alias is partway through being removed from various places
      Iterator iter = mRuleResInfo.getCandidates().iterator();
      while (iter.hasNext())
        {
        RuleCandidate candidate = (RuleCandidate) iter.next();
        CachedInstanceImpl item = cache.getInstanceCachedItemDirectlyByKey(candidate.getHandle());
        // A candidate whose instance has already left the cache is skipped.
        if (item == null)
          {
          if (msgLevel < 0) System.out.println ("deregister()::Instance - key: item_was_null");
          continue;
          }
        if (msgLevel < 0) System.out.println ("deregister()::Instance - key: '" + item.mKey + "'");
        item.deregisterAlias(mKey);
        }
      cache.removeAliasFromIdentityIndex(mIdentity, mKey);
      }
    }

  /**
   * Check if the instance handle is among the set of candidates that the
   * resolveAndCache method had returned.
   *
   * @param aInsKey
   * @return true if aInsKey is a member of this alias' cached candidates.
   */
  final boolean isAmongCandidates(String aInsKey)
    {
    // The count check guards the null case before the candidates are iterated.
    if (getCountOfRuleCandidates() > 0)
      {
      Iterator iter = mRuleResInfo.getCandidates().iterator();
      while (iter.hasNext())
        {
        RuleCandidate candidate = (RuleCandidate) iter.next();
        if (candidate.getHandle().equals(aInsKey))
          return true;
        }
      }
    return false;
    }

  final RuleResolutionStatistics getRuleResolutionStats()
    {
    return (mRuleResInfo == null) ? null : mRuleResInfo.getStats();
    }


  //////// UTILITY METHODS /////////////////////////////////////////////////////

  /**
   * {@inheritDoc}
   * <p/>
   * Takes in account the memory consumed for this instance's entire tree of
   * dependencies (most relevant for keys into the rule-resolution cache).
   *
   * @see RuleCandidate#estimateDataSize()
   */
  @Override
  final int estimateDataSize()
    {
    int total = super.estimateDataSize();

    // Two extra references are counted: the identity field and the candidates field.
    total += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField()*2; // for mIdentity & mRuleResInfo

    if (mRuleResInfo != null)
      {
      Collection candidates = mRuleResInfo.getCandidates();
      if (candidates != null)
        {
        Iterator it = candidates.iterator();
        while (it.hasNext())
          {
          RuleCandidate rsrc = (RuleCandidate)it.next();
          total += rsrc.estimateDataSize();
          }
        }
      
      // we are not considering memory in RuleResolutionStatistics stats.  assumed to be small.
      }

    return total;
    }

  @Override
  public RuleResolutionCandidates getRRInfo()
    {
    return mRuleResInfo;
    }
  
  public String getIdentity()
    {
    return mIdentity;
    }
  }
