/*
 * Fans query execution alerts out to three observers, for PDC, log and tracer output, which are
 * built once in the constructor and share one LogHelper. Alerts arrive either as a batch, directly
 * or taken from a QueryAlertSource, or one at a time through onNext, which lets the service itself
 * be registered as an observer. On every path each observer receives each alert, and the observers
 * are visited in list order.
 */
package com.lanritec.platform.datastore.internal.alert;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.alert.AbstractQueryAlertObserver;
import com.lanritec.platform.datastore.alert.QueryAlertObserver;
import com.lanritec.platform.datastore.alert.QueryAlertService;
import com.lanritec.platform.datastore.alert.QueryAlertSource;
import com.lanritec.platform.datastore.alert.QueryExecutionAlert;

import java.lang.annotation.Annotation;

/**
 * A service which receives a set of {@link QueryExecutionAlert}s and in turn interacts
 * with a set of {@link QueryAlertObserver}s, fanning out the individual alert for processing.
 */
public class LogicalQueryAlertService implements
		QueryAlertService,
		QueryAlertObserver
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final LogHelper LOGGER = new LogHelper(LogicalQueryAlertService.class);

	// Notifiers are called in order of elements
	private final Iterable<AbstractQueryAlertObserver<? extends Annotation, ?>> notifiers;

	/**
	 * Gives all three observers the class-level logger.
	 */
	public LogicalQueryAlertService()
	{
		this(LOGGER);
	}

	@VisibleForTesting
	LogicalQueryAlertService(LogHelper log)
	{
		// ImmutableList fixes the order of the observers, so reordering these lines changes which
		// output each alert reaches first.
		this.notifiers = ImmutableList.of(
				new PDCQueryAlertObserver(log),
				new CLIQueryAlertObserver(log),
				new TracerQueryAlertObserver(log))
		;
	}

	@Override
	public void notifyAlerts(Iterable<? extends QueryExecutionAlert> queryExecutionAlerts)
	{
		// The outer loop runs over the observers, so the PDC observer handles the whole batch
		// before the log observer sees the first alert. The alerts iterable is traversed once per
		// observer, so it must support repeated iteration.
		this.notifiers.forEach(queryAlertNotifier -> queryExecutionAlerts.forEach(queryAlertNotifier::onNext));
	}

	@Override
	public void notifyAlerts(QueryAlertSource queryAlertSource)
	{
		notifyAlerts(queryAlertSource.getAlerts());
	}

	@Override
	public void onNext(QueryExecutionAlert alert)
	{
		notifiers.forEach(n -> n.onNext(alert));
	}
}
