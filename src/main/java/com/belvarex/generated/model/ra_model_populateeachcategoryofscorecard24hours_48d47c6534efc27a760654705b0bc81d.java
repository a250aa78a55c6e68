/*
 * Fills one snapshot page's categorized scorecard from a 24-hour action plan. perform first
 * defaults .Name from the operator page if it is empty, then copies the scorecard type and source
 * application. It then branches on whether the source application equals "All applications".
 * Either branch, if its action-plan list (ActionPlan24Hrs or ActionPlanByApplication24Hrs) has
 * pages, appends one entry to CategorizedScorecard.Categories, labels it from parameters, and
 * calls forEach_1 or forEach_2 once per source page to fill a page in that entry's
 * ActionItemDetails. The shared field myStepPage is repointed by paired stack-frame pushes and
 * pops, and parameters such as KPIType, LastOccurred and CDT are written by one step and read by
 * the next, so step order matters. Helpers return 0 to continue and 2 to end the transform, and
 * callers pass a 2 upward.
 */
package com.belvarex.generated.model;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.AbstractModel;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import java.util.Iterator;
import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.clipboard.query.PropertyQuery;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import java.util.HashMap;
import java.util.Map;

/**
 * Model class generated for rule: PopulateEachCategoryOfScorecard24Hours.
 */
public class ra_model_populateeachcategoryofscorecard24hours_48d47c6534efc27a760654705b0bc81d
    extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail
{
  /**
   * Page that bare property queries and writes act on. perform sets it from the tools step page,
   * and steps 1 to 3 and the conditions for steps 1, 5, 5.1 and 6.1 read it directly. Inside the
   * loop bodies and the bundled when conditions it is reassigned to a pushed frame's step page,
   * then restored from popStackFrameAndReturnStepPage in a finally block. Because of that restore,
   * an exception in a nested step does not leave later top-level reads pointing at a source or
   * target page.
   */
  private ClipboardPage myStepPage;

  /* Property references used by the set actions. */
  public static final String[] pRef_14;
  /**
   * Arrays of path segments passed to setViaPropRef and getViaPropRef together with the text form
   * of the same property; the static block fills them, e.g. pRef_1 holds ScorecardType, and
   * pRef_11 holds Categories, <append>, pyLabel. Declaring them final fixes only the array
   * reference, so their elements can still be changed by any code that holds them.
   */
  public static final String[] pRef_1;
  public static final String[] pRef_2;
  public static final String[] pRef_13;
  public static final String[] pRef_15;
  public static final String[] pRef_11;
  public static final String[] pRef_12;
  /**
   * Segments for .Name, written by step 1.1 when the name was found empty.
   */
  public static final String[] pRef_6;

  /* Scalar queries used to read property values. */
  private static final ScalarValueQuery scalarValueQuery_7;
  /**
   * Single-property readers built in the static block. scalarValueQuery_3 reads CurrentApplication
   * and scalarValueQuery_7 reads CurrentCluster, and both are resolved against the OperatorID
   * page. scalarValueQuery_4 reads Name and scalarValueQuery_8 reads SourceApplication, and both
   * are resolved against myStepPage by the first two when conditions.
   */
  private static final ScalarValueQuery scalarValueQuery_3;
  private static final ScalarValueQuery scalarValueQuery_8;
  private static final ScalarValueQuery scalarValueQuery_4;

  /*
   * Tracing info. This information helps us redirect to the proper rule or section when initiating tracing.
   */
  private static final RuleTraceInfo oTraceInfo_0;

  /**
   * Logger used by the when-condition methods to record a runtime exception before it is rethrown
   * wrapped in IndeterminateConditionalException; the wrapped message begins with the expression
   * text, so the log and the exception both name the failing condition.
   */
  private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.PopulateEachCategoryOfScorecard24Hours.PegaAES_Data_Scorecard_Snapshot.Model");

  /**
   * Model constructor.
   * @param aContext Provides the tools object used in the generated model class.
   */
  public ra_model_populateeachcategoryofscorecard24hours_48d47c6534efc27a760654705b0bc81d (PegaAPI aContext)
  {
    // Binds tools and pega to the supplied context and clears the per-run fields. Because the
    // constructor goes through cleanForReuse, a new instance and a recycled one begin a run in the
    // same state.
    cleanForReuse(aContext);
  }

  /**
   * Do the processing for this activity.
   */
  public void perform()
  {
    // perform runs the top-level steps in order: a conditional default of .Name, copies of
    // ScorecardType and SourceApplication, then one of two category-building branches. If a helper
    // returns 2, perform traces an exit and returns early. The finally block runs modelEpilog on
    // normal completion, on an early return and on an exception alike.
    HashStringMap modelKeys = new HashStringMap();

    /* Initialization for parent activities/models. */
    modelKeys.putString("pxObjClass", "Rule-Obj-Model");

    // Trace info is static, built once in the static block and shared by every instance. It is
    // passed to each prolog, epilog and condition so that trace events are attributed to this
    // rule.
    RuleTraceInfo pz_CurrentTraceInfo = oTraceInfo_0;
    // Paired with the modelEpilog call in the finally block below, which runs even when a step
    // throws or returns early.
    pega.modelProlog(pz_CurrentTraceInfo);

    // The flag becomes true if any one of the four begin or end event types is enabled for this
    // rule; with none of them enabled it is false.
    setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin", pz_CurrentTraceInfo) ||
         pega.isTraceEnabled("Data Transform End", pz_CurrentTraceInfo) ||
         pega.isTraceEnabled("Action Begin", pz_CurrentTraceInfo) ||
         pega.isTraceEnabled("Action End", pz_CurrentTraceInfo));

    // Captures the page this transform was applied to. Steps 1 to 3 and the conditions of steps 1,
    // 5 and 6 read or write it without pushing a frame, so it must be set before the first step.
    myStepPage = tools.getStepPage();

    // All steps run inside this try. A RuntimeException is traced as the end of the current action
    // and rethrown unchanged, and modelEpilog still runs in the finally block.
    try
    {
      // Temporary variable to hold the return code from a called when/otherwise block
      int tempNS = 0;

      /* **********************************************************************
       * Step 1: When .Name is empty
       *   1.1. Set .Name from the operator ID page
       */
      if (whenCondition_1(pz_CurrentTraceInfo)) {
          // The TARGET context page of the when block is fetched once and passed to both prolog
          // and epilog, so the trace brackets the nested step 1.1 against the same page.
          ClipboardPage target_6 = pega.getScopedStepContext("TARGET");
          actionProlog(pz_CurrentTraceInfo,"1","When",null,target_6);

          // when_1 sets .Name and returns 0. The test for 2 applies the exit contract shared by
          // every block here, where 2 means stop the whole transform.
          tempNS = when_1(pz_CurrentTraceInfo);
          if (tempNS == 2) {
              traceActionEnd(pz_CurrentTraceInfo,"Exit Data Transform",null);
              // Returning here skips the remaining steps but still passes through the finally
              // block, so modelEpilog runs and the trace is closed.
              return;
          }
          actionEpilog(pz_CurrentTraceInfo,"1","When",null,target_6);
      }

      /* **********************************************************************
       * Step 2: Set .ScorecardType from param.ScorecardType
       */
      {
          // The SOURCE and TARGET contexts are fetched only to be shown in the trace for this set;
          // the write itself goes to myStepPage.
          ClipboardPage source_1 = pega.getScopedStepContextIfPresent("SOURCE");
          ClipboardPage target_2 = pega.getScopedStepContextIfPresent("TARGET");
          actionProlog(pz_CurrentTraceInfo,"2","Set .ScorecardType",source_1,target_2);

          // Copies the ScorecardType parameter onto the step page as .ScorecardType; pRef_1 holds
          // the segment form of the same path.
          pega.setViaPropRef(".ScorecardType", pRef_1, myStepPage, tools.getParamValue("ScorecardType"), "sTN", false, true);

          actionEpilog(pz_CurrentTraceInfo,"2","Set .ScorecardType",source_1,target_2);
      }

      /* **********************************************************************
       * Step 3: Set .SourceApplication from the operator ID page
       */
      {
          ClipboardPage source_2 = pega.getScopedStepContextIfPresent("SOURCE");
          ClipboardPage target_3 = pega.getScopedStepContextIfPresent("TARGET");
          actionProlog(pz_CurrentTraceInfo,"3","Set .SourceApplication",source_2,target_3);

          // Overwrites .SourceApplication with CurrentApplication from the OperatorID page,
          // whatever it held before. Step 5 then compares this freshly written value, so moving
          // this step after step 5 would change which branch runs.
          pega.setViaPropRef(".SourceApplication", pRef_2, myStepPage, scalarValueQuery_3.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), "sTN", false, true);

          actionEpilog(pz_CurrentTraceInfo,"3","Set .SourceApplication",source_2,target_3);
      }

      /* **********************************************************************
       * Step 5: When .SourceApplication is "All applications"
       *   5.1. When .ActionPlan24Hrs has pages, append a category to
       *        CategorizedScorecard and map the action plan pages into it
       */
      if (whenCondition_2(pz_CurrentTraceInfo)) {
          // Entered only when the source application text is exactly "All applications"; the
          // block's TARGET page is kept for the prolog and epilog pair.
          ClipboardPage target_5 = pega.getScopedStepContext("TARGET");
          actionProlog(pz_CurrentTraceInfo,"5","When",null,target_5);

          // when_2 passes a 2 from the nested category loop upward, and a 0 continues.
          tempNS = when_2(pz_CurrentTraceInfo);
          if (tempNS == 2) {
              traceActionEnd(pz_CurrentTraceInfo,"Exit Data Transform",null);
              return;
          }
          actionEpilog(pz_CurrentTraceInfo,"5","When",null,target_5);
      }
      else {

          /* **********************************************************************
           * Step 6: Otherwise
           */
          {
              // Runs for any SourceApplication other than "All applications", including an empty
              // value, since "" does not equal that text. It builds the category from
              // ActionPlanByApplication24Hrs instead of ActionPlan24Hrs.
              ClipboardPage target_8 = pega.getScopedStepContext("TARGET");
              actionProlog(pz_CurrentTraceInfo,"6","Otherwise",null,target_8);

              // otherwise_1 returns 2 only when the per-application loop asks to exit, and the
              // check below ends the transform on that code.
              tempNS = otherwise_1(pz_CurrentTraceInfo);
              if (tempNS == 2) {
                  traceActionEnd(pz_CurrentTraceInfo,"Exit Data Transform",null);
                  return;
              }
              actionEpilog(pz_CurrentTraceInfo,"6","Otherwise",null,target_8);
          }
      } // if

    } // block
    catch (RuntimeException e)
    {
      // Traces the exception as the end of the current action with no exit label, then rethrows
      // the same object so callers see its original type and message.
      traceActionEnd(pz_CurrentTraceInfo,null,e);
      throw e;
    } // catch

    finally
    {
      // Runs on every exit path, including the early returns on code 2 and exceptions, and
      // balances the modelProlog above.
      modelEpilog(pz_CurrentTraceInfo);
    } // finally

  }

  /**
   * Tests whether .Name on myStepPage resolves to the empty string. A RuntimeException during
   * resolution is logged and rethrown as IndeterminateConditionalException, whose message is the
   * expression text followed by the cause's message. The When frame pushed here is handed, with a
   * check flag fixed at true, to activityPreTranIndeterminateConditionalCheck in the finally
   * block, which runs on both success and failure.
   */
  private boolean whenCondition_1(RuleTraceInfo pz_CurrentTraceInfo)
  {
    boolean pz_CheckMessage_1 = true;
    PRStackFrame pz_modelTargetConditionFrame_1 = pega.pushStackFrame("When", null, false, true);

    try
    {
      pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".Name==\"\"");

      try
      {
        // The value is compared with equals, so only a zero-length result selects step 1.1. A name
        // made of one space counts as present and is left alone.
        boolean pz_5 = scalarValueQuery_4.resolveToString(tools, myStepPage, 'T').equals("");
        pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,".Name==\"\"", pz_5);
        return pz_5;

      }
      catch (RuntimeException anyException)
      {
        oLog.error("Exception caught while evaluating when",anyException);
        throw new IndeterminateConditionalException(".Name==\"\" " + anyException.getMessage(), anyException);
      }


    }
    finally
    {
      FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage_1, pz_modelTargetConditionFrame_1);
    }
  }

  /**
   * Sets .Name from CurrentCluster on the OperatorID page, which is looked up by name and class.
   * It is reached only after whenCondition_1 found .Name empty, so an existing non-empty name is
   * left as it is. It returns 0 so that perform continues with step 2.
   */
  private int when_1(RuleTraceInfo pz_CurrentTraceInfo)
  {
         /*
          * 1.1. Set .Name from the operator ID page
          */
         {
          ClipboardPage source_3 = pega.getScopedStepContextIfPresent("SOURCE");
          ClipboardPage target_6 = pega.getScopedStepContextIfPresent("TARGET");
          actionProlog(pz_CurrentTraceInfo,"1.1","Set .Name",source_3,target_6);

          // The value is read from the operator page but written to myStepPage; pRef_6 carries the
          // Name path in segment form.
          pega.setViaPropRef(".Name", pRef_6, myStepPage, scalarValueQuery_7.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), "sIN", false, true);

          actionEpilog(pz_CurrentTraceInfo,"1.1","Set .Name",source_3,target_6);
      }
    return 0;
  }

  /**
   * Compares the step page's SourceApplication, written just before in step 3, with the exact text
   * "All applications". The comparison is case-sensitive, so "all applications" does not match and
   * sends control to the otherwise branch. Errors are logged and wrapped the same way as in
   * whenCondition_1.
   */
  private boolean whenCondition_2(RuleTraceInfo pz_CurrentTraceInfo)
  {
    boolean pz_CheckMessage_2 = true;
    PRStackFrame pz_modelTargetConditionFrame_2 = pega.pushStackFrame("When", null, false, true);

    try
    {
      pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".SourceApplication==\"All applications\"");

      try
      {
        // Uses a plain equals, so extra spaces or a different letter case make the result false.
        boolean pz_9 = scalarValueQuery_8.resolveToString(tools, myStepPage, 'T').equals("All applications");
        pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,".SourceApplication==\"All applications\"", pz_9);
        return pz_9;

      }
      catch (RuntimeException anyException)
      {
        oLog.error("Exception caught while evaluating when",anyException);
        throw new IndeterminateConditionalException(".SourceApplication==\"All applications\" " + anyException.getMessage(), anyException);
      }


    }
    finally
    {
      FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage_2, pz_modelTargetConditionFrame_2);
    }
  }

  /**
   * Nested when 5.1. when_3 appends a category and maps the pages only if ActionPlan24Hrs has at
   * least one page. With a count of zero, this returns 0 without touching CategorizedScorecard, so
   * no empty category is appended.
   */
  private int when_2(RuleTraceInfo pz_CurrentTraceInfo)
  {

    if (whenCondition_3(pz_CurrentTraceInfo)) {
        ClipboardPage target_7 = pega.getScopedStepContext("TARGET");
        actionProlog(pz_CurrentTraceInfo,"5.1","When",null,target_7);

        int tempNS = when_3(pz_CurrentTraceInfo);
        if (tempNS == 2) {
            traceActionEnd(pz_CurrentTraceInfo,"Exit Data Transform",null);
            // Propagates the exit code so that perform stops as well; otherwise the outer
            // transform would carry on after the inner loop asked to end.
            return 2;
        }
        actionEpilog(pz_CurrentTraceInfo,"5.1","When",null,target_7);
    }
    return 0;
  }

  /**
   * Counts ActionPlan24Hrs through the LengthOfPageList function, which is called by its signature
   * string, and tests whether the count is above zero; e.g. a list of 3 pages gives 3 > 0, which
   * is true. The frame and error handling match whenCondition_1.
   */
  private boolean whenCondition_3(RuleTraceInfo pz_CurrentTraceInfo)
  {
    boolean pz_CheckMessage_3 = true;
    PRStackFrame pz_modelTargetConditionFrame_3 = pega.pushStackFrame("When", null, false, true);

    try
    {
      pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@LengthOfPageList(.ActionPlan24Hrs)&gt;0");

      try
      {
        // The function result is cast to Integer. A result of another type would raise
        // ClassCastException, which is a RuntimeException, so the catch below turns it into
        // IndeterminateConditionalException.
        boolean pz_10 = ((Integer) pega.resolveMethodCall("LengthOfPageList--(ClipboardProperty)", "LengthOfPageList", null, null, new Object[]{myStepPage.getProperty("ActionPlan24Hrs")})).intValue()>0;
        pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,"@LengthOfPageList(.ActionPlan24Hrs)&gt;0", pz_10);
        return pz_10;

      }
      catch (RuntimeException anyException)
      {
        oLog.error("Exception caught while evaluating when",anyException);
        throw new IndeterminateConditionalException("@LengthOfPageList(.ActionPlan24Hrs)&gt;0 " + anyException.getMessage(), anyException);
      }


    }
    finally
    {
      FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage_3, pz_modelTargetConditionFrame_3);
    }
  }

  /**
   * Appends a new entry to CategorizedScorecard.Categories and fills it. The first set uses
   * <append>, which adds the entry with its pyLabel, and the next three use <last> to reach that
   * same entry. Step 5.1.5 then maps each ActionPlan24Hrs page into the entry's ActionItemDetails
   * through forEach_1. If an <last> write were moved ahead of the <append>, it would land on the
   * category that was last before this run.
   */
  private int when_3(RuleTraceInfo pz_CurrentTraceInfo)
  {
         /*
          * 5.1.1. Set CategorizedScorecard.Categories(<APPEND>).pyLabel from param.CategoryLabel
          */
         {
          ClipboardPage source_4 = pega.getScopedStepContextIfPresent("SOURCE");
          ClipboardPage target_9 = pega.getScopedStepContextIfPresent("TARGET");
          actionProlog(pz_CurrentTraceInfo,"5.1.1","Set CategorizedScorecard.Categories(<APPEND>).pyLabel",source_4,target_9);

          // CategorizedScorecard is looked up by name and class in each sub-step rather than held
          // in a local, so every write goes to the page that lookup finds at that moment.
          pega.setViaPropRef(".Categories(<append>).pyLabel", pRef_11, pega.findPageWithException("CategorizedScorecard", "PegaAES-Data-Scorecard-Snapshot"), tools.getParamValue("CategoryLabel"), "sTN64", false, true);

          actionEpilog(pz_CurrentTraceInfo,"5.1.1","Set CategorizedScorecard.Categories(<APPEND>).pyLabel",source_4,target_9);
      }

         /*
          * 5.1.2. Set CategorizedScorecard.Categories(<LAST>).ReactionTimeOrImpactLabel from param.ReactionImpactLabel
          */
         {
          ClipboardPage source_5 = pega.getScopedStepContextIfPresent("SOURCE");
          ClipboardPage target_10 = pega.getScopedStepContextIfPresent("TARGET");
          actionProlog(pz_CurrentTraceInfo,"5.1.2","Set CategorizedScorecard.Categories(<LAST>).ReactionTimeOrImpactLabel",source_5,target_10);

          // <last> resolves to the entry that 5.1.1 has just appended, so this label belongs to
          // the new category.
          pega.setViaPropRef(".Categories(<last>).ReactionTimeOrImpactLabel", pRef_12, pega.findPageWithException("CategorizedScorecard", "PegaAES-Data-Scorecard-Snapshot"), tools.getParamValue("ReactionImpactLabel"), "sTN", false, true);

          actionEpilog(pz_CurrentTraceInfo,"5.1.2","Set CategorizedScorecard.Categories(<LAST>).ReactionTimeOrImpactLabel",source_5,target_10);
      }

         /*
          * 5.1.3. Set CategorizedScorecard.Categories(<LAST>).RowNumberColor from param.CategoryColor
          */
         {
          ClipboardPage source_6 = pega.getScopedStepContextIfPresent("SOURCE");
          ClipboardPage target_11 = pega.getScopedStepContextIfPresent("TARGET");
          actionProlog(pz_CurrentTraceInfo,"5.1.3","Set CategorizedScorecard.Categories(<LAST>).RowNumberColor",source_6,target_11);

          // Colour text from param.CategoryColor goes to the new entry's RowNumberColor.
          pega.setViaPropRef(".Categories(<last>).RowNumberColor", pRef_13, pega.findPageWithException("CategorizedScorecard", "PegaAES-Data-Scorecard-Snapshot"), tools.getParamValue("CategoryColor"), "sTN", false, true);

          actionEpilog(pz_CurrentTraceInfo,"5.1.3","Set CategorizedScorecard.Categories(<LAST>).RowNumberColor",source_6,target_11);
      }

         /*
          * 5.1.4. Set CategorizedScorecard.Categories(<LAST>).ShowCategoryRangeAndTotalTime from param.ShowCategoryRangeAndTotalTime
          */
         {
          ClipboardPage source_7 = pega.getScopedStepContextIfPresent("SOURCE");
          ClipboardPage target_12 = pega.getScopedStepContextIfPresent("TARGET");
          actionProlog(pz_CurrentTraceInfo,"5.1.4","Set CategorizedScorecard.Categories(<LAST>).ShowCategoryRangeAndTotalTime",source_7,target_12);

          // param.ShowCategoryRangeAndTotalTime is copied into the new entry with its own type
          // code; no conversion is done in this method.
          pega.setViaPropRef(".Categories(<last>).ShowCategoryRangeAndTotalTime", pRef_14, pega.findPageWithException("CategorizedScorecard", "PegaAES-Data-Scorecard-Snapshot"), tools.getParamValue("ShowCategoryRangeAndTotalTime"), "sSN", false, true);

          actionEpilog(pz_CurrentTraceInfo,"5.1.4","Set CategorizedScorecard.Categories(<LAST>).ShowCategoryRangeAndTotalTime",source_7,target_12);
      }

        /*
         * 5.1.5. Append and Map to
         */
        {
          // To hold the target clipboard property.
          ClipboardProperty targetProperty_1 = null;

          /* Get the target clipboard property. */
          {
            // Fetches the ActionItemDetails list property of the entry appended in 5.1.1. It has
            // to run after that append so that <last> names the new entry and not an older one.
            ClipboardProperty pz_16 = pega.getViaPropRef(".Categories(<last>).ActionItemDetails", pRef_15, pega.findPageWithException("CategorizedScorecard", "PegaAES-Data-Scorecard-Snapshot"), false, false);
            targetProperty_1 = pz_16;
          }

          // To hold the clipboard property which we iterate through.
          ClipboardProperty foreach_prop_1 = null;

          /* Obtain the clipboard property to iterate through. */
          {
            // A null from getIfPresent makes the check below skip the loop, leaving the new
            // category with no detail pages.
            ClipboardProperty pz_17 = myStepPage.getIfPresent("ActionPlan24Hrs");
            foreach_prop_1 = pz_17;
          }

          // The whole loop is traced as one action, with the source list and target property as
          // its operands; the matching epilog follows the loop.
          actionProlog(pz_CurrentTraceInfo,"5.1.5","Append and Map to",foreach_prop_1,targetProperty_1);

          // If we have a clipboard property to iterate through...
          if (foreach_prop_1 != null)
          {
            // Get the iterator to traverse the source property.
            Iterator collectionIt = foreach_prop_1.iterator();
            // 1-based counter. It is published as param.pyForEachCount before each pass and passed
            // to forEach_1, so with three source pages the parameter takes 1, 2 and 3 in turn.
            int currentLoopOffset = 1;
            // Fill the target property with the results.
            while(collectionIt.hasNext())
            {
              // Set the tools pyForEachCount parameter to start with 1.
              tools.putParamValue("pyForEachCount", Integer.toString(currentLoopOffset));

              // Get the next property in the iterator.
              ClipboardPage ctxt_page_2 = ((ClipboardProperty)collectionIt.next()).getPageValue();

              // Records whether the SOURCE push took effect, so the finally block pops SOURCE only
              // after a successful push; the TARGET push below uses the same flag pattern.
              boolean pop_ctxt_page_2 = false;
              try
              {
                ClipboardPage ctxt_page_target_1 = null;
                ctxt_page_target_1 = ctxt_page_2;
                // Push the context source (no-ref) onto the context stack.
                pop_ctxt_page_2 = pega.pushScopedStepContext("SOURCE"
                    ,".ActionPlan24Hrs(<CURRENT>)", ctxt_page_target_1);

                boolean pop_ctxt_page_1 = false;
                try
                {
                  ClipboardPage ctxt_page_1 = null;
                  // Index -1 is passed on every pass to get the target page from
                  // ActionItemDetails. That page becomes the TARGET context that forEach_1 writes
                  // into.
                  ctxt_page_1 = (targetProperty_1.getPageValue(-1));
                  // Push the context target (append and map to) onto the context stack.
                  pop_ctxt_page_1 = pega.pushScopedStepContext("TARGET","CategorizedScorecard.Categories(<LAST>).ActionItemDetails", ctxt_page_1);

                  // forEach_1 reads and writes through the SOURCE and TARGET contexts pushed just
                  // above, so it must run between those pushes and their pops. It receives the
                  // counter and the reference of the source list.
                  int tempNS = forEach_1(currentLoopOffset,foreach_prop_1.getReference(), pz_CurrentTraceInfo);
                  if (tempNS == 2)
                  {
                    traceActionEnd(pz_CurrentTraceInfo,"Exit Data Transform",null);
                    // Leaves the loop with 2, and the finally blocks still pop TARGET and then
                    // SOURCE, so the context stack stays balanced on the exit path.
                    return tempNS;
                  }

                  // Increase the loop offset, could be off the end.
                  currentLoopOffset++;
                }
                finally
                {
                  // Pop the target context off the stack.
                  if (pop_ctxt_page_1)
                  {
                    // Pops in reverse order of pushing: TARGET here, then SOURCE in the outer
                    // finally block.
                    pega.popScopedStepContext("TARGET");
                  }
                }

              }
              finally
              {
                // Pop the source context off the stack.
                if (pop_ctxt_page_2)
                {
                  pega.popScopedStepContext("SOURCE");
                }
              }
            }
          }
        // Closes the 5.1.5 trace action. It is reached after the loop ends without an exit code or
        // exception, or at once when the source list is absent.
        actionEpilog(pz_CurrentTraceInfo,"5.1.5","Append and Map to",foreach_prop_1,targetProperty_1);
      }
    // 0 lets when_2 and perform continue normally.
    return 0;
  }


	/**
	 * Segment arrays for the per-item target properties written by forEach_1 and forEach_2, e.g.
	 * pRef_20 for WorkObjectID and pRef_103 for KPIType. Both loop bodies use the same arrays, so
	 * changing one array changes what both branches write.
	 */
	public static final String[] pRef_20;

	public static final String[] pRef_88;

	public static final String[] pRef_92;

	public static final String[] pRef_100;

	public static final String[] pRef_36;

	public static final String[] pRef_68;

	public static final String[] pRef_80;

	public static final String[] pRef_32;

	public static final String[] pRef_96;

	public static final String[] pRef_44;

	public static final String[] pRef_52;

	public static final String[] pRef_56;

	public static final String[] pRef_76;

	public static final String[] pRef_65;

	public static final String[] pRef_48;

	public static final String[] pRef_24;

	public static final String[] pRef_40;

	public static final String[] pRef_28;

	public static final String[] pRef_84;

	public static final String[] pRef_103;

	/**
	 * Readers for the work-action properties read in the loop bodies. scalarValueQuery_59 reads
	 * KPIType and is resolved twice per item, once for param.KPIType and once for .KPIType.
	 */
	private static final ScalarValueQuery scalarValueQuery_59;

	private static final ScalarValueQuery scalarValueQuery_23;

	/**
	 * Resolves CurrentWeekKPI as a property object rather than as a value, so that
	 * PropertyHasValue can test it before scalarValueQuery_75 reads its text for .TotalImpactTime.
	 */
	private static final PropertyQuery propertyQuery_74;

	private static final ScalarValueQuery scalarValueQuery_87;

	private static final ScalarValueQuery scalarValueQuery_91;

	private static final ScalarValueQuery scalarValueQuery_75;

	private static final ScalarValueQuery scalarValueQuery_79;

	private static final ScalarValueQuery scalarValueQuery_51;

	private static final ScalarValueQuery scalarValueQuery_95;

	private static final ScalarValueQuery scalarValueQuery_35;

	private static final ScalarValueQuery scalarValueQuery_27;

	private static final ScalarValueQuery scalarValueQuery_47;

	private static final ScalarValueQuery scalarValueQuery_83;

	private static final ScalarValueQuery scalarValueQuery_62;

	private static final ScalarValueQuery scalarValueQuery_19;

	private static final ScalarValueQuery scalarValueQuery_31;

	private static final ScalarValueQuery scalarValueQuery_43;

	private static final ScalarValueQuery scalarValueQuery_71;

	private static final ScalarValueQuery scalarValueQuery_39;

	private static final ScalarValueQuery scalarValueQuery_55;

	private static final ScalarValueQuery scalarValueQuery_99;

	/**
	 * Maps one ActionPlan24Hrs page (SOURCE) into one ActionItemDetails page (TARGET). Each set
	 * has the same shape: push a frame on the SOURCE page, point myStepPage at it and read; pop;
	 * push a frame on the TARGET page and write; pop. Keeping the read and the write in separate
	 * frames keeps the source read off the target page, and the finally pops restore myStepPage
	 * between steps. Parameters KPIType, LastOccurred and CDT are rewritten here for each item,
	 * replacing values left by the previous item. It returns 2 if a nested block asks to exit,
	 * else 0.
	 */
	private int forEach_1(int py_EntryPoint, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo)
	{
		ClipboardPage py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.1", "Set .WorkObjectID", py_SrcPg_Current, py_TgtPg_Current);
		// Carries the value from the source frame to the target frame, so it is declared outside
		// both try blocks.
		String sWo = "";
		PRStackFrame pz_SMI = null;
		try
		{
			// Pushes a frame whose step page is the current SOURCE page, named with the source
			// class; the finally block below pops it and restores myStepPage whether or not the
			// read succeeds.
			pz_SMI = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI.getStepPage();
			// pyID of the work action becomes .WorkObjectID on the detail page.
			sWo = scalarValueQuery_19.resolveToString(tools, myStepPage, 'T');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI);
		}
		PRStackFrame pz_SMI1 = null;
		try
		{
			pz_SMI1 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI1.getStepPage();
			// Written while myStepPage is the TARGET detail page.
			pega.setViaPropRef(".WorkObjectID", pRef_20, myStepPage, sWo, "sTN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI1);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.1", "Set .WorkObjectID", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.2", "Set .WorkObjectKey", py_SrcPg_Current, py_TgtPg_Current);
		String sKey = "";
		PRStackFrame pz_SMI2 = null;
		try
		{
			pz_SMI2 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI2.getStepPage();
			// pzInsKey of the work action becomes .WorkObjectKey.
			sKey = scalarValueQuery_23.resolveToString(tools, myStepPage, 'T');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI2);
		}
		PRStackFrame pz_SMI3 = null;
		try
		{
			pz_SMI3 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI3.getStepPage();
			pega.setViaPropRef(".WorkObjectKey", pRef_24, myStepPage, sKey, "sTN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI3);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.2", "Set .WorkObjectKey", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.3", "Set .pyLabel", py_SrcPg_Current, py_TgtPg_Current);
		String sLabel = "";
		PRStackFrame pz_SMI4 = null;
		try
		{
			pz_SMI4 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI4.getStepPage();
			// The source pyLabel is copied unchanged to the detail page's pyLabel.
			sLabel = scalarValueQuery_27.resolveToString(tools, myStepPage, 'T');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI4);
		}
		PRStackFrame pz_SMI5 = null;
		try
		{
			pz_SMI5 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI5.getStepPage();
			pega.setViaPropRef(".pyLabel", pRef_28, myStepPage, sLabel, "sTN64", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI5);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.3", "Set .pyLabel", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.4", "Set .pyDescription", py_SrcPg_Current, py_TgtPg_Current);
		String sDesc = "";
		PRStackFrame pz_SMI6 = null;
		try
		{
			pz_SMI6 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI6.getStepPage();
			// pyDescription is copied unchanged.
			sDesc = scalarValueQuery_31.resolveToString(tools, myStepPage, 'T');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI6);
		}
		PRStackFrame pz_SMI7 = null;
		try
		{
			pz_SMI7 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI7.getStepPage();
			pega.setViaPropRef(".pyDescription", pRef_32, myStepPage, sDesc, "sTN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI7);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.4", "Set .pyDescription", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.5", "Set .StatusWork", py_SrcPg_Current, py_TgtPg_Current);
		String sStats = "";
		PRStackFrame pz_SMI8 = null;
		try
		{
			pz_SMI8 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI8.getStepPage();
			// pyStatusWork on the source is written to .StatusWork, a property with a different
			// name.
			sStats = scalarValueQuery_35.resolveToString(tools, myStepPage, 'T');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI8);
		}
		PRStackFrame pz_SMI9 = null;
		try
		{
			pz_SMI9 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI9.getStepPage();
			pega.setViaPropRef(".StatusWork", pRef_36, myStepPage, sStats, "sTN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI9);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.5", "Set .StatusWork", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.6", "Set .AssignedTo", py_SrcPg_Current, py_TgtPg_Current);
		String sAssigned = "";
		PRStackFrame pz_SMI10 = null;
		try
		{
			pz_SMI10 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI10.getStepPage();
			// pyAssignedOperator on the source goes to .AssignedTo.
			sAssigned = scalarValueQuery_39.resolveToString(tools, myStepPage, 'T');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI10);
		}
		PRStackFrame pz_SMI11 = null;
		try
		{
			pz_SMI11 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI11.getStepPage();
			pega.setViaPropRef(".AssignedTo", pRef_40, myStepPage, sAssigned, "sTN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI11);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.6", "Set .AssignedTo", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.7", "Set .Urgency", py_SrcPg_Current, py_TgtPg_Current);
		int nUrg = 0;
		PRStackFrame pz_SMI12 = null;
		try
		{
			pz_SMI12 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI12.getStepPage();
			// pxUrgencyWork is read with resolveToInt, so .Urgency receives an int value.
			nUrg = scalarValueQuery_43.resolveToInt(tools, myStepPage, 'R');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI12);
		}
		PRStackFrame pz_SMI13 = null;
		try
		{
			pz_SMI13 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI13.getStepPage();
			pega.setViaPropRef(".Urgency", pRef_44, myStepPage, nUrg, "sNN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI13);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.7", "Set .Urgency", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.8", "Set .CurrentWeekOccurrences", py_SrcPg_Current, py_TgtPg_Current);
		int nCurrent = 0;
		PRStackFrame pz_SMI14 = null;
		try
		{
			pz_SMI14 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI14.getStepPage();
			// CurrentWeekOccurrences is read as an int and copied under the same name.
			nCurrent = scalarValueQuery_47.resolveToInt(tools, myStepPage, 'E');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI14);
		}
		PRStackFrame pz_SMI15 = null;
		try
		{
			pz_SMI15 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI15.getStepPage();
			pega.setViaPropRef(".CurrentWeekOccurrences", pRef_48, myStepPage, nCurrent, "sNN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI15);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.8", "Set .CurrentWeekOccurrences", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.9", "Set .LastWeekOccurrences", py_SrcPg_Current, py_TgtPg_Current);
		int nLast = 0;
		PRStackFrame pz_SMI16 = null;
		try
		{
			pz_SMI16 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI16.getStepPage();
			// LastWeekOccurrences is read as an int and copied under the same name.
			nLast = scalarValueQuery_51.resolveToInt(tools, myStepPage, 'E');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI16);
		}
		PRStackFrame pz_SMI17 = null;
		try
		{
			pz_SMI17 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI17.getStepPage();
			pega.setViaPropRef(".LastWeekOccurrences", pRef_52, myStepPage, nLast, "sNN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI17);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.9", "Set .LastWeekOccurrences", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.10", "Set .TrackingReference", py_SrcPg_Current, py_TgtPg_Current);
		String sTrack = "";
		PRStackFrame pz_SMI18 = null;
		try
		{
			pz_SMI18 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI18.getStepPage();
			// TrackingReference is copied as text.
			sTrack = scalarValueQuery_55.resolveToString(tools, myStepPage, 'T');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI18);
		}
		PRStackFrame pz_SMI19 = null;
		try
		{
			pz_SMI19 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI19.getStepPage();
			pega.setViaPropRef(".TrackingReference", pRef_56, myStepPage, sTrack, "sTN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI19);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.10", "Set .TrackingReference", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.12", "Set param.KPIType", py_SrcPg_Current, py_TgtPg_Current);
		String sKPIType = "";
		PRStackFrame pz_SMI20 = null;
		try
		{
			pz_SMI20 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI20.getStepPage();
			// KPIType is stored as param.KPIType rather than on the page because whenCondition_4
			// reads it from the parameters right after this step; it replaces the value left by
			// the previous item.
			sKPIType = scalarValueQuery_59.resolveToString(tools, myStepPage, 'T');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI20);
		}
		PRStackFrame pz_SMI21 = null;
		try
		{
			pz_SMI21 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI21.getStepPage();
			// This writes to the parameters, not to myStepPage, so the target frame around it does
			// not change where the value goes.
			tools.putParamValue("KPIType", 'T', sKPIType);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI21);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.12", "Set param.KPIType", py_SrcPg_Current, py_TgtPg_Current);
		// Chooses how the KPI-per-item fields are filled. when_4 copies CurrentWeekKPI and
		// LastWeekKPI when KPIType equals "Time" ignoring case, and otherwise_2 writes 0 to both.
		// E.g. "TIME" selects when_4, while "Count" or an empty value selects otherwise_2.
		if (whenCondition_4(py_EntryPoint, py_IterationTarget, pz_CurrentTraceInfo))
		{
			py_TgtPg_Current = pega.getScopedStepContext("TARGET");
			actionProlog(pz_CurrentTraceInfo, "5.1.5.13", "When", null, py_TgtPg_Current);
			if (when_4(py_EntryPoint, py_IterationTarget, pz_CurrentTraceInfo) == 2)
			{
				traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
				return 2;
			}
			actionEpilog(pz_CurrentTraceInfo, "5.1.5.13", "When", null, py_TgtPg_Current);
		}
		else
		{
			py_TgtPg_Current = pega.getScopedStepContext("TARGET");
			actionProlog(pz_CurrentTraceInfo, "5.1.5.14", "Otherwise", null, py_TgtPg_Current);
			if (otherwise_2(py_EntryPoint, py_IterationTarget, pz_CurrentTraceInfo) == 2)
			{
				traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
				return 2;
			}
			actionEpilog(pz_CurrentTraceInfo, "5.1.5.14", "Otherwise", null, py_TgtPg_Current);
		}
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.16", "Set param.LastOccurred", py_SrcPg_Current, py_TgtPg_Current);
		String sLastOcc = "";
		PRStackFrame pz_SMI22 = null;
		try
		{
			pz_SMI22 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI22.getStepPage();
			// Day difference between LastEvent and now, from differenceBetweenDays with false and
			// "Default" passed as given. It is turned into text by Integer.toString, and then "-"
			// is replaced with nothing, which drops the sign: a result of -3 becomes "3", and so
			// does a result of 3.
			sLastOcc = (String) pega.resolveMethodCall("replaceAll--(String,String,String)", "replaceAll", null, null, new Object[]
				{ Integer.toString((Integer) pega.resolveMethodCall("differenceBetweenDays--(String,String,boolean,String)", "differenceBetweenDays", null, null, new Object[]
				{ scalarValueQuery_62.resolveToString(tools, myStepPage, 'M'), PRDateFormat.formatIDT(System.currentTimeMillis()), false, "Default" })), "-", "" }
				);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI22);
		}
		PRStackFrame pz_SMI23 = null;
		try
		{
			pz_SMI23 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI23.getStepPage();
			tools.putParamValue("LastOccurred", 'T', sLastOcc);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI23);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.16", "Set param.LastOccurred", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.17", "Set .LastOccurred", py_SrcPg_Current, py_TgtPg_Current);
		String sLastDesc = "";
		PRStackFrame pz_SMI24 = null;
		try
		{
			pz_SMI24 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI24.getStepPage();
			// Turns param.LastOccurred into a phrase: 0 gives "Today", 1 gives "Yesterday", and
			// any other count, e.g. 5, gives "5 days ago". The parameter is read up to three
			// times, and all reads see the value set in 5.1.5.16.
			sLastDesc = tools.getParamAsInteger('T', "LastOccurred") == 0 ? "Today" : tools.getParamAsInteger('T', "LastOccurred") == 1 ? "Yesterday" : tools.getParamValue(
				"LastOccurred") + " days ago";
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI24);
		}
		PRStackFrame pz_SMI25 = null;
		try
		{
			pz_SMI25 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI25.getStepPage();
			pega.setViaPropRef(".LastOccurred", pRef_65, myStepPage, sLastDesc, "sTN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI25);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.17", "Set .LastOccurred", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.18", "Set .LastEvent", py_SrcPg_Current, py_TgtPg_Current);
		String sLastEvent = "";
		PRStackFrame pz_SMI26 = null;
		try
		{
			pz_SMI26 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI26.getStepPage();
			// The raw LastEvent value is also copied, so the detail page keeps the original time
			// in .LastEvent beside the phrase in .LastOccurred.
			sLastEvent = scalarValueQuery_62.resolveToString(tools, myStepPage, 'M');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI26);
		}
		PRStackFrame pz_SMI27 = null;
		try
		{
			pz_SMI27 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI27.getStepPage();
			pega.setViaPropRef(".LastEvent", pRef_68, myStepPage, sLastEvent, "sMN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI27);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.18", "Set .LastEvent", py_SrcPg_Current, py_TgtPg_Current);
		PRStackFrame pz_SMI28 = null;
		try
		{
			// Applies the CalculateReactionPercentage transform to the TARGET page after the
			// fields above have been written to it. The frame points myStepPage at that page, so
			// getClassName supplies the class to look the transform up under. A null page or an
			// empty class falls back to the snapshot class. This step is traced with null source
			// and target.
			pz_SMI28 = pega.pushStackFrame("apply Data Transform", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI28.getStepPage();
			py_SrcPg_Current = null;
			py_TgtPg_Current = null;
			actionProlog(pz_CurrentTraceInfo, "5.1.5.19", "Apply Data Transform CalculateReactionPercentage", py_SrcPg_Current, py_TgtPg_Current);
			String sTC = null;
			if (myStepPage != null)
			{
				sTC = myStepPage.getClassName();
			}
			if (sTC == null || sTC.length() == 0)
			{
				sTC = "PegaAES-Data-Scorecard-Snapshot";
			}
			// Three-entry key: the object class, the transform name and the class to resolve it
			// under.
			StringMap pz_HRT = new HashStringMap(3);
			pz_HRT.putString("pxObjClass", "Rule-Obj-Model");
			pz_HRT.putString("pyModelName", "CalculateReactionPercentage");
			pz_HRT.putString("pyClassName", sTC);
			tools.applyModel(myStepPage, pz_HRT, null);
			actionEpilog(pz_CurrentTraceInfo, "5.1.5.19", "Apply Data Transform CalculateReactionPercentage", py_SrcPg_Current, py_TgtPg_Current);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI28);
		}
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.21", "Set Param.CDT", py_SrcPg_Current, py_TgtPg_Current);
		String sParamC = "";
		PRStackFrame pz_SMI29 = null;
		try
		{
			pz_SMI29 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI29.getStepPage();
			sParamC = scalarValueQuery_71.resolveToString(tools, myStepPage, 'M');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI29);
		}
		PRStackFrame pz_SMI30 = null;
		try
		{
			pz_SMI30 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI30.getStepPage();
			tools.putParamValue("CDT", 'T', sParamC);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI30);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.21", "Set Param.CDT", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.22", "Set .TotalImpactTime", py_SrcPg_Current, py_TgtPg_Current);
		String sImpactTime = "";
		PRStackFrame pz_SMI31 = null;
		try
		{
			pz_SMI31 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI31.getStepPage();
			// Whole part of CurrentWeekKPI as text. If the property has a value, the text before
			// the first '.' goes through toInt, so "12.75" gives "12". If the property has no
			// value, the result is "0". propertyQuery_74 tests that the property is present, and
			// scalarValueQuery_75 reads its text.
			sImpactTime = Integer.toString(
				(Boolean) pega.resolveMethodCall("PropertyHasValue--(ClipboardProperty)", "PropertyHasValue", null, null, new Object[]
				{ propertyQuery_74.resolve(tools, myStepPage) }) ? (Integer) pega.resolveMethodCall(
				"toInt--(String)", "toInt", null, null, new Object[] { pega.resolveMethodCall("whatComesBeforeFirst--(String,char)",
				"whatComesBeforeFirst", null, null, new Object[]
				{ scalarValueQuery_75.resolveToString(tools, myStepPage, 'E'), '.' }
				) }) : 0);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI31);
		}
		PRStackFrame pz_SMI32 = null;
		try
		{
			pz_SMI32 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI32.getStepPage();
			pega.setViaPropRef(".TotalImpactTime", pRef_76, myStepPage, sImpactTime, "sTN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI32);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.22", "Set .TotalImpactTime", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.23", "Set .IsBatchAffected", py_SrcPg_Current, py_TgtPg_Current);
		String sBatch = "";
		PRStackFrame pz_SMI33 = null;
		try
		{
			pz_SMI33 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI33.getStepPage();
			// IsBatchAffected is copied under the same name; the next two steps do the same for
			// IsServiceAffected and IsWebUserAffected.
			sBatch = scalarValueQuery_79.resolveToString(tools, myStepPage, 'S');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI33);
		}
		PRStackFrame pz_SMI34 = null;
		try
		{
			pz_SMI34 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI34.getStepPage();
			pega.setViaPropRef(".IsBatchAffected", pRef_80, myStepPage, sBatch, "sSN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI34);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.23", "Set .IsBatchAffected", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.24", "Set .IsServiceAffected", py_SrcPg_Current, py_TgtPg_Current);
		String sService = "";
		PRStackFrame pz_SMI35 = null;
		try
		{
			pz_SMI35 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI35.getStepPage();
			sService = scalarValueQuery_83.resolveToString(tools, myStepPage, 'S');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI35);
		}
		PRStackFrame pz_SMI36 = null;
		try
		{
			pz_SMI36 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI36.getStepPage();
			pega.setViaPropRef(".IsServiceAffected", pRef_84, myStepPage, sService, "sSN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI36);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.24", "Set .IsServiceAffected", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.25", "Set .IsWebUserAffected", py_SrcPg_Current, py_TgtPg_Current);
		String sWeb = "";
		PRStackFrame pz_SMI37 = null;
		try
		{
			pz_SMI37 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI37.getStepPage();
			sWeb = scalarValueQuery_87.resolveToString(tools, myStepPage, 'S');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI37);
		}
		PRStackFrame pz_SMI38 = null;
		try
		{
			pz_SMI38 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI38.getStepPage();
			pega.setViaPropRef(".IsWebUserAffected", pRef_88, myStepPage, sWeb, "sSN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI38);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.25", "Set .IsWebUserAffected", py_SrcPg_Current, py_TgtPg_Current);
		// Sets .TimeSaved from the hour difference for param.CDT. Under 1.0 gives "New" through
		// when_5. Otherwise, under 24.0 gives an hours-and-minutes text through otherwiseWhen_1.
		// At 24.0 or more neither runs, and this item does not set .TimeSaved. E.g. 0.5 gives
		// "New", 5.25 gives the text, and 30 leaves the field unset.
		if (whenCondition_5(py_EntryPoint, py_IterationTarget, pz_CurrentTraceInfo))
		{
			py_TgtPg_Current = pega.getScopedStepContext("TARGET");
			actionProlog(pz_CurrentTraceInfo, "5.1.5.26", "When", null, py_TgtPg_Current);
			if (when_5(py_EntryPoint, py_IterationTarget, pz_CurrentTraceInfo) == 2)
			{
				traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
				return 2;
			}
			actionEpilog(pz_CurrentTraceInfo, "5.1.5.26", "When", null, py_TgtPg_Current);
		}
		else if (otherwiseWhenCondition_1(py_EntryPoint, py_IterationTarget, pz_CurrentTraceInfo))
		{
			py_TgtPg_Current = pega.getScopedStepContext("TARGET");
			actionProlog(pz_CurrentTraceInfo, "5.1.5.27", "Otherwise When", null, py_TgtPg_Current);
			if (otherwiseWhen_1(py_EntryPoint, py_IterationTarget, pz_CurrentTraceInfo) == 2)
			{
				traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
				return 2;
			}
			actionEpilog(pz_CurrentTraceInfo, "5.1.5.27", "Otherwise When", null, py_TgtPg_Current);
		}
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.28", "Set .PriorityTrend", py_SrcPg_Current, py_TgtPg_Current);
		String sTrend = "";
		PRStackFrame pz_SMI39 = null;
		try
		{
			pz_SMI39 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI39.getStepPage();
			// Sign of pyUrgencyWorkAdjust: above zero gives "Up", below zero gives "Down", and
			// equal to zero gives "Neutral". E.g. 2.5 gives Up, -1 gives Down and 0 gives Neutral.
			// The value is resolved a second time for the below-zero test.
			sTrend = scalarValueQuery_91.resolveToBigDecimal(tools, myStepPage, 'R').compareTo(BigDecimal.ZERO) > 0 ? "Up" : scalarValueQuery_91.resolveToBigDecimal(
				tools, myStepPage, 'R').compareTo(BigDecimal.ZERO) < 0 ? "Down" : "Neutral";
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI39);
		}
		PRStackFrame pz_SMI40 = null;
		try
		{
			pz_SMI40 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI40.getStepPage();
			pega.setViaPropRef(".PriorityTrend", pRef_92, myStepPage, sTrend, "sTN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI40);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.28", "Set .PriorityTrend", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.29", "Set .ImpactedApplication", py_SrcPg_Current, py_TgtPg_Current);
		String sApp = "";
		PRStackFrame pz_SMI41 = null;
		try
		{
			pz_SMI41 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI41.getStepPage();
			// ImpactedApplication is copied as text under the same name.
			sApp = scalarValueQuery_95.resolveToString(tools, myStepPage, 'T');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI41);
		}
		PRStackFrame pz_SMI42 = null;
		try
		{
			pz_SMI42 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI42.getStepPage();
			pega.setViaPropRef(".ImpactedApplication", pRef_96, myStepPage, sApp, "sTN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI42);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.29", "Set .ImpactedApplication", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.30", "Set .ProblemCorrelation", py_SrcPg_Current, py_TgtPg_Current);
		String sProblem = "";
		PRStackFrame pz_SMI43 = null;
		try
		{
			pz_SMI43 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI43.getStepPage();
			// ProblemCorrelation is copied as text under the same name.
			sProblem = scalarValueQuery_99.resolveToString(tools, myStepPage, 'T');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI43);
		}
		PRStackFrame pz_SMI44 = null;
		try
		{
			pz_SMI44 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI44.getStepPage();
			pega.setViaPropRef(".ProblemCorrelation", pRef_100, myStepPage, sProblem, "sTN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI44);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.30", "Set .ProblemCorrelation", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.31", "Set .KPIType", py_SrcPg_Current, py_TgtPg_Current);
		String sKPIType1 = "";
		PRStackFrame pz_SMI45 = null;
		try
		{
			pz_SMI45 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI45.getStepPage();
			sKPIType1 = scalarValueQuery_59.resolveToString(tools, myStepPage, 'T');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI45);
		}
		PRStackFrame pz_SMI46 = null;
		try
		{
			pz_SMI46 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI46.getStepPage();
			pega.setViaPropRef(".KPIType", pRef_103, myStepPage, sKPIType1, "sTN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI46);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.31", "Set .KPIType", py_SrcPg_Current, py_TgtPg_Current);
		// 0 sends the caller's loop on to the next source page.
		return 0;
	}

  // Property references for the target properties
  public static final String[] pRef_107;

  /**
   * Segments for the KPI-per-item and TimeSaved targets, used by both KPI branches and both
   * TimeSaved branches in the two loop bodies.
   */
  public static final String[] pRef_111;

  public static final String[] pRef_119;

  /**
   * Reads LastWeekKPI from the source page for the LastWeekKPIPerActionItem copies in when_4 and
   * when_7.
   */
  private static final ScalarValueQuery scalarValueQuery_110;

  /**
   * Tests param.KPIType against "Time" with equalsIgnoreCase. It first pushes a context-switch
   * frame on the TARGET page, so myStepPage is the detail page while the expression runs, and then
   * pushes a When frame for the indeterminate-condition check. The outer finally block restores
   * myStepPage after the inner finally has run the check.
   */
  private boolean whenCondition_4(int forEachCounter, String iterationTarget, RuleTraceInfo traceInfo) {
    PRStackFrame contextFrame = null;
    try {
      contextFrame = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
      myStepPage = contextFrame.getStepPage();
      boolean checkMessage = true;
      PRStackFrame conditionFrame = pega.pushStackFrame("When", null, false, true);
      try {
        pega.activityStepWhenExpressionProlog(traceInfo, ("@equalsIgnoreCase(param.KPIType,\"Time\")"));
        try {
          boolean conditionResult = false;
          // Matching ignores case, so "time", "Time" and "TIME" all select when_4.
          conditionResult = (Boolean) pega.resolveMethodCall("equalsIgnoreCase--(String,String)", "equalsIgnoreCase", null, null, new Object[]{tools.getParamValue("KPIType"),"Time"});
          pega.activityStepWhenExpressionEpilog(traceInfo, ("@equalsIgnoreCase(param.KPIType,\"Time\")"), conditionResult);
          return conditionResult;
        }
        catch (RuntimeException anyException) {
          oLog.error("Exception caught while evaluating when",anyException);
          throw new IndeterminateConditionalException("@equalsIgnoreCase(param.KPIType,\"Time\") " + anyException.getMessage(), anyException);
        }
      }
      finally {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega,checkMessage,conditionFrame);
      }
    }
    finally {
      myStepPage = pega.popStackFrameAndReturnStepPage(contextFrame);
    }
  }

  /**
   * Copies the two KPI values as decimals for a time-based KPI, each read in a source frame and
   * written in a target frame. An empty source text is treated as 0.00 before BigDecimal.valueOf;
   * otherwise resolveToDouble supplies the number, so "3.5" becomes 3.5. The current-week value is
   * written with type code "sRN.0" and the last-week value with "sRN", as given.
   */
  private int when_4(int forEachCounter, String iterationTarget, RuleTraceInfo traceInfo) {
    ClipboardPage currentWeekSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage currentWeekTargetPage = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(traceInfo, "5.1.5.13.1", "Set .CurrentWeekKPIPerActionItem", currentWeekSourcePage, currentWeekTargetPage);
    BigDecimal currentWeekKpi = null;
    PRStackFrame currentWeekSourceFrame = null;
    try
    {
      currentWeekSourceFrame = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
      myStepPage = currentWeekSourceFrame.getStepPage();
      // An empty source value counts as zero
      currentWeekKpi = BigDecimal.valueOf(scalarValueQuery_75.resolveToString(tools, myStepPage, 'E').equals("") ? 0.00 : scalarValueQuery_75.resolveToDouble(tools, myStepPage, 'E'));
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(currentWeekSourceFrame);
    }
    PRStackFrame currentWeekTargetFrame = null;
    try
    {
      currentWeekTargetFrame = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
      myStepPage = currentWeekTargetFrame.getStepPage();
      // Written while myStepPage is the TARGET detail page, so the decimal lands on the item being
      // built.
      pega.setViaPropRef(".CurrentWeekKPIPerActionItem", pRef_107, myStepPage, currentWeekKpi, "sRN.0", false, true);
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(currentWeekTargetFrame);
    }
    actionEpilog(traceInfo, "5.1.5.13.1", "Set .CurrentWeekKPIPerActionItem", currentWeekSourcePage, currentWeekTargetPage);
    ClipboardPage lastWeekSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage lastWeekTargetPage = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(traceInfo, "5.1.5.13.2", "Set .LastWeekKPIPerActionItem", lastWeekSourcePage, lastWeekTargetPage);
    BigDecimal lastWeekKpi = null;
    PRStackFrame lastWeekSourceFrame = null;
    try
    {
      lastWeekSourceFrame = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
      myStepPage = lastWeekSourceFrame.getStepPage();
      // The same empty-means-zero rule applies to LastWeekKPI through scalarValueQuery_110. The
      // text is resolved once for the emptiness test and again as a double.
      lastWeekKpi = BigDecimal.valueOf(scalarValueQuery_110.resolveToString(tools, myStepPage, 'E').equals("") ? 0.00 : scalarValueQuery_110.resolveToDouble(tools, myStepPage, 'E'));
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(lastWeekSourceFrame);
    }
    PRStackFrame lastWeekTargetFrame = null;
    try
    {
      lastWeekTargetFrame = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
      myStepPage = lastWeekTargetFrame.getStepPage();
      pega.setViaPropRef(".LastWeekKPIPerActionItem", pRef_111, myStepPage, lastWeekKpi, "sRN", false, true);
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(lastWeekTargetFrame);
    }
    actionEpilog(traceInfo, "5.1.5.13.2", "Set .LastWeekKPIPerActionItem", lastWeekSourcePage, lastWeekTargetPage);
    return 0;
  }

  /**
   * Used when KPIType is not "Time". It writes int 0 to both KPI-per-item fields. The source
   * frames are still pushed and popped even though no source value is read, so its frame sequence
   * matches when_4.
   */
  private int otherwise_2(int forEachCounter, String iterationTarget, RuleTraceInfo traceInfo) {
    ClipboardPage currentWeekSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage currentWeekTargetPage = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(traceInfo, "5.1.5.14.1", "Set .CurrentWeekKPIPerActionItem", currentWeekSourcePage, currentWeekTargetPage);
    int currentWeekKpi = 0;
    PRStackFrame currentWeekSourceFrame = null;
    try
    {
      currentWeekSourceFrame = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
      myStepPage = currentWeekSourceFrame.getStepPage();
      currentWeekKpi = 0;
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(currentWeekSourceFrame);
    }
    PRStackFrame currentWeekTargetFrame = null;
    try
    {
      currentWeekTargetFrame = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
      myStepPage = currentWeekTargetFrame.getStepPage();
      pega.setViaPropRef(".CurrentWeekKPIPerActionItem", pRef_107, myStepPage, currentWeekKpi, "sRN.0", false, true);
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(currentWeekTargetFrame);
    }
    actionEpilog(traceInfo, "5.1.5.14.1", "Set .CurrentWeekKPIPerActionItem", currentWeekSourcePage, currentWeekTargetPage);
    ClipboardPage lastWeekSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage lastWeekTargetPage = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(traceInfo, "5.1.5.14.2", "Set .LastWeekKPIPerActionItem", lastWeekSourcePage, lastWeekTargetPage);
    int lastWeekKpi = 0;
    PRStackFrame lastWeekSourceFrame = null;
    try
    {
      lastWeekSourceFrame = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
      myStepPage = lastWeekSourceFrame.getStepPage();
      lastWeekKpi = 0;
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(lastWeekSourceFrame);
    }
    PRStackFrame lastWeekTargetFrame = null;
    try
    {
      lastWeekTargetFrame = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
      myStepPage = lastWeekTargetFrame.getStepPage();
      pega.setViaPropRef(".LastWeekKPIPerActionItem", pRef_111, myStepPage, lastWeekKpi, "sRN", false, true);
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(lastWeekTargetFrame);
    }
    actionEpilog(traceInfo, "5.1.5.14.2", "Set .LastWeekKPIPerActionItem", lastWeekSourcePage, lastWeekTargetPage);
    return 0;
  }

  /**
   * True when the hour difference for param.CDT and the current time, from DateTimeDifference with
   * unit "h", is below 1.0. The Double result is converted to BigDecimal and compared with 1.0, so
   * exactly 1.0 is false and falls through to otherwiseWhenCondition_1. The frames and error
   * handling follow whenCondition_4.
   */
  private boolean whenCondition_5(int forEachCounter, String iterationTarget, RuleTraceInfo traceInfo) {
    PRStackFrame contextFrame = null;
    try
    {
      contextFrame = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
      myStepPage = contextFrame.getStepPage();
      boolean checkMessage = true;
      PRStackFrame conditionFrame = pega.pushStackFrame("When", null, false, true);
      try
      {
        pega.activityStepWhenExpressionProlog(traceInfo, ("@DateTimeDifference(Param.CDT,@CurrentDateTime(),\"h\") &lt; 1.0"));
        try
        {
          boolean conditionResult = false;
          // The current time is formatted with formatIDT at the moment of evaluation, so two
          // conditions evaluated a moment apart can compare against slightly different times.
          conditionResult = BigDecimal.valueOf(((Double) pega.resolveMethodCall("DateTimeDifference--(String,String,String)", "DateTimeDifference", null, null, new Object[]{tools.getParamValue("CDT"),PRDateFormat.formatIDT(System.currentTimeMillis()),"h"})).doubleValue()).compareTo(BigDecimal.valueOf(1.0)) < 0;
          pega.activityStepWhenExpressionEpilog(traceInfo, ("@DateTimeDifference(Param.CDT,@CurrentDateTime(),\"h\") &lt; 1.0"), conditionResult);
          return conditionResult;
        }
        catch (RuntimeException anyException)
        {
          oLog.error("Exception caught while evaluating when",anyException);
          throw new IndeterminateConditionalException("@DateTimeDifference(Param.CDT,@CurrentDateTime(),\"h\") &lt; 1.0 " + anyException.getMessage(), anyException);
        }
      }
      finally
      {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega,checkMessage,conditionFrame);
      }
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(contextFrame);
    }
  }

  /**
   * Writes the literal "New" to .TimeSaved for an item under an hour old. The value is a constant,
   * yet a source frame is pushed and popped as in the other sets.
   */
  private int when_5(int forEachCounter, String iterationTarget, RuleTraceInfo traceInfo) {
    ClipboardPage currentWeekSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage currentWeekTargetPage = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(traceInfo, "5.1.5.26.1", "Set .TimeSaved", currentWeekSourcePage, currentWeekTargetPage);
    String timeSaved = "";
    PRStackFrame currentWeekSourceFrame = null;
    try
    {
      currentWeekSourceFrame = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
      myStepPage = currentWeekSourceFrame.getStepPage();
      timeSaved = "New";
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(currentWeekSourceFrame);
    }
    PRStackFrame currentWeekTargetFrame = null;
    try
    {
      currentWeekTargetFrame = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
      myStepPage = currentWeekTargetFrame.getStepPage();
      pega.setViaPropRef(".TimeSaved", pRef_119, myStepPage, timeSaved, "sTN", false, true);
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(currentWeekTargetFrame);
    }
    actionEpilog(traceInfo, "5.1.5.26.1", "Set .TimeSaved", currentWeekSourcePage, currentWeekTargetPage);
    return 0;
  }

  /**
   * Same test as whenCondition_5 with a limit of 24.0. It runs only after the 1-hour test has
   * failed, so it selects differences from 1.0 up to but not including 24.0; e.g. 23.9 is true and
   * 24.0 is false.
   */
  private boolean otherwiseWhenCondition_1(int forEachCounter, String iterationTarget, RuleTraceInfo traceInfo) {
    PRStackFrame contextFrame = null;
    try
    {
      contextFrame = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
      myStepPage = contextFrame.getStepPage();
      boolean checkMessage = true;
      PRStackFrame conditionFrame = pega.pushStackFrame("When", null, false, true);
      try
      {
        pega.activityStepWhenExpressionProlog(traceInfo, ("@DateTimeDifference(Param.CDT,@CurrentDateTime(),\"h\") &lt; 24.0"));
        try
        {
          boolean conditionResult = false;
          conditionResult = BigDecimal.valueOf(((Double) pega.resolveMethodCall("DateTimeDifference--(String,String,String)", "DateTimeDifference", null, null, new Object[]{tools.getParamValue("CDT"),PRDateFormat.formatIDT(System.currentTimeMillis()),"h"})).doubleValue()).compareTo(BigDecimal.valueOf(24.0)) < 0;
          pega.activityStepWhenExpressionEpilog(traceInfo, ("@DateTimeDifference(Param.CDT,@CurrentDateTime(),\"h\") &lt; 24.0"), conditionResult);
          return conditionResult;
        }
        catch (RuntimeException anyException)
        {
          oLog.error("Exception caught while evaluating when",anyException);
          throw new IndeterminateConditionalException("@DateTimeDifference(Param.CDT,@CurrentDateTime(),\"h\") &lt; 24.0 " + anyException.getMessage(), anyException);
        }
      }
      finally
      {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega,checkMessage,conditionFrame);
      }
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(contextFrame);
    }
  }

    /**
     * Builds the .TimeSaved text from pxCreateDateTime, read directly from the source page rather
     * than from param.CDT. The text is the hour difference through Double.toString, then " HR ",
     * then the minute difference modulo 60 formatted by BigDecimal.format(-1, -1), then " MIN".
     * The result goes to replaceAll with ".0" and an empty replacement. E.g. a minute difference
     * of 330 contributes a remainder of 30. The current time is formatted separately for the hour
     * call and the minute call.
     */
    private int otherwiseWhen_1(final int forEachCounter, final String py_IterationTarget, final RuleTraceInfo pz_CurrentTraceInfo) {
        ClipboardPage source = pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage target = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "5.1.5.27.1", "Set .TimeSaved", source, target);
        final String timeSaved;
        String string;
        PRStackFrame sf = null;
        try {
            sf = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
            myStepPage = sf.getStepPage();
            // Builds "<hours> HR <minutes> MIN" from the elapsed time and strips ".0"
            string = (String)pega.resolveMethodCall("replaceAll--(String,String,String)", "replaceAll", null, null,
                    new Object[]{new StringBuilder(Double.toString(((Double)pega.resolveMethodCall("DateTimeDifference--(String,String,String)", "DateTimeDifference", null, null,
                                            new Object[]{scalarValueQuery_71.resolveToString(tools, myStepPage, 'M'), PRDateFormat.formatIDT(System.currentTimeMillis()), "h"})).doubleValue()))
                            .append(" HR ").append(BigDecimal.valueOf(((Double)pega.resolveMethodCall("DateTimeDifference--(String,String,String)", "DateTimeDifference", null, null,
                                            new Object[]{scalarValueQuery_71.resolveToString(tools, myStepPage, 'M'), PRDateFormat.formatIDT(System.currentTimeMillis()), "m"})).doubleValue())
                            .remainder(BigDecimal.valueOf(60L)).format(-1, -1)).append(" MIN").toString(), ".0", ""});
        } finally {
            myStepPage = pega.popStackFrameAndReturnStepPage(sf);
        }
        // Assigned after the finally block, so the final local receives the built text only when
        // the source read completed without throwing.
        timeSaved = string;
        PRStackFrame sf2 = null;
        try {
            sf2 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage = sf2.getStepPage();
            pega.setViaPropRef(".TimeSaved", pRef_119, myStepPage, timeSaved, "sTN", false, true);
        } finally {
            myStepPage = pega.popStackFrameAndReturnStepPage(sf2);
        }
        actionEpilog(pz_CurrentTraceInfo, "5.1.5.27.1", "Set .TimeSaved", source, target);
        return 0;
    }

    /**
     * Branch for a specific source application. It runs when_6 only if
     * ActionPlanByApplication24Hrs has pages, as when_2 does for the other list, and returns 2 if
     * when_6 asks to exit, else 0.
     */
    private int otherwise_1(final RuleTraceInfo pz_CurrentTraceInfo) {
        if (this.whenCondition_6(pz_CurrentTraceInfo)) {
            ClipboardPage target = pega.getScopedStepContext("TARGET");
            actionProlog(pz_CurrentTraceInfo, "6.1", "When", null, target);
            if (this.when_6(pz_CurrentTraceInfo) == 2) {
                this.traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                return 2;
            }
            actionEpilog(pz_CurrentTraceInfo, "6.1", "When", null, target);
        }
        return 0;
    }

    /**
     * Counts ActionPlanByApplication24Hrs on myStepPage with LengthOfPageList and tests whether
     * the count is above zero. The result is kept in a local and returned after the finally block.
     * A failure throws before that return, so false comes back only from a count that is not above
     * zero.
     */
    private boolean whenCondition_6(RuleTraceInfo pz_CurrentTraceInfo) {
        boolean result = false;
        boolean checkMessage = true;
        PRStackFrame conditionFrame = pega.pushStackFrame("When", null, false, true);
        try {
            String atWhenExpression = "@LengthOfPageList(.ActionPlanByApplication24Hrs)&gt;0";
            pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo,atWhenExpression);
            try {
                // The Integer result is auto-unboxed for the comparison; a null result would throw
                // NullPointerException, which the catch wraps like any other runtime failure.
                result = (Integer)pega.resolveMethodCall("LengthOfPageList--(ClipboardProperty)", "LengthOfPageList", null, null, new Object[]{myStepPage.getProperty("ActionPlanByApplication24Hrs")}) > 0;
                pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,atWhenExpression,result);

            } catch (RuntimeException anyException) {
                this.oLog.error("Exception caught while evaluating when", anyException);
                throw new IndeterminateConditionalException("@LengthOfPageList(.ActionPlanByApplication24Hrs)&gt;0 " + anyException.getMessage(), anyException);
            }

        } finally {
            FUAUtil.activityPreTranIndeterminateConditionalCheck(pega,checkMessage,conditionFrame);}
        return result;
    }

    /**
     * Same category build as when_3, but driven by ActionPlanByApplication24Hrs and forEach_2. It
     * appends a Categories entry labelled from param.CategoryLabel, fills the next three fields on
     * <last>, then maps each source page into that entry's ActionItemDetails. The trace steps are
     * numbered 6.1.x here.
     */
    private int when_6(final RuleTraceInfo pz_CurrentTraceInfo) {
        ClipboardPage labelSource = pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage labelTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "6.1.1", "Set CategorizedScorecard.Categories(<APPEND>).pyLabel", labelSource, labelTarget);
        pega.setViaPropRef(".Categories(<append>).pyLabel", pRef_11, pega.findPageWithException("CategorizedScorecard", "PegaAES-Data-Scorecard-Snapshot"), tools.getParamValue("CategoryLabel"), "sTN64", false, true);
        actionEpilog(pz_CurrentTraceInfo, "6.1.1", "Set CategorizedScorecard.Categories(<APPEND>).pyLabel", labelSource, labelTarget);
        ClipboardPage reactionSource = pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage reactionTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "6.1.2", "Set CategorizedScorecard.Categories(<LAST>).ReactionTimeOrImpactLabel", reactionSource, reactionTarget);
        pega.setViaPropRef(".Categories(<last>).ReactionTimeOrImpactLabel", pRef_12, pega.findPageWithException("CategorizedScorecard", "PegaAES-Data-Scorecard-Snapshot"), tools.getParamValue("ReactionImpactLabel"), "sTN", false, true);
        actionEpilog(pz_CurrentTraceInfo, "6.1.2", "Set CategorizedScorecard.Categories(<LAST>).ReactionTimeOrImpactLabel", reactionSource, reactionTarget);
        ClipboardPage colorSource = pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage colorTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "6.1.3", "Set CategorizedScorecard.Categories(<LAST>).RowNumberColor", colorSource, colorTarget);
        pega.setViaPropRef(".Categories(<last>).RowNumberColor", pRef_13, pega.findPageWithException("CategorizedScorecard", "PegaAES-Data-Scorecard-Snapshot"), tools.getParamValue("CategoryColor"), "sTN", false, true);
        actionEpilog(pz_CurrentTraceInfo, "6.1.3", "Set CategorizedScorecard.Categories(<LAST>).RowNumberColor", colorSource, colorTarget);
        ClipboardPage rangeSource = pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage rangeTarget = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "6.1.4", "Set CategorizedScorecard.Categories(<LAST>).ShowCategoryRangeAndTotalTime", rangeSource, rangeTarget);
        pega.setViaPropRef(".Categories(<last>).ShowCategoryRangeAndTotalTime", pRef_14, pega.findPageWithException("CategorizedScorecard", "PegaAES-Data-Scorecard-Snapshot"), tools.getParamValue("ShowCategoryRangeAndTotalTime"), "sSN", false, true);
        actionEpilog(pz_CurrentTraceInfo, "6.1.4", "Set CategorizedScorecard.Categories(<LAST>).ShowCategoryRangeAndTotalTime", rangeSource, rangeTarget);
        ClipboardProperty targetProperty = null;
        // Must follow the <append> in 6.1.1 so that <last> resolves to the new entry's
        // ActionItemDetails.
        final ClipboardProperty actionItemDetails = pega.getViaPropRef(".Categories(<last>).ActionItemDetails", pRef_15, pega.findPageWithException("CategorizedScorecard", "PegaAES-Data-Scorecard-Snapshot"), false, false);
        targetProperty = actionItemDetails;
        ClipboardProperty foreachProperty = null;
        ClipboardProperty actionPlans = myStepPage.getIfPresent("ActionPlanByApplication24Hrs");
        foreachProperty = actionPlans;
        actionProlog(pz_CurrentTraceInfo, "6.1.5", "Append and Map to", foreachProperty, targetProperty);
        if (foreachProperty != null) {
            Iterator py_p0_cpp_ForEachLoopIterator = foreachProperty.iterator();
            // 1-based counter published as param.pyForEachCount before each call; e.g. the second
            // source page sees 2.
            int py_ForEachCounter = 1;
            while (py_p0_cpp_ForEachLoopIterator.hasNext()) {
                tools.putParamValue("pyForEachCount", Integer.toString(py_ForEachCounter));
                ClipboardProperty currentEntry = (ClipboardProperty)py_p0_cpp_ForEachLoopIterator.next();
                ClipboardPage currentPage = currentEntry.getPageValue();
                boolean sourcePushed = false;
                try {
                    ClipboardPage tmp = null;
                    tmp = currentPage;
                    // The flag records the push, so the finally block pops SOURCE only after a
                    // push that took effect.
                    sourcePushed = pega.pushScopedStepContext("SOURCE", ".ActionPlanByApplication24Hrs(<CURRENT>)", tmp);
                    boolean targetPushed = false;
                    try {
                        ClipboardPage targetPage = null;
                        // Index -1 again; the page returned becomes TARGET for forEach_2's writes.
                        targetPage = targetProperty.getPageValue(-1);
                        targetPushed = pega.pushScopedStepContext("TARGET", "CategorizedScorecard.Categories(<LAST>).ActionItemDetails", targetPage);
                        if (this.forEach_2(py_ForEachCounter, foreachProperty.getReference(), pz_CurrentTraceInfo) == 2) {
                            this.traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                            // On exit, the finally blocks pop TARGET and then SOURCE before the 2
                            // reaches otherwise_1.
                            return 2;
                        } else {
                            ++py_ForEachCounter;
                        }
                    } finally {
                        if (targetPushed) {
                            pega.popScopedStepContext("TARGET");
                        }
                    }
                } finally {
                    if (sourcePushed) {
                        pega.popScopedStepContext("SOURCE");
                    }
                }
            }
        }
        // Reached after the loop, or at once when the source list is absent.
        actionEpilog(pz_CurrentTraceInfo, "6.1.5", "Append and Map to", foreachProperty, targetProperty);
        return 0;
    }

  /**
   * Per-item mapping for the per-application list. It writes the same properties in the same order
   * as forEach_1, but its nested blocks are whenCondition_7 with when_7 or otherwise_3, and
   * whenCondition_8 with when_8 or otherwiseWhenCondition_2 and otherwiseWhen_2. The two methods
   * share the pRef arrays and queries but no code, so a mapping changed in one stays as it was in
   * the other.
   */
  private int forEach_2(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo) {
    // --- Set .WorkObjectID ---
    ClipboardPage workObjectIdSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    // Contexts for tracing 6.1.5.1. The SOURCE page is the per-application entry that when_6
    // pushed for this pass.
    ClipboardPage workObjectIdTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.1", "Set .WorkObjectID", workObjectIdSource, workObjectIdTarget);
    String workObjectIdValue = "";
    PRStackFrame workObjectIdSourceFrame = null;
    try {
      workObjectIdSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = workObjectIdSourceFrame.getStepPage();
      // pyID is read while myStepPage is the source page.
      workObjectIdValue = scalarValueQuery_19.resolveToString(this.tools, this.myStepPage, 'T');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(workObjectIdSourceFrame);
    }
    PRStackFrame workObjectIdTargetFrame = null;
    try {
      workObjectIdTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = workObjectIdTargetFrame.getStepPage();
      // Written while myStepPage is the detail page pushed as TARGET.
      this.pega.setViaPropRef(".WorkObjectID", pRef_20, this.myStepPage, workObjectIdValue, "sTN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(workObjectIdTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.1", "Set .WorkObjectID", workObjectIdSource, workObjectIdTarget);

    // --- Set .WorkObjectKey ---
    ClipboardPage workObjectKeySource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage workObjectKeyTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.2", "Set .WorkObjectKey", workObjectKeySource, workObjectKeyTarget);
    String workObjectKeyValue = "";
    PRStackFrame workObjectKeySourceFrame = null;
    try {
      workObjectKeySourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = workObjectKeySourceFrame.getStepPage();
      // pzInsKey of the work action becomes .WorkObjectKey.
      workObjectKeyValue = scalarValueQuery_23.resolveToString(this.tools, this.myStepPage, 'T');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(workObjectKeySourceFrame);
    }
    PRStackFrame workObjectKeyTargetFrame = null;
    try {
      workObjectKeyTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = workObjectKeyTargetFrame.getStepPage();
      this.pega.setViaPropRef(".WorkObjectKey", pRef_24, this.myStepPage, workObjectKeyValue, "sTN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(workObjectKeyTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.2", "Set .WorkObjectKey", workObjectKeySource, workObjectKeyTarget);

    // --- Set .pyLabel ---
    ClipboardPage labelSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage labelTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.3", "Set .pyLabel", labelSource, labelTarget);
    String labelValue = "";
    PRStackFrame labelSourceFrame = null;
    try {
      labelSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = labelSourceFrame.getStepPage();
      // The source pyLabel is copied unchanged.
      labelValue = scalarValueQuery_27.resolveToString(this.tools, this.myStepPage, 'T');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(labelSourceFrame);
    }
    PRStackFrame labelTargetFrame = null;
    try {
      labelTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = labelTargetFrame.getStepPage();
      this.pega.setViaPropRef(".pyLabel", pRef_28, this.myStepPage, labelValue, "sTN64", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(labelTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.3", "Set .pyLabel", labelSource, labelTarget);

    // --- Set .pyDescription ---
    ClipboardPage descriptionSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage descriptionTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.4", "Set .pyDescription", descriptionSource, descriptionTarget);
    String descriptionValue = "";
    PRStackFrame descriptionSourceFrame = null;
    try {
      descriptionSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = descriptionSourceFrame.getStepPage();
      // pyDescription is copied unchanged.
      descriptionValue = scalarValueQuery_31.resolveToString(this.tools, this.myStepPage, 'T');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(descriptionSourceFrame);
    }
    PRStackFrame descriptionTargetFrame = null;
    try {
      descriptionTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = descriptionTargetFrame.getStepPage();
      this.pega.setViaPropRef(".pyDescription", pRef_32, this.myStepPage, descriptionValue, "sTN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(descriptionTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.4", "Set .pyDescription", descriptionSource, descriptionTarget);

    // --- Set .StatusWork ---
    ClipboardPage statusWorkSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage statusWorkTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.5", "Set .StatusWork", statusWorkSource, statusWorkTarget);
    String statusWorkValue = "";
    PRStackFrame statusWorkSourceFrame = null;
    try {
      statusWorkSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = statusWorkSourceFrame.getStepPage();
      // pyStatusWork is written to .StatusWork.
      statusWorkValue = scalarValueQuery_35.resolveToString(this.tools, this.myStepPage, 'T');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(statusWorkSourceFrame);
    }
    PRStackFrame statusWorkTargetFrame = null;
    try {
      statusWorkTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = statusWorkTargetFrame.getStepPage();
      this.pega.setViaPropRef(".StatusWork", pRef_36, this.myStepPage, statusWorkValue, "sTN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(statusWorkTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.5", "Set .StatusWork", statusWorkSource, statusWorkTarget);

    // --- Set .AssignedTo ---
    ClipboardPage assignedToSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage assignedToTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.6", "Set .AssignedTo", assignedToSource, assignedToTarget);
    String assignedToValue = "";
    PRStackFrame assignedToSourceFrame = null;
    try {
      assignedToSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = assignedToSourceFrame.getStepPage();
      // pyAssignedOperator goes to .AssignedTo.
      assignedToValue = scalarValueQuery_39.resolveToString(this.tools, this.myStepPage, 'T');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(assignedToSourceFrame);
    }
    PRStackFrame assignedToTargetFrame = null;
    try {
      assignedToTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = assignedToTargetFrame.getStepPage();
      this.pega.setViaPropRef(".AssignedTo", pRef_40, this.myStepPage, assignedToValue, "sTN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(assignedToTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.6", "Set .AssignedTo", assignedToSource, assignedToTarget);

    // --- Set .Urgency ---
    ClipboardPage urgencySource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage urgencyTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.7", "Set .Urgency", urgencySource, urgencyTarget);
    int urgencyValue = 0;
    PRStackFrame urgencySourceFrame = null;
    try {
      urgencySourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = urgencySourceFrame.getStepPage();
      // pxUrgencyWork is read with resolveToInt before being written as .Urgency.
      urgencyValue = scalarValueQuery_43.resolveToInt(this.tools, this.myStepPage, 'R');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(urgencySourceFrame);
    }
    PRStackFrame urgencyTargetFrame = null;
    try {
      urgencyTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = urgencyTargetFrame.getStepPage();
      this.pega.setViaPropRef(".Urgency", pRef_44, this.myStepPage, urgencyValue, "sNN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(urgencyTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.7", "Set .Urgency", urgencySource, urgencyTarget);

    // --- Set .CurrentWeekOccurrences ---
    ClipboardPage currentWeekOccurrencesSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage currentWeekOccurrencesTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.8", "Set .CurrentWeekOccurrences", currentWeekOccurrencesSource, currentWeekOccurrencesTarget);
    int currentWeekOccurrencesValue = 0;
    PRStackFrame currentWeekOccurrencesSourceFrame = null;
    try {
      currentWeekOccurrencesSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = currentWeekOccurrencesSourceFrame.getStepPage();
      // CurrentWeekOccurrences is read as an int and copied.
      currentWeekOccurrencesValue = scalarValueQuery_47.resolveToInt(this.tools, this.myStepPage, 'E');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(currentWeekOccurrencesSourceFrame);
    }
    PRStackFrame currentWeekOccurrencesTargetFrame = null;
    try {
      currentWeekOccurrencesTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = currentWeekOccurrencesTargetFrame.getStepPage();
      this.pega.setViaPropRef(".CurrentWeekOccurrences", pRef_48, this.myStepPage, currentWeekOccurrencesValue, "sNN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(currentWeekOccurrencesTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.8", "Set .CurrentWeekOccurrences", currentWeekOccurrencesSource, currentWeekOccurrencesTarget);

    // --- Set .LastWeekOccurrences ---
    ClipboardPage lastWeekOccurrencesSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage lastWeekOccurrencesTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.9", "Set .LastWeekOccurrences", lastWeekOccurrencesSource, lastWeekOccurrencesTarget);
    int lastWeekOccurrencesValue = 0;
    PRStackFrame lastWeekOccurrencesSourceFrame = null;
    try {
      lastWeekOccurrencesSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = lastWeekOccurrencesSourceFrame.getStepPage();
      // LastWeekOccurrences is read as an int and copied.
      lastWeekOccurrencesValue = scalarValueQuery_51.resolveToInt(this.tools, this.myStepPage, 'E');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(lastWeekOccurrencesSourceFrame);
    }
    PRStackFrame lastWeekOccurrencesTargetFrame = null;
    try {
      lastWeekOccurrencesTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = lastWeekOccurrencesTargetFrame.getStepPage();
      this.pega.setViaPropRef(".LastWeekOccurrences", pRef_52, this.myStepPage, lastWeekOccurrencesValue, "sNN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(lastWeekOccurrencesTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.9", "Set .LastWeekOccurrences", lastWeekOccurrencesSource, lastWeekOccurrencesTarget);

    // --- Set .TrackingReference ---
    ClipboardPage trackingReferenceSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage trackingReferenceTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.10", "Set .TrackingReference", trackingReferenceSource, trackingReferenceTarget);
    String trackingReferenceValue = "";
    PRStackFrame trackingReferenceSourceFrame = null;
    try {
      trackingReferenceSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = trackingReferenceSourceFrame.getStepPage();
      // TrackingReference is copied as text.
      trackingReferenceValue = scalarValueQuery_55.resolveToString(this.tools, this.myStepPage, 'T');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(trackingReferenceSourceFrame);
    }
    PRStackFrame trackingReferenceTargetFrame = null;
    try {
      trackingReferenceTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = trackingReferenceTargetFrame.getStepPage();
      this.pega.setViaPropRef(".TrackingReference", pRef_56, this.myStepPage, trackingReferenceValue, "sTN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(trackingReferenceTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.10", "Set .TrackingReference", trackingReferenceSource, trackingReferenceTarget);

    // --- Set param.KPIType ---
    ClipboardPage kpiTypeParamSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage kpiTypeParamTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.12", "Set param.KPIType", kpiTypeParamSource, kpiTypeParamTarget);
    String kpiTypeParamValue = "";
    PRStackFrame kpiTypeParamSourceFrame = null;
    try {
      kpiTypeParamSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = kpiTypeParamSourceFrame.getStepPage();
      // KPIType goes to param.KPIType so that whenCondition_7 can read it right after; this
      // replaces the previous item's value.
      kpiTypeParamValue = scalarValueQuery_59.resolveToString(this.tools, this.myStepPage, 'T');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(kpiTypeParamSourceFrame);
    }
    PRStackFrame kpiTypeParamTargetFrame = null;
    try {
      kpiTypeParamTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = kpiTypeParamTargetFrame.getStepPage();
      this.tools.putParamValue("KPIType", 'T', kpiTypeParamValue);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(kpiTypeParamTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.12", "Set param.KPIType", kpiTypeParamSource, kpiTypeParamTarget);

    // --- When / Otherwise ---
    if (this.whenCondition_7(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
      // KPI-per-item branch: whenCondition_7 true runs when_7, which copies the decimals; false
      // runs otherwise_3, which writes zeros.
      ClipboardPage when7Target = this.pega.getScopedStepContext("TARGET");
      this.actionProlog(pz_CurrentTraceInfo, "6.1.5.13", "When", null, when7Target);
      if (this.when_7(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo) == 2) {
        this.traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
        return 2;
      }
      this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.13", "When", null, when7Target);
    } else {
      ClipboardPage otherwise3Target = this.pega.getScopedStepContext("TARGET");
      this.actionProlog(pz_CurrentTraceInfo, "6.1.5.14", "Otherwise", null, otherwise3Target);
      if (this.otherwise_3(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo) == 2) {
        this.traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
        return 2;
      }
      this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.14", "Otherwise", null, otherwise3Target);
    }

    // --- Set param.LastOccurred ---
    ClipboardPage lastOccurredParamSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage lastOccurredParamTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.16", "Set param.LastOccurred", lastOccurredParamSource, lastOccurredParamTarget);
    String lastOccurredParamValue = "";
    PRStackFrame lastOccurredParamSourceFrame = null;
    try {
      lastOccurredParamSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = lastOccurredParamSourceFrame.getStepPage();
      // Same day-difference text as forEach_1. The sign is dropped by replacing "-", so -4 and 4
      // both give "4".
      lastOccurredParamValue = (String)this.pega.resolveMethodCall("replaceAll--(String,String,String)", "replaceAll", null, null, new Object[] {Integer.toString(((Integer)this.pega.resolveMethodCall("differenceBetweenDays--(String,String,boolean,String)", "differenceBetweenDays", null, null, new Object[] {scalarValueQuery_62.resolveToString(this.tools, this.myStepPage, 'M'), PRDateFormat.formatIDT(System.currentTimeMillis()), Boolean.FALSE, "Default"})).intValue()), "-", ""});
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(lastOccurredParamSourceFrame);
    }
    PRStackFrame lastOccurredParamTargetFrame = null;
    try {
      lastOccurredParamTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = lastOccurredParamTargetFrame.getStepPage();
      this.tools.putParamValue("LastOccurred", 'T', lastOccurredParamValue);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(lastOccurredParamTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.16", "Set param.LastOccurred", lastOccurredParamSource, lastOccurredParamTarget);

    // --- Set .LastOccurred ---
    ClipboardPage lastOccurredSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage lastOccurredTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.17", "Set .LastOccurred", lastOccurredSource, lastOccurredTarget);
    String lastOccurredValue = "";
    PRStackFrame lastOccurredSourceFrame = null;
    try {
      lastOccurredSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = lastOccurredSourceFrame.getStepPage();
      lastOccurredValue = this.tools.getParamAsInteger('T', "LastOccurred") == 0 ? "Today" : (this.tools.getParamAsInteger('T', "LastOccurred") == 1 ? "Yesterday" : new StringBuilder(String.valueOf(this.tools.getParamValue("LastOccurred"))).append(" days ago").toString());
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(lastOccurredSourceFrame);
    }
    PRStackFrame lastOccurredTargetFrame = null;
    try {
      lastOccurredTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = lastOccurredTargetFrame.getStepPage();
      this.pega.setViaPropRef(".LastOccurred", pRef_65, this.myStepPage, lastOccurredValue, "sTN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(lastOccurredTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.17", "Set .LastOccurred", lastOccurredSource, lastOccurredTarget);

    // --- Set .LastEvent ---
    ClipboardPage lastEventSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage lastEventTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.18", "Set .LastEvent", lastEventSource, lastEventTarget);
    String lastEventValue = "";
    PRStackFrame lastEventSourceFrame = null;
    try {
      lastEventSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = lastEventSourceFrame.getStepPage();
      // The raw LastEvent is kept alongside the phrase.
      lastEventValue = scalarValueQuery_62.resolveToString(this.tools, this.myStepPage, 'M');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(lastEventSourceFrame);
    }
    PRStackFrame lastEventTargetFrame = null;
    try {
      lastEventTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = lastEventTargetFrame.getStepPage();
      this.pega.setViaPropRef(".LastEvent", pRef_68, this.myStepPage, lastEventValue, "sMN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(lastEventTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.18", "Set .LastEvent", lastEventSource, lastEventTarget);

    // --- Apply Data Transform CalculateReactionPercentage ---
    PRStackFrame applyTransformFrame = null;
    try {
      // Applies CalculateReactionPercentage to the TARGET detail page after the fields above are
      // set. The class comes from the page, with the snapshot class used when the page is null or
      // its class is empty.
      applyTransformFrame = this.pega.pushStackFrame("apply Data Transform", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = applyTransformFrame.getStepPage();
      this.actionProlog(pz_CurrentTraceInfo, "6.1.5.19", "Apply Data Transform CalculateReactionPercentage", null, null);
      String modelClass = null;
      if (this.myStepPage != null) {
        modelClass = this.myStepPage.getClassName();
      }
      if (modelClass == null || modelClass.length() == 0) {
        modelClass = "PegaAES-Data-Scorecard-Snapshot";
      }
      StringMap modelKey = new HashStringMap(3);
      modelKey.putString("pxObjClass", "Rule-Obj-Model");
      modelKey.putString("pyModelName", "CalculateReactionPercentage");
      modelKey.putString("pyClassName", modelClass);
      this.tools.applyModel(this.myStepPage, modelKey, null);
      this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.19", "Apply Data Transform CalculateReactionPercentage", null, null);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(applyTransformFrame);
    }

    // --- Set Param.CDT ---
    ClipboardPage cdtSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage cdtTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.21", "Set Param.CDT", cdtSource, cdtTarget);
    String cdtValue = "";
    PRStackFrame cdtSourceFrame = null;
    try {
      cdtSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = cdtSourceFrame.getStepPage();
      // pxCreateDateTime goes to param.CDT for the TimeSaved conditions that follow 6.1.5.25.
      cdtValue = scalarValueQuery_71.resolveToString(this.tools, this.myStepPage, 'M');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(cdtSourceFrame);
    }
    PRStackFrame cdtTargetFrame = null;
    try {
      cdtTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = cdtTargetFrame.getStepPage();
      this.tools.putParamValue("CDT", 'T', cdtValue);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(cdtTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.21", "Set Param.CDT", cdtSource, cdtTarget);

    // --- Set .TotalImpactTime ---
    ClipboardPage totalImpactTimeSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage totalImpactTimeTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.22", "Set .TotalImpactTime", totalImpactTimeSource, totalImpactTimeTarget);
    String totalImpactTimeValue = "";
    PRStackFrame totalImpactTimeSourceFrame = null;
    try {
      totalImpactTimeSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = totalImpactTimeSourceFrame.getStepPage();
      // Whole part of CurrentWeekKPI, or 0 when the property has no value; e.g. "8.4" gives "8".
      totalImpactTimeValue = Integer.toString(((Boolean)this.pega.resolveMethodCall("PropertyHasValue--(ClipboardProperty)", "PropertyHasValue", null, null, new Object[] {propertyQuery_74.resolve(this.tools, this.myStepPage)})).booleanValue() ? ((Integer)this.pega.resolveMethodCall("toInt--(String)", "toInt", null, null, new Object[] {this.pega.resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null, null, new Object[] {scalarValueQuery_75.resolveToString(this.tools, this.myStepPage, 'E'), Character.valueOf('.')})})).intValue() : 0);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(totalImpactTimeSourceFrame);
    }
    PRStackFrame totalImpactTimeTargetFrame = null;
    try {
      totalImpactTimeTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = totalImpactTimeTargetFrame.getStepPage();
      this.pega.setViaPropRef(".TotalImpactTime", pRef_76, this.myStepPage, totalImpactTimeValue, "sTN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(totalImpactTimeTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.22", "Set .TotalImpactTime", totalImpactTimeSource, totalImpactTimeTarget);

    // --- Set .IsBatchAffected ---
    ClipboardPage isBatchAffectedSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage isBatchAffectedTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.23", "Set .IsBatchAffected", isBatchAffectedSource, isBatchAffectedTarget);
    String isBatchAffectedValue = "";
    PRStackFrame isBatchAffectedSourceFrame = null;
    try {
      isBatchAffectedSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = isBatchAffectedSourceFrame.getStepPage();
      // The three affected flags are copied under the same names, this one first.
      isBatchAffectedValue = scalarValueQuery_79.resolveToString(this.tools, this.myStepPage, 'S');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(isBatchAffectedSourceFrame);
    }
    PRStackFrame isBatchAffectedTargetFrame = null;
    try {
      isBatchAffectedTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = isBatchAffectedTargetFrame.getStepPage();
      this.pega.setViaPropRef(".IsBatchAffected", pRef_80, this.myStepPage, isBatchAffectedValue, "sSN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(isBatchAffectedTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.23", "Set .IsBatchAffected", isBatchAffectedSource, isBatchAffectedTarget);

    // --- Set .IsServiceAffected ---
    ClipboardPage isServiceAffectedSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage isServiceAffectedTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.24", "Set .IsServiceAffected", isServiceAffectedSource, isServiceAffectedTarget);
    String isServiceAffectedValue = "";
    PRStackFrame isServiceAffectedSourceFrame = null;
    try {
      isServiceAffectedSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = isServiceAffectedSourceFrame.getStepPage();
      isServiceAffectedValue = scalarValueQuery_83.resolveToString(this.tools, this.myStepPage, 'S');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(isServiceAffectedSourceFrame);
    }
    PRStackFrame isServiceAffectedTargetFrame = null;
    try {
      isServiceAffectedTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = isServiceAffectedTargetFrame.getStepPage();
      this.pega.setViaPropRef(".IsServiceAffected", pRef_84, this.myStepPage, isServiceAffectedValue, "sSN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(isServiceAffectedTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.24", "Set .IsServiceAffected", isServiceAffectedSource, isServiceAffectedTarget);

    // --- Set .IsWebUserAffected ---
    ClipboardPage isWebUserAffectedSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage isWebUserAffectedTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.25", "Set .IsWebUserAffected", isWebUserAffectedSource, isWebUserAffectedTarget);
    String isWebUserAffectedValue = "";
    PRStackFrame isWebUserAffectedSourceFrame = null;
    try {
      isWebUserAffectedSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = isWebUserAffectedSourceFrame.getStepPage();
      isWebUserAffectedValue = scalarValueQuery_87.resolveToString(this.tools, this.myStepPage, 'S');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(isWebUserAffectedSourceFrame);
    }
    PRStackFrame isWebUserAffectedTargetFrame = null;
    try {
      isWebUserAffectedTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = isWebUserAffectedTargetFrame.getStepPage();
      this.pega.setViaPropRef(".IsWebUserAffected", pRef_88, this.myStepPage, isWebUserAffectedValue, "sSN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(isWebUserAffectedTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.25", "Set .IsWebUserAffected", isWebUserAffectedSource, isWebUserAffectedTarget);

    // --- When / Otherwise When ---
    if (this.whenCondition_8(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
      // TimeSaved branch: under 1.0 hour gives "New" (when_8), and from 1.0 to under 24.0 gives
      // the hours-and-minutes text (otherwiseWhen_2). At 24.0 or more the field is not set for
      // this item.
      ClipboardPage when8Target = this.pega.getScopedStepContext("TARGET");
      this.actionProlog(pz_CurrentTraceInfo, "6.1.5.26", "When", null, when8Target);
      if (this.when_8(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo) == 2) {
        this.traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
        return 2;
      }
      this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.26", "When", null, when8Target);
    } else if (this.otherwiseWhenCondition_2(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
      ClipboardPage otherwiseWhen2Target = this.pega.getScopedStepContext("TARGET");
      this.actionProlog(pz_CurrentTraceInfo, "6.1.5.27", "Otherwise When", null, otherwiseWhen2Target);
      if (this.otherwiseWhen_2(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo) == 2) {
        this.traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
        return 2;
      }
      this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.27", "Otherwise When", null, otherwiseWhen2Target);
    }

    // --- Set .PriorityTrend ---
    ClipboardPage priorityTrendSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage priorityTrendTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.28", "Set .PriorityTrend", priorityTrendSource, priorityTrendTarget);
    String priorityTrendValue = "";
    PRStackFrame priorityTrendSourceFrame = null;
    try {
      priorityTrendSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = priorityTrendSourceFrame.getStepPage();
      // "Up" above zero, "Down" below zero, "Neutral" at zero, from pyUrgencyWorkAdjust, which is
      // resolved again for the below-zero test.
      priorityTrendValue = scalarValueQuery_91.resolveToBigDecimal(this.tools, this.myStepPage, 'R').compareTo(BigDecimal.ZERO) > 0 ? "Up" : (scalarValueQuery_91.resolveToBigDecimal(this.tools, this.myStepPage, 'R').compareTo(BigDecimal.ZERO) < 0 ? "Down" : "Neutral");
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(priorityTrendSourceFrame);
    }
    PRStackFrame priorityTrendTargetFrame = null;
    try {
      priorityTrendTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = priorityTrendTargetFrame.getStepPage();
      this.pega.setViaPropRef(".PriorityTrend", pRef_92, this.myStepPage, priorityTrendValue, "sTN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(priorityTrendTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.28", "Set .PriorityTrend", priorityTrendSource, priorityTrendTarget);

    // --- Set .ImpactedApplication ---
    ClipboardPage impactedApplicationSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage impactedApplicationTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.29", "Set .ImpactedApplication", impactedApplicationSource, impactedApplicationTarget);
    String impactedApplicationValue = "";
    PRStackFrame impactedApplicationSourceFrame = null;
    try {
      impactedApplicationSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = impactedApplicationSourceFrame.getStepPage();
      // ImpactedApplication is copied as text.
      impactedApplicationValue = scalarValueQuery_95.resolveToString(this.tools, this.myStepPage, 'T');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(impactedApplicationSourceFrame);
    }
    PRStackFrame impactedApplicationTargetFrame = null;
    try {
      impactedApplicationTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = impactedApplicationTargetFrame.getStepPage();
      this.pega.setViaPropRef(".ImpactedApplication", pRef_96, this.myStepPage, impactedApplicationValue, "sTN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(impactedApplicationTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.29", "Set .ImpactedApplication", impactedApplicationSource, impactedApplicationTarget);

    // --- Set .ProblemCorrelation ---
    ClipboardPage problemCorrelationSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage problemCorrelationTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.30", "Set .ProblemCorrelation", problemCorrelationSource, problemCorrelationTarget);
    String problemCorrelationValue = "";
    PRStackFrame problemCorrelationSourceFrame = null;
    try {
      problemCorrelationSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = problemCorrelationSourceFrame.getStepPage();
      // ProblemCorrelation is copied as text.
      problemCorrelationValue = scalarValueQuery_99.resolveToString(this.tools, this.myStepPage, 'T');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(problemCorrelationSourceFrame);
    }
    PRStackFrame problemCorrelationTargetFrame = null;
    try {
      problemCorrelationTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = problemCorrelationTargetFrame.getStepPage();
      this.pega.setViaPropRef(".ProblemCorrelation", pRef_100, this.myStepPage, problemCorrelationValue, "sTN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(problemCorrelationTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.30", "Set .ProblemCorrelation", problemCorrelationSource, problemCorrelationTarget);

    // --- Set .KPIType ---
    ClipboardPage kpiTypeSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage kpiTypeTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.31", "Set .KPIType", kpiTypeSource, kpiTypeTarget);
    String kpiTypeValue = "";
    PRStackFrame kpiTypeSourceFrame = null;
    try {
      kpiTypeSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = kpiTypeSourceFrame.getStepPage();
      // KPIType is now written to the detail page itself.
      kpiTypeValue = scalarValueQuery_59.resolveToString(this.tools, this.myStepPage, 'T');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(kpiTypeSourceFrame);
    }
    PRStackFrame kpiTypeTargetFrame = null;
    try {
      kpiTypeTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = kpiTypeTargetFrame.getStepPage();
      this.pega.setViaPropRef(".KPIType", pRef_103, this.myStepPage, kpiTypeValue, "sTN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(kpiTypeTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.31", "Set .KPIType", kpiTypeSource, kpiTypeTarget);

    // 0 lets when_6 move on to the next source page.
    return 0;
  }

  /**
   * Same equalsIgnoreCase test of param.KPIType against "Time" as whenCondition_4, evaluated with
   * the TARGET page as myStepPage. The result is boxed as an Object and unboxed, then returned
   * through the local return_value.
   */
  private boolean whenCondition_7(int forEachCounter,
                                  String py_IterationTarget,
                                  RuleTraceInfo pz_CurrentTraceInfo)
  {
    boolean return_value = false;
    PRStackFrame bundled_frame = null;
    try
    {
      bundled_frame =(PRStackFrame)pega.pushStackFrame("context switch for when", null, (ClipboardPage) pega.getScopedStepContext("TARGET") , false, false);
      myStepPage = bundled_frame.getStepPage();
      boolean bundled_instance_check = true;
      PRStackFrame when_temp_stack_frame = pega.pushStackFrame("When", null, false, true);
      try
      {
        pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@equalsIgnoreCase(param.KPIType,\"Time\")");
        boolean b_When_res_829388a9e7342f921b0c754140612902 = false;
        try
        {
          // The named function's result is held as an Object and cast to Boolean below; a result
          // of another type would raise ClassCastException and be wrapped by the catch.
          Object when_expression_object_val = pega.resolveMethodCall("equalsIgnoreCase--(String,String)", "equalsIgnoreCase", null, null, new Object[]{tools.getParamValue("KPIType"),"Time" });
          b_When_res_829388a9e7342f921b0c754140612902 = ((Boolean)when_expression_object_val).booleanValue();
          pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@equalsIgnoreCase(param.KPIType,\"Time\")", b_When_res_829388a9e7342f921b0c754140612902);
        }
        catch (RuntimeException e)
        {
          oLog.error("Exception caught while evaluating when",e);
          throw new IndeterminateConditionalException("@equalsIgnoreCase(param.KPIType,\"Time\") "+ e.getMessage(), e);
        }
        // The return runs before the finally blocks, which run the indeterminate check and then
        // restore myStepPage.
        return return_value = b_When_res_829388a9e7342f921b0c754140612902;
      }
      finally
      {
          FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, bundled_instance_check, when_temp_stack_frame);
      }
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(bundled_frame);
    }
  }

  /**
   * Time-KPI branch for the per-application list: copies CurrentWeekKPI and LastWeekKPI as
   * decimals, with an empty source text counted as 0.0. E.g. an empty current-week value and
   * "2.25" for last week give 0.0 and 2.25.
   */
  private int when_7(int forEachCounter,
                     String py_IterationTarget,
                     RuleTraceInfo pz_CurrentTraceInfo)
  {
    int return_value;
    ClipboardPage source_page = (ClipboardPage) pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_page = (ClipboardPage) pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "6.1.5.13.1", "Set .CurrentWeekKPIPerActionItem", source_page, target_page);

    //<.CurrentWeekKPIPerActionItem>
    {
      BigDecimal propertyValue = null;
      {
        // set clipboard context and compute the source value
        PRStackFrame frame46998ac9e710ceb2b5fe6f7e8bb6f771 = null;
        try
        {
          frame46998ac9e710ceb2b5fe6f7e8bb6f771 = (PRStackFrame)pega.pushStackFrame("PegaAES-Work-Action", null, (ClipboardPage) pega.getScopedStepContext("SOURCE"), false, false);
          myStepPage = frame46998ac9e710ceb2b5fe6f7e8bb6f771.getStepPage();
          // Empty text maps to 0.0; otherwise resolveToDouble supplies the number, which
          // BigDecimal.valueOf converts.
          propertyValue = BigDecimal.valueOf((scalarValueQuery_75.resolveToString(tools, myStepPage, 'E').equals("")) ? 0.0 : scalarValueQuery_75.resolveToDouble(tools, myStepPage, 'E') );
        }
        finally
        {
          // pop the bundle context
          myStepPage = (ClipboardPage) pega.popStackFrameAndReturnStepPage(frame46998ac9e710ceb2b5fe6f7e8bb6f771);
        }
      }
      {
        // set clipboard context and set the target property
        PRStackFrame frame76ef36b240d159cb64d8c7de0f5b8d8d = null;
        try
        {
          frame76ef36b240d159cb64d8c7de0f5b8d8d = (PRStackFrame)pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, (ClipboardPage) pega.getScopedStepContext("TARGET"), false, false);
          // myStepPage is the TARGET detail page for the write under the comment below.
          myStepPage = frame76ef36b240d159cb64d8c7de0f5b8d8d.getStepPage();
          //<target>
          pega.setViaPropRef(".CurrentWeekKPIPerActionItem", pRef_107, myStepPage, propertyValue, "sRN.0", false, true);
        }
        finally
        {
          // pop the bundle context
          myStepPage = (ClipboardPage) pega.popStackFrameAndReturnStepPage(frame76ef36b240d159cb64d8c7de0f5b8d8d);
        }
      }

    }
    actionEpilog(pz_CurrentTraceInfo, "6.1.5.13.1", "Set .CurrentWeekKPIPerActionItem", source_page, target_page);


    source_page = (ClipboardPage) pega.getScopedStepContextIfPresent("SOURCE");
    target_page = (ClipboardPage) pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "6.1.5.13.2", "Set .LastWeekKPIPerActionItem", source_page, target_page);

    //<.LastWeekKPIPerActionItem>
    {
      BigDecimal propertyValue = null;
      {
        // set clipboard context and compute the source value
        PRStackFrame frame1f9971caf5a831e6883de72655f65f75 = null;
        try
        {
          frame1f9971caf5a831e6883de72655f65f75 = (PRStackFrame)pega.pushStackFrame("PegaAES-Work-Action", null, (ClipboardPage) pega.getScopedStepContext("SOURCE"), false, false);
          myStepPage = frame1f9971caf5a831e6883de72655f65f75.getStepPage();
          // Same empty-means-zero rule for LastWeekKPI through scalarValueQuery_110.
          propertyValue = BigDecimal.valueOf((scalarValueQuery_110.resolveToString(tools, myStepPage, 'E').equals("")) ? 0.0 : scalarValueQuery_110.resolveToDouble(tools, myStepPage, 'E') );
        }
        finally
        {
          // pop the bundle context
          myStepPage = (ClipboardPage) pega.popStackFrameAndReturnStepPage(frame1f9971caf5a831e6883de72655f65f75);
        }
      }
      {
        // set clipboard context and set the target property
        PRStackFrame frame501bef1b40d5af61f2b117348b31a9ae = null;
        try
        {
          frame501bef1b40d5af61f2b117348b31a9ae = (PRStackFrame)pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, (ClipboardPage) pega.getScopedStepContext("TARGET"), false, false);
          myStepPage = frame501bef1b40d5af61f2b117348b31a9ae.getStepPage();
          //<target>
          pega.setViaPropRef(".LastWeekKPIPerActionItem", pRef_111, myStepPage, propertyValue, "sRN", false, true);
        }
        finally
        {
          // pop the bundle context
          myStepPage = (ClipboardPage) pega.popStackFrameAndReturnStepPage(frame501bef1b40d5af61f2b117348b31a9ae);
        }
      }

    }
    actionEpilog(pz_CurrentTraceInfo, "6.1.5.13.2", "Set .LastWeekKPIPerActionItem", source_page, target_page);


    return_value = 0;
    return return_value;
  }

  /**
   * Non-time branch for the per-application list: writes int 0 to both KPI-per-item fields. It
   * still pushes source frames that read nothing, so its frame sequence matches when_7.
   */
  private int otherwise_3(int forEachCounter,
                          String py_IterationTarget,
                          RuleTraceInfo pz_CurrentTraceInfo)
  {
    int return_value;
    ClipboardPage source_page = (ClipboardPage) pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_page = (ClipboardPage) pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "6.1.5.14.1", "Set .CurrentWeekKPIPerActionItem", source_page, target_page);

    //<.CurrentWeekKPIPerActionItem>
    {
      int propertyValue = 0;
      {
        // set clipboard context and compute the source value
        PRStackFrame frame19731f8781b0d5d4836d00404e0c8eca = null;
        try
        {
          frame19731f8781b0d5d4836d00404e0c8eca = (PRStackFrame)pega.pushStackFrame("PegaAES-Work-Action", null, (ClipboardPage) pega.getScopedStepContext("SOURCE"), false, false);
          myStepPage = frame19731f8781b0d5d4836d00404e0c8eca.getStepPage();
          // The value is the constant 0 and does not depend on the source page.
          propertyValue = 0;
        }
        finally
        {
          // pop the bundle context
          myStepPage = (ClipboardPage) pega.popStackFrameAndReturnStepPage(frame19731f8781b0d5d4836d00404e0c8eca);
        }
      }
      {
        // set clipboard context and set the target property
        PRStackFrame frame7fd38ef732240cb90bcd4a3f8b265c16 = null;
        try
        {
          frame7fd38ef732240cb90bcd4a3f8b265c16 = (PRStackFrame)pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, (ClipboardPage) pega.getScopedStepContext("TARGET"), false, false);
          myStepPage = frame7fd38ef732240cb90bcd4a3f8b265c16.getStepPage();
          //<target>
          pega.setViaPropRef(".CurrentWeekKPIPerActionItem", pRef_107, myStepPage, propertyValue, "sRN.0", false, true);
        }
        finally
        {
          // pop the bundle context
          myStepPage = (ClipboardPage) pega.popStackFrameAndReturnStepPage(frame7fd38ef732240cb90bcd4a3f8b265c16);
        }
      }

    }
    actionEpilog(pz_CurrentTraceInfo, "6.1.5.14.1", "Set .CurrentWeekKPIPerActionItem", source_page, target_page);


    source_page = (ClipboardPage) pega.getScopedStepContextIfPresent("SOURCE");
    target_page = (ClipboardPage) pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "6.1.5.14.2", "Set .LastWeekKPIPerActionItem", source_page, target_page);

    //<.LastWeekKPIPerActionItem>
    {
      int propertyValue = 0;
      {
        // set clipboard context and compute the source value
        PRStackFrame frameeba9b425ff5f0f875a85f32122b28c4d = null;
        try
        {
          frameeba9b425ff5f0f875a85f32122b28c4d = (PRStackFrame)pega.pushStackFrame("PegaAES-Work-Action", null, (ClipboardPage) pega.getScopedStepContext("SOURCE"), false, false);
          myStepPage = frameeba9b425ff5f0f875a85f32122b28c4d.getStepPage();
          propertyValue = 0;
        }
        finally
        {
          // pop the bundle context
          myStepPage = (ClipboardPage) pega.popStackFrameAndReturnStepPage(frameeba9b425ff5f0f875a85f32122b28c4d);
        }
      }
      {
        // set clipboard context and set the target property
        PRStackFrame framec7e4695652b4d9402fby9cb0addd71d = null;
        try
        {
          framec7e4695652b4d9402fby9cb0addd71d = (PRStackFrame)pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, (ClipboardPage) pega.getScopedStepContext("TARGET"), false, false);
          myStepPage = framec7e4695652b4d9402fby9cb0addd71d.getStepPage();
          //<target>
          pega.setViaPropRef(".LastWeekKPIPerActionItem", pRef_111, myStepPage, propertyValue, "sRN", false, true);
        }
        finally
        {
          // pop the bundle context
          myStepPage = (ClipboardPage) pega.popStackFrameAndReturnStepPage(framec7e4695652b4d9402fby9cb0addd71d);
        }
      }

    }
    actionEpilog(pz_CurrentTraceInfo, "6.1.5.14.2", "Set .LastWeekKPIPerActionItem", source_page, target_page);


    return_value = 0;
    return return_value;
  }

  /**
   * True when DateTimeDifference in hours for param.CDT and now is below 1.0; exactly 1.0 is
   * false. The Double is wrapped as BigDecimal before the comparison.
   */
  private boolean whenCondition_8(int forEachCounter,
                                  String py_IterationTarget,
                                  RuleTraceInfo pz_CurrentTraceInfo)
  {
    boolean return_value = false;
    PRStackFrame bundled_frame = null;
    try
    {
      bundled_frame =(PRStackFrame)pega.pushStackFrame("context switch for when", null, (ClipboardPage) pega.getScopedStepContext("TARGET") , false, false);
      myStepPage = bundled_frame.getStepPage();
      boolean bundled_instance_check = true;
      PRStackFrame when_temp_stack_frame = pega.pushStackFrame("When", null, false, true);
      try
      {
        pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@DateTimeDifference(Param.CDT,@CurrentDateTime(),\"h\") &lt; 1.0");
        boolean b_When_res_b624a8cba7bb25b0110312676f2cef8c = false;
        try
        {
          Object when_expression_object_val = BigDecimal.valueOf(((Double)pega.resolveMethodCall("DateTimeDifference--(String,String,String)", "DateTimeDifference", null, null, new Object[]{tools.getParamValue("CDT"),PRDateFormat.formatIDT(System.currentTimeMillis()),"h" })).doubleValue());
          // The ternary yields the comparison result unchanged; e.g. 0.75 gives compareTo -1,
          // which is below 0, so the result is true.
          b_When_res_b624a8cba7bb25b0110312676f2cef8c = ((BigDecimal)when_expression_object_val).compareTo(BigDecimal.valueOf(1.0)) < 0 ? true : false;
          pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@DateTimeDifference(Param.CDT,@CurrentDateTime(),\"h\") &lt; 1.0", b_When_res_b624a8cba7bb25b0110312676f2cef8c);
        }
        catch (RuntimeException e)
        {
          oLog.error("Exception caught while evaluating when",e);
          throw new IndeterminateConditionalException("@DateTimeDifference(Param.CDT,@CurrentDateTime(),\"h\") &lt; 1.0 "+ e.getMessage(), e);
        }
        return return_value = b_When_res_b624a8cba7bb25b0110312676f2cef8c;
      }
      finally
      {
          FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, bundled_instance_check, when_temp_stack_frame);
      }
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(bundled_frame);
    }
  }

  /**
   * Writes "New" to .TimeSaved for an item whose difference is under an hour; the value is a
   * constant.
   */
  private int when_8(int forEachCounter,
                     String py_IterationTarget,
                     RuleTraceInfo pz_CurrentTraceInfo)
  {
    int return_value;
    ClipboardPage source_page = (ClipboardPage) pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_page = (ClipboardPage) pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "6.1.5.26.1", "Set .TimeSaved", source_page, target_page);

    //<.TimeSaved>
    {
      String propertyValue = "";
      {
        // set clipboard context and compute the source value
        PRStackFrame frameebafbc672a183f38a36643733ccbc018 = null;
        try
        {
          frameebafbc672a183f38a36643733ccbc018 = (PRStackFrame)pega.pushStackFrame("PegaAES-Work-Action", null, (ClipboardPage) pega.getScopedStepContext("SOURCE"), false, false);
          myStepPage = frameebafbc672a183f38a36643733ccbc018.getStepPage();
          propertyValue = "New";
        }
        finally
        {
          // pop the bundle context
          myStepPage = (ClipboardPage) pega.popStackFrameAndReturnStepPage(frameebafbc672a183f38a36643733ccbc018);
        }
      }
      {
        // set clipboard context and set the target property
        PRStackFrame frame70b650469bf74d1a3b4a6283e5bd91b0 = null;
        try
        {
          frame70b650469bf74d1a3b4a6283e5bd91b0 = (PRStackFrame)pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, (ClipboardPage) pega.getScopedStepContext("TARGET"), false, false);
          myStepPage = frame70b650469bf74d1a3b4a6283e5bd91b0.getStepPage();
          //<target>
          pega.setViaPropRef(".TimeSaved", pRef_119, myStepPage, propertyValue, "sTN", false, true);
        }
        finally
        {
          // pop the bundle context
          myStepPage = (ClipboardPage) pega.popStackFrameAndReturnStepPage(frame70b650469bf74d1a3b4a6283e5bd91b0);
        }
      }

    }
    actionEpilog(pz_CurrentTraceInfo, "6.1.5.26.1", "Set .TimeSaved", source_page, target_page);


    return_value = 0;
    return return_value;
  }

  /**
   * Same test as otherwiseWhenCondition_1 with a limit of 24.0. It is reached only after
   * whenCondition_8 failed, so it covers differences from 1.0 to under 24.0.
   */
  private boolean otherwiseWhenCondition_2(int forEachCounter,
                                           String py_IterationTarget,
                                           RuleTraceInfo pz_CurrentTraceInfo)
  {
    boolean return_value = false;
    PRStackFrame bundled_frame = null;
    try
    {
      bundled_frame =(PRStackFrame)pega.pushStackFrame("context switch for when", null, (ClipboardPage) pega.getScopedStepContext("TARGET") , false, false);
      myStepPage = bundled_frame.getStepPage();
      boolean bundled_instance_check = true;
      PRStackFrame when_temp_stack_frame = pega.pushStackFrame("When", null, false, true);
      try
      {
        pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@DateTimeDifference(Param.CDT,@CurrentDateTime(),\"h\") &lt; 24.0");
        boolean b_When_res_58d347afee91b85fe02c9d55bd7130e6 = false;
        try
        {
          Object when_expression_object_val = BigDecimal.valueOf(((Double)pega.resolveMethodCall("DateTimeDifference--(String,String,String)", "DateTimeDifference", null, null, new Object[]{tools.getParamValue("CDT"),PRDateFormat.formatIDT(System.currentTimeMillis()),"h" })).doubleValue());
          // E.g. 12.5 hours gives compareTo -1 against 24.0, so the result is true; 24.0 gives 0,
          // so it is false.
          b_When_res_58d347afee91b85fe02c9d55bd7130e6 = ((BigDecimal)when_expression_object_val).compareTo(BigDecimal.valueOf(24.0)) < 0 ? true : false;
          pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@DateTimeDifference(Param.CDT,@CurrentDateTime(),\"h\") &lt; 24.0", b_When_res_58d347afee91b85fe02c9d55bd7130e6);
        }
        catch (RuntimeException e)
        {
          oLog.error("Exception caught while evaluating when",e);
          throw new IndeterminateConditionalException("@DateTimeDifference(Param.CDT,@CurrentDateTime(),\"h\") &lt; 24.0 "+ e.getMessage(), e);
        }
        return return_value = b_When_res_58d347afee91b85fe02c9d55bd7130e6 ? true : false;
      }
      finally
      {
          FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, bundled_instance_check, when_temp_stack_frame);
      }
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(bundled_frame);
    }
  }

  /**
   * Builds the hours-and-minutes .TimeSaved text for the per-application list from
   * pxCreateDateTime on the source page, the same way as otherwiseWhen_1.
   */
  private int otherwiseWhen_2(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo) {
    ClipboardPage source = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target = pega.getScopedStepContextIfPresent("TARGET");

    actionProlog(pz_CurrentTraceInfo, "6.1.5.27.1", "Set .TimeSaved", source, target);

    String timeSavedText = "";

    PRStackFrame frameSource = null;
    try {
      frameSource = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
      // While myStepPage is the source page, the text is built from the hour difference, " HR ",
      // the minute difference modulo 60 and " MIN", and then passed through replaceAll with ".0";
      // e.g. a minute difference of 125 contributes 5.
      this.myStepPage = frameSource.getStepPage();

      // "<hours> HR <minutes mod 60> MIN" since creation, with ".0" removed
      timeSavedText = (String) pega.resolveMethodCall("replaceAll--(String,String,String)", "replaceAll", null, null, new Object[] { new StringBuilder(String.valueOf(Double.toString(((Double) pega.resolveMethodCall("DateTimeDifference--(String,String,String)", "DateTimeDifference", null, null, new Object[] { scalarValueQuery_71.resolveToString(tools, this.myStepPage, 'M'), PRDateFormat.formatIDT(System.currentTimeMillis()), "h" })).doubleValue()))).append(" HR ").append(BigDecimal.valueOf(((Double) pega.resolveMethodCall("DateTimeDifference--(String,String,String)", "DateTimeDifference", null, null, new Object[] { scalarValueQuery_71.resolveToString(tools, this.myStepPage, 'M'), PRDateFormat.formatIDT(System.currentTimeMillis()), "m" })).doubleValue()).remainder(BigDecimal.valueOf(60L)).format(-1, -1)).append(" MIN").toString(), ".0", "" });

    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(frameSource);
    }
    PRStackFrame frameTarget = null;
    try {
      frameTarget = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = frameTarget.getStepPage();

      // pRef_119 is qualified by the class name here, but it is the same static array the other
      // TimeSaved writes use.
      pega.setViaPropRef(".TimeSaved", ra_model_populateeachcategoryofscorecard24hours_48d47c6534efc27a760654705b0bc81d.pRef_119, myStepPage, timeSavedText, "sTN", false, true);

    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(frameTarget);
    }

    actionEpilog(pz_CurrentTraceInfo, "6.1.5.27.1", "Set .TimeSaved", source, target);

    return 0;
  }

  /**
   * Returned directly by getMetadata, so the same mutable map is shared by every instance; the
   * static block puts its single entry.
   */
  private static final Map oMetaData = new HashMap(1);

  /**
   * Rule key list returned directly by getUsedRules; the static block sets one entry naming this
   * model.
   */
  private static final String[] oDependencies;

  /**
   * Dependency descriptors returned directly by getDependentRuleInfos; the static block builds one
   * entry.
   */
  private static final DependentRuleInfo[] oDependentRuleInfos;

  /**
   * Names for the return codes the helpers use as literals: 0 continues and 2 exits the whole
   * transform.
   */
  private static final int CODE_CONTINUE = 0;

  private static final int CODE_EXIT_ITERATION = 1;

  private static final int CODE_EXIT_MODEL = 2;

  /**
   * Returns the shared static map itself, so a caller that changes it changes it for every
   * instance.
   */
  public Map getMetadata() {
    return oMetaData;
  }

  /**
   * Nothing is set up per instance; cleanForReuse does the per-run reset.
   */
  public void fuaInit() {
  }

  /**
   * Nothing is held that needs releasing.
   */
  public void fuaDestroy() {
  }

  /**
   * Returns the static array itself, not a copy.
   */
  public String[] getUsedRules() {
    return oDependencies;
  }

  /**
   * Returns the static array itself, not a copy.
   */
  public DependentRuleInfo[] getDependentRuleInfos() {
    return oDependentRuleInfos;
  }

  /**
   * Returns a fixed content string and does not compute it.
   */
  public static String getFUAContentHash() {
    return "d9676ca6d856b42663c3be748229f9fd";
  }

  /**
   * The same class name used as the fallback when CalculateReactionPercentage is applied to a page
   * without a class.
   */
  public String getDefinitionAppliesToClass() {
    return "PegaAES-Data-Scorecard-Snapshot";
  }

  public String getAspect() {
    return "Model";
  }

  /**
   * The same shared trace info that perform passes to every step.
   */
  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
    return oTraceInfo_0;
  }

  /**
   * Builds a new two-element array on each call from the trace info's rule-set name and version,
   * in that order.
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion() };
  }

  /**
   * Points both tools and pega at the same context object, and clears myStepPage and the rule key.
   * perform sets myStepPage again from the new tools, so a reused instance does not start from a
   * page left by the previous run.
   */
  public void cleanForReuse(PegaAPI aContext) {
    this.tools = this.pega = aContext;
    myStepPage = null;
    this.pz_CurrentRuleKey = "";
  }

  /**
   * Rule key text, reset to empty by cleanForReuse.
   */
  String pz_CurrentRuleKey = "";

  static {
    // Runs once when the class is initialized, before any constructor can run, so instance methods
    // can rely on every static final here being set.
    oMetaData.put(".pyCallSuperClassModel", "true");
    oDependencies = new String[] { "Rule-Obj-Model:POPULATEEACHCATEGORYOFSCORECARD24HOURS" };
    oDependentRuleInfos = new DependentRuleInfo[] { new DependentRuleInfo("POPULATEEACHCATEGORYOFSCORECARD24HOURS", "Rule-Obj-Model", "PEGAAES-DATA-SCORECARD-SNAPSHOT", false, "", "PegaAES", "09-01-01", "RULE-OBJ-MODEL PEGAAES-DATA-SCORECARD-SNAPSHOT POPULATEEACHCATEGORYOFSCORECARD24HOURS #20210617T022648.686 GMT", "!POPULATEEACHCATEGORYOFSCORECARD24HOURS", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -1969698721) };
    // Each array lists one property's path segments. Plain fields such as WorkObjectID have a
    // single name between empty segments, while the Categories paths carry the list name, its
    // <last> or <append> index, and the leaf property.
    pRef_20 = new String[] { "", "", "WorkObjectID", "" };
    pRef_88 = new String[] { "", "", "IsWebUserAffected", "" };
    pRef_92 = new String[] { "", "", "PriorityTrend", "" };
    pRef_14 = new String[] { "", "", "Categories", "<last>", "ShowCategoryRangeAndTotalTime", "" };
    pRef_100 = new String[] { "", "", "ProblemCorrelation", "" };
    pRef_1 = new String[] { "", "", "ScorecardType", "" };
    pRef_2 = new String[] { "", "", "SourceApplication", "" };
    pRef_107 = new String[] { "", "", "CurrentWeekKPIPerActionItem", "" };
    pRef_111 = new String[] { "", "", "LastWeekKPIPerActionItem", "" };
    pRef_36 = new String[] { "", "", "StatusWork", "" };
    pRef_68 = new String[] { "", "", "LastEvent", "" };
    pRef_80 = new String[] { "", "", "IsBatchAffected", "" };
    pRef_32 = new String[] { "", "", "pyDescription", "" };
    pRef_13 = new String[] { "", "", "Categories", "<last>", "RowNumberColor", "" };
    pRef_96 = new String[] { "", "", "ImpactedApplication", "" };
    pRef_44 = new String[] { "", "", "Urgency", "" };
    pRef_15 = new String[] { "", "", "Categories", "<last>", "ActionItemDetails", "" };
    pRef_52 = new String[] { "", "", "LastWeekOccurrences", "" };
    pRef_56 = new String[] { "", "", "TrackingReference", "" };
    pRef_11 = new String[] { "", "", "Categories", "<append>", "pyLabel", "" };
    pRef_119 = new String[] { "", "", "TimeSaved", "" };
    pRef_76 = new String[] { "", "", "TotalImpactTime", "" };
    pRef_65 = new String[] { "", "", "LastOccurred", "" };
    pRef_48 = new String[] { "", "", "CurrentWeekOccurrences", "" };
    pRef_24 = new String[] { "", "", "WorkObjectKey", "" };
    pRef_40 = new String[] { "", "", "AssignedTo", "" };
    pRef_12 = new String[] { "", "", "Categories", "<last>", "ReactionTimeOrImpactLabel", "" };
    pRef_28 = new String[] { "", "", "pyLabel", "" };
    pRef_6 = new String[] { "", "", "Name", "" };
    pRef_84 = new String[] { "", "", "IsServiceAffected", "" };
    pRef_103 = new String[] { "", "", "KPIType", "" };
    // Each query names one scalar property and is resolved later against whatever page the caller
    // passes, most often myStepPage inside a pushed frame.
    scalarValueQuery_7 = FUAUtil.createQueryBuilder().scalarProperty("CurrentCluster").buildScalarValueQuery();
    scalarValueQuery_59 = FUAUtil.createQueryBuilder().scalarProperty("KPIType").buildScalarValueQuery();
    scalarValueQuery_23 = FUAUtil.createQueryBuilder().scalarProperty("pzInsKey").buildScalarValueQuery();
    // Built with buildPropertyQuery rather than buildScalarValueQuery, so resolve yields the
    // property object that PropertyHasValue expects.
    propertyQuery_74 = FUAUtil.createQueryBuilder().scalarProperty("CurrentWeekKPI").buildPropertyQuery();
    scalarValueQuery_3 = FUAUtil.createQueryBuilder().scalarProperty("CurrentApplication").buildScalarValueQuery();
    scalarValueQuery_87 = FUAUtil.createQueryBuilder().scalarProperty("IsWebUserAffected").buildScalarValueQuery();
    scalarValueQuery_91 = FUAUtil.createQueryBuilder().scalarProperty("pyUrgencyWorkAdjust").buildScalarValueQuery();
    scalarValueQuery_75 = FUAUtil.createQueryBuilder().scalarProperty("CurrentWeekKPI").buildScalarValueQuery();
    scalarValueQuery_79 = FUAUtil.createQueryBuilder().scalarProperty("IsBatchAffected").buildScalarValueQuery();
    scalarValueQuery_51 = FUAUtil.createQueryBuilder().scalarProperty("LastWeekOccurrences").buildScalarValueQuery();
    scalarValueQuery_95 = FUAUtil.createQueryBuilder().scalarProperty("ImpactedApplication").buildScalarValueQuery();
    scalarValueQuery_35 = FUAUtil.createQueryBuilder().scalarProperty("pyStatusWork").buildScalarValueQuery();
    scalarValueQuery_27 = FUAUtil.createQueryBuilder().scalarProperty("pyLabel").buildScalarValueQuery();
    scalarValueQuery_47 = FUAUtil.createQueryBuilder().scalarProperty("CurrentWeekOccurrences").buildScalarValueQuery();
    scalarValueQuery_83 = FUAUtil.createQueryBuilder().scalarProperty("IsServiceAffected").buildScalarValueQuery();
    scalarValueQuery_62 = FUAUtil.createQueryBuilder().scalarProperty("LastEvent").buildScalarValueQuery();
    scalarValueQuery_19 = FUAUtil.createQueryBuilder().scalarProperty("pyID").buildScalarValueQuery();
    scalarValueQuery_31 = FUAUtil.createQueryBuilder().scalarProperty("pyDescription").buildScalarValueQuery();
    scalarValueQuery_43 = FUAUtil.createQueryBuilder().scalarProperty("pxUrgencyWork").buildScalarValueQuery();
    scalarValueQuery_71 = FUAUtil.createQueryBuilder().scalarProperty("pxCreateDateTime").buildScalarValueQuery();
    scalarValueQuery_110 = FUAUtil.createQueryBuilder().scalarProperty("LastWeekKPI").buildScalarValueQuery();
    scalarValueQuery_39 = FUAUtil.createQueryBuilder().scalarProperty("pyAssignedOperator").buildScalarValueQuery();
    scalarValueQuery_55 = FUAUtil.createQueryBuilder().scalarProperty("TrackingReference").buildScalarValueQuery();
    scalarValueQuery_8 = FUAUtil.createQueryBuilder().scalarProperty("SourceApplication").buildScalarValueQuery();
    scalarValueQuery_4 = FUAUtil.createQueryBuilder().scalarProperty("Name").buildScalarValueQuery();
    scalarValueQuery_99 = FUAUtil.createQueryBuilder().scalarProperty("ProblemCorrelation").buildScalarValueQuery();
    // Created after the other statics; perform, getTraceInfoForUnqualifiedVersion and
    // getRuleSetForUnqualifiedVersion read it.
    oTraceInfo_0 = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-DATA-SCORECARD-SNAPSHOT POPULATEEACHCATEGORYOFSCORECARD24HOURS #20210617T022648.686 GMT", "PegaAES-Data-Scorecard-Snapshot PopulateEachCategoryOfScorecard24Hours", "PegaAES", "09-01-01", "20210617T022648.686 GMT");
  }
}
