package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.ArrayFactoryReport;
import com.lanritec.belvarex.priv.management.ArraySubFactoryReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractContainerFactory
{

	static
	{
		ModuleVersion.register("$Id: AbstractContainerFactory.java 58028 2013-06-06 17:08:38Z jsmith $");
	}

	private static final int N_TO_REMOVE = 9;

	/**
	 * Log
	 */
	protected final LogHelper oLog;
	/**
	 * Product name
	 */
	protected final String mProductName;
	/**
	 * mPoolCapacities that we handle specified as number of contiguous elements for the product.
	 */
	protected final int[] mPoolCapacities;
	/**
	 * Current size of the pool for each capacity. Updated when re-allocated.
	 */
	private final int[] mPerCapacityPoolSize;
	/**
	 * Initial pool size for each capacity.
	 */
	private final int[] mPerCapacityPoolInitSize;
	/**
	 * Hard limit for pool size for each capacity.
	 */
	protected final int[] mPerCapacityPoolLimit;
	/**
	 * Returns of this item that we saved.
	 */
	private final ArrayList[] mPoolLists;
	/**
	 * Number of reuses of this item for each capacity.
	 */
	protected final long[] mReuseCount;
	/**
	 * Number of creates of this item for each capacity.
	 */
	private final AtomicLong[] mCreateCount;
	/**
	 * Peak pool size seen for each capacity.
	 */
	private final AtomicInteger mAllocHWM[];
	/**
	 * Number of objects dropped by the last prune for each capacity.
	 */
	protected int[] mPoolPruned;
	/**
	 * Time of the last prune check that found the pool within its limit, for each capacity.
	 */
	protected long[] mTAL;
	/**
	 * Milliseconds to wait since the last prune check before a release attempts to prune a pool that is over its
	 * limit.
	 */
	protected int mPruneWaitTimeMillis;
	/**
	 * Array of locks to protect update and access to the arrayList for a given capacity pool.
	 */
	private final java.util.concurrent.locks.ReentrantLock[] mLocks;
	/**
	 * Number of objects requested that were over the maximum pooled capacity.
	 */
	protected volatile int iOverAlloc;
	/**
	 * Number of times each factory resized above the defined pool sizes.
	 */
	protected volatile int iExtendedPool;
	/**
	 * Number of times a non-standard sized 'object' was returned to a factory
	 */
	protected volatile int iNonStandardSizeReleased;
	private static int gContentionThreshold = Integer.MAX_VALUE;
	/**
	 * Flag to check for duplicate releases and to report non-standard sized releases.
	 */
	protected boolean gReportMisallocs;
	/**
	 * the default size to acquire
	 */
	protected final int mDefaultAcquireSize;

	public static void setContentionThreshold(int contentionThreshold)
	{
		gContentionThreshold = contentionThreshold;
	}

	private static Map<String, Throwable> mThreadLockData = new ConcurrentHashMap<String, Throwable>();

	/**
	 * flag that turns on/off object pooling/reusing.
	 */
	private static boolean gUseCaching = true;

	/**
	 * when this method is called then objects wont be shared by stopping object pooling/reusing.
	 */
	public static void turnOffUsePoolsToShareObjects()
	{
		// will disable using pools to cache objects
		gUseCaching = false;
	}

	/**
	 * Constructor
	 *
	 * @param aProductName name of the product
	 * @param aPoolCapacities filled with the array capacities that we want to manage
	 * @param aPerCapacityPoolSize starting pool size for each array capacity
	 * @param aPerCapacityPoolLimit maximum pool size to allow for each array capacity
	 */
	protected AbstractContainerFactory(String aProductName, int[] aPoolCapacities, int[] aPerCapacityPoolSize, int[] aPerCapacityPoolLimit,
			int aDefaultAcquireSize, int aPruneWaitTimeMillis, LogHelper aLog)
	{
		// All three arrays are indexed by bucket, so they must have equal length. The capacity,
		// initial-size and limit arrays are stored by reference, not copied.
		if (aPoolCapacities.length != aPerCapacityPoolSize.length || aPoolCapacities.length != aPerCapacityPoolLimit.length)
		{
			throw new IllegalArgumentException("Capacity arrays arguments must be same length!");
		}
		final int size = aPoolCapacities.length;
		this.oLog = aLog;
		this.mProductName = aProductName;
		this.mPoolCapacities = aPoolCapacities;
		this.mPerCapacityPoolInitSize = aPerCapacityPoolSize;
		this.mPerCapacityPoolLimit = aPerCapacityPoolLimit;
		this.mDefaultAcquireSize = aDefaultAcquireSize;
		this.mPruneWaitTimeMillis = aPruneWaitTimeMillis;
		this.iOverAlloc = 0;
		this.iExtendedPool = 0;
		this.mReuseCount = new long[size]; // long[]
		this.mCreateCount = new AtomicLong[size];
		this.mAllocHWM = new AtomicInteger[size];
		this.mPoolPruned = new int[size];
		this.mPerCapacityPoolSize = new int[aPerCapacityPoolSize.length];
		this.mPoolLists = new ArrayList[size]; // ArrayList[]
		this.mTAL = new long[size];
		// Starting every mTAL at construction time means no bucket is considered for pruning until
		// mPruneWaitTimeMillis has elapsed.
		Arrays.fill(this.mTAL, System.currentTimeMillis());

		this.gReportMisallocs = oLog.isDebugEnabled();
		mLocks = new ReentrantLock[size];
		for (int iii = 0; iii < size; iii++)
		{
			mAllocHWM[iii] = new AtomicInteger(0);
			mCreateCount[iii] = new AtomicLong(0);
			mPerCapacityPoolSize[iii] = 0;

			mLocks[iii] = new java.util.concurrent.locks.ReentrantLock();
			mPoolLists[iii] = new ArrayList(0);
		}
	}

	/**
	 * @param aCapacity
	 *        preferred minimum length
	 * @return new allocation
	 */
	protected abstract Object newProduct(int aCapacity);

	/**
	 * @param aObject
	 *        instance to analyze (assumed castable to a native array for this subclass)
	 * @return number of elements in array
	 */
	protected abstract int getCapacityOf(Object aObject);

	/**
	 * @param aSize
	 *        requested number of elements
	 * @return the bucket for an array of this size, or -1 if it is larger than every pooled capacity
	 */
	protected int getWhich(int aSize)
	{
		// This assumes mPoolCapacities is in ascending order and is not empty, because the first
		// capacity that fits is chosen and an empty array would throw on the first access.
		final int len = mPoolCapacities.length;
		int iii = 0;
		do
		{
			if (aSize <= mPoolCapacities[iii])
			{
				return iii;
			}
		}
		while (++iii < len);
		return -1;
	}

	public static Map<String, Throwable> retrieveThreadLockData()
	{
		return mThreadLockData;
	}

	/**
	 * @return new array of max pooled size
	 */
	protected Object acquireObject()
	{
		return acquireObject(mDefaultAcquireSize);
	}

	/**
	 * @param aSize
	 *        desired minimum size
	 * @return newly allocated array
	 */
	protected Object acquireObject(int aSize)
	{
		Object result = null;

		boolean isLockAcquired = false;
		int which = getWhich(aSize);

		if (gUseCaching && which > -1)
		{
			// Attempt to reuse a pooled object of this bucket.
			final ArrayList pool = mPoolLists[which];
			try
			{
				// If the lock cannot be obtained in time, or the wait is interrupted, acquisition
				// falls through to creating a new object instead of failing.
				isLockAcquired = mLocks[which].tryLock(gContentionThreshold, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException e)
			{
				oLog.error("Exception while acquiring lock", e);
			}
			if (isLockAcquired)
			{
				try
				{
					populateLockData(which);
					int size = pool.size();
					if (size > 0)
					{
						// mReuseCount is a plain long array, so it is only changed under this
						// bucket's lock. The reports read it under the same lock.
						mReuseCount[which] += 1;
						// The pool is taken from the end so that removal does not shift the
						// remaining entries.
						result = pool.remove(--size);
					}

				}
				finally
				{
					mLocks[which].unlock();
					// The lock-data entry is removed after unlocking, and it is only recorded when
					// debug logging is enabled, as a stack trace kept for each thread, lock and
					// bucket.
					removeLockData(which);
				}
			}
		}
		if (result == null)
		{
			// Either a size greater than the largest pooled capacity,
			// or nothing pooled for this bucket. Make one.
			if (which > -1)
			{
				// A new object is sized to the full bucket capacity rather than the request, so it
				// can later be released back to the same bucket. For example, with capacities {16,
				// 64}, a request for 20 creates a 64-element object.
				aSize = mPoolCapacities[which];
				mCreateCount[which].incrementAndGet();
			}
			else
			{
				// Not pooled (over mPoolCapactities length).
				++iOverAlloc;
			}
			result = newProduct(aSize);
		}
		return result;
	}

	private void removeLockData(int which)
	{
		if (oLog.isDebugEnabled())
		{
			mThreadLockData.remove(constructLockData(which));
		}

	}

	/**
	 * When debug is enabled, add to the map a key made of the current thread name, the lock identity, the bucket and
	 * the factory, with a stack trace.
	 * 
	 * @param i bucket index
	 */
	private void populateLockData(int i)
	{
		if (oLog.isDebugEnabled())
		{
			mThreadLockData.put(constructLockData(i), new Throwable());
		}

	}

	private String constructLockData(int which)
	{
		return (Thread.currentThread().getName() + " - " + trimLockData(mLocks[which].toString()) + ", bucket : " + which + ", Factory: " + mProductName);
	}

	private String trimLockData(String aLockData)
	{
		// This keeps the lock's toString up to its bracketed state text, so the key is stable
		// between lock and unlock. It relies on the string containing "[".
		return aLockData.substring(0, aLockData.indexOf("["));
	}

	/**
	 * @param aArray
	 *        assumed to have been created with the maximum entries allowed
	 * @return boolean
	 */
	protected boolean releaseObject(Object aArray)
	{
		return releaseObject(aArray, gReportMisallocs);
	}

	/**
	 * @param aObject assumed to have been created with the maximum entries allowed
	 * @param report show a message about a non-standard sized object released to the factory
	 * @return boolean
	 */
	protected boolean releaseObject(Object aObject, boolean report)
	{

		boolean isLockAcquired = false;
		boolean result = true;

		if (gUseCaching && aObject != null)
		{
			final int capacity = getCapacityOf(aObject);
			// The object is cleared before the size and bucket checks, so it is cleared even when
			// it turns out to be non-standard or cannot be pooled.
			clearObject(aObject);
			final int which = getWhich(capacity);
			if (which >= 0)
			{
				// Only objects whose capacity exactly matches a bucket are pooled. A smaller array
				// would be placed in a larger bucket by getWhich, and a later acquire could then
				// receive an array shorter than requested.
				if (mPoolCapacities[which] == capacity)
				{
					final ArrayList pool = mPoolLists[which];
					// This read happens before the lock is taken and is replaced by a locked read
					// at line 370. The early value only matters for the high-water check when the
					// lock is not acquired, and that check is skipped in that case.
					int curSize = pool.size();
					String logMsg = null;
					String fatalMsg = null;
					final long now = System.currentTimeMillis();
					try
					{
						// gContentionThreshold defaults to Integer.MAX_VALUE milliseconds, so
						// waiting is effectively unbounded unless setContentionThreshold lowers
						// it. On timeout or interrupt, the object is not pooled and false is
						// returned.
						isLockAcquired = mLocks[which].tryLock(gContentionThreshold, TimeUnit.MILLISECONDS);
					}
					catch (InterruptedException e)
					{
						oLog.error("Exception while acquiring lock", e);
					}
					result = isLockAcquired;
					if (isLockAcquired)
					{
						try
						{
							populateLockData(which);

							curSize = pool.size();
							boolean isDuplicate = false;
							// Look for an earlier release of the same object.
							if (gReportMisallocs && curSize > 0)
							{
								for (int iii = curSize - 1; iii >= 0; --iii)
								{
									if (pool.get(iii) == aObject)
									{
										// found already inserted aObject into the cache arrayList
										isDuplicate = true;
										fatalMsg = "Encountered attempt to release previously released object!";
										pool.remove(iii);
										break; // from for
									}
								}
							}
							if (!isDuplicate)
							{
								boolean pruned = false;
								// Pruning is considered only when more than mPruneWaitTimeMillis
								// has passed since mTAL was last set, and mTAL only advances when
								// a check finds the pool within its limit. While a pool stays over
								// its limit, every later release checks again.
								if (now - mTAL[which] > mPruneWaitTimeMillis)
								{
									final int limit = mPerCapacityPoolLimit[which];
									if (curSize > limit)
									{ // when limit exceeded, prune at most N_TO_REMOVE + 1 entries
										// The object being released counts as one of the removals
										// because it is dropped, not added. For example, with
										// limit 20 and 35 pooled, nRemove is 14, capped to 9, so 9
										// are removed, the released object is dropped, and
										// mPoolPruned records 10. With 21 pooled, nRemove is 0, so
										// only the released object is dropped.
										int nRemove = curSize - limit - 1; // (pool len - limit - (to release->) 1)
										if (nRemove > N_TO_REMOVE)
										{
											nRemove = N_TO_REMOVE;
										}
										mPoolPruned[which] = nRemove + 1;
										if (nRemove > 0)
										{
											// The do/while runs nRemove + 1 times, so the guard
											// above ensures it runs only when nRemove is at least
											// 1. With 21 pooled and limit 20, nRemove is 0 and
											// nothing is removed from the pool.
											do
											{
												pool.remove(--curSize);
											}
											while (--nRemove >= 0);
										}
										pruned = true;
									}
									else
									{
										mTAL[which] = now;
									}
								}
								// A pruned release never adds aObject to the pool, so the caller's
								// object is left for the garbage collector while result stays
								// true.
								if (!pruned)
								{
									int curCapacity = mPerCapacityPoolSize[which];
									// mPerCapacityPoolSize tracks the capacity reserved for the
									// list, not the number of entries. The first add reserves the
									// initial size, at least 1, and later growth doubles it, e.g.
									// 8 -> 16 -> 32, with an info message logged after the lock is
									// released.
									if (curSize >= curCapacity)
									{
										if (curCapacity == 0)
										{
											curCapacity = mPerCapacityPoolInitSize[which];
											if (curCapacity < 1)
												curCapacity = 1;
										}
										else
										{
											++iExtendedPool;
											curCapacity *= 2;
											logMsg = "Factory-Internal pool expansion for " + mProductName + "[" + mPoolCapacities[which] + "] from "
													+ curCapacity / 2 + " up to " + curCapacity + ".";
										}
										mPerCapacityPoolSize[which] = curCapacity;
										pool.ensureCapacity(curCapacity);
									}
									pool.add(aObject);
									++curSize;
								}
							}
						}
						finally
						{
							mLocks[which].unlock();
							removeLockData(which);
						}
					}
					if (logMsg != null)
					{
						oLog.info(logMsg);
					}
					if (fatalMsg != null)
					{
						oLog.fatal(fatalMsg, new Throwable());
					}
					// The high-water mark is updated outside the lock with a get/set pair, not
					// compare-and-set, so concurrent releases can record a slightly lower peak.
					if (curSize > mAllocHWM[which].get() && isLockAcquired)
					{
						mAllocHWM[which].set(curSize);
					}
				}
				else
				{
					result = false;
					releaseNonStandardSizeObject(aObject, report);
				}
			}
		}
		return result;
	}

	/**
	 * The resource returned to the factory is a non-standared array size, report the problem.
	 *
	 * @param aObject the object returned
	 * @param report if true, then log a traceback
	 */
	protected void releaseNonStandardSizeObject(Object aObject, boolean report)
	{
		++iNonStandardSizeReleased;

		if (report)
		{
			// The counter is volatile but incremented without a lock, so under concurrency the
			// count, and therefore the exact-limit suppression message, may be skipped or
			// repeated.
			int reportLimit = oLog.isDebugEnabled() ? 100 : 10;
			if (iNonStandardSizeReleased <= reportLimit)
			{
				oLog.error(("===> Processing at this traceback returned a non-standard size " + mProductName + "[" + getCapacityOf(aObject) + "] to the factory!"),
						new Throwable());
			}
			if (iNonStandardSizeReleased == reportLimit)
			{
				oLog.infoForced("===> Suppressing all future reports of this situation, please fix the code indicated by the preceeding tracebacks!");
			}
		}
	}

	/**
	 * @param aObject
	 *        to free references in
	 */
	protected void clearObject(Object aObject)
	{
		/**
		 * Nothing default since objects are presumed primitive.
		 */
	}

	// //////////////////////////////////////////////////////////////////////////
	// Report utilities.
	// //////////////////////////////////////////////////////////////////////////
	/**
	 * @param b
	 *        stringBuffer to append to
	 * @param aBytes
	 *        value to append
	 * @param aWidth
	 *        minimum length of string after adding big number and units annotation
	 */
	protected static void format(StringBuffer b, long aBytes, int aWidth)
	{
		format(b, aBytes, aWidth, null);
	}

	public static String getSizeInBytes(long n, String s)
	{
		StringBuilder b = StringBuilderFactory.acquire(255);
		int k = 0;
		// The unit suffix "-" means a plain count, so no scaling is applied and no suffix is
		// appended. For example, 3,145,728 with "B" becomes "3MB".
		if (!"-".equals(s))
		{
			while (k < 6 && n >= 1024)
			{
				n /= 1024;
				++k;
			}

		}
		b.append(n);

		switch (k)
		{
		case 0:
			break;
		case 1:
			b.append("K");
			break;
		case 2:
			b.append("M");
			break;
		case 3:
			b.append("G");
			break;
		case 4:
			b.append("T");
			break;
		case 5:
			b.append("P");
			break;
		case 6:
			b.append("E");
			break;
		}

		if (s != null && !"-".equals(s))
		{
			b.append(s);
		}

		return StringBuilderFactory.exchangeForString(b);
	}

	/**
	 * @param b
	 *        stringBuffer to append to
	 * @param aBytes
	 *        size to append
	 * @param aWidth
	 *        minimum length of string after adding big number and units annotation
	 * @param s
	 *        some type of name for the number
	 */
	public static void format(StringBuffer b, long aBytes, int aWidth, String s)
	{
		// larger than longest number to ever be dealt with.
		char[] spaces = {
				' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ',
				' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ' };
		if (aWidth > spaces.length)
			aWidth = spaces.length;

		int ol = b.length();

		int k = 0;
		boolean neg = false;
		if (aBytes < 0)
		{
			neg = true;
			aBytes = -aBytes;
		}
		// Scaling stops at T here, so cases 5 and 6 are never reached. A negative value is printed
		// as its magnitude after "+over+".
		if (!"-".equals(s))
		{
			while (k < 4 && aBytes >= 1024)
			{
				aBytes /= 1024;
				++k;
			}
		}

		if (neg)
			b.append("+over+");
		b.append(aBytes);

		switch (k)
		{
		case 0:
			break;
		case 1:
			b.append("K");
			break;
		case 2:
			b.append("M");
			break;
		case 3:
			b.append("G");
			break;
		case 4:
			b.append("T");
			break;
		case 5:
			b.append("P");
			break;
		case 6:
			b.append("E");
			break;
		}
		if (s != null && !"-".equals(s))
		{
			b.append(s);
		}
		// The trailing space takes the place of a unit letter so that scaled and unscaled numbers
		// line up.
		if (k == 0)
			b.append(" ");
		int l = b.length();
		// Left-padding is inserted at the start of this field so it reaches aWidth, capped at 25.
		// For example, width 10 for "512B " adds 5 spaces.
		if (aWidth - l + ol > 0)
			b.insert(ol, spaces, 0, aWidth - l + ol);
	}

	/**
	 * @param b
	 *        stringBuffer to append to
	 * @param aBytes
	 *        size to append
	 * @param aWidth
	 *        minimum length of string after adding big number and units annotation
	 * @param s
	 *        some type of name for the number
	 */
	public static void formatCSV(StringBuffer b, long aBytes, int aWidth, String s)
	{
		// larger than longest number to ever be dealt with.
		char[] spaces = {
				' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ',
				' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ' };
		if (aWidth > spaces.length)
			aWidth = spaces.length;

		int ol = b.length();

		int k = 0;
		boolean neg = false;
		if (aBytes < 0)
		{
			neg = true;
			aBytes = -aBytes;
		}
		if (!"-".equals(s))
		{
			while (k < 4 && aBytes >= 1024)
			{
				aBytes /= 1024;
				++k;
			}
		}

		if (neg)
			b.append("+over+");
		b.append(aBytes);

		switch (k)
		{
		case 0:
			break;
		case 1:
			b.append("K");
			break;
		case 2:
			b.append("M");
			break;
		case 3:
			b.append("G");
			break;
		case 4:
			b.append("T");
			break;
		case 5:
			b.append("P");
			break;
		case 6:
			b.append("E");
			break;
		}
		if (s != null && !"-".equals(s))
		{
			b.append(s);
		}

		// Append "," when there is no unit
		if (k == 0)
			b.append(",");
		int l = b.length();
		if (aWidth - l + ol > 0)
			b.insert(ol, spaces, 0, aWidth - l + ol);
	}

	/**
	 * @param report to append to
	 * @return report to append 'subclass'Pool Report to.
	 */
	protected StringBuilder report(StringBuilder report)
	{

		report.append("\n\n");
		report.append(mProductName);
		report.append("Factory Pool Report\n\n");
		report.append("   Capacity  Requests   Created  # Reused  Requested  Allocated  PoolUsed   HighWtr  PoolSize  Pruned\n");

		int totalReuse = 0;
		long totalRequestedSize = 0;
		long totalAllocated = 0;
		int totalCreated = 0;
		int totalPoolUsed = 0;
		int totalPoolSize = 0;

		StringBuffer b = StringBufferFactory.acquire(255);
		b.append(" ");
		for (int i = 0; i < mPoolCapacities.length; i++)
		{
			int poolSize = mPerCapacityPoolSize[i];
			final ArrayList pool = mPoolLists[i];
			if (pool != null)
			{
				// The create count is read before the lock, since creations are counted without
				// it. The other per-bucket figures are read under the lock so that they are
				// consistent with each other.
				final long createCount = mCreateCount[i].get();
				mLocks[i].lock();
				try
				{
					populateLockData(i);
					format(b, mPoolCapacities[i], 10, "B");
					format(b, (createCount) + (mReuseCount[i]), 10, "-");
					format(b, (createCount), 10, "-");
					totalCreated += (createCount);
					format(b, (mReuseCount[i]), 10, "-");
					totalReuse += mReuseCount[i];
					format(b, mPoolCapacities[i] * ((createCount) + (mReuseCount[i])), 11, "B");
					totalRequestedSize += mPoolCapacities[i] * ((createCount) + (mReuseCount[i]));
					format(b, mPoolCapacities[i] * (pool.size()), 11, "B");
					totalAllocated += mPoolCapacities[i] * (pool.size());
					format(b, (pool.size()), 10, "-");
					totalPoolUsed += pool.size();
					format(b, (mAllocHWM[i].get()), 10, "-");
					format(b, poolSize, 10, "-");
					totalPoolSize += poolSize;
					format(b, (mPoolPruned[i]), 8);
				}
				finally
				{
					mLocks[i].unlock();
					removeLockData(i);
				}
			}
			else
			{
				format(b, mPoolCapacities[i], 10, "B");
				b.append("        0         0         0         0B         0B         0         0 ");
				format(b, poolSize, 10);
				totalPoolSize += poolSize;
				b.append("      0 ");

			}

			report.append(b);
			report.append("\n");
			// b keeps its leading space and is reused for each row, so it is truncated back to
			// length 1 rather than recreated.
			b.setLength(1);
		}
		report.append("Totals:\n");
		b.append("          ");
		format(b, (totalReuse + totalCreated), 10, "-");
		format(b, (totalCreated), 10, "-"); // counts of objects, not bytes
		format(b, (totalReuse), 10, "-"); // counts of objects, not bytes
		format(b, totalRequestedSize, 11, "B");
		format(b, totalAllocated, 11, "B");
		format(b, totalPoolUsed, 10, "-");
		b.append("          ");
		format(b, totalPoolSize, 10, "-");
		b.append("          ");
		report.append(b);
		report.append("\n\n");

		if (iNonStandardSizeReleased > 0)
		{
			report.append("\n");
			report.append("\tof the ");
			report.append(totalCreated);
			report.append(" Created:\n");
			b.setLength(1);
			b.append("          ");
			format(b, (totalCreated) - (iNonStandardSizeReleased), 10, "-");
			b.append("created on request, ");
			report.append(b);
			report.append("\n");

			b.setLength(1);
			b.append("          ");
			format(b, iNonStandardSizeReleased, 10, "-");
			b.append("created to replace non-standard sized/extended ");
			b.append(mProductName);
			b.append("s");
			report.append(b);
			report.append("\n");
		}
		StringBufferFactory.release(b);

		if (iOverAlloc > 0)
		{
			report.append(mProductName);
			report.append(" requested that were > max pooled length: ");
			report.append(iOverAlloc);
			report.append("\n");
		}
		if (iExtendedPool > 0)
		{
			report.append("Internal ");
			report.append(mProductName);
			report.append(" pools extended: ");
			report.append(iExtendedPool);
			report.append("\n");
		}
		return report;
	}

	/**
	 * @return the array factory report
	 */
	protected ArrayFactoryReport reportDTO()
	{

		ArrayFactoryReport report = new ArrayFactoryReport();
		List<ArraySubFactoryReport> subReportList = new ArrayList<ArraySubFactoryReport>();
		report.setReportName(mProductName);

		int totalReuse = 0;
		long totalRequestedSize = 0;
		long totalAllocated = 0;
		int totalCreated = 0;
		int totalPoolUsed = 0;
		int totalPoolSize = 0;
		for (int i = 0; i < mPoolCapacities.length; i++)
		{

			ArraySubFactoryReport subReport = new ArraySubFactoryReport();
			int poolSize = mPerCapacityPoolSize[i];
			final ArrayList pool = mPoolLists[i];
			if (pool != null)
			{
				final long createCount = mCreateCount[i].get();
				mLocks[i].lock();
				try
				{
					populateLockData(i);
					subReport.setCapacity(mPoolCapacities[i] + "B");
					subReport.setRequests(getSizeInBytes((createCount) + (mReuseCount[i]), "-"));
					// The reused value is set twice, first with the create count and then with the
					// reuse count, so only the reuse count remains in the report DTO.
					subReport.setReused(getSizeInBytes((createCount), "-"));
					totalCreated += (createCount);
					subReport.setReused(getSizeInBytes((mReuseCount[i]), "-"));
					totalReuse += mReuseCount[i];
					subReport.setRequested(getSizeInBytes(mPoolCapacities[i] * ((createCount) + (mReuseCount[i])), "B"));
					totalRequestedSize += mPoolCapacities[i] * ((createCount) + (mReuseCount[i]));
					subReport.setAllocated(getSizeInBytes(mPoolCapacities[i] * (pool.size()), "B"));
					totalAllocated += mPoolCapacities[i] * (pool.size());
					subReport.setPoolUsed(getSizeInBytes((pool.size()), "-"));
					totalPoolUsed += pool.size();
					subReport.setHighWaterMark(getSizeInBytes((mAllocHWM[i].get()), "-"));
					subReport.setPoolSize(getSizeInBytes(poolSize, "-"));
					totalPoolSize += poolSize;

					subReport.setPruned(getSizeInBytes((mPoolPruned[i]), null));
					subReportList.add(subReport);
				}
				finally
				{
					mLocks[i].unlock();
					removeLockData(i);
				}
			}
			else
			{
				subReport.setCapacity(getSizeInBytes(mPoolCapacities[i], "B"));
				subReport.setPoolSize(getSizeInBytes(poolSize, null));
				totalPoolSize += poolSize;
			}

		}

		report.setArraySubFactoryReport(subReportList);

		report.setTotalRequests(getSizeInBytes((totalReuse + totalCreated), "-"));
		report.setTotalCreated(getSizeInBytes((totalCreated), "-"));
		report.setTotalReuse(getSizeInBytes((totalReuse), "-"));
		report.setTotalRequestedSize(getSizeInBytes(totalRequestedSize, "B"));
		report.setTotalAllocated(getSizeInBytes(totalAllocated, "B"));
		report.setTotalPoolUsed(getSizeInBytes(totalPoolUsed, "-"));
		report.setHighWaterMark("");
		report.setTotalPoolSize(getSizeInBytes(totalPoolSize, "-"));
		report.setPruned("");

		if (iNonStandardSizeReleased > 0)
		{
			report.setTotalCreated(getSizeInBytes((totalCreated), null));
			report.setStandardCreated(getSizeInBytes((totalCreated) - (iNonStandardSizeReleased), "-"));
			report.setNonStandardCreated(getSizeInBytes(iNonStandardSizeReleased, "-"));
		}

		if (iOverAlloc > 0)
		{
			report.setOverAllocatedPoolSize(String.valueOf(iOverAlloc));
		}
		if (iExtendedPool > 0)
		{
			report.setExtendedPoolSize(String.valueOf(iExtendedPool));
		}

		return report;
	}
}
