/*
 * Holds the rule datums of one conclusion and picks the single datum that wins for a requesting
 * tenant, target class, ordered ruleset list and optional qualifiers. addDatum appends each datum
 * to a flat list and also files it in an index keyed by tenant hash, then ruleset name. findMatch
 * reads one or both of these depending on a boolean engine setting read once at class load. The
 * default path feeds candidates to a first-level candidate object borrowed from the data provider
 * and takes its first accepted candidate. The legacy path ranks candidates itself by ruleset
 * order, then by class relationship distance, and findMatch drops a blocked winner in both cases.
 */
package com.lanritec.belvarex.exec.external.basic.conclusions;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.PRDataProvider;
import com.lanritec.belvarex.data.external.access.FirstLevelCandidateQuery;
import com.lanritec.belvarex.data.external.access.FirstLevelCandidateResults;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionBase;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AbstractClassResolvableConclusion<T extends ClassResolvableDatum> extends ConclusionBase
{
  private static final String VERSION = ModuleVersion.register("$Id: AbstractClassResolvableConclusion.java 105130 2014-09-16 12:04:38Z DevUserOne $");

  private static final LogHelper oLog = new LogHelper(AbstractClassResolvableConclusion.class);
  /**
   * Read once when the class loads, so later changes to the setting are not seen here; the default
   * false selects findMatchResolve.
   */
  private static final boolean gUseLegacyRuleMatching = PREngineProvider.getExec().getSettings().getAsBoolean("compatibility/use63conclusionmatching",false);
  
  private static final long serialVersionUID = -7524599859963640894L;
  
  /**
   * Flat list of every datum in insertion order; the ignore-tenants path and the single-entry
   * legacy path read it, and getContentsForSerialization hands it out.
   */
  private final List<T> mConclusionContent = new ArrayList<T>();

  //                                    Tenant       RuleSet Name Rule Contents for Conclus
  private final Map<String, Map<String, List<T>>> mContentIndex = new HashMap<String, Map<String, List<T>>>();
  
  public final int getNumberOfEntries()
  {
    return mConclusionContent.size();
  }
  
  public final List<T> getDatums()
  {
    // Returns a copy, so callers can change the returned list without touching the stored content
    // or the index.
    return new ArrayList<T>(mConclusionContent);
  }

  /**
   * Duplicates are not checked, so adding the same datum twice puts it twice in both the flat list
   * and its ruleset bucket; within a bucket datums keep arrival order.
   */
  public void addDatum(final T aRuleDatum)
  {
    mConclusionContent.add(aRuleDatum);
    
    // get ruleset name->rules map for the tenant
    Map<String, List<T>> mapRuleSetsToRules = mContentIndex.get(aRuleDatum.getTenantIDHash());
    if (mapRuleSetsToRules == null)
    {
      mapRuleSetsToRules = new HashMap<String, List<T>>();
      mContentIndex.put(aRuleDatum.getTenantIDHash(), mapRuleSetsToRules);
    }
    
    final String sRuleSetNamne = aRuleDatum.getRuleset().getName();
    List<T> lstRules = mapRuleSetsToRules.get(sRuleSetNamne);
    if (lstRules == null)
    {
      lstRules = new ArrayList<T>();
      mapRuleSetsToRules.put(sRuleSetNamne, lstRules);
    }
    lstRules.add(aRuleDatum);
  }
  
  /**
   * Dispatches on the setting, then turns a blocked winner into null, so callers get null both
   * when nothing matched and when the best match is blocked; no runner-up is tried here.
   */
  public T findMatch
  (
    final TenantIdentifier aForTenant, // The tenant of the requestor
    final String           aAppliesTo, 
    final RulesetList      aRuleSetList, 
    final String ...       aQualifiers
  )
  {
    T grandWinner;
    if (gUseLegacyRuleMatching)
    {
      grandWinner = findMatchOrig(aForTenant, aAppliesTo, aRuleSetList, aQualifiers);
    }
    else
    {
      grandWinner = findMatchResolve(aForTenant, aAppliesTo, aRuleSetList, aQualifiers);
    }
    
    if (grandWinner != null && grandWinner.isBlocked())
    {
      grandWinner = null;
    }
    
    return grandWinner;
  }
  
  private T findMatchResolve(final TenantIdentifier aForTenant, 
      final String           aAppliesTo, 
      final RulesetList      aRuleSetList, 
      final String[]         aQualifiers)
  {
    T grandWinner = null;
    
    // First exclude the invalid calls
    if ((mContentIndex.size() > 0) && aRuleSetList != null && aRuleSetList.size() > 0 && aAppliesTo != null && aAppliesTo.length() > 0)
    {
      try
      {
        // With no qualifiers and only the shared tenant in the index, no per-tenant or
        // per-qualifier filtering is needed, so the whole flat list goes to the provider together
        // with the ruleset list.
        if (((aQualifiers == null) || (aQualifiers.length == 0)) && (mContentIndex.size() == 1) && 
            mContentIndex.containsKey(TenantIdentifier.oDefaultShared.getTenantHash()))
        {
          grandWinner = findMatchResolveIgnoreTenants(aAppliesTo, aRuleSetList, aQualifiers);
        }
        else
        {
          grandWinner = findMatchResolveMultiTenant(aForTenant, aAppliesTo, aRuleSetList, aQualifiers);
        }
      }
      catch (DatabaseException e)
      {
        // A database failure is logged and the lookup yields null instead of propagating the
        // exception.
        oLog.error("Error occurred during conclusion resolution", e);
      }
    }
    return (grandWinner);
  }

  private T findMatchResolveIgnoreTenants(final String aAppliesTo,
      final RulesetList      aRuleSetList, 
      final String[]         aQualifiers) throws DatabaseException
  {
    T grandWinner = null;
    final PRDataProvider data = PREngineProvider.getData();
    @SuppressWarnings("deprecation")
    final EngineClassDefinition.I appliesToClassDefinition = data.getClassMap().getDefOrNull(aAppliesTo);
    // An applies-to class unknown to the class map yields null without borrowing anything from the
    // provider.
    if (appliesToClassDefinition != null)
    {
      // The results object is borrowed from the data provider and is released in the finally block
      // below even if reading it throws.
      final FirstLevelCandidateResults<T> results = data.borrowFirstLevelCandidateResults(mConclusionContent, aRuleSetList, appliesToClassDefinition, false); 
      try
      {
        final int acceptedCount = results.getAcceptedCount();
        if (acceptedCount > 0)
        {
          // Candidate 0 is the winner; more than one accepted candidate only triggers a warning
          // and does not fail the lookup.
          grandWinner = results.getCandidate(0);
          if (acceptedCount > 1)
          {
            warnAboutMultipleCandidates(results);
          }
        }
      }
      finally
      {
        data.releaseFirstLevelCandidatesObject(results);
      }
    }
    return (grandWinner);
  }

  private T findMatchResolveMultiTenant(
      final TenantIdentifier aForTenant, // The tenant of the requestor
      final String           aAppliesTo, 
      final RulesetList      aRuleSetList, 
      final String []        aQualifiers) throws DatabaseException
  {
    T grandWinner = null;
    if (aRuleSetList != null && aRuleSetList.size() > 0 && aAppliesTo != null && aAppliesTo.length() > 0)
    {
      final ClassMap classMap = PREngineProvider.getData().getClassMap();
      
      // Get the applies to class definition
      @SuppressWarnings("deprecation")
      final EngineClassDefinition.I appliesToClassDefinition = classMap.getDefOrNull(aAppliesTo);
      if (appliesToClassDefinition != null)
      {
        // Get the shared rules and tenant rules maps
          final Map<String, List<T>> sharedRulesetMap = mContentIndex.get(TenantIdentifier.oDefaultShared.getTenantHash());
          final Map<String, List<T>> tenantRulesetMap;
          // When the requestor is the shared tenant itself, its datums are already covered by the
          // shared map, so the tenant map stays null and the same datums are not offered twice.
          if (!aForTenant.getTenantHash().equals(TenantIdentifier.oDefaultShared.getTenantHash()))
          {
            tenantRulesetMap = mContentIndex.get(aForTenant.getTenantHash());
          }
          else
          {
            tenantRulesetMap = null;
          }
          // If neither the shared tenant nor the requestor has any datums, no query is borrowed
          // and null is returned.
          if ((sharedRulesetMap != null) || (tenantRulesetMap != null))
          {
            // Borrowed against the datum interface class, cast to Class<T> only to fit the generic
            // signature; the finally block releases it whatever happens.
            final FirstLevelCandidateQuery<T> query = PREngineProvider.getData().borrowFirstLevelCandidatesQuery((Class<T>) (Class<?>) ClassResolvableDatum.class, aRuleSetList, appliesToClassDefinition, true);
            try
            {
              // Candidates are offered in ruleset-list order, and within each ruleset the shared
              // datums come before the requestor's own. For example, the list [A, B] offers shared
              // A, tenant A, shared B, then tenant B. Ruleset names missing from a map are
              // skipped.
              for (int i = 0; i < aRuleSetList.size(); i++)
              {
                final RuleSetSpecification currentRuleSetSpec = aRuleSetList.get(i);
                final String currentRuleSetName = currentRuleSetSpec.getName();
                if (sharedRulesetMap != null)
                {
                  final List<T> datumList = sharedRulesetMap.get(currentRuleSetName);
                  if (datumList != null)
                  {
                    addQualifiedDatum(query, datumList, aQualifiers);
                  }
                }
                if (tenantRulesetMap != null)
                {
                  final List<T> datumList = tenantRulesetMap.get(currentRuleSetName);
                  if (datumList != null)
                  {
                    addQualifiedDatum(query, datumList, aQualifiers);
                  }
                }
              }
              // Closed after all candidates have been offered and before the accepted count is
              // read.
              query.close();
              final int acceptedCount = query.getAcceptedCount();
              if (acceptedCount > 0)
              {
                grandWinner = query.getCandidate(0);
                if (acceptedCount > 1)
                {
                  // The query can be passed here because it is a FirstLevelCandidateResults, so
                  // one warning routine serves both paths.
                  warnAboutMultipleCandidates(query);
                }
              }
            }
            finally
            {
              PREngineProvider.getData().releaseFirstLevelCandidatesObject(query);
            }
          }
        }
    }
    return (grandWinner);
  }

  /**
   * Null or empty qualifiers let every datum in the list through; otherwise each datum decides
   * through matchesQualifiers.
   */
  private void addQualifiedDatum(final FirstLevelCandidateQuery<T> aQuery, final List<T> datumList, final String[] aQualifiers) throws DatabaseException
  {
    for (int iii = 0; iii < datumList.size(); iii++)
    {
      final T candidateDatum = datumList.get(iii);
      if ((aQualifiers == null) || (aQualifiers.length == 0) || candidateDatum.matchesQualifiers(aQualifiers))
      {
        aQuery.consider(candidateDatum);
      }
    }
  }

  /**
   * Logs the winner in full and the others only by handle. It reads candidate 0 unconditionally,
   * so it needs at least one accepted candidate.
   */
  private void warnAboutMultipleCandidates(final FirstLevelCandidateResults<T> aResults)
  {
    final int acceptedCount = aResults.getAcceptedCount();
    oLog.warnForced("Rule Resolution should have returned a single rule, but "+ acceptedCount +" rules were returned");
    oLog.warnForced("  - Returned Rule was : "+aResults.getCandidate(0));
    oLog.warnForced("  - Other Rules were: ");
    for (int i=1;i<acceptedCount;i++)
    {
      oLog.warnForced("  - "+aResults.getCandidate(i).getHandle());
    }
  }

  /**
   * Legacy resolution, used only when the setting is true; it ranks candidates itself instead of
   * using a provider query.
   */
  @SuppressWarnings("deprecation")
  @Deprecated
  private T findMatchOrig
  (
    final TenantIdentifier aForTenant, // The tenant of the requestor
    final String           aAppliesTo, 
    final RulesetList      aRuleSetList, 
    final String[]         aQualifiers
  )
  {
    T grandWinner = null;
    
    final ClassMap classMap = PREngineProvider.getData().getClassMap();

    if ((aRuleSetList != null) && (aRuleSetList.size() > 0))
    {
      final int nContentSize = mConclusionContent.size();

      // A single stored datum is checked directly. It wins only if it is not blocked and not
      // deleting, belongs to the shared tenant or the requestor, has its ruleset included in the
      // list, matches any qualifiers, and applies to a class related to the requested one
      // (distance above -1).
      if (nContentSize == 1)
      {
        final T ruleDatum = mConclusionContent.get(0);

        if (!ruleDatum.isBlocked() && !ruleDatum.isDeletingRule())
        {
          if (ruleDatum.getTenantIDHash().equals(TenantIdentifier.oDefaultShared.getTenantHash()) ||
              ruleDatum.getTenantIDHash().equals(aForTenant.getTenantHash()))
          {
            if (aRuleSetList.containsIncludingRuleset(ruleDatum.getRuleset()))
            {
              if ((aQualifiers == null) || (aQualifiers.length == 0) || ruleDatum.matchesQualifiers(aQualifiers))
              {
                if (classMap.getRelationshipDistance(ruleDatum.getAppliesToClass(), aAppliesTo) > -1)
                {
                  grandWinner = ruleDatum;
                }
              }
            }
          }
        }
      }
      else if (nContentSize > 1)
      {
        // Starts from the shared map; for a non-shared requestor that has its own datums, this is
        // replaced by the tenant map or by a merged copy.
        Map<String, List<T>> tenantFiltered_RuleSetName2DatumList =
          mContentIndex.get(TenantIdentifier.oDefaultShared.getTenantHash());

        if (!aForTenant.getTenantHash().equals(TenantIdentifier.oDefaultShared.getTenantHash()))
        {
          // first get the ruleset name to rule list map for this tenant
          Map<String, List<T>> mapFromTenant =
            mContentIndex.get(aForTenant.getTenantHash());

          Map<String, List<T>> mapFromShared =
            tenantFiltered_RuleSetName2DatumList;

          // now combine the tenant and shared maps
          if (mapFromTenant != null)
          {
            if (mapFromShared == null)
            {
              tenantFiltered_RuleSetName2DatumList = mapFromTenant;
            }
            else
            {
              // Merges into a new map so the index itself is left unchanged; the shared map is put
              // second, so where both hold the same ruleset name the shared list is the one used.
              tenantFiltered_RuleSetName2DatumList =
                new HashMap<String, List<T>>();
              tenantFiltered_RuleSetName2DatumList.putAll(mapFromTenant);
              tenantFiltered_RuleSetName2DatumList.putAll(mapFromShared);
            }
          }
        }

        // No datums for either the shared tenant or the requestor means there can be no winner.
        if (tenantFiltered_RuleSetName2DatumList == null)
        {
          return (grandWinner);
        }

        // ruleset name -> (applies-to class -> winning rule)
        final Map<String, Map<String, T>> ruleSet2WinnersMaps = new HashMap<String, Map<String, T>>(tenantFiltered_RuleSetName2DatumList.size());

        List<String> rulesetsWithWinners = null;
        // First pass: walking the rulesets in list order, keep one winner per ruleset name and
        // applies-to class. The winner is chosen by aRuleSetList.compare, and only candidates
        // whose ruleset is included and whose qualifiers match are considered.
        for (int i = 0; i < aRuleSetList.size(); i++)
        {
          final RuleSetSpecification currentRuleSetSpec = aRuleSetList.get(i);
          final String currentRuleSetName = currentRuleSetSpec.getName();
          final List<T> lstRuleDatums = tenantFiltered_RuleSetName2DatumList.get(currentRuleSetName);
          if (lstRuleDatums != null)
          {
            for (int j = 0; j < lstRuleDatums.size(); j++)
            {
              final T candidateDatum = lstRuleDatums.get(j);
              if (aRuleSetList.containsIncludingRuleset(candidateDatum.getRuleset()) && 
                  ((aQualifiers == null) || (aQualifiers.length == 0) || candidateDatum.matchesQualifiers(aQualifiers)))
              {
                // Add the rule to the potential winners list
                // Only the highest ranking for its ruleset should be there.
                Map<String, T> class2WinnerMap = ruleSet2WinnersMaps.get(currentRuleSetName);
                if (class2WinnerMap == null)
                {
                  class2WinnerMap = new HashMap<String, T>();
                  ruleSet2WinnersMaps.put(currentRuleSetName, class2WinnerMap);
                  if (rulesetsWithWinners == null)
                  {
                    rulesetsWithWinners = new ArrayList<String>();
                  }
                  rulesetsWithWinners.add(currentRuleSetName);
                }
                // The per-class key is the class definition's name when the class map knows the
                // class, otherwise the raw applies-to string.
                final EngineClassDefinition.I appliesToClassDefinition = classMap.getDefOrNull(candidateDatum.getAppliesToClass());
                final String appliesToClass;
                if (appliesToClassDefinition != null)
                {
                  appliesToClass = appliesToClassDefinition.getName();
                }
                else
                {
                  appliesToClass = candidateDatum.getAppliesToClass();
                }
                final T currentClassWinner = class2WinnerMap.get(appliesToClass);

                if (currentClassWinner == null)
                {
                  class2WinnerMap.put(appliesToClass, candidateDatum);
                }
                else if (aRuleSetList.compare(currentClassWinner.getRuleset(), candidateDatum.getRuleset()) < 0)
                {
                  class2WinnerMap.put(appliesToClass, candidateDatum);
                }
              }
            }
          }
        }
        
        if (rulesetsWithWinners != null)
        {
          // Second pass: among all per-class winners, the one with the smallest non-negative
          // relationship distance to the requested class wins; -1 marks an unrelated class, and
          // deleting rules are skipped. For example, distances 2, -1 and 1 give the datum at 1. A
          // later equal distance never replaces an earlier one, and within a ruleset the visiting
          // order follows HashMap iteration.
          int grandWinnerRelationshipDistance = -1;
          // the closest class match wins over the ruleset order
          for (int i=0;i<rulesetsWithWinners.size();i++)
          {
            final Map<String, T> class2WinnerMap =  ruleSet2WinnersMaps.get(rulesetsWithWinners.get(i));
            final Iterator<Map.Entry<String, T>> iterClass2WinnerRule = class2WinnerMap.entrySet().iterator();
            while (iterClass2WinnerRule.hasNext())
            {
              final Map.Entry<String, T> class2WinnerPair = iterClass2WinnerRule.next();
              final T classWinner = class2WinnerPair.getValue();
              if (!classWinner.isDeletingRule())
              {
                final int classWinnerRelationshipDistance = classMap.getRelationshipDistance(classWinner.getAppliesToClass(), aAppliesTo);
                if (classWinnerRelationshipDistance != -1)
                {
                  if (grandWinner == null)
                  {
                    grandWinner = classWinner;
                    grandWinnerRelationshipDistance = classWinnerRelationshipDistance;
                  }
                  else if (classWinnerRelationshipDistance < grandWinnerRelationshipDistance)
                  {
                    grandWinner = classWinner;
                    grandWinnerRelationshipDistance = classWinnerRelationshipDistance;
                  }
                }
              }
            }
          }
        }
      }
    }
    return (grandWinner);
  }

  /**
   * Writes one header line, then one line per datum, walking the index by tenant and then by
   * ruleset; that order follows HashMap iteration, not insertion order.
   */
  public final void dump(final PrintWriter aWriter)
  {
    // Print the additional report headers
    final StringBuilder sbContent = new StringBuilder();
    getAdditionalDumpReportHeaders(sbContent);
    aWriter.print(", Tenant, Class, RuleSet, InsKey, Is Blocked, Is Withdrawn");
    aWriter.println(sbContent);
    // The builder is cleared after every printed line so it can be reused for the next one.
    sbContent.setLength(0);
    // print the conclusion entries
    final Iterator<Map<String, List<T>>> iterPerTenant = mContentIndex.values().iterator();
    while (iterPerTenant.hasNext())
    {
      final Map<String, List<T>> mapRuleSetContents = iterPerTenant.next();
      final Iterator<List<T>> iterPerRuleSet = mapRuleSetContents.values().iterator();
      while (iterPerRuleSet.hasNext())
      {
        final List<T> lstRules = iterPerRuleSet.next();
        for (T concEntry : lstRules)
        {
          concEntry.dump(sbContent);
          aWriter.println(sbContent);
          sbContent.setLength(0);
        }
      }
    }
  }
  
  /**
   * Called once per dump to append the subclass's extra column names after the fixed ones.
   */
  public abstract void getAdditionalDumpReportHeaders(final StringBuilder aTarget);

  /**
   * Returns the backing list itself, not a copy as getDatums does, so any change made through it
   * bypasses the tenant and ruleset index.
   */
  public List<T> getContentsForSerialization()
  {
    return mConclusionContent;
  }

  /**
   * Always reports the combined tenant-and-shared search order.
   */
  @Override
  public ConclusionSearchOrder getSearchOrder()
  {
    return ConclusionSearchOrder.TENANT_SHARED_COMBINED;
  }
}
