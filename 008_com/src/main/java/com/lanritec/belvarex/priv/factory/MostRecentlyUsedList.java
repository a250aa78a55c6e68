package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.OutOfMemoryReporter;
import com.lanritec.belvarex.priv.util.LinkedList;
import com.lanritec.belvarex.priv.util.LinkedListEntry;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Keeps entries newest at the head and prunes from the tail. Past the size limit it first drops
 * only entries older than the age setting, and past the size max it drops entries regardless of
 * age.
 */
public class MostRecentlyUsedList extends LinkedList
{
	private static final long serialVersionUID = 4027471923021965375L;

	private static final String VERSION = ModuleVersion.register("$Id: MostRecentlyUsedList.java 40574 2012-11-30 18:39:25Z MarkHollis $");

	private MostRecentlyUsedList()
	{
		super();
	}

	private boolean mDebugging;  
	
	private boolean mGenerateAlerts;

	private int mMessageLevel;

	private int mMRUAgeMillis;

	private int mMRUHighWaterMark;

	private int mMRULimitHit;

	private int mMRUMaxHit;

	private int mMRULimitReducedBy;
	private int mMRUMaxReducedBy;

	private int mMRUSizeLimit;
	/**
	 * These initializers run before any constructor body while mMRUSizeLimit is still 0, so both
	 * start at 0. commonInit recomputes them after initialize(), using 1.2 for the max rather than
	 * 1.25.
	 */
	private int mMRUSizeTarget = new Float(mMRUSizeLimit * .8f).intValue() ;
	private int mMRUSizeMax = new Float(mMRUSizeLimit * 1.25f).intValue() ;

	private String mKey = "Unknown";

	private LogHelper oLog;

	private static final LogHelper eLog = new LogHelper(MostRecentlyUsedList.class);

	/**
     * Ctor 
	 * @see #MostRecentlyUsedList(String, LogHelper, int, int) 
     */
	public MostRecentlyUsedList(String aKey, LogHelper aLog)
	{
		super();
		commonInit(aKey, aLog, -1, -1);
	}

	/* * Ctor * @see #MostRecentlyUsedList(String, LogHelper, int, int) */
	public MostRecentlyUsedList(String aConfigKey, LogHelper aLog, int aSize)
	{
		super();

		commonInit(aConfigKey, aLog, aSize, -1);
	}

	
	/* * Accessor * @see     #mMRUSizeTarget */
	 
	public int getSizeTarget()
	{
		return mMRUSizeTarget;
	}
	
	/**
 	 * Direct Ctor.
 	 * @param aConfigKey key used to look up the MRU settings
 	 * @param aLog logger to use; the class logger is used when null
 	 * @param aSize default instance count limit
	 * @param aMinPruningAge default minimum age of entries before they may be pruned
     */
	public MostRecentlyUsedList(String aConfigKey, LogHelper aLog, int aSize, int aMinPruningAge)
	{
		super();
		commonInit(aConfigKey, aLog, aSize, aMinPruningAge);
	}

	/* * Common Ctor */
	private void commonInit(String aKey, LogHelper aLog, int aSize, int aMinPruningAge)
	{
		oLog = aLog;
		if (oLog == null)
		{
			oLog = eLog;
		}

		initialize(aKey, aSize, aMinPruningAge);
		
		// Must follow initialize(), which sets mMRUSizeLimit. With the hard-coded limit of 9000
		// this gives a max of 10800 and a target of 7200.
		mMRUSizeMax = new Float(mMRUSizeLimit * 1.2f).intValue();
		mMRUSizeTarget = new Float(mMRUSizeLimit * .8f).intValue();
	}

	/**
	 * @param aItem A MostRecentlyUsedEntry to Insert.
	 * @return boolean always true
	 */
	public boolean add(MostRecentlyUsedEntry aItem)
	{
		//  1.  if already in the list, move the item to the head. else add @head.
		if(aItem != null)
		{
			// Touch comes before the move so that an entry already in the list also gets its age
			// timer reset.
			aItem.touch();	  // Set current time on the added item..
			// When the entry was already present the size cannot have grown, so no pruning check
			// is needed.
			if(moveToHeadOfList(aItem))
				return true;
			else  addFirst(aItem);
		}
		int mruSize = size();

		// Track the high water mark
		if (mruSize > mMRUHighWaterMark)
		{
			mMRUHighWaterMark = mruSize;
		}

		//  2.  if size has not reached the limit return.
		if (mruSize < (mMRUSizeLimit))
		  return true;  

		/*
		xxxxx                                                      xxxxxx
		xxxx      MRU has more than the limit on instances.      xxxxxx
		xxxxx     Get rid of some based on their age.            xxxxxx
		*/

		MostRecentlyUsedEntry item = (MostRecentlyUsedEntry)getLast();
		// A null current stands for the tail. The loop walks backwards from getLast() through
		// getPrev().
		LinkedListEntry current = null;
		LinkedListEntry nextEntry;

		
		//  3. Prune gently by age unless already over size max, else prune without regard to age.
		if (size() <= mMRUSizeMax)
		{
			long now = System.currentTimeMillis();
			// - Quick trim...
			if (oLog.isInfoEnabled())
				oLog.info(mKey+": MRU ACTION" + " - " + (size() - mMRUSizeLimit) + " entries over mMRUSizeLimit: " + mMRUSizeLimit + ", reduce to mMRUSizeTarget:");

			if (mMessageLevel > 4)
				oLog.warnForced("..." + mKey + ": Now " + (size() - mMRUSizeLimit) + " entries over mMRUSizeLimit:" + mMRUSizeLimit + ", try to bring down to the mMRUSizeTarget:" + mMRUSizeTarget + " gently.");
				
			mMRULimitHit++;
			
			int pruneCnt = 0;
			
			for (;(item != null) && (size() >= mMRUSizeTarget);)
			{
				// Entries get older toward the tail. The first one still younger than the age
				// setting ends the gentle trim, even if the list is still above the target.
				if ((item.getAccessedTime() + mMRUAgeMillis) > now)
				{
					if (pruneCnt > 0 && mMessageLevel > 3)
						oLog.warnForced(">>>>>> " + mKey + ": Pruned " + pruneCnt + " and can't prune any more old ones just now...");
					return true;
				}
				/*
				xxxxx                                                      xxxxxx
				xxxx     Ok, we are over the limit and we are old.       xxxxxx
				xxxxx    Go ahead and drop and take my chances.          xxxxxx
				*/

				if (mMessageLevel > 6)
					oLog.warnForced(mKey + ": " + item.toString());

				// The predecessor is fetched before any removal because removing current would
				// lose its link.
				nextEntry = getPrev(current);
				// An entry that refuses to drop (for example, one in use) stays in place and the
				// walk moves past it.
				if (item.dropEntry())
				{
					if (current != null)
					{
						remove(current);
					} else
					{
						removeLast();
						// After removeLast the new tail is now last, so the walk restarts from
						// getPrev(null) instead of the stale value.
						nextEntry = getPrev(null);
					}
					pruneCnt++;
					mMRULimitReducedBy++;
				}
				current = nextEntry;
				if (current == null)
				{
					item = null;
				} else
				{
					item = (MostRecentlyUsedEntry) (current.getElement());
				}
			}  // end for loop  (quick trim)

			if (mMessageLevel > 1)
				oLog.warnForced("......" + mKey + ": gently reduced by " + pruneCnt + " entries leaving: " + size() + ((pruneCnt > 0) ? " - Success!" : " - FAILED!"));

			return true;
		}  // end quick trim (if size <= mMRUSizeMax)
		
		if (oLog.isDebugEnabled())
		{
			oLog.debug(mKey + ": MRU ACTION" + " - " + (size() - mMRUSizeMax) + " entries over mMRUSizeMax:" + mMRUSizeMax + ", discarding last " + (size() - mMRUSizeMax) + "  entries.");
		}
		if (mMessageLevel > 2)
		{
			oLog.warnForced("\n========================================");
			oLog.warnForced(mKey + ": Now " + (size() - mMRUSizeMax) + " entries over mMRUSizeMax:" + mMRUSizeMax + ", discard the last " + (size() - mMRUSizeLimit) + " entries to meet the mMRUSizeLimit:" + mMRUSizeLimit);
		}
		
		
		int mruMaxReducedBy = 0;

		mMRUMaxHit++;

		// The ruthless pass ignores age and stops once size falls below mMRUSizeLimit rather than
		// the lower target.
		for (; (item != null) && (size() >= mMRUSizeLimit);)
		{
			if (mMessageLevel > 6)
				oLog.warnForced(mKey + ": " + item.toString());

			nextEntry = getPrev(current);

			if (item.dropEntry())
			{
				if (current != null)
				{
					remove(current);
				} else
				{
					removeLast();
					nextEntry = getPrev(null);
				}
				mruMaxReducedBy++;
			}
			current = nextEntry;
			if (current == null)
			{
				item = null;
			} else
			{
				item = (MostRecentlyUsedEntry) (current.getElement());
			}
		}
		
		if (mMessageLevel > 1)
			oLog.warnForced("..." + mKey + ": ruthlessly reduced by " + mruMaxReducedBy + " entries leaving: " + size() + ((mruMaxReducedBy > 0) ? " - Success!" : " - FAILED!"));

		mMRUMaxReducedBy += mruMaxReducedBy;

		// Report an alert
		if (mGenerateAlerts && oLog.isAlertEnabled())
		{	
			int reducedSize;
			// A non-null item means the loop ended because size fell below the limit. Otherwise
			// the walk ran out of entries and the actual size is reported.
			if (item != null)
			{
				reducedSize = mMRUSizeLimit;
			}
			else
			{
				reducedSize = size(); 
			}
			String msg = StringUtils.concat(0, mKey, ": Successfully reduced MRU by ", 
			                            Integer.toString(mruMaxReducedBy), " down to: ",
			                            Integer.toString(reducedSize), "." );
			oLog.alert("PEGA0017", msg, 
							mMRUSizeLimit, mMRUSizeLimit, null, null);
		}
		return true;
	}

	public boolean add(Object aItem)
	{
		if (aItem instanceof MostRecentlyUsedEntry)
			return add((MostRecentlyUsedEntry) aItem);
		// Only MostRecentlyUsedEntry instances are accepted. Any other object, including null, is
		// rejected.
		throw new ClassCastException();
	}

	/**
	 * Method to allow late-setting of the values when adding entries. It
     * initializes all the other necessary variables of this instance
     */
	public void initialize(String aKey, int aDefaultInstanceCount, int aDefaultPruningAge)
	{
		MRUSettings mruConfig = null;
		mKey = aKey;
		try
		{
			// The settings class is loaded reflectively by name. Any failure, even an
			// out-of-memory error, falls back to the hard-coded defaults below.
			mruConfig = (MRUSettings) Class.forName("com.lanritec.belvarex.exec.internal.util.factory.MRUSettingsImpl").newInstance();
		} catch (Throwable thr)
		{
			OutOfMemoryReporter.reportIfOutOfMemory(thr);
			oLog.fatal(mKey+": Unable to establish MRU settings (possible classpath problem?)",thr);
		}
		try
		{
			if (mruConfig == null)
			{
				oLog.warnForced("Using hard-coded defaults");
				mMRUSizeLimit = 9000;
				mMRUAgeMillis = 60 * 10 * 1000; // ten minutes
				mMessageLevel = 0;
				mDebugging = true;
				mGenerateAlerts = false;
			
			} else
			{
				mruConfig.setSettingsBase(aKey, aDefaultInstanceCount, aDefaultPruningAge, -1, null, null);
				mMRUSizeLimit = mruConfig.getInstanceCountLimit();
				mMRUAgeMillis = mruConfig.getMinimumPurgeAge();
				mMessageLevel = mruConfig.getMessageLevel();
				mDebugging = mruConfig.isDebugging();
				mGenerateAlerts = mruConfig.isGeneratingAlerts(); 
			}
		}
		finally
		{
			// This runs in finally, so the list is cleared even if reading the settings throws.
			// initialize() does not recompute max and target; commonInit and resetWithNewParams do
			// that.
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
	 * Clears the list and applies a new size limit and pruning age.
     */
	public void resetWithNewParams(int aNewSizeLimit, int aNewAgeMillis)
	{
		mMRUSizeLimit = aNewSizeLimit;
		mMRUAgeMillis = aNewAgeMillis;

		cleanForReuse();

		// Derived after the new limit is stored. A limit of 1000 gives a max of 1200 and a target
		// of 800.
		mMRUSizeMax = new Float(mMRUSizeLimit * 1.2f).intValue();
		mMRUSizeTarget = new Float(mMRUSizeLimit * .8f).intValue();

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
	 * Positional insertion would break the most-recently-used ordering, so it is refused.
	 */
	public void add(int index, Object aItem)
	{
		throw new UnsupportedOperationException("Can't add object " + aItem.toString() + " to position " + index);
	}

	/** Dump the contents to System.out */
	public void dump()
	{
		System.out.println("\n" + mKey + ": =============================");
		final int nSize = size();
		// The array comes from the pool and is not released here.
		Object oContent[] = ObjectArrayFactory.acquire(nSize);
		toArray(oContent);

		MostRecentlyUsedEntry item;

		for (int i = 0; i < nSize; i++)
		{
			item = (MostRecentlyUsedEntry) oContent[i];
			System.out.println(item.toString());
		}
		System.out.println("=============================\n");
	}

	@Override
	public String toString()
	{
		StringBuilder buff = StringBuilderFactory.acquire(256);
		final int nSize = size();
		// The pooled array is never returned with release(), so each call takes a fresh one from
		// the pool.
		Object oContent[] = ObjectArrayFactory.acquire(nSize);
		toArray(oContent);

		MostRecentlyUsedEntry item;

		for (int i = 0; i < nSize; i++)
		{
			item = (MostRecentlyUsedEntry) oContent[i];
			buff.append(i + 1).append(") ").append(item.toString()).append('\n');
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
