/*
 * Base for cached instance entries: it keeps the set of alias keys registered to the entry, the
 * tenant id and commit time to put back on decoded pages, and logic shared by the hard- and
 * soft-reference subclasses. Those subclasses provide setStatus, setAvailability, estimateBlobSize
 * and sharesStreamWith, and this class supplies the stream identity test, the probation test and
 * the common size estimate. deregister walks the alias set, removes each alias from the cache
 * container while holding the container's lock, and then empties the set. Trace lines go to
 * standard output only when the container's message level is negative.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.CachedInstance;
import com.lanritec.belvarex.data.external.access.CachedItem;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SequencedEntry;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class CachedInstanceImpl extends CachedItemImpl implements CachedInstance, SequencedEntry
{
  private static final String VERSION = ModuleVersion.register("$Id: CachedInstanceImpl.java 182253 2016-03-17 08:46:31Z rroe $");

  /**
   * Raw set of alias key strings; it stays null until the first registerAlias, so every reader
   * treats null as empty.
   */
  protected Set mRegisteredAliases;

  protected String mTenantID = null;
  protected String mCommitDateTime = null;

  /**
   * Shared sentinel entries with a null key and Miss status, both built as hard-reference
   * instances.
   */
  static final CachedInstanceImpl oEntryNotFound = new CachedInstanceHardReference(null, CachedItem.Status.Miss);
  static final CachedInstanceImpl oEntryDirty = new CachedInstanceHardReference(null, CachedItem.Status.Miss);

  private static final LogHelper oLog = new LogHelper(CachedInstanceImpl.class);

  CachedInstanceImpl(String aKey, CachedItem.Status aStatus)
  {
    super(aKey, aStatus);
  }

  synchronized int getCountOfRegisteredAliases()
  {
    int count = 0;
    if (mRegisteredAliases != null)
    {
      count = mRegisteredAliases.size();
    }
    return count;
  }

  synchronized Collection getRegisteredAliases()
  {
    // Returns the live set itself, or null if nothing was ever registered.
    return mRegisteredAliases;
  }

  final synchronized void registerAlias(String aKey)
  {
    if (mRegisteredAliases == null)
    {
      mRegisteredAliases = new HashSet();
    }
    // A duplicate key leaves the set unchanged; add returns false, which only changes the trace
    // message.
    boolean status = mRegisteredAliases.add(aKey);

    if( ((CacheContainerImpl)DataProviderBridge.get().getCacheContainer()).getMsgLevel() < 0)
    {
      if( status )
      {
        System.out.println("register(String)::Successfully registered '" + aKey + "' with: '" + mKey + "'");
      }
      else
      {
        System.out.println("register(String)::Key '" + aKey + "' already registered with: '" + mKey + "'");
      }
    }
  }

  /**
   * The stored value may be a raw byte[] or a StorageStream. The result is identity of the byte
   * arrays, not equal content: two streams holding equal bytes in different arrays give false, and
   * null on either side gives false.
   */
  protected static boolean compareStreams(Object aStreamInItem, StorageStream aStreamToCompare)
  {
    if (aStreamInItem==null || aStreamToCompare==null)
    {
      return false;
    }
    byte[] cachedByteArray;
    if (aStreamInItem instanceof byte[])
    {
      cachedByteArray = (byte[])aStreamInItem;
    }
    else
    {
      cachedByteArray = ((StorageStream)aStreamInItem).getByteArray();
    }
    return (cachedByteArray==aStreamToCompare.getByteArray());
  }

  public abstract boolean sharesStreamWith(StorageStream aStreamToCompare);

  final synchronized void deregisterAlias(String aKey)
  {
    boolean status = false;
    if (mRegisteredAliases != null)
    {
      status = mRegisteredAliases.remove(aKey);
    }
    if( ((CacheContainerImpl)DataProviderBridge.get().getCacheContainer()).getMsgLevel() < 0)
    {
      if( status )
      {
        System.out.println("deregister(String)::Deregistered '" + aKey + "' from: '" + mKey + "'");
      }
      else
      {
        System.out.println("deregister(String)::Key '" + aKey + "' was not found in registry of: '" + mKey + "'");
      }
    }

  }

  final synchronized boolean belongsInProbation(ClipboardPage aPage)
  {
    CacheContainerImpl cache = (CacheContainerImpl) DataProviderBridge.get().getCacheContainer();
    // Hits needed to leave probation are the base threshold plus, unless the static strategy is
    // used, one more per full size increment of the page's stream; for example, threshold 2,
    // increment 1000 and a 2500-byte stream give 2 + 2500/1000 = 4, so the entry stays in
    // probation while it has fewer than 4 hits.
    int hitsNeededToEscapeProbation = cache.getProbationThreshold();

    if(!cache.useStaticProbationStrategy())
    {
      int blobSize = estimateSizeOfBlobInPage(aPage);

      if(blobSize > 0)
      {
        hitsNeededToEscapeProbation += (blobSize / cache.getProbationSizeIncrement());
      }
    }

    return (mCacheHit.get() < hitsNeededToEscapeProbation);
  }

  static int estimateSizeOfBlobInPage(ClipboardPage aPage)
  {
    int blobSize = 0;

    // only a page unchanged since it was read from its stream is measured by that original stream
    if(!((ClipboardPageAPI)aPage).modifiedSinceStreamAdoption())
    {
      blobSize = ((ClipboardPageAPI)aPage).getOriginalPropertyStream().estimateDataSize( false );
    }

    return blobSize;
  }

  /**
   * By default the entry never reports a cleared soft reference and the setter ignores its value;
   * the soft-reference subclass overrides both.
   */
  public boolean isSoftReferenceCleared()
  {
    return false;
  }

  public void setSoftReferenceCleared(boolean softReferenceCleared)
  {
  }

  abstract void setStatus(CachedItem.Status aStatus, ClipboardPage aPage) throws CacheContainerImpl.CacheStatusException;

  abstract void setAvailability( String aAvailability );

  final synchronized void deregister()
  {
    CacheContainerImpl cache = (CacheContainerImpl)DataProviderBridge.get().getCacheContainer();
    int msgLevel = cache.getMsgLevel();

    if ((mRegisteredAliases == null) || (mRegisteredAliases.size() < 1))
    {
      if( msgLevel < 0)
      {
        System.out.println("deregister()::No registrations found!");
      }
    }
    else
    {
     // The entry lock is held first (the method is synchronized) and then the container lock, so
     // code that takes both must take them in this order.
     synchronized (cache)
     {
      Iterator iter = mRegisteredAliases.iterator();
      while (iter.hasNext())
      {
        CachedAliasImpl item = cache.getRRCachedItemDirectlyByKey((String) iter.next());

        // An alias the container no longer holds is skipped.
        if( item == null)
        {
          if( msgLevel < 0)
          {
            System.out.println("deregister()::Rule Resolution - key: item_was_null");
          }
          continue;
        }
        if( msgLevel < 0)
        {
          System.out.println("deregister()::Rule Resolution - key: '" + item.mKey + "'");
        }

        // Each alias is removed by its own one-element list, because removeAliases takes a
        // collection.
        Collection keys = new ArrayList(1);
        keys.add(item.getKey());
        cache.removeAliases(keys);
      }
      if( msgLevel < 0)
      {
        System.out.println("deregister()::Clearing registrations for Instance: '" + mKey + "'");
      }
      // The set is emptied only after every alias has been removed, and afterward it is empty
      // rather than null.
      mRegisteredAliases.clear();
     }
    }
  }

  abstract int estimateBlobSize();

  int estimateDataSize()
  {
    int total = 0;

    total += super.estimateDataSize();
    total += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField(); // mRegisteredAliases
    // The hash set costs are added only once the set exists; for example, 3 aliases add the set
    // overhead plus 3 times the entry overhead.
    if ( mRegisteredAliases != null )
    {
      total += PREngineProvider.getExec().getMemoryEstimator().getHashSetOverhead();
      total += PREngineProvider.getExec().getMemoryEstimator().getHashSetEntryOverhead() * (mRegisteredAliases.size());
    }
    return total;
  }

  // To drop the item from the cache
  public boolean dropEntry()
  {
    // The container decides whether the drop happens and returns the result; this entry is passed
    // with the flag true.
    return (( CacheContainerImpl)DataProviderBridge.get().getCacheContainer()).dropEntry(this, true);
  }

}
