package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.AbstractObjectFactoryDTO;
import com.lanritec.belvarex.priv.management.AbstractObjectFactoryReport;
import com.lanritec.belvarex.pub.util.XorShift;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This is the abstract Factory implementation for use by all homegrown
 * factories.
 * 
 * <p>
 * Released products are kept in 16 thread-safe pools and handed out again on
 * acquire. When no pooled product is found, a new one is created by the
 * subclass. When the chosen pool is full on release, the product is handed to
 * the subclass for disposal.
 */
public abstract class AbstractObjectFactory implements Comparable
{
  // version
  private static final String VERSION = ModuleVersion.register("$Id: AbstractObjectFactory.java 163539 2015-11-16 18:34:18Z devuser1 $");

  private static final LogHelper oDefaultLogger = new LogHelper(AbstractObjectFactory.class);

  protected final LogHelper oLog;

  // number of pools
  private static final int NUM_POOLS = 16;

  // 0x0F
  private static final int POOL_MASK = NUM_POOLS - 1;

  protected final String mProductName;

  protected int mApplyShift;
  protected final int mPoolSize;

  protected final int mPoolLimit;
  private final ProductPool mPools[];
  public AtomicInteger mReuseCount = new AtomicInteger(0);
  public volatile long mMisses = 0;

  // all factories created, kept for reporting
  private static final Set gRegisteredInstances = new TreeSet();

  // smallest number of products held by a single pool
  private static final int MIN_POOL_LIMIT = 8;

  /**
   * This is a small block of references used as storage for the pooled
   * products. This is a Thread-safe implementation.
   */
  private class ProductPool
  {
    /**
     * Every pool has the same fixed capacity, read from the enclosing factory's mPoolLimit when
     * the pool is built. The constructor sets mPoolLimit before it creates the pools, so this
     * capacity is always at least MIN_POOL_LIMIT.
     */
    private final int mSize = mPoolLimit;
    private final AtomicReference mRefs[] = new AtomicReference[mSize];
    private final AtomicInteger mRemoveCursor = new AtomicInteger(0);
    private final AtomicInteger mAddCursor = new AtomicInteger(0);
    private final AtomicInteger mCount = new AtomicInteger(0);

    public ProductPool()
    {
      for (int i = 0; i < mSize; ++i)
      {
        mRefs[i] = new AtomicReference();
      }
    }

    AtomicInteger removeMax = new AtomicInteger(0);
    AtomicInteger addMax = new AtomicInteger(0);

    public boolean isEmpty()
    {
      return mCount.get() == 0;
    }

    public boolean hasRoom()
    {
      return mCount.get() < mSize;
    }

    public Object remove()
    {
      Object product = null;
      if (mCount.get() > 0)
      {
        int removecount = 0;
        try
        {
          // The cursor is shared between threads and is only a hint of where to start. Any slot
          // can be taken, because getAndSet(null) lets only one thread claim a given product.
          int cur = mRemoveCursor.decrementAndGet();
          if (cur < 0)
          {
            cur = mSize - 1;
          }

          // we search in the following order
          // 1) from the point where we started, working down to 0
          // 2) from the top, working down to just above the point where we started.
          int startedAt = cur;

          do
          {
            product = mRefs[cur].getAndSet(null);
          }
          while (--cur >= 0 && product == null);

          // This counts slots probed in the first pass. For example, starting at 5 and finding
          // nothing ends with cur = -1, which gives 5 - (-1) + 1 = 7.
          removecount += (startedAt - cur) + 1;

          if (product != null)
          {
            mRemoveCursor.set(cur);
            mCount.decrementAndGet();
          }
          else if (startedAt != (mSize - 1))
          {
            cur = mSize - 1;
            do
            {
              product = mRefs[cur].getAndSet(null);
            }
            while (--cur > startedAt && product == null);

            // This counts slots probed in the second pass, which runs from the top down to just
            // above startedAt.
            removecount += ((mSize - 1) - cur) + 1;

            if (product != null)
            {
              mRemoveCursor.set(cur);
              mCount.decrementAndGet();
            }
          }
        }
        catch (Exception exp)
        {
          oLog.error(exp);
        }

        // This check-then-set is not atomic, so under contention removeMax is only an approximate
        // high-water mark.
        if (removecount > removeMax.get())
        {
          removeMax.set(removecount);
        }
      }

      return product;
    }

    public boolean add(Object product)
    {
      boolean added = false;
      int addcount = 0;
      // mCount can go out of date between this check and the CAS. A full scan that finds no free
      // slot simply returns false.
      if (mCount.get() < mSize)
      {
        int remaining = mSize;
        
        // The increment plus the ++cur below means each add starts probing two slots past the
        // stored cursor.
        int cur = mAddCursor.incrementAndGet();
        do
        {
          ++cur;
          if (cur >= mSize)
          {
            cur = 0;
          }
          if (mRefs[cur].compareAndSet(null, product))
          {
            mAddCursor.set(cur);
            mCount.incrementAndGet();
            added = true;
            break;
          }
          remaining--;
        }
        while (remaining > 0);

        // The count equals the number of failed probes. A full scan that fails gives mSize, and
        // success on the first probe gives 0.
        addcount = mSize - remaining;
      }

      if (addcount > addMax.get())
      {
        addMax.set(addcount);
      }

      return added;
    }

    public boolean contains(Object product)
    {
      boolean contained = false;
      int index = mSize - 1;
      if (mSize > 0)
      {
        do
        {
          if (mRefs[index].get() == product)
          {
            contained = true;
            break;
          }
        }
        while (--index > -1);
      }
      
      return contained;
    }

    public int size()
    {
      return mCount.get();
    }
  }

  /**
   * Protected constructor for this class to allow sub-classed instances.
   */
  protected AbstractObjectFactory(String aProductName, int aPoolSize, LogHelper aLog)
  {
    mProductName = aProductName;
    // Each pool holds a sixteenth of the requested size plus one, and never less than 8. For
    // example, a request of 100 gives max(8, 100/16 + 1) = max(8, 7) = 8, so 128 products in all.
    mPoolLimit = Math.max(MIN_POOL_LIMIT, (aPoolSize / 16) + 1);
    // mPoolSize is the real total capacity, which can be larger than aPoolSize.
    mPoolSize = mPoolLimit * 16;
    mPools = new ProductPool[16];

    // 16 pools, each holding up to mPoolLimit products.
    for (int i = 0; i < 16; ++i)
    {
      mPools[i] = new ProductPool();
    }

    oLog = (aLog == null) ? oDefaultLogger : aLog;

    mApplyShift = 0;
    // If the identity hashes of these objects all have their low bits zero,
    // those bits are useless for picking a pool, so shift them away when
    // hashing a released object to its pool.
    int test1 = System.identityHashCode(this);
    int test2 = System.identityHashCode(mPools);
    int test4 = System.identityHashCode(mProductName);

    // POOL_MASK keeps the low 4 bits. If all three sample hashes have those bits zero, the hashes
    // are assumed to be aligned.
    if (((test1 & POOL_MASK) == 0) && ((test2 & POOL_MASK) == 0) && ((test4 & POOL_MASK) == 0))
    {
      if (((test1 & 255) == 0) && ((test2 & 255) == 0) && ((test4 & 255) == 0))
      {
        // the low 8 bits are all zero as well
        mApplyShift = 16;
      }
      else
      {
        mApplyShift = 8;
      }
    }

    synchronized (gRegisteredInstances)
    {
      // TreeSet orders factories by compareTo, which compares product names. A second factory with
      // the same name as a registered one is therefore not added and does not appear in reports.
      gRegisteredInstances.add(this);
    }
  }

  protected abstract Object newProduct();

  /**
   * This method creates a new object, and returns it. This is called when no
   * pooled product was found.
   */
  private Object acquireNewProduct()
  {
    return newProduct();
  }

  /** trivial xorshift random number generator. */
  protected static final XorShift mRand = new XorShift();

  private volatile int mCur = 0;

  /**
   * Picks a random pool index.
   */
  private int getNextIndex()
  {
    // This picks an index from mRand.next(16). The index must stay below NUM_POOLS, or the array
    // accesses that use it fail.
    return mRand.next(16);
  }

  private ProductPool getNextHole()
  {
    int nextIndex = getNextIndex();
    ProductPool pool = mPools[nextIndex];

    if (pool.hasRoom()) return pool;

    // Only three random pools are tried. If all three are full, the third is still returned, and
    // its add fails, so the caller disposes of the product.
    pool = mPools[getNextIndex()];
    if (pool.hasRoom()) return pool;

    pool = mPools[getNextIndex()];
    return pool;
  }

  protected Object acquireObject()
  {
    int nextIndex = getNextIndex();
    Object product = null;
    ProductPool pool = mPools[nextIndex];

    product = pool.remove();

    if (product == null)
    {
      // Up to three random pools are probed before a new product is created, so a product can sit
      // in a pool that was not probed while a new one is created anyway.
      pool = mPools[getNextIndex()];
      product = pool.remove();
      if (product == null)
      {
        pool = mPools[getNextIndex()];
        product = pool.remove();
      }
    }

    if (product == null)
    {
      // mMisses is volatile but ++ on it is not atomic, so concurrent misses can be lost from the
      // count. mReuseCount is exact.
      ++mMisses;
      product = acquireNewProduct();
    }
    else
    {
      mReuseCount.incrementAndGet();
    }

    return product;
  }

  protected boolean releaseObject(Object ref)
  {
    return releaseObject(ref, false, false);
  }

  protected boolean releaseObject(Object ref, boolean report, boolean checkDuplicates)
  {
    if (ref == null) return true;

    // The object is cleared before any duplicate check. A duplicate release therefore still clears
    // an object that is already in a pool.
    clearObject(ref);
    ProductPool pool;

    // The duplicate check looks only in the pool picked by hashing the identity hash, which must
    // also be the pool the add uses. Random placement via getNextHole cannot be checked, so it is
    // used only when neither flag is set.
    if ((report) || (checkDuplicates))
    {
      int hash = System.identityHashCode(ref);
      // Dropping the low bits decided in the constructor keeps aligned identity hashes from all
      // mapping to pool 0.
      hash >>= mApplyShift;
      hash &= POOL_MASK;
      pool = mPools[hash];
    }
    else
    {
      pool = getNextHole();
    }

    if (((report) || (checkDuplicates)) && pool.contains(ref))
    {
      if (report) oLog.error("Encountered attempt to release previously released object!",new Throwable());
      // A duplicate is neither pooled nor disposed of, and the method still reports success. This
      // method returns true on every path.
      return true;
    }

    if (!pool.add(ref))
    {
      // the pool is full
      disposeObject(ref);
    }

    return true;
  }

  protected void clearObject(Object ref)
  {
    // default is no-op
  }

  protected void disposeObject(Object aObj)
  {
    // default is no-op
  }

  public static void format(StringBuffer buffer, long number, int width)
  {
    format(buffer, number, width, null);
  }

  public static void format(StringBuffer buffer, long number, int width, String suffix)
  {
    // Padding is capped at these 25 spaces, so a wider width is cut to 25.
    char[] spaces = new char[] {' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' '};
    if (width > spaces.length)
    {
      width = spaces.length;
    }
    int oldLength = buffer.length();
    int scale = 0;
    boolean neg = false;

    if (number < 0)
    {
      neg = true;
      number = -number;
    }

    // A suffix of "-" turns off scaling to K, M, G or T and is itself never appended.
    if (!"-".equals(suffix))
    {
      // Scaling stops at 4, meaning T, so the P and E cases are never reached. For example,
      // 5,000,000 becomes 4 with scale 2, printed as "4M".
      while ((scale < 4) && (number >= 1024))
      {
        number /= 1024;
        scale++;
      }
    }

    if (neg)
    {
      // A negative number is printed as its magnitude with this marker in front. Long.MIN_VALUE
      // stays negative after negation.
      buffer.append("+over+");
    }
    buffer.append(number);

    switch (scale)
    {
      case 0: // noop
        break;
      case 1:
        buffer.append("K");
        break;
      case 2:
        buffer.append("M");
        break;
      case 3:
        buffer.append("G");
        break;
      case 4:
        buffer.append("T");
        break;
      case 5:
        buffer.append("P");
        break;
      case 6:
        buffer.append("E");
        break;
    }

    if (suffix != null)
    {
      if (!"-".equals(suffix))
      {
        buffer.append(suffix);
      }
    }

    if (scale == 0)
    {
      // An unscaled number gets a trailing space so it lines up with numbers that have a unit
      // letter.
      buffer.append(" ");
    }
    int newLength = buffer.length();
    // The padding goes before the text that was just appended, which right-aligns it within width
    // characters. Nothing is added if the text is already that wide.
    if (width - newLength + oldLength > 0)
    {
      buffer.insert(oldLength, spaces, 0, (width - newLength + oldLength));
    }

  }

  private static int min(int first, int second)
  {
    return (first > second) ? second : first;
  }

  protected String report()
  {
    StringBuffer report = StringBufferFactory.acquire(1024);

    report.append("\n\n");
    report.append(mProductName);
    report.append("Factory Report\n");
    report.append("      Reused        TargetSize\n");

    report.append(" ");

    long poolsize = mPoolSize;
    long reused = mReuseCount.longValue();

    format(report, reused, 14, "-");
    format(report, poolsize, 17, "-");
    reportDetails(report);
    report.append("\n\n");
    return StringBufferFactory.exchangeForString(report);
  }

  /**
   * Generate the report DTO for this factory.
   * 
   * @return AbstractObjectFactoryDTO object that contains the report of this factory.
   */
  protected AbstractObjectFactoryDTO reportDTO()
  {
    AbstractObjectFactoryDTO reportDTO = new AbstractObjectFactoryDTO();
    String getReportName = mProductName;

    long poolsize = mPoolSize;
    long reused = mReuseCount.longValue();

    reportDTO.setReportName(getReportName);
    reportDTO.setReusedThreadCount(AbstractContainerFactory.getSizeInBytes(reused,"-"));

    // This call overwrites the reused count set just above with the pool size.
    reportDTO.setReusedThreadCount(AbstractContainerFactory.getSizeInBytes(poolsize,"-"));

    StringBuilder poolSizeBuf = StringBuilderFactory.acquire(1024);
    for (int i = 0; i < 16; i++)
    {
      poolSizeBuf.append((i == 0 ? "" : ",") + mPools[i].size());
    }
    reportDTO.setPoolSizes(StringBuilderFactory.exchangeForString(poolSizeBuf));
    return reportDTO;
  }

  private void reportDetails(StringBuffer report)
  {
    report.append("\n    Pool sizes\n    ");
    for (int i = 0; i < 16; ++i)
    {
      report.append((i == 0 ? "" : ",") + mPools[i].size());
      // With 16 pools, (i + 1) % 50 is never 0, so the line break is never reached.
      if ((i + 1) % 50 == 0)
      {
        report.append("\n   ");
      }
    }
  }

  public int compareTo(Object y)
  {
    return mProductName.compareTo(((AbstractObjectFactory) y).mProductName);
  }

  public static String getReport()
  {
    StringBuffer report = StringBufferFactory.acquire(65536);
    // Each factory's report is built while the registry lock is held. New factories block at
    // registration until the report is finished.
    synchronized (gRegisteredInstances)
    {
      Iterator itr = gRegisteredInstances.iterator();
      while (itr.hasNext())
      {
        AbstractObjectFactory aof = (AbstractObjectFactory) itr.next();
        report.append(aof.report());
      }
    }
    report.append("\nThread-Local Factories:\n\n").append(AbstractThreadLocalFactory.getReport()).append("\n");
    return StringBufferFactory.exchangeForString(report);
  }

  /**
   * Collects the report DTOs of all registered factories, including the
   * thread-local ones.
   * 
   * @return AbstractObjectFactoryReport object that contains the DTOs of all factories
   */
  public static AbstractObjectFactoryReport getReportDTO()
  {
    AbstractObjectFactoryReport reportObj = new AbstractObjectFactoryReport();
    synchronized (gRegisteredInstances)
    {
      Iterator itr = gRegisteredInstances.iterator();
      while (itr.hasNext())
      {
        AbstractObjectFactory aof = (AbstractObjectFactory) itr.next();
        reportObj.addToList(aof.reportDTO());
      }
    }
    reportObj.getAbstractObjectFactoryList().addAll(AbstractThreadLocalFactory.getReportDTO());
    return reportObj;
  }

}
