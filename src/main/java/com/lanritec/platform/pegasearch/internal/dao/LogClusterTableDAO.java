/*
 * Records batch reindex and sync runs as rows of the Log-Cluster-FTSIndex class and reports on
 * them, all through one shared instance. A new run enters through
 * addIndexingLogIfIsNotAlreadyInProgress. It takes a named database lock, looks for OpenInProgress
 * rows whose pyOperation matches the run, and inserts a row only when it finds none. Other calls
 * move rows between the status values with native SQL updates filtered by operation pattern,
 * status, node id or instance key. Each native query is built with setSecurityEnabled(false), and
 * most operation patterns come from getOperationType.
 */
package com.lanritec.platform.pegasearch.internal.dao;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.SortType;
import com.lanritec.belvarex.priv.search.nextgen.IndexMode;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.LockManager;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.pegasearch.indexer.internal.IndexUtils;
import com.lanritec.platform.pegasearch.internal.Delayer;

import java.util.List;
import java.util.Optional;

/**
 * This class encapsulates operations on the {@code Log-Cluster-FTSIndex}  table
 * that holds meta data related to the batch reindexing/syncing operations that
 * helps to check the status and report the failure.
 */
public class LogClusterTableDAO {
    /**
     * Column that holds the upper-cased system node id of the node that created the row;
     * resolveIndexEntry matches on it to find the rows owned by one node.
     */
    private static final String PY_NODE_ID = "pyNodeID";
    private static final String VERSION = ModuleVersion.register("$Id: LogClusterTableDAO.java 203850 2016-07-18 05:22:54Z jdoe $");
    private static final LogHelper oLog = new LogHelper("PegaSearch.SearchManager.LogClusterTableDAO");
    /**
     * Terminal status set by resolveIndexEntryAsCompleteForType for a single row chosen by its
     * pzInsKey.
     */
    public static final String STATUS_COMPLETED = "Resolved-Completed";
    public static final String STATUS_CANCELLED = "Resolved-Cancelled";
    /**
     * Intermediate status: resolveIndexEntryAsCancelledInProgressForType moves OpenInProgress rows
     * here, and the cancel and error resolvers then accept rows in either this status or
     * OpenInProgress.
     */
    public static final String STATUS_CANCEL_INPROGRESS = "CancelInProgress";
    public static final String STATUS_ERROR = "Resolved-Error";
    /**
     * Status written on every new row by addIndexingLog; the in-progress queries and every
     * resolver filter on it, so it marks a run as still active.
     */
    public static final String STATUS_INPROGRESS = "OpenInProgress";
    public static final String ERROR_MSG_CANCELLED = "Status has been reset from cancel operation";
    public static final String ERROR_MSG_CANCELLED_FAILED = "Cancel operation was not successful";
    /**
     * Created eagerly when the class loads; the private constructor means get() is the only way to
     * reach the DAO.
     */
    private static final LogClusterTableDAO INSTANCE = new LogClusterTableDAO();

    /**
     * Supplies the pause between failed lock attempts in tryToAcquireLock.
     */
    private final Delayer delayer;

    private LogClusterTableDAO() {
        delayer = Delayer.createActive();
    }

    public static LogClusterTableDAO get() {
        return INSTANCE;
    }

    /**
     * Returns the new, saved row page, or empty when a matching run is already open or when a
     * DatabaseException escapes the lock handling.
     */
    public Optional<ClipboardPage> addIndexingLogIfIsNotAlreadyInProgress(final IndexMode mode, final List<String> classes, final PRDataProviderForModules prDataProvider,
                                                                          final PRThread thread, final String indexName, final boolean isSyncOp) {
        // The lock is held across both the in-progress query and the insert, so callers that go
        // through this method cannot both see no open row and both insert one.
        LockManager lockManager = thread.getDatabase().getLockManager();
        try {
            // Blocks until the lock is granted; there is no timeout, so this call can wait
            // indefinitely.
            tryToAcquireLock(lockManager);
            try {
                return maybeAddIndexingLog(mode, classes, prDataProvider, thread, indexName, isSyncOp);
            } finally {
                // Runs in finally so the lock is released whether maybeAddIndexingLog returns or
                // throws.
                lockManager.unlock("LOG_CLUSTER_FTSINDEXLock", false);
            }
        } catch (DatabaseException ex) {
            // Reached when acquiring or releasing the lock throws; no row is added in this path,
            // and the caller sees the same empty result as for an already running operation.
            oLog.warnForced("Exception while acquiring a lock: LOG_CLUSTER_FTSINDEXLock", ex);
            return Optional.empty();
        }
    }

    private void tryToAcquireLock(final LockManager lockManager) throws DatabaseException {
        // Loops until acquireLock reports success, pausing on the delayer with sleepTime after
        // every failed try. The warning fires only once tryCounter exceeds sleepTime * 60, which
        // is 5000 * 60 = 300000 failed tries.
        int tryCounter = 0;
        int sleepTime = 5000;
        while (!acquireLock(lockManager)) {
            tryCounter++;
            delayer.sleep(sleepTime);

            if (tryCounter > sleepTime * 60) {
                oLog.warnForced("Waiting for lock on: %s", "LOG_CLUSTER_FTSINDEXLock");
            }
        }
    }

    private boolean acquireLock(final LockManager lockManager) throws DatabaseException {
        // Success is only a return value of exactly 1 from the lock manager; any other value
        // counts as not acquired and triggers another try.
        return lockManager.acquireLock("LOG_CLUSTER_FTSINDEXLock", false, new HashStringMap()) == 1;
    }

    /**
     * Expects the caller to hold the lock, because the emptiness check and the insert must not
     * interleave with another caller's.
     */
    private Optional<ClipboardPage> maybeAddIndexingLog(final IndexMode mode, final List<String> classes, final PRDataProviderForModules prDataProvider,
                                                        final PRThread thread, final String indexName, final boolean isSyncOp) {
        // The lookup uses the same index name and sync flag as the insert, so only an open run of
        // the same type for the same index pattern blocks a new one.
        final List<StringMap> indexingInProgressEntriesForType = getIndexingInProgressEntriesForType(thread, indexName, prDataProvider, isSyncOp);

        if (indexingInProgressEntriesForType.isEmpty()) {
            return Optional.of(addIndexingLog(mode, classes, thread, indexName, isSyncOp));
        }

        oLog.warnForced("Already existing OpenInProgress entries in table Log-Cluster-FTSIndex for index: '%s' and operation: '%s'", indexName, isSyncOp?"Sync":"ReIndex");
        return Optional.empty();
    }

    @VisibleForTesting
    public ClipboardPage addIndexingLog(final IndexMode mode, final List<String> classes, final PRThread thread, final String indexName, final boolean isSyncOp) {
        final String status = STATUS_INPROGRESS;
        final ClipboardPage processPage = thread.getNodePage();
        final ClipboardPage requestorPage = thread.getRequestorPage();
        final String currentTime = thread.getDateTimeUtils().getCurrentTimeStamp();
        String userName = requestorPage.getString("pxUserName");
        String userId = requestorPage.getString("pxUserIdentifier");
        String sysName = processPage.getString("pxSystemName");
        final String operation = isSyncOp?"Sync"+"-"+indexName:"ReIndex"+"-"+indexName;

        // If either the user name or the user id is blank, both are replaced, so the creator and
        // updater columns always name the same identity.
        if (StringUtils.isBlank(userName) || StringUtils.isBlank(userId)) {
            userName = "System";
            userId = "System";
        }

        final ClipboardPage statusPage = thread.createPage("Log-Cluster-FTSIndex", "");
        statusPage.putString("pyStatusWork", status);
        statusPage.putString("pyOperation", operation);
        // Stored upper-cased because resolveIndexEntry upper-cases the node id it compares
        // against.
        statusPage.putString(PY_NODE_ID, processPage.getString("pxSystemNodeID").toUpperCase());
        statusPage.putString("pxCreateOpName", userName);
        statusPage.putString("pxUpdateOpName", userName);
        statusPage.putString("pxCreateOperator", userId);
        statusPage.putString("pxUpdateOperator", userId);
        statusPage.putString("pxCreateSystemID", sysName);
        statusPage.putString("pxUpdateSystemID", sysName);
        statusPage.putString("pxCreateDateTime", currentTime);
        statusPage.putString("pxUpdateDateTime", currentTime);
        // Written first as the reindex label; for sync runs the next line overwrites it with the
        // sync label.
        statusPage.putString("pyLabel", "Re-indexing of " + indexName + "- classes started by " + userId);
        if (isSyncOp) {
            statusPage.putString("pyLabel", "Syncing of " + indexName + "- classes started by " + userId);
        }
        final String classList;
        // The mode chooses the description. ALL ignores the class list. INCLUDE and EXCLUDE embed
        // the list's toString, for example "Include List : [A, B]".
        if (IndexMode.ALL == mode) {
            classList = "All Classes";
        } else if (IndexMode.INCLUDE == mode) {
            classList = "Include List : " + classes.toString();
        } else {
            classList = "Exclude List : " + classes.toString();
        }

        // Caps the description at 255 characters: a 300-character list keeps its first 252
        // characters plus "...", which is 252 + 3 = 255.
        if (classList.length() > 255) {
            statusPage.putString("pyDescription", classList.substring(0, 252) + "...");
        } else {
            statusPage.putString("pyDescription", classList);
        }

        try {
            // A failed save is only logged, and the page is still returned, so the caller receives
            // a row that may not exist in the table.
            thread.getDatabase().save(statusPage, false, false);
        } catch (DatabaseException e) {
            oLog.error("Failed to create Log-Cluster-FTSIndex instance", e);
        }
        return statusPage;
    }

    /**
     * Callers change fields on a page from addIndexingLog and then call this method, which stamps
     * pxUpdateDateTime and saves; a DatabaseException is logged, not thrown.
     */
    public void updateIndexingLog(final ClipboardPage statusPage, final PRThread thread) {
        final String currentTime = thread.getDateTimeUtils().getCurrentTimeStamp();
        statusPage.putString("pxUpdateDateTime", currentTime);
        try {
            thread.getDatabase().save(statusPage, false, false);
        } catch (DatabaseException e) {
            oLog.error("Failed to update Log-Cluster-FTSIndex instance ", e);
        }
    }

    /**
     * Returns the row with the latest pxCommitDateTime, or null when the table has no rows of this
     * class.
     */
    public StringMap getLastIndexRequestEntry(final PRThread thread, final PRDataProviderForModules dataProvider){
        INativeSQLBuilder queryBuilder = ((NativeSQLBuilder) dataProvider.getNativeSQLBuilder()).setSecurityEnabled(false)
                .select(NativeSQL.field("PC0", "pyLabel", "pyLabel"), NativeSQL.field("PC0", "pyOperation", "pyOperation"),
                        NativeSQL.field("PC0", "pyDescription", "pyDescription"), NativeSQL.field("PC0", "pyStatusWork", "pyStatusWork"),
                        NativeSQL.field("PC0", "pxCreateOperator", "pxCreateOperator"),
                        NativeSQL.field("PC0", "pxCommitDateTime", "pxCommitDateTime"),NativeSQL.field("PC0", "pyErrorMessage", "pyErrorMessage"),
                        NativeSQL.field("PC0", PY_NODE_ID, "pyNodeId"))
                .from("Log-Cluster-FTSIndex", "PC0")
                .where(NativeSQL.filter("A", "PC0.pxObjClass", OperatorType.EQ, "Log-Cluster-FTSIndex", true))
                .filterLogic("A").orderBy(new SortType[]{SortType.DESC}, new Integer[]{6});
        List<StringMap> results = dataProvider.executeNativeSQL(queryBuilder, thread);
        if(!results.isEmpty()){
            return results.get(0);
        }
        return null;
    }

    @VisibleForTesting
    public void resolveIndexEntry(final PRThread thread, final PRDataProviderForModules dataProvider, final boolean isSync) {
        // A null index name makes getOperationType return the bare "Sync%" or "ReIndex%" pattern,
        // so this cancels open and cancelling rows of that run type for every index.
        resolveIndexEntryAsCancelledForType(thread, null, dataProvider, isSync);
    }

    /**
     * First step of a cancel: moves only OpenInProgress rows matching the operation pattern to
     * CancelInProgress and records the cancel message. The cancel or error resolvers then finish
     * those rows.
     */
    public void resolveIndexEntryAsCancelledInProgressForType(final PRThread thread, final String indexName, final PRDataProviderForModules dataProvider, final boolean isSync) {
        String op = getOperationType(indexName, isSync);
        try {
            INativeSQLBuilder queryBuilder = ((NativeSQLBuilder) dataProvider.getNativeSQLBuilder()).setSecurityEnabled(false)
                    .updateInClass("Log-Cluster-FTSIndex")
                    .updateForColumns(NativeSQL.updateField("pyStatusWork", STATUS_CANCEL_INPROGRESS)
                            , NativeSQL.updateField("pyErrorMessage", ERROR_MSG_CANCELLED))
                    .where(NativeSQL.filter("A", "pyOperation", OperatorType.LIKE, op, true)
                            , NativeSQL.filter("B", "pyStatusWork", OperatorType.EQ, STATUS_INPROGRESS, true))
                    .filterLogic("A AND B");
            dataProvider.executeNativeSQL(queryBuilder, thread);
        } catch (DatabaseException e) {
            oLog.error("Error while re-setting the batch/sync indexing entry", e);
        }
    }

    /**
     * Finishes a cancel by setting matching rows that are either OpenInProgress or
     * CancelInProgress to Resolved-Cancelled, so it also works when the intermediate step was
     * skipped.
     */
    public void resolveIndexEntryAsCancelledForType(final PRThread thread, final String indexName, final PRDataProviderForModules dataProvider, final boolean isSync) {
        String op = getOperationType(indexName, isSync);
        try {
            INativeSQLBuilder queryBuilder = ((NativeSQLBuilder) dataProvider.getNativeSQLBuilder()).setSecurityEnabled(false)
                    .updateInClass("Log-Cluster-FTSIndex")
                    .updateForColumns(NativeSQL.updateField("pyStatusWork", STATUS_CANCELLED)
                            , NativeSQL.updateField("pyErrorMessage", ERROR_MSG_CANCELLED))
                    .where(NativeSQL.filter("A", "pyOperation", OperatorType.LIKE, op, true)
                            , NativeSQL.filter("B", "pyStatusWork", OperatorType.EQ, STATUS_INPROGRESS, true)
                            , NativeSQL.filter("C", "pyStatusWork", OperatorType.EQ, STATUS_CANCEL_INPROGRESS, true))
                    .filterLogic("A AND (B OR C)");
            dataProvider.executeNativeSQL(queryBuilder, thread);
        } catch (DatabaseException e) {
            oLog.error("Error while re-setting the batch/sync indexing entry", e);
        }
    }

    /**
     * Uses the same row selection as the cancelled resolver but sets Resolved-Error with the
     * cancel-failed message, for cancels that did not succeed.
     */
    public void resolveIndexEntryAsErrorForType(final PRThread thread, final String indexName, final PRDataProviderForModules dataProvider, final boolean isSync) {
        String op = getOperationType(indexName, isSync);
        try {
            INativeSQLBuilder queryBuilder = ((NativeSQLBuilder) dataProvider.getNativeSQLBuilder()).setSecurityEnabled(false)
                    .updateInClass("Log-Cluster-FTSIndex")
                    .updateForColumns(NativeSQL.updateField("pyStatusWork", STATUS_ERROR)
                            , NativeSQL.updateField("pyErrorMessage", ERROR_MSG_CANCELLED_FAILED))
                    .where(NativeSQL.filter("A", "pyOperation", OperatorType.LIKE, op, true)
                            , NativeSQL.filter("B", "pyStatusWork", OperatorType.EQ, STATUS_INPROGRESS, true)
                            , NativeSQL.filter("C", "pyStatusWork", OperatorType.EQ, STATUS_CANCEL_INPROGRESS, true))
                    .filterLogic("A AND (B OR C)");
            dataProvider.executeNativeSQL(queryBuilder, thread);
        } catch (DatabaseException e) {
            oLog.error("Error while re-setting the batch/sync indexing entry", e);
        }
    }

    /**
     * Targets exactly one row by its instance key, with no status filter, so a row is marked
     * completed whatever its current status. pxUpdateDateTime takes the thread's timestamp, while
     * pxCommitDateTime is filled by the database's CurrentDateTime function.
     */
    public void resolveIndexEntryAsCompleteForType(final PRThread thread, final PRDataProviderForModules dataProvider, final String pzInsKey) {
        String currentTime = thread.getDateTimeUtils().getCurrentTimeStamp();
        try {
            INativeSQLBuilder queryBuilder = ((NativeSQLBuilder) dataProvider.getNativeSQLBuilder()).setSecurityEnabled(false)
                    .updateInClass("Log-Cluster-FTSIndex")
                    .updateForColumns(NativeSQL.updateField("pyStatusWork", STATUS_COMPLETED)
                            , NativeSQL.updateField("pxUpdateDateTime", currentTime)
                            , NativeSQL.updateFieldWithFunction("pxCommitDateTime", NativeSQL.function("CurrentDateTime")))
                    .where(NativeSQL.filter("A", "pzInsKey", OperatorType.EQ, pzInsKey, true))
                    .filterLogic("A");
            dataProvider.executeNativeSQL(queryBuilder, thread);
        } catch (DatabaseException e) {
            oLog.error("Error while re-setting the batch/sync indexing entry", e);
        }
    }

    /**
     * Sets the given status and message on this node's OpenInProgress rows whose operation starts
     * with "Sync" or "ReIndex". It returns true only when the provider hands back a non-empty
     * result list, and false on an empty or null list or a DatabaseException.
     */
    public boolean resolveIndexEntry(final PRThread thread, final String status, final String message, String nodeid, final PRDataProviderForModules dataProvider) {

        if (StringUtils.isBlank(nodeid)) {
            // A blank node id falls back to the current node, upper-cased to match how
            // addIndexingLog stores it.
            nodeid = thread.getNodePage().getString("pxSystemNodeID").toUpperCase();
        }
        try {
            INativeSQLBuilder queryBuilder = ((NativeSQLBuilder) dataProvider.getNativeSQLBuilder()).setSecurityEnabled(false)
                    .updateInClass("Log-Cluster-FTSIndex")
                    .updateForColumns(NativeSQL.updateField("pyStatusWork", status)
                            , NativeSQL.updateField("pyErrorMessage", message))
                    .where(NativeSQL.filter("A", PY_NODE_ID, OperatorType.EQ, nodeid.toUpperCase(), true)
                            , NativeSQL.filter("B", "pyStatusWork", OperatorType.EQ, STATUS_INPROGRESS, true)
                            , NativeSQL.filter("C", "pyOperation", OperatorType.LIKE, "Sync%", true)
                            , NativeSQL.filter("D", "pyOperation", OperatorType.LIKE, "ReIndex%", true))
                    .filterLogic("A AND B AND (C OR D)");
            List<StringMap> results = dataProvider.executeNativeSQL(queryBuilder, thread);
            if (null == results || results.isEmpty()) {
                return false;
            }
        } catch (DatabaseException e) {
            oLog.error("Error while re-setting the batch/sync indexing entry", e);
            return false;
        }
        return true;
    }

    @VisibleForTesting
    boolean isIndexingInProgress(final PRThread thread, final PRDataProviderForModules dataProvider) {
        // Passes a null index name and isSync false, so only reindex rows ("ReIndex%") count; open
        // sync rows do not make this return true.
        return !getIndexingInProgressEntriesForType(thread, null, dataProvider, false).isEmpty();
    }

    /**
     * Returns one map per OpenInProgress row whose operation matches the pattern for this index
     * and run type, each holding only the node id as pyNodeId.
     */
    public List<StringMap> getIndexingInProgressEntriesForType(final PRThread thread, final String indexName, final PRDataProviderForModules dataProvider, final boolean isSync) {
        String op = getOperationType(indexName, isSync);

        INativeSQLBuilder queryBuilder = ((NativeSQLBuilder) dataProvider.getNativeSQLBuilder()).setSecurityEnabled(false)
                .select(NativeSQL.field("QP", PY_NODE_ID, "pyNodeId"))
                .from("Log-Cluster-FTSIndex", "QP")
                .where(NativeSQL.filter("A", "QP.pyStatusWork", OperatorType.EQ, STATUS_INPROGRESS, true)
                        , NativeSQL.filter("B", "QP.pyOperation", OperatorType.LIKE, op, true))
                .filterLogic("A AND B");
        return dataProvider.executeNativeSQL(queryBuilder, thread);
    }

    public boolean isIndexingCancelInProgressForType(final PRThread thread, final String indexName, final PRDataProviderForModules dataProvider, final boolean isSync) {
        // True when at least one row for this index pattern and run type sits in CancelInProgress.
        return !getIndexingCancelInProgressForType(thread, indexName, dataProvider, isSync).isEmpty();
    }

    /**
     * Like the in-progress query but filters on CancelInProgress and also returns pzInsKey, so
     * callers can address each row individually.
     */
    private List<StringMap> getIndexingCancelInProgressForType(final PRThread thread, final String indexName, final PRDataProviderForModules dataProvider, final boolean isSync) {
        String op = getOperationType(indexName, isSync);

        INativeSQLBuilder queryBuilder = ((NativeSQLBuilder) dataProvider.getNativeSQLBuilder()).setSecurityEnabled(false)
                .select(NativeSQL.field("QP", PY_NODE_ID, "pyNodeId"), NativeSQL.field("QP", "pzInsKey", "pzInsKey"))
                .from("Log-Cluster-FTSIndex", "QP")
                .where(NativeSQL.filter("A", "QP.pyStatusWork", OperatorType.EQ, STATUS_CANCEL_INPROGRESS, true)
                        , NativeSQL.filter("C", "QP.pyOperation", OperatorType.LIKE, op, true))
                .filterLogic("A AND C");
        return dataProvider.executeNativeSQL(queryBuilder, thread);
    }

    /**
     * Returns every OpenInProgress sync or reindex row across all indexes, with its node id and
     * operation, using the fixed prefixes rather than getOperationType.
     */
    public List<StringMap> getIndexingInProgressEntries(final PRThread thread, final PRDataProviderForModules dataProvider) {
        INativeSQLBuilder queryBuilder = ((NativeSQLBuilder) dataProvider.getNativeSQLBuilder()).setSecurityEnabled(false)
                .select(NativeSQL.field("QP", PY_NODE_ID, "pyNodeId"), NativeSQL.field("QP", "pyOperation", "pyOperation"))
                .from("Log-Cluster-FTSIndex", "QP")
                .where(NativeSQL.filter("A", "QP.pyStatusWork", OperatorType.EQ, STATUS_INPROGRESS, true), NativeSQL.filter("B", "QP.pyOperation", OperatorType.LIKE, "Sync%", true), NativeSQL.filter("C", "QP.pyOperation", OperatorType.LIKE, "ReIndex%", true))
                .filterLogic("A AND (B OR C)");
        return dataProvider.executeNativeSQL(queryBuilder, thread);
    }

    /**
     * Builds the LIKE value for pyOperation. A null name gives "Sync%" or "ReIndex%". A name for
     * which IndexUtils.isOOTBIndex is true is used as given, for example "Sync-" plus that name.
     * Any other non-blank name collapses to "work-" when it starts with "work" and "data-"
     * otherwise, so "workitems" in reindex mode yields "ReIndex-work-". Both of these patterns
     * carry no wildcard.
     */
    private String getOperationType(final String indexName, final boolean isSync) {
        String op = isSync?"Sync%":"ReIndex%";
        String resolvedIndexName = indexName;
        if (!StringUtils.isBlank(resolvedIndexName) && !IndexUtils.isOOTBIndex(indexName)){
            resolvedIndexName = indexName.startsWith("work") ? "work-": "data-";
        }
        // A blank but non-null name skips the rewrite above yet still lands here, so it is
        // appended unchanged after the hyphen.
        if (resolvedIndexName != null){
            op = isSync?"Sync"+"-"+resolvedIndexName:"ReIndex"+"-"+resolvedIndexName;
        }
        return op;
    }
}
