/*
 * Turns each system's response to a restore-point operation into a RestorePointSystemStatus and
 * later prints those statuses to standard output. extractDetails picks a response map from the
 * adapter, copies attachments into a logs directory, then builds a status from the error fields,
 * the status code and the mode of the RestorePointOperation, adding every restore point with its
 * modified instances. printSystemStatus casts each map value back to RestorePointSystemStatus and
 * writes the system name, status, error, a mode-dependent header and each point.
 * getDirectoryPrefix supplies the operation name to the base class.
 */
package com.lanritec.belvarex.serviceclient.operation.handler.custom;

import com.lanritec.belvarex.serviceclient.LogHelper;
import com.lanritec.belvarex.serviceclient.PRPCOperation;
import com.lanritec.belvarex.serviceclient.operation.RestorePointMode;
import com.lanritec.belvarex.serviceclient.operation.custom.RestorePointOperation;
import com.lanritec.belvarex.serviceclient.operation.handler.ResponseAdapterFactory;
import com.lanritec.belvarex.serviceclient.response.IResponse;

import java.util.Map;

/**
 * Handles responses of the MANAGERESTOREPOINTS operation and prints the restore points that each
 * system returns.
 */
public class RestorePointOperationHandler extends AbstractPRPCOperationHandler {

    private static final String VERSION = "$Id: TestOperationFactory.java 180614 2016-03-08 18:21:14Z SamTaylor $";
    private static final LogHelper oLog = new LogHelper(RestorePointOperationHandler.class);
    
    /**
     * Passes a null directory name to the base class, which decides how that case is handled.
     */
    public RestorePointOperationHandler() {
        super(null);
    }
    
    /**
     * The directory name is forwarded unchanged to the base class.
     */
    public RestorePointOperationHandler(String aDirName) {
        super(aDirName);
    }

    @Override
    protected void printSystemStatus(Map<String, ? extends SystemStatus> systemStatusMap) {
        System.out.println("--------------------------------------------------------------------------------------------");
        System.out.println();;

        for (String key : systemStatusMap.keySet()) {
            // The cast requires every value in the map to be a RestorePointSystemStatus; any other
            // SystemStatus subtype throws ClassCastException here.
            RestorePointSystemStatus status = (RestorePointSystemStatus) systemStatusMap.get(key);
            // Left-aligns the label in 20 characters and pads the value to 100, so "Status"
            // becomes "Status" plus 14 spaces before the colon.
            System.out.printf("%-20s: %-100s\n", "System Name", key);
            // returnEmptyIfNull keeps the row printed even when no status code was set.
            System.out.printf("%-20s: %-100s\n", "Status", returnEmptyIfNull(status.getStatus()));

            printKeyIfExists("Error Message", status.getErrorMessage());

            // The header text depends on the mode. A null mode with a non-empty point list makes
            // the switch throw NullPointerException; the parse-failure status has a null mode but
            // no points, so it never reaches the switch.
            if (!status.getRestorePoints().isEmpty()) {
                switch (status.getMode()) {
                    case CREATE: System.out.println("New restore point:"); break;
                    case DELETE: System.out.println("Deleted restore point:"); break;
                    case GET: System.out.println("Retrieved restore point:"); break;
                    case LIST: System.out.println("Retrieved restore points:"); break;
                }
            } else if (RestorePointMode.LIST.equals(status.getMode())) {
                // With an empty point list, only LIST mode prints a message; CREATE, DELETE and
                // GET print no header at all.
                System.out.println();
                System.out.println("No restore points found on system.");
            }

            // Each point is printed through its own toString followed by a blank line; an empty
            // list prints nothing.
            for (RestorePointSystemStatus.RestorePoint point: status.getRestorePoints()) {
                System.out.println(point.toString());
                System.out.println();
            }
        }

        System.out.println("--------------------------------------------------------------------------------------------");
    }

    @Override
    protected String getDirectoryPrefix() {
        // name() yields the enum constant's exact identifier, "MANAGERESTOREPOINTS".
        return PRPCOperation.MANAGERESTOREPOINTS.name();
    }

    @Override
    protected RestorePointSystemStatus extractDetails(IResponse response) {
        boolean success = response.isSuccess();
        Page responseMap;

        // Successful responses and non-JSON responses use the full map; only a failed JSON
        // response is read in the API error format.
        if (success || responseIsNotJSON(response)) {
            responseMap = ResponseAdapterFactory.getAdapter(response).getResponseAsMap(response);
        } else {
            responseMap = ResponseAdapterFactory.getAdapter(response).getAPIErrorResponse(response);
        }

        // Attachments are copied before the try block, so an exception here propagates to the
        // caller instead of producing a failure status.
        String attachmentDir = copyToLogsDirectory(response.getAttachments(), response.getSystemName());
        try {
            // getPageList can return null, hence the null check; when several errors exist, only
            // the first entry's message is used.
            Page[] errors = responseMap.getPageList(ResponseConstants.API_ERROR_LIST);
            String errorMessage = null;
            
            if (errors != null && errors.length > 0) {
            	errorMessage = errors[0].get(ResponseConstants.API_ERROR_MESSAGE);
            }

            // pyErrorMsg wins over the first API error entry when both are present.
            if (responseMap.get(ResponseConstants.PY_ERROR_MESSAGE)!=null)
                errorMessage = responseMap.get(ResponseConstants.PY_ERROR_MESSAGE);
                        
            // A non-RestorePointOperation here throws ClassCastException inside the try, so it
            // ends in the failure status below.
            RestorePointOperation op = (RestorePointOperation) response.getOperation();
            // On failure the status is forced to FAILED, whatever pyStatusCode says.
            RestorePointSystemStatus status = new RestorePointSystemStatus("",
                    (success) ? responseMap.get(ResponseConstants.PY_STATUS_CODE) : ResponseConstants.RESPONSE_JOB_STATUS_FAILED,
                    errorMessage, attachmentDir, op.getRestorePointMode());

            // getPageListOrEmpty makes a missing list yield a status with no points instead of
            // failing.
            for (Page point : responseMap.getPageListOrEmpty(ResponseConstants.RESTORE_POINTS)) {
                status.addRestorePoint(point.get(ResponseConstants.RESTORE_POINT_NAME), point.get(ResponseConstants.RESTORE_POINT_LABEL),
                        point.get(ResponseConstants.RESTORE_POINT_TIMESTAMP), point.get(ResponseConstants.RESTORE_POINT_CREATOR));

                // Modified instances are attached to the point that was just added.
                RestorePointSystemStatus.RestorePoint added = status.getRestorePoints().get(status.getRestorePoints().size() - 1);
                for (Page modifiedInstance : point.getPageListOrEmpty(ResponseConstants.ROLLBACK_MODIFIED_INSTANCES)) {
                    added.addModifiedInstance(modifiedInstance.get(ResponseConstants.ROLLBACK_INS_KEY),
                            modifiedInstance.get(ResponseConstants.ROLLBACK_OPERATION));
                }
            }

            return status;
        } catch (Exception e) {
            // Every exception is logged with the XML parsing message, whatever the response format
            // was.
            oLog.error(XMLResponseAdapter.MSG_ERROR_PARSING_XML_RESPONSE, e);
            // The failure status has an empty name and status, the exception message, and null
            // attachment directory and mode, so the directory copied above is not carried into it.
            return new RestorePointSystemStatus("", "", e.getMessage(), null, null);
        }

    }

}
