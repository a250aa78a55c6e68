/*
 * Wraps the job class, its input and the operation into a JobInformation and hands it to a
 * ClusterManagementRemoteStub built on the given executor. The job runs on all nodes when no node
 * id is set, otherwise on that one node. Each node's result is expected to be the stream form of a
 * page, and its messages are copied onto the result page. Unusable results are collected as failed
 * nodes. The class keeps no state beyond its constructor arguments, so each call to executeCommand
 * runs the job again.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.SystemOperationsJobInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Runs a listener job (start, stop, restart, terminate trace) on every node of the cluster, or on
 * one given node, and gathers the messages of the pages that the nodes send back (the stream form
 * of a page) onto one page. Nodes where the job failed are named in a message of their own.
 */
public class ListenerCommandExecutorInCluster implements ListenerCommand
{
    private static final String VERSION = ModuleVersion.register("$Id$");

    private final SystemOperation mOperation;
    private final SystemOperationsJobInput mJobInput;
    /**
     * Raw Class, passed unchecked into JobInformation, which is why executeCommand suppresses
     * unchecked warnings.
     */
    private final Class mJobClass;
    private final ClusterRemoteExecutor mExecutor;
    /**
     * Null means all nodes; a node id is set only through the five-argument constructor.
     */
    private final String mNodeId;

    public ListenerCommandExecutorInCluster(SystemOperation aOperation, SystemOperationsJobInput aJobInput, Class aJobClass,
                                            ClusterRemoteExecutor aExecutor)
    {
        this(aOperation, aJobInput, aJobClass, aExecutor, null);
    }

    /**
     * Runs the job on the node aNodeId only.
     */
    public ListenerCommandExecutorInCluster(SystemOperation aOperation, SystemOperationsJobInput aJobInput, Class aJobClass,
                                            ClusterRemoteExecutor aExecutor, String aNodeId)
    {
        mOperation = aOperation;
        mJobInput = aJobInput;
        mJobClass = aJobClass;
        mExecutor = aExecutor;
        mNodeId = aNodeId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ClipboardPage executeCommand()
    {
        ClipboardPage resultsPage = ClipboardPageFactory.acquire();
        Map<String, ResultFromOneNode<byte[]>> resultsByNode;
        try
        {
            JobInformation jobInfo = new JobInformation<>(mJobClass, mJobInput);
            jobInfo.setOperation(mOperation);
            ClusterManagementRemoteStub stub = new ClusterManagementRemoteStub(mExecutor);
            if (mNodeId == null)
            {
                resultsByNode = stub.executeOnAllNodes(jobInfo);
            }
            else
            {
                // A single node's result is wrapped in a one-entry map, so the loop below treats
                // both cases alike.
                resultsByNode = Collections.singletonMap(mNodeId, stub.executeOnOneNode(mNodeId, jobInfo));
            }
        }
        catch (Exception e)
        {
            // Any failure to dispatch, whether to one node or to all, ends here with its message
            // on the page and no per-node results.
            oLog.error(e.getMessage());
            resultsPage.addMessage(e.getMessage());
            return resultsPage;
        }

        List<String> failedNodes = new ArrayList<>();
        for (Map.Entry<String, ResultFromOneNode<byte[]>> nodeResult : resultsByNode.entrySet())
        {
            ResultFromOneNode<byte[]> result = nodeResult.getValue();
            // A node counts as successful only if the operation succeeded and returned bytes; a
            // null result fails the instanceof test and the node is listed as failed.
            if (result.isOperationSuccess() && result.getResultObject() instanceof byte[])
            {
                ClipboardPageAPI nodePage = (ClipboardPageAPI) ClipboardPageFactory.acquire();
                try
                {
                    // A fresh page per node takes in the stream form, and only its messages are
                    // copied over. A stream that cannot be read marks that node as failed instead
                    // of aborting the remaining nodes.
                    nodePage.adoptStreamForm(result.getResultObject());
                    resultsPage.addMessages(nodePage);
                }
                catch (InvalidStreamError e)
                {
                    oLog.error(e.getMessage());
                    failedNodes.add(nodeResult.getKey());
                }
            }
            else
            {
                failedNodes.add(nodeResult.getKey());
            }
        }
        if (!failedNodes.isEmpty())
        {
            // All failed nodes go into one message, formatted from the list in the map's iteration
            // order, for example "Operation failed on nodes [n2, n3]".
            String errorMessage = String.format("Operation failed on nodes %s", failedNodes);
            oLog.error(errorMessage);
            resultsPage.addMessage(errorMessage);
        }
        return resultsPage;
    }
}
