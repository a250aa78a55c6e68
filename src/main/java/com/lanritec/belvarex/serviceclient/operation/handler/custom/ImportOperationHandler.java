/*
 * Prints each system's import result as labelled, fixed-width lines on standard output and
 * supplies the IMPORT prefix for the operation's directory, both as hooks overridden from
 * AbstractPRPCOperationHandler.
 */
package com.lanritec.belvarex.serviceclient.operation.handler.custom;

import com.lanritec.belvarex.serviceclient.PRPCOperation;

import java.util.Map;
import java.util.Set;

/**
 * Handles the responses of the import operation: one block per system with its job ID, status,
 * any error and the folder the returned logs were copied to.
 */
public class ImportOperationHandler extends AbstractPRPCOperationHandler {

    public ImportOperationHandler(String operationDirName) {
        super(operationDirName);
    }

    public ImportOperationHandler() {
        super(null);
    }

    @Override
    protected void printSystemStatus(Map<String, ? extends SystemStatus> systemStatusMap) {
        Set<String> keySet = systemStatusMap.keySet();
        System.out.println("--------------------------------------------------------------------------------------------");
        System.out.println();
        // Prints one block per map entry, in the map's iteration order. Blocks are not separated
        // from each other; only the whole listing is framed by separator lines.
        for (String key : keySet) {
            SystemStatus status = systemStatusMap.get(key);
            System.out.printf("%-20s: %-100s\n", "System Name", key);
            System.out.printf("%-20s: %-100s\n", "Job ID", returnEmptyIfNull(status.getJobId()));
            System.out.printf("%-20s: %-100s\n", "Status", returnEmptyIfNull(status.getStatus()));
            System.out.printf("%-20s: %-100s\n", "Status Message", returnEmptyIfNull(status.getStatusMessage()));
            System.out.printf("%-20s: %-200s\n", "Error Messages", returnEmptyIfNull(status.getErrorMessage()));
            // The Logs line is printed only for a system with a recorded folder; null job, status
            // or error values print as empty text.
            if (status.getAttachmentsDir() != null) {
                System.out.printf("%-20s: %-200s\n", "Logs", status.getAttachmentsDir());
            }
        }
        System.out.println("--------------------------------------------------------------------------------------------");
    }

    @Override
    protected String getDirectoryPrefix() {
        // Returns "IMPORT", the enum constant's name.
        return PRPCOperation.IMPORT.name();
    }
}
