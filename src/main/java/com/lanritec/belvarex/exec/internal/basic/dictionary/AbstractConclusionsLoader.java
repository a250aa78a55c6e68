/*
 * Shared base for loaders that read serialized conclusions from the System-CachedConclusion table.
 * Subclasses select rows either by a LIKE pattern on pxInsName
 * (batchLoadConclusionsWithNameFilter) or by an explicit name list queried in batches of 50
 * (batchLoadConclusionsWithNameList). Both build a list specification and run it against the
 * thread's database, or against a lazily fetched fallback database when there is no thread, then
 * hand the rows to extractConclusions. Rows that fail to deserialize are collected in
 * conclusionsToRemove, which persists across calls. Property info lookup on the thread is switched
 * off for each query and switched back on in a finally block.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.JavaObjectSerializationException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.util.DatabaseContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

public abstract class AbstractConclusionsLoader implements ConclusionsLoader{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Read through getDatabaseFromSupplier, which caches the result in database.
     */
    protected Supplier<EngineDatabase> databaseSupplier;
    private final LogHelper logger;
    /**
     * Instance names of rows whose conclusion object could not be deserialized; entries accumulate
     * over every load on this loader, and getConclusionsToRemove hands out this live list.
     */
    private List<String> conclusionsToRemove = new ArrayList<String>();
    private EngineDatabase database = null;

    public AbstractConclusionsLoader(Supplier<EngineDatabase> databaseSupplier,final LogHelper logger) {
        this.databaseSupplier = databaseSupplier;
        this.logger = logger;
    }

    public List<String> getConclusionsToRemove() {
        return conclusionsToRemove;
    }

    /**
     * Delegates to the exec layer with the EnableConclusionPreLoad setting path and a default of
     * true.
     */
    public boolean isAllowedToLoadConclusions() {
        return PREngineProvider.getExec().shouldCacheBePreLoaded("initialization/dictionary/EnableConclusionPreLoad",true);
    }

    /**
     * Fetches the fallback database on first use and reuses it; if the supplier returns null, it
     * is asked again on the next call.
     */
    protected EngineDatabase getDatabaseFromSupplier(){
        if(database == null){
            database = databaseSupplier.get();
        }
        return database;
    }

    /**
     * Looks up the registered conclusion for typeID to get its upper-cased type name and version,
     * then queries by pattern; isInvalidation affects only tenant filtering in a multi-tenant
     * environment.
     */
    public List<Conclusion> batchLoadConclusionsWithNameFilter(@Nullable PRThread prThread, int typeID, String nameFilter, boolean isInvalidation) {
        Conclusion conclusion = ConclusionsRegistry.get(typeID);

        String typeName = conclusion.getTypeName().toUpperCase();
        String version = conclusion.getVersion();

        return batchLoadConclusionsWithKey(prThread, nameFilter, typeName, version, isInvalidation);
    }

    /**
     * Matches pxInsName against TYPE!nameFilter!version with LIKE, so a filter of % returns every
     * key of that type and version; nameFilter is used as given, not upper-cased. A
     * DatabaseException is logged and rethrown as a PRRuntimeException.
     */
    @SuppressWarnings("unchecked")
    private List<Conclusion> batchLoadConclusionsWithKey(@Nullable PRThread prThread, String nameFilter, String typeName, String version, boolean isInvalidation) {
        BasicListSpecification blsChanges = null;
        ResultIteratorResultPackager rirpResultsPrep = null;

        try {
            // Disabled only for the duration of the query; the finally block re-enables it even
            // when the query fails.
            if (prThread != null) {
                ((IPRThread) prThread).setPropertyInfoLookupEnabled(false);
            }

            Database db = prThread != null ? prThread.getDatabase() : getDatabaseFromSupplier();

            blsChanges = PREngineProvider.getData().ctorBasicListSpecification(
                    "System-CachedConclusion", null, false, false, new PALCount[3], new PALCount[3], db);
            blsChanges.setListEntireClassGroup(false);
            // Fetch only required columns
            blsChanges.setOutputProperties(new String[]{"pxInsName", "pyConclusionObject"});
            // instead of adding "=" clause, adding "like" clause and passing "%" to indicate wildcard
            if (logger.isDebugEnabled()) {
                logger.debug("looking for conclusions with pxInsName like " + typeName + "!" + nameFilter + "!" + version);
            }
            blsChanges.addLikeCondition("pxInsName", StringUtils.concat(1, typeName, "!", nameFilter, "!", version));
            // With a null thread, getTenantIdentifier yields the default shared tenant, so a
            // non-invalidation load without a thread is limited to that tenant's hash.
            if(PREngineProvider.getData().isMultiTenantEnvironment()) {
                TenantIdentifier tenantIdentifier = getTenantIdentifier(prThread);
                // ignore the tenant qualifier since we do not want the tenant hash to be added to the condition list.
                blsChanges.disableTenantQualifier();
                // When invalidating for the default shared tenant, conclusions of all tenants are matched.
                if (tenantIdentifier != null && !(isInvalidation && tenantIdentifier.equals(TenantIdentifier.oDefaultShared))) {
                    blsChanges.addEqualsCondition("pzTenantId", tenantIdentifier.getTenantHash());
                }
            }

            rirpResultsPrep = blsChanges.getResultIteratorPackager();

            ((PegaDatabase)db).list(blsChanges, rirpResultsPrep);

            return extractConclusions(rirpResultsPrep.getResultIter());

        } catch (DatabaseException dbEx) {
            String msg = "Caught DatabaseException while trying to load " + typeName + " conclusions with name filter : " + nameFilter;
            logger.error(msg, dbEx);
            throw new PRRuntimeException(msg, dbEx);
        } finally {
            if (prThread != null) {
                ((IPRThread) prThread).setPropertyInfoLookupEnabled(true);
            }
            // A DatabaseException on close is only logged at debug level and does not replace the
            // returned list or an exception already thrown.
            try {
                if (rirpResultsPrep != null) {
                    rirpResultsPrep.close();
                }
            } catch (DatabaseException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Error while closing list", e);
                }
            }
        }
    }

    /**
     * Loads conclusions by exact key: each name is upper-cased and wrapped as TYPE!NAME!version,
     * then queried with an IN condition in batches of 50, always restricted to the default shared
     * tenant hash whatever the thread's tenant. For example, 120 names give three queries of 50,
     * 50 and 20 names. A DatabaseException in any batch aborts the whole load and discards batches
     * already read.
     */
    @SuppressWarnings("unchecked")
    protected List<Conclusion> batchLoadConclusionsWithNameList(@Nullable PRThread prThread, int typeID, List<String> nameList) {
        Conclusion conclusion = ConclusionsRegistry.get(typeID);
        String version = conclusion.getVersion();
        String typeName = conclusion.getTypeName().toUpperCase();
        BasicListSpecification blsChanges = null;
        ResultIteratorResultPackager rirpResultsPrep = null;
        int batchSize = 50;
        // An empty nameList yields no batches, so no query runs and an empty list is returned.
        List<List<String>> batchList = partitionList(nameList,batchSize);

        List<Conclusion> conclusions = new ArrayList<Conclusion>();
        for (List<String> batch : batchList) {
            List<String> conclList = new ArrayList<String>();
            for(String name : batch) {
                StringBuilder sb = new StringBuilder(typeName);
                sb.append("!");
                sb.append((name).toUpperCase());
                sb.append("!");
                sb.append(version);
                conclList.add(sb.toString());
            }
            try {
                if (prThread != null) {
                    ((IPRThread)prThread).setPropertyInfoLookupEnabled(false);
                }

                Database db = prThread != null ? prThread.getDatabase() : getDatabaseFromSupplier();

                blsChanges = PREngineProvider.getData().ctorBasicListSpecification(
                                "System-CachedConclusion", null, false, false, new PALCount[3], new PALCount[3], db);
                blsChanges.setListEntireClassGroup(false);
                // Fetch only required columns
                blsChanges.setOutputProperties(new String[]{"pxInsName", "pyConclusionObject"});
                // forcibly add default tenant qualifier
                blsChanges.disableTenantQualifier();
                blsChanges.addEqualsCondition("pzTenantId", TenantIdentifier.oDefaultShared.getTenantHash());
                blsChanges.addInCondition("pxInsName", conclList.toArray(new String[conclList.size()]));

                rirpResultsPrep = blsChanges.getResultIteratorPackager();
                ((PegaDatabase) db).list(blsChanges, rirpResultsPrep);
                conclusions.addAll(extractConclusions(rirpResultsPrep.getResultIter()));
            } catch (DatabaseException dbEx) {
                String msg = "Caught DatabaseException while trying to load " + typeName + " conclusions with name list : " + nameList;
                logger.error(msg, dbEx);
                throw new PRRuntimeException(msg, dbEx);
            }
            finally{
                // Restored after every batch, so lookups are re-enabled between queries.
                if (prThread != null) {
                    ((IPRThread)prThread).setPropertyInfoLookupEnabled(true);
                }
                try {
                    if(rirpResultsPrep != null){
                        rirpResultsPrep.close();
                    }
                } catch (DatabaseException e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Error while closing list", e);
                    }
                }
            }
        }
        return conclusions;
    }

    /**
     * Deserializes the pyConclusionObject column of each row into a ConclusionWrapper and keeps
     * its conclusion. Null rows and null wrappers are skipped silently. A serialization failure
     * records the row's pxInsName for removal and moves on, while an IOException stops the whole
     * extraction.
     */
    private List<Conclusion> extractConclusions(ResultPageIterator rpiResults) throws DatabaseException{
        List<Conclusion> conclusions = new ArrayList<Conclusion>();
        ConclusionWrapper conclusionWrapper = null;
        Conclusion theConclusion = null;
        String conclusionName = "";
        // Ensures DatabaseContainer holds a database while rows are read; the finally block clears
        // it once extraction ends.
        if(DatabaseContainer.get() == null) {
            DatabaseContainer.put(PREngineProvider.getData().ctorDatabaseImpl(null));
        }
        try {
            while (rpiResults.hasNext()) {
                ClipboardPage pageValue = (ClipboardPage) rpiResults.next();
                if (pageValue != null) {
                    try {
                        // Read first so that error messages and conclusionsToRemove can name the
                        // failing row.
                        conclusionName = pageValue.getString("pxInsName");

                        conclusionWrapper = (ConclusionWrapper) pageValue.getObject("pyConclusionObject");
                        if (conclusionWrapper != null) {
                            theConclusion = conclusionWrapper.getConclusion();
                            conclusions.add(theConclusion);
                        }
                    } catch (JavaObjectSerializationException ex) {
                        // If we can't deserialize, mark the invalid conclusion entry for removal and continue on.
                        String message = "Caught JavaObjectSerializationException while deserializing conclusion wrapper for conclusion: " + conclusionName + "Deleting the conclusion";
                        logger.error(message);
                        conclusionsToRemove.add(conclusionName);
                    } catch (IOException ex) {
                        String message = "Caught IOException while loading conclusion: " + conclusionName;
                        logger.error(message);
                        // Unlike a serialization failure, an IOException ends the load with a
                        // PRRuntimeException.
                        throw new PRRuntimeException(message);
                    }
                }
            }
        } finally {
            DatabaseContainer.clear();
        }
        return conclusions;
    }

    /**
     * Splits nameList into consecutive subList views of at most batchSize entries, so nameList
     * must not be structurally changed while the batches are in use. start begins at 1 so that the
     * loop runs at least once, and the loop ends when end stops advancing. With 120 names and a
     * size of 50 the batches are [0,50), [50,100) and [100,120); then start and end are both 120
     * and the loop exits. With 0 names, start and end are both 0 on the first pass and nothing is
     * added.
     */
    private List<List<String>> partitionList( List<String> nameList,int batchSize) {
        List<List<String>> batchList = new ArrayList<List<String>>();
        int totalSize = nameList.size();
        int end = 0;
        int start = 1;
        while (start != end) {
            start = end;
            end = Math.min(end + batchSize, totalSize);
            if(start < end)
                batchList.add(nameList.subList(start, end));
        }
        return batchList;
    }

    /**
     * Initializes the class map if it is not yet initialized; an init failure is only logged, so
     * callers carry on with the map in whatever state it is.
     */
    protected void waitForClassMapToGetInitialized() {
        final ClassMap classMap = PREngineProvider.getData().getClassMap();
        if(!classMap.isInitialized()) {
            try {
                classMap.init(null);
            } catch (DatabaseException e) {
                logger.error("Classmap could not be initialized" + e);
            }
        }
    }

    /**
     * A null thread stands for the default shared tenant; otherwise the tenant comes from the
     * thread's requestor.
     */
    protected TenantIdentifier getTenantIdentifier(@Nullable PRThread aThread) {
        return (aThread != null ? ((IPRRequestor) aThread.getRequestor()).getTenantIdentifier() : TenantIdentifier.oDefaultShared);
    }

}
