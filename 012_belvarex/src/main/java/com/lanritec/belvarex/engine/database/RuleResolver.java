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
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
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
import com.lanritec.belvarex.pub.util.RuleSet;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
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
 * In rule resolution, one instance of a class (or a family of instances)
 *  represents multiple versions of a rule for that class.  Rule resolution is
 *  the process by which the version that applies is chosen from the family.
 */
public final class RuleResolver
{
  // VERSION MAINTENANCE INFO   /////////////////////////////////////////////

  public static final String VERSION =
    ModuleVersion.register(
      "$" + "Id: RuleResolver.java,v 1.80 2006/05/26 18:56:24 devuser Exp $");

  public static final String COPYRIGHT =
    "Copyright (c) 2003  Example Corp.";


  // PRIVATE STATIC FIELDS   ////////////////////////////////////////////////
 
  /**
   * for logging
   */
  private static final LogHelper oLog =
    new LogHelper (
      RuleResolver.ruleResolverClass == null
        ? (RuleResolver.ruleResolverClass = loadClass (
            "com.lanritec.belvarex.engine.database.RuleResolver"))
        : RuleResolver.ruleResolverClass);
  /**
   * Set lazily by the oLog initializer through loadClass, so the LogHelper gets the Class object
   * without a class literal; once set it is reused.
   */
  static Class ruleResolverClass;
  
  /**
   * named properties of ClipboardPage that have to do with Rule Resolution
   */
  private static final Collection oRuleResolutionProperties =
    Arrays.asList (new String[] { "pzInsKey", "pyRuleStarts", "pyRuleSet",
      "pyRuleSetVersion", "pyClassName",  "pyRuleAvailable",
      "pyRuleEnds", "pyCircumstanceProp", "pyCircumstanceVal",
      "pyCircumstanceDateProp", "pyCircumstanceDate" });
  

  // PACKAGE STATIC METHODS   ///////////////////////////////////////////////

  /**
   * Resolve any rule that implements rule resolution.
   * This will NOT resolve a Data- instance since it
   * does not use rule resolution.
   * @param aClass the class of the desired rule
   * @param aInstanceName the desired rule's fully traced name
   * @param aRuleSetList the RuleSets to look in
   * @param aExcludeHandles if this operation is being performed to find the
   *  rule that should replace another, the handle of the rule to be replaced;
   *  this parameter should be null otherwise
   * @param aDB the db
   */
  static ClipboardPage resolveRule (
    ClassDefinitionImpl aClass,
    String aInstanceName,
    RulesetList aRuleSetList,
    Collection aExcludeHandles,
    DatabaseImpl aDB)
    throws DatabaseException
  {
    // First get all records where the ruleset and ruleset version are correct.
    Collection firstLevelResults =
      getFirstLevelCandidates (
        aClass, aInstanceName, aRuleSetList, aExcludeHandles, aDB)
      .getCandidates ();

    // An empty list, either from the database or a cached not-found, means no version exists in
    // these rulesets.
    if (firstLevelResults.isEmpty ())
    {
      return null;
    }

    // Find the rule to return.
    RuleChooser ruleChooser = new RuleChooserImpl (new Date (), aDB.getThread ());

    RuleCandidate candidate =
      filterCachedCandidates (
        aClass, aInstanceName, firstLevelResults, ruleChooser, aDB);

    // A null result can mean nothing applied or that the winner is Blocked; both are logged as not
    // found.
    ClipboardPage result =
      candidate == null ? null : candidate.getPage (
        aDB == null ? null : aDB.getThread ());

    if (oLog.isDebugEnabled ())
    {
      oLog.debug ("Requested Rule " + aClass.getName () + " " + aInstanceName);

      if (result == null)
      {
        oLog.debug ("\tnot found");
      }
      else
      {
        PageRuleCandidate resultCandidate = new PageRuleCandidate (result);
        oLog.debug ("\treturned Rule " + resultCandidate);
      }
    }

    // The open time is stamped on the page only when a rule is returned.
    if(result != null)
    {
      ((ClipboardPageAPI) result).setDBOpenTime (new Date ());
    }

    return result;
  }


  /**
   * Resolve a rule and get just some of its properties.  If only rule
   *  resolution properties are requested, the page is built from the chosen
   *  candidate without reading the instance.
   * @param aClass the class of the desired rule
   * @param aInstanceName the desired rule's fully traced name
   * @param aRuleSetList the RuleSets to look in
   * @param aColumns the properties to get from the rule
   * @param aDB the database to use
   */
  static ClipboardPage resolveRuleAndGetSelectedProperties (
    ClassDefinitionImpl aClass,
    String aInstanceName,
    RulesetList aRuleSetList,
    String[] aColumns,
    DatabaseImpl aDB)
    throws DatabaseException
  {
    // First get all records where the ruleset and ruleset version are correct.
    Collection firstLevelResults =
      getFirstLevelCandidates (
        aClass, aInstanceName, aRuleSetList, null, aDB)
        .getCandidates ();

    if (firstLevelResults.isEmpty ())
    {
      return null;
    }

    // Find the rule to return.
    RuleChooser ruleChooser = new RuleChooserImpl (new Date (), aDB.getThread ());

    RuleCandidate candidate =
      filterCachedCandidates (
        aClass, aInstanceName, firstLevelResults, ruleChooser, aDB);

    if (candidate == null)
    {
      return null;
    }

    // If every requested column is a rule resolution property, the page is built from the
    // candidate row and the instance is never read.
    if (oRuleResolutionProperties.containsAll (Arrays.asList (aColumns)))
    {
      return createPageFromRuleResolutionProperties (candidate, aDB);
    }
    else
    {
      // We have to go after the instance because we need other properties.

      CacheContainer theCache = CacheContainer.getInstance ();
      // A cached not-found for the handle returns null without a query; any other cache state
      // falls through to the uncached read.
      if (theCache.enabled (null))
      {
        CachedItem item =
          theCache.get (aClass, candidate.getHandle (), aDB);
        if (item != null)
        {
          if (item.isCacheHit ())
          {
            return item.getPage ();
          }
          else if (item.isCachedNotFound ())
          {
            return null;
          }
        }
      }

      // Force it down without cache
      return Opener.openSelectPropertiesFromInstanceByHandleWithoutCache (
        aClass, candidate.getHandle (), aColumns, aDB);
    }
  }

  /*
   * Builds a page holding only the rule resolution properties of the given
   * candidate.
   */
  private static ClipboardPage createPageFromRuleResolutionProperties (
    RuleCandidate aCandidate, DatabaseImpl aDB)
  {
    // Optional columns are only put on the page when they are non-null, so a missing property
    // means the candidate had no value.
    ClipboardPage result = aDB.getThread ().createPage (null, null);

    DateFormat dateFormatter = aDB.getDateFormat ();

    result.putString ("pzInsKey", aCandidate.getHandle ());
    if (aCandidate.getStartDate () != null)
    {
      result.putString (
        "pyRuleStarts", dateFormatter.format (aCandidate.getStartDate ()));
    }
    result.putString ("pyRuleSet", aCandidate.getRuleset ().getName ());
    result.putString (
      "pyRuleSetVersion", aCandidate.getRuleset ().getVersionString ());
    if (aCandidate.getObjectClass () != null)
    {
      result.putString ("pyClassName", aCandidate.getObjectClass ().getName ());
    }
    result.putString ("pyRuleAvailable", aCandidate.getAvailability ());
    if (aCandidate.getEndDate () != null)
    {
      result.putString (
        "pyRuleEnds", dateFormatter.format (aCandidate.getEndDate ()));
    }
    if (aCandidate.getCircumstanceProperty () != null)
    {
      result.putString (
        "pyCircumstanceProp", aCandidate.getCircumstanceProperty ());
    }
    if (aCandidate.getCircumstanceVal () != null)
    {
      result.putString (
        "pyCircumstanceVal", aCandidate.getCircumstanceVal ());
    }
    if (aCandidate.getCircumstanceDateProperty () != null)
    {
      result.putString (
        "pyCircumstanceDateProp", aCandidate.getCircumstanceDateProperty ());
    }
    if (aCandidate.getCircumstanceDate () != null)
    {
      result.putString (
        "pyCircumstanceDate",
        dateFormatter.format (aCandidate.getCircumstanceDate ()));
    }
    // pxObjClass is the instance class, not pyClassName, which is the object class for
    // inheritance-based rules.
    result.putString ("pxObjClass", aCandidate.getInstanceClass ().getName ());

    return result;
  }

  /**
   * Resolve any rule that implements rule resolution and return its handle
   * @param aClass the class of the desired rule
   * @param aInstanceName the desired rule's fully traced name
   * @param aRuleSetList the RuleSets to look in
   * @param aDB the db
   */
  static String findBestRuleHandle (
    ClassDefinitionImpl aClass,
    String aInstanceName,
    RulesetList aRuleSetList,
    DatabaseImpl aDB)
    throws DatabaseException
  {
    // First get all records where the ruleset and ruleset version are correct.
    Collection firstLevelResults =
      getFirstLevelCandidates (
        aClass, aInstanceName, aRuleSetList, null, aDB)
        .getCandidates ();

    if (firstLevelResults.isEmpty ())
    {
      return null;
    }

    // Find the rule to return.
    RuleChooser ruleChooser =
      new RuleChooserImpl (new Date (), aDB.getThread ());

    RuleCandidate candidate =
      filterCachedCandidates (
        aClass, aInstanceName, firstLevelResults, ruleChooser, aDB);

    if (oLog.isDebugEnabled ())
    {
      oLog.debug ("Requested Rule " + aClass.getName () + " " + aInstanceName);

      if (candidate == null)
      {
        oLog.debug ("\tnot found");
      }
      else
      {
        oLog.debug ("\treturned Rule " + candidate.getHandle ());
      }
    }

    return candidate == null ? null : candidate.getHandle ();
  }

  /**
   * Resolve a rule using only date ranges (and not circumstance properties).
   * @param aClass the class of the desired rule
   * @param aInstanceName the desired rule's fully traced name
   * @param aRuleSetList the RuleSets to look in
   * @param aDB the database to use
   * @return the resolved Rule, or null if none was available
   */
  static ClipboardPage resolveRuleWithoutCircumstances (
    ClassDefinitionImpl aClass,
    String aInstanceName,
    RulesetList aRuleSetList,
    DatabaseImpl aDB)
    throws DatabaseException
  {
    // First get all records where the ruleset and ruleset version are
    //  correct.

    Collection firstLevelResults =
      getFirstLevelCandidates (aClass, aInstanceName, aRuleSetList, null, aDB)
      .getCandidates ();

    if (firstLevelResults.isEmpty ())
    {
      return null;
    }

    // Find the rule to return.

    RuleChooser ruleChooser = new RuleDateRangeChooser (new Date ());

    RuleCandidate candidate =
      filterCachedCandidates (
        aClass, aInstanceName, firstLevelResults, ruleChooser, aDB);

    return candidate == null ? null : candidate.getPage (aDB == null ? null : aDB.getThread ());
  }

  /**
   * Finds a rule with the same name and class, but a different version.
   * @param aRule the page is only used to build the instance name
   * @param aClass the class of the desired rule
   * @param aRuleSetList the closest ruleset version that matches this spec
   *  will be returned
   * @param aExcludeHandles do not return a rule with any of these handles
   * @return the first candidate of the desired rule, or null if no such rule
   *  was found
   */
  static ClipboardPage findClosestVersion (
    ClipboardPage aRule,
    ClassDefinitionImpl aClass,
    RulesetList aRuleSetList,
    Collection aExcludeHandles,
    DatabaseImpl aDB)
    throws DatabaseException
  {
    String instanceName = InstanceName.getInstanceName (aRule, aClass);
    Collection firstLevelResults =
      getFirstLevelCandidates (
        aClass, instanceName, aRuleSetList, aExcludeHandles, aDB)
      .getCandidates ();

    // Returns the top-ranked candidate without applying dates, availability or circumstances.
    return
      firstLevelResults.isEmpty ()
      ? null
      : ((RuleCandidate) firstLevelResults.iterator ().next ()).getPage (aDB.getThread ());
  }

  /**
   * Finds the rulesets that aRuleset depends on and adds them to aRuleSetSpecs.
   * @param aRuleset we are looking for the rulesets that this one depends on
   * @param aRuleSetSpecs the list of rulesets we are building; it must contain
   *  aRuleset at the time this method is called
   * @param aRuleSetsEncountered a set of rulesets we've already checked
   * @param aDB associated database
   */
  static void addDependentRulesets (
    RuleSetSpecificationImpl aRuleset,
    List aRuleSetSpecs,
    Set aRuleSetsEncountered,
    DatabaseImpl aDB)
  {
    ClipboardPage rulesetPage;
    try
    {
      rulesetPage = getHighestRuleSetMatchingSpec (aRuleset, aDB);
    }
    catch (DatabaseException ex)
    {
      // Callers of this method have no checked exception, so a database failure while reading
      // prerequisites is rethrown unchecked.
      throw new PRRuntimeException (ex);
    }

    // If the ruleset or version has been deleted or blocked, then the version
    //  of the ruleset that is to be opened has a bad pyRequiresRuleSetVersion
    //  property.  Not much we can do about that.
    if (rulesetPage == null)
    {
      oLog.warn ("There is a problem finding a RuleSet's prerequisites: " +
                  "there are no RuleSet definitions matching " + aRuleset);
      return;
    }

    // Don't bother if we've been here already
    String bestRuleSetName =
      StringUtils.concat (
        0,
        rulesetPage.getString ("pyRuleSetName"), ":",
        rulesetPage.getString ("pyRuleSetVersionID"));
    if (aRuleSetsEncountered.contains (bestRuleSetName))
    {
      return;
    }
    aRuleSetsEncountered.add (bestRuleSetName);
    
    // Check each prerequisite ruleset
    Iterator prerequisiteIter =
      rulesetPage.getProperty ("pyRequiresRuleSetVersion").iterator ();
    while (prerequisiteIter.hasNext ())
    {
      ClipboardProperty prerequisite =
        (ClipboardProperty) prerequisiteIter.next ();
      String rulesetSpec = prerequisite.getStringValue ();
      // Empty entries in pyRequiresRuleSetVersion are skipped.
      if (rulesetSpec.length () > 0)
      {
        try
        {
          RuleSetSpecificationImpl ruleset =
            RuleSetSpecificationImpl.getInstance (rulesetSpec);
          // A spec is added only once, but recursion still happens; the visited set is what stops
          // repeats.
          if (!aRuleSetSpecs.contains (ruleset))
          {
            aRuleSetSpecs.add (ruleset);
          }

          // Recurse unless this is the base ruleset
          if (!ruleset.getName ().equals (DatabaseImpl.getBaseRulesetName ()))
          {
            addDependentRulesets (
              ruleset, aRuleSetSpecs, aRuleSetsEncountered, aDB);
          }
        }
        catch (BadRulesetException ex)
        {
          // Something is corrupt in the ruleset records.  Log this and ignore
          //  the bad ruleset.
          oLog.warn (
            "Problem creating a ruleset context--there is a bad ruleset in " +
            "the list of dependent rulesets for " +
            aRuleset + ": \"" + rulesetSpec + "\"; it will be ignored.");
        }
      }
    }
  }

  /**
   * Given a ruleset name and version (where the version may be partial), this
   *  returns the highest version with that pyRuleSetName whose
   *  pyRuleSetVersionID starts with the given version.
   * @param aRuleSetSpec the name and version of a Rule-RuleSet-Version
   * @param aDB we get a database connection from aDB
   * @return a ClipboardPage containing the highest ruleset matching the
   *  ruleset spec, or null
   */
  private static ClipboardPage getHighestRuleSetMatchingSpec (
    RuleSetSpecificationImpl aRuleSetSpec,
    DatabaseImpl aDB)
    throws DatabaseException
  {
    // Same retry rule as lookupFirstLevelCandidates: repeats only on connection failures outside a
    // transaction and with failover enabled.
    while (true)
    {
      DatabaseTableImpl storage = null;
      DatabasePreparedStatement stmt = null;

      try
      {
        storage =
          ClassMap.getClassMap ().getTableName ("Rule-RuleSet-Version", aDB);
        TableInformation tableInfo =
          TableInformationMap.getDBTableMap ().get (storage, aDB);
        DatabaseConnection connection =
          aDB.getConnectionStore ().getConnection (storage.getDBName ());

        try
        {
          String query =
            StringUtils.concat (
              0,
              "select pyRuleSetName, pyRuleSetVersionID, pzPVStream " +
              "from ", storage.getFullyQualifiedTableName (),
              " where pxObjClass = 'Rule-RuleSet-Version' " +
              "and pyRuleSetName = ? and pyRuleSetVersionID like ?");

          if (oLog.isDebugEnabled ())
          {
            oLog.debug (
              "\tSubmitting query to find a ruleset version definition: " +
              query);
          }

          stmt =
            connection.prepareStatement (
              query, "select", storage.getFullyQualifiedTableName ());
          stmt.setString (1, aRuleSetSpec.getName ());
          // The version is matched as a prefix, so a partial spec such as "01-02" matches
          // "01-02-05" and "01-02-10", and the highest of these is kept.
          stmt.setString (2, aRuleSetSpec.getVersionString () + "%");

          try
          {
            DatabaseResultSet rulesetResultSet = stmt.executeQuery ();
            try
            {
              // Get the highest version
              RuleSetSpecificationImpl bestRuleset = null;
              String rulesetName = null;
              String rulesetVersion = null;
              byte[] bestRulesetBytes = null;
              Blob bestRulesetBlob = null;
              while (rulesetResultSet.next ())
              {
                rulesetName = rulesetResultSet.getString (1);
                rulesetVersion = rulesetResultSet.getString (2);
                RuleSetSpecificationImpl ruleset =
                  RuleSetSpecificationImpl.getInstance (
                    rulesetName, rulesetVersion);
                // The first row sets the best version; later rows replace it only when they
                // compare higher, so the stream read is always the one for the highest version.
                if (bestRuleset == null)
                {
                  bestRuleset = ruleset;
                  if (tableInfo.getStreamType () == Types.BLOB)
                  {
                    bestRulesetBlob = rulesetResultSet.getBlob (3);
                    // The stream is later read with an int length through getBytes, so a blob
                    // longer than Integer.MAX_VALUE is rejected here instead of being truncated.
                    if (bestRulesetBlob.length () >
                        Integer.MAX_VALUE)
                    {
                      throw new BadInstanceDataException (
                        "the database record for ruleset version definition " +
                        rulesetName + ":" + rulesetVersion + "has a stream " +
                        "that is too long: " + bestRulesetBlob.length ());
                    }
                  }
                  else
                  {
                    bestRulesetBytes = rulesetResultSet.getBytes (3);
                  }
                }
                else if (ruleset.compareTo (bestRuleset) > 0)
                {
                  bestRuleset = ruleset;
                  if (tableInfo.getStreamType () == Types.BLOB)
                  {
                    bestRulesetBlob = rulesetResultSet.getBlob (3);
                  }
                  else
                  {
                    bestRulesetBytes = rulesetResultSet.getBytes (3);
                  }
                }
              }

              if (bestRuleset == null)
              {
                oLog.warn (
                  "There is a problem finding a prerequisite ruleset when " +
                  "opening a ruleset context; it will be ignored: " +
                  aRuleSetSpec);

                // No matching version returns null, and callers treat that as a prerequisite to
                // skip.
                return null;
              }

              ClipboardPage rulesetPage =
                ClipboardPageFactory.acquire ();
              try
              {
                ((ClipboardPageAPI) rulesetPage).adoptStreamForm (
                  bestRulesetBytes == null
                  ? bestRulesetBlob.getBytes (1, (int) bestRulesetBlob.length ())
                  : bestRulesetBytes);
                return rulesetPage;
              }
              catch (InvalidStreamError ex)
              {
                throw new BadInstanceDataException (
                  ex, "the database record for ruleset version definition " +
                  rulesetName + ":" + rulesetVersion + "has a bad stream: " +
                  ex.getMessage ());
              }
            }
            finally
            {
              rulesetResultSet.close ();
            }
          }
          finally
          {
            stmt.close ();
          }
        }
        finally
        {
          aDB.getConnectionStore ().returnConnection (
            connection, storage.getDBName ());
        }
      }
      catch (SQLException ex)
      {
        DatabaseException dbEx =
          ExceptionInformation.createExceptionDueToDBFailure (
            ex,
            30,
            "problem encountered when reading ruleset versions from the database",
            storage.getDBName (),
            stmt == null ? null : stmt.getPreparedStatementSQL (),
            stmt == null ? null : stmt.getInserts ());
        // A SQLException is retried only if it maps to a ConnectionException for a database with
        // failover and no transaction is open; all other database failures are thrown.
        if (aDB.getConnectionStore ().isInTransaction ())
        {
          throw dbEx;
        }
        if (dbEx instanceof ConnectionException)
        {
          if (!ConnectionManager.isFailoverEnabledForDB (
                ((ConnectionException) dbEx).getDBName ()))
          {
            throw dbEx;
          }
        }
        else
        {
          throw dbEx;
        }
      }
      catch (ConnectionException dbEx)
      {
        if (aDB.getConnectionStore ().isInTransaction ())
        {
          throw dbEx;
        }
        if (!ConnectionManager.isFailoverEnabledForDB (dbEx.getDBName ()))
        {
          throw dbEx;
        }
      }
    }
  }

  /**
   * Finds all candidate versions of the named rule within the given RuleSets.
   * @param aInstanceClass the instance class
   * @param aInstanceName the rule instance name
   * @param aRuleSetList list of rulesets
   * @param aDB database
   * @return the rule resolution candidates
   */
  static RuleResolutionCandidates openAllVersions (
    ClassDefinitionImpl aInstanceClass,
    String aInstanceName,
    RulesetList aRuleSetList,
    DatabaseImpl aDB)
    throws DatabaseException
  {
    // Get all records where the ruleset and ruleset version are correct.
    RuleResolutionCandidates candidates =
      getFirstLevelCandidates (
        aInstanceClass, aInstanceName, aRuleSetList, null, aDB);

    return candidates;
  }

  /**
   * Open a rule that implements rule resolution and return the default instance
   * @param aInstanceClass the rule class
   * @param aInstanceName the rule instance name
   * @param aRuleSetList list of rulesets
   * @param aDB database
   * @return the default version of the rule, or null
   */
  static ClipboardPage openDefaultRule (
    ClassDefinitionImpl aInstanceClass,
    String aInstanceName,
    RulesetList aRuleSetList,
    DatabaseImpl aDB)
    throws DatabaseException
  {
    // First get all records where the ruleset and ruleset version are correct.
    Collection candidates =
      getFirstLevelCandidates (
        aInstanceClass, aInstanceName, aRuleSetList, null, aDB)
      .getCandidates ();

    RuleCandidate last = null;
    RuleCandidate secondToLast = null;
    // Walks to the end of the list, where truncateAfterDefault leaves the default, and keeps the
    // one before it to check for a tie.
    for (Iterator candidateIter = candidates.iterator ();
         candidateIter.hasNext (); )
    {
      secondToLast = last;
      last = (RuleCandidate) candidateIter.next ();
    }

    if (last == null)
    {
      return null;
    }

    // If the last candidate is still qualified, the family has no unqualified default in these
    // rulesets.
    if (last.isQualified ())
    {
      throw new NoRuleVersionWithoutCircumstanceException (
        aInstanceClass.getName (), aInstanceName);
    }

    if (secondToLast == null)
    {
      return
        last.getAvailability ().equals ("Blocked")
        ? null
        : last.getPage (aDB.getThread ());
    }
    else
    {
      // A tie with the candidate before the default means two versions could be the default, so
      // both pages are reported.
      if (RuleChooserImpl.rulesAreAsGood (secondToLast, last))
      {
        List versions = new ArrayList (2);
        versions.add (secondToLast.getPage (aDB.getThread ()));
        versions.add (last.getPage (aDB.getThread ()));
        throw new MultipleRuleVersionException (versions);
      }
      else
      {
        return
          last.getAvailability ().equals ("Blocked")
          ? null
          : last.getPage (aDB.getThread ());
      }
    }
  }

  /**
   * Does First-Level Rule Resolution, reading the candidates from the cache
   *  when possible.
   * @param aClass the class of the desired rule
   * @param aInstanceName the instance name
   * @param aRuleSetList the RuleSets to look in
   * @param aExcludeHandles look for a rule that can replace a rule with this
   *  handle;  needs to match the handle exactly
   * @param aDB database
   * @throws DatabaseException
   */
  private static RuleResolutionCandidates
  getFirstLevelCandidates (
    ClassDefinitionImpl aClass,
    String aInstanceName,
    RulesetList aRuleSetList,
    Collection aExcludeHandles,
    DatabaseImpl aDB)
    throws DatabaseException
  {
    CacheContainer theCache =
      CacheContainer.getInstance ();
    boolean cacheEnabled = theCache.enabled (null);
    // Read from the cache if caching is enabled AND the caller wants to
    //  exclude NOTHING.
    boolean useCache =
      cacheEnabled && (aExcludeHandles == null || aExcludeHandles.size () == 0);
    boolean wasInCache = false;
    RuleResolutionCandidates results = null;
    CachedItem item = null;
    if (useCache)
    {
      item =
        theCache.get (aClass, aInstanceName, aRuleSetList, aDB);
    }
    if (useCache && item != null)
    {
      // A cached not-found becomes an empty candidate list, and the resolve methods return null
      // for it without a query.
      if (item.isCachedNotFound ())
      {
        return new RuleResolutionCandidates (
                     Collections.EMPTY_LIST,
                     new RuleResolutionStatistics (false));
      }
      else if (item.isCacheHit ())
      {
        Collection cachedItems = item.getRuleCollection ();
        // A hit with no rule collection is treated as a miss, and the list is read and put back in
        // the cache.
        if (cachedItems == null)
        {
          // The entry is cached, but its rules have not been read.
          wasInCache = false;
        }
        else
        {
          results =
            new RuleResolutionCandidates (
              cachedItems, item.getRuleResolutionStats ());
          wasInCache = true;
        }
        item = null;
      }
    }
    if (!wasInCache)
    {
      results =
        lookupFirstLevelCandidates (
          aClass, aInstanceName, aExcludeHandles, aRuleSetList, aDB);
      if (useCache)
      {
        theCache.put (
          aClass, aInstanceName, aRuleSetList, results);
      }
    }
    return results;
  }

  /**
   * Finds the most appropriate candidate from its highest RuleSet,
   *  making sure that a legal choice is possible.  This is done by using the
   *  aRuleChooser param.
   * @param aInstanceClass the class of the desired rule
   * @param aInstanceName the rule instance name
   * @param aCandidates results from {@link #getFirstLevelCandidates
   *  getFirstLevelCandidates()}
   * @param aRuleChooser an object that decides which rules are applicable
   * @throws MultipleRuleVersionException If there is more than one rule that
   *  can be chosen.
   * @throws NoRuleVersionWithoutCircumstanceException
   */
  private static RuleCandidate filterCachedCandidates (ClassDefinition aInstanceClass,
                                                 String aInstanceName,
                                                 Collection aCandidates,
                                                 RuleChooser aRuleChooser,
                                                 DatabaseImpl aDB)
  throws DatabaseException
  {
      // Two equally good candidates following the first applicable one are
      //  reported as multiple versions.

      for (Iterator candidateIter = aCandidates.iterator ();
              candidateIter.hasNext (); )
      {
          RuleCandidate candidate = (RuleCandidate) candidateIter.next ();
          if (aRuleChooser.ruleApplies (candidate))
          {
              Collection duplicates = null;

              while (candidateIter.hasNext ())
              {
                  // Advance forward so we can find the next candidate
                  //  and compare it with the one we previously found to be the
                  //  best choice.
                  RuleCandidate potentialDuplicate = (RuleCandidate) candidateIter.next ();

                  // Because the list is ranked, the first candidate that is worse ends the
                  // duplicate search.
                  if (!RuleChooserImpl.rulesAreAsGood (candidate, potentialDuplicate))
                  {
                      break;
                  }

                  if (duplicates == null)
                  {
                      // Add only if there is more than one for the MultipleRuleVersionException
                      duplicates = new ArrayList ();
                      duplicates.add (candidate.getPage (aDB == null ? null : aDB.getThread ()));
                  }
                  duplicates.add (potentialDuplicate.getPage (aDB == null ? null : aDB.getThread ()));
              }

              if (duplicates != null)
              {
                  throw new MultipleRuleVersionException (duplicates);
              }
              // A Blocked winner hides every lower-ranked version, so the result is null and no
              // further candidate is tried.
              if (candidate.getAvailability ().equals ("Blocked"))
              {
                  oLog.debug ("\tRejecting Rule because it is blocked");
                  return null;
              }
              return candidate;
          }
      }

      // If there are candidates but none applies, the cause is that every remaining one is
      // qualified by circumstance, so this throws instead of returning null.
      if (!aCandidates.isEmpty ())
      {
          // We cannot find a suitable (nonqualified) Rule
          throw new NoRuleVersionWithoutCircumstanceException (
                     aInstanceClass.getName (), aInstanceName);
      }
      return null;
  }

  /**
   * Finds all rows that might contain something to be applied to the given
   *  instance name.
   * @param aClass the class of the desired rule
   * @param aInstanceName the instance name
   * @param aExcludeHandles look for a rule that can replace a rule with this
   *  handle;  needs to match the handle exactly
   * @param aRulesetList list of rulesets
   * @param aDB database
   * @return the first level candidates
   * @throws BadClassDefinitionException
   * @throws ConfigurationException
   * @throws DatabaseException
   */
  private static FirstLevelCandidates lookupFirstLevelCandidates (
      ClassDefinitionImpl aClass,
      String aInstanceName,
      Collection aExcludeHandles,
      RulesetList aRulesetList,
      DatabaseImpl aDB)
      throws BadClassDefinitionException, ConfigurationException, DatabaseException
  {
    ClassDefinitionImpl objectClass;
    String restOfInstanceName = aInstanceName;

    if (oLog.isDebugEnabled ())
    {
      oLog.debug ("*** Rule Resolution opening instance " + aClass.getName () + " " + aInstanceName);
    }

    // Loops only on a ConnectionException that is outside a transaction and whose database has
    // failover enabled; every other outcome returns or throws.
    while (true)
    {
      try
      {
        objectClass = null;
        // For inheritance-based classes the object class comes from the instance name; any failure
        // to look it up is rethrown with the class and name being resolved.
        if (aClass.usesInheritance ())
        {
          // The instance name carries the object class; look up its
          //  definition.
          InstanceName.InheritanceInstanceName nameParts =
            InstanceName.getPartsFromInheritanceInstanceName (aInstanceName);

          try
          {
            objectClass = ClassMap.getClassMap ().getDef (nameParts.mObjectClass);
          }
          catch (BadClassDefinitionException ex)
          {
            String className = "<def was null>";
            if (aClass.getDefinition () != null)
            {
              className = aClass.getDefinition ().getString (".pyClassName");
            }

            throw BadClassDefinitionException.createBadObjectClassException (
                      nameParts.mObjectClass,
                      "(RR)problem encountered when resolving rule with " +
                      "class [" + className + "]" + aClass.getName () + " and name " + aInstanceName,
                      ex);
          }
        }

        DatabaseTableImpl table =
          ClassMap.getClassMap ().getTableName (aClass.getName (), aDB);
        String dbName = table.getDBName ();

        DatabaseConnection connection;
        boolean connectionCameFromStore;
        // With no aDB the connection comes straight from the connection manager and bypasses any
        // transaction; the flag makes the finally block return it to the same place it came from.
        if (aDB == null)
        {
          connection =
            DatabaseImpl.getConnectionManager ().getConnection (
                dbName, null, false);

          connectionCameFromStore = false;
        }
        else
        {
          connection =
            aDB.getConnectionStore ().getConnection (table.getDBName ());

          connectionCameFromStore = true;
        }

        FirstLevelCandidates results = null;
        try
        {
          DatabasePreparedStatement stmt = null;
          DatabaseResultSet resultSet = null;
          try
          {
            FirstLevelCandidates candidateList =
              new FirstLevelCandidates (
                aClass, aInstanceName, aRulesetList, objectClass, aExcludeHandles);

            // The statement is prepared on the connection opened above, so it must be closed
            // before the finally block returns that connection.
            stmt =
              getNonFilteringSQLToFindRuleCandidates (
                  aClass, objectClass, restOfInstanceName, connection, aDB);
            if (stmt == null)
            {
              results = candidateList;
              return results;
            }

            try
            {
              resultSet = stmt.executeQuery ();
              try
              {
                // The PAL read counter is picked by rule class: properties, then anything under
                // Rule-Declare-, then everything else. With no aDB there is no thread and nothing
                // is counted.
                PALCount counter = null;
                if (aDB != null)
                {
                  if (aClass.getName ().equals ("Rule-Obj-Property"))
                  {
                    counter = (PALCount)
                      ((PALImpl) aDB.getThread ().getPAL ()).getStatVal (
                        PALStatistic.oPropertyReadCount);
                  }
                  else if (ClassMap.getClassMap ().isAncestorOf ("Rule-Declare-", aClass.getName ()))
                  {
                    counter = (PALCount)
                      ((PALImpl) aDB.getThread ().getPAL ()).getStatVal (
                        PALStatistic.oDeclarativeRuleReadCount);
                  }
                  else
                  {
                    counter = (PALCount)
                      ((PALImpl) aDB.getThread ().getPAL ()).getStatVal (
                        PALStatistic.oProceduralRuleReadCount);
                  }
                }
    
                DatabaseTableImpl tableName =
                  ClassMap.getClassMap ().getTableName (aClass.getName (), aDB);
                // The table information is looked up only for its side effect of loading the map
                // entry; the returned value is not used.
                TableInformationMap.getDBTableMap ().get (tableName, aDB);
                while (resultSet.next ())
                {
                  if (counter != null)
                  {
                    counter.increment ();
                  }
    
                  RuleCandidate instance =
                    new ResultSetRuleCandidate (resultSet, aClass);
                  candidateList.consider (instance);
                }
                // Candidates ranked after the first unqualified default are dropped here;
                // filterCachedCandidates and openDefaultRule rely on the list ending at the
                // default.
                candidateList.truncateAfterDefault ();

                if (oLog.isDebugEnabled ())
                {
                  dumpCandidateList (candidateList.getCandidates ());
                }
              }
              finally
              {
                try
                {
                  resultSet.close ();
                }
                catch (SQLException ex)
                {
                  oLog.warn (
                    "Problem closing a result set: " + ex.getMessage (), ex);
                }
              }

              results = candidateList;
            }
            finally
            {
              try
              {
                stmt.close ();
              }
              catch (SQLException ex)
              {
                oLog.warn ("Problem closing a statement when resolving a rule: " + ex.getMessage (), ex);
              }
            }
          }
          catch (SQLException sqlEx)
          {
            DatabaseException ex =
              ExceptionInformation.createExceptionDueToDBFailure (
                  sqlEx,
                  30,
                  "Problem getting candidates for Rule Resolution",
                  dbName,
                  stmt == null ? null : stmt.getPreparedStatementSQL (),
                  stmt == null ? null : stmt.getInserts ());
            throw ex;
          }
        }
        finally
        {
          if (connectionCameFromStore)
          {
            aDB.getConnectionStore ().returnConnection (
                connection, dbName);
          }
          else
          {
            DatabaseImpl.getConnectionManager ().returnConnection (
                connection, dbName);
          }
        }
        return results;
      }
      catch (ConnectionException ex)
      {
        // Inside a transaction a retry would run on a different connection and lose the
        // transaction's work, so the error is passed on.
        if (aDB != null && aDB.getConnectionStore ().isInTransaction ())
        {
          throw ex;
        }
        if (!ConnectionManager.isFailoverEnabledForDB (ex.getDBName ()))
        {
          throw ex;
        }
      }
    }
  }

  /**
   * Gets the prepared SQL statement to find all the rules that might contain
   *  something to be applied to the rule that will result in the given handle.
   *  It gets all rules that match the class and instance id, and it excludes
   *  deleted records.
   * @param aInstanceClass Rule class
   * @param aObjectClass for inheritance-based tables, this is the "real" class
   *  of the rule; otherwise, it is null.
   * @param aRestOfInstanceName the rest of the instance name, i.e., everything
   *  beyond the class name
   * @param aConnection connection to the database
   * @param aDB database
   * @return a prepared statement to get candidate rules, or null if nothing
   *  will be found
   * @throws BadClassDefinitionException
   * @throws ConfigurationException
   * @throws DatabaseException If there is a problem with the database
   */
  private static DatabasePreparedStatement
  getNonFilteringSQLToFindRuleCandidates (
    ClassDefinitionImpl aInstanceClass,
    ClassDefinitionImpl aObjectClass,
    String aRestOfInstanceName,
    DatabaseConnection aConnection,
    DatabaseImpl aDB)
  throws BadClassDefinitionException,
         ConfigurationException,
         DatabaseException
  {
    String insId =
      InstanceName.getInsIdFromInsName (aInstanceClass.getName (), aRestOfInstanceName);
    DatabaseTableImpl classTableName =
      ClassMap.getClassMap ().getTableName (aInstanceClass.getName (), aDB);
    TableInformation tableInfo =
      TableInformationMap.getDBTableMap ().get (classTableName, aDB);
    // Rule rows are found by pxInsId, so a table without that column cannot hold resolvable rules.
    Column familyNameColumn = tableInfo.getColumn ("pxInsId");
    if (familyNameColumn == null)
    {
      throw BadTableMappingException.createRuleTableMissingColumnException (
          classTableName.getDBName (),
          classTableName.getFullyQualifiedTableName (),
          "pxInsId",
          aInstanceClass.getName (),
          "Cannot resolve Rule " + aInstanceClass.getName () + "." + insId + " " +
          "because it lives in a bad table");
    }

    // An id longer than the column cannot be stored, so nothing would be found
    if (insId.length () > familyNameColumn.getLength ())
    {
      return null;
    }

    // The buffer is handed back to StringBufferFactory only on the success path; query.substring
    // makes the statement text a String of its own before the release, so the pooled buffer is not
    // held by the statement.
    StringBuffer query = StringBufferFactory.acquire (8192);
    String select;
    if (aInstanceClass.usesInheritance ())
    {
      // Inheritance-based classes also read the rule's class name.
      select =
        "select pzInsKey, pyRuleStarts, pyRuleSet, pyRuleSetVersion, " +
        "pyClassName, pyRuleAvailable, pyRuleEnds, pyCircumstanceProp, " +
        "pyCircumstanceVal, pyCircumstanceDateProp, pyCircumstanceDate ";
    }
    else
    {
      // The padding keeps the select list the same shape whether or not pyClassName is read; the
      // result set reader is built per class, so a column added to one list has to be added to the
      // other.
      select =
        "select pzInsKey, pyRuleStarts, pyRuleSet, pyRuleSetVersion,              " +
        // The blank padding takes the place of pyClassName.
        "pyRuleAvailable, pyRuleEnds, pyCircumstanceProp, pyCircumstanceVal, pyCircumstanceDateProp, pyCircumstanceDate ";
    }
    query.append (select);
    DatabasePreparedStatement stmt = null;
    try
    {
      query.append ("from ").append (classTableName.getFullyQualifiedTableName ());
      query.append (" where pxObjClass = ?");
      query.append (" and pxInsId = ?");
      if (tableInfo.hasDeletedColumn ())
      {
        // Rows with a null pzDeleted are kept as well as rows set to false, so tables that never
        // set the flag still return candidates.
        query.append (" and (pzDeleted is null or pzDeleted = ?)");
      }

      StringBuffer values = null;
      if (oLog.isDebugEnabled ())
      {
        values = new StringBuffer (1024);
        values.append (" values( ");
      }

      stmt =
        aConnection.prepareStatement (
          query.substring (0, query.length ()),
          "select", classTableName.getFullyQualifiedTableName ());
      stmt.setString (1, aInstanceClass.getName ());
      if (oLog.isDebugEnabled ())
      {
        values.append ("\"").append (aInstanceClass.getName ()).append ("\", ");
      }
      stmt.setString (2, insId);
      if (oLog.isDebugEnabled ())
      {
        values.append ("\"").append (insId).append ("\"");
      }
      if (tableInfo.hasDeletedColumn ())
      {
        // The deleted-flag parameter is bound only when the clause was appended, so parameter 3
        // exists only on tables with that column.
        stmt.setBoolean (3, false);
        if (oLog.isDebugEnabled ())
        {
          values.append (", false");
        }
      }
      if (oLog.isDebugEnabled ())
      {
        values.append (")");
      }

      if (oLog.isDebugEnabled ())
      {
        oLog.debug ("SQL: [" + query + values.toString () + "]");
      }
      if (oLog.isDebugEnabled ())
      {
        oLog.debug ("\tPerforming query to get rule candidates: " + query);
      }

      StringBufferFactory.release (query);
      return stmt;
    }
    catch (SQLException ex)
    {
      throw ExceptionInformation.createExceptionDueToDBFailure (
        ex, 30,
        "Problem getting candidates for Rule Resolution (" +
        "class: " + aInstanceClass.getName () + ", " +
        "object class: " + (aObjectClass == null ? "<none>" : aObjectClass.getName ()) +
        ", family name: " + aRestOfInstanceName + ")",
        aConnection.getDBName (),
        select,
        stmt == null ? null : stmt.getInserts ());
    }
  }

  /**
   * Gets a string value for an "in" clause that has a quoted, comma separated
   *  list of all the combinations of an ancestor class with the last part of
   *  the instance name.
   * @param aObjectClass the real class of the instance (could be an ancestor of
   *  the instance class).
   * @param aName the last part of the instance name
   * @throws BadClassDefinitionException
   */
  private static String getInheritanceInstanceNames (
    ClassDefinitionImpl aObjectClass,
    String aName)
    throws BadClassDefinitionException
  {
    Iterator ancestorListIter =
      ClassMap.getClassMap ().
      getAncestorIter (aObjectClass.getName (), aObjectClass.getUCName ());
    DelimitedStrings list = new DelimitedStrings ();
    while (ancestorListIter.hasNext ())
    {
      ClassDefinitionImpl ancestor =
        (ClassDefinitionImpl) ancestorListIter.next ();
      // With a null name the list holds bare ancestor class names; otherwise each entry is
      // ancestor!name.
      if (aName == null)
      {
        list.addSingleQuoted (DatabaseImpl.escapeSQL (ancestor.getName ()));
      }
      else
      {
        list.addSingleQuoted (
          DatabaseImpl.escapeSQL (
            StringUtils.concat (0, ancestor.getName (), "!", aName)));
      }
    }

    // Each entry is single-quoted and escaped before the list is joined, and the whole list is
    // upper-cased, so it compares against upper-cased stored names.
    return StringUtils.toUpperCase (null, list.toString ());
  }

  private static void dumpCandidateList (Collection aCandidates)
  {
    if (aCandidates.size () == 0)
    {
      oLog.debug ("\tNo candidates");
    }
    else
    {
      oLog.debug ("\tRule Resolution Candidates:");
      Iterator candidateIter = aCandidates.iterator ();
      while (candidateIter.hasNext ())
      {
        oLog.debug ("\t\t- " + candidateIter.next ().toString ());
      }
    }
  }

  /**
   * See if the given rule key has problems that StandardValidateRuleKeyProps
   * cannot find without clipboard/dao access.  This also makes sure there are
   * no duplicate rules in the DB.
   * @param aKeyPage the rule key page
   * @param aDB database
   */
  static void validateRuleKeyProperties (
    ClipboardPage aKeyPage,
    DatabaseImpl aDB)
  {
    ClassDefinition classDef;
    try
    {
      classDef = ClassMap.getClassMap ().getDef (aKeyPage.getString ("pxObjClass"));
    }
    catch (BadClassDefinitionException ex)
    {
      throw new PRRuntimeException ("Database-BadClassDef\t" +
                                    ex.getBadClassName (), ex);
    }
    try
    {
      if (classDef.usesRuleResolution ())
      {
        RuleCandidate rule = new PageRuleCandidate (aKeyPage);

        // Only compared when both dates are set, so an open-ended range is always accepted.
        if (rule.getStartDate () != null && 
            rule.getEndDate () != null &&
            rule.getStartDate ().compareTo (rule.getEndDate ()) > 0)
        {
          aKeyPage.getProperty ("pyRuleStarts").addMessage (
            "StandardValidate-RuleStartTimeLaterThanEndTime" +
            "\t" + aKeyPage.getString ("pyRuleStarts") +
            "\t" + aKeyPage.getString ("pyRuleEnds") );
        }

        // Disallow using a Primary or StepPage property as a circumstance
        //  property
        if (rule.getCircumstanceProperty () != null)
        {
          String propNameLowerCase =
            StringUtils.toLowerCase (
              null, rule.getCircumstanceProperty ());
          // The check ignores case, so names such as "Primary.x" and "STEPPAGE.y" are rejected as
          // well.
          if (propNameLowerCase.startsWith ("primary") ||
              propNameLowerCase.startsWith ("steppage"))
          {
            aKeyPage.getProperty ("pyCircumstanceProp").addMessage (
              "StandardValidate-InvalidCircumName" +
              "\t" + rule.getCircumstanceProperty () );
            // After a bad circumstance property name the remaining checks are skipped; only this
            // message is added.
            return;
          }
        }
        if (rule.getCircumstanceDateProperty () != null)
        {
          String propNameLowerCase =
            StringUtils.toLowerCase (
              null, rule.getCircumstanceDateProperty ());
          if (propNameLowerCase.startsWith ("primary") ||
              propNameLowerCase.startsWith ("steppage"))
          {
            aKeyPage.getProperty ("pyCircumstanceDateProp").addMessage (
              "StandardValidate-InvalidCircumName" +
              "\t" + rule.getCircumstanceDateProperty () );
            return;
          }
        }

        // A circumstance value needs its property, and a circumstance
        //  property needs its value.
        boolean missingCircumstanceProperty = false;
        if (rule.getCircumstanceVal () != null &&
            rule.getCircumstanceProperty () == null)
        {
          aKeyPage.getProperty ("pyCircumstanceProp").addMessage (
            "Database-RuleKeysMissingCircumstanceProperty" +
            "\t" + rule.getCircumstanceVal () );
          missingCircumstanceProperty = true;
        }
        if (rule.getCircumstanceDate () != null &&
            rule.getCircumstanceDateProperty () == null)
        {
          aKeyPage.getProperty ("pyCircumstanceDateProp").addMessage (
            "Database-RuleKeysMissingCircumstanceDateProperty" +
            "\t" + rule.getCircumstanceDate () );
          missingCircumstanceProperty = true;
        }
        if (rule.getCircumstanceVal () == null &&
            rule.getCircumstanceProperty () != null)
        {
          aKeyPage.getProperty ("pyCircumstanceVal").addMessage (
            "Database-RuleKeysMissingCircumstanceValue" +
            "\t" + rule.getCircumstanceProperty () );
          missingCircumstanceProperty = true;
        }
        // Incomplete circumstance keys stop the check before any database access.
        if (missingCircumstanceProperty)
        {
          return;
        }

        RuleSetSpecificationImpl ruleSet =
          RuleSetSpecificationImpl.getInstance (
            aKeyPage.getString ("pyRuleSet"),
            aKeyPage.getString ("pyRuleSetVersion"));
        RulesetList prerequisites = getDependentRuleSetList (ruleSet, aDB);
        

        // Reset on every attempt, so a retry after a connection failure starts from a clean state.
        boolean foundDefault;
        while (true)
        {
          try
          {
            foundDefault = false;
            ResultIteratorResultPackager packager =
              getRulesInFamily (classDef, aKeyPage, aDB);
            try
            {
              ResultPageIterator familyIter = packager.getResultIter ();
              for (; familyIter.hasNext (); )
              {
                RuleCandidate familyRule =
                  new PageRuleCandidate ((ClipboardPage) familyIter.next ());
                // An equally good rule in the family means the instance
                //  already exists.
                if (RuleChooserImpl.rulesAreAsGood (rule, familyRule))
                {
                  aKeyPage.addMessage ("InstanceAlreadyExists");
                }

                if (rule.getCircumstanceProperty () != null &&
                    familyRule.getCircumstanceProperty () != null &&
                    !familyRule.getCircumstanceProperty ().equals (
                         rule.getCircumstanceProperty ()))
                {
                  aKeyPage.getProperty ("pyCircumstanceProp").addMessage (
                    "StandardValidate-CircumPropAlreadyDefined\t" +
                    familyRule.getCircumstanceProperty ());
                }
                if (rule.getCircumstanceDateProperty () != null &&
                    familyRule.getCircumstanceDateProperty () != null &&
                    !familyRule.getCircumstanceDateProperty ().equals (
                         rule.getCircumstanceDateProperty ()))
                {
                  aKeyPage.getProperty ("pyCircumstanceDateProp").addMessage (
                    "StandardValidate-CircumDatePropAlreadyDefined\t" +
                    familyRule.getCircumstanceDateProperty ());
                }
  
                // A default is an unqualified family rule whose object class is the same as or an
                // ancestor of this rule's, and whose ruleset is a prerequisite of this rule's
                // ruleset. If both classes are null they count as compatible.
                if (!familyRule.isQualified ())
                {
                  // An unqualified rule in a compatible class and in a
                  //  prerequisite ruleset is a default.
                  boolean areClassesCompatible = false;
                  ClassDefinition familyRuleClass = familyRule.getObjectClass ();
                  ClassDefinition ruleClass = rule.getObjectClass ();
                  if (ruleClass == null && familyRuleClass == null)
                  {
                    areClassesCompatible = true;
                  }
                  else if (ruleClass != null &&
                           familyRuleClass != null)
                  {
                    if (familyRuleClass.isAncestorOf (ruleClass.getName ()))
                    {
                      areClassesCompatible = true;
                    }
                  }
                      
                  if (areClassesCompatible && prerequisites.isRulesetInList (familyRule.getRuleset ()))
                  {
                    foundDefault = true;
                    // don't break because we need to check messages
                  }
                }
              }
            }
            finally
            {
              packager.close ();
            }
  
            // Without a default, every qualifier that is set gets its own message, so each
            // offending field is flagged.
            if (!foundDefault)
            {
              if (rule.getCircumstanceVal () != null)
              {
                aKeyPage.getProperty ("pyCircumstanceVal").addMessage (
                  "StandardValidate-NoDefaultRule");
              }
              if (rule.getCircumstanceDate () != null)
              {
                aKeyPage.getProperty ("pyCircumstanceDate").addMessage (
                  "StandardValidate-NoDefaultRule");
              }
              if (rule.getStartDate () != null)
              {
                aKeyPage.getProperty ("pyRuleStarts").addMessage (
                  "StandardValidate-NoDefaultRule");
              }
              if (rule.getEndDate () != null)
              {
                aKeyPage.getProperty ("pyRuleEnds").addMessage (
                  "StandardValidate-NoDefaultRule");
              }
            }
            break;
          }
          catch (ConnectionException dbEx)
          {
            if (aDB.getConnectionStore ().isInTransaction ())
            {
              throw dbEx;
            }
            if (!ConnectionManager.isFailoverEnabledForDB (dbEx.getDBName ()))
            {
              throw dbEx;
            }
          }
          catch (DatabaseException ex)
          {
            // Both branches rethrow the same exception; a DatabaseException that is not a
            // ConnectionException always leaves the loop.
            StringBuffer msg = StringBufferFactory.acquire (256);
            try
            {
              if (aDB.getConnectionStore ().isInTransaction ())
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
              StringBufferFactory.release (msg);
            }
          }
        }
      }
      else if (classDef.isRule ())
      {
        // Rules that do not use rule resolution have one instance per key, so a plain open is
        // enough to detect a duplicate.
        if (aDB.open (aKeyPage, false) != null)
        {
          aKeyPage.addMessage ("InstanceAlreadyExists");
        }
      }
      else
      {
        throw new IllegalArgumentException (
          "Trying to validate Rule Key Properties on an instance of a class (" +
          classDef.getName () +
          ") that is not a Rule");
      }
    }
    catch (DatabaseException ex)
    {
      throw new PRRuntimeException (ex);
    }
  }

  /**
   * Returns true if another rule in the family of aKeyPage is as good as the
   * rule aKeyPage describes.
   */
  static boolean doesRuleAlreadyExist (
    ClipboardPage aKeyPage,
    DatabaseImpl aDB)
  {
    ClassDefinition classDef;
    try
    {
      classDef = ClassMap.getClassMap ().getDef (aKeyPage.getString ("pxObjClass"));
    }
    catch (BadClassDefinitionException ex)
    {
      throw new PRRuntimeException ("Database-BadClassDef\t" +
                                    ex.getBadClassName (), ex);
    }
    try
    {
      while (true)
      {
        try
        {
          if (classDef.usesRuleResolution ())
          {
            RuleCandidate rule = new PageRuleCandidate (aKeyPage);

            ResultIteratorResultPackager packager =
              getRulesInFamily (classDef, aKeyPage, aDB);
            try
            {
              ResultPageIterator familyIter = packager.getResultIter ();
              for (; familyIter.hasNext (); )
              {
                RuleCandidate familyRule =
                  new PageRuleCandidate ((ClipboardPage) familyIter.next ());
                // The key page's own saved record is skipped by handle, so re-saving a rule does
                // not count itself as a duplicate.
                if (!aKeyPage.getString ("pzInsKey").equals (familyRule.getHandle ()))
                {
                  if (RuleChooserImpl.rulesAreAsGood (rule, familyRule))
                  {
                    if (oLog.isDebugEnabled ())
                    {
                      oLog.debug ("The Rule already exists:");
                      oLog.debug ("\tRule in question: " + rule);
                      oLog.debug ("\tExisting version: " + familyRule);
                    }
                    return true;
                  }
                }
              }
            }
            finally
            {
              packager.close ();
            }
          }

          break;
        }
        catch (ConnectionException dbEx)
        {
          if (aDB.getConnectionStore ().isInTransaction ())
          {
            throw dbEx;
          }
          if (!ConnectionManager.isFailoverEnabledForDB (dbEx.getDBName ()))
          {
            throw dbEx;
          }
        }
      }
    }
    catch (DatabaseException ex)
    {
      throw new PRRuntimeException (ex);
    }

    return false;
  }

  /**
   * Adds a message to aKeyPage if another rule in its family is as good as
   * the rule aKeyPage describes.
   */
  static void checkForDuplicates (
    ClipboardPage aKeyPage,
    DatabaseImpl aDB)
  {
    ClassDefinition classDef;
    try
    {
      classDef = ClassMap.getClassMap ().getDef (aKeyPage.getString ("pxObjClass"));
    }
    catch (BadClassDefinitionException ex)
    {
      throw new PRRuntimeException ("Database-BadClassDef\t" +
                                    ex.getBadClassName (), ex);
    }
    try
    {
      while (true)
      {
        try
        {
          if (!classDef.usesRuleResolution ())
          {
            break;
          }
          RuleCandidate rule = new PageRuleCandidate (aKeyPage);

          ResultIteratorResultPackager packager =
            getRulesInFamily (classDef, aKeyPage, aDB);
          try
          {
            ResultPageIterator familyIter = packager.getResultIter ();
            for (; familyIter.hasNext (); )
            {
              RuleCandidate familyRule =
                new PageRuleCandidate ((ClipboardPage) familyIter.next ());
              if (!aKeyPage.getString ("pzInsKey").equals (familyRule.getHandle ()))
              {
                if (RuleChooserImpl.rulesAreAsGood (rule, familyRule))
                {
                  aKeyPage.addMessage ("InstanceAlreadyExists");
                  break;
                }
              }
            }
          }
          finally
          {
            packager.close ();
          }
          break;
        }
        catch (ConnectionException dbEx)
        {
          if (aDB.getConnectionStore ().isInTransaction ())
          {
            throw dbEx;
          }
          if (!ConnectionManager.isFailoverEnabledForDB (dbEx.getDBName ()))
          {
            throw dbEx;
          }
        }
      }
    }
    catch (DatabaseException ex)
    {
      throw new PRRuntimeException (ex);
    }
  }

  /**
   * Checks if aPotentialDefault is a default that applies to aRule
   * @param aPotentialDefault the rule that may be a default
   * @param aRule the qualified rule
   */
  private static boolean isRuleADefault (
    RuleCandidate aPotentialDefault, RuleCandidate aRule, DatabaseImpl aDB)
    throws DatabaseException
  {
    // Only an unqualified rule can be the default of a qualified one.
    if (!aRule.isQualified () || aPotentialDefault.isQualified ())
    {
      return false;
    }

    // Don't compare a rule with itself.
    if (aPotentialDefault.getHandle ().equals (aRule.getHandle ()))
    {
      return false;
    }

    // The default's class must be an ancestor of the rule's class
    if (aPotentialDefault.getObjectClass () != null &&
        aRule.getObjectClass () != null &&
        !aPotentialDefault.getObjectClass ().isAncestorOf (
           aRule.getObjectClass ().getName () ) )
    {
      return false;
    }

    // This tests that aRule's ruleset list contains the other
    // rule's ruleset.
    RulesetList ruleSetList =
      getDependentRuleSetList (
        (RuleSetSpecificationImpl) aRule.getRuleset (), aDB);
    if (!ruleSetList.isRulesetInList (aPotentialDefault.getRuleset ()))
    {
      return false;
    }

    return true;
  }

  /**
   * Checks if aKeyPage is the only default of another rule in its family
   * @param aKeyPage the rule key page
   * @param aDB database
   */
  static boolean isRuleTheOnlyDefaultForAnotherRule (
    ClipboardPage aKeyPage,
    DatabaseImpl aDB)
  {
    ClassDefinition classDef;
    try
    {
      classDef = ClassMap.getClassMap ().getDef (aKeyPage.getString ("pxObjClass"));
    }
    catch (BadClassDefinitionException ex)
    {
      throw new PRRuntimeException ("Database-BadClassDef\t" +
                                    ex.getBadClassName (), ex);
    }
    try
    {
      if (classDef.usesRuleResolution ())
      {
        RuleCandidate ruleInQuestion =
          new PageRuleCandidate (aKeyPage);

        if (ruleInQuestion.isQualified ())
        {
          return false;
        }

        Collection familyRules = new ArrayList ();

        ResultIteratorResultPackager packager =
          getRulesInFamily (classDef, aKeyPage, aDB);
        try
        {
          ResultPageIterator familyIter = packager.getResultIter ();
          for (; familyIter.hasNext (); )
          {
            RuleCandidate familyRule =
              new PageRuleCandidate ((ClipboardPage) familyIter.next ());
            // Each family rule is read fully before the packager is closed, since the pairwise
            // checks below reach its data after the result iterator is gone.
            familyRule.readAll ();
            familyRules.add (familyRule);
          }
        }
        finally
        {
          packager.close ();
        }

        // The check runs for every pair in the family, so it is quadratic in family size, and each
        // call to isRuleADefault rebuilds a prerequisite list.
        for (Iterator familyIter = familyRules.iterator ();
             familyIter.hasNext (); )
        {
          RuleCandidate rule = (RuleCandidate) familyIter.next ();

          Set defaults = new HashSet ();
          for (Iterator potentialDefaultIter = familyRules.iterator ();
               potentialDefaultIter.hasNext (); )
          {
            RuleCandidate potentialDefault =
              (RuleCandidate) potentialDefaultIter.next ();
            if (isRuleADefault (potentialDefault, rule, aDB))
            {
              defaults.add (potentialDefault.getHandle ());
            }
          }

          // The page's rule counts only if it is the one default of some family rule; a rule with
          // two defaults is not affected by removing one.
          if (defaults.contains (ruleInQuestion.getHandle ()) &&
              defaults.size () == 1)
          {
            return true;
          }
        }
      }
      else if (classDef.isRule ())
      {
        return false;
      }
      else
      {
        throw new IllegalArgumentException (
          "Trying to validate Rule Key Properties on an instance of a " +
          "class (" + classDef.getName () + ") that is not a Rule");
      }

      return false;
    }
    catch (DatabaseException ex)
    {
      throw new PRRuntimeException (ex);
    }
  }

  /**
   * Opens a list of all rules in aKeyPage's rule family
   * @param aKeyPage the rule key page
   * @param aDB database
   */
  private static ResultIteratorResultPackager getRulesInFamily (
    ClassDefinition aClassDef,
    StringMap aKeyPage,
    DatabaseImpl aDB)
  {
    try
    {
      BasicListSpecification listSpec =
        new BasicListSpecification (
              aClassDef.getName (), null, false, false,
              new PALCount [3], new PALCount [3], aDB);


      // The list is not filtered by RuleSet; it covers the whole family.

      String familyName = InstanceName.getFamilyName (aClassDef, aKeyPage);
      // Inheritance-based names have the form class!name, so the family is matched by suffix over
      // all classes; other classes match the name exactly.
      if (aClassDef.usesInheritance ())
      {
        listSpec.addCondition (
          "pxInsName",
          ListCondition.Operator.oLike,
          StringUtils.concat (0, "%!", familyName));
      }
      else
      {
        listSpec.addCondition ("pxInsName",
                               ListCondition.Operator.oEquals, familyName);
      }
      ResultIteratorResultPackager packager =
        listSpec.getResultIteratorPackager ();
      aDB.list (listSpec, packager);

      return packager;
    }
    catch (DatabaseException ex)
    {
      throw new PRRuntimeException (ex);
    }
  }

  /**
   * Get a list of ALL rules that exist in the same rule family as the given key
   * page.  The list will be filtered to only contain rules that are within the
   * requestor's ruleset(s).
   *
   * @param aKeyPage the rule key page
   * @param aDBparm database
   */
  public static List getRulesForName (StringMap aKeyPage, Database aDBparm)
  {
    DatabaseImpl aDB = (DatabaseImpl) aDBparm;

    List theList = new ArrayList ();
    ClassDefinition classDef;
    try
    {
      classDef = ClassMap.getClassMap ().getDef (aKeyPage.getString ("pxObjClass"));
    }
    catch (BadClassDefinitionException ex)
    {
      throw new PRRuntimeException ("Database-BadClassDef\t" +
                                    ex.getBadClassName (), ex);
    }
    try
    {
      if (classDef.usesRuleResolution ())
      {
        PRThreadImpl theThread = aDB.getThread ();
        RulesetList ruleSetList = 
          ((PRRequestorImpl) theThread.getRequestor ()).
            getAuthorization ().getRuleSets ();
        // The base ruleset is added to the requestor's list before filtering.
        ruleSetList.makeSureBaseRulesetIsIncluded ();

        while (true)
        {
          try
          {

            ResultIteratorResultPackager packager =
              getRulesInFamily (classDef, aKeyPage, aDB);
            try
            {
              ResultPageIterator familyIter = packager.getResultIter ();
              for (; familyIter.hasNext (); )
              {
                RuleCandidate familyRule =
                  new PageRuleCandidate ((ClipboardPage) familyIter.next ());
                RuleSet rs = familyRule.getRuleset ();
                // The localized-list check is used here, so rules are matched against the
                // requestor's locale-aware list.
                if (ruleSetList.isRulesetInLocalizedList (rs))
                {
                  theList.add (familyRule.getPage (theThread));
                }
              }
            }
            finally
            {
              packager.close ();
            }

            break;
          }
          catch (ConnectionException dbEx)
          {
            if (aDB.getConnectionStore ().isInTransaction ())
            {
              throw dbEx;
            }
            if (!ConnectionManager.isFailoverEnabledForDB (dbEx.getDBName ()))
            {
              throw dbEx;
            }
          }
        }
      }
    }
    catch (DatabaseException ex)
    {
      throw new PRRuntimeException (ex);
    }

    return theList;
  }

  /**
   * Determines the RuleSetList that aRuleSet depends on: aRuleSet, its
   * prerequisite rulesets and the base ruleset.
   * @param aRuleSet the ruleset whose dependent rulesets should be determined
   * @param aDB database
   */
  static RulesetList getDependentRuleSetList (RuleSetSpecificationImpl aRuleSet,
                                              DatabaseImpl aDB)
    throws DatabaseException
  {
    List rulesetList = new ArrayList ();
    rulesetList.add (aRuleSet);
    // The visited set is new for each call, so every call reads the prerequisite chain again from
    // the database.
    addDependentRulesets (aRuleSet, rulesetList, new HashSet (), aDB);
    RulesetList.addBaseRulesetToList (rulesetList);
    RulesetList ruleSetList = null;
    try
    {
      ruleSetList =
        RulesetList.getReadOnlyList (
          rulesetList, aDB.getThread ().getLocaleName (0));
    }
    catch (InvalidLocaleException ilEx)
    {
        oLog.fatal ("Assertion failed - Requestor defined with invalid " +
                    "locale: " + ilEx.getMessage ());
    }
    return ruleSetList;
  }

  /*
   * Gets the circumstance property used in the given aRule's rule family.
   * This only searches the rule's own class.
   * @param aKeyPage the rule key page
   * @param aDB database
   * @returns the name of the circumstance property which is used in the given
   *  rule's family, or null if no such property exists
   * @exception MultipleCircumstancePropertiesException If there is more than
   *  one circumstance property in the family
   */
  static String getCircumstancePropertyForRuleFamily (
    ClipboardPage aKeyPage,
    DatabaseImpl aDB)
    throws MultipleCircumstancePropertiesException
  {
    String circumstanceProperty = null;
    ClassDefinition classDef;
    try
    {
      classDef = ClassMap.getClassMap ().getDef (aKeyPage.getString ("pxObjClass"));
      if (!classDef.usesRuleResolution ())
      {
        throw new IllegalArgumentException (
          "Trying to get the Circumstance Property for a Rule of class " +
          classDef.getName () + ", which is not subject to Rule Resolution");
      }
      while (true)
      {
        try
        {
          ResultIteratorResultPackager packager =
            getRulesInFamily (classDef, aKeyPage, aDB);
          try
          {
            ResultPageIterator familyIter = packager.getResultIter ();
            for (; familyIter.hasNext (); )
            {
              RuleCandidate familyRule =
                new PageRuleCandidate ((ClipboardPage) familyIter.next ());
              // The first family rule sets the property, even when its value is null; a later
              // non-null value that differs from a non-null first one throws.
              if (circumstanceProperty == null)
              {
                circumstanceProperty = familyRule.getCircumstanceProperty ();
              }
              else
              {
                String thisCircumstanceProperty =
                  familyRule.getCircumstanceProperty ();
                if (thisCircumstanceProperty != null &&
                    !thisCircumstanceProperty.equals (circumstanceProperty))
                {
                  throw MultipleCircumstancePropertiesException.createMultipleCircumstancePropertyException (
                      classDef.getName (),
                      familyRule.getCircumstanceProperty (),
                      circumstanceProperty,
                      thisCircumstanceProperty);
                }
              }
            }
          }
          finally
          {
            packager.close ();
          }
          break;
        }
        catch (ConnectionException dbEx)
        {
          if (aDB.getConnectionStore ().isInTransaction ())
          {
            throw dbEx;
          }
          if (!ConnectionManager.isFailoverEnabledForDB (dbEx.getDBName ()))
          {
            throw dbEx;
          }
        }
      }
    }
    catch (MultipleCircumstancePropertiesException ex)
    {
      throw ex;
    }
    catch (DatabaseException ex)
    {
      throw new PRRuntimeException (ex);
    }

    return circumstanceProperty;
  }

  /*
   * Gets the circumstance date property used in the given aRule's rule family.
   * This only searches the rule's own class.
   * @param aKeyPage the rule key page
   * @param aDB database
   * @returns the name of the circumstance date property which is used in the
   *  given rule's family, or null if no such property exists
   * @exception MultipleCircumstancePropertiesException If there is more than
   *  one circumstance date property in the family
   */
  static String getCircumstanceDatePropertyForRuleFamily (
    ClipboardPage aKeyPage,
    DatabaseImpl aDB)
    throws MultipleCircumstancePropertiesException
  {
    String circumstanceProperty = null;
    ClassDefinition classDef;
    try
    {
      classDef = ClassMap.getClassMap ().getDef (aKeyPage.getString ("pxObjClass"));
      if (!classDef.usesRuleResolution ())
      {
        throw new IllegalArgumentException (
          "Trying to get the Circumstance Property for a Rule of class " +
          classDef.getName () + ", which is not subject to Rule Resolution");
      }
      while (true)
      {
        try
        {
          ResultIteratorResultPackager packager =
            getRulesInFamily (classDef, aKeyPage, aDB);
          try
          {
            ResultPageIterator familyIter = packager.getResultIter ();
            for (; familyIter.hasNext (); )
            {
              RuleCandidate familyRule =
                new PageRuleCandidate ((ClipboardPage) familyIter.next ());
              if (circumstanceProperty == null)
              {
                circumstanceProperty = familyRule.getCircumstanceDateProperty ();
              }
              else
              {
                String thisCircumstanceProperty =
                  familyRule.getCircumstanceDateProperty ();
                if (thisCircumstanceProperty != null &&
                    !thisCircumstanceProperty.equals (circumstanceProperty))
                {
                  throw MultipleCircumstancePropertiesException.createMultipleCircumstanceDatePropertyException (
                      classDef.getName (),
                      familyRule.getCircumstanceProperty (),
                      circumstanceProperty,
                      thisCircumstanceProperty);
                }
              }
            }
          }
          finally
          {
            packager.close ();
          }
          break;
        }
        catch (ConnectionException dbEx)
        {
          if (aDB.getConnectionStore ().isInTransaction ())
          {
            throw dbEx;
          }
          if (!ConnectionManager.isFailoverEnabledForDB (dbEx.getDBName ()))
          {
            throw dbEx;
          }
        }
      }
    }
    catch (MultipleCircumstancePropertiesException ex)
    {
      throw ex;
    }
    catch (DatabaseException ex)
    {
      throw new PRRuntimeException (ex);
    }

    return circumstanceProperty;
  }


  /**
   * Wraps Class.forName so a missing class surfaces as NoClassDefFoundError, an Error, which lets
   * the static initializer of oLog call it without a checked exception.
   */
  static Class loadClass (String className)
  {
    try
    {
      return Class.forName (className);
    }
    catch (ClassNotFoundException ex)
    {
      throw new NoClassDefFoundError (ex.getMessage ());
    }
  }

}
