/*
 * Finds which database names referenced by a schema archive's importable inventory have no
 * matching Data-Admin-DB-Name instance in the base table. Names are collected into a map keyed by
 * their upper-case form. Every name found in the table is then removed case-insensitively, and the
 * remaining original spellings are returned. A query or connection failure is logged, not thrown,
 * so the result then still contains names that had not yet been removed.
 */
package com.lanritec.belvarex.deploy.internal.schema;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.deploy.internal.util.SystemManagementUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.rulemgmt.schema.SchemaArchive;
import com.lanritec.belvarex.priv.rulemgmt.schema.SchemaInventoryInstance;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UndefinedDatabaseNamesPopulator {

    private static final LogHelper oLog = new LogHelper(UndefinedDatabaseNamesPopulator.class);

    private static final String ERROR_QUERY_DBNAME_INSTANCES = "Unable to query for Data-Admin-DB-Name instances.";

    public Collection<String> populate(SchemaArchive schemaArchive) {
        // Example: archive names Reports and Audit give {REPORTS=Reports, AUDIT=Audit}. If the
        // table holds reports, REPORTS is removed and [Audit] is returned.
        Map<String, String> archivedNames = new HashMap<String, String>();
        populateNames(archivedNames, schemaArchive);
        removeUndefinedNames(archivedNames);
        // Returns the map's live values view, in no fixed order.
        return archivedNames.values();
    }

    private void populateNames(Map<String, String> archivedNames, SchemaArchive schemaArchive) {
        Iterator schemaIter = schemaArchive.getImportableInventory().iterator();
        while (schemaIter.hasNext()) {
            SchemaInventoryInstance instance = (SchemaInventoryInstance) schemaIter.next();
            // Two archive names that differ only in case share one key, and the spelling of the
            // later one is kept.
            archivedNames.put(instance.getDatabaseName().toUpperCase(), instance.getDatabaseName());
        }
    }

    private String getSQLStatement(ConnectionManager connMgr) throws DatabaseException {
        // Selects instance names from the base table, filtered on object class, with the class
        // supplied as the single bind parameter.
        return StringUtils.concat(0, "SELECT ", "pxInsName", " FROM " + connMgr.getFullyQualifiedBaseTableName() + " WHERE ", "pxObjClass",
                " = ?");
    }

    private void removeUndefinedNames(Map<String, String> archivedNames) {
        DatabaseConnection conn = null;
        ConnectionManager connMgr = null;
        DatabaseResultSetAPI resultSet = null;
        DatabasePreparedStatement stmt = null;
        try {
            connMgr = PREngineProvider.getData().getConnectionManager();
            // Uses the base database name and the current thread's context.
            conn = connMgr.getConnection(connMgr.getBaseDBName(), (IPRThread) ThreadContainer.get(), false);
            stmt = conn.prepareStatement(getSQLStatement(connMgr), "Data-Admin-DB-Name", "select", null);
            stmt.setString(1, "Data-Admin-DB-Name");
            resultSet = stmt.executeQuery();
            while (resultSet.next()) {
                String definedDatabaseName = resultSet.getString(1);
                // archived names are keyed in upper case
                if (definedDatabaseName != null) {
                    archivedNames.remove(definedDatabaseName.toUpperCase());
                }
            }
        } catch (DatabaseException | SQLException e) {
            // Swallowed after logging, so populate still returns whatever the map holds at this
            // point.
            oLog.error(ERROR_QUERY_DBNAME_INSTANCES, e);
        } finally {
            // The result set and statement are closed in every case, but the connection is handed
            // back only when a manager was obtained.
            SystemManagementUtils.close(resultSet, stmt);
            if (connMgr != null) {
                connMgr.returnConnection(conn);
            }
        }
    }

}
