/*
 * Stores presence sessions and operator attributes in the engine database through
 * PresenceDatabaseDAO. Each write that changes one operator's data is bracketed by
 * lockController.lock and unlock on the operator and tenant ids, with the unlock in a finally
 * block. Presence events are published through PresenceEventPublishUtility after a write succeeds.
 * Some calls can run without a current PRThread. When mThreadProvider yields null, the work runs
 * inside presenceUtils.executeWithBatchRequestor for a tenant; otherwise it runs directly.
 * initialize must be called first so that the lock controller's map exists.
 */
package com.lanritec.platform.presence.datastore.database;

import com.google.common.base.Stopwatch;
import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RuleSaveNotSupportedException;
import com.lanritec.belvarex.pub.presence.PresenceException;
import com.lanritec.belvarex.pub.presence.PresenceRecord;
import com.lanritec.belvarex.pub.presence.PresenceRecord.State;
import com.lanritec.belvarex.pub.presence.PresenceStandardAttributes;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.presence.IPresenceSessionStateChange;
import com.lanritec.platform.presence.OperatorPresenceUtils;
import com.lanritec.platform.presence.PresenceDataGrid;
import com.lanritec.platform.presence.PresencePreProcessInfo;
import com.lanritec.platform.presence.PresenceRecordInternal;
import com.lanritec.platform.presence.RecordProcessorFactory;
import com.lanritec.platform.presence.daemon.PresenceSessionStateChange;
import com.lanritec.platform.presence.query.IPresenceQueryEngine;
import com.lanritec.platform.presence.recordprocessors.PresenceEventPublishUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Presence storage tied to engine database. It uses distributed map to synchronize access across nodes.
 */
public class PresenceDataGridDatabase implements PresenceDataGrid
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(PresenceDataGridDatabase.class);
    private PresenceDatabaseDAO mDAO;
    private RecordProcessorFactoryDatabase factory;
    private final OperatorPresenceUtils presenceUtils;
    private DataGridLockController lockController;
    private Supplier<PRThread> mThreadProvider;
    /**
     * Class name passed to defragmentTableForClass by defragmentPresenceSessions.
     */
    private final String CLASS_NAME = "DATA-OPERATORPRESENCE-SESSION";

    @Inject
    public PresenceDataGridDatabase(PresenceDatabaseDAO aDAO, DataGridLockController lockController,
                                    RecordProcessorFactoryDatabase factory,
                                    OperatorPresenceUtils presenceUtils,
                                    Supplier<PRThread> aThreadProvider)
    {
        this.mDAO = aDAO;
        this.lockController = lockController;
        this.factory = factory;
        this.presenceUtils = presenceUtils;
        this.mThreadProvider = aThreadProvider;
    }

    @Override
    public void initialize() {
        // Sets up the lock map, which every locking method below depends on.
        lockController.initialize();
    }

    @Override
    public PresenceRecordInternal getPresenceRecord(String aOperatorId, String aTenantId, String aCategory) {

        // The operator id is lowercased before the lookup; when the DAO's Optional is empty, the
        // result is null.
        return (PresenceRecordInternal)mDAO.getPresenceRecord(aOperatorId.toLowerCase(), aTenantId, aCategory).orElse(null);
    }

    @Override
    public List<PresenceRecord> query(String aQueryString, String[] aArguments, String aCategory) {
        return null;
    }

    @Override
    public void setAttributes(PresenceRecord aPresenceRecord) {

    }

    @Override
    public String getCacheName() {
        return null;
    }

    /** {@inheritDoc} **/
    @Override
    public boolean replace(String customCategory, RecordProcessorFactory.Type processorType, PresencePreProcessInfo preProcessInfo) {
        // AddAttributes requests return false at once, without building a processor or taking a
        // lock.
        if (processorType == RecordProcessorFactory.Type.AddAttributes) {
            return false;
        }
        RecordProcessorDatabase processor = factory.create(processorType, preProcessInfo);
        return replace(processorType, processor, preProcessInfo);
    }

    private boolean replace(RecordProcessorFactory.Type processorType, RecordProcessorDatabase processor,
                            PresencePreProcessInfo preProcessInfo) {
        final String operatorId = preProcessInfo.getOperatorId();
        String tenantId = preProcessInfo.getTenantId();
        String requestorId = preProcessInfo.getRequestorId();
        // The lock covers the read, the processing and the save, so two nodes cannot interleave
        // changes to the same operator and tenant.
        lockController.lock(operatorId, tenantId);
        oLog.debug("replacing session for operator %s, tenantHash: %s, requestorId: %s", operatorId, tenantId, requestorId);
        boolean isReplaceSuccessful = false;
        try {
            SessionRecord sessionRecord = mDAO.getSessionInformation(requestorId);
            // A fetched record with no requestor id is treated as new, which makes
            // saveSessionRecord insert rather than update.
            boolean isNewSession = sessionRecord.getRequestorID() == null;
            // When process returns false, nothing is saved, the result stays false and postProcess
            // is skipped.
            if (processor.process(sessionRecord)) {
                 isReplaceSuccessful = saveSessionRecord(sessionRecord, processorType, isNewSession);
            }
        } finally {
            // This runs even if the DAO or the processor throws, so the exception propagates with
            // the lock already released.
            lockController.unlock(operatorId, tenantId);
        }
        if (isReplaceSuccessful) {
            // postProcess runs only after a successful save and after the lock is released.
            processor.postProcess();
        }
        return isReplaceSuccessful;
    }

    /**
     * RemoveSession always deletes, whatever isNewSession is. Otherwise a new session is inserted
     * and an existing one updated. Only RuleSaveNotSupportedException becomes false; other
     * exceptions propagate to the caller.
     */
    private boolean saveSessionRecord(SessionRecord sessionRecord, RecordProcessorFactory.Type processorType, boolean isNewSession) {
        try {
            if (processorType == RecordProcessorFactory.Type.RemoveSession) {
                mDAO.deleteSessionRecord(sessionRecord);
            } else if(isNewSession) {
                mDAO.insertSessionRecord(sessionRecord);
            } else {
                mDAO.updateSessionRecord(sessionRecord);
            }
            return true;
        } catch (RuleSaveNotSupportedException ex) {
            oLog.error("Failed to update session record", ex);
            return false;
        }
    }

    /* (non-Javadoc)
     * @see com.lanritec.platform.presence.PresenceDataGrid#deletePresenceRecord(String)
     */
    @Override
    public List<IPresenceSessionStateChange> deletePresenceRecord(String operatorId) {
        oLog.debug("Deleting presence record for operator %s", operatorId);
        // Filled inside the batch-requestor lambda and returned to the caller afterwards.
        List<IPresenceSessionStateChange> stateChanges = new ArrayList<>();
        // The lock uses the default shared tenant name, so its key differs from the keys that
        // tenant-specific methods lock for the same operator.
        lockController.lock(operatorId, TenantIdentifier.oDefaultShared.getTenantName());
        try {
            presenceUtils.executeWithBatchRequestor((aRequestor, aBase1, aBase2, aInputs, aInfo) -> {
                // The records are read before the delete so that each one's prior state can be
                // reported.
                List<SessionRecord> sessionRecords = mDAO.getOperatorSessionRecords(operatorId);
                if(sessionRecords != null && !sessionRecords.isEmpty()) {
                    oLog.debug("Deleting session records %s for operator %s", sessionRecords.size(), operatorId);
                    mDAO.deleteOperatorSessions(operatorId);
                    for(SessionRecord session : sessionRecords) {
                        // Adds one change from the session's previous state to OFFLINE per deleted
                        // session; three sessions give three entries.
                        stateChanges.add(new PresenceSessionStateChange(session.getRequestorID(), session.getState(),
                                        PresenceRecord.State.OFFLINE));
                    }
                }
                return null;
            }, TenantIdentifier.oDefaultShared.getTenantName());
        } catch(PRException e) {
            oLog.error(e, "Error in deleting presence record for operator with id %s ", operatorId);
        } finally {
            lockController.unlock(operatorId, TenantIdentifier.oDefaultShared.getTenantName());
        }
        return stateChanges;
    }

    /**
     * Returns the presence records for the given requestor ids.
     *
     * @param requestorIds
     * @return list of presence records.
     */
    @Override
    public List<? extends PresenceRecord> getPresenceRecordsByRequestorIds(List<String> requestorIds)
    {
        List<SessionRecord> results = mDAO.getSessionRecords(requestorIds);
        return results.stream().map((session) -> {
            // Each session becomes its own record, carrying the session's operator id and state
            // and no logged-in time, so two sessions of one operator give two records.
            OperatorRecord operatorRecord  = new OperatorRecord(session.mOperatorID, session.mState, null);
            return new PresenceRecordDatabase(operatorRecord, Arrays.asList(session));
        }).collect(Collectors.toList());
    }

    @Override
    public Optional<PresenceRecord.Session> getSessionRecord(String requestorId) {
        // No lock is taken here. The built Session copies fields straight from the DAO's record,
        // and the returned Optional is always present.
        SessionRecord session = mDAO.getSessionInformation(requestorId);

        PresenceRecord.Session presenceSession = new PresenceRecord.Session.Builder()
                                                     .setRequestorId(session.getRequestorID())
                                                     .setDevice(session.getDevice())
                                                     .setIsAPassivatedSession(session.getIsPassivated())
                                                     .setNodeId(session.getNodeId())
                                                     .setState(session.getState())
                                                     .build();

        return Optional.of(presenceSession);
    }


    /** {@inheritDoc}
     * @throws PresenceException **/
    @Override
    public boolean setAttributes(String aOperatorId, String aTenantId, ClipboardPage aCustomAttributesPage)
                    throws PresenceException
    {
        boolean isSuccess = false;
        lockController.lock(aOperatorId, aTenantId);

        try {

            //use operator ID from method parameter
            aCustomAttributesPage.putString(PresenceStandardAttributes.OPERATOR_ID.getColumnName(), aOperatorId);

            isSuccess = mDAO.saveCustomAttributes(aCustomAttributesPage);
            if (isSuccess) {
                // Published only on a successful save and while the lock is still held; the
                // category passed is the page's pxObjClass value.
                PresenceEventPublishUtility.triggerPresencePublishEvent(aOperatorId, aTenantId, aCustomAttributesPage.getString("pxObjClass"), false, true);
            }

        } finally {
            lockController.unlock(aOperatorId, aTenantId);
        }

        return isSuccess;
    }

    /** {@inheritDoc} **/
    @Override
    public boolean clearAttributes(String aOperatorId, String aTenantId, String aCustomCategoryName)
    {
        oLog.debug("Clearing attributes for operator %s, tenant id %s, custom category %s", aOperatorId, aTenantId, aCustomCategoryName);
        boolean isSuccess = false;

        lockController.lock(aOperatorId, aTenantId);

        try{
            // One DAO call both validates the category and deletes it for the operator; its
            // boolean drives the event and the result.
            isSuccess = mDAO.validateAndDeleteCustomCategory(aCustomCategoryName, aOperatorId);
            if (isSuccess) {
                PresenceEventPublishUtility.triggerPresencePublishEvent(aOperatorId, aTenantId, aCustomCategoryName, false, true);
            }
        }
        finally {
            lockController.unlock(aOperatorId, aTenantId);

        }
        oLog.debug("Clearing attributes for operator %s, tenant id %s, custom category %s, isSuccessful %s", aOperatorId, aTenantId, aCustomCategoryName, isSuccess);

        return isSuccess;
    }

    /** {@inheritDoc} **/
    @Override
    public void cleanupExpiredPassivatedSessions(List<String> requestorIds)
    {
        oLog.debug("Cleaning the requestors from presence, requestor Ids : %s", requestorIds);
        // No lock is taken; the rows are removed directly by requestor id.
        mDAO.deleteSessions(requestorIds);
    }

    @Override
    public boolean updateStateToDisconnected(String disconnectedRequestorId, String operatorId, String tenantId, String nodeId) {
        boolean isUpdateSuccessful = false;
        lockController.lock(operatorId, tenantId);
        try {
            // Without a current thread, the update runs inside a batch requestor for this tenant;
            // the cast unboxes the lambda's Boolean result.
            if(mThreadProvider.get() == null) {
                isUpdateSuccessful = (boolean) presenceUtils.executeWithBatchRequestor((aRequestor, aBase1, aBase2, aInputs, aInfo) ->
                    updateRequestorStateToDisconnectedAndPublish(disconnectedRequestorId, operatorId,
                                                                 tenantId, nodeId), tenantId);
            } else {
                    isUpdateSuccessful = updateRequestorStateToDisconnectedAndPublish(disconnectedRequestorId, operatorId,
                                                                                      tenantId, nodeId);
            }

        } catch(PRException e) {
            oLog.error(e, "Error in updating presence record for session with requestor id %s, operator id %s and tenant id %s",
                            disconnectedRequestorId, operatorId, tenantId);
        } finally {
            lockController.unlock(operatorId, tenantId);
        }
        return isUpdateSuccessful;
    }

    protected boolean updateRequestorStateToDisconnectedAndPublish(String disconnectedRequestorId, String operatorId,
                                                                   String tenantId,
                                                                   String nodeId) {
        // The event and the publish happen only when the DAO reports that a row changed; otherwise
        // the method returns false.
        if (mDAO.updateStateToDisconnected(disconnectedRequestorId, nodeId)) {
            oLog.debug("Marking session to DISCONNECTED for requestor %s, node Id %s",
                            disconnectedRequestorId, nodeId);
            PresenceEventPublishUtility.triggerSessionStateChangeEvent(Arrays.asList(new PresenceSessionStateChange(
                            disconnectedRequestorId, State.ACTIVE, State.DISCONNECTED)));
            String operatorIdLocal = operatorId;
            // A blank operator id is replaced by the one stored on the session, so the standard
            // publish names a real operator.
            if (StringUtils.isBlank(operatorId)) {
                operatorIdLocal = mDAO.getSessionInformation(disconnectedRequestorId).getOperatorID();
            }
            PresenceEventPublishUtility.triggerPublishForStandardEvent(operatorIdLocal, tenantId);
            return true;
        }
        return false;
    }

    @Override
    public boolean updateSessionOnReconnect(String aRequestorId, String aOperatorID, String aTenantID, String aNodeId) {
        oLog.debug("Marking session to RECONNECT for requestor %s, operator id %s, tenantId %s, node Id %s", aRequestorId, aOperatorID, aTenantID, aNodeId);
        boolean isUpdateSuccessful = false;
        lockController.lock(aOperatorID, aTenantID);

        try {
            // Unlike updateStateToDisconnected, this always goes through a batch requestor,
            // whether or not a thread is present.
            isUpdateSuccessful = (boolean)presenceUtils.executeWithBatchRequestor((aRequestor, aBase1, aBase2, aInputs, aInfo) -> {
                if (mDAO.updateStateToActiveOnReconnect(aRequestorId, aNodeId)) {
                    oLog.debug("Marking session to ACTIVE for requestor %s, node Id %s", aRequestorId, aNodeId);
                    PresenceEventPublishUtility.triggerSessionStateChangeEvent(Arrays.asList(new PresenceSessionStateChange(aRequestorId,
                                    State.DISCONNECTED, State.ACTIVE)));
                    PresenceEventPublishUtility.triggerPublishForStandardEvent(aOperatorID, aTenantID);
                    return true;
                }
            return false;
            }, aTenantID);
        }
        catch(PRException e)
        {
            oLog.error(e, "Error in updating presence record for session with requestor id %s, operator id %s and tenant id %s",
                            aRequestorId, aOperatorID, aTenantID);
        }
        finally {
            lockController.unlock(aOperatorID, aTenantID);
        }
        oLog.debug("Marking session to ACTIVE for requestor %s, node Id %s, isSuccessful %s", aRequestorId, aNodeId, isUpdateSuccessful);
        return isUpdateSuccessful;
    }

    /**
     * Gets active sessions for an operator id using a requestor Id.
     * @param requestorId
     * @return
     */
    @Override
    public Optional<PresenceRecord> activeSessionsForAnOperatorUsingRequestorId(String requestorId){


        // With a current thread the query runs directly. Otherwise it runs in a batch requestor
        // under the default shared tenant, and any exception is logged and rethrown wrapped in
        // RuntimeException.
        if(mThreadProvider.get() != null){
            oLog.debug("Thread already existing for getting total active sessions for requestor Id %s", requestorId);
            return getSessionsForOperatorUsingRequestorId(requestorId);
        }

        oLog.debug("Thread does not exists for getting total active sessions for requestor Id %s, creating batch requestor", requestorId);
        try{
          return  (Optional<PresenceRecord>)presenceUtils.executeWithBatchRequestor((aRequestor, aBase1, aBase2, aInputs, aInfo) -> {
            return  getSessionsForOperatorUsingRequestorId(requestorId);
            }, TenantIdentifier.oDefaultShared.getTenantName());
        }
        catch(Exception e){
            oLog.error("Exception occurred in fetching active sessions for requestor id %s", requestorId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Get active sessions information for an operator id.
     * @param operatorId
     * @param tenantHash
     * @return
     */
    @Override
    public Optional<PresenceRecord> activeSessionsForAnOperatorUsingOperatorId(String operatorId, String tenantHash) {
        List<SessionRecord> allSessions = mDAO.activeSessionsForAnOperatorUsingOperatorId(operatorId, tenantHash);
        // CollectionUtils.isEmpty is true for both a null and an empty list, so either gives
        // Optional.empty.
        if (CollectionUtils.isEmpty(allSessions)) {
            return Optional.empty();
        }
        // The operator id comes from the first session and the state is fixed to ACTIVE, with no
        // logged-in time; all sessions are attached to the one record.
        OperatorRecord operatorRecord  = new OperatorRecord(allSessions.get(0).getOperatorID(), State.ACTIVE, null);
        return Optional.of(new PresenceRecordDatabase(operatorRecord, allSessions));
    }

    private Optional<PresenceRecord> getSessionsForOperatorUsingRequestorId(String requestorId){
        List<SessionRecord> allSessions = mDAO.activeSessionsForAnOperatorUsingRequestorId(requestorId);
        if (CollectionUtils.isEmpty(allSessions))
        {
            return Optional.empty();
        }
        OperatorRecord operatorRecord  = new OperatorRecord(allSessions.get(0).getOperatorID(), State.ACTIVE, null);
        return Optional.of(new PresenceRecordDatabase(operatorRecord, allSessions));
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public IPresenceQueryEngine getPresenceQueryEngine()
    {
        return null;
    }

    @Override
    public List<? extends PresenceRecord> getPresenceRecordsByNodeId(String aNodeId) {
        return null;
    }

    @Override
    public void removeAllActiveSessionsFromNonActiveNodes(List<String> oldNodes, List<String> currentActiveNodes) {
        // Delegates only the current active node list.
        clearPresenceSessionsOfNonActiveNodes(currentActiveNodes);
    }

    @Override
    public void clearPresenceSessionsOfNonActiveNodes(List<String> activeNodeIds) {

        // Follows the same thread check as the other methods; a failure inside the batch requestor
        // is rethrown wrapped in RuntimeException.
        if(mThreadProvider.get() != null){
            removeSessions(activeNodeIds);
        }
        else{
            try{
                presenceUtils.executeWithBatchRequestor((aRequestor, aBase1, aBase2, aInputs, aInfo) -> {
                    removeSessions(activeNodeIds);
                    return 0;
                }, TenantIdentifier.oDefaultShared.getTenantName());
            }
            catch(Exception e){
                throw new RuntimeException(e);
            }
        }
    }

    private void removeSessions(List<String> activeNodeIds) {
        oLog.debug("Retaining the records in presence for node(s) : %s", activeNodeIds);
        try{
            // Only the active-session deletions are counted, and only they produce events; the
            // non-active deletions are not counted.
            int deletedActiveRecordsCount = mDAO.removeActiveSessionsFromNonActiveNodes(activeNodeIds);
            mDAO.removeNonActiveSessionsFromNonActiveNodes(activeNodeIds);

            List<IPresenceSessionStateChange> aStateChanges = new ArrayList<>();
            // rangeClosed(1, n) yields n entries, so 3 deleted active sessions give 3 ACTIVE to
            // OFFLINE changes with empty requestor ids; a count of 0 publishes an empty list.
            IntStream.rangeClosed(1, deletedActiveRecordsCount).forEach(i -> aStateChanges.add(new PresenceSessionStateChange("",
                                                                                               State.ACTIVE, State.OFFLINE)));

            PresenceEventPublishUtility.triggerSessionStateChangeEvent(aStateChanges);
        }
        catch (Exception e){
            // Any failure is logged and not rethrown, so callers see no error.
            oLog.error("Error while retaining the presence records for given node(s) : ", e);
        }

    }

    @Override
    public List<PresenceRecord> getAllPresenceRecords(String customCategory) {
        return mDAO.getAllPresenceRecords(customCategory);
    }

    @Override
    public void defragmentPresenceSessions() throws DatabaseException
    {
        oLog.debug("Defrag for PR_DATA_OP_SESSION started.");
        // The stopwatch covers only the defragment call. The elapsed time is logged on success,
        // and a DatabaseException is logged and rethrown. mThreadProvider must supply a thread
        // here, because its database is used directly.
        Stopwatch stopwatch = Stopwatch.createUnstarted();
        try
        {
            stopwatch.start();
            ((EngineDatabase) mThreadProvider.get().getDatabase()).defragmentTableForClass(CLASS_NAME);
            stopwatch.stop();
        }
        catch (DatabaseException e)
        {
            oLog.error("Exception while defragmenting PR_DATA_OP_SESSION table", e);
            throw e;
        }
        oLog.debug("Defrag for PR_DATA_OP_SESSION ended. Total time elapsed : %s milliseconds.",
                   stopwatch.elapsed(TimeUnit.MILLISECONDS));
    }

    @Override
    public void clearSessions(String nodeId) {
        oLog.debug("Deleting the records in presence for node : %s", nodeId);
        try{

            // A one-element array carries the count out of the lambda, which can only capture
            // effectively final locals.
            int[] deletedActiveRecordsCount = new int[1];
            presenceUtils.executeWithBatchRequestor((aRequestor, aBase1, aBase2, aInputs, aInfo) -> {
                try {
                    deletedActiveRecordsCount[0] = mDAO.deleteActiveSessions(nodeId);
                    mDAO.deleteNonActiveSessions(nodeId);
                } catch (RuleSaveNotSupportedException ex) {
                    oLog.error("Could not remove presence sessions ", ex);
                }
                return 0;
            }, TenantIdentifier.oDefaultShared.getTenantName());
            List<IPresenceSessionStateChange> aStateChanges = new ArrayList<>();
            // Events are built and published after the batch requestor returns; for example, 2
            // deleted active sessions give 2 ACTIVE to OFFLINE changes.
            IntStream.rangeClosed(1, deletedActiveRecordsCount[0]).forEach(i -> aStateChanges.add(new PresenceSessionStateChange("",
                                                                                                   State.ACTIVE, State.OFFLINE)));

            PresenceEventPublishUtility.triggerSessionStateChangeEvent(aStateChanges);
        }
        catch (Exception e){
            // Errors from the batch requestor or from publishing are logged and not rethrown.
            oLog.error("Error while deleting the presence records for given node : ", e);
        }
    }
}
