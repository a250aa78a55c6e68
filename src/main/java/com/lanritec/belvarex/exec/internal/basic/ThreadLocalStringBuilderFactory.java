package com.lanritec.belvarex.exec.internal.basic;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractThreadLocalObjectFactoryIdentityMap;
import com.lanritec.belvarex.priv.factory.ConfigSettings;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.management.StringBuilderFactoryReport;
import com.lanritec.belvarex.pub.util.IStringBuilderFactory;

/**
 * Thread local implementation of a pool of reusable StringBuilder instances
 * for use cases where a temporary StringBuilder is to be used and discarded.
 * An example would be to build a string with concatenation (one or more), or
 * to construct a list with an arbitrary number of elements through inline string building.
 *
 * An instance of this class is owned by StringBuilderFactory and should be accessed
 * indirectly through StringBuilderFactory only.
 *
 */
public class ThreadLocalStringBuilderFactory
        extends AbstractThreadLocalObjectFactoryIdentityMap<StringBuilder> implements IStringBuilderFactory
{
  private final static String VERSION = ModuleVersion.register("$Id: ThreadLocalStringBuilderFactory.java 172117 2016-01-21 17:53:35Z jdoe $"); //$NON-NLS-1$
  public final static LogHelper oLog = new LogHelper(StringBuilderFactory.class);

  // Set once an instance has been constructed; a second construction is rejected.
  static boolean wasInitialized = false;

  /**
   * These values are read once at class load; later config changes are not picked up, except
   * defaultArraySize through setDefaultArraySize.
   */
  static ConfigSettings config = StringBuilderFactory.getConfig();

  static int poolTargetSize = config.getPoolTargetSize();
  static int defaultArraySize = config.getPoolDefaultArraySize();

  /** StringBuilders with a larger capacity are not returned to the pool. */
  static int maxArraySize = config.getPoolMaxArraySize();

  /**
   * Constructs a ThreadLocalStringBuilderFactory using the configured pool size,
   * default array size, and maximum array size.
   */
  @SuppressWarnings("boxing")
  public ThreadLocalStringBuilderFactory() throws ClassNotFoundException
  {
    super(poolTargetSize, oLog);
    // A second construction fails even though the superclass constructor has already run for the
    // rejected instance.
    if (wasInitialized) throw new ExceptionInInitializerError("ThreadLocalStringBuilderFactory has already been initialized; the instance is owned by StringBuilderFactory");
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Instantiated ThreadLocalStringBuilderFactory");
      oLog.debug("     targetSize (size of pool) = " + poolTargetSize);
      oLog.debug("     defaultArraySize (size of new StringBuilder object) = " + defaultArraySize);
    }
    wasInitialized = true;
  }


  /**
   * See {@link IStringBuilderFactory#setDefaultArraySize(int)}
   */
  @Override
  public void setDefaultArraySize(int size)
  {
    // Affects only StringBuilders created after this call; pooled ones keep their capacity.
    defaultArraySize = size;
  }


  /* (non-Javadoc)
   * @see com.lanritec.belvarex.pub.util.IStringBuilderFactory#acquire()
   */
  @Override
  public StringBuilder acquire()
  {
    // New StringBuilder objects in the factory are created with defaultArraySize;
    // the originally intended size of a released one is not tracked.
    StringBuilder stringBuilder = acquireObject();
    return stringBuilder;
  }


  /* (non-Javadoc)
   * @see com.lanritec.belvarex.pub.util.IStringBuilderFactory#acquire(int)
   */
  @Override
  public StringBuilder acquire(int requested)
  {
    // Requests above maxArraySize bypass the pool, because releaseObject would refuse to take such
    // a builder back anyway.
    if (requested > maxArraySize)
    {
      return new StringBuilder(requested);
    }

    // Rather than keeping track of the original intended size for each StringBuilder,
    // we instead choose to expand any smaller StringBuilder on allocation rather than
    // attempt to find one that meets the minimum length.
    StringBuilder stringBuilder = acquireObject();
    // A pooled builder may be smaller than requested; it is grown in place instead of searching
    // the pool for a large enough one.
    if (stringBuilder.capacity() < requested)
    {
      stringBuilder.ensureCapacity(requested);
    }
    return stringBuilder;
  }


  /* (non-Javadoc)
   * @see com.lanritec.belvarex.pub.util.IStringBuilderFactory#release(java.lang.StringBuilder)
   */
  @Override
  public void release(StringBuilder stringBuilder)
  {
    releaseObject(stringBuilder);
  }


  /* (non-Javadoc)
   * @see com.lanritec.belvarex.pub.util.IStringBuilderFactory#release(java.lang.StringBuilder, boolean)
   */
  @Override
  public void release(StringBuilder stringBuilder, boolean report)
  {
    // The report flag is ignored.
    release(stringBuilder);
  }


  /* (non-Javadoc)
   * @see com.lanritec.belvarex.pub.util.IStringBuilderFactory#exchangeForString(java.lang.StringBuilder)
   */
  @Override
  public String exchangeForString(StringBuilder stringBuilder)
  {
    // The text is copied out before release, since release clears the builder and it may be handed
    // to the next caller.
    String result = stringBuilder.substring(0, stringBuilder.length());
    releaseObject(stringBuilder);
    return result;
  }


  /* (non-Javadoc)
   * @see com.lanritec.belvarex.pub.util.IStringBuilderFactory#exchangeForString(java.lang.StringBuilder, boolean)
   */
  @Override
  public String exchangeForString(StringBuilder stringBuilder, boolean report)
  {
    return exchangeForString(stringBuilder);
  }


  /**
   * See {@link AbstractThreadLocalObjectFactoryIdentityMap#clearObject(Object)}
   */
  @Override
  protected void clearObject(StringBuilder ref)
  {
    // Only the length is reset; capacity is kept so the builder can be reused without
    // reallocating.
    ref.setLength(0);
  }


  /**
   * See {@link AbstractThreadLocalObjectFactoryIdentityMap#releaseObject(Object)}
   */
  @Override
  protected void releaseObject(StringBuilder o)
  {
    // Builders grown past maxArraySize, for example by ensureCapacity or appends, are dropped so
    // the pool does not hold large arrays.
    if (o.capacity() <= maxArraySize)
    {
      super.releaseObject(o);
    }
  }


  /**
   * See {@link AbstractThreadLocalObjectFactoryIdentityMap#newObject()}
   */
  @Override
  protected StringBuilder newObject()
  {
    return new StringBuilder(defaultArraySize);
  }


  /**
   * See {@link IStringBuilderFactory#getReport()}
   */
  @Override
  public String getReport()
  {
    // maxSize comes from the superclass, not from the local poolTargetSize field.
    return "ThreadLocalStringBuilderFactory, defaultArraySize = " + defaultArraySize + " maxPoolSize = " + maxSize;
  }


  /**
   * See {@link IStringBuilderFactory#getReportDTO()}
   */
  @Override
  public StringBuilderFactoryReport getReportDTO()
  {
    StringBuilderFactoryReport stringBuilderFactoryReport = new StringBuilderFactoryReport();
    stringBuilderFactoryReport.setDefaultArraySize(String.valueOf(defaultArraySize));
    stringBuilderFactoryReport.setMaxPoolSize(String.valueOf(maxSize));
    stringBuilderFactoryReport.setProductName("ThreadLocalStringBuilderFactory");

    return stringBuilderFactoryReport;
  }
}
