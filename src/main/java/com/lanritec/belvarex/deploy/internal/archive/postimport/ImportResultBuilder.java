/*
 * Turns a finished import into an ImportResult. The caller constructs the builder with the archive
 * metadata and the keys of the move logs, may add the import options with withOptions, and then
 * calls build. build copies the metadata lists and sorts the move log keys. readMoveLogs then
 * opens each move log through the current thread's database, adds its counts to the Result and
 * widens a start/finish window from its dates. Result and Input are plain holders whose annotated
 * getters map each value to a property name.
 */
package com.lanritec.belvarex.deploy.internal.archive.postimport;

import com.lanritec.belvarex.deploy.internal.util.IImportOptions;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ArchiveMetadata;
import com.lanritec.belvarex.priv.rulemgmt.ImportChannel;
import com.lanritec.belvarex.priv.rulemgmt.ImportInput;
import com.lanritec.belvarex.priv.rulemgmt.ImportResult;
import com.lanritec.belvarex.priv.rulemgmt.wrapper.PRWrappable;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Builds the result of a finished import: what the archive held (rule types, handles, SQL, code
 * jars) from its metadata, and the counts and time from the import's move logs (their records
 * moved, skipped and errors, summed; the time from the earliest start to the latest finish). With
 * the import options the result also tells the channel and the input the import ran with.
 */
public class ImportResultBuilder
{
    private static final String VERSION = ModuleVersion.register("$Id: ImportResultBuilder.java $");
    private static final LogHelper oLog = new LogHelper(ImportResultBuilder.class);

    private final ArchiveMetadata mMetadata;
    private final Set<String> mMoveLogKeys;
    /**
     * Optional. When withOptions is never called, the result keeps channel NONE and a null input.
     */
    private IImportOptions mOptions;

    public ImportResultBuilder(ArchiveMetadata aMetadata, Set<String> aMoveLogKeys)
    {
        mMetadata = aMetadata;
        mMoveLogKeys = aMoveLogKeys;
    }

    /**
     * Returns this, so that it can be chained between the constructor and build.
     */
    public ImportResultBuilder withOptions(IImportOptions aOptions)
    {
        mOptions = aOptions;
        return this;
    }

    /**
     * Every call builds a new Result and opens the move logs again, so two calls can differ if the
     * logs changed in between.
     */
    public ImportResult build() throws DatabaseException
    {
        Result result = new Result();
        // Without metadata, the four content lists stay as the empty lists Result starts with.
        if (mMetadata != null)
        {
            // Each list is copied, so the result shares no list with the metadata; a null list
            // becomes an empty one.
            result.ruleTypes = copy(mMetadata.getRuleTypes());
            result.handles = copy(mMetadata.getHandles());
            result.sqlStatements = copy(mMetadata.getSQLStatements());
            result.codeJarNames = copy(mMetadata.getCodeJarNames());
        }
        // The TreeSet sorts the keys and drops duplicates, so {"B", "A", "B"} becomes [A, B]. This
        // list must be filled before readMoveLogs, which reads the logs from it.
        result.moveLogHandles = new ArrayList<String>(new TreeSet<String>(mMoveLogKeys));
        readMoveLogs(result);
        if (mOptions != null)
        {
            result.channel = mOptions.getImportChannel();
            // Input reads the options at once, so later changes to them do not show in the result.
            result.input = new Input(mOptions);
        }
        return result;
    }

    /**
     * Adds up the counts of every move log that can be opened. The time runs from the earliest
     * creation to the latest finish among logs that carry both dates.
     */
    private void readMoveLogs(Result aResult) throws DatabaseException
    {
        // The logs are read through the context of the calling thread, so build must run where
        // ThreadContainer has one.
        PRThread thread = ThreadContainer.get();
        // These start values sit beyond any real time, so the first log with both dates sets both
        // bounds.
        long start = Long.MAX_VALUE;
        long finish = Long.MIN_VALUE;
        for (String key : aResult.moveLogHandles)
        {
            ClipboardPage log = thread.getDatabase().open(key, false);
            // A key whose log cannot be opened is skipped; it adds nothing to the counts or the
            // time.
            if (log == null)
            {
                continue;
            }
            aResult.importedCount += count(log, "pyRecordsMovedCount");
            aResult.skippedCount += count(log, "pyRecordsSkippedCount");
            aResult.failedCount += count(log, "pyErrorsCount");
            Date created = date(log, "pxCreateDateTime");
            Date finished = date(log, "pyFinishDateTime");
            // A log missing either date still adds its counts but takes no part in the time
            // window.
            if (created != null && finished != null)
            {
                start = Math.min(start, created.getTime());
                finish = Math.max(finish, finished.getTime());
            }
        }
        // in seconds
        aResult.duration = finish >= start ? (finish - start) / 1000.0 : 0;
    }

    /**
     * An empty property counts as 0. Otherwise the trimmed text is parsed, so " 12" gives 12.
     */
    private static int count(ClipboardPage aLog, String aProperty)
    {
        String value = aLog.getString(aProperty);
        return value.length() == 0 ? 0 : Integer.parseInt(value.trim());
    }

    /**
     * An empty property gives null, which readMoveLogs treats as a missing date.
     */
    private static Date date(ClipboardPage aLog, String aProperty)
    {
        return aLog.getString(aProperty).length() == 0 ? null : aLog.getProperty(aProperty).toDate();
    }

    /**
     * Always returns a new, modifiable list, so Result never holds null or shared content lists.
     */
    private static List<String> copy(List<String> aList)
    {
        return aList == null ? new ArrayList<String>() : new ArrayList<String>(aList);
    }

    /** The result, shown on the import result page through its marked getters. */
    static class Result implements ImportResult
    {
        private static final long serialVersionUID = 1L;

        /**
         * Package-private and filled in directly by the builder. Each list starts empty, so a
         * getter never wraps null.
         */
        List<String> ruleTypes = new ArrayList<String>();
        List<String> handles = new ArrayList<String>();
        List<String> sqlStatements = new ArrayList<String>();
        List<String> codeJarNames = new ArrayList<String>();
        List<String> moveLogHandles = new ArrayList<String>();
        /**
         * Stays NONE unless options were given.
         */
        ImportChannel channel = ImportChannel.NONE;
        int importedCount;
        int skippedCount;
        int failedCount;
        /**
         * Seconds as a fraction, from readMoveLogs.
         */
        double duration;
        /**
         * Null when the builder had no options.
         */
        ImportInput input;

        @Override
        @Getter(propertyName = "pyRuleTypes")
        public List<String> getRuleTypes()
        {
            // The getters return read-only views, so callers cannot change the lists the result
            // holds.
            return Collections.unmodifiableList(ruleTypes);
        }

        @Override
        @Getter(propertyName = "pyHandles")
        public List<String> getHandles()
        {
            return Collections.unmodifiableList(handles);
        }

        @Override
        @Getter(propertyName = "pySQLStatements")
        public List<String> getSQLStatements()
        {
            return Collections.unmodifiableList(sqlStatements);
        }

        @Override
        @Getter(propertyName = "pyCodeJarNames")
        public List<String> getCodeJarNames()
        {
            return Collections.unmodifiableList(codeJarNames);
        }

        @Override
        @Getter(propertyName = "pyImportChannel")
        public ImportChannel getImportChannel()
        {
            return channel;
        }

        @Override
        @Getter(propertyName = "pyImportedCount")
        public int getImportedCount()
        {
            return importedCount;
        }

        @Override
        @Getter(propertyName = "pySkippedCount")
        public int getSkippedCount()
        {
            return skippedCount;
        }

        @Override
        @Getter(propertyName = "pyFailedCount")
        public int getFailedCount()
        {
            return failedCount;
        }

        @Override
        @Getter(propertyName = "pyMoveLogHandles")
        public List<String> getMoveLogHandles()
        {
            return Collections.unmodifiableList(moveLogHandles);
        }

        /** In seconds. */
        @Override
        @Getter(propertyName = "pyDuration")
        public double getDuration()
        {
            return duration;
        }

        @Override
        @Getter(propertyName = "pyImportInput")
        public ImportInput getImportInput()
        {
            return input;
        }
    }

    /** The options the import ran with, as the result reports them. */
    static class Input implements ImportInput, PRWrappable
    {
        private static final long serialVersionUID = 1L;

        /**
         * Every value is taken from the options once, in the constructor, and never changes after.
         */
        private final String mode;
        private final boolean skipExisting;
        private final boolean overrideExisting;
        private final boolean failOnError;
        private final int commitCount;
        private final boolean compileLibraries;
        private final boolean allowMissingDependencies;
        private final boolean bypassSchema;
        private final boolean defaultContext;
        private final String codeSetName;
        private final String codeSetVersion;

        /**
         * Most values come from the rule options. The missing-dependency flag and the schema
         * bypass come from the options themselves, and the code set name and version come from the
         * code options.
         */
        Input(IImportOptions aOptions)
        {
            mode = aOptions.getRuleOptions().getModeName();
            skipExisting = aOptions.getRuleOptions().isSkip();
            overrideExisting = aOptions.getRuleOptions().isOverride();
            failOnError = aOptions.getRuleOptions().shouldFailOnError();
            commitCount = aOptions.getRuleOptions().getCommitAfterCount();
            compileLibraries = aOptions.getRuleOptions().compileLibraries();
            allowMissingDependencies = aOptions.allowImportWithMissingProductAndHotfixDependencies();
            bypassSchema = aOptions.isSkipSchema();
            defaultContext = aOptions.getRuleOptions().initDefaultExecutionContext();
            codeSetName = aOptions.getCodeOptions().getCodeset();
            codeSetVersion = aOptions.getCodeOptions().getCodesetVersion();
        }

        @Override
        @Getter(propertyName = "pyMode")
        public String getMode()
        {
            return mode;
        }

        @Override
        @Getter(propertyName = "pySkipExistingInstances")
        public boolean isSkipExistingInstances()
        {
            return skipExisting;
        }

        @Override
        @Getter(propertyName = "pyOverrideExistingInstances")
        public boolean isOverrideExistingInstances()
        {
            return overrideExisting;
        }

        @Override
        @Getter(propertyName = "pyFailOnError")
        public boolean isFailOnError()
        {
            return failOnError;
        }

        @Override
        @Getter(propertyName = "pyCommitCount")
        public int getCommitCount()
        {
            return commitCount;
        }

        @Override
        @Getter(propertyName = "pyCompileLibraries")
        public boolean isCompileLibraries()
        {
            return compileLibraries;
        }

        @Override
        @Getter(propertyName = "pyAllowImportWithMissingDependencies")
        public boolean isAllowImportWithMissingDependencies()
        {
            return allowMissingDependencies;
        }

        @Override
        @Getter(propertyName = "pyByPassSchema")
        public boolean isByPassSchema()
        {
            return bypassSchema;
        }

        @Override
        @Getter(propertyName = "pyDefaultContextEnabled")
        public boolean isDefaultContextEnabled()
        {
            return defaultContext;
        }

        @Override
        @Getter(propertyName = "pyCodeSetName")
        public String getCodeSetName()
        {
            return codeSetName;
        }

        @Override
        @Getter(propertyName = "pyCodeSetVersion")
        public String getCodeSetVersion()
        {
            return codeSetVersion;
        }
    }
}
