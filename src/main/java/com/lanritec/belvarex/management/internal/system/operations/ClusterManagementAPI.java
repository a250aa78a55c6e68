/*
 * Implements the cluster management API by sending jobs to the nodes through the executor of
 * AbstractOperationsAPI and merging their answers. Node information runs ClusterManagementJob with
 * a ClusterOperation and keeps the successful answers by node id. The system state runs
 * NodeStateJob on every node and wraps the node states and the cluster state into one JSON
 * document. The HTTP session count runs HTTPSessionsCountJob and rates the outcome as success,
 * partial or fail. Saved states are pages stamped with their creation time, which is the state
 * name they are later read back by.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.ClusterManagementJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.ClusterManagementJobInput.ClusterOperation;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.NoInput;
import com.lanritec.belvarex.management.internal.system.operations.jobs.AbstractSystemOperationsJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.ClusterManagementJob;
import com.lanritec.belvarex.monitor.internal.state.SystemState;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase.Status;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.belvarex.priv.management.api.IClusterManagementAPI;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.logicaldatastore.metadata.DatastoreMetadataService;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * The cluster management operations: what each node tells of itself (high-level information,
 * details, complete information), the system state of the cluster (the cluster's state and the
 * state of each node, as JSON, optionally zipped with the database indexes), the count of HTTP
 * sessions by node, and keeping node and cluster states in the database (Log-System-State-Node,
 * Log-System-State-Cluster) to read them back by their creation time.
 */
public class ClusterManagementAPI extends AbstractOperationsAPI implements IClusterManagementAPI
{
    private static final String VERSION = ModuleVersion.register("$Id$");
    private static final LogHelper oLog = new LogHelper(ClusterManagementAPI.class);

    /**
     * Classes of the saved state pages; a saved cluster state also lists, in pzAvailableNodeIDs,
     * the nodes present when it was saved.
     */
    static final String NODE_STATE_CLASS = "Log-System-State-Node";
    static final String CLUSTER_STATE_CLASS = "Log-System-State-Cluster";
    static final String STATE_IN_JSON = "pzStateInJSON";
    static final String AVAILABLE_NODE_IDS = "pzAvailableNodeIDs";
    /**
     * Entry names inside the zip built by getEnhancedSystemState.
     */
    static final String SYSTEM_STATE_FILE = "SystemState.json";
    static final String DATABASE_INDEXES_FILE = "DatabaseIndexes.txt";
    static final String COMPRESSION_TYPE = "ZIP";

    /**
     * May be null, in which case getEnhancedSystemState leaves out the index file.
     */
    private final DatastoreMetadataService mMetadataService;

    public ClusterManagementAPI(ClusterRemoteExecutor aExecutor, DatastoreMetadataService aMetadataService)
    {
        super(aExecutor);
        mMetadataService = aMetadataService;
    }

    public ClusterManagementAPI(ClusterRemoteExecutor aExecutor, String aCurrentNodeId, DatastoreMetadataService aMetadataService)
    {
        super(aExecutor, aCurrentNodeId);
        mMetadataService = aMetadataService;
    }

    @Override
    public Map<String, String> getClusterInformation()
    {
        // The access check comes first, ahead of the job sent to all nodes.
        checkSecurity(ClusterMgmt.getClusterInformation);
        return collectFromAllNodes(ClusterMgmt.getClusterInformation, ClusterOperation.HIGH_LEVEL_NODE_INFO);
    }

    @Override
    public Map<String, String> getNodesInCluster()
    {
        // The node list is read by the engine itself (node classification), so its job runs
        // without the privilege check (AbstractManagementAPI lets this operation through).
        return collectFromAllNodes(ClusterMgmt.getNodesInCluster, ClusterOperation.NODE_DETAILS);
    }

    @Override
    public String getCompleteNodeInfo(String systemId)
    {
        checkSecurity(ClusterMgmt.getCompleteNodeInfo);
        JobInformation<ClusterManagementJobInput, String> jobInfo =
                new JobInformation<>(ClusterManagementJob.class, new ClusterManagementJobInput(ClusterOperation.COMPLETE_NODE_INFO));
        jobInfo.setOperation(ClusterMgmt.getCompleteNodeInfo);
        // Only the node named by systemId runs the job, and a failed run gives null instead of an
        // error.
        ResultFromOneNode<String> result = executeOnOneNode(systemId, jobInfo);
        return result.isOperationSuccess() ? result.getResultObject() : null;
    }

    private Map<String, String> collectFromAllNodes(ClusterMgmt aOperation, ClusterOperation aClusterOperation)
    {
        JobInformation<ClusterManagementJobInput, String> jobInfo =
                new JobInformation<>(ClusterManagementJob.class, new ClusterManagementJobInput(aClusterOperation));
        jobInfo.setOperation(aOperation);
        // A TreeMap keeps the answers sorted by node id; a node whose job failed is logged and
        // left out, so the map can hold fewer nodes than the cluster has.
        Map<String, String> byNode = new TreeMap<>();
        for (Map.Entry<String, ResultFromOneNode<String>> result : executeOnAllNodes(jobInfo, true).entrySet())
        {
            if (result.getValue().isOperationSuccess())
            {
                byNode.put(result.getKey(), result.getValue().getResultObject());
            }
            else
            {
                oLog.error("No " + aClusterOperation + " from node " + result.getKey() + ": " + result.getValue().getResultObject());
            }
        }
        return byNode;
    }

    @Override
    public PegaManagementBytesResult getSystemState(String clusterName)
    {
        PegaManagementBytesResult result = new PegaManagementBytesResult();
        // clusterName is not used for the plain state. The JSON is returned as UTF-8 bytes with
        // SUCCESS even when some nodes gave no state, because those nodes are listed inside the
        // JSON.
        byte[] state = buildSystemState().getBytes(StandardCharsets.UTF_8);
        result.setBytes(state);
        result.setStatus(Status.SUCCESS);
        return result;
    }

    /**
     * The system state with, where the data store collects enhanced reports, the index definitions
     * of the base database, both zipped.
     */
    @Override
    public PegaManagementBytesResult getEnhancedSystemState(String clusterName)
    {
        Map<String, String> contents = new HashMap<>();
        contents.put(SYSTEM_STATE_FILE, buildSystemState());
        // The index file is added only when there is a metadata service, its enhanced-report flag
        // is set and the base database is serviceable.
        if (mMetadataService != null && mMetadataService.doCollectEnhancedReports())
        {
            try
            {
                String baseDB = PREngineProvider.getData().getConnectionManager().getBaseDBName();
                if (mMetadataService.isIndicesMetadataServiceable(baseDB))
                {
                    StringBuilder indexes = new StringBuilder();
                    for (Object index : mMetadataService.getDatastoreIndices(baseDB))
                    {
                        // Each index is written on its own line by its toString.
                        indexes.append(index).append('\n');
                    }
                    contents.put(DATABASE_INDEXES_FILE, indexes.toString());
                }
            }
            catch (DatabaseException e)
            {
                // A database failure drops only the index file; the zip still carries the system
                // state.
                oLog.error("Database indexes left out of the system state", e);
            }
        }
        PegaManagementBytesResult result = new PegaManagementBytesResult();
        // The zip holds SystemState.json and, when collected, DatabaseIndexes.txt; clusterName is
        // passed to the compression handler.
        result.setBytes(SystemOperationsCompressionUtils.getInstance().compressionHandler(contents, clusterName, COMPRESSION_TYPE));
        result.setStatus(Status.SUCCESS);
        return result;
    }

    /**
     * {"status", "servedBy", "error":[nodes whose state is missing], "data":{"clusterState":...,
     * "nodeState":[...]}}.
     */
    String buildSystemState()
    {
        JobInformation<NoInput, String> jobInfo = new JobInformation<>(NodeStateJob.class, new NoInput());
        jobInfo.setOperation(ClusterMgmt.getSystemState);
        StringBuilder nodeStates = new StringBuilder();
        StringBuilder errors = new StringBuilder();
        // Sorting by node id keeps the node states and the error list in a repeatable order.
        for (Map.Entry<String, ResultFromOneNode<String>> result : new TreeMap<>(executeOnAllNodes(jobInfo, true)).entrySet())
        {
            if (result.getValue().isOperationSuccess())
            {
                // Node states are joined with commas into the body of a JSON array, so states S1
                // and S2 give [S1,S2]; each result is inserted as it is and must already be JSON
                // text.
                nodeStates.append(nodeStates.length() == 0 ? "" : ",").append(result.getValue().getResultObject());
            }
            else
            {
                // A failed node becomes an object with its node id, quoted by JSONValue, under the
                // NODEID key; two failed nodes give two such objects separated by a comma.
                errors.append(errors.length() == 0 ? "" : ",").append('{').append(ClusterManagementUtils.NODEID).append(':')
                        .append(JSONValue.toJSONString(result.getKey())).append('}');
            }
        }
        // The cluster state is inserted unquoted, so it must be JSON text; the data object holds
        // the cluster state first and the node state array second.
        String data = "{" + ClusterManagementUtils.CLUSTER_STATE + ":" + SystemState.getInstance().getClusterState() + ","
                + ClusterManagementUtils.NODE_STATE + ":[" + nodeStates + "]}";
        // The current node id is passed in as the node that served the document.
        return ClusterManagementUtils.getInstance().buildSystemStateJSON(data, errors.toString(), getCurrentNodeID());
    }

    @Override
    @SuppressWarnings("unchecked")
    public PegaManagementStringResult getHTTPSessionsCount()
    {
        PegaManagementStringResult result = new PegaManagementStringResult();
        // Unlike the other operations, this one reports denied access in its result as FORBIDDEN
        // and sends no job.
        if (!haveAccess(ClusterMgmt.getHTTPSessionsCount))
        {
            result.setStatus(Status.FORBIDDEN);
            result.setMessage(ERROR_MESSAGE);
            return result;
        }
        JobInformation<NoInput, Integer> jobInfo = new JobInformation<>(HTTPSessionsCountJob.class, new NoInput());
        jobInfo.setOperation(ClusterMgmt.getHTTPSessionsCount);
        JSONObject counts = new JSONObject();
        boolean failure = false;
        for (Map.Entry<String, ResultFromOneNode<Integer>> node : executeOnAllNodes(jobInfo, true).entrySet())
        {
            if (node.getValue().isOperationSuccess())
            {
                // The counts go into a JSON object keyed by node id, for example {"n1":4,"n2":0}.
                counts.put(node.getKey(), node.getValue().getResultObject());
            }
            else
            {
                failure = true;
            }
        }
        // No failure gives SUCCESS, even with no nodes and an empty object; some failures
        // alongside at least one count give PARTIAL; only failures give FAIL. The counts gathered
        // are returned in every case.
        result.setStatus(failure ? (counts.isEmpty() ? Status.FAIL : Status.PARTIAL) : Status.SUCCESS);
        result.setResult(counts.toJSONString());
        return result;
    }

    @Override
    public byte[] getNodeStateFromDatabase(String stateName, String nodeId)
    {
        checkSecurity(ClusterMgmt.getNodeStateFromDatabase);
        ClipboardPage nodeStatePage = ClusterManagementUtils.getInstance().getNodeStatePage(nodeId, stateName, ThreadContainer.get());
        // A missing page or a missing state property gives null instead of an error.
        String state = nodeStatePage == null ? null : nodeStatePage.getString(STATE_IN_JSON);
        return state == null ? null : state.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public byte[] getClusterStateFromDatabase(String stateName)
    {
        checkSecurity(ClusterMgmt.getClusterStateFromDatabase);
        PRThread thread = ThreadContainer.get();
        HashStringMap keys = new HashStringMap();
        keys.putString("pxObjClass", CLUSTER_STATE_CLASS);
        // The state name is the creation time stamp of the saved cluster state; together with the
        // class it forms the key that is opened.
        keys.putString("pxCreateDateTime", stateName);
        ClipboardPage clusterStatePage;
        try
        {
            // A database failure is logged and rethrown as SystemOperationsException, and a
            // missing page is reported the same way below.
            clusterStatePage = thread.getDatabase().open(keys, false);
        }
        catch (DatabaseException e)
        {
            oLog.error(ClusterManagementUtils.DATABASE_EXCEPTION + stateName, e);
            throw new SystemOperationsException(ClusterManagementUtils.DATABASE_EXCEPTION + stateName);
        }
        if (clusterStatePage == null)
        {
            throw new SystemOperationsException(ClusterManagementUtils.ERROR_MESSAGE_CLUSTERPAGE_NULL + stateName);
        }
        StringBuilder errors = new StringBuilder();
        // getNodeState appends its problems to errors, which become the document's error part; its
        // result is placed after the cluster state without a key added here, so it must carry its
        // own node state key, unlike in buildSystemState.
        String nodeStates = ClusterManagementUtils.getInstance().getNodeState(stateName, thread, clusterStatePage, errors, new ArrayList<String>());
        String data = "{" + ClusterManagementUtils.CLUSTER_STATE + ":" + clusterStatePage.getString(STATE_IN_JSON) + "," + nodeStates + "}";
        return ClusterManagementUtils.getInstance().buildSystemStateJSON(data, errors.toString(), getCurrentNodeID()).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Saves the cluster's state with the ids of the nodes it has now, whose own states are saved
     * by each node.
     */
    @Override
    public boolean persistClusterState()
    {
        ClipboardPage page = createStatePage(CLUSTER_STATE_CLASS, SystemState.getInstance().getClusterState());
        // getNodesInCluster runs a job on every node, so only the nodes that answered are listed,
        // in node id order.
        for (String nodeId : getNodesInCluster().keySet())
        {
            page.getProperty(AVAILABLE_NODE_IDS).add(nodeId);
        }
        // Returns false, after logging, when the save fails.
        return save(page);
    }

    @Override
    public boolean persistNodeState()
    {
        ClipboardPage page = createStatePage(NODE_STATE_CLASS, SystemState.getInstance().getNodeState());
        // The saved node state records, in pxCreateSystemID, the unique id of the node that made
        // it.
        page.putString("pxCreateSystemID", getNodeId());
        return save(page);
    }

    private static ClipboardPage createStatePage(String aClass, String aStateInJSON)
    {
        ClipboardPage page = ThreadContainer.get().createPage(aClass, "");
        // The creation time is the current time; for cluster states it is the stateName later
        // given to getClusterStateFromDatabase.
        page.getProperty("pxCreateDateTime").setValue(new Timestamp(System.currentTimeMillis()));
        page.putString(STATE_IN_JSON, aStateInJSON);
        return page;
    }

    private static boolean save(ClipboardPage aPage)
    {
        try
        {
            ThreadContainer.get().getDatabase().save(aPage, false, false);
            return true;
        }
        catch (DatabaseException e)
        {
            oLog.error("Could not save " + aPage.getString("pxObjClass"), e);
            return false;
        }
    }

    private static String getNodeId()
    {
        return ((IPRNode) PREngineProvider.getSession().getNodeContainer()).getNodeUniqueID();
    }

    /**
     * The state of the node it runs on.
     */
    public static class NodeStateJob extends AbstractSystemOperationsJob<NoInput, String>
    {
        @Override
        public String invokeOperation(NoInput aJobInput)
        {
            // Runs on each node, so each answer is that node's own state text.
            return SystemState.getInstance().getNodeState();
        }
    }

    /**
     * The number of browser requestors (HTTP sessions) of the node it runs on.
     */
    public static class HTTPSessionsCountJob extends AbstractSystemOperationsJob<NoInput, Integer>
    {
        @Override
        public Integer invokeOperation(NoInput aJobInput)
        {
            IPRNode node = (IPRNode) PREngineProvider.getSession().getNodeContainer();
            int count = 0;
            for (String requestorId : node.getRequestorNames())
            {
                // A null requestor is skipped, as is any requestor whose type is not browser.
                IPRRequestor requestor = node.retrieveRequestor(requestorId);
                if (requestor != null && PRRequestor.sTypeBrowser.equals(requestor.getTypeName()))
                {
                    count++;
                }
            }
            // Three browser requestors and one requestor of another type give 3.
            return count;
        }
    }
}
