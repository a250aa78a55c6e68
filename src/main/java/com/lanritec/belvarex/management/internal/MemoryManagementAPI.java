/*
 * Builds memory reports for a management bean. Heap figures come from Runtime and the JVM's memory
 * pool beans. Requestor figures come from grouping the node's requestor names by their first
 * letter and summing each requestor's estimated data size. Rule cache, declarative cache and class
 * loader estimates are read from their owners in the engine. Each XML reply is built in a
 * StringBuffer from StringBufferFactory, opened by initialize and closed by finish with the
 * MemoryManagement root, then turned into the reply String by exchangeForString.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.ClassLoaderStatistics;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.management.api.PegaManagementAPI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.pub.util.XMLUtils;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Operations of the MemoryManagement bean: the Java heap and its pools, and the memory the
 * node's requestors, rule cache, declarative caches and class loader hold by estimate.
 */
public class MemoryManagementAPI extends ManagementAPIHelper
{
  private static final String VERSION = ModuleVersion.register("$Id$");

  private static final String MEMORY = "MemoryManagement";

  public static String MemoryStatus()
  {
    Runtime runtime = Runtime.getRuntime();
    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, MEMORY);
    appendElementStart(sb, "Heap");
    appendSimpleElement(sb, "MaxMemory", runtime.maxMemory());
    appendSimpleElement(sb, "TotalMemory", runtime.totalMemory());
    appendSimpleElement(sb, "FreeMemory", runtime.freeMemory());
    // UsedMemory is derived rather than read: total minus free, taken by two separate calls, so it
    // is approximate while threads allocate. For example, a 512 MB total with 200 MB free gives
    // 312 MB.
    appendSimpleElement(sb, "UsedMemory", runtime.totalMemory() - runtime.freeMemory());
    appendElementEnd(sb, "Heap");
    for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans())
    {
      MemoryUsage usage = pool.getUsage();
      appendElementStart(sb, "MemoryPool");
      appendSimpleElement(sb, "Name", pool.getName());
      appendSimpleElement(sb, "Type", String.valueOf(pool.getType()));
      appendSimpleElement(sb, "Used", usage.getUsed());
      appendSimpleElement(sb, "Committed", usage.getCommitted());
      // Max is the pool's own figure, which MemoryUsage reports as -1 when the pool has no defined
      // maximum.
      appendSimpleElement(sb, "Max", usage.getMax());
      appendElementEnd(sb, "MemoryPool");
    }
    finish(sb, MEMORY);
    return StringBufferFactory.exchangeForString(sb);
  }

  public static String RequestorsCountSizeByType()
  {
    // Entries come out ordered by type letter, because countSizeByType builds a TreeMap.
    Map<String, long[]> byType = countSizeByType();
    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, MEMORY);
    for (Map.Entry<String, long[]> entry : byType.entrySet())
    {
      appendElementStart(sb, "RequestorType");
      appendSimpleElement(sb, "Type", entry.getKey());
      // Index 0 holds the count and index 1 the summed estimated size, the layout that
      // countSizeByType fills.
      appendSimpleElement(sb, "Count", entry.getValue()[0]);
      appendSimpleElement(sb, "EstimatedSize", entry.getValue()[1]);
      appendElementEnd(sb, "RequestorType");
    }
    finish(sb, MEMORY);
    return StringBufferFactory.exchangeForString(sb);
  }

  /**
   * By requestor type (the first letter of the requestor id: H browser, B batch, A application,
   * P portal, Z other), the number of requestors and the estimated size of their data.
   */
  public static Object GetRequestorsCountSizeByType()
  {
    // Returns the map itself rather than XML, with the same long[2] layout of count then size per
    // type letter.
    return countSizeByType();
  }

  private static Map<String, long[]> countSizeByType()
  {
    // Each type letter maps to one long[2] that is updated in place for every name of that type.
    // For example, names H1, H2 and B1 with sizes 10, 20 and 5 give {B=[1,5], H=[2,30]}.
    Map<String, long[]> byType = new TreeMap<String, long[]>();
    String[] names = ((PRNodeImpl) PRNodeImpl.getInstance()).getRequestorNames();
    for (int i = 0; i < names.length; i++)
    {
      // Empty names are skipped, because substring(0, 1) would throw on them.
      if (names[i].length() == 0)
        continue;
      String type = names[i].substring(0, 1);
      long[] figures = byType.get(type);
      if (figures == null)
      {
        figures = new long[2];
        byType.put(type, figures);
      }
      // The count goes up before the size lookup, so a requestor whose lookup throws is still
      // counted, with no size added.
      figures[0]++;
      try
      {
        figures[1] += PegaManagementAPI.getInstance().getPegaRequestorManagement().getEstimatedDataSize(names[i]);
      }
      catch (RuntimeException e)
      {
        // the requestor ended since the names were read: counted, no size
      }
    }
    return byType;
  }

  /**
   * The rule cache's estimate of its data, with the cache's own report of the figures.
   */
  public static String CacheEstimateSize()
  {
    StringBuffer report = new StringBuffer();
    // The cache container writes its own text into report and returns its figures per part. They
    // are summed into a long, so a large total does not overflow an int. A null array gives a
    // total of 0.
    int[] figures = PREngineProvider.getData().getCacheContainer().estimateDataSize(report);
    long total = 0;
    for (int i = 0; figures != null && i < figures.length; i++)
      total += figures[i];
    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, MEMORY);
    appendSimpleElement(sb, "RuleCacheEstimatedSize", total);
    // The report text is encoded so it can sit inside an XML element.
    appendSimpleElement(sb, "Report", XMLUtils.encodeString(report.toString()));
    finish(sb, MEMORY);
    return StringBufferFactory.exchangeForString(sb);
  }

  public static String DeclarativeCacheEstimateSize()
  {
    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, MEMORY);
    // Each figure comes from a separate call to the declarative cache manager, so the three may be
    // taken at slightly different moments.
    appendSimpleElement(sb, "DeclarativeCacheCount", PREngineProvider.getExec().getDeclarativeCacheManager().getTotalCacheCount());
    appendSimpleElement(sb, "DeclarativeCacheEstimatedSize", PREngineProvider.getExec().getDeclarativeCacheManager().getTotalCacheSizeEstimate());
    appendSimpleElement(sb, "DeclarativeCacheManagerEstimatedSize", PREngineProvider.getExec().getDeclarativeCacheManager().estimateSize());
    finish(sb, MEMORY);
    return StringBufferFactory.exchangeForString(sb);
  }

  /**
   * The classes the engine's class loader holds now, and their size in bytes.
   */
  public static String ClassLoaderEstimateSize()
  {
    // The first entry of the snapshot is taken as the ClassLoaderStatistics. The casts expect the
    // node and its class loader to be these implementations, and an empty snapshot would make
    // get(0) throw.
    List snapshot = ((PRClassLoader) ((PRNodeImpl) PRNodeImpl.getInstance()).getClassLoader()).getCacheSnapshot();
    ClassLoaderStatistics statistics = (ClassLoaderStatistics) snapshot.get(0);
    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, MEMORY);
    appendSimpleElement(sb, "ClassCount", statistics.getClassCountCurrent());
    appendSimpleElement(sb, "ClassLoaderEstimatedSize", statistics.getClassSizeCurrent());
    finish(sb, MEMORY);
    return StringBufferFactory.exchangeForString(sb);
  }
}
