/*
 * Keeps a process-wide, name-ordered registry of thread-local factories so their usage counters
 * can be printed as a text table or gathered as report objects, and so per-thread cleanup can run
 * across every registered factory. Each instance registers itself in its constructor, and the
 * static methods walk the registry while holding its lock. Subclasses supply cleanupForThisThread
 * and keep the public counters that the reports read.
 */
package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.AbstractObjectFactoryDTO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public abstract class AbstractThreadLocalFactory implements Comparable
{
  // version
  private static final String VERSION = ModuleVersion.register("$Id: AbstractThreadLocalFactory.java 31 2009-06-24 13:38:04Z devuser2 $");

  /**
   * A TreeSet orders entries through compareTo by factory name, so a second factory with an equal
   * name is not added and never appears in reports or cleanup.
   */
  private static final Set gRegisteredInstances = new TreeSet();

  /**
   * These counters are public and read without locking by report and reportDTO.
   */
  public long mAcquireCount;
  public long mNonThreadLocalFactoryUseCount;
  public long mActiveThreadCount;
  public long mCleanedUpThreadCount;
  private String mFactoryName;

  public abstract void cleanupForThisThread();

  protected String report()
  {
    StringBuffer buff = StringBufferFactory.acquire(1024);
    buff.append(mFactoryName).append("\n");
    buff.append("     Requests       Created        Reused        Active    Cleaned Up\n");

    // The "-" suffix turns off the K/M/G scaling in format, so each column shows the raw count
    // padded to 14 characters.
    AbstractObjectFactory.format(buff, mAcquireCount, 14, "-");
    AbstractObjectFactory.format(buff, mNonThreadLocalFactoryUseCount, 14, "-");
    // The reused column is derived rather than stored: requests minus creations, so 100 acquires
    // with 30 created shows 70.
    AbstractObjectFactory.format(buff, mAcquireCount - mNonThreadLocalFactoryUseCount, 14, "-");
    AbstractObjectFactory.format(buff, mActiveThreadCount, 14, "-");
    AbstractObjectFactory.format(buff, mCleanedUpThreadCount, 14, "-");
    buff.append("\n");

    return StringBufferFactory.exchangeForString(buff);
  }

  public AbstractThreadLocalFactory(String aName)
  {
    mFactoryName = aName;
    // Registration runs in this constructor, so a subclass instance is already reachable by
    // getReport and cleanup before the subclass constructor body finishes.
    synchronized (gRegisteredInstances)
    {
      gRegisteredInstances.add(this);
    }
  }

  public static String getReport()
  {
    StringBuffer report = StringBufferFactory.acquire(65536);
    synchronized (gRegisteredInstances)
    {
      Iterator itr = gRegisteredInstances.iterator();
      while (itr.hasNext())
      {
        AbstractThreadLocalFactory atlf = (AbstractThreadLocalFactory) itr.next();
        report.append(atlf.report());
      }
    }

    return StringBufferFactory.exchangeForString(report);
  }

  /**
   * Generate the report DTO for this factory.
   * 
   * @return AbstractObjectFactoryDTO object that contains the report of AbstractThreadLocalFactory.
   */
  protected AbstractObjectFactoryDTO reportDTO()
  {
    AbstractObjectFactoryDTO reportDTO = new AbstractObjectFactoryDTO();
    reportDTO.setReportName(mFactoryName);
    reportDTO.setRequestedThreadCount(AbstractContainerFactory.getSizeInBytes(mAcquireCount, "-"));
    reportDTO.setCreatedThreadCount(AbstractContainerFactory.getSizeInBytes(mNonThreadLocalFactoryUseCount, "-"));
    reportDTO.setReusedThreadCount(AbstractContainerFactory.getSizeInBytes((mAcquireCount - mNonThreadLocalFactoryUseCount), "-"));
    reportDTO.setActiveThreadCount(AbstractContainerFactory.getSizeInBytes(mActiveThreadCount, "-"));
    reportDTO.setCleanUpThreadCount(AbstractContainerFactory.getSizeInBytes(mCleanedUpThreadCount, "-"));

    return reportDTO;
  }

  /**
   * Collects the report DTOs of all registered thread-local factories.
   * 
   * @return List of AbstractObjectFactoryDTO objects, one per factory
   */
  public static List<AbstractObjectFactoryDTO> getReportDTO()
  {
    List<AbstractObjectFactoryDTO> reportsList = new ArrayList<AbstractObjectFactoryDTO>();
    synchronized (gRegisteredInstances)
    {
      Iterator itr = gRegisteredInstances.iterator();
      while (itr.hasNext())
      {
        AbstractThreadLocalFactory atlf = (AbstractThreadLocalFactory) itr.next();
        reportsList.add(atlf.reportDTO());
      }
    }
    return reportsList;
  }

  /**
   * Cleans up the current thread's resources in every registered factory.
   */
  public static void cleanupAllFactoriesForThisThread()
  {
    // Cleanups requested from different threads run one after another, because each holds the
    // registry lock for the whole loop.
    synchronized (gRegisteredInstances)
    {
      Iterator itr = gRegisteredInstances.iterator();
      while (itr.hasNext())
      {
        AbstractThreadLocalFactory atlf = (AbstractThreadLocalFactory) itr.next();
        atlf.cleanupForThisThread();
      }
    }
  }

  public int compareTo(Object y)
  {
    // The argument is cast, so comparing against any other type throws ClassCastException.
    return mFactoryName.compareTo(((AbstractThreadLocalFactory) y).mFactoryName);
  }

}
