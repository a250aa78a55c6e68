/*
 * Fills rule identification properties on a QueryPerformance work page from the details of its
 * first alert. The constructor builds clipboard queries once from the load-time factory, and
 * evaluate resolves them against the step page on every call. Within evaluate, step 1 sets a fixed
 * ID prefix. A first chain then sets RuleName, RuleClass and RuleType from the alert's parameter
 * page. A second chain picks a RuleType string from markers in stack frame 1 or the alert line and
 * passes it to the ExtractRuleAndActivity transform. Every step is wrapped in matching
 * actionProlog and actionEpilog calls on one shared trace context, and any exception is recorded
 * on that context before it is rethrown.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.EvaluateFunction;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.priv.util.InputBinding;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

import java.util.Arrays;

/**
 * Data transform for the QueryPerformance work action. It sets the work ID prefix, then fills
 * RuleName, RuleClass and RuleType from the first alert's last step, stack frames, line and
 * parameter page. Two independent decision chains run in sequence, so a step in the first chain
 * and a step in the second can both fire on one call.
 */
public class ra_model_pegaaes_work_action_queryperformance_pydefault_1419424175 extends AbstractDataTransform {

	/**
	 * The queries are built once per instance in the constructor and reused on every evaluate
	 * call, so they hold no per-call state.
	 */
	private final ScalarValueQuery lineQuery;
	/**
	 * Reads ProblemCorrelationLabel directly on the step page, not under FirstAlertDetails. Only
	 * step 16.2 uses it, as the source text for SQLFunction.
	 */
	private final ScalarValueQuery problemCorrelationLabelQuery;
	/**
	 * Reads the step page's own RuleType, not a value from the alert. The earlier set calls in the
	 * same evaluate call write to that same property, so the test in step 16 sees their result.
	 */
	private final ScalarValueQuery ruleTypeQuery;
	/**
	 * Resolved by every marker test from step 4 to step 16, and by step 2.3.1 as the source of the
	 * fallback name.
	 */
	private final ScalarValueQuery stackFrame1Query;
	/**
	 * Not resolved anywhere in evaluate; access$3 is the only member that reads it.
	 */
	private final ScalarValueQuery ruleNameQuery;
	/**
	 * Resolved only inside step 2's test, and only after the size read shows at least 4 entries.
	 */
	private final ScalarValueQuery stackFramesQuery;
	/**
	 * Resolved by the tests of steps 2 and 3. Each test upper-cases the value before matching, so
	 * the case of LastStep does not affect the result.
	 */
	private final ScalarValueQuery lastStepQuery;

	/**
	 * Each reference array is passed alongside the property path of the same name in the get and
	 * set calls below. Keep each array paired with its path if either changes.
	 */
	private static final String[] sqlFunctionRef = new String[] { "", "", "SQLFunction", "" };
	/**
	 * Paired with .RuleType in steps 2.4, 3.3.1 and 3.4.1, which are the only writes to that
	 * property here. Step 16 reads RuleType through ruleTypeQuery, not through this array.
	 */
	private static final String[] ruleTypeRef = new String[] { "", "", "RuleType", "" };
	/**
	 * Used only for the list-size read in step 2's test. The entries themselves are read through
	 * the query fields.
	 */
	private static final String[] stackFramesRef = new String[] { "", "", "FirstAlertDetails", "", "StackFrames", "" };
	/**
	 * Passed with every read of .FirstAlertDetails.ParameterPage in steps 2.1, 2.2, 3.1 and 3.2,
	 * and also returned by access$4.
	 */
	private static final String[] parameterPageRef = new String[] { "", "", "FirstAlertDetails", "", "ParameterPage",
			"" };
	/**
	 * Paired with .RuleClass in steps 2.2, 2.3.2 and 3.2.
	 */
	private static final String[] ruleClassRef = new String[] { "", "", "RuleClass", "" };
	/**
	 * Paired with .RuleName in steps 2.1, 2.3.1 and 3.1.
	 */
	private static final String[] ruleNameRef = new String[] { "", "", "RuleName", "" };
	/**
	 * Used only by step 1.
	 */
	private static final String[] pyWorkIDPrefixRef = new String[] { "", "", "pyWorkIDPrefix", "" };

	/**
	 * Trace identity for this rule. The super constructor receives it, and every
	 * evaluateExpression call passes it again.
	 */
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
			"RULE-OBJ-MODEL PEGAAES-WORK-ACTION-QUERYPERFORMANCE PYDEFAULT #20210726T061536.811 GMT",
			"PegaAES-Work-Action-QueryPerformance pyDefault", "PegaAES", "09-04-01", "20210726T061536.811 GMT");

	/**
	 * Builds the clipboard queries from the factory supplied at load time. Each list index must
	 * match the index named in the traced expression text: 4 here is StackFrames(4) and 1 is
	 * StackFrames(1).
	 */
	public ra_model_pegaaes_work_action_queryperformance_pydefault_1419424175(Loadtime loadtime) {
		// The base class receives the trace identity here. The meaning of the true flag is defined
		// by AbstractDataTransform, not by this class.
		super(ruleTracer, true);
		// The factory comes from the load-time context. Queries therefore belong to this instance
		// and are not rebuilt when evaluate runs.
		QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
		// Each query starts from create(). A page("FirstAlertDetails") call steps into that
		// embedded page before the property is named. Builders without page(...) read the property
		// directly on the page handed to resolveToString.
		this.lastStepQuery = queryBuilderFactory.create().page("FirstAlertDetails").scalarProperty("LastStep")
				.buildScalarValueQuery();
		// Reads entry 4 of FirstAlertDetails.StackFrames. The first condition reads it only when
		// the list has at least 4 entries.
		this.stackFramesQuery = queryBuilderFactory.create().page("FirstAlertDetails").scalarList("StackFrames", 4)
				.buildScalarValueQuery();
		// RuleName is read from the step page itself, next to RuleType and
		// ProblemCorrelationLabel, rather than from FirstAlertDetails.
		this.ruleNameQuery = queryBuilderFactory.create().scalarProperty("RuleName").buildScalarValueQuery();
		// Reads entry 1 of FirstAlertDetails.StackFrames. Every test in the second chain inspects
		// this frame.
		this.stackFrame1Query = queryBuilderFactory.create().page("FirstAlertDetails").scalarList("StackFrames", 1)
				.buildScalarValueQuery();
		// Step 16 depends on this query resolving the value that this same call may already have
		// written.
		this.ruleTypeQuery = queryBuilderFactory.create().scalarProperty("RuleType").buildScalarValueQuery();
		// A top-level property like RuleName, so it sits beside the properties this transform
		// writes.
		this.problemCorrelationLabelQuery = queryBuilderFactory.create().scalarProperty("ProblemCorrelationLabel")
				.buildScalarValueQuery();
		// Steps 15 and 15.1 resolve Line through this query several times per call: once for
		// indexOf, once for substring and once for the regex test.
		this.lineQuery = queryBuilderFactory.create().page("FirstAlertDetails").scalarProperty("Line")
				.buildScalarValueQuery();
	}

	/**
	 * Runs the steps in their numbered order. Each step is bracketed by actionProlog and
	 * actionEpilog with the same step number and label, and nested steps close before their parent
	 * step does. The method always returns null; its effect is the property and parameter changes
	 * on myStepPage.
	 */
	@Override
	protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage,
			ParameterPage params) {
		// pega resolves platform functions by their signature strings, reads and writes properties
		// by path, and applies child transforms. tools supplies query resolution and parameter
		// reads and writes.
		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();
		// One trace context serves the whole call. Every prolog, epilog and setError below writes
		// into it, so nesting depends on each step closing before its parent does.
		AbstractDataTransform.RuntimeTraceContext runtimeTraceContext = new AbstractDataTransform.RuntimeTraceContext(
				runtime, super.tracerInfo);
		// Steps 1 through 16 all run inside this try, so an exception from any of them is recorded
		// on the trace context before it leaves the method.
		try {
			{
				// Step 1 always runs first, before any condition is tested.
				actionProlog(runtime, "1", "Set .pyWorkIDPrefix", null, null, runtimeTraceContext);
				// The value "DB-" is followed by the mode "sTN" and the flags false and true.
				// Every setViaPropRef call in this method passes those same three arguments after
				// its value.
				pega.setViaPropRef(".pyWorkIDPrefix", pyWorkIDPrefixRef, myStepPage, "DB-", "sTN", false, true);
				actionEpilog(runtime, "1", "Set .pyWorkIDPrefix", null, null, runtimeTraceContext);
			}
			// Step 2's condition. The Java body is the negated form of the expression string
			// passed with it: return false unless LastStep contains either report marker, or
			// StackFrames has 4 or more entries and entry 4 contains one of them. If you edit one
			// form, edit the other to match.
			if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {

				// The Boolean returned here is the result of the test. The expression string after
				// the closure is passed along with it.
				@Override
				public Boolean apply(ClipboardPage myStepPage) {
					// The size test short-circuits the reads of entry 4. When the list has fewer
					// than 4 entries, the whole right-hand part is true and stackFramesQuery is
					// never resolved.
					if (!(boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null,
							new Object[] {
									pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null,
											new Object[] { lastStepQuery
													.resolveToString(tools, myStepPage, 'T') }),
									"PXRETRIEVEREPORTDATA" })
							&& !(boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null,
									new Object[] {
											pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null,
													new Object[] { lastStepQuery.resolveToString(tools, myStepPage,
															'T') }),
											"PZGETREPORTDATA" })
							&& (((Integer) pega.resolveMethodCall("SizeOfPropertyList--(ClipboardProperty)",
									"SizeOfPropertyList", null, null,
									new Object[] { pega.getViaPropRef(".FirstAlertDetails.StackFrames", stackFramesRef,
											myStepPage, false, false) })).intValue() < 4
									|| !(boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null,
											null,
											new Object[] {
													pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase",
															null, null,
															new Object[] { stackFramesQuery.resolveToString(tools,
																	myStepPage, 'T') }),
													"PXRETRIEVEREPORTDATA" })
											&& !(boolean) pega.resolveMethodCall("contains--(String,String)", "contains",
													null, null,
													new Object[] {
															pega.resolveMethodCall("toUpperCase--(String)",
																	"toUpperCase", null, null,
																	new Object[] { stackFramesQuery
																			.resolveToString(tools, myStepPage, 'T') }),
															"PZGETREPORTDATA" }))) {
						// Reached when LastStep holds neither marker and the frame-4 check also
						// finds none. For example, LastStep "obj-open" with only 2 stack frames
						// ends here, so step 3 is tested next.
						return false;
					}
					// Any one marker, in LastStep or in frame 4, enters step 2. Example: a
					// LastStep of "pxRetrieveReportData" upper-cases to "PXRETRIEVEREPORTDATA" and
					// matches.
					return true;
				}
			},
					"@contains(@toUpperCase(.FirstAlertDetails.LastStep),PXRETRIEVEREPORTDATA)||@contains(@toUpperCase(.FirstAlertDetails.LastStep),PZGETREPORTDATA)||(@SizeOfPropertyList(.FirstAlertDetails.StackFrames)>=4&&(@contains(@toUpperCase(.FirstAlertDetails.StackFrames(4)),PXRETRIEVEREPORTDATA)||@contains(@toUpperCase(.FirstAlertDetails.StackFrames(4)),PZGETREPORTDATA)))")) {
				{
					// If a child step throws, the error is recorded on the trace context and
					// rethrown. The finally block still closes step 2, so the trace stays balanced
					// on failure.
					try {
						// The prolog sits inside the try. If the prolog itself throws, the finally
						// block still sends step 2's epilog.
						actionProlog(runtime, "2",
								"When @contains(@toUpperCase(.FirstAlertDetails.LastStep),PXRETRIEVEREPORTDATA)||@contains(@toUpperCase(.FirstAlertDetails.LastStep),PZGETREPORTDATA)||(@SizeOfPropertyList(.FirstAlertDetails.StackFrames)>=4&&(@contains(@toUpperCase(.FirstAlertDetails.StackFrames(4)),PXRETRIEVEREPORTDATA)||@contains(@toUpperCase(.FirstAlertDetails.StackFrames(4)),PZGETREPORTDATA)))",
								null, null, runtimeTraceContext);
						{
							// The report name and class are looked up by key in the alert's
							// ParameterPage.
							actionProlog(runtime, "2.1", "Set .RuleName", null, null, runtimeTraceContext);
							// The lookup passes the key "pyReportName", the string "=" and the
							// ParameterPage property. Its result is written straight to .RuleName,
							// and step 2.3 then tests whether that result came out blank.
							pega.setViaPropRef(".RuleName", ruleNameRef, myStepPage,
									pega.<Object>resolveMethodCall("FindInKeyValueList--(String,String,ClipboardProperty)",
											"FindInKeyValueList", null, null,
											new Object[] { "pyReportName", "=", pega.getViaPropRef(
													".FirstAlertDetails.ParameterPage", parameterPageRef, myStepPage,
													false, false) }),
									"sTN", false, true);
							actionEpilog(runtime, "2.1", "Set .RuleName", null, null, runtimeTraceContext);
						}
						{
							// The class lookup runs before the blank test. A class found here is
							// written first, and 2.3.2 may then replace it with an empty value.
							actionProlog(runtime, "2.2", "Set .RuleClass", null, null, runtimeTraceContext);
							pega.setViaPropRef(".RuleClass", ruleClassRef, myStepPage,
									pega.<Object>resolveMethodCall("FindInKeyValueList--(String,String,ClipboardProperty)",
											"FindInKeyValueList", null, null,
											new Object[] { "pyReportClass", "=", pega.getViaPropRef(
													".FirstAlertDetails.ParameterPage", parameterPageRef, myStepPage,
													false, false) }),
									"sTN", false, true);
							actionEpilog(runtime, "2.2", "Set .RuleClass", null, null, runtimeTraceContext);
						}
						// Fallback for when the parameter page gave no report name. If a name was
						// found, both the name and the class from the lookup are kept.
						if (super.evaluateExpression(runtime, ruleTracer, myStepPage,
								new RaModelPegaaesWorkActionQueryperformancePydefault1419424175Closure2(this, pega, tools),
								"@pxIsBlank(.RuleName)")) {
							{
								// As with step 2, the try opens before the prolog of 2.3, so the
								// finally block closes 2.3 even if its prolog throws.
								try {
									actionProlog(runtime, "2.3", "When @pxIsBlank(.RuleName)", null, null,
											runtimeTraceContext);
									{
										// 2.3.1 must run before 2.3.2 only for trace order,
										// because neither step reads what the other writes.
										actionProlog(runtime, "2.3.1", "Set .RuleName", null, null,
												runtimeTraceContext);
										// The name is taken from stack frame 1 with every match of
										// "Reporting" replaced by nothing. The second argument is
										// treated as a pattern, so adding special characters to it
										// would change what gets matched.
										pega.setViaPropRef(
												".RuleName",
												ruleNameRef,
												myStepPage,
												pega.<Object>resolveMethodCall(
														"replaceAll--(String,String,String)",
														"replaceAll",
														null,
														null,
														new Object[] {
																stackFrame1Query.resolveToString(tools, myStepPage, 'T'),
																"Reporting", "" }), "sTN", false, true);
										actionEpilog(runtime, "2.3.1", "Set .RuleName", null, null,
												runtimeTraceContext);
									}
									{
										// The empty string is written as the value, so RuleClass
										// ends up empty rather than unchanged.
										actionProlog(runtime, "2.3.2", "Set .RuleClass", null, null,
												runtimeTraceContext);
										// The class is cleared so it does not keep a value looked
										// up for a different name.
										pega.setViaPropRef(".RuleClass", ruleClassRef, myStepPage, "", "sTN", false,
												true);
										actionEpilog(runtime, "2.3.2", "Set .RuleClass", null, null,
												runtimeTraceContext);
									}
								} catch (Exception e) {
									// An exception passes through each enclosing catch on its way
									// out. setError therefore runs once here for 2.3, again for
									// step 2, and again in the outer catch.
									runtimeTraceContext.setError(e);
									throw e;
								} finally {
									{
										// The label must match the one given to the prolog of 2.3
										// exactly, or the trace entries will not pair up.
										actionEpilog(runtime, "2.3", "When @pxIsBlank(.RuleName)", null, null,
												runtimeTraceContext);
									}
								}
							}
						}
						{
							// RuleType is set to Report whether or not the fallback ran. A
							// non-empty RuleType also makes step 16's condition false later.
							actionProlog(runtime, "2.4", "Set .RuleType", null, null, runtimeTraceContext);
							pega.setViaPropRef(".RuleType", ruleTypeRef, myStepPage, "Report", "sTN", false, true);
							actionEpilog(runtime, "2.4", "Set .RuleType", null, null, runtimeTraceContext);
						}
					} catch (Exception e) {
						// Errors from 2.1 through 2.4, including any that were already recorded by
						// 2.3, are recorded again here before step 2 closes.
						runtimeTraceContext.setError(e);
						throw e;
					} finally {
						{
							// Closing step 2 here, after 2.4, keeps 2.1 to 2.4 nested inside step
							// 2 in the trace.
							actionEpilog(runtime, "2",
									"When @contains(@toUpperCase(.FirstAlertDetails.LastStep),PXRETRIEVEREPORTDATA)||@contains(@toUpperCase(.FirstAlertDetails.LastStep),PZGETREPORTDATA)||(@SizeOfPropertyList(.FirstAlertDetails.StackFrames)>=4&&(@contains(@toUpperCase(.FirstAlertDetails.StackFrames(4)),PXRETRIEVEREPORTDATA)||@contains(@toUpperCase(.FirstAlertDetails.StackFrames(4)),PZGETREPORTDATA)))",
									null, null, runtimeTraceContext);
						}
					}
				}
			} else if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {

				// Step 3 is tested only when step 2's test returned false. A LastStep that
				// contains both a report marker and GETCONTENT therefore takes step 2.
				@Override
				public Boolean apply(ClipboardPage myStepPage) {
					// Upper-casing makes the match case-insensitive. For example, "getContent"
					// becomes "GETCONTENT" and passes.
					if ((boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null,
							new Object[] {
									pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null,
											new Object[] { lastStepQuery
													.resolveToString(tools, myStepPage, 'T') }),
									"GETCONTENT" })) {
						return true;
					}
					return false;
				}
			}, "@contains(@toUpperCase(.FirstAlertDetails.LastStep),GETCONTENT)")) {
				{
					try {
						// The label starts with "Otherwise When" to mark step 3 as the alternative
						// to step 2.
						actionProlog(runtime, "3",
								"Otherwise When @contains(@toUpperCase(.FirstAlertDetails.LastStep),GETCONTENT)",
								null, null, runtimeTraceContext);
						{
							// 3.1 and 3.2 each read the ParameterPage property again rather than
							// sharing one read.
							actionProlog(runtime, "3.1", "Set .RuleName", null, null, runtimeTraceContext);
							// For content retrieval, the name and class come from the ViewPurpose
							// and ViewClass keys of the parameter page instead of the report keys.
							pega.setViaPropRef(".RuleName", ruleNameRef, myStepPage,
									pega.<Object>resolveMethodCall("FindInKeyValueList--(String,String,ClipboardProperty)",
											"FindInKeyValueList", null, null,
											new Object[] { "ViewPurpose", "=", pega.getViaPropRef(
													".FirstAlertDetails.ParameterPage", parameterPageRef, myStepPage,
													false, false) }),
									"sTN", false, true);
							actionEpilog(runtime, "3.1", "Set .RuleName", null, null, runtimeTraceContext);
						}
						{
							actionProlog(runtime, "3.2", "Set .RuleClass", null, null, runtimeTraceContext);
							// ViewClass is taken even when ViewPurpose was empty. Unlike step 2,
							// this branch has no blank-name fallback.
							pega.setViaPropRef(".RuleClass", ruleClassRef, myStepPage,
									pega.<Object>resolveMethodCall("FindInKeyValueList--(String,String,ClipboardProperty)",
											"FindInKeyValueList", null, null, new Object[] { "ViewClass", "=",
													pega.getViaPropRef(".FirstAlertDetails.ParameterPage", parameterPageRef, myStepPage, false, false) }),
									"sTN", false, true);
							actionEpilog(runtime, "3.2", "Set .RuleClass", null, null, runtimeTraceContext);
						}
						// RuleType is set only when ViewInsKey starts with one of the two
						// prefixes, compared in upper case. Otherwise RuleType keeps any earlier
						// value, which may be empty and so leave step 16 able to fire.
						if (super.evaluateExpression(runtime, ruleTracer, myStepPage,
								new RaModelPegaaesWorkActionQueryperformancePydefault1419424175Closure4(this, pega),
								"@startsWith(@toUpperCase(@FindInKeyValueList(ViewInsKey,=,.FirstAlertDetails.ParameterPage)),RULE-OBJ-SUMMARYVIEW)")) {
							{
								// Only one of 3.3 and 3.4 can run, and neither runs when
								// ViewInsKey starts with something else.
								try {
									actionProlog(
											runtime,
											"3.3",
											"When @startsWith(@toUpperCase(@FindInKeyValueList(ViewInsKey,=,.FirstAlertDetails.ParameterPage)),RULE-OBJ-SUMMARYVIEW)",
											null, null, runtimeTraceContext);
									{
										actionProlog(runtime, "3.3.1", "Set .RuleType", null, null,
												runtimeTraceContext);
										// Example: a ViewInsKey of "Rule-Obj-SummaryView ..."
										// upper-cases to a value starting with
										// RULE-OBJ-SUMMARYVIEW, so RuleType becomes SummaryView
										// here.
										pega.setViaPropRef(".RuleType", ruleTypeRef, myStepPage, "SummaryView", "sTN",
												false, true);
										actionEpilog(runtime, "3.3.1", "Set .RuleType", null, null,
												runtimeTraceContext);
									}
								} catch (Exception e) {
									// Errors from 3.3.1 are recorded here and again for step 3 and
									// in the outer catch.
									runtimeTraceContext.setError(e);
									throw e;
								} finally {
									{
										actionEpilog(
												runtime,
												"3.3",
												"When @startsWith(@toUpperCase(@FindInKeyValueList(ViewInsKey,=,.FirstAlertDetails.ParameterPage)),RULE-OBJ-SUMMARYVIEW)",
												null, null, runtimeTraceContext);
									}
								}
							}
						} else if (super.evaluateExpression(runtime, ruleTracer, myStepPage,
								new RaModelPegaaesWorkActionQueryperformancePydefault1419424175Closure5(this, pega),
								"@startsWith(@toUpperCase(@FindInKeyValueList(ViewInsKey,=,.FirstAlertDetails.ParameterPage)),RULE-OBJ-LISTVIEW)")) {
							{
								// Reached only when the SummaryView prefix test failed. The
								// ListView prefix is then tested the same way, on the upper-cased
								// lookup result.
								try {
									actionProlog(
											runtime,
											"3.4",
											"Otherwise When @startsWith(@toUpperCase(@FindInKeyValueList(ViewInsKey,=,.FirstAlertDetails.ParameterPage)),RULE-OBJ-LISTVIEW)",
											null, null, runtimeTraceContext);
									{
										actionProlog(runtime, "3.4.1", "Set .RuleType", null, null,
												runtimeTraceContext);
										// Writes ListView. A key starting with neither prefix
										// leaves RuleType untouched by this chain.
										pega.setViaPropRef(".RuleType", ruleTypeRef, myStepPage, "ListView", "sTN",
												false, true);
										actionEpilog(runtime, "3.4.1", "Set .RuleType", null, null,
												runtimeTraceContext);
									}
								} catch (Exception e) {
									runtimeTraceContext.setError(e);
									throw e;
								} finally {
									{
										actionEpilog(
												runtime,
												"3.4",
												"Otherwise When @startsWith(@toUpperCase(@FindInKeyValueList(ViewInsKey,=,.FirstAlertDetails.ParameterPage)),RULE-OBJ-LISTVIEW)",
												null, null, runtimeTraceContext);
									}
								}
							}
						}
					} catch (Exception e) {
						// Covers 3.1 through 3.4. The finally block below closes step 3 after
						// whichever of 3.3 and 3.4 ran.
						runtimeTraceContext.setError(e);
						throw e;
					} finally {
						{
							actionEpilog(runtime, "3",
									"Otherwise When @contains(@toUpperCase(.FirstAlertDetails.LastStep),GETCONTENT)",
									null, null, runtimeTraceContext);
						}
					}
				}
			}
			// The second chain starts here. It is independent of steps 2 and 3, and it classifies
			// by a substring of stack frame 1 in upper case. The first match wins, so order
			// matters. A longer marker must be tested before any shorter marker it contains:
			// OBJ-OPEN-BY-HANDLE contains OBJ-OPEN, and OBJ-DELETE-BY-HANDLE contains OBJ-DELETE.
			// Swapping them would route handle calls to the plain branch.
			if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {

				// Matching uses contains on the upper-cased frame, so the marker may appear
				// anywhere in the frame text, in any case.
				@Override
				public Boolean apply(ClipboardPage myStepPage) {
					if ((boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null,
							new Object[] {
									pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null,
											new Object[] { stackFrame1Query.resolveToString(tools, myStepPage,
													'T') }),
									"OBJ-OPEN-BY-HANDLE" })) {
						return true;
					}
					return false;
				}
			}, "@contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),OBJ-OPEN-BY-HANDLE)")) {
				{
					try {
						// Each branch of this chain opens its own numbered step. Only the branch
						// that matched appears in the trace.
						actionProlog(runtime, "4",
								"When @contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),OBJ-OPEN-BY-HANDLE)",
								null, null, runtimeTraceContext);
						{
							// Each branch passes its RuleType only through the parameter page
							// given to ExtractRuleAndActivity. It does not set .RuleType on the
							// step page.
							ParameterPage newParams_40_1 = runtime
									.parameterPageConstructor(
											Arrays.asList(new InputBinding[] { new InputBinding("RuleType",
													"Obj-Open-By-Handle") }),
											null);
							// The child's trace step opens after its parameter page is built. A
							// failure while building the page is therefore recorded under step 4
							// but not under 4.1.
							actionProlog(runtime, "4.1", "Apply Data Transform ExtractRuleAndActivity", null, null,
									runtimeTraceContext);
							// The child transform runs on the same step page, so whatever
							// ExtractRuleAndActivity writes lands on myStepPage before step 4
							// closes.
							pega.applyModel(myStepPage, "PegaAES-Work-Action-QueryPerformance", newParams_40_1,
									"ExtractRuleAndActivity");
							actionEpilog(runtime, "4.1", "Apply Data Transform ExtractRuleAndActivity", null, null,
									runtimeTraceContext);
						}
					} catch (Exception e) {
						runtimeTraceContext.setError(e);
						throw e;
					} finally {
						{
							// Closes step 4 after 4.1, on both the normal and the failing path.
							actionEpilog(runtime, "4",
									"When @contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),OBJ-OPEN-BY-HANDLE)",
									null, null, runtimeTraceContext);
						}
					}
				}
			} else if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {

				@Override
				public Boolean apply(ClipboardPage myStepPage) {
					// Example: a frame containing "obj-open-by-handle" never gets here because
					// step 4 took it. A frame containing only "Obj-Open" does.
					if ((boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null,
							new Object[] {
									pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null,
											new Object[] { stackFrame1Query.resolveToString(tools, myStepPage,
													'T') }),
									"OBJ-OPEN" })) {
						return true;
					}
					return false;
				}
			}, "@contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),OBJ-OPEN)")) {
				{
					try {
						actionProlog(runtime, "5",
								"Otherwise When @contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),OBJ-OPEN)",
								null, null, runtimeTraceContext);
						{
							// The page carries a single RuleType binding with the fixed string for
							// this branch. This is the same shape that every branch from step 4 to
							// step 16 builds.
							ParameterPage newParams_50_1 = runtime
									.parameterPageConstructor(
											Arrays.asList(new InputBinding[] { new InputBinding("RuleType", "Obj-Open") }),
											null);
							actionProlog(runtime, "5.1", "Apply Data Transform ExtractRuleAndActivity", null, null,
									runtimeTraceContext);
							// Same class and transform name as in every other branch. Only the
							// parameter page differs.
							pega.applyModel(myStepPage, "PegaAES-Work-Action-QueryPerformance", newParams_50_1,
									"ExtractRuleAndActivity");
							actionEpilog(runtime, "5.1", "Apply Data Transform ExtractRuleAndActivity", null, null,
									runtimeTraceContext);
						}
					} catch (Exception e) {
						runtimeTraceContext.setError(e);
						throw e;
					} finally {
						{
							actionEpilog(runtime, "5",
									"Otherwise When @contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),OBJ-OPEN)",
									null, null, runtimeTraceContext);
						}
					}
				}
			} else if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {

				@Override
				public Boolean apply(ClipboardPage myStepPage) {
					// Tested before step 7 because OBJ-DELETE-BY-HANDLE contains OBJ-DELETE. This
					// is the same ordering reason that puts step 4 before step 5.
					if ((boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null,
							new Object[] {
									pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null,
											new Object[] { stackFrame1Query.resolveToString(tools, myStepPage,
													'T') }),
									"OBJ-DELETE-BY-HANDLE" })) {
						return true;
					}
					return false;
				}
			}, "@contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),OBJ-DELETE-BY-HANDLE)")) {
				{
					try {
						actionProlog(runtime, "6",
								"Otherwise When @contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),OBJ-DELETE-BY-HANDLE)",
								null, null, runtimeTraceContext);
						{
							ParameterPage newParams_60_1 = runtime
									.parameterPageConstructor(
											Arrays.asList(new InputBinding[] { new InputBinding("RuleType",
													"Obj-Delete-By-Handle") }),
											null);
							actionProlog(runtime, "6.1", "Apply Data Transform ExtractRuleAndActivity", null, null,
									runtimeTraceContext);
							// Runs ExtractRuleAndActivity with RuleType Obj-Delete-By-Handle.
							pega.applyModel(myStepPage, "PegaAES-Work-Action-QueryPerformance", newParams_60_1,
									"ExtractRuleAndActivity");
							actionEpilog(runtime, "6.1", "Apply Data Transform ExtractRuleAndActivity", null, null,
									runtimeTraceContext);
						}
					} catch (Exception e) {
						runtimeTraceContext.setError(e);
						throw e;
					} finally {
						{
							actionEpilog(runtime, "6",
									"Otherwise When @contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),OBJ-DELETE-BY-HANDLE)",
									null, null, runtimeTraceContext);
						}
					}
				}
			} else if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {

				@Override
				public Boolean apply(ClipboardPage myStepPage) {
					// Reached for frames that contain OBJ-DELETE but not OBJ-DELETE-BY-HANDLE,
					// since step 6 tests the longer marker first.
					if ((boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null,
							new Object[] {
									pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null,
											new Object[] { stackFrame1Query.resolveToString(tools, myStepPage,
													'T') }),
									"OBJ-DELETE" })) {
						return true;
					}
					return false;
				}
			}, "@contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),OBJ-DELETE)")) {
				{
					try {
						actionProlog(runtime, "7",
								"Otherwise When @contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),OBJ-DELETE)",
								null, null, runtimeTraceContext);
						{
							ParameterPage newParams_70_1 = runtime
									.parameterPageConstructor(
											Arrays.asList(new InputBinding[] { new InputBinding("RuleType",
													"Obj-Delete") }),
											null);
							actionProlog(runtime, "7.1", "Apply Data Transform ExtractRuleAndActivity", null, null,
									runtimeTraceContext);
							// Runs ExtractRuleAndActivity with RuleType Obj-Delete.
							pega.applyModel(myStepPage, "PegaAES-Work-Action-QueryPerformance", newParams_70_1,
									"ExtractRuleAndActivity");
							actionEpilog(runtime, "7.1", "Apply Data Transform ExtractRuleAndActivity", null, null,
									runtimeTraceContext);
						}
					} catch (Exception e) {
						runtimeTraceContext.setError(e);
						throw e;
					} finally {
						{
							actionEpilog(runtime, "7",
									"Otherwise When @contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),OBJ-DELETE)",
									null, null, runtimeTraceContext);
						}
					}
				}
			} else if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {

				@Override
				public Boolean apply(ClipboardPage myStepPage) {
					// Once a test matches, the later tests are not evaluated. A frame containing
					// both OBJ-SAVE and RDB-LIST therefore takes this step and never reaches step
					// 10.
					if ((boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null,
							new Object[] {
									pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null,
											new Object[] { stackFrame1Query.resolveToString(tools, myStepPage,
													'T') }),
									"OBJ-SAVE" })) {
						return true;
					}
					return false;
				}
			}, "@contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),OBJ-SAVE)")) {
				{
					try {
						actionProlog(runtime, "8",
								"Otherwise When @contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),OBJ-SAVE)",
								null, null, runtimeTraceContext);
						{
							ParameterPage newParams_80_1 = runtime
									.parameterPageConstructor(
											Arrays.asList(new InputBinding[] { new InputBinding("RuleType", "Obj-Save") }),
											null);
							actionProlog(runtime, "8.1", "Apply Data Transform ExtractRuleAndActivity", null, null,
									runtimeTraceContext);
							// Runs ExtractRuleAndActivity with RuleType Obj-Save.
							pega.applyModel(myStepPage, "PegaAES-Work-Action-QueryPerformance", newParams_80_1,
									"ExtractRuleAndActivity");
							actionEpilog(runtime, "8.1", "Apply Data Transform ExtractRuleAndActivity", null, null,
									runtimeTraceContext);
						}
					} catch (Exception e) {
						runtimeTraceContext.setError(e);
						throw e;
					} finally {
						{
							actionEpilog(runtime, "8",
									"Otherwise When @contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),OBJ-SAVE)",
									null, null, runtimeTraceContext);
						}
					}
				}
			} else if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {

				@Override
				public Boolean apply(ClipboardPage myStepPage) {
					// OBJ-BROWSE is the last OBJ- marker tested. A frame reaching the RDB tests
					// holds none of OBJ-OPEN, OBJ-DELETE, OBJ-SAVE or OBJ-BROWSE, in any case.
					if ((boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null,
							new Object[] {
									pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null,
											new Object[] { stackFrame1Query.resolveToString(tools, myStepPage,
													'T') }),
									"OBJ-BROWSE" })) {
						return true;
					}
					return false;
				}
			}, "@contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),OBJ-BROWSE)")) {
				{
					try {
						actionProlog(runtime, "9",
								"Otherwise When @contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),OBJ-BROWSE)",
								null, null, runtimeTraceContext);
						{
							ParameterPage newParams_90_1 = runtime
									.parameterPageConstructor(
											Arrays.asList(new InputBinding[] { new InputBinding("RuleType",
													"Obj-Browse") }),
											null);
							actionProlog(runtime, "9.1", "Apply Data Transform ExtractRuleAndActivity", null, null,
									runtimeTraceContext);
							// Runs ExtractRuleAndActivity with RuleType Obj-Browse.
							pega.applyModel(myStepPage, "PegaAES-Work-Action-QueryPerformance", newParams_90_1,
									"ExtractRuleAndActivity");
							actionEpilog(runtime, "9.1", "Apply Data Transform ExtractRuleAndActivity", null, null,
									runtimeTraceContext);
						}
					} catch (Exception e) {
						runtimeTraceContext.setError(e);
						throw e;
					} finally {
						{
							actionEpilog(runtime, "9",
									"Otherwise When @contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),OBJ-BROWSE)",
									null, null, runtimeTraceContext);
						}
					}
				}
			} else if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {

				@Override
				public Boolean apply(ClipboardPage myStepPage) {
					// None of the four RDB- markers contains another, so their order matters only
					// for a frame that holds two of them. In that case the earlier test wins.
					if ((boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null,
							new Object[] {
									pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null,
											new Object[] { stackFrame1Query.resolveToString(tools, myStepPage,
													'T') }),
									"RDB-LIST" })) {
						return true;
					}
					return false;
				}
			}, "@contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),RDB-LIST)")) {
				{
					try {
						actionProlog(runtime, "10",
								"Otherwise When @contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),RDB-LIST)",
								null, null, runtimeTraceContext);
						{
							ParameterPage newParams_100_1 = runtime
									.parameterPageConstructor(
											Arrays.asList(new InputBinding[] { new InputBinding("RuleType", "RDB-List") }),
											null);
							actionProlog(runtime, "10.1", "Apply Data Transform ExtractRuleAndActivity", null, null,
									runtimeTraceContext);
							// Runs ExtractRuleAndActivity with RuleType RDB-List.
							pega.applyModel(myStepPage, "PegaAES-Work-Action-QueryPerformance", newParams_100_1,
									"ExtractRuleAndActivity");
							actionEpilog(runtime, "10.1", "Apply Data Transform ExtractRuleAndActivity", null, null,
									runtimeTraceContext);
						}
					} catch (Exception e) {
						runtimeTraceContext.setError(e);
						throw e;
					} finally {
						{
							actionEpilog(runtime, "10",
									"Otherwise When @contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),RDB-LIST)",
									null, null, runtimeTraceContext);
						}
					}
				}
			} else if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {

				@Override
				public Boolean apply(ClipboardPage myStepPage) {
					// Matches RDB-OPEN anywhere in the upper-cased frame, for example "Rdb-Open"
					// as well as "RDB-OPEN".
					if ((boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null,
							new Object[] {
									pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null,
											new Object[] { stackFrame1Query.resolveToString(tools, myStepPage,
													'T') }),
									"RDB-OPEN" })) {
						return true;
					}
					return false;
				}
			}, "@contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),RDB-OPEN)")) {
				{
					try {
						actionProlog(runtime, "11",
								"Otherwise When @contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),RDB-OPEN)",
								null, null, runtimeTraceContext);
						{
							ParameterPage newParams_110_1 = runtime
									.parameterPageConstructor(
											Arrays.asList(new InputBinding[] { new InputBinding("RuleType", "RDB-Open") }),
											null);
							actionProlog(runtime, "11.1", "Apply Data Transform ExtractRuleAndActivity", null, null,
									runtimeTraceContext);
							pega.applyModel(myStepPage, "PegaAES-Work-Action-QueryPerformance", newParams_110_1,
									"ExtractRuleAndActivity");
							actionEpilog(runtime, "11.1", "Apply Data Transform ExtractRuleAndActivity", null, null,
									runtimeTraceContext);
						}
					} catch (Exception e) {
						runtimeTraceContext.setError(e);
						throw e;
					} finally {
						{
							actionEpilog(runtime, "11",
									"Otherwise When @contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),RDB-OPEN)",
									null, null, runtimeTraceContext);
						}
					}
				}
			} else if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {

				@Override
				public Boolean apply(ClipboardPage myStepPage) {
					// Matches RDB-SAVE. It is tested only after RDB-LIST and RDB-OPEN have failed.
					if ((boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null,
							new Object[] {
									pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null,
											new Object[] { stackFrame1Query.resolveToString(tools, myStepPage,
													'T') }),
									"RDB-SAVE" })) {
						return true;
					}
					return false;
				}
			}, "@contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),RDB-SAVE)")) {
				{
					try {
						actionProlog(runtime, "12",
								"Otherwise When @contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),RDB-SAVE)",
								null, null, runtimeTraceContext);
						{
							ParameterPage newParams_120_1 = runtime
									.parameterPageConstructor(
											Arrays.asList(new InputBinding[] { new InputBinding("RuleType", "RDB-Save") }),
											null);
							actionProlog(runtime, "12.1", "Apply Data Transform ExtractRuleAndActivity", null, null,
									runtimeTraceContext);
							pega.applyModel(myStepPage, "PegaAES-Work-Action-QueryPerformance", newParams_120_1,
									"ExtractRuleAndActivity");
							actionEpilog(runtime, "12.1", "Apply Data Transform ExtractRuleAndActivity", null, null,
									runtimeTraceContext);
						}
					} catch (Exception e) {
						runtimeTraceContext.setError(e);
						throw e;
					} finally {
						{
							actionEpilog(runtime, "12",
									"Otherwise When @contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),RDB-SAVE)",
									null, null, runtimeTraceContext);
						}
					}
				}
			} else if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {

				@Override
				public Boolean apply(ClipboardPage myStepPage) {
					// This is the last RDB- test. A frame that fails it moves on to COMMIT.
					if ((boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null,
							new Object[] {
									pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null,
											new Object[] { stackFrame1Query.resolveToString(tools, myStepPage,
													'T') }),
									"RDB-DELETE" })) {
						return true;
					}
					return false;
				}
			}, "@contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),RDB-DELETE)")) {
				{
					try {
						actionProlog(runtime, "13",
								"Otherwise When @contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),RDB-DELETE)",
								null, null, runtimeTraceContext);
						{
							ParameterPage newParams_130_1 = runtime
									.parameterPageConstructor(
											Arrays.asList(new InputBinding[] { new InputBinding("RuleType",
													"RDB-Delete") }),
											null);
							actionProlog(runtime, "13.1", "Apply Data Transform ExtractRuleAndActivity", null, null,
									runtimeTraceContext);
							pega.applyModel(myStepPage, "PegaAES-Work-Action-QueryPerformance", newParams_130_1,
									"ExtractRuleAndActivity");
							actionEpilog(runtime, "13.1", "Apply Data Transform ExtractRuleAndActivity", null, null,
									runtimeTraceContext);
						}
					} catch (Exception e) {
						runtimeTraceContext.setError(e);
						throw e;
					} finally {
						{
							actionEpilog(runtime, "13",
									"Otherwise When @contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),RDB-DELETE)",
									null, null, runtimeTraceContext);
						}
					}
				}
			} else if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {

				@Override
				public Boolean apply(ClipboardPage myStepPage) {
					// The COMMIT branch calls ExtractRuleAndActivity only through 14.1 or 14.2. A
					// COMMIT frame whose line matches neither test leaves this chain without
					// applying the child transform, and steps 15 and 16 are still skipped.
					if ((boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null,
							new Object[] {
									pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null,
											new Object[] { stackFrame1Query.resolveToString(tools, myStepPage,
													'T') }),
									"COMMIT" })) {
						return true;
					}
					return false;
				}
			}, "@contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),COMMIT)")) {
				{
					try {
						// Step 14 opens before either line test runs, so it appears in the trace
						// even when neither 14.1 nor 14.2 fires.
						actionProlog(runtime, "14",
								"Otherwise When @contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),COMMIT)",
								null, null, runtimeTraceContext);
						// Steps 14.1 and 14.2 are separate tests, not a choice between them. A
						// line matching both runs ExtractRuleAndActivity twice with the same
						// RuleType.
						if (super.evaluateExpression(runtime, ruleTracer, myStepPage,
								new RaModelPegaaesWorkActionQueryperformancePydefault1419424175Closure17(this, pega, tools),
								"@contains(@toUpperCase(.FirstAlertDetails.Line),MERGE INTO)")) {
							{
								// Step 14.1 receives this instance, pega and tools. The string
								// passed with it is the expression it stands for.
								try {
									actionProlog(runtime, "14.1",
											"When @contains(@toUpperCase(.FirstAlertDetails.Line),MERGE INTO)", null,
											null, runtimeTraceContext);
									{
										// Both 14.1 and 14.2 pass Obj-Deferred-Methods, so the
										// value is the same whichever test matched.
										ParameterPage newParams_14_1_1 = runtime
												.parameterPageConstructor(
														Arrays.asList(new InputBinding[] { new InputBinding("RuleType",
																"Obj-Deferred-Methods") }),
														null);
										actionProlog(runtime, "14.1.1", "Apply Data Transform ExtractRuleAndActivity",
												null, null, runtimeTraceContext);
										pega.applyModel(myStepPage, "PegaAES-Work-Action-QueryPerformance",
												newParams_14_1_1, "ExtractRuleAndActivity");
										actionEpilog(runtime, "14.1.1", "Apply Data Transform ExtractRuleAndActivity",
												null, null, runtimeTraceContext);
									}
								} catch (Exception e) {
									runtimeTraceContext.setError(e);
									throw e;
								} finally {
									{
										// Closes 14.1 before the test for 14.2 runs.
										actionEpilog(runtime, "14.1",
												"When @contains(@toUpperCase(.FirstAlertDetails.Line),MERGE INTO)",
												null, null, runtimeTraceContext);
									}
								}
							}
						}
						// The pattern allows any text between WITH and UPSERT AS. It is tested
						// against the upper-cased line.
						if (super.evaluateExpression(runtime, ruleTracer, myStepPage,
								new RaModelPegaaesWorkActionQueryperformancePydefault1419424175Closure18(this, pega, tools),
								"@String.pxContainsViaRegex(@toUpperCase(.FirstAlertDetails.Line), WITH\\s+.*\\s+UPSERT\\s+AS, true)")) {
							{
								// Example: an upper-cased line "WITH X AS (...) UPSERT AS ..."
								// matches, because WITH and UPSERT AS each have whitespace around
								// the text between them.
								try {
									actionProlog(
											runtime,
											"14.2",
											"When @String.pxContainsViaRegex(@toUpperCase(.FirstAlertDetails.Line), WITH\\s+.*\\s+UPSERT\\s+AS, true)",
											null, null, runtimeTraceContext);
									{
										ParameterPage newParams_14_2_1 = runtime
												.parameterPageConstructor(
														Arrays.asList(new InputBinding[] { new InputBinding("RuleType",
																"Obj-Deferred-Methods") }),
														null);
										actionProlog(runtime, "14.2.1", "Apply Data Transform ExtractRuleAndActivity",
												null, null, runtimeTraceContext);
										// Runs ExtractRuleAndActivity again, independently of
										// whether 14.1 already ran.
										pega.applyModel(myStepPage, "PegaAES-Work-Action-QueryPerformance",
												newParams_14_2_1, "ExtractRuleAndActivity");
										actionEpilog(runtime, "14.2.1", "Apply Data Transform ExtractRuleAndActivity",
												null, null, runtimeTraceContext);
									}
								} catch (Exception e) {
									runtimeTraceContext.setError(e);
									throw e;
								} finally {
									{
										actionEpilog(
												runtime,
												"14.2",
												"When @String.pxContainsViaRegex(@toUpperCase(.FirstAlertDetails.Line), WITH\\s+.*\\s+UPSERT\\s+AS, true)",
												null, null, runtimeTraceContext);
									}
								}
							}
						}
					} catch (Exception e) {
						// Covers failures from both 14.1 and 14.2.
						runtimeTraceContext.setError(e);
						throw e;
					} finally {
						{
							actionEpilog(runtime, "14",
									"Otherwise When @contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),COMMIT)",
									null, null, runtimeTraceContext);
						}
					}
				}
			} else if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {

				// Step 15's test. The part after "SQL:" must be shorter than 5 characters, and the
				// line must start with word.word followed by whitespace. Example: "pkg.Fn call
				// SQL: ab" has "SQL:" at index 12. The substring starts at 16 and is " ab", with
				// length 3, so the test passes. If "SQL:" is absent, indexOf gives -1 and the
				// substring starts at 3.
				@Override
				public Boolean apply(ClipboardPage myStepPage) {
					// The length test runs first, and the regex test runs only if it passes. A
					// second trace: "pkg.Fn x SQL:" has SQL: at 9, so the substring starts at 13
					// and is empty, with length 0, and the test passes.
					if ((((Integer) pega.resolveMethodCall("length--(String)", "length", null, null,
							new Object[] {
									pega.resolveMethodCall("substring--(String,int)", "substring", null, null,
											new Object[] {
													lineQuery.resolveToString(tools, myStepPage, 'T'),
													(((Integer) pega.resolveMethodCall("indexOf--(String,String)",
															"indexOf", null, null, new Object[] { lineQuery.resolveToString(tools,myStepPage,'T') , "SQL:" })) + 4) }) })) < 5)
							&& (boolean) pega.resolveMethodCall("pxContainsViaRegex--(String,String,boolean)",
									"pxContainsViaRegex", null, "String",
									new Object[] {
											lineQuery
													.resolveToString(tools, myStepPage, 'T'),
											"^[\\w\\d\\$]+\\.[\\w\\d\\$]+\\s", true })) {
						return true;
					}
					return false;
				}
			},
					"(@length(@substring(.FirstAlertDetails.Line,@indexOf(.FirstAlertDetails.Line,SQL:)+4))<5)&&@String.pxContainsViaRegex(.FirstAlertDetails.Line,^[\\w\\d\\$]+\\.[\\w\\d\\$]+\\s,true)")) {
				{
					try {
						// The label repeats step 15's full expression with an Otherwise When
						// prefix.
						actionProlog(runtime, "15",
								"Otherwise When (@length(@substring(.FirstAlertDetails.Line,@indexOf(.FirstAlertDetails.Line,SQL:)+4))<5)&&@String.pxContainsViaRegex(.FirstAlertDetails.Line,^[\\w\\d\\$]+\\.[\\w\\d\\$]+\\s,true)",
								null, null, runtimeTraceContext);
						{
							// Unlike the other branches, 15.1 writes its value to a parameter
							// rather than to the step page.
							actionProlog(runtime, "15.1", "Set param.RuleType", null, null, runtimeTraceContext);
							// Builds the RuleType parameter from the line up to its first space.
							// With the example line it becomes "JDBC:pkg.Fn". The regex test above
							// guarantees a whitespace character after the dotted name, which is
							// what this substring relies on.
							tools.putParamValue(
									"RuleType",
									'T',
									"JDBC:"
											+ (String) pega.resolveMethodCall(
													"substring--(String,int,int)",
													"substring",
													null,
													null,
													new Object[] {
															lineQuery.resolveToString(tools, myStepPage, 'T'),
															0,
															(Integer) pega.resolveMethodCall("indexOf--(String,String)",
																	"indexOf", null, null, new Object[] {
																			lineQuery.resolveToString(tools,myStepPage,'T') , " " }) }));
							actionEpilog(runtime, "15.1", "Set param.RuleType", null, null, runtimeTraceContext);
						}
						{
							// Reads back the parameter written in step 15.1, so 15.1 must run
							// before this step.
							ParameterPage newParams_15_2 = runtime
									.parameterPageConstructor(
											Arrays.asList(new InputBinding[] { new InputBinding("RuleType",
													tools.getParamValue("RuleType")) }),
											null);
							// By this point the parameter page holds the computed JDBC: string
							// instead of a fixed literal.
							actionProlog(runtime, "15.2", "Apply Data Transform ExtractRuleAndActivity", null, null,
									runtimeTraceContext);
							// Runs ExtractRuleAndActivity with the computed RuleType, for example
							// JDBC:pkg.Fn.
							pega.applyModel(myStepPage, "PegaAES-Work-Action-QueryPerformance", newParams_15_2,
									"ExtractRuleAndActivity");
							actionEpilog(runtime, "15.2", "Apply Data Transform ExtractRuleAndActivity", null, null,
									runtimeTraceContext);
						}
					} catch (Exception e) {
						runtimeTraceContext.setError(e);
						throw e;
					} finally {
						{
							// Closes step 15 after 15.2, or after whichever sub-step failed.
							actionEpilog(runtime, "15",
									"Otherwise When (@length(@substring(.FirstAlertDetails.Line,@indexOf(.FirstAlertDetails.Line,SQL:)+4))<5)&&@String.pxContainsViaRegex(.FirstAlertDetails.Line,^[\\w\\d\\$]+\\.[\\w\\d\\$]+\\s,true)",
									null, null, runtimeTraceContext);
						}
					}
				}
			} else if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {

				// Step 16 requires .RuleType to be empty. A value set by step 2.4 or 3.3/3.4
				// therefore stops this branch.
				@Override
				public Boolean apply(ClipboardPage myStepPage) {
					// The frame test runs first, and RuleType is resolved only when the frame
					// contains JAVA. The comparison uses equals with "", so a RuleType made of
					// spaces does not pass.
					if ((boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null,
							new Object[] {
									pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null,
											new Object[] { stackFrame1Query.resolveToString(tools, myStepPage,
													'T') }),
									"JAVA" })
							&& ruleTypeQuery.resolveToString(tools, myStepPage, 'T').equals("")) {
						return true;
					}
					return false;
				}
			},
					"@contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),JAVA) && .RuleType==")) {
				{
					try {
						// This is the last test of the second chain. If it fails, no
						// ExtractRuleAndActivity call is made by this chain.
						actionProlog(runtime, "16",
								"Otherwise When @contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),JAVA) && .RuleType==",
								null, null, runtimeTraceContext);
						{
							ParameterPage newParams_16_1 = runtime
									.parameterPageConstructor(
											Arrays.asList(
													new InputBinding[] { new InputBinding("RuleType", "Java") }),
											null);
							actionProlog(runtime, "16.1", "Apply Data Transform ExtractRuleAndActivity", null, null,
									runtimeTraceContext);
							// ExtractRuleAndActivity runs before 16.2 sets SQLFunction, so the
							// child transform runs before this call writes SQLFunction.
							pega.applyModel(myStepPage, "PegaAES-Work-Action-QueryPerformance", newParams_16_1,
									"ExtractRuleAndActivity");
							actionEpilog(runtime, "16.1", "Apply Data Transform ExtractRuleAndActivity", null, null,
									runtimeTraceContext);
						}
						{
							// 16.2 is the only step that writes SQLFunction, and it runs only on
							// the Java branch.
							actionProlog(runtime, "16.2", "Set .SQLFunction", null, null, runtimeTraceContext);
							// SQLFunction is the text after the last ':' of
							// ProblemCorrelationLabel, cut at the first space after that. Example:
							// "a:b:Fn x" gives "Fn x" and then "Fn".
							pega.setViaPropRef(
									".SQLFunction",
									sqlFunctionRef,
									myStepPage,
									pega.<Object>resolveMethodCall(
											"whatComesBeforeFirst--(String,char)",
											"whatComesBeforeFirst",
											null,
											null,
											new Object[] {
													pega.resolveMethodCall(
															"whatComesAfterLast--(String,char)",
															"whatComesAfterLast",
															null,
															null,
															new Object[] {
																	problemCorrelationLabelQuery.resolveToString(
																			tools, myStepPage, 'T'),
																	':' }), ' ' }), "sTN", false, true);
							actionEpilog(runtime, "16.2", "Set .SQLFunction", null, null, runtimeTraceContext);
						}
					} catch (Exception e) {
						// Errors from 16.1 or 16.2 are recorded here, before the finally block
						// closes step 16.
						runtimeTraceContext.setError(e);
						throw e;
					} finally {
						{
							actionEpilog(runtime, "16",
									"Otherwise When @contains(@toUpperCase(.FirstAlertDetails.StackFrames(1)),JAVA) && .RuleType==",
									null, null, runtimeTraceContext);
						}
					}
				}
			}
		} catch (Exception e) {
			// On failure the error is recorded and the trace action is ended before rethrowing.
			runtimeTraceContext.setError(e);
			traceActionEnd(runtime, runtimeTraceContext);
			// The exception that is rethrown here is the same object recorded by each nested catch
			// it passed through.
			throw e;
		}
		// Reached once each chain has run at most one top-level branch. Within that branch, step
		// 14 may still have applied ExtractRuleAndActivity twice.
		return null;
	}

	/**
	 * Static accessor that exposes the private name query to other classes in the package.
	 */
	static ScalarValueQuery access$3(ra_model_pegaaes_work_action_queryperformance_pydefault_1419424175 dataTransform) {
		// Returns the instance's own query object, so a caller that resolves it reads RuleName in
		// the same way the other queries here are read.
		return dataTransform.ruleNameQuery;
	}

	/**
	 * Static accessor for the ParameterPage reference array, for the same purpose.
	 */
	static String[] access$4() {
		// Returns the shared static array itself. Any change a caller makes to its elements
		// changes the reference that steps 2.1, 2.2, 3.1 and 3.2 pass.
		return parameterPageRef;
	}
}
