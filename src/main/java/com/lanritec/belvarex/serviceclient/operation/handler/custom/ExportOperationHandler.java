/*
 * Handles EXPORT responses, adding the repository location reported as pzRepositoryLocation to
 * each system's status. extractDetails is overridden to build ExportSystemStatus objects and to
 * save that location in ArchiveLocation.txt inside the system's folder. printSystemStatus casts
 * each status back to read the location.
 */
package com.lanritec.belvarex.serviceclient.operation.handler.custom;

import com.lanritec.belvarex.serviceclient.LogHelper;
import com.lanritec.belvarex.serviceclient.PRPCOperation;
import com.lanritec.belvarex.serviceclient.operation.handler.ResponseAdapterFactory;
import com.lanritec.belvarex.serviceclient.response.IResponse;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExportOperationHandler extends AbstractPRPCOperationHandler {
    private static final String VERSION = "$Id: ExportOperationHandler.java 205439 2016-07-27 05:43:39Z ChrisLane $";
    private static final LogHelper oLog = new LogHelper(ExportOperationHandler.class);


    public ExportOperationHandler(final String operationDirName) {
        super(operationDirName);
    }

    public ExportOperationHandler() {
        super(null);
    }

    @Override
    protected void printSystemStatus(final Map<String, ? extends SystemStatus> systemStatusMap) {
        Set<String> keySet = systemStatusMap.keySet();
        System.out.println("--------------------------------------------------------------------------------------------");
        System.out.println();
        for (String key : keySet) {
            // The cast holds because the base inner methods fill the map through this class's
            // overridden extractDetails.
            ExportSystemStatus status = (ExportSystemStatus) systemStatusMap.get(key);
            System.out.printf("%-20s: %-100s\n", "System Name", key);
            System.out.printf("%-20s: %-100s\n", "Job ID", returnEmptyIfNull(status.getJobId()));
            System.out.printf("%-20s: %-100s\n", "Status", returnEmptyIfNull(status.getStatus()));
            if (status.getRepoLocation() != null) {
                System.out.printf("%-20s: %-100s\n", "Archive Location", status.getRepoLocation());
            }
            // Unlike the other handlers, Error Messages is always printed, blank when empty, with
            // a 200-column value field.
            System.out.printf("%-20s: %-200s\n", "Error Messages", returnEmptyIfNull(status.getErrorMessage()));
            if (status.getAttachmentsDir() != null) {
                System.out.printf("%-20s: %-200s\n", "Archive & Logs folder", status.getAttachmentsDir());
            }
        }
        System.out.println("--------------------------------------------------------------------------------------------");
    }

    @Override
    protected ExportSystemStatus extractDetails(final IResponse response) {
        Page responseMap = ResponseAdapterFactory.getAdapter(response).getResponseAsMap(response);
        List<File> attachments = response.getAttachments();
        String attachmentsDir = copyToLogsDirectory(attachments, response.getSystemName());
        try {
            // Failed responses reach here as a Page with only pyErrorMsg, so their location is
            // null and no archive file is written.
            String repoLocation = responseMap.get("pzRepositoryLocation");
            if (repoLocation != null) {
                writeArchiveLocationToLogsDir(repoLocation, response.getSystemName());
            }
            return new ExportSystemStatus(returnEmptyIfNull(responseMap.get("pyJobID")),
                    returnEmptyIfNull(responseMap.get("pyStatusCode")),
                    returnEmptyIfNull(responseMap.get("pyStatusMessage")),
                    returnEmptyIfNull(responseMap.get("pyErrorMsg")),
                    attachmentsDir, repoLocation);
        } catch (IllegalAccessException e) {
            oLog.error(MSG_ERROR_PARSING_XML_RESPONSE, e);
            // On a read failure both attachmentsDir and repoLocation are null, so the archive and
            // folder rows are left out even if attachments were already copied.
            return new ExportSystemStatus("", "", "", e.getMessage(), null, null);
        }
    }

    @Override
    protected String getDirectoryPrefix() {
        return PRPCOperation.EXPORT.name();
    }

    /**
     * Uses the same <operationDir>/<systemName> folder as attachment copies and overwrites any
     * earlier ArchiveLocation.txt there; try-with-resources closes the writer, and IO failures are
     * only logged.
     */
    private void writeArchiveLocationToLogsDir(final String repoLocation, final String systemName) {
        File systemDir = new File(getOperationDir(), systemName);
        systemDir.mkdirs();
        File repoLocationFile = new File(systemDir, "ArchiveLocation.txt");
        try (FileWriter writer = new FileWriter(repoLocationFile)) {
            writer.write(repoLocation);
        } catch (IOException ie) {
            oLog.error("Unable to write Archive Location information to " + systemDir, ie);
        }
    }
}
