/*
 * Serves as one shared factory for rule-management objects (exports, imports, inventories, archive
 * info, archive readers and move logs) and runs library compilation and activities. The create
 * methods wrap file names in PRFile, log pages in MoveLog, and hand them to the matching engine
 * classes. Work that needs a requestor is wrapped in a private EngineRunnable and passed to
 * PREnvironment.doWithRequestorLocked. That runnable's run method does the work on the thread it
 * finds, then puts that thread back into ThreadContainer. Its caller rethrows a PRException or
 * IOException that comes back as the result. performCompileLibraries backs both the direct and the
 * embedded compile paths.
 */
package com.lanritec.belvarex.util;

import com.lanritec.belvarex.engine.context.EngineRunnable;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.engine.database.ExportImpl;
import com.lanritec.belvarex.engine.database.ImportImpl;
import com.lanritec.belvarex.engine.database.MoveLog;
import com.lanritec.belvarex.engine.database.ParFile;
import com.lanritec.belvarex.engine.database.ParInfo;
import com.lanritec.belvarex.engine.database.ParInventory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.rulemgmt.ArchiveInfo;
import com.lanritec.belvarex.priv.rulemgmt.Export;
import com.lanritec.belvarex.priv.rulemgmt.Import;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;
import com.lanritec.belvarex.priv.rulemgmt.PegaArchive;
import com.lanritec.belvarex.priv.rulemgmt.RuleMgmtUtils;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.PRFile;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

public class PRRuleMgmtUtils implements RuleMgmtUtils {
    public static final String VERSION = ModuleVersion.register(
            "$Id: PRRuleMgmtUtils.java,v 1.9 2007/04/25 17:00:51 devtwo Exp $");
    public static final String COPYRIGHT
            = "Copyright (c) 2007 Example Corp.";

    /**
     * Created eagerly when the class loads; with the private constructor, this is the only
     * instance that getInstance hands out.
     */
    private final static PRRuleMgmtUtils singleton = new PRRuleMgmtUtils();

    private PRRuleMgmtUtils() {
    }
    
    public final static PRRuleMgmtUtils getInstance() {
        return singleton;
    }

    /**
     * The archive file is named by fileName, and storeAsXml is passed unchanged to ParFile; the
     * optional log page becomes a MoveLog that the export writes to.
     */
    public final Export createExport(String fileName, boolean storeAsXml, ClipboardPage logPage) throws IOException {
        ExportImpl exportImpl = new ExportImpl(new ParFile(new PRFile(fileName), storeAsXml), new MoveLog(logPage));
        return exportImpl;
    }
    
    public final Import createImport(ClipboardPage logPage) throws IOException, InvalidStreamError {
        ImportImpl importImpl = new ImportImpl(new MoveLog(logPage));
        return importImpl;
    }
    
    public final Inventory createInventory(int sortOrder) {
        ParInventory inv = new ParInventory(sortOrder);
        return inv;
    }
    
    public final Inventory.InventoryInstance createInventoryInstance(ClipboardPage page) throws InvalidStreamError {
        ParInventory.InstanceInfo info = new ParInventory.InstanceInfo(page);
        return info;
    }
    
    public final ArchiveInfo createArchiveInfo() {
        ParInfo info = new ParInfo();
        return info;
    }
    
    /**
     * Unlike createExport, this passes null as ParFile's second argument and takes no log page.
     */
    public final PegaArchive createArchiveForRead(String fileName) throws InvalidStreamError {
        return new ParFile(new PRFile(fileName), null);
    }

    public final MgmtLog createManagementLog(ClipboardPage logPage) {
        return new MoveLog(logPage);
    }

    /**
     * Runs on the calling thread, with whatever requestor and database that thread already has;
     * compileLibrariesEmbedded gets a locked requestor first.
     */
    public final boolean compileLibraries(PegaArchive pegaArchive, MgmtLog log) throws DatabaseException {
        return performCompileLibraries(pegaArchive, log);
    }

    public final void compileLibrariesEmbedded(PegaArchive pegaArchive, MgmtLog log, String operator) throws IOException, PRException {
        // A new runner is built for each call, so no state carries over between calls.
        new CompileLibraryRunner(this, pegaArchive, log, operator).doCompileLibraries();
    }

    private static class CompileLibraryRunner implements EngineRunnable {
        private final PRRuleMgmtUtils mActOn;
        private PegaArchive mArchive;
        private MgmtLog mLog;
        private String mForcedOperator;

        protected CompileLibraryRunner(PRRuleMgmtUtils utils, PegaArchive archive, MgmtLog log, String operator) {
            mActOn = utils;
            mArchive = archive;
            mLog = log;
            mForcedOperator = operator;
        }

        protected void doCompileLibraries() throws PRException, IOException {
            // This runner is handed over as the EngineRunnable, so run executes while the "APP"
            // requestor is locked. A result that is a PRException or IOException is rethrown with
            // its own type, and any other result is ignored.
            Object objResult = PREnvironment.doWithRequestorLocked("APP", 0,
                        0L, null, null, null, null, this);

            if (objResult != null) {
                if (objResult instanceof PRException) {
                    throw(PRException)objResult;
                }
                if (objResult instanceof IOException) {
                    throw(IOException)objResult;
                }
            }
        }

        public Object run(Object aBase1, Object aBase2, Object[] aInputs, Map aInfo) {
            PRThread thread = ThreadContainer.get();
            try {
                // The operator is forced only when one is given and is non-empty; otherwise the
                // requestor keeps its current authentication.
                if (mForcedOperator != null && mForcedOperator.length() != 0) {
                    ((PRRequestorImpl)thread.getRequestor()).getAuthentication()
                            .forceAuthentication(mForcedOperator);
                }

                // The boolean result is dropped, so a library that fails to compile shows up only
                // as an error in mLog, not as an exception.
                mActOn.performCompileLibraries(mArchive, mLog);
            } catch (PRException e) {
                // The exception is returned rather than thrown, so doCompileLibraries can rethrow
                // it on the calling side.
                return e;
            } finally {
                // Puts back the thread read at the start, even when an exception leaves the try
                // block.
                ThreadContainer.put(thread);
            }
            return null;
        }
    }

    protected final boolean performCompileLibraries(PegaArchive pegaArchive, MgmtLog log) throws DatabaseException {
        // A null log is replaced with a MoveLog on no page, so the calls below never need a null
        // check.
        if (log == null) {
            log = new MoveLog(null);
        }
        boolean succeeded = true;
        // A TreeSet, so libraries are compiled in the sorted order of their keys.
        TreeSet libKeys = pegaArchive.getInventory().getLibraries();
        final int numLibs = libKeys.size();
        if (numLibs > 0) {
            log.setOperationalStatus("Compiling Libraries in archive");
            String libraryKey;
            DatabaseImpl aDatabase = (DatabaseImpl)ThreadContainer.get().getDatabase();
            Iterator libIter = libKeys.iterator();
            while (libIter.hasNext()) {
                libraryKey = (String)libIter.next();
                if (libraryKey != null) {
                    // Null keys, and keys whose page does not open, are skipped without logging
                    // and without counting as a failure.
                    ClipboardPage libraryPage = aDatabase.open(libraryKey, true);
                    if (libraryPage != null) {
                        // A false result logs the library name and marks the run as failed, but
                        // the loop goes on. With three libraries where the second fails, all three
                        // are attempted, one error is logged, and false is returned.
                        if (!((PegaAPI)ThreadContainer.get().getPublicAPI()).extractLibrary(libraryPage, null, true)) {
                            log.logError(aDatabase, "LibraryCompilation", libraryKey,
                                    "Failed to compile: "
                                    + libraryPage.getString("pyLibraryName"));
                            succeeded = false;
                        }
                    }
                }
            }
        } else {
            // An archive with no libraries counts as success.
            log.setOperationalStatus("No Libraries Found - Skipping Compilation");
            succeeded = true;
        }

        return succeeded;
    }

    public final void doActivity(String actClass, String actName, ClipboardPage stepPage, ParameterPage paramPage) throws IOException, PRException {
        new ActivityRunner(actClass, actName, stepPage, paramPage).doActivity();
    }

    private static class ActivityRunner implements EngineRunnable {
        private final String mActivityClass;
        private final String mActivityName;
        private final ClipboardPage mStepPage;
        private final ParameterPage mParamPage;

        protected ActivityRunner(String actClass, String actName, ClipboardPage stepPage, ParameterPage paramPage) {
            mActivityClass = actClass;
            mActivityName = actName;
            mStepPage = stepPage;
            mParamPage = paramPage;
        }

        protected void doActivity() throws PRException, IOException {
            Object objResult = PREnvironment.doWithRequestorLocked("APP", 0,
                        0L, null, null, null, null, this);

            if (objResult != null) {
                if (objResult instanceof PRException) {
                    throw(PRException)objResult;
                }
                if (objResult instanceof IOException) {
                    throw(IOException)objResult;
                }
            }
        }

        public Object run(Object aBase1, Object aBase2, Object[] aInputs, Map aInfo) {
            PRThread thread = ThreadContainer.get();
            // Authentication is always forced to a fixed operator before the activity is queued,
            // whatever the requestor held before.
            try {
                ((PRRequestorImpl)thread.getRequestor()).getAuthentication()
                            .forceAuthentication("Administrator@vendor.example");
                
                // The activity is appended at position 0 and then run at once with runActivities
                // on the same locked requestor.
                thread.appendActivity(0, mActivityClass, mActivityName, mStepPage, mParamPage);
                thread.runActivities();
            } finally {
                ThreadContainer.put(thread);
            }
            return null;
        }
    }

}
