/*
 * Checks, before an export, whether the database tables behind the inventory's classes can be
 * carried in an archive. Both public checks call describeTables, which finds each class's table
 * once. It then asks the JDBC metadata of the table's database for its columns, as upper-case
 * names with their java.sql.Types codes. One check looks for required columns that are missing,
 * the other for columns of an unsupported type. Each call queries the database anew, and both
 * results are sorted by table name, with sorted column sets.
 */
package com.lanritec.belvarex.deploy.internal.archive.validation;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Checks the tables of the classes an export inventory holds, as the database describes them: the
 * columns every instance table needs (pzInsKey, pxObjClass, and pzPVStream for a table that keeps
 * the stream) that a table lacks, and the columns of a type an archive cannot carry. Both are
 * reported by table (fully qualified name).
 */
public final class ExportSchemaInventoryValidator
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(ExportSchemaInventoryValidator.class);

    /**
     * Upper case, because describeTables upper-cases the column names it reads before these are
     * looked up.
     */
    static final List<String> REQUIRED_COLUMNS = Arrays.asList("PZINSKEY", "PXOBJCLASS");
    static final String STREAM_COLUMN = "PZPVSTREAM";
    /**
     * JDBC type codes; any column whose DATA_TYPE is one of these is reported by
     * getUnsupportedColumnsForTables.
     */
    static final Set<Integer> UNSUPPORTED_TYPES = new HashSet<Integer>(Arrays.asList(Types.ARRAY, Types.STRUCT, Types.REF,
            Types.DATALINK, Types.JAVA_OBJECT, Types.OTHER, Types.ROWID, Types.DISTINCT));

    private ExportSchemaInventoryValidator()
    {
    }

    /**
     * Tables lacking nothing are left out, so an empty map means every table has its required
     * columns.
     */
    public static Map<String, Set<String>> getMissingColumnsForTables(Inventory aInventory) throws PRException
    {
        Map<String, Set<String>> missing = new TreeMap<String, Set<String>>();
        for (Map.Entry<DatabaseTable, Map<String, Integer>> table : describeTables(aInventory).entrySet())
        {
            Set<String> lacking = new TreeSet<String>();
            for (String column : REQUIRED_COLUMNS)
                if (!table.getValue().containsKey(column))
                    lacking.add(column);
            // The stream column is required only for tables whose DatabaseTable reports hasStream.
            // For example, a stream table with only PZINSKEY is reported as lacking [PXOBJCLASS,
            // PZPVSTREAM].
            if (table.getKey().hasStream() && !table.getValue().containsKey(STREAM_COLUMN))
                lacking.add(STREAM_COLUMN);
            if (!lacking.isEmpty())
                missing.put(table.getKey().getFullyQualifiedTableName(), lacking);
        }
        return missing;
    }

    /**
     * Tables with no such column are left out, so an empty map means every column has a supported
     * type.
     */
    public static Map<String, Set<String>> getUnsupportedColumnsForTables(Inventory aInventory) throws PRException
    {
        Map<String, Set<String>> unsupported = new TreeMap<String, Set<String>>();
        for (Map.Entry<DatabaseTable, Map<String, Integer>> table : describeTables(aInventory).entrySet())
        {
            Set<String> columns = new TreeSet<String>();
            for (Map.Entry<String, Integer> column : table.getValue().entrySet())
                if (UNSUPPORTED_TYPES.contains(column.getValue()))
                    columns.add(column.getKey());
            if (!columns.isEmpty())
                unsupported.put(table.getKey().getFullyQualifiedTableName(), columns);
        }
        return unsupported;
    }

    /** The columns (upper-case name to JDBC type) of the table of each class of the inventory. */
    private static Map<DatabaseTable, Map<String, Integer>> describeTables(Inventory aInventory) throws PRException
    {
        // Keyed by fully qualified name, so classes that share a table describe it only once.
        Map<String, DatabaseTable> tables = new TreeMap<String, DatabaseTable>();
        for (Object className : aInventory.getClasses())
        {
            // Class names the database does not know, and classes without a table, are skipped and
            // never reported.
            ClassDefinition classDef = ThreadContainer.get().getDatabase().getClassDef((String) className);
            if (classDef == null)
                continue;
            DatabaseTable table = classDef.getTable();
            if (table != null)
                tables.put(table.getFullyQualifiedTableName(), table);
        }
        Map<DatabaseTable, Map<String, Integer>> described = new HashMap<DatabaseTable, Map<String, Integer>>();
        ConnectionManager connMgr = PREngineProvider.getData().getConnectionManager();
        for (DatabaseTable table : tables.values())
        {
            // Each table is described over a connection to its own database. The connection goes
            // back to the manager in the finally block, even when the description fails.
            DatabaseConnection conn = connMgr.getConnection(table.getDBName(), (IPRThread) ThreadContainer.get(), false);
            try
            {
                DatabaseMetaData metaData = conn.getRawConnection().getMetaData();
                Map<String, Integer> columns = new HashMap<String, Integer>();
                try (ResultSet rs = metaData.getColumns(table.getCatalogName(), table.getSchemaName(), table.getTableName(), null))
                {
                    while (rs.next())
                        columns.put(rs.getString("COLUMN_NAME").toUpperCase(), rs.getInt("DATA_TYPE"));
                }
                described.put(table, columns);
            }
            catch (SQLException e)
            {
                // The first table that cannot be described ends the whole check with a
                // DatabaseException; nothing is returned for the tables before it.
                throw new DatabaseException(e, "Unable to describe table " + table.getFullyQualifiedTableName());
            }
            finally
            {
                connMgr.returnConnection(conn);
            }
        }
        return described;
    }
}
