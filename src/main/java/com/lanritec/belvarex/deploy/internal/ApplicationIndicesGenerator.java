/*
 * Rebuilds the application built-on index in one pass. It deletes every stored row of the index
 * class, lists the keys of all application rule instances, opens each one, and writes one index
 * row for each built-on reference it finds, then commits once. References come from the
 * application's own single built-on name and version and from each page of its built-on list, so
 * one application can yield several rows or none. All database work runs on the database of the
 * thread taken from the provider factory. The deletes and the saves become visible together only
 * at the final commit.
 */
package com.lanritec.belvarex.deploy.internal;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.internal.util.PXResultsIterator;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * Generates the built-on index of the applications (Index-ApplicationBuiltOn) after an install:
 * one row for every application and each application it is built on (pyDependsOnName/Version, or
 * each entry of its pyDependsOnList), replacing the rows there were.
 */
public class ApplicationIndicesGenerator
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(ApplicationIndicesGenerator.class);

    static final String INDEX_CLASS = "Index-ApplicationBuiltOn";
    static final String APPLICATION_CLASS = "Rule-Application";

    private final ProviderFactory mProviderFactory;

    public ApplicationIndicesGenerator(ProviderFactory aProviderFactory)
    {
        mProviderFactory = aProviderFactory;
    }

    /** @return the number of index rows written */
    public int generate() throws DatabaseException
    {
        Database db = mProviderFactory.getThreadFromContainer().getDatabase();
        ClipboardPage clear = newQuery();
        // The delete's filter reads pyClassName from the query page, and newQuery sets that to the
        // index class, so every existing index row is removed before new ones are written and none
        // survive from an earlier run.
        db.executeRDB("DELETE FROM {Class:" + INDEX_CLASS + "} WHERE pxObjClass = {.pyClassName}", clear);
        ClipboardPage query = newQuery();
        // The same field is overwritten here so that the select's filter matches application
        // instances rather than the index class.
        query.putString("pyClassName", APPLICATION_CLASS);
        db.executeRDB("SELECT pzInsKey AS \"pzInsKey\" FROM {Class:" + APPLICATION_CLASS + "} WHERE pxObjClass = {.pyClassName}", query);
        int count = 0;
        PXResultsIterator results = new PXResultsIterator(query);
        while (results.hasNext())
        {
            // An instance that can no longer be opened by its key is skipped and not counted.
            ClipboardPage application = db.open(results.next().getString("pzInsKey"), false);
            if (application == null)
                continue;
            String name = application.getString("pyProductName");
            String version = application.getString("pyProductVersion");
            // An application may have both a single built-on entry and a list, and each non-empty
            // entry adds its own row.
            if (application.getString("pyDependsOnName").length() > 0)
                count += writeRow(db, name, version, application.getString("pyDependsOnName"), application.getString("pyDependsOnVersion"));
            if (application.containsKey("pyDependsOnList"))
            {
                ClipboardProperty builtOnList = application.getProperty("pyDependsOnList");
                // Clipboard list properties are indexed from 1, so the loop runs from 1 to size
                // inclusive.
                for (int i = 1; i <= builtOnList.size(); i++)
                {
                    ClipboardPage builtOn = builtOnList.getPageValue(i);
                    count += writeRow(db, name, version, builtOn.getString("pyDependsOnName"), builtOn.getString("pyDependsOnVersion"));
                }
            }
        }
        db.commit();
        oLog.infoForced("Generated " + count + " application built-on index rows");
        return count;
    }

    private ClipboardPage newQuery()
    {
        ClipboardPage query = ClipboardPageFactory.acquire();
        query.putString("pxObjClass", "Code-Pega-List");
        query.putString("pyMaxRecords", "0");
        query.putString("pyClassName", INDEX_CLASS);
        return query;
    }

    private int writeRow(Database aDB, String aName, String aVersion, String aBuiltOnName, String aBuiltOnVersion)
            throws DatabaseException
    {
        // A null or empty built-on name saves nothing and returns 0, so the caller's count grows
        // only by rows actually saved.
        if (aBuiltOnName == null || aBuiltOnName.length() == 0)
            return 0;
        ClipboardPage row = ClipboardPageFactory.acquire();
        row.putString("pxObjClass", INDEX_CLASS);
        row.putString("pzApplicationName", aName);
        row.putString("pzApplicationVersion", aVersion);
        row.putString("pzBuiltOnApplicationName", aBuiltOnName);
        row.putString("pzBuiltOnApplicationVersion", aBuiltOnVersion);
        // The row is saved without a commit; generate commits all rows together at the end.
        aDB.save(row, false, false);
        return 1;
    }
}
