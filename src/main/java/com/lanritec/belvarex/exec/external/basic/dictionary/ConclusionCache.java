package com.lanritec.belvarex.exec.external.basic.dictionary;

import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.generation.external.assembly.RuleDependencyInformation;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.CEPEventInfoConclusion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.priv.dictionary.ConclusionCacheTelemetryProvider;
import com.lanritec.belvarex.priv.dictionary.ConclusionSummaryBean;
import com.lanritec.belvarex.priv.runtime.PREngineCache;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * conclusion cache - provides caching for "conclusions"
 *
 * "conclusions" are externalized, mutable persistent data. It is configuration
 * or runtime data that is stored in memory and a backing store
 * for performance and ease of use.
 *
 *
 */
public interface ConclusionCache {

    /**
     * Cache of conclusions kept in memory and optionally persisted to a database.
     */
    public static final String VERSION = ModuleVersion.register("$Id: ConclusionCache.java 199664 2016-06-22 09:58:48Z DevUserD $");

    @Deprecated
    public long loadPegaConclusions(PRThread aThread);

    int getConclusionIDForName(String aConclusionClassName);

    String getConclusionTypeByID(int aID);

    // size estimation methods

    long getTotalCount();

    /**
     * The tenant overload counts only that tenant's entries of the type.
     */
    long getCountByType(int aTypeID);

    long getCountByType(int aTypeID, TenantIdentifier aTenant);

    /**
     * save all outstanding items to database
     */
    void saveAllOutstandingConclusions();

    long getTotalSizeEstimate();

    // CRUD operations

    /**
     * add the specified entry to the conclusion cache.
     * add adds entry to cache and stores to database.
     *
     * @param aConclusion - conclusion to store.
     */
    void add(Conclusion aConclusion);

    /**
     * add the specified entry to the conclusion cache.
     *
     * @param aConclusion - conclusion to store.
     * @param aPropagateToDatabase - if true store to datbase, otherwise just store to cache.
     */
    void add(Conclusion aConclusion,
             boolean aPropagateToDatabase);
    
    Conclusion get(int aTypeID, String aKey, String aVersion);
    
    /**
     * Unlike get, this builds the conclusion when it is absent; aInitParams are passed to its
     * initialize.
     */
    Conclusion getOrCreate(int aTypeID, String aKey, String aVersion);
    
    ConclusionCacheTelemetryProvider getConclusionCacheTelemetryProvider();
    
    Conclusion getOrCreate(int aTypeID, String aKey, String aVersion, Map aInitParams);

    /**
     * Returns a count from the validation; aCheckClauses limits which conclusions are checked.
     */
    int validateConclusions(PRThread aThread,
                            String aCheckClauses,
                            PrintWriter aOut,
                            boolean aPropagateErrors);

    // initialization
    int registerConclusionType(Conclusion aConc);

    void registerConclusionTypes();

    // debug and management operations
    long dumpFromMemory(PrintWriter aOut,
                        String aSpecificType,
                        long aDumped);

    void conclusionUsageReport(int aConclusionType);

    long clearConclusions();

    boolean spinOffConclusionSaves(IPRThread aThread);

    void deleteConclusion(String aType,
                          String aName,
                          String aVersion);

    /**
     * Clears memory only; clear and clearFromDataBase also reach into storage.
     */
    long clearConclusionsFromMemory();

    long dumpCachedConclusionsFromMemory(PrintWriter aOut);

    long dumpCachedConclusionsFromDatabase(PrintWriter aOut);

    boolean validate(PRThread aThread,
                     PrintWriter aOut,
                     String aName,
                     int aNumEntries,
                     Conclusion aConc);

    void dumpConclusionHeadline(Conclusion aConc,
                                String aCacheElementContext,
                                PrintWriter oOut);

    void dumpConclusionHeadline(String aCacheElementContext,
                                String aName,
                                String aOrg,
                                String aShared,
                                PrintWriter oOut);

    void getRuleFileInfo(String aRuleFileClass,
                         String aFileName,
                         String aApplicationName,
                         RulesetList aRulesetList,
                         Map aInfo,
                         boolean aForAssembleStatic);
    String getRuleFileChecksum(String aRuleFileClass,
                               String aFileName,
                               String aApplicationName,
                               RulesetList aRulesetList,
                               boolean aForAssembleStatic);

    String getLocalizedValue(String aClassName,
                             String aFieldName,
                             String aFieldValue,
                             RuleDependencyInformation aDepInfo);
    String getFieldValue(String aClass,
                         String aProperty,
                         String aTarget);

    IAccessInfo getAccessInfo(TenantIdentifier aTenantID,
                              String aAccessGroupName);

    IAccessInfo getAccessInfo(TenantIdentifier aTenantID,
                              String aAccessGroupName,
                              int aDepLevel);

    IAccessInfo getAccessInfo(TenantIdentifier aTenantID,
                              String aAccessGroupName,
                              PRThread aThread);

    IAccessInfo getAccessInfo(TenantIdentifier aTenantID,
                              String aAccessGroupName,
                              int aDepLevel,
                              PRThread aThread);

    CEPEventInfoConclusion getCEPEventInfo(String aEventPurpose);

    long dumpFromDatabase(PrintWriter aOut, String aSpecificType);
  
    /**
     * Reports a changed instance so that dependent conclusions can be invalidated; the StringMap
     * form may cascade to further dependents.
     */
    void noteChange(ClassDefinition aClassDef, 
                    String aFirstKey, 
                    String aSecondKey, 
                    String aThirdKey);

    void noteChange(StringMap aNamedKeyMap,
                    boolean aCascade);

    /**
     * These derive the dependency key used to match noteChange events against cached conclusions,
     * one per conclusion family.
     */
    String deriveDependencyKeyFromInstanceKeys(StringMap aNamedKeyMap,
            boolean aAppliesToKey);

    String deriveDependencyKeyForAccessInfo(StringMap aAccessGroupAndOrg);

    String deriveDependencyKeyForFieldValue(StringMap aPageKeys);

    /**
     * used to obtain runtime dependency key for Rule files and Instance based Conclusions
     *
     * @param aRuleFileKeys
     */
    String deriveDependencyKeyFromRuleFileInstanceKeys(StringMap aRuleFileKeys);

    String deriveDependencyKeyForCEPEventRules(StringMap aCEPServiceEventClass);

    // *************************************************************************
    // Cache updating
    // *************************************************************************


    /**
     * remove all items from memory of specified type.
     * does not remove from storage.
     * @param aType - conclusion type to remove
     */
    long clearFromMemory(String aType);

    /**
     * Removes a single entry from memory; SequencedEntry.dropEntry in ConclusionBase relies on
     * this.
     */
    void removeFromMemory(Conclusion aConclusion);

    long clear(String aType);

    /**
     * delete all items from storage of specified type.
     *
     * @param aType - type to remove from cache
     * @return number of items cleared.
     */
    long clearFromDataBase(String aType);

    void flushApplicationConclusion(String aName,
            boolean aDeleteFromDatabase);

    void flushRuleApplicationConclusionsByToken(String aType,
            String aToken,
            boolean aDeleteFromDatabase);

    boolean getEnableConclusionWriteThrottling();

    void setEnableConclusionWriteThrottling(boolean aEnableConclusionWriteThrottling);
    /**
     * Method to save conclusions
     */
    void saveConclusions(Set<PREngineCache> engineCaches);

    /**
     * Drops entries whose age exceeds their type's prune age.
     */
    void pruneEntries();

    long buildPegaConclusions(PRThread aThread);

    ConclusionSummaryBean[] getSummary();

    void drainAll();

    String generateSkinCssFileKey(RulesetList aAppliedRulesets,
                                  List<String> aCssFileNames,
                                  List<String> aPostCssFileNames);
    
    void removePropertyInfoConclusion(String aPropertyName);

    long estimateSizeByType(int aType);

    void saveConclusionsNow();
}
