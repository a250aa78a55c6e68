/*
 * Runs a rule-driven data transform on the current step page that tags a query with known-issue
 * identifiers. perform reads the step page from tools, then tests four conditions in fixed order:
 * Verb equal to UPDATE ignoring case, .SelectFunctions containing PR_READ_, .WhereFunctions
 * containing PR_READ_, and .WhereFunctions containing upper. The four tests are independent ifs,
 * not else-if, so one run can apply FillKnownIssueData several times, each time with its own
 * knownIssueID parameter. The first branch holds a nested test on .Tables before it applies
 * anything. Every condition is evaluated inside a pushed stack frame with tracing, and any runtime
 * failure is rethrown as IndeterminateConditionalException.
 */
package com.belvarex.generated.model;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.AbstractModel;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

import java.util.HashMap;
import java.util.Map;

/**
 * Instances are reused: the constructor and cleanForReuse bind the context, and perform fills in
 * the step page on each run.
 */
public class ra_model_determineknownissue_0116794dd877309723852e702f7f1d84 extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail {

	/**
	 * Shared by all condition evaluators; it logs a failed expression before that failure is
	 * wrapped and rethrown.
	 */
	private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.DetermineKnownIssue.PegaAES_Data_Query.Model");


	public ra_model_determineknownissue_0116794dd877309723852e702f7f1d84(PegaAPI aContext) {
		// Binds tools and pega and clears the step page, so a new instance starts in the same
		// state as a reused one.
		cleanForReuse(aContext);
	}

	/**
	 * Runs the four top-level steps in order and stops early only when a nested step returns
	 * CODE_EXIT_MODEL. The finally block calls modelEpilog on every exit: a normal end, an early
	 * return or a rethrown exception. Example: Verb "Update", .Tables containing
	 * PR_SYS_STATUSDETAILS and .WhereFunctions containing upper apply KIUpdateSysStatus and then
	 * KIUpperFunctionInWhereClause.
	 */
	public void perform() {
		HashStringMap modelKeys = new HashStringMap();
		modelKeys.putString("pxObjClass", "Rule-Obj-Model");
		// The trace info is the single static instance, so every run is traced under the same rule
		// identity.
		RuleTraceInfo currentTraceInfo = oTraceInfo;
		pega.modelProlog(currentTraceInfo);
		// The transform counts as traced when any one of the four begin or end events is enabled,
		// not only when all are.
		setDataTransformBeingTraced(
				pega.isTraceEnabled("Data Transform Begin", currentTraceInfo)
				|| pega.isTraceEnabled("Data Transform End", currentTraceInfo)
				|| pega.isTraceEnabled("Action Begin", currentTraceInfo)
				|| pega.isTraceEnabled("Action End", currentTraceInfo)
				);

		ClipboardPage scopedStepContext;
		// Must be set before the conditions run, because whenCondition_1 reads Verb from this page
		// and every applyModel call writes to it.
		myStepPage = tools.getStepPage();
		try {
			// when1
			if (whenCondition_1(currentTraceInfo)) {
				// The scoped context is fetched again for each step rather than once up front, so
				// each step gets the context that is current when it starts.
				scopedStepContext = pega.getScopedStepContext("TARGET");
				actionProlog(currentTraceInfo, "1", "When", null, scopedStepContext);
				// The step label passed above is "1", and the nested step uses "1.1", so the trace
				// numbering follows the nesting.
				if (when_1(currentTraceInfo) == ra_model_determineknownissue_0116794dd877309723852e702f7f1d84.CODE_EXIT_MODEL) {
					traceActionEnd(currentTraceInfo, "Exit Data Transform", null);
					return;
				}
				actionEpilog(currentTraceInfo, "1", "When", null, scopedStepContext);
			}

			// when2
			if (whenCondition_2(currentTraceInfo)) {
				scopedStepContext = pega.getScopedStepContext("TARGET");
				actionProlog(currentTraceInfo, "2", "When", null, scopedStepContext);
				if (when_2(currentTraceInfo) == ra_model_determineknownissue_0116794dd877309723852e702f7f1d84.CODE_EXIT_MODEL) {
					traceActionEnd(currentTraceInfo, "Exit Data Transform", null);
					return;
				}
				actionEpilog(currentTraceInfo, "2", "When", null, scopedStepContext);
			}

			// when3
			if (whenCondition_3(currentTraceInfo)) {
				scopedStepContext = pega.getScopedStepContext("TARGET");
				actionProlog(currentTraceInfo, "3", "When", null, scopedStepContext);
				if (when_3(currentTraceInfo) == ra_model_determineknownissue_0116794dd877309723852e702f7f1d84.CODE_EXIT_MODEL) {
					traceActionEnd(currentTraceInfo, "Exit Data Transform", null);
					return;
				}
				actionEpilog(currentTraceInfo, "3", "When", null, scopedStepContext);
			}

			// when4
			if (whenCondition_4(currentTraceInfo)) {
				scopedStepContext = pega.getScopedStepContext("TARGET");
				actionProlog(currentTraceInfo, "4", "When", null, scopedStepContext);
				if (when_4(currentTraceInfo) == ra_model_determineknownissue_0116794dd877309723852e702f7f1d84.CODE_EXIT_MODEL) {
					traceActionEnd(currentTraceInfo, "Exit Data Transform", null);
					return;
				}
				actionEpilog(currentTraceInfo, "4", "When", null, scopedStepContext);
			}

		} catch (RuntimeException runtimeException) {
			// Records the failure against the open action and then rethrows it unchanged;
			// modelEpilog still runs through the finally.
			traceActionEnd(currentTraceInfo, null, runtimeException);
                        throw runtimeException;
		} finally {
			modelEpilog(currentTraceInfo);
		}
	}

	/**
	 * Evaluates the Verb test. The Verb value goes through toUpperCase before the comparison, so
	 * "update", "Update" and "UPDATE" all match, while a value with extra spaces does not.
	 */
	private boolean whenCondition_1(RuleTraceInfo currentTraceInfo) {
		boolean checkMessage = true;
		// The frame is handed to the check in the finally block whatever the outcome, including
		// when the evaluation threw.
		PRStackFrame whenStackFrame = pega.pushStackFrame("When", null, false, true);
		boolean blnResult;
		try {
			pega.activityStepWhenExpressionProlog(currentTraceInfo, "@toUpperCase(.Verb) == \"UPDATE\"");
                        try {
                                // The string from toUpperCase is cast and compared with equals, so
                                // a null result throws here, and that failure is wrapped by the
                                // catch below.
                                blnResult = ((String) pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null, new Object[] { scalarValueQuery.resolveToString(tools, myStepPage, 'T') })).equals("UPDATE");
                                pega.activityStepWhenExpressionEpilog(currentTraceInfo, "@toUpperCase(.Verb) == \"UPDATE\"", blnResult);
                        } catch (RuntimeException e) {
                                oLog.error("Exception caught while evaluating when", e);
                                // The wrapped message starts with the expression text, so the log
                                // shows which condition failed.
                                throw new IndeterminateConditionalException("@toUpperCase(.Verb) == \"UPDATE\" " + e.getMessage(), e);
                        }
		} finally {
			FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, whenStackFrame);
		}
		// This line is only reached after blnResult has been assigned, because every failure path
		// above throws.
		return blnResult;
	}

	/**
	 * Step 1 does nothing of its own; it only runs the nested .Tables test and passes an exit code
	 * from that nested step up to perform.
	 */
	private int when_1(RuleTraceInfo currentTraceInfo) {
		int exitCode = CODE_CONTINUE;
		// when 1 action 1
		if (whenCondition_5(currentTraceInfo)) {
			ClipboardPage scopedStepContext = pega.getScopedStepContext("TARGET");
			actionProlog(currentTraceInfo, "1.1", "When", null, scopedStepContext);
			if (when_5(currentTraceInfo) == ra_model_determineknownissue_0116794dd877309723852e702f7f1d84.CODE_EXIT_MODEL) {
				traceActionEnd(currentTraceInfo, "Exit Data Transform", null);
				// Returns CODE_EXIT_MODEL instead of exitCode, so perform sees the exit and
				// returns before running steps 2 to 4.
				return ra_model_determineknownissue_0116794dd877309723852e702f7f1d84.CODE_EXIT_MODEL;
			}
			actionEpilog(currentTraceInfo, "1.1", "When", null, scopedStepContext);
		}
		return exitCode;
	}

	/**
	 * The nested test inside step 1. It passes the property reference ".Tables" as text together
	 * with tools, so the lookup happens inside ValueListContainsSubstring.
	 */
	private boolean whenCondition_5(RuleTraceInfo currentTraceInfo) {
		boolean checkMessage = true;
		PRStackFrame whenStackFrame = pega.pushStackFrame("When", null, false, true);
		boolean blnResult;
		try {
			pega.activityStepWhenExpressionProlog(currentTraceInfo, "@ValueListContainsSubstring(tools,\".Tables\",\"PR_SYS_STATUSDETAILS\")");
                        try {
                                blnResult = (Boolean) pega.resolveMethodCall("ValueListContainsSubstring--(PublicAPI,String,String)", "ValueListContainsSubstring", null, null, new Object[] { tools, ".Tables", "PR_SYS_STATUSDETAILS" });
                                pega.activityStepWhenExpressionEpilog(currentTraceInfo, "@ValueListContainsSubstring(tools,\".Tables\",\"PR_SYS_STATUSDETAILS\")", blnResult);
                        } catch (RuntimeException e) {
                                oLog.error("Exception caught while evaluating when", e);
                                throw new IndeterminateConditionalException("@ValueListContainsSubstring(tools,\".Tables\",\"PR_SYS_STATUSDETAILS\") " + e.getMessage(), e);
                        }
		} finally {
			FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, whenStackFrame);
		}
		return blnResult;
	}

	/**
	 * Applies FillKnownIssueData with knownIssueID KIUpdateSysStatus. It runs only when both the
	 * Verb test and the .Tables test hold.
	 */
	private int when_5(RuleTraceInfo currentTraceInfo) {
		int exitCode = CODE_CONTINUE;
		ParameterPage parameterPage;
		StringMap modelKeys;
		// Apply Data Transform 1
		parameterPage = new ParameterPage();
                parameterPage.putParamValue("knownIssueID", 'T', "KIUpdateSysStatus");
		actionProlog(currentTraceInfo, "1.1.1", "Apply Data Transform PegaAES-Data-KnownIssue.FillKnownIssueData", null, null);
		// The three keys select the FillKnownIssueData model of class PegaAES-Data-KnownIssue; the
		// model is applied to myStepPage, not to the scoped context.
		modelKeys = new HashStringMap(3);
		modelKeys.putString("pxObjClass", "Rule-Obj-Model");
		modelKeys.putString("pyModelName", "FillKnownIssueData");
		modelKeys.putString("pyClassName", "PegaAES-Data-KnownIssue");
		tools.applyModel(myStepPage, modelKeys, parameterPage);
		actionEpilog(currentTraceInfo, "1.1.1", "Apply Data Transform PegaAES-Data-KnownIssue.FillKnownIssueData", null, null);
		return exitCode;
	}

	/**
	 * Same pattern as whenCondition_5, but it checks .SelectFunctions for the substring PR_READ_.
	 */
	private boolean whenCondition_2(RuleTraceInfo currentTraceInfo) {
		boolean checkMessage = true;
		PRStackFrame whenStackFrame = pega.pushStackFrame("When", null, false, true);
		boolean blnResult;
		try {
			pega.activityStepWhenExpressionProlog(currentTraceInfo, "@ValueListContainsSubstring(tools,\".SelectFunctions\",\"PR_READ_\")");
                        try {
                                blnResult = (Boolean) pega.resolveMethodCall("ValueListContainsSubstring--(PublicAPI,String,String)", "ValueListContainsSubstring", null, null, new Object[] { tools, ".SelectFunctions", "PR_READ_" });
                                pega.activityStepWhenExpressionEpilog(currentTraceInfo, "@ValueListContainsSubstring(tools,\".SelectFunctions\",\"PR_READ_\")", blnResult);
                        } catch (RuntimeException e) {
                                oLog.error("Exception caught while evaluating when", e);
                                throw new IndeterminateConditionalException("@ValueListContainsSubstring(tools,\".SelectFunctions\",\"PR_READ_\") " + e.getMessage(), e);
                        }
		} finally {
			FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, whenStackFrame);
		}
		return blnResult;
	}

	/**
	 * Applies FillKnownIssueData with knownIssueID KISelectPrRead; the trace label is "2.1"
	 * because this runs directly under top-level step 2.
	 */
	private int when_2(RuleTraceInfo currentTraceInfo) {
		int exitCode = CODE_CONTINUE;
		ParameterPage parameterPage;
		StringMap modelKeys;
		// Apply Data Transform 1
		parameterPage = new ParameterPage();
                parameterPage.putParamValue("knownIssueID", 'T', "KISelectPrRead");
		actionProlog(currentTraceInfo, "2.1", "Apply Data Transform PegaAES-Data-KnownIssue.FillKnownIssueData", null, null);
		modelKeys = new HashStringMap(3);
		modelKeys.putString("pxObjClass", "Rule-Obj-Model");
		modelKeys.putString("pyModelName", "FillKnownIssueData");
		modelKeys.putString("pyClassName", "PegaAES-Data-KnownIssue");
		tools.applyModel(myStepPage, modelKeys, parameterPage);
		actionEpilog(currentTraceInfo, "2.1", "Apply Data Transform PegaAES-Data-KnownIssue.FillKnownIssueData", null, null);
		return exitCode;
	}

	/**
	 * Checks .WhereFunctions for the substring PR_READ_; a match here does not stop step 4 from
	 * running as well.
	 */
	private boolean whenCondition_3(RuleTraceInfo currentTraceInfo) {
		boolean checkMessage = true;
		PRStackFrame whenStackFrame = pega.pushStackFrame("When", null, false, true);
		boolean blnResult;
		try {
			pega.activityStepWhenExpressionProlog(currentTraceInfo, "@ValueListContainsSubstring(tools,\".WhereFunctions\",\"PR_READ_\")");
                        try {
                                blnResult = (Boolean) pega.resolveMethodCall("ValueListContainsSubstring--(PublicAPI,String,String)", "ValueListContainsSubstring", null, null, new Object[] { tools, ".WhereFunctions", "PR_READ_" });
                                pega.activityStepWhenExpressionEpilog(currentTraceInfo, "@ValueListContainsSubstring(tools,\".WhereFunctions\",\"PR_READ_\")", blnResult);
                        } catch (RuntimeException e) {
                                oLog.error("Exception caught while evaluating when", e);
                                throw new IndeterminateConditionalException("@ValueListContainsSubstring(tools,\".WhereFunctions\",\"PR_READ_\") " + e.getMessage(), e);
                        }
		} finally {
			FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, whenStackFrame);
		}
		return blnResult;
	}

	/**
	 * Applies FillKnownIssueData with knownIssueID KIWherePrRead under trace label "3.1".
	 */
	private int when_3(RuleTraceInfo currentTraceInfo) {
		int exitCode = CODE_CONTINUE;
		ParameterPage parameterPage;
		StringMap modelKeys;
		// Apply Data Transform 1
		parameterPage = new ParameterPage();
                parameterPage.putParamValue("knownIssueID", 'T', "KIWherePrRead");
		actionProlog(currentTraceInfo, "3.1", "Apply Data Transform PegaAES-Data-KnownIssue.FillKnownIssueData", null, null);
		modelKeys = new HashStringMap(3);
		modelKeys.putString("pxObjClass", "Rule-Obj-Model");
		modelKeys.putString("pyModelName", "FillKnownIssueData");
		modelKeys.putString("pyClassName", "PegaAES-Data-KnownIssue");
		tools.applyModel(myStepPage, modelKeys, parameterPage);
		actionEpilog(currentTraceInfo, "3.1", "Apply Data Transform PegaAES-Data-KnownIssue.FillKnownIssueData", null, null);
		return exitCode;
	}

	/**
	 * Unlike the other list tests, this calls ValueListContains rather than the substring variant,
	 * with "upper" as the value to look for in .WhereFunctions.
	 */
	private boolean whenCondition_4(RuleTraceInfo currentTraceInfo) {
		boolean checkMessage = true;
		PRStackFrame whenStackFrame = pega.pushStackFrame("When", null, false, true);
		boolean blnResult;
		try {
			pega.activityStepWhenExpressionProlog(currentTraceInfo, "@ValueListContains(tools, \".WhereFunctions\", \"upper\")");
                        try {
                                blnResult = (Boolean) pega.resolveMethodCall("ValueListContains--(PublicAPI,String,String)", "ValueListContains", null, null, new Object[] { tools, ".WhereFunctions", "upper" });
                                pega.activityStepWhenExpressionEpilog(currentTraceInfo, "@ValueListContains(tools, \".WhereFunctions\", \"upper\")", blnResult);
                        } catch (RuntimeException e) {
                                oLog.error("Exception caught while evaluating when", e);
                                throw new IndeterminateConditionalException("@ValueListContains(tools, \".WhereFunctions\", \"upper\") " + e.getMessage(), e);
                        }
		} finally {
			FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, whenStackFrame);
		}
		return blnResult;
	}

	/**
	 * Applies FillKnownIssueData with knownIssueID KIUpperFunctionInWhereClause under trace label
	 * "4.1".
	 */
	private int when_4(RuleTraceInfo currentTraceInfo) {
		int exitCode = CODE_CONTINUE;
		ParameterPage parameterPage;
		StringMap modelKeys;
		// Apply Data Transform 1
		parameterPage = new ParameterPage();
                parameterPage.putParamValue("knownIssueID", 'T', "KIUpperFunctionInWhereClause");
		actionProlog(currentTraceInfo, "4.1", "Apply Data Transform PegaAES-Data-KnownIssue.FillKnownIssueData", null, null);
		modelKeys = new HashStringMap(3);
		modelKeys.putString("pxObjClass", "Rule-Obj-Model");
		modelKeys.putString("pyModelName", "FillKnownIssueData");
		modelKeys.putString("pyClassName", "PegaAES-Data-KnownIssue");
		tools.applyModel(myStepPage, modelKeys, parameterPage);
		actionEpilog(currentTraceInfo, "4.1", "Apply Data Transform PegaAES-Data-KnownIssue.FillKnownIssueData", null, null);
		return exitCode;
	}

	/**
	 * Holds the one entry set in the static block below; getMetadata hands out this same map.
	 */
	private static final Map oMetaData = new HashMap(1);
	private static final String[] oDependencies;
	private static final DependentRuleInfo[] oDependentRuleInfos;
	/**
	 * perform and when_1 compare against CODE_EXIT_MODEL; the branch methods start from
	 * CODE_CONTINUE.
	 */
	private static final int CODE_CONTINUE = 0;
	private static final int CODE_EXIT_ITERATION = 1;
	private static final int CODE_EXIT_MODEL = 2;

	static {
		oMetaData.put(".pyCallSuperClassModel", "true");
		// Names this rule itself as its single dependency, in the class:NAME form that
		// getUsedRules returns.
		oDependencies = new String[] {"Rule-Obj-Model:DETERMINEKNOWNISSUE"};
		oDependentRuleInfos = new DependentRuleInfo[] {new DependentRuleInfo("DETERMINEKNOWNISSUE","Rule-Obj-Model","PEGAAES-DATA-QUERY",false,"","PegaAES","09-01-01","RULE-OBJ-MODEL PEGAAES-DATA-QUERY DETERMINEKNOWNISSUE #20210617T022644.910 GMT","!DETERMINEKNOWNISSUE",true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",-1621444233)};
	}

	/**
	 * Returns the shared static map itself, not a copy, so it is the same object for every
	 * instance.
	 */
	public Map getMetadata() {
		return oMetaData;
	}

	public void fuaInit() {
	}

	public void fuaDestroy() {
	}

	/**
	 * Returns the static array directly.
	 */
	public String[] getUsedRules() {
		return oDependencies;
	}

	public DependentRuleInfo[] getDependentRuleInfos() {
		return oDependentRuleInfos;
	}

	/**
	 * A fixed value that does not depend on any instance, so it can be read without constructing
	 * the class.
	 */
	public static String getFUAContentHash() {
		return "cd319520014fd1a2b036f03d210bda99";
	}

	/**
	 * The class the rule is defined on, which is the same class named in the trace info and the
	 * dependency record.
	 */
	public String getDefinitionAppliesToClass() {
		return "PegaAES-Data-Query";
	}

	public String getAspect() {
		{
			return "Model";
		}
	}

	/**
	 * Returns the same static trace info that perform uses.
	 */
	public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
		return oTraceInfo;
	}

	/**
	 * Builds a new two-element array on each call: the rule set name first, then its version, both
	 * read from oTraceInfo.
	 */
	public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[] { oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion() };
	}

	/**
	 * Both tools and pega receive the same context object. myStepPage stays null until perform
	 * fills it, so the condition methods are only valid during perform.
	 */
	public void cleanForReuse(PegaAPI aContext) {
		tools = aContext;
		pega = aContext;
		myStepPage = null;
		currentRuleKey = "";
	}

	String currentRuleKey = "";
	private ClipboardPage myStepPage;
	private static final ScalarValueQuery scalarValueQuery;
	private static final RuleTraceInfo oTraceInfo;

	static {
		// Built once per class and shared by all instances; only whenCondition_1 uses it, to read
		// the scalar property Verb from the step page.
		scalarValueQuery = FUAUtil.createQueryBuilder().scalarProperty("Verb").buildScalarValueQuery();
		// This static block runs after the one above it; that order is safe because neither static
		// block reads oTraceInfo.
		oTraceInfo = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-DATA-QUERY DETERMINEKNOWNISSUE #20210617T022644.910 GMT","PegaAES-Data-Query DetermineKnownIssue","PegaAES","09-01-01","20210617T022644.910 GMT");
	}
}
