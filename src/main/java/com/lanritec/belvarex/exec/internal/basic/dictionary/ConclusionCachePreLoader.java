/*
 * Fills a ConclusionCacheImpl ahead of demand by reading conclusions, or the rows they are built
 * from, straight from the database. The batch loaders build instance names of the form
 * TYPE!name!version, either as an IN list or as a LIKE pattern. They query System-CachedConclusion
 * for pxInsName and pyConclusionObject and pass the results to extractConclusionsAndAddToCache,
 * which unwraps each stored ConclusionWrapper into the cache. Access-info and rule-file-binary
 * loads first collect names through a separate listing or SQL query, then reuse the name-list
 * loader. Field-value conclusions are instead assembled from Rule-Obj-FieldValue rows, grouped per
 * name and per tenant. Results are reported as the growth of the cache's per-type count.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.ListCondition;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.exec.external.basic.RuleSetSpecificationCache;
import com.lanritec.belvarex.exec.external.basic.conclusions.AbstractClassResolvableConclusion;
import com.lanritec.belvarex.exec.external.basic.conclusions.ClassResolvableDatum;
import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionBase;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.JavaObjectSerializationException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each loader reports its result as the change in the cache's per-type count before and after the
 * load, so the figure reflects growth of the cache, not the number of rows read.
 */
public class ConclusionCachePreLoader
{
    public static final    String COPYRIGHT = "Copyright (c) 2009  Example Software Ltd.";
    public static final   String VERSION = ModuleVersion.register("$Id: ConclusionCachePreLoader.java 0 2019-10-10 14:58:58Z - $");

    /**
     * Cache shared by all loaders: it supplies type names, versions and counts by type ID, and it
     * receives every conclusion that is unwrapped or built here.
     */
    private final ConclusionCacheImpl mConclusionCache;
    // logger for this class
    static final LogHelper oLog = new LogHelper(ConclusionCachePreLoader.class);

    /**
     * Takes the cache by reference; the preloader never creates or replaces it.
     */
    public ConclusionCachePreLoader(ConclusionCacheImpl aConclusionCache) {
        mConclusionCache = aConclusionCache;
    }

    /**
     * Load the Conclusions with name in the supplied name List and current version of type
     * supplied
     *
     * @param aTypeID type ID of conclusion
     * @param aConclusionNamesToLoad conclusion Name List to load
     * @return The size of the newly loaded collection
     */
    public long loadConclusionsByName(int aTypeID,
                    List<String> aConclusionNamesToLoad)
    {
        // The current version of the type goes into every lookup, so only that version is
        // requested.
        String version = mConclusionCache.getConclusionVersionByID(aTypeID);
        // Count taken before any lookup; the difference at the end is what these gets added.
        long numInMemoryAtStart = mConclusionCache.getCountByType(aTypeID);

        if (oLog.isInfoEnabled()) {
            oLog.info("attempting to load " + aConclusionNamesToLoad.size() +
                            " conclusions for " + mConclusionCache.getConclusionTypeByID(aTypeID));
        }
        for (String conclusionName : aConclusionNamesToLoad) {
            // The cache either finds the conclusion or loads it; a null result is only logged, so
            // one missing name does not stop the remaining names.
            Conclusion conclusion = mConclusionCache.get(aTypeID, conclusionName, version);
            if (conclusion == null) {
                if (oLog.isInfoEnabled()) {
                    oLog.info("conclusion load for " + conclusionName + " returned null");
                }
            } else {
                if (oLog.isDebugEnabled()) {
                    oLog.debug("conclusion " + conclusionName + " loaded successfully or was already in memory");
                }
            }
        }
        // For example, 40 cached before and 46 after returns 6, whatever the number of names
        // requested.
        return (mConclusionCache.getCountByType(aTypeID) - numInMemoryAtStart);
    }

    /**
     * Batch load the Conclusions with name in the supplied name List
     * We do not use the other ConclusionCache APIs as the conclusion WRAPPER object
     * contains the whole conclusion object as Object Data and we want to leverage
     * this capability instead of fetching pxInsName and then deserialize lazy
     * on access
     *
     * @param prThread
     * @param aTypeID type ID of conclusion
     * @param nameList name List of conclusions to batch load
     * @return The number of newly loaded conclusions
     */
    public long batchLoadConclusionsWithNameList(PRThread prThread, int aTypeID,
                                            List<String> nameList) {
        // Baseline for the returned difference.
        long initialConclusionCount = mConclusionCache.getCountByType(aTypeID);
        long finalConclusionCount = 0;
        // Names are queried fifty at a time, which keeps each IN condition to at most fifty
        // values.
        int batchSize = 50;
        String version = mConclusionCache.getConclusionVersionByID(aTypeID);
        // The type name is upper-cased to match the stored instance names; the names are
        // upper-cased below too, but the version is used exactly as the cache returns it.
        String aTypeName = mConclusionCache.getConclusionTypeByID(aTypeID).toUpperCase();
        BasicListSpecification blsChanges = null;
        ResultIteratorResultPackager rirpResultsPrep = null; 

        // query the names in sublists of batchSize entries each
        List<List<String>> batchList = partitionList(nameList, batchSize);
        for (List<String> batch : batchList) {
            List<String> conclList = new ArrayList<String>();
            for (String name : batch) {
                // Builds the stored instance name; for example, type Property, name pyLabel and
                // version V1 give PROPERTY!PYLABEL!V1.
                conclList.add(aTypeName + "!" + name.toUpperCase() + "!" + version);
            }
            // Property-info lookup is switched off for the query and switched back on in finally,
            // regardless of the state it had before.
            try {
                ((IPRThread) prThread).setPropertyInfoLookupEnabled(false);
                blsChanges = PREngineProvider.getData().ctorBasicListSpecification(
                        "System-CachedConclusion", null, false, false, prThread.getDatabase());
                // Lists only the named class, not its class group.
                blsChanges.setListEntireClassGroup(false);
                blsChanges.setOutputProperties(new String [] {"pxInsName", "pyConclusionObject"});
                // The default tenant qualifier is replaced by an explicit condition on the shared
                // tenant's hash, so this path reads only rows stored for the shared tenant.
                blsChanges.disableTenantQualifier();
                blsChanges.addEqualsCondition("pzTenantId", TenantIdentifier.oDefaultShared.getTenantHash());
                // One IN condition per batch; toArray sizes the array to the batch exactly.
                blsChanges.addInCondition("pxInsName", conclList.toArray(new String[conclList.size()]));
                
                // The packager is created per batch and closed in finally, so each batch's result
                // set is released before the next query.
                rirpResultsPrep = blsChanges.getResultIteratorPackager();
                ((PegaDatabase)prThread.getDatabase()).list(blsChanges, rirpResultsPrep);
                // Results are unwrapped and cached batch by batch, so a failure in a later batch
                // leaves the earlier batches cached.
                extractConclusionsAndAddToCache(rirpResultsPrep.getResultIter());
            } catch (DatabaseException dbEx) {
                String msg = "Caught DatabaseException while trying to load "
                        + aTypeName + " conclusions with name list : " + nameList;
                oLog.error(msg, dbEx);
                // The message carries the whole name list, not only the failing batch; throwing
                // the runtime exception ends the remaining batches.
                throw new PRRuntimeException(msg, dbEx);
            } finally {
                ((IPRThread) prThread).setPropertyInfoLookupEnabled(true);
                // A DatabaseException from close is only debug-logged, so it does not replace an
                // exception already leaving the try block.
                try {
                    if (rirpResultsPrep != null) {
                        rirpResultsPrep.close();
                    }
                } catch (DatabaseException e) {
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Error while closing list", e);
                    }
                }
            }
        }
        // Growth of the type's count across all batches.
        finalConclusionCount = mConclusionCache.getCountByType(aTypeID) -
                                initialConclusionCount;
        return finalConclusionCount;
    }

    /**
     * Splits nameList into consecutive subList views of at most batchSize names, so the batches
     * share storage with the input list, which must not be structurally changed while they are in
     * use. Trace for 120 names and size 50: [0,50), [50,100), [100,120); then start and end both
     * become 120 and the loop stops. An empty list yields no batches.
     */
    private List<List<String>> partitionList(List<String> nameList, int batchSize) {
        List<List<String>> batchList = new ArrayList<List<String>>();
        int totalSize = nameList.size();

        // Starting with unequal indices only forces the first pass; the loop ends once an
        // iteration leaves startIndex equal to endIndex, which happens after endIndex has reached
        // totalSize.
        int startIndex = 1;
        int endIndex = 0;
        while(startIndex != endIndex) {
            startIndex = endIndex;
            // Clamps the end to totalSize so the last batch may be shorter.
            endIndex =(endIndex + batchSize) > totalSize ? totalSize : endIndex + batchSize;

            // Guards the final pass, where start equals end, from adding an empty batch.
            if (startIndex < endIndex) {
                batchList.add(nameList.subList(startIndex, endIndex));
            }
        }
        return batchList;
    }

    /**
     * Consumes the iterator, unwrapping each row's pyConclusionObject into a Conclusion and adding
     * it to the cache. Rows that are null, or whose wrapper is null, are skipped. A
     * deserialization failure deletes that conclusion through the cache and moves on. An
     * IOException stops the remaining rows with a runtime exception.
     */
    private void extractConclusionsAndAddToCache(ResultPageIterator rpiResults)
                                throws DatabaseException {
        ConclusionWrapper conclusionWrapper = null;
        Conclusion theConclusion = null;
        // Kept outside the loop so the catch blocks can name the row being processed.
        String conclusionName = "";
        while(rpiResults.hasNext()) {
            ClipboardPage pageValue = (ClipboardPage)rpiResults.next();
            if (pageValue == null) {
                continue;
            }
            // A conclusion object that cannot be deserialized is
            // deleted from the database
            try {
                // Read before the object so the handlers know which instance failed.
                conclusionName = pageValue.getString("pxInsName");
                // getObject deserializes the stored wrapper; this is where
                // JavaObjectSerializationException arises.
                conclusionWrapper =(ConclusionWrapper)pageValue.
                                    getObject("pyConclusionObject");
                if (conclusionWrapper != null) {
                    theConclusion = conclusionWrapper.getConclusion();
                    mConclusionCache.add(theConclusion, false);
                }
            }
            catch (JavaObjectSerializationException ex) {
                String message = "Caught JavaObjectSerializationException while " +
                                "deserializing conclusion wrapper for conclusion: " +
                                conclusionName +
                                "Deleting the conclusion";
                oLog.error(message);
                //pxInsName is derived as aType + "!" + key + "!" + version.
                //Get the Class, Key and Version from the pxInsName
                String [] compOfConclusionName = conclusionName.split("!");
                // The split parts are type, key and version in that order; for example,
                // PROPERTY!PYLABEL!V1 deletes type PROPERTY, key PYLABEL, version V1. Loading then
                // continues with the next row.
                mConclusionCache.deleteConclusion(compOfConclusionName[0],
                                                compOfConclusionName[1],
                                                compOfConclusionName[2]);

            }
            catch (IOException ex) {
                String message = "Caught IOException while loading conclusion: " + conclusionName;
                oLog.error(message);
                // Unlike the deserialization case, this stops the loop and propagates out through
                // the batch loader's try block, whose finally still restores the lookup flag and
                // closes the packager.
                throw new PRRuntimeException(message);
            }
        }
    }

    /**
     * Batch load the Conclusions of the type matching the supplied filter
     * We do not use the other ConclusionCache APIs as the conclusion WRAPPER object
     * contains the whole conclusion object as Object Data and we want to leverage
     * this capability instead of fetching pxInsName and then deserialize lazy
     * on access
     *
     * @param prThread
     * @param typeID type ID of conclusion
     * @param nameFilter
     * @param isInvalidation
     * @return The number of newly loaded conclusions
     */
    public long batchLoadConclusionsWithNameFilter(PRThread prThread, int typeID,
                                        String nameFilter, boolean isInvalidation
                                        ) {
        // Only the type name is upper-cased; the filter is passed as given, so callers supply
        // filters already in upper case, as the Property loader's PZ%, PX% and PY% are.
        String aTypeName = mConclusionCache.getConclusionTypeByID(typeID).toUpperCase();
        String version = mConclusionCache.getConclusionVersionByID(typeID);
        // Delegates with the type name and version resolved once.
        return batchLoadConclusionsWithKey(prThread, typeID,
                                        nameFilter, aTypeName, version, isInvalidation);
    }

    /**
     * Runs a single LIKE query on pxInsName rather than batches, so one call covers every matching
     * name of the type and version.
     */
    private long batchLoadConclusionsWithKey(PRThread prThread, int typeID,
                                        String nameFilter, String aTypeName, String version,
                                        boolean isInvalidation) {
        long initialConclusionCount = mConclusionCache.getCountByType(typeID);
        long finalConclusionCount = 0;

        // Declared outside try so finally can close it.
        ResultIteratorResultPackager rirpResultsPrep = null; 
        try {
            ((IPRThread) prThread).setPropertyInfoLookupEnabled(false);
            BasicListSpecification blsChanges = PREngineProvider.getData().ctorBasicListSpecification(
                     "System-CachedConclusion", null, false, false, prThread.getDatabase());
            blsChanges.setListEntireClassGroup(false);
            blsChanges.setOutputProperties(new String [] {"pxInsName", "pyConclusionObject"});
            if (oLog.isDebugEnabled()){
                oLog.debug("looking for conclusions with pxInsName like "
                            + aTypeName + "!" + nameFilter + "!" + version);
            }
            // Pattern TYPE!filter!version; for example, type CLASS, filter % and version V1 give
            // CLASS!%!V1, which matches every stored conclusion of that type and version.
            blsChanges.addLikeCondition("pxInsName", StringUtils.concat(1,
                            aTypeName, "!", nameFilter, "!", version));
            // The tenant qualifier is replaced only in a multi-tenant environment; otherwise the
            // list specification keeps its default tenant handling.
            if (PREngineProvider.getData().isMultiTenantEnvironment()) {
                TenantIdentifier tenantIdentifier = null;
                // The requestor's tenant is read only when a thread is present; if no tenant is
                // found, no tenant condition is added.
                if (prThread != null ) {
                    tenantIdentifier = ((IPRRequestor) prThread.getRequestor()).getTenantIdentifier();
                }
                blsChanges.disableTenantQualifier();
                // restrict to the requestor's tenant, except when invalidating
                // for the shared tenant
                if(tenantIdentifier != null && (!isInvalidation || !tenantIdentifier.equals(TenantIdentifier.oDefaultShared))) {
                    // Cases: a tenant other than the shared one is always restricted to its own
                    // rows. The shared tenant is restricted on normal loads but reads rows of
                    // every tenant when isInvalidation is true.
                    blsChanges.addEqualsCondition("pzTenantId", tenantIdentifier.getTenantHash());
                }
            }
            rirpResultsPrep = blsChanges.getResultIteratorPackager();
            ((PegaDatabase)prThread.getDatabase()).list(blsChanges, rirpResultsPrep);
            extractConclusionsAndAddToCache(rirpResultsPrep.getResultIter());
            // The count difference is computed inside try, so on a database error the method
            // throws rather than returning a count.
            finalConclusionCount = mConclusionCache.getCountByType(typeID) -
                                        initialConclusionCount;
        } catch (DatabaseException dbEx) {
            String msg = "Caught DatabaseException while trying to load "
                    + aTypeName + " conclusions with name filter : " + nameFilter;
            oLog.error(msg, dbEx);
            throw new PRRuntimeException(msg, dbEx);
        } finally {
            ((IPRThread) prThread).setPropertyInfoLookupEnabled(true);
            // Close errors are debug-logged only.
            try {
                if (rirpResultsPrep != null) {
                    rirpResultsPrep.close();
                }
            } catch (DatabaseException e) {
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Error while closing list", e);
                }
            }
        }
        return finalConclusionCount;
    }

    /**
     * List the conclusion names with the supplied type and filter.
     *
     * @param aTypeID
     * @param aNameFilter
     * @return The List of matching conclusion names, or an empty list on a database error
     */
    private List<String> listConclusionsWithFilter( PRThread aThread,
                                                 int aTypeID,
                                                 String aNameFilter)
    {
        // Initialised so the error log can print it even if the failure comes before the type is
        // resolved.
        String aTypeName = "";
        ResultPageIterator rpiResults;
        ResultIteratorResultPackager rirpResultsPrep = null; 
        try
        {
            // The filter and the type name are upper-cased here, as in the batch loaders.
            aNameFilter = aNameFilter.toUpperCase();
            aTypeName = mConclusionCache.getConclusionTypeByID(aTypeID).toUpperCase();
            // The version is appended unchanged.
            String version = mConclusionCache.getConclusionVersionByID(aTypeID);

            BasicListSpecification blsChanges = null;
            blsChanges = PREngineProvider.getData().ctorBasicListSpecification(
                "System-CachedConclusion", null, false, false, aThread.getDatabase());

            if (oLog.isDebugEnabled()) {
                oLog.debug("looking for conclusions with pxInsName like "
                            + aTypeName + "!" + aNameFilter + "!" + version);
            }

            // A lightweight list that reads only pxInsName: this step needs names, not the
            // serialized objects.
            blsChanges.setIsLightweightList(true);
            blsChanges.setListEntireClassGroup(false);
            blsChanges.setOutputProperties(new String []{"pxInsName"});
            // Same TYPE!filter!version LIKE pattern as the batch loader, built with addCondition.
            blsChanges.addCondition("pxInsName", ListCondition.Operator.LIKE,
                    StringUtils.concat(1, aTypeName,
                            "!", aNameFilter, "!", version));

            TenantIdentifier tenantIdentifier = null;
            if (aThread != null ) {
                tenantIdentifier = ((IPRRequestor) aThread.getRequestor()).
                                            getTenantIdentifier();
            }

            // Here the default tenant qualifier is disabled even outside multi-tenant mode; the
            // explicit tenant condition is then added only in multi-tenant mode with a known
            // tenant.
            blsChanges.disableTenantQualifier();
            // restrict to the requestor's tenant in a multi-tenant environment
            if(tenantIdentifier != null &&
                        PREngineProvider.getData().isMultiTenantEnvironment()) {
                        blsChanges.addCondition("pzTenantID", ListCondition.Operator.EQUALS,
                          tenantIdentifier.getTenantHash());
            }
            
            rirpResultsPrep = blsChanges.getResultIteratorPackager();
            ((PegaDatabase)aThread.getDatabase()).list(blsChanges, rirpResultsPrep);

            rpiResults = rirpResultsPrep.getResultIter();            
            // The LinkedList returned on success is mutable, which loadAccessInfoConclusion relies
            // on when it removes entries through its iterator.
            List<String> conclusionNamesToLoad = new LinkedList<String>();

            while( rpiResults.hasNext() )
            {
                // Lightweight rows are read as StringMap rather than as clipboard pages.
                StringMap cpDefinition = (StringMap)rpiResults.next();
                String insName = cpDefinition.getString( "pxInsName" );
                if ( oLog.isDebugEnabled() ) {
                    oLog.debug("parsing matching conclusion pxInsName " + insName);
                }
                // The name is the text between the first and last '!', so type and version are
                // stripped and any '!' inside the name is kept: T!A!B!V gives A!B.
                int firstBang = insName.indexOf('!');
                int lastBang = insName.lastIndexOf('!');
                // At least two '!' characters are required; a missing '!' or a single one means a
                // malformed name, which is logged and skipped.
                if (firstBang >= 0 && lastBang >= 0 && firstBang != lastBang) {
                    String conclusionNameWithTenantHash = insName.substring(firstBang + 1, lastBang);
                    conclusionNamesToLoad.add(conclusionNameWithTenantHash);
                } else {
                    oLog.error("encountered bad conclusion pxInsName " + insName);
                }
            }

            return conclusionNamesToLoad;
        }
        catch ( DatabaseException ex )
        {
            oLog.error( "Unable to read Conclusions for type " + aTypeName + " and key filter " + aNameFilter, ex );
            // Backs out the thread's step status so the failure is recorded there; the method then
            // falls through to return the empty list.
            aThread.getStepStatus().backoutWorst();
        }
        finally {
        	// Close runs on both the success path and the error path; its own failure is only
        	// debug-logged.
        	try {
        		if(rirpResultsPrep != null) {
        			rirpResultsPrep.close();
        		}
			} catch (DatabaseException e) {
				if ( oLog.isDebugEnabled() )
                    oLog.debug("Error while closing list", e);
			}
        }
        // Reached only after a DatabaseException; the returned empty list is immutable, and with
        // no elements the caller's iterator never reaches remove.
        return Collections.EMPTY_LIST;
    }

    /**
     * Load Property Info Conclusions.  This only loads the PEGA Property conclusions
     * @param aThread
     * @return The size of the newly loaded collection
     */
    public int loadPropertyInfoConclusion(PRThread aThread)
    {
        // The Property type ID is looked up by name; the three filters then load conclusions whose
        // names start with PZ, PX or PY.
        int conclusionType = mConclusionCache.getConclusionIDForName("Property");
        int numPropertyConclusions = 0;
        // Each call is an independent query with its own count; summing the three differences
        // gives the total added.
        numPropertyConclusions += batchLoadConclusionsWithNameFilter(aThread, conclusionType, "PZ%", false);
        numPropertyConclusions += batchLoadConclusionsWithNameFilter(aThread, conclusionType, "PX%", false);
        numPropertyConclusions += batchLoadConclusionsWithNameFilter(aThread, conclusionType, "PY%", false);

        oLog.info("Pre-Loaded " + numPropertyConclusions + " Pega Property conclusions.");
        return numPropertyConclusions;

    }

    /**
     * Load override info Conclusions - preloads all of them
     * @param aThread
     * @return The size of the newly loaded collection
     */

    public long loadOverrideConclusion(PRThread aThread) {
        // The % name filter matches every name of this type at the current version.
        int conclusionType = mConclusionCache.getConclusionIDForName("OverriddenBelvaRex");
        long numOverrideConclusions = batchLoadConclusionsWithNameFilter(aThread, conclusionType, "%", false);
        oLog.info("Pre-Loaded " + numOverrideConclusions + " Override conclusions.");
        return numOverrideConclusions;
    }

    /**
     * Load class Info Conclusions - preloads all of them
     * @param aThread
     * @return The size of the newly loaded collection
     */
    public long loadClassInfoConclusion(PRThread aThread)
    {
        // Same match-everything filter for the Class type; no log line is written for this load.
        return batchLoadConclusionsWithNameFilter(aThread, mConclusionCache.getConclusionIDForName("Class"), "%", false);
    }

    /**
     * Load Access Info Conclusions of the given production level
     * @param aThread
     * @param aProductionLevel
     * @return The size of the newly loaded collection
     */
    public long loadAccessInfoConclusion(PRThread aThread, int aProductionLevel)
    {
        int typeId = mConclusionCache.getConclusionIDForName("AccessInfo");
        // Names are listed first because choosing among them needs the class map and the rule-set
        // cache. The filter is %, then the production level, then :%, and it is upper-cased inside
        // listConclusionsWithFilter.
        List<String> conclusionNamesToLoad = listConclusionsWithFilter(aThread, typeId, StringUtils.concat(0, "%", aProductionLevel, ":%"));

        //filter out Conclusions for non-pega rule sets
        RuleSetSpecificationCache rssCache = PREngineProvider.getExec().getRuleSetSpecificationCache();
        Iterator<String> iterator = conclusionNamesToLoad.iterator();
        ClassMap classMap = PREngineProvider.getData().getClassMap();
        Database db = aThread.getDatabase();
        // Removes each name whose class's rule set resolves and fails isTypePega. Names whose
        // class or rule set cannot be resolved are debug-logged and stay in the list.
        while(iterator.hasNext()) {
            String conclusionKey = iterator.next();
            // The class name is the part before the first space; for example, MyClass rest gives
            // MyClass. With no space, the whole key is used.
            String className = conclusionKey.split(" ", 2)[0];
            try {
                ClassDefinition def = classMap.getDef(className);
                String ruleSet = def.getRuleSetName();
                try {
                    RuleSetSpecification rss = rssCache.getInstance(db, ruleSet, null, false);
                    if(!rss.isTypePega()) {
                        iterator.remove();
                    }
                } catch (BadRulesetException e) {
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Skipping load of conclusion " + conclusionKey + " due to bad rule set name " + ruleSet, e);
                    }
                }
            } catch (BadClassDefinitionException e) {
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Skipping load of conclusion " + conclusionKey + " due to bad class definition " + className, e);
                }
            }
        }
        // The remaining names are loaded in batches of fifty from the shared tenant's rows,
        // whichever tenant the listing was restricted to.
        return batchLoadConclusionsWithNameList(aThread, typeId, conclusionNamesToLoad);
    }

    /**
     * Load All RuleFileBinary Conclusions
     * @param aThread
     * @return The size of the newly loaded collection
     */
    public long loadRuleFileBinaryConclusion(PRThread aThread)
    {
        // Stays 0 if the query fails before the batch load.
        long numRuleFileBinaryConclusions = 0;
        try
        {
            ClipboardPage lp = aThread.createPage("Code-Pega-List", "");
            lp.putString("pyMaxRecords", "0");
            lp.putString("pyObjClass", "Index-Reference");

            // Selects the distinct family names of Rule-File-Binary rules indexed against
            // Rule-File-Text, limited by the LIKE pattern on the referencing rule set name.
            String sql =
                "select distinct pxRuleFamilyName as \"pxRuleFamilyName\" from {Class:Index-Reference} " +
                "where pxInsIndexedClass = 'Rule-File-Text' and pxRuleObjClass = 'Rule-File-Binary' " +
                "and pxReferencingRulesetName like 'Pega-%'";
            aThread.getDatabase().executeRDB(sql, lp);
            ClipboardProperty results = lp.getProperty("pxResults");
            // Presizes the set; names that become equal after rewriting collapse in it.
            int count = results.size();
            Set<String> distinctRuleFileBinaryConclusionNames = new HashSet<String>(count);
            for (int i = 0; i < count; ++i) {
                // Results are indexed from 1, hence i + 1.
                String rfbFamilyName = results.getPageValue(i + 1).getString("pxRuleFamilyName");
                // first convert the last ! to a dot
                int extensionStart = rfbFamilyName.lastIndexOf('!');
                String conclusionName;
                // The last '!' is converted only when it is neither the first nor the last
                // character: app!dir!file!js becomes app!dir!file.js, while !js or file! is left
                // unchanged.
                if (extensionStart > 0 && extensionStart < rfbFamilyName.length() - 1) {
                    conclusionName = rfbFamilyName.substring(0, extensionStart) + '.' + rfbFamilyName.substring(extensionStart + 1);
                } else {
                    conclusionName = rfbFamilyName;
                }
                // now drop the part of the name up to the first !
                int appEnd = conclusionName.indexOf('!');
                // The prefix is dropped only when something follows the first '!': app!dir!file.js
                // gives dir!file.js. A name whose only '!' was just converted, such as app!js
                // becoming app.js, is kept whole.
                if (appEnd >= 0 && appEnd < conclusionName.length() - 1) {
                    conclusionName = conclusionName.substring(appEnd + 1);
                }
                distinctRuleFileBinaryConclusionNames.add(conclusionName);
            }
            // The set is copied into a list because the batch loader partitions its input with
            // subList.
            numRuleFileBinaryConclusions = batchLoadConclusionsWithNameList(aThread,
                    mConclusionCache.getConclusionIDForName("RuleFileBinary"),
                    new ArrayList<String>(distinctRuleFileBinaryConclusionNames));
        }
        catch (DatabaseException dbEx)
        {
            oLog.error("Unable to load Conclusions for RulefileBinary", dbEx);
            // Only a DatabaseException from the query is caught here; the batch loader reports its
            // own database errors as PRRuntimeException, which propagates to the caller.
            aThread.getStepStatus().backoutWorst();
        }
        return numRuleFileBinaryConclusions;
    }

    /**
     * loadFieldValueConclusion
     *
     * This api load all field value conclusions with one sql. The all field value data 
     * should be ordered by pzUCShortInsId in sql.     
     * 
     *
     * @param  aThread the prthread to load field value conclusion
     * @return The number of created field value conclusions
     * @pre all field value must be ordered by pzUCShortInsId
     */
    public int loadFieldValueConclusion(PRThread aThread)
    {
        long startTime = System.currentTimeMillis();
        // Rows of the current pzUCShortInsId group, keyed by tenant; cleared each time a new name
        // begins.
        Map<String, List<HashStringMap>> lstResults = new HashMap<String,List<HashStringMap>>();
        // The page named loadAllFieldValuePage supplies the bind value referenced in the WHERE
        // clause, and is removed in finally.
        ClipboardPage fvc = aThread.createPage("Code-Pega-List", "loadAllFieldValuePage");
        int totalConclusionCount = 0;
        String name = null;
        // Name of the previous row, used to detect the start of a new group.
        String previousFileValueName = null;
        String tenantId = null;
        // Multi-tenant mode adds pzTenantId to the mapping, the SELECT list and the ORDER BY, and
        // uses it as the grouping key.
        boolean isMt = PREngineProvider.getData().isMultiTenantEnvironment();
        try {
            // The query excludes rows whose pyRuleAvailable equals this value.
            fvc.putString("pyRuleAvailable", "No");
            fvc.putString("pxObjClass", "Rule-Obj-FieldValue");

            ClipboardPage resultListPage = aThread.createPage("Code-Pega-List", "");

            // Each appended mapping pairs a result column with Rule-Obj-FieldValue; the <last>
            // entry refers to the mapping just appended, so each pair of calls must stay together
            // and in this order.
            resultListPage.putString("pyMaxRecords", "0");
            resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pzUCShortInsId");
            resultListPage.putString(".pyMapping(<last>).pyClassName", "Rule-Obj-FieldValue");
            resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pyFieldName");
            resultListPage.putString(".pyMapping(<last>).pyClassName", "Rule-Obj-FieldValue");
            resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pyFieldValue");
            resultListPage.putString(".pyMapping(<last>).pyClassName", "Rule-Obj-FieldValue");
            resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pyLocalizedValue");
            resultListPage.putString(".pyMapping(<last>).pyClassName", "Rule-Obj-FieldValue");
            resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pyRuleSet");
            resultListPage.putString(".pyMapping(<last>).pyClassName", "Rule-Obj-FieldValue");
            resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pyRuleSetVersion");
            resultListPage.putString(".pyMapping(<last>).pyClassName", "Rule-Obj-FieldValue");
            resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pyClassName");
            resultListPage.putString(".pyMapping(<last>).pyClassName", "Rule-Obj-FieldValue");
            resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pyRuleAvailable");
            resultListPage.putString(".pyMapping(<last>).pyClassName", "Rule-Obj-FieldValue");
            resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pzInsKey");
            resultListPage.putString(".pyMapping(<last>).pyClassName", "Rule-Obj-FieldValue");
            resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pxUpdateDateTime");
            resultListPage.putString(".pyMapping(<last>).pyClassName", "Rule-Obj-FieldValue");
            if (isMt) {
                resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pzTenantId");
                resultListPage.putString(".pyMapping(<last>).pyClassName", "Rule-Obj-FieldValue");
            }
            StringBuilder query = new StringBuilder();
            query.append("SELECT pzUCShortInsId AS \"pzUCShortInsId\", pyFieldName AS \"pyFieldName\", pyFieldValue AS \"pyFieldValue\", pyLocalizedValue AS \"pyLocalizedValue\", ");
            query.append("pyRuleSet AS \"pyRuleSet\", pyRuleSetVersion AS \"pyRuleSetVersion\", pyClassName AS \"pyClassName\", ");
            query.append("pyRuleAvailable AS \"pyRuleAvailable\", pzInsKey AS \"pzInsKey\", pxUpdateDateTime AS \"pxUpdateDateTime\" ");
            if (isMt) {
                query.append(", pzTenantId AS \"pzTenantId\" ");
            }
            query.append ("FROM {Class: Rule-Obj-FieldValue} ");
            // The braced reference binds the pyRuleAvailable value of the page created above
            // instead of inlining it.
            query.append ("WHERE pyRuleAvailable != {loadAllFieldValuePage.pyRuleAvailable} ");
            // Ordering by pzUCShortInsId makes the rows of one field value contiguous, which the
            // grouping loop below depends on; in multi-tenant mode, rows within each name are then
            // ordered by tenant.
            query.append ("ORDER BY pzUCShortInsId");
            if (isMt) {
                query.append(", pzTenantId");
            }

            // fvc is logged because it carries the bind value.
            if (oLog.isDebugEnabled()) oLog.debug("query = " + query + " bind data " + fvc.toString());
            ((EngineDatabase) aThread.getDatabase()).executeRDB(query.toString(), resultListPage, false, true);

            Iterator iter = resultListPage.getProperty("pxResults").iterator();
            if (iter!=null) {
               while( iter.hasNext())
                {
                    ClipboardPage virtualResultListPage=((ClipboardProperty)iter.next()).getPageValue();
                    StringMap fvcMap = new HashStringMap();
                    // The name is read as stored; the comparison below ignores case.
                    name = virtualResultListPage.getString("pzUCShortInsId", true);
                    // Outside multi-tenant mode every row is filed under shared, the key that
                    // createConclusions treats as the shared tenant.
                    tenantId = isMt ? virtualResultListPage.getStringIfPresent("pzTenantId") : "shared";

                    // Seeds the comparison on the first row so that row does not trigger a flush.
                    if (previousFileValueName == null) previousFileValueName = name;
                    if (name != null) {
                        // A change of name, ignoring case, flushes the previous group: for rows A,
                        // A, B, A's conclusions are created when the first B arrives, and B then
                        // starts in a cleared map.
                        if (!name.equalsIgnoreCase(previousFileValueName)) {
                            // a new field value name starts: create the conclusions
                            // collected so far and clear the list
                            totalConclusionCount += createConclusions(aThread, lstResults);
                            oLog.info("processing  FV, pzUCShortInsId =  " + previousFileValueName + " count = " + lstResults.size());
                            lstResults.clear();
                        }
                    }
                    // Updated on every row, including rows with a null name.
                    previousFileValueName = name;
                    // Each row becomes a HashStringMap holding the mapped columns plus pxObjClass,
                    // which is the shape initialize_preload receives.
                    fvcMap.putString("pxObjClass","Rule-Obj-FieldValue");
                    fvcMap.putString("pzUCShortInsId", virtualResultListPage.getString("pzUCShortInsId", true));
                    fvcMap.putString("pyFieldName", virtualResultListPage.getString("pyFieldName", true));
                    fvcMap.putString("pyFieldValue", virtualResultListPage.getString("pyFieldValue", true));
                    fvcMap.putString("pyLocalizedValue", virtualResultListPage.getString("pyLocalizedValue", true));
                    fvcMap.putString("pyRuleSet", virtualResultListPage.getString("pyRuleSet", true));
                    fvcMap.putString("pyRuleSetVersion", virtualResultListPage.getString("pyRuleSetVersion", true));
                    fvcMap.putString("pyClassName", virtualResultListPage.getString("pyClassName", true));
                    fvcMap.putString("pyRuleAvailable", virtualResultListPage.getString("pyRuleAvailable", true));
                    fvcMap.putString("pzInsKey", virtualResultListPage.getString("pzInsKey", true));
                    fvcMap.putString("pxUpdateDateTime", virtualResultListPage.getString("pxUpdateDateTime", true));
                    if (isMt) {
                        fvcMap.putString("pzTenantId", virtualResultListPage.getString("pzTenantId", true));
                    }
                    // Groups rows by tenant within the current name; the first row of a tenant
                    // creates its list.
                    List<HashStringMap> tenantList = lstResults.get(tenantId);
                    if (tenantList == null) {
                        tenantList = new ArrayList<HashStringMap>();
                        lstResults.put(tenantId, tenantList);
                    }
                    tenantList.add((HashStringMap)fvcMap);
                 }
                //getting out of the loop
                if (name != null) {
                    if (lstResults.size() > 0) {
                        totalConclusionCount += createConclusions(aThread, lstResults);
                        oLog.info("processing last FV, pzUCShortInsId =  " + name + " count = " + lstResults.size());
                    }
                }

            }
        } catch (DatabaseException ex) {
            // Walks the cause chain; for each SQLException whose state is one of the two listed,
            // the step status is backed out and a warning is logged. In every case the method then
            // returns the count of conclusions created before the failure.
            for (Throwable t=ex; t!=null; t=t.getCause()) {
                if (t instanceof SQLException) {
                    SQLException sqle = (SQLException)t;
                    String sqlState = sqle.getSQLState();
                    if ("22001".equals(sqlState) || "72000".equals(sqlState)) {
                        ProcessingStatus stepStatus = aThread.getStepStatus();
                        if (stepStatus != null) {
                            stepStatus.backoutWorst();
                        }
                        oLog.warn("Ignoring SQLException with SQL state 22001", ex);
                    }
                }
            }
        } catch (Exception ex) {
            oLog.error(" FATAL :fail to retrieve all FVC data ", ex);
        } finally {
            // Removes the bind page whether the load succeeded or failed.
            if (fvc != null) aThread.removePage(fvc);
        }
        oLog.info(" loaded " + totalConclusionCount + " field value conclusions in " + (System.currentTimeMillis() - startTime) + " milliseconds");
        return totalConclusionCount;
    }

    /**
     * Builds one conclusion per tenant key of a single name group, adds each to the cache and
     * returns how many were built. The shared list is removed from the map first, so the loop sees
     * only the other tenants. Example: shared with 3 rows and tenant T1 with 2 rows gives 2
     * conclusions, and T1's conclusion also receives the shared conclusion's datums.
     */
    private int createConclusions(PRThread aThread, Map<String, List<HashStringMap>> lstResults) {
        int totalConclusionCount = 0;
        FieldValueConclusion sharedConclusion = null;
        List<HashStringMap> sharedList = lstResults.remove("shared");
        if (sharedList != null) {
            sharedConclusion = new FieldValueConclusion();
            createFieldValueConclusion(aThread, sharedConclusion, sharedList, null);
            mConclusionCache.add(sharedConclusion, false);
            totalConclusionCount++;
        }
        for (String tenant : lstResults.keySet()) {
            List<HashStringMap> tenantList = lstResults.get(tenant);
            FieldValueConclusion tenantConclusion = new FieldValueConclusion();
            createFieldValueConclusion(aThread, tenantConclusion, tenantList, null);
            // With a shared conclusion, updateTenantContext completes and caches the tenant one;
            // without one, the tenant conclusion is cached as built.
            if (sharedConclusion != null) {
                updateTenantContext(tenantConclusion, sharedConclusion);
            } else {
                mConclusionCache.add(tenantConclusion, false);
            }
            totalConclusionCount++;
        }
        return totalConclusionCount;
    }

    /**
     * Appends every datum of the shared conclusion to the tenant conclusion, then adds the tenant
     * conclusion to the cache. Both arguments are cast to AbstractClassResolvableConclusion, and
     * the same datum objects end up referenced by both conclusions.
     */
    private void updateTenantContext(ConclusionBase tenantConclusion, Conclusion sharedConclusion) {
        List<ClassResolvableDatum> sharedDatums = ((AbstractClassResolvableConclusion) sharedConclusion).getDatums();
        for (ClassResolvableDatum sharedDatum: sharedDatums) {
            ((AbstractClassResolvableConclusion) tenantConclusion).addDatum(sharedDatum);
        }
        mConclusionCache.add((Conclusion) tenantConclusion, false);
    }

    /**
     * Runs conclusion.initialize_preload on the grouped rows with auto-chaining disabled and the
     * inference engine off, then restores both thread flags even if initialization throws.
     */
    private void createFieldValueConclusion(PRThread aThread, FieldValueConclusion conclusion, List<HashStringMap> lstResults, Map aInitParams)
    {
        // If the conclusion requires property-info lookup and the thread has it disabled, nothing
        // is initialized; the caller still adds and counts the conclusion.
        if(conclusion.mustCheckPropertyInfoLookupEnabled() &&
            !((IPRThread) aThread).getPropertyInfoLookupEnabled())
        {
            return;
        }

        // Defaults used when there is no thread to read the flags from.
        boolean acDisabled = false;
        boolean ieEnabled = false;
        if (aThread != null)
        {
            acDisabled = ((IPRThread) aThread).getDisableAutoChaining();
            ieEnabled = ((IPRThread) aThread).getInferenceEngineEnabled();
            ((IPRThread) aThread).setDisableAutoChaining(true);
            ((IPRThread) aThread).setInferenceEngineEnabled(false);
        }
        try
        {
            if (conclusion != null)
            {
                boolean originalPropertyInfoLookupEnabled = ((IPRThread) aThread).getPropertyInfoLookupEnabled();
                // For conclusions that check it, lookup is disabled during initialization, and the
                // inner finally restores the original value.
                if(conclusion.mustCheckPropertyInfoLookupEnabled()) ((IPRThread) aThread).setPropertyInfoLookupEnabled(false); 
                try
                {
                   conclusion.initialize_preload(lstResults, aInitParams);
                }
                finally
                {
                	((IPRThread) aThread).setPropertyInfoLookupEnabled(originalPropertyInfoLookupEnabled);
                }
            }
        }
        finally
        {
            ((IPRThread) aThread).setDisableAutoChaining(acDisabled);
            ((IPRThread) aThread).setInferenceEngineEnabled(ieEnabled);
        }
    }
}
