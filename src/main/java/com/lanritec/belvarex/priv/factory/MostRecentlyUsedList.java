package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.OutOfMemoryReporter;
import com.lanritec.belvarex.priv.util.LinkedList;
import com.lanritec.belvarex.priv.util.LinkedListEntry;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Recency-ordered list of MostRecentlyUsedEntry items, newest at the head; once size reaches the
 * configured limit, entries are pruned from the tail.
 */
public class MostRecentlyUsedList
extends LinkedList
{
	private static final long serialVersionUID = 4027471923021965375L;

    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: MostRecentlyUsedList.java 0 2019-10-10 14:59:45Z - $");
	
	// member/instance variables
	private int						mMRUSizeLimit;		// number of entries at which to reduce the size  
	private int						mMRUSizeTarget;		// lowest number of entries to reduce to (minimum number we want to keep)
	private int						mMRUSizeMax;		// maximum number of entries we will tolerate before discarding entries regardless of age
	private int						mMRUAgeMillis;
	private String 					mKey = "Unknown";
	private boolean					mDebugging;
	private boolean					mGenerateAlerts;
	private int						mMessageLevel;
	private int 					mMRUHighWaterMark;	// last recorded highwater mark
	private int 					mMRULimitHit;		// how many times reached sizeLimit
	private int 					mMRULimitReducedBy;	// how many entries removed since start (gentle reductions) 
	private int 					mMRUMaxReducedBy;	// how many entries removed since start (due to max size)
	private int 					mMRUMaxHit;			// how many times reached referenceMax

	private static final LogHelper eLog = new LogHelper(MostRecentlyUsedList.class);
	private LogHelper oLog;
	
	private MostRecentlyUsedList ()
	{
		super();
	}
	
	/**
	 * Contructor, initialise local representation based on config file and/or defaults
	 * @param aKey - the key by which to find list configuration settings
	 */
	public MostRecentlyUsedList (String aKey, LogHelper aLog)
	{
		super();
		commonInit(aKey, aLog, -1, -1);
	}
	
	/**
	 * @param aConfigKey is the Key for retrieval of the Configuration information
	 * @param aSize is the default size at which we would like to check the state of the MRU LinkedQueue
	 */
	public MostRecentlyUsedList (String aConfigKey, LogHelper aLog, int aSize)
	{
		super();
		
		commonInit(aConfigKey, aLog, aSize, -1);
	}
	
	public int getSizeTarget()
	{
		return mMRUSizeTarget;
	}
	
	/**
	 * @param aConfigKey is the Key for retrieval of the Configuration information
	 * @param aSize is the default size at which we would like to check the state of the MRU LinkedQueue
	 * @param aMinPruningAge is the default age for removal if size limit is exceeded
	 */
	public MostRecentlyUsedList (String aConfigKey, LogHelper aLog, int aSize, int aMinPruningAge)
	{
		super();
		commonInit(aConfigKey, aLog, aSize, aMinPruningAge);
	}
	
	private void commonInit (String aKey, LogHelper aLog, int aSize, int aMinPruningAge)
	{
		oLog = aLog;
		if (oLog == null)
		{
			oLog = eLog;
		}
		
		initialize (aKey, aSize, aMinPruningAge);
		// Derived bounds, e.g. limit 9000 gives max 10800 and target 7200; they are recomputed
		// whenever the limit changes.
		mMRUSizeMax = new Float(mMRUSizeLimit*1.2F).intValue();
		mMRUSizeTarget = new Float(mMRUSizeLimit*0.8F).intValue();
	}

	/**
	 * A null item skips insertion but still runs the size check, so add(null) can be used to
	 * trigger pruning alone.
	 */
	public boolean add(MostRecentlyUsedEntry aItem)
	{
		if (aItem != null)
		{
			// put it at head of queue
			aItem.touch();
			
			// Touching before the move keeps the accessed time current, so an existing entry is
			// never re-added and duplicates cannot occur.
			if (moveToHeadOfList(aItem))
			{
				// already on the list, nothing more to do
				return true;
			}
			// not on the list yet, so add it
			addFirst(aItem);
		}
		
		// find out how big the linked list is
		int mruSize = size();
		if (mruSize > mMRUHighWaterMark)
		{
			mMRUHighWaterMark = mruSize;
		}
		
		// see if we need to reduce the number of instances currently held (by the MRU size limit)
		if (mruSize < mMRUSizeLimit)
		{
			// not yet reached the Size limit
			return true;
		}
		
		// get a reference to the last item (the least recently used one)
		MostRecentlyUsedEntry item = (MostRecentlyUsedEntry)getLast();
		LinkedListEntry current = null;
		
		// we have exceeded (or are at ) the Size limit, check to make sure that this is not beyond the size to start removing objects straight away
		if (size() <= mMRUSizeMax)
		{
			// at/over the size limit, but below the max size
			long now = System.currentTimeMillis();
			
			if (oLog.isInfoEnabled())
			{
			    oLog.info(mKey + ": MRU ACTION - " + (size() - mMRUSizeLimit) + " entries over mMRUSizeLimit: " + mMRUSizeLimit + ", reduce to mMRUSizeTarget:");
			}
			
			if (mMessageLevel > 4)
			{
				oLog.warnForced("..." + mKey + ": Now " 
					+ (size() - mMRUSizeLimit) 
					+ " entries over mMRUSizeLimit:" + mMRUSizeLimit 
					+ ", try to bring down to the mMRUSizeTarget:" + mMRUSizeTarget 
					+ " gently.");
			}
			mMRULimitHit += 1;
			int pruneCnt = 0;			// re-initialise this count each time that we try to prune any old entries
			// Gentle pruning walks from the tail toward the head and stops at the first entry
			// accessed within the age window, since everything nearer the head is newer.
			while (item != null
					&& size() >= mMRUSizeTarget)			// while we have more entries to check AND we haven't reaches the lower target
			{
				// With limit 9000 and age 600000 ms, an entry touched 5 minutes ago stops pruning
				// even if size stays above 7200.
				if ((item.getAccessedTime() + mMRUAgeMillis) > now)
				{
					// the item due to be pruned has been accessed in the MRU timeframe, so stop pruning
					if (pruneCnt > 0 && mMessageLevel > 3)
					{
						oLog.warnForced(">>>>>> " + mKey + ": Pruned " + pruneCnt + " and can't prune any more old ones just now...");
						
					}
					return true;
				}
				if (mMessageLevel > 6)
				{
					oLog.warnForced(mKey + ": " + item.toString());
				}
				
				// The previous entry is captured before any removal because removing current would
				// lose the link to walk on.
				LinkedListEntry nextEntry = getPrev(current);
				// An entry can refuse removal via dropEntry; it is then skipped and the walk
				// continues toward the head.
				if (item.dropEntry())
				{
					// if at end then use removeLast
					if (current == null)
					{
						removeLast();
						// After removeLast the tail has changed, so the new tail is fetched again
						// rather than using the entry captured earlier.
						nextEntry = getPrev((LinkedListEntry)null);
					}
					else
					{
						remove(current);
					}
					pruneCnt += 1;
					mMRULimitReducedBy += 1;
				}
				current = nextEntry;
				if (current == null)
				{
					item = null;
				}
				else
				{
					item = (MostRecentlyUsedEntry)current.getElement();
				}
			}
			
			if (mMessageLevel > 1)
			{
				oLog.warnForced("......" + mKey + ": gently reduced by " 
					+ pruneCnt + " entries leaving: " + size()
					+ (pruneCnt > 0 ? " - Success!" : " - FAILED!"));
			}
			return true;
		}
		else
		{
			// over the max size we wish to deal with, discard entries regardless of age
			if (oLog.isDebugEnabled())
			{
			    oLog.debug(mKey + ": MRU ACTION - " + (size() - mMRUSizeMax) + " entries over mMRUSizeMax:" + mMRUSizeMax + ", discarding last " + (size() - mMRUSizeMax) + "  entries.");
			}
			
			if (mMessageLevel > 2)
			{
				oLog.warnForced("\n========================================");
				oLog.warnForced(mKey + ": Now " 
						+ (size() - mMRUSizeMax) 
						+ " entries over mMRUSizeMax:" + mMRUSizeMax 
						+ ", discard the last " + (size() - mMRUSizeLimit)
						+ " entries to meet the mMRUSizeLimit:" + mMRUSizeLimit );
			}
			
			// now remove variable number of entries off the end until the queue is at the lower limit (sizeLimit)
			
			int mruMaxReducedBy = 0;
			mMRUMaxHit += 1;
			
			// Ruthless pruning stops at the size limit, not the target, so size lands just below
			// the limit, leaving room before the next reduction.
			while (item != null
					&& (size() >= mMRUSizeLimit))
			{
				if (mMessageLevel > 6)
				{
					oLog.warnForced(mKey + ": " + item.toString());
				}
				
				LinkedListEntry nextEntry = getPrev(current);
				if (item.dropEntry())
				{
					// if at end then use removeLast
					if (current == null)
					{
						removeLast();
						nextEntry = getPrev((LinkedListEntry)null);
					}
					else
					{
						remove(current);
					}
					mruMaxReducedBy += 1;
				}
				current = nextEntry;
				if (current == null)
				{
					item = null;
				}
				else
				{
					item = (MostRecentlyUsedEntry)current.getElement();
				}
			}
			
			if (mMessageLevel > 1)
			{
				oLog.warnForced("..." + mKey + ": ruthlessly reduced by " 
					+ mruMaxReducedBy + " entries leaving: " + size()
					+ (mruMaxReducedBy > 0 ? " - Success!" : " - FAILED!"));
			}

			mMRUMaxReducedBy += mruMaxReducedBy;
			
			if (mGenerateAlerts && oLog.isAlertEnabled())
			{
				// When the walk ran out of entries before reaching the limit, the real size is
				// reported instead of the limit.
				int reducedSize = item != null ? mMRUSizeLimit : size();
				String msg = StringUtils.concat(0, mKey, ": Successfully reduced MRU by ", Integer.toString(mruMaxReducedBy), 
												" down to: ", Integer.toString(reducedSize), ".");
				oLog.alert("PEGA0017", msg, mMRUSizeLimit, mMRUSizeLimit, null, null);
			}

		}
		
		return true;
	}
	
	/**
	 * Only MostRecentlyUsedEntry items are accepted; anything else, including null, throws
	 * ClassCastException.
	 */
	public boolean add(Object aItem)
	{
		if (aItem instanceof MostRecentlyUsedEntry)
		{
			return add ((MostRecentlyUsedEntry)aItem);
		}
		else
		{
			// protect against mis-direction
			throw new ClassCastException ();
		}
	}
	
	
	/**
	 * Loads the limit, age, message level and flags by reflection; on any failure it falls back to
	 * fixed defaults (9000 entries, 10 minutes) and logs a fatal message.
	 */
	public void initialize (String aKey, int aDefaultInstanceCount, int aDefaultPruningAge)
	{
		MRUSettings mruConfig = null;
		mKey = aKey;
		
		try
		{
			mruConfig = (MRUSettings)Class.forName("com.lanritec.belvarex.exec.internal.util.factory.MRUSettingsImpl").newInstance();
		}
		catch (Throwable thr)
		{
			OutOfMemoryReporter.reportIfOutOfMemory(thr);
			
			oLog.fatal(mKey + ": Unable to establish MRU settings (possible classpath problem?)", thr);
		}

		try
		{
		
			if (mruConfig == null)
			{
				// defaults so that we attempted something and don't get NPE etc.
				oLog.warnForced("Using hard-coded defaults");
				mMRUSizeLimit 	= 9000;
				mMRUAgeMillis	= 60 * 1000 * 10;
				mMessageLevel 	= 0;			// make sure that no messages are output
				mDebugging		= true;
				mGenerateAlerts = false;
			}
			else
			{
				mruConfig.setSettingsBase(aKey, 
										aDefaultInstanceCount, 
										aDefaultPruningAge, 
										-1,			// Pool limit - not used by MRU 
										null, 		// Debug env settings separator, not used by MRU 
										null);		// Stats Level cascading, not used by MRU
				
				mMRUSizeLimit 	= mruConfig.getInstanceCountLimit();
				mMRUAgeMillis	= mruConfig.getMinimumPurgeAge();
				mMessageLevel 	= mruConfig.getMessageLevel();
				mDebugging		= mruConfig.isDebugging();
				mGenerateAlerts	= mruConfig.isGeneratingAlerts();
			}
		}
		finally
		{
			// Runs even if configuration throws, so the list is always emptied after initialize.
			cleanForReuse();
			
			if (mDebugging)
			{
				oLog.infoForced("MRU Initialization for " + mKey);
				oLog.infoForced("mMRUSizeLimit : " + mMRUSizeLimit);
				oLog.infoForced("mMRUAgeMillis : " + mMRUAgeMillis);
				oLog.infoForced("mMessageLevel : " + mMessageLevel);
				oLog.infoForced("mDebugging    : " + mDebugging);
			}
		}
	}
	
	/**
	 * Replaces limit and age, empties the list and rederives max and target from the new limit.
	 */
	public void resetWithNewParams (int aNewSizeLimit, int aNewAgeMillis)
	{
		mMRUSizeLimit = aNewSizeLimit;
		mMRUAgeMillis = aNewAgeMillis;
		
		cleanForReuse();
		
		mMRUSizeMax = new Float(mMRUSizeLimit*1.2F).intValue();
		mMRUSizeTarget = new Float(mMRUSizeLimit*0.8F).intValue();
		
		if (mDebugging)
		{
			oLog.infoForced("MRU reset for " + mKey);
			oLog.infoForced("mMRUSizeLimit : " + mMRUSizeLimit);
			oLog.infoForced("mMRUAgeMillis : " + mMRUAgeMillis);
			oLog.infoForced("mMessageLevel : " + mMessageLevel);
			oLog.infoForced("mDebugging    : " + mDebugging);
		}
	}
	
	/**
	 * Override to prevent manually adding items
	 */
	public void add(int index, Object aItem) {
		throw new UnsupportedOperationException("Can't add object " + aItem.toString() + " to position " + index);
	}
	
	public void dump()
	{
		System.out.println("\n" + mKey + ": =============================");
		int nSize = size();
		// Acquires an array from the pool sized to the current entry count; it is not released
		// here.
		Object[] oContent = ObjectArrayFactory.acquire(nSize);
		this.toArray(oContent);
		for (int i = 0; i < nSize; i++)
		{
			MostRecentlyUsedEntry item = (MostRecentlyUsedEntry)oContent[i];
			System.out.println(item.toString());
		}
		System.out.println("=============================\n");
	}

	@Override
	public String toString()
	{

		StringBuilder buff = StringBuilderFactory.acquire(256);
		int nSize = size();
		Object[] oContent = ObjectArrayFactory.acquire(nSize);
		this.toArray(oContent);
		for (int i = 0; i < nSize; i++)
		{
			MostRecentlyUsedEntry item = (MostRecentlyUsedEntry)oContent[i];
			buff.append(i+1).append(") ").append(item.toString()).append('\n');
		}
		return StringBuilderFactory.exchangeForString(buff);
	}
	

	public int getSizeLimit()
	{
		return mMRUSizeLimit;
	}
	
	public int getLimitPruned()
	{
		return mMRULimitReducedBy;
	}
	
	public int getMaxPruned()
	{
		return mMRUMaxReducedBy;
	}

	public int getSizeMax()
	{
		return mMRUSizeMax;
	}
	
	public int getAgeSetting()
	{
		return mMRUAgeMillis;
	}
}
