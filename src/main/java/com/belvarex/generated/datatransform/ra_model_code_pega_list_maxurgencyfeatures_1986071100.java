/*
 * Walks every page in the primary page's pxResults list and keeps running maximums on the primary
 * page. For each row, CurrentWeekOccurrences is raised to the row's first pySummaryValue entry if
 * that entry is larger. Then, if the row's KPIType equals "Time", CurrentWeekTotal is raised to
 * the row's second entry; otherwise CurrentWeekKPI is. The scalar queries are built once in the
 * constructor and reused for every row. Each row runs inside a pushed stack frame with that row as
 * the step page, and finally blocks pop the frame, restore the step page and match every trace
 * prolog with an epilog, even on failure.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.EvaluateFunction;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.PageIterator;
import com.lanritec.platform.executionengine.runtime.Runtime;

public class ra_model_code_pega_list_maxurgencyfeatures_1986071100 extends AbstractDataTransform
{
    /**
     * Property-reference arrays passed to setViaPropRef together with the dotted target name; each
     * one names the primary-page property that its step writes.
     */
    private static final String[] pRefCurrentWeekKpi = new String[]{"", "", "CurrentWeekKPI", ""};
    private static final String[] pRefCurrentWeekTotal = new String[]{"", "", "CurrentWeekTotal", ""};
    private static final String[] pRefCurrentWeekOccurrences = new String[]{"", "", "CurrentWeekOccurrences", ""};
    /**
     * Queries on the primary page read the running maximum that is being updated, and the
     * pySummaryValue list queries read entry 1 or 2 of the current row.
     */
    private final ScalarValueQuery scalarValueQueryCurrentWeekKpi;
    private final ScalarValueQuery scalarValueQuerySummaryValue2;
    private final ScalarValueQuery scalarValueQueryCurrentWeekTotal;
    private final ScalarValueQuery scalarValueQueryKpiType;
    private final ScalarValueQuery scalarValueQuerySummaryValue1;
    private final ScalarValueQuery scalarValueQueryCurrentWeekOccurrences;
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL CODE-PEGA-LIST MAXURGENCYFEATURES #20190710T084306.270 GMT", "Code-Pega-List MaxUrgencyFeatures", "UrgencyCalculations_20180604T083445440", "02-01-01", "20190710T084306.270 GMT");
    public ra_model_code_pega_list_maxurgencyfeatures_1986071100(Loadtime loadtime)
      {
        super(ruleTracer, true);
        // All six queries are built here, once per instance, so evaluate builds no queries per
        // row.
        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
        this.scalarValueQueryCurrentWeekOccurrences = queryBuilderFactory.create().scalarProperty("CurrentWeekOccurrences").buildScalarValueQuery();
        this.scalarValueQuerySummaryValue1 = queryBuilderFactory.create().scalarList("pySummaryValue", 1).buildScalarValueQuery();
        this.scalarValueQueryKpiType = queryBuilderFactory.create().scalarProperty("KPIType").buildScalarValueQuery();
        this.scalarValueQueryCurrentWeekTotal = queryBuilderFactory.create().scalarProperty("CurrentWeekTotal").buildScalarValueQuery();
        this.scalarValueQuerySummaryValue2 = queryBuilderFactory.create().scalarList("pySummaryValue", 2).buildScalarValueQuery();
        this.scalarValueQueryCurrentWeekKpi = queryBuilderFactory.create().scalarProperty("CurrentWeekKPI").buildScalarValueQuery();
      }

    protected Object evaluate(Runtime runtime,ClipboardPage myStepPage,ParameterPage params)
    {
        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();
        RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);
        try
        {
            final ClipboardPage outerStepPage = myStepPage;
            // With no rows the loop body never runs, and only the outer step 1 prolog and epilog
            // are traced.
            PageIterator iterator = runtime.createIterator(tools.getPrimaryPage().getProperty("pxResults"));
            try
            {
                int loopOffset = 0;
                actionProlog(runtime,"1","For Each Page In Primary.pxResults",null,iterator.getSource(),runtimeTraceContext);  // For Each Page In Primary.pxResults
                while (iterator.hasNext())
                {
                    // The counter is incremented before it is published, so pyForEachCount is "1"
                    // for the first row, "2" for the second, and so on.
                    ++loopOffset;
                    pega.putParamValue("pyForEachCount", Integer.toString(loopOffset));
                    ClipboardPage currentPage = iterator.next();
                    final ClipboardPage sourcePage = currentPage;
                    // Keeps the loop-level step page so that the finally block can restore it
                    // after this row has made itself the step page.
                    final ClipboardPage loopStepPage = myStepPage;
                    myStepPage = currentPage;
                    // Declared outside the try so that the finally block can reach it; it is still
                    // null there if pushStackFrame itself threw.
                    PRStackFrame stackFrame = null;
                    try
                    {
                        stackFrame = pega.pushStackFrame("PegaAES-Work-Action", null, myStepPage, false, false);
                        actionProlog(runtime,"1.1","Set Primary.CurrentWeekOccurrences",sourcePage,myStepPage,runtimeTraceContext);  // Set Primary.CurrentWeekOccurrences
                            // evaluateWithPage passes the row as the function's myStepPage, so the
                            // summary entries come from the row, while the running value is read
                            // from tools.getPrimaryPage().
                            pega.setViaPropRef(".CurrentWeekOccurrences", pRefCurrentWeekOccurrences, tools.getPrimaryPage(), pega.evaluateWithPage(sourcePage, new EvaluateFunction<Double>()
                            {
                                public Double apply(ClipboardPage myStepPage)
                                {
                                    // Example: a running value of 3 against a row entry of 5
                                    // compares below 0, so 5 is kept; a row entry of 2 or 3 leaves
                                    // 3. The result is converted to double before it is stored.
                                    return ((scalarValueQueryCurrentWeekOccurrences.resolveToBigDecimal(tools, tools.getPrimaryPage(), 'E').compareTo(scalarValueQuerySummaryValue1.resolveToBigDecimal(tools, myStepPage, 'R')) < 0) ? scalarValueQuerySummaryValue1.resolveToBigDecimal(tools, myStepPage, 'R') : scalarValueQueryCurrentWeekOccurrences.resolveToBigDecimal(tools, tools.getPrimaryPage(), 'E')).doubleValue();
                                }
                            }).doubleValue(), "sEN", false, true);
                        actionEpilog(runtime,"1.1","Set Primary.CurrentWeekOccurrences",sourcePage,myStepPage,runtimeTraceContext);  // Set Primary.CurrentWeekOccurrences

                        // The condition is passed to the base evaluateExpression along with its
                        // source text, and it compares the row's KPIType with the literal "Time"
                        // through a resolved equals call.
                        if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>(){

                                    public Boolean apply(ClipboardPage myStepPage)
                                {
                                    return ((Boolean)pega.resolveMethodCall("equals--(String,String)", "equals", null, null, new Object[]{scalarValueQueryKpiType.resolveToString(tools, myStepPage, 'T'), "Time"})).booleanValue();
                                }

                          }, "@equals(.KPIType, Time)")){
                            try
                            {
                                actionProlog(runtime,"1.2","When @equals(.KPIType, Time)",sourcePage,myStepPage,runtimeTraceContext);  // When @equals(.KPIType, Time)
                                actionProlog(runtime,"1.2.1","Set Primary.CurrentWeekTotal",sourcePage,myStepPage,runtimeTraceContext);  // Set Primary.CurrentWeekTotal
                                    // Same maximum rule against the row's entry 2: a
                                    // CurrentWeekTotal of 10 with an entry of 7 stays 10, and with
                                    // an entry of 12 becomes 12.
                                    pega.setViaPropRef(".CurrentWeekTotal", pRefCurrentWeekTotal, tools.getPrimaryPage(), pega.evaluateWithPage(sourcePage, new EvaluateFunction<Double>()
                                    {
                                        public Double apply(ClipboardPage myStepPage)
                                        {
                                            return ((scalarValueQueryCurrentWeekTotal.resolveToBigDecimal(tools, tools.getPrimaryPage(), 'E').compareTo(scalarValueQuerySummaryValue2.resolveToBigDecimal(tools, myStepPage, 'R')) < 0) ? scalarValueQuerySummaryValue2.resolveToBigDecimal(tools, myStepPage, 'R') : scalarValueQueryCurrentWeekTotal.resolveToBigDecimal(tools, tools.getPrimaryPage(), 'E')).doubleValue();
                                        }
                                    }).doubleValue(), "sEN", false, true);
                                actionEpilog(runtime,"1.2.1","Set Primary.CurrentWeekTotal",sourcePage,myStepPage,runtimeTraceContext);  // Set Primary.CurrentWeekTotal

                            }
                            catch (Exception e)
                            {
                                // Inner catches only record the error and rethrow. The finally
                                // still closes the When trace, and each enclosing level records
                                // the error again as it passes through.
                                runtimeTraceContext.setError(e);
                                throw e;
                            }
                            finally
                            {
                                actionEpilog(runtime,"1.2","When @equals(.KPIType, Time)",sourcePage,myStepPage,runtimeTraceContext);  // When @equals(.KPIType, Time)
                            }
                        }
                        else
                        {
                            try
                            {
                                actionProlog(runtime,"1.3","Otherwise ",sourcePage,myStepPage,runtimeTraceContext);  // Otherwise
                                actionProlog(runtime,"1.3.1","Set Primary.CurrentWeekKPI",sourcePage,myStepPage,runtimeTraceContext);  // Set Primary.CurrentWeekKPI
                                    // The same entry 2 feeds CurrentWeekKPI here, so each row adds
                                    // its entry 2 to exactly one of the two maximums, depending on
                                    // KPIType.
                                    pega.setViaPropRef(".CurrentWeekKPI", pRefCurrentWeekKpi, tools.getPrimaryPage(), pega.evaluateWithPage(sourcePage, new EvaluateFunction<Double>()
                                    {
                                        public Double apply(ClipboardPage myStepPage)
                                        {
                                            return ((scalarValueQueryCurrentWeekKpi.resolveToBigDecimal(tools, tools.getPrimaryPage(), 'E').compareTo(scalarValueQuerySummaryValue2.resolveToBigDecimal(tools, myStepPage, 'R')) < 0) ? scalarValueQuerySummaryValue2.resolveToBigDecimal(tools, myStepPage, 'R') : scalarValueQueryCurrentWeekKpi.resolveToBigDecimal(tools, tools.getPrimaryPage(), 'E')).doubleValue();
                                        }
                                    }).doubleValue(), "sEN", false, true);
                                actionEpilog(runtime,"1.3.1","Set Primary.CurrentWeekKPI",sourcePage,myStepPage,runtimeTraceContext);  // Set Primary.CurrentWeekKPI

                            }
                            catch (Exception e)
                            {
                                runtimeTraceContext.setError(e);
                                throw e;
                            }
                            finally
                            {
                                actionEpilog(runtime,"1.3","Otherwise ",sourcePage,myStepPage,runtimeTraceContext);  // Otherwise
                            }
                        }// End If
                    }
                    catch (Exception e)
                    {
                      runtimeTraceContext.setError(e);
                      throw e;
                    }
                    finally
                    {
                        // Runs for every row, on success or failure, so the next row starts from
                        // the loop-level step page with its own frame.
                        pega.popStackFrameAndReturnStepPage(stackFrame);
                        myStepPage = loopStepPage;
                    }

                }//for
            }
            catch (Exception e)
            {
              runtimeTraceContext.setError(e);
              throw e;
            }
            finally
            {
                // Closes the step 1 trace and restores the outer step page whether the loop ended
                // normally or by an exception.
                actionEpilog(runtime,"1","For Each Page In Primary.pxResults",null,iterator.getSource(),runtimeTraceContext);  // For Each Page In Primary.pxResults
                myStepPage = outerStepPage;
            }

        }
        catch (Exception e)
        {
          runtimeTraceContext.setError(e);
          // Only this outermost catch calls traceActionEnd; the nested catches only record the
          // error and rethrow.
          traceActionEnd(runtime, runtimeTraceContext);
          throw e;
        }
        return null;
    }

}
