/*
 * Raises alerts when a run changes status. eventHappened maps the new status to an alert type and,
 * unless the type is NO_ALERT, runs a StatusAlertRunnable in PRPC context. The runnable loads the
 * run to get its data flow name and gives up if the run is missing. It sets the requestor's
 * correlation id to the run id while it works and restores the old id afterwards. Start alerts
 * list the partitions assigned to this node; stop and fail alerts load this node's metrics.
 */
package com.lanritec.dsm.dnode.impl.dataflow.listener;

import static com.lanritec.dsm.dnode.impl.dataflow.model.StatusAlert.StatusAlertType.FAIL_ALERT;
import static com.lanritec.dsm.dnode.impl.dataflow.model.StatusAlert.StatusAlertType.NO_ALERT;
import static com.lanritec.dsm.dnode.impl.dataflow.model.StatusAlert.StatusAlertType.START_ALERT;
import static com.lanritec.dsm.dnode.impl.dataflow.model.StatusAlert.StatusAlertType.STOP_ALERT;
import static com.lanritec.dsm.dnode.impl.dataflow.model.StatusAlert.generateFailAlert;
import static com.lanritec.dsm.dnode.impl.dataflow.model.StatusAlert.generateStartAlert;
import static com.lanritec.dsm.dnode.impl.dataflow.model.StatusAlert.generateStopAlert;

import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowMetrics;
import com.lanritec.dsm.dnode.impl.dataflow.message.RunStatusTransitionMessage;
import com.lanritec.dsm.dnode.impl.dataflow.model.DataFlowRunInternal;
import com.lanritec.dsm.dnode.impl.dataflow.model.Metrics;
import com.lanritec.dsm.dnode.impl.dataflow.model.Partition;
import com.lanritec.dsm.dnode.impl.dataflow.model.StatusAlert;
import com.lanritec.dsm.dnode.impl.dataflow.model.StatusAlert.StatusAlertType;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.DataFlowRunPersistenceManager;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

public class StatusAlertListener implements RunStatusTransitionListener {

  /**
   * Placeholder shown in alerts when the run has a blank data flow name.
   */
  private static final String VALUE_NOT_SET = "<not set>";
  private final DataFlowRunPersistenceManager persistenceManager;

  @Inject
  public StatusAlertListener(DataFlowRunPersistenceManager persistenceManager) {
    this.persistenceManager = persistenceManager;
  }

  @Override
  public void eventHappened(RunStatusTransitionMessage message) {
    StatusAlertType statusAlertType = StatusAlert.checkAlert(message.getNewStatus());
    // A NO_ALERT status never enters PRPC context, so it causes no persistence reads.
    if (statusAlertType != NO_ALERT) {
      ServiceHelper.executeInPrpcContext(
          new StatusAlertRunnable(statusAlertType, message, persistenceManager));
    }
  }

  private static class StatusAlertRunnable extends
      PrpcRunnable<Void> {

    private final StatusAlertType statusAlertType;
    private final RunStatusTransitionMessage message;
    private final DataFlowRunPersistenceManager persistenceManager;

    StatusAlertRunnable(StatusAlertType statusAlertType, RunStatusTransitionMessage message,
        DataFlowRunPersistenceManager persistenceManager) {
      this.statusAlertType = statusAlertType;
      this.message = message;
      this.persistenceManager = persistenceManager;
    }

    @Override
    public Void run(PublicAPI tools) {
      //first get Data Flow name, the run is expected to exist in the database
      final Optional<DataFlowRunInternal> run =
          persistenceManager.getRunPersistence().getRunInternal(tools, message.getRunId());
      // A run that cannot be found produces no alert and no error.
      if (!run.isPresent()) {
        return null;
      }
      String dataflowName = run.get().getDataFlowRuleName();
      if (StringUtils.isBlank(dataflowName)) {
        dataflowName = VALUE_NOT_SET;
      }

      //for assigned partitions use current PRPC node as we only collect those partitions which are
      // assigned to current PRPC node
      final String prpcNodeId = ServiceHelper.getPrpcNodeId();

      // The previous correlation id is restored in the finally block, so the requestor keeps it
      // even if alert generation throws.
      final String oldCorrelationId = tools.getRequestor().getCorrelationId();
      tools.getRequestor().setCorrelationId(message.getRunId());
      try {
        if (statusAlertType == START_ALERT) {
          // Only partitions assigned to this node are listed, and toList materialises them before
          // the alert is built.
          final List<Partition> partitions = persistenceManager.getPartitionPersistence()
              .getAssigned(tools, message.getRunId(), prpcNodeId)
              .toList(tools);
          generateStartAlert(message.getRunId(), dataflowName, prpcNodeId,
              message.getNewStatus(), partitions);
        } else if (statusAlertType == STOP_ALERT
            || statusAlertType == FAIL_ALERT) {
          final Metrics metrics = persistenceManager.getMetricsPersistence()
              .get(tools, message.getRunId(), prpcNodeId);
          DataFlowMetrics dataflowMetrics = null;
          // Missing metrics or blank metrics JSON leave dataflowMetrics null, and the null is
          // passed on to the alert.
          if (metrics != null && StringUtils.isNotBlank(metrics.getMetricsJson())) {
            dataflowMetrics = DataFlowMetrics.from(metrics.getMetricsJson());
          }
          if (statusAlertType == STOP_ALERT) {
            generateStopAlert(message.getRunId(), dataflowName, prpcNodeId,
                message.getNewStatus(), dataflowMetrics);
          } else {
            // Only the fail alert carries the transition message's reason.
            generateFailAlert(message.getRunId(), dataflowName, prpcNodeId,
                message.getNewStatus(), dataflowMetrics, message.getReason());
          }
        }
      } finally {
        tools.getRequestor().setCorrelationId(oldCorrelationId);
      }
      return null;
    }
  }
}
