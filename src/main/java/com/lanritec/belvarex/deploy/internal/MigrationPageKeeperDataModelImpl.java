/*
 * Reads one instance directly from a given schema with plain JDBC. The class definition of the
 * instance's class supplies both the table name and the database name. A connection for that
 * database is taken from the engine's connection manager on the engine database's thread. A
 * parameterized select by key then reads the stored stream of the first matching row, and that
 * stream is turned into a page. The connection always goes back to the manager.
 */
package com.lanritec.belvarex.deploy.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads an instance as another rules schema holds it: from the table its class maps to, in that
 * schema, the stored form (pzPVStream) of the row of its key.
 */
public class MigrationPageKeeperDataModelImpl
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final EngineDatabase mDB;

    public MigrationPageKeeperDataModelImpl(EngineDatabase aDB)
    {
        mDB = aDB;
    }

    /** The instance in the schema; null when the schema holds no row of the key. */
    public ClipboardPage getPage(String aSchema, String aClassName, String aKey) throws DatabaseException
    {
        ClassDefinition classDef = mDB.getClassDef(aClassName);
        // An unknown class fails here, before any connection is taken.
        if (classDef == null)
            throw new DatabaseException("No class " + aClassName + " for " + aKey);
        // Only the key is bound as a parameter; the schema and table name are placed into the
        // statement text as they are.
        String sql = "SELECT pzPVStream FROM " + aSchema + "." + classDef.getTable().getTableName() + " WHERE pzInsKey = ?";
        ConnectionManager connMgr = PREngineProvider.getData().getConnectionManager();
        // The connection is obtained before the try, so the finally only ever returns a connection
        // that was actually obtained.
        DatabaseConnection conn = connMgr.getConnection(classDef.getTable().getDBName(), mDB.getThread(), false);
        try (PreparedStatement ps = conn.getRawConnection().prepareStatement(sql))
        {
            ps.setString(1, aKey);
            try (ResultSet rs = ps.executeQuery())
            {
                // Only the first row is read. A stream that cannot be read as a page raises
                // InvalidStreamError, which is wrapped below together with SQL errors.
                return rs.next() ? ClipboardPageFactory.acquireAndAdopt(rs.getBytes(1)) : null;
            }
        }
        catch (SQLException | InvalidStreamError e)
        {
            throw new DatabaseException(e, "Unable to read " + aKey + " from schema " + aSchema);
        }
        finally
        {
            connMgr.returnConnection(conn);
        }
    }
}
