package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.management.internal.system.operations.dto.PegaFileReportsDTO;
import com.lanritec.belvarex.management.internal.utils.LogUsageReportUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.priv.management.api.ILogUsageReportAPI;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Date;

/**
 * LogUsageReport download API
 *
 */
public class LogUsageReportAPI implements ILogUsageReportAPI {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(LogUsageReportAPI.class);
    private ClusterManagementRemoteStub mRemoteStub;
    private Date startTime;
    private Date stopTime;
    private final String ALL_NODES = "ALL";

    /**
     * constructor with cluster management remote stub.
     * 
     * @param aRemoteStub
     *            the remote stub
     */
    public LogUsageReportAPI(ClusterManagementRemoteStub aRemoteStub) {
        mRemoteStub = aRemoteStub;
    }

    /**
     * Exposes the remote stub typed as AbstractOperationsAPI.
     */
    public AbstractOperationsAPI getOperationsAPI() {
        return mRemoteStub;
    }

    /**
     * Returns the PegaBytesResult object which contains base64 encoded log usage report to provide to the response to
     * the user. In case of error scenarios, a human-readable error message will also be part of the PegaBytesResult
     * object.
     * 
     * @param aNodeId
     *            The Node id
     * @param startTime
     *            The start of the report period
     * @param stopTime
     *            The end of the report period
     * @return The PegaBytesResult object which contains logusage report file content as Base64Encoded.
     * 
     */
    @Override
    public PegaManagementBytesResult downloadLogUsageReport(String aNodeId, String startTime, String stopTime) {
        // Every OperationsException becomes an error result, so this method returns a result
        // object rather than throwing that exception.
        PegaManagementBytesResult result = null;
        try {
            // Access is validated before the node ID. A caller without access gets the access
            // error even when the node ID is invalid.
            validateAccess(aNodeId);
            // "ALL", matched case-insensitively, selects the whole cluster. Any other value must
            // name a real node.
            if (!(ALL_NODES.equalsIgnoreCase(aNodeId))) {
                mRemoteStub.validate_NodeId(aNodeId);
            }
            result = generateLogUsageReport(aNodeId, startTime, stopTime);
        } catch (OperationsException ex) {
            result = getResultUnderErrorScenario(aNodeId, ex);
        }
        return result;
    }

    /*
     * Generates log usage report for a given node or cluster depending on the user's choices.
     */
    private PegaManagementBytesResult generateLogUsageReport(String aNodeId, String startTime, String stopTime) {
        PegaManagementBytesResult result = null;
        try {
            PegaFileReportsDTO file = getLogUsageReport(aNodeId, startTime, stopTime);
            if (file != null) {
                result = new PegaManagementBytesResult();
                // The same bytes are set twice, once raw and once Base64-encoded as the result
                // string.
                result.setBytes(file.getSrcContent());
                result.setStatus(PegaManagementResultBase.Status.SUCCESS);
                result.setResult(Base64Util.encodeToString(file.getSrcContent()));
            } else {
                result = getResultUnderErrorScenario(aNodeId, new OperationsException(PegaManagementResultBase.Status.FAIL,
                        "Unable to generate log usage report file for Node " + aNodeId));
            }
        } catch (OperationsException e) {
            result = getResultUnderErrorScenario(aNodeId, e);
        }
        return result;
    }

    /*
     * Call LogUsageReportUtil to fetch required information for log usage report.
     */
    private PegaFileReportsDTO getLogUsageReport(String aNodeId, String startTime, String stopTime)
            throws OperationsException {
        PegaFileReportsDTO file = null;
        try {
            file = this.getLogUsageReportUtil().fetchLogUsageReport(aNodeId, startTime, stopTime);
        } catch (OperationsValidationException ex) {
            // Validation problems keep their message and map to INVALIDINPUT. Any other
            // PRException maps to FAIL with a generic message, and its original message is
            // dropped.
            throw new OperationsException(PegaManagementResultBase.Status.INVALIDINPUT, ex.getMessage());
        } catch (PRException e) {
            throw new OperationsException(PegaManagementResultBase.Status.FAIL,
                    "Unable to generate log usage report file for Node " + aNodeId);
        }
        return file;
    }

    /**
     * Constructs the structure for the result so that it returns the corresponding error message in case of any failure
     * scenario. Returns the PegaBytesResult object
     * 
     * @param aNodeId
     *            The node Id being downloaded
     * @param opsEx
     *            {@link OperationsException} in case of any failure while downloading logs
     * @return PegaBytesResult The return output after downloading the log file
     */
    private PegaManagementBytesResult getResultUnderErrorScenario(String aNodeId, OperationsException opsEx) {
        PegaManagementBytesResult result = new PegaManagementBytesResult();
        oLog.debug(String.format("Failed to download log usage report from the node [%s] ", aNodeId), opsEx);
        result.setStatus(opsEx.getStatus());

        // A blank exception message is replaced with a default that names the node. The message is
        // passed through crossScriptingFilter because it may contain caller-supplied text.
        String message = opsEx.getMessage();
        if (StringUtils.isBlank(message)) {
            message = String.format("Failed to download log usage report from the node [%s] ", aNodeId);
        }
        message = StringUtils.crossScriptingFilter(message);
        result.setMessage(message);
        return result;
    }

    /**
     * @param aNodeId
     *            The NodeID
     * @throws OperationsValidationException
     *             An error
     */
    private void validateAccess(String aNodeId) throws OperationsValidationException {

        // Every request needs the base download permission. A cluster-wide request also needs
        // cluster access.
        mRemoteStub.validateAccess(LogUsageReportMgmt.downloadLogUsageReport);
        // check if the user has access to download the log usage report for cluster.
        if (ALL_NODES.equalsIgnoreCase(aNodeId)) {
            mRemoteStub.validateClusterAccess(LogUsageReportMgmt.downloadLogUsageReport);
        }
    }

    public LogUsageReportUtil getLogUsageReportUtil() {
        return LogUsageReportUtil.getInstance();
    }
}
