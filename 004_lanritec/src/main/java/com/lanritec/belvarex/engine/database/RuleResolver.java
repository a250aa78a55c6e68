/*
 * Resolves a rule reference from a class, an instance name and an ordered ruleset list. The
 * family's rows are read from the class's table and built into an ordered candidate collection,
 * which is cached per class, name and ruleset list. A chooser then walks that collection: the
 * first version it accepts wins, ties with that version raise an exception, and a blocked winner
 * gives null. A second group of methods checks rule keys before a save, using short family pages
 * and the ruleset prerequisites gathered recursively from ruleset version pages. Most database
 * loops retry after a ConnectionException when no transaction is open and failover is enabled for
 * that database.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RuleChooser;
import com.lanritec.belvarex.priv.database.RuleResolutionCandidates;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.BadTableMappingException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.ConnectionException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.MultipleCircumstancePropertiesException;
import com.lanritec.belvarex.pub.database.MultipleRuleVersionException;
import com.lanritec.belvarex.pub.database.NoRuleVersionWithoutCircumstanceException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.RuleSet;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.PRDateTimeUtils;
import com.lanritec.belvarex.util.RuleSetSpecificationImpl;
import com.lanritec.belvarex.util.RulesetList;

import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Utility class to resolve rule references (i.e., determine the best choice for rule classes)
 *
 *  - resolveRuleWithoutCircumstances:  resolve a rule using only its date range
 *
 *  - resolveRule:  get the rule for the given class and instance
 *
 *  - findClosestVersion:   given a rule page and a list of RuleSets, return the page of the
 *     first candidate found for that rule's family, if one can be found.
 *
 *  - getDependentRuleSetList:  given the ruleset's version, get the list of dependent rulesets
 *
 *  - getRulesInFamily:  list all of the rule versions that match a particular rule family.
 *     This method is used in the validation routines.
 */

public final class RuleResolver
{

public static final String COPYRIGHT = "Copyright (c) 2003  Sample Vendor Co.";

/**
 * Evaluated during static initialisation, so the revision string is registered with ModuleVersion
 * once for each load of the class.
 */
public static final String VERSION = ModuleVersion.register(
  "$Id: RuleResolver.java,v 1.100 2007/05/01 15:34:55 devuser Exp $");

/**
 * Every debug call in this class is guarded by isDebugEnabled, so the message strings are only
 * concatenated when debug logging is on.
 */
private static final LogHelper oLog = new LogHelper(RuleResolver.class);

/**
 * Columns that a RuleCandidate already carries from the first-level query.
 * resolveRuleAndGetSelectedProperties checks a requested column list against this with
 * containsAll, to decide whether a page can be built from the candidate alone without reading the
 * row again. pxObjClass is not in this list, so a request that names it takes the open path.
 */
final private static Collection oRuleResolutionProperties = Arrays.asList(new String[] {
  "pzInsKey",
  "pyRuleStarts",
  "pyRuleSet",
  "pyRuleSetVersion",
  "pyClassName",
  "pyRuleAvailable",
  "pyRuleEnds",
  "pyCircumstanceProp",
  "pyCircumstanceVal",
  "pyCircumstanceDateProp",
  "pyCircumstanceDate" });

/**
 * Picks the best version of a rule with a chooser that has no circumstance overrides and uses the
 * current date. Returns the full page with its DB open time set, or null when there are no
 * candidates or the winner is blocked. A non-empty aExcludeHandles makes the candidate lookup
 * bypass the cache. filterCachedCandidates can throw MultipleRuleVersionException on a tie, or
 * NoRuleVersionWithoutCircumstanceException when candidates exist but none applies.
 */
static ClipboardPage resolveRule(ClassDefinitionImpl aClass,
                                 String              aInstanceName,
                                 RulesetList         aRuleSetList,
                                 Collection          aExcludeHandles,
                                 DatabaseImpl        aDB)
  throws DatabaseException
{
  ClipboardPage result;
  // Cached per class, name and ruleset list unless exclusions are given; the collection is in the
  // order that the candidate list builds.
  Collection firstLevelResults = getFirstLevelCandidates(aClass,  aInstanceName,  aRuleSetList, aExcludeHandles, aDB).getCandidates();

  // Empty when the family has no usable version, when the cache holds a not-found marker, or when
  // the name is too long for the pxInsId column.
  if (firstLevelResults.isEmpty())
    {
      return null;
    }
  else
    {
      // aDB.getThread() is called unconditionally here, so aDB must be non-null whenever any
      // candidates exist.
      RuleChooser ruleChooser = new RuleChooserImpl(null, null, new Date(), aDB.getThread());
      RuleCandidate candidate = filterCachedCandidates(aClass, aInstanceName, firstLevelResults, ruleChooser, aDB);

      // A null candidate at this point means that the chosen version is blocked; the other
      // failures of filterCachedCandidates are exceptions.
      result = (candidate == null) ? null : candidate.getPage(aDB == null ? null : aDB.getThread());
    }

  if (oLog.isDebugEnabled())
    {
      oLog.debug("Requested Rule " + aClass.getName() + " " + aInstanceName);

      if (result == null)
        {
          oLog.debug("\tnot found");
        }
      else
        {
          // The page is wrapped in a PageRuleCandidate only so that its toString can describe the
          // returned version in the log.
          PageRuleCandidate resultCandidate = new PageRuleCandidate(result);
          oLog.debug("\treturned Rule " + resultCandidate);
        }
    }


  // The stamp is set only on a returned page. The cast requires every page produced here to
  // implement ClipboardPageAPI.
  if (result != null)
    ((ClipboardPageAPI)result).setDBOpenTime(new Date());

  return result;
}

/**
 * Chooses a version the same way as resolveRule, but with no exclusions, and returns as little as
 * possible. If every requested column is a resolution property, the page is built from the
 * candidate. Otherwise a full page cached under the handle is used, or else only aColumns are read
 * by handle.
 */
static ClipboardPage resolveRuleAndGetSelectedProperties(ClassDefinitionImpl aClass,
                                                         String              aInstanceName,
                                                         RulesetList         aRuleSetList,
                                                         String[]            aColumns,
                                                         DatabaseImpl        aDB)
  throws DatabaseException
{
  ClipboardPage result = null;

  // Passing null for the exclusions lets the first-level lookup use the cache.
  Collection firstLevelResults = getFirstLevelCandidates(aClass,  aInstanceName,  aRuleSetList, null, aDB).getCandidates();

  if (firstLevelResults.isEmpty())
    {
      return null;
    }

  RuleChooser ruleChooser = new RuleChooserImpl(null, null, new Date(), aDB.getThread());
  RuleCandidate candidate = filterCachedCandidates(aClass, aInstanceName, firstLevelResults, ruleChooser, aDB);

  // Null means that the winner is blocked, because filterCachedCandidates returns null in that
  // case and throws for ties or for no applicable version.
  if (candidate == null)
    return null;

  // For example, a column list of {"pzInsKey", "pyRuleSet"} is fully contained, so no further read
  // happens. Any column outside oRuleResolutionProperties sends the call to the cache or to
  // Opener.
  if (oRuleResolutionProperties.containsAll(Arrays.asList(aColumns)))
    {
      // The synthesized page holds the resolution fields plus pxObjClass and nothing else, so
      // callers must not expect other properties on it.
      result = createPageFromRuleResolutionProperties(candidate, aDB);
    }
  else
    {
      CacheContainer theCache = CacheContainer.getInstance();
      // This is a second cache lookup, keyed by the chosen handle and not by the family name used
      // in the first-level lookup.
      if (theCache.enabled(null))
        {
          //** Check the cache again by handle to see if we have the complete page
          CachedItem item = theCache.get(aClass, candidate.getHandle(), aDB);
          if (item != null)
            {
              // A hit returns the whole cached page, which can hold more properties than aColumns
              // asked for; a cached not-found short-circuits to null without a database read.
              if (item.isCacheHit())
                return item.getPage();
              else if (item.isCachedNotFound())
                return null;
            }
        }
      // Reads the row by handle, limited to aColumns; this path does not set the DB open time that
      // resolveRule sets.
      result = Opener.openData(aClass, null, candidate.getHandle(), null, aColumns, false, false, false, aDB);
    }

  return result;
}


/**
 * Builds a new thread page from a candidate's fields alone. Optional fields that are null are left
 * off the page instead of being written as empty strings. The date fields are formatted with the
 * database's DateFormat.
 */
private static ClipboardPage createPageFromRuleResolutionProperties(RuleCandidate aCandidate, DatabaseImpl aDB)
{
  ClipboardPage result = aDB.getThread().createPage(null, null);

  DateFormat dateFormatter = aDB.getDateFormat();

  // pzInsKey, pyRuleSet, pyRuleSetVersion, pyRuleAvailable and pxObjClass are written
  // unconditionally, so getRuleset() and getInstanceClass() must be non-null and getAvailability()
  // is expected.
  result.putString("pzInsKey", aCandidate.getHandle());
  if (aCandidate.getStartDate() != null)
    result.putString("pyRuleStarts", dateFormatter.format(aCandidate.getStartDate()));

  result.putString("pyRuleSet", aCandidate.getRuleset().getName());
  result.putString("pyRuleSetVersion", aCandidate.getRuleset().getVersionString());

  // A candidate without an object class leaves pyClassName unset; the SQL builder selects
  // pyClassName only for classes that use inheritance.
  if (aCandidate.getObjectClass() != null)
    result.putString("pyClassName", aCandidate.getObjectClass().getName());

  result.putString("pyRuleAvailable", aCandidate.getAvailability());
  if (aCandidate.getEndDate() != null)
    result.putString("pyRuleEnds", dateFormatter.format(aCandidate.getEndDate()));

  if (aCandidate.getCircumstanceProperty() != null)
    result.putString("pyCircumstanceProp", aCandidate.getCircumstanceProperty());

  if (aCandidate.getCircumstanceVal() != null)
    result.putString("pyCircumstanceVal", aCandidate.getCircumstanceVal());
  if (aCandidate.getCircumstanceDateProperty() != null)
    {
      result.putString("pyCircumstanceDateProp", aCandidate.getCircumstanceDateProperty());
    }
  if (aCandidate.getCircumstanceDate() != null)
    {
      result.putString("pyCircumstanceDate", dateFormatter.format(aCandidate.getCircumstanceDate()));
    }

  // pxObjClass comes from the instance class, that is the rule class that was searched, and not
  // from the object class in pyClassName.
  result.putString("pxObjClass", aCandidate.getInstanceClass().getName());

  return result;
}

/**
 * Chooses the winning version with caller-supplied overrides for the circumstance value, the
 * circumstance date and the effective date, and returns only its pzInsKey without opening the
 * page. It returns null when there are no candidates or the winner is blocked; ties and cases
 * where nothing applies throw, as in filterCachedCandidates.
 */
static String findBestRuleHandle(ClassDefinitionImpl aClass, String aInstanceName,
                                                 RulesetList aRuleSetList,
                                                 String aCircumstanceOverride,
                                                 Date aCircumstanceDateOverride,
                                                 Date aDateOverride,
                                                 DatabaseImpl aDB)
  throws DatabaseException
{
  String result;

  Collection firstLevelResults = getFirstLevelCandidates(aClass,  aInstanceName,  aRuleSetList, null, aDB).getCandidates();

  if (firstLevelResults.isEmpty())
    {
      result = null;
    }
  else
    {
      // A null aDateOverride falls back to the current time. The circumstance overrides are passed
      // on as given, null included.
      RuleChooser ruleChooser = new RuleChooserImpl(aCircumstanceOverride, aCircumstanceDateOverride, aDateOverride == null ? new Date() : aDateOverride, aDB.getThread());
      RuleCandidate candidate = filterCachedCandidates(aClass, aInstanceName, firstLevelResults, ruleChooser, aDB);
      if (oLog.isDebugEnabled())
        {
          oLog.debug("Requested Rule " + aClass.getName() + " " + aInstanceName);
          if (candidate == null)
            {
              oLog.debug("\tnot found");
            }
          else
            {
              oLog.debug("\treturned Rule " + candidate.getHandle());
            }
        }
      // Only the handle is taken from the candidate, so no clipboard page is created in this
      // method.
      result = candidate == null ? null : candidate.getHandle();
    }

  return result;
}

/**
 * Differs from resolveRule in the chooser it uses, a RuleDateRangeChooser for the current date,
 * and in using the cache without exclusions. It does not stamp the open time and does not log the
 * outcome.
 */
static ClipboardPage resolveRuleWithoutCircumstances(ClassDefinitionImpl aClass,
                                                     String              aInstanceName,
                                                     RulesetList         aRuleSetList,
                                                     DatabaseImpl        aDB)
  throws DatabaseException
{
  ClipboardPage result;
  Collection firstLevelResults = getFirstLevelCandidates(aClass,  aInstanceName,  aRuleSetList, null, aDB).getCandidates();

  if (firstLevelResults.isEmpty())
    {
      result = null;
    }
  else
    {
      RuleChooser ruleChooser = new RuleDateRangeChooser(new Date());
      RuleCandidate candidate = filterCachedCandidates(aClass, aInstanceName, firstLevelResults, ruleChooser, aDB);

      result = (candidate == null) ? null : candidate.getPage(aDB == null ? null : aDB.getThread());
    }

  return result;
}

/**
 * Derives the instance name from an existing rule page and returns the page of the first candidate
 * in collection order. No chooser is applied, and there is no availability or tie check, so a
 * blocked or qualified version can be returned. Non-empty aExcludeHandles are handed to the
 * candidate list and bypass the cache.
 */
static ClipboardPage findClosestVersion(ClipboardPage aRule,
                                        ClassDefinitionImpl aClass,
                                        RulesetList aRuleSetList,
                                        Collection aExcludeHandles,
                                        DatabaseImpl aDB)
  throws DatabaseException
{
  ClipboardPage result = null;
  String instanceName = InstanceName.getInstanceName(aRule, aClass);
  Collection firstLevelResults =
    getFirstLevelCandidates(aClass,  instanceName,  aRuleSetList, aExcludeHandles, aDB).getCandidates();

  if (!firstLevelResults.isEmpty())
    {
      // The first element is taken without filtering; an empty collection leaves result null.
      RuleCandidate candidate = (RuleCandidate)firstLevelResults.iterator().next();
      // aDB must be non-null here, since getThread is called on it directly.
      result = candidate.getPage(aDB.getThread());
    }

  return result;
}

/**
 * Walks the prerequisite graph depth first from aRuleset. It appends each prerequisite spec once
 * to aRuleSetSpecs, in discovery order, and records every resolved name:version in
 * aRuleSetsEncountered so that cycles and repeated visits stop. For example, A requiring B and C,
 * with B requiring C, gives [B, C] and resolves C once. Database errors become PRRuntimeException,
 * while bad prerequisite specs are logged and skipped.
 */
static void addDependentRulesets(RuleSetSpecificationImpl aRuleset, List aRuleSetSpecs, Set aRuleSetsEncountered, DatabaseImpl aDB)
{
  ClipboardPage rulesetPage;
  try
    {
      rulesetPage = getHighestRuleSetMatchingSpec(aRuleset, aDB);
    }
  catch (DatabaseException ex)
    {
      // The method declares no checked exception, so database failures surface as unchecked
      // PRRuntimeException to every level of the recursion.
      throw new PRRuntimeException(ex);
    }
  // With no matching definition, this spec's prerequisites cannot be read; the spec may still
  // already be in aRuleSetSpecs because the caller added it before recursing.
  if (rulesetPage == null)
    {
      oLog.warn("There is a problem finding a RuleSet's prerequisites: there are no RuleSet definitions matching " + aRuleset);

      return;
    }

  // The visited key uses the version id stored on the chosen page, not the spec text. Two specs
  // that resolve to the same stored version, such as a major-only spec and a fuller one, are
  // therefore expanded once.
  String bestRuleSetName = StringUtils.concat(0,
                                              rulesetPage.getString("pyRuleSetName"), ":", rulesetPage.getString("pyRuleSetVersionID"));

  // Checked before the add so that a cycle such as A requiring B and B requiring A ends at the
  // second visit.
  if (aRuleSetsEncountered.contains(bestRuleSetName))
    return;

  aRuleSetsEncountered.add(bestRuleSetName);

  // Each element of the pyRequiresRuleSetVersion list property is one prerequisite spec string.
  Iterator prerequisiteIter = rulesetPage.getProperty("pyRequiresRuleSetVersion").iterator();

  while (prerequisiteIter.hasNext())
    {
      ClipboardProperty prerequisite = (ClipboardProperty)prerequisiteIter.next();

      String rulesetSpec = prerequisite.getStringValue();

      if (rulesetSpec.length() > 0)
        // skip empty prerequisite entries
        {
          try
            {
              RuleSetSpecificationImpl ruleset = RuleSetSpecificationImpl.getInstance(rulesetSpec);

              // The duplicate test relies on RuleSetSpecificationImpl equality, so the same spec
              // reached by two paths keeps its first position.
              if (!aRuleSetSpecs.contains(ruleset))
                aRuleSetSpecs.add(ruleset);

              // The base ruleset is still added to the list above, but its own prerequisites are
              // not followed.
              if (!ruleset.getName().equals(DatabaseImpl.getBaseRulesetName()))
                // now get its prereqs
                {
                  addDependentRulesets(ruleset, aRuleSetSpecs, aRuleSetsEncountered, aDB);
                }
            }
          catch (BadRulesetException ex)
            // just log a warning and ignore the bad ruleset
            {
              // The warning names both the ruleset being expanded and the bad spec text; the
              // remaining prerequisites are still processed.
              oLog.warn("Problem creating a ruleset context--there is a bad ruleset in the list of dependent rulesets for " + aRuleset + ": \"" + rulesetSpec + "\"; it will be ignored.");
            }
        }
    }
}

/**
 * Finds the ruleset version page for a spec. With a revision, i.e. when getRevision() is not -1,
 * it opens the exact version by key. Otherwise it selects all versions whose id starts with the
 * spec's version string and keeps the highest by compareTo. It returns null, with a warning, when
 * no row matches in the prefix case.
 */
private static ClipboardPage getHighestRuleSetMatchingSpec(RuleSetSpecificationImpl aRuleSetSpec, DatabaseImpl aDB)
  throws DatabaseException
{
  // on a connection failure outside a transaction, retry if failover is enabled for the database
  if (aRuleSetSpec.getRevision() != -1)
    {
      // find the exact ruleset version
      StringMap keys = new HashStringMap();

      // These three keys identify one ruleset version instance for aDB.open.
      keys.putString("pxObjClass", "Rule-Ruleset-Version");
      keys.putString("pyRuleSetName", aRuleSetSpec.getName());
      keys.putString("pyRuleSetVersionID", aRuleSetSpec.getVersionString());

      return aDB.open(keys, false);
    }
  else
    {
      // Each successful pass returns from inside the loop; it only goes round again through the
      // continue statements in the catch blocks.
      while (true)
        {
          DatabaseTableImpl storage = null;
          DatabasePreparedStatement stmt = null;
          try
            {
              // Storage for ruleset versions comes from the class map; its database name selects
              // the connection and is used again when the connection is returned.
              storage = ClassMap.getClassMap().getTableName("Rule-RuleSet-Version", aDB);
              // The table information decides below whether the pzPVStream column is read as a
              // Blob or as raw bytes.
              TableInformation tableInfo = TableInformationMap.getDBTableMap().get(storage, aDB);
              // Borrowed from this database's connection store and returned in the finally block
              // below, whatever happens.
              DatabaseConnection connection = aDB.getConnectionStore().getConnection(storage.getDBName());
              try
                {
                  // Column order matters: 1 is the name, 2 is the version id and 3 is the stream,
                  // and the loop reads them by position.
                  String query = StringUtils.concat(0,
                                                    "select pyRuleSetName, pyRuleSetVersionID, pzPVStream from ",
                                                    storage.getFullyQualifiedTableName(),
                                                    " where pxObjClass = 'Rule-RuleSet-Version' and pyRuleSetName = ? and pyRuleSetVersionID like ?");

                  if (oLog.isDebugEnabled())
                    {
                      oLog.debug("\tSubmitting query to find a ruleset version definition: " + query + "( " + aRuleSetSpec.getName() + ")");
                    }

                  stmt = connection.prepareStatement(query, "Rule-RuleSet-Version", "select", storage.getFullyQualifiedTableName());

                  stmt.setString(1, aRuleSetSpec.getName());
                  // The LIKE pattern is the spec's version string followed by %, so a spec version
                  // "02" matches stored ids such as "02-01-01" and "02-05-03".
                  stmt.setString(2, aRuleSetSpec.getVersionString() + "%");

                  try
                    {
                      DatabaseResultSet rulesetResultSet = stmt.executeQuery();

                      try
                        {
                          // Only the stream of the best row so far is kept, either as a Blob or as
                          // bytes depending on the table's stream type.
                          RuleSetSpecificationImpl bestRuleset = null;

                          String rulesetName = null;
                          String rulesetVersion = null;
                          byte[] bestRulesetBytes = null;
                          Blob bestRulesetBlob = null;

                          while (rulesetResultSet.next())
                            {
                              rulesetName = rulesetResultSet.getString(1);
                              rulesetVersion = rulesetResultSet.getString(2);

                              // A spec built from each row's name and version id is what compareTo
                              // uses to rank the rows.
                              RuleSetSpecificationImpl ruleset = RuleSetSpecificationImpl.getInstance(rulesetName, rulesetVersion);

                              if (bestRuleset == null)
                                {
                                  bestRuleset = ruleset;
                                  // The length check applies when the first row's Blob is read;
                                  // the (int) cast below relies on the length fitting in a Java
                                  // array.
                                  if (tableInfo.getStreamType() == Types.BLOB)
                                    {
                                      bestRulesetBlob = rulesetResultSet.getBlob(3);
                                      // the stream must fit in a byte array
                                      if (bestRulesetBlob.length() > Integer.MAX_VALUE)
                                        throw new BadInstanceDataException("the database record for ruleset version definition " + rulesetName + ":" + rulesetVersion + "has a stream that is too long: " + bestRulesetBlob.length());
                                    }
                                  else
                                    {
                                      bestRulesetBytes = rulesetResultSet.getBytes(3);
                                    }
                                }
                              else
                                {
                                  // A strictly greater version replaces the best, and equal
                                  // versions keep the row seen first. For rows 02-01-01, 02-05-03
                                  // and 02-03-00 the result is 02-05-03.
                                  if (ruleset.compareTo(bestRuleset) > 0)
                                    {
                                      bestRuleset = ruleset;
                                      if (tableInfo.getStreamType() == Types.BLOB)
                                        {
                                          bestRulesetBlob = rulesetResultSet.getBlob(3);
                                        }
                                      else
                                        {
                                          bestRulesetBytes = rulesetResultSet.getBytes(3);
                                        }
                                    }
                                }
                            }

                          if (bestRuleset == null)
                            // no matching ruleset version definition: warn and carry on without it
                            {
                              oLog.warn("There is a problem finding a prerequisite ruleset when opening a ruleset context; it will be ignored: " + aRuleSetSpec);

                              return null;
                            }
                          else
                            {
                              // The page comes from the factory's pool and is filled from the
                              // chosen row's serialized stream.
                              ClipboardPage rulesetPage = ClipboardPageFactory.acquire();

                              // When bestRulesetBytes is null the Blob is read from offset 1,
                              // which is JDBC's first byte, for its full length. A stream that
                              // cannot be decoded is reported as BadInstanceDataException naming
                              // the ruleset and version.
                              try
                                {
                                  ((ClipboardPageAPI)rulesetPage).adoptStreamForm(bestRulesetBytes == null ? bestRulesetBlob.getBytes(1, (int)bestRulesetBlob.length()) : bestRulesetBytes);

                                  return rulesetPage;
                                }
                              catch (InvalidStreamError ex)
                                {
                                  throw new BadInstanceDataException(ex, "the database record for ruleset version definition "
                                                                     + rulesetName + ":" + rulesetVersion + "has a bad stream: " + ex.getMessage());
                                }
                            }
                        }
                      finally
                        {
                          // Closed in reverse order of opening: the result set here, then the
                          // statement, then the connection goes back to the store.
                          rulesetResultSet.close();
                        }
                    }
                  finally
                    {
                      stmt.close();
                    }
                }
              finally
                {
                  aDB.getConnectionStore().returnConnection(connection, storage.getDBName());
                }
            }
          catch (SQLException ex)
            {
              // Converts the SQLException into a DatabaseException carrying the database name and,
              // when a statement exists, its SQL and bound values.
              DatabaseException dbEx =
                ExceptionInformation.createExceptionDueToDBFailure(ex,
                                                                   30,
                                                                   "problem encountered when reading ruleset versions from the database",
                                                                   storage.getDBName(),
                                                                   stmt == null
                                                                   ? null
                                                                   : stmt.getPreparedStatementSQL(),
                                                                   stmt == null
                                                                   ? null
                                                                   : stmt.getInserts());

              // A failure inside an open transaction is rethrown at once; retrying is only
              // attempted outside a transaction.
              if (aDB.getConnectionStore().isInTransaction())
                {
                  throw dbEx;
                }
              else if ( dbEx instanceof ConnectionException)
                {
                  // A converted exception that is a ConnectionException is retried only when
                  // failover is enabled for the database it names; every other case propagates.
                  if (ConnectionManager.isFailoverEnabledForDB(((ConnectionException)dbEx).getDBName()))
                    continue;
                  else
                    throw dbEx;
                }
              else
                {
                  throw dbEx;
                }
            }
          catch (ConnectionException dbEx)
            {
              // A ConnectionException thrown directly, for example by the connection store,
              // follows the same transaction and failover rules as the converted one above.
              if (aDB.getConnectionStore().isInTransaction())
                {
                  throw dbEx;
                }
              else
                {
                  if (ConnectionManager.isFailoverEnabledForDB(dbEx.getDBName()))
                    continue;
                  else
                    throw dbEx;
                }
            }
        }
    }
}

/**
 * Returns the full first-level candidate structure, statistics included, with the cache allowed
 * and no chooser applied.
 */
static RuleResolutionCandidates openAllVersions(ClassDefinitionImpl aInstanceClass, String aInstanceName, RulesetList aRuleSetList, DatabaseImpl aDB)
  throws DatabaseException
{
  RuleResolutionCandidates candidates = getFirstLevelCandidates(aInstanceClass, aInstanceName, aRuleSetList, null, aDB);

  return candidates;
}

/**
 * Returns the version treated as the family default, which is the last candidate in collection
 * order. A qualified last candidate raises NoRuleVersionWithoutCircumstanceException, a last
 * candidate as good as the one before it raises MultipleRuleVersionException, a blocked one gives
 * null and no candidates gives null. Only the final two candidates are compared.
 */
static ClipboardPage openDefaultRule(ClassDefinitionImpl aInstanceClass, String aInstanceName, RulesetList aRuleSetList, DatabaseImpl aDB)
  throws DatabaseException
{
  Collection candidates = getFirstLevelCandidates(aInstanceClass, aInstanceName, aRuleSetList, null, aDB).getCandidates();

  Iterator candidateIter = candidates.iterator();

  RuleCandidate last = null;
  RuleCandidate secondToLast = null;
  // Only the last two candidates are remembered as the iterator is drained; the earlier ones are
  // not examined.
  while (candidateIter.hasNext())
    {
      secondToLast = last;
      last = (RuleCandidate)candidateIter.next();
    }

  if (last == null)
    {
      return null;
    }
  else
    {
      // A qualified final candidate means that the family has no version usable without a
      // circumstance.
      if (last.isQualified())
        {
          throw new NoRuleVersionWithoutCircumstanceException(aInstanceClass.getName(), aInstanceName);
        }
      else
        {

          if (secondToLast == null)
            {
              // With a single candidate there is nothing to tie with, so only the blocked check
              // applies.
              return last.getAvailability().equals("Blocked")?null:last.getPage(aDB.getThread());
            }
          else
            {
              // The tie test compares the last candidate only with the candidate immediately
              // before it.
              if (RuleChooserImpl.rulesAreAsGood(secondToLast, last))
                {
                  // The exception carries the pages of both tied versions, in collection order.
                  ArrayList versions = new ArrayList(2);

                  versions.add(secondToLast.getPage(aDB.getThread()));
                  versions.add(last.getPage(aDB.getThread()));

                  throw new MultipleRuleVersionException(versions);
                }
              else
                {
                  return last.getAvailability().equals("Blocked")?null:last.getPage(aDB.getThread());
                }
            }
        }
    }
}

/**
 * Returns the family's candidates, from the cache when possible and otherwise from the database. A
 * cached not-found marker gives an empty collection. A hit whose collection is null falls through
 * to the database. A fresh result is written back to the cache when caching is in use, even when
 * it has no candidates.
 */
private static RuleResolutionCandidates getFirstLevelCandidates(ClassDefinitionImpl aClass,
                                                                String              aInstanceName,
                                                                RulesetList         aRuleSetList,
                                                                Collection          aExcludeHandles,
                                                                DatabaseImpl        aDB)
  throws DatabaseException
{
  CacheContainer theCache = CacheContainer.getInstance();
  boolean cacheEnabled = theCache.enabled(null);

  // The cache key has no exclusion list, so any exclusions turn off both reading and writing.
  // Otherwise an excluded result could be stored under the plain key, or a plain result served to
  // an excluding caller.
  boolean useCache = cacheEnabled && (aExcludeHandles == null || aExcludeHandles.size() == 0);

  RuleResolutionCandidates results = null;
  boolean wasInCache = false;
  CachedItem item = null;

  if (useCache)
    {
      item = theCache.get(aClass, aInstanceName, aRuleSetList, aDB);
    }

  if (useCache && item != null)
    {
      if (item.isCachedNotFound())
        {
          // The empty result is built here with new statistics, so nothing from the cached entry
          // is carried into it.
          return new RuleResolutionCandidates(Collections.EMPTY_LIST,
                                              new RuleResolutionStatistics(false));
        }
      else if (item.isCacheHit())
        {
          Collection cachedItems = item.getRuleCollection();

          // A hit with no collection is treated as a miss, so the database is queried and the
          // entry is written again.
          if (cachedItems == null)
            {
              wasInCache = false;
            }
          else
            {
              results = new RuleResolutionCandidates(cachedItems, item.getRuleResolutionStats());
              wasInCache = true;
            }
          item = null;
        }
    }

  if (! wasInCache)
    {
      // The argument order differs from this method's own: the exclusions come before the ruleset
      // list.
      results = lookupFirstLevelCandidates(aClass, aInstanceName, aExcludeHandles, aRuleSetList, aDB);

      if (useCache)
        {
          // Stored under the same class, name and ruleset list key that was looked up above.
          theCache.put(aClass, aInstanceName, aRuleSetList, results);
        }
    }

  return results;

}

/**
 * Scans the candidates in order, and the first one the chooser accepts wins. The candidates right
 * after it are then checked with rulesAreAsGood: any ties raise MultipleRuleVersionException
 * listing the winner and every consecutive tie. A blocked winner gives null, and candidates after
 * it are not tried. No accepted candidate raises NoRuleVersionWithoutCircumstanceException, and an
 * empty collection returns null.
 */
private static RuleCandidate filterCachedCandidates(ClassDefinition aInstanceClass,
                                                    String aInstanceName,
                                                    Collection aCandidates,
                                                    RuleChooser aRuleChooser,
                                                    DatabaseImpl aDB)
  throws DatabaseException
{
  // Remains null and is returned only when aCandidates is empty, because every non-empty path
  // returns or throws inside the loop.
  RuleCandidate result = null;
  Iterator candidateIter = aCandidates.iterator();

  if (candidateIter.hasNext())
    {
      do
        {
          RuleCandidate candidate = (RuleCandidate)candidateIter.next();

          if (aRuleChooser.ruleApplies(candidate))
            {
              Collection duplicates = null;

              // The tie scan advances the same iterator as the outer loop; this is harmless
              // because the outer loop always returns or throws once a candidate is accepted.
              while (candidateIter.hasNext())
                {
                  RuleCandidate potentialDuplicate = (RuleCandidate)candidateIter.next();
                  // Example: for candidates [A rejected, B accepted, C as good as B, D], C is
                  // added, the scan breaks at D, and the exception lists B and C.
                  if (RuleChooserImpl.rulesAreAsGood(candidate, potentialDuplicate))
                    {
                      if (duplicates == null)
                        {
                          duplicates = new ArrayList();
                          // The winner's page goes in first, and only when the first tie is found,
                          // so the list holds the winner followed by each tie.
                          duplicates.add(candidate.getPage(aDB == null ? null : aDB.getThread()));
                        }

                      duplicates.add(potentialDuplicate.getPage(aDB == null ? null : aDB.getThread()));
                    }
                  else
                    {
                      //** There may be more duplicates, but it doesn't matter
                      break;
                    }
                }

              if (duplicates != null)
                {
                  throw new MultipleRuleVersionException(duplicates);
                }

              // A blocked winner ends resolution with null; lower candidates are not tried as a
              // fallback.
              if (candidate.getAvailability().equals("Blocked"))
                {
                  if (oLog.isDebugEnabled())
                    {
                      oLog.debug("\tRejecting Rule because it is blocked");
                    }
                  return null;
                }
              else
                {
                  return candidate;
                }
            }
        }
      while (candidateIter.hasNext());

      // Reached when the chooser rejected every candidate.
      throw new NoRuleVersionWithoutCircumstanceException(aInstanceClass.getName(), aInstanceName);
    }

  return result;

}

/**
 * Get all possible candidates for rule resolution from the database.
 */
private static FirstLevelCandidates lookupFirstLevelCandidates(ClassDefinitionImpl aClass,
                                                               String              aInstanceName,
                                                               Collection          aExcludeHandles,
                                                               RulesetList         aRulesetList,
                                                               DatabaseImpl        aDB)
  throws BadClassDefinitionException, ConfigurationException, DatabaseException
{

  if (oLog.isDebugEnabled())
    {
      oLog.debug("*** Rule Resolution opening instance " + aClass.getName() + " " + aInstanceName);
    }


  // Each pass takes a fresh connection and builds a fresh candidate list. Another pass happens
  // only through the continue in the ConnectionException handler below.
  while (true)
    {
      try
        {
          // with inheritance, the family name includes the object class name
          ClassDefinitionImpl objectClass = null;

          // The whole instance name is what the SQL builder uses to derive pxInsId, for
          // inheritance and plain classes alike.
          String restOfInstanceName = aInstanceName;

          // For inheritance classes the object class named inside the instance name is looked up.
          // A bad name is rethrown with the rule class's .pyClassName from its definition, or
          // "<def was null>" when it has no definition.
          if (aClass.usesInheritance())
            {
              InstanceName.InheritanceInstanceName nameParts =
                InstanceName.getPartsFromInheritanceInstanceName(aInstanceName);

              try
                {
                  objectClass = ClassMap.getClassMap().getDef(nameParts.mObjectClass);
                }
              catch (BadClassDefinitionException ex)
                {
                  String className = "<def was null>";
                  if (aClass.getDefinition() != null)
                    {
                      className = aClass.getDefinition().getString(".pyClassName");
                    }
                  throw BadClassDefinitionException.createBadObjectClassException(nameParts.mObjectClass,
                                                                                  "(RR)problem encountered when resolving rule with class [" + className + "]" + aClass.getName() + " and name " + aInstanceName, ex);
                }
            }


          // The rule class's table gives the database name used for the connection and for its
          // return.
          DatabaseTableImpl table = ClassMap.getClassMap().getTableName(
                                                                        aClass.getName(), aDB);

          String dbName = table.getDBName();
          DatabaseConnection connection;
          boolean connectionCameFromStore;

          // A null aDB takes a connection from the global connection manager; the flag records
          // which pool must get it back in the outer finally.
          if (aDB == null)
            {
              connection = DatabaseImpl.getConnectionManager().getConnection(dbName, null, false);
              connectionCameFromStore = false;
            }
          else
            {
              connection = aDB.getConnectionStore().getConnection(table.getDBName());
              connectionCameFromStore = true;
            }

          try
            {
              FirstLevelCandidates result = null;

              DatabasePreparedStatement stmt = null;

              DatabaseResultSet resultSet = null;

              try
                {
                  // This list collects the candidates; it is given the object class and the
                  // exclusions, and the rows are fed to it through consider.
                  FirstLevelCandidates candidateList = new FirstLevelCandidates(aClass, aInstanceName, aRulesetList, objectClass, aExcludeHandles);

                  // A null statement means that the name cannot match any row, and the empty list
                  // is returned.
                  stmt = getNonFilteringSQLToFindRuleCandidates(aClass, objectClass, restOfInstanceName, connection, aDB);

                  //If we got null from this method, then the instance name is invalid, so we should return empty.
                  if (stmt == null)
                    {
                      // The early return skips the statement and result-set cleanup, since neither
                      // exists, but the outer finally still returns the connection.
                      return candidateList;
                    }

                  try
                    {
                      resultSet = stmt.executeQuery();

                      try
                        {
                          // The read counter is chosen by class: Rule-Obj-Property uses the
                          // property read count, descendants of Rule-Declare- use the declarative
                          // count, and all others use the procedural count. With a null aDB there
                          // is no counter and no counting.
                          PALCount counter = null;
                          //*** PAL
                          if (aDB != null)
                            {
                              if (aClass.getName().equals("Rule-Obj-Property"))
                                {
                                  counter = (PALCount)((PALImpl)aDB.getThread().getPAL()).getStatVal(PALStatistic.oPropertyReadCount);
                                }
                              else if (ClassMap.getClassMap().isAncestorOf("Rule-Declare-", aClass.getName()))
                                {
                                  counter = (PALCount)((PALImpl)aDB.getThread().getPAL()).getStatVal(PALStatistic.oDeclarativeRuleReadCount);
                                }
                              else
                                {
                                  counter = (PALCount)((PALImpl)aDB.getThread().getPAL()).getStatVal(PALStatistic.oProceduralRuleReadCount);
                                }
                            }


                          DatabaseTableImpl tableName =
                            ClassMap.getClassMap().getTableName(
                                                                aClass.getName(), aDB);

                          TableInformationMap.getDBTableMap().get(
                                                                  tableName, aDB);

                          // The rows are sorted three ways: deleting rules are held to the end,
                          // qualified or hiding rules are considered at once, and plain
                          // unqualified rules are deferred.
                          Collection nonHidingRules = new ArrayList();
                          Collection deletingRules = new ArrayList();

                          while (resultSet.next())
                            {
                              // One increment for each row fetched, whatever kind of rule the row
                              // turns out to be.
                              if (counter != null)
                                counter.increment();

                              // Built from the current row of the result set, so it must be
                              // created before next() is called again.
                              RuleCandidate instance = new ResultSetRuleCandidate(resultSet, aClass);
                              if (instance.isDeletingRule())
                                //*** we only need to keep track of the ones that are from the ruleset we're using
                                //*** but we may encounter them after we would consider the one that they are deleting.
                                {
                                  RuleSet ruleset = instance.getRuleset();
                                  // A deleting rule from a ruleset outside the list is dropped and
                                  // so deletes nothing.
                                  if (aRulesetList.isRulesetInList(ruleset))
                                    {
                                      deletingRules.add(instance);
                                    }
                                }
                              else if (instance.isQualified() || instance.isHidingRule())
                                {
                                  // Qualified and hiding rules reach the candidate list in row
                                  // order, before any plain unqualified rule.
                                  candidateList.consider(instance);
                                }
                              else
                                {
                                  //** Hold off on looking at these, since an additional Hiding Rule might come along
                                  //   in a higher ruleset
                                  nonHidingRules.add(instance);
                                }
                            }

                          // Deferred plain rules are considered only after every qualified and
                          // hiding row. For rows [plain v1 in R1, hiding v2 in R2], consider sees
                          // v2 first and then v1, whatever the row order.
                          if (! nonHidingRules.isEmpty())
                            {
                              for (Iterator itr = nonHidingRules.iterator(); itr.hasNext();)
                                {
                                  candidateList.consider((RuleCandidate)itr.next());
                                }
                            }

                          if (! deletingRules.isEmpty())
                            {
                              // The cast holds because deletingRules is always created as an
                              // ArrayList above.
                              candidateList.removeDeletedRules((ArrayList)deletingRules);
                            }

                          // Runs after the deletions are applied and is the last change made to
                          // the list before it is returned and cached.
                          candidateList.truncateAfterDefault();

                          if (oLog.isDebugEnabled())
                            {
                              dumpCandidateList(candidateList.getCandidates());
                            }

                          result = candidateList;
                        }
                      finally
                        {
                          // Failures on close are only logged, so they neither replace the result
                          // nor mask an exception already in flight.
                          try
                            {
                              resultSet.close();
                            }
                          catch (SQLException ex)
                            {
                              oLog.warn("Problem closing a result set: " + ex.getMessage(), ex);
                            }
                        }
                    }
                  finally
                    {
                      try
                        {
                          stmt.close();
                        }
                      catch (SQLException ex)
                        {
                          oLog.warn("Problem closing a statement when resolving a rule: " + ex.getMessage(), ex);
                        }
                    }
                }
              catch (SQLException sqlEx)
                {
                  // The SQL and bound values of the statement are included when it was prepared
                  // before the failure.
                  DatabaseException ex =
                    ExceptionInformation.createExceptionDueToDBFailure(sqlEx,
                                                                       30,
                                                                       "Problem getting candidates for Rule Resolution",
                                                                       dbName,
                                                                       stmt == null
                                                                       ? null
                                                                       : stmt.getPreparedStatementSQL(),
                                                                       stmt == null
                                                                       ? null
                                                                       : stmt.getInserts());

                  throw ex;
                }

              return result;
            }
          finally
            {
              // Given back to the same pool it came from, on every exit path including the early
              // return and any exception.
              if (connectionCameFromStore)
                {
                  aDB.getConnectionStore().returnConnection(connection, dbName);
                }
              else
                {
                  DatabaseImpl.getConnectionManager().returnConnection(connection, dbName);
                }
            }
        }
      catch (ConnectionException ex)
        {
          // A null aDB counts as outside a transaction, so failover retry is allowed.
          if (aDB != null && aDB.getConnectionStore().isInTransaction())
            {
              throw ex;
            }
          else
            {
              if (ConnectionManager.isFailoverEnabledForDB(ex.getDBName()))
                {
                  //** assume we're failing over and retry
                  continue;
                }
              else
                {
                  throw ex;
                }
            }
        }
    }
}


/**
 * Prepares a statement selecting every row of the family by rule class and pxInsId. There is no
 * ruleset, date or availability filter in the SQL; that filtering happens in the candidate list.
 * It returns null when the id is longer than the pxInsId column, and throws
 * BadTableMappingException when the table has no pxInsId column.
 */
private static DatabasePreparedStatement getNonFilteringSQLToFindRuleCandidates(
                   ClassDefinitionImpl aInstanceClass,
                   ClassDefinitionImpl aObjectClass,
                   String              aRestOfInstanceName,
                   DatabaseConnection  aConnection,
                   DatabaseImpl aDB)
  throws BadClassDefinitionException, ConfigurationException, DatabaseException
{
  // The pxInsId value is derived from the class name and the instance name, and its length is
  // compared with the column definition below.
  String insId = InstanceName.getInsIdFromInsName(aInstanceClass.getName(), aRestOfInstanceName);

  DatabaseTableImpl classTableName =
    ClassMap.getClassMap().getTableName(
                                        aInstanceClass.getName(), aDB);

  TableInformation tableInfo =
    TableInformationMap.getDBTableMap().get(
                                            classTableName, aDB);
  // get the column definition
  Column familyNameColumn = tableInfo.getColumn("pxInsId");

  if (familyNameColumn == null)
    {
      throw BadTableMappingException.createRuleTableMissingColumnException(classTableName.getDBName(), classTableName.getFullyQualifiedTableName(), "pxInsId",
                                                                           aInstanceClass.getName(), "Cannot resolve Rule " + aInstanceClass.getName() + "." + insId + " because it lives in a bad table");
    }
  // an id longer than the column cannot match any row;
  // return null and let the caller deal with it
  if (insId.length() > familyNameColumn.getLength())
    {
      return null;
    }

  // The 8 KB buffer comes from a pool and is handed back after the statement has been prepared.
  StringBuffer query = StringBufferFactory.acquire(8 * 1024);

  String select;
  // Tables without a pyBaseRule column select the literal 'true' under that name, so every
  // statement yields a pyBaseRule column; only inheritance classes also select pyClassName.
  if (tableInfo.getColumn("pyBaseRule") == null)
    {
      select =
        aInstanceClass.usesInheritance() ?  "select pzInsKey, pyRuleStarts, pyRuleSet, pyRuleSetVersion, pyClassName, pyRuleAvailable, pyRuleEnds, pyCircumstanceProp, pyCircumstanceVal, pyCircumstanceDateProp, pyCircumstanceDate, 'true' as pyBaseRule " :
        "select pzInsKey, pyRuleStarts, pyRuleSet, pyRuleSetVersion,              pyRuleAvailable, pyRuleEnds, pyCircumstanceProp, pyCircumstanceVal, pyCircumstanceDateProp, pyCircumstanceDate, 'true' as pyBaseRule ";
    }
  else
    {
      select =
        aInstanceClass.usesInheritance() ?  "select pzInsKey, pyRuleStarts, pyRuleSet, pyRuleSetVersion, pyClassName, pyRuleAvailable, pyRuleEnds, pyCircumstanceProp, pyCircumstanceVal, pyCircumstanceDateProp, pyCircumstanceDate, pyBaseRule " :
        "select pzInsKey, pyRuleStarts, pyRuleSet, pyRuleSetVersion,              pyRuleAvailable, pyRuleEnds, pyCircumstanceProp, pyCircumstanceVal, pyCircumstanceDateProp, pyCircumstanceDate, pyBaseRule ";
    }
  query.append(select);

  DatabasePreparedStatement stmt = null;
  try
    {
      query.append("from ").append(classTableName.getFullyQualifiedTableName());

      query.append(" where pxObjClass = ?");
      query.append(" and pxInsId = ?");

      // Rows flagged as deleted are excluded; the third parameter is bound to false when this
      // clause is present.
      if (tableInfo.hasDeletedColumn())
        {
          query.append(" and (pzDeleted is null or pzDeleted = ?)");
        }

      // The values buffer exists only with debug logging on, and every append to it is guarded by
      // the same check.
      StringBuffer values = null;

      if (oLog.isDebugEnabled())
        {
          values = new StringBuffer(1024);
          values.append(" values( ");
        }

      // The SQL string is copied out of the pooled buffer before the buffer is released below.
      stmt = aConnection.prepareStatement(query.substring(0, query.length()),
                                          aInstanceClass.getName(), "select", classTableName.getFullyQualifiedTableName());

      // Parameter order: 1 is the rule class name, 2 is pxInsId and 3 is the deleted flag, which
      // is bound only when that clause was appended.
      stmt.setString(1, aInstanceClass.getName());

      if (oLog.isDebugEnabled())
        {
          values.append("\"").append(aInstanceClass.getName()).append("\", ");
        }

      stmt.setString(2, insId);

      if (oLog.isDebugEnabled())
        {
          values.append("\"").append(insId).append("\"");
        }

      if (tableInfo.hasDeletedColumn())
        {
          stmt.setBoolean(3, false);
          if (oLog.isDebugEnabled())
            {
              values.append(", false");
            }
        }

      if (oLog.isDebugEnabled())
        {
          values.append(")");
          oLog.debug("SQL: [" + query + values.toString() + "]");
        }

      if (oLog.isDebugEnabled())
        {
          oLog.debug("\tPerforming query to get rule candidates: " + query);
        }

      // release the string buffer
      StringBufferFactory.release(query);

      return stmt;
    }
  catch (SQLException ex)
    {
      throw ExceptionInformation.createExceptionDueToDBFailure(ex,
                                                               30,
                                                               "Problem getting candidates for Rule Resolution"
                                                               + " (class: " + aInstanceClass.getName() + ", object class: "
                                                               + (aObjectClass == null ? "<none>" : aObjectClass.getName())
                                                               + ", family name: " + aRestOfInstanceName + ")",
                                                               aConnection.getDBName(),
                                                               select,
                                                               stmt == null
                                                               ? null
                                                               : stmt.getInserts());
    }
}

/**
 * For each ancestor of aObjectClass, adds a single-quoted, SQL-escaped entry: the ancestor name
 * alone when aName is null, or ancestor!aName otherwise. The joined list is upper-cased, so for
 * ancestors X and Y with name Foo the entries are 'X!FOO' and 'Y!FOO'.
 */
private static String getInheritanceInstanceNames(ClassDefinitionImpl aObjectClass, String aName)
  throws BadClassDefinitionException
{
  Iterator ancestorListIter = ClassMap.getClassMap().getAncestorIter(aObjectClass.getName(), aObjectClass.getUCName());

  DelimitedStrings list = new DelimitedStrings();

  while (ancestorListIter.hasNext())
    {
      ClassDefinitionImpl ancestor = (ClassDefinitionImpl)ancestorListIter.next();

      if (aName == null)
        {
          list.addSingleQuoted(DatabaseImpl.escapeSQL(ancestor.getName()));
        }
      else
        {
          list.addSingleQuoted(
                               DatabaseImpl.escapeSQL(
                                                      StringUtils.concat(0, ancestor.getName(), "!", aName)));
        }
    }

  return StringUtils.toUpperCase(null, list.toString());
}


////********************************************************************************
//  //* Validation code
////********************************************************************************

private static void dumpCandidateList(Collection aCandidates)
{
  // Called only under debug logging; it prints one line per candidate using its toString, or a
  // single line when the collection is empty.
  if (aCandidates.size() == 0)
    {
      oLog.debug("\tNo candidates");
    }
  else
    {
      oLog.debug("\tRule Resolution Candidates:");
      Iterator candidateIter = aCandidates.iterator();

      while (candidateIter.hasNext())
        {
          oLog.debug("\t\t- " + candidateIter.next().toString());
        }
    }
}

/**
 *  Validate the key properties of a rule.  For each of pyRuleStarts, pyRuleEnds,
 *  pyCircumstanceVal and pyCircumstanceDate that is set, check that there is a
 *  default rule in the family (i.e., one that is not qualified).
 */

static void validateRuleKeyProperties(ClipboardPage aKeyPage,
                                      DatabaseImpl aDB)
{
  ClassDefinition classDef;

  try
    {
      // The class comes from the page's pxObjClass; a bad class becomes a PRRuntimeException whose
      // message is a message key and the class name separated by a tab.
      classDef = ClassMap.getClassMap().getDef(aKeyPage.getString("pxObjClass"));
    }
  catch (BadClassDefinitionException ex)
    {
      throw new PRRuntimeException("Database-BadClassDef\t" + ex.getBadClassName(), ex);
    }

  try
    {
      //* See if this is a Rule class
      if (classDef.usesRuleResolution())
        {
          boolean areClassesCompatible;
          // The key page is read as a candidate so that the same date, circumstance and class
          // accessors apply to it as to the family rows.
          RuleCandidate rule = new PageRuleCandidate(aKeyPage);

          //* check for sanity where time frame is concerned
          if (rule.getStartDate() != null && rule.getEndDate() != null)
            {
              //** check for chronological integrity
              if (rule.getStartDate().compareTo(rule.getEndDate()) > 0)
                {
                  // A start later than the end adds a message but does not stop validation.
                  aKeyPage.getProperty("pyRuleStarts").addMessage("StandardValidate-RuleStartTimeLaterThanEndTime\t"
                                                                  + aKeyPage.getString("pyRuleStarts") + "\t" + aKeyPage.getString("pyRuleEnds"));
                }
            }
          //*** circumstance properties may not refer to primary or step pages
          if (rule.getCircumstanceProperty() != null)
            {
              // The test is on the lower-cased prefix, so "Primary.Status" or "StepPage.X" is
              // rejected; the method returns at once and skips the remaining checks.
              String propNameLowerCase = StringUtils.toLowerCase(null, rule.getCircumstanceProperty());
              if (propNameLowerCase.startsWith("primary") || propNameLowerCase.startsWith("steppage"))
                {
                  aKeyPage.getProperty("pyCircumstanceProp").addMessage("StandardValidate-InvalidCircumName"
                                                                        + "\t" + rule.getCircumstanceProperty());
                  return;
                }
            }
          if (rule.getCircumstanceDateProperty() != null)
            {
              String propNameLowerCase = StringUtils.toLowerCase(null, rule.getCircumstanceDateProperty());
              if (propNameLowerCase.startsWith("primary") || propNameLowerCase.startsWith("steppage"))
                {
                  aKeyPage.getProperty("pyCircumstanceDateProp").addMessage("StandardValidate-InvalidCircumName"
                                                                            + "\t" + rule.getCircumstanceDateProperty());
                  return;
                }
            }

          // All three pairing checks run, so one call can add several messages before returning.
          boolean missingCircumstanceProperty = false;
          if (rule.getCircumstanceVal() != null && rule.getCircumstanceProperty() == null)
            {
              aKeyPage.getProperty("pyCircumstanceProp").addMessage("Database-RuleKeysMissingCircumstanceProperty"
                                                                    + "\t" + rule.getCircumstanceVal());
              missingCircumstanceProperty = true;
            }
          if (rule.getCircumstanceDate() != null && rule.getCircumstanceDateProperty() == null)
            {
              aKeyPage.getProperty("pyCircumstanceDateProp").addMessage("Database-RuleKeysMissingCircumstanceDateProperty"
                                                                        + "\t" + rule.getCircumstanceDate());
              missingCircumstanceProperty = true;
            }
          if (rule.getCircumstanceVal() == null && rule.getCircumstanceProperty() != null)
            {
              aKeyPage.getProperty("pyCircumstanceVal").addMessage("Database-RuleKeysMissingCircumstanceValue"
                                                                   + "\t" + rule.getCircumstanceProperty());
              missingCircumstanceProperty = true;
            }

          if (missingCircumstanceProperty)
            return; // no point in checking anything else.

          // The rule's own ruleset version decides which rulesets count as prerequisites when a
          // default is looked for.
          RuleSetSpecificationImpl ruleSet = RuleSetSpecificationImpl.getInstance(aKeyPage.getString("pyRuleSet"),
                                                                                  aKeyPage.getString("pyRuleSetVersion"));
          RulesetList prerequisites = getDependentRuleSetList(ruleSet, aDB);
          boolean foundDefault;

          // foundDefault is reset at the top of each attempt, so a pass cut short by a connection
          // failure leaves nothing behind.
          while (true)
            {
              try
                {
                  foundDefault = false;
                  // Short pages carry only the resolution properties, which is all that
                  // PageRuleCandidate reads here.
                  ResultIteratorResultPackager packager = getRulesInFamilyAsShortPages(classDef, aKeyPage, aDB);

                  try
                    {
                      ResultPageIterator familyIter = packager.getResultIter();

                      while (familyIter.hasNext())
                        {
                          RuleCandidate familyRule = new PageRuleCandidate((ClipboardPage)familyIter.next());

                          // Any family row as good as this rule adds InstanceAlreadyExists; no
                          // handle comparison is made here, unlike doesRuleAlreadyExist.
                          if (RuleChooserImpl.rulesAreAsGood(rule, familyRule))
                            {
                              aKeyPage.addMessage("InstanceAlreadyExists");
                            }
                          // The family shares one circumstance property: a member whose non-null
                          // property differs from this rule's is reported with that member's
                          // property.
                          if (rule.getCircumstanceProperty() != null && familyRule.getCircumstanceProperty() != null
                              && !familyRule.getCircumstanceProperty().equals(rule.getCircumstanceProperty()))
                            {
                              aKeyPage.getProperty("pyCircumstanceProp").addMessage("StandardValidate-CircumPropAlreadyDefined"
                                                                                    + "\t" + familyRule.getCircumstanceProperty());
                            }
                          if (rule.getCircumstanceDateProperty() != null && familyRule.getCircumstanceDateProperty() != null
                              && !familyRule.getCircumstanceDateProperty().equals(rule.getCircumstanceDateProperty()))
                            {
                              aKeyPage.getProperty("pyCircumstanceDateProp").addMessage("StandardValidate-CircumDatePropAlreadyDefined"
                                                                                        + "\t" + familyRule.getCircumstanceDateProperty());
                            }
                          // Only unqualified family members can serve as the default.
                          if (!familyRule.isQualified())
                            {
                              areClassesCompatible = false;

                              // a default counts only if its class is compatible and its ruleset is a prerequisite

                              ClassDefinition familyRuleClass = familyRule.getObjectClass();
                              ClassDefinition ruleClass = rule.getObjectClass();

                              // Classes are compatible when both are null or when the member's
                              // class is an ancestor of the rule's; one null and one non-null
                              // counts as incompatible.
                              if (ruleClass == null && familyRuleClass == null)
                                {
                                  areClassesCompatible = true;
                                }
                              else if (ruleClass != null && familyRuleClass != null &&
                                       familyRuleClass.isAncestorOf(ruleClass.getName()))
                                {
                                  areClassesCompatible = true;
                                }
                              if (areClassesCompatible)
                                {
                                  // A compatible default counts only when its ruleset is in this
                                  // rule's prerequisite list.
                                  if (prerequisites.isRulesetInList(familyRule.getRuleset()))
                                    {
                                      foundDefault = true;
                                    }
                                }
                            }
                        }
                    }
                  finally
                    {
                      // The listing is closed before any no-default messages are added and before
                      // a retry.
                      packager.close();
                    }

                  // The messages go only on fields that are set, so an unqualified rule with no
                  // dates gets none even when no default exists.
                  if (! foundDefault)
                    {
                      if (rule.getCircumstanceVal() != null)
                        {
                          aKeyPage.getProperty("pyCircumstanceVal").addMessage("StandardValidate-NoDefaultRule");
                        }
                      if (rule.getCircumstanceDate() != null)
                        {
                          aKeyPage.getProperty("pyCircumstanceDate").addMessage("StandardValidate-NoDefaultRule");
                        }
                      if (rule.getStartDate() != null)
                        {
                          aKeyPage.getProperty("pyRuleStarts").addMessage("StandardValidate-NoDefaultRule");
                        }
                      if (rule.getEndDate() != null)
                        {
                          aKeyPage.getProperty("pyRuleEnds").addMessage("StandardValidate-NoDefaultRule");
                        }
                    }
                  return;
                }
              catch (ConnectionException ex)
                {
                  // Same retry policy as elsewhere: rethrow inside a transaction, otherwise retry
                  // when failover is enabled.
                  if (aDB.getConnectionStore().isInTransaction())
                    {
                      throw ex;
                    }
                  else
                    {
                      if (ConnectionManager.isFailoverEnabledForDB(ex.getDBName()))
                        continue;
                      else
                        throw ex;
                    }
                }
              catch (DatabaseException ex)
                {
                  // Other database failures are not retried; they reach the outer handler, which
                  // wraps them in PRRuntimeException.
                  StringBuffer msg = StringBufferFactory.acquire(256);
                  try
                    {
                      if (aDB.getConnectionStore().isInTransaction())
                        {
                          throw ex;
                        }
                      else
                        {
                          throw ex;
                        }
                    }
                  finally
                    {
                      StringBufferFactory.release(msg);
                    }
                }
            }
        }
      else if (classDef.isRule())
        {
          // For rule classes without rule resolution, existence is checked by opening the key page
          // directly.
          if (aDB.open(aKeyPage, false) != null)
            {
              aKeyPage.addMessage("InstanceAlreadyExists");
            }
        }
      else
        {
          // Classes that are not rules at all are rejected with an unchecked exception.
          throw new IllegalArgumentException("Trying to validate Rule Key Properties on an instance of a class (" + classDef.getName()
                                             + ") that is not a Rule");
        }
    }
  catch (DatabaseException ex)
    {
      throw new PRRuntimeException(ex);
    }
}

/**
 * Returns true when another member of the family, with a different pzInsKey, is as good as the
 * page's rule. Classes without rule resolution return false without a lookup. Connection failures
 * are retried under failover, and other database errors become PRRuntimeException.
 */
static boolean doesRuleAlreadyExist(ClipboardPage aKeyPage,
                                    DatabaseImpl aDB)
{
  ClassDefinition classDef;

  try
    {
      classDef = ClassMap.getClassMap().getDef(aKeyPage.getString("pxObjClass"));
    }
  catch (BadClassDefinitionException ex)
    {
      throw new PRRuntimeException("Database-BadClassDef\t" + ex.getBadClassName(), ex);
    }

  try
    {
      //* See if this is a Rule class
      while (true)
        {
          try
            {
              if (classDef.usesRuleResolution())
                {
                  // The page is converted to a candidate once and compared against each family
                  // row.
                  RuleCandidate rule = new PageRuleCandidate(aKeyPage);

                  ResultIteratorResultPackager packager = getRulesInFamilyAsShortPages(classDef, aKeyPage, aDB);
                  try
                    {
                      ResultPageIterator familyIter = packager.getResultIter();

                      while (familyIter.hasNext())
                        {
                          RuleCandidate familyRule = new PageRuleCandidate((ClipboardPage)familyIter.next());
                          // The row whose handle equals the page's own pzInsKey is skipped, so an
                          // existing rule does not match itself; the page must have a pzInsKey.
                          if (! aKeyPage.getString("pzInsKey").equals(familyRule.getHandle()))
                            {
                              if (RuleChooserImpl.rulesAreAsGood(rule, familyRule))
                                {
                                  if (oLog.isDebugEnabled())
                                    {
                                      oLog.debug("The Rule already exists:");
                                      oLog.debug("\tRule in question: " + rule);
                                      oLog.debug("\tExisting version: " + familyRule);
                                    }
                                  return true;
                                }
                            }
                        }
                    }
                  finally
                    {
                      packager.close();
                    }
                }
              // Reached after a full scan with no match, and directly for classes without rule
              // resolution.
              return false;
            }
          catch (ConnectionException ex)
            {
              if (aDB.getConnectionStore().isInTransaction())
                {
                  throw ex;
                }
              else
                {
                  if (ConnectionManager.isFailoverEnabledForDB(ex.getDBName()))
                    continue;
                  else
                    throw ex;
                }
            }
        } // end while loop
    }
  catch (DatabaseException ex)
    {
      throw new PRRuntimeException(ex);
    }
}

/**
 * Runs the same scan as doesRuleAlreadyExist, but adds InstanceAlreadyExists to the page and
 * returns at the first match instead of returning a boolean.
 */
static void checkForDuplicates(ClipboardPage aKeyPage,
                               DatabaseImpl aDB)
{
  ClassDefinition classDef;

  try
    {
      classDef = ClassMap.getClassMap().getDef(aKeyPage.getString("pxObjClass"));
    }
  catch (BadClassDefinitionException ex)
    {
      throw new PRRuntimeException("Database-BadClassDef\t" + ex.getBadClassName(), ex);
    }

  try
    {
      //* See if this is a Rule class
      while(true)
        {
          try
            {
              if (classDef.usesRuleResolution())
                {
                  RuleCandidate rule = new PageRuleCandidate(aKeyPage);
                  ResultIteratorResultPackager packager = getRulesInFamilyAsShortPages(classDef, aKeyPage, aDB);

                  try
                    {
                      ResultPageIterator familyIter = packager.getResultIter();

                      while (familyIter.hasNext())
                        {
                          RuleCandidate familyRule = new PageRuleCandidate((ClipboardPage)familyIter.next());
                          // The page's own stored row is excluded by handle, as in
                          // doesRuleAlreadyExist.
                          if (! aKeyPage.getString("pzInsKey").equals(familyRule.getHandle()))
                            {
                              if (RuleChooserImpl.rulesAreAsGood(rule, familyRule))
                                {
                                  aKeyPage.addMessage("InstanceAlreadyExists");
                                  return;
                                }
                            }
                        }
                    }
                  finally
                    {
                      packager.close();
                    }
                }
              // Also reached for classes without rule resolution, which are not checked.
              return;
            }
          catch (ConnectionException dbEx)
            {
              if (aDB.getConnectionStore().isInTransaction())
                {
                  throw dbEx;
                }
              else
                {
                  if (ConnectionManager.isFailoverEnabledForDB(dbEx.getDBName()))
                    continue;
                  else
                    throw dbEx;
                }
            }
        }
    }
  catch (DatabaseException ex)
    {
      throw new PRRuntimeException(ex);
    }
}


/**
 * aPotentialDefault is a default for aRule when aRule is qualified and the other is not, their
 * handles differ, their classes do not conflict, and its ruleset is one of aRule's dependents. The
 * class test is skipped when either object class is null, which is looser than the check in
 * validateRuleKeyProperties.
 */
private static boolean isRuleADefault(RuleCandidate aPotentialDefault,
                                      RuleCandidate aRule,
                                      DatabaseImpl aDB) throws DatabaseException
{
  if (!aRule.isQualified() || aPotentialDefault.isQualified())
    {
      return false;
    }

  // The same handle means the same row, which cannot be its own default.
  if (aPotentialDefault.getHandle().equals(aRule.getHandle()))
    {
      return false;
    }

  // first filter out candidates whose classes are incompatible with the class
  // of the rule being checked against

  if (aPotentialDefault.getObjectClass() != null && aRule.getObjectClass() != null
      && !aPotentialDefault.getObjectClass().isAncestorOf(aRule.getObjectClass().getName()))
    {
      return false;
    }

  // we do need to filter out rules in non-dependent rulesets, though.
  RulesetList ruleSetList = getDependentRuleSetList((RuleSetSpecificationImpl)aRule.getRuleset(), aDB);
  if (!ruleSetList.isRulesetInList(aPotentialDefault.getRuleset()))
    {
      return false;
    }

  return true;
}

/**
 * Returns true when the page's unqualified rule is the single default of some qualified member of
 * its family. For example, with qualified Q and unqualified D1 and D2: if both are defaults of Q
 * the result is false; if D2's ruleset is not a prerequisite of Q and the page is D1, the result
 * is true.
 */
static boolean isRuleTheOnlyDefaultForAnotherRule(ClipboardPage aKeyPage,
                                                  DatabaseImpl aDB)
{
  ClassDefinition classDef;

  try
    {
      classDef = ClassMap.getClassMap().getDef(aKeyPage.getString("pxObjClass"));
    }
  catch (BadClassDefinitionException ex)
    {
      throw new PRRuntimeException("Database-BadClassDef\t" + ex.getBadClassName(), ex);
    }

  try
    {
      //* See if this is a Rule class
      if (classDef.usesRuleResolution())
        {
          RuleCandidate ruleInQuestion = new PageRuleCandidate(aKeyPage);

          // A qualified rule cannot be anyone's default.
          if (ruleInQuestion.isQualified())
            {
              return false; // this rule is qualified!
            }

          //* get the rule family

          Collection familyRules = new ArrayList();

          // The family is read fully into a list first, because it is walked twice in the nested
          // loop, and the listing is closed before isRuleADefault makes its own database calls.
          ResultIteratorResultPackager packager = getRulesInFamilyAsShortPages(classDef, aKeyPage, aDB);
          try
            {
              ResultPageIterator familyIter = packager.getResultIter();

              while (familyIter.hasNext())
                {
                  RuleCandidate familyRule = new PageRuleCandidate((ClipboardPage)familyIter.next());

                  familyRules.add(familyRule);
                }
            }
          finally
            {
              packager.close();
            }

          // for each qualified rule, collect its defaults; the rule in question is the only
          // default for another rule if it is the single default found for that rule

          for (Iterator familyIter = familyRules.iterator(); familyIter.hasNext();)
            {
              RuleCandidate rule = (RuleCandidate)familyIter.next();
              if (!rule.isQualified())
                {
                  continue;
                }

              // Handles are collected in a set, so the same default seen twice still counts once.
              Set defaults = new HashSet();

              for (Iterator potentialDefaultIter = familyRules.iterator(); potentialDefaultIter.hasNext();)
                {
                  RuleCandidate potentialDefault = (RuleCandidate)potentialDefaultIter.next();

                  if (isRuleADefault(potentialDefault, rule, aDB))
                    {
                      defaults.add(potentialDefault.getHandle());
                    }
                }

              // The page must be the one and only default for this qualified rule; being one of
              // several does not count.
              if (defaults.contains(ruleInQuestion.getHandle()) && defaults.size() == 1)
                {
                  return true;
                }
            }
          return false;
        }
      else if (classDef.isRule())
        {
          // Rule classes without rule resolution have no default relationship.
          return false;
        }
      else
        {
          throw new IllegalArgumentException("Trying to validate Rule Key Properties on an instance of a class (" + classDef.getName() + ") that is not a Rule");
        }
    }
  catch (DatabaseException ex)
    {
      throw new PRRuntimeException(ex);
    }
}

private static ResultIteratorResultPackager getRulesInFamilyAsFullPages(ClassDefinition aClassDef, StringMap aKeyPage, DatabaseImpl aDB)
{
  return getRulesInFamily(aClassDef, aKeyPage, aDB, true);
}

private static ResultIteratorResultPackager getRulesInFamilyAsShortPages(ClassDefinition aClassDef, StringMap aKeyPage, DatabaseImpl aDB)
{
  return getRulesInFamily(aClassDef, aKeyPage, aDB, false);
}

/**
 * Lists all rows of a rule family with a BasicListSpecification on the rule class, limited to
 * rulePropertyList unless full pages are requested. Inheritance classes match pxInsId against "!"
 * plus the family name, for example "!Foo" for family Foo; others match pxInsName. The returned
 * packager is already filled and must be closed by the caller. Database errors become
 * PRRuntimeException.
 */
private static ResultIteratorResultPackager getRulesInFamily(ClassDefinition aClassDef, StringMap aKeyPage, DatabaseImpl aDB, boolean aGetFullPages)
{
  try
    {
      BasicListSpecification listSpec =
        new BasicListSpecification(aClassDef.getName(),
                                   null,
                                   false,
                                   false,
                                   new PALCount[3],
                                   new PALCount[3],
                                   aDB);

      // Holds pxObjClass plus the resolution columns that PageRuleCandidate reads from family
      // pages.
      String[] rulePropertyList = {
        "pxObjClass",
        "pzInsKey",
        "pyRuleStarts",
        "pyRuleSet",
        "pyRuleSetVersion",
        "pyClassName",
        "pyRuleAvailable",
        "pyRuleEnds",
        "pyCircumstanceProp",
        "pyCircumstanceVal",
        "pyCircumstanceDateProp",
        "pyCircumstanceDate" };

      // We wish to get just the properties included in the rulePropertyList
      //  OR if boolean is true get the full pages
      if ( ! aGetFullPages)
        listSpec.setOutputProperties(rulePropertyList);

      // The family name is derived from the class definition and the key page.
      String familyName = InstanceName.getFamilyName(aClassDef, aKeyPage);
      if (aClassDef.usesInheritance())
        {
          listSpec.addCondition("pxInsId", ListCondition.Operator.oEquals,
                                StringUtils.concat(0, "!", familyName));
        }
      else
        {
          listSpec.addCondition("pxInsName", ListCondition.Operator.oEquals,
                                familyName);
        }

      ResultIteratorResultPackager packager = listSpec.getResultIteratorPackager();
      // The list is run here, so getResultIter on the returned packager reads results that have
      // already been fetched.
      aDB.list(listSpec, packager);
      return packager;
    }
  catch (DatabaseException ex)
    {
      throw new PRRuntimeException(ex);
    }
}

/**
 * Returns full pages for every family member whose ruleset passes isRulesetInLocalizedList against
 * the requestor's authorized ruleset list, with the base ruleset ensured to be in it. Classes
 * without rule resolution give an empty list. Database errors become PRRuntimeException.
 */
public static List getRulesForName(StringMap aKeyPage,
                                   Database aDBparm)
{
  // The Database passed in must be a DatabaseImpl or the cast fails.
  DatabaseImpl aDB = (DatabaseImpl)aDBparm;

  List theList = new ArrayList();

  ClassDefinition classDef;

  try
    {
      classDef = ClassMap.getClassMap().getDef(aKeyPage.getString("pxObjClass"));
    }
  catch (BadClassDefinitionException ex)
    {
      throw new PRRuntimeException("Database-BadClassDef\t" + ex.getBadClassName(), ex);
    }

  try
    {
      //* See if this is a Rule class
      if (classDef.usesRuleResolution())
        {
          PRThreadImpl theThread = aDB.getThread();
          RulesetList ruleSetList = ((PRRequestorImpl)theThread.getRequestor()).getAuthorization().getRuleSets();
          // Ensures that the base ruleset is in the list before members are filtered against it.
          ruleSetList.makeSureBaseRulesetIsIncluded();

          while (true)
            {
              try
                {
                  ResultIteratorResultPackager packager = getRulesInFamilyAsFullPages(classDef, aKeyPage, aDB);
                  try
                    {
                      ResultPageIterator familyIter = packager.getResultIter();
                      ClipboardPage familyPage;

                      while (familyIter.hasNext())
                        {
                          familyPage = (ClipboardPage)familyIter.next();

                          RuleCandidate familyRule = new PageRuleCandidate(familyPage);

                          RuleSet rs = familyRule.getRuleset();
                          if (ruleSetList.isRulesetInLocalizedList(rs))
                            {
                              // The member's page is obtained through the requesting thread.
                              theList.add(familyRule.getPage(theThread));
                            }
                        }
                      // Returns from inside the try, so the finally still closes the packager
                      // before the list reaches the caller.
                      return theList;
                    }
                  finally
                    {
                      packager.close();
                    }
                }
              catch (ConnectionException ex)
                {
                  if (aDB.getConnectionStore().isInTransaction())
                    {
                      throw ex;
                    }
                  else
                    {
                      if (ConnectionManager.isFailoverEnabledForDB(ex.getDBName()))
                        continue;
                      else
                        throw ex;
                    }
                }
            } // end while loop
        }
      return theList;
    }
  catch (DatabaseException ex)
    {
      throw new PRRuntimeException(ex);
    }
}


////******************************************************************************
// Ruleset-related stuff
///*****************************************************************************

static RulesetList getDependentRuleSetList(RuleSetSpecificationImpl aRuleSet, DatabaseImpl aDB)
  throws DatabaseException
{
  // Delegates to DependentRuleSetListPool, which builds or supplies the list for the given ruleset
  // version.
  return DependentRuleSetListPool.get(aRuleSet, aDB);
}


/**
 * Returns the one circumstance property used across the family, or null when no member has one.
 * Members without a property are ignored. For example, members with null, Region, null and Region
 * give Region, while Region followed by Country throws MultipleCircumstancePropertiesException.
 * Classes without rule resolution raise IllegalArgumentException.
 */
static String getCircumstancePropertyForRuleFamily(StringMap aKeyPage, DatabaseImpl aDB)
  throws MultipleCircumstancePropertiesException
{
  String result = null;
  String circumstanceProperty = null;

  try
    {
      ClassDefinition classDef = ClassMap.getClassMap().getDef(aKeyPage.getString("pxObjClass"));

      if (classDef.usesRuleResolution())
        {
          while (true)
            {
              try
                {
                  ResultIteratorResultPackager packager = getRulesInFamilyAsShortPages(classDef, aKeyPage, aDB);

                  try
                    {
                      ResultPageIterator familyIter = packager.getResultIter();

                      while (familyIter.hasNext())
                        {
                          RuleCandidate familyRule = new PageRuleCandidate((ClipboardPage)familyIter.next());

                          // Until some member has a property, each member's value, null included,
                          // is taken as the current one, so leading members without a property are
                          // passed over.
                          if (circumstanceProperty == null)
                            {
                              circumstanceProperty = familyRule.getCircumstanceProperty();
                            }
                          else
                            {
                              String thisCircumstanceProperty = familyRule.getCircumstanceProperty();

                              if (thisCircumstanceProperty != null
                                  && !thisCircumstanceProperty.equals(circumstanceProperty))
                                {
                                  throw MultipleCircumstancePropertiesException.createMultipleCircumstancePropertyException(classDef.getName(),
                                                                                                                            familyRule.getCircumstanceProperty(),
                                                                                                                            circumstanceProperty, thisCircumstanceProperty);
                                }
                            }
                        }

                      result = circumstanceProperty;
                      // Leaves the retry loop after the finally has closed the packager.
                      break; // out of while loop
                    }
                  finally
                    {
                      packager.close();
                    }
                }
              catch (ConnectionException ex)
                {
                  if (aDB.getConnectionStore().isInTransaction())
                    {
                      throw ex;
                    }
                  else
                    {
                      if (ConnectionManager.isFailoverEnabledForDB(ex.getDBName()))
                        continue;
                      else
                        throw ex;
                    }
                }
            } // end while loop
        }
      else
        {
          throw new IllegalArgumentException("Trying to get the Circumstance Property for a Rule of class " + classDef.getName() + ", which is not subject to Rule Resolution");
        }
    }
  catch (MultipleCircumstancePropertiesException ex)
    {
      // Caught ahead of the DatabaseException handler so it is rethrown as declared and not
      // wrapped in PRRuntimeException.
      throw ex;
    }
  catch (DatabaseException ex)
    {
      throw new PRRuntimeException(ex);
    }

  return result;
}

/**
 * Applies the same scan as getCircumstancePropertyForRuleFamily to circumstance date properties:
 * it returns the shared date property, or null when no member has one, and throws when two members
 * differ.
 */
static String getCircumstanceDatePropertyForRuleFamily(StringMap aKeyPage, DatabaseImpl aDB)
  throws MultipleCircumstancePropertiesException
{
  String result = null;
  String circumstanceProperty = null;
  try
    {
      ClassDefinition classDef = ClassMap.getClassMap().getDef(aKeyPage.getString("pxObjClass"));

      if (classDef.usesRuleResolution())
        {
          while (true)
            {
              try
                {
                  ResultIteratorResultPackager packager = getRulesInFamilyAsShortPages(classDef, aKeyPage, aDB);
                  try
                    {
                      ResultPageIterator familyIter = packager.getResultIter();

                      while (familyIter.hasNext())
                        {
                          RuleCandidate familyRule = new PageRuleCandidate((ClipboardPage)familyIter.next());

                          if (circumstanceProperty == null)
                            {
                              // Same rule as for the value property: members are skipped while no
                              // date property has been seen.
                              circumstanceProperty = familyRule.getCircumstanceDateProperty();
                            }
                          else
                            {
                              String thisCircumstanceProperty = familyRule.getCircumstanceDateProperty();

                              if (thisCircumstanceProperty != null
                                  && !thisCircumstanceProperty.equals(circumstanceProperty))
                                {
                                  throw MultipleCircumstancePropertiesException.createMultipleCircumstanceDatePropertyException(classDef.getName(),
                                                                                                                                familyRule.getCircumstanceProperty(),
                                                                                                                                circumstanceProperty, thisCircumstanceProperty);
                                }
                            }
                        }
                      result = circumstanceProperty;
                      break;
                    }
                  finally
                    {
                      packager.close();
                    }
                }
              catch (ConnectionException ex)
                {
                  if (aDB.getConnectionStore().isInTransaction())
                    {
                      throw ex;
                    }
                  else
                    {
                      if (ConnectionManager.isFailoverEnabledForDB(ex.getDBName()))
                        continue;
                      else
                        throw ex;
                    }
                }
            }
        }
      else
        {
          throw new IllegalArgumentException("Trying to get the Circumstance Property for a Rule of class " + classDef.getName() + ", which is not subject to Rule Resolution");
        }
    }
  catch (MultipleCircumstancePropertiesException ex)
    {
      throw ex;
    }
  catch (DatabaseException ex)
    {
      throw new PRRuntimeException(ex);
    }
  return result;
}

/**
 * Finds the first candidate whose qualifiers match the given values exactly: the object class name
 * when given, the circumstance value, the circumstance date, the start date and the end date. An
 * empty string means that the field must be unset on the rule. No chooser, blocked check or tie
 * check is applied. The page found has its open time stamped, and null means no match.
 */
static ClipboardPage findVersionWithQualifiers(ClassDefinitionImpl aClass,
                                               String              aClassName,  
                                               String              aInstanceName,
                                               RulesetList         aRuleSetList,
                                               String              aCircumstanceVal,
                                               String              aDateCircumstanceVal,
                                               String              aStartDate,
                                               String              aEndDate,
                                               DatabaseImpl        aDB)
  throws DatabaseException
{
  Collection firstLevelResults = getFirstLevelCandidates(aClass,  aInstanceName,  aRuleSetList, null, aDB).getCandidates();

  if (firstLevelResults.isEmpty())
    {
      return null;
    }

  Iterator candidateIter = firstLevelResults.iterator();
  while (candidateIter.hasNext())
    {
      RuleCandidate candidate = (RuleCandidate)candidateIter.next();

      // When a class name is given, candidates without an object class are skipped.
      if (aClassName != null)
        {
          if (candidate.getObjectClass() == null || !candidate.getObjectClass().getName().equals(aClassName))
            {
              continue;
            }
        }
      // Empty request strings are turned into null inside the loop; repeating this for each
      // candidate changes nothing after the first pass.
      if (aCircumstanceVal != null && aCircumstanceVal.length() == 0)
        {
          aCircumstanceVal = null;
        }
      String ruleVal = candidate.getCircumstanceVal();
      // A rule without a circumstance value matches only a null or empty request; a rule with one
      // requires an equal string, so "US" does not match "us".
      if (ruleVal == null)
        {
          if (aCircumstanceVal != null)
            {
              continue;
            }
        }
      else
        {
          // use strict equality
          if (!ruleVal.equals(aCircumstanceVal))
            {
              continue;
            }
        }

      Date ruleDate = candidate.getCircumstanceDate();
      if (aDateCircumstanceVal != null && aDateCircumstanceVal.length() == 0)
        {
          aDateCircumstanceVal = null;
        }
      if (ruleDate == null)
        {
          if (aDateCircumstanceVal != null)
            {
              continue;
            }
        }
      else
        {
          // A rule with a circumstance date needs a requested date that is equal once parsed with
          // parseDateTimeStamp.
          if (aDateCircumstanceVal == null)
            {
              continue;
            }
          else
            {
              // The request string is parsed again for each candidate that gets this far.
              Date requestedDate = PRDateTimeUtils.getInstance().parseDateTimeStamp(aDateCircumstanceVal);
              if (!ruleDate.equals(requestedDate))
                {
                  continue;
                }
            }
        }

      // ruleDate is reused for the start date here and for the end date below, with the same null
      // and equality rules.
      ruleDate = candidate.getStartDate();
      if (aStartDate != null && aStartDate.length() == 0)
        {
          aStartDate = null;
        }

      if (ruleDate == null)
        {
          if (aStartDate != null)
            {
              continue;
            }
        }
      else
        {
          if (aStartDate == null)
            {
              continue;
            }
          else
            {
              Date requestedDate = PRDateTimeUtils.getInstance().parseDateTimeStamp(aStartDate);
              if (!ruleDate.equals(requestedDate))
                {
                  continue;
                }
            }
        }

      ruleDate = candidate.getEndDate();
      if (aEndDate != null && aEndDate.length() == 0)
        {
          aEndDate = null;
        }

      if (ruleDate == null)
        {
          if (aEndDate != null)
            {
              continue;
            }
        }
      else
        {
          if (aEndDate == null)
            {
              continue;
            }
          else
            {
              Date requestedDate = PRDateTimeUtils.getInstance().parseDateTimeStamp(aEndDate);
              if (!ruleDate.equals(requestedDate))
                {
                  continue;
                }
            }
        }

      // The first candidate passing every test is opened through the thread and has its open time
      // stamped, as resolveRule does.
      ClipboardPage result = candidate.getPage(aDB.getThread());
      ((ClipboardPageAPI)result).setDBOpenTime(new Date());
      return result;
    }

  // No candidate matched every qualifier.
  return null;
}


} // end class
