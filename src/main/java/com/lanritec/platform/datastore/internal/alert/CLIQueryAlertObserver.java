/*
 * Writes query execution alerts that carry the Log annotation to the log, at the level named in
 * that annotation.
 */
package com.lanritec.platform.datastore.internal.alert;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.alert.AbstractQueryAlertObserver;
import com.lanritec.platform.datastore.alert.AlertAnnotations;
import com.lanritec.platform.datastore.alert.QueryExecutionAlert;

import org.apache.logging.log4j.Level;

/**
 * Logs the alert text to the log at the level given by the alert's annotation.
 */
class CLIQueryAlertObserver extends AbstractQueryAlertObserver<AlertAnnotations.Log, String>
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	CLIQueryAlertObserver(LogHelper log)
	{
		super(AlertAnnotations.Log.class, String.class, log);
	}

	@Override
	public void onNext(QueryExecutionAlert queryExecutionAlert)
	{
		// Nothing is logged when getMessage returns an empty result for the alert.
		getMessage(queryExecutionAlert)
				.ifPresent(this::logAlert);
	}

	private void logAlert(AlertMessage msg)
	{
		// The annotation's level is converted to a log4j Level by name. Level.toLevel falls back
		// to DEBUG for a name it does not recognise.
		oLog.log(Level.toLevel(msg.getAnnotation().level()
				.toString()), msg.getMessage());
	}
}
