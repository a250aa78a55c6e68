/*
 * Splits the Line text of the page named alertPage into eight text parameters, one trace-bracketed
 * step at a time, and returns null. Each pair of steps works the same way: a substring step keeps
 * what follows a marker, then a cut step keeps what comes before a delimiter in that result. Steps
 * 1, 3, 6 and 8 take the substrings; steps 2, 4 with 5, 7 and 9 do the cuts. Only steps 6 and 8
 * first check that their marker occurs in Line. The shared state is the parameter page reached
 * through tools, so the output goes to parameters, not to a clipboard property.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

/**
 * Data transform that cuts a database-error alert's Line text into report name, property, database
 * name and user parameters, each by finding a marker and keeping what follows it.
 */
public class ra_model_pegaaes_data_alert_fetchdbms0005details__1165075669 extends AbstractDataTransform {

	/**
	 * Reads the Line property; every step below resolves it against the alertPage page, never
	 * against myStepPage.
	 */
	private final ScalarValueQuery lineValueQuery;

	/**
	 * Static, so every instance of this transform hands the same rule trace details to the base
	 * class.
	 */
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
			"RULE-OBJ-MODEL PEGAAES-DATA-ALERT FETCHDBMS0005DETAILS #20210617T022643.535 GMT",
			"PegaAES-Data-Alert FetchDBMS0005Details", "PegaAES", "09-01-01", "20210617T022643.535 GMT");

	/**
	 * Runs once per instance; the Loadtime passed in is the only source of the query builder used
	 * here.
	 */
	public ra_model_pegaaes_data_alert_fetchdbms0005details__1165075669(Loadtime loadtime) {
		super(ruleTracer, true);
		// Loadtime is looked up by class, so its result must be cast back to QueryBuilderFactory.
		QueryBuilderFactory queryBuilderFactory = (QueryBuilderFactory) loadtime.get(QueryBuilderFactory.class);
		// Queries are built once per class instance and reused on every evaluate call.
		this.lineValueQuery = queryBuilderFactory.create().scalarProperty(("Line")).buildScalarValueQuery();
	}

	/**
	 * Neither myStepPage nor params is read directly. Values are read and written through tools,
	 * and the return value is null on every successful run.
	 */
	@Override
	protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage,
			ParameterPage params) {
		// pega runs the named string functions (substring, indexOf, length and the whatComes
		// helpers) through resolveMethodCall, and it also finds alertPage.
		PegaAPI pega = runtime.getPega();

		// tools resolves the Line query and reads and writes the parameters that link the steps.
		PublicAPI tools = runtime.getTools();

		// One trace context per call, shared by every prolog and epilog and by the catch block, so
		// a failure is reported against the same trace.
		AbstractDataTransform.RuntimeTraceContext runtimeTraceContext = new AbstractDataTransform.RuntimeTraceContext(runtime, this.tracerInfo);
		// Steps run in order because later steps read params written by earlier ones; each
		// prolog/epilog pair brackets one step for the tracer.
		try {
					// Unlike steps 6 and 8, this step runs without checking that the marker occurs
					// in Line. Line is resolved twice here, once as the text to cut and once as
					// the text searched by indexOf.
					actionProlog(runtime, "1", "Set Param.ReportNamestring", null,
							null, runtimeTraceContext);


					// Marker start plus marker length gives the first index after the marker, so
					// the substring begins right after it. For example, a marker at index 10 with
					// length 45 gives a start of 55.
					tools.putParamValue(
							"ReportNamestring",
							'T',
							(String) pega.resolveMethodCall("substring--(String,int)", "substring", "Pega-RULES",
									"String", new Object[] 

									{ 
											(String) 
												(String) this.lineValueQuery.
														resolveToString(tools, 
															  		pega.findPageWithException("alertPage","PegaAES-Data-Alert"), 
																    'T'),
										    
																    ((Integer) pega
																	.resolveMethodCall("indexOf--(String,String)", "indexOf",
																			"Pega-RULES", "String",
																			new Object[] 

																			{ (String) 
																				(String) this.lineValueQuery.
																							resolveToString(tools,
																									pega.findPageWithException("alertPage",
																												  		 "PegaAES-Data-Alert"), 
																									'T'),
																							"com.belvarex.generated.definition.ra_action_" 
										}))
																	.intValue()
																	+ ((Integer) pega.resolveMethodCall("length--(String)", "length", null, null,
																			new Object[] 

																			{ "com.belvarex.generated.definition.ra_action_" }))
																			.intValue() }));

					// Reached only when step 1 succeeds; on an exception, control jumps to the
					// catch block, which closes the trace instead.
					actionEpilog(runtime,"1","Set Param.ReportNamestring",null,null,runtimeTraceContext);

					


					// Worked example: a ReportNamestring of "ABC_DEF_X" becomes "ABC".
					actionProlog(runtime, "2", "Set Param.ReportNameDBMS0005", null,
							null, runtimeTraceContext);


					// Keeps the text up to the first underscore of the step 1 result, so step 1
					// must run before this one.
					tools.putParamValue(
							"ReportNameDBMS0005",
							'T',
							(String) pega.resolveMethodCall("whatComesBeforeFirst--(String,char)",
									"whatComesBeforeFirst", null, null, new Object[] 

									{ (String) tools.getParamValue("ReportNamestring"), Character.valueOf('_') }));

					// After this epilog, ReportNamestring keeps its full value, so later readers
					// can still see the uncut text.
					actionEpilog(runtime,"2","Set Param.ReportNameDBMS0005",null,null,runtimeTraceContext);

					


					// Like step 1, there is no presence check before the marker offset is
					// computed.
					actionProlog(runtime, "3", "Set Param.PropertyStringSub", null,
							null, runtimeTraceContext);


					// Same marker-offset scheme as step 1, here keeping whatever follows
					// "InvalidReferenceException".
					tools.putParamValue(
							"PropertyStringSub",
							'T',
							(String) pega.resolveMethodCall("substring--(String,int)", "substring", "Pega-RULES",
									"String", new Object[] 

									{ 
											(String) 
												(String) this.lineValueQuery.
																resolveToString(tools, 
																			  	pega.findPageWithException("alertPage",
																													  		 "PegaAES-Data-Alert"), 
																			    'T'),
										    
																			   ((Integer) pega
																						.resolveMethodCall("indexOf--(String,String)", "indexOf",
																							"Pega-RULES", "String",
																									new Object[] 

																							{ 
																										(String) 
																												(String) this.lineValueQuery.
																														resolveToString(tools, 
																																		pega.findPageWithException("alertPage", "PegaAES-Data-Alert"),
																																		'T'),
																									    "InvalidReferenceException"
																							}))
																								.intValue()
																								+ ((Integer) 
																										pega.resolveMethodCall("length--(String)", "length", 
																													null, 
																													null,
																													new Object[] 
																										{ 
																														"InvalidReferenceException"
																										})
																								  )
																								  .intValue() 
																	}));

					// Closes step 3; PropertyStringSub is now input for steps 4 and 5.
					actionEpilog(runtime,"3","Set Param.PropertyStringSub",null,null,runtimeTraceContext);

					


					// Worked example across steps 3 to 5: a PropertyStringSub of ": Page.Prop not
					// found" becomes "Prop not found" here, and then "Prop" in step 5.
					actionProlog(runtime, "4", "Set Param.PropertyString", null,
							null, runtimeTraceContext);


					// Drops everything up to and including the first '.' of PropertyStringSub.
					tools.putParamValue(
							"PropertyString",
							'T',
							(String) pega.resolveMethodCall("whatComesAfterFirst--(String,char)",
									"whatComesAfterFirst", null, null, new Object[] 

									{ (String) tools.getParamValue("PropertyStringSub"), Character.valueOf('.') }));

					// Closes step 4; PropertyString keeps the text after the dot, including any
					// trailing words.
					actionEpilog(runtime,"4","Set Param.PropertyString",null,null,runtimeTraceContext);

					


					// Property is the only parameter of the three in this chain that holds just
					// the name.
					actionProlog(runtime, "5", "Set Param.Property", null, null,
							runtimeTraceContext);


					// Takes the text before the first space, so Property ends at the first word
					// boundary after the dot.
					tools.putParamValue(
							"Property",
							'T',
							(String) pega.resolveMethodCall("whatComesBeforeFirst--(String,char)",
									"whatComesBeforeFirst", null, null, new Object[] 

									{ (String) tools.getParamValue("PropertyString"), Character.valueOf(' ') }));

					// Closes step 5; the property chain is complete, and the steps that follow
					// read Line again instead of these parameters.
					actionEpilog(runtime,"5","Set Param.Property",null,null,runtimeTraceContext);

					


					// The prolog runs even when the guard below fails, so the trace records step 6
					// either way.
					actionProlog(runtime, "6", "Set Param.DatabaseNameString", null,
							null, runtimeTraceContext);


					// Keeps the text after "when getting connection for database ", to be cut at a
					// tab in step 7.
					if (((String) this.lineValueQuery.resolveToString(tools,
							pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'))
							.contains("when getting connection for database ")) {
					// The marker is 37 characters long, so a marker found at index 20 gives a
					// start of 57, the first character of the database name.
					tools.putParamValue(
							"DatabaseNameString",
							'T',
							(String) pega.resolveMethodCall("substring--(String,int)", "substring", "Pega-RULES",
									"String", new Object[] 

									{ 
								(String) 
											(String) this.lineValueQuery.
															resolveToString(tools, 
																		  	pega.findPageWithException("alertPage",
																												  		 "PegaAES-Data-Alert"), 

																		    'T'),
										    
																		   ((Integer) pega
																					.resolveMethodCall("indexOf--(String,String)", "indexOf",
																							"Pega-RULES", "String",
																							new Object[] 

																					
																							{ 

																								(String) 
																										(String) this.lineValueQuery.
																														resolveToString(tools, 
																																		pega.findPageWithException("alertPage",
																																												  		 "PegaAES-Data-Alert"), 
																																		'T'),
																	    
																    "when getting connection for database "
										}))
										.intValue()
										+ ((Integer) pega.resolveMethodCall("length--(String)", "length", null,
												null,
												new Object[] 

												{ "when getting connection for database " }))
												.intValue() }));

					}
					// If Line lacked the marker, DatabaseNameString was not written during this
					// run, and step 7 reads whatever value the parameter already held.
					actionEpilog(runtime,"6","Set Param.DatabaseNameString",null,null,runtimeTraceContext);

					


					// This step has no guard of its own, so it runs whether or not step 6 wrote
					// its input.
					actionProlog(runtime, "7", "Set Param.DatabaseNameDBMS0006", null,
							null, runtimeTraceContext);


					// The tab marks where the database name ends in the Line text.
					tools.putParamValue(
							"DatabaseNameDBMS0006",
							'T',
							(String) pega.resolveMethodCall("whatComesBeforeFirst--(String,char)",
									"whatComesBeforeFirst", null, null, new Object[] 

									{ (String) tools.getParamValue("DatabaseNameString"), Character.valueOf('\t') }));

					// Closes step 7; the database chain is complete.
					actionEpilog(runtime,"7","Set Param.DatabaseNameDBMS0006",null,null,runtimeTraceContext);

					


					// Same guarded pattern as step 6, for a different failure text.
					actionProlog(runtime, "8", "Set Param.UserString", null, null,
							runtimeTraceContext);


					// Keeps the text after the authentication-failure prefix; step 9 then cuts it
					// at '|'.
					if (((String) this.lineValueQuery.resolveToString(tools,
							pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'))
							.contains("FATAL: password authentication failed for user ")) {
					// The marker is 47 characters long, so if Line starts with it, the user name
					// begins at index 47.
					tools.putParamValue(
							"UserString",
							'T',
							(String) pega.resolveMethodCall("substring--(String,int)", "substring", "Pega-RULES",
									"String", new Object[] 

									{ 
								(String) 
											(String) this.lineValueQuery.
															resolveToString(tools, 
																		  	pega.findPageWithException("alertPage",
																												  		 "PegaAES-Data-Alert"), 
																		    'T'),
										    
																			((Integer) pega
																				.resolveMethodCall("indexOf--(String,String)", "indexOf",
																						"Pega-RULES", "String",
																						new Object[] 

																				{ 
																(String) 
																											(String) this.lineValueQuery.
																															resolveToString(tools, 
																																			pega.findPageWithException("alertPage", "PegaAES-Data-Alert"),
																																			'T'),
																												    "FATAL: password authentication failed for user "
																				}))
																				.intValue()
																				+ ((Integer) pega.resolveMethodCall("length--(String)", "length", null, null,
																						new Object[] 

																				{ "FATAL: password authentication failed for user " }))
																				.intValue() }));

					}
					// As with step 6, when the guard fails UserString is left untouched, and step
					// 9 reads its earlier value.
					actionEpilog(runtime,"8","Set Param.UserString",null,null,runtimeTraceContext);

					


					actionProlog(runtime, "9", "Set Param.UserDBMS0006", null, null,
							runtimeTraceContext);


					// Keeps the text before the first '|' of UserString. For example,
					// "alice|node1" gives "alice".
					tools.putParamValue(
							"UserDBMS0006",
							'T',
							(String) pega.resolveMethodCall("whatComesBeforeFirst--(String,char)",
									"whatComesBeforeFirst", null, null, new Object[] 

									{ (String) tools.getParamValue("UserString"), Character.valueOf('|') }));

					// Closes the last step; all eight parameters now hold their values for this
					// run.
					actionEpilog(runtime,"9","Set Param.UserDBMS0006",null,null,runtimeTraceContext);

					


			        // Nothing is returned; callers read the results from the parameter page.
			        return null;
			        
		} catch (Exception exception) {
			// The error is recorded on the shared trace context before the trace is closed, so the
			// failing step is visible.
			runtimeTraceContext.setError(exception);
			// Ends the trace here, because the failing step's epilog was skipped.
			this.traceActionEnd(runtime, runtimeTraceContext);
			// Rethrows the same exception. This code does not undo parameters written by steps
			// that finished before the failure.
			throw exception;
		}
	}

}
