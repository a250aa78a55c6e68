/*
 * Stores one system's job id, status, status message, error message and attachments directory as
 * final fields set once in the constructor, and renders them as a single key=value string.
 */
package com.lanritec.belvarex.serviceclient.operation.handler.custom;

/**
 * Result of an operation as reported by a single system.
 *
 */
public class SystemStatus {

    private static final String VERSION = "$Id: SystemStatus.java 165291 2015-11-25 08:44:47Z ChrisLee $";
    private final String jobId;
    private final String status;
    private final String errorMessage;
    private final String attachmentsDir;
    private final String statusMessage;

    /**
     * In this constructor statusMessage comes before errorMessage. The subclass constructors in
     * this package take errorMessage and pass an empty string for statusMessage.
     */
    public SystemStatus(String jobId, String status, String statusMessage, String errorMessage, String attachmentsDir) {
        this.jobId = jobId;
        this.status = status;
        this.errorMessage = errorMessage;
        this.attachmentsDir = attachmentsDir;
        this.statusMessage = statusMessage;
    }

    public String getJobId() {
        return jobId;
    }

    public String getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getAttachmentsDir() {
        return attachmentsDir;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
    
    @Override
    public String toString(){
    	StringBuilder sb = new StringBuilder();
    	sb.append(ResponseConstants.JOBID_PROPERTY);
    	sb.append("=");
    	sb.append(this.getJobId());
    	sb.append(";");
    	sb.append("status");
    	sb.append("=");
    	sb.append(this.getStatus());
    	sb.append(";");
    	sb.append("errorMessage");
    	sb.append("=");
    	sb.append(this.getErrorMessage());
    	sb.append(";");
    	sb.append("statusMessage");
    	sb.append("=");
    	sb.append(this.getStatusMessage());
    	sb.append(";");
    	sb.append("attachments=");
    	sb.append(this.attachmentsDir);
    	return sb.toString();
    }
}
