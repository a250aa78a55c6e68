/*
 * Turns a Column and the target DBInfo into DDL text. getColumnType asks getLargeObjectKind first,
 * so binary and oversized character columns become the platform's LOB type before the JDBC type
 * switch runs. appendColumnToTableDef builds on that type, getAddColumnDDL builds on
 * appendColumnToTableDef, and wrap packs each statement into a FormattedDDLExecutionWrapper tagged
 * with the database, schema, table, column and change-log operation. For DB2 z/OS,
 * createLobTableSpace stores the LOB table-space name for a column in ZosLobHelper and
 * createAuxTableAndIndex reads it back, so the first must run before the second for the same
 * column.
 */
package com.lanritec.platform.schemageneration.internal.renderer;

import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DB2ZosObjectNameProvider;
import com.lanritec.platform.schemageneration.dbinfo.DB2ZosPropertyProvider;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;
import com.lanritec.platform.schemageneration.dbinfo.ZosProperty;
import com.lanritec.platform.schemageneration.ddl.ChangeLogConstants;
import com.lanritec.platform.schemageneration.ddl.DDLExecutionWrapper;
import com.lanritec.platform.schemageneration.internal.table.Column;
import com.lanritec.platform.schemageneration.internal.table.SQLTable;
import com.lanritec.platform.schemageneration.internal.table.ddl.FormattedDDLExecutionWrapper;
import com.lanritec.platform.schemageneration.table.ColumnChangeMode;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.inject.Singleton;

/**
 * Renders a column for a target platform: its name as the platform needs it written, its type
 * (from the column's JDBC type, size and scale), the column's part of a CREATE TABLE statement,
 * the ALTER TABLE statements that add or alter it, and on DB2 z/OS the LOB table space, auxiliary
 * table and auxiliary index of a large object column.
 */
@Singleton
public class ColumnRenderer {

    /** The largest VARCHAR the platforms take before a column becomes a large object. */
    static final int MAX_VARCHAR_SIZE = 4000;

    /** The size DB2 gives a large object column when none is known. */
    static final String DB2_LOB_SIZE = "1G";

    /**
     * How the target platform stores a column: as a binary or character large object, or neither.
     */
    public enum LargeObjectKind {
        /**
         * NONE means the regular type switch in getColumnType decides the column's type.
         */
        NONE,
        BLOB,
        CLOB
    }

    /**
     * @return the column name, quoted when the target database uses quoted (case-sensitive) column
     *         names
     */
    public String getFormattedColumnName(String columnName, DBInfo targetDBInfo) {
        // The name is placed between double quotes unchanged; without quoting it is returned as
        // given.
        if (targetDBInfo.useQuotedColumns()) {
            return '"' + columnName + '"';
        }
        return columnName;
    }

    public String getFormattedColumnName(Column column, DBInfo targetDBInfo) {
        return getFormattedColumnName(column.getName(), targetDBInfo);
    }

    /**
     * Appends {@code name TYPE [NOT NULL]} for the column to a CREATE TABLE definition.
     */
    public void appendColumnToTableDef(Column column, StringBuilder tableDef, DBInfo targetDBInfo) throws SchemaGenerationException {
        // Example: a required NUMERIC column of size 18 and scale 2 on PostgreSQL appends "Amount
        // NUMERIC(18,2) NOT NULL".
        tableDef.append(getFormattedColumnName(column, targetDBInfo)).append(' ').append(getColumnType(column, targetDBInfo));
        if (column.isRequired()) {
            tableDef.append(" NOT NULL");
        }
    }

    /**
     * @return how the target platform stores the column
     */
    public LargeObjectKind getLargeObjectKind(Column column, DBInfo targetDBInfo) throws SchemaGenerationException {
        // The kind depends only on the column's JDBC type and size; the target platform plays no
        // part.
        switch (column.getSqlType()) {
            case Types.BLOB:
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
                return LargeObjectKind.BLOB;
            case Types.CLOB:
            case Types.NCLOB:
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
                return LargeObjectKind.CLOB;
            case Types.VARCHAR:
            case Types.NVARCHAR:
                // The limit is exclusive: size 4000 stays NONE and 4001 becomes CLOB.
                return column.getSize() > MAX_VARCHAR_SIZE ? LargeObjectKind.CLOB : LargeObjectKind.NONE;
            default:
                return LargeObjectKind.NONE;
        }
    }

    /**
     * @return the column's type as the target platform writes it, e.g. {@code VARCHAR(64)},
     *         {@code NUMERIC(18,2)} or {@code BYTEA} on PostgreSQL
     */
    public String getColumnType(Column column, DBInfo targetDBInfo) throws SchemaGenerationException {
        DBPlatform platform = targetDBInfo.getPlatform();
        int size = column.getSize();
        // The LOB check runs before the switch, so a VARCHAR above MAX_VARCHAR_SIZE never reaches
        // the VARCHAR case below.
        LargeObjectKind lobKind = getLargeObjectKind(column, targetDBInfo);
        if (lobKind == LargeObjectKind.BLOB) {
            return getBlobType(platform);
        }
        if (lobKind == LargeObjectKind.CLOB) {
            return getClobType(platform, targetDBInfo);
        }
        switch (column.getSqlType()) {
            case Types.CHAR:
            case Types.NCHAR:
                // A size of zero or less is written as 1, giving e.g. CHAR(1).
                return getCharType(platform, targetDBInfo) + "(" + Math.max(size, 1) + ")";
            case Types.VARCHAR:
            case Types.NVARCHAR:
                return getVarcharType(platform, targetDBInfo) + "(" + Math.max(size, 1) + ")";
            case Types.NUMERIC:
            case Types.DECIMAL:
                // An empty scale becomes null, and getDecimalType then writes the precision alone.
                return getDecimalType(platform, size, column.getScale().orElse(null));
            case Types.INTEGER:
                return platform == DBPlatform.ORACLE ? "NUMBER(10)" : "INTEGER";
            case Types.SMALLINT:
            case Types.TINYINT:
                return platform == DBPlatform.ORACLE ? "NUMBER(5)" : "SMALLINT";
            case Types.BIGINT:
                return platform == DBPlatform.ORACLE ? "NUMBER(19)" : "BIGINT";
            case Types.BOOLEAN:
            case Types.BIT:
                return getBooleanType(platform);
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return getDoubleType(platform);
            case Types.DATE:
                return platform == DBPlatform.MSSQL ? "DATETIME" : "DATE";
            case Types.TIME:
                // Oracle gets DATE, SQL Server gets DATETIME, and every other platform gets TIME.
                return platform == DBPlatform.ORACLE ? "DATE" : platform == DBPlatform.MSSQL ? "DATETIME" : "TIME";
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return platform == DBPlatform.MSSQL ? "DATETIME" : "TIMESTAMP";
            default:
                // Unmapped JDBC types, REAL-free ones such as Types.ARRAY, fail with a checked
                // exception that names the platform's display name.
                throw new SchemaGenerationException("No " + platform.getDBTypeDescription() + " type for column " + column);
        }
    }

    private static String getBlobType(DBPlatform platform) {
        switch (platform) {
            case POSTGRES:
                return "BYTEA";
            case MSSQL:
                return "IMAGE";
            case DB2LUW:
            case DB2ZOS:
                // Both DB2 variants get a sized BLOB; Oracle and GENERATED fall to the plain BLOB
                // default.
                return "BLOB(" + DB2_LOB_SIZE + ")";
            default:
                return "BLOB";
        }
    }

    private static String getClobType(DBPlatform platform, DBInfo targetDBInfo) throws SchemaGenerationException {
        switch (platform) {
            case POSTGRES:
                return "TEXT";
            case MSSQL:
                // SQL Server picks the national (N-prefixed) type only when the target database is
                // Unicode; the same rule applies in getVarcharType and getCharType.
                return targetDBInfo.isUnicodeDatabase() ? "NVARCHAR(MAX)" : "VARCHAR(MAX)";
            case DB2LUW:
            case DB2ZOS:
                return "CLOB(" + DB2_LOB_SIZE + ")";
            default:
                return "CLOB";
        }
    }

    private static String getVarcharType(DBPlatform platform, DBInfo targetDBInfo) throws SchemaGenerationException {
        switch (platform) {
            case ORACLE:
                return "VARCHAR2";
            case MSSQL:
                return targetDBInfo.isUnicodeDatabase() ? "NVARCHAR" : "VARCHAR";
            default:
                return "VARCHAR";
        }
    }

    private static String getCharType(DBPlatform platform, DBInfo targetDBInfo) throws SchemaGenerationException {
        return platform == DBPlatform.MSSQL && targetDBInfo.isUnicodeDatabase() ? "NCHAR" : "CHAR";
    }

    private static String getDecimalType(DBPlatform platform, int precision, Integer scale) {
        // Oracle gets NUMBER, PostgreSQL and SQL Server get NUMERIC, and the DB2 platforms and
        // GENERATED get DECIMAL.
        String type = platform == DBPlatform.ORACLE ? "NUMBER" : platform == DBPlatform.POSTGRES || platform == DBPlatform.MSSQL ? "NUMERIC" : "DECIMAL";
        // Example: on DB2 LUW, precision 18 with scale 2 gives DECIMAL(18,2), precision 10 without
        // scale gives DECIMAL(10), and precision 0 gives plain DECIMAL with any scale dropped.
        if (precision <= 0) {
            return type;
        }
        return type + "(" + precision + (scale == null ? "" : "," + scale) + ")";
    }

    private static String getBooleanType(DBPlatform platform) {
        switch (platform) {
            case POSTGRES:
                return "BOOLEAN";
            case MSSQL:
                return "BIT";
            case ORACLE:
                return "NUMBER(1)";
            default:
                // The DB2 platforms and GENERATED store booleans as SMALLINT; getZosRowBytes
                // counts BOOLEAN and BIT at the same 2 bytes.
                return "SMALLINT";
        }
    }

    private static String getDoubleType(DBPlatform platform) {
        switch (platform) {
            case POSTGRES:
                return "DOUBLE PRECISION";
            case MSSQL:
                return "FLOAT";
            case ORACLE:
                return "BINARY_DOUBLE";
            default:
                return "DOUBLE";
        }
    }

    /**
     * @return the statement that adds the column to the table
     */
    public DDLExecutionWrapper getAddColumnDDL(Column column, SQLTable table, DBInfo targetDBInfo) throws SchemaGenerationException {
        // The table name is fully qualified for the target, so the statement carries the schema.
        StringBuilder ddl = new StringBuilder("ALTER TABLE ").append(table.getFullyQualifiedName(targetDBInfo)).append(" ADD ");
        // Only DB2 and PostgreSQL write the COLUMN keyword: "ALTER TABLE s.t ADD COLUMN c
        // VARCHAR(10)".
        if (targetDBInfo.getPlatform() == DBPlatform.DB2LUW || targetDBInfo.getPlatform() == DBPlatform.DB2ZOS
                || targetDBInfo.getPlatform() == DBPlatform.POSTGRES) {
            ddl.append("COLUMN ");
        }
        StringBuilder columnDef = new StringBuilder();
        // A required column added to a table with rows needs a value for them; it is added
        // nullable.
        appendColumnToTableDef(column.withRequired(false), columnDef, targetDBInfo);
        // Oracle wraps the definition in parentheses: "ALTER TABLE s.t ADD (c VARCHAR2(10))".
        if (targetDBInfo.getPlatform() == DBPlatform.ORACLE) {
            ddl.append('(').append(columnDef).append(')');
        } else {
            ddl.append(columnDef);
        }
        // Passing true as the last argument marks the wrapper as a new column and records the new
        // column name.
        return wrap(ddl.toString(), column, table, targetDBInfo, ChangeLogConstants.operationType.ADD_COLUMN, true);
    }

    /**
     * @return the statements that bring an existing column to the given column's type and null
     *         setting, one for each change the modes name
     */
    public List<DDLExecutionWrapper> getAlterColumnDDL(Column column, Set<ColumnChangeMode> changeModes, SQLTable table, DBInfo targetDBInfo)
            throws SchemaGenerationException {
        List<DDLExecutionWrapper> ddl = new ArrayList<>();
        String tableName = table.getFullyQualifiedName(targetDBInfo);
        String columnName = getFormattedColumnName(column, targetDBInfo);
        String type = getColumnType(column, targetDBInfo);
        DBPlatform platform = targetDBInfo.getPlatform();
        // TYPE and LARGER each produce the same single statement. If both are present, TYPE
        // decides the operation and the USING clause.
        boolean typeChange = changeModes.contains(ColumnChangeMode.TYPE) || changeModes.contains(ColumnChangeMode.LARGER);
        if (typeChange) {
            String statement;
            switch (platform) {
                case POSTGRES:
                    // Example: a TYPE change of c to VARCHAR(64) gives "ALTER TABLE s.t ALTER
                    // COLUMN c TYPE VARCHAR(64) USING c::VARCHAR(64)"; LARGER alone leaves out the
                    // USING clause.
                    statement = "ALTER TABLE " + tableName + " ALTER COLUMN " + columnName + " TYPE " + type
                            + (changeModes.contains(ColumnChangeMode.TYPE) ? " USING " + columnName + "::" + type : "");
                    break;
                case ORACLE:
                    statement = "ALTER TABLE " + tableName + " MODIFY (" + columnName + " " + type + ")";
                    break;
                case MSSQL:
                    // The null setting comes from the given column, so this statement also applies
                    // a pending REQUIRED or NULLABLE change.
                    statement = "ALTER TABLE " + tableName + " ALTER COLUMN " + columnName + " " + type
                            + (column.isRequired() ? " NOT NULL" : " NULL");
                    break;
                default:
                    // DB2 LUW, DB2 z/OS and GENERATED take the SET DATA TYPE form.
                    statement = "ALTER TABLE " + tableName + " ALTER COLUMN " + columnName + " SET DATA TYPE " + type;
                    break;
            }
            DDLExecutionWrapper wrapper = wrap(statement, column, table, targetDBInfo,
                    changeModes.contains(ColumnChangeMode.TYPE) ? ChangeLogConstants.operationType.MODIFY_COLUMN
                            : ChangeLogConstants.operationType.MODIFY_COLUMN_SIZE, false);
            // Only a TYPE change is flagged as a type change; a size-only change is not.
            wrapper.setTypeChange(changeModes.contains(ColumnChangeMode.TYPE));
            ddl.add(wrapper);
        }
        boolean nullChange = changeModes.contains(ColumnChangeMode.REQUIRED) || changeModes.contains(ColumnChangeMode.NULLABLE);
        // MSSQL states the null setting in its ALTER COLUMN, so a type change has done it already.
        if (nullChange && !(typeChange && platform == DBPlatform.MSSQL)) {
            String statement;
            switch (platform) {
                case ORACLE:
                    statement = "ALTER TABLE " + tableName + " MODIFY (" + columnName + (column.isRequired() ? " NOT NULL)" : " NULL)");
                    break;
                case MSSQL:
                    // A null-only change on SQL Server must still restate the full column type.
                    statement = "ALTER TABLE " + tableName + " ALTER COLUMN " + columnName + " " + type + (column.isRequired() ? " NOT NULL" : " NULL");
                    break;
                default:
                    // PostgreSQL and the DB2 platforms get "SET NOT NULL" or "DROP NOT NULL".
                    statement = "ALTER TABLE " + tableName + " ALTER COLUMN " + columnName + (column.isRequired() ? " SET NOT NULL" : " DROP NOT NULL");
                    break;
            }
            ddl.add(wrap(statement, column, table, targetDBInfo, ChangeLogConstants.operationType.MODIFY_COLUMN, false));
        }
        // The list is empty when changeModes holds none of TYPE, LARGER, REQUIRED or NULLABLE.
        return ddl;
    }

    private DDLExecutionWrapper wrap(String statement, Column column, SQLTable table, DBInfo targetDBInfo, ChangeLogConstants.operationType operation,
            boolean isNewColumn) {
        // The operation text comes from operationType.toString, e.g. "MODIFY COLUMN SIZE".
        DDLExecutionWrapper wrapper = new FormattedDDLExecutionWrapper(targetDBInfo.getPlatform(), statement);
        wrapper.setDatabaseName(table.getDatabaseName());
        wrapper.setTargetSchemaName(table.getSchemaName(targetDBInfo));
        wrapper.setTableName(table.getName());
        wrapper.setColumnName(column.getName());
        wrapper.setNewColumn(isNewColumn);
        if (isNewColumn) {
            wrapper.setNewColumnName(column.getName());
        }
        wrapper.setOperation(operation.toString());
        return wrapper;
    }

    /**
     * DB2 z/OS: the LOB table space that holds a large object column of the table.
     */
    public DDLExecutionWrapper createLobTableSpace(Column lobColumn, SQLTable table, DB2ZosPropertyProvider provider,
            DB2ZosObjectNameProvider objectNameProvider, ZosLobHelper zHelper) throws SchemaGenerationException {
        // The name is stored in zHelper under the column's name; createAuxTableAndIndex reads it
        // back from there for the same column.
        String lobSpaceName = objectNameProvider.getNextAvailableLobSpaceName();
        zHelper.setAuxTableSpaceName(lobColumn.getName(), lobSpaceName);

        StringBuilder sql = new StringBuilder();
        sql.append("CREATE LOB TABLESPACE ").append(lobSpaceName);
        // Each clause takes its value from the provider's setting or its default, and the clauses
        // are separated by newlines.
        sql.append(" IN ").append(provider.getOrDefault(ZosProperty.DATABASE_NAME)).append("\n");
        sql.append("USING STOGROUP ").append(provider.getOrDefault(ZosProperty.LOB_STORAGE_GRP)).append("\n");
        sql.append("PRIQTY ").append(provider.getOrDefault(ZosProperty.LOB_PRIMARY_ALLOC));
        sql.append(" SECQTY ").append(provider.getOrDefault(ZosProperty.LOB_SECONDARY_ALLOC)).append("\n");
        sql.append("BUFFERPOOL ").append(provider.getOrDefault(ZosProperty.LOB_BUFFERPOOL)).append("\n");
        sql.append("LOCKSIZE ").append(provider.getOrDefault(ZosProperty.LOB_LOCKSIZE)).append("\n");
        sql.append("LOCKMAX ").append(provider.getOrDefault(ZosProperty.LOB_LOCKMAX)).append("\n");
        sql.append("LOG ").append(provider.getOrDefault(ZosProperty.LOB_LOGGING)).append("\n");
        sql.append("CLOSE NO");

        DDLExecutionWrapper wrapper = new FormattedDDLExecutionWrapper(DBPlatform.DB2ZOS, sql.toString());
        // The database name comes from the provider rather than from the table, unlike the
        // wrappers built by wrap.
        wrapper.setDatabaseName(provider.getPegaDBName());
        wrapper.setTableName(table.getName());
        wrapper.setColumnName(lobColumn.getName());
        wrapper.setOperation("CREATE LOB TABLESPACE");
        return wrapper;
    }

    /**
     * DB2 z/OS: the auxiliary table in the column's LOB table space, and its index.
     */
    public List<DDLExecutionWrapper> createAuxTableAndIndex(Column lobColumn, SQLTable table, DB2ZosPropertyProvider provider,
            DB2ZosObjectNameProvider objectNameProvider, ZosLobHelper zHelper, String schemaPrefix) throws SchemaGenerationException {
        List<DDLExecutionWrapper> ddl = new ArrayList<>();
        String auxTableName = objectNameProvider.getNextAvailableLobTableName();
        // Depends on an earlier createLobTableSpace for the same column name having stored the
        // table-space name.
        String lobSpaceName = zHelper.getAuxTableSpaceName(lobColumn.getName());
        String database = provider.getOrDefault(ZosProperty.DATABASE_NAME);

        // schemaPrefix is put directly before the names, so any separator must be part of it.
        // Example: prefix "S.", aux table X1, database D and space L give "CREATE AUXILIARY TABLE
        // S.X1 IN D.L STORES S.T COLUMN C".
        String createAux = "CREATE AUXILIARY TABLE " + schemaPrefix + auxTableName + "\nIN " + database + "." + lobSpaceName
                + "\nSTORES " + schemaPrefix + table.getName() + "\nCOLUMN " + lobColumn.getName();
        DDLExecutionWrapper auxTable = new FormattedDDLExecutionWrapper(DBPlatform.DB2ZOS, createAux);
        auxTable.setDatabaseName(provider.getPegaDBName());
        auxTable.setTableName(table.getName());
        auxTable.setColumnName(lobColumn.getName());
        auxTable.setOperation("CREATE AUXILIARY TABLE");
        ddl.add(auxTable);

        // The index name is "I" followed by the auxiliary table name, and the same prefix applies;
        // for X1 it is S.IX1 on S.X1.
        String createIndex = "CREATE UNIQUE INDEX " + schemaPrefix + "I" + auxTableName + "\nON " + schemaPrefix + auxTableName
                + "\nUSING STOGROUP " + provider.getOrDefault(ZosProperty.IDX_STORAGE_GRP) + "\nPRIQTY "
                + provider.getOrDefault(ZosProperty.IDX_PRIMARY_ALLOC) + " SECQTY " + provider.getOrDefault(ZosProperty.IDX_SECONDARY_ALLOC)
                + "\nBUFFERPOOL " + provider.getOrDefault(ZosProperty.IDX_BUFERPOOL);
        DDLExecutionWrapper auxIndex = new FormattedDDLExecutionWrapper(DBPlatform.DB2ZOS, createIndex);
        auxIndex.setDatabaseName(provider.getPegaDBName());
        auxIndex.setTableName(table.getName());
        auxIndex.setIndexName("I" + auxTableName);
        // The operation text written here is "CREATE INDEX".
        auxIndex.setOperation(ChangeLogConstants.operationType.CREATE_INDEX.toString());
        ddl.add(auxIndex);
        return ddl;
    }

    /**
     * @return the bytes a row gives the column on DB2 z/OS, for the page size of its table space
     */
    public int getZosRowBytes(Column column, DBInfo targetDBInfo) throws SchemaGenerationException {
        // The LOB check comes before the null indicator is added, so a LOB column counts 6 whether
        // it is nullable or not.
        if (getLargeObjectKind(column, targetDBInfo) != LargeObjectKind.NONE) {
            // A LOB column keeps a descriptor in the row, the data in its auxiliary table.
            return 6;
        }
        // A nullable column adds one byte to every case below.
        int nullIndicator = column.isRequired() ? 0 : 1;
        switch (column.getSqlType()) {
            case Types.CHAR:
            case Types.NCHAR:
                return Math.max(column.getSize(), 1) + nullIndicator;
            case Types.VARCHAR:
            case Types.NVARCHAR:
                // Example: a nullable VARCHAR of size 64 counts 64 + 2 + 1 = 67.
                return Math.max(column.getSize(), 1) + 2 + nullIndicator;
            case Types.NUMERIC:
            case Types.DECIMAL:
                // Integer division: precision 18 required gives 18/2 + 1 = 10, and precision 7
                // gives 3 + 1 = 4.
                return (Math.max(column.getSize(), 1) / 2) + 1 + nullIndicator;
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.BOOLEAN:
            case Types.BIT:
                return 2 + nullIndicator;
            case Types.INTEGER:
                return 4 + nullIndicator;
            case Types.BIGINT:
            case Types.DOUBLE:
            case Types.FLOAT:
                return 8 + nullIndicator;
            case Types.DATE:
                return 4 + nullIndicator;
            case Types.TIME:
                return 3 + nullIndicator;
            default:
                // Every type not listed, such as TIMESTAMP or REAL, counts 10; a nullable
                // TIMESTAMP therefore counts 11.
                return 10 + nullIndicator;
        }
    }
}
