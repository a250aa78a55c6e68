package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.CachedItem;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.clipboard.PropertyStream;
import com.lanritec.belvarex.data.internal.clipboard.StorageStreamCommonImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.database.CacheRuntimeException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Cached instance whose stream is held only through a SoftReference, so the collector may reclaim
 * it under memory pressure; a hard reference is set briefly to pin it while in use.
 */
public final class CachedInstanceSoftReference extends CachedInstanceImpl
{
  /**
   * Immutable pair swapped whole through refData so the soft and hard references are always
   * replaced together.
   */
  private class CachedStreamData
  {
    public SoftReference<StorageStream> mStreamRef;
    public StorageStream mHardReference;

    public CachedStreamData(SoftReference<StorageStream>mStreamRef , StorageStream mHardReference)
    {
      this.mStreamRef = mStreamRef;
      this.mHardReference = mHardReference;
    }
  }

  private static final String VERSION = ModuleVersion.register("$Id: CachedInstanceSoftReference.java 194641 2016-05-26 08:45:10Z jdoe $");
  private AtomicReference<CachedStreamData> refData = new AtomicReference<CachedStreamData>(null);
  /**
   * Set when the collector cleared the stream of a Hit entry, so the caller can drop it from the
   * MRU list; reset on the next Hit.
   */
  private boolean mSoftReferenceCleared = false;

  private static final LogHelper oLog = new LogHelper(CachedInstanceSoftReference.class);

  CachedInstanceSoftReference(String aKey, CachedItem.Status aStatus)
  {
    super(aKey, aStatus);
  }

  private final void clearStreams()
  {
    // drop the hard reference to stream object at the first place
    refData.set(null);
    // the rest is left to be collected by gc
  }

  final synchronized void setStatus( CachedItem.Status aStatus, ClipboardPage aPage ) throws CacheContainerImpl.CacheStatusException
  {
    if(aStatus == CachedItem.Status.Probation)
    {
      mStatus = aStatus;
      touch();
      clearStreams();
    }
    else if(aStatus == CachedItem.Status.HitNotFound)
    {
      mStatus = aStatus;
      touch();
      clearStreams();
    }
    else if(aStatus == CachedItem.Status.HitDirty)
    {
      mStatus = aStatus;
      touch();
      // the callers may continue to hold the pages and keep it soft reference at risk
      clearHardRefData();
    }
    else if (aStatus == CachedItem.Status.Hit)
    {
      // A fresh Hit starts with the cleared flag reset, whatever path follows.
      mSoftReferenceCleared = false;
      if (aPage == null)
      {
        if (mStatus != CachedItem.Status.HitDirty)
        {
          throw new CacheContainerImpl.CacheStatusException("CacheContainer.setStatus - attempting to set a Hit status on a cached item that already is " + mStatus + "!");
        }
        else
        {
          // hasPage also pins the stream, so the pin is released right after the check.
          if (!hasPage())
          {
            throw new CacheContainerImpl.CachePageException("CacheContainer.setStatus - attempting to set a Hit status without specifying a proper page!");
          }
          else
          {
            // clear hard reference stream
            clearHardRefData();
            mStatus = aStatus;
          }
        }
      }
      else
      {
        mStatus = aStatus;

        try
        {
          StorageStream stream = null;
          if(((ClipboardPageAPI)aPage).modifiedSinceStreamAdoption())
          {
            // A modified page gets a new stream, so any pin on the old one is released first.
            clearHardRefData();
            stream = StorageStreamCommonImpl.create( StorageStreamCommonImpl.encode(aPage),false, null);
            mCommitDateTime = null;
          }
          else
          {
            stream = ((ClipboardPageAPI)aPage).getOriginalPropertyStream();
            mCommitDateTime = ((ClipboardPageAPI)aPage).getStringIfPresent("pxCommitDateTime");
          }

          //one put into cache
          mTenantID = ((ClipboardPageAPI)aPage).getTenantId();
          CacheContainerImpl cache = (CacheContainerImpl) DataProviderBridge.get().getCacheContainer();
          cache.addPutIntoCache(stream.estimateDataSize( false ));

          // The new stream is stored with no pin; until then only the local variable keeps it
          // alive.
          updateSoftRefData(stream);
        }
        catch (InvalidStreamError ex)
        {
          throw new CacheContainerImpl.CachePageException("Cache encountered a stream error on " + mKey, ex);
        }
      }
    }
    else
    {
      throw new CacheContainerImpl.CacheStatusException("CacheContainer.setStatus - attempting to set status to an invalid value on: '" + mKey + "'!");
    }
  }

  private void updateSoftRefData(StorageStream stream)
  {
     refData.set(new CachedStreamData(new SoftReference<StorageStream>(stream), null));
  }

  /**
   * Pins stream stored in soft reference (if cached item has one)
   * Pinned reference wouldn't be collected by GC till hard reference exists.
   * In case of Hit, we use it to retrieve a stream and convert it to Page
   *
   * @return the pinned stream, or null if there is none
   */
  private StorageStream updateAndGetHardRefData()
  {
    SoftReference<StorageStream> softRef = getSoftRefData();
    StorageStream newHard = softRef == null? null : softRef.get();

    CachedStreamData current = refData.get();
    if( current != null )
    {
      // A failed compare-and-set leaves the other thread's value in place, but the caller still
      // gets the stream, pinned by its own local reference.
      refData.compareAndSet(current, new CachedStreamData(softRef , newHard));
      return newHard;
    }

    // With no data, nothing is pinned and null means no page.
    return null;
  }

  /**
   * We don't need hard reference anymore, so drop it
   * for soft reference to be cleared at some point, and saves memory till then
   */
  private void clearHardRefData()
  {
    CachedStreamData current = refData.get();
    if( current != null )
    {
      refData.compareAndSet(current, new CachedStreamData(getSoftRefData(), null));
    }
  }

  private StorageStream getHardRefData()
  {
    if(refData!=null && refData.get()!=null)
    {
      return refData.get().mHardReference;
    }
    return null;
  }

  private SoftReference<StorageStream> getSoftRefData()
  {
    if(refData!=null && refData.get()!=null)
    {
      return refData.get().mStreamRef;
    }
    return null;
  }

  /**
   * The stream is pinned by hasPage for the comparison and released afterwards.
   */
  public synchronized boolean sharesStreamWith(StorageStream aStreamToCompare)
  {
    if (hasPage())
    {
      boolean result = compareStreams(getHardRefData(), aStreamToCompare);
      clearHardRefData();
      return result;
    }
    return false;
  }

  /**
   * Besides testing, this pins the stream; a Hit whose stream was collected is demoted to
   * Probation with zero hits and its data dropped.
   */
  public final boolean hasPage()
  {
    boolean pageRefValid = updateAndGetHardRefData() != null;
    if (!pageRefValid && mStatus == CachedItem.Status.Hit)
    {
      mStatus = CachedItem.Status.Probation;
      //cache hits reset to 0
      //FIXME if it is soft reference holds some value and some other thread wanted to use same instance how it will know if the soft ref is cleared?
      mCacheHit.set( 0 );
      clearStreams();

      mSoftReferenceCleared = true;//to remove item from the MRU cache

    }
    return pageRefValid;
  }

  /**
   * A true result leaves the stream pinned until a later call releases it.
   */
  public final boolean isCacheHit()
  {
    return (mStatus == CachedItem.Status.Hit) && hasPage();
  }

  /**
   * Releases the pin that the hasPage check takes.
   */
  public boolean isCachedProbation()
  {
    if( (mStatus == CachedItem.Status.Hit) && hasPage() )
    {
      clearHardRefData();
    }
    return (mStatus == CachedItem.Status.Probation);
  }

  public boolean isSoftReferenceCleared()
  {
    return mSoftReferenceCleared;
  }

  public void setSoftReferenceCleared(boolean softReferenceCleared)
  {
   mSoftReferenceCleared = softReferenceCleared;
  }


  /**
   * Returns null when no stream is held or it was already collected, unlike the hard-reference
   * form, which throws.
   */
  public final ClipboardPage getPage( IPRThread aThread )
  {
    ClipboardPage result = null;

    CachedStreamData current = refData.get();
    if (current == null || current.mStreamRef == null)
    {
      clearStreams();
      return result;
    }

    StorageStream stream = null;

    CacheContainerImpl cache = (CacheContainerImpl) PREngineProvider.getData().getCacheContainer();

    boolean infEngineEnabled = true;
    boolean previousAutoChainSetting = false;
    boolean previousConclusionCacheLookupSetting = false;
    // Inference, auto-chaining and conclusion-cache lookup are disabled during decoding and
    // restored in finally; a null thread skips this.
    if ( aThread != null )
    {
      previousAutoChainSetting = aThread.getDisableAutoChaining();
      infEngineEnabled = aThread.getInferenceEngineEnabled();
      previousConclusionCacheLookupSetting = aThread.getDisableConclusionCacheLookup();
      aThread.setInferenceEngineEnabled(false);
      aThread.setDisableAutoChaining(true);
      aThread.setDisableConclusionCacheLookup(true);
    }

    try
    {

        if ( (stream = current.mStreamRef.get()) != null )
        {
          // pinned in local variable, won't be collected till method exits (assuming cache entry is not dropped)
          cache.addReused(stream.estimateDataSize(false));
          result = stream.toPage();
          if (!StringUtils.isBlank(mTenantID))
          {
            ((ClipboardPageAPI)result).setTenantId(mTenantID);
          }
          if ( !StringUtils.isBlank(mCommitDateTime))
          {
            ((ClipboardPageAPI)result).putString("pxCommitDateTime", mCommitDateTime);
          }
        }
      // need to clear again for the next pageInstance being created instead of being kept the soft reference and the stream object live
      //  at the callers end
      clearHardRefData();
      // Counted even when the stream was collected and no page was built.
      PropertyStream.mTopLevelPagesWithDatabaseStreams++;

      if (result != null && ((CacheContainerImpl)(PREngineProvider.getData().getCacheContainer())).getMsgLevel() != 0)
      {
        //FIXME why do we need this in SR too?
        result.putString(".pzCached",
          PREngineProvider.getExec().getDateTimeUtils().formatDateStamp(new Date( mAdded )));
      }
    }
    catch (InvalidStreamError e)
    {
      throw new CacheRuntimeException("getPage\tCache encountered a Stream error on: '" + mKey + "'\n" + e.getMessage());
    }
    finally
    {
      if ( aThread != null )
      {
        aThread.setInferenceEngineEnabled(infEngineEnabled);
        aThread.setDisableAutoChaining(previousAutoChainSetting);
        aThread.setDisableConclusionCacheLookup(previousConclusionCacheLookupSetting);
      }
    }
    return result;
  }

  int estimateBlobSize()
  {
    int total = 0;

    SoftReference<StorageStream> softRef = getSoftRefData();
    StorageStream stream = softRef == null? null : softRef.get();
    if ( stream != null )
    {
      total += stream.estimateDataSize(false);
    }

    return total;
  }

  final int estimateDataSize()
  {
    int total = super.estimateDataSize();

    total += estimateBlobSize();
    // Three field slots are counted for the reference fields of this subclass.
    total += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField()*3;
    return total;
  }

  final synchronized void setAvailability( String aAvailability )
  {
    mAvailability = aAvailability;
  }

}
