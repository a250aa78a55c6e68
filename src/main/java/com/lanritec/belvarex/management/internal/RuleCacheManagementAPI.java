/*
 * Exposes the rule cache to system management as static operations that each return an XML string.
 * Summary reads the cache container and the first entry of its statistics page and renders them as
 * attributes; ClearCache, EnableCache and UpdateCacheSizeEstimate run their action first and then
 * return that same summary. The three report operations share writeReport, which runs a report
 * job, saves the CSV bytes under the diagnostic folder and returns the file's URL in XML. Detail
 * relies on getDetail, which flattens class and instance statistics pages into lists of maps with
 * fixed keys, and then renders the first matching class. Each operation takes its buffer from
 * StringBufferFactory and hands it back through exchangeForString.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.RuleCacheReportJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.RuleCacheReportJobInput.RuleCacheReportName;
import com.lanritec.belvarex.management.internal.system.operations.jobs.RuleCacheReportJob;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import java.nio.charset.StandardCharsets;

import com.lanritec.belvarex.data.external.access.CacheContainer;
import com.lanritec.belvarex.data.external.access.CachedItem;
import com.lanritec.belvarex.data.internal.dictionary.ClassDefinitionImpl;
import com.lanritec.belvarex.data.external.access.KeyParser;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.CacheRuntimeException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.util.PRWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The Node Database cache MBean contract. This class contains those methods to provide system management information of the cache.
 */
public class RuleCacheManagementAPI extends ManagementAPIHelper
{
/** Provides the release notice. */
  public static final String COPYRIGHT = "Copyright (c) 2005 Example Software Ltd.";
/** The version number. */
  public static final String VERSION = ModuleVersion.register ("$Id: RuleCacheManagementAPI.java,v 1.17 2006/11/15 22:33:21 devuser Exp $");
/** Lazily resolved class object used for the logger. */
  static Class ruleCacheManagementAPIClass;
/** Message logging */
  private static final LogHelper oLog = new LogHelper (ruleCacheManagementAPIClass != null ? ruleCacheManagementAPIClass : (ruleCacheManagementAPIClass = classForName ("com.lanritec.belvarex.management.internal.RuleCacheManagementAPI")));

  /** Relative folder for rule caching reports. */
  private static final String REPORT_FOLDER = "RuleCache/";

  /**
   * Root element names for the XML each operation returns, passed to initialize and finish.
   */
  private static final String SUMMARY = "RuleCacheSummary";
  private static final String DETAIL = "RuleCacheDetail";
  private static final String INSTANCECACHEREPORT = "InstanceCacheReport";
  private static final String RULERESOLUTIONREPORT = "RuleResolutionReport";
  private static final String REMOVEFROMCACHE = "RemoveFromCache";

    /**
     * Element and attribute names for the summary output; the indentation mirrors how they nest in
     * the XML.
     */
    private static final String DATABASECACHESUMMARY = "DatabaseCacheSummary";
      private static final String RULECACHE = "RuleCache";
      private static final String CACHEDITEMFACTORY = "CachedItemFactory";
    private static final String CACHEENABLED = "CacheEnabled";
    private static final String TARGETSIZE = "TargetSize";
    private static final String LIMITSIZE = "LimitSize";
    private static final String MAXIMUMSIZE = "MaximumSize";
    private static final String CLASSESNOW = "ClassesNow";
    private static final String INSTANCESNOW = "InstancesNow";
    private static final String INSTANCESPEAK = "InstancesPeak";
    private static final String RULEALIASES = "RuleAliases";
    private static final String RULEIDENTITIES = "RuleIdentities";
    private static final String CACHEHITS = "CacheHits";
    private static final String NOTFOUNDHITS = "NotFoundHits";
    private static final String CACHEMISSES = "CacheMisses";
    private static final String RRCACHEHITS = "RRCacheHits";
    private static final String RRNOTFOUNDHITS = "RRNotFoundHits";
    private static final String RRCACHEMISSES = "RRCacheMisses";
    private static final String HITSPERSECOND = "HitsPerSecond";
    private static final String MISSESPERSECOND = "MissesPerSecond";
    private static final String CACHEPRUNEINTERVAL = "CachePruneInterval";
    private static final String CLEARCOUNT = "ClearCount";
    private static final String MRUMAXEDPRUNES = "MRUMaxedPrunes";
    private static final String OLDINSTANCESPRUNED = "OldInstancesPruned";
    private static final String CREATED = "Created";
    private static final String CLEARED = "Cleared";
  /**
   * Attribute names for the detail output; CLASSNAME here is the attribute name, unlike the class
   * name constant in the MBean.
   */
  private static final String CLASSNAME = "ClassName";
  private static final String INSTANCECOUNT = "InstanceCount";
  private static final String DATETIMEACCESSED = "DateTimeAccessed";
  private static final String CACHESTATUS = "CacheStatus";
  private static final String INSTANCEINFO = "InstanceInfo";
  private static final String INSTANCE = "Instance";

    /**
     * The Requested element echoes the query, and TypeInfo carries the matched class's figures.
     */
    private static final String REQUESTED = "Requested";
      private static final String TYPEINFO = "TypeInfo";
        private static final String TYPE = "Type";

    /**
     * Put on the RuleCache element by Summary and given in kilobytes.
     */
    private static final String CACHESIZEESTIMATE = "CacheSizeEstimate";



  /**
   * Generates the XML results from the summary operation.
   * 
   * @return XML results from the summary operation.
   */
  public static String Summary ()
  {
    // The buffer from the factory is returned to it by exchangeForString at the end, which is the
    // only exit from this method.
    StringBuffer sb = StringBufferFactory.acquire (3000);

    // The statistics page holds a results list; cs is then narrowed to its first entry, so every
    // key read below comes from that one entry.
    CacheContainer theCache = PREngineProvider.getData().getCacheContainer();
    ClipboardPage  cs  = theCache.getCacheStatistics ();
                   cs  = cs.getPage (".pxResults(1)");

    // initialize opens the root element that finish closes at the end; everything appended in
    // between nests inside it.
    initialize (sb, SUMMARY);

    // An element opened this way keeps taking attributes until appendElementWithAttsEnd closes its
    // tag.
    appendElementWithAtts (sb, DATABASECACHESUMMARY);

      // The enabled flag comes from the container itself rather than the statistics page, and is
      // written as True or False.
      appendAttribute (sb, CACHEENABLED,     theCache.enabledGlobally () ? "True" : "False");
      appendAttribute (sb, TARGETSIZE,       cs.getString ("pxCacheTarget"));
      appendAttribute (sb, LIMITSIZE,        cs.getString ("pxCacheLimit"));
      appendAttribute (sb, MAXIMUMSIZE,      cs.getString ("pxCacheMax"));
      appendAttribute (sb, CLASSESNOW,       cs.getString ("pxCachedClasses"));
      appendAttribute (sb, INSTANCESNOW,     cs.getString ("pxCachedInstances"));
      appendAttribute (sb, INSTANCESPEAK,    cs.getString ("pxCacheHighWaterMark"));
      appendAttribute (sb, RULEALIASES,      cs.getString ("pxRuleAliases"));
      appendAttribute (sb, RULEIDENTITIES,   cs.getString ("pxRuleIdentities"));
      appendAttribute (sb, CACHEHITS,        cs.getString ("pxCacheHits"));
      appendAttribute (sb, NOTFOUNDHITS,     cs.getString ("pxCacheHitNotFounds"));
      appendAttribute (sb, CACHEMISSES,      cs.getString ("pxCacheMisses"));
      appendAttribute (sb, RRCACHEHITS,      cs.getString ("pxRRCacheHits"));
      appendAttribute (sb, RRNOTFOUNDHITS,   cs.getString ("pxRRCacheHitNotFounds"));
      appendAttribute (sb, RRCACHEMISSES,    cs.getString ("pxRRCacheMisses"));
      appendAttribute (sb, HITSPERSECOND,    cs.getString ("pxCacheHitRate"));
      appendAttribute (sb, MISSESPERSECOND,  cs.getString ("pxCacheMissRate"));
      appendAttribute (sb, CACHEPRUNEINTERVAL, cs.getString ("pxCachePruneInterval"));
      appendAttribute (sb, CLEARCOUNT, cs.getString ("pxCacheClears"));
      appendAttribute (sb, MRUMAXEDPRUNES, cs.getString ("pxMRUMaxedPrunings"));
      appendAttribute (sb, OLDINSTANCESPRUNED, cs.getString ("pxOldInstancesPrunings"));
      // Dates go through formatDate so that they are written in the same form as the dates in the
      // detail output.
      appendAttribute (sb, CREATED, formatDate (cs.getDate ("pxDateTimeAdded")));
      appendAttribute (sb, CLEARED, formatDate (cs.getDate ("pxDateTimeCleared")));
    appendElementWithAttsEnd (sb);

    appendElementWithAtts (sb, RULECACHE);
      // Integer division of a byte total by 1024 truncates, so an estimate of 5000 bytes is
      // written as 4.
      appendAttribute (sb, CACHESIZEESTIMATE, String.valueOf (estimateDataSize (theCache) / 1024));
    appendElementWithAttsEnd (sb);

    finish (sb, SUMMARY);
    return StringBufferFactory.exchangeForString (sb);
  }

  /** Recalculates the cache size estimate and returns the cache summary. */
  public static String UpdateCacheSizeEstimate ()
  {
    // The size estimate is recomputed by estimateDataSize on every Summary call, so this operation
    // only needs to delegate.
    return Summary ();
  }

  /** Clears the cache and then returns the cache summary. */
  public static String ClearCache ()
  {
    // The clear runs before Summary, so the returned counts describe the cache after the clear.
    PREngineProvider.getData().getCacheContainer().clear ();
    return Summary ();
  }

  /** Enables caching and then returns the cache summary. */
  public static String EnableCache ()
  {
    // The cache is enabled first, so CacheEnabled in the returned summary reflects the change.
    PREngineProvider.getData().getCacheContainer().enable ();
    return Summary ();
  }

  /** Create a CSV file giving instance cache status. */
  public static String InstanceCacheReport ()
  {
    // Each report passes a file name prefix, the job's report kind and the root element name for
    // its XML reply.
    return writeReport ("InstanceCacheReport", RuleCacheReportName.INSTANCE_CACHE_REPORT, INSTANCECACHEREPORT);
  }

  /** Create a CSV file giving the rule resolution aliases of each rule identity. */
  public static String RuleResolutionReport ()
  {
    return writeReport ("RuleResolutionReport", RuleCacheReportName.RULE_RESOLUTION_REPORT, "RuleResolutionReport");
  }

  /** Create a CSV file giving the rules of each rule identity. */
  public static String RuleIdentitiesReport ()
  {
    return writeReport ("RuleIdentitiesReport", RuleCacheReportName.RULE_IDENTITIES_REPORT, "RuleIdentitiesReport");
  }

  /**
   * Writes the node's rule cache report as a CSV file of the diagnostic folder and returns its
   * URL.
   */
  private static String writeReport (String aPrefix, RuleCacheReportName aReport, String aElement)
  {
    // The name adds the current time in milliseconds to the prefix, e.g.
    // InstanceCacheReport-12345.csv, so that repeated runs write separate files.
    String filename = aPrefix + "-" + System.currentTimeMillis () + ".csv";
    StringBuffer sb = StringBufferFactory.acquire (3000);
    try
    {
      // The job returns the whole report as a byte array, which is decoded as UTF-8 before it is
      // written.
      byte[] csv = new RuleCacheReportJob ().invokeOperation (new RuleCacheReportJobInput (aReport)).getCacheReport ();
      // The file goes under SystemManagement/RuleCache/ in the diagnostic area, and the URL built
      // below points to that same folder and name.
      PRWriter prw = createPRWriter ("file://diagnostic:/SystemManagement/" + REPORT_FOLDER + filename);
      prw.write (new String (csv, StandardCharsets.UTF_8));
      prw.close ();
      // The XML reply is built only after the file has been written and closed, so a failure while
      // writing produces only the error reply.
      initialize (sb, aElement);
      appendSimpleElement (sb, "FileURL", "?path=/SystemManagement/" + REPORT_FOLDER + filename);
      finish (sb, aElement);
    }
    catch (Exception e)
    {
      // Any failure, from the job or from file writing, becomes error XML under the same root
      // element, so callers always get XML back instead of an exception.
      String msg = "Exception generating report: " + e.getMessage ();
      processException (sb, aElement, msg);
    }
    return StringBufferFactory.exchangeForString (sb);
  }

  /** The cache's estimate of its data, in bytes: the sum of the figures it reports. */
  private static long estimateDataSize (CacheContainer aCache)
  {
    // The cache reports its size as several int figures; the StringBuffer passed in is new and its
    // contents are not read afterward.
    int[] figures = aCache.estimateDataSize (new StringBuffer ());
    // Summing into a long keeps a large total from overflowing int, e.g. figures 2048 and 1024
    // give 3072.
    long total = 0;
    // A null array leaves the total at 0.
    for (int i = 0; figures != null && i < figures.length; i++)
      total += figures[i];
    return total;
  }

  /**
   * Generates the XML results from the detail operation.
   * 
   * @param aType
   *            Part of the class name to select.
   * @param aFilter
   *            Part of the instance handle to select, or empty for all.
   * @return XML results from the detail operation.
   */
  public static String Detail (String aType, String aFilter)
  {
    StringBuffer sb = StringBufferFactory.acquire (3000);
    // Sizes are not requested because the detail output has no size attribute.
    ArrayList classCollection = getDetail (aType, aFilter, false);

    // An empty list means no class name contained aType, or none had an instance matching a
    // non-empty filter.
    if (classCollection.size() > 0)
    {
      initialize (sb, DETAIL);

      appendElementWithAtts (sb, REQUESTED);
        // The request is echoed back so the reply shows which type and name filter produced it.
        appendAttribute (sb, TYPE, aType);
        appendAttribute (sb, "Name", aFilter);
      appendElementWithAttsEnd (sb);

      // Only the first matching class is rendered, even when aType matches several classes.
      HashMap classInfo = (HashMap) classCollection.get (0);

      appendElementWithAtts (sb, TYPEINFO);
        appendAttribute (sb, CLASSNAME,          (String) classInfo.get("ClassName"));
        appendAttribute (sb, INSTANCECOUNT,      (String) classInfo.get("InstanceCount"));
        appendAttribute (sb, CACHEHITS,          (String) classInfo.get("CacheHits"));
        appendAttribute (sb, CACHEMISSES,        (String) classInfo.get("CacheMisses"));
        appendAttribute (sb, RRCACHEHITS,        (String) classInfo.get("RRCacheHits"));
        appendAttribute (sb, RRCACHEMISSES,      (String) classInfo.get("RRCacheMisses"));
        appendAttribute (sb, HITSPERSECOND,      (String) classInfo.get("HitsPerSecond"));
        appendAttribute (sb, MISSESPERSECOND,    (String) classInfo.get("MissesPerSecond"));
        appendAttribute (sb, RULEALIASES,        (String) classInfo.get("RuleAliases"));
        appendAttribute (sb, RULEIDENTITIES,     (String) classInfo.get("RuleIdentities"));
        appendAttribute (sb, CREATED,            (String) classInfo.get("Created"));
        appendAttribute (sb, DATETIMEACCESSED,   (String) classInfo.get("DateTimeAccessed"));
      appendElementWithAttsEnd (sb);

      // getDetail puts this key in every class map, so the list is present here but may be empty.
      ArrayList instanceCollection = (ArrayList) classInfo.get ("InstanceInfo");
      // When no instance matched, the InstanceInfo element is left out entirely.
      if (instanceCollection.size () > 0)
      {
        appendElementStart (sb, INSTANCEINFO);
        for (int i = 0; i < instanceCollection.size (); i++)
        {
          HashMap instanceInfo = (HashMap) instanceCollection.get (i);

          appendElementWithAtts (sb, INSTANCE);
            appendAttribute (sb, "Name",             (String) instanceInfo.get("Name"));
            appendAttribute (sb, CACHESTATUS,        (String) instanceInfo.get("CacheStatus"));
            appendAttribute (sb, RULEIDENTITIES,     (String) instanceInfo.get("RuleIdentities"));
            appendAttribute (sb, CACHEHITS,          (String) instanceInfo.get("CacheHits"));
            appendAttribute (sb, HITSPERSECOND,      (String) instanceInfo.get("HitsPerSecond"));
            appendAttribute (sb, CREATED,            (String) instanceInfo.get("Created"));
            appendAttribute (sb, DATETIMEACCESSED,   (String) instanceInfo.get("DateTimeAccessed"));
          appendElementWithAttsEnd (sb);
        }
        appendElementEnd (sb, INSTANCEINFO);
      }
      finish (sb, DETAIL);
    }
    else
    {
      // No matching class gives a FatalError document whose message repeats both selection values.
      initialize (sb, "FatalError");
      appendSimpleElement (sb, "PRMBeanError", "No classes meet the selection criteria. Type: " + aType + " Name: " + aFilter);
      finish (sb, "FatalError");
    }
    return StringBufferFactory.exchangeForString (sb);
  }


  /**
   * Removes the requested instance from the cache.
   * 
   * @return XML results from the remove operation.
   */
  public static String RemoveFromCache (String aClassName, String aInstanceName)
  {
    // Delegates with a null tenant name.
    return RemoveFromCache (aClassName, aInstanceName, null);
  }

  /**
   * Removes the requested rule from the cache; the rule cache keys carry the tenant, so the
   * rule's key names it within its tenant.
   *
   * @return XML results from the remove operation.
   */
  public static String RemoveFromCache (String aClassName, String aInstanceName, String aTenantName)
  {
    StringBuffer sb = StringBufferFactory.acquire (3000);
    try
    {
      ClassDefinition classDef = PREngineProvider.getData().getClass (aClassName);
      // An unknown class shows up as an exception in the returned XML; a rule not in the cache
      // gives a false status.
      boolean removed = PREngineProvider.getData().getCacheContainer().remove (classDef, aInstanceName, ThreadContainer.get ().getDatabase ());

      // Status is written as the text true or false from the container's remove result.
      initialize (sb, REMOVEFROMCACHE);
      appendSimpleElement (sb, "Status", String.valueOf (removed));
      finish (sb, REMOVEFROMCACHE);
    }
    catch (Exception e)
    {
      // The message names the class and the instance so that the failing request can be identified
      // from the XML alone.
      String msg = "Exception occurred removing an instance from the cache, class: " + aClassName + " instance name: " + aInstanceName + ", " + e.getMessage ();
      processException (sb, REMOVEFROMCACHE, msg);
    }
    return StringBufferFactory.exchangeForString (sb);
  }

  //Helper functions

  private static ArrayList getDetail (String aType, String aFilter, boolean aIncludeSizes)
  {
    // Returns one map per matching class, each holding a list of maps for its matching instances
    // under the key InstanceInfo.
    ArrayList classCollection = new ArrayList ();
    CacheContainer theCache = PREngineProvider.getData().getCacheContainer();
    ClipboardPage classStats = theCache.getClassStatistics (null);
    ClipboardPage cs = null;   
    int numClasses = 0;
    //try to parse the numClasses
    try
    {
      // Integer.parseInt throws NumberFormatException for both null and non-numeric text, so a
      // missing or bad count gives an empty result list.
      numClasses = Integer.parseInt (classStats.getString (".pxResultCount"));
    }
    catch (NumberFormatException nfe)
    {
      //numClasses stays 0, so the loop below does not run
    }
    // Results are numbered from 1, so a count of 3 reads pxResults(1), pxResults(2) and
    // pxResults(3).
    for (int idx=1; idx<numClasses+1; idx++)
    {
      cs = classStats.getPage (".pxResults("+idx+")");
      String className = cs.getString (".pyClassName");
      // Case-insensitive substring match; an empty aType matches every class because indexOf of an
      // empty string returns 0.
      if (className.toUpperCase ().indexOf (aType.toUpperCase ()) != -1)
      {
        HashMap classMap = new HashMap ();
        classMap.put ("ClassName", className);
        classMap.put ("InstanceCount", cs.getString (".pxCachedInstances"));
        classMap.put ("CacheHits", cs.getString ("pxCacheHits"));
        classMap.put ("CacheMisses", cs.getString ("pxCacheMisses"));
        classMap.put ("RRCacheHits", cs.getString ("pxRRCacheHits"));
        classMap.put ("RRCacheMisses", cs.getString ("pxRRCacheMisses"));
        classMap.put ("HitsPerSecond", cs.getString ("pxCacheHitRate"));
        classMap.put ("MissesPerSecond", cs.getString (".pxCacheMissRate"));
        classMap.put ("RuleAliases", cs.getString (".pxRuleAliases"));
        classMap.put ("RuleIdentities", cs.getString (".pxRuleIdentities"));
        classMap.put ("Created", formatDate (cs.getDate (".pxDateTimeAdded")));
        classMap.put ("DateTimeAccessed", formatDate (cs.getDate (".pxDateTimeAccessed")));

        // Instance statistics are fetched separately for each class that matched, with sizes only
        // when aIncludeSizes is set.
        ClipboardPage instanceStats = theCache.getInstanceStatistics (className, aIncludeSizes);
        int numInstances = 0;
        //Try to retrieve the number of instances
        try
        {
          // As with the class count, a null or non-numeric instance count leaves 0, and the class
          // then has no instances.
          numInstances = Integer.parseInt (instanceStats.getString (".pxResultCount"));
        }
        catch (NumberFormatException nfe)
        {
          //numInstances stays 0, so the loop below does not run
        }
        
        ArrayList instanceCollection = new ArrayList ();
        // The same 1-based numbering applies to the instance results.
        for (int iidx = 1; iidx<numInstances+1; iidx++)
        {
          // Hack --- need to populate cs with instance specific information.
          cs = instanceStats.getPage (".pxResults("+iidx+")");
          // cs and is both fetch the same result page; the name is read from is and the remaining
          // fields from cs.
          ClipboardPage is = instanceStats.getPage (".pxResults("+iidx+")");
          String instanceName = is.getString (".pxInsHandle");
          // An empty filter accepts every instance; otherwise the handle must contain the filter,
          // ignoring case.
          if (aFilter.equals ("") || instanceName.toUpperCase().indexOf (aFilter.toUpperCase()) != -1)
          {
            HashMap instanceMap = new HashMap();
            instanceMap.put ("Name", instanceName);
            instanceMap.put ("CacheStatus", cs.getString (".pxCacheStatus"));
            instanceMap.put ("RuleIdentities", cs.getString (".pxRuleIdentities"));
            instanceMap.put ("CacheHits", cs.getString (".pxCacheHits"));
            instanceMap.put ("HitsPerSecond", cs.getString (".pxCacheHitRate"));
            // The size field is left empty unless sizes were requested.
            instanceMap.put ("CacheSizeEstimate", aIncludeSizes ? cs.getString (".pxEstimatedSize") : "");
            instanceMap.put ("Created", formatDate (cs.getDate (".pxDateTimeAdded")));
            instanceMap.put ("DateTimeAccessed", formatDate (cs.getDate (".pxDateTimeAccessed")));
            instanceCollection.add (instanceMap);
          }
        }
        classMap.put ("InstanceInfo", instanceCollection);
        // With a non-empty filter a class is kept only if at least one instance matched, so filter
        // "abc" drops classes with no handle containing it; with an empty filter every matching
        // class is kept, even with no instances.
        if (instanceCollection.size () > 0 || "".equals (aFilter))
        {
          classCollection.add (classMap);
        }
      }
    }
    return classCollection;
  }
  /**
   * Called from the static initializer of oLog; a ClassNotFoundException is rethrown as
   * NoClassDefFoundError with the same message, which makes initialization of this class fail.
   */
  static Class classForName (String className)
  {
    try
    {
      return Class.forName (className);
    }
    catch (ClassNotFoundException e)
    {
      // shouldn't happen, but let's act reasonably anyway
      throw new NoClassDefFoundError (e.getMessage ());
    }
  }
}
