/*
 * Handles EXPOSE responses, where errors arrive either as one pyErrorMsg or as pzErrorMap, a list
 * of pages each pairing pzClassName with pzErrorList. extractDetails gathers the pages into an
 * insertion-ordered map from class name to messages inside an ExposeSystemStatus.
 * printSystemStatus prints the single message when it is present and otherwise flattens that map
 * into one line.
 */
package com.lanritec.belvarex.serviceclient.operation.handler.custom;

import com.lanritec.belvarex.serviceclient.LogHelper;
import com.lanritec.belvarex.serviceclient.PRPCOperation;
import com.lanritec.belvarex.serviceclient.operation.handler.ResponseAdapterFactory;
import com.lanritec.belvarex.serviceclient.response.IResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExposeOperationHandler extends AbstractPRPCOperationHandler {
    private static final String VERSION = "$Id: ExposeOperationHandler.java 205439 2016-07-27 05:43:39Z ChrisLane $";

    public ExposeOperationHandler(final String operationDirName) {
        super(operationDirName);
    }

    public ExposeOperationHandler() {
        super(null);
    }

    private static final LogHelper oLog = new LogHelper(ExposeOperationHandler.class);

    @Override
    protected void printSystemStatus(final Map<String, ? extends SystemStatus> systemStatusMap) {
        Set<String> keySet = systemStatusMap.keySet();
        System.out.println("--------------------------------------------------------------------------------------------");
        System.out.println();
        for (String key : keySet) {
            // The cast holds because statuses are built only by this class's extractDetails or
            // prepareErrorStatus.
            ExposeSystemStatus status = (ExposeSystemStatus) systemStatusMap.get(key);
            System.out.printf("%-20s: %-100s\n", "System Name", key);
            System.out.printf("%-20s: %-100s\n", "Job ID", returnEmptyIfNull(status.getJobId()));
            System.out.printf("%-20s: %-100s\n", "Status", returnEmptyIfNull(status.getStatus()));
            // The single message takes priority. Otherwise, for example, {ClassA=[m1,m2],
            // ClassB=[m3]} prints as "ClassA=m1,m2 ClassB=m3 " with a trailing space.
            if (!returnEmptyIfNull(status.getErrorMessage()).isEmpty()) {
                System.out.printf("%-20s: %-200s\n", "Error Messages", returnEmptyIfNull(status.getErrorMessage()));
            } else { // print new format error messages with class name.
                StringBuilder sb = new StringBuilder();
                Set<String> keys = status.getErrorMessages().keySet();
                for (String classKey : keys) {
                    // A null class key prints its messages with no prefix, while the empty key
                    // from prepareErrorStatus prints as "=message".
                    if (classKey != null) {
                        sb.append(classKey);
                        sb.append("=");
                    }
                    List<String> messages = status.getErrorMessages().get(classKey);
                    int index = 0;
                    for (String message : messages) {
                        if (index > 0) {
                            sb.append(",");
                        }
                        sb.append(message);
                        index++;
                    }
                    sb.append(" ");
                }
                System.out.printf("%-20s: %-200s\n", "Error Messages", sb.toString());
            }
            if (status.getAttachmentsDir() != null) {
                System.out.printf("%-20s: %-200s\n", "Logs", status.getAttachmentsDir());
            }
        }
        System.out.println("--------------------------------------------------------------------------------------------");
    }

    @Override
    protected ExposeSystemStatus extractDetails(final IResponse response) {
        Page responseMap = ResponseAdapterFactory.getAdapter(response).getResponseAsMap(response);
        final String attachmentDir = copyToLogsDirectory(response.getAttachments(), response.getSystemName());
        // LinkedHashMap keeps classes in the order their pages arrive, so the printed line follows
        // the response.
        Map<String, List<String>> errorMessages = new LinkedHashMap<String, List<String>>();
        try {
            Page[] errorMap = responseMap.getPageList("pzErrorMap"); // the error map comes as a list of pages
            if (errorMap != null) {
                String className;
                String[] errorList;
                for (Page page : errorMap) {
                    className = page.get("pzClassName");
                    errorList = page.getList("pzErrorList");
                    // Pages without pzErrorList are skipped, and a repeated class name replaces
                    // the earlier list rather than merging with it.
                    if (errorList != null) {
                        errorMessages.put(className, Arrays.asList(errorList));
                    }
                }
            }
            // Unlike the base and export handlers, no status message is passed; the third argument
            // is pyErrorMsg.
            return new ExposeSystemStatus(returnEmptyIfNull(responseMap.get("pyJobID")),
                    returnEmptyIfNull(responseMap.get("pyStatusCode")),
                    returnEmptyIfNull(responseMap.get("pyErrorMsg")),
                    attachmentDir,
                    errorMessages);
        } catch (IllegalAccessException e) {
            oLog.error(MSG_ERROR_PARSING_XML_RESPONSE, e);
            return prepareErrorStatus(e.getMessage());
        }
    }

    /**
     * Stores the exception message under the empty-string class key and leaves the single error
     * empty, so printing falls through to the map branch and shows "=message". attachmentDir is
     * passed as null, so no Logs row appears.
     */
    private ExposeSystemStatus prepareErrorStatus(String errorMessage) {
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        List<String> msgList = new ArrayList<String>();
        msgList.add(errorMessage);
        map.put("", msgList);
        return new ExposeSystemStatus("", "", "", null, map);

    }

    @Override
    protected String getDirectoryPrefix() {
        // The default folder becomes logs/EXPOSE_<timestamp> when no name is given.
        return PRPCOperation.EXPOSE.name();
    }


}
