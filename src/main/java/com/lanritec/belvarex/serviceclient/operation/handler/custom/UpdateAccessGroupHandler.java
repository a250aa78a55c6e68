/*
 * Prints the per-system results of the access group update to standard output and gives the
 * directory prefix for this operation. Only printing and the prefix are overridden here, so
 * printing works on any SystemStatus in the map without a cast.
 */
package com.lanritec.belvarex.serviceclient.operation.handler.custom;

import com.lanritec.belvarex.serviceclient.PRPCOperation;

import java.util.Map;
import java.util.Set;

/**
 * The UpdateAccessGroupHandler handles the response of the Access Group operation.
 *
 */
public class UpdateAccessGroupHandler extends AbstractPRPCOperationHandler {

    private static final String VERSION = "$Id: UpdateAccessGroupHandler.java 204063 2016-07-19 05:53:40Z PatBrown $";

    public UpdateAccessGroupHandler(String operationDirName) {
        super(operationDirName);
    }

    public UpdateAccessGroupHandler() {
        super(null);
    }

    @Override
    protected void printSystemStatus(Map<String, ? extends SystemStatus> systemStatusMap) {

        Set<String> keySet = systemStatusMap.keySet();
        System.out.println("--------------------------------------------------------------------------------------------");
        System.out.println();

        // Every label prints for every system, and null values pass through returnEmptyIfNull
        // rather than being skipped.
        for (String key : keySet) {

            SystemStatus status = systemStatusMap.get(key);

            System.out.printf("%-20s: %-100s\n", "System Name", key);

            System.out.printf("%-20s: %-100s\n", "Job ID", returnEmptyIfNull(status.getJobId()));
            System.out.printf("%-20s: %-100s\n", "Status", returnEmptyIfNull(status.getStatus()));
            System.out.printf("%-20s: %-100s\n", "Status Message", returnEmptyIfNull(status.getStatusMessage()));
            // This field is padded to 200 columns, twice the width of the other fields.
            System.out.printf("%-20s: %-200s\n", "Error Messages", returnEmptyIfNull(status.getErrorMessage()));
        }

        System.out.println("--------------------------------------------------------------------------------------------");
    }

    @Override
    protected String getDirectoryPrefix() {
        // The prefix is the enum constant's name, UPDATEACCESSGROUP.
        return PRPCOperation.UPDATEACCESSGROUP.name();
    }

}
