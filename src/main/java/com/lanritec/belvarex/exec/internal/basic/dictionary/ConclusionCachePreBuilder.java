package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.exec.external.basic.RuleSetSpecificationCache;
import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionCache;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * ConclusionCachePreBuilder constructs Conclusions as a prework.
 * 
 * The prebuilding involves pop'ing the conclusionCache with all conclusions for 
 * a given ClassName and a SQL filter. 
 */
public class ConclusionCachePreBuilder 
{
  public static final String COPYRIGHT = "Copyright (c) 2009  Example Vendor";

  public static final String VERSION = ModuleVersion.register("$Id: ConclusionCachePreBuilder.java 0 2019-10-10 14:58:58Z - $");

  static final LogHelper oLog = new LogHelper(ConclusionCachePreBuilder.class);

  // the conclusonCache that will be PreBuilt.
  ConclusionCache targetConclusionCache;

  /**
   * Constructor
   * @param conclusionCache
   */
  public ConclusionCachePreBuilder(ConclusionCache conclusionCache) 
  {
    targetConclusionCache = conclusionCache;
  }

  /**
   * CodePegaListPropertyIterator runs an SQL query for a given ClassName and
   * iterates over the values of one property of the result pages.
   */
  public static class CodePegaListPropertyIterator implements Iterator<String>
  {
    String propertyName;

    Iterator resultsItr;

    /**
     * Constructor
     * @param sql
     * @param className
     * @param propertyName
     * @param thread
     */
    CodePegaListPropertyIterator(String sql,String className, String propertyName,
      PRThread thread) throws DatabaseException {

      this.propertyName = propertyName;
      // pyMaxRecords of 0 is passed to the query as the record limit, and pyObjClass names the
      // class queried.
      ClipboardPage lp = thread.createPage("Code-Pega-List", "");
      lp.putString("pyMaxRecords", "0");
      lp.putString("pyObjClass", className);

      thread.getDatabase().executeRDB(sql, lp);

      // Results are read as pages from the pxResults list filled in by executeRDB.
      resultsItr = lp.getProperty("pxResults").iterator();
    }

    /*
     *  (non-Javadoc)
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext() { return resultsItr.hasNext(); }

    /*
     *  (non-Javadoc)
     * @see java.util.Iterator#next()
     */
    public String next() {
      //grab next result
      Object obj =  resultsItr.next(); 
      // Each entry of pxResults is a page property; the value returned may be null if the page
      // lacks the property.
      ClipboardProperty prop = (ClipboardProperty) obj;
      ClipboardPage page = prop.getPageValue();

      String value = page.getString(propertyName);
      return value;
    }

    /*
     *  (non-Javadoc)
     * @see java.util.Iterator#remove()
     */
    public void remove()
    {
      // Removal goes straight to the underlying pxResults iterator.
      resultsItr.remove();
    }

  }

  /**
   * ConclusionIteratorInsIdFiltered allows specification of a filter on pxInsID.
   * 
   */
  public static class ConclusionIteratorInsIdFiltered implements Iterable<String>
  {

    /**
     * These counters are never assigned or read here.
     */
    int resultCount,nextResult;

    CodePegaListPropertyIterator resultsItr;

    /**
     * Constructor which retrieves a ClipboardPageIterator
     * @param className
     * @param insIdSubString
     * @param thread
     */
    public ConclusionIteratorInsIdFiltered(String className, String insIdSubString, PRThread thread)
    throws DatabaseException {

      // "like" may already be case-insensitive in the database, but uppercase the restriction to be safe.
      StringBuilder strBuilder = new StringBuilder(insIdSubString.length() + 2);

      // getDef is used without a null check, so an unknown class name fails here.
      ClassDefinition thisClass  = PREngineProvider.getData().getClassMap().getDef(className);

      // instance keys of classes using inheritance start with '!'
      if (thisClass.usesInheritance()) 
      {
        strBuilder.append('!');
      }

      // The filter is a prefix match: "abc" on an inheriting class gives "!ABC%".
      strBuilder.append(insIdSubString.toUpperCase()).append('%');
      String insIdLikePredicate = strBuilder.toString();

      // quotes are doubled so the filter stays a literal
      String sql =
        "select distinct pyRuleName as \"pyRuleName\" from {Class:"+className+"}"
        + " where pxInsId like '"+insIdLikePredicate.replace("'", "''")+"'";

      resultsItr = new CodePegaListPropertyIterator(sql,className,"pyRuleName", thread);
    }

    /*
     *  (non-Javadoc)
     * @see java.lang.Iterable#iterator()
     */
    public Iterator<String> iterator() { return resultsItr;} ; 

  }

  /**
   * buildConclusionsWithFilter builds instances for a given className and aTypeID in the conclusionCache. 
   * Instances are filtered by a substring.
   * @param aThread
   * @param className
   * @param aTypeID
   * @param insIdSubString
   * 
   * @return conclusionsBuilt
   */
  public int buildConclusionsWithFilter(PRThread aThread,
                                        String className,
                                        int aTypeID,
                                        String insIdSubString)
  {
    try 
    {
      ConclusionIteratorInsIdFiltered iterator =
        new ConclusionIteratorInsIdFiltered(className,insIdSubString, aThread);

      return buildConclusions(iterator, aTypeID, aThread);
    }
    catch (DatabaseException dbe) {

      String aTypeName = targetConclusionCache.getConclusionTypeByID(aTypeID);

      oLog.error("Unable to create Conclusions for type "+aTypeName+" and key filter "+insIdSubString,dbe);

      // The step status error from the failed query is backed out so the caller does not see it.
      aThread.getStepStatus().backoutWorst();
      return 0;
    }
  }

  /**
   * buildConclusions builds the Conclusions with the version registered for the type. If it finds the same
   * type of root cause exception twice in a row while trying to build the conclusions, the prebuilding is stopped.
   * 
   * @param iterator
   * @param aTypeID
   * @param aPRThread
   * @return
   */
  public int buildConclusions(Iterable<String> iterator, 
                              int aTypeID,
                              PRThread aPRThread)
  { 
    int conclusionsBuilt = 0;

    // The cast assumes the target cache is a ConclusionCacheImpl; any other implementation fails
    // here.
    String version = ((ConclusionCacheImpl)targetConclusionCache).getConclusionVersionByID(aTypeID);

    Throwable prevException = null;
    boolean stopBuilding = false;
    for(String insName : iterator)
    {
      // conclusion creation is stopped if we encounter too many faults
      if (stopBuilding) 
      {
        oLog.error("Stoppped building conclusions of type, "
          + targetConclusionCache.getConclusionTypeByID(aTypeID)
          + "due to continuos exceptions");

        throw new PRRuntimeException(prevException);
      }

      // Names are uppercased before lookup so they match the cache's key form.
      String conclusionName = StringUtils.toUpperCase(null, insName);

      Conclusion conclusion = null;
      try
      {
        conclusion = buildConclusion(aTypeID, conclusionName, version, aPRThread);
        prevException = null;
      }
      catch(Exception e)
      {
        String aTypeName = targetConclusionCache.getConclusionTypeByID(aTypeID);

        oLog.error("Unable to build Conlusion, " + conclusionName
          + " of type, " + aTypeName, e);

        // First failure in a streak: record its root cause and back out the error status.
        if (prevException == null) 
        {
          prevException = getCause(e);

          // remove the backout to squelch the error from the client up
          aPRThread.getStepStatus().backoutWorst();
        }
        else if (getCause(e).getClass().getName().equals(prevException.getClass().getName()))
        {
          // set the flag to stop the processing
          stopBuilding = true;
        }
        else
        {
          // Different cause: the streak restarts, so the next failure is treated as a first one
          // again.
          prevException = null;

          // remove the backout to squelch the error from the client up
          aPRThread.getStepStatus().backoutWorst();
        }
      }
      catch (NoClassDefFoundError e) {

        String aTypeName = targetConclusionCache.getConclusionTypeByID(aTypeID);
        oLog.error("Unable to build Conlusion, " + conclusionName
          + " of type, " + aTypeName, e);

        aPRThread.getStepStatus().backoutWorst();
      }

      // Only non-null results count, including conclusions already in memory.
      if (conclusion != null)
      {
        conclusionsBuilt++;
      }
    }

    return conclusionsBuilt;
  }

  /**
   * The method returns the root cause of the Throwable
   * 
   * @param aThrowable 
   */
  private Throwable getCause(Throwable aThrowable)
  {
    Throwable cause = null;

    while (aThrowable != null)
    {
      cause = aThrowable;

      aThrowable = aThrowable.getCause();
    }

    return cause;
  }

  /**
   * buildConclusion gets or creates the conclusion for the given aTypeID and name 
   * in the conclusion cache
   * @param aTypeID
   * @param conclusionName
   * @param version
   * @param aPRThread
   * @return
   */
  private Conclusion buildConclusion(int aTypeID,
    String conclusionName, String version, PRThread aPRThread)
  {
    // Returns an existing cached conclusion or builds a new one; null is logged at info level.
    Conclusion conclusion = targetConclusionCache.getOrCreate(aTypeID, conclusionName, version);

    if (conclusion == null) 
    {
      if (oLog.isInfoEnabled())
      {
        oLog.info("conclusion build for " + conclusionName + " returned null");
      }
    }
    else
    {
      if (oLog.isDebugEnabled()) 
      {
        oLog.debug("conclusion " + conclusionName + " built successfully or was already in memory");
      }
    }

    return conclusion;
  }

  /**
   * buildAccessInfoConclusionsForPegaClasses pre-builds the AccessInfo conclusions
   * of all classes whose ruleset is of Pega type into the Conclusion Cache.
   * @param aThread
   * @return
   */
  public int buildAccessInfoConclusionsForPegaClasses(PRThread aThread)
  {
    Set<String> conclusionNamesToBuild = new HashSet<String>();

    int conclusionTypeID = targetConclusionCache.getConclusionIDForName("AccessInfo");
    int prodLevel = PREngineProvider.getSession().getNodeContainer().getPage("pxProcess")
          .getInteger(".pxAdminSystem.pyProductionLevel");
    IAuthorization auth = (IAuthorization)aThread.getAuthorization();
    String roleHash = auth.getEncodedRoleList();
    String strFalse = "false";
  	String stopWhenRAROFound = auth.getContext().getFromAccessGroupDefinition("pyStopWhenRelevantRAROFound");
  	if (oLog.isDebugEnabled())
  	{
      oLog.debug("Access group : --> " + auth.getContext().getAccessGroupName());
      oLog.debug("stopWhenRAROFound : --> " + stopWhenRAROFound);
  	}
  	// A missing or empty access group setting is treated as "false".
  	if (stopWhenRAROFound == null || "".equals(stopWhenRAROFound))
  	{
  	  stopWhenRAROFound = strFalse; // If it can't be determined for some reason, assume false -
  	  // which is the norm.
  	}
  	// Any value other than "false", including "true" or other text, maps to flag "1".
  	stopWhenRAROFound = stopWhenRAROFound.equals(strFalse) ? "0" : "1";

    RuleSetSpecificationCache rssCache = PREngineProvider.getExec().getRuleSetSpecificationCache();
    Database db = aThread.getDatabase();
    ClassMap classMap = PREngineProvider.getData().getClassMap();
    Set classNames = classMap.getClassNames();
    for (Object classNameObj : classNames)
    {
      String className = classNameObj.toString();
      // The throwable exists only to record the stack trace in the debug log.
      ClassDefinition classDef = classMap.getDefOrNull(className);
      // skip classes without a usable class definition
      if (classDef == null) 
      {
        Throwable t = new Throwable();
        t.fillInStackTrace();
        
        oLog.debug("Skipping build of conclusion for class " + className
          + " due to bad class definition", t);

        continue;
      }

      String ruleSet = classDef.getRuleSetName();
      RuleSetSpecification rss;
      
      try {
        // Classes with an unresolvable ruleset are skipped rather than aborting the whole build.
        rss = rssCache.getInstance(db, ruleSet, null, false);
      }
      catch (BadRulesetException e) {
        oLog.debug("Skipping build of conclusion for class " + className
          + " due to bad rule set name " + ruleSet, e);
        continue;
      }

      boolean pegaClass = rss.isTypePega();

      if (pegaClass) 
      {
        // Key layout is class name, space, role hash, production level, colon, flag; for example,
        // "Work-X <hash>5:0" for level 5 with the flag off.
        String combinedKey = StringUtils.concat(0, className," ",roleHash,prodLevel,":",stopWhenRAROFound);
        conclusionNamesToBuild.add(combinedKey);
      }
    }

    return buildConclusions(conclusionNamesToBuild, conclusionTypeID, aThread);
  }
}
