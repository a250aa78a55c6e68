/*
 * Turns each system's rollback response into a RollbackSystemStatus and prints the collected
 * results to standard output. extractDetails chooses the normal or API error view of the response
 * through the adapter factory, copies attachments into a logs directory, and maps response keys
 * onto the status fields and the instance list. printSystemStatus casts every map entry back to
 * RollbackSystemStatus, so the map must hold only statuses of that type. getDirectoryPrefix
 * supplies the ROLLBACK operation name.
 */
package com.lanritec.belvarex.serviceclient.operation.handler.custom;

import com.lanritec.belvarex.serviceclient.LogHelper;
import com.lanritec.belvarex.serviceclient.PRPCOperation;
import com.lanritec.belvarex.serviceclient.operation.handler.ResponseAdapterFactory;
import com.lanritec.belvarex.serviceclient.response.IResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RollbackOperationHandler extends AbstractPRPCOperationHandler {

    private static final String VERSION = "$Id: ExposeOperation.java 165291 2015-11-25 08:44:47Z ChrisLee $";
    private static final LogHelper oLog = new LogHelper(RollbackOperationHandler.class);
 

    public RollbackOperationHandler(String fileDir) {
        super(fileDir);
    }

    public RollbackOperationHandler() {
        // This is the same as the other constructor with a null directory argument.
        super(null); 
    }
    

    @Override
    protected void printSystemStatus(Map<String, ? extends SystemStatus> systemStatusMap) {

        System.out.println("--------------------------------------------------------------------------------------------");
        System.out.println();

        // Systems print in the map's own key iteration order.
        for (String key : systemStatusMap.keySet()) {
            // The cast throws ClassCastException for any entry that is not a RollbackSystemStatus.
            RollbackSystemStatus status = (RollbackSystemStatus) systemStatusMap.get(key);
            // Labels are padded to 20 columns. System Name and Status always print, while the
            // other fields go through printKeyIfExists.
            System.out.printf("%-20s: %-100s\n", "System Name", key);
            System.out.printf("%-20s: %-100s\n", "Status", returnEmptyIfNull(status.getStatus()));

            printKeyIfExists("Job ID", status.getJobId());
            printKeyIfExists("Error Message", status.getErrorMessage());
            printKeyIfExists("Name", status.getName());

            printKeyIfExists("Operator", status.getOperator());
            printKeyIfExists("Start Time", status.getStartTime());
            printKeyIfExists("Finish Time", status.getFinishTime());
            List<RollbackInstance> instances = status.getInstances();

            // instances stays null when the response had no modified-instances list, and then the
            // heading is skipped. An empty list still prints the heading with no entries under it.
            if (instances != null) {
                System.out.printf("%-20s:\n", "Instance List");

                for (RollbackInstance inst : instances) {
                    // println adds a newline after the one toString already ends with, leaving a
                    // blank line after each instance.
                    System.out.println(inst.toString());
                }
            }
            printKeyIfExists("Logs", status.getAttachmentsDir());
        }

        System.out.println("--------------------------------------------------------------------------------------------");
    }

    @Override
    protected String getDirectoryPrefix() {
        return PRPCOperation.ROLLBACK.name();
    }

    @Override
    protected SystemStatus extractDetails(IResponse response) {

        Page responseMap;
        // Successful responses and any response that is not JSON are read as a normal map. Only a
        // failed JSON response is read through getAPIErrorResponse.
        if (response.isSuccess() || responseIsNotJSON(response)) {
            responseMap = ResponseAdapterFactory.getAdapter(response).getResponseAsMap(response);
        } else {
            responseMap = ResponseAdapterFactory.getAdapter(response).getAPIErrorResponse(response);
        }

        RollbackSystemStatus status;
        try {
            // The returned directory is what printSystemStatus later shows under Logs.
            String attachmentDir = copyToLogsDirectory(response.getAttachments(), response.getSystemName());
            String statusCode = responseMap.get(ResponseConstants.PY_STATUS_CODE);
            String jobId = responseMap.get(ResponseConstants.ROLLBACK_QUEUE_ITEM_RESPONSE);
            Page[] errors = responseMap.getPageList(ResponseConstants.API_ERROR_LIST);

            // pyErrorMsg takes precedence over the first errors entry. For example,
            // errors=[{message:A}] together with pyErrorMsg=B gives B, errors alone gives A, and
            // neither gives null.
            String errorMessage = null;
            if (errors != null && errors.length > 0) {
                errorMessage = errors[0].get(ResponseConstants.API_ERROR_MESSAGE);
            }

            if (responseMap.get(ResponseConstants.PY_ERROR_MESSAGE) != null) {
                errorMessage = responseMap.get(ResponseConstants.PY_ERROR_MESSAGE);
            }

            status = new RollbackSystemStatus(jobId, statusCode, errorMessage, attachmentDir);

            status.setOperator(responseMap.get(ResponseConstants.ROLLBACK_INITIATING_USER));
            status.setName(responseMap.get(ResponseConstants.ROLLBACK_RESTORE_POINT_NAME));
            status.setStartTime(responseMap.get(ResponseConstants.ROLLBACK_START_TIME));
            status.setFinishTime(responseMap.get(ResponseConstants.ROLLBACK_END_TIME));

            // Each page becomes a RollbackInstance built from its insert key and label. When the
            // list is absent, setInstances is never called and instances stays null.
            Page[] instances = responseMap.getPageList(ResponseConstants.ROLLBACK_MODIFIED_INSTANCES);
            if (instances != null) {
                List<RollbackInstance> parsedInstances = new ArrayList<>(instances.length);
                for (Page p : instances) {
                    parsedInstances.add(new RollbackInstance(p.get(ResponseConstants.ROLLBACK_INS_KEY),
                            p.get(ResponseConstants.ROLLBACK_OPERATION)));
                }

                status.setInstances(parsedInstances);
            }
        } catch (IllegalAccessException e) {
            oLog.error("Error encountered when processing response", e);
            status = new RollbackSystemStatus(null, null, "Error encountered when processing response", null);
        }

        return status;
    }
}
