/*
 * Builds the class-to-table state from a database query on the mappings. The result is read row by
 * row, and each row's class, database and table names become an entry page. That page is appended
 * to the summary page's list and passed to the caller's action before the next row is read.
 * getChecksumKeys returns the same three fields in that order, so an entry's key list changes
 * whenever any of them does.
 */
package com.lanritec.belvarex.monitor.internal.state;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Cluster state of the class-to-table mappings (Data-Admin-DB-Table): one entry per class with
 * its database and table.
 */
public class DatabaseTableHandler extends AbstractCategoryHandler {

    private static final String VERSION = ModuleVersion.register("$Id: DatabaseTableHandler.java $");

    private static final String QUERY_DB_TABLES =
        "select pyClassName AS \"pyClassName\", pyDatabaseName AS \"pyDatabaseName\", pyTableName AS \"pyTableName\" " +
        "from {Class: Data-Admin-DB-Table} where pxObjClass = 'Data-Admin-DB-Table'";

    public DatabaseTableHandler(SystemState.ComponentCategory category) {
        super(category);
    }

    @Override
    protected List<String> getChecksumKeys(ClipboardPage state) {
        List<String> keys = new ArrayList<>();
        keys.add(state.getString("pyClassName"));
        keys.add(state.getString("pyDatabaseName"));
        keys.add(state.getString("pyTableName"));
        return keys;
    }

    @Override
    protected ClipboardPage fetchAndPerformAction(PRThread thread, CategoryAction action) {
        // A list page named for this query on the thread; the helper puts the rows under
        // pxResults.
        ClipboardPage tables = thread.createPage("Code-Pega-List", "dbTables");
        executeQuery(thread, QUERY_DB_TABLES, tables);

        ClipboardPage state = ClipboardPageFactory.acquire();
        state.putString("pxObjClass", getCategory().getClassName());
        ClipboardProperty tableList = state.getProperty("pyDatabaseTableList");

        Iterator results = tables.getProperty("pxResults").iterator();
        while (results.hasNext()) {
            ClipboardPage row = ((ClipboardProperty) results.next()).getPageValue();
            // Each entry is a new page of the category's class with pyName set to the category
            // value, so the entries from every row share that name and differ only in the copied
            // fields.
            ClipboardPage tableInfo = thread.createPage(getCategory().getClassName(), "");
            tableInfo.putString("pyName", getCategory().getValue());
            tableInfo.putString("pyClassName", row.getString("pyClassName"));
            tableInfo.putString("pyDatabaseName", row.getString("pyDatabaseName"));
            tableInfo.putString("pyTableName", row.getString("pyTableName"));
            tableList.add(tableInfo);
            action.execute(thread, tableInfo);
        }
        return state;
    }
}
