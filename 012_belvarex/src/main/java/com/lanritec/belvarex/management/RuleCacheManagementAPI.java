package com.lanritec.belvarex.management;

import com.lanritec.belvarex.engine.database.CacheContainer;
import com.lanritec.belvarex.engine.database.CachedItem;
import com.lanritec.belvarex.engine.database.ClassDefinitionImpl;
import com.lanritec.belvarex.engine.database.KeyParser;
import com.lanritec.belvarex.engine.database.RuleCandidate;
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
 * Management API to the rule cache of the system.
 */
public class RuleCacheManagementAPI extends ManagementAPIHelper
  {
  public static final String COPYRIGHT = "Copyright (c) 2005 Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: RuleCacheManagementAPI.java,v 1.13 2006/06/01 20:29:02 devuser Exp $");

  private static final LogHelper oLog = new LogHelper(RuleCacheManagementAPI.class);

  private static final String REPORT_FOLDER = "RuleCache/";

  private static final String SUMMARY = "RuleCacheSummary";
  private static final String DETAIL = "RuleCacheDetail";
  private static final String UPDATECACHESIZEESTIMATE = "UpdateCacheSizeEstimate";
  private static final String CLEARCACHE = "ClearCache";
  private static final String INSTANCECACHEREPORT = "InstanceCacheReport";
  private static final String RULERESOLUTIONREPORT = "RuleResolutionReport";
  private static final String REMOVEFROMCACHE = "RemoveFromCache";

  private static final String DATABASECACHESUMMARY = "DatabaseCacheSummary";
  private static final String RULECACHE = "RuleCache";
  private static final String CACHEDITEMFACTORY = "CachedItemFactory";

  private static final String CONSTRUCTED = "Constructed";
  private static final String ACQUIRED = "Acquired";
  private static final String RELEASED = "Released";
  private static final String OUT = "Out";
  private static final String OUTMAX = "Outmax";
  private static final String INMAX = "Inmax";
  private static final String BACKTOUCH = "Backtouch";
  private static final String CURSIZE = "Cursize";
  private static final String AVAILABLE = "Available";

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

  private static final String CLASSNAME = "ClassName";
  private static final String INSTANCECOUNT = "InstanceCount";
  private static final String DATETIMEACCESSED = "DateTimeAccessed";
  private static final String CACHESTATUS = "CacheStatus";

  private static final String INSTANCEINFO = "InstanceInfo";
  private static final String INSTANCE = "Instance";
  private static final String REQUESTED = "Requested";
  private static final String TYPEINFO = "TypeInfo";

  private static final String STATICCONTENTSERVICESSTATISTICS = "StaticContentServicesStatistics";
  private static final String MIMETYPESTATISTICS = "MimeTypeStatistics";
  private static final String MIME = "Mime";
  private static final String TYPE = "Type";
  private static final String MIMETOTALREQUESTS = "TotalRequests";
  private static final String CLIENTSIDECACHEHITS = "ClientSideCacheHits";
  private static final String SENTFILES = "SentFiles";
  private static final String SENTFILESSIZE = "SentFilesSize";
  private static final String TOTALREQUESTS = "TotalRequests";
  private static final String FILESYSTEM = "SatisfiedFromFileSystem";
  private static final String REQUIREDDBLOOKUP = "RequiredDatabaseLookup";
  private static final String NOTFOUND = "NotFound";
  private static final String TOTALDBQUERIES = "TotalDBQueries";
  private static final String FILESYSTEMCPU = "FileSystemCPU";
  private static final String FILESYSTEMAVG = "FileSystemAverageTime";
  private static final String FILESYSTEMLONG = "FileSystemLongestTime";
  private static final String DATABASECPU = "DatabaseCPU";
  private static final String DATABASEAVG = "DatabaseAverageTime";
  private static final String DATABASELONG = "DatabaseLongestTime";
  private static final String OVERALLCPU = "OveralCPU";
  private static final String OVERALLAVG = "OveralAverageTime";

  private static final String CACHESIZEESTIMATE = "CacheSizeEstimate";
  private static final String TOTAL = "Total";

  /**
   * Returns a summary of the current state of the cache.
   * It is returned in the following form:
   * <RuleCacheSummary>
   *   <DatabaseCacheSummary TargetSize=1000 LimitSize=1500 MaximumSize=5000 ClassesNow=10 InstancesNow=150
   *                          InstancesPeak=200 RuleAliases=230 RuleIdentities=450 CacheHits=346 NotFoundHits=220
   *                          CacheMisses=34 RRCacheHits=30 RRNotFoundHits=25 RRCacheMisses=5
   *                          HitsPerSecond=10.5 MissesPerSecond=.1 CachePruneInterval=500 ClearCount=2
   *                          MRUMaxedPrunes=5 OldInstancesPruned=3 Created="..."
   *                          Cleared="..." />
   *   <RuleCache CacheSizeEstimate=50 CachedItemFactory="... statistics ..." />
   * </RuleCacheSummary>
   *
   * @return A string with the summary rule cache information in it.
   */
  public static String Summary()
    {
    // Each report is built in a pooled buffer. exchangeForString at the end turns it into the
    // returned string and hands the buffer back to the factory.
    StringBuffer sb = StringBufferFactory.acquire(3000);
    CacheContainer theCache = CacheContainer.getInstance();
    ClipboardPage cs = theCache.getCacheStatistics();
    // Only the first result page of the cache statistics is read for the summary.
    cs = cs.getPage(".pxResults(1)");
    initialize(sb, SUMMARY);
    appendElementWithAtts(sb, DATABASECACHESUMMARY);
    appendAttribute(sb, TARGETSIZE, cs.getString("pxCacheTarget"));
    appendAttribute(sb, LIMITSIZE, cs.getString("pxCacheLimit"));
    appendAttribute(sb, MAXIMUMSIZE, cs.getString("pxCacheMax"));
    appendAttribute(sb, CLASSESNOW, cs.getString("pxCachedClasses"));
    appendAttribute(sb, INSTANCESNOW, cs.getString("pxCachedInstances"));
    appendAttribute(sb, INSTANCESPEAK, cs.getString("pxCacheHighWaterMark"));
    appendAttribute(sb, RULEALIASES, cs.getString("pxRuleAliases"));
    appendAttribute(sb, RULEIDENTITIES, cs.getString("pxRuleIdentities"));
    appendAttribute(sb, CACHEHITS, cs.getString("pxCacheHits"));
    appendAttribute(sb, NOTFOUNDHITS, cs.getString("pxCacheHitNotFounds"));
    appendAttribute(sb, CACHEMISSES, cs.getString("pxCacheMisses"));
    appendAttribute(sb, RRCACHEHITS, cs.getString("pxRRCacheHits"));
    appendAttribute(sb, RRNOTFOUNDHITS, cs.getString("pxRRCacheHitNotFounds"));
    appendAttribute(sb, RRCACHEMISSES, cs.getString("pxRRCacheMisses"));
    appendAttribute(sb, HITSPERSECOND, cs.getString("pxCacheHitRate"));
    appendAttribute(sb, MISSESPERSECOND, cs.getString("pxCacheMissRate"));
    appendAttribute(sb, CACHEPRUNEINTERVAL, cs.getString("pxCachePruneInterval"));
    appendAttribute(sb, CLEARCOUNT, cs.getString("pxCacheClears"));
    appendAttribute(sb, MRUMAXEDPRUNES, cs.getString("pxMRUMaxedPrunings"));
    appendAttribute(sb, OLDINSTANCESPRUNED, cs.getString("pxOldInstancesPrunings"));
    appendAttribute(sb, CREATED, formatDate(cs.getDate("pxDateTimeAdded")));
    appendAttribute(sb, CLEARED, formatDate(cs.getDate("pxDateTimeCleared")));
    appendElementWithAttsEnd(sb);

    appendElementWithAtts(sb, RULECACHE);
    // The size estimate is divided by 1024, so 51200 becomes 50 in the report. Integer division
    // drops the remainder, so 1023 becomes 0.
    appendAttribute(sb, CACHESIZEESTIMATE, String.valueOf(theCache.estimateDataSize() / 1024));
    appendAttribute(sb, CACHEDITEMFACTORY, CachedItem.getReport());
    appendElementWithAttsEnd(sb);

    finish(sb, SUMMARY);
    return StringBufferFactory.exchangeForString(sb);
    }

  /**
   * Returns the cache summary, which includes a fresh estimate of the cache size.
   *
   * @return DOM string containing the current cache statistics.
   * @see #Summary
   */
  public static String UpdateCacheSizeEstimate()
    {
    // This does nothing more than Summary; the size figure there is already computed on every
    // call.
    return Summary();
    }

  /**
   * Request the cache to clear it self. It then returns a new
   * cache summary to the caller.
   *
   * @return DOM string containing the current cache statistics.
   * @see #Summary
   */
  public static String ClearCache()
    {
    // The cache is cleared before the summary is built, so the returned counters show the state
    // after clearing.
    CacheContainer.getInstance().clear();
    return Summary();
    }

  /**
   * <p>Returns a summary of the current state of the Instance portion of the cache.</p>
   *
   * <p>This will be a URL to a CSV file that can easily be downloaded or opened
   * in Excel.</p>
   *
   * @return Returns a URL to the report and the file name
   */
  public static String InstanceCacheReport()
    {
    // The millisecond timestamp in the file name keeps each run from overwriting an earlier
    // report.
    String filename = "InstanceCacheReport-" + System.currentTimeMillis() + ".csv";
    StringBuffer sb = StringBufferFactory.acquire(3000);

    try
      {
      PRWriter prw = createPRWriter("file://diagnostic:" + "/SystemManagement/" + REPORT_FOLDER + filename);
      prw.write("Instance name, Cache Status, Rule Identities, Cache hits, Hits per second, Estimated Size, Added, Accessed\n");
      // All classes are fetched with sizes, because the CSV includes the Estimated Size column.
      ArrayList classCollection = getDetail("", "", true);
      for(int i = 0; i < classCollection.size(); i++)
        {
        HashMap classMap = (HashMap)classCollection.get(i);

        ArrayList instanceCollection = (ArrayList)classMap.get(INSTANCEINFO);
        for(int j = 0; j < instanceCollection.size(); j++)
          {
          HashMap instanceMap = (HashMap)instanceCollection.get(j);

          // Values are joined with ", " without quoting, so a value that contains a comma shifts
          // the columns that follow it.
          prw.write((String)instanceMap.get("Name") + ", ");
          prw.write((String)instanceMap.get(CACHESTATUS) + ", ");
          prw.write((String)instanceMap.get(RULEIDENTITIES) + ", ");
          prw.write((String)instanceMap.get(CACHEHITS) + ", ");
          prw.write((String)instanceMap.get(HITSPERSECOND) + ", ");
          prw.write((String)instanceMap.get(CACHESIZEESTIMATE) + ", ");
          prw.write((String)instanceMap.get(CREATED) + ", ");
          prw.write((String)instanceMap.get(DATETIMEACCESSED));
          prw.write("\n");
          }
        }
      // The writer is closed only on success; if an exception is thrown, the catch reports the
      // error without closing it.
      prw.close();
      initialize(sb, INSTANCECACHEREPORT);
      // The returned URL is relative, a path query that points at the file just written in the
      // diagnostic folder.
      appendSimpleElement(sb, "FileURL", "?path=" + "/SystemManagement/" + REPORT_FOLDER + filename);
      finish(sb, INSTANCECACHEREPORT);
      }
    catch (Exception e)
      {
      String msg = "Exception generating report: "+e.getMessage();
      processException(sb, INSTANCECACHEREPORT, msg);
      }
    return StringBufferFactory.exchangeForString(sb);
    }

  /**
   * Writes a report of the rule resolution aliases held in the cache.
   *
   * This will be a URL to a CSV file that can easily be downloaded or opened
   * in Excel.
   *
   * @return Returns a URL to the report and the file name
   */
  public static String RuleResolutionReport()
    {
    String filename = "RuleResCacheReport-" + System.currentTimeMillis() + ".csv";
    StringBuffer sb = StringBufferFactory.acquire(3000);

    try
      {
      PRWriter prw = createPRWriter("file://diagnostic:" + "/SystemManagement/" + REPORT_FOLDER + filename);
      prw.write("Rule name, Rule class, Rule set list, Requested applies-to class, Actual applies-to class\n");

      CacheContainer theCache = CacheContainer.getInstance();
      HashMap aliases = theCache.getRuleResolutionAliases();

      // clone the HashMap and use it to loop through
      aliases = (HashMap)aliases.clone();
      if(aliases != null)
        {
        Iterator keys = aliases.keySet().iterator();
        while (keys.hasNext())
          {
          String key = (String)keys.next();
          CachedItem item = (CachedItem)aliases.get(key);
          KeyParser keyParser = new KeyParser(key);

          // parse the key
          String ruleName = null;
          String ruleDefinition = keyParser.getRuleName();
          String requestedAppliesToClass = null;
          String ruleClass = keyParser.getClassName();
          String ruleSetList = keyParser.getRuleSetList();

          // find the "!" separating the requested applies-to class
          // from the rule name
          Collection candidates = null;
          // A key's rule name may come with the requested applies-to class in front, separated by
          // "!". For example "Work-Cover!Approve" gives requested class "Work-Cover" and rule name
          // "Approve". Without "!", the requested-class column is left empty.
          int poundIndex = ruleDefinition.indexOf("!");
          if(poundIndex != -1)
            {
            requestedAppliesToClass = ruleDefinition.substring(0, poundIndex);
            ruleName = ruleDefinition.substring(poundIndex+1);
            }
          else
            {
            ruleName = ruleDefinition;
            }

          // If candidates can't be read for one alias, the error is logged and that alias is
          // skipped. The rest of the report is still written.
          try
            {
            candidates = item.getRuleCollection();
            }
          catch(CacheRuntimeException cre)
            {
            oLog.error("Exception caught while retrieving candidates " + cre.toString());
            }

          // were any candidates found
          if(candidates != null)
            {
            // step through the candidates
            Iterator it = candidates.iterator();
            while(it.hasNext())
              {
              RuleCandidate rsrc = (RuleCandidate)it.next();
              String handle = rsrc.getHandle();

              // find it in the cache
              CachedItem instanceItem = (CachedItem)theCache.getInstanceCache().get(handle);
              // only report instances that are in the cache
              if(instanceItem != null)
                {
                // write the info
                prw.write(ruleName + ", ");
                prw.write(ruleClass + ", ");
                prw.write(ruleSetList + ", ");
                if(requestedAppliesToClass == null)
                  {
                  prw.write(", ");
                  }
                else
                  {
                  prw.write(requestedAppliesToClass + ", ");
                  }

                // get the actual applies-to class of the instance
                String actual = (instanceItem.hasPage()
                                   ? instanceItem.getPage().getStringIfPresent("pyClassName")
                                   : (instanceItem.isCachedProbation()
                                        ? "<probationary page>"
                                        : "<no page>"));

                if(actual == null)
                  {
                  prw.write("\n");
                  }
                else
                  {
                  prw.write(actual + "\n");
                  }
                }
              }
            }
          }
        }
      prw.close();

      initialize(sb, RULERESOLUTIONREPORT);
      appendSimpleElement(sb, "FileURL", "?path=" + "/SystemManagement/" + REPORT_FOLDER + filename);
      finish(sb, RULERESOLUTIONREPORT);
      }
    catch (Exception e)
      {
      String msg = "Exception generating report: "+e.getMessage();
      processException(sb, RULERESOLUTIONREPORT, msg);
      }
    return StringBufferFactory.exchangeForString(sb);
    }

  /**
   * This function returns a summary of the current state of the Instance portion of the cache.
   *
   * The information returned depends on the parameters.
   *
   * @param aType Part of the class name to match, case insensitive.
   * @param aFilter Part of the instance name to match, case insensitive; empty matches all.
   * @return Returns a String in the following format:
   *   <RuleCacheDetail>
   *     <Requested Type="data rule" Name="" />
   *     <TypeInfo ClassName="pega-data rule" InstanceCount=2 CacheHits=2 CacheMisses=3 RRCacheHits=1 RRCacheMisses=1 HitsPerSecond=3 MissesPerSecond=2
   *               RuleAliases=5 RuleIdentities=3 Created=12130834 DateTimeAccessed=123023021 />
   *     <InstanceInfo>
   *       <Instance Name="rulename" CacheStatus="Instance" Created=1E+12 DateTimeAccessed=2E+12
   *                 RuleIdentities=1 CacheHits=10 HitsPerSecond=10.5 />
   *       <Instance Name="rulename" CacheStatus="Instance" Created=1E+12 DateTimeAccessed=2E+12
   *                 RuleIdentities=1 CacheHits=10 HitsPerSecond=10.5 />
   *     </InstanceInfo>
   *   </RuleCacheDetail>
   */
  public static String Detail(String aType, String aFilter)
    {
    StringBuffer sb = StringBufferFactory.acquire(3000);
    ArrayList classCollection = getDetail(aType, aFilter, false);

    // build the XML output
    initialize(sb, DETAIL);
    appendElementWithAtts(sb, REQUESTED);
    appendAttribute(sb, "Type", aType);
    appendAttribute(sb, "Name", aFilter);
    appendElementWithAttsEnd(sb);

    // now format the results
    if(classCollection.size() > 0)
      {
      HashMap classInfo = (HashMap)classCollection.get(0);

      appendElementWithAtts(sb, TYPEINFO);
      appendAttribute(sb, CLASSNAME, (String)classInfo.get(CLASSNAME));
      appendAttribute(sb, INSTANCECOUNT, (String)classInfo.get(INSTANCECOUNT));
      appendAttribute(sb, CACHEHITS, (String)classInfo.get(CACHEHITS));
      appendAttribute(sb, CACHEMISSES, (String)classInfo.get(CACHEMISSES));
      appendAttribute(sb, RRCACHEHITS, (String)classInfo.get(RRCACHEHITS));
      appendAttribute(sb, RRCACHEMISSES, (String)classInfo.get(RRCACHEMISSES));
      appendAttribute(sb, HITSPERSECOND, (String)classInfo.get(HITSPERSECOND));
      appendAttribute(sb, MISSESPERSECOND, (String)classInfo.get(MISSESPERSECOND));
      appendAttribute(sb, RULEALIASES, (String)classInfo.get(RULEALIASES));
      appendAttribute(sb, RULEIDENTITIES, (String)classInfo.get(RULEIDENTITIES));
      appendAttribute(sb, CREATED, (String)classInfo.get(CREATED));
      appendAttribute(sb, DATETIMEACCESSED, (String)classInfo.get(DATETIMEACCESSED));
      appendElementWithAttsEnd(sb);

      // now step through the instance information
      ArrayList instanceCollection = (ArrayList)classInfo.get(INSTANCEINFO);
      // The InstanceInfo element is written only when at least one instance matched.
      if(instanceCollection.size() > 0)
        {
        appendElementStart(sb, INSTANCEINFO);
        for(int i = 0; i < instanceCollection.size(); i++)
          {
          HashMap instanceInfo = (HashMap)instanceCollection.get(i);
          appendElementWithAtts(sb, INSTANCE);
          appendAttribute(sb, "Name", (String)instanceInfo.get("Name"));
          appendAttribute(sb, CACHESTATUS, (String)instanceInfo.get(CACHESTATUS));
          appendAttribute(sb, RULEIDENTITIES, (String)instanceInfo.get(RULEIDENTITIES));
          appendAttribute(sb, CACHEHITS, (String)instanceInfo.get(CACHEHITS));
          appendAttribute(sb, HITSPERSECOND, (String)instanceInfo.get(HITSPERSECOND));
          appendAttribute(sb, CREATED, (String)instanceInfo.get(CREATED));
          appendAttribute(sb, DATETIMEACCESSED, (String)instanceInfo.get(DATETIMEACCESSED));
          appendElementWithAttsEnd(sb);
          }

        // close out the list
        appendElementEnd(sb, INSTANCEINFO);
        }
      }
    finish(sb, DETAIL);
    return StringBufferFactory.exchangeForString(sb);
    }

  /**
   * Attempts to remove a instance given a name and class from the cache.
   *
   * @param aClassName The class name for the instance to remove from the cache.
   * @param aInstanceName The name of the instance to be removed from the cache.
   * @return Returns a DOM string with a Status of true on success
   */
  public static String RemoveFromCache(String aClassName, String aInstanceName)
    {
    StringBuffer sb = StringBufferFactory.acquire(3000);
    try
      {
      ClassDefinition classDef = ClassDefinitionImpl.getClass(aClassName);
      // The null third argument is passed as is to CacheContainer.remove. Success is reported
      // whenever no exception is thrown, whether or not the instance was actually cached.
      CacheContainer.getInstance().remove(classDef, aInstanceName, null);
      initialize(sb, REMOVEFROMCACHE);
      appendSimpleElement(sb, "Status", String.valueOf(true));
      finish(sb, REMOVEFROMCACHE);
      }
    catch(Exception e)
      {
      // The class and instance names are placed in the message so the failed removal can be
      // identified.
      String msg = "Exception occurred removing an instance from the cache, class: "+aClassName+
                   " instance name: "+aInstanceName+", "+e.getMessage();
      processException(sb, REMOVEFROMCACHE, msg);
      }
    return StringBufferFactory.exchangeForString(sb);
    }

/**
 * <b><i>INTERNAL METHODS USE ONLY</i></b>
 */
  private static ArrayList getDetail(String aType, String aFilter, boolean aIncludeSizes)
    {
    ArrayList classCollection = new ArrayList();
    CacheContainer theCache = CacheContainer.getInstance();
    ClipboardPage classStats = theCache.getClassStatistics();
    ClipboardPage cs = null;
    HashMap classMap;

    int numClasses = 0;
    try
      {
      // A missing or non-numeric result count leaves numClasses at 0, so the method returns an
      // empty list instead of failing.
      numClasses = Integer.parseInt(classStats.getString(".pxResultCount"));
      }
    catch(NumberFormatException nfe) {}

    // Clipboard page lists are 1-based, so the index runs from 1 through numClasses inclusive.
    for(int idx = 1; idx < numClasses+1; idx++)
      {
      // go through all of the classes
      cs = classStats.getPage(".pxResults("+idx+")");

      // is this class matched by aType
      String className = cs.getString(".pyClassName");
      // aType matches any part of the class name, ignoring case. An empty aType matches every
      // class, which is how InstanceCacheReport gets all of them. A null aType throws.
      if(className.toUpperCase().indexOf(aType.toUpperCase()) != -1)
        {
        // output the class summary
        classMap = new HashMap();
        classMap.put(CLASSNAME, className);
        classMap.put(INSTANCECOUNT, cs.getString(".pxCachedInstances"));
        // These three keys, and pxCacheHitRate below, have no leading dot while the others do.
        // Both forms are read from the same page cs.
        classMap.put(CACHEHITS, cs.getString("pxCacheHits"));
        classMap.put(CACHEMISSES, cs.getString("pxCacheMisses"));
        classMap.put(RRCACHEHITS, cs.getString("pxRRCacheHits"));
        classMap.put(RRCACHEMISSES, cs.getString("pxRRCacheMisses"));
        classMap.put(HITSPERSECOND, cs.getString("pxCacheHitRate"));
        classMap.put(MISSESPERSECOND, cs.getString(".pxCacheMissRate"));
        classMap.put(RULEALIASES, cs.getString(".pxRuleAliases"));
        classMap.put(RULEIDENTITIES, cs.getString(".pxRuleIdentities"));
        classMap.put(CREATED, formatDate(cs.getDate(".pxDateTimeAdded")));
        classMap.put(DATETIMEACCESSED, formatDate(cs.getDate(".pxDateTimeAccessed")));

        // get the instance information for this class
        ClipboardPage instanceStats = theCache.getInstanceStatistics(className, aIncludeSizes);
        int numInstances = 0;
        try
          {
          // As with the class count, an unreadable instance count leaves 0, and the class is then
          // kept only when no filter was given.
          numInstances = Integer.parseInt(instanceStats.getString(".pxResultCount"));
          }
        catch(NumberFormatException nfe) {}

        ArrayList instanceCollection = new ArrayList();
        for(int iidx = 1; iidx < numInstances+1; iidx++)
          {
          // output each instance
          cs = instanceStats.getPage(".pxResults("+iidx+")");

          // Does this instance match the aFilter requirement
          ClipboardPage is = instanceStats.getPage(".pxResults("+iidx+")");
          String instanceName = is.getString(".pxInsHandle");
          // An empty filter matches every instance. Otherwise the match is a case-insensitive
          // substring of the instance handle. A null aFilter throws here.
          if(aFilter.equals("") || instanceName.toUpperCase().indexOf(aFilter.toUpperCase()) != -1)
            {
            HashMap instanceMap = new HashMap();
            instanceMap.put("Name", instanceName);
            instanceMap.put(CACHESTATUS, cs.getString(".pxCacheStatus"));
            instanceMap.put(RULEIDENTITIES, cs.getString(".pxRuleIdentities"));
            instanceMap.put(CACHEHITS, cs.getString(".pxCacheHits"));
            instanceMap.put(HITSPERSECOND, cs.getString(".pxCacheHitRate"));
            instanceMap.put(CACHESIZEESTIMATE, aIncludeSizes ? cs.getString(".pxEstimatedSize") : "");
            instanceMap.put(CREATED, formatDate(cs.getDate(".pxDateTimeAdded")));
            instanceMap.put(DATETIMEACCESSED, formatDate(cs.getDate(".pxDateTimeAccessed")));

            // write the instance information out
            instanceCollection.add(instanceMap);
            }
          }

        // add the instance to the class
        classMap.put(INSTANCEINFO, instanceCollection);

        // add the class only if we have an instance collection or
        // no filter was passed
        if(instanceCollection.size() > 0 || "".equals(aFilter))
          {
          classCollection.add(classMap);
          }
        }
      }
    return classCollection;
    }
  }
