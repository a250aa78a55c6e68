/*
 * Runs a static assembly of one application on the calling thread. It reads the application's rule
 * page to get its ruleset names, then counts the available rules of those rulesets in the rule
 * summary table. A result set of those rules, together with the count, goes to
 * FUAHelperImpl.primeAssemblyCache, which fills an AssemblyCountCollector. The count and the
 * select share one WHERE clause with a bind variable per ruleset. One database connection is taken
 * from the engine's connection manager and returned in every case once obtained; failures are
 * logged rather than thrown to the caller.
 */
package com.lanritec.belvarex.generation.internal.assembly;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.generation.internal.assembly.staticassembly.smartconfig.ApplicationDetails;
import com.lanritec.belvarex.generation.internal.cache.FUAEntryBaseImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Static assembly of one application: assembles every available rule (pyRuleAvailable Yes or
 * Final) of the application's rulesets, under the given access group, on the current thread, and
 * logs the run through FUAHelperImpl.primeAssemblyCache.
 */
public class ApplicationAssembly
{
    private static final String VERSION = ModuleVersion.register("$Id: ApplicationAssembly.java $"); //$NON-NLS-1$

    private static final LogHelper oLog = new LogHelper(ApplicationAssembly.class);

    private final ApplicationDetails mAppDetails;

    public ApplicationAssembly(String aAppName, String aAppVersion, String aAccessGroup)
    {
        mAppDetails = new ApplicationDetails(aAppName, aAppVersion, aAccessGroup);
    }

    /**
     * Counts and then assembles the rules of the application's rulesets. An application that has
     * no rulesets, or no rules in them, is only logged.
     */
    public void startAssembly()
    {
        // Casts the current thread context to IPRThread, so the caller must already be running in
        // one.
        IPRThread thread = (IPRThread) ThreadContainer.get();
        List<String> ruleSets = getRuleSets(thread);
        // The list is empty when the application page is missing, has no rulesets, or could not be
        // read.
        if (ruleSets.isEmpty())
        {
            oLog.infoForced("Static assembly: no rulesets found for application " + mAppDetails);
            return;
        }

        String table = FUAEntryBaseImpl.getsDataRuleSummary(thread);
        StringBuilder where = new StringBuilder(" FROM ").append(table)
            .append(" WHERE (pyRuleAvailable = 'Yes' OR pyRuleAvailable = 'Final') AND pyRuleSet IN (");
        // Adds one placeholder per ruleset, so three rulesets give "IN (?, ?, ?)"; the names are
        // bound, not written into the SQL.
        for (int i = 0; i < ruleSets.size(); i++)
        {
            where.append(i == 0 ? "?" : ", ?");
        }
        where.append(')');

        // Both stay null until obtained, and the finally block returns the connection only when it
        // was actually obtained.
        ConnectionManager connMgr = null;
        DatabaseConnection con = null;
        AssemblyCountCollector collector = new AssemblyCountCollector();
        try
        {
            connMgr = PREngineProvider.getData().getConnectionManager();
            con = connMgr.getConnection(connMgr.getBaseDBName(), thread, false);
            int total = 0;
            DatabasePreparedStatement count = con.prepareStatement("SELECT COUNT(*)" + where, null, null, null);
            try
            {
                setRuleSets(count, ruleSets);
                DatabaseResultSetAPI rs = count.executeQuery();
                if (rs.next())
                {
                    // Parsed from the column's string value after trimming. If there is no row,
                    // total stays 0.
                    total = Integer.parseInt(rs.getString(1).trim());
                }
                rs.close();
            }
            finally
            {
                count.close();
            }
            // Returning here still passes through the finally block, which gives the connection
            // back.
            if (total == 0)
            {
                oLog.infoForced("Static assembly: no rules to assemble for application " + mAppDetails);
                return;
            }

            // The column aliases are quoted so that their labels keep their mixed case on
            // databases that fold unquoted names.
            DatabasePreparedStatement select = con.prepareStatement(
                "SELECT pyClass AS \"pyClass\", pxInsId AS \"pxInsId\", pyClassName AS \"pyClassName\"" + where, null, null, null);
            try
            {
                setRuleSets(select, ruleSets);
                DatabaseResultSetAPI rs = select.executeQuery();
                try
                {
                    // The count is passed along with the rows, so the helper knows the total
                    // before reading them.
                    FUAHelperImpl.getInstance().primeAssemblyCache(thread, mAppDetails, rs, total, collector);
                }
                finally
                {
                    rs.close();
                }
            }
            finally
            {
                select.close();
            }
            // Uses the collector's toString, which sums up the counts the helper set.
            oLog.infoForced("Static assembly of application " + mAppDetails + " done: " + collector);
        }
        catch (Exception e)
        {
            // Any failure while counting, selecting or assembling ends up here. It is logged and
            // not rethrown.
            oLog.error("Static assembly of application " + mAppDetails + " failed", e);
        }
        finally
        {
            if (con != null)
            {
                try
                {
                    // A failure to return the connection is caught so that it does not escape the
                    // finally block.
                    connMgr.returnConnection(con);
                }
                catch (Exception e)
                {
                    oLog.error("Error while returning the connection of the static assembly", e);
                }
            }
        }
    }

    private static void setRuleSets(DatabasePreparedStatement aStatement, List<String> aRuleSets) throws Exception
    {
        for (int i = 0; i < aRuleSets.size(); i++)
        {
            // Bind indexes start at 1 and follow the order of the placeholders built in
            // startAssembly.
            aStatement.setString(i + 1, aRuleSets.get(i));
        }
    }

    /**
     * The ruleset names of the application's ruleset list ("name:version" entries), each once.
     */
    private List<String> getRuleSets(IPRThread aThread)
    {
        List<String> ruleSets = new ArrayList<String>();
        // For example, the name "MyApp" with version " 01.01.01" gives "RULE-APPLICATION MYAPP
        // 01.01.01"; the name is upper-cased and the version trimmed.
        String insKey = "RULE-APPLICATION " + mAppDetails.getAppName().toUpperCase() + " " + mAppDetails.getVersion().trim(); //$NON-NLS-1$
        try
        {
            ClipboardPage appPage = aThread.getDatabase().open(insKey, false);
            if (appPage == null)
            {
                // A missing application page gives an empty list, which startAssembly logs as
                // having no rulesets.
                return ruleSets;
            }
            ClipboardProperty list = appPage.getProperty("pyRuleSetList"); //$NON-NLS-1$
            // The clipboard list is indexed from 1, so the loop runs from 1 to size inclusive.
            for (int i = 1; i <= list.size(); i++)
            {
                // "Sales:01-01" gives "Sales"; an entry without a colon is taken whole.
                String name = list.getStringValue(i).split(":")[0]; //$NON-NLS-1$
                // Several versions of the same ruleset collapse into one name, kept in the order
                // first seen.
                if (!ruleSets.contains(name))
                {
                    ruleSets.add(name);
                }
            }
        }
        catch (Exception e)
        {
            // After an error, the names gathered so far are still returned.
            oLog.error("Unable to read the rulesets of application " + mAppDetails, e);
        }
        return ruleSets;
    }

    /**
     * The counts of a static assembly run, filled by FUAHelperImpl.primeAssemblyCache when the run
     * ends: rules of the run, and the dependent (associated) assemblies they set off.
     */
    public static class AssemblyCountCollector
    {
        private long mAssociatedAssemblyCount;
        private long mAssociateFailedAssemblyCount;
        private long mAssociateNotElgibleAssemblyCount;
        private int mTotalAssemblyCount;
        /**
         * Starts as the empty immutable set, so toString can report a size before any setter is
         * called.
         */
        private Set<String> mUnloadedClassSet = Collections.emptySet();

        public void setAssociatedAssemblyCount(long aCount)
        {
            mAssociatedAssemblyCount = aCount;
        }

        public long getAssociatedAssemblyCount()
        {
            return mAssociatedAssemblyCount;
        }

        public void setAssociateFailedAssemblyCount(long aCount)
        {
            mAssociateFailedAssemblyCount = aCount;
        }

        public long getAssociateFailedAssemblyCount()
        {
            return mAssociateFailedAssemblyCount;
        }

        public void setAssociateNotElgibleAssemblyCount(long aCount)
        {
            mAssociateNotElgibleAssemblyCount = aCount;
        }

        public long getAssociateNotElgibleAssemblyCount()
        {
            return mAssociateNotElgibleAssemblyCount;
        }

        public void setTotalAssemblyCount(int aCount)
        {
            mTotalAssemblyCount = aCount;
        }

        public int getTotalAssemblyCount()
        {
            return mTotalAssemblyCount;
        }

        public void setUnloadedClassSet(Set<String> aClassNames)
        {
            // Copies into a HashSet, so later changes the caller makes to its own set do not show
            // here.
            mUnloadedClassSet = new HashSet<String>(aClassNames);
        }

        public Set<String> getUnloadedClassSet()
        {
            return mUnloadedClassSet;
        }

        @Override
        public String toString()
        {
            // Used in the log line that ends a successful run.
            return "rules " + mTotalAssemblyCount + ", associated assemblies " + mAssociatedAssemblyCount
                + " (failed " + mAssociateFailedAssemblyCount + ", not eligible " + mAssociateNotElgibleAssemblyCount
                + "), classes unloaded " + mUnloadedClassSet.size();
        }
    }
}
