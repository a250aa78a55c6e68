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

/**
 * Model class generated for rule: PopulateEachCategoryOfScorecard24Hours.
 */
public class ra_model_populateeachcategoryofscorecard24hours_48d47c6534efc27a760654705b0bc81d
    extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail
{
  private ClipboardPage myStepPage;

  /* Property references used by the set actions. */
  public static final String[] pRef_14;
  public static final String[] pRef_1;
  public static final String[] pRef_2;
  public static final String[] pRef_13;
  public static final String[] pRef_15;
  public static final String[] pRef_11;
  public static final String[] pRef_12;
  public static final String[] pRef_6;

  /* Scalar queries used to read property values. */
  private static final ScalarValueQuery scalarValueQuery_7;
  private static final ScalarValueQuery scalarValueQuery_3;
  private static final ScalarValueQuery scalarValueQuery_8;
  private static final ScalarValueQuery scalarValueQuery_4;

  /*
   * Tracing info. This information helps us redirect to the proper rule or section when initiating tracing.
   */
  private static final RuleTraceInfo oTraceInfo_0;

  private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.PopulateEachCategoryOfScorecard24Hours.PegaAES_Data_Scorecard_Snapshot.Model");

  /**
   * Model constructor.
   * @param aContext Provides the tools object used in the generated model class.
   */
  public ra_model_populateeachcategoryofscorecard24hours_48d47c6534efc27a760654705b0bc81d (PegaAPI aContext)
  {
    // The constructor only calls cleanForReuse, so a new instance is prepared the same way as a
    // reused one.
    cleanForReuse(aContext);
  }

  /**
   * Do the processing for this activity.
   */
  public void perform()
  {
    HashStringMap modelKeys = new HashStringMap();

    /* Initialization for parent activities/models. */
    modelKeys.putString("pxObjClass", "Rule-Obj-Model");

    RuleTraceInfo pz_CurrentTraceInfo = oTraceInfo_0;
    pega.modelProlog(pz_CurrentTraceInfo);

    // Action-level prolog and epilog tracing is enabled when any of the four data transform or
    // action events is traced.
    setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin", pz_CurrentTraceInfo) ||
         pega.isTraceEnabled("Data Transform End", pz_CurrentTraceInfo) ||
         pega.isTraceEnabled("Action Begin", pz_CurrentTraceInfo) ||
         pega.isTraceEnabled("Action End", pz_CurrentTraceInfo));

    // The step page is captured once per perform; every relative property such as .Name,
    // .SourceApplication and .ActionPlan24Hrs is read from or written to this page.
    myStepPage = tools.getStepPage();

    try
    {
      // Temporary variable to hold the return code from a called when/otherwise block
      int tempNS = 0;

      /* **********************************************************************
       * Step 1: When .Name is empty
       *   1.1. Set .Name from the operator ID page
       */
      if (whenCondition_1(pz_CurrentTraceInfo)) {
          // getScopedStepContext is used here instead of the IfPresent variant.
          ClipboardPage target_6 = pega.getScopedStepContext("TARGET");
          actionProlog(pz_CurrentTraceInfo,"1","When",null,target_6);

          // when_1 returns only 0, so this exit check never fires today, but it keeps the same
          // shape as the other branches.
          tempNS = when_1(pz_CurrentTraceInfo);
          if (tempNS == 2) {
              traceActionEnd(pz_CurrentTraceInfo,"Exit Data Transform",null);
              return;
          }
          actionEpilog(pz_CurrentTraceInfo,"1","When",null,target_6);
      }

      /* **********************************************************************
       * Step 2: Set .ScorecardType from param.ScorecardType
       */
      {
          ClipboardPage source_1 = pega.getScopedStepContextIfPresent("SOURCE");
          ClipboardPage target_2 = pega.getScopedStepContextIfPresent("TARGET");
          actionProlog(pz_CurrentTraceInfo,"2","Set .ScorecardType",source_1,target_2);

          // The value of param.ScorecardType is stored as it is, and an unset parameter still goes
          // through the same set call.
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

          // findPageWithException throws when the OperatorID page is missing, which ends the
          // transform through the RuntimeException handler in perform.
          pega.setViaPropRef(".SourceApplication", pRef_2, myStepPage, scalarValueQuery_3.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), "sTN", false, true);

          actionEpilog(pz_CurrentTraceInfo,"3","Set .SourceApplication",source_2,target_3);
      }

      /* **********************************************************************
       * Step 5: When .SourceApplication is "All applications"
       *   5.1. When .ActionPlan24Hrs has pages, append a category to
       *        CategorizedScorecard and map the action plan pages into it
       */
      if (whenCondition_2(pz_CurrentTraceInfo)) {
          ClipboardPage target_5 = pega.getScopedStepContext("TARGET");
          actionProlog(pz_CurrentTraceInfo,"5","When",null,target_5);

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
              ClipboardPage target_8 = pega.getScopedStepContext("TARGET");
              actionProlog(pz_CurrentTraceInfo,"6","Otherwise",null,target_8);

              // otherwise_1 is called only when step 5's condition is false, so exactly one of
              // steps 5 and 6 runs.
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
      // The trace gets the exception before it is rethrown unchanged; modelEpilog still runs in
      // the finally block.
      traceActionEnd(pz_CurrentTraceInfo,null,e);
      throw e;
    } // catch

    finally
    {
      modelEpilog(pz_CurrentTraceInfo);
    } // finally

  }

  private boolean whenCondition_1(RuleTraceInfo pz_CurrentTraceInfo)
  {
    boolean pz_CheckMessage_1 = true;
    PRStackFrame pz_modelTargetConditionFrame_1 = pega.pushStackFrame("When", null, false, true);

    try
    {
      pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".Name==\"\"");

      try
      {
        // An empty .Name compares equal to "", so step 1 fills it from the operator ID page; a
        // non-empty value is kept as it is.
        boolean pz_5 = scalarValueQuery_4.resolveToString(tools, myStepPage, 'T').equals("");
        pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,".Name==\"\"", pz_5);
        return pz_5;

      }
      catch (RuntimeException anyException)
      {
        oLog.error("Exception caught while evaluating when",anyException);
        // Any runtime failure while reading the property is rethrown as
        // IndeterminateConditionalException, so the condition is treated as undecidable rather
        // than false.
        throw new IndeterminateConditionalException(".Name==\"\" " + anyException.getMessage(), anyException);
      }


    }
    finally
    {
      // The finally block runs for both a normal return and a thrown exception, so this check
      // always sees the frame pushed above.
      FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage_1, pz_modelTargetConditionFrame_1);
    }
  }

  private int when_1(RuleTraceInfo pz_CurrentTraceInfo)
  {
         /*
          * 1.1. Set .Name from the operator ID page
          */
         {
          ClipboardPage source_3 = pega.getScopedStepContextIfPresent("SOURCE");
          ClipboardPage target_6 = pega.getScopedStepContextIfPresent("TARGET");
          actionProlog(pz_CurrentTraceInfo,"1.1","Set .Name",source_3,target_6);

          // Step 1 is placed before step 3 so that .Name is filled before .SourceApplication is
          // set and tested in step 5.
          pega.setViaPropRef(".Name", pRef_6, myStepPage, scalarValueQuery_7.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), "sIN", false, true);

          actionEpilog(pz_CurrentTraceInfo,"1.1","Set .Name",source_3,target_6);
      }
    return 0;
  }

  private boolean whenCondition_2(RuleTraceInfo pz_CurrentTraceInfo)
  {
    boolean pz_CheckMessage_2 = true;
    PRStackFrame pz_modelTargetConditionFrame_2 = pega.pushStackFrame("When", null, false, true);

    try
    {
      pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".SourceApplication==\"All applications\"");

      try
      {
        // The comparison is exact and case-sensitive against "All applications"; any other value,
        // including an empty one, takes the Otherwise branch in step 6.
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

  private int when_2(RuleTraceInfo pz_CurrentTraceInfo)
  {

    // Only one category is appended per call, and only when .ActionPlan24Hrs has at least one
    // page; with an empty list nothing is added to CategorizedScorecard.
    if (whenCondition_3(pz_CurrentTraceInfo)) {
        ClipboardPage target_7 = pega.getScopedStepContext("TARGET");
        actionProlog(pz_CurrentTraceInfo,"5.1","When",null,target_7);

        int tempNS = when_3(pz_CurrentTraceInfo);
        if (tempNS == 2) {
            traceActionEnd(pz_CurrentTraceInfo,"Exit Data Transform",null);
            return 2;
        }
        actionEpilog(pz_CurrentTraceInfo,"5.1","When",null,target_7);
    }
    return 0;
  }

  private boolean whenCondition_3(RuleTraceInfo pz_CurrentTraceInfo)
  {
    boolean pz_CheckMessage_3 = true;
    PRStackFrame pz_modelTargetConditionFrame_3 = pega.pushStackFrame("When", null, false, true);

    try
    {
      pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@LengthOfPageList(.ActionPlan24Hrs)&gt;0");

      try
      {
        // LengthOfPageList is invoked through resolveMethodCall, and its result is cast to Integer
        // before the comparison.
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

  private int when_3(RuleTraceInfo pz_CurrentTraceInfo)
  {
         /*
          * 5.1.1. Set CategorizedScorecard.Categories(<APPEND>).pyLabel from param.CategoryLabel
          */
         {
          ClipboardPage source_4 = pega.getScopedStepContextIfPresent("SOURCE");
          ClipboardPage target_9 = pega.getScopedStepContextIfPresent("TARGET");
          actionProlog(pz_CurrentTraceInfo,"5.1.1","Set CategorizedScorecard.Categories(<APPEND>).pyLabel",source_4,target_9);

          // <append> here creates the new category page; steps 5.1.2 to 5.1.5 address it with
          // <last>, so they must run after this step and in this order, or they would write into
          // the previous category.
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

          // This uses mode "sSN", unlike the "sTN" text sets around it.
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
            // Resolved once before the loop; every row is then appended to the same
            // ActionItemDetails list of the category added in 5.1.1.
            ClipboardProperty pz_16 = pega.getViaPropRef(".Categories(<last>).ActionItemDetails", pRef_15, pega.findPageWithException("CategorizedScorecard", "PegaAES-Data-Scorecard-Snapshot"), false, false);
            targetProperty_1 = pz_16;
          }

          // To hold the clipboard property which we iterate through.
          ClipboardProperty foreach_prop_1 = null;

          /* Obtain the clipboard property to iterate through. */
          {
            // getIfPresent returns null when .ActionPlan24Hrs is absent; the null check below then
            // skips the mapping but still emits the action epilog.
            ClipboardProperty pz_17 = myStepPage.getIfPresent("ActionPlan24Hrs");
            foreach_prop_1 = pz_17;
          }

          actionProlog(pz_CurrentTraceInfo,"5.1.5","Append and Map to",foreach_prop_1,targetProperty_1);

          // If we have a clipboard property to iterate through...
          if (foreach_prop_1 != null)
          {
            // Get the iterator to traverse the source property.
            Iterator collectionIt = foreach_prop_1.iterator();
            // Offsets are 1-based: with three action plan pages, pyForEachCount takes "1", "2" and
            // "3" in turn.
            int currentLoopOffset = 1;
            // Fill the target property with the results.
            while(collectionIt.hasNext())
            {
              // Set the tools pyForEachCount parameter to start with 1.
              tools.putParamValue("pyForEachCount", Integer.toString(currentLoopOffset));

              // Get the next property in the iterator.
              ClipboardPage ctxt_page_2 = ((ClipboardProperty)collectionIt.next()).getPageValue();

              // The pop flags start false so a failed push is never followed by a pop of a context
              // this loop did not push.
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
                  // getPageValue(-1) appends a new page to .Categories(<last>).ActionItemDetails
                  // on each pass, so every source row gets its own fresh target page; reusing one
                  // page would make later rows overwrite earlier ones.
                  ctxt_page_1 = (targetProperty_1.getPageValue(-1));
                  // Push the context target (append and map to) onto the context stack.
                  pop_ctxt_page_1 = pega.pushScopedStepContext("TARGET","CategorizedScorecard.Categories(<LAST>).ActionItemDetails", ctxt_page_1);

                  // A return code of 2 means the mapped data transform asked to exit; it is passed
                  // up so every enclosing level also stops without running later steps.
                  int tempNS = forEach_1(currentLoopOffset,foreach_prop_1.getReference(), pz_CurrentTraceInfo);
                  if (tempNS == 2)
                  {
                    traceActionEnd(pz_CurrentTraceInfo,"Exit Data Transform",null);
                    // Returning inside the try still runs both finally blocks, so the pushed
                    // contexts are popped before the exit propagates.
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
        actionEpilog(pz_CurrentTraceInfo,"5.1.5","Append and Map to",foreach_prop_1,targetProperty_1);
      }
    return 0;
  }

}
