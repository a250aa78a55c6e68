/*
 * Holds one request's node id, timestamp and cluster flag, all fixed at construction, and answers
 * that request in getRequestType. Access is checked first, against the cluster or node
 * database-state operation depending on the flag. Then one of three sources is read: the live
 * state, the cluster state the cluster management API loads for the timestamp, or the
 * STATE_IN_JSON text of the node page found for that node and timestamp. Every outcome ends in a
 * PegaManagementBytesResult: the state bytes with SUCCESS, or the exception's status and its
 * cross-scripting-filtered message.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.monitor.internal.state.SystemState;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase.Status;
import com.lanritec.belvarex.priv.management.api.IClusterManagementAPI.ClusterMgmt;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.nio.charset.StandardCharsets;

/**
 * Answers one system state request: without a timestamp the state now (of the cluster with every
 * node, or of this node only), with one the state kept in the database at that time (of the
 * cluster, or of the given node).
 */
public class SystemStateManagementUtilities
{
    private static final String VERSION = ModuleVersion.register("$Id$");
    private static final LogHelper oLog = new LogHelper(SystemStateManagementUtilities.class);

    /**
     * Takes the node id, then the timestamp; node n1 at t1 gives "No system state of node n1 at
     * t1".
     */
    static final String STATE_NOT_FOUND = "No system state of node %s at %s";

    private final SystemStateManagementAPI mAPI;
    private final String mNodeID;
    private final String mTimestamp;
    /**
     * When false, the node id is used only for the timestamped lookup; a request with no timestamp
     * reads this node's own state, whatever node id was given.
     */
    private final boolean mClusterLevelInfo;

    public SystemStateManagementUtilities(SystemStateManagementAPI aAPI, String aNodeID, String aTimestamp, boolean aClusterLevelInfo)
    {
        mAPI = aAPI;
        mNodeID = aNodeID;
        mTimestamp = aTimestamp;
        mClusterLevelInfo = aClusterLevelInfo;
    }

    public PegaManagementBytesResult getRequestType()
    {
        PegaManagementBytesResult result = new PegaManagementBytesResult();
        try
        {
            AbstractOperationsAPI operations = mAPI.getOperationsAPI();
            // The same operation is checked whether or not a timestamp is given, and the check
            // runs before anything is read.
            operations.validateAccess(mClusterLevelInfo ? ClusterMgmt.getClusterStateFromDatabase : ClusterMgmt.getNodeStateFromDatabase);
            byte[] state;
            if (StringUtils.isBlank(mTimestamp))
            {
                // With a blank or missing timestamp the state is read live rather than from the
                // database.
                state = mClusterLevelInfo ? mAPI.getClusterManagementAPI().getSystemState(null).getBytes()
                        : SystemState.getInstance().getNodeState().getBytes(StandardCharsets.UTF_8);
            }
            else if (mClusterLevelInfo)
            {
                state = mAPI.getClusterManagementAPI().getClusterStateFromDatabase(mTimestamp);
            }
            else
            {
                // A missing page and a page with a blank STATE_IN_JSON both end in the same FAIL
                // with STATE_NOT_FOUND.
                ClipboardPage nodeStatePage = mAPI.findExistingPage(mNodeID, mTimestamp);
                String json = nodeStatePage == null ? null : nodeStatePage.getString(ClusterManagementAPI.STATE_IN_JSON);
                if (StringUtils.isBlank(json))
                {
                    throw new OperationsException(Status.FAIL, String.format(STATE_NOT_FOUND, mNodeID, mTimestamp));
                }
                state = json.getBytes(StandardCharsets.UTF_8);
            }
            // These two steps run only after a state was obtained, so any exception above leaves
            // the result without bytes and with a failure status.
            result.setBytes(state);
            result.setStatus(Status.SUCCESS);
        }
        catch (OperationsException e)
        {
            // The exception's own status is kept, so it need not be FAIL; only this branch logs,
            // and at debug level.
            oLog.debug("System state request failed: " + e.getMessage());
            result.setStatus(e.getStatus());
            result.setMessage(StringUtils.crossScriptingFilter(e.getMessage()));
        }
        catch (SystemOperationsException e)
        {
            // No status is taken from this exception, so this case always maps to FAIL.
            result.setStatus(Status.FAIL);
            result.setMessage(StringUtils.crossScriptingFilter(e.getMessage()));
        }
        return result;
    }
}
