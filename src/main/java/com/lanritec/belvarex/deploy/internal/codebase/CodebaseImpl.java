/*
 * Lists, from the engine's class table, the jars that belong to code sets other than the engine's
 * own. One distinct, ordered query runs over a base database connection, and each row becomes an
 * entry page under pxResults of a Code-Pega-List page.
 */
package com.lanritec.belvarex.deploy.internal.codebase;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.internal.util.SystemManagementUtils;
import com.lanritec.belvarex.internal.bootstrap.PRBootstrap;
import com.lanritec.belvarex.internal.bootstrap.phase2.util.JarLoaderTool;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.SQLException;

/**
 * The code base of the engine as its class table holds it.
 */
public class CodebaseImpl
{
    private static final String VERSION = ModuleVersion.register("$Id: CodebaseImpl.java $");
    private static final LogHelper oLog = new LogHelper(CodebaseImpl.class);

    /**
     * The jars of the code sets other than the engine's own, each once per code set version: a
     * list page whose results hold pyJar, pyCodeset and pyCodesetVersion. A failed query is
     * logged and leaves the list empty.
     */
    public ClipboardPage getThirdPartyJars()
    {
        // The list page is created before the query, so a page is returned even when the query
        // fails.
        ClipboardPage listPage = ClipboardPageFactory.acquire();
        listPage.putString("pxObjClass", "Code-Pega-List");
        ConnectionManager connMgr = PREngineProvider.getData().getDatabaseImplConnectionManager();
        DatabaseConnection conn = null;
        DatabasePreparedStatement stmt = null;
        DatabaseResultSetAPI resultSet = null;
        try
        {
            conn = connMgr.getConnection(connMgr.getBaseDBName(), (IPRThread) ThreadContainer.get(), false);
            // DISTINCT and the ORDER BY give one row per jar, code set and version, sorted by jar,
            // then code set, then version.
            stmt = conn.prepareStatement("SELECT DISTINCT pzjar, pzcodeset, pzcodesetversion FROM "
                    + PRBootstrap.getFQEngineClassesTable() + " WHERE LOWER(pzcodeset) <> ? ORDER BY pzjar, pzcodeset, pzcodesetversion",
                    PRBootstrap.getFQEngineClassesTable(), PRBootstrap.getEngineClassesSchema(), null);
            // The code set column is lower-cased before comparison, so the engine's code set is
            // excluded only if JarLoaderTool.ENGINE_CODESET is itself lower case.
            stmt.setString(1, JarLoaderTool.ENGINE_CODESET);
            resultSet = stmt.executeQuery();
            while (resultSet.next())
            {
                ClipboardPage jar = ClipboardPageFactory.acquire();
                jar.putString("pyJar", resultSet.getString(1));
                jar.putString("pyCodeset", resultSet.getString(2));
                jar.putString("pyCodesetVersion", resultSet.getString(3));
                // Each row becomes its own page, appended to pxResults in query order.
                listPage.getProperty("pxResults").add(jar);
            }
        }
        catch (DatabaseException | SQLException e)
        {
            // Errors are logged, not thrown. Rows added before the failure stay on the page.
            oLog.error("Unable to list the third-party jars of the engine class table", e);
        }
        finally
        {
            // The result set and statement are closed before the connection is returned to the
            // manager.
            SystemManagementUtils.close(resultSet, stmt);
            connMgr.returnConnection(conn);
        }
        return listPage;
    }
}
