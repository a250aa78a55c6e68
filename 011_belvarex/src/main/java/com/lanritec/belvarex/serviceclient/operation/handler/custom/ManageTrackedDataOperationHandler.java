/*
 * Prints a console report for a manage-tracked-data run, with one block per system. Each block
 * shows the system's job ID, status, error message and, when one is set, its logs folder.
 * getDirectoryPrefix supplies the operation's enum name, which AbstractPRPCOperationHandler can
 * use when it names directories.
 */
package com.lanritec.belvarex.serviceclient.operation.handler.custom;

import com.lanritec.belvarex.serviceclient.PRPCOperation;
import com.lanritec.belvarex.util.NullUtils;

import java.util.Map;
import java.util.Set;

/**
 * This is the handler class for the manage tracked data operation.
 */
public class ManageTrackedDataOperationHandler extends AbstractPRPCOperationHandler {

    /** The Constant COPYRIGHT. */
    public static final String COPYRIGHT = "Copyright (c) 2016  Example Corp.";

    /** The Constant VERSION. */
    public static final String VERSION = "$Id: ManageTrackedDataOperationHandler.java 204035 2016-07-19 04:42:06Z asmith $";

    public ManageTrackedDataOperationHandler(String operationDirName) {
        super(operationDirName);
    }

    public ManageTrackedDataOperationHandler() {
        super();
    }

    /**
     * Systems are printed in the key-set order of the map it is given, so the order depends on the
     * map implementation the caller passes in.
     */
    @Override
    protected void printSystemStatus(Map<String, ? extends SystemStatus> systemStatusMap) {
        Set<String> keySet = systemStatusMap.keySet();
        System.out.println("--------------------------------------------------------------------------------------------");
        System.out.println();
        for (String key : keySet) {
            SystemStatus status = systemStatusMap.get(key);

            // Each label is left-justified in a 20-character column so the colons line up. Values
            // are padded to 100 characters, or to 200 for error messages.
            System.out.printf("%-20s: %-100s\n", "System Name", key);
            System.out.printf("%-20s: %-100s\n", "Job ID", returnEmptyIfNull(status.getJobId()));

            System.out.printf("%-20s: %-100s\n", "Status", returnEmptyIfNull(status.getStatus()));
            System.out.printf("%-20s: %-200s\n", "Error Messages", returnEmptyIfNull(status.getErrorMessage()));
            // The logs line is printed only when NullUtils reports an attachments directory;
            // otherwise it is left out.
            if (!NullUtils.isNull(status.getAttachmentsDir()))
                System.out.printf("%-20s: %-200s\n", "Logs folder", status.getAttachmentsDir());
            
        }
        System.out.println("--------------------------------------------------------------------------------------------");

    }

    @Override
    protected String getDirectoryPrefix() {
        // Returns the enum constant's name, "MANAGETRACKEDDATA", not the operation name used
        // elsewhere.
        return PRPCOperation.MANAGETRACKEDDATA.name();
    }

}
