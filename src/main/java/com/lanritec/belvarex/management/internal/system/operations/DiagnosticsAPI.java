/*
 * Fetches a thread dump from one cluster node and returns it as a zip archive. getThreadDump
 * validates access and the node id, then runs ThreadDumpJob on that node with a 100-second
 * timeout. It zips the returned text into a single entry and returns both the raw zip bytes and
 * their Base64 text. Validation, empty-answer, and compression failures all become a result
 * carrying the exception's status and a filtered message.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.management.internal.system.operations.dto.ThreadDumpDTO;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.NoInput;
import com.lanritec.belvarex.management.internal.system.operations.jobs.ThreadDumpJob;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase.Status;
import com.lanritec.belvarex.priv.management.api.IDiagnosticsAPI;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DiagnosticsAPI extends AbstractOperationsAPI implements IDiagnosticsAPI {

    private final static String VERSION = ModuleVersion.register("$Id: $");
    private final static String failMessage = "Unable to get thread dump for Node ";
    private final static LogHelper oLog = new LogHelper(DiagnosticsAPI.class);

    public DiagnosticsAPI(ClusterRemoteExecutor aExecutor) {
        super(aExecutor);
    }

    public DiagnosticsAPI(ClusterRemoteExecutor aExecutor, String aNodeId) {
        super(aExecutor, aNodeId);
    }

    /**
     * The catch accepts OperationsValidationException and passes it on as an OperationsException,
     * so it must be a subtype of OperationsException.
     */
    @Override
    public PegaManagementBytesResult getThreadDump(final String aNodeId) {
        JobInformation<NoInput, ThreadDumpDTO> threadDumpJobInfo =  getThreadDumpJobInfo();
        PegaManagementBytesResult result = null;
        try {
            validateAccess(threadDumpJobInfo);
            validate_NodeId(aNodeId);
            result = getThreadDumpOnNode(threadDumpJobInfo, aNodeId);
        } catch(OperationsValidationException opsEx) {
            result = getResultUnderErrorScenario(aNodeId, opsEx);
        }
        return result;
    }

    private PegaManagementBytesResult getThreadDumpOnNode(JobInformation<NoInput, ThreadDumpDTO> threadDumpJobInfo, String aNodeId) {
        PegaManagementBytesResult result = null;
        ThreadDumpDTO threadDump = null;
        try {

            threadDump = executeOnNode(threadDumpJobInfo, aNodeId);
            // A null answer from the node is treated as a FAIL with the default message.
            if(threadDump != null) {
                result = new PegaManagementBytesResult();
                // The same zip bytes are stored twice: raw via setBytes and as Base64 text via
                // setResult.
                byte[] compressedBytes = getCompressedBytes(threadDump.getThreadDump(), aNodeId);
                result.setBytes(compressedBytes);
                result.setStatus(Status.SUCCESS);
                result.setResult(Base64Util.encodeToString(compressedBytes));
            } else {
                result = getResultUnderErrorScenario(aNodeId, new OperationsException(Status.FAIL, failMessage + aNodeId));
            }

        } catch (OperationsException e) {
            result = getResultUnderErrorScenario(aNodeId, e);
        }

        return result;
    }

    /**
     * Logs at debug level. A blank exception message is replaced by the default text, so node n1
     * gives "Unable to get thread dump for Node n1". The final message is then passed through
     * crossScriptingFilter.
     */
    private PegaManagementBytesResult getResultUnderErrorScenario(String aNodeId, OperationsException opsEx) {
        PegaManagementBytesResult result;
        result = new PegaManagementBytesResult();
        oLog.debug(opsEx, failMessage, aNodeId);
        result.setStatus(opsEx.getStatus());
        String message = opsEx.getMessage();
        if(StringUtils.isBlank(message)) {
            message = failMessage + aNodeId;
        }
        result.setMessage(StringUtils.crossScriptingFilter(message));
        return result;
    }

    private JobInformation<NoInput, ThreadDumpDTO> getThreadDumpJobInfo() {
        JobInformation<NoInput, ThreadDumpDTO> jobInfo = new JobInformation<NoInput, ThreadDumpDTO>(getThreadDumpJob(), new NoInput());
        jobInfo.setOperation(IDiagnosticsAPI.DiagnosticMgmt.getThreadDump);
        // The timeout allows 100 seconds for the remote job to finish.
        jobInfo.setJobTimeoutInSeconds(100);
        return jobInfo;
    }

   private Class  getThreadDumpJob() {
        return ThreadDumpJob.class;
    }

    /**
     * The buffer starts at the uncompressed size, and the entry is named after the node, for
     * example ThreadDump_n1.txt. getBytes uses the platform default charset. The zip must be
     * closed before toByteArray, because close writes the archive's trailing directory. An
     * IOException becomes a FAIL OperationsException.
     */
    public byte[] getCompressedBytes(String content, String nodeId) throws OperationsException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(content.getBytes().length);
        byte[] compressed = null;
        try {
            ZipOutputStream zip = new ZipOutputStream(bos);
            zip.putNextEntry(new ZipEntry("ThreadDump_"+nodeId+".txt"));
            zip.write(content.getBytes());
            zip.closeEntry();
            zip.close();
            compressed = bos.toByteArray();
            bos.close();
        } catch (IOException e) {
            throw new OperationsException(Status.FAIL, "Unable to compress thread dump to a zip stream.");
        }
        return compressed;
    }

}
