/*
 * Walks each page of .QueryInfo.SQLFunctions and, for pages whose .Name passes the contains test
 * against PR_READ, fills the parameter SelectPrReadArguments when .Type is select or
 * WherePrReadArguments when .Type is where. The constructor builds the clipboard queries once, and
 * evaluate reuses them on every page it visits. For each page, evaluate makes that page the step
 * page, pushes a stack frame for it, runs both conditional blocks, then pops the frame and
 * restores the previous step page in a finally block. Every step is bracketed by actionProlog and
 * actionEpilog calls with hierarchical step ids, and each exception is recorded on the shared
 * trace context at each level before it is rethrown.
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

public class ra_model_pegaaes_work_action_queryperformance_prepareprreadarguments_597929261 extends AbstractDataTransform  
{

    /**
     * Segment array passed to getViaPropRef together with the textual reference
     * .QueryInfo.SQLFunctions; the two must describe the same path, so change them together.
     */
    private final static String[] sqlFunctionsRef = {"","","QueryInfo","","SQLFunctions",""};

    // query for the value list of .Arguments
    private final ScalarValueQuery argumentsQuery;

    // query for the scalar value of .Type
    private final ScalarValueQuery typeQuery;

    // query for the scalar value of .Name
    private final ScalarValueQuery nameQuery;

    // trace Info for current Data Transform
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION-QUERYPERFORMANCE PREPAREPRREADARGUMENTS #20210617T022650.407 GMT","PegaAES-Work-Action-QueryPerformance PreparePrReadArguments","PegaAES","09-01-01","20210617T022650.407 GMT");

    /**
     * Builds the clipboard queries once at load time.
     */
    public ra_model_pegaaes_work_action_queryperformance_prepareprreadarguments_597929261(Loadtime loadtime)
    {
        // The rule trace info goes to the base class, which exposes it as tracerInfo for the
        // RuntimeTraceContext built in evaluate.
        super(ruleTracer, true);
        // The factory comes from the load-time context, so queries are built once per instance
        // rather than on every evaluate call.
        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
        // The Name and Type queries are resolved against whichever page is the step page at call
        // time, so one query object serves every page of the loop.
        nameQuery = queryBuilderFactory.create().scalarProperty("Name").buildScalarValueQuery();
        typeQuery = queryBuilderFactory.create().scalarProperty("Type").buildScalarValueQuery();
        // Built as a scalar list query on Arguments, unlike the two scalar property queries above.
        argumentsQuery = queryBuilderFactory.create().scalarList("Arguments",1).buildScalarValueQuery();
    }

    /**
     * Gets no result of its own: it changes parameters only and always returns null. myStepPage is
     * not final here because the loop reassigns it to each iterated page and restores it
     * afterwards.
     */
    @Override
    protected Object evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, final ParameterPage params)
    {
        // -- begin consolidated Prepare Data

        // Declare all other 1st-level Pega reference objects which may be used below
        final PegaAPI pega = runtime.getPega();
        // pega and tools are final so the anonymous condition classes below can capture them.
        final PublicAPI tools = runtime.getTools();
        // -- end consolidated Prepare Data

        // -- begin declaration of object used for Exception handling
        AbstractDataTransform.RuntimeTraceContext runtimeTraceContext = new AbstractDataTransform.RuntimeTraceContext(runtime, tracerInfo);
        // -- end declaration of object used for Exception handling

        try
        {

            // -- begin For Each Page In .QueryInfo.SQLFunctions
            // 1st executing step action is For Each Page In .QueryInfo.SQLFunctions
            ClipboardPage savedStepPage = myStepPage;
            // The iterator is created before the try, so if resolving the page list fails, no
            // prolog or epilog is written for step 1.
            PageIterator iterator = runtime.createIterator(pega.getViaPropRef(".QueryInfo.SQLFunctions",sqlFunctionsRef,myStepPage,false,false));
            // The finally on this try closes trace step 1 and restores the step page whether the
            // loop ends normally or by an exception.
            try
            {
                // Counts pages from 1, so on the third page Param.pyForEachCount is "3".
                int whileCounter1 = 0;
                // Traced with the iterator's source rather than a step page, because no page is
                // current yet.
                actionProlog(runtime, "1", "For Each Page In .QueryInfo.SQLFunctions", null, iterator.getSource(),runtimeTraceContext);
                while (iterator.hasNext())
                {
                    whileCounter1++;
                    // expose the 1-based loop index as Param.pyForEachCount
                    pega.putParamValue("pyForEachCount", Integer.toString(whileCounter1));
                    // The count is published before next() is called, so it already matches the
                    // page about to be processed.
                    ClipboardPage currentPage = iterator.next();

                    // make the current page the step page
                    ClipboardPage sourcePage = currentPage;
                    // Saved so the finally below can undo this swap even when a step throws.
                    ClipboardPage previousStepPage00 = myStepPage;
                    myStepPage = sourcePage;

                    // Create stack frame for resource access
                    PRStackFrame stackFrame=null;
                    // stackFrame starts null, so if pushStackFrame itself throws, the finally
                    // still runs with a null frame.
                    try
                    {
                        // Pushes a frame for the current page under the class
                        // PegaAES-Data-SQLFunction; it is popped in the finally of this try.
                        stackFrame = pega.pushStackFrame("PegaAES-Data-SQLFunction",null,myStepPage,false,false);

            // -- begin When @contains(.Name, PR_READ) && .Type = select (Conditional Block)
            // 1st executing step action is When @contains(.Name, PR_READ) && .Type = select
            if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>()
            {
            	// The myStepPage parameter shadows the outer variable and receives the page passed
            	// to evaluateExpression, which here is the current loop page.
            	public Boolean apply(final ClipboardPage myStepPage)
            	{
            		// With && the Type query is only resolved when the contains test returns true.
            		// String.equals is case-sensitive, so a Type of "Select" fails while "select"
            		// passes.
            		return ((Boolean)pega.resolveMethodCall("contains--(String,String)","contains",null,null,new Object[]{nameQuery.resolveToString(tools, myStepPage,'T'),"PR_READ"}) && typeQuery.resolveToString(tools, myStepPage,'T').equals("select")) ? true: false;
            	}
            }, "@contains(.Name, PR_READ) && .Type = select"))
            {
            	try
                {

            		// Step ids nest with the blocks: 1.1 is this When, 1.1.1 and 1.1.2 its two
            		// branches, and x.1 the Set inside each branch; keep this scheme when adding
            		// steps.
            		actionProlog(runtime, "1.1", "When @contains(.Name, PR_READ) && .Type = select", sourcePage, myStepPage, runtimeTraceContext);

            		// -- begin When Param.SelectPrReadArguments== (Conditional Block)
            		// 1st executing step action is When Param.SelectPrReadArguments==
            		if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new RaModelPegaaesWorkActionQueryperformancePrepareprreadarguments597929261Closure2(this, tools), "Param.SelectPrReadArguments=="))
                    {
                    	try
                        {

                    		actionProlog(runtime, "1.1.1", "When Param.SelectPrReadArguments==", sourcePage, myStepPage, runtimeTraceContext);

                    		// -- begin Set Param.SelectPrReadArguments
                    		// 1st executing step action is Set Param.SelectPrReadArguments
                    		actionProlog(runtime, "1.1.1.1", "Set Param.SelectPrReadArguments", sourcePage, myStepPage, runtimeTraceContext);

                    		// The value is computed against sourcePage, which is the same page as
                    		// myStepPage at this point, and stored as a text ('T') parameter.
                    		// Because parameters outlive the iteration, a later matching page
                    		// tests the value an earlier page wrote.
                    		tools.putParamValue("SelectPrReadArguments", 'T',(String)pega.evaluateWithPage(sourcePage, new RaModelPegaaesWorkActionQueryperformancePrepareprreadarguments597929261Closure3(this, tools)));

                    		actionEpilog(runtime, "1.1.1.1", "Set Param.SelectPrReadArguments", sourcePage, myStepPage, runtimeTraceContext);
                    		// -- end Set Param.SelectPrReadArguments

                    	}
                    	catch (Exception selectArgsException)
                        {
                            // Recording the error before rethrowing lets the enclosing catches and
                            // the final traceActionEnd see it; the same exception is recorded
                            // again at each outer level.
                            runtimeTraceContext.setError(selectArgsException);
                            throw selectArgsException;
                        }
                    	finally
                    	{
                    		// Runs even on failure, so every prolog for 1.1.1 is matched by an
                    		// epilog.
                    		actionEpilog(runtime, "1.1.1", "When Param.SelectPrReadArguments==", sourcePage, myStepPage, runtimeTraceContext);
                    	}
                    }
                    else
                    {
                    	// -- begin Otherwise  (Conditional Block)
                    	try
                        {

                    		actionProlog(runtime, "1.1.2", "Otherwise ", sourcePage, myStepPage, runtimeTraceContext);

                    		// -- begin Set Param.SelectPrReadArguments
                    		// 1st executing step action is Set Param.SelectPrReadArguments
                    		actionProlog(runtime, "1.1.2.1", "Set Param.SelectPrReadArguments", sourcePage, myStepPage, runtimeTraceContext);

                    		// Same target parameter as the other branch, but computed by a
                    		// different closure; exactly one of the two branches runs for a page
                    		// that passed 1.1.
                    		tools.putParamValue("SelectPrReadArguments", 'T',(String)pega.evaluateWithPage(sourcePage, new RaModelPegaaesWorkActionQueryperformancePrepareprreadarguments597929261Closure4(this, tools)));

                    		actionEpilog(runtime, "1.1.2.1", "Set Param.SelectPrReadArguments", sourcePage, myStepPage, runtimeTraceContext);
                    		// -- end Set Param.SelectPrReadArguments

                    	}
                    	catch (Exception selectArgsOtherwiseException)
                        {
                            runtimeTraceContext.setError(selectArgsOtherwiseException);
                            throw selectArgsOtherwiseException;
                        }
                    	finally
                    	{
                    		actionEpilog(runtime, "1.1.2", "Otherwise ", sourcePage, myStepPage, runtimeTraceContext);
                    	}
                    	// -- end Otherwise  (Conditional Block)
                    }
            		// -- end When Param.SelectPrReadArguments== (Conditional Block)

                }
                catch (Exception whenSelectException)
                {
                    runtimeTraceContext.setError(whenSelectException);
                    throw whenSelectException;
                }
            	finally
            	{
            		// Closes step 1.1 on both success and failure, after the inner branch has
            		// already written its own epilog.
            		actionEpilog(runtime, "1.1", "When @contains(.Name, PR_READ) && .Type = select", sourcePage, myStepPage, runtimeTraceContext);
            	}
            }
            // -- end When @contains(.Name, PR_READ) && .Type = select (Conditional Block)

            // -- begin When @contains(.Name, PR_READ) && .Type = where (Conditional Block)
            // 2nd executing step action is When @contains(.Name, PR_READ) && .Type = where
            if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>()
            {
            	public Boolean apply(final ClipboardPage myStepPage)
            	{
            		// For a given value of .Type at most one of this test and the select test can
            		// pass, so a page fills at most one of the two parameters.
            		return ((Boolean)pega.resolveMethodCall("contains--(String,String)","contains",null,null,new Object[]{nameQuery.resolveToString(tools, myStepPage,'T'),"PR_READ"}) && typeQuery.resolveToString(tools, myStepPage,'T').equals("where")) ? true: false;
            	}
            }, "@contains(.Name, PR_READ) && .Type = where"))
            {
            	try
                {

            		// Mirrors the select block with ids 1.2.x and the parameter
            		// WherePrReadArguments.
            		actionProlog(runtime, "1.2", "When @contains(.Name, PR_READ) && .Type = where", sourcePage, myStepPage, runtimeTraceContext);

            		// -- begin When Param.WherePrReadArguments== (Conditional Block)
            		// 1st executing step action is When Param.WherePrReadArguments==
            		if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new RaModelPegaaesWorkActionQueryperformancePrepareprreadarguments597929261Closure6(this, tools), "Param.WherePrReadArguments=="))
                    {
                    	try
                        {

                    		actionProlog(runtime, "1.2.1", "When Param.WherePrReadArguments==", sourcePage, myStepPage, runtimeTraceContext);

                    		// -- begin Set Param.WherePrReadArguments
                    		// 1st executing step action is Set Param.WherePrReadArguments
                    		actionProlog(runtime, "1.2.1.1", "Set Param.WherePrReadArguments", sourcePage, myStepPage, runtimeTraceContext);

                    		// Same pattern as the select branch: evaluated against sourcePage and
                    		// stored as text, visible to later iterations.
                    		tools.putParamValue("WherePrReadArguments", 'T',(String)pega.evaluateWithPage(sourcePage, new RaModelPegaaesWorkActionQueryperformancePrepareprreadarguments597929261Closure7(this, tools)));

                    		actionEpilog(runtime, "1.2.1.1", "Set Param.WherePrReadArguments", sourcePage, myStepPage, runtimeTraceContext);
                    		// -- end Set Param.WherePrReadArguments

                    	}
                    	catch (Exception whereArgsException)
                        {
                            runtimeTraceContext.setError(whereArgsException);
                            throw whereArgsException;
                        }
                    	finally
                    	{
                    		actionEpilog(runtime, "1.2.1", "When Param.WherePrReadArguments==", sourcePage, myStepPage, runtimeTraceContext);
                    	}
                    }
                    else
                    {
                    	// -- begin Otherwise  (Conditional Block)
                    	try
                        {

                    		actionProlog(runtime, "1.2.2", "Otherwise ", sourcePage, myStepPage, runtimeTraceContext);

                    		// -- begin Set Param.WherePrReadArguments
                    		// 1st executing step action is Set Param.WherePrReadArguments
                    		actionProlog(runtime, "1.2.2.1", "Set Param.WherePrReadArguments", sourcePage, myStepPage, runtimeTraceContext);

                    		// Alternative value for WherePrReadArguments when the 1.2.1 test
                    		// fails.
                    		tools.putParamValue("WherePrReadArguments", 'T',(String)pega.evaluateWithPage(sourcePage, new RaModelPegaaesWorkActionQueryperformancePrepareprreadarguments597929261Closure8(this, tools)));

                    		actionEpilog(runtime, "1.2.2.1", "Set Param.WherePrReadArguments", sourcePage, myStepPage, runtimeTraceContext);
                    		// -- end Set Param.WherePrReadArguments

                    	}
                    	catch (Exception whereArgsOtherwiseException)
                        {
                            runtimeTraceContext.setError(whereArgsOtherwiseException);
                            throw whereArgsOtherwiseException;
                        }
                    	finally
                    	{
                    		actionEpilog(runtime, "1.2.2", "Otherwise ", sourcePage, myStepPage, runtimeTraceContext);
                    	}
                    	// -- end Otherwise  (Conditional Block)
                    }
            		// -- end When Param.WherePrReadArguments== (Conditional Block)

                }
                catch (Exception whenWhereException)
                {
                    runtimeTraceContext.setError(whenWhereException);
                    throw whenWhereException;
                }
            	finally
            	{
            		actionEpilog(runtime, "1.2", "When @contains(.Name, PR_READ) && .Type = where", sourcePage, myStepPage, runtimeTraceContext);
            	}
            }
            // -- end When @contains(.Name, PR_READ) && .Type = where (Conditional Block)

                    }
                    catch (Exception e)
                    {
                        // Catches anything from either conditional block on this page; it is
                        // rethrown, so the remaining pages are not processed.
                        runtimeTraceContext.setError(e);
                        throw e;
                    }
                    finally
                    {
                        // Pop stack frame
                        pega.popStackFrameAndReturnStepPage(stackFrame);
                        // Restored after the frame is popped, so the next iteration saves the
                        // original page again rather than the one just processed.
                        myStepPage = previousStepPage00;
                    }
                } // end while
            }
            catch (Exception iteratorException)
            {
                // Covers failures in the loop itself, such as from hasNext or next, as well as
                // errors rethrown from a page.
                runtimeTraceContext.setError(iteratorException);
                throw iteratorException;
            }
            finally
            {
                actionEpilog(runtime, "1", "For Each Page In .QueryInfo.SQLFunctions", null, iterator.getSource(),runtimeTraceContext);
                // Puts back the step page held before the loop, so code after step 1 sees the page
                // evaluate was called with.
                myStepPage = savedStepPage;
            }
            // -- end For Each Page In .QueryInfo.SQLFunctions

        }
        catch (Exception e)
        {
            runtimeTraceContext.setError(e);
            // traceActionEnd is only called here on the failure path, after the error is recorded.
            traceActionEnd(runtime, runtimeTraceContext);
            throw e;
        }

        // The transform produces no value; its effects are the parameters set above.
        return null;
    }

    /**
     * Static accessor that takes a transform instance and returns its argumentsQuery field, giving
     * package-level code a way to read this private query.
     */
    static ScalarValueQuery access$2(ra_model_pegaaes_work_action_queryperformance_prepareprreadarguments_597929261 transform)
    {
        return transform.argumentsQuery;
    }
}
