package com.lanritec.belvarex.util.anttasks;

import com.lanritec.belvarex.util.deploy.JDBCUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * Ant task that creates migration point data instance in target database.
 *
 */
public class CreateMigrationPoint extends DatabaseTask {

    private static final String VERSION = "$Id:$";

    protected static final String DEFAULT_OBJ_CLASS = "Data-MigrationPoint";
    protected static final String DEFAULT_TABLE_NAME = "pr_migration_point";
    protected static final String BYPASS_EXECUTION_MESSAGE = "Target connection information not provided, bypassing Data-MigrationPoint creation.";

    // pzinskey = pxobjclass + ' ' + pxinsname
    // pxinsname = name of source schema
    // pxschemaname = name of source schema
    // everything else is time when migration point is created, should be same value.

    private String tableName;
    private String migrateFromSchema;
    private String migrateToSchema;
    private String objClass;

    public CreateMigrationPoint() {
        super(false);
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setMigrateFromSchema(String migrateFromSchema) {
        // The source schema is normalized with the database type's identifier casing, so the
        // database type must be set before this attribute or the call may fail.
        this.migrateFromSchema = getDbTypeAsEnum().normalizeIdentifierCasing(migrateFromSchema);
    }

    public void setMigrateToSchema(String migrateToSchema) {
        // Unlike the source schema, the target schema is used exactly as given.
        this.migrateToSchema = migrateToSchema;
    }

    public void setObjClass(String objClass) {
        this.objClass = objClass;
    }

    public String getTableName() {
        return isEmpty(tableName) ? DEFAULT_TABLE_NAME : tableName;
    }

    public String getMigrateFromSchema() {
        return migrateFromSchema;
    }

    public String getMigrateToSchema() {
        return migrateToSchema;
    }

    public String getObjClass() {
        return isEmpty(objClass) ? DEFAULT_OBJ_CLASS : objClass;
    }

    /**
     * Once all properties are set, and all prerequisites are done, this is
     * called to build the migration point.
     * 1) truncate "To" table to get rid of old data
     * 2) truncate "From" table that will be used as migration point
     * 3) insert the migration point record into the "To" table.
     */
    @Override
    public void executeDBTask() {

        // Absent connection settings skip the task with a log line instead of failing the build,
        // so this task can stay in builds that have no target database.
        if (!allConnectionInformationProvided()) {
            log(BYPASS_EXECUTION_MESSAGE);
            return;
        }

        // The two truncates below each open their own connection through the utility; only the
        // insert uses the connection opened in the try block.
        JDBCUtils ju = getJdbcUtils();
        Properties connProps = getConnectionProperties();

        // clean destination table
        truncateMigrationPoint(ju, connProps, createTruncateSQL(getMigrateToSchema(), getTableName()));

        // clean migrateFrom table used for migration
        truncateMigrationPoint(ju, connProps, createTruncateSQL(getMigrateFromSchema(), getTableName()));

        // Truncate failures are only logged at debug level, so the insert runs even when a
        // truncate failed and may then hit leftover rows.
        try (Connection conn = ju.getConnection(getUrl(), connProps)) {
            String migrationPointInsertSQL = createInsertSQL(getMigrateToSchema(), getTableName());
            insertMigrationPoint(conn, migrationPointInsertSQL, getMigrateFromSchema());
        } catch (Exception ex) {
            throw new BuildException("Failed inserting migration point: " + ex.getMessage(), ex);
        }

    }

    /**
     * Any exception while reading the settings counts as missing information, so the task skips
     * rather than fails.
     */
    private boolean allConnectionInformationProvided() {
        try {
            boolean allConnectionInfoProvided = true;

            if (isEmpty(getDriverClass())) {
                logDebug("Driver class not provided.");
                allConnectionInfoProvided = false;
            }
            if (isEmpty(getDbType())) {
                logDebug("Database type not provided.");
                allConnectionInfoProvided = false;
            }
            if (isEmpty(getDrivers())) {
                logDebug("Database driver jar path not provided.");
                allConnectionInfoProvided = false;
            }
            if (isEmpty(getUrl())) {
                logDebug("Database connection url not provided.");
                allConnectionInfoProvided = false;
            }
            // Credentials count as given when both user and password are set, or when a properties
            // source is set instead.
            if (((isEmpty(getUser()) || isEmpty(getPassword()))) && isEmpty(getProperties())) {
                logDebug("Database credentials not provided.");
                allConnectionInfoProvided = false;
            }
            if (isEmpty(getMigrateFromSchema())) {
                logDebug("Source schema not provided.");
                allConnectionInfoProvided = false;
            }
            if (isEmpty(getMigrateToSchema())) {
                logDebug("Target schema not provided.");
                allConnectionInfoProvided = false;
            }
            return allConnectionInfoProvided;
        } catch (Exception e) {
            logDebug("Caught exception checking connection info " + e.getMessage());
        }
        return false;
    }

    /**
     * Log messages for debugging migration point creation.
     *
     * @param message
     */
    private void logDebug(String message) {
        log(message, Project.MSG_DEBUG);
    }

    /**
     * SQL for inserting migration point to target table.
     *
     * @param targetSchema
     * @param targetTableName
     * @return
     */
    public String createInsertSQL(String targetSchema, String targetTableName) {
        // Schema and table names are concatenated into the SQL text; only the nine values are
        // bound as parameters.
        return "INSERT INTO " + targetSchema + "." + targetTableName
                + " (pzinskey, pxobjclass, pxinsname, pxsavedatetime, pxcommitdatetime, pxcreatedatetime, pxupdatedatetime, pxschemaname, pxmigrationtimestamp)"
                + " VALUES (?,?,?,?,?,?,?,?,?)";
    }

    /**
     * SQL for truncating pr_migration_point tables that will hold migration point.
     *
     * @param targetSchema
     * @param targetTableName
     * @return
     */
    public String createTruncateSQL(String targetSchema, String targetTableName) {
        // Only the DB2 types (udb and db2zos) get the IMMEDIATE clause on TRUNCATE TABLE; every
        // other type gets the bare statement.
        String immediateClause = isDB2() ? " IMMEDIATE" : "";
        return "TRUNCATE TABLE " + targetSchema + "." + targetTableName + immediateClause;
    }

    private boolean isDB2() {
        return "udb".equalsIgnoreCase(getDbType()) || "db2zos".equalsIgnoreCase(getDbType());
    }

    /**
     * Builds a prepared statement from the insert SQL and the class name and then inserts the record
     * to the schema migration point table.
     *
     * @param dbConnection
     * @param insertMigrationPointSQL
     * @param schemaName
     * @throws SQLException
     */
    public void insertMigrationPoint(Connection dbConnection, String insertMigrationPointSQL, String schemaName) throws SQLException {
        // One timestamp is taken and reused for all five date columns, so they always hold
        // identical values.
        Calendar calendar = Calendar.getInstance();
        Timestamp timestamp = new Timestamp(calendar.getTime().getTime());
        try (PreparedStatement preparedStatement = dbConnection.prepareStatement(insertMigrationPointSQL)) {
            // The key is the upper-cased class plus a space plus the upper-cased schema, e.g.
            // class Data-MigrationPoint and schema rules give "DATA-MIGRATIONPOINT RULES".
            preparedStatement.setString(1, getObjClass().toUpperCase() + " " + schemaName.toUpperCase());
            preparedStatement.setString(2, getObjClass());
            preparedStatement.setString(3, schemaName.toUpperCase());
            preparedStatement.setTimestamp(4, timestamp); // pxsavedatetime
            preparedStatement.setTimestamp(5, timestamp); // pxcommitdatetime
            preparedStatement.setTimestamp(6, timestamp); // pxcreatedatetime
            preparedStatement.setTimestamp(7, timestamp); // pxupdatedatetime
            // The schema name column keeps the caller's casing, unlike the key and instance name
            // above.
            preparedStatement.setString(8, schemaName);
            preparedStatement.setTimestamp(9, timestamp); // pxmigrationtimestamp
            preparedStatement.execute();
        }
    }

    /**
     * The third argument is the full SQL statement, despite its name. Errors are swallowed, so the
     * caller cannot tell whether the truncate ran.
     */
    private void truncateMigrationPoint(JDBCUtils ju, Properties connProps, String targetSchema) {
        try {
            ju.executeQuery(getUrl(), connProps, targetSchema, false);
        } catch (Exception e) {
            logDebug(e.getMessage());
        }
    }

}
