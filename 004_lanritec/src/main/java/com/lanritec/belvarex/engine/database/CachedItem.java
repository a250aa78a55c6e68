package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.clipboard.PropertyStream;
import com.lanritec.belvarex.engine.clipboard.StorageStream;
import com.lanritec.belvarex.engine.clipboard.StorageStreamCommon;
import com.lanritec.belvarex.engine.clipboard.StreamPageImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RuleResolutionCandidates;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.CacheRuntimeException;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

/**
 * Provides storage and serialized conversion services for rules stored in the
 * cache. Instances are pooled and obtained through the acquire methods.
 */
public final class CachedItem {
	/** Copyright statement */
	public static final String COPYRIGHT = "Copyright (c) 2004 Example Corp.";

	/** Revision string of this class */
	public static final String VERSION = ModuleVersion.register("$Id: CachedItem.java,v 1.24 2006/12/07 17:02:00 jdoe Exp $");

	/** Set for items that hold rule resolution candidates */
	private boolean mRegisteredWithInstance = false;

	private Collection mCandidates = null;
	private StorageStream mV5Stream = null;
	private byte[] mV6Stream = null;

	private int mStatus = iCacheHitNotFound;
	public static final int iCachePreLoaded = -2;
	public static final int iCacheMiss = -1;
	public static final int iCacheHit = 0;
	public static final int iCacheHitNotFound = 1;
	public static final int iCacheHitDirty = 2;
	public static final int iCacheWasDirty = 3;
	public static final int iCacheProbation = 4;

	/** If this is a page, the hits on this particular instance */
	long mCacheHit = 0;

	/** When was it added. */
	long mAdded;

	/** When was it last accessed. */
	long mAccessed;

	/** Key the rule was cached by */
	String mKey = null;

	/** Set of keys it was registered by */
	Set mRegisteredKeys = null;

	private RuleResolutionStatistics mStats;

	/** PR DateTime Utilies */
	private static PRDateTimeUtils oDateTime = (PRDateTimeUtils) PRDateTimeUtils.getInstance();

	private final static LogHelper oLog = new LogHelper(CachedItem.class);

	private static CachedItemQueue mCachedItemPool = new CachedItemQueue();

	private static int iHoldingTime = 2000; // minimum holding time in milliseconds
	private static int iNumAvail = 0;
	private static int iNumConstructed = 0;
	private static int iNumAcquired = 0;
	private static int iNumReleased = 0;

	private static int iNumOutMax = 0;
	private static int iNumInMax = 0;
	private static int iNumUsedAfterRelease = 0;

	private CachedItem() {
		iNumConstructed++;
	}

	public final static String getReport() {
		StringBuffer stats = StringBufferFactory.acquire();
		// The constructed percentage is guarded against division by zero before any acquire; for
		// 10 constructed out of 40 acquired it reports 25%.
		stats.append("CachedItem factory: constructed: ").append(iNumConstructed).append(" (").append(
				(iNumAcquired > 0) ? iNumConstructed * 100 / iNumAcquired : 0).append("%), acquired: ").append(
				iNumAcquired).append(", released: ").append(iNumReleased).append(", out: ").append(
				iNumAcquired - iNumReleased).append(", outmax: ").append(iNumOutMax).append(", inmax: ").append(
				iNumInMax).append(", backtouch: ").append(iNumUsedAfterRelease).append(", cursize: ").append(
				mCachedItemPool.getSize()).append(", avail: ").append(iNumAvail);
		return StringBufferFactory.exchangeForString(stats);
	}

	/**
	 * Synchronized on the class so pool counters and the queue change under one lock; it performs
	 * pool maintenance before taking an item.
	 */
	private static final synchronized CachedItem acquire() {
		// Perform maintenance on the pool:
		cleanCachedItemPool();
		CachedItem result = null;
		// Each pass consumes one available entry, so the loop ends once all cleared entries are
		// taken or one old enough is found; a new item is constructed otherwise.
		while (iNumAvail > 0) {
			result = (CachedItem) mCachedItemPool.popFront();
			iNumAvail--;
			// An item touched within the holding time may still be referenced by a caller after
			// release; it is requeued at the tail instead of being reused, and counted as a
			// backtouch.
			if (result.mAccessed < System.currentTimeMillis() - iHoldingTime) { // not accessed within the holding time
				break;
			} else {
				mCachedItemPool.pushBack(result); // put it at the (accessed)
													// tail
				result = null;
				iNumUsedAfterRelease++;
			}
		}
		if (result == null) {
			result = new CachedItem();
		} else {
			// Reused items are reset here; the public acquire variants then overwrite the fields
			// they care about.
			result.init();
		}
		iNumAcquired++;
		// Tracks the peak number of items out at once, acquired minus released.
		if ((iNumAcquired - iNumReleased) > iNumOutMax) {
			iNumOutMax = (iNumAcquired - iNumReleased);
		}
		return result;
	}

	/**
	 * A null item is ignored, with a message only when the cache message level is nonzero. The
	 * same item released twice is queued twice.
	 */
	public static final synchronized void release(CachedItem aItem) {
		if (aItem == null) {
			if (CacheContainer.getInstance().getMsgLevel() != 0) {
				System.out.println("!!! CachedItem factory: tried to release a null CacheItem!");
			}
			return;
		}

		iNumReleased++;
		// The release time stamp is taken here, so the holding time counts from release.
		mCachedItemPool.pushBack(aItem);
		if (mCachedItemPool.getSize() > iNumInMax) {
			iNumInMax = mCachedItemPool.getSize();
		}
		cleanCachedItemPool();
	}

	static final synchronized void cleanCachedItemPool() {
		long released_cutoff = System.currentTimeMillis() - iHoldingTime;
		// Scans from index iNumAvail up: the first iNumAvail queue entries are already cleared and
		// counted as available. The loop stops at the first entry released within the holding
		// time, because release times grow from front to back. With a 2000 ms holding time and now
		// = 10000, only entries released before 8000 are examined.
		for (int i = iNumAvail; (i < mCachedItemPool.getSize()) && (mCachedItemPool.getReleaseTime(i) < released_cutoff); i++) {
			CachedItem temp = (CachedItem) mCachedItemPool.get(i);
			synchronized (temp) { // lock the item while it is examined
				if (temp.mAccessed < released_cutoff) { // not used recently
														// enough? clear it
					temp.mCandidates = null;
					temp.mV5Stream = null;
					temp.mV6Stream = null;
					temp.mStats = null;
					temp.mKey = null;
					temp.mRegisteredKeys = null;
					iNumAvail++;
				} else { // used too recently, so put it at the (accessed)
							// tail
					mCachedItemPool.removeAt(i);
					mCachedItemPool.pushBack(temp);
					iNumUsedAfterRelease++;
					i--; // the next entry now sits at index i
				}
			}
		}
	}

	/**
	 * Only the construction and traffic counters are reset; peaks, backtouches and the pool itself
	 * are kept.
	 */
	static final void resetCountersForCacheClear() {
		iNumConstructed = 0;
		iNumAcquired = 0;
		iNumReleased = 0;
	}

	/**
	 * 
	 * @param aKey
	 * @return A CachedItem on probation for the given key
	 */
	public static final CachedItem acquire(String aKey) {
		CachedItem result = acquire();

		result.mStats = null;
		result.mRegisteredWithInstance = false;

		if (result.mV6Stream != null) {
			result.mV6Stream = null;
		}

		if (result.mV5Stream != null) {
			result.mV5Stream = null;
		}

		result.mAdded = System.currentTimeMillis();
		result.mAccessed = result.mAdded;
		result.mStatus = iCacheProbation;
		result.mKey = aKey;
		result.mRegisteredKeys = new TreeSet();
		return result;
	}

	/**
	 * 
	 * @param aPage
	 * @throws NullPointerException
	 * @return A CacheItem with the given pages elements
	 */
	public static final CachedItem acquire(ClipboardPage aPage) {
		CachedItem result = acquire();

		result.mStats = null; // No statistics will be associated with these
								// items
		result.mRegisteredWithInstance = false;

		try {
			if (aPage instanceof StreamPageImpl) {
				result.mV6Stream = ((ClipboardPageAPI) aPage).getStreamForm('6', false);
			} else {
				result.mV5Stream = ((ClipboardPageAPI) aPage).getOriginalPropertyStream();

				// A page without an original stream is encoded once here so the item always holds
				// some stream.
				if (result.mV5Stream == null) {
					result.mV5Stream = StorageStreamCommon.create(StorageStreamCommon.encode(aPage), false, null);
				}
			}
		} catch (InvalidStreamError aISE) {
			throw new CacheRuntimeException("Cache encountered a stream error: " + aISE.getMessage());
		}
		result.mAdded = System.currentTimeMillis();
		result.mAccessed = result.mAdded;
		result.mStatus = CachedItem.iCacheHit;
		// The key comes from the page's pzInsKey property rather than from the caller.
		result.mKey = aPage.getString("pzInsKey");
		result.mRegisteredKeys = new TreeSet();
		return result;
	}

	/**
	 * 
	 * @param aKey
	 * @param aPage
	 * @throws NullPointerException
	 * @return A CacheItem with the given pages elements
	 */
	public static final CachedItem acquire(String aKey, ClipboardPage aPage) {
		CachedItem result = acquire();

		result.mStats = null; // No statistics will be associated with these
								// items
		result.mRegisteredWithInstance = false;

		try {
			if (aPage instanceof StreamPageImpl) {
				result.mV6Stream = ((ClipboardPageAPI) aPage).getStreamForm('6', false);
			} else {
				// Unlike the single page variant, no encoding fallback is done, so mV5Stream may
				// stay null and hasPage then returns false.
				result.mV5Stream = ((ClipboardPageAPI) aPage).getOriginalPropertyStream();
			}
		} catch (InvalidStreamError aISE) {
			throw new CacheRuntimeException("Cache encountered a stream error: " + aISE.getMessage());
		}
		result.mAdded = System.currentTimeMillis();
		result.mAccessed = result.mAdded;
		result.mStatus = CachedItem.iCacheHit;
		result.mKey = aKey;
		result.mRegisteredKeys = new TreeSet();
		result.mCandidates = null;
		return result;
	}

	/**
	 * This routine must be given a valid set of Candidates.
	 * 
	 * @param aKey
	 * @param aCandidates
	 * @throws NullPointerException
	 * @return A cached item with this key and collection, or null if the
	 *         candidates could not be loaded
	 */
	public static final CachedItem acquire(String aKey, RuleResolutionCandidates aCandidates) {
		CachedItem result = acquire();

		// Items built from rule resolution candidates carry their statistics and are marked as
		// registered with the instance, so setStatus leaves their status unchanged and getPage
		// refuses them.
		result.mStats = aCandidates.getStats();

		result.mRegisteredWithInstance = true;

		result.mV5Stream = null;
		result.mV6Stream = null;
		result.mAdded = System.currentTimeMillis();
		result.mAccessed = result.mAdded;
		result.mStatus = CachedItem.iCacheHit;
		result.mKey = aKey;
		result.mRegisteredKeys = new TreeSet();
		result.mCandidates = aCandidates.getCandidates();

		// If loading fails the item goes back to the pool and null is returned, so callers must
		// check for null.
		if (!CacheContainer.getInstance().loadCandidatesIntoCachedItem(result, aCandidates.getCandidates())) {
			// Loading failed: return the item to the pool
			CachedItem.release(result);
			result = null;
		}
		return result;
	}

	/**
	 * Method to acquire a CacheItem representing a CacheMiss
	 * 
	 * @return A CachedItem with the iCacheMiss status
	 */
	public static final CachedItem acquireCacheMissItem() {
		CachedItem result = acquire();

		result.mStats = null; // No statistics will be associated with these
								// items
		result.mRegisteredWithInstance = false;
		result.mV5Stream = null;
		result.mV6Stream = null;
		result.mAdded = System.currentTimeMillis();
		result.mAccessed = result.mAdded;
		result.mStatus = CachedItem.iCacheMiss;
		result.mKey = null;
		result.mRegisteredKeys = new TreeSet();
		result.mCandidates = null;
		return result;
	}

	/**
	 * 
	 * @param aKey
	 * @param aStatus
	 * @return A CachedItem with the given key and status
	 */
	public static final CachedItem acquireResultItem(String aKey, int aStatus) {
		CachedItem result = acquire();

		result.mStats = null; // No statistics will be associated with these
								// items
		result.mRegisteredWithInstance = false;
		result.mV5Stream = null;
		result.mV6Stream = null;
		result.mAdded = System.currentTimeMillis();
		result.mAccessed = result.mAdded;
		result.mStatus = aStatus;
		result.mKey = aKey;
		result.mRegisteredKeys = new TreeSet();
		result.mCandidates = null;
		return result;
	}

	static final CachedItemQueue getCachedItemPool() {
		return mCachedItemPool;
	}

	static final int getHoldingTime() {
		return iHoldingTime;
	}

	public final synchronized void hit() {
		mCacheHit++;
		mAccessed = System.currentTimeMillis();
	}

	public final String getKey() {
		return mKey;
	}

	public final int getStatus() {
		return mStatus;
	}

	public String getStatusString(int aStatus) {
		switch (aStatus) {
		case iCacheHit:
			return "iCacheHit";
		case iCacheHitDirty:
			return "iCacheHitDirty";
		case iCacheHitNotFound:
			return "iCacheHitNotFound";
		case iCacheMiss:
			return "iCacheMiss";
		case iCachePreLoaded:
			return "iCachePreLoaded";
		case iCacheWasDirty:
			return "iCacheWasDirty";
		case iCacheProbation:
			return "iCacheProbation";
		default:
			return "<*undefined status*>";
		}
	}

	/**
	 * 
	 * @param aStatus
	 * @param aPage
	 */
	public final synchronized void setStatus(int aStatus, ClipboardPage aPage) throws CacheContainer.CacheStatusException {
		// Items holding rule resolution results ignore every status change without raising an
		// error.
		if (this.mRegisteredWithInstance) {
			// Items holding rule resolution results keep their status;
			// return as if nothing happened.
			return;
		}

		switch (aStatus) {
		case iCacheHit:
			// A Hit without a page is only allowed to restore a dirty item that still holds a
			// stream; any other current status is rejected.
			if (aPage == null) {
				if (mStatus == iCacheHitDirty) {
					if ((mV5Stream != null) || (mV6Stream != null)) {
						mStatus = aStatus;
					} else {
						throw new CacheContainer.CachePageException("CacheContainer.setStatus - attempting "
								+ "to set a Hit status without specifying a proper page!");
					}
				} else {
					throw new CacheContainer.CacheStatusException("CacheContainer.setStatus - attempting "
							+ "to set a Hit status on a cached item that already is "
							+ getStatusString(mStatus) + "!");
				}
			} else {
				mStatus = aStatus;
				try {
					if (aPage instanceof StreamPageImpl) {
						mV6Stream = ((ClipboardPageAPI) aPage).getStreamForm('6', false);
						mV5Stream = null;
					} else {
						// A page changed since its stream was adopted is re-encoded; otherwise the
						// stream read from the database is reused so the page is encoded only
						// once.
						if (((ClipboardPageAPI) aPage).modifiedSinceStreamAdoption()) {
							mV5Stream = StorageStreamCommon.create(StorageStreamCommon.encode(aPage), false, null);
						} else {
							/*
							 * We can use the original stream saved when
							 * acquired from the DB; getStreamForm('5') would
							 * encode every time it is called, we only want to
							 * encode the page once.
							 */
							mV5Stream = ((ClipboardPageAPI) aPage).getOriginalPropertyStream();
						}
						mV6Stream = null;
					}
				} catch (InvalidStreamError aISE) {
					throw new CacheContainer.CachePageException("Cache encountered a stream error on " + mKey, aISE);
				}
			}
			break;

		// PreLoaded must not come with a page; it then continues into the not found handling,
		// dropping candidates and both streams.
		case iCachePreLoaded:
			if (aPage != null) {
				throw new CacheContainer.CacheStatusException(
						"CacheContainer.setStatus - attempting to set a PreLoaded status with a non-null page.");
			}
			// falls through: the item is reset like a not-found entry

		case iCacheHitNotFound:
			mStatus = aStatus;
			mAccessed = System.currentTimeMillis();
			mCandidates = null;
			mV5Stream = null;
			mV6Stream = null;
			break;

		// Dirty keeps the streams, so a later Hit with a null page can restore the item.
		case iCacheHitDirty:
			mStatus = aStatus;
			mAccessed = System.currentTimeMillis();
			mCandidates = null;
			break;

		default:
			throw new CacheContainer.CacheStatusException("CacheContainer.setStatus - "
					+ "attempting to set status to an invalid value on: '" + mKey + "'!");
		}
	}

	public final boolean isCacheMiss() {
		// A preloaded item counts as a miss because it holds no page.
		return ((mStatus == CachedItem.iCacheMiss) || (mStatus == CachedItem.iCachePreLoaded));
	}

	public final boolean isCacheHit() {
		return (mStatus == CachedItem.iCacheHit);
	}

	public final boolean isDirtyEntry() {
		return (mStatus == iCacheHitDirty);
	}

	public final boolean isCachedNotFound() {
		return (mStatus == iCacheHitNotFound);
	}

	public final boolean isCachedProbation() {
		return (mStatus == iCacheProbation);
	}

	public final boolean hasPage() {
		return ((mV5Stream != null) || (mV6Stream != null));
	}

	/**
	 * The page is rebuilt from the stored stream on each call, preferring the v5 stream when both
	 * are set.
	 */
	public final synchronized ClipboardPage getPage() {
		if ((mV5Stream == null) && (mV6Stream == null)) {
			throw new CacheRuntimeException("getPage()::No Stream present in a CachedItem?!? Key: '" + mKey + "'!");
		} else if (this.mRegisteredWithInstance) {
			throw new CacheRuntimeException(
					"getPage()::mRegisteredWithInstance was true for an item in the Instance Cached?!? Key: '" + mKey
							+ "'!");
		} else {
			ClipboardPage result = null;

			try {
				if (mV5Stream != null) {
					result = mV5Stream.toPage();
				} else {
					result = ClipboardPageFactory.acquireAndAdopt(mV6Stream, false, true);
				}

				PropertyStream.mTopLevelPagesWithDatabaseStreams++;
			} catch (InvalidStreamError aISE) {
				throw new CacheRuntimeException("getPage\tCache encountered a Stream error on: '" + mKey + "'\n"
						+ aISE.getMessage());
			}

			// When messages are enabled, the page is stamped with the time the item was added,
			// with the inference engine switched off while writing the property.
			if (CacheContainer.getInstance().getMsgLevel() != 0) {
				PRThreadImpl thread = (PRThreadImpl) ThreadContainer.get();
				thread.setInferenceEngineEnabled(false);

				try {
					result.putString(".pzCached", CachedItem.oDateTime.formatDateStamp(new Date(mAdded)));
				} finally {
					thread.setInferenceEngineEnabled(true);
				}
			}

			return result;
		}
	}

	/**
	 * 
	 * @return The rule resolution candidates held by this item
	 */
	public final synchronized Collection getRuleCollection() {
		if (mCandidates == null) {
			throw new CacheRuntimeException("getRuleCollection()::"
					+ "No Cache Result was present for Rule Resolution?!? Key: '" + mKey + "'!");
		}

		// Candidates are only handed out from items built through the rule resolution acquire
		// variant.
		if (!mRegisteredWithInstance) {
			throw new CacheRuntimeException("getRuleCollection()::"
					+ "mRegisteredWithInstance was false for Rule Resolution?!? Key: '" + mKey + "'!");
		}

		return mCandidates;
	}

	/**
	 * Save the given key in this item's registry.
	 * 
	 * @param aKey
	 */
	final synchronized void register(String aKey) {
		boolean status = mRegisteredKeys.add(aKey);

		if (CacheContainer.getInstance().getMsgLevel() < 0) {
			if (status) {
				System.out.println("register(String)::Successfully registered '" + aKey + "' with: '" + mKey + "'");
			} else {
				System.out.println("register(String)::Key '" + aKey + "' already registered with: '" + mKey + "'");
			}
		}
	}

	/**
	 * Remove the given key from this item's registry.
	 * 
	 * @param aKey
	 */
	final synchronized void deregister(String aKey) {
		boolean status = mRegisteredKeys.remove(aKey);

		if (CacheContainer.getInstance().getMsgLevel() < 0) {
			if (status) {
				System.out.println("deregister(String)::Deregistered '" + aKey + "' from: '" + mKey + "'");
			} else {
				System.out.println("deregister(String)::Key '" + aKey + "' was not found in registry of: '" + mKey + "'");
			}
		}
	}

	/**
	 * Deregister Item with Rule Resolution registrations or the Instance
	 * Cache's - depending upon how it was registered. Ok, there are separate
	 * rules for removal based on whether this item or one of its registrants
	 * has been removed. If it has already been removal as cached by the Instance
	 * Cache, we just remove those pointers to it. If, however, was registered
	 * by a Instance Cache resident, then we remove the registration of the
	 * it/Alias - because this CachedItem is going, going, GONE!
	 */
	final synchronized void deregister() {
		CachedItem temp = null;
		int msgLevel = CacheContainer.getInstance().getMsgLevel();

		// An empty registry means nothing else refers to this item, so only a message is printed.
		if (mRegisteredKeys.size() < 1) {
			if (msgLevel < 0) {
				System.out.println("deregister()::No registrations found!");
			}
		} else {
			CacheContainer cache = CacheContainer.getInstance();
			synchronized (cache) {
				for (Iterator iter = mRegisteredKeys.iterator(); iter.hasNext();) {
					// For rule resolution items, each registered key names an instance cache entry
					// whose registry drops this item's key. For instance items, each key names a
					// rule resolution entry whose aliases are removed.
					if (this.mRegisteredWithInstance) {
						temp = cache.getInstanceCachedItemDirectlyByKey((String) iter.next());

						if (temp == null) {
							if (msgLevel < 0) {
								System.out.println("deregister()::Instance - key: item_was_null");
							}
						} else {
							if (msgLevel < 0) {
								System.out.println("deregister()::Instance - key: '" + temp.mKey + "'");
							}

							temp.deregister(this.mKey);
						}
					} else {
						temp = CacheContainer.getInstance().getRRCachedItemDirectlyByKey((String) iter.next());

						if (temp == null) {
							if (msgLevel < 0) {
								System.out.println("deregister()::Rule Resolution - key: item_was_null");
							}
						} else {
							if (msgLevel < 0) {
								System.out.println("deregister()::Rule Resolution - key: '" + temp.mKey + "'");
							}

							Collection keys = new ArrayList(1);
							keys.add(temp.getKey());
							CacheContainer.getInstance().removeAliasesViaIdentityList(keys);
						}
					}
				}

				// This item was registered against something else - now clear
				// its registrations:
				if (!mRegisteredWithInstance) {
					if (msgLevel < 0) {
						System.out.println("deregister()::Clearing registrations for Instance: '" + mKey + "'");
					}

					mRegisteredKeys.clear();
				}
			}
		}
	}

	public final RuleResolutionStatistics getRuleResolutionStats() {
		return mStats;
	}


	/**
	 * For storage or reporting issues this routine returns an estimate of how many bytes this item takes up.
	 * 
	 */
	final int estimateDataSize() {
		// Only one stream is counted, v5 first; candidate sizes are added on top, with each
		// candidate cast to ResultSetRuleCandidate.
		int total = 0;
		if (mV5Stream != null) { // There is ONE stream - which is either v5 or
									// v6.
			total += mV5Stream.estimateDataSize(false);
		} else if (mV6Stream != null) { // There is ONE stream - which is either
											// v5 or v6.
			total += mV6Stream.length;
		}

		// candidate data:
		if (mCandidates != null) {
			Iterator it = mCandidates.iterator();
			while (it.hasNext()) {
				ResultSetRuleCandidate rsrc = (ResultSetRuleCandidate) it.next();
				total += rsrc.estimateDataSize();
			}
		}

		return total; // total data in the item
	}


	/**
	 * Resets the item for reuse from the pool.
	 */
	private void init() {
		mRegisteredWithInstance = false;
		mCandidates = null;
		mV5Stream = null;
		mV6Stream = null;
		mStatus = iCacheHitNotFound;
		mCacheHit = 0;
		mKey = null;
		mRegisteredKeys = null;
	}

/**
 * Very special-purpose object for storing (essentially) old versions of CachedItems.  
 * Pushes CachedItems back to the back of the queue.
 * Pops CachedItems from the front of the queue.
 * The buffer grows when it is full.
 * The queue is not synchronized!  One must synchronize outside of this class if exclusive access is required
 * 
 */
static final class CachedItemQueue {

    // Array of the items in the queue:
	private CachedItem[] mItemBuffer;
    // Array of the release time of each item in the queue
	private long []      mReleaseTime;
    // Index of the item that is currently at the head of the queue
	private int iHead;
    // Size of the queue
	private int iSize = 0;

    /**
     * Creates a queue with the default capacity.
     */
    public CachedItemQueue() {
        this(1024);
    }

    /**
     * Creates a queue with the given initial capacity.
     */
    public CachedItemQueue( int aCapat ) {
        super();
        mItemBuffer = new CachedItem[aCapat];
        mReleaseTime = new long[aCapat];
        iHead = 0;
    }
    
    /**
     * Adds item to the queue.
     * Resizes the buffer if it's too small to accomodate any more additions.
     * @param aItem Item to be added to the queue
     * @throws NullPointerException Thrown when aItem is null
     */
    public final void pushBack ( CachedItem aItem ) throws NullPointerException {
        if ( aItem == null ) {
            throw new NullPointerException( "Can't add null CachedItem to CachedItemQueue" );            
        }
        
		// resize the queue if it gets too big:
		if ( iSize == mItemBuffer.length ) {
		    // The buffer grows by a quarter plus one, so a 1024 slot buffer becomes 1281 slots;
		    // the plus one lets a zero length buffer grow.
		    CachedItem [] newItemBuffer = new CachedItem [(mItemBuffer.length * 5) / 4 + 1];
            long [] newTimeBuffer = new long [(mItemBuffer.length * 5) / 4 + 1];
			if ( mItemBuffer.length > 0 ) {              
				// Both arrays are unrolled from the head so the oldest entry lands at index 0,
				// which is why iHead is reset afterwards.
				System.arraycopy(mItemBuffer, iHead, newItemBuffer, 0,
								 mItemBuffer.length - iHead);
				System.arraycopy(mItemBuffer, 0, newItemBuffer, 
								 mItemBuffer.length - iHead, iHead);
                System.arraycopy(mReleaseTime, iHead, newTimeBuffer, 0,
								 mReleaseTime.length - iHead);
				System.arraycopy(mReleaseTime, 0, newTimeBuffer, 
								 mReleaseTime.length - iHead, iHead);                                 
			}
		    mItemBuffer = newItemBuffer;
            mReleaseTime = newTimeBuffer;                 
		    this.iHead = 0;
		}
		// save the item:
		mItemBuffer[(iHead + iSize) % mItemBuffer.length] = aItem;
        // save the release time stamp
		mReleaseTime[(iHead + iSize) % mReleaseTime.length] = System.currentTimeMillis();

		iSize++;
    }
    
    /**
     * Returns index'th element of the ring buffer
     * @param n Index of the element we're after
     * @return index'th element of the ring buffer
     * @throws IndexOutOfBounds Exception if n is out of bounds of the buffer
     */
    public final CachedItem get ( int n ) throws IndexOutOfBoundsException {
        // Negative indexes are not checked here; they fail later in the array access instead.
        if ( n >= iSize) {
            throw new IndexOutOfBoundsException( "Index out of bounds in CachedItemQueue" );
        } else {
            return mItemBuffer[ (iHead + n) % mItemBuffer.length ];
		}
    }

    /**
     * Returns the release time of the n'th element
     * @param n Index of the element
     * @return release time for the n'th element
     * @throws IndexOutOfBounds Exception if n is out of bounds of the buffer
     */
    public final long getReleaseTime( int n ) throws IndexOutOfBoundsException {
        if ( n >= iSize) {
            throw new IndexOutOfBoundsException( "Index out of bounds in CachedItemQueue" );
        } else {
            // Uses the item buffer length as modulus; both arrays are always resized together, so
            // the lengths match.
            return mReleaseTime[ (iHead + n) % mItemBuffer.length ];
        }
    }   
    
    /**
     * Returns the front item off the queue, removes it from the queue
     * @throws NoSuchElementException if the queue is empty
     */
    public final CachedItem popFront () throws NoSuchElementException {
        if ( iSize == 0 ) {
            throw new NoSuchElementException( "Can't pop at an empty CachedItemQueue" );            
        } else {
            CachedItem item = mItemBuffer[iHead];
            // The slot is cleared so the queue no longer holds a reference to the popped item.
            mItemBuffer[iHead] = null;
            iHead = ( iHead + 1 ) % mItemBuffer.length;
            iSize--;
            return item;
        }
    }

    public final int getSize () {
        return iSize;
    }

    /**
     * Removes the n'th element, keeping the order of the others.
     */
    private CachedItem removeAt ( int n ) {
        CachedItem item = get(n);
        for ( int j = n; j > 0; j-- ) {
            int to = (iHead + j) % mItemBuffer.length;
            int from = (iHead + j - 1) % mItemBuffer.length;
            mItemBuffer[to] = mItemBuffer[from];
            mReleaseTime[to] = mReleaseTime[from];
        }
        popFront();
        return item;
    }
    
    public final boolean isEmpty () {
        return iSize == 0; 
    }

}
}
