/*
 * Serves the table migrator. It reads the class map from the data provider, optionally with an
 * archive's class definitions laid over it as replacements, and finds the classes whose table
 * changes. It then moves each such class's rows with plain JDBC on a connection borrowed per call.
 * mMigratedClasses links the two phases: migrateInstances records each class it moved, and
 * queueColPopulationJob later schedules column population for exactly those classes, so moves must
 * come before it.
 */
package com.lanritec.belvarex.deploy.internal.archive.importer;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.ColumnPopulationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The table migrator's data: the class map (with the class definitions of an import seeded as
 * replacements), the tables of the classes, and the moves of a class's rows from one table to
 * another of the same database (the columns both tables have copied, then the rows removed from
 * the old table, in one transaction), with the column population of the moved classes scheduled
 * afterwards.
 */
public class TableMigratorDataModelImpl implements TableMigratorDataModel
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(TableMigratorDataModelImpl.class);

    /**
     * Keeps the order of insertion and holds no duplicates. It only grows, in migrateInstances,
     * and is never cleared, so population covers every class this instance has moved.
     */
    private final Set<String> mMigratedClasses = new LinkedHashSet<String>();

    @Override
    public ClassMap getClassMap()
    {
        return PREngineProvider.getData().getClassMap();
    }

    @Override
    public Map<String, DatabaseTable> getClassMappings() throws DatabaseException
    {
        // Abstract classes and classes with no table are left out. The key is the definition's own
        // name.
        Map<String, DatabaseTable> mappings = new HashMap<String, DatabaseTable>();
        ClassMap classMap = getClassMap();
        for (Object name : classMap.getClassNames())
        {
            ClassDefinition classDef = classMap.getDefOrNull((String) name);
            if (classDef != null && classDef.isConcrete() && classDef.getTable() != null)
                mappings.put(classDef.getName(), classDef.getTable());
        }
        return mappings;
    }

    @Override
    public void rebuildClassMap() throws DatabaseException
    {
        // Drops the archive overlay first, then has the map note a schema change on the base
        // database, so the next lookups see the live schema.
        getClassMap().clearReplacements();
        getClassMap().noteDBSchemaChange(PREngineProvider.getData().getConnectionManager().getBaseDBName());
    }

    @Override
    public void rebuildClassMap(Map<String, ClipboardPage> classDefsFromPar) throws DatabaseException
    {
        // The archive's definitions are laid over the current map and stay in effect until
        // clearClassMapReplacements or the no-argument rebuild.
        getClassMap().addReplacements(classDefsFromPar);
    }

    @Override
    public Map<String, DatabaseTable> getRemappedClasses(ClassMap newClassMap, Map<String, DatabaseTable> originalMappings)
            throws DatabaseException
    {
        // A class counts as remapped only when its new table differs by fully qualified name,
        // ignoring case. For example, PEGA.T1 against pega.t1 is not remapped. Classes missing
        // from the new map, or without a table there, are skipped.
        Map<String, DatabaseTable> remapped = new HashMap<String, DatabaseTable>();
        for (Map.Entry<String, DatabaseTable> entry : originalMappings.entrySet())
        {
            ClassDefinition classDef = newClassMap.getDefOrNull(entry.getKey());
            DatabaseTable table = classDef == null ? null : classDef.getTable();
            if (table != null && !table.getFullyQualifiedTableName().equalsIgnoreCase(entry.getValue().getFullyQualifiedTableName()))
                remapped.put(entry.getKey(), table);
        }
        return remapped;
    }

    @Override
    public void clearClassMapReplacements()
    {
        getClassMap().clearReplacements();
    }

    private interface SqlWork<T>
    {
        T run(Connection aConnection) throws SQLException;
    }

    /**
     * Borrows a connection for the current thread and runs the work on its raw JDBC connection. An
     * SQLException is wrapped with the database name. The finally block returns the connection
     * whether the work succeeds or fails.
     */
    private static <T> T withConnection(String aDBName, SqlWork<T> aWork) throws DatabaseException
    {
        ConnectionManager connMgr = PREngineProvider.getData().getConnectionManager();
        DatabaseConnection conn = connMgr.getConnection(aDBName, (IPRThread) ThreadContainer.get(), false);
        try
        {
            return aWork.run(conn.getRawConnection());
        }
        catch (SQLException e)
        {
            throw new DatabaseException(e, "Database " + aDBName + ": " + e.getMessage());
        }
        finally
        {
            connMgr.returnConnection(conn);
        }
    }

    @Override
    public void migrateInstances(String className, DatabaseTable from, DatabaseTable to) throws DatabaseException
    {
        // The insert and the delete run on one connection in one transaction, which only works
        // when both tables are in the same database.
        if (!from.getDBName().equalsIgnoreCase(to.getDBName()))
            throw new DatabaseException("The instances of " + className + " cannot move from database " + from.getDBName()
                    + " to database " + to.getDBName());
        // Only columns present in both tables are copied. The TreeSet sorts them, so the INSERT
        // and SELECT lists share one order. For example, a source with A, B, C and a target with
        // B, C, D give "B, C".
        Set<String> columns = new TreeSet<String>(getColumnsForTable(from));
        columns.retainAll(getColumnsForTable(to));
        String list = String.join(", ", columns);
        String insert = "INSERT INTO " + to.getFullyQualifiedTableName() + " (" + list + ") SELECT " + list + " FROM "
                + from.getFullyQualifiedTableName() + " WHERE pxObjClass = ?";
        String delete = "DELETE FROM " + from.getFullyQualifiedTableName() + " WHERE pxObjClass = ?";
        int moved = withConnection(from.getDBName(), conn -> {
            // Auto-commit is turned off so the copy and the delete commit together. On an
            // SQLException both are rolled back and the rows stay in the old table. The finally
            // block restores the saved setting before the connection goes back.
            boolean autoCommit = conn.getAutoCommit();
            conn.setAutoCommit(false);
            try (PreparedStatement ins = conn.prepareStatement(insert); PreparedStatement del = conn.prepareStatement(delete))
            {
                ins.setString(1, className);
                // The reported count comes from the insert. The delete's count is not read.
                int count = ins.executeUpdate();
                del.setString(1, className);
                del.executeUpdate();
                conn.commit();
                return count;
            }
            catch (SQLException e)
            {
                conn.rollback();
                throw e;
            }
            finally
            {
                conn.setAutoCommit(autoCommit);
            }
        });
        // The class is recorded only after the transaction commits, because any failure throws
        // before this line.
        mMigratedClasses.add(className);
        oLog.infoForced("Moved " + moved + " instances of " + className + " from " + from.getFullyQualifiedTableName() + " to "
                + to.getFullyQualifiedTableName());
    }

    @Override
    public int getCountOfClassInTable(String className, DatabaseTable to) throws DatabaseException
    {
        return withConnection(to.getDBName(), conn -> {
            try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM " + to.getFullyQualifiedTableName() + " WHERE pxObjClass = ?"))
            {
                ps.setString(1, className);
                try (ResultSet rs = ps.executeQuery())
                {
                    // When there is no row the count is 0.
                    return rs.next() ? rs.getInt(1) : 0;
                }
            }
        });
    }

    @Override
    public int getInstanceCountForTable(DatabaseTable from) throws DatabaseException
    {
        return withConnection(from.getDBName(), conn -> {
            try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM " + from.getFullyQualifiedTableName());
                    ResultSet rs = ps.executeQuery())
            {
                return rs.next() ? rs.getInt(1) : 0;
            }
        });
    }

    /** The table of the name in the schema (or the table schema when none), joined by the separator. */
    @Override
    public DatabaseTable constructDBTable(String tableSchema, String tableName, String schema, String prefixSeperator)
            throws DatabaseException
    {
        // A non-empty schema wins over the table schema. For example, schema "" with table schema
        // "DATA" and separator "." gives "DATA.pr_x". When both are empty, only the table name is
        // used. A name the data layer does not know raises a DatabaseException.
        String owner = schema != null && !schema.isEmpty() ? schema : tableSchema;
        String name = owner != null && !owner.isEmpty() ? owner + prefixSeperator + tableName : tableName;
        DatabaseTable table = PREngineProvider.getDataForModules().getDatabaseTable(name);
        if (table == null)
            throw new DatabaseException("No table " + name);
        return table;
    }

    /** Concrete classes of the engine's own tables (not mapped to external tables). */
    @Override
    public boolean isClassValidForMigration(String className)
    {
        ClassDefinition classDef = getClassMap().getDefOrNull(className);
        try
        {
            // A failure to read the mapping is logged and the class is treated as not movable, so
            // the migrator skips it rather than stopping.
            return classDef != null && classDef.isConcrete() && !classDef.isMappedToExternalTable();
        }
        catch (DatabaseException e)
        {
            oLog.warn("Unable to read the mapping of " + className + ": " + e.getMessage());
            return false;
        }
    }

    /** Moves the class's instances now to the target table, from the table it maps to now. */
    @Override
    public void queueMigration(String className, DatabaseTable targetDBTable, String moveLogKey) throws PRException
    {
        // The move runs in this call, through migrateInstances, so its same-database check, its
        // transaction and its recording of the class all apply.
        ClassDefinition classDef = PREngineProvider.getData().getClass(className);
        migrateInstances(className, classDef.getTable(), targetDBTable);
    }

    @Override
    public Collection<String> getColumnsForTable(DatabaseTable dbTable) throws DatabaseException
    {
        return withConnection(dbTable.getDBName(), conn -> {
            List<String> columns = new ArrayList<String>();
            DatabaseMetaData metaData = conn.getMetaData();
            // A null column pattern lists every column. The names are uppercased, so the
            // intersection in migrateInstances matches whatever case the driver reports.
            try (ResultSet rs = metaData.getColumns(dbTable.getCatalogName(), dbTable.getSchemaName(), dbTable.getTableName(), null))
            {
                while (rs.next())
                    columns.add(rs.getString("COLUMN_NAME").toUpperCase());
            }
            return columns;
        });
    }

    /** Schedules the column population of every class migrated so far. */
    @Override
    public void queueColPopulationJob(String moveLogKey) throws PRException
    {
        // Classes are scheduled in the order they were moved. The first scheduling failure stops
        // the loop with a PRException carrying the log key, and classes already scheduled stay
        // scheduled.
        for (String className : mMigratedClasses)
        {
            try
            {
                PREngineProvider.getData().getColumnPopulator().schedulePopulation(className, null, "Populate", new Date(), true);
            }
            catch (ColumnPopulationException e)
            {
                throw new PRException("Column population of the migrated class " + className + " could not be scheduled (log "
                        + moveLogKey + ")", e);
            }
        }
    }

    /** A table is external when a class mapped to it is mapped to an external table. */
    @Override
    public boolean isTableExternal(DatabaseTable dbTable) throws DatabaseException
    {
        // Tables are compared by fully qualified name, ignoring case. The scan returns at the
        // first class on this table that maps to an external table, and a table no class maps to
        // is never external.
        for (Map.Entry<String, DatabaseTable> mapping : getClassMappings().entrySet())
        {
            if (mapping.getValue().getFullyQualifiedTableName().equalsIgnoreCase(dbTable.getFullyQualifiedTableName())
                    && getClassMap().getDefOrNull(mapping.getKey()).isMappedToExternalTable())
                return true;
        }
        return false;
    }
}
