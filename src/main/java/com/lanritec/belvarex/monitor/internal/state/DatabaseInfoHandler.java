package com.lanritec.belvarex.monitor.internal.state;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseInformation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is an internal class. Framework calls into this class to retrieve the database
 * configuration details.
 * 
 */
public class DatabaseInfoHandler extends AbstractCategoryHandler {
    private static final String VERSION = ModuleVersion.register("$Id: DatabaseInfoHandler.java 158443 2015-10-14 09:00:34Z rpatel $");
    
    private static final LogHelper oLog = new LogHelper(DatabaseInfoHandler.class);

    /**
     * Constructor.
     * 
     * @param category
     */
    public DatabaseInfoHandler(SystemState.ComponentCategory category) {
        super(category);
    }

    /**
     * Gets the database names and populates it in the specified clipboard page.
     * 
     * @param thread
     * @return the dbNamesList (Code-Pega-List) page where the db names will be added to.
     */
    private ClipboardPage getDBNames(PRThread thread) {
        ClipboardPage dbNamesList = thread.createPage("Code-Pega-List", "dbNames");
        // If the query fails it is logged inside executeQuery, and the list is returned with no
        // results.
        executeQuery(thread, "select pzPVStream AS \"pzPVStream\" from {Class: Data-Admin-DB-Name} where pxObjClass = 'Data-Admin-DB-Name'", dbNamesList);
        return dbNamesList;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.lanritec.belvarex.monitor.internal.state.AbstractCategoryHandler#getChecksumKeys(com.lanritec.belvarex.pub.clipboard
     * .ClipboardPage)
     */
    @Override
    protected List<String> getChecksumKeys(ClipboardPage state) {
        // Numeric limits are compared as their string forms, exactly as fetchAndPerformAction
        // stored them.
        List<String> keys = new ArrayList<>();
        keys.add(state.getString("pyDriverName"));
        keys.add(state.getString("pyDriverVersion"));
        keys.add(state.getString("pyDatabaseVendorName"));
        keys.add(state.getString("pyDatabaseVersion"));
        keys.add(state.getString("pyMaxColumnsInTable"));
        keys.add(state.getString("pyMaxRowSize"));
        keys.add(state.getString("pyMaxConnections"));

        return keys;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.lanritec.belvarex.monitor.internal.state.AbstractCategoryHandler#fetchAndPerformAction(com.lanritec.belvarex.pub.
     * context.PRThread, com.lanritec.belvarex.monitor.internal.state.CategoryAction)
     */
    @Override
    protected ClipboardPage fetchAndPerformAction(PRThread thread, CategoryAction action) {
        // create the db names code pega list and populate it
        ClipboardPage dbNames = getDBNames(thread);

        // get the database info for each of database name in the list
        Iterator dbNamesIter = dbNames.getProperty("pxResults").iterator();

        // The container page is acquired from a factory rather than created on the thread; only
        // the per-database pages are created on the thread.
        ClipboardPage state = ClipboardPageFactory.acquire();
        state.putString("pxObjClass", getCategory().getClassName());
        ClipboardProperty dbInfoList = state.getProperty("pyDatabaseInfoList");

        // get the list of database info objects from each db connection and set it to the state
        while (dbNamesIter.hasNext()) {
            // Each result entry holds one database name record; the name is read from
            // pyRWDatabase.
            ClipboardPage dbPage = ((ClipboardProperty) dbNamesIter.next()).getPageValue();
            String dbName = dbPage.getString("pyRWDatabase");
            try {
                // Opens or uses a connection to the named database; any failure from here to the
                // action only skips this database.
                DatabaseInformation dbInfo = thread.getDatabase().getDBInfo(dbName);

                // populate the page list
                ClipboardPage dbConnInfo = thread.createPage(getCategory().getClassName(), "");
                dbConnInfo.putString("pyName", getCategory().getValue());
                dbConnInfo.putString("pyDatabaseName", dbName);
                dbConnInfo.putString("pyDriverName", dbInfo.getDriverName());
                dbConnInfo.putString("pyDriverVersion", dbInfo.getDriverVersion());
                dbConnInfo.putString("pyDatabaseVendorName", dbInfo.getProductName());
                dbConnInfo.putString("pyDatabaseVersion", dbInfo.getProductVersion());
                dbConnInfo.putString("pyMaxColumnsInTable", String.valueOf(dbInfo.getMaxColumnsInTable()));
                dbConnInfo.putString("pyMaxRowSize", String.valueOf(dbInfo.getMaxRowSize()));
                dbConnInfo.putString("pyMaxConnections", String.valueOf(dbInfo.getMaxConnections()));

                // The page is added to the list before the action runs, so it is listed even if
                // the action then fails.
                dbInfoList.add(dbConnInfo);
                action.execute(thread, dbConnInfo);
            } catch (Exception e) {
                oLog.warnForced("Node state has not been captured for the db name " + dbName + " as db connection could not be made to it.");
                // The stack trace is logged only when debug is on, while the warning above is
                // always written.
                if (oLog.isDebugEnabled()) {
                    oLog.error("Unable to get driver details for DB [" + dbName + "] due to Database exception", e);
                }
            }
        }

        return state;
    }
}
