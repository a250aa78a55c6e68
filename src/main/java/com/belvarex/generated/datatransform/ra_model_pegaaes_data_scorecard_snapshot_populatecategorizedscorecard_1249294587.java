/*
 * Rebuilds the CategorizedScorecard page by clearing it and applying a per-category data transform
 * eight times, once for each scorecard category, and then applies the SetReliabilityFlag and
 * SetUrgentFlag transforms. The OperatorID page's Duration value chooses between two sets of
 * category transforms. Only the "Last 24 hours" path has a fallback. If that path yields no
 * categories and Param.Default is true, it widens OperatorID.Duration and CurrentApplication and
 * reruns PopulateCategorizedScorecard on a fresh CallScorecardRule page. Every step is bracketed
 * by actionProlog/actionEpilog trace calls, and any exception is recorded on the shared trace
 * context before it is rethrown.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.EvaluateFunction;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.priv.util.InputBinding;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.intrinsic.PageUtility;
import com.lanritec.platform.executionengine.runtime.Loadtime;

import java.util.Arrays;

/**
 * Holds a single entry point, evaluate, plus state built once at construction: a Duration query
 * and the property references used when writing OperatorID. Nothing is cached between calls, so
 * each evaluate call works only on the clipboard reached through its runtime.
 */
public class ra_model_pegaaes_data_scorecard_snapshot_populatecategorizedscorecard_1249294587 extends AbstractDataTransform
{
  /**
   * Property reference handed to setViaPropRef in step 2.9.1 together with the ".Duration" name;
   * only the third slot carries the property name.
   */
  private static final String[] durationPropRef = new String[] { "", "", "Duration", "" };
  /**
   * Same layout as durationPropRef, used in step 2.9.2 to write ".CurrentApplication".
   */
  private static final String[] currentApplicationPropRef = new String[] { "", "", "CurrentApplication", "" };
  /**
   * Built once in the constructor and bound only to the property name "Duration". The page is
   * supplied at each resolve, so one instance serves every evaluate call.
   */
  private final ScalarValueQuery scalarValueQuery;
  /**
   * Static trace identity passed to the superclass and to every evaluateExpression call, so all
   * branch decisions report under the same rule.
   */
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-DATA-SCORECARD-SNAPSHOT POPULATECATEGORIZEDSCORECARD #20210617T022648.633 GMT", "PegaAES-Data-Scorecard-Snapshot PopulateCategorizedScorecard", "PegaAES", "09-01-01", "20210617T022648.633 GMT");

  /**
   * Needs a Loadtime that can supply a QueryBuilderFactory; the factory is used only here to build
   * scalarValueQuery.
   */
  public ra_model_pegaaes_data_scorecard_snapshot_populatecategorizedscorecard_1249294587(Loadtime loadtime){
	  super(ruleTracer, true);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    // Building the query here, not in evaluate, means the query is not rebuilt per call; later
    // code only resolves it against a page.
    scalarValueQuery = queryBuilderFactory.create().scalarProperty("Duration").buildScalarValueQuery();
  }

  /**
   * Always returns null when it completes; the result is the changed clipboard pages. The caller's
   * myStepPage is the target of every category transform and of steps 5 and 7.
   */
  protected Object evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    // Services are looked up from the runtime on each call rather than stored, so the instance
    // carries no per-request state.
    PageUtility pageUtility = runtime.get(PageUtility.class);
    final PegaAPI pega = runtime.getPega();
    final PublicAPI tools = runtime.getTools();
    // Shared by every step below; each catch block records its exception here before rethrowing.
    AbstractDataTransform.RuntimeTraceContext runtimeTraceContext = new AbstractDataTransform.RuntimeTraceContext(runtime, this.tracerInfo);
    try
    {
      // Step 1 discards the previous CategorizedScorecard so that the emptiness test in step 2.9
      // counts only categories added by this run. Otherwise leftover entries from an earlier run
      // would make the length non-zero and suppress the fallback.
      actionProlog(runtime, "1", "Remove CategorizedScorecard", null, null, runtimeTraceContext);
        ClipboardPage categorizedScorecardPage = null;
  
        categorizedScorecardPage = tools.findPage("CategorizedScorecard");
	pageUtility.removePageFromClipboard(categorizedScorecardPage);
      actionEpilog(runtime, "1", "Remove CategorizedScorecard", null, null, runtimeTraceContext);
      // Branch test: reads Duration from the OperatorID page as text and compares it with "Last 24
      // hours". The final string argument is the textual form of the same expression.
      if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>()
      {
        public Boolean apply(ClipboardPage myStepPage)
        {
          // The comparison uses String.equals, so the match is exact and case-sensitive. "last 24
          // hours", a blank value or any other wording falls through to the Otherwise branch at
          // step 3.
          return ra_model_pegaaes_data_scorecard_snapshot_populatecategorizedscorecard_1249294587.this.scalarValueQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T').equals("Last 24 hours");
        }
      }
      , "OperatorID.Duration==Last 24 hours"))
      {
        try
        {
          actionProlog(runtime, "2", "When OperatorID.Duration==Last 24 hours", null, null, runtimeTraceContext);
          // Each binding set describes one category. Booleans are passed as text:
          // String.valueOf(Boolean.valueOf(true)) yields "true". TotalCurrentWeekKPI and
          // lastweekkpi are always bound to empty strings here.
          ParameterPage newParams3 = runtime.parameterPageConstructor(Arrays.asList(new InputBinding[] { new InputBinding("ScorecardType", "Database"), new InputBinding("CategoryLabel", "Database"), new InputBinding("ReactionImpactLabel", "Impact"), new InputBinding("CategoryColor", "#585B73"), new InputBinding("TotalCurrentWeekKPI", ""), new InputBinding("lastweekkpi", ""), new InputBinding("ShowCategoryRangeAndTotalTime", String.valueOf(Boolean.valueOf(true))) }), null);
          actionProlog(runtime, "2.1", "Apply Data Transform PopulateEachCategoryOfScorecard24Hours", null, null, runtimeTraceContext);
          // All eight calls in this branch target the same step page and the same 24-hour
          // transform and differ only in their parameter page. newParams3 is rebuilt before each
          // call, so no binding carries over from one category to the next.
          pega.applyModel(myStepPage, "PegaAES-Data-Scorecard-Snapshot", newParams3, "PopulateEachCategoryOfScorecard24Hours");
          actionEpilog(runtime, "2.1", "Apply Data Transform PopulateEachCategoryOfScorecard24Hours", null, null, runtimeTraceContext);
          // Same shape as the Database bindings; only the type, label and colour change.
          newParams3 = runtime.parameterPageConstructor(Arrays.asList(new InputBinding[] { new InputBinding("ScorecardType", "Pega Platform Tuning"), new InputBinding("CategoryLabel", "Pega Platform Tuning"), new InputBinding("ReactionImpactLabel", "Impact"), new InputBinding("CategoryColor", "#202A79"), new InputBinding("TotalCurrentWeekKPI", ""), new InputBinding("lastweekkpi", ""), new InputBinding("ShowCategoryRangeAndTotalTime", String.valueOf(Boolean.valueOf(true))) }), null);
          actionProlog(runtime, "2.2", "Apply Data Transform PopulateEachCategoryOfScorecard24Hours", null, null, runtimeTraceContext);
          pega.applyModel(myStepPage, "PegaAES-Data-Scorecard-Snapshot", newParams3, "PopulateEachCategoryOfScorecard24Hours");
          actionEpilog(runtime, "2.2", "Apply Data Transform PopulateEachCategoryOfScorecard24Hours", null, null, runtimeTraceContext);
          newParams3 = runtime.parameterPageConstructor(Arrays.asList(new InputBinding[] { new InputBinding("ScorecardType", "Connectors"), new InputBinding("CategoryLabel", "Connectors"), new InputBinding("ReactionImpactLabel", "Impact"), new InputBinding("CategoryColor", "#20AA50"), new InputBinding("TotalCurrentWeekKPI", ""), new InputBinding("lastweekkpi", ""), new InputBinding("ShowCategoryRangeAndTotalTime", String.valueOf(Boolean.valueOf(true))) }), null);
          actionProlog(runtime, "2.3", "Apply Data Transform PopulateEachCategoryOfScorecard24Hours", null, null, runtimeTraceContext);
          pega.applyModel(myStepPage, "PegaAES-Data-Scorecard-Snapshot", newParams3, "PopulateEachCategoryOfScorecard24Hours");
          actionEpilog(runtime, "2.3", "Apply Data Transform PopulateEachCategoryOfScorecard24Hours", null, null, runtimeTraceContext);
          newParams3 = runtime.parameterPageConstructor(Arrays.asList(new InputBinding[] { new InputBinding("ScorecardType", "Decisioning"), new InputBinding("CategoryLabel", "Decisioning"), new InputBinding("ReactionImpactLabel", "Impact"), new InputBinding("CategoryColor", "#3C62CB"), new InputBinding("TotalCurrentWeekKPI", ""), new InputBinding("lastweekkpi", ""), new InputBinding("ShowCategoryRangeAndTotalTime", String.valueOf(Boolean.valueOf(true))) }), null);
          actionProlog(runtime, "2.4", "Apply Data Transform PopulateEachCategoryOfScorecard24Hours", null, null, runtimeTraceContext);
          pega.applyModel(myStepPage, "PegaAES-Data-Scorecard-Snapshot", newParams3, "PopulateEachCategoryOfScorecard24Hours");
          actionEpilog(runtime, "2.4", "Apply Data Transform PopulateEachCategoryOfScorecard24Hours", null, null, runtimeTraceContext);
          newParams3 = runtime.parameterPageConstructor(Arrays.asList(new InputBinding[] { new InputBinding("ScorecardType", "Exceptions"), new InputBinding("CategoryLabel", "Exceptions"), new InputBinding("ReactionImpactLabel", "Impact"), new InputBinding("CategoryColor", "#FD6000"), new InputBinding("TotalCurrentWeekKPI", ""), new InputBinding("lastweekkpi", ""), new InputBinding("ShowCategoryRangeAndTotalTime", String.valueOf(Boolean.valueOf(true))) }), null);
          actionProlog(runtime, "2.5", "Apply Data Transform PopulateEachCategoryOfScorecard24Hours", null, null, runtimeTraceContext);
          pega.applyModel(myStepPage, "PegaAES-Data-Scorecard-Snapshot", newParams3, "PopulateEachCategoryOfScorecard24Hours");
          actionEpilog(runtime, "2.5", "Apply Data Transform PopulateEachCategoryOfScorecard24Hours", null, null, runtimeTraceContext);
          // Alarms departs from the first five categories: its ReactionImpactLabel is empty and
          // ShowCategoryRangeAndTotalTime is "false".
          newParams3 = runtime.parameterPageConstructor(Arrays.asList(new InputBinding[] { new InputBinding("ScorecardType", "Alarms"), new InputBinding("CategoryLabel", "Alarms"), new InputBinding("ReactionImpactLabel", ""), new InputBinding("CategoryColor", "#344780"), new InputBinding("TotalCurrentWeekKPI", ""), new InputBinding("lastweekkpi", ""), new InputBinding("ShowCategoryRangeAndTotalTime", String.valueOf(Boolean.valueOf(false))) }), null);
          actionProlog(runtime, "2.6", "Apply Data Transform PopulateEachCategoryOfScorecard24Hours", null, null, runtimeTraceContext);
          pega.applyModel(myStepPage, "PegaAES-Data-Scorecard-Snapshot", newParams3, "PopulateEachCategoryOfScorecard24Hours");
          actionEpilog(runtime, "2.6", "Apply Data Transform PopulateEachCategoryOfScorecard24Hours", null, null, runtimeTraceContext);
          // Application Logic keeps the "Impact" label but, like Alarms, passes "false" for
          // ShowCategoryRangeAndTotalTime.
          newParams3 = runtime.parameterPageConstructor(Arrays.asList(new InputBinding[] { new InputBinding("ScorecardType", "Application Logic"), new InputBinding("CategoryLabel", "Application Logic"), new InputBinding("ReactionImpactLabel", "Impact"), new InputBinding("CategoryColor", "#00A6A7"), new InputBinding("TotalCurrentWeekKPI", ""), new InputBinding("lastweekkpi", ""), new InputBinding("ShowCategoryRangeAndTotalTime", String.valueOf(Boolean.valueOf(false))) }), null);
          actionProlog(runtime, "2.7", "Apply Data Transform PopulateEachCategoryOfScorecard24Hours", null, null, runtimeTraceContext);
          pega.applyModel(myStepPage, "PegaAES-Data-Scorecard-Snapshot", newParams3, "PopulateEachCategoryOfScorecard24Hours");
          actionEpilog(runtime, "2.7", "Apply Data Transform PopulateEachCategoryOfScorecard24Hours", null, null, runtimeTraceContext);
          // Custom Cases is the last category; it has both an empty ReactionImpactLabel and a
          // "false" flag. Reordering these calls changes the order of the transform runs.
          newParams3 = runtime.parameterPageConstructor(Arrays.asList(new InputBinding[] { new InputBinding("ScorecardType", "Custom Cases"), new InputBinding("CategoryLabel", "Custom Cases"), new InputBinding("ReactionImpactLabel", ""), new InputBinding("CategoryColor", "#202655"), new InputBinding("TotalCurrentWeekKPI", ""), new InputBinding("lastweekkpi", ""), new InputBinding("ShowCategoryRangeAndTotalTime", String.valueOf(Boolean.valueOf(false))) }), null);
          actionProlog(runtime, "2.8", "Apply Data Transform PopulateEachCategoryOfScorecard24Hours", null, null, runtimeTraceContext);
          pega.applyModel(myStepPage, "PegaAES-Data-Scorecard-Snapshot", newParams3, "PopulateEachCategoryOfScorecard24Hours");
          actionEpilog(runtime, "2.8", "Apply Data Transform PopulateEachCategoryOfScorecard24Hours", null, null, runtimeTraceContext);
          // Fallback test, evaluated only inside the 24-hour branch after all eight category
          // transforms have run. It is true only when CategorizedScorecard.Categories is empty and
          // Param.Default is true.
          if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>()
          {
            public Boolean apply(ClipboardPage myStepPage) {
              // CategorizedScorecard was removed in step 1, so this lookup sees whatever the eight
              // transforms created. Because && short-circuits, Default is read only when the list
              // is empty. Example: if 3 categories were added, 3 == 0 is false and the fallback is
              // skipped.
              if ((((Integer)pega.resolveMethodCall("LengthOfPageList--(ClipboardProperty)", "LengthOfPageList", null, null, new Object[] { pega.findPageWithException("CategorizedScorecard", "PegaAES-Data-Scorecard-Snapshot").getProperty("Categories") })).intValue() == 0) && (tools.getParamAsBoolean('T', "Default") == true)) {
                return true;
              }
              return false;
            }
          }
          , "@LengthOfPageList(CategorizedScorecard.Categories)=0&&Param.Default==true"))
          {
            try
            {
              // Entered when the 24-hour view produced nothing and the caller asked for the
              // default view. The steps below widen the operator's filters and rebuild the
              // scorecard once.
              actionProlog(runtime, "2.9", "When @LengthOfPageList(CategorizedScorecard.Categories)=0&&Param.Default==true", null, null, runtimeTraceContext);
              actionProlog(runtime, "2.9.1", "Set OperatorID.Duration", null, null, runtimeTraceContext);
              // Writes "All time" onto the OperatorID page itself. This changes the branch
              // condition at step 2: later evaluations that read this Duration take the Otherwise
              // path.
              pega.setViaPropRef(".Duration", durationPropRef, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), "All time", "sTN", false, true);
              actionEpilog(runtime, "2.9.1", "Set OperatorID.Duration", null, null, runtimeTraceContext);
              actionProlog(runtime, "2.9.2", "Set OperatorID.CurrentApplication", null, null, runtimeTraceContext);
              // Widens the application filter alongside the duration, so the rebuilt scorecard is
              // not limited to a single application.
              pega.setViaPropRef(".CurrentApplication", currentApplicationPropRef, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), "All applications", "sTN", false, true);
              actionEpilog(runtime, "2.9.2", "Set OperatorID.CurrentApplication", null, null, runtimeTraceContext);
              actionProlog(runtime, "2.9.3", "Remove CallScorecardRule", null, null, runtimeTraceContext);
              
                ClipboardPage callScorecardRulePage = null;
                
                  callScorecardRulePage = tools.findPage("CallScorecardRule");
		  // Removing CallScorecardRule first means the lookup at the next step starts from a page
		  // without state from any earlier fallback.
		  pageUtility.removePageFromClipboard(callScorecardRulePage);
              actionEpilog(runtime, "2.9.3", "Remove CallScorecardRule", null, null, runtimeTraceContext);
              // Saves the caller's step page; the finally block restores it so that steps 5 and 7
              // still run on the original page, not on CallScorecardRule.
              ClipboardPage stepPage = myStepPage;
              // From here to the restore, myStepPage refers to the CallScorecardRule page of the
              // scorecard snapshot class.
              myStepPage = runtime.safeFindPage("CallScorecardRule", "PegaAES-Data-Scorecard-Snapshot");
              PRStackFrame frame = null;
              try
              {
                // Pushes a frame with CallScorecardRule as the step page. The matching pop is in
                // the finally block, so the frame is released even when the nested transform
                // throws.
                frame = pega.pushStackFrame("PegaAES-Data-Scorecard-Snapshot", null, myStepPage, false, false);
                actionProlog(runtime, "2.9.4", "Update Page CallScorecardRule", stepPage, myStepPage, runtimeTraceContext);
                // The nested call gets an empty parameter page, so none of this call's parameters,
                // Default included, are passed to it.
                ParameterPage newParams4 = runtime.parameterPageConstructor(null, null);
                actionProlog(runtime, "2.9.4.1", "Apply Data Transform PopulateCategorizedScorecard", null, null, runtimeTraceContext);
                // Reruns the transform named PopulateCategorizedScorecard, the name this class's
                // trace info carries. Duration was just set to "All time", so a rerun of this
                // logic takes the Otherwise branch instead of entering this fallback again.
                pega.applyModel(myStepPage, "PegaAES-Data-Scorecard-Snapshot", newParams4, "PopulateCategorizedScorecard");
                actionEpilog(runtime, "2.9.4.1", "Apply Data Transform PopulateCategorizedScorecard", null, null, runtimeTraceContext);
              }
              catch (Exception e)
              {
                runtimeTraceContext.setError(e);
                // Rethrowing after recording lets each enclosing level record the same exception
                // and close its own trace bracket.
                throw e;
              }
              finally
              {
                // Order matters: the trace bracket is closed while CallScorecardRule is still the
                // step page, then the frame is popped, then the caller's page is restored.
                actionEpilog(runtime, "2.9.4", "Update Page CallScorecardRule", stepPage, myStepPage, runtimeTraceContext);
                pega.popStackFrameAndReturnStepPage(frame);
                myStepPage = stepPage;
              }
            }
            catch (Exception e)
            {
              runtimeTraceContext.setError(e);
              throw e;
            }
            finally
            {
              // Closing the 2.9 bracket in finally keeps the trace balanced on both normal and
              // exceptional exits.
              actionEpilog(runtime, "2.9", "When @LengthOfPageList(CategorizedScorecard.Categories)=0&&Param.Default==true", null, null, runtimeTraceContext);
            }
          }
        }
        catch (Exception e)
        {
          runtimeTraceContext.setError(e);
          throw e;
        }
        finally
        {
          // Closes the step 2 bracket whether or not the fallback ran or failed.
          actionEpilog(runtime, "2", "When OperatorID.Duration==Last 24 hours", null, null, runtimeTraceContext);
        }
      }
      else
      {
        try
        {
          // Otherwise branch: the same eight categories with identical bindings, but applied
          // through PopulateEachCategoryOfScorecard rather than the 24-hour variant, and with no
          // emptiness fallback afterwards.
          actionProlog(runtime, "3", "Otherwise ", null, null, runtimeTraceContext);
          // These bindings match step 2.1 exactly; a change to a category's label, colour or flag
          // must be made in both branches to keep them aligned.
          ParameterPage newParams6 = runtime.parameterPageConstructor(Arrays.asList(new InputBinding[] { new InputBinding("ScorecardType", "Database"), new InputBinding("CategoryLabel", "Database"), new InputBinding("ReactionImpactLabel", "Impact"), new InputBinding("CategoryColor", "#585B73"), new InputBinding("TotalCurrentWeekKPI", ""), new InputBinding("lastweekkpi", ""), new InputBinding("ShowCategoryRangeAndTotalTime", String.valueOf(Boolean.valueOf(true))) }), null);
          actionProlog(runtime, "3.1", "Apply Data Transform PopulateEachCategoryOfScorecard", null, null, runtimeTraceContext);
          // Like the 24-hour branch, every category is applied to the caller's step page; only
          // newParams6 changes between calls.
          pega.applyModel(myStepPage, "PegaAES-Data-Scorecard-Snapshot", newParams6, "PopulateEachCategoryOfScorecard");
          actionEpilog(runtime, "3.1", "Apply Data Transform PopulateEachCategoryOfScorecard", null, null, runtimeTraceContext);
          newParams6 = runtime.parameterPageConstructor(Arrays.asList(new InputBinding[] { new InputBinding("ScorecardType", "Pega Platform Tuning"), new InputBinding("CategoryLabel", "Pega Platform Tuning"), new InputBinding("ReactionImpactLabel", "Impact"), new InputBinding("CategoryColor", "#202A79"), new InputBinding("TotalCurrentWeekKPI", ""), new InputBinding("lastweekkpi", ""), new InputBinding("ShowCategoryRangeAndTotalTime", String.valueOf(Boolean.valueOf(true))) }), null);
          actionProlog(runtime, "3.2", "Apply Data Transform PopulateEachCategoryOfScorecard", null, null, runtimeTraceContext);
          pega.applyModel(myStepPage, "PegaAES-Data-Scorecard-Snapshot", newParams6, "PopulateEachCategoryOfScorecard");
          actionEpilog(runtime, "3.2", "Apply Data Transform PopulateEachCategoryOfScorecard", null, null, runtimeTraceContext);
          newParams6 = runtime.parameterPageConstructor(Arrays.asList(new InputBinding[] { new InputBinding("ScorecardType", "Connectors"), new InputBinding("CategoryLabel", "Connectors"), new InputBinding("ReactionImpactLabel", "Impact"), new InputBinding("CategoryColor", "#20AA50"), new InputBinding("TotalCurrentWeekKPI", ""), new InputBinding("lastweekkpi", ""), new InputBinding("ShowCategoryRangeAndTotalTime", String.valueOf(Boolean.valueOf(true))) }), null);
          actionProlog(runtime, "3.3", "Apply Data Transform PopulateEachCategoryOfScorecard", null, null, runtimeTraceContext);
          pega.applyModel(myStepPage, "PegaAES-Data-Scorecard-Snapshot", newParams6, "PopulateEachCategoryOfScorecard");
          actionEpilog(runtime, "3.3", "Apply Data Transform PopulateEachCategoryOfScorecard", null, null, runtimeTraceContext);
          newParams6 = runtime.parameterPageConstructor(Arrays.asList(new InputBinding[] { new InputBinding("ScorecardType", "Decisioning"), new InputBinding("CategoryLabel", "Decisioning"), new InputBinding("ReactionImpactLabel", "Impact"), new InputBinding("CategoryColor", "#3C62CB"), new InputBinding("TotalCurrentWeekKPI", ""), new InputBinding("lastweekkpi", ""), new InputBinding("ShowCategoryRangeAndTotalTime", String.valueOf(Boolean.valueOf(true))) }), null);
          actionProlog(runtime, "3.4", "Apply Data Transform PopulateEachCategoryOfScorecard", null, null, runtimeTraceContext);
          pega.applyModel(myStepPage, "PegaAES-Data-Scorecard-Snapshot", newParams6, "PopulateEachCategoryOfScorecard");
          actionEpilog(runtime, "3.4", "Apply Data Transform PopulateEachCategoryOfScorecard", null, null, runtimeTraceContext);
          newParams6 = runtime.parameterPageConstructor(Arrays.asList(new InputBinding[] { new InputBinding("ScorecardType", "Exceptions"), new InputBinding("CategoryLabel", "Exceptions"), new InputBinding("ReactionImpactLabel", "Impact"), new InputBinding("CategoryColor", "#FD6000"), new InputBinding("TotalCurrentWeekKPI", ""), new InputBinding("lastweekkpi", ""), new InputBinding("ShowCategoryRangeAndTotalTime", String.valueOf(Boolean.valueOf(true))) }), null);
          actionProlog(runtime, "3.5", "Apply Data Transform PopulateEachCategoryOfScorecard", null, null, runtimeTraceContext);
          pega.applyModel(myStepPage, "PegaAES-Data-Scorecard-Snapshot", newParams6, "PopulateEachCategoryOfScorecard");
          actionEpilog(runtime, "3.5", "Apply Data Transform PopulateEachCategoryOfScorecard", null, null, runtimeTraceContext);
          // As in step 2.6, Alarms passes an empty impact label and "false" for the range flag.
          newParams6 = runtime.parameterPageConstructor(Arrays.asList(new InputBinding[] { new InputBinding("ScorecardType", "Alarms"), new InputBinding("CategoryLabel", "Alarms"), new InputBinding("ReactionImpactLabel", ""), new InputBinding("CategoryColor", "#344780"), new InputBinding("TotalCurrentWeekKPI", ""), new InputBinding("lastweekkpi", ""), new InputBinding("ShowCategoryRangeAndTotalTime", String.valueOf(Boolean.valueOf(false))) }), null);
          actionProlog(runtime, "3.6", "Apply Data Transform PopulateEachCategoryOfScorecard", null, null, runtimeTraceContext);
          pega.applyModel(myStepPage, "PegaAES-Data-Scorecard-Snapshot", newParams6, "PopulateEachCategoryOfScorecard");
          actionEpilog(runtime, "3.6", "Apply Data Transform PopulateEachCategoryOfScorecard", null, null, runtimeTraceContext);
          newParams6 = runtime.parameterPageConstructor(Arrays.asList(new InputBinding[] { new InputBinding("ScorecardType", "Application Logic"), new InputBinding("CategoryLabel", "Application Logic"), new InputBinding("ReactionImpactLabel", "Impact"), new InputBinding("CategoryColor", "#00A6A7"), new InputBinding("TotalCurrentWeekKPI", ""), new InputBinding("lastweekkpi", ""), new InputBinding("ShowCategoryRangeAndTotalTime", String.valueOf(Boolean.valueOf(false))) }), null);
          actionProlog(runtime, "3.7", "Apply Data Transform PopulateEachCategoryOfScorecard", null, null, runtimeTraceContext);
          pega.applyModel(myStepPage, "PegaAES-Data-Scorecard-Snapshot", newParams6, "PopulateEachCategoryOfScorecard");
          actionEpilog(runtime, "3.7", "Apply Data Transform PopulateEachCategoryOfScorecard", null, null, runtimeTraceContext);
          // Final category of this branch; "false" flag and empty impact label, as in step 2.8.
          newParams6 = runtime.parameterPageConstructor(Arrays.asList(new InputBinding[] { new InputBinding("ScorecardType", "Custom Cases"), new InputBinding("CategoryLabel", "Custom Cases"), new InputBinding("ReactionImpactLabel", ""), new InputBinding("CategoryColor", "#202655"), new InputBinding("TotalCurrentWeekKPI", ""), new InputBinding("lastweekkpi", ""), new InputBinding("ShowCategoryRangeAndTotalTime", String.valueOf(Boolean.valueOf(false))) }), null);
          actionProlog(runtime, "3.8", "Apply Data Transform PopulateEachCategoryOfScorecard", null, null, runtimeTraceContext);
          pega.applyModel(myStepPage, "PegaAES-Data-Scorecard-Snapshot", newParams6, "PopulateEachCategoryOfScorecard");
          actionEpilog(runtime, "3.8", "Apply Data Transform PopulateEachCategoryOfScorecard", null, null, runtimeTraceContext);
        }
        catch (Exception e)
        {
          runtimeTraceContext.setError(e);
          throw e;
        }
        finally
        {
          // Closes the Otherwise bracket on every exit, including failures in any of the eight
          // calls.
          actionEpilog(runtime, "3", "Otherwise ", null, null, runtimeTraceContext);
        }
      }
      // Runs after either branch has finished. Unlike every other transform call here, it receives
      // the caller's own params, so SetReliabilityFlag sees the same parameters as this transform,
      // Default included.
      actionProlog(runtime, "5", "Apply Data Transform SetReliabilityFlag", null, null, runtimeTraceContext);
      pega.applyModel(myStepPage, "PegaAES-Data-Scorecard-Snapshot", params, "SetReliabilityFlag");
      actionEpilog(runtime, "5", "Apply Data Transform SetReliabilityFlag", null, null, runtimeTraceContext);
      // SetUrgentFlag gets a fresh empty parameter page, so it does not see the caller's
      // parameters.
      ParameterPage newParams7 = runtime.parameterPageConstructor(null, null);
      actionProlog(runtime, "7", "Apply Data Transform SetUrgentFlag", null, null, runtimeTraceContext);
      // Runs last, after SetReliabilityFlag, on the caller's step page; myStepPage here is always
      // the original page because the fallback restores it.
      pega.applyModel(myStepPage, "PegaAES-Data-Scorecard-Snapshot", newParams7, "SetUrgentFlag");
      actionEpilog(runtime, "7", "Apply Data Transform SetUrgentFlag", null, null, runtimeTraceContext);
      // No value is produced; callers read the clipboard pages changed above.
      return null;
    }
    catch (Exception e)
    {
      runtimeTraceContext.setError(e);
      // On the failure path the error is recorded and the trace action is ended before the
      // original exception propagates unchanged.
      traceActionEnd(runtime, runtimeTraceContext);
      throw e;
    }
    
  }
}
