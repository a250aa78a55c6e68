/*
 * Handles APPCONFIG responses by printing each system's name, job ID and status as rows with a
 * 20-column label and a 100-column value. With no folder name, results go under
 * logs/APPCONFIG_<timestamp>.
 */
package com.lanritec.belvarex.serviceclient.operation.handler.custom;

import com.lanritec.belvarex.serviceclient.PRPCOperation;

import java.util.Map;
import java.util.Set;

public class AppConfigOperationHandler extends AbstractPRPCOperationHandler {

    private static final String VERSION = "$Id:$";

    public AppConfigOperationHandler(String aDirName) {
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
            // The error row appears only for a non-empty message; successful systems get an empty
            // pyErrorMsg from returnEmptyIfNull, so they show no error row.
            if (status.getErrorMessage() != null && status.getErrorMessage().length() > 0) {
                System.out.printf("%-20s: %-100s\n", "Error Message", status.getErrorMessage());
            }
            // A null directory means the response had no attachments, so no Logs row is printed.
            if (status.getAttachmentsDir() != null) {
                System.out.printf("%-20s: %-100s\n", "Logs", status.getAttachmentsDir());
            }
        }

        System.out.println("--------------------------------------------------------------------------------------------");

    }

    @Override
    protected String getDirectoryPrefix() {
        return PRPCOperation.APPCONFIG.name();
    }

}
