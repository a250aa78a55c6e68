package com.lanritec.belvarex.exec.internal.basic;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractThreadLocalObjectFactoryIdentityMap;
import com.lanritec.belvarex.priv.factory.ConfigSettings;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.management.StringBuilderFactoryReport;
import com.lanritec.belvarex.pub.util.IStringBuilderFactory;

/**
 * Keeps a pool of {@link StringBuilder} objects for reuse
 */
public class ThreadLocalStringBuilderFactory extends AbstractThreadLocalObjectFactoryIdentityMap<StringBuilder> implements IStringBuilderFactory {
  public static final String COPYRIGHT       = "Copyright (c) 2015  Example Vendor";
  public static final String VERSION = ModuleVersion.register("$Id: ThreadLocalStringBuilderFactory.java 0 2019-10-10 14:58:58Z - $");

  public static final LogHelper oLog = new LogHelper(StringBuilderFactory.class);
  /**
   * Enforces a single instance per JVM. The flag is static and never reset, so a second
   * construction always fails.
   */
  static boolean     wasInitialized  = false;

  // Keep these as static variables, so the configuration is read only once for all instances
  static ConfigSettings config = StringBuilderFactory.getConfig();
  static int poolTargetSize = config.getPoolTargetSize();
  static int defaultArraySize = config.getPoolDefaultArraySize();
  static int maxArraySize = config.getPoolMaxArraySize();

  public ThreadLocalStringBuilderFactory() throws ClassNotFoundException
  {
    // The pool size is fixed at construction; later config changes do not resize it.
    super( poolTargetSize, oLog );

    if( wasInitialized )
    {
        throw new ExceptionInInitializerError ("ThreadLocalStringBuilderFactory has already been initialized; the instance is owned by StringBuilderFactory");
    }
    else
    {
        if( oLog.isDebugEnabled() )
        {
            oLog.debug( "Instantiated ThreadLocalStringBuilderFactory" );
            oLog.debug( "     targetSize (size of pool) = " + poolTargetSize );
            oLog.debug( "     defaultArraySize (size of new StringBuilder object) = " + defaultArraySize);
        }
        wasInitialized = true;
    }
  }

  /** Set the initial capacity of newly created StringBuilder objects.
   * 
   * @param size the initial capacity
   */
  public void setDefaultArraySize(int size)
  {
      // The static field is changed, so every instance and all later newObject calls see the new
      // value.
      defaultArraySize = size;
  }

  @Override
  public StringBuilder acquire()
  {
      /*
       * The framework will pick a StringBuilder from the pool (if any is still available),
       * or create one if none still in the pool.
       */
      
      return acquireObject();
  }

  @Override
  public StringBuilder acquire(int requested)
  {
      /*
       * The user wants to ensure that the requested size will be created.
       * Check if the max size will be exceeded, and create a StringBuilder if this is the case.
       */
      if( requested > maxArraySize )
      {
          return new StringBuilder( requested );
      }
      else
      {
          StringBuilder sb = acquireObject();
          // Object will be reused - make sure that it really has the requested capacity
          if(sb.capacity() < requested){
            sb.ensureCapacity(requested);
          }
          return sb;
      }
  }

  @Override
  public void release( StringBuilder stringBuilder )
  {
      releaseObject( stringBuilder );
  }

  @Override
  public void release( StringBuilder stringBuilder, boolean report )
  {
      // The report flag is ignored.
      release( stringBuilder );
  }

  @Override
  public String exchangeForString(StringBuilder stringBuilder)
  {
    // The string is copied before release because the builder is cleared and may be reused right
    // away.
    String result = stringBuilder.substring(0, stringBuilder.length());
    releaseObject( stringBuilder );
    return result;
  }

  @Override
  public String exchangeForString(StringBuilder stringBuilder, boolean report)
  {
    return exchangeForString( stringBuilder );
  }

  @Override
  protected void clearObject( StringBuilder ref )
  {
    // Only the length is reset; capacity is kept, which is the point of pooling.
    ref.setLength( 0 );
  }

  @Override
  protected void releaseObject( StringBuilder o )
  {
    // Do not release big objects back in the pool - they are most likely outliers
    if( o.capacity() <= maxArraySize )
    {
      super.releaseObject( o );
    }

  }

  @Override
  protected StringBuilder newObject()
  {
    return new StringBuilder( defaultArraySize );
  }

  @Override
  public String getReport( )
  {
    return "ThreadLocalStringBuilderFactory, defaultArraySize = " + defaultArraySize + " maxPoolSize = " + maxSize;
  }
  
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
