package com.belvarex.generated.model;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.AbstractModel;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

/**
 * Generated model rule PopulateEachCategoryOfScorecard24Hours. Holds the
 * when conditions and actions that set the weekly KPI values and the
 * time-saved value on the target page.
 */
public class ra_model_populateeachcategoryofscorecard24hours_48d47c6534efc27a760654705b0bc81d extends AbstractModel
  implements Activity, FUASupport, FUAReusable, MetadataAvail
{
  private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.PopulateEachCategoryOfScorecard24Hours.PegaAES_Data_Scorecard_Snapshot.Model");
  private ClipboardPage myStepPage;
  public static final String[] pRef_107;
  public static final String[] pRef_111;
  public static final String[] pRef_119;
  private static final ScalarValueQuery scalarValueQuery_75;
  private static final ScalarValueQuery scalarValueQuery_110;

  /**
   * True when param.KPIType equals "Time", ignoring case; when_7 then copies the two weekly KPI
   * values from SOURCE.
   */
  private boolean whenCondition_7(int forEachCounter,
                                  String py_IterationTarget,
                                  RuleTraceInfo pz_CurrentTraceInfo)
  {
    boolean return_value = false;
    PRStackFrame bundled_frame = null;
    try
    {
      // The condition is evaluated with TARGET as the step page, so relative references inside it
      // resolve against the target page.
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
          Object when_expression_object_val = pega.resolveMethodCall("equalsIgnoreCase--(String,String)", "equalsIgnoreCase", null, null, new Object[]{tools.getParamValue("KPIType"),"Time" });
          b_When_res_829388a9e7342f921b0c754140612902 = ((Boolean)when_expression_object_val).booleanValue();
          pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@equalsIgnoreCase(param.KPIType,\"Time\")", b_When_res_829388a9e7342f921b0c754140612902);
        }
        catch (RuntimeException e)
        {
          oLog.error("Exception caught while evaluating when",e);
          // Any runtime failure, such as a missing KPIType parameter, is rethrown as
          // IndeterminateConditionalException so the caller sees an undecidable condition rather
          // than a plain false.
          throw new IndeterminateConditionalException("@equalsIgnoreCase(param.KPIType,\"Time\") "+ e.getMessage(), e);
        }
        return return_value = b_When_res_829388a9e7342f921b0c754140612902;
      }
      finally
      {
          // Runs on every exit, including the rethrow above, so the indeterminate-condition check
          // always sees the temporary When frame.
          FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, bundled_instance_check, when_temp_stack_frame);
      }
    }
    finally
    {
      // Pops the TARGET context frame even when the condition throws; without this the frame stack
      // would stay one level too deep for later steps.
      myStepPage = pega.popStackFrameAndReturnStepPage(bundled_frame);
    }
  }


  /**
   * Reads each value on the SOURCE page and writes it on the TARGET page, each in its own frame,
   * and pops each frame before the next push.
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
          // The value must be read with SOURCE as the step page, because scalarValueQuery_75
          // resolves against myStepPage.
          frame46998ac9e710ceb2b5fe6f7e8bb6f771 = (PRStackFrame)pega.pushStackFrame("PegaAES-Work-Action", null, (ClipboardPage) pega.getScopedStepContext("SOURCE"), false, false);
          myStepPage = frame46998ac9e710ceb2b5fe6f7e8bb6f771.getStepPage();
          // An empty string from the query becomes 0.0 instead of reaching resolveToDouble, so a
          // missing source value is stored as zero rather than failing the parse; any other
          // non-numeric text is not caught here.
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
          // The target is set in a separate frame on TARGET; the source frame has already been
          // popped, so only the computed value carries over.
          frame76ef36b240d159cb64d8c7de0f5b8d8d = (PRStackFrame)pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, (ClipboardPage) pega.getScopedStepContext("TARGET"), false, false);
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
          // Same empty-to-zero rule as the current-week value, so a missing last-week value is
          // written as 0 rather than left unset.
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


    // Every action branch returns 0.
    return_value = 0;
    return return_value;
  }
  /**
   * Fallback branch: both weekly KPI values are reset to 0 on TARGET, so no value left from an
   * earlier run stays in place.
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
          // Fixed zero; the SOURCE frame is still pushed so that this action follows the same
          // steps as the copying branch.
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
   * True when CDT is less than one hour before the current time; when_8 then marks TimeSaved as
   * "New".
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
          // The hour difference between Param.CDT and the current time is converted to BigDecimal
          // so it can be compared exactly against the 1.0 threshold. For example, a CDT 30 minutes
          // old gives about 0.5, which is below 1.0, so the condition is true.
          Object when_expression_object_val = BigDecimal.valueOf(((Double)pega.resolveMethodCall("DateTimeDifference--(String,String,String)", "DateTimeDifference", null, null, new Object[]{tools.getParamValue("CDT"),PRDateFormat.formatIDT(System.currentTimeMillis()),"h" })).doubleValue());
          b_When_res_b624a8cba7bb25b0110312676f2cef8c = ((BigDecimal)when_expression_object_val).compareTo(BigDecimal.valueOf(1.0)) < 0 ? true : false;
          pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@DateTimeDifference(Param.CDT,@CurrentDateTime(),\"h\") &lt; 1.0", b_When_res_b624a8cba7bb25b0110312676f2cef8c);
        }
        catch (RuntimeException e)
        {
          oLog.error("Exception caught while evaluating when",e);
          // A CDT parameter that cannot be parsed surfaces here as an indeterminate condition,
          // carrying the original message, instead of counting as "older than one hour".
          throw new IndeterminateConditionalException("@DateTimeDifference(Param.CDT,@CurrentDateTime(),\"h\") &lt; 1.0 "+ e.getMessage(), e);
        }
        return return_value = b_When_res_b624a8cba7bb25b0110312676f2cef8c;
      }
      finally
      {
          // Runs on every exit, including the rethrow, so the indeterminate-condition check always
          // sees the When frame.
          FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, bundled_instance_check, when_temp_stack_frame);
      }
    }
    finally
    {
      // Always pops the TARGET context frame, keeping the frame stack balanced even when the
      // condition throws.
      myStepPage = pega.popStackFrameAndReturnStepPage(bundled_frame);
    }
  }


  /**
   * Writes the literal "New" to .TimeSaved on TARGET; nothing is read from SOURCE.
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
   * Second tier after the one-hour check: true when CDT is less than 24 hours old. Times between
   * one and 24 hours old land here.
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
          // Same hour difference as whenCondition_8 but with a 24.0 threshold. For example, a CDT
          // 5 hours old gives 5.0, which is below 24.0, so the condition is true; 30 hours gives
          // false.
          Object when_expression_object_val = BigDecimal.valueOf(((Double)pega.resolveMethodCall("DateTimeDifference--(String,String,String)", "DateTimeDifference", null, null, new Object[]{tools.getParamValue("CDT"),PRDateFormat.formatIDT(System.currentTimeMillis()),"h" })).doubleValue());
          b_When_res_58d347afee91b85fe02c9d55bd7130e6 = ((BigDecimal)when_expression_object_val).compareTo(BigDecimal.valueOf(24.0)) < 0 ? true : false;
          pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@DateTimeDifference(Param.CDT,@CurrentDateTime(),\"h\") &lt; 24.0", b_When_res_58d347afee91b85fe02c9d55bd7130e6);
        }
        catch (RuntimeException e)
        {
          oLog.error("Exception caught while evaluating when",e);
          // An unreadable CDT is reported as indeterminate here, for the same reason as in the
          // one-hour check.
          throw new IndeterminateConditionalException("@DateTimeDifference(Param.CDT,@CurrentDateTime(),\"h\") &lt; 24.0 "+ e.getMessage(), e);
        }
        // The ternary returns the same boolean unchanged.
        return return_value = b_When_res_58d347afee91b85fe02c9d55bd7130e6 ? true : false;
      }
      finally
      {
          // Runs on every exit, including the rethrow, so the indeterminate-condition check always
          // sees the When frame.
          FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, bundled_instance_check, when_temp_stack_frame);
      }
    }
    finally
    {
      // Always pops the TARGET context frame, keeping the frame stack balanced even when the
      // condition throws.
      myStepPage = pega.popStackFrameAndReturnStepPage(bundled_frame);
    }
  }
}
