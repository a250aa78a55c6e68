/*
 * Runs the application step of an upgrade. runUpgrade reads the distinct application names from
 * the thread's database and hands them, with the version upgraded from, to a ContextUpgrader. The
 * upgrader first updates those applications, then the customer applications, and the totals are
 * logged. The data model behind the upgrader saves through the non-restorable data context saver.
 */
package com.lanritec.belvarex.deploy.internal.util.upgrade;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.external.util.ApplicationInfo;
import com.lanritec.belvarex.deploy.internal.util.ApplicationVersionUtility;
import com.lanritec.belvarex.deploy.internal.util.ContextUpgrader;
import com.lanritec.belvarex.deploy.internal.util.DeployDataModelImpl;
import com.lanritec.belvarex.deploy.internal.util.NonRestorableDataContextSaver;
import com.lanritec.belvarex.deploy.internal.util.PXResultsIterator;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.ArrayList;
import java.util.List;

/**
 * After an upgrade, brings the applications stored on the system up to it: the access groups of
 * every application are pointed at its highest stored version, and the customer applications get
 * the create information they lack.
 */
public class ExistingApplicationUpgrader
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(ExistingApplicationUpgrader.class);

    private final String mUpgradeFromVersion;
    private final PRThread mThread;

    public ExistingApplicationUpgrader(String aUpgradeFromVersion, PRThread aThread)
    {
        mUpgradeFromVersion = aUpgradeFromVersion;
        mThread = aThread;
    }

    public void runUpgrade() throws PRException
    {
        // The cast needs the thread's database to be an EngineDatabase; any other kind fails here
        // with a ClassCastException before anything is changed.
        EngineDatabase db = (EngineDatabase) mThread.getDatabase();
        ContextUpgrader upgrader = new ContextUpgrader(new DeployDataModelImpl(new NonRestorableDataContextSaver(db))
                .withApplicationVersionUtility(new ApplicationVersionUtility()));
        List<ApplicationInfo> applications = getApplications(db);
        // updateApplications runs before upgradeCustomerApplications, and both get the same
        // from-version.
        upgrader.updateApplications(mUpgradeFromVersion, applications);
        int updated = upgrader.upgradeCustomerApplications(mUpgradeFromVersion);
        // The first count is the number of distinct names found, not how many were changed; the
        // second is what upgradeCustomerApplications returned.
        oLog.infoForced("Upgraded " + applications.size() + " existing applications from " + mUpgradeFromVersion + " ("
                + updated + " customer applications updated)");
    }

    /** The names of the applications stored, each once. */
    private List<ApplicationInfo> getApplications(EngineDatabase aDB) throws PRException
    {
        ClipboardPage query = ClipboardPageFactory.acquire();
        query.putString("pxObjClass", "Code-Pega-List");
        query.putString("pyMaxRecords", "0");
        // The {.pyClassName} reference in the WHERE clause reads this value from the query page,
        // and the results are written back onto the same page.
        query.putString("pyClassName", "Rule-Application");
        // The quoted alias keeps the column name's case, so getString("pyProductName") finds it on
        // each result page.
        aDB.executeRDB("SELECT DISTINCT pyProductName AS \"pyProductName\" FROM {Class:Rule-Application}"
                + " WHERE pxObjClass = {.pyClassName}", query);
        List<ApplicationInfo> applications = new ArrayList<ApplicationInfo>();
        // Only the product name is set on each ApplicationInfo; an empty table gives an empty
        // list, and the upgrader still runs with it.
        PXResultsIterator results = new PXResultsIterator(query);
        while (results.hasNext())
            applications.add(new ApplicationInfo(results.next().getString("pyProductName")));
        return applications;
    }
}
