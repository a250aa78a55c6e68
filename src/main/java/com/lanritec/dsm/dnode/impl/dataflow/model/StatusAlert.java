/*
 * Turns data flow run state changes into alert text and sends it through AlertUtils. checkAlert
 * tells a caller which kind of alert a state needs. The matching generate method then builds a
 * message with the private StatusAlertBuilder and sends it under the start, complete or failed
 * indicator. getStatusString supplies the verb placed in each message.
 */
package com.lanritec.dsm.dnode.impl.dataflow.model;

import com.lanritec.decision.dsm.util.AlertUtils;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowException;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowMetrics;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Generates alerts for the DataFlow run state changes
 */
public class StatusAlert {

    private StatusAlert() {
    }

    public enum StatusAlertType {
        START_ALERT, STOP_ALERT, FAIL_ALERT, NO_ALERT
    }

    /**
     * READY gives a start alert; STOPPED, COMPLETED and COMPLETED_WITH_FAILURES give a stop alert;
     * FAILED gives a fail alert; any other state gives NO_ALERT. A null status throws
     * NullPointerException at the switch.
     */
    public static StatusAlertType checkAlert(final RunState status) {
        StatusAlertType result = StatusAlertType.NO_ALERT;
        switch (status) {
            case READY:
                result = StatusAlertType.START_ALERT;
                break;
            case STOPPED:
            case COMPLETED:
            case COMPLETED_WITH_FAILURES:
                result = StatusAlertType.STOP_ALERT;
                break;
            case FAILED:
                result = StatusAlertType.FAIL_ALERT;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * States without a verb yield an empty string, which leaves two spaces in the message between
     * the bracketed name and "on node".
     */
    private static String getStatusString(final RunState status) {
        String result = "";
        switch (status) {
            case READY:
                result = "started";
                break;
            case STOPPED:
                result = "stopped";
                break;
            case COMPLETED:
                result = "completed";
                break;
            case COMPLETED_WITH_FAILURES:
                result = "completed with failures";
                break;
            case FAILED:
                result = "failed";
                break;
            default:
                break;
        }
        return result;
    }

    public static void generateStartAlert(final String runId, final String dataflowName, final String prpcNodeId, final RunState status,
                                          final List<Partition> partitions) {
        // For example, run r1 of flow df on node n1 with partitions p1 and p2 gives "Data flow run
        // [r1] for data flow name [df] started on node [n1] with partitions [p1, p2]".
        StatusAlertBuilder alertBuilder = new StatusAlertBuilder(runId, dataflowName, prpcNodeId, getStatusString(status)).withPartitions(partitions);
        AlertUtils.alert(AlertUtils.KeyPerformanceIndicator.DATA_FLOW_START, alertBuilder.build(), 0L);
    }

    public static void generateStopAlert(final String runId, final String dataflowName, final String prpcNodeId, final RunState status,
                                         final DataFlowMetrics dataFlowMetrics) {
        StatusAlertBuilder alertBuilder = new StatusAlertBuilder(runId, dataflowName, prpcNodeId, getStatusString(status)).withMetrics(dataFlowMetrics);
        AlertUtils.alert(AlertUtils.KeyPerformanceIndicator.DATA_FLOW_COMPLETE, alertBuilder.build(), 0L);
    }

    public static void generateFailAlert(final String runId, final String dataflowName, final String prpcNodeId, final RunState status,
                                         final DataFlowMetrics dataFlowMetrics, final String reason) {
        StatusAlertBuilder alertBuilder = new StatusAlertBuilder(runId, dataflowName, prpcNodeId, getStatusString(status)).withMetrics(dataFlowMetrics);
        DataFlowException ex = null;
        // A blank reason passes a null exception, so the alert carries no cause.
        if (StringUtils.isNotBlank(reason)) {
            ex = new DataFlowException(reason);
        }

        AlertUtils.alertIfNecessary(AlertUtils.KeyPerformanceIndicator.DATA_FLOW_FAILED,
                alertBuilder.build(),
                0L,
                ex);
    }

    /**
     * Keeps the constructor's message and appends parts in call order; build returns the text
     * gathered so far.
     */
    private static class StatusAlertBuilder {
        private StringBuilder sbMessage;

        public StatusAlertBuilder(final String runId, final String dataflowName, final String prpcNodeId, final String strStatus) {
            this.sbMessage = new StringBuilder("Data flow run [")
                    .append(runId)
                    .append("] for data flow name [")
                    .append(dataflowName)
                    .append("] ").append(strStatus).append(" on node [")
                    .append(prpcNodeId)
                    .append("]");
        }

        public StatusAlertBuilder withPartitions(final List<Partition> partitions) {
            String partitionsString = null;
            if (partitions != null) {
                // A null or empty list ends up as an empty string, giving " with partitions []". A
                // single partition is printed as it is, and several are joined with ", ".
                if (partitions.size() == 1) {
                    partitionsString = partitions.iterator().next().toString();
                } else {
                    partitionsString = partitions.stream()
                            .map(Partition::toString)
                            .reduce((partition, partition2) -> partition + ", " + partition2)
                            .orElse(null);
                }
            }
            if (partitionsString == null) {
                partitionsString = "";
            }
            this.sbMessage.append(" with partitions [")
                    .append(partitionsString)
                    .append("]");

            return this;
        }

        public StatusAlertBuilder withMetrics(final DataFlowMetrics dataFlowMetrics) {
            // Null metrics give an empty pair of brackets instead of a NullPointerException.
            this.sbMessage.append(". Node data flow metrics: [")
                    .append(dataFlowMetrics == null ? "" : dataFlowMetrics.asJson(false))
                    .append("]");

            return this;
        }

        public String build() {
            return this.sbMessage.toString();
        }
    }
}
