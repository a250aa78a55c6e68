package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RuleResolutionCandidates;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.CircumstanceResult;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.MultipleCircumstancePropertiesException;
import com.lanritec.belvarex.pub.database.RuleResolutionInformation;
import com.lanritec.belvarex.pub.util.RuleSet;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.RuleSetSpecificationImpl;
import com.lanritec.belvarex.util.RulesetList;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The older rule resolution implementation.
 */
final class OldRuleResolver
  {
  public final static String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  public static final String VERSION =
    ModuleVersion.register("$Id: OldRuleResolver.java,v 1.37 2007/04/19 16:59:20 devuser Exp $");

  protected static final LogHelper oLog = new LogHelper( RuleResolver.class );

  /**
   * This does rule resolution for when we're not looking for versions with circumstances.
   * @param aClass
   * @param aInstanceName
   * @param aRuleSetList
   * @param aConnection
   * @param aDB
   * @param aRuleInfo
   * @return
   * @throws DatabaseException
   */
  private static Map resolveRuleWithoutCircumstance(final ClassDefinitionImpl aClass,
                                                    final String aInstanceName,
                                                    final RulesetList aRuleSetList,
                                                    final DatabaseConnection aConnection,
                                                    final DatabaseImpl aDB,
                                                    final RuleResolutionInformation aRuleInfo)
    throws DatabaseException
    {
    RuleResolutionFirstLevelCandidateList results = getFirstLevelCandidates(aClass,
                                                                            aInstanceName,
                                                                            aRuleSetList,
                                                                            aConnection,
                                                                            null,
                                                                            aDB);

    // Info is filled before the empty check, so callers learn the circumstance property and
    // expiration even when nothing is found.
    if (aRuleInfo != null)
      {
      results.fillInRuleResolutionInfo(aRuleInfo);
      }

    // An empty first-level list yields an empty immutable map; callers must not add to it.
    if (results.isEmpty())
      {
      // There were no candidates.
      return Collections.EMPTY_MAP;
      }

    RuleResolutionSecondLevelCandidatesForCircumstancesMap resultMap = getSecondLevelCandidatesNoCircumstance(results);

    return packageNoCircumstanceResults(resultMap,
                                        aRuleInfo,
                                        aDB);
    }

  /**
   * Get the results of the first pass of rule resolution for the given rule.
   * This method manages the caching of first pass results.
   * For rules without circumstances.
   *
   * Note that this method will return a RuleResolutionFirstLevelCandidateList -- if it finds a cached value, it will
   * wrap the Collection returned from the cache in a new RuleResolutionFirstLevelCandidateList.
   *
   * @param aClass
   * @param aInstanceName
   * @param aRuleSetList
   * @param aConnector
   * @param aExcludeHandles
   * @param aDB
   * @return
   * @throws com.lanritec.belvarex.pub.database.DatabaseException
   */
  private static RuleResolutionFirstLevelCandidateList getFirstLevelCandidates(final ClassDefinitionImpl aClass,
                                                                               final String aInstanceName,
                                                                               final RulesetList aRuleSetList,
                                                                               final DatabaseConnection aConnector,
                                                                               final Collection aExcludeHandles,
                                                                               final DatabaseImpl aDB)
    throws DatabaseException
    {
    // Get the first pass results from the cache
    final CacheContainer theCache = CacheContainer.getInstance();

    // Caching is hard-wired off, so useCache is always false and every call goes to the database.
    // The cache branches below only take effect if this flag is changed.
    final boolean cacheEnabled = false;

    // Even with caching on, a lookup with excluded handles bypasses the cache, because the cache
    // key (class, name, ruleset list) does not include the exclusions.
    final boolean useCache = cacheEnabled && (aExcludeHandles == null || aExcludeHandles.size() == 0);

    // The class, the instance name and the ruleset list are the key for the cache.

    boolean wasInCache = false;
    RuleResolutionFirstLevelCandidateList results = null;
    CachedItem item = null;
    if (useCache)
      {
      item = theCache.get(aClass,
                          aInstanceName,
                          aRuleSetList,
                          aDB);
      }

    // If there was an entry in the cache
    if (useCache && item != null)
      {
      // A cached "not found" returns an empty list without touching the database.
      if (item.isCachedNotFound())
        {
        return new RuleResolutionFirstLevelCandidateList();
        }
      else if (item.isCacheHit())
        {
        final Collection cachedItems = item.getRuleCollection();

        // A hit with a null collection is treated as a miss and falls through to the database
        // lookup.
        if (cachedItems == null)
          {
          wasInCache = false;
          }
        else
          {
          // Use the one in the cache, not check the DB for a more recent one.
          results = new RuleResolutionFirstLevelCandidateList(cachedItems,
                                                              null);

          wasInCache = true;
          }

        // The reference is dropped once its contents have been wrapped.
        item = null;
        }
      }

    if (!wasInCache)
      {

      results = lookupFirstLevelCandidates(aClass,
                                           aInstanceName,
                                           aConnector,
                                           aExcludeHandles,
                                           aRuleSetList,
                                           aDB);

      if (useCache)
        {
        // Only the candidate collection is cached; expiration time and circumstance property are
        // not. A cache hit therefore rebuilds a list with no expiration time.
        theCache.put(aClass,
                     aInstanceName,
                     aRuleSetList,
                     new RuleResolutionCandidates(results.getCandidates(),
                                                  new RuleResolutionStatistics(false)));
        }
      }

    return results;
    }

  /**
   * getFirstLevelCandidates() delegates to this method to actually do the lookup, if a cached value could not be
   * found.
   * @param aClass
   * @param aInstanceName
   * @param aConnection
   * @param aExcludeHandles
   * @param aRulesetList
   * @param aDB
   * @return
   * @throws com.lanritec.belvarex.pub.database.BadClassDefinitionException If we can't figure out what the object
   *                                                                     class is.
   * @throws DatabaseException
   */
  private static RuleResolutionFirstLevelCandidateList lookupFirstLevelCandidates(final ClassDefinitionImpl aClass,
                                                                                  final String aInstanceName,
                                                                                  final DatabaseConnection aConnection,
                                                                                  final Collection aExcludeHandles,
                                                                                  final RulesetList aRulesetList,
                                                                                  final DatabaseImpl aDB)
    throws BadClassDefinitionException, ConfigurationException, DatabaseException
    {
    // If we're using inheritance, we have to figure out the class, and what the "rest of the name" is from the
    // name we're looking for.
    ClassDefinitionImpl objectClass = null;
    String restOfInstanceName = aInstanceName;
    // For inheritance classes the name carries an object-class prefix that must be split off.
    // objectClass stays null otherwise, which selects exact-name matching in the SQL.
    if (aClass.usesInheritance())
      {
      // aInstanceName will be something like the String ObjectClassName!InstanceName,
      // where objectClass may be a subclass of aClass.
      final InstanceName.InheritanceInstanceName nameParts =
        InstanceName.getPartsFromInheritanceInstanceName(aInstanceName);

      try
        {
        objectClass = ClassMap.getClassMap().getDef(nameParts.mObjectClass);
        restOfInstanceName = nameParts.mName;
        }
      catch (BadClassDefinitionException ex)
        {
        // Get the real name of the class
        String className = "<def was null>";
        // This guards against a missing definition page so the error message can still be built.
        if (aClass.getDefinition() != null)
          {
          className = aClass.getDefinition().getString(".pyClassName");
          }

        throw BadClassDefinitionException.createBadObjectClassException(nameParts.mObjectClass,
                                                                        "(Old)problem encountered when resolving rule with class ["
                                                                        + className + "]" + aClass.getName()
                                                                        + " and name "
                                                                        + aInstanceName,
                                                                        ex);

        }
      }

    // Pick the statistic that counts the rows read for this kind of rule.
    final PALStatistic stat;
    // The row count is charged to one of three statistics by rule kind. Declarative rules are
    // detected by ancestry, not exact name.
    if (aClass.getName().equals("Rule-Obj-Property"))
      {
      stat = PALStatistic.oPropertyReadCount;
      }
    else if (ClassMap.getClassMap()
      .isAncestorOf("Rule-Declare-",
                    aClass.getName()))
      {
      stat = PALStatistic.oDeclarativeRuleReadCount;
      }
    else
      {
      stat = PALStatistic.oProceduralRuleReadCount;
      }

    final PALCount counter = (PALCount)((PALImpl)aDB.getThread().getPAL()).getStatVal(stat);

    DatabasePreparedStatement stmt = null;
    DatabaseResultSet resultSet = null;

    // Create this date outside of the loop so we don't have to keep creating
    // new ones over and over.
    final Date now = new Date(System.currentTimeMillis());

    try
      {
      RuleResolutionFirstLevelCandidateList candidateList = new RuleResolutionFirstLevelCandidateList();

      // Get the statement that selects all candidates for this name.
      stmt = getNonFilteringSQLToFindRuleCandidates(aClass,
                                                    objectClass,
                                                    restOfInstanceName,
                                                    aConnection,
                                                    aDB);

      try
        {
        // Run the query.
        resultSet = stmt.executeQuery();
        try
          {
          // Look up the table information for the class table.
          final DatabaseTableImpl tableName = ClassMap.getClassMap().getTableName(aClass.getName(),
                                                                                  aDB);

          // The result is discarded; the call only ensures the table information is loaded.
          TableInformationMap.getDBTableMap().get(tableName,
                                                  aDB);

          // Get all of the candidates.
          while (resultSet.next())
            {
            // Increase the statistics for the number of hits.
            // This will be done once per candidate we found.
            counter.increment();

            // Turn the ResultSet row into a RuleCandidate.
            RuleCandidate instance = new ResultSetRuleCandidate(resultSet,
                                                                aClass);

            // Add this instance to the list of known candidates if it's a
            // valid one.  If it's not (based on RuleSetList and effective
            // dates, for example), it will not get added.
            candidateList.consider(instance,
                                   objectClass,
                                   now,
                                   aRulesetList,
                                   aExcludeHandles);
            }
          }
        finally
          {
          // Close the ResultSet
          try
            {
            resultSet.close();
            }
          catch (SQLException ex)
            {
            oLog.warn("Problem closing a result set: " + ex.getMessage(),
                      ex);
            }
          }

        // Returning inside the try still runs both finally blocks, closing the result set and then
        // the statement.
        return candidateList;
        }
      finally // matches "try" a few lines up
        {
        try
          {
          // Close the statement
          stmt.close();
          }
        catch (SQLException ex)
          {
          oLog.warn("Problem closing a statement when resolving a rule: " + ex.getMessage(),
                    ex);
          }
        }
      }
    catch (SQLException sqlEx)
      {
      String msg = "problem getting candidates for rule resolution";
      // Some drivers give a null message, so ": null" is avoided.
      if (sqlEx.getMessage() != null)
        {
        msg += ": " + sqlEx.getMessage();
        }

      throw new DatabaseException(sqlEx, msg);
      }
    }

  /**
   * Build the statement that selects every candidate for the given name.
   *
   * @param aInstanceClass
   * @param aObjectClass
   * @param aRestOfInstanceName
   * @param aConnection
   * @param aDB
   * @return
   * @throws BadClassDefinitionException
   * @throws ConfigurationException
   * @throws DatabaseException
   */
  private static DatabasePreparedStatement getNonFilteringSQLToFindRuleCandidates(final ClassDefinitionImpl aInstanceClass,
                                                                                  final ClassDefinitionImpl aObjectClass,
                                                                                  final String aRestOfInstanceName,
                                                                                  final DatabaseConnection aConnection,
                                                                                  final DatabaseImpl aDB)
    throws BadClassDefinitionException, ConfigurationException, DatabaseException
    {
    try
      {
      final StringBuffer query = StringBufferFactory.acquire(8192);
      final StringBuffer from = StringBufferFactory.acquire(4096);
      final StringBuffer where = StringBufferFactory.acquire(4096);

      String select;

      // We need the pyClassName field for inheritance.
      if (aInstanceClass.usesInheritance())
        {
        select = "select pzInsKey, pyRuleStarts, pyRuleSet, pyRuleSetVersion, pyClassName, "
                 + "pyRuleAvailable, pyRuleEnds, pyCircumstanceProp, pyCircumstanceVal, pyCircumstanceDateProp, pyCircumstanceDate, "
                 + "pzPVStream ";
        }
      else
        {
        select = "select pzInsKey, pyRuleStarts, pyRuleSet, pyRuleSetVersion, "
                 + "pyRuleAvailable, pyRuleEnds, pyCircumstanceProp, pyCircumstanceVal, pyCircumstanceDateProp, pyCircumstanceDate, "
                 + "pzPVStream ";
        }


      final DatabaseTableImpl classTableName = ClassMap.getClassMap()
        .getTableName(aInstanceClass.getName(),
                      aDB);
      from.append("from ").append(classTableName.getFullyQualifiedTableName());


      final TableInformation tableInfo = TableInformationMap.getDBTableMap().get(classTableName,
                                                                                 aDB);


      where.append(" where pxObjClass = ?");

      // Add what class this instance is
      if (aObjectClass != null)
        {
        // The instance name must be made from the object class or one of its ancestors.

        where.append(" and pxInsName in (");
        where.append(getInheritanceInstanceNames(aObjectClass,
                                                 aRestOfInstanceName));
        where.append(")");
        }
      else
        {
        where.append(" and pxInsName = '")
          .append(DatabaseImpl.escapeSQL(aRestOfInstanceName))
          .append("'");
        }

      if (tableInfo.hasDeletedColumn())
        {
        where.append(" and (pzDeleted is null or pzDeleted = ?)");
        }
      //end if(tableInfo.hasDeletedColumn())

      query.append(select).append(from.substring(0,
                                                 from.length())).append(where.substring(0,
                                                                                        where.length()));
      // Done with the StringBuffers.
      StringBufferFactory.release(from);
      StringBufferFactory.release(where);

      // Get the statement
      final DatabasePreparedStatement stmt = aConnection.prepareStatement(query.substring(0,
                                                                                          query.length()),
                                                                          aInstanceClass.getName(),
                                                                          "select",
                                                                          classTableName.getFullyQualifiedTableName());

      stmt.setString(1,
                     aInstanceClass.getName());

      if (tableInfo.hasDeletedColumn())
        {
        stmt.setBoolean(2,
                        false);
        }
      //end if(tableInfo.hasDeletedColumn())

      if (oLog.isDebugEnabled())
        {
        oLog.debug("Performing query to get rule candidates: " + query);
        }

      // The query buffer is released only after its text has been copied into the statement and
      // logged.
      StringBufferFactory.release(query);

      return stmt;
      }
    catch (SQLException ex)
      {
      throw new DatabaseException(ex,
                                  "Problem getting candidates for Rule Resolution (class: "
                                  + aInstanceClass.getName()
                                  + ", object class: "
                                  + (aObjectClass == null ? "<none>" : aObjectClass.getName()) + ", family name: "
                                  + aRestOfInstanceName + ")");
      }
    }

  /**
   * Return a comma delimited, upper-cased list of instance names that the class can inherit.
   *
   * @param aObjectClass a non-null object class.
   * @param aName        A name (such as ruleName).  If non null, this method will return strings of the
   *                     form class!aName for every ancestor class.  If null, this method will just return
   *                     the ancestor class names.
   *
   * @return A comma delimited list.  Each element is surrounded by single quotes.
   *
   * @throws BadClassDefinitionException
   */
  private static String getInheritanceInstanceNames(final ClassDefinitionImpl aObjectClass,
                                                    final String aName)
    throws BadClassDefinitionException
    {
    // Get all ancestor classes and add their names to the list.
    final Iterator ancestorListIter = ClassMap.getClassMap()
      .getAncestorIter(aObjectClass.getName(),
                       aObjectClass.getUCName());

    final DelimitedStrings list = new DelimitedStrings();

    while (ancestorListIter.hasNext())
      {
      final ClassDefinitionImpl ancestor = (ClassDefinitionImpl)ancestorListIter.next();

      if (aName == null)
        {
        // Add the ancestor class name to the list, escaping for ' if necessary.
        list.addSingleQuoted(DatabaseImpl.escapeSQL(ancestor.getName()));
        }
      else
        {
        // Surround the name in single quotes
        list.addSingleQuoted(DatabaseImpl.escapeSQL(ancestor.getName() + "!" + aName));
        }
      }

    // The list is upper-cased as a whole, so the IN list matches upper-case stored names.
    return StringUtils.toUpperCase(null, list.toString());
    }

  /**
   * Given a first pass list, resolve the circumstance.  Return a Map of all second pass results.
   * Used only when there is no circumstance requested.
   *
   * @throws MultipleCircumstancePropertiesException If multiple circumstance properties were encountered.
   * @throws com.lanritec.belvarex.pub.database.DatabaseException
   */
  private static RuleResolutionSecondLevelCandidatesForCircumstancesMap
    getSecondLevelCandidatesNoCircumstance(final RuleResolutionFirstLevelCandidateList aCandidateList)
    throws MultipleCircumstancePropertiesException, DatabaseException
    {
    final RuleResolutionSecondLevelCandidatesForCircumstancesMap candidateMap =
      new RuleResolutionSecondLevelCandidatesForCircumstancesMap(aCandidateList.getExpirationTime());

    // Sort every first-level candidate into the second-level map.
    Iterator candidateIter = aCandidateList.iterator();
    while (candidateIter.hasNext())
      {
      final RuleCandidate candidate = (RuleCandidate)candidateIter.next();

      candidateMap.consider(candidate);
      }

    return candidateMap;
    }

  /**
   * Given the second-level candidates, package them up and put them in
   * a Map in the CircumstanceResult format.
   * This is used when performing rule resolution without circumstances.
   */
  private static Map packageNoCircumstanceResults(final RuleResolutionSecondLevelCandidatesForCircumstancesMap resultMap,
                                                  RuleResolutionInformation aRuleInfo,
                                                  final DatabaseImpl aDB)
    throws DatabaseException
    {
    // Make sure we have the circumstance property and expiration date filled in.
    if (aRuleInfo == null)
      {
      // A throwaway info object is used when the caller passed none, because each result needs the
      // property and expiration from it.
      aRuleInfo = new RuleResolutionInformation();
      }

    resultMap.fillInRuleResolutionInfo(aRuleInfo);

    // Now package up the CircumstanceResult objects.
    final Map ret = new HashMap();

    final Iterator entryIter = resultMap.entrySet().iterator();
    while (entryIter.hasNext())
      {
      final Map.Entry entry = (Map.Entry)entryIter.next();

      final RuleResolutionSecondLevelCandidatesForCircumstancesMap.CandidateListForCircumstance circumstanceResults =
        (RuleResolutionSecondLevelCandidatesForCircumstancesMap.CandidateListForCircumstance)entry.getValue();

      final String circumstanceVal = (String)entry.getKey();

      // Of the results, if there's only one with a status of "yes", we use it.  If there's
      // more than one "yes", we send back "multiple versions" and list one of the "yes" candidates.
      // If there are only unavailable candidates, we send back that status.
      CircumstanceResult.Status stat = null;
      RuleCandidate returnedVersion = null;
      if (circumstanceResults.size() == 1)
        {
        returnedVersion = (RuleCandidate)circumstanceResults.get();

        final String returnedVersionAvailability = returnedVersion.getAvailability();

        // A lone candidate is good when its availability is "Yes" or "Final". Anything else
        // reaching this point is reported as blocked.
        if (returnedVersionAvailability.equals("Yes")
            || returnedVersionAvailability.equals("Final"))
          {
          stat = CircumstanceResult.Status.oGood;
          }
        else
          {
          stat = CircumstanceResult.Status.oBlocked;
          }
        }
      else if (circumstanceResults.size() > 1)
        {
        List goodVersions = new ArrayList();
        List blockedVersions = new ArrayList();
        final Iterator versionIter = circumstanceResults.iterator();
        while (versionIter.hasNext())
          {
          final RuleCandidate version = (RuleCandidate)versionIter.next();
          final String availibility = version.getAvailability();

          // In the multi-candidate branch only "Yes" counts as good. "Final" is sorted with the
          // blocked versions, unlike the single-candidate branch above.
          if (availibility.equals("Yes"))
            {
            goodVersions.add(version);
            }
          else
            {
            blockedVersions.add(version);
            }
          }

        if (goodVersions.size() == 1)
          {
          stat = CircumstanceResult.Status.oGood;
          returnedVersion = (RuleCandidate)goodVersions.get(0);
          }
        else if (goodVersions.size() > 1)
          {
          stat = CircumstanceResult.Status.oMultipleVersions;
          returnedVersion = (RuleCandidate)goodVersions.get(0);
          }
        else if (blockedVersions.size() > 1)
          {
          stat = CircumstanceResult.Status.oBlocked;
          returnedVersion = (RuleCandidate)blockedVersions.get(0);
          }
        }

      // Add an entry for this circumstance.
      if (stat != null)
        {
        // Open the clipboard page that we'll return to the user.
        final ClipboardPage result = returnedVersion.getPage(aDB.getThread());

        // Trim unwanted properties from the opened page.
        DatabaseImpl.trimUnwantedPropertiesFromOpenedPage(result);

        // Add the entry to the map
        ret.put(circumstanceVal,
                new CircumstanceResult(stat,
                                       result,
                                       aRuleInfo.mCircumstanceProperty,
                                       aRuleInfo.mExpirationDate));
        }
      }

    return ret;
    }

  static Date packageOldRuleResolutionResults(final Map aPackagedResultMap,
                                              final ConditionListSpecification aListSpec,
                                              final RulesetList aRuleSetList,
                                              final ResultPageIterator aResultIter,
                                              final DatabaseImpl aDB)
    throws DatabaseException
    {
    // Create a local Map keyed by the instance name (without the inheritance notations)
    // and with a value that is a list of all possible candidates for that instance name.
    final Map resultMap = new HashMap();

    // Create this date outside of the loop so we don't have to keep creating
    // new ones over and over.
    final Date now = new Date();

    // Get all of the candidates.
    while (aResultIter.hasNext())
      {
      final ClipboardPage candidate = (ClipboardPage)aResultIter.next();

      // Get the instance name from this clipboard page.
      final String entireInstanceName = candidate.getString("pxInsName");

      // Get the name of the instance stripped of any inherited class info.
      final String instanceNameSuffix;
      // Candidates are grouped by the name without the class prefix, so versions inherited from
      // different classes compete for the same rule.
      if (aListSpec.getInstanceClass().usesInheritance())
        {
        final InstanceName.InheritanceInstanceName nameParts =
          InstanceName.getPartsFromInheritanceInstanceName(entireInstanceName);

        instanceNameSuffix = nameParts.mName;
        }
      else
        {
        instanceNameSuffix = entireInstanceName;
        }

      // Add the candidate to the list that we might return as results for this rule name + class.
      RuleResolutionFirstLevelCandidateList instanceNameCandidates =
        (RuleResolutionFirstLevelCandidateList)resultMap.get(instanceNameSuffix);


      if (instanceNameCandidates == null)
        {
        instanceNameCandidates = new RuleResolutionFirstLevelCandidateList();
        resultMap.put(instanceNameSuffix,
                      instanceNameCandidates);
        }

      instanceNameCandidates.consider(new PageRuleCandidate(candidate),
                                      aListSpec.getObjectClass(),
                                      now,
                                      aRuleSetList,
                                      null);
      }

    // The overall expiration is the earliest non-null expiration across all names, and null if
    // none has one.
    Date expirationDate = null;

    // Resolve any circumstance properties amongst all of the results from the query.
    final Iterator instanceNameResultIter = resultMap.entrySet().iterator();
    while (instanceNameResultIter.hasNext())
      {
      final Map.Entry entry = (Map.Entry)instanceNameResultIter.next();

      final RuleResolutionSecondLevelCandidatesForCircumstancesMap resolvedResults =
        getSecondLevelCandidatesNoCircumstance((RuleResolutionFirstLevelCandidateList)entry.getValue());

      // Now package up the results.

      // Ask the resolution object to tell us about what we found.
      final RuleResolutionInformation ruleInfo = new RuleResolutionInformation();
      final Map packagedResults = packageNoCircumstanceResults(resolvedResults,
                                                               ruleInfo,
                                                               aDB);

      // Only save entries that have results.
      if (!packagedResults.isEmpty())
        {
        aPackagedResultMap.put(entry.getKey(),
                               packagedResults);
        }

      // Set the expiration date as the min of the current one and whatever we just found.
      if (expirationDate == null)
        {
        expirationDate = ruleInfo.mExpirationDate;
        }
      else if (ruleInfo.mExpirationDate != null)
        {
        if (expirationDate.compareTo(ruleInfo.mExpirationDate) > 0)
          {
          expirationDate = ruleInfo.mExpirationDate;
          }
        }
      }

    return expirationDate;
    }

  static Map openByKeys(final StringMap aKeyPage,
                        final RulesetList aRuleSetList,
                        final RuleResolutionInformation aRuleInfo,
                        final DatabaseImpl aDB,
                        final RulesetContextImpl aRuleSetContext)
    throws DatabaseException
    {
    // Get the class for the rule we're looking for.
    final String instanceClassName = aKeyPage.getString("pxObjClass");

    // An empty class name is rejected just like a missing one.
    if (instanceClassName == null || instanceClassName.equals(""))
      {
      // The input key page does not have .pxObjClass set.
      oLog.error("Problem opening an instance: the object class property (pxObjClass) on the input page is not set.");

      throw new BadInputException("trying to open with a key page that does not have .pxObjClass set");
      }

    final ClassDefinitionImpl instanceClass = ClassDefinitionImpl.getClass(instanceClassName);
    // An unknown class is logged and thrown as a bad class definition.
    if (instanceClass == null)
      {
      // The class does not exist.
      oLog.error("Cannot open the requested instance: class " + instanceClassName + " does not exist.");
      throw new BadClassDefinitionException(instanceClassName,
                                            "class " + instanceClassName + " does not exist");
      }

    // Check if we can write/open instances of this class.
    if (!instanceClass.canWriteInstances())
      {
      // We can't instantiate the requested class nor its subclasses.
      throw BadInputException.createClassCannotHaveInstancesException(instanceClassName,
                                                                      "Cannot open an instance of class "
                                                                      + instanceClassName);
      }

    // Do the big try-catch to detect database errors
    Map openedInstance = null;

    try
      {
      // Open the page
      // Is this a class where we can't or won't do rule resolution?
      if (instanceClass.usesInheritance() || instanceClass.usesRuleResolution())
        {
        // The class uses inheritance or rule resolution and we must run the full Rule Resolution algorithm
        // to retrieve what the user wants.

        // Start timing for rule engine usage.
        final PALImpl pal = (PALImpl)aDB.getThread().getPAL();
        final PALDuration ruleTimer = (PALDuration)pal.getStatVal(PALStatistic.oRuleIOElapsed);
        final PALCount ruleCounter = (PALCount)pal.getStatVal(PALStatistic.oRuleCount);
        ruleCounter.increment();
        // Timing is recursive so nested rule opens inside this call are not counted twice; the
        // stop is in finally so exceptions still end it.
        ruleTimer.startRecursiveTiming();
        try
          {
          // Get a connection to the database.
          final DatabaseTableImpl table = ClassMap.getClassMap().getTableName(instanceClass.getName(),
                                                                              aDB);

          final DatabaseConnection connection =
            aDB.getConnectionStore().getConnection(table.getDBName());

          try
            {
            // Get the name of the instance.
            final String instanceName = InstanceName.getInstanceName(aKeyPage,
                                                                     instanceClass);

            if (aRuleInfo != null)
              {
              aRuleInfo.mIsRule = true;
              }

            openedInstance = resolveRuleWithoutCircumstance(instanceClass,
                                                            instanceName,
                                                            aRuleSetList,
                                                            connection,
                                                            aDB,
                                                            aRuleInfo);
            }
          finally
            {
            // Return the connection
            aDB.getConnectionStore().returnConnection(connection,
                                                      instanceClass.getDBStorage(aDB).getDBName());
            }
          }
        finally
          {
          // Stop the timer
          ruleTimer.stopTiming();
          }
        }
      else
        {
        // Do a simple open for classes that use neither inheritance nor rule resolution.

        // This is not a rule.
        if (aRuleInfo != null)
          {
          aRuleInfo.mIsRule = false;
          }

        // Non-rule classes return straight from the try, so no rule reference is added to the
        // ruleset context for them.
        return Opener.openData(instanceClass,
                               aKeyPage,
                               null,
                               null,
                               null,
                               false,
                               true,
                               true,
                               aDB);
        }
      }
    catch (DatabaseException ex)
      {
      // Log database errors and pass them on.
      oLog.error("There was a problem opening a database instance (class: " + instanceClassName + "): " +
                 ex.getMessage(),
                 ex);


      // Errors are logged here and rethrown unchanged.
      throw ex;
      }

    // Add the reference to the rule set context.
    if (null != aRuleSetContext)
      {
      aRuleSetContext.addRuleReference(aKeyPage);
      }

    return openedInstance;
    }


  /**
   * This class contains information about candidate rules.
   */
  private static class RuleResolutionFirstLevelCandidateList
    {
    /**
     * The logger for this class.
     */
    private final static LogHelper oLog = new LogHelper(RuleResolutionFirstLevelCandidateList.class);

    /**
     * The list of candidate RuleCandidate's.
     */
    private final List mCandidateList;

    /**
     * One entry per circumstance value.  The strings are circumstance values
     * (where null means no circumstance) and the RuleSets are the
     * RuleSets for the best circumstance value seen so far.
     */
    private final Map mBestRuleSetMap;

    /**
     * The object class of the most recently added instance.
     */
    private ClassDefinitionImpl mBestClass = null;

    private Date mExpirationTime = null;

    private String mCircumstanceProperty = null;

    /**
     * No-arg constructor to make an empty list.
     */
    RuleResolutionFirstLevelCandidateList()
      {
      mCandidateList = new LinkedList();
      mBestRuleSetMap = new HashMap();
      }

    /**
     *
     * @param aCandidates an Collection of RuleCandidate objects.  It will be copied when we save it.
     * @param aExpirationTime A Date.  It will be copied when we save it.
     * @throws DatabaseException
     */
    RuleResolutionFirstLevelCandidateList(final Collection aCandidates,
                                          final Date aExpirationTime)
      throws DatabaseException
      {
      mCandidateList = new LinkedList();
      mBestRuleSetMap = new HashMap();

      for (final Iterator candidateIter = aCandidates.iterator(); candidateIter.hasNext(); )
        {
        final RuleCandidate candidate = (RuleCandidate)candidateIter.next();
        mCandidateList.add(candidate);
        // The last candidate for each circumstance value wins the best-ruleset slot. Cached
        // collections are expected to already hold only survivors of consider().
        mBestRuleSetMap.put(candidate.getCircumstanceVal(), candidate.getRuleset());
        }

      if (aExpirationTime != null)
        {
        // The date is copied so a later change to the caller's Date cannot shift this list's
        // expiration.
        mExpirationTime = new Date(aExpirationTime.getTime());
        }
      }

    Date getExpirationTime()
      {
      return mExpirationTime;
      }

    /**
     * Save the circumstance property and expiration date of this list in the given aRuleInfo.
     */
    void fillInRuleResolutionInfo(final RuleResolutionInformation aRuleInfo)
      {
      aRuleInfo.mCircumstanceProperty = mCircumstanceProperty;
      aRuleInfo.mExpirationDate = mExpirationTime;
      aRuleInfo.mIsRule = true;
      }


    Collection getCandidates()
      {
      return mCandidateList;
      }

    /**
     * Get an iterator for the candidates in the first level list.
     * @return
     */
    Iterator iterator()
      {
      return getCandidates().iterator();
      }

    boolean isEmpty()
      {
      return mCandidateList.isEmpty();
      }

    /**
     * Given an instance, put it in the list of candidates if the RuleSet
     * is better than any other circumstance seen for the given circumstance value.
     * <p/>
     * This method will eliminate any instances that it knows are inferior.
     * <p/>
     * This method is intended to be called once per instance found by the RuleResolver
     * during ResultSet processing.
     *
     * @param aInstance           an InstanceDescription for a potential (not necessarily best instance)
     *                            of a rule
     * @param aObjectClass        The object class being looked up.
     * @param aNow                The current Date
     * @param aRulesetList        The list of RuleSet's to use.
     * @param aExcludedHandleSet  Handles of instances to skip; may be null.
     */
    void consider(final RuleCandidate aInstance,
                  final ClassDefinitionImpl aObjectClass,
                  final Date aNow,
                  final RulesetList aRulesetList,
                  final Collection aExcludedHandleSet)
      throws DatabaseException
      {
      // Of course, if it's never available, we don't consider it.
      if (aInstance.getAvailability().equals("No"))
        {
        return;
        }

      // ...also, if it's now after the expiration date,
      // ignore it.
      final Date endDate = aInstance.getEndDate();

      if (endDate != null && aNow.after(endDate))
        {
        return;
        }

      // If it's in our RuleSetList, we will consider it.
      final RuleSet ruleSet = aInstance.getRuleset();
      // This is a name-only check that drops rows whose ruleset is absent from the list before any
      // other work. The stricter version-aware check comes further down.
      if (ruleSet == null || !aRulesetList.isAnyRulesetVersionInList(ruleSet.getName()))
        {
        return;
        }

      // If we've been told to exclude this rule, do so now.
      if (aExcludedHandleSet != null)
        {
        if (aExcludedHandleSet.contains(aInstance.getHandle()))
          {
          return;
          }
        }

      final String handle = aInstance.getHandle();

      if (oLog.isDebugEnabled())
        {
        oLog.debug("Examining version " + handle + ":");
        }

      // If the version has not started yet, skip it.
      final Date startDate = aInstance.getStartDate();

      // A version that has not started yet is skipped, but its start date is recorded as an
      // expiration so cached results are re-read when it becomes effective.
      if (startDate != null && aNow.compareTo(startDate) < 0)
        {
        updateRuleExpirationDate(startDate);

        // Don't consider it this time.
        if (oLog.isDebugEnabled())
          {
          oLog.debug("\t... discarding: version does not start until " + startDate + ".");
          }

        return;
        }

      // If its rule set is in the known list of rule sets, consider it.
      final RuleSet ruleset = aInstance.getRuleset();
      // This check is stricter than the name-only one above, so a ruleset name can be present
      // while this particular version is still excluded.
      if (!aRulesetList.isRulesetInList(ruleset))
        {
        // Don't consider it this time.
        if (oLog.isDebugEnabled())
          {
          oLog.debug("\t... discarding: ruleset " + ruleset + " is not in the ruleset list.");
          }

        return;
        }


      // If we're using class inheritance, only keep "good" class instances.
      if (aInstance.getInstanceClass().usesInheritance())
        {
        final ClassDefinition thisVersionObjectClass = aInstance.getObjectClass();

        // Does this instance require working with class inheritance?
        if (mBestClass == null)
          {
          // No other instances (so far), so this is the best one so far.
          // add it and set the new mBestClass.
          oLog.debug("\t... best version so far.");
          clearAndAdd(aInstance);
          return;
          }

        // A class judged better for the requested object class restarts the list. An equally good
        // class, meaning the same object class, falls through to the ruleset comparison below, and
        // any other class is discarded.
        if (ClassMap.getClassMap().isClassBetter(aObjectClass, thisVersionObjectClass, mBestClass))
          {
          // Is this a better class than this instance is?  This candidate should replace mBestClass and
          // any instances found so far.
          oLog.debug("\t... best version so far.");
          clearAndAdd(aInstance);
          return;
          }
        else if (!mBestClass.equals(thisVersionObjectClass))
          {
          // We know this instance is worse than the best one we already fonud.
          if (oLog.isDebugEnabled())
            {
            oLog.debug("\t... discarding: this class (" + thisVersionObjectClass + ") is worse than the best class so far (" +
                       mBestClass + ")");
            }

          return;
          }
        }

      // If it's in the best ruleset seen so far, add it to the collection.
      addIfInGoodRuleSet(aInstance,
                         aRulesetList);
      }

    /**
     * Add this instance to the collection of candidates if it is in a better RuleSet than the best one
     * for its circumstance value.
     */
    private void addIfInGoodRuleSet(final RuleCandidate aInstance,
                                    final RulesetList aRulesetList)
      throws DatabaseException
      {
      final String circumstanceVal = aInstance.getCircumstanceVal();

      // 1.) Get the best-seen ruleset for this circumstance value.
      final RuleSetSpecificationImpl bestRuleSetForCircumstance =
        (RuleSetSpecificationImpl)mBestRuleSetMap.get(circumstanceVal);

      // 2.) Is this one the same or better than the best one we've seen for this value?
      final RuleSet newCandidateRuleSet = aInstance.getRuleset();

      // A candidate without a circumstance value is compared with the best one without a circumstance; a candidate
      // with a circumstance value is compared with the best one for its value and the best one without a value.
      final int compareResult;
      if (circumstanceVal == null)
        {
        if (bestRuleSetForCircumstance == null)
          {
          // This must be the only one
          compareResult = 1;
          }
        else
          {
          compareResult = aRulesetList.compare(newCandidateRuleSet,
                                               bestRuleSetForCircumstance);
          }

        if (compareResult > 0)
          {
          // Higher ruleset -- use this instance.
          // Remove all entries without a circumstance and those with a lower RuleSet.
          final Iterator candidateIter = mCandidateList.iterator();
          while (candidateIter.hasNext())
            {
            final RuleCandidate oldCandidate = (RuleCandidate)candidateIter.next();
            // A circumstanced candidate survives a new best unqualified candidate only when its
            // ruleset ranks at least as high as the new one. All unqualified candidates and all
            // lower circumstanced ones are removed, together with their best-ruleset entries.
            if (oldCandidate.getCircumstanceVal() != null &&
                aRulesetList.compare(newCandidateRuleSet,
                                     oldCandidate.getRuleset()) <= 0)
              {
              continue;
              }

            candidateIter.remove();
            mBestRuleSetMap.remove(oldCandidate.getCircumstanceVal());
            }

          // Add it to the list.
          // Adding this candidate guarantees mCandidateList will not be empty
          add(aInstance);
          }
        else if (compareResult == 0)
          {
          // Same -- use this instance too.
          // Adding this candidate guarantees mCandidateList will not be empty
          add(aInstance);
          }

        // If it's lower, we're discarding it, so fall through.
        }
      else
        {
        // Even if there was no best ruleset, there may be candidates with (null) circumstances
        // in the list.
        final RuleSetSpecificationImpl originalBestRuleSetForCircumstance =
          (RuleSetSpecificationImpl)mBestRuleSetMap.get(null);

        final int compareResultOriginal;
        // No best entry yet for this value counts as "higher", so the first candidate for a
        // circumstance value is accepted as long as it is not below the unqualified best.
        if (bestRuleSetForCircumstance == null)
          {
          compareResultOriginal = 1;
          }
        else
          {
          compareResultOriginal = aRulesetList.compare(newCandidateRuleSet,
                                                       bestRuleSetForCircumstance);
          }

        if (originalBestRuleSetForCircumstance == null)
          {
          compareResult = 1;
          }
        else
          {
          compareResult = aRulesetList.compare(newCandidateRuleSet,
                                               originalBestRuleSetForCircumstance);
          }

        // A circumstanced candidate must rank at least as high as both the best for its own value
        // and the best unqualified candidate. Example: unqualified best at rank 5 and candidate at
        // rank 4 means the candidate is discarded even if it is first for its value.
        if (compareResultOriginal >= 0 && compareResult >= 0)
          {
          // Higher or same -- use this instance.
          // If its RuleSet is higher, remove the entries with the same circumstance value.
          final Iterator candidateIter = mCandidateList.iterator();
          while (candidateIter.hasNext())
            {
            final RuleCandidate oldCandidate = (RuleCandidate)candidateIter.next();
            // Entries with the same value are removed only when the new ruleset is strictly
            // higher. On a tie (compareResultOriginal == 0) they stay and the new one is added
            // beside them.
            if (circumstanceVal.equals(oldCandidate.getCircumstanceVal())
                && compareResultOriginal > 0)
              {
              candidateIter.remove();
              }
            }

          add(aInstance);
          }
        }
      }

    /**
     * Clear out mCandidateList and add this instance to mCandidateList.
     * <p/>
     * This also updates mBestClass.
     */
    private void clearAndAdd(final RuleCandidate aCandidate)
      throws DatabaseException
      {
      mCandidateList.clear();
      mBestRuleSetMap.clear();

      add(aCandidate);
      }

    /**
     * Add a candidate to mCandidateList, ensuring that it has the same circumstance property as everyone else.
     *
     * @throws MultipleCircumstancePropertiesException
     *          if another candidate was added with a different circumstance property.
     */
    private void add(final RuleCandidate aCandidate)
      throws DatabaseException
      {
      // 1.) check the circumstance property.
      final String circumstanceProperty = aCandidate.getCircumstanceProperty();

      // The first non-null circumstance property is adopted. A null property never conflicts,
      // while a second, different non-null property raises an exception, so all kept candidates
      // share one property.
      if (mCircumstanceProperty == null)
        {
        mCircumstanceProperty = circumstanceProperty;
        }
      else if (circumstanceProperty != null)
        {
        if (!circumstanceProperty.equals(mCircumstanceProperty))
          {
          // This candidate has a circumstance property that does not match mCircumstanceProperty.
          throw new MultipleCircumstancePropertiesException(mCircumstanceProperty,
                                                            circumstanceProperty);
          }
        }

      // 2.) add it to mCandidateList.
      mCandidateList.add(aCandidate);
      mBestRuleSetMap.put(aCandidate.getCircumstanceVal(),
                          aCandidate.getRuleset());

      // 3.) Make this item the "best class" seen so far.
      mBestClass = (ClassDefinitionImpl)aCandidate.getObjectClass();
      }

    /**
     * Keep track of the earliest expiration date.  That is, if mExpirationTime is null, this date
     * is the first one we've seen -- set this as mExpirationTime.
     * Otherwise, if this date is after mExpirationTime, keep mExpirationTime.  If this date is
     * before mExpirationTime, set this date as mExpirationTime.
     */
    private void updateRuleExpirationDate(final Date aDate)
      {
      if (aDate != null)
        {
        if (mExpirationTime == null)
          {
          mExpirationTime = aDate;
          }
        else
          {
          // This keeps the earlier of the two dates, so mExpirationTime only moves earlier.
          // Example: a stored June date and an incoming May date give May.
          mExpirationTime = (aDate.compareTo(mExpirationTime) > 0) ?
                            mExpirationTime :
                            aDate;
          }
        }
      }
    }

  /**
   * This class holds the second-level candidates, grouped by circumstance value.
   */
  private static class RuleResolutionSecondLevelCandidatesForCircumstancesMap
    {
    /**
     * A Map that will get circumstance values as keys (null means undefined) with the value being the candidates for
     * that circumstance (that is, the best version(s)).
     */
    private final Map mCandidateMap;

    private String mCircumstanceProperty;

    private Date mExpirationDate;

    /**
     * Get an instance.
     * @param aExpirationTime a Date object.  This object must not change once passed to this constructor.
     */
    RuleResolutionSecondLevelCandidatesForCircumstancesMap(final Date aExpirationTime)
      {
      mCandidateMap = new HashMap();
      mCircumstanceProperty = null;
      mExpirationDate = aExpirationTime;

      // Put an entry for nothing.
      mCandidateMap.put(null,
                        new CandidateListForCircumstance());
      }

    /**
     * Consider a new candidate to put into this map.
     */
    void consider(final RuleCandidate aCandidate)
      throws DatabaseException
      {
      if (!checkCircumstanceProperty(aCandidate))
        {
        oLog.error("Two circumstance properties were found for a rule: " + aCandidate.getCircumstanceProperty() +
                   " and " + mCircumstanceProperty + ".");

        throw new MultipleCircumstancePropertiesException(aCandidate.getCircumstanceProperty(),
                                                          mCircumstanceProperty);
        }

      CandidateListForCircumstance candidateList;
      // Grouping is by property, not value. A candidate with a property but a null value still
      // goes into the map under a null key through get(circumstanceVal).
      if (aCandidate.getCircumstanceProperty() == null)
        {
        // This is a regular, non-circumstance candidate.  Add it to the default list.
        candidateList = (CandidateListForCircumstance)mCandidateMap.get(null);
        }
      else
        {
        final String circumstanceVal = aCandidate.getCircumstanceVal();

        // Get the candidate list for this circumstance value.
        candidateList = (CandidateListForCircumstance)mCandidateMap.get(circumstanceVal);
        if (candidateList == null)
          {
          candidateList = new CandidateListForCircumstance();
          mCandidateMap.put(circumstanceVal,
                            candidateList);
          }
        }

      // Let the candidate-list sort this candidate.
      candidateList.consider(aCandidate);

      // The map's expiration is the earliest across all circumstance lists, seeded with the
      // first-level list's expiration from the constructor.
      updateExpirationDate(candidateList.getExpirationDate());
      }

    /**
     * Get an entry set for all entries found.
     */
    Set entrySet()
      {
      return mCandidateMap.entrySet();
      }

    /**
     * Fill in the information about the parts of this object -- the circumstance property and expiration time.
     */
    void fillInRuleResolutionInfo(final RuleResolutionInformation aRuleInfo)
      {
      aRuleInfo.mCircumstanceProperty = mCircumstanceProperty;
      aRuleInfo.mExpirationDate = mExpirationDate;
      aRuleInfo.mIsRule = true;
      }

    private boolean checkCircumstanceProperty(final RuleCandidate aCandidate)
      throws DatabaseException
      {
      // Remember the first circumstance property seen; a different one is an error.
      if (mCircumstanceProperty == null)
        {
        if (aCandidate.getCircumstanceProperty() != null)
          {
          mCircumstanceProperty = aCandidate.getCircumstanceProperty();
          }
        }
      else if (aCandidate.getCircumstanceProperty() != null &&
               !aCandidate.getCircumstanceProperty().equals(mCircumstanceProperty))
        {
        return false;
        }

      return true;
      }

    /**
     * Keep track of the earliest expiration date.  That is, if mExpirationDate is null, this date
     * is the first one we've seen -- set this as mExpirationDate.
     * Otherwise, if this date is after mExpirationDate, keep mExpirationDate.  If this date is
     * before mExpirationDate, set this date as mExpirationDate.
     */
    private void updateExpirationDate(final Date aDate)
      {
      // Keep the earliest expiration date.
      if (aDate != null)
        {
        if (mExpirationDate == null)
          {
          mExpirationDate = aDate;
          }
        else
          {
          // This keeps the minimum; equal dates leave the value unchanged in effect.
          mExpirationDate = aDate.compareTo(mExpirationDate) > 0 ? mExpirationDate : aDate;
          }
        }
      }

    /**
     * A list of nonconflicting candidates for a particular circumstance value (or null).
     * Only the candidates with the best start and end dates are kept.
     * <p/>
     * If the list has more than one element, there are multiple versions; if it has one, that is
     * the only nonconflicting version.
     */
    static class CandidateListForCircumstance
      {
      /**
       * The logger for this class.
       */
      private final static LogHelper oLog = new LogHelper(CandidateListForCircumstance.class);

      private final List mCandidates;

      private ClassDefinitionImpl mBestClass = null;

      /**
       * The earliest date at which these candidates must be re-read.
       */
      protected Date mExpirationDate = null;

      /**
       * The end date of the best instance so far.
       */
      private Date mBestEndDate = null;

      /**
       * The start date of the best instance so far.
       */
      private Date mBestStartDate = null;

      /**
       * Create a blank instance of a CandidateListForCircumstance.
       */
      CandidateListForCircumstance()
        {
        mCandidates = new LinkedList();
        }

      /**
       * Consider putting aCandidate in the list.  If it is better than who is in the current list, replace the old list
       * with him.  If he is a worse instance than the best one in the list, get rid of him.
       * If he is as good as who is in the list, add him to the list.
       *
       * @param aCandidate
       *
       * @throws DatabaseException
       */
      void consider(final RuleCandidate aCandidate)
        throws DatabaseException
        {
        final Date candidateStartDate = aCandidate.getStartDate();
        final Date candidateEndDate = aCandidate.getEndDate();

        // If we haven't seen a non-null end date, but this one is non-null...
        if ((mBestEndDate == null && candidateEndDate != null) ||
            // Or if this one has an end date before our best info at this time...
            (mBestEndDate != null && candidateEndDate != null && candidateEndDate.before(mBestEndDate)))
          {
          // aCandidate replaces *everything* in the list.
          clearAndAdd(aCandidate);

          return;
          }

        // If it has the same end date as mBestEndDate,
        if ((candidateEndDate == null && mBestEndDate == null) ||
            (candidateEndDate != null && mBestEndDate != null && candidateEndDate.equals(mBestEndDate)))
          {
          // Keep track of the earliest expiration date.
          updateRuleExpirationDate(candidateEndDate);

          // Compare the start times.  If this one is more constraining, he replaces all existing candidates.
          if ((mBestStartDate == null && candidateStartDate != null) ||
              (mBestStartDate != null && candidateStartDate != null && candidateStartDate.after(mBestStartDate)))
            {
            // new info; highest date
            // more constraining
            // aCandidate replaces *everything* in the list.
            clearAndAdd(aCandidate);
            }

            // If aCandidate has the same start time,
            // add him to the others in the list.
          else if ((mBestStartDate == null && candidateStartDate == null) ||
                   (mBestStartDate != null && candidateStartDate != null &&
                    mBestStartDate.equals(candidateStartDate)))
            {
            add(aCandidate);
            }
          }
        else
          {
          updateRuleExpirationDate(candidateEndDate);
          }
        }

      /**
       * Get the earliest date at which these candidates must be re-read.
       */
      Date getExpirationDate()
        {
        return mExpirationDate;
        }

      /**
       * Get the number of items in the list.
       */
      int size()
        {
        return mCandidates.size();
        }

      /**
       * Get an iterator for the candidates in this list.
       */
      Iterator iterator()
        {
        return mCandidates.iterator();
        }

      /**
       * Get the first element in the list. If you know you
       * used clearAndAdd(), you know this is the BEST one.
       * Also, if you know this list's size() is one, you know
       * this is the only one in the list.
       */
      RuleCandidate get()
        {
        // This assumes a non-empty list; callers check size() first.
        return (RuleCandidate)mCandidates.get(0);
        }

      /**
       * Add a candidate to our list.
       */
      protected void add(final RuleCandidate aCandidate)
        throws DatabaseException
        {
        mCandidates.add(aCandidate);
        }

      /**
       * Clear the list and add this candidate.
       */
      protected void clearAndAdd(final RuleCandidate aCandidate)
        throws DatabaseException
        {
        // The best dates are replaced, not merged, so the new candidate sets the bar for all later
        // ones.
        mCandidates.clear();

        // Update our information for the best instance
        mBestStartDate = aCandidate.getStartDate();
        mBestEndDate = aCandidate.getEndDate();

        // Keep track of the earliest expiration date.
        updateRuleExpirationDate(mBestEndDate);

        add(aCandidate);
        }

      /**
       * Keep track of the earliest expiration date.  That is, if mExpirationDate is null, this date
       * is the first one we've seen -- set this as mExpirationDate.
       * Otherwise, if this date is after mExpirationDate, keep mExpirationDate.  If this date is
       * before mExpirationDate, set this date as mExpirationDate.
       */
      private void updateRuleExpirationDate(final Date aDate)
        {
        if (aDate != null)
          {
          if (mExpirationDate == null)
            {
            mExpirationDate = aDate;
            }
          else
            {
            // This keeps the minimum. It is called for both kept and dropped end dates, so any end
            // date seen can force a re-read.
            mExpirationDate = aDate.compareTo(mExpirationDate) > 0 ?
                              mExpirationDate :
                              aDate;
            }
          }
        }
      }
    }
  }
