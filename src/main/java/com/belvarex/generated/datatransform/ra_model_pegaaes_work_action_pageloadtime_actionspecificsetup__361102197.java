/*
 * Splits marker-tagged text on the primary page into separate scalar properties during one
 * evaluate call. A copy of .ProblemCorrelationLabel, with "." replaced by "", is stored as
 * Param.CorrelationLabel, and .Class and .Harness are cut out of it after the markers className:,
 * objClass: and harnessName:. .Key, .ShortcutHandle, .OpenHandle, .PreActivity, .Activity and
 * .Action are cut out of .FirstAlertDetails.Line after their own markers. Each value is the text
 * after its marker, trimmed before the first '|' either in the same expression (.Class) or in a
 * second step guarded by a '|' check. Later conditions read back values written by earlier steps,
 * so the step order matters.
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

/**
 * One instance holds its queries for the object's lifetime and reuses them on every evaluate call;
 * all per-call state lives in local variables and the trace context, so the instance fields are
 * only read after construction.
 */
public class ra_model_pegaaes_work_action_pageloadtime_actionspecificsetup__361102197 extends AbstractDataTransform {

	/**
	 * Four-element property references, with the target property name at index 2, passed to
	 * setViaPropRef together with the matching dotted name, such as ".Class" with classPropRef; a
	 * new target property needs a new array built the same way.
	 */
	private final static String[] classPropRef = new String[]{"", "", "Class", ""}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	private final static String[] openHandlePropRef = new String[]{"", "", "OpenHandle", ""}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	private final static String[] keyPropRef = new String[]{"", "", "Key", ""}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	private final static String[] harnessPropRef = new String[]{"", "", "Harness", ""}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	private final static String[] preActivityPropRef = new String[]{"", "", "PreActivity", ""}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	private final static String[] shortcutHandlePropRef = new String[]{"", "", "ShortcutHandle", ""}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	private final static String[] activityPropRef = new String[]{"", "", "Activity", ""}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	private final static String[] actionPropRef = new String[]{"", "", "Action", ""}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/**
	 * Scalar queries, one per property this transform reads; each resolves against whichever page
	 * is passed to resolveToString, here always the primary page or the page handed to a
	 * condition.
	 */
	private final ScalarValueQuery actionQuery;
	private final ScalarValueQuery activityQuery;
	private final ScalarValueQuery preActivityQuery;
	private final ScalarValueQuery openHandleQuery;
	private final ScalarValueQuery shortcutHandleQuery;
	private final ScalarValueQuery keyQuery;
	/**
	 * Unlike the other queries, this one reaches into the FirstAlertDetails page, and it is the
	 * source text for steps 6 to 11.
	 */
	private final ScalarValueQuery firstAlertLineQuery;
	private final ScalarValueQuery harnessQuery;
	private final ScalarValueQuery classQuery;
	private final ScalarValueQuery correlationLabelQuery;

	/**
	 * Shared by every instance; passed to the superclass constructor and to every
	 * evaluateExpression call so that all steps and conditions trace under the same rule identity.
	 */
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION-PAGELOADTIME ACTIONSPECIFICSETUP #20210617T025330.063 GMT", "PegaAES-Work-Action-PageLoadTime ActionSpecificSetup", "ActionItems_20180413T134857116", "03-01-01", "20210617T025330.063 GMT"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/**
	 * Builds all ten queries once from the QueryBuilderFactory that the Loadtime supplies, so
	 * evaluate never builds queries itself.
	 */
	public ra_model_pegaaes_work_action_pageloadtime_actionspecificsetup__361102197(Loadtime lt) {
		super(ruleTracer, true);

		// The factory is only used here; each create() call starts a fresh builder, so the query
		// chains do not share state.
		QueryBuilderFactory qbf = lt.get(QueryBuilderFactory.class);

		correlationLabelQuery = qbf.create()
				.scalarProperty("ProblemCorrelationLabel")
				.buildScalarValueQuery();

		classQuery = qbf.create()
				.scalarProperty("Class")
				.buildScalarValueQuery();

		harnessQuery = qbf.create()
				.scalarProperty("Harness")
				.buildScalarValueQuery();

		// Builds the path .FirstAlertDetails.Line by descending into the page before naming the
		// scalar; the scalar "Line" is read from that embedded page, not from the primary page.
		firstAlertLineQuery = qbf.create()
				.page("FirstAlertDetails")
				.scalarProperty("Line")
				.buildScalarValueQuery();

		keyQuery = qbf.create()
				.scalarProperty("Key")
				.buildScalarValueQuery();

		shortcutHandleQuery = qbf.create()
				.scalarProperty("ShortcutHandle")
				.buildScalarValueQuery();

		openHandleQuery = qbf.create()
				.scalarProperty("OpenHandle")
				.buildScalarValueQuery();

		preActivityQuery = qbf.create()
				.scalarProperty("PreActivity")
				.buildScalarValueQuery();

		activityQuery = qbf.create()
				.scalarProperty("Activity")
				.buildScalarValueQuery();

		actionQuery = qbf.create()
				.scalarProperty("Action")
				.buildScalarValueQuery();
	}


	/**
	 * Runs steps 1 to 11 in order against the primary page, writing results with setViaPropRef and
	 * always returning null. Every step is bracketed by actionProlog and actionEpilog with its
	 * step id and name; a When step opens its bracket before its nested Set steps and closes it in
	 * a finally block, so the trace nesting stays balanced even when a nested step throws.
	 */
	@Override
	protected Object evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime, final ClipboardPage primary, final ParameterPage param) {
		final PegaAPI pega = runtime.getPega();
		final PublicAPI tools = runtime.getTools();
		// Created per call and shared by every step, so an error recorded by any nested catch is
		// visible to the outer catch and to traceActionEnd.
		final AbstractDataTransform.RuntimeTraceContext c_ctx = new AbstractDataTransform.RuntimeTraceContext(runtime, this.tracerInfo);

		try {
			// stepId and stepName are reassigned by every step, including nested ones; only the
			// immediate prolog/epilog pair of a Set step reads them.
			String stepId = "1"; //$NON-NLS-1$
			String stepName = "Set Param.CorrelationLabel";  //$NON-NLS-1$
			// Step 1 must run first: every later extraction of .Class and .Harness reads
			// Param.CorrelationLabel rather than the property itself, so without this parameter
			// those steps would have no source text.
			actionProlog(runtime, stepId, stepName, null, null, c_ctx);
			// Set Param.CorrelationLabel
			tools.putParamValue("CorrelationLabel", 'T', (String)pega.resolveMethodCall("replaceAll--(String,String,String)", "replaceAll", null, null,  correlationLabelQuery.resolveToString(tools, primary, 'T'), ".", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ 
			actionEpilog(runtime, stepId, stepName, null, null, c_ctx);

			// When @contains(.ProblemCorrelationLabel, className:)
			final boolean valCondition00 = super.evaluateExpression(runtime, ruleTracer, primary, new EvaluateFunction<Boolean>() {public Boolean apply(ClipboardPage primary) {return (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, correlationLabelQuery.resolveToString(tools, primary, 'T'), "className:")).booleanValue()); }}, "@contains(.ProblemCorrelationLabel, className:)"); //$NON-NLS-1$ 
			// The check reads .ProblemCorrelationLabel directly, while step 2.1 takes its offset
			// from Param.CorrelationLabel; both must still hold the marker for the offset
			// arithmetic to land after it.
			if(valCondition00) {
				try {
				// The When bracket opens with id "2" before the nested Set step overwrites stepId
				// with "2.1".
				stepId = "2"; //$NON-NLS-1$
				stepName = "When @contains(.ProblemCorrelationLabel, className:)";  //$NON-NLS-1$
				actionProlog(runtime, stepId, stepName, null, null, c_ctx);

				// Set .Class
				stepId = "2.1"; //$NON-NLS-1$
				stepName = "Set .Class";  //$NON-NLS-1$
				actionProlog(runtime, stepId, stepName, null, null, c_ctx);
				// indexOf returns where "className:" starts and 10 is the marker's length, so
				// substring begins just after it. For a parameter of "className:Work-Foo|x",
				// indexOf gives 0, substring from 10 gives "Work-Foo|x", and whatComesBeforeFirst
				// with '|' leaves "Work-Foo" in .Class.
				pega.setViaPropRef(".Class", classPropRef, primary, (Object)pega.resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null, null,  pega.resolveMethodCall("substring--(String,int)", "substring", null, null,  tools.getParamValue("CorrelationLabel"), (Integer)pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null,  tools.getParamValue("CorrelationLabel"), "className:") + 10), '|'), "sTN", false, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				actionEpilog(runtime, stepId, stepName, null, null, c_ctx);
				} catch (Exception e) {
					// Records the failure on the shared context before rethrowing; the finally
					// block below still closes this step's trace bracket, then the outer catch
					// handles the rethrown exception.
					c_ctx.setError(e);
					throw e;
				} finally {
					// Uses literals instead of stepId and stepName because the nested Set step has
					// already overwritten both variables with "2.1" and "Set .Class".
					actionEpilog(runtime, "2", "When @contains(.ProblemCorrelationLabel, className:)", null, null, c_ctx); //$NON-NLS-1$ //$NON-NLS-2$
				}

			}

			// When @equals(.Class, )
			final boolean valCondition01 = super.evaluateExpression(runtime, ruleTracer, primary, new EvaluateFunction<Boolean>() {public Boolean apply(ClipboardPage primary) {return (((Boolean)pega.resolveMethodCall("equals--(String,String)", "equals", null, null, classQuery.resolveToString(tools, primary, 'T'), "")).booleanValue()); }}, "@equals(.Class, )"); //$NON-NLS-1$ 
			// Runs after step 2, so the objClass: branch is taken only when .Class still resolves
			// to an empty string, meaning step 2 was skipped or produced nothing. This check must
			// also come before step 4, which appends a space and so stops .Class from ever
			// equalling "".
			if(valCondition01) {
				try {
				stepId = "3"; //$NON-NLS-1$
				stepName = "When @equals(.Class, )";  //$NON-NLS-1$
				actionProlog(runtime, stepId, stepName, null, null, c_ctx);

				// When @contains(.ProblemCorrelationLabel, objClass:)
				final boolean valCondition10 = super.evaluateExpression(runtime, ruleTracer, primary, new RaModelPegaaesWorkActionPageloadtimeActionspecificsetup_361102197Closure3(this, pega, tools), "@contains(.ProblemCorrelationLabel, objClass:)"); //$NON-NLS-1$ 
				// The condition is evaluated by a separately defined condition object that
				// receives this transform and the same pega and tools handles as the inline
				// conditions.
				if(valCondition10) {
					try {
					stepId = "3.1"; //$NON-NLS-1$
					stepName = "When @contains(.ProblemCorrelationLabel, objClass:)";  //$NON-NLS-1$
					actionProlog(runtime, stepId, stepName, null, null, c_ctx);

					// Set .Class
					stepId = "3.1.1"; //$NON-NLS-1$
					stepName = "Set .Class";  //$NON-NLS-1$
					actionProlog(runtime, stepId, stepName, null, null, c_ctx);
					// Same extraction as step 2.1 with the marker "objClass:", whose length is 9.
					// For a parameter of "x|objClass:Data-Bar|y", indexOf gives 2, substring from
					// 11 gives "Data-Bar|y", and the '|' cut leaves "Data-Bar".
					pega.setViaPropRef(".Class", classPropRef, primary, (Object)pega.resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null, null,  pega.resolveMethodCall("substring--(String,int)", "substring", null, null,  tools.getParamValue("CorrelationLabel"), (Integer)pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null,  tools.getParamValue("CorrelationLabel"), "objClass:") + 9), '|'), "sTN", false, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					actionEpilog(runtime, stepId, stepName, null, null, c_ctx);
					} catch (Exception e) {
						c_ctx.setError(e);
						throw e;
					} finally {
						actionEpilog(runtime, "3.1", "When @contains(.ProblemCorrelationLabel, objClass:)", null, null, c_ctx); //$NON-NLS-1$ //$NON-NLS-2$
					}

				}

				} catch (Exception e) {
					c_ctx.setError(e);
					throw e;
				} finally {
					actionEpilog(runtime, "3", "When @equals(.Class, )", null, null, c_ctx); //$NON-NLS-1$ //$NON-NLS-2$
				}

			}

			// Set .Class
			stepId = "4"; //$NON-NLS-1$
			stepName = "Set .Class";  //$NON-NLS-1$
			actionProlog(runtime, stepId, stepName, null, null, c_ctx);
			// Runs unconditionally and appends one space to whatever .Class holds, so "Work-Foo"
			// becomes "Work-Foo " and an empty value becomes " ". Because it follows steps 2 and
			// 3, those steps see the value without the space.
			pega.setViaPropRef(".Class", classPropRef, primary, classQuery.resolveToString(tools, primary, 'T')+" ", "sTN", false, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			actionEpilog(runtime, stepId, stepName, null, null, c_ctx);
			// When !@contains(.ProblemCorrelationLabel,pyactivitypzZZZ)&&!@contains(.ProblemCorrelationLabel,{pyActivity})&&@contains(.ProblemCorrelationLabel,harnessName:)
			final boolean valCondition20 = super.evaluateExpression(runtime, ruleTracer, primary, new EvaluateFunction<Boolean>() {
				@Override
				public Boolean apply(ClipboardPage primary) {
					// The && operators short-circuit, so once one contains call fails the
					// remaining ones are not resolved; each call resolves the label again from the
					// page passed to the condition.
					if (
							!(
									(Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null,  //NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
										correlationLabelQuery.resolveToString(tools,primary, 'T'),
										"pyactivitypzZZZ")) //NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								&& !((Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null,  //NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								correlationLabelQuery.resolveToString(tools,primary, 'T'),
								"{pyActivity}")) //NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								&& ((Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null,  //NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								correlationLabelQuery.resolveToString(tools,primary, 'T'),
								"harnessName:")) //NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					) {
						return true;
					}
					return false;
				}
			}, "!@contains(.ProblemCorrelationLabel,pyactivitypzZZZ)&&!@contains(.ProblemCorrelationLabel,{pyActivity})&&@contains(.ProblemCorrelationLabel,harnessName:)"); //$NON-NLS-1$ 
			if(valCondition20) {
				try {
				stepId = "5"; //$NON-NLS-1$
				stepName = "When !@contains(.ProblemCorrelationLabel,pyactivitypzZZZ)&&!@contains(.ProblemCorrelationLabel,{pyActivity})&&@contains(.ProblemCorrelationLabel,harnessName:)";  //$NON-NLS-1$
				actionProlog(runtime, stepId, stepName, null, null, c_ctx);

				// Set .Harness
				stepId = "5.1"; //$NON-NLS-1$
				stepName = "Set .Harness";  //$NON-NLS-1$
				actionProlog(runtime, stepId, stepName, null, null, c_ctx);
				// "harnessName:" is 12 characters long, so the offset lands just after it and
				// everything to the end of Param.CorrelationLabel is kept. For
				// "harnessName:Perform|z", indexOf gives 0 and substring from 12 gives
				// "Perform|z"; step 5.2 trims the rest.
				pega.setViaPropRef(".Harness", harnessPropRef, primary, (Object)pega.resolveMethodCall("substring--(String,int)", "substring", null, null,  tools.getParamValue("CorrelationLabel"), (Integer)pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null,  tools.getParamValue("CorrelationLabel"), "harnessName:") + 12), "sTN", false, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				actionEpilog(runtime, stepId, stepName, null, null, c_ctx);

				// When @contains(.Harness, |)
				final boolean valCondition30 = super.evaluateExpression(runtime, ruleTracer, primary, new EvaluateFunction<Boolean>() {public Boolean apply(ClipboardPage primary) {return (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, harnessQuery.resolveToString(tools, primary, 'T'), "|")).booleanValue()); }}, "@contains(.Harness, |)"); //$NON-NLS-1$ 
				// Reads .Harness back from the page, so it depends on step 5.1 having already
				// written the untrimmed value; without a '|' the value from 5.1 is kept as it is.
				if(valCondition30) {
					try {
					stepId = "5.2"; //$NON-NLS-1$
					stepName = "When @contains(.Harness, |)";  //$NON-NLS-1$
					actionProlog(runtime, stepId, stepName, null, null, c_ctx);

					// Set .Harness
					stepId = "5.2.1"; //$NON-NLS-1$
					stepName = "Set .Harness";  //$NON-NLS-1$
					actionProlog(runtime, stepId, stepName, null, null, c_ctx);
					// Overwrites .Harness with its own prefix before the first '|', turning
					// "Perform|z" into "Perform".
					pega.setViaPropRef(".Harness", harnessPropRef, primary, (Object)pega.resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null, null,  harnessQuery.resolveToString(tools, primary, 'T'), '|'), "sTN", false, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					actionEpilog(runtime, stepId, stepName, null, null, c_ctx);
					} catch (Exception e) {
						c_ctx.setError(e);
						throw e;
					} finally {
						actionEpilog(runtime, "5.2", "When @contains(.Harness, |)", null, null, c_ctx); //$NON-NLS-1$ //$NON-NLS-2$
					}

				}

				} catch (Exception e) {
					c_ctx.setError(e);
					throw e;
				} finally {
					actionEpilog(runtime, "5", "When !@contains(.ProblemCorrelationLabel,pyactivitypzZZZ)&&!@contains(.ProblemCorrelationLabel,{pyActivity})&&@contains(.ProblemCorrelationLabel,harnessName:)", null, null, c_ctx); //$NON-NLS-1$ //$NON-NLS-2$
				}

			}

			// When @contains(.FirstAlertDetails.Line, key:)
			final boolean valCondition40 = super.evaluateExpression(runtime, ruleTracer, primary, new EvaluateFunction<Boolean>() {public Boolean apply(ClipboardPage primary) {return (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, firstAlertLineQuery.resolveToString(tools, primary, 'T'), "key:")).booleanValue()); }}, "@contains(.FirstAlertDetails.Line, key:)"); //$NON-NLS-1$ 
			// Steps 6 to 11 are independent of one another; each tests .FirstAlertDetails.Line for
			// its own marker, so a line holding several markers fills several properties in this
			// order.
			if(valCondition40) {
				try {
				stepId = "6"; //$NON-NLS-1$
				stepName = "When @contains(.FirstAlertDetails.Line, key:)";  //$NON-NLS-1$
				actionProlog(runtime, stepId, stepName, null, null, c_ctx);

				// Set .Key
				stepId = "6.1"; //$NON-NLS-1$
				stepName = "Set .Key";  //$NON-NLS-1$
				actionProlog(runtime, stepId, stepName, null, null, c_ctx);
				// The line is resolved twice, once for substring and once for indexOf; both read
				// the same property, so the offset applies to the same text. "key:" is 4 long: for
				// "id=1 key:ABC|x", indexOf gives 5, substring from 9 gives "ABC|x", and step 6.2
				// cuts it to "ABC".
				pega.setViaPropRef(".Key", keyPropRef, primary, (Object)pega.resolveMethodCall("substring--(String,int)", "substring", null, null,  firstAlertLineQuery.resolveToString(tools, primary, 'T'), (Integer)pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null,  firstAlertLineQuery.resolveToString(tools, primary, 'T'), "key:") + 4), "sTN", false, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				actionEpilog(runtime, stepId, stepName, null, null, c_ctx);

				// When @contains(.Key, |)
				final boolean valCondition50 = super.evaluateExpression(runtime, ruleTracer, primary, new RaModelPegaaesWorkActionPageloadtimeActionspecificsetup_361102197Closure7(this, pega, tools), "@contains(.Key, |)"); //$NON-NLS-1$ 
				// Like step 3.1, this '|' test on .Key is evaluated by a separately defined
				// condition object built with this transform and the same pega and tools handles.
				if(valCondition50) {
					try {
					stepId = "6.2"; //$NON-NLS-1$
					stepName = "When @contains(.Key, |)";  //$NON-NLS-1$
					actionProlog(runtime, stepId, stepName, null, null, c_ctx);

					// Set .Key
					stepId = "6.2.1"; //$NON-NLS-1$
					stepName = "Set .Key";  //$NON-NLS-1$
					actionProlog(runtime, stepId, stepName, null, null, c_ctx);
					// Reads .Key as written by step 6.1 and keeps only what precedes the first
					// '|'.
					pega.setViaPropRef(".Key", keyPropRef, primary, (Object)pega.resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null, null,  keyQuery.resolveToString(tools, primary, 'T'), '|'), "sTN", false, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					actionEpilog(runtime, stepId, stepName, null, null, c_ctx);
					} catch (Exception e) {
						c_ctx.setError(e);
						throw e;
					} finally {
						actionEpilog(runtime, "6.2", "When @contains(.Key, |)", null, null, c_ctx); //$NON-NLS-1$ //$NON-NLS-2$
					}

				}

				} catch (Exception e) {
					c_ctx.setError(e);
					throw e;
				} finally {
					actionEpilog(runtime, "6", "When @contains(.FirstAlertDetails.Line, key:)", null, null, c_ctx); //$NON-NLS-1$ //$NON-NLS-2$
				}

			}

			// When @contains(.FirstAlertDetails.Line, pyShortcutHandle:)
			final boolean valCondition60 = super.evaluateExpression(runtime, ruleTracer, primary, new EvaluateFunction<Boolean>() {public Boolean apply(ClipboardPage primary) {return (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, firstAlertLineQuery.resolveToString(tools, primary, 'T'), "pyShortcutHandle:")).booleanValue()); }}, "@contains(.FirstAlertDetails.Line, pyShortcutHandle:)"); //$NON-NLS-1$ 
			// Same pattern as step 6, keyed on "pyShortcutHandle:" and writing .ShortcutHandle.
			if(valCondition60) {
				try {
				stepId = "7"; //$NON-NLS-1$
				stepName = "When @contains(.FirstAlertDetails.Line, pyShortcutHandle:)";  //$NON-NLS-1$
				actionProlog(runtime, stepId, stepName, null, null, c_ctx);

				// Set .ShortcutHandle
				stepId = "7.1"; //$NON-NLS-1$
				stepName = "Set .ShortcutHandle";  //$NON-NLS-1$
				actionProlog(runtime, stepId, stepName, null, null, c_ctx);
				// "pyShortcutHandle:" is 17 characters long. For "pyShortcutHandle:H1|r", indexOf
				// gives 0 and substring from 17 gives "H1|r", which step 7.2 trims to "H1".
				pega.setViaPropRef(".ShortcutHandle", shortcutHandlePropRef, primary, (Object)pega.resolveMethodCall("substring--(String,int)", "substring", null, null,  firstAlertLineQuery.resolveToString(tools, primary, 'T'), (Integer)pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null,  firstAlertLineQuery.resolveToString(tools, primary, 'T'), "pyShortcutHandle:") + 17), "sTN", false, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				actionEpilog(runtime, stepId, stepName, null, null, c_ctx);

				// When @contains(.ShortcutHandle, |)
				final boolean valCondition70 = super.evaluateExpression(runtime, ruleTracer, primary, new RaModelPegaaesWorkActionPageloadtimeActionspecificsetup_361102197Closure9(this, pega, tools), "@contains(.ShortcutHandle, |)"); //$NON-NLS-1$ 
				// The '|' test on .ShortcutHandle is evaluated by a separately defined condition
				// object built with this transform.
				if(valCondition70) {
					try {
					stepId = "7.2"; //$NON-NLS-1$
					stepName = "When @contains(.ShortcutHandle, |)";  //$NON-NLS-1$
					actionProlog(runtime, stepId, stepName, null, null, c_ctx);

					// Set .ShortcutHandle
					stepId = "7.2.1"; //$NON-NLS-1$
					stepName = "Set .ShortcutHandle";  //$NON-NLS-1$
					actionProlog(runtime, stepId, stepName, null, null, c_ctx);
					// Trims the value written in step 7.1, so that value must already be on the
					// page when this runs.
					pega.setViaPropRef(".ShortcutHandle", shortcutHandlePropRef, primary, (Object)pega.resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null, null,  shortcutHandleQuery.resolveToString(tools, primary, 'T'), '|'), "sTN", false, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					actionEpilog(runtime, stepId, stepName, null, null, c_ctx);
					} catch (Exception e) {
						c_ctx.setError(e);
						throw e;
					} finally {
						actionEpilog(runtime, "7.2", "When @contains(.ShortcutHandle, |)", null, null, c_ctx); //$NON-NLS-1$ //$NON-NLS-2$
					}

				}

				} catch (Exception e) {
					c_ctx.setError(e);
					throw e;
				} finally {
					actionEpilog(runtime, "7", "When @contains(.FirstAlertDetails.Line, pyShortcutHandle:)", null, null, c_ctx); //$NON-NLS-1$ //$NON-NLS-2$
				}

			}

			// When @contains(.FirstAlertDetails.Line, openHandle:)
			final boolean valCondition80 = super.evaluateExpression(runtime, ruleTracer, primary, new EvaluateFunction<Boolean>() {public Boolean apply(ClipboardPage primary) {return (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, firstAlertLineQuery.resolveToString(tools, primary, 'T'), "openHandle:")).booleanValue()); }}, "@contains(.FirstAlertDetails.Line, openHandle:)"); //$NON-NLS-1$ 
			// Same pattern, keyed on "openHandle:" and writing .OpenHandle.
			if(valCondition80) {
				try {
				stepId = "8"; //$NON-NLS-1$
				stepName = "When @contains(.FirstAlertDetails.Line, openHandle:)";  //$NON-NLS-1$
				actionProlog(runtime, stepId, stepName, null, null, c_ctx);

				// Set .OpenHandle
				stepId = "8.1"; //$NON-NLS-1$
				stepName = "Set .OpenHandle";  //$NON-NLS-1$
				actionProlog(runtime, stepId, stepName, null, null, c_ctx);
				// "openHandle:" is 11 characters long: for "a openHandle:O7|b", indexOf gives 2
				// and substring from 13 gives "O7|b", which step 8.2 trims to "O7".
				pega.setViaPropRef(".OpenHandle", openHandlePropRef, primary, (Object)pega.resolveMethodCall("substring--(String,int)", "substring", null, null,  firstAlertLineQuery.resolveToString(tools, primary, 'T'), (Integer)pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null,  firstAlertLineQuery.resolveToString(tools, primary, 'T'), "openHandle:") + 11), "sTN", false, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				actionEpilog(runtime, stepId, stepName, null, null, c_ctx);

				// When @contains(.OpenHandle, |)
				final boolean valCondition90 = super.evaluateExpression(runtime, ruleTracer, primary, new RaModelPegaaesWorkActionPageloadtimeActionspecificsetup_361102197Closure11(this, pega, tools), "@contains(.OpenHandle, |)"); //$NON-NLS-1$ 
				// The '|' test on .OpenHandle is evaluated by a separately defined condition
				// object built with this transform.
				if(valCondition90) {
					try {
					stepId = "8.2"; //$NON-NLS-1$
					stepName = "When @contains(.OpenHandle, |)";  //$NON-NLS-1$
					actionProlog(runtime, stepId, stepName, null, null, c_ctx);

					// Set .OpenHandle
					stepId = "8.2.1"; //$NON-NLS-1$
					stepName = "Set .OpenHandle";  //$NON-NLS-1$
					actionProlog(runtime, stepId, stepName, null, null, c_ctx);
					// Reads back the value from step 8.1 and keeps only what precedes the first
					// '|'.
					pega.setViaPropRef(".OpenHandle", openHandlePropRef, primary, (Object)pega.resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null, null,  openHandleQuery.resolveToString(tools, primary, 'T'), '|'), "sTN", false, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					actionEpilog(runtime, stepId, stepName, null, null, c_ctx);
					} catch (Exception e) {
						c_ctx.setError(e);
						throw e;
					} finally {
						actionEpilog(runtime, "8.2", "When @contains(.OpenHandle, |)", null, null, c_ctx); //$NON-NLS-1$ //$NON-NLS-2$
					}

				}

				} catch (Exception e) {
					c_ctx.setError(e);
					throw e;
				} finally {
					actionEpilog(runtime, "8", "When @contains(.FirstAlertDetails.Line, openHandle:)", null, null, c_ctx); //$NON-NLS-1$ //$NON-NLS-2$
				}

			}

			// When @contains(.FirstAlertDetails.Line,PreActivity:)
			final boolean valCondition100 = super.evaluateExpression(runtime, ruleTracer, primary, new EvaluateFunction<Boolean>() {public Boolean apply(ClipboardPage primary) {return (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, firstAlertLineQuery.resolveToString(tools, primary, 'T'), "PreActivity:")).booleanValue()); }}, "@contains(.FirstAlertDetails.Line,PreActivity:)"); //$NON-NLS-1$ 
			// Same pattern, keyed on "PreActivity:" and writing .PreActivity; contains is given
			// the marker with this exact capitalisation.
			if(valCondition100) {
				try {
				stepId = "9"; //$NON-NLS-1$
				stepName = "When @contains(.FirstAlertDetails.Line,PreActivity:)";  //$NON-NLS-1$
				actionProlog(runtime, stepId, stepName, null, null, c_ctx);

				// Set .PreActivity
				stepId = "9.1"; //$NON-NLS-1$
				stepName = "Set .PreActivity";  //$NON-NLS-1$
				actionProlog(runtime, stepId, stepName, null, null, c_ctx);
				// "PreActivity:" is 12 characters long: for "PreActivity:Load|m", indexOf gives 0
				// and substring from 12 gives "Load|m", which step 9.2 trims to "Load".
				pega.setViaPropRef(".PreActivity", preActivityPropRef, primary, (Object)pega.resolveMethodCall("substring--(String,int)", "substring", null, null,  firstAlertLineQuery.resolveToString(tools, primary, 'T'), (Integer)pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null,  firstAlertLineQuery.resolveToString(tools, primary, 'T'), "PreActivity:") + 12), "sTN", false, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				actionEpilog(runtime, stepId, stepName, null, null, c_ctx);

				// When @contains(.PreActivity, |)
				final boolean valCondition110 = super.evaluateExpression(runtime, ruleTracer, primary, new RaModelPegaaesWorkActionPageloadtimeActionspecificsetup_361102197Closure13(this, pega, tools), "@contains(.PreActivity, |)"); //$NON-NLS-1$ 
				// The '|' test on .PreActivity is evaluated by a separately defined condition
				// object built with this transform.
				if(valCondition110) {
					try {
					stepId = "9.2"; //$NON-NLS-1$
					stepName = "When @contains(.PreActivity, |)";  //$NON-NLS-1$
					actionProlog(runtime, stepId, stepName, null, null, c_ctx);

					// Set .PreActivity
					stepId = "9.2.1"; //$NON-NLS-1$
					stepName = "Set .PreActivity";  //$NON-NLS-1$
					actionProlog(runtime, stepId, stepName, null, null, c_ctx);
					// Trims the value written by step 9.1 before its first '|'.
					pega.setViaPropRef(".PreActivity", preActivityPropRef, primary, (Object)pega.resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null, null,  preActivityQuery.resolveToString(tools, primary, 'T'), '|'), "sTN", false, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					actionEpilog(runtime, stepId, stepName, null, null, c_ctx);
					} catch (Exception e) {
						c_ctx.setError(e);
						throw e;
					} finally {
						actionEpilog(runtime, "9.2", "When @contains(.PreActivity, |)", null, null, c_ctx); //$NON-NLS-1$ //$NON-NLS-2$
					}

				}

				} catch (Exception e) {
					c_ctx.setError(e);
					throw e;
				} finally {
					actionEpilog(runtime, "9", "When @contains(.FirstAlertDetails.Line,PreActivity:)", null, null, c_ctx); //$NON-NLS-1$ //$NON-NLS-2$
				}

			}

			// When @contains(.FirstAlertDetails.Line,pyActivity:)
			final boolean valCondition120 = super.evaluateExpression(runtime, ruleTracer, primary, new EvaluateFunction<Boolean>() {public Boolean apply(ClipboardPage primary) {return (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, firstAlertLineQuery.resolveToString(tools, primary, 'T'), "pyActivity:")).booleanValue()); }}, "@contains(.FirstAlertDetails.Line,pyActivity:)"); //$NON-NLS-1$ 
			// Same pattern, keyed on "pyActivity:" and writing .Activity; unlike steps 6 to 9, its
			// '|' test below is an inline condition using activityQuery.
			if(valCondition120) {
				try {
				stepId = "10"; //$NON-NLS-1$
				stepName = "When @contains(.FirstAlertDetails.Line,pyActivity:)";  //$NON-NLS-1$
				actionProlog(runtime, stepId, stepName, null, null, c_ctx);

				// Set .Activity
				stepId = "10.1"; //$NON-NLS-1$
				stepName = "Set .Activity";  //$NON-NLS-1$
				actionProlog(runtime, stepId, stepName, null, null, c_ctx);
				// "pyActivity:" is 11 characters long: for "pyActivity:Run|n", indexOf gives 0 and
				// substring from 11 gives "Run|n", which step 10.2 trims to "Run".
				pega.setViaPropRef(".Activity", activityPropRef, primary, (Object)pega.resolveMethodCall("substring--(String,int)", "substring", null, null,  firstAlertLineQuery.resolveToString(tools, primary, 'T'), (Integer)pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null,  firstAlertLineQuery.resolveToString(tools, primary, 'T'), "pyActivity:") + 11), "sTN", false, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				actionEpilog(runtime, stepId, stepName, null, null, c_ctx);

				// When @contains(.Activity, |)
				final boolean valCondition130 = super.evaluateExpression(runtime, ruleTracer, primary, new EvaluateFunction<Boolean>() {public Boolean apply(ClipboardPage primary) {return (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, activityQuery.resolveToString(tools, primary, 'T'), "|")).booleanValue()); }}, "@contains(.Activity, |)"); //$NON-NLS-1$ 
				// Reads .Activity as written by step 10.1; without a '|' the value is left as step
				// 10.1 stored it.
				if(valCondition130) {
					try {
					stepId = "10.2"; //$NON-NLS-1$
					stepName = "When @contains(.Activity, |)";  //$NON-NLS-1$
					actionProlog(runtime, stepId, stepName, null, null, c_ctx);

					// Set .Activity
					stepId = "10.2.1"; //$NON-NLS-1$
					stepName = "Set .Activity";  //$NON-NLS-1$
					actionProlog(runtime, stepId, stepName, null, null, c_ctx);
					// Overwrites .Activity with its prefix before the first '|'.
					pega.setViaPropRef(".Activity", activityPropRef, primary, (Object)pega.resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null, null,  activityQuery.resolveToString(tools, primary, 'T'), '|'), "sTN", false, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					actionEpilog(runtime, stepId, stepName, null, null, c_ctx);
					} catch (Exception e) {
						c_ctx.setError(e);
						throw e;
					} finally {
						actionEpilog(runtime, "10.2", "When @contains(.Activity, |)", null, null, c_ctx); //$NON-NLS-1$ //$NON-NLS-2$
					}

				}

				} catch (Exception e) {
					c_ctx.setError(e);
					throw e;
				} finally {
					actionEpilog(runtime, "10", "When @contains(.FirstAlertDetails.Line,pyActivity:)", null, null, c_ctx); //$NON-NLS-1$ //$NON-NLS-2$
				}

			}

			// When @contains(.FirstAlertDetails.Line,action:)
			final boolean valCondition140 = super.evaluateExpression(runtime, ruleTracer, primary, new EvaluateFunction<Boolean>() {public Boolean apply(ClipboardPage primary) {return (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, firstAlertLineQuery.resolveToString(tools, primary, 'T'), "action:")).booleanValue()); }}, "@contains(.FirstAlertDetails.Line,action:)"); //$NON-NLS-1$ 
			// Last extraction, keyed on "action:" and writing .Action; its '|' test is also
			// inline.
			if(valCondition140) {
				try {
				stepId = "11"; //$NON-NLS-1$
				stepName = "When @contains(.FirstAlertDetails.Line,action:)";  //$NON-NLS-1$
				actionProlog(runtime, stepId, stepName, null, null, c_ctx);

				// Set .Action
				stepId = "11.1"; //$NON-NLS-1$
				stepName = "Set .Action";  //$NON-NLS-1$
				actionProlog(runtime, stepId, stepName, null, null, c_ctx);
				// "action:" is 7 characters long: for "x action:Save|q", indexOf gives 2 and
				// substring from 9 gives "Save|q", which step 11.2 trims to "Save".
				pega.setViaPropRef(".Action", actionPropRef, primary, (Object)pega.resolveMethodCall("substring--(String,int)", "substring", null, null,  firstAlertLineQuery.resolveToString(tools, primary, 'T'), (Integer)pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null,  firstAlertLineQuery.resolveToString(tools, primary, 'T'), "action:") + 7), "sTN", false, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				actionEpilog(runtime, stepId, stepName, null, null, c_ctx);

				// When @contains(.Action, |)
				final boolean valCondition150 = super.evaluateExpression(runtime, ruleTracer, primary, new EvaluateFunction<Boolean>() {public Boolean apply(ClipboardPage primary) {return (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, actionQuery.resolveToString(tools, primary, 'T'), "|")).booleanValue()); }}, "@contains(.Action, |)"); //$NON-NLS-1$ 
				// Reads back the value from step 11.1 to decide whether trimming is needed.
				if(valCondition150) {
					try {
					stepId = "11.2"; //$NON-NLS-1$
					stepName = "When @contains(.Action, |)";  //$NON-NLS-1$
					actionProlog(runtime, stepId, stepName, null, null, c_ctx);

					// Set .Action
					stepId = "11.2.1"; //$NON-NLS-1$
					stepName = "Set .Action";  //$NON-NLS-1$
					actionProlog(runtime, stepId, stepName, null, null, c_ctx);
					// Trims .Action before its first '|', the final write of this transform.
					pega.setViaPropRef(".Action", actionPropRef, primary, (Object)pega.resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null, null,  actionQuery.resolveToString(tools, primary, 'T'), '|'), "sTN", false, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					actionEpilog(runtime, stepId, stepName, null, null, c_ctx);
					} catch (Exception e) {
						c_ctx.setError(e);
						throw e;
					} finally {
						actionEpilog(runtime, "11.2", "When @contains(.Action, |)", null, null, c_ctx); //$NON-NLS-1$ //$NON-NLS-2$
					}

				}

				} catch (Exception e) {
					c_ctx.setError(e);
					throw e;
				} finally {
					actionEpilog(runtime, "11", "When @contains(.FirstAlertDetails.Line,action:)", null, null, c_ctx); //$NON-NLS-1$ //$NON-NLS-2$
				}

			}

			// The transform's work is all done by writing to the primary page and the parameter
			// page, so nothing is returned.
			return null;
		} catch (Exception e) {
			// On any failure, records the error on the shared context and calls traceActionEnd
			// before rethrowing; the successful path returns without this call.
			c_ctx.setError(e);
			traceActionEnd(runtime, c_ctx);
			throw e;
		}
	}

	// Accessors for the separately compiled condition classes.
	static ScalarValueQuery access$4(ra_model_pegaaes_work_action_pageloadtime_actionspecificsetup__361102197 transform) {
		// Static, package-level read access to the private keyQuery field of the given instance,
		// usable from code outside this class body.
		return transform.keyQuery;
	}

	/**
	 * Static, package-level read access to the private shortcutHandleQuery field of the given
	 * instance.
	 */
	static ScalarValueQuery access$5(ra_model_pegaaes_work_action_pageloadtime_actionspecificsetup__361102197 transform) {
		return transform.shortcutHandleQuery;
	}

	/**
	 * Static, package-level read access to the private openHandleQuery field of the given
	 * instance.
	 */
	static ScalarValueQuery access$6(ra_model_pegaaes_work_action_pageloadtime_actionspecificsetup__361102197 transform) {
		return transform.openHandleQuery;
	}

	/**
	 * Static, package-level read access to the private preActivityQuery field of the given
	 * instance.
	 */
	static ScalarValueQuery access$7(ra_model_pegaaes_work_action_pageloadtime_actionspecificsetup__361102197 transform) {
		return transform.preActivityQuery;
	}

}
