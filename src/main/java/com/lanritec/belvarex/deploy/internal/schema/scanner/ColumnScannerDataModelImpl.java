/*
 * Implements ColumnScannerDataModel by giving each question to one collaborator supplied at
 * construction. The rule-management utilities give the upgrade version. An RDB query on the
 * thread's database finds the completed jobs. The data provider's class definitions give the
 * descendants. The column populator schedules population, and the change-log reader finds
 * unpopulated columns. UnpopulatedColumnScanner calls these in order: version, completed classes,
 * descendants, then one check and possibly one schedule per class.
 */
package com.lanritec.belvarex.deploy.internal.schema.scanner;

import com.lanritec.belvarex.data.external.access.ChangeLogReader;
import com.lanritec.belvarex.data.external.access.ColPopulationConstants;
import com.lanritec.belvarex.data.external.access.IChangeLogExt;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.external.PRRuleMgmtUtils;
import com.lanritec.belvarex.deploy.internal.ProviderFactory;
import com.lanritec.belvarex.deploy.internal.util.PXResultsIterator;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.IColPopulation;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.ColumnPopulationException;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * The column scanner's data: the version upgraded from, the classes whose property optimization
 * jobs completed (System-Job-PropertyOptimization, status Complete) since, the descendants of a
 * class, the column population scheduled for a class, and whether the column of a property in the
 * table of a class still waits for population (an add-column record of the change log for it).
 */
public class ColumnScannerDataModelImpl implements ColumnScannerDataModel
{
    private static final String VERSION = ModuleVersion.register("$Id$");
    private static final LogHelper oLog = new LogHelper(ColumnScannerDataModelImpl.class);

    /**
     * The same class name is used both in the query's FROM clause and as the bound pxObjClass
     * filter.
     */
    static final String JOB_CLASS = "System-Job-PropertyOptimization";

    private final PRThread mThread;
    private final IColPopulation mColumnPopulator;
    private final ChangeLogReader mChangeLogReader;
    private final IChangeLogExt mMetaDataLogger;
    private final PRRuleMgmtUtils mRuleMgmtUtils;
    private final ProviderFactory mProviderFactory;

    public ColumnScannerDataModelImpl(PRThread aThread, IColPopulation aColumnPopulator, ChangeLogReader aChangeLogReader,
            IChangeLogExt aMetaDataLogger, PRRuleMgmtUtils aRuleMgmtUtils, ProviderFactory aProviderFactory)
    {
        mThread = aThread;
        mColumnPopulator = aColumnPopulator;
        mChangeLogReader = aChangeLogReader;
        mMetaDataLogger = aMetaDataLogger;
        mRuleMgmtUtils = aRuleMgmtUtils;
        mProviderFactory = aProviderFactory;
    }

    @Override
    public Optional<String> getUpgradeFromVersion() throws PRException
    {
        return mRuleMgmtUtils.getUpgradeFromVersion();
    }

    @Override
    public Set<String> getClassesWithCompletedPopulationJobs(String upgradeVersion) throws PRException
    {
        ClipboardPage query = ClipboardPageFactory.acquire();
        query.putString("pxObjClass", "Code-Pega-List");
        query.putString("pyMaxRecords", "0");
        // The pyClassName and pyStatus values on the query page are what the {.pyClassName} and
        // {.pyStatus} placeholders bind, so only jobs of this class with the complete status are
        // selected.
        query.putString("pyClassName", JOB_CLASS);
        query.putString("pyStatus", ColPopulationConstants.JobStatus.COMPLETE.getValue());
        // The selected column is aliased in quotes, so each result page carries it under the exact
        // mixed-case name pyClassName that the loop reads back.
        mThread.getDatabase().executeRDB("SELECT pyClassName AS \"pyClassName\" FROM {Class:" + JOB_CLASS
                + "} WHERE pxObjClass = {.pyClassName} AND pyStatus = {.pyStatus}", query);
        // The case-insensitive TreeSet makes contains() ignore case and collapses names that
        // differ only in case, so Data-A and data-a count once.
        Set<String> classes = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        // The rows come from the result list that executeRDB filled on the same query page.
        PXResultsIterator results = new PXResultsIterator(query);
        while (results.hasNext())
            classes.add(results.next().getString("pyClassName"));
        return classes;
    }

    @Override
    public Iterator<String> getDescendantIterator(String pxObjClass) throws BadClassDefinitionException
    {
        // An unknown class fails with BadClassDefinitionException instead of returning an empty
        // iterator.
        ClassDefinition classDef = mProviderFactory.getDataProvider().getClass(pxObjClass);
        if (classDef == null)
            throw new BadClassDefinitionException(pxObjClass, "No such class");
        List<String> names = new ArrayList<String>();
        // Each descendant definition is reduced to its name, and the returned iterator walks that
        // list of names.
        Iterator descendants = classDef.getDescendantIter();
        while (descendants.hasNext())
            names.add(((ClassDefinition) descendants.next()).getName());
        return names.iterator();
    }

    /** Schedules the population of the class's columns now, naming the columns still unpopulated. */
    @Override
    public void scheduleColumnPopulation(String className, Set<String> failedColumns) throws ColumnPopulationException, DatabaseException
    {
        // failedColumns appears only in the messages; the call schedules the class as a whole. A
        // false return becomes a ColumnPopulationException, so nothing is logged as scheduled when
        // scheduling fails.
        if (!mColumnPopulator.schedulePopulation(className, null, "Populate", new Date(), true))
            throw new ColumnPopulationException("Column population of " + className + " (" + failedColumns + ") could not be scheduled");
        oLog.infoForced("Scheduled the population of " + failedColumns + " of " + className);
    }

    @Override
    public boolean doesMappedTableHaveUnpopulatedColumn(String className, String propertyName) throws DatabaseException
    {
        ClipboardPage record = mChangeLogReader.getAddColumnRecord(propertyName, className);
        // A column still waits for population only while its add-column record exists and holds
        // values. A null or empty page means it does not.
        return record != null && !record.isEmpty();
    }
}
