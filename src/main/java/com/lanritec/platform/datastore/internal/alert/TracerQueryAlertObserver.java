/*
 * Sends query resolution alerts that carry the Tracer annotation to the tracer session of the
 * current requestor. The alert's argument list is filled into the annotation's MessageFormat
 * patterns to build the high-level and detail texts. The monitor lookups are passed in as two
 * Suppliers so a test can substitute its own, and the production constructor binds them to the
 * static lookups at the bottom. Alerts of another event type, or alerts in query-only mode, are
 * dropped. A missing session or a failure while logging only produces a warning.
 */
package com.lanritec.platform.datastore.internal.alert;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.monitor.external.tracer.events.QueryResolutionEvent;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.monitor.tracer.EventType;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.platform.datastore.alert.AbstractQueryAlertObserver;
import com.lanritec.platform.datastore.alert.AlertAnnotations;
import com.lanritec.platform.datastore.alert.QueryExecutionAlert;
import com.lanritec.platform.datastore.query.PhysicalQueryExecutor;

import java.text.MessageFormat;
import java.util.List;
import java.util.function.Supplier;

/**
 * Writes an alert to the tracer whenever an alert is received.
 */
class TracerQueryAlertObserver extends AbstractQueryAlertObserver<AlertAnnotations.Tracer, List>
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Both suppliers are called on each alert rather than once, so each lookup reflects the thread
	 * that handles that alert.
	 */
	private final Supplier<QueryResolutionEvent> queryResolutionEvent;

	private final Supplier<TracerSession> tracerSessionSupplier;

	@VisibleForTesting
	TracerQueryAlertObserver(
			LogHelper log,
			Supplier<QueryResolutionEvent> queryResolutionEvent,
			Supplier<TracerSession> tracerSessionSupplier)
	{
		super(AlertAnnotations.Tracer.class, List.class, log);
		this.queryResolutionEvent = queryResolutionEvent;
		this.tracerSessionSupplier = tracerSessionSupplier;
	}

	TracerQueryAlertObserver(LogHelper log)
	{
		this(log,
				TracerQueryAlertObserver::getQueryResolutionEvent,
				TracerQueryAlertObserver::getTracerSession);
	}

	@Override
	public void onNext(QueryExecutionAlert queryExecutionAlert)
	{
		getMessage(queryExecutionAlert)
				.ifPresent(this::logAlert);
	}

	private void logAlert(AlertMessage message)
	{
		if (!EventType.QUERY_RESOLUTION.equals(message.getAnnotation()
				.eventType()))
		{
			return;
		}

		// If query in Query Only mode, no need to generate this event
		if (message.isQueryOnlyMode())
		{
			return;
		}

		// The session is checked for null before any event is built; the logging call below asks
		// the supplier again.
		TracerSession tracerSession = tracerSessionSupplier.get();
		if (null != tracerSession)
		{
			// Any exception from building or logging the event is caught and logged as a warning,
			// so it does not propagate to onNext's caller.
			try
			{
				// The data store ID passed to the tracer is fixed to the ES constant.
				queryResolutionEvent.get()
						.logQueryResolutionEvent(tracerSessionSupplier.get(),
						message.getAnnotation()
								.eventType()
								.toString(),
						message.getAnnotation().eventName(),
						PhysicalQueryExecutor.DataStoreID.ES.name(),
						getHighLevelOpMessage(message),
						getDetailMessage(message));
			}
			catch (Exception e)
			{
				oLog.warn("Exception creating Query Resolution tracer alert",
						e);
			}
		}
		else
		{
			oLog.warn("Cannot create Query Resolution tracer alert: no tracer session");
		}
	}

	private String getDetailMessage(AlertMessage message)
	{
		// MessageFormat fills {0}, {1} and so on from the list's elements in order; for example,
		// the pattern "{0} rows" with the list [42] gives "42 rows". Single quotes in the pattern
		// act as escape characters.
		return MessageFormat.format(message.getAnnotation()
				.detailMessageFormat(), message.getMessage()
				.toArray());
	}

	private String getHighLevelOpMessage(AlertMessage message)
	{
		return MessageFormat.format(message.getAnnotation()
				.highLevelOpMessageFormat(), message.getMessage()
				.toArray());
	}

	/**
	 * Resolved through the engine's monitor each time the supplier is called.
	 */
	private static QueryResolutionEvent getQueryResolutionEvent()
	{
		return PREngineProvider.getMon()
				.getQueryResolutionEvent();
	}

	private static TracerSession getTracerSession()
	{
		// The context must have a thread bound, since it is dereferenced directly; its requestor's
		// ID selects the tracer session.
		PRThread aThread = ThreadContainer.get();
		return PREngineProvider.getMon()
				.getTracerSessionRack()
				.getSession(aThread.getRequestor()
						.getId());
	}

}
