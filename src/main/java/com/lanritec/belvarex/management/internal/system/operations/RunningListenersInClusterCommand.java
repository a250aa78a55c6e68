/*
 * Collects running-listener details from every node of the cluster into one page list. It wraps
 * the job class, its input and the operation in a JobInformation and sends it to all nodes through
 * a ClusterManagementRemoteStub built on the given executor. Each successful node's serialized
 * result page is then merged into one shared page by RunningListenersOnLocalNodeCommand. A failure
 * to dispatch and a failure on a single node are both logged and added as messages on the returned
 * page, so callers get a page back in every case, possibly holding only part of the results.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.management.internal.system.operations.jobinput.SystemOperationsJobInput;
import com.lanritec.belvarex.management.internal.utils.ListenerManagementUtil;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * This command class is used for executing the command that obtains running listener
 * information from all nodes of the cluster
 */
public class RunningListenersInClusterCommand implements ListenerCommand
{

    private static final String VERSION = ModuleVersion.register("$Id$");

    private SystemOperationsJobInput mJobInput;

    /**
     * Job class that each node runs with mJobInput; it is passed on unchanged inside the
     * JobInformation.
     */
    private Class mJobClass;
    private final ClusterRemoteExecutor clusterExecutor;
    private final SystemOperation operation;

    public RunningListenersInClusterCommand(SystemOperation aOperation, SystemOperationsJobInput aJobInput, Class aJobClass,
                                            ClusterRemoteExecutor executor)
    {
        mJobInput = aJobInput;
        mJobClass = aJobClass;
        clusterExecutor = executor;
        operation = aOperation;
    }

    /**
     * This method is used to execute command for obtaining running listener information on all nodes of the cluster
     */
    @Override
    public ClipboardPage executeCommand()
    {
        // The base page is created before the remote call so that it can still carry the error
        // message if dispatching to the cluster throws.
        ClipboardPage runningListenersPage = ListenerManagementUtil.createBasePageListOfListenerClass();
        Map <String, ResultFromOneNode<byte[]>> resultFromAllNodes = null;

        try
        {
            JobInformation jobInfo = new JobInformation<>(mJobClass, mJobInput);
            jobInfo.setOperation(operation);
            resultFromAllNodes = new ClusterManagementRemoteStub(clusterExecutor).executeOnAllNodes(jobInfo);
        }
        catch(Exception e)
        {
            String errorMessage = e.getMessage();
            runningListenersPage.addMessage(errorMessage);
            oLog.error(errorMessage);
        }

        // Null here when executeOnAllNodes threw, in which case the page holds only that error
        // message and no listener entries.
        if(resultFromAllNodes != null)
        {
            List<String> failureNodes = new ArrayList<>();
            for(Map.Entry<String, ResultFromOneNode<byte[]>> nodeEntry: resultFromAllNodes.entrySet())
            {
                ResultFromOneNode<byte[]> resultFromOneNode = nodeEntry.getValue();
                String nodeId = nodeEntry.getKey();

                if(resultFromOneNode.isOperationSuccess())
                {
                    // The node's result bytes are turned back into a page and its pxResults
                    // entries are appended to the shared page, so listeners from all nodes end up
                    // in one list in the map's iteration order.
                    RunningListenersOnLocalNodeCommand.createRunningListenersPageListFromRemoteNodeResults(resultFromOneNode, runningListenersPage);
                }
                else
                {
                    failureNodes = handleFailure(failureNodes, nodeId);
                }
            }
            // Per-node failures are reported once, together; for example, failures on n1 and n3
            // give "Unable to fetch running listeners from nodes [n1, n3]".
            if(!failureNodes.isEmpty())
            {
                String errorMessage = String.format("Unable to fetch running listeners from nodes %s", Arrays.toString(failureNodes.toArray()));
                runningListenersPage.addMessage(errorMessage);
                oLog.error(errorMessage);
            }
        }
        return runningListenersPage;
    }

    /**
     * Blank node IDs are logged but not added to the list; the same list instance is returned
     * after being changed.
     */
    private List<String> handleFailure(List<String> failureNodes, String nodeId){
        if(!StringUtils.isBlank(nodeId))
        {
            failureNodes.add(nodeId);
        }
        oLog.error("Error while fetching listeners from node "+nodeId);
        return failureNodes;
    }
}
