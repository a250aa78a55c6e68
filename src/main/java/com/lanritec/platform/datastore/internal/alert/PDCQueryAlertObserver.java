package com.lanritec.platform.datastore.internal.alert;

import com.lanritec.belvarex.priv.AlertEvent;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.alert.AbstractQueryAlertObserver;
import com.lanritec.platform.datastore.alert.AlertAnnotations;
import com.lanritec.platform.datastore.alert.QueryExecutionAlert;

/**
 * Writes alerts to Pega's PDC infrastructure as performance alerts.
 */
class PDCQueryAlertObserver extends AbstractQueryAlertObserver<AlertAnnotations.PDC, String>
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	PDCQueryAlertObserver(LogHelper log)
	{
		super(AlertAnnotations.PDC.class, String.class, log);
	}

	@Override
	public void onNext(QueryExecutionAlert queryExecutionAlert)
	{
		getMessage(queryExecutionAlert)
				.ifPresent(this::logAlert);
	}

	/**
	 * Numeric values of 0 are passed, so the alert is identified by its string code alone.
	 */
	private void logAlert(AlertMessage message)
	{
		// The alert is identified by its string code; both numeric values default to 0.
		oLog.alert(AlertEvent.newPerformanceAlert(message.getAnnotation()
						.code(),
				message.getMessage(),
				0,
				0));
	}
}
