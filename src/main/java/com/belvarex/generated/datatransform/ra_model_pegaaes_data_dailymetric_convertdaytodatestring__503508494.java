/*
 * Builds a readable DateString on the step page from its day property. The value comes from the
 * FormatDateTime function, using a fixed pattern and a time zone read from the
 * DateTime.GMT_TIMEZONE value on the D_Consts page.
 */
package com.belvarex.generated.datatransform;

public class ra_model_pegaaes_data_dailymetric_convertdaytodatestring__503508494 extends com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform {

	//
	// Primitive Property References. 
	//

	private final static String[] dateStringRef = { "", "", "DateString", "" };

	//
	// Query declarations
	//
	private final com.lanritec.platform.clipboard.query.ScalarValueQuery dateTimeQuery;
	private final com.lanritec.platform.clipboard.query.ScalarValueQuery dayQuery;

	private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo ruleTracer = new com.lanritec.belvarex.priv.tracer.RuleTraceInfo(
			"RULE-OBJ-MODEL PEGAAES-DATA-DAILYMETRIC CONVERTDAYTODATESTRING #20210617T022644.405 GMT", //$NON-NLS-1$
			"PegaAES-Data-DailyMetric ConvertDayToDateString", "PegaAES", "09-01-01", "20210617T022644.405 GMT");

	public ra_model_pegaaes_data_dailymetric_convertdaytodatestring__503508494(
			final com.lanritec.platform.executionengine.runtime.Loadtime runtimeLoadtime) {
		super(ruleTracer, true);

		//
		// Constructs query objects.
		//
		final com.lanritec.platform.clipboard.query.QueryBuilderFactory queryBuilderFactory = runtimeLoadtime
				.get(com.lanritec.platform.clipboard.query.QueryBuilderFactory.class);
		// Both queries are built once per instance: dayQuery reads the step page, and
		// dateTimeQuery reads the DateTime group entry keyed GMT_TIMEZONE.
		dayQuery = queryBuilderFactory.create().scalarProperty("day").buildScalarValueQuery(); //$NON-NLS-1$
		dateTimeQuery = queryBuilderFactory.create().scalarGroup("DateTime", "GMT_TIMEZONE").buildScalarValueQuery(); //$NON-NLS-1$
	}

	protected Object evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime,
			com.lanritec.belvarex.pub.clipboard.ClipboardPage myStepPage,
			final com.lanritec.belvarex.pub.runtime.ParameterPage params) {

		com.lanritec.belvarex.priv.PegaAPI pega = runtime.getPega();
		final com.lanritec.belvarex.pub.runtime.PublicAPI tools = runtime.getTools();

		RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);
		try {
			/*******************************************************************
			* Set .DateString
			*******************************************************************/
			{
				actionProlog(runtime, "1", "Set .DateString", null, null, runtimeTraceContext);

				// FormatDateTime gets four arguments: the day value as a string, the pattern, the
				// time zone string from D_Consts, and null. In the pattern, EEE and MMM are
				// abbreviated weekday and month names, d is the day of month, and the quoted GMT
				// is literal text.
				pega.setViaPropRef(
						".DateString", dateStringRef, myStepPage, pega.<Object>resolveMethodCall("FormatDateTime--(String,String,String,String)", "FormatDateTime", null, "DateTime", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								new Object[] {
										dayQuery.resolveToString(tools, myStepPage, 'M'),
										"EEE, MMM d 'GMT'",
										dateTimeQuery.resolveToString(tools,
												pega.findPageWithException("D_Consts", "PegaAES-Consts-"),//$NON-NLS-1$ //$NON-NLS-2$
												'T'),
										null }),
						"sTN", false, true);

				actionEpilog(runtime, "1", "Set .DateString", null, null, runtimeTraceContext);
			}

			return null;

		} catch (Exception __exception) {
			// On failure, the error is recorded and the trace action is ended before the exception
			// is rethrown.
			runtimeTraceContext.setError(__exception);
			traceActionEnd(runtime, runtimeTraceContext);
			throw __exception;
		}
	}
}
