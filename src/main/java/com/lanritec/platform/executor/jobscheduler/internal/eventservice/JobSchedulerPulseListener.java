package com.lanritec.platform.executor.jobscheduler.internal.eventservice;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.platform.executor.PulseEvent;
import com.lanritec.platform.executor.PulseListener;
import com.lanritec.platform.executor.internal.config.ModeConfig;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Machinery to check whether the pulse event can be processed or not
 *
 */
public class JobSchedulerPulseListener implements PulseListener {
	private static final String VERSION = "$Id$";

	private static final LogHelper oLog = new LogHelper("JobSchedulerLifecycle");

	/**
	 * The EventProcessor to be executed
	 */
	private final EventProcessor processor;

	/**
	 * control flag to execute the listener. It depends on whether asyncexecutor
	 * service is enabled or not
	 */
	private final boolean isAsyncExecutorServiceEnabled;
	@Nonnull private final ModeConfig envConfiguration;

	/**
	 * Constructor
	 *
	 * @param processor
	 */
	@Inject
	public JobSchedulerPulseListener(EventProcessor processor, ModeConfig envConfiguration) {
		this.processor = Objects.requireNonNull(processor);
		this.isAsyncExecutorServiceEnabled = envConfiguration.isAsyncExecutorEnabled();
		this.envConfiguration = envConfiguration;
	}

	/**
	 * Proxy method for the concrete processor's {@code process(pulseEvent)} method
	 */
	@Override
	public void processPulseEvent(PulseEvent event) {
		// When the async executor service is disabled, every event is dropped and only a debug
		// message gives the reason.
		if (!isAsyncExecutorServiceEnabled) {
			oLog.debug("Job Scheduler pulse processing is being skipped due to: %s", envConfiguration.getDisableReason());
			return;
		}
		// Events without a type or a purpose are ignored silently, since the processors rely on
		// both.
		if (event.getEventType() != null && event.getPurpose() != null) {
			processor.process(event);
		}

	}

}
