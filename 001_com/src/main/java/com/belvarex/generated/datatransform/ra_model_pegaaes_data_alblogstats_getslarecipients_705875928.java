/*
 * Builds email-recipient parameters for a cluster by walking the result pages of the
 * D_EmailReceipients data page, looked up with the ClusterName parameter. The three parameters are
 * first reset to empty text. The loop then makes each result page the current step page inside its
 * own pushed stack frame. It runs two independent type checks and, for a match, picks one of two
 * closures to compute the new parameter value. Each step is bracketed by actionProlog and
 * actionEpilog calls with a step label so the tracer sees matching start and end events. Failures
 * are recorded on the trace context and rethrown.
 */
package com.belvarex.generated.datatransform;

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

public class ra_model_pegaaes_data_alblogstats_getslarecipients_705875928 extends AbstractDataTransform {
    /**
     * Scalar query on pyEmail1, built once in the constructor and reused by every evaluation of
     * this instance.
     */
    private final ScalarValueQuery emailQuery;
    /**
     * Scalar query on pyEmail1Type, built once in the constructor and reused by every evaluation
     * of this instance.
     */
    private final ScalarValueQuery emailTypeQuery;
    /**
     * Static, so all instances report to the tracer under the same rule identity; it is handed to
     * the superclass constructor.
     */
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-DATA-ALBLOGSTATS GETSLARECIPIENTS #20190710T084237.076 GMT",
                                                                      "PegaAES-Data-ALBLogStats GetSLARecipients",
                                                                      "Subscription", "02-01-01",
                                                                      "20190710T084237.076 GMT");

    public ra_model_pegaaes_data_alblogstats_getslarecipients_705875928(Loadtime loadtime) {
        super(ruleTracer, true);
        // The factory comes from the Loadtime service lookup, so the queries are built once at
        // load time rather than on each evaluate call.
        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
        emailTypeQuery = queryBuilderFactory.create().scalarProperty("pyEmail1Type").buildScalarValueQuery();
        emailQuery = queryBuilderFactory.create().scalarProperty("pyEmail1").buildScalarValueQuery();
    }

    @Override
    protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage param) {
        // Two runtime handles are in play: pega serves data page lookup, stack frames and closure
        // evaluation, while tools serves most parameter reads and writes.
        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();
        AbstractDataTransform.RuntimeTraceContext runtimeTraceContext = new AbstractDataTransform.RuntimeTraceContext(runtime, tracerInfo);

        try {
            // ACTION Set param.SendEmailOfType
            // @line: 2
            actionProlog(runtime, "2", "Set param.SendEmailOfType", null, null, runtimeTraceContext);
            // Resetting all three parameters to empty text before the loop means the later
            // conditions and setters never start from a value left by an earlier run. Each value
            // is stored with type code 'T'.
            tools.putParamValue("SendEmailOfType", 'T', "");
            actionEpilog(runtime, "2", "Set param.SendEmailOfType", null, null, runtimeTraceContext);

            // ACTION Set Param.FAILEDSLA_EmailRecipients
            // @line: 3
            actionProlog(runtime, "3", "Set Param.FAILEDSLA_EmailRecipients", null, null, runtimeTraceContext);
            tools.putParamValue("FAILEDSLA_EmailRecipients", 'T', "");
            actionEpilog(runtime, "3", "Set Param.FAILEDSLA_EmailRecipients", null, null, runtimeTraceContext);

            // ACTION Set Param.PASTSLA_EmailRecipients
            // @line: 4
            actionProlog(runtime, "4", "Set Param.PASTSLA_EmailRecipients", null, null, runtimeTraceContext);
            tools.putParamValue("PASTSLA_EmailRecipients", 'T', "");
            actionEpilog(runtime, "4", "Set Param.PASTSLA_EmailRecipients", null, null, runtimeTraceContext);

            // ACTION For Each Page In D_EmailReceipients[ClusterName:param.ClusterName].pxResults
            // @line: 5
            ClipboardPage previousStepPage = myStepPage;
            // The data page is found by name with one keyed argument, ClusterName, read from the
            // current parameter page; its pxResults property is what gets iterated.
            PageIterator receipientIterator = runtime.createIterator(pega.findDataPage("D_EmailReceipients", false, "ClusterName", tools.getParamValue("ClusterName")).getProperty("pxResults"));
            try {
                // One-based counter: the first page sets pyForEachCount to "1", the second to "2",
                // and so on.
                int loopOffset = 0;
                actionProlog(runtime, "5", "For Each Page In D_EmailReceipients[ClusterName:param.ClusterName].pxResults", null, receipientIterator.getSource(), runtimeTraceContext);

                while (receipientIterator.hasNext()) {
                    ++loopOffset;
                    // This parameter write goes through pega rather than tools, unlike the other
                    // parameter writes.
                    pega.putParamValue("pyForEachCount", Integer.toString(loopOffset));

                    ClipboardPage iteratedPage2 = receipientIterator.next();
                    ClipboardPage sourcePage = iteratedPage2;
                    // The outer step page is saved so the finally block can restore it after each
                    // page, whether the body succeeds or throws.
                    ClipboardPage previousStepPage2 = myStepPage;
                    // The iterated page becomes the step page, so the condition expressions below
                    // are evaluated against that page rather than the caller's page.
                    myStepPage = iteratedPage2;
                    PRStackFrame pushedFrame = null;
                    try {
                        // The frame is pushed with the class name PegaAES-Data-EmailRecipient and
                        // the iterated page. The finally block pops it, so every pass leaves the
                        // frame stack as it found it.
                        pushedFrame = pega.pushStackFrame("PegaAES-Data-EmailRecipient", null, myStepPage, false, false);

                        // WHEN .pyEmail1Type==PASTSLARequest
                        // @line: 5.1
                        boolean condition1 = super.evaluateExpression(runtime, ruleTracer, myStepPage, new RaModelPegaaesDataAlblogstatsGetslarecipients705875928Closure(this, tools), ".pyEmail1Type==PASTSLARequest");
                        // This check and the one at step 5.2 are separate ifs, not if/else, so
                        // both are evaluated for every page.
                        if (condition1) {
                            try {
                                actionProlog(runtime, "5.1", "When .pyEmail1Type==PASTSLARequest", sourcePage, myStepPage, runtimeTraceContext);

                                // WHEN Param.PASTSLA_EmailRecipients==
                                // @line: 5.1.3
                                boolean condition2 = super.evaluateExpression(runtime, ruleTracer, myStepPage, new RaModelPegaaesDataAlblogstatsGetslarecipients705875928Closure2(this, tools), "Param.PASTSLA_EmailRecipients==");
                                if (condition2) {
                                    try {
                                        actionProlog(runtime, "5.1.3", "When Param.PASTSLA_EmailRecipients==", sourcePage, myStepPage, runtimeTraceContext);

                                        // ACTION Set Param.PASTSLA_EmailRecipients
                                        // @line: 5.1.3.1
                                        actionProlog(runtime, "5.1.3.1", "Set Param.PASTSLA_EmailRecipients", sourcePage, myStepPage, runtimeTraceContext);
                                        // The value is computed with the iterated page as context
                                        // and cast to String before being stored as text.
                                        tools.putParamValue("PASTSLA_EmailRecipients", 'T', (String) pega.evaluateWithPage(sourcePage, new RaModelPegaaesDataAlblogstatsGetslarecipients705875928Closure3(this, tools)));
                                        actionEpilog(runtime, "5.1.3.1", "Set Param.PASTSLA_EmailRecipients", sourcePage, myStepPage, runtimeTraceContext);
                                    } catch (Exception exception) {
                                        // Each nested catch records the error and rethrows, so one
                                        // failure reaches every enclosing catch and setError runs
                                        // once per level.
                                        runtimeTraceContext.setError(exception);
                                        throw exception;
                                    } finally {
                                        // The epilog sits in finally, so the 5.1.3 prolog gets its
                                        // matching epilog even when the setter throws.
                                        actionEpilog(runtime, "5.1.3", "When Param.PASTSLA_EmailRecipients==", sourcePage, myStepPage, runtimeTraceContext);
                                    }
                                } else {
                                    try {
                                        actionProlog(runtime, "5.1.4", "Otherwise ", sourcePage, myStepPage, runtimeTraceContext);

                                        // ACTION Set Param.PASTSLA_EmailRecipients
                                        // @line: 5.1.4.1
                                        actionProlog(runtime, "5.1.4.1", "Set Param.PASTSLA_EmailRecipients", sourcePage, myStepPage, runtimeTraceContext);
                                        tools.putParamValue("PASTSLA_EmailRecipients", 'T', (String) pega.evaluateWithPage(sourcePage, new RaModelPegaaesDataAlblogstatsGetslarecipients705875928Closure4(this, tools)));
                                        actionEpilog(runtime, "5.1.4.1", "Set Param.PASTSLA_EmailRecipients", sourcePage, myStepPage, runtimeTraceContext);
                                    } catch (Exception exception) {
                                        runtimeTraceContext.setError(exception);
                                        throw exception;
                                    } finally {
                                        actionEpilog(runtime, "5.1.4", "Otherwise ", sourcePage, myStepPage, runtimeTraceContext);
                                    }
                                }
                            } catch (Exception exception) {
                                runtimeTraceContext.setError(exception);
                                throw exception;
                            } finally {
                                // Closes trace step 5.1 after either inner branch, including on
                                // exceptions.
                                actionEpilog(runtime, "5.1", "When .pyEmail1Type==PASTSLARequest", sourcePage, myStepPage, runtimeTraceContext);
                            }
                        }

                        // WHEN .pyEmail1Type==FAILEDSLARequest
                        // @line: 5.2
                        boolean condition3 = super.evaluateExpression(runtime, ruleTracer, myStepPage, new RaModelPegaaesDataAlblogstatsGetslarecipients705875928Closure5(this, tools), ".pyEmail1Type==FAILEDSLARequest");
                        if (condition3) {
                            try {
                                actionProlog(runtime, "5.2", "When .pyEmail1Type==FAILEDSLARequest", sourcePage, myStepPage, runtimeTraceContext);

                                // WHEN Param.FAILEDSLA_EmailRecipients==
                                // @line: 5.2.3
                                boolean condition4 = super.evaluateExpression(runtime, ruleTracer, myStepPage, new RaModelPegaaesDataAlblogstatsGetslarecipients705875928Closure6(this, tools), "Param.FAILEDSLA_EmailRecipients==");
                                if (condition4) {
                                    try {
                                        actionProlog(runtime, "5.2.3", "When Param.FAILEDSLA_EmailRecipients==", sourcePage, myStepPage, runtimeTraceContext);

                                        // ACTION Set Param.FAILEDSLA_EmailRecipients
                                        // @line: 5.2.3.1
                                        actionProlog(runtime, "5.2.3.1", "Set Param.FAILEDSLA_EmailRecipients", sourcePage, myStepPage, runtimeTraceContext);
                                        // Stores the closure's result, computed with the iterated
                                        // page as context, as text in FAILEDSLA_EmailRecipients.
                                        tools.putParamValue("FAILEDSLA_EmailRecipients", 'T', (String) pega.evaluateWithPage(sourcePage, new RaModelPegaaesDataAlblogstatsGetslarecipients705875928Closure7(this, tools)));
                                        actionEpilog(runtime, "5.2.3.1", "Set Param.FAILEDSLA_EmailRecipients", sourcePage, myStepPage, runtimeTraceContext);
                                    } catch (Exception exception) {
                                        runtimeTraceContext.setError(exception);
                                        throw exception;
                                    } finally {
                                        actionEpilog(runtime, "5.2.3", "When Param.FAILEDSLA_EmailRecipients==", sourcePage, myStepPage, runtimeTraceContext);
                                    }
                                } else {
                                    try {
                                        actionProlog(runtime, "5.2.4", "Otherwise ", sourcePage, myStepPage, runtimeTraceContext);

                                        // ACTION Set Param.FAILEDSLA_EmailRecipients
                                        // @line: 5.2.4.1
                                        actionProlog(runtime, "5.2.4.1", "Set Param.FAILEDSLA_EmailRecipients", sourcePage, myStepPage, runtimeTraceContext);
                                        // Alternate setter for the FAILEDSLA parameter, used when
                                        // condition4 is false.
                                        tools.putParamValue("FAILEDSLA_EmailRecipients", 'T', (String) pega.evaluateWithPage(sourcePage, new RaModelPegaaesDataAlblogstatsGetslarecipients705875928Closure8(this, tools)));
                                        actionEpilog(runtime, "5.2.4.1", "Set Param.FAILEDSLA_EmailRecipients", sourcePage, myStepPage, runtimeTraceContext);
                                    } catch (Exception exception) {
                                        runtimeTraceContext.setError(exception);
                                        throw exception;
                                    } finally {
                                        actionEpilog(runtime, "5.2.4", "Otherwise ", sourcePage, myStepPage, runtimeTraceContext);
                                    }
                                }
                            } catch (Exception exception) {
                                runtimeTraceContext.setError(exception);
                                throw exception;
                            } finally {
                                actionEpilog(runtime, "5.2", "When .pyEmail1Type==FAILEDSLARequest", sourcePage, myStepPage, runtimeTraceContext);
                            }
                        }
                    } catch (Exception exception) {
                        runtimeTraceContext.setError(exception);
                        throw exception;
                    } finally {
                        // Popping before restoring the step page undoes the work of one pass in
                        // reverse order of setup.
                        pega.popStackFrameAndReturnStepPage(pushedFrame);
                        // Restoring here means the next loop pass saves the caller's page again,
                        // not the previous iterated page.
                        myStepPage = previousStepPage2;
                    }
                }
            } catch (Exception exception) {
                runtimeTraceContext.setError(exception);
                throw exception;
            } finally {
                // The loop epilog reports the iterator's source, the same as its prolog, so the
                // tracer pairs them even if the loop ended early by an exception.
                actionEpilog(runtime, "5", "For Each Page In D_EmailReceipients[ClusterName:param.ClusterName].pxResults", null, receipientIterator.getSource(), runtimeTraceContext);
                // After the loop the caller's step page is current again for anything that
                // follows.
                myStepPage = previousStepPage;
            }
        } catch (Exception exception) {
            runtimeTraceContext.setError(exception);
            // Only the failure path ends the trace here; the normal path returns without this
            // call.
            traceActionEnd(runtime, runtimeTraceContext);
            throw exception;
        }

        // Returns no value; the output of the transform is the parameters it set.
        return null;
    }

    /**
     * Static accessor that returns the private emailTypeQuery of the given instance, so code in
     * this package can read the query without the field being made wider.
     */
    static ScalarValueQuery access$0(ra_model_pegaaes_data_alblogstats_getslarecipients_705875928 transform) {
        return transform.emailTypeQuery;
    }

    /**
     * Static accessor that returns the private emailQuery of the given instance, matching
     * access$0.
     */
    static ScalarValueQuery access$1(ra_model_pegaaes_data_alblogstats_getslarecipients_705875928 transform) {
        return transform.emailQuery;
    }
}
