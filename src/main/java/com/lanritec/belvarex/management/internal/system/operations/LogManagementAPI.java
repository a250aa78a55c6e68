/*
 * Adds or removes requestor and thread filters on a log appender by running a job through
 * executeOnAllNodes, and reports the outcome on a clipboard page. Each public method builds a
 * JobInformation that pairs a job class with its input, calls validateAccess, executes the job,
 * and then folds the per-node results into one http_status string. When any node did not succeed,
 * it also adds a node_wise_response map from node id to message. Exceptions are not propagated:
 * validation exceptions supply their own status, any other exception yields FAIL, and both add a
 * message to the page.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.AddRequestorAndThreadFilterJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.RemoveRequestorAndThreadFilterJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobs.AddRequestorAndThreadFilterJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.RemoveRequestorAndThreadFilterJob;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.priv.management.api.ILogManagementAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;

import java.util.HashMap;
import java.util.Map;

public class LogManagementAPI extends AbstractOperationsAPI implements ILogManagementAPI {

    private static final String VERSION = ModuleVersion.register("$Id: $");

    private static final LogHelper oLog = new LogHelper(LogManagementAPI.class);

    /**
     * Page key whose value is the HTTP status code written as decimal text, not as a number.
     */
    public static final String HTTP_STATUS = "http_status";

    /**
     * The single %s is filled with the rejected requestor id, which may be null or whitespace, so
     * a null id shows up as the text null.
     */
    private static final String INVALID_REQUESTOR_ID_MESSAGE = "Provided RequestorID: '%s' is not valid, try again by providing a valid RequestorID.";

    /**
     * Page key for the node-id-to-message map, which is set only when at least one node failed or
     * errored.
     */
    public static final String NODE_WISE_RESPONSE = "node_wise_response";

    /**
     * Constructs an Instance of this object.
     * 
     * @param aExecutor
     *            The {@link ClusterRemoteExecutor} instance.
     * @param aCurrentNodeId
     *            The NodeID of the current node.
     */
    public LogManagementAPI(ClusterRemoteExecutor aExecutor, String aCurrentNodeId) {
        super(aExecutor, aCurrentNodeId);
    }

    /**
     * Only the requestor id is checked here: a blank id returns INVALIDINPUT at once, with no job
     * built and no access check. The other arguments go to the job unchanged, and every outcome,
     * including exceptions, is recorded on the returned page.
     */
    @Override
    public ClipboardPage addRequestorAndThreadFilter(String aAppenderName, String aLogLevel, String aRequestorId,
            String aThreadName) {
        ClipboardPage responsePage = acquireClipboardPage();

        if (StringUtils.isBlank(aRequestorId)) {
            responsePage.putString(HTTP_STATUS, Integer.toString(PegaManagementResultBase.Status.INVALIDINPUT.getHttpStatus()));
            responsePage.addMessage(String.format(INVALID_REQUESTOR_ID_MESSAGE, aRequestorId));
        } else {
            // Access is validated before executeOnAllNodes, so a rejected caller never sends the
            // job to any node.
            try {
                // Prepare job input
                JobInformation<AddRequestorAndThreadFilterJobInput, String> job =
                        getAddRequestorAndThreadFilterJob(aAppenderName, aLogLevel, aRequestorId, aThreadName);
                // validate access
                validateAccess(job);
                // execute job on all nodes
                Map<String, ResultFromOneNode<String>> jobResultFromAllNodes = executeOnAllNodes(job, true);
                // populate result from all node
                populateResultFromAllNodesForAddRequestorAndThreadFilterJob(aAppenderName, aLogLevel, aThreadName,
                        responsePage, jobResultFromAllNodes);
            } catch (OperationsValidationException exception) {
                // This handler must come before the generic Exception handler because it is the
                // more specific type. Its status comes from the exception, and the text ends with
                // "with message: " so that the exception message can be appended.
                String message =
                        String.format("Failed to add filter to Appender: '%s', with LogLevel: '%s', RequestorID: '%s', ThreadName: '%s', with message: ",
                                aAppenderName, aLogLevel, aRequestorId, aThreadName);
                oLog.error(message, exception);
                responsePage.putString(HTTP_STATUS, Integer.toString(exception.getStatus().getHttpStatus()));
                responsePage.addMessage(message + exception.getMessage());
            } catch (Exception exception) {
                // Any other exception maps to FAIL, including one thrown while the node results
                // are being folded into the page.
                String message =
                        String.format("Failed to add filter to Appender: '%s', with LogLevel: '%s', RequestorID: '%s', ThreadName: '%s', with message: ",
                                aAppenderName, aLogLevel, aRequestorId, aThreadName);
                oLog.error(message, exception);
                responsePage.putString(HTTP_STATUS, Integer.toString(PegaManagementResultBase.Status.FAIL.getHttpStatus()));
                responsePage.addMessage(message + exception.getMessage());
            }
        }

        return responsePage;
    }

    /**
     * Add and remove jobs share the MANAGE_APPENDER_FILTER operation and a 45 second timeout.
     */
    private JobInformation<AddRequestorAndThreadFilterJobInput, String> getAddRequestorAndThreadFilterJob(
            String aAppenderName, String aLogLevel, String aRequestorId, String aThreadName) {
        AddRequestorAndThreadFilterJobInput jobInput =
                new AddRequestorAndThreadFilterJobInput(aAppenderName, aLogLevel, aRequestorId, aThreadName);
        JobInformation<AddRequestorAndThreadFilterJobInput, String> jobInfo =
                new JobInformation<AddRequestorAndThreadFilterJobInput, String>(AddRequestorAndThreadFilterJob.class, jobInput);
        jobInfo.setOperation(LogManagement.MANAGE_APPENDER_FILTER);
        jobInfo.setJobTimeoutInSeconds(45);
        return jobInfo;
    }

    /**
     * Each node falls into one of three outcomes. A successful run with a blank result string is a
     * success. A successful run with a non-blank result is a failure, and that text is the node's
     * reason. A run that did not complete is an error. For example, if node A returns blank and
     * node B returns "appender not found", isSuccess and isFailure are set, the status is PARTIAL,
     * and the map holds A mapped to an empty string and B mapped to its failure message.
     */
    private void populateResultFromAllNodesForAddRequestorAndThreadFilterJob(String aAppenderName, String aLogLevel,
            String aThreadName, ClipboardPage responsePage,
            Map<String, ResultFromOneNode<String>> jobResultFromAllNodes) {
        boolean isSuccess = false, isFailure = false, isError = false;
        // Successful nodes are stored with an empty string, so when the map is attached it lists
        // every node, not only the failing ones.
        Map<String, String> httpStatusForNodes = new HashMap<String, String>();

        // iterate through all nodes results
        for (Map.Entry<String, ResultFromOneNode<String>> entry : jobResultFromAllNodes.entrySet()) {
            ResultFromOneNode<String> jobResultFromOneNode = entry.getValue();
            if (jobResultFromOneNode.isOperationSuccess()) {
                // Get error message(if any) for individual node
                String result = jobResultFromOneNode.getResultObject();
                // A blank result string means the node reported no error for the filter change.
                if (StringUtils.isBlank(result)) {
                    if (oLog.isDebugEnabled()) {
                        oLog.debug(String.format(
                                "Added requestor and thread filter to Appender: '%s', with LogLevel: '%s', ThreadName: '%s' on Node: '%s'",
                                aAppenderName, aLogLevel, aThreadName, entry.getKey()));
                    }
                    isSuccess = true;
                    httpStatusForNodes.put(entry.getKey(), "");
                } else {
                    String message =
                            String.format(
                                    "Failed to add requestor and thread filter to Appender: '%s', with LogLevel: '%s', ThreadName: '%s' on Node: '%s', with message: %s",
                                    aAppenderName, aLogLevel, aThreadName, entry.getKey(), result);
                    if (oLog.isDebugEnabled()) {
                        oLog.debug(message);
                    }
                    isFailure = true;
                    httpStatusForNodes.put(entry.getKey(), message);
                }
            } else {
                // The job itself did not succeed on this node, so there is no node-side text, and
                // the message only asks the caller to retry.
                String message =
                        String.format(
                                "Failed to add requestor and thread filter to Appender: '%s', with LogLevel: '%s', ThreadName: '%s' on Node: '%s', try again after some time.",
                                aAppenderName, aLogLevel, aThreadName, entry.getKey());
                if (oLog.isDebugEnabled()) {
                    oLog.debug(message);
                }
                isError = true;
                httpStatusForNodes.put(entry.getKey(), message);
            }
        }

        // Set status
        if (isSuccess && (!isFailure && !isError)) { // Success case
            responsePage.putString(HTTP_STATUS, Integer.toString(PegaManagementResultBase.Status.SUCCESS.getHttpStatus()));
        } else if (isSuccess && (isFailure || isError)) { // Partial Success
            responsePage.putString(HTTP_STATUS, Integer.toString(PegaManagementResultBase.Status.PARTIAL.getHttpStatus()));
        } else { // Total Failure
            responsePage.putString(HTTP_STATUS, Integer.toString(PegaManagementResultBase.Status.FAIL.getHttpStatus()));
        }

        // Setting node level response in case of failures.
        if (isFailure || isError) {
            responsePage.putObject(NODE_WISE_RESPONSE, httpStatusForNodes);
        }

    }

    /**
     * The requestor id goes to the job without the blank check that the add path performs. The
     * rest of the flow, access check, execution on all nodes and exception-to-status mapping, is
     * the same as in addRequestorAndThreadFilter.
     */
    @Override
    public ClipboardPage removeRequestorAndThreadFilter(String aAppenderName, String aRequestorId) {
        ClipboardPage responsePage = acquireClipboardPage();

        try {
            // Prepare job input
            JobInformation<RemoveRequestorAndThreadFilterJobInput, String> job =
                    getRemoveRequestorAndThreadFilterJob(aAppenderName, aRequestorId);
            // validate access
            validateAccess(job);
            // execute job on all nodes
            Map<String, ResultFromOneNode<String>> jobResultFromAllNodes = executeOnAllNodes(job, true);
            // populate result from all node
            populateResultFromAllNodesForRemoveRequestorAndThreadFilterJob(aAppenderName, responsePage,
                    jobResultFromAllNodes);
        } catch (OperationsValidationException exception) {
            String message =
                    String.format("Failed to remove requestor and thread filter from Appender: '%s', with RequestorID: '%s', with message: ",
                            aAppenderName, aRequestorId);
            oLog.error(message, exception);
            responsePage.putString(HTTP_STATUS, Integer.toString(exception.getStatus().getHttpStatus()));
            responsePage.addMessage(message + exception.getMessage());
        } catch (Exception exception) {
            String message =
                    String.format("Failed to remove requestor and thread filter from Appender: '%s', with RequestorID: '%s', with message: ",
                            aAppenderName, aRequestorId);
            oLog.error(message, exception);
            responsePage.putString(HTTP_STATUS, Integer.toString(PegaManagementResultBase.Status.FAIL.getHttpStatus()));
            responsePage.addMessage(message + exception.getMessage());
        }

        return responsePage;
    }

    /**
     * The remove input carries only the appender name and the requestor id, with no log level or
     * thread name.
     */
    private JobInformation<RemoveRequestorAndThreadFilterJobInput, String> getRemoveRequestorAndThreadFilterJob(
            String aAppenderName, String aRequestorId) {
        RemoveRequestorAndThreadFilterJobInput jobInput =
                new RemoveRequestorAndThreadFilterJobInput(aAppenderName, aRequestorId);
        JobInformation<RemoveRequestorAndThreadFilterJobInput, String> jobInfo =
                new JobInformation<RemoveRequestorAndThreadFilterJobInput, String>(
                        RemoveRequestorAndThreadFilterJob.class, jobInput);
        jobInfo.setOperation(LogManagement.MANAGE_APPENDER_FILTER);
        jobInfo.setJobTimeoutInSeconds(45);
        return jobInfo;
    }

    /**
     * The aggregation rules are the same as for the add job: blank result means success, non-blank
     * means failure, and a run that did not succeed means error. Only the message wording differs,
     * and a run that did not succeed reports that remote job execution failed.
     */
    private void populateResultFromAllNodesForRemoveRequestorAndThreadFilterJob(String aAppenderName,
            ClipboardPage responsePage, Map<String, ResultFromOneNode<String>> jobResultFromAllNodes) {
        boolean isSuccess = false, isFailure = false, isError = false;
        Map<String, String> httpStatusForNodes = new HashMap<String, String>();
        // iterate through all nodes results
        for (Map.Entry<String, ResultFromOneNode<String>> entry : jobResultFromAllNodes.entrySet()) {
            ResultFromOneNode<String> jobResultFromOneNode = entry.getValue();
            if (jobResultFromOneNode.isOperationSuccess()) {
                // Get error message(if any) for individual node
                String result = jobResultFromOneNode.getResultObject();
                if (StringUtils.isBlank(result)) {
                    if (oLog.isDebugEnabled()) {
                        oLog.debug(String.format(
                                "Removed requestor and thread filter from Appender: '%s' on Node: '%s'",
                                aAppenderName, entry.getKey()));
                    }
                    isSuccess = true;
                    httpStatusForNodes.put(entry.getKey(), "");
                } else {
                    String message =
                            String.format(
                                    "Failed to remove requestor and thread filter from Appender: '%s' on Node: '%s', with message: %s",
                                    aAppenderName, entry.getKey(), result);
                    if (oLog.isDebugEnabled()) {
                        oLog.debug(message);
                    }
                    isFailure = true;
                    httpStatusForNodes.put(entry.getKey(), message);
                }
            } else {
                String message =
                        String.format(
                                "Failed to remove requestor and thread filter from Appender: '%s' on Node: '%s', remote job execution failed.",
                                aAppenderName, entry.getKey());
                if (oLog.isDebugEnabled()) {
                    oLog.debug(message);
                }
                isError = true;
                httpStatusForNodes.put(entry.getKey(), message);
            }
        }

        // Set status
        if (isSuccess && (!isFailure && !isError)) { // Success case
            responsePage.putString(HTTP_STATUS, Integer.toString(PegaManagementResultBase.Status.SUCCESS.getHttpStatus()));
        } else if (isSuccess && (isFailure || isError)) { // Partial Success
            responsePage.putString(HTTP_STATUS, Integer.toString(PegaManagementResultBase.Status.PARTIAL.getHttpStatus()));
        } else { // Total Failure
            responsePage.putString(HTTP_STATUS, Integer.toString(PegaManagementResultBase.Status.FAIL.getHttpStatus()));
        }

        // Setting node level response in case of failures.
        if (isFailure || isError) {
            responsePage.putObject(NODE_WISE_RESPONSE, httpStatusForNodes);
        }
    }

    /**
     * Each public call takes one new page from the factory and hands it back to the caller. The
     * method is protected, so a subclass can supply the page another way.
     */
    protected ClipboardPage acquireClipboardPage() {
        return ClipboardPageFactory.acquire();
    }

}
