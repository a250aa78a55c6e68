/*
 * Sets a time window on the step page: .To starts as the current time, and .From is derived from
 * the Interval parameter. The single evaluate method runs a chain of conditions one after another.
 * The first matching preset moves .From back from .To, anchors it to a day boundary, or, for
 * Custom, parses both ends from the user's text inputs. When the interval is not Custom, it then
 * removes the custom-input and validation properties and clears the display harness messages.
 * Last, it copies the interval onto the page and builds the .FromToText summary. The clipboard
 * queries are built once in the constructor and reused on every call.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.EvaluateFunction;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.platform.clipboard.query.PropertyQuery;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.intrinsic.PropertyUtility;
import com.lanritec.platform.executionengine.runtime.Loadtime;

import java.util.Date;

public class ra_model_pegaaes_ui__applyinputs__323095033 extends AbstractDataTransform
{
  /**
   * Property-reference arrays passed to setViaPropRef together with the matching dotted property
   * name; the name sits in the third slot and the other slots are left empty.
   */
  private static final String[] intervalRef = new String[] { "", "", "Interval", "" };
  private static final String[] fromToTextRef = new String[] { "", "", "FromToText", "" };

  private static final String[] fromRef = new String[] { "", "", "From", "" };
  private static final String[] toRef = new String[] { "", "", "To", "" };
  /**
   * Scalar-value queries resolve a property on the step page to a string for the date functions,
   * while property queries resolve to the ClipboardProperty itself, which is needed for removal
   * and for localized lookup.
   */
  private final PropertyQuery intervalProperty;
  private final ScalarValueQuery fromQuery;
  private final PropertyQuery validationErrorProperty;
  private final PropertyQuery toInputProperty;
  private final PropertyQuery fromInputProperty;
  private final ScalarValueQuery timeZoneQuery;
  private final ScalarValueQuery toQuery;
  private final ScalarValueQuery fromInputQuery;
  private final ScalarValueQuery toInputQuery;
  /**
   * Shared by every instance: it is handed to the superclass and to each evaluateExpression call,
   * so all condition traces report under this one rule.
   */
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-UI- APPLYINPUTS #20210617T022649.436 GMT", "PegaAES-UI- ApplyInputs", "PegaAES", "09-01-01", "20210617T022649.436 GMT");

  /**
   * Builds all nine queries up front from the load-time QueryBuilderFactory, so evaluate only
   * resolves them against the current page and never builds a query itself.
   */
  public ra_model_pegaaes_ui__applyinputs__323095033(Loadtime loadtime)
  {
    super(ruleTracer, true);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    this.toInputQuery = queryBuilderFactory.create().scalarProperty("ToInput").buildScalarValueQuery();
    this.fromInputQuery = queryBuilderFactory.create().scalarProperty("FromInput").buildScalarValueQuery();
    this.timeZoneQuery = queryBuilderFactory.create().scalarProperty("pyDefaultTimeZone").buildScalarValueQuery();
    this.toQuery = queryBuilderFactory.create().scalarProperty("To").buildScalarValueQuery();
    // FromInput and ToInput each get two queries: the scalar form reads their text for parsing in
    // the Custom branch, and the property form locates the clipboard entry to delete in step 15.
    this.fromInputProperty = queryBuilderFactory.create().scalarProperty("FromInput").buildPropertyQuery();
    this.toInputProperty = queryBuilderFactory.create().scalarProperty("ToInput").buildPropertyQuery();
    this.validationErrorProperty = queryBuilderFactory.create().scalarProperty("ValidationError").buildPropertyQuery();
    this.fromQuery = queryBuilderFactory.create().scalarProperty("From").buildScalarValueQuery();
    this.intervalProperty = queryBuilderFactory.create().scalarProperty("Interval").buildPropertyQuery();
  }
  /**
   * Steps run in their traced order: .To first, then the interval chain, then cleanup, then the
   * summary text. Later steps read what earlier steps wrote, so reordering them changes the
   * result. Always returns null; the effect is the set of property writes on myStepPage and the
   * clear parameter.
   */
  @Override
  protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    // These runtime services are fetched on every call, and the condition functions capture tools
    // to read the Interval parameter.
    PropertyUtility propertyUtility = runtime.get(PropertyUtility.class);
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();

    // Collects trace state for this run. Each step is bracketed by actionProlog and actionEpilog
    // with a step id such as "2.1", and errors are recorded on this context before they are
    // rethrown.
    AbstractDataTransform.RuntimeTraceContext runtimeTraceContext = new AbstractDataTransform.RuntimeTraceContext(runtime, this.tracerInfo);
    try
    {
      // .To must be set before any preset branch, because those branches read .To through toQuery
      // as the base time they subtract from.
      actionProlog(runtime, "1", "Set .To", null, null, runtimeTraceContext);
      pega.setViaPropRef(".To", this.toRef, myStepPage, PRDateFormat.formatIDT(System.currentTimeMillis()), "sMN", false, true);
      actionEpilog(runtime, "1", "Set .To", null, null, runtimeTraceContext);
      // Each condition is a function over the step page, passed with a readable label for the
      // tracer. Only the first true condition in the else-if chain runs, so at most one preset
      // writes .From.
      if (evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>()
      {
        @Override
        public Boolean apply(ClipboardPage myStepPage)
        {
          return tools.getParamValue("Interval").equals("Last5Minutes");
        }
      }
      , "param.Interval==Last5Minutes")) {
        // The try/catch/finally shape is the same in every branch: catch records the error on the
        // trace context and rethrows, and finally closes the condition step's trace even when the
        // inner Set fails.
        try {
          actionProlog(runtime, "2", "When param.Interval==Last5Minutes", null, null, runtimeTraceContext);
          actionProlog(runtime, "2.1", "Set .From", null, null, runtimeTraceContext);
          // The offsets after the base date are days, hours, minutes and seconds, matching the
          // labels that follow. Here 0, 0, -5, 0 gives .From five minutes before .To, so a .To of
          // 10:30:00 yields a .From of 10:25:00.
          pega.setViaPropRef(".From", this.fromRef, myStepPage, FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("addToDate--(String,String,String,String,String)", "addToDate", null, null, new Object[] { this.toQuery.resolveToString(tools, myStepPage, 'M'), Integer.toString(0), Integer.toString(0), Integer.toString(-5), Integer.toString(0) })), "sMN", false, true);

          actionEpilog(runtime, "2.1", "Set .From", null, null, runtimeTraceContext);
        } catch (Exception e) {
          runtimeTraceContext.setError(e);
          throw e;
        } finally {
          actionEpilog(runtime, "2", "When param.Interval==Last5Minutes", null, null, runtimeTraceContext);
        }
      }
      else {
        if (evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>()
        {
          @Override
          public Boolean apply(ClipboardPage myStepPage)
          {
            return tools.getParamValue("Interval").equals("Last15Minutes");
          }
        }
        , "param.Interval==Last15Minutes")) {
          try {
            actionProlog(runtime, "3", "Otherwise When param.Interval==Last15Minutes", null, null, runtimeTraceContext);
            actionProlog(runtime, "3.1", "Set .From", null, null, runtimeTraceContext);
            // Same shape as the five-minute branch with -15 in the minutes slot, so 10:30:00
            // becomes 10:15:00.
            pega.setViaPropRef(".From", this.fromRef, myStepPage, FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("addToDate--(String,String,String,String,String)", "addToDate", null, null, new Object[] { this.toQuery.resolveToString(tools, myStepPage, 'M'), Integer.toString(0), Integer.toString(0), Integer.toString(-15), Integer.toString(0) })), "sMN", false, true);

            actionEpilog(runtime, "3.1", "Set .From", null, null, runtimeTraceContext);
          } catch (Exception e) {
            runtimeTraceContext.setError(e);
            throw e;
          } finally {
            actionEpilog(runtime, "3", "Otherwise When param.Interval==Last15Minutes", null, null, runtimeTraceContext);
          }
        }
        else {
          // From here on, each condition is a separate class built with this transform and tools.
          // The label string is the only description of what it tests.
          if (evaluateExpression(runtime, ruleTracer, myStepPage, new RaModelPegaaesUi_applyinputs_323095033Closure3(this, tools)
          , "param.Interval==Last1Hour")) {
            try {
              actionProlog(runtime, "4", "Otherwise When param.Interval==Last1Hour", null, null, runtimeTraceContext);
              actionProlog(runtime, "4.1", "Set .From", null, null, runtimeTraceContext);
              // The hour slot now carries the offset: 0, -1, 0, 0 moves .From one hour back, so
              // 10:30:00 becomes 09:30:00.
              pega.setViaPropRef(".From", this.fromRef, myStepPage, FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("addToDate--(String,String,String,String,String)", "addToDate", null, null, new Object[] { this.toQuery.resolveToString(tools, myStepPage, 'M'), Integer.toString(0), Integer.toString(-1), Integer.toString(0), Integer.toString(0) })), "sMN", false, true);

              actionEpilog(runtime, "4.1", "Set .From", null, null, runtimeTraceContext);
            } catch (Exception e) {
              runtimeTraceContext.setError(e);
              throw e;
            } finally {
              actionEpilog(runtime, "4", "Otherwise When param.Interval==Last1Hour", null, null, runtimeTraceContext);
            }
          }
          else {
            if (evaluateExpression(runtime, ruleTracer, myStepPage, new RaModelPegaaesUi_applyinputs_323095033Closure4(this, tools)
            , "param.Interval==Last4Hours")) {
              try {
                actionProlog(runtime, "5", "Otherwise When param.Interval==Last4Hours", null, null, runtimeTraceContext);
                actionProlog(runtime, "5.1", "Set .From", null, null, runtimeTraceContext);
                // -4 hours, so a .To of 10:30:00 gives a .From of 06:30:00 on the same day.
                pega.setViaPropRef(".From", this.fromRef, myStepPage, FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("addToDate--(String,String,String,String,String)", "addToDate", null, null, new Object[] { this.toQuery.resolveToString(tools, myStepPage, 'M'), Integer.toString(0), Integer.toString(-4), Integer.toString(0), Integer.toString(0) })), "sMN", false, true);

                actionEpilog(runtime, "5.1", "Set .From", null, null, runtimeTraceContext);
              } catch (Exception e) {
                runtimeTraceContext.setError(e);
                throw e;
              } finally {
                actionEpilog(runtime, "5", "Otherwise When param.Interval==Last4Hours", null, null, runtimeTraceContext);
              }
            }
            else {
              if (evaluateExpression(runtime, ruleTracer, myStepPage, new RaModelPegaaesUi_applyinputs_323095033Closure5(this, tools)
              , "param.Interval==Last12Hours")) {
                try {
                  actionProlog(runtime, "6", "Otherwise When param.Interval==Last12Hours", null, null, runtimeTraceContext);
                  actionProlog(runtime, "6.1", "Set .From", null, null, runtimeTraceContext);
                  // -12 hours; a .To of 10:30:00 gives 22:30:00 on the previous day, because
                  // addToDate carries the change across the date.
                  pega.setViaPropRef(".From", this.fromRef, myStepPage, FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("addToDate--(String,String,String,String,String)", "addToDate", null, null, new Object[] { this.toQuery.resolveToString(tools, myStepPage, 'M'), Integer.toString(0), Integer.toString(-12), Integer.toString(0), Integer.toString(0) })), "sMN", false, true);

                  actionEpilog(runtime, "6.1", "Set .From", null, null, runtimeTraceContext);
                } catch (Exception e) {
                  runtimeTraceContext.setError(e);
                  throw e;
                } finally {
                  actionEpilog(runtime, "6", "Otherwise When param.Interval==Last12Hours", null, null, runtimeTraceContext);
                }
              }
              else {
                if (evaluateExpression(runtime, ruleTracer, myStepPage, new RaModelPegaaesUi_applyinputs_323095033Closure6(this, tools)
                , "param.Interval==Last24Hours")) {
                  try {
                    actionProlog(runtime, "7", "Otherwise When param.Interval==Last24Hours", null, null, runtimeTraceContext);
                    actionProlog(runtime, "7.1", "Set .From", null, null, runtimeTraceContext);
                    // The 24-hour preset is written as -1 in the day slot rather than -24 hours,
                    // so 10:30:00 on one day becomes 10:30:00 on the day before.
                    pega.setViaPropRef(".From", this.fromRef, myStepPage, FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("addToDate--(String,String,String,String,String)", "addToDate", null, null, new Object[] { this.toQuery.resolveToString(tools, myStepPage, 'M'), Integer.toString(-1), Integer.toString(0), Integer.toString(0), Integer.toString(0) })), "sMN", false, true);

                    actionEpilog(runtime, "7.1", "Set .From", null, null, runtimeTraceContext);
                  } catch (Exception e) {
                    runtimeTraceContext.setError(e);
                    throw e;
                  } finally {
                    actionEpilog(runtime, "7", "Otherwise When param.Interval==Last24Hours", null, null, runtimeTraceContext);
                  }
                }
                else {
                  if (evaluateExpression(runtime, ruleTracer, myStepPage, new RaModelPegaaesUi_applyinputs_323095033Closure7(this, tools)
                  , "param.Interval==Last48Hours")) {
                    try {
                      actionProlog(runtime, "8", "Otherwise When param.Interval==Last48Hours", null, null, runtimeTraceContext);
                      actionProlog(runtime, "8.1", "Set .From", null, null, runtimeTraceContext);
                      // 48 hours is expressed as -2 days, keeping the same clock time two days
                      // earlier.
                      pega.setViaPropRef(".From", this.fromRef, myStepPage, FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("addToDate--(String,String,String,String,String)", "addToDate", null, null, new Object[] { this.toQuery.resolveToString(tools, myStepPage, 'M'), Integer.toString(-2), Integer.toString(0), Integer.toString(0), Integer.toString(0) })), "sMN", false, true);

                      actionEpilog(runtime, "8.1", "Set .From", null, null, runtimeTraceContext);
                    } catch (Exception e) {
                      runtimeTraceContext.setError(e);
                      throw e;
                    } finally {
                      actionEpilog(runtime, "8", "Otherwise When param.Interval==Last48Hours", null, null, runtimeTraceContext);
                    }
                  }
                  else {
                    if (evaluateExpression(runtime, ruleTracer, myStepPage, new RaModelPegaaesUi_applyinputs_323095033Closure8(this, tools)
                    , "param.Interval==Last72Hours")) {
                      try {
                        actionProlog(runtime, "9", "Otherwise When param.Interval==Last72Hours", null, null, runtimeTraceContext);
                        actionProlog(runtime, "9.1", "Set .From", null, null, runtimeTraceContext);
                        // 72 hours is expressed as -3 days.
                        pega.setViaPropRef(".From", this.fromRef, myStepPage, FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("addToDate--(String,String,String,String,String)", "addToDate", null, null, new Object[] { this.toQuery.resolveToString(tools, myStepPage, 'M'), Integer.toString(-3), Integer.toString(0), Integer.toString(0), Integer.toString(0) })), "sMN", false, true);

                        actionEpilog(runtime, "9.1", "Set .From", null, null, runtimeTraceContext);
                      } catch (Exception e) {
                        runtimeTraceContext.setError(e);
                        throw e;
                      } finally {
                        actionEpilog(runtime, "9", "Otherwise When param.Interval==Last72Hours", null, null, runtimeTraceContext);
                      }
                    }
                    else {
                      if (evaluateExpression(runtime, ruleTracer, myStepPage, new RaModelPegaaesUi_applyinputs_323095033Closure9(this, tools)
                      , "param.Interval==Last7Days")) {
                        try {
                          actionProlog(runtime, "10", "Otherwise When param.Interval==Last7Days", null, null, runtimeTraceContext);
                          actionProlog(runtime, "10.1", "Set .From", null, null, runtimeTraceContext);
                          // -7 days keeps the clock time of .To one week earlier.
                          pega.setViaPropRef(".From", this.fromRef, myStepPage, FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("addToDate--(String,String,String,String,String)", "addToDate", null, null, new Object[] { this.toQuery.resolveToString(tools, myStepPage, 'M'), Integer.toString(-7), Integer.toString(0), Integer.toString(0), Integer.toString(0) })), "sMN", false, true);

                          actionEpilog(runtime, "10.1", "Set .From", null, null, runtimeTraceContext);
                        } catch (Exception e) {
                          runtimeTraceContext.setError(e);
                          throw e;
                        } finally {
                          actionEpilog(runtime, "10", "Otherwise When param.Interval==Last7Days", null, null, runtimeTraceContext);
                        }
                      }
                      else {
                        if (evaluateExpression(runtime, ruleTracer, myStepPage, new RaModelPegaaesUi_applyinputs_323095033Closure10(this, tools)
                        , "param.Interval==Last14Days")) {
                          try {
                            actionProlog(runtime, "11", "Otherwise When param.Interval==Last14Days", null, null, runtimeTraceContext);
                            actionProlog(runtime, "11.1", "Set .From", null, null, runtimeTraceContext);
                            // -14 days keeps the clock time of .To two weeks earlier.
                            pega.setViaPropRef(".From", this.fromRef, myStepPage, FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("addToDate--(String,String,String,String,String)", "addToDate", null, null, new Object[] { this.toQuery.resolveToString(tools, myStepPage, 'M'), Integer.toString(-14), Integer.toString(0), Integer.toString(0), Integer.toString(0) })), "sMN", false, true);

                            actionEpilog(runtime, "11.1", "Set .From", null, null, runtimeTraceContext);
                          } catch (Exception e) {
                            runtimeTraceContext.setError(e);
                            throw e;
                          } finally {
                            actionEpilog(runtime, "11", "Otherwise When param.Interval==Last14Days", null, null, runtimeTraceContext);
                          }
                        }
                        else {
                          if (evaluateExpression(runtime, ruleTracer, myStepPage, new RaModelPegaaesUi_applyinputs_323095033Closure11(this, tools)
                          , "param.Interval==Today")) {
                            try {
                              actionProlog(runtime, "12", "Otherwise When param.Interval==Today", null, null, runtimeTraceContext);
                              actionProlog(runtime, "12.1", "Set .From", null, null, runtimeTraceContext);
                              // Instead of a relative offset, this sets the time of .To's date to
                              // 00:00:00 in the requestor's default time zone, read from the
                              // pxRequestor page. The window therefore runs from midnight to now.
                              pega.setViaPropRef(".From", this.fromRef, myStepPage, FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("pxGetSpecifiedTimeOnDate--(String,int,int,int,String)", "pxGetSpecifiedTimeOnDate", null, null, new Object[] { this.toQuery.resolveToString(tools, myStepPage, 'M'), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), this.timeZoneQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T') })), "sMN", false, true);

                              actionEpilog(runtime, "12.1", "Set .From", null, null, runtimeTraceContext);
                            } catch (Exception e) {
                              runtimeTraceContext.setError(e);
                              throw e;
                            } finally {
                              actionEpilog(runtime, "12", "Otherwise When param.Interval==Today", null, null, runtimeTraceContext);
                            }
                          }
                          else {
                            if (evaluateExpression(runtime, ruleTracer, myStepPage, new RaModelPegaaesUi_applyinputs_323095033Closure12(this, tools)
                            , "param.Interval==Yesterday")) {
                              try {
                                actionProlog(runtime, "13", "Otherwise When param.Interval==Yesterday", null, null, runtimeTraceContext);
                                actionProlog(runtime, "13.1", "Set .From", null, null, runtimeTraceContext);
                                // Both ends of Yesterday are built from the current time rather
                                // than from .To. First the time is set to 00:00:00 in the
                                // requestor's time zone, then one day is subtracted, giving the
                                // start of the previous day.
                                pega.setViaPropRef(".From", this.fromRef, myStepPage, FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("addToDate--(String,String,String,String,String)", "addToDate", null, null, new Object[] { (String)pega.resolveMethodCall("pxGetSpecifiedTimeOnDate--(String,int,int,int,String)", "pxGetSpecifiedTimeOnDate", null, null, new Object[] { PRDateFormat.formatIDT(System.currentTimeMillis()), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), this.timeZoneQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T') }), Integer.toString(-1), Integer.toString(0), Integer.toString(0), Integer.toString(0) })), "sMN", false, true);
                                actionEpilog(runtime, "13.1", "Set .From", null, null, runtimeTraceContext);
                                actionProlog(runtime, "13.2", "Set .To", null, null, runtimeTraceContext);
                                // Overwrites the .To set in step 1 with 23:59:59 of the previous
                                // day, built the same way as .From above. After this branch,
                                // neither end depends on the current clock time.
                                pega.setViaPropRef(".To", this.toRef, myStepPage, FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("addToDate--(String,String,String,String,String)", "addToDate", null, null, new Object[] { (String)pega.resolveMethodCall("pxGetSpecifiedTimeOnDate--(String,int,int,int,String)", "pxGetSpecifiedTimeOnDate", null, null, new Object[] { PRDateFormat.formatIDT(System.currentTimeMillis()), Integer.valueOf(23), Integer.valueOf(59), Integer.valueOf(59), this.timeZoneQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T') }), Integer.toString(-1), Integer.toString(0), Integer.toString(0), Integer.toString(0) })), "sMN", false, true);
                                actionEpilog(runtime, "13.2", "Set .To", null, null, runtimeTraceContext);
                              } catch (Exception e) {
                                runtimeTraceContext.setError(e);
                                throw e;
                              } finally {
                                actionEpilog(runtime, "13", "Otherwise When param.Interval==Yesterday", null, null, runtimeTraceContext);
                              }
                            }
                            else {
                              if (evaluateExpression(runtime, ruleTracer, myStepPage, new RaModelPegaaesUi_applyinputs_323095033Closure13(this, tools)
                              , "param.Interval==Custom")) {
                                try {
                                  actionProlog(runtime, "14", "Otherwise When param.Interval==Custom", null, null, runtimeTraceContext);
                                  // Custom uses the text inputs. .To is replaced only when this
                                  // condition passes; otherwise it keeps the current time set in
                                  // step 1.
                                  if (evaluateExpression(runtime, ruleTracer, myStepPage, new RaModelPegaaesUi_applyinputs_323095033Closure14(this, tools)
                                  , ".ToInput != ")) {
                                      try {
                                        actionProlog(runtime, "14.1", "When .ToInput != ", null, null, runtimeTraceContext);
                                        actionProlog(runtime, "14.1.1", "Set .To", null, null, runtimeTraceContext);
                                        // ToInput must follow the pattern yyyy-MM-dd HH:mm:ss, for
                                        // example 2024-01-31 18:00:00. The parsed Date is
                                        // converted back to the property's date-time form before
                                        // it is stored.
                                        pega.setViaPropRef(".To", this.toRef, myStepPage, FUAUtil.convertDateAsBDDateTime(pega, (Date)pega.resolveMethodCall("ParseDateTime--(String,String)", "ParseDateTime", null, "PegaAES", new Object[] { this.toInputQuery.resolveToString(tools, myStepPage, 'T'), "yyyy-MM-dd HH:mm:ss" })), "sMN", false, true);

                                        actionEpilog(runtime, "14.1.1", "Set .To", null, null, runtimeTraceContext);
                                      } catch (Exception e) {
                                        runtimeTraceContext.setError(e);
                                        throw e;
                                      } finally {
                                        actionEpilog(runtime, "14.1", "When .ToInput != ", null, null, runtimeTraceContext);
                                      }
                                  }
                                  // Outside the ToInput check, so in the Custom branch .From is
                                  // always parsed from FromInput with the same pattern.
                                  actionProlog(runtime, "14.2", "Set .From", null, null, runtimeTraceContext);
                                  pega.setViaPropRef(".From", this.fromRef, myStepPage, FUAUtil.convertDateAsBDDateTime(pega, (Date)pega.resolveMethodCall("ParseDateTime--(String,String)", "ParseDateTime", null, "PegaAES", new Object[] { this.fromInputQuery.resolveToString(tools, myStepPage, 'T'), "yyyy-MM-dd HH:mm:ss" })), "sMN", false, true);

                                  actionEpilog(runtime, "14.2", "Set .From", null, null, runtimeTraceContext);
                                } catch (Exception e) {
                                  runtimeTraceContext.setError(e);
                                  throw e;
                                } finally {
                                  actionEpilog(runtime, "14", "Otherwise When param.Interval==Custom", null, null, runtimeTraceContext);
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
      // This condition is separate from the else-if chain, so it runs for every non-Custom value,
      // including values that matched no preset. In that case .From keeps whatever it held before.
      if (evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>()
      {
        @Override
        public Boolean apply(ClipboardPage myStepPage)
        {
          return !tools.getParamValue("Interval").equals("Custom");
        }
      }
      , "param.Interval!=Custom")) {
        try {
          actionProlog(runtime, "15", "When param.Interval!=Custom", null, null, runtimeTraceContext);
          actionProlog(runtime, "15.1", "Remove .FromInput", null, null, runtimeTraceContext);
          // Each property is resolved on the step page first and then removed, so leftover custom
          // inputs and validation errors do not outlive a preset choice.
          ClipboardProperty remove_1 = this.fromInputProperty.resolve(tools, myStepPage);
          propertyUtility.removePropertyFromClipboard(remove_1);
          actionEpilog(runtime, "15.1", "Remove .FromInput", null, null, runtimeTraceContext);
          actionProlog(runtime, "15.2", "Remove .ToInput", null, null, runtimeTraceContext);
          ClipboardProperty remove_2 = this.toInputProperty.resolve(tools, myStepPage);
          propertyUtility.removePropertyFromClipboard(remove_2);
          actionEpilog(runtime, "15.2", "Remove .ToInput", null, null, runtimeTraceContext);
          actionProlog(runtime, "15.3", "Remove .ValidationError", null, null, runtimeTraceContext);
          ClipboardProperty remove_3 = this.validationErrorProperty.resolve(tools, myStepPage);
          propertyUtility.removePropertyFromClipboard(remove_3);
          actionEpilog(runtime, "15.3", "Remove .ValidationError", null, null, runtimeTraceContext);
          actionProlog(runtime, "15.4", "Set param.clear", null, null, runtimeTraceContext);
          // Clears messages on the pyDisplayHarness page of the event viewer class. The boolean
          // result is stored as the string "true" or "false" in param.clear.
          tools.putParamValue("clear", 'T', String.valueOf(((Boolean)pega.resolveMethodCall("pxClearMessages--(Page)", "pxClearMessages", null, null, new Object[] { pega.findPage("pyDisplayHarness", "PegaAES-UI-EventViewer") })).booleanValue()));
          actionEpilog(runtime, "15.4", "Set param.clear", null, null, runtimeTraceContext);
        } catch (Exception e) {
          runtimeTraceContext.setError(e);
          throw e;
        } finally {
          actionEpilog(runtime, "15", "When param.Interval!=Custom", null, null, runtimeTraceContext);
        }
      }
      // Must run before step 17, which resolves .Interval through intervalProperty to get its
      // localized label.
      actionProlog(runtime, "16", "Set .Interval", null, null, runtimeTraceContext);
      pega.setViaPropRef(".Interval", this.intervalRef, myStepPage, tools.getParamValue("Interval"), "stN", false, true);
      actionEpilog(runtime, "16", "Set .Interval", null, null, runtimeTraceContext);
      actionProlog(runtime, "17", "Set .FromToText", null, null, runtimeTraceContext);
      // Joins the formatted .From, " - ", the formatted .To and the localized interval in
      // parentheses, all using the MMM dd, HH:mm:ss pattern. For example, a Last5Minutes window
      // ending at 10:30:00 on 5 June gives "Jun 05, 10:25:00 - Jun 05, 10:30:00 (" followed by the
      // localized interval and ")".
      pega.setViaPropRef(".FromToText", this.fromToTextRef, myStepPage, new StringBuilder(String.valueOf((String)pega.resolveMethodCall("FormatDateTime--(String,String,String,String)", "FormatDateTime", null, null, new Object[] { this.fromQuery.resolveToString(tools, myStepPage, 'M'), "MMM dd, HH:mm:ss", null, null }))).append(" - ").append((String)pega.resolveMethodCall("FormatDateTime--(String,String,String,String)", "FormatDateTime", null, null, new Object[] { this.toQuery.resolveToString(tools, myStepPage, 'M'), "MMM dd, HH:mm:ss", null, null })).append(" (").append((String)pega.resolveMethodCall("getLocalizedValue--(ClipboardProperty)", "getLocalizedValue", null, null, new Object[] { this.intervalProperty.resolve(tools, myStepPage) })).append(")").toString(), "sTN", false, true);
      actionEpilog(runtime, "17", "Set .FromToText", null, null, runtimeTraceContext);
    } catch (Exception e) {
      runtimeTraceContext.setError(e);
      traceActionEnd(runtime, runtimeTraceContext);
      throw e;
    }
    // The transform works only through side effects on the page and parameters, so there is
    // nothing to return.
    return null;
  }

  // Gives the separately compiled condition classes access to the .ToInput query.
  static ScalarValueQuery access$0(ra_model_pegaaes_ui__applyinputs__323095033 transform) {
    // Returns the same query instance the constructor built, so the condition classes resolve
    // ToInput exactly as the Custom branch does.
    return transform.toInputQuery;
  }
}
