/*
 * Handles responses for this operation with the same fixed-width report as the other handlers:
 * name, job ID, status, then an optional error and logs folder per system.
 */
package com.lanritec.belvarex.serviceclient.operation.handler.custom;

import com.lanritec.belvarex.serviceclient.LogHelper;
import com.lanritec.belvarex.serviceclient.PRPCOperation;

import java.util.Map;
import java.util.Set;

/**
 * Handler for dass application
 *
 */
public class ApplyDassOperationHandler extends AbstractPRPCOperationHandler {

    private static final String VERSION = "$Id:$";
    private static final LogHelper oLog = new LogHelper(ApplyDassOperationHandler.class);

    public ApplyDassOperationHandler(String aDirName) {
        super(aDirName);
    }

    @Override
    protected void printSystemStatus(Map<String, ? extends SystemStatus> systemStatusMap) {
        Set<String> keySet = systemStatusMap.keySet();
        System.out.println("--------------------------------------------------------------------------------------------");
        System.out.println();
        for (String key : keySet) {
            SystemStatus status = systemStatusMap.get(key);
            System.out.printf("%-20s: %-100s\n", "System Name", key);
            System.out.printf("%-20s: %-100s\n", "Job ID", returnEmptyIfNull(status.getJobId()));
            System.out.printf("%-20s: %-100s\n", "Status", returnEmptyIfNull(status.getStatus()));
            // A null or empty error message prints no row, so a success shows only name, job ID
            // and status.
            if (status.getErrorMessage() != null && status.getErrorMessage().length() > 0) {
                System.out.printf("%-20s: %-100s\n", "Error Message", status.getErrorMessage());
            }
            if (status.getAttachmentsDir() != null) {
                System.out.printf("%-20s: %-100s\n", "Logs", status.getAttachmentsDir());
            }
        }

        System.out.println("--------------------------------------------------------------------------------------------");

    }

    @Override
    protected String getDirectoryPrefix() {
        // The prefix is UPDATEDASS rather than anything from the class's name, so the default
        // folder is logs/UPDATEDASS_<timestamp>.
        return PRPCOperation.UPDATEDASS.name();
    }
}
