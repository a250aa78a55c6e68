/*
 * Finds the classes whose table mapping changes when the given class definitions are applied, and
 * queues a move of their existing instances followed by one column population job.
 * calculateClassMigrations takes a snapshot of the current mappings, rebuilds the class map with
 * the new definitions, compares the two and then always drops the replacements again.
 * migrateInstances turns that list into queued work on the data model. The move log key and the
 * column population flag are plain fields, so they must be set before migrateInstances for it to
 * use them.
 */
package com.lanritec.belvarex.deploy.internal.archive.importer;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.importable.ClassMigration;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Moves the instances of classes whose table changes: the class definitions an import brings are
 * seeded into the class map, the classes it maps to another table (valid for migration, with
 * instances in a table of the engine's own) are listed, and their instances migrated; the column
 * population of the migrated classes follows unless it is turned off.
 */
public class TableMigratorImpl implements TableMigrator
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(TableMigratorImpl.class);

    static final String SCHEMA_SEPARATOR = ".";

    private final TableMigratorDataModel mModel;
    private boolean mDisableColPop = false;
    private String mMoveLogKey;

    public TableMigratorImpl(TableMigratorDataModel aModel)
    {
        mModel = aModel;
    }

    @Override
    public void determineAndMigrateChanges(Map<String, ClipboardPage> classDefs) throws PRException
    {
        // Runs both phases in one call; a caller that needs to inspect or filter the list calls
        // the two methods separately.
        migrateInstances(calculateClassMigrations(classDefs));
    }

    @Override
    public List<ClassMigration> calculateClassMigrations(Map<String, ClipboardPage> classDefs) throws PRException
    {
        // Taken before rebuildClassMap so it still holds the old tables; read after the rebuild,
        // it would match the new map and no class would appear remapped.
        Map<String, DatabaseTable> original = mModel.getClassMappings();
        List<ClassMigration> migrations = new ArrayList<ClassMigration>();
        mModel.rebuildClassMap(classDefs);
        try
        {
            Map<String, DatabaseTable> remapped = mModel.getRemappedClasses(mModel.getClassMap(), original);
            for (Map.Entry<String, DatabaseTable> entry : remapped.entrySet())
            {
                String className = entry.getKey();
                DatabaseTable from = original.get(className);
                // A class is kept only if migration is allowed for it, its old table is not
                // external and that table actually holds rows of it; for example, a remapped class
                // with zero rows in its old table yields no migration.
                if (mModel.isClassValidForMigration(className) && !mModel.isTableExternal(from)
                        && mModel.getCountOfClassInTable(className, from) > 0)
                    migrations.add(new ClassMigrationImpl(className, from, entry.getValue()));
            }
        }
        finally
        {
            // In finally so the seeded definitions never outlive this calculation, even when a
            // lookup throws.
            mModel.clearClassMapReplacements();
        }
        return migrations;
    }

    @Override
    public void migrateInstances(List<ClassMigration> classMigrations) throws PRException
    {
        for (ClassMigration migration : classMigrations)
        {
            oLog.infoForced("Migrating the instances of " + migration.getClassName() + " from " + migration.getSourceTableName()
                    + " to " + migration.getTargetTableName());
            // Passes the current move log key, which is null unless setMoveLogKey was called
            // first.
            mModel.queueMigration(migration.getClassName(), migration.getTargetTable(), mMoveLogKey);
        }
        // One population job covers all queued migrations; an empty list queues nothing.
        if (!classMigrations.isEmpty() && !mDisableColPop)
            mModel.queueColPopulationJob(mMoveLogKey);
    }

    @Override
    public void migrateInstancesForClass(String className, String currentTable, String newTable, String currentSchema,
            String newSchema) throws PRException
    {
        // Builds both tables from schema and table name joined with SCHEMA_SEPARATOR, then moves
        // the instances directly instead of queuing them.
        DatabaseTable from = mModel.constructDBTable(currentSchema, currentTable, currentSchema, SCHEMA_SEPARATOR);
        DatabaseTable to = mModel.constructDBTable(newSchema, newTable, newSchema, SCHEMA_SEPARATOR);
        mModel.migrateInstances(className, from, to);
    }

    @Override
    public void setDisableColPopFlag(boolean disableColPop)
    {
        mDisableColPop = disableColPop;
    }

    @Override
    public void setMoveLogKey(String moveLogKey)
    {
        mMoveLogKey = moveLogKey;
    }
}
