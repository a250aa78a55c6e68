/*
 * Reads the queue page's list of "name version" entries and, for each one, finds the dependent
 * applications through the built-on index. Every dependent whose built-on version is an older full
 * version is opened, rewritten, saved and committed. All messages go to a MoveLog over the queue
 * page's log page, which is saved once at the end. A failure on one dependent is rolled back and
 * logged without stopping the others.
 */
package com.lanritec.belvarex.deploy.internal.archive;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.internal.util.ApplicationVersionUtility;
import com.lanritec.belvarex.deploy.internal.util.MoveLog;
import com.lanritec.belvarex.deploy.internal.util.PXResultsIterator;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a queued "update dependent applications" job of an import: for each application version
 * the import brought (pxApplicationsToUpdateDependents, "name version"), the applications built on
 * an older version of it (as the built-on index, Index-ApplicationBuiltOn, records them) are built
 * on the imported version instead: their built-on entries (pyDependsOnName and the
 * pyDependsOnList entries) that name the application with an older full version get the new
 * version. Each dependent application is saved and committed by itself; the job's log page
 * (pxLogPage) records what was updated and what failed.
 */
public class UpdateDependentApplicationsQueueProcessor
{
    private static final String VERSION = ModuleVersion.register("$Id: UpdateDependentApplicationsQueueProcessor.java $");
    private static final LogHelper oLog = new LogHelper(UpdateDependentApplicationsQueueProcessor.class);

    private final ClipboardPage mQueuePage;
    private final ApplicationVersionUtility mVersions = new ApplicationVersionUtility();

    public UpdateDependentApplicationsQueueProcessor(ClipboardPage aQueuePage)
    {
        mQueuePage = aQueuePage;
    }

    public void process() throws PRException
    {
        Database db = ThreadContainer.get().getDatabase();
        // The log is written to the database only by log.save after all entries are handled, so a
        // DatabaseException from a dependents query ends the loop before any message is saved.
        MoveLog log = new MoveLog(mQueuePage.getPage("pxLogPage"), false);
        ClipboardProperty applications = mQueuePage.getProperty("pxApplicationsToUpdateDependents");
        // The list property is 1-based, so the loop runs from 1 to size inclusive.
        for (int i = 1; i <= applications.size(); i++)
        {
            // The entry is split on single spaces. "App 01.02.03" gives two parts, but a name
            // containing a space, or a doubled space, gives three parts and the entry is skipped.
            String[] nameAndVersion = applications.getStringValue(i).split(" ");
            if (nameAndVersion.length != 2)
            {
                log.logMessage("Skipping the malformed application entry '" + applications.getStringValue(i) + "'");
                continue;
            }
            updateDependents(db, log, nameAndVersion[0], nameAndVersion[1]);
        }
        log.save(db);
    }

    private void updateDependents(Database aDB, MoveLog aLog, String aName, String aVersion) throws DatabaseException
    {
        for (String[] dependent : findDependents(aDB, aName))
        {
            // The built-on version from the index is checked first, so dependents that need no
            // change are never opened; rebuild then checks the opened page itself again.
            String builtOnVersion = dependent[2];
            if (!isOlderFullVersion(builtOnVersion, aVersion))
            {
                continue;
            }
            // The instance key is built from the class key, the upper-cased name and the version,
            // as in "RULE-APPLICATION MYAPP 01.01.01".
            String key = "RULE-APPLICATION " + dependent[0].toUpperCase() + " " + dependent[1];
            try
            {
                ClipboardPage application = aDB.open(key, true);
                // A dependent that is listed in the index but not found is passed over without a
                // log message.
                if (application == null)
                {
                    continue;
                }
                if (rebuild(application, aName, aVersion))
                {
                    aDB.save(application, false, false);
                    // Each dependent is committed on its own, so a later failure does not undo
                    // dependents that were already updated.
                    aDB.commit();
                    aLog.logMessage("Application " + dependent[0] + " " + dependent[1] + " is now built on " + aName + " " + aVersion);
                }
            }
            catch (DatabaseException e)
            {
                // The rollback discards this dependent's partial changes. The error goes to both
                // the server log and the job log, and the loop moves on to the next dependent.
                aDB.rollback();
                oLog.error("Could not update " + key, e);
                aLog.logMessage("ERROR: could not build " + dependent[0] + " " + dependent[1] + " on " + aName + " " + aVersion
                        + ": " + e.getMessage());
            }
        }
    }

    /** The applications (name, version, built-on version) built on some version of the application. */
    private List<String[]> findDependents(Database aDB, String aName) throws DatabaseException
    {
        // Builds a list query page whose pyApplicationName fills the {.pyApplicationName}
        // reference in the SQL; the result rows are read back from that same page.
        ClipboardPage query = ClipboardPageFactory.acquire();
        query.putString("pxObjClass", "Code-Pega-List");
        query.putString("pyMaxRecords", "0");
        query.putString("pyApplicationName", aName);
        aDB.executeRDB("SELECT pzApplicationName AS \"pzApplicationName\", pzApplicationVersion AS \"pzApplicationVersion\","
                + " pzBuiltOnApplicationVersion AS \"pzBuiltOnApplicationVersion\" FROM {Class:Index-ApplicationBuiltOn}"
                + " WHERE pzBuiltOnApplicationName = {.pyApplicationName}", query);
        List<String[]> dependents = new ArrayList<String[]>();
        PXResultsIterator results = new PXResultsIterator(query);
        while (results.hasNext())
        {
            ClipboardPage row = results.next();
            dependents.add(new String[] { row.getString("pzApplicationName"), row.getString("pzApplicationVersion"),
                    row.getString("pzBuiltOnApplicationVersion") });
        }
        return dependents;
    }

    /**
     * Sets the new version on the application's built-on entries of the named application that
     * name an older full version.
     *
     * @return whether an entry changed
     */
    private boolean rebuild(ClipboardPage aApplication, String aName, String aVersion)
    {
        boolean changed = false;
        // The name of the top-level built-on entry is compared ignoring case, and its version is
        // replaced only when it is an older full version.
        if (aName.equalsIgnoreCase(aApplication.getString("pyDependsOnName"))
                && isOlderFullVersion(aApplication.getString("pyDependsOnVersion"), aVersion))
        {
            aApplication.putString("pyDependsOnVersion", aVersion);
            changed = true;
        }
        // Each list entry is checked the same way on its own, so one call can change several
        // entries.
        if (aApplication.containsKey("pyDependsOnList"))
        {
            ClipboardProperty builtOnList = aApplication.getProperty("pyDependsOnList");
            for (int i = 1; i <= builtOnList.size(); i++)
            {
                ClipboardPage builtOn = builtOnList.getPageValue(i);
                if (aName.equalsIgnoreCase(builtOn.getString("pyDependsOnName"))
                        && isOlderFullVersion(builtOn.getString("pyDependsOnVersion"), aVersion))
                {
                    builtOn.putString("pyDependsOnVersion", aVersion);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * A built-on version that names fewer parts than the new one (e.g. "01.01") follows the
     * highest version by itself, so only full versions lower than the new one are changed.
     */
    private boolean isOlderFullVersion(String aBuiltOnVersion, String aNewVersion)
    {
        // For example, "01.01.05" against "01.02.01" splits into three parts each and is changed
        // if the version utility ranks it lower. "01.01" has two parts and is left alone, and an
        // empty version is never changed.
        return aBuiltOnVersion.length() > 0 && aBuiltOnVersion.split("[.-]").length == aNewVersion.split("[.-]").length
                && mVersions.compare(aBuiltOnVersion, aNewVersion) < 0;
    }
}
