/*
 * Builds XML reports of an assembly cache from its AssemblyCacheSysMgmt interface. Each method
 * takes a buffer from StringBufferFactory, opens the root element, appends elements from one cache
 * query, closes the root and exchanges the buffer for a string. The file reports instead run a
 * Report against a PRWriter on a new diagnostic file, and answer with the file's path or with an
 * error element from processException. namedReport maps a report name to one of the Report
 * constants and passes it to fileReport.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.generation.external.cache.AssemblyCacheStats;
import com.lanritec.belvarex.generation.external.cache.AssemblyCacheSysMgmt;
import com.lanritec.belvarex.generation.external.cache.HistoricalEntry;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.pub.util.PRWriter;
import com.lanritec.belvarex.pub.util.XMLUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;

/**
 * The reports of the rule assembly caches (the assembly cache and the application centric one),
 * read from the cache's system management interface; the operations of
 * RuleAssemblyCacheManagementAPI and AppCentricCacheManagementAPI hand on to these.
 */
class AssemblyCacheReports extends ManagementAPIHelper
{
  private static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * Labels for the values estimateSize returns, matched by position.
   */
  private static final String[] SIZE_NAMES = { "Infrastructure", "Classes", "PersonalAliases", "PersonalOnlyAliases", "UniqueShared" };

  /** A report that the cache writes to a file. */
  interface Report
  {
    void write(AssemblyCacheSysMgmt aCache, PRWriter aOut) throws Exception;
  }

  /**
   * The cache's own summary, its number of entries and the estimated sizes of its lists.
   */
  static String summary(AssemblyCacheSysMgmt aCache, String aRoot)
  {
    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, aRoot);
    appendSimpleElement(sb, "NumberOfEntries", aCache.entryCount());
    Map<String, String> summary = aCache.getCacheSummary();
    if (summary != null)
    {
      // Copied into a TreeMap so the items come out sorted by name, in the same order on every
      // call; a null value is written as the text null.
      for (Map.Entry<String, String> entry : new TreeMap<String, String>(summary).entrySet())
      {
        appendElementWithAtts(sb, "SummaryItem");
        appendAttribute(sb, "Name", XMLUtils.encodeString(entry.getKey()));
        appendAttribute(sb, "Value", XMLUtils.encodeString(String.valueOf(entry.getValue())));
        appendElementWithAttsEnd(sb);
      }
    }
    long[] sizes = aCache.estimateSize();
    // Values and names are paired by index, and the loop stops at the shorter of the two: three
    // values give Infrastructure, Classes and PersonalAliases, and a sixth value is dropped.
    for (int i = 0; sizes != null && i < sizes.length && i < SIZE_NAMES.length; i++)
    {
      appendElementWithAtts(sb, "EstimatedSize");
      appendAttribute(sb, "Name", SIZE_NAMES[i]);
      appendAttribute(sb, "Value", String.valueOf(sizes[i]));
      appendElementWithAttsEnd(sb);
    }
    finish(sb, aRoot);
    return StringBufferFactory.exchangeForString(sb);
  }

  /**
   * The counts of the assembler's activity (requests, assemblies, compiles, class loads, hits and
   * misses, invalidations, database saves and reads), one element a figure.
   */
  static String assemblerInfo(AssemblyCacheSysMgmt aCache, String aRoot)
  {
    AssemblyCacheStats stats = aCache.getStats();
    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, aRoot);
    if (stats != null)
    {
      // getFields returns the public fields, including inherited ones, in no order Java fixes, so
      // the element order may differ between JVMs.
      Field[] fields = AssemblyCacheStats.class.getFields();
      for (int i = 0; i < fields.length; i++)
      {
        if (Modifier.isStatic(fields[i].getModifiers()))
          continue;
        try
        {
          // the figures are named mNumXxx: reported as Xxx
          String name = fields[i].getName().startsWith("mNum") ? fields[i].getName().substring(4) : fields[i].getName();
          // The value is read reflectively from the stats object; for a field mNumHits the element
          // is Hits, holding String.valueOf of that field.
          appendSimpleElement(sb, name, String.valueOf(fields[i].get(stats)));
        }
        catch (IllegalAccessException e)
        {
          // public fields only
        }
      }
    }
    finish(sb, aRoot);
    return StringBufferFactory.exchangeForString(sb);
  }

  /**
   * The cache entries whose description holds the rule name (all entries for none).
   */
  static String detail(AssemblyCacheSysMgmt aCache, String aRoot, String aRule)
  {
    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, aRoot);
    Object[] entries = aCache.getEntryList();
    // Matching ignores case by upper-casing both sides, so the rule myrule matches an entry
    // containing MyRule; an empty rule keeps every entry.
    String filter = aRule == null ? "" : aRule.toUpperCase();
    for (int i = 0; entries != null && i < entries.length; i++)
    {
      // Entries are compared by their String.valueOf text, so a null entry is tested as the text
      // null.
      String entry = String.valueOf(entries[i]);
      if (filter.length() == 0 || entry.toUpperCase().indexOf(filter) != -1)
      {
        appendSimpleElement(sb, "Entry", XMLUtils.encodeString(entry));
      }
    }
    finish(sb, aRoot);
    return StringBufferFactory.exchangeForString(sb);
  }

  /**
   * The entries pruned lately: identifier, global and personal keys and use count.
   */
  static String prunedDetail(AssemblyCacheSysMgmt aCache, String aRoot)
  {
    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, aRoot);
    HistoricalEntry[] pruned = aCache.getRecentPrunedEntries();
    for (int i = 0; pruned != null && i < pruned.length; i++)
    {
      // Empty slots of the history are skipped.
      if (pruned[i] == null)
        continue;
      appendElementStart(sb, "PrunedEntry");
      appendSimpleElement(sb, "Identifier", XMLUtils.encodeString(String.valueOf(pruned[i].getIdentifier())));
      appendSimpleElement(sb, "GlobalKey", XMLUtils.encodeString(String.valueOf(pruned[i].getGlobalKey())));
      appendSimpleElement(sb, "PersonalKey", XMLUtils.encodeString(String.valueOf(pruned[i].getPersonalKey())));
      appendSimpleElement(sb, "UseCount", pruned[i].getUseCount());
      appendElementEnd(sb, "PrunedEntry");
    }
    finish(sb, aRoot);
    return StringBufferFactory.exchangeForString(sb);
  }

  /**
   * Writes one report of the cache to a file of the diagnostic folder and returns its URL.
   */
  static String fileReport(AssemblyCacheSysMgmt aCache, String aRoot, String aFolder, String aPrefix, Report aReport)
  {
    // The prefix and the current time in milliseconds name the file; aFolder is joined directly to
    // it, so it must end with a slash.
    String filename = aPrefix + "_" + System.currentTimeMillis() + ".txt";
    StringBuffer sb = StringBufferFactory.acquire(3000);
    try
    {
      PRWriter out = createPRWriter("file://diagnostic:/SystemManagement/" + aFolder + filename);
      try
      {
        aReport.write(aCache, out);
      }
      finally
      {
        // Closed in finally even when the report throws, so the writer is not left open.
        out.close();
      }
      // The answer is built only after writing and closing succeed, so on failure the buffer is
      // still empty when processException writes the error.
      initialize(sb, aRoot);
      // A relative query path for the file, not the file URL used to write it.
      appendSimpleElement(sb, "FileURL", "?path=/SystemManagement/" + aFolder + filename);
      finish(sb, aRoot);
    }
    catch (Exception e)
    {
      processException(sb, "Exception generating report " + aPrefix + ": " + e.getMessage(), aRoot);
    }
    return StringBufferFactory.exchangeForString(sb);
  }

  /**
   * Each constant hands the writer to one report method of the cache.
   */
  static final Report NAME_INDEX = (c, out) -> c.reportOnNameIndex(out);
  static final Report RULE_INDEX = (c, out) -> c.reportOnRuleIndex(out);
  static final Report BY_COST = (c, out) -> c.reportOnInvalidatedRulesbyCost(out);
  static final Report BY_REASON = (c, out) -> c.reportOnInvalidatedRulesbyReason(out);
  static final Report ASSEMBLED_CLASSES = (c, out) -> c.reportOnAssembledClassEntries(out);

  /**
   * The report named: NameIndex, RuleIndex, InvalidationByCost, InvalidationByReason or
   * AssembledClasses.
   */
  static String namedReport(AssemblyCacheSysMgmt aCache, String aRoot, String aFolder, String aReportType)
  {
    Report report = null;
    // Names match ignoring case and null matches none; the given spelling becomes the file prefix,
    // so nameindex writes nameindex_ followed by the time and .txt.
    if ("NameIndex".equalsIgnoreCase(aReportType))
      report = NAME_INDEX;
    else if ("RuleIndex".equalsIgnoreCase(aReportType))
      report = RULE_INDEX;
    else if ("InvalidationByCost".equalsIgnoreCase(aReportType))
      report = BY_COST;
    else if ("InvalidationByReason".equalsIgnoreCase(aReportType))
      report = BY_REASON;
    else if ("AssembledClasses".equalsIgnoreCase(aReportType))
      report = ASSEMBLED_CLASSES;
    // An unknown type writes no file and answers with an error listing the valid names.
    if (report == null)
    {
      StringBuffer sb = StringBufferFactory.acquire(3000);
      processException(sb, "Report type " + aReportType + " not known. Valid types are NameIndex, RuleIndex, InvalidationByCost, InvalidationByReason and AssembledClasses", aRoot);
      return StringBufferFactory.exchangeForString(sb);
    }
    return fileReport(aCache, aRoot, aFolder, aReportType, report);
  }
}
