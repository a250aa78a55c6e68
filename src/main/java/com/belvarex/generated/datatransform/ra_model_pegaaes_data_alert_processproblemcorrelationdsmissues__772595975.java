/*
 * Derives a ProblemCorrelation key for the clipboard page "alertPage" (class PegaAES-Data-Alert),
 * choosing the recipe by its MsgID. Three separate checks run in order, for PEGA0082, PEGA0083 and
 * PEGA0090; none of them writes MsgID and the literals differ, so at most one branch acts. The
 * first two cut a substring out of Line and pass it through the parameters TDFName, Status and
 * DFName, each step reading what the previous step wrote. They then join ClusterName, MsgID,
 * Status and, when present, DFName with colons. The PEGA0090 branch builds the key from ServerID
 * instead and rewrites Line; every action is bracketed by actionProlog/actionEpilog trace calls.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.EvaluateFunction;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_model_pegaaes_data_alert_processproblemcorrelationdsmissues__772595975 extends AbstractDataTransform {
	/**
	 * Property reference for Line; only the PEGA0090 branch passes it to setViaPropRef when it
	 * rewrites alertPage.Line.
	 */
	private static final String[] lineRef = { "", "", "Line", "" };
	/**
	 * Property reference for ProblemCorrelation, passed to setViaPropRef by every step that writes
	 * the correlation key.
	 */
	private static final String[] problemCorrelationRef = { "", "", "ProblemCorrelation", "" };
	/**
	 * These four queries are built once per instance and reused on every evaluation; each is
	 * resolved against the page that findPageWithException returns at the moment of the call.
	 */
	private final ScalarValueQuery serverIdQuery;
	private final ScalarValueQuery clusterNameQuery;
	private final ScalarValueQuery lineQuery;
	private final ScalarValueQuery msgIdQuery;
	/**
	 * Passed to the superclass and to every evaluateExpression call so that conditions and steps
	 * are traced under this rule's identity.
	 */
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
			"RULE-OBJ-MODEL PEGAAES-DATA-ALERT PROCESSPROBLEMCORRELATIONDSMISSUES #20210617T022643.770 GMT", "PegaAES-Data-Alert ProcessProblemCorrelationDSMIssues", "PegaAES",
			"09-01-01", "20210617T022643.770 GMT");

	/**
	 * The QueryBuilderFactory is taken from the load-time context, so the scalar property queries
	 * exist before evaluate can run.
	 */
	public ra_model_pegaaes_data_alert_processproblemcorrelationdsmissues__772595975(Loadtime loadtime) {
		super(ruleTracer, true);
		QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
		msgIdQuery = queryBuilderFactory.create().scalarProperty("MsgID").buildScalarValueQuery();
		lineQuery = queryBuilderFactory.create().scalarProperty("Line").buildScalarValueQuery();
		clusterNameQuery = queryBuilderFactory.create().scalarProperty("ClusterName").buildScalarValueQuery();
		serverIdQuery = queryBuilderFactory.create().scalarProperty("ServerID").buildScalarValueQuery();
	}

	/**
	 * Returns null on every path that completes. Any exception is recorded on the trace context,
	 * the trace action is ended, and the exception is rethrown. Ordering matters inside each
	 * branch: TDFName must be set before Status, and Status before DFName, because each later step
	 * reads the earlier parameter.
	 */
	@Override
	protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();
		// Collects errors from any step so the outer handler can report them before ending the
		// trace.
		RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);
		try {
			// The alert page is looked up afresh inside the condition; findPageWithException is
			// used, so a missing alertPage surfaces as an exception and skips the remaining
			// branches.
			if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
				@Override
				public Boolean apply(ClipboardPage myStepPage) {
					return msgIdQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T').equals("PEGA0082");
				}
			}, "alertPage.MsgID==PEGA0082")) {
				try {
					actionProlog(runtime, "1", "When alertPage.MsgID==PEGA0082", null, null, runtimeTraceContext);
					// Worked example: Line "abc data flow name [My DF] XYZ on node n1" gives a
					// start of 4 + 14 = 18 and an end of 31. The slice is " [My DF] XYZ ", whose
					// leading and trailing spaces are left by the two markers.
					actionProlog(runtime, "1.1", "Set Param.TDFName", null, null, runtimeTraceContext);
					// Text of the alert line between "data flow name" and "on node"
					tools.putParamValue("TDFName", 'T', (String) pega.resolveMethodCall("substring--(String,int,int)", "substring", "Pega-RULES", "String",
							new Object[] { lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), Integer.valueOf(((Integer) pega.resolveMethodCall("indexOf--(String,String)",
									"indexOf", "Pega-RULES", "String",
									new Object[] { lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "data flow name" })).intValue()
									+ ((Integer) pega.resolveMethodCall("length--(String)", "length", null, null, new Object[] { "data flow name" })).intValue()),
									Integer.valueOf(((Integer) pega.resolveMethodCall("indexOf--(String,String)", "indexOf", "Pega-RULES", "String",
											new Object[] { lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "on node" })).intValue()) }));
					actionEpilog(runtime, "1.1", "Set Param.TDFName", null, null, runtimeTraceContext);
					actionProlog(runtime, "1.2", "Set Param.TDFName", null, null, runtimeTraceContext);
					// Trimming is needed because the slice starts just after the marker's last
					// character and ends just before "on node", so it keeps surrounding blanks;
					// the example becomes "[My DF] XYZ".
					tools.putParamValue("TDFName", 'T', (String) pega.resolveMethodCall("trim--(String)", "trim", null, null, new Object[] { tools.getParamValue("TDFName") }));
					actionEpilog(runtime, "1.2", "Set Param.TDFName", null, null, runtimeTraceContext);
					actionProlog(runtime, "1.3", "Set Param.Status", null, null, runtimeTraceContext);
					// The last word is the data flow status, the rest is its name
					tools.putParamValue("Status", 'T', (String) pega.resolveMethodCall("whatComesAfterLast--(String,char)", "whatComesAfterLast", null, null,
							new Object[] { tools.getParamValue("TDFName"), Character.valueOf(' ') }));
					actionEpilog(runtime, "1.3", "Set Param.Status", null, null, runtimeTraceContext);
					actionProlog(runtime, "1.4", "Set Param.DFName", null, null, runtimeTraceContext);
					// DFName is everything before the first occurrence of the Status text inside
					// TDFName. In the example, indexOf("XYZ") is 8, so substring(0, 8) is "[My DF]
					// ". If the same word appeared earlier in the name, the cut would happen at
					// that earlier point.
					tools.putParamValue("DFName", 'T', (String) pega.resolveMethodCall("substring--(String,int,int)", "substring", "Pega-RULES", "String",
							new Object[] { tools.getParamValue("TDFName"), Integer.valueOf(0), Integer.valueOf(((Integer) pega.resolveMethodCall("indexOf--(String,String)", "indexOf", "Pega-RULES", "String",
									new Object[] { tools.getParamValue("TDFName"), tools.getParamValue("Status") })).intValue()) }));
					actionEpilog(runtime, "1.4", "Set Param.DFName", null, null, runtimeTraceContext);
					actionProlog(runtime, "1.5", "Set Param.DFName", null, null, runtimeTraceContext);
					// Removes the blank left between the name and the status word, so the example
					// gives "[My DF]".
					tools.putParamValue("DFName", 'T', (String) pega.resolveMethodCall("trim--(String)", "trim", null, null, new Object[] { tools.getParamValue("DFName") }));
					actionEpilog(runtime, "1.5", "Set Param.DFName", null, null, runtimeTraceContext);
					if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
						@Override
						public Boolean apply(ClipboardPage myStepPage) {
							// Compares against the literal text "[<not set>]". When DFName
							// matches, the key leaves out the name and ends with Status.
							return tools.getParamValue("DFName").equals("[<not set>]");
						}
					}, "Param.DFName==[<not set>]")) {
						try {
							actionProlog(runtime, "1.6", "When Param.DFName==[<not set>]", null, null, runtimeTraceContext);
							actionProlog(runtime, "1.6.1", "Set alertPage.ProblemCorrelation", null, null, runtimeTraceContext);
							// The key is ClusterName:MsgID:Status, for example "C1:PEGA0082:XYZ"
							// when ClusterName is C1. alertPage is looked up again for each
							// property rather than held in a local.
							pega.setViaPropRef(".ProblemCorrelation", problemCorrelationRef, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"),
									new StringBuilder(String.valueOf(clusterNameQuery.resolveToString(tools,
											pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'))).append(":")
											.append(msgIdQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T')).append(":")
											.append(tools.getParamValue("Status")).toString(),
									"sTN", false, true);
							actionEpilog(runtime, "1.6.1", "Set alertPage.ProblemCorrelation", null, null, runtimeTraceContext);
						} catch (Exception e) {
							runtimeTraceContext.setError(e);
							throw e;
						} finally {
							actionEpilog(runtime, "1.6", "When Param.DFName==[<not set>]", null, null, runtimeTraceContext);
						}
					} else if (super.evaluateExpression(runtime, ruleTracer, myStepPage,
							new RaModelPegaaesDataAlertProcessproblemcorrelationdsmissues_772595975Closure3(this, tools), "Param.DFName != [<not set>]")) {
						// The else-if condition is evaluated by a separate closure object that
						// receives this instance and tools; its trace text is "Param.DFName !=
						// [<not set>]". If that condition also evaluates false, no key is written
						// for this MsgID.
						try {
							actionProlog(runtime, "1.7", "Otherwise When Param.DFName != [<not set>]", null, null, runtimeTraceContext);
							actionProlog(runtime, "1.7.1", "Set Param.DFName", null, null, runtimeTraceContext);
							// Square brackets are turned into spaces rather than removed, so the
							// trim at step 1.7.3 is what strips them from the ends; "[My DF]"
							// becomes " My DF " and then "My DF".
							tools.putParamValue("DFName", 'T', (String) pega.resolveMethodCall("replaceAll--(String,String,String)", "replaceAll", null, null,
									new Object[] { tools.getParamValue("DFName"), String.valueOf('['), String.valueOf(' ') }));
							actionEpilog(runtime, "1.7.1", "Set Param.DFName", null, null, runtimeTraceContext);
							actionProlog(runtime, "1.7.2", "Set Param.DFName", null, null, runtimeTraceContext);
							tools.putParamValue("DFName", 'T', (String) pega.resolveMethodCall("replaceAll--(String,String,String)", "replaceAll", null, null,
									new Object[] { tools.getParamValue("DFName"), String.valueOf(']'), String.valueOf(' ') }));
							actionEpilog(runtime, "1.7.2", "Set Param.DFName", null, null, runtimeTraceContext);
							actionProlog(runtime, "1.7.3", "Set Param.DFName", null, null, runtimeTraceContext);
							tools.putParamValue("DFName", 'T', (String) pega.resolveMethodCall("trim--(String)", "trim", null, null, new Object[] { tools.getParamValue("DFName") }));
							actionEpilog(runtime, "1.7.3", "Set Param.DFName", null, null, runtimeTraceContext);
							actionProlog(runtime, "1.7.4", "Set alertPage.ProblemCorrelation", null, null, runtimeTraceContext);
							// The key gains the cleaned name as a fourth field, for example
							// "C1:PEGA0082:XYZ:My DF".
							pega.setViaPropRef(".ProblemCorrelation", problemCorrelationRef, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"),
									new StringBuilder(String.valueOf(clusterNameQuery.resolveToString(tools,
											pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'))).append(":")
											.append(msgIdQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T')).append(":")
											.append(tools.getParamValue("Status")).append(":").append(tools.getParamValue("DFName")).toString(),
									"sTN", false, true);
							actionEpilog(runtime, "1.7.4", "Set alertPage.ProblemCorrelation", null, null, runtimeTraceContext);
						} catch (Exception e) {
							runtimeTraceContext.setError(e);
							throw e;
						} finally {
							actionEpilog(runtime, "1.7", "Otherwise When Param.DFName != [<not set>]", null, null, runtimeTraceContext);
						}
					}
				} catch (Exception e) {
					// Records the failure from any step of branch 1 and rethrows it; the finally
					// closes action "1" on both the success and the failure path.
					runtimeTraceContext.setError(e);
					throw e;
				} finally {
					actionEpilog(runtime, "1", "When alertPage.MsgID==PEGA0082", null, null, runtimeTraceContext);
				}
			}
			// This is a plain if, not an else-if, so it runs even after branch 1 has executed.
			// Branch 1 never writes MsgID, so the two branches cannot both match.
			if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
				@Override
				public Boolean apply(ClipboardPage myStepPage) {
					return msgIdQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T').equals("PEGA0083");
				}
			}, "alertPage.MsgID==PEGA0083")) {
				try {
					actionProlog(runtime, "2", "When alertPage.MsgID==PEGA0083", null, null, runtimeTraceContext);
					actionProlog(runtime, "2.1", "Set Param.TDFName", null, null, runtimeTraceContext);
					// Steps 2.1 to 2.7.4 repeat branch 1 step for step with no shared code, so any
					// change to the parsing or to the key format has to be made in both branches
					// to keep PEGA0082 and PEGA0083 keys alike.
					tools.putParamValue("TDFName", 'T', (String) pega.resolveMethodCall("substring--(String,int,int)", "substring", "Pega-RULES", "String",
							new Object[] { lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), Integer.valueOf(((Integer) pega.resolveMethodCall("indexOf--(String,String)",
									"indexOf", "Pega-RULES", "String",
									new Object[] { lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "data flow name" })).intValue()
									+ ((Integer) pega.resolveMethodCall("length--(String)", "length", null, null, new Object[] { "data flow name" })).intValue()),
									Integer.valueOf(((Integer) pega.resolveMethodCall("indexOf--(String,String)", "indexOf", "Pega-RULES", "String",
											new Object[] { lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "on node" })).intValue()) }));
					actionEpilog(runtime, "2.1", "Set Param.TDFName", null, null, runtimeTraceContext);
					actionProlog(runtime, "2.2", "Set Param.TDFName", null, null, runtimeTraceContext);
					tools.putParamValue("TDFName", 'T', (String) pega.resolveMethodCall("trim--(String)", "trim", null, null, new Object[] { tools.getParamValue("TDFName") }));
					actionEpilog(runtime, "2.2", "Set Param.TDFName", null, null, runtimeTraceContext);
					actionProlog(runtime, "2.3", "Set Param.Status", null, null, runtimeTraceContext);
					// As in step 1.3, Status is the text after the last space of the trimmed
					// TDFName, so "[My DF] XYZ" yields "XYZ".
					tools.putParamValue("Status", 'T', (String) pega.resolveMethodCall("whatComesAfterLast--(String,char)", "whatComesAfterLast", null, null,
							new Object[] { tools.getParamValue("TDFName"), Character.valueOf(' ') }));
					actionEpilog(runtime, "2.3", "Set Param.Status", null, null, runtimeTraceContext);
					actionProlog(runtime, "2.4", "Set Param.DFName", null, null, runtimeTraceContext);
					// Takes the prefix of TDFName that comes before the first occurrence of
					// Status; this relies on steps 2.2 and 2.3 having run first in this same
					// branch.
					tools.putParamValue("DFName", 'T', (String) pega.resolveMethodCall("substring--(String,int,int)", "substring", "Pega-RULES", "String",
							new Object[] { tools.getParamValue("TDFName"), Integer.valueOf(0), Integer.valueOf(((Integer) pega.resolveMethodCall("indexOf--(String,String)", "indexOf", "Pega-RULES", "String",
									new Object[] { tools.getParamValue("TDFName"), tools.getParamValue("Status") })).intValue()) }));
					actionEpilog(runtime, "2.4", "Set Param.DFName", null, null, runtimeTraceContext);
					actionProlog(runtime, "2.5", "Set Param.DFName", null, null, runtimeTraceContext);
					tools.putParamValue("DFName", 'T', (String) pega.resolveMethodCall("trim--(String)", "trim", null, null, new Object[] { tools.getParamValue("DFName") }));
					actionEpilog(runtime, "2.5", "Set Param.DFName", null, null, runtimeTraceContext);
					// The condition runs through a separate closure object traced as
					// "Param.DFName==[<not set>]", unlike branch 1, which uses an inline anonymous
					// class for the same test.
					if (super.evaluateExpression(runtime, ruleTracer, myStepPage,
							new RaModelPegaaesDataAlertProcessproblemcorrelationdsmissues_772595975Closure5(this, tools), "Param.DFName==[<not set>]")) {
						try {
							actionProlog(runtime, "2.6", "When Param.DFName==[<not set>]", null, null, runtimeTraceContext);
							actionProlog(runtime, "2.6.1", "Set alertPage.ProblemCorrelation", null, null, runtimeTraceContext);
							// Without a data flow name the key has three fields,
							// ClusterName:MsgID:Status, the same shape as step 1.6.1.
							pega.setViaPropRef(".ProblemCorrelation", problemCorrelationRef, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"),
									new StringBuilder(String.valueOf(clusterNameQuery.resolveToString(tools,
											pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'))).append(":")
											.append(msgIdQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T')).append(":")
											.append(tools.getParamValue("Status")).toString(),
									"sTN", false, true);
							actionEpilog(runtime, "2.6.1", "Set alertPage.ProblemCorrelation", null, null, runtimeTraceContext);
						} catch (Exception e) {
							runtimeTraceContext.setError(e);
							throw e;
						} finally {
							actionEpilog(runtime, "2.6", "When Param.DFName==[<not set>]", null, null, runtimeTraceContext);
						}
					} else if (super.evaluateExpression(runtime, ruleTracer, myStepPage,
							new RaModelPegaaesDataAlertProcessproblemcorrelationdsmissues_772595975Closure6(this, tools), "Param.DFName != [<not set>]")) {
						try {
							actionProlog(runtime, "2.7", "Otherwise When Param.DFName != [<not set>]", null, null, runtimeTraceContext);
							actionProlog(runtime, "2.7.1", "Set Param.DFName", null, null, runtimeTraceContext);
							// The bracket replacement and the trim follow the same sequence as
							// steps 1.7.1 to 1.7.3, so a bracketed name comes out with the
							// brackets removed and its ends trimmed.
							tools.putParamValue("DFName", 'T', (String) pega.resolveMethodCall("replaceAll--(String,String,String)", "replaceAll", null, null,
									new Object[] { tools.getParamValue("DFName"), String.valueOf('['), String.valueOf(' ') }));
							actionEpilog(runtime, "2.7.1", "Set Param.DFName", null, null, runtimeTraceContext);
							actionProlog(runtime, "2.7.2", "Set Param.DFName", null, null, runtimeTraceContext);
							tools.putParamValue("DFName", 'T', (String) pega.resolveMethodCall("replaceAll--(String,String,String)", "replaceAll", null, null,
									new Object[] { tools.getParamValue("DFName"), String.valueOf(']'), String.valueOf(' ') }));
							actionEpilog(runtime, "2.7.2", "Set Param.DFName", null, null, runtimeTraceContext);
							actionProlog(runtime, "2.7.3", "Set Param.DFName", null, null, runtimeTraceContext);
							tools.putParamValue("DFName", 'T', (String) pega.resolveMethodCall("trim--(String)", "trim", null, null, new Object[] { tools.getParamValue("DFName") }));
							actionEpilog(runtime, "2.7.3", "Set Param.DFName", null, null, runtimeTraceContext);
							actionProlog(runtime, "2.7.4", "Set alertPage.ProblemCorrelation", null, null, runtimeTraceContext);
							// Writes the four-field key ClusterName:MsgID:Status:DFName, for
							// example "C1:PEGA0083:XYZ:My DF" for ClusterName C1.
							pega.setViaPropRef(".ProblemCorrelation", problemCorrelationRef, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"),
									new StringBuilder(String.valueOf(clusterNameQuery.resolveToString(tools,
											pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'))).append(":")
											.append(msgIdQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T')).append(":")
											.append(tools.getParamValue("Status")).append(":").append(tools.getParamValue("DFName")).toString(),
									"sTN", false, true);
							actionEpilog(runtime, "2.7.4", "Set alertPage.ProblemCorrelation", null, null, runtimeTraceContext);
						} catch (Exception e) {
							runtimeTraceContext.setError(e);
							throw e;
						} finally {
							actionEpilog(runtime, "2.7", "Otherwise When Param.DFName != [<not set>]", null, null, runtimeTraceContext);
						}
					}
				} catch (Exception e) {
					// Records the failure from any step of branch 2 and rethrows it; the finally
					// closes action "2" whether the branch succeeds or fails.
					runtimeTraceContext.setError(e);
					throw e;
				} finally {
					actionEpilog(runtime, "2", "When alertPage.MsgID==PEGA0083", null, null, runtimeTraceContext);
				}
			}
			// This check is independent of the two before it. Neither earlier branch writes MsgID,
			// so it only fires for alerts whose MsgID is already PEGA0090.
			if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
				@Override
				public Boolean apply(ClipboardPage myStepPage) {
					return msgIdQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T').equals("PEGA0090");
				}
			}, "alertPage.MsgID==PEGA0090")) {
				try {
					actionProlog(runtime, "3", "When alertPage.MsgID==PEGA0090", null, null, runtimeTraceContext);
					actionProlog(runtime, "3.1", "Set alertPage.ProblemCorrelation", null, null, runtimeTraceContext);
					// The key here has no parsed parameters and uses ServerID as its third field,
					// for example "C1:PEGA0090:S7" for ClusterName C1 and ServerID S7. Line is not
					// read at all in this branch.
					pega.setViaPropRef(".ProblemCorrelation", problemCorrelationRef, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"),
							new StringBuilder(String.valueOf(clusterNameQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"),
									'T'))).append(":").append(msgIdQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'))
									.append(":").append(serverIdQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'))
									.toString(),
							"sTN", false, true);
					actionEpilog(runtime, "3.1", "Set alertPage.ProblemCorrelation", null, null, runtimeTraceContext);
					actionProlog(runtime, "3.2", "Set alertPage.Line", null, null, runtimeTraceContext);
					// Overwrites Line with a fixed sentence that embeds ServerID, for example
					// "Partition data was lost from a node S7 that ungracefully shut down.". Step
					// 3.1 does not read Line, so the two writes could swap order without changing
					// either value.
					pega.setViaPropRef(".Line", lineRef, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"),
							new StringBuilder("Partition data was lost from a node ")
									.append(serverIdQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T')).append(" that ungracefully shut down.")
									.toString(),
							"sTN", false, true);
					actionEpilog(runtime, "3.2", "Set alertPage.Line", null, null, runtimeTraceContext);
				} catch (Exception e) {
					runtimeTraceContext.setError(e);
					throw e;
				} finally {
					actionEpilog(runtime, "3", "When alertPage.MsgID==PEGA0090", null, null, runtimeTraceContext);
				}
			}
			// No result is produced. The effects are the writes to alertPage and to the parameter
			// page.
			return null;
		} catch (Exception e) {
			// Errors from any branch reach this handler after that branch has recorded them and
			// run its finally epilog. The error is set again and traceActionEnd is called before
			// the rethrow, so a failed evaluation still closes its trace.
			runtimeTraceContext.setError(e);
			traceActionEnd(runtime, runtimeTraceContext);
			throw e;
		}
	}
}
