/*
 * SystemStatus that also carries the export repository location and adds it to the inherited
 * string form.
 */
package com.lanritec.belvarex.serviceclient.operation.handler.custom;

public class ExportSystemStatus extends SystemStatus {
    private String repoLocation;
    private static final String VERSION = "$Id$";


    public ExportSystemStatus(final String jobId, final String status, final String statusMessage, final String errorMessage, final String attachmentsDir, final String repoLocation) {
        super(jobId, status, statusMessage, errorMessage, attachmentsDir);
        this.repoLocation = repoLocation;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append(";");
        sb.append("RepoLocation=");
        sb.append(repoLocation);
        return sb.toString();
    }

    public String getRepoLocation() {
        return repoLocation;
    }
}
