/*
 * Carries the rollback-specific fields of one system's result on top of the job id, status, error
 * and attachment fields it inherits. The setters are protected so that RollbackOperationHandler in
 * this package can fill the fields in after construction. Each extra field starts null and stays
 * null when the response lacks the matching key.
 */
package com.lanritec.belvarex.serviceclient.operation.handler.custom;

import java.util.List;

public class RollbackSystemStatus extends SystemStatus {

    private static final String VERSION = "$Id: ExposeOperation.java 165291 2015-11-25 08:44:47Z ChrisLee $";
    private String name = null;
    private String operator = null;
    private String startTime = null;
    private String finishTime = null;
    /**
     * null means the response had no instance list, and printSystemStatus treats that differently
     * from an empty list.
     */
    private List<RollbackInstance> instances = null;

    public RollbackSystemStatus(String jobId, String status, String errorMessage, String attachmentsDir) {
        // The status message is fixed to an empty string.
        super(jobId, status, "", errorMessage, attachmentsDir);
    }

    public String getName() {
        return name;
    }

    protected void setName(String name) {
        this.name = name;
    }

    public String getOperator() {
        return operator;
    }

    protected void setOperator(String operator) {
        this.operator = operator;
    }

    public String getStartTime() {
        return startTime;
    }

    protected void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getFinishTime() {
        return finishTime;
    }

    protected void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

    public List<RollbackInstance> getInstances() {
        return instances;
    }

    protected void setInstances(List<RollbackInstance> instances) {
        this.instances = instances;
    }
    
    @Override
    public String toString(){
    	StringBuilder sb = new StringBuilder();
    	sb.append(super.toString());
    	sb.append(";name=");
    	sb.append(name);
    	sb.append(";operator=");
    	sb.append(operator );
    	sb.append(";startTime=");
    	sb.append(startTime);
    	sb.append(";finishTime=");
    	sb.append(finishTime);
    	sb.append(";instances=");
    	sb.append(instances);
    	return sb.toString();
    }
}
