/*
 * Shared lifecycle for engine managers: it holds the engine and the activity tracker and can
 * report metrics to CSV once a minute. On shutdown it sets the flag, closes the reporter, shuts
 * the tracker down, then waits a bounded time for pending activity to finish. Health checks are an
 * empty list, pulse does nothing and diagnostics are unsupported.
 */
package com.lanritec.decision.vbd.service.engine;

import com.codahale.metrics.CsvReporter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.Uninterruptibles;
import org.apache.commons.lang.StringUtils;
import com.lanritec.decision.vbd.service.diagnostics.VBDDiagnostics;
import com.lanritec.belvarex.management.healthmonitor.HealthCheck;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractVBDEngineManager implements VBDEngineManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractVBDEngineManager.class);

    /**
     * One list shared by every instance and returned unchanged as the health checks.
     */
    private static final List<HealthCheck> EMPTY_ARRAY = new ArrayList<>();

    protected boolean shutdown = false;

    protected VBDEngine engine;

    protected VBDServiceActivity serviceActivity;

    // seconds to wait for pending service activity on shutdown
	private int gracefulShutdownWaitTime = 90;

	protected CsvReporter reporter;

	public AbstractVBDEngineManager(final VBDEngine engine, final VBDServiceActivity serviceActivity) {
        this.engine = engine;
        this.serviceActivity = serviceActivity;
    }

	public AbstractVBDEngineManager(final VBDEngine clientEngine, final VBDServiceActivity serviceActivity, final VBDEngineConfig vbdEngineConfig,  final MetricRegistry metricRegistry) {
        this(clientEngine, serviceActivity);
		// CSV reporting starts only when the config names a directory; otherwise reporter stays
		// null, which shutdown checks before closing.
		if (StringUtils.isNotEmpty(vbdEngineConfig.getMetricsDirectory())) {
			reporter = CsvReporter
					.forRegistry(metricRegistry)
					.convertDurationsTo(TimeUnit.MICROSECONDS)
					.convertRatesTo(TimeUnit.SECONDS)
					.formatFor(Locale.US)
					.build(new File(vbdEngineConfig.getMetricsDirectory()));
			// Writes one snapshot per minute, with durations in microseconds and rates per second.
			reporter.start(1, TimeUnit.MINUTES);
		}
    }

    @Override
    public VBDEngine getEngine() {
        return engine;
    }

    @Override
    public boolean isShutdown() {
        return shutdown;
    }

	protected void checkServiceActivity() {
		int pending = serviceActivity.getPending();
		LOGGER.debug("Checking for excluded service activity. Pending count: {}", pending);
		if (pending > 0) {
			// The deadline is fixed once, 90 seconds from now by default; the loop polls each
			// second and ends when nothing is pending or the deadline passes.
			final long doneAt =  System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(gracefulShutdownWaitTime);
			while (serviceActivity.getPending() > 0 && System.currentTimeMillis() < doneAt) {
				LOGGER.debug("Waiting for service activity to complete. Pending count: {}", pending);
				// An interrupt does not cut the sleep short; Guava restores the interrupt status
				// afterwards.
				Uninterruptibles.sleepUninterruptibly(1, TimeUnit.SECONDS);
			}
		}
	}

    @Override
    public void shutdown() {

        shutdown = true;

		if (reporter != null) {
			reporter.close();
		}

		// The tracker is shut down before the wait, and the wait comes last, so shutdown returns
		// after at most the grace period.
		serviceActivity.shutdown();

		checkServiceActivity();
    }

    @Override
    public void pulse() {
        // do nothing.
    }

    @Override
    public List<HealthCheck> getEngineManagerHealthChecks() {
        return EMPTY_ARRAY;
    }

    @Override
    public VBDDiagnostics getDiagnostics() {
        throw new UnsupportedOperationException();
    }

}
