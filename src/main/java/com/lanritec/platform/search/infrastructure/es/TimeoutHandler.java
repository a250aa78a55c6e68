package com.lanritec.platform.search.infrastructure.es;

import static com.lanritec.platform.search.infrastructure.internal.es.ESTimeoutUtils.asTimeValue;
import static java.util.Objects.requireNonNull;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FTSTimeoutException;
import com.lanritec.platform.search.ConnectorOptionProvider;
import com.lanritec.platform.search.TimeoutDefinition;

import java.util.function.Consumer;
import java.util.function.Function;

import org.elasticsearch.ElasticsearchTimeoutException;
import org.elasticsearch.common.unit.TimeValue;

/**
 * Allows to propagate and handle timeouts in ES clients
 */
public class TimeoutHandler {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final String OPERATION_START_MESSAGE = " started with time limit ";
	private static final String OPERATION_FINISHED_MESSAGE = " finished within the time limit.";
	private static final String TIMED_OUT_MESSAGE = " timed out (time limit: ";
	private static final String TIMEOUT_DEFAULT_VALUE_MESSAGE = " sec.), default value returned.";

	private static final String UNIT_INDICATOR = " sec.";
	private static final String TIMEOUT_UNIT_INDICATOR = " sec.)";
	private final ConnectorOptionProvider connectorOptionProvider;
	private final LogHelper delegatedLogger;
	private final TimeoutDefinition esTimeouts;

	public TimeoutHandler(final ConnectorOptionProvider connectorOptionProvider,
			final LogHelper delegatedLogger, final TimeoutDefinition esTimeouts) {
		this.connectorOptionProvider = requireNonNull(connectorOptionProvider);
		this.delegatedLogger = requireNonNull(delegatedLogger);
		// esTimeouts is not null-checked here, unlike the other two arguments.
		this.esTimeouts = esTimeouts;
	}

	/**
	 * Execute {@code timeoutPropagatedOperation} restricting its time of execution to the value specified in
	 * {@link ConnectorOptionProvider} asserting the given {@code esTimeouts} and propagating a timeout if occured.
	 *
	 * @param operationName                 name of the operation to be logged if timeout occurred
	 * @param timeoutPropagatedOperation    the operation that needs to be restricted
	 * @throws ElasticsearchTimeoutException when timeout occurred
	 */
	public void withTimeoutPropagation(final String operationName,
			final Consumer<TimeValue> timeoutPropagatedOperation)
			throws ElasticsearchTimeoutException {
		// The timeout is read fresh on every call, so a change to the setting applies to the next
		// operation without rebuilding the handler.
		final TimeValue timeout = asTimeValue(connectorOptionProvider.provideTimeout(esTimeouts));
		try {
			if (delegatedLogger.isTraceEnabled()) {
				// The limit is logged in whole seconds, so a limit under one second is logged as 0
				// sec.
				delegatedLogger.trace(operationName + OPERATION_START_MESSAGE + timeout.getSeconds() + UNIT_INDICATOR);
			}
			// The operation receives the timeout and has to apply it itself. This method does not
			// interrupt or bound the call.
			timeoutPropagatedOperation.accept(timeout);
			if (delegatedLogger.isTraceEnabled()) {
				delegatedLogger.trace(operationName + OPERATION_FINISHED_MESSAGE);
			}
		} catch (final ElasticsearchTimeoutException exception) {
			if (delegatedLogger.isDebugEnabled()) {
				delegatedLogger.debug(operationName + TIMED_OUT_MESSAGE + timeout.getSeconds() + TIMEOUT_UNIT_INDICATOR,
						exception);
			}
			// The ES timeout is wrapped in FTSTimeoutException and kept as the cause, so callers
			// see the platform exception type.
			throw new FTSTimeoutException("Full text search cluster request failed within time limit. Possible cause: Master node is not reachable.",
					exception);
		}
	}

	/**
	 * Execute {@code timeoutPropagatedOperation} restricting its time of execution to the value specified in connector option
	 * asserting the given {@code esTimeouts}, propagating a timeout if occured and return a result.
	 *
	 * @param operationName                 name of the operation to be logged if timeout occurred
	 * @param timeoutPropagatedOperation    the operation that needs to be restricted
	 * @throws ElasticsearchTimeoutException when timeout occurred
	 */
	public <T> T withTimeoutPropagation(final String operationName,
			final Function<TimeValue, T> timeoutPropagatedOperation)
			throws ElasticsearchTimeoutException {
		// This is the same flow as the void variant, except that the operation's result is
		// returned when no timeout occurs.
		final TimeValue timeout = asTimeValue(connectorOptionProvider.provideTimeout(esTimeouts));
		try {
			if (delegatedLogger.isTraceEnabled()) {
				delegatedLogger.trace(operationName + OPERATION_START_MESSAGE + timeout.getSeconds() + UNIT_INDICATOR);
			}
			final T result = timeoutPropagatedOperation.apply(timeout);
			if (delegatedLogger.isTraceEnabled()) {
				delegatedLogger.trace(operationName + OPERATION_FINISHED_MESSAGE);
			}
			return result;
		} catch (final ElasticsearchTimeoutException exception) {
			// The timeout is logged at debug level only, because the exception that is rethrown
			// carries the failure to the caller.
			if (delegatedLogger.isDebugEnabled()) {
				delegatedLogger.debug(operationName + TIMED_OUT_MESSAGE + timeout.getSeconds()
						+ TIMEOUT_UNIT_INDICATOR, exception);
			}
			throw new FTSTimeoutException("Full text search cluster request failed within time limit. Possible cause: Master node is not reachable.",
					exception);
		}
	}

	/**
	 * Execute {@code timeoutAwareOperation} restricting its time of execution and returning {@code defaultValue}
	 * if timeout occurs.
	 *
	 * @param operationName          name of the operation to be logged if timeout occurred
	 * @param defaultValue           default value returned in case of timeout
	 * @param timeoutAwareOperation  the operation that needs to be restricted
	 * @return result of {@code timeoutAwareOperation} or {@code defaultValue} in case of timeout
	 */
	public <T> T withTimeoutHandling(final String operationName, final T defaultValue,
			final Function<TimeValue, T> timeoutAwareOperation) {
		// Timeouts are swallowed here rather than rethrown. This fits callers that can continue
		// with a fallback value.
		final TimeValue timeout = asTimeValue(connectorOptionProvider.provideTimeout(esTimeouts));
		try {
			if (delegatedLogger.isTraceEnabled()) {
				delegatedLogger.trace(operationName + OPERATION_START_MESSAGE + timeout.getSeconds() + UNIT_INDICATOR);
			}
			final T result = timeoutAwareOperation.apply(timeout);
			if (delegatedLogger.isTraceEnabled()) {
				delegatedLogger.trace(operationName + OPERATION_FINISHED_MESSAGE);
			}
			return result;
		} catch (final ElasticsearchTimeoutException exception) {
			// This is logged at warn level regardless of the log settings, because the default
			// value is returned silently to the caller.
			delegatedLogger.warn(operationName + TIMED_OUT_MESSAGE + timeout.getSeconds()
					+ TIMEOUT_DEFAULT_VALUE_MESSAGE, exception);
			// defaultValue may be null, and in that case the caller receives null on timeout.
			return defaultValue;
		}
	}
}
