/*
 * Holds a cached page as a serialized stream with a strong reference, so the stream stays in
 * memory until the entry's status drops it. setStatus moves the entry between Probation,
 * HitNotFound, HitDirty and Hit: Probation and HitNotFound discard the stream, HitDirty keeps it,
 * and Hit either stores a stream taken from the supplied page or revives the one kept from
 * HitDirty. getPage decodes a new page from the stored stream on every call and reapplies the
 * tenant and commit time saved by setStatus. Size estimates add the stream's data size to the base
 * entry's estimate. setStatus and getPage both lock the entry.
 */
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

import java.util.Date;

public final class CachedInstanceHardReference extends CachedInstanceImpl
{
  private static final String VERSION = ModuleVersion.register("$Id: CachedInstanceHardReference.java 194641 2016-05-26 08:45:10Z jdoe $");

  /**
   * The serialized page, or null when no page is held; hasPage reports false and getPage throws
   * while it is null.
   */
  private StorageStream mStream = null;

  private static final LogHelper oLog = new LogHelper(CachedInstanceHardReference.class);

  CachedInstanceHardReference( String aKey, CachedItem.Status aStatus )
  {
    super(aKey, aStatus);
  }

  final synchronized void setStatus( CachedItem.Status aStatus, ClipboardPage aPage ) throws CacheContainerImpl.CacheStatusException
  {
    if (aStatus == CachedItem.Status.Probation)
    {
      mStatus = aStatus;
      touch();
      mStream = null;
    }
    else if (aStatus == CachedItem.Status.HitNotFound)
    {
      mStatus = aStatus;
      touch();
      mStream = null;
    }
    else if (aStatus == CachedItem.Status.HitDirty)
    {
      mStatus = aStatus;
      touch();
    }
    else if (aStatus == CachedItem.Status.Hit)
    {
      if (aPage == null)
      {
        // With no page given, Hit is accepted only to revive a HitDirty entry that still has its
        // stream; for example, Hit with a null page on an entry already at Hit throws
        // CacheStatusException.
        if (mStatus != CachedItem.Status.HitDirty)
        {
          throw new CacheContainerImpl.CacheStatusException("CacheContainer.setStatus - attempting to set a Hit status on a cached item that already is " + mStatus + "!");
        }
        else
        {
          if (mStream == null)
          {
            throw new CacheContainerImpl.CachePageException("CacheContainer.setStatus - attempting to set a Hit status without specifying a proper page!");
          }
          else
          {
            mStatus = aStatus;
          }
        }
      }
      else
      {
        // The status is set before encoding, so it is already Hit if the stream step below throws.
        mStatus = aStatus;

        try
        {
          // A page changed since it was read is re-encoded into a new stream and its commit time
          // is dropped; an unchanged page shares its original stream and keeps pxCommitDateTime.
          if(((ClipboardPageAPI)aPage).modifiedSinceStreamAdoption())
          {
            mStream = StorageStreamCommonImpl.create( StorageStreamCommonImpl.encode(aPage),false, null);
            mCommitDateTime = null;
          }
          else
          {
            mStream = ((ClipboardPageAPI)aPage).getOriginalPropertyStream();
            mCommitDateTime = ((ClipboardPageAPI)aPage).getStringIfPresent("pxCommitDateTime");
          }

          //one put into cache
          mTenantID = ((ClipboardPageAPI)aPage).getTenantId();
          CacheContainerImpl cache = (CacheContainerImpl) DataProviderBridge.get().getCacheContainer();
          // The put is counted by the estimated size of the stored stream.
          cache.addPutIntoCache(mStream.estimateDataSize( false ));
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

  public final boolean hasPage()
  {
    return mStream != null;
  }

  /**
   * Each call decodes a separate page from the shared stream, so callers never share one page
   * object.
   */
  public final synchronized ClipboardPage getPage( IPRThread aThread )
  {
    if ( mStream == null)
    {
      throw new CacheRuntimeException("getPage()::No Stream present in a CachedItem?!? Key: '" + mKey + "'!");
    }
    ClipboardPage result = null;
    CacheContainerImpl cacheContainer = (CacheContainerImpl) DataProviderBridge.get().getCacheContainer();

    // These defaults are only used when aThread is null; the finally block puts back the thread's
    // earlier settings even when decoding throws.
    boolean infEngineEnabled = true;
    boolean previousAutoChainSetting = false;
    if ( aThread != null )
    {
      previousAutoChainSetting = aThread.getDisableAutoChaining();
      infEngineEnabled = aThread.getInferenceEngineEnabled();
      aThread.setInferenceEngineEnabled(false);
      aThread.setDisableAutoChaining(true);
    }

    try
    {

        // Reuse is counted before decoding, so a decode that fails is still counted.
        cacheContainer.addReused(mStream.estimateDataSize(false));
        result = mStream.toPage();

      if (!StringUtils.isBlank(mTenantID))
      {
        ((ClipboardPageAPI)result).setTenantId(mTenantID);
      }
      if (!StringUtils.isBlank(mCommitDateTime))
      {
        ((ClipboardPageAPI)result).putString("pxCommitDateTime", mCommitDateTime);
      }
      // Bumps a static counter kept in PropertyStream.
      PropertyStream.mTopLevelPagesWithDatabaseStreams++;
      // Only when the container's message level is nonzero is the page stamped with the formatted
      // time the entry was added.
      if( cacheContainer.getMsgLevel() != 0)
      {
        //FIXME why do we need this in CIH too?
        result.putString(".pzCached",
                PREngineProvider.getExec().getDateTimeUtils().formatDateStamp(new Date( mAdded )));
      }
    }
    catch (InvalidStreamError e)
    {
      // Only the cause's message is kept in the new exception's text.
      throw new CacheRuntimeException("getPage\tCache encountered a Stream error on: '" + mKey + "'\n" + e.getMessage());
    }
    finally
    {
      if ( aThread != null )
      {
        aThread.setInferenceEngineEnabled(infEngineEnabled);
        aThread.setDisableAutoChaining(previousAutoChainSetting);
      }
    }
    return result;
  }

  public synchronized boolean sharesStreamWith(StorageStream aStreamToCompare)
  {
    // True only when both streams use the very same byte array.
    return compareStreams(mStream, aStreamToCompare);
  }

  int estimateBlobSize()
  {
    int total = 0;
    // An entry with no stream estimates 0.
    if ( mStream != null )
    {
      total += mStream.estimateDataSize(false);
    }

    return total;
  }

  final int estimateDataSize()
  {
    int total = super.estimateDataSize();

    total += estimateBlobSize();
    // One field slot for mStream on top of the base estimate.
    total += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField();
    return total;
  }

  final synchronized void setAvailability( String aAvailability )
  {
    mAvailability = aAvailability;
  }

}
