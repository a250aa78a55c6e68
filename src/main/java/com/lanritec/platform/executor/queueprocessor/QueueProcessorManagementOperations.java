/*
 * Administrative contract for queue processors: summaries, requeueing and removal of broken
 * messages, removal and deferral of delayed messages, tracing, start and stop, status, lag and
 * clearing. Message-level calls take explicit IDs as varargs, while the all-messages forms take a
 * single string, and the database-backed calls may throw DatabaseException. Depending on the call,
 * a queue processor is addressed by instance name, class name, node ID or message class.
 */
package com.lanritec.platform.executor.queueprocessor;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.QueueProcessorManagementOperationsException;
import com.lanritec.belvarex.pub.context.QueueProcessorTraceException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.mgmt.QueueProcessorInstanceProvider;

public interface QueueProcessorManagementOperations
{
    String VERSION = "$Id:$";

    /**
     * Writes its result into the caller-supplied returnPage instead of returning a value, so the
     * caller must create that page and then read from it.
     */
    void getQueueProcessorSummary(PublicAPI pubapi, ClipboardPage returnPage);

    /**
     * Requeueing needs a QueueProcessorInstanceProvider, whereas the removal methods below do not
     * take one.
     */
    void requeueAllBrokenMessages(final String instanceName, final String className, final PublicAPI pubapi,
            QueueProcessorInstanceProvider qPProvider) throws DatabaseException, QueueProcessorManagementOperationsException;

    void requeueBrokenMessages(final String instanceName, final PublicAPI pubapi,
            QueueProcessorInstanceProvider qPProvider, final String... messageId)
            throws QueueProcessorManagementOperationsException;

    void removeAllBrokenMessages(final String instanceName, final String className, final PublicAPI pubapi)
            throws QueueProcessorManagementOperationsException, DatabaseException;

    void removeBrokenMessages(final PublicAPI pubapi, final String... messageId) throws DatabaseException;

    void removeDelayedMessages(final PublicAPI pubapi, final String... messageId) throws DatabaseException;

    void removeAllDelayedMessages(final String messageId, final PublicAPI pubapi)
            throws com.lanritec.belvarex.pub.database.DatabaseException, QueueProcessorManagementOperationsException;

    public void defer(final PublicAPI pubapi, final String... messageId) throws DatabaseException;

    public void deferAll(final PublicAPI pubapi, final String messageId) throws DatabaseException;

    /**
     * Both trace starters return a String and declare QueueProcessorTraceException, while
     * stopTraceRequest takes a trace key and declares no exception.
     */
    public String traceDedicatedQueueProcessor(final String nodeID, final PublicAPI api)
            throws QueueProcessorTraceException;

    public String traceStandardQueueProcessor(final String nodeID, final PublicAPI api)
            throws QueueProcessorTraceException;

    void stopTraceRequest(final String traceKey);

    public boolean startQueueProcessor(PublicAPI publicAPI, String messageClass)
            throws QueueProcessorManagementOperationsException;

    public boolean stopQueueProcessor(PublicAPI publicAPI, String messageClass)
            throws QueueProcessorManagementOperationsException;

    /**
     * Status comes back as a String here, whereas QueueProcessorDataflowManagement returns the
     * QueueProcessorStatus enum, whose fromName maps display names back to constants.
     */
    public String getQueueProcessorStatus(PublicAPI publicAPI, String messageClass)
            throws QueueProcessorManagementOperationsException;

    boolean isStreamServiceAvailable(PublicAPI publicAPI);

    public ClipboardPage getQueueProcessorDetails(PublicAPI publicAPI, final String messageClass);

    public long getLag(PublicAPI publicAPI, final String messageClass) throws QueueProcessorManagementOperationsException;

    public boolean clearMessages(PublicAPI publicAPI, String messageClass)
            throws QueueProcessorManagementOperationsException;

}
