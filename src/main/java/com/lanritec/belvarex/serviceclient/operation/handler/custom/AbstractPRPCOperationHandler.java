/*
 * Turns the success and failure response lists of a remote operation into a map from system name
 * to SystemStatus, and prints each batch to standard output. When debug logging is on, both public
 * entry points first echo the raw responses through DefaultOperationHandler, then delegate to an
 * inner method. That method parses each response with the adapter for its type, copies its
 * attachments into a per-system folder under the operation directory, and appends job IDs to
 * jobIds.txt there. The operation directory is fixed at construction, and currentOperation comes
 * from the first response processed. Subclasses supply the printed layout and the directory
 * prefix.
 */
package com.lanritec.belvarex.serviceclient.operation.handler.custom;

import com.lanritec.belvarex.serviceclient.LogHelper;
import com.lanritec.belvarex.serviceclient.PRPCOperation;
import com.lanritec.belvarex.serviceclient.operation.DefaultOperation;
import com.lanritec.belvarex.serviceclient.operation.handler.IOperationHandler;
import com.lanritec.belvarex.serviceclient.operation.handler.ResponseAdapterFactory;
import com.lanritec.belvarex.serviceclient.response.IResponse;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractPRPCOperationHandler implements IOperationHandler<Map<String, SystemStatus>> {
    private static final String VERSION = "$Id: AbstractPRPCOperationHandler.java 204063 2016-07-19 05:53:40Z RobinHale $";
    private static final LogHelper oLog = new LogHelper(AbstractPRPCOperationHandler.class);
    public static final String MSG_ERROR_PARSING_XML_RESPONSE = "Error Parsing XML response";
    /**
     * Root for jobIds.txt, copied attachments and per-system folders; it is final, so every batch
     * handled by this instance writes to the same place.
     */
    private final File operationDir;
    /**
     * Set by the first response seen in either inner method and kept for every later batch;
     * writeSystemNameJobIDMapping reads it, and the loop before each such call sets it.
     */
    protected PRPCOperation currentOperation = null;

    public AbstractPRPCOperationHandler() {
        this(null);
    }

    /**
     * A null name gives a fresh folder logs/<prefix>_<yyyy-MMM-dd_HH-mm-ss>, and a given name is
     * used as is. getDirectoryPrefix runs while the superclass is still being constructed, so
     * implementations must not depend on subclass fields.
     */
    public AbstractPRPCOperationHandler(@Nullable final String operationDirName) {
        File localOperationDir;
        if (operationDirName != null) {
            localOperationDir = new File(operationDirName);
        } else {
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd_HH-mm-ss");
            final String timeStamp = sdf.format(new Date());
            localOperationDir = new File("logs", getDirectoryPrefix() + "_" + timeStamp);
        }
        // The mkdirs result is ignored; an existing folder is reused, and if creation fails, later
        // file writes fail and are only logged.
        localOperationDir.mkdirs();

        operationDir = localOperationDir;

    }


    /**
     * Final, so subclasses change handleSuccessResponsesInner instead; the debug echo's return
     * value is discarded and does not affect the returned map.
     */
    @Override
    public final Map<String, SystemStatus> handleSuccessResponses(List<IResponse> responses) {
        if (oLog.isDebugEnabled()) {
            DefaultOperation.DefaultOperationHandler doh = new DefaultOperation.DefaultOperationHandler();
            printSuccessResponses(responses, doh);
        }

        return handleSuccessResponsesInner(responses);
    }


    @Override
    public Map<String, SystemStatus> handleFailureResponses(List<IResponse> responses) {
        if (oLog.isDebugEnabled()) {
            DefaultOperation.DefaultOperationHandler doh = new DefaultOperation.DefaultOperationHandler();
            doh.handleFailureResponses(responses);
        }
        return handleFailureResponsesInner(responses);
    }

    /**
     * The system name keys the map, so a later response for the same system replaces the earlier
     * one; an empty list returns an empty map without printing or writing anything.
     */
    protected Map<String, SystemStatus> handleFailureResponsesInner(List<IResponse> responses) {
        Map<String, SystemStatus> systemStatusMap = new HashMap<String, SystemStatus>();
        if (!responses.isEmpty()) {
            System.out.println();
            System.out.printf("%50s%n", "FAILED JOBS");
            for (IResponse response : responses) {
                if (currentOperation == null) {
                    currentOperation = response.getOperation().getOperation();
                }
                SystemStatus status = extractDetails(response);
                systemStatusMap.put(response.getSystemName(), status);
            }

            // Job IDs are written only after every response in the batch has been parsed, and
            // before the batch is printed.
            writeSystemNameJobIDMapping(systemStatusMap, "FAILED JOBS");
            printSystemStatus(systemStatusMap);
        }

        return systemStatusMap;
    }

    private void printSuccessResponses(List<IResponse> responses, IOperationHandler<?> handler) {

        handler.handleSuccessResponses(responses);
    }

    protected Map<String, SystemStatus> handleSuccessResponsesInner(final List<IResponse> responses) {
        Map<String, SystemStatus> systemStatusMap = new HashMap<String, SystemStatus>();
        if (!responses.isEmpty()) {
            System.out.println();
            System.out.printf("%50s%n", "SUCCESSFUL JOBS");
            for (IResponse response : responses) {
                if (currentOperation == null) {
                    currentOperation = response.getOperation().getOperation();
                }
                SystemStatus status = extractDetails(response);
                systemStatusMap.put(response.getSystemName(), status);
            }
            writeSystemNameJobIDMapping(systemStatusMap, "SUCCESSFUL JOBS");
            printSystemStatus(systemStatusMap);
        }

        return systemStatusMap;
    }

    /**
     * Appends one properties block per batch, e.g. SYS1.jobID=123 and SYS1.operationName=export; a
     * system with an empty job ID is only logged. The GETSTATUS check requires currentOperation to
     * be set already.
     */
    protected void writeSystemNameJobIDMapping(Map<String, SystemStatus> systemStatusMap, String comment) {

        if (currentOperation.equals(PRPCOperation.GETSTATUS)) {
            // do not write jobIDs for the GETSTATUS operation
            return;
        }

        final File localOperationDir = getOperationDir();
        File jobIDsFile = new File(localOperationDir, "jobIds.txt");
        FileWriter fw = null;
        try {
            jobIDsFile.createNewFile();
            // Append mode keeps the success and failure blocks of one run together in the same
            // file, each headed by its own comment.
            fw = new FileWriter(jobIDsFile, true);

            Iterator<String> iter = systemStatusMap.keySet().iterator();
            Properties propToWrite = new Properties();
            while (iter.hasNext()) {
                String key = iter.next();
                SystemStatus status = systemStatusMap.get(key);
                String jobId = status.getJobId();
                if (jobId != null && !jobId.isEmpty()) {
                    propToWrite.put(key + "." + "jobID", jobId);
                    propToWrite.put(key + "." + "operationName", currentOperation.name().toLowerCase());
                } else {
                    oLog.debug("JobID for system " + key + " is null");
                }
            }
            // Properties.store writes the comment and a timestamp line before the entries, and the
            // entries follow the Properties table's order rather than the map's.
            propToWrite.store(fw, comment);
        } catch (IOException e) {
            oLog.error("Error writing jobIDs to file", e);
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    oLog.error("Error closing file writer for jobIDs file", e);
                }
            }
        }

    }

    protected abstract void printSystemStatus(Map<String, ? extends SystemStatus> systemStatusMap);


    /**
     * Failed responses arrive as a Page holding only pyErrorMsg, so job ID, status and message
     * become empty strings. Attachments are copied before the page is read, so they stay on disk
     * even when reading fails.
     */
    protected SystemStatus extractDetails(final IResponse response) {
        Page responseMap = ResponseAdapterFactory.getAdapter(response).getResponseAsMap(response);
        List<File> attachments = response.getAttachments();
        String attachmentsDir = copyToLogsDirectory(attachments, response.getSystemName());
        try {
            return new SystemStatus(returnEmptyIfNull(responseMap.get("pyJobID")),
                    returnEmptyIfNull(responseMap.get("pyStatusCode")),
                    returnEmptyIfNull(responseMap.get("pyStatusMessage")),
                    returnEmptyIfNull(responseMap.get("pyErrorMsg")),
                    attachmentsDir);
        } catch (IllegalAccessException e) {
            oLog.error(MSG_ERROR_PARSING_XML_RESPONSE, e);
            // On a read failure the exception message becomes the error and attachmentsDir is
            // null, so no Logs line is printed.
            return new SystemStatus("", "", "", e.getMessage(), null);
        }
    }


    protected File getOperationDir() {
        return operationDir;
    }

    protected String copyToLogsDirectory(List<File> files, String systemName) {
        return copyToLogsDirectory(files, systemName, getOperationDir());
    }

    /**
     * Returns null when there are no attachments, which printSystemStatus uses to leave out the
     * Logs line. Otherwise it returns the absolute path of <dir>/<systemName>, even if some copies
     * failed and were only logged.
     */
    private String copyToLogsDirectory(List<File> files, String systemName, File dirToCopy) {
        if (files.isEmpty()) {
            return null;
        }
        File systemDir = new File(dirToCopy, systemName);
        systemDir.mkdirs();
        for (File file : files) {
            try {
                FileUtils.copyFileToDirectory(file, systemDir);
            } catch (IOException ie) {
                oLog.error("Unable to copy file " + file + " to " + systemDir, ie);
            }
        }
        return systemDir.getAbsolutePath();
    }

    /**
     * Non-null values go through String.valueOf, so printed fields show an empty string rather
     * than the text null.
     */
    protected String returnEmptyIfNull(final Object object) {
        if (object == null) {
            return "";
        }
        return String.valueOf(object);
    }

    protected void printKeyIfExists(String key, String value) {
        if (value != null) {
            System.out.printf("%-20s: %-100s\n", key, value);
        }
    }

    protected abstract String getDirectoryPrefix();

    /**
     * Only the first character is checked, so JSON text with leading whitespace counts as not
     * JSON.
     */
    protected boolean responseIsNotJSON(IResponse response) {
        return !response.getResponseAsString().startsWith("{");
    }
}
