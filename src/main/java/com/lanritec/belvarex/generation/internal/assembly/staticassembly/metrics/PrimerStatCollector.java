/*
 * Collects the results of a priming run in four parts that the run fills through the getters:
 * database details, a summary of counts and times, and two lists of rule outcomes. At the end,
 * logAssemblyInfo writes one line each for the database, the access groups and the counts, and
 * generateReports writes the failed and the not eligible rules grouped by type. The outcome lists
 * may be filled from several threads, while the details and the summary are plain fields with no
 * locking.
 */
package com.lanritec.belvarex.generation.internal.assembly.staticassembly.metrics;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Gathers the figures of one static assembly (priming) run: the database it ran against, a summary
 * of the counts, and the rules that failed or were not eligible; then logs them.
 */
public class PrimerStatCollector
{
    private static final String VERSION = ModuleVersion.register("$Id: PrimerStatCollector.java $"); //$NON-NLS-1$

    private final ConfigDetails mConfigDetails = new ConfigDetails();

    private final Summary mSummary = new Summary();

    private final RuleApplications mFailedRules = new RuleApplications();

    private final RuleApplications mRulesNotEligible = new RuleApplications();

    public ConfigDetails getConfigDetails()
    {
        return mConfigDetails;
    }

    public Summary getSummary()
    {
        return mSummary;
    }

    public RuleApplications getFailedRules()
    {
        return mFailedRules;
    }

    public RuleApplications getRulesNotEligible()
    {
        return mRulesNotEligible;
    }

    /**
     * Logs the database and the summary of the run.
     */
    public void logAssemblyInfo(LogHelper aLog, String aJvmName)
    {
        String prefix = aJvmName == null ? "" : aJvmName + " "; //$NON-NLS-1$ //$NON-NLS-2$
        // Fields that were never set print as "null", since string concatenation writes null that
        // way.
        aLog.infoForced(prefix + "Static assembly against " + mConfigDetails.mProductName + " " + mConfigDetails.mProductVersion //$NON-NLS-1$ //$NON-NLS-2$
                + " at " + mConfigDetails.mDBUrl + " as " + mConfigDetails.mUserName //$NON-NLS-1$ //$NON-NLS-2$
                + " (driver " + mConfigDetails.mDriverName + " " + mConfigDetails.mDriverVersion + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // Prints the set in its toString form, which is "[]" until setAccessGrps is called.
        aLog.infoForced(prefix + "Access groups: " + mSummary.mAccessGrps); //$NON-NLS-1$
        aLog.infoForced(prefix + "Processed " + mSummary.mTotalRuleCount + ", Assembled: " + mSummary.getAssembledRuleCount() //$NON-NLS-1$ //$NON-NLS-2$
                + ", Not Assembled: " + mSummary.mFailedRuleCount + ", Not Eligible: " + mSummary.mRuleNotEligibleCount //$NON-NLS-1$ //$NON-NLS-2$
                + " in " + (mSummary.mEndTime - mSummary.mStartTime) + " ms"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Logs the failed and the not eligible rules, grouped by rule type.
     */
    public void generateReports(LogHelper aLog)
    {
        mFailedRules.report(aLog, "Failed"); //$NON-NLS-1$
        mRulesNotEligible.report(aLog, "Not eligible"); //$NON-NLS-1$
    }

    /** The database the run assembled against */
    public static class ConfigDetails
    {
        /**
         * Package-private so logAssemblyInfo can read them directly; each one stays null until its
         * setter runs.
         */
        String mDBUrl;
        String mUserName;
        String mProductName;
        String mProductVersion;
        String mDriverName;
        String mDriverVersion;

        public void setDBUrl(String aDBUrl) { mDBUrl = aDBUrl; }
        public void setUserName(String aUserName) { mUserName = aUserName; }
        public void setProductName(String aProductName) { mProductName = aProductName; }
        public void setProductVersion(String aProductVersion) { mProductVersion = aProductVersion; }
        public void setDriverName(String aDriverName) { mDriverName = aDriverName; }
        public void setDriverVersion(String aDriverVersion) { mDriverVersion = aDriverVersion; }
    }

    /** Counts and times of the run; counts accumulate over the access groups */
    public static class Summary
    {
        long mStartTime;
        long mEndTime;
        /**
         * Starts empty rather than null so the log line works without a call to setAccessGrps.
         */
        Set<String> mAccessGrps = Collections.emptySet();
        long mTotalRuleCount;
        long mRuleNotEligibleCount;
        long mFailedRuleCount;

        public void setStartTime(long aStartTime) { mStartTime = aStartTime; }
        public void setEndTime(long aEndTime) { mEndTime = aEndTime; }
        /**
         * Copies into a LinkedHashSet, which keeps the given order and drops duplicates; a null
         * argument throws NullPointerException.
         */
        public void setAccessGrps(Set<String> aAccessGrps) { mAccessGrps = new LinkedHashSet<String>(aAccessGrps); }
        public long getTotalRuleCount() { return mTotalRuleCount; }
        public void setTotalRuleCount(long aCount) { mTotalRuleCount = aCount; }
        public long getRuleNotEligibleCount() { return mRuleNotEligibleCount; }
        public void setRuleNotEligibleCount(long aCount) { mRuleNotEligibleCount = aCount; }
        public long getFailedRuleCount() { return mFailedRuleCount; }
        public void setFailedRuleCount(long aCount) { mFailedRuleCount = aCount; }

        long getAssembledRuleCount()
        {
            // Derived rather than stored: a total of 100 with 3 failed and 7 not eligible gives 90
            // assembled.
            return mTotalRuleCount - (mFailedRuleCount + mRuleNotEligibleCount);
        }
    }

    /** Rules of one outcome, each with the application, access group, type and aspect it was assembled for */
    public static class RuleApplications
    {
        /**
         * Synchronized so rules can be added from several threads. Each entry is an array holding,
         * in this order, the type, "name:version", the access group, the aspect, the time in
         * milliseconds and the rule keys.
         */
        private final List<String[]> mEntries = Collections.synchronizedList(new ArrayList<String[]>());

        public void addRuleApplication(String aApplicationName, String aApplicationVersion, String aAccessGroup, String aRuleType, String aAspect, long aTimeMillis, String aRuleKeys)
        {
            // The application name and version are joined with a colon, so "App" and "01.01" give
            // "App:01.01".
            mEntries.add(new String[] { aRuleType, aApplicationName + ":" + aApplicationVersion, aAccessGroup, aAspect, String.valueOf(aTimeMillis), aRuleKeys }); //$NON-NLS-1$
        }

        void report(LogHelper aLog, String aOutcome)
        {
            Map<String, List<String[]>> byType = new TreeMap<String, List<String[]>>();
            // Iterating a synchronized list needs its lock held by hand; only the grouping happens
            // under the lock, and the logging runs after it is released.
            synchronized (mEntries)
            {
                for (String[] entry : mEntries)
                {
                    // The rule type is the TreeMap key, so it must not be null, and types come out
                    // in sorted order; entries of type Rule-B, Rule-A and Rule-B give Rule-A with
                    // one entry, then Rule-B with two.
                    List<String[]> list = byType.get(entry[0]);
                    if (list == null)
                    {
                        byType.put(entry[0], list = new ArrayList<String[]>());
                    }
                    list.add(entry);
                }
            }
            for (Map.Entry<String, List<String[]>> type : byType.entrySet())
            {
                aLog.infoForced(aOutcome + " rules of type " + type.getKey() + ": " + type.getValue().size()); //$NON-NLS-1$ //$NON-NLS-2$
                for (String[] entry : type.getValue())
                {
                    // The time at index 4 is not printed, and an outcome with no entries writes
                    // nothing at all.
                    aLog.infoForced("  " + entry[5] + " aspect " + entry[3] + ", application " + entry[1] + ", access group " + entry[2]); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                }
            }
        }
    }
}
