/*
 * Recurring task that, when the data node's Cassandra management object is available, logs
 * monitoring metrics and then runs the registered disk space health check. A failed check raises a
 * disk-space alert carrying the current disk load. Exceptions are logged rather than propagated,
 * and run always returns true, so the invoker treats each pass as complete whether or not it
 * succeeded. Forced runs behave the same way.
 */
package com.lanritec.dsm.dnode.api;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.decision.dsm.util.AlertUtils;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.dnode.impl.cassandra.CassandraDisksStatesProvider;
import com.lanritec.dsm.dnode.impl.cassandra.CassandraManagement;
import com.lanritec.dsm.dnode.impl.cassandra.CassandraSettingsProvider;
import com.lanritec.dsm.dnode.impl.cassandra.DdsLoggingHelper;
import com.lanritec.dsm.dnode.metric.MetricHealthCheck;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.io.IOException;

import javax.management.JMException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * When invoked as an {@link RecurringOperationInvoker.RecurringOperation}, this task causes periodical logging of
 * metrics and a disk space check
 */
class MetricsLogger implements RecurringOperationInvoker.RecurringOperation {

	private static final Logger log = LoggerFactory.getLogger(MetricsLogger.class);

	private final DdsService ddsService;

	/**
	 * Created once per task and used on every pass to supply the data directories passed to the
	 * health check.
	 */
	private final CassandraSettingsProvider prpc = new CassandraSettingsProvider();

	MetricsLogger(final DdsService ddsService) {
		this.ddsService = ddsService;
	}

	@Override
	public boolean run(PublicAPI tools) {
		try {
			CassandraManagement localManagement = ddsService.getCassandraManagement();
			// With no management object, the pass does nothing but still reports success.
			if (localManagement != null) {
				logMetrics(localManagement);
				checkDiskSpaceAndAlert(localManagement);
			}
		} catch (Exception e) {
			log.error("Exception thrown while logging metrics", e);
		}
		return true;
	}

	@Override
	public boolean forcedRun(PublicAPI tools) {
		return run(tools);
	}

	private void logMetrics(final CassandraManagement cassandraManagement) {
		DdsLoggingHelper logging = cassandraManagement.getLogging();
		logging.logMetricsIfNecessary(cassandraManagement.getMonitoringMetrics());
	}

	private void checkDiskSpaceAndAlert(final CassandraManagement cassandraManagement) {
		// Skipped when the member state is JOINING_FAILED or the disks state provider has checks
		// disabled.
		if (!isHealthCheckPossible(cassandraManagement)) {
			return;
		}
		try {
			// Looked up by this fixed key on every pass. A missing check is logged as an error,
			// not thrown.
			MetricHealthCheck healthCheck = ddsService.getHealthChecks().get("MultipleDisksSpaceCheck");
			if (healthCheck != null) {
				doDiskSpaceHealthCheck(cassandraManagement, healthCheck);
			} else {
				log.error("No DiskSpace health check registered");
			}
		} catch (JMException e) {
			// JMException is logged at error level, while any other failure is logged at warn
			// level.
			log.error("Exception occurred while checking disk space on pulse.", e);
		} catch (Exception e) {
			log.warn("Unexpected error occurred while checking disk space on pulse", e);
		}
	}

	@VisibleForTesting
	boolean isHealthCheckPossible(final CassandraManagement cassandraManagement) {
		CassandraDisksStatesProvider cassandraDisksStatesProvider = cassandraManagement.getCassandraDisksStatesProvider();
		return !MemberInfo.MemberState.JOINING_FAILED.equals(ddsService.getMemberState())
				&& cassandraDisksStatesProvider.isCheckEnabled();
	}

	private void doDiskSpaceHealthCheck(final CassandraManagement cassandraManagement,
	                                    final MetricHealthCheck healthCheck) throws IOException, JMException {
		MetricHealthCheck.Result healthCheckResult = healthCheck.check(prpc.getCassandraDataDirectories());
		if (!healthCheckResult.isHealthy()) {
			// Disk load is read only for an unhealthy result, so the extra management call happens
			// only when an alert is raised.
			long load = cassandraManagement.getDiskLoad();
			AlertUtils.alert(AlertUtils.KeyPerformanceIndicator.DDS_DISK_SPACE, healthCheckResult.getMessage(), load);
		}
	}

}
