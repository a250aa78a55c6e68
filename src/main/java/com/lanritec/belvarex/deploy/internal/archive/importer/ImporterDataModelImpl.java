/*
 * Implements the importer's operations on one engine database: clearing instances of a class by
 * SQL, listing instance keys for a class or a class tree behind a page iterator that opens pages
 * lazily, filtering index rows, deleting inventory instances marked for delete in commit batches,
 * and removing index rows that point at a key. Queries run through executeRDB with a list page
 * whose properties fill the {.property} references, and results are read back from that page. Only
 * the delete pass commits.
 */
package com.lanritec.belvarex.deploy.internal.archive.importer;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.internal.util.IMgmtLog;
import com.lanritec.belvarex.deploy.internal.util.PXResultsIterator;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PageResultSetIterator;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * The importer's operations on the engine database. Instances of a class are listed by key with
 * class-table SQL (values as parameters of the query page) and opened one at a time as an
 * iterator is read. Shipped instances are those of the engine's own rulesets (Pega-*).
 */
public class ImporterDataModelImpl implements ImporterDataModel
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(ImporterDataModelImpl.class);

    static final String SHIPPED_RULESET_PATTERN = "Pega-%";
    /**
     * Prefix of the index classes. It is the root class for index cleanup and, compared ignoring
     * case, the name test in the index-class query.
     */
    static final String INDEX_CLASS = "Index-";

    protected final EngineDatabase mDatabase;

    public ImporterDataModelImpl(EngineDatabase aDatabase)
    {
        mDatabase = aDatabase;
    }

    @Override
    public EngineDatabase getDatabase()
    {
        return mDatabase;
    }

    /**
     * Every query starts from this page. pyClassName fills the pxObjClass condition, so only rows
     * whose class equals the given name are touched.
     */
    private ClipboardPage newQuery(String aClassName)
    {
        ClipboardPage query = ClipboardPageFactory.acquire();
        query.putString("pxObjClass", "Code-Pega-List");
        query.putString("pyMaxRecords", "0");
        query.putString("pyClassName", aClassName);
        return query;
    }

    @Override
    public void clearShippedInstancesOfClass(String clazz) throws DatabaseException
    {
        ClipboardPage query = newQuery(clazz);
        query.putString("pyRuleSetPattern", SHIPPED_RULESET_PATTERN);
        // Descendant classes are not affected because pxObjClass must equal the class name. The
        // row count returned by executeRDB is only logged.
        int deleted = mDatabase.executeRDB("DELETE FROM {Class:" + clazz + "} WHERE pxObjClass = {.pyClassName} AND pyRuleSet LIKE {.pyRuleSetPattern}", query);
        oLog.infoForced("Cleared " + deleted + " shipped instances of " + clazz);
    }

    @Override
    public void clearNonPegaInstancesOfClass(String clazz, Set<String> validIDs) throws DatabaseException
    {
        ClipboardPage query = newQuery(clazz);
        query.putString("pyRuleSetPattern", SHIPPED_RULESET_PATTERN);
        // Rows with no ruleset are included explicitly, because NOT LIKE is never true for NULL in
        // SQL.
        mDatabase.executeRDB("SELECT pzInsKey AS \"pzInsKey\" FROM {Class:" + clazz
            + "} WHERE pxObjClass = {.pyClassName} AND (pyRuleSet IS NULL OR pyRuleSet NOT LIKE {.pyRuleSetPattern})", query);
        int deleted = 0;
        PXResultsIterator results = new PXResultsIterator(query);
        while (results.hasNext())
        {
            String key = results.next().getString("pzInsKey");
            // A null validIDs set spares nothing; keys in the set are kept.
            if (validIDs != null && validIDs.contains(key))
                continue;
            // Each key is deleted through the database API, and only deletes that return true are
            // counted.
            if (mDatabase.delete(key, true, false, false, null))
                deleted++;
        }
        oLog.infoForced("Cleared " + deleted + " instances of " + clazz + " not shipped with the engine");
    }

    @Override
    public void clearInstancesOfClass(String clazz) throws DatabaseException
    {
        int deleted = mDatabase.executeRDB("DELETE FROM {Class:" + clazz + "} WHERE pxObjClass = {.pyClassName}", newQuery(clazz));
        oLog.infoForced("Cleared all " + deleted + " instances of " + clazz);
    }

    /** The class map reads the base database's class mappings again. */
    @Override
    public void rebuildClassMap() throws DatabaseException
    {
        PREngineProvider.getData().getClassMap().clearReplacements();
        PREngineProvider.getData().getClassMap().noteDBSchemaChange(PREngineProvider.getData().getConnectionManager().getBaseDBName());
    }

    private List<String> listKeys(String aClassName) throws DatabaseException
    {
        ClipboardPage query = newQuery(aClassName);
        mDatabase.executeRDB("SELECT pzInsKey AS \"pzInsKey\" FROM {Class:" + aClassName + "} WHERE pxObjClass = {.pyClassName} ORDER BY pzInsKey", query);
        List<String> keys = new ArrayList<String>();
        PXResultsIterator results = new PXResultsIterator(query);
        while (results.hasNext())
            keys.add(results.next().getString("pzInsKey"));
        return keys;
    }

    /** The class and its concrete descendants. */
    private Set<String> concreteClasses(String aClassName) throws DatabaseException
    {
        // The LinkedHashSet keeps the class first, then its concrete descendants in the iterator's
        // order, and drops repeats. An unknown class gives an empty set and therefore no rows.
        Set<String> classes = new LinkedHashSet<String>();
        ClassDefinition classDef = mDatabase.getClassDef(aClassName);
        if (classDef == null)
            return classes;
        if (classDef.isConcrete())
            classes.add(classDef.getName());
        Iterator descendants = classDef.getDescendantIter();
        while (descendants.hasNext())
        {
            ClassDefinition descendant = (ClassDefinition) descendants.next();
            if (descendant.isConcrete())
                classes.add(descendant.getName());
        }
        return classes;
    }

    @Override
    public PageResultSetIterator getResultSetIteratorForClass(String className) throws DatabaseException
    {
        return new KeyPageIterator(listKeys(className));
    }

    @Override
    public PageResultSetIterator getResultSetIteratorForBaseClass(String className) throws DatabaseException
    {
        List<String> keys = new ArrayList<String>();
        // Keys are appended class by class, so the order is by class first and by key within each
        // class.
        for (String concrete : concreteClasses(className))
            keys.addAll(listKeys(concrete));
        return new KeyPageIterator(keys);
    }

    /** The instances of the rule classes (derived from Rule-) among the class and its descendants. */
    @Override
    public PageResultSetIterator getResultSetIteratorForRuleClass(String className) throws DatabaseException
    {
        ClassDefinition rule = mDatabase.getClassDef("Rule-");
        List<String> keys = new ArrayList<String>();
        // If the Rule- class is missing, nothing is returned; classes not under Rule- are skipped
        // entirely.
        for (String concrete : concreteClasses(className))
            if (rule != null && rule.isAncestorOf(concrete))
                keys.addAll(listKeys(concrete));
        return new KeyPageIterator(keys);
    }

    @Override
    public boolean isRuleResolved(String rulekey)
    {
        try
        {
            // A lookup error is logged and reported as false, which is the same result as a
            // missing rule.
            return mDatabase.open(rulekey, false) != null;
        }
        catch (DatabaseException e)
        {
            oLog.warn("Unable to look up " + rulekey + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * The index instances of the class whose indexed key matches the criteria (a LIKE pattern;
     * all when empty) and, when keys are given, refers to one of them; rows from startIndex on,
     * recordCount of them (-1 all). With checkForTruncation a class that is no index class gives
     * no rows.
     */
    @Override
    public PageResultSetIterator getResultSetIteratorForIndexClass(String className, String matchCriteria, int startIndex,
            int recordCount, Set<String> moveKeysSet, boolean checkForTruncation) throws DatabaseException
    {
        // The prefix test ignores case, so "index-Foo" passes. Any other class returns an empty
        // iterator without running a query.
        if (checkForTruncation && !className.toUpperCase().startsWith(INDEX_CLASS.toUpperCase()))
            return new KeyPageIterator(Collections.<String>emptyList());
        ClipboardPage query = newQuery(className);
        StringBuilder sql = new StringBuilder("SELECT pzInsKey AS \"pzInsKey\", pxInsIndexedKey AS \"pxInsIndexedKey\" FROM {Class:")
            .append(className).append("} WHERE pxObjClass = {.pyClassName}");
        // Null or empty criteria add no condition, so every row of the class is read.
        if (matchCriteria != null && matchCriteria.length() > 0)
        {
            query.putString("pyMatch", matchCriteria);
            sql.append(" AND pxInsIndexedKey LIKE {.pyMatch}");
        }
        sql.append(" ORDER BY pzInsKey");
        mDatabase.executeRDB(sql.toString(), query);
        List<String> keys = new ArrayList<String>();
        PXResultsIterator results = new PXResultsIterator(query);
        int row = 0;
        while (results.hasNext())
        {
            ClipboardPage result = results.next();
            // The key filter is applied before counting, so startIndex and recordCount refer to
            // positions among matching rows only. An empty key set filters nothing.
            if (moveKeysSet != null && !moveKeysSet.isEmpty() && !moveKeysSet.contains(result.getString("pxInsIndexedKey")))
                continue;
            // For example, startIndex 2 with recordCount 3 skips matching rows 0 and 1, takes rows
            // 2 to 4 and stops at row 5. A recordCount of 0 returns nothing, and a negative
            // recordCount takes all remaining rows.
            if (row++ < startIndex)
                continue;
            if (recordCount >= 0 && keys.size() >= recordCount)
                break;
            keys.add(result.getString("pzInsKey"));
        }
        return new KeyPageIterator(keys);
    }

    /**
     * Deletes the inventory's instances marked for delete (of className when given), committing
     * every count deletes.
     */
    @Override
    public void deleteInstancesMarkedForDelete(int count, Inventory inventory, IMgmtLog oLog, String className)
            throws PRException
    {
        // A count of zero or less becomes 1, which means a commit after every instance.
        int commitAfter = Math.max(1, count);
        int pending = 0;
        List<String> batch = new ArrayList<String>();
        Iterator iter = inventory.iterator();
        while (iter.hasNext())
        {
            Inventory.InventoryInstance instance = (Inventory.InventoryInstance) iter.next();
            // Only instances with DELETE status are handled, and only those of className when one
            // is given, compared ignoring case.
            if (instance.getStatus() != Inventory.InventoryInstance.DELETE)
                continue;
            if (className != null && !className.equalsIgnoreCase(instance.getClassName()))
                continue;
            String key = instance.getKey();
            try
            {
                // pending counts every attempt, including keys the database reports as not
                // deleted, while batch holds only the keys deleted since the last commit.
                if (mDatabase.delete(key, true, false, false, null))
                {
                    oLog.addDelete(key);
                    oLog.incrementRecordsMovedCount(mDatabase, key);
                    batch.add(key);
                }
                // With count 100, the commit comes after the 100th attempted key, and counting
                // then starts over.
                if (++pending >= commitAfter)
                {
                    mDatabase.commit();
                    pending = 0;
                    batch.clear();
                }
            }
            catch (DatabaseException e)
            {
                // The rollback undoes every uncommitted delete of the batch, so those keys are
                // deleted again one at a time, each with its own commit. A second failure is
                // rolled back and logged. The key that failed is not tried again.
                mDatabase.rollback();
                pending = 0;
                oLog.logError(mDatabase, "Delete", key, e.getMessage(), e);
                for (String done : batch)
                {
                    try
                    {
                        mDatabase.delete(done, true, false, false, null);
                        mDatabase.commit();
                    }
                    catch (DatabaseException redoError)
                    {
                        mDatabase.rollback();
                        oLog.logError(mDatabase, "Delete", done, redoError.getMessage(), redoError);
                    }
                }
                batch.clear();
            }
        }
        // Commits the rest of the last, partial batch.
        if (pending > 0)
            mDatabase.commit();
    }

    @Override
    public int deleteIndexReferencesForKey(String key) throws DatabaseException
    {
        int deleted = 0;
        // Runs one DELETE for each concrete class under Index-, matching rows whose indexed key
        // equals the given key, and returns the sum of the row counts.
        for (String indexClass : concreteClasses(INDEX_CLASS))
        {
            ClipboardPage query = newQuery(indexClass);
            query.putString("pyIndexedKey", key);
            deleted += mDatabase.executeRDB("DELETE FROM {Class:" + indexClass + "} WHERE pxInsIndexedKey = {.pyIndexedKey}", query);
        }
        return deleted;
    }

    /** Pages of a list of keys, each opened when it is read; keys no longer found are passed over. */
    private final class KeyPageIterator implements PageResultSetIterator
    {
        private final Iterator<String> mKeys;
        private ClipboardPage mNext;

        KeyPageIterator(List<String> aKeys)
        {
            mKeys = aKeys.iterator();
        }

        @Override
        public boolean hasNext()
        {
            // Pages are opened lazily here and cached in mNext, so repeated hasNext calls open
            // nothing more. Keys that open to null, or whose open throws, are skipped; a thrown
            // error is logged as a warning first.
            while (mNext == null && mKeys.hasNext())
            {
                String key = mKeys.next();
                try
                {
                    mNext = mDatabase.open(key, false);
                }
                catch (DatabaseException e)
                {
                    oLog.warn("Unable to open " + key + ": " + e.getMessage());
                }
            }
            return mNext != null;
        }

        @Override
        public ClipboardPage next()
        {
            // next uses hasNext to load the page, then clears the cache so the following call
            // moves on to the next key.
            if (!hasNext())
                throw new NoSuchElementException();
            ClipboardPage page = mNext;
            mNext = null;
            return page;
        }

        @Override
        public void close()
        {
            // close drops only the cached page, and the keys not yet read are never opened.
            mNext = null;
        }
    }
}
