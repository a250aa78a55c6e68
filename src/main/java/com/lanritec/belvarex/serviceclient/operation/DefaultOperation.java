/*
 * Provides the fallback operation, whose HTTP method comes from the "default.http.method"
 * parameter, and a handler that prints each response's details to standard output. Both handler
 * methods print a heading only when their list is non-empty and share printResponses for the
 * per-response block. Each returns an empty map, so the handler yields console output rather than
 * status data.
 */
package com.lanritec.belvarex.serviceclient.operation;

import com.lanritec.belvarex.serviceclient.HttpMethod;
import com.lanritec.belvarex.serviceclient.LogHelper;
import com.lanritec.belvarex.serviceclient.PRPCOperation;
import com.lanritec.belvarex.serviceclient.RequestParameters;
import com.lanritec.belvarex.serviceclient.operation.handler.IOperationHandler;
import com.lanritec.belvarex.serviceclient.operation.handler.custom.SystemStatus;
import com.lanritec.belvarex.serviceclient.response.IResponse;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Default Operation
 */
public class DefaultOperation extends AbstractOperation{
    
    public static final String COPYRIGHT = "Copyright (c) 2015 Example Software Ltd.";
    public static final String VERSION = "$Id: DefaultOperation.java 204035 2016-07-19 04:42:06Z DeveloperTwo $";

    public static class DefaultOperationHandler implements IOperationHandler<Map<String,SystemStatus>>{

        public static final String COPYRIGHT = "Copyright (c) 2015 Example Software Ltd.";
        public static final String VERSION = "$Id: DefaultOperation.java 204035 2016-07-19 04:42:06Z DeveloperTwo $";

        @Override
        public Map<String, SystemStatus> handleSuccessResponses(
                List<IResponse> responses){
            // Two blank lines separate this section from earlier output even when the list is
            // empty and no heading follows.
            System.out.println();
            System.out.println();
            // If results are present, print header
            if(!responses.isEmpty())
                System.out.printf("%50s%n", "SUCCESSFUL JOBS");
            printResponses(responses);
            // The returned map is empty and cannot be modified, so callers get no per-system
            // results from this handler.
            return Collections.emptyMap();
        }

        @Override
        public Map<String, SystemStatus> handleFailureResponses(
                List<IResponse> responses) {
            System.out.println();
            System.out.println();
            // If results are present, print header
            if(!responses.isEmpty())
                System.out.printf("%50s%n", "FAILED JOBS");

            printResponses(responses);

            return Collections.emptyMap();
        }

        /**
         * Each response prints as a block with 15-character left-aligned labels, followed by two
         * blank lines; the attachments line appears only when the file list is non-empty.
         */
        private void printResponses(List<IResponse> responses){
            for(IResponse response: responses){
                String systemName = response.getSystemName();
                String statusMsg = response.getStatusMessage();
                String respString = response.getResponseAsString();
                String mimeType = response.getResponseStringMimeType();
                List<File> files = response.getAttachments();

                System.out.printf("%-15s: %-10s %n", "System Name", systemName);
                System.out.printf("%-15s: %-10s %n", "Status Message", statusMsg);
                System.out.printf("%-15s: %-10s %n", "Response", respString);
                System.out.printf("%-15s: %-10s %n", "Response MimeType", mimeType);

                if(!files.isEmpty())
                    System.out.printf("%-15s: %-10s %n", "Attachments", files);

                System.out.println();
                System.out.println();
            }
        }
    }

    static final LogHelper oLog = new LogHelper(DefaultOperation.class);

    public DefaultOperation(RequestParameters requestParameters) {
        super(requestParameters);
    }


    @Override
    public PRPCOperation getOperation() {
        return PRPCOperation.DEFAULT;
    }

    /***
     * Overriding the method for default http Method
     */
    @Override
    public HttpMethod httpMethodType() {
        // getOperation().name() is "DEFAULT", so the key read is "default.http.method".
        String method = requestParameters.getValue(getOperation().name().toLowerCase() + "." + "http.method");
        try {
            // Case is ignored, e.g. "post" is looked up as "POST"; a missing value (null) or a
            // name HttpMethod lacks throws, and either case is logged and answered with GET.
            return HttpMethod.valueOf(method.toUpperCase());
        } catch (Exception e) {
            oLog.error("Error parsing http method type. Defaulting to GET");
            return HttpMethod.GET;
        }
    }

}
