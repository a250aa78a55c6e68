/*
 * Collects the rule names that appear in the exception's stack frames into the
 * StackTracesGenerated list of the primary page, without duplicates. An outer loop walks every
 * entry of EventPage.StackTraces, and an inner loop walks each entry's Frames. At each level the
 * current page becomes the step page inside a pushed stack frame, and finally blocks restore both.
 * For a frame that passes the Method filter, ExtractRuleFromStackTraceLine yields param.rule. The
 * rule is appended only when it is non-empty and not already listed, so the list keeps first-seen
 * order. The param and the primary page's list are the state shared across iterations.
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

@SuppressWarnings("unused")
// com.belvarex.generated.datatransform.ra_model_pegaaes_work_action_exception_setstacktracesgenerated__1632716764
public class ra_model_pegaaes_work_action_exception_setstacktracesgenerated__1632716764 extends AbstractDataTransform{

	/**
	 * Path segments for ".StackTracesGenerated(<append>)". The <append> token makes every set add
	 * a new list element instead of overwriting one.
	 */
	private static final String[] generatedRef = { "","" ,"StackTracesGenerated","<append>"};

	/**
	 * Resolved against each frame page, so it reads that frame's Method text.
	 */
	private final ScalarValueQuery methodQuery;

	private final static RuleTraceInfo ruleTracer = new RuleTraceInfo( "RULE-OBJ-MODEL PEGAAES-WORK-ACTION-EXCEPTION SETSTACKTRACESGENERATED #20210617T025329.089 GMT", "PegaAES-Work-Action-Exception SetStackTracesGenerated" , "ActionItems_20180413T134857116", "03-01-01", "20210617T025329.089 GMT" );

	public ra_model_pegaaes_work_action_exception_setstacktracesgenerated__1632716764( Loadtime transformLoadtime ) {
		super( ruleTracer, true );		
		QueryBuilderFactory queryBuilderFactory = transformLoadtime.get(QueryBuilderFactory.class);
		methodQuery = queryBuilderFactory.create().scalarProperty("Method").buildScalarValueQuery();
	}

	@Override
	protected Object evaluate( com.lanritec.platform.executionengine.runtime.Runtime pexecutor, ClipboardPage myStepPage, ParameterPage eplexecutParams ) {
		final PegaAPI pega = pexecutor.getPega();
		final PublicAPI tools = pexecutor.getTools();

		final RuntimeTraceContext rtc = new RuntimeTraceContext( pexecutor, tracerInfo );
		try {
			
			final ClipboardPage outerStepPage = myStepPage;
		    
			// The outer iterator is built directly from the StackTraces property of the page named
			// EventPage.
			PageIterator pageIterator_alt = pexecutor.createIterator( pega.findPageWithException("EventPage", "PegaAES-Data-Exception").getProperty("StackTraces") );
			
			try{
			    int forEachPageCount = 0;
			    actionProlog(pexecutor, "1", "For Each Page In EventPage.StackTraces", null, pageIterator_alt.getSource(), rtc );
			    
			    while (pageIterator_alt.hasNext()) {
				forEachPageCount++;
				// Param pyForEachCount holds the 1-based index of the current stack trace until
				// the inner loop overwrites it with the frame index.
				pega.putParamValue("pyForEachCount", Integer.toString(forEachPageCount));
				final ClipboardPage clipboardPage_forEach = pageIterator_alt.next();
				final ClipboardPage pageContextOnEntry = clipboardPage_forEach;
				final ClipboardPage outerStepPage2 = myStepPage;
				myStepPage = clipboardPage_forEach;
				
				PRStackFrame stackFrame2 = null;
				
				try {
				    stackFrame2 = pega.pushStackFrame("PegaAES-Embed-StackTrace", null, myStepPage, false, false);
			final ClipboardPage outerStepPage_Inner_Page_In = myStepPage;
			// The inner iterator reads Frames from the current stack trace page, so frames are
			// visited trace by trace, in list order.
			PageIterator pageIterator_Inner_Page_In = pexecutor.createIterator( myStepPage.getProperty("Frames") );
			
			try{
			    int innerForEachPageCount = 0;
			    actionProlog(pexecutor, "1.1", "For Each Page In .Frames", pageContextOnEntry, pageIterator_Inner_Page_In.getSource(), rtc );
			    
			    while (pageIterator_Inner_Page_In.hasNext()) {
				innerForEachPageCount++;
				pega.putParamValue("pyForEachCount", Integer.toString(innerForEachPageCount));
				final ClipboardPage clipboardPage_Inner_Page_In = pageIterator_Inner_Page_In.next();
				final ClipboardPage pageContextOnEntry_3 = clipboardPage_Inner_Page_In;
				final ClipboardPage outerStepPage3 = myStepPage;
				myStepPage = clipboardPage_Inner_Page_In;
				
				PRStackFrame stackFrame4 = null;
				
				try {
				    stackFrame4 = pega.pushStackFrame("PegaAES-Embed-StackTraceElem", null, myStepPage, false, false);
				    if (evaluateExpression( pexecutor, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
		public Boolean apply( ClipboardPage myStepPage ) {
				    // Only frames whose Method contains "com.belvarex.generated" are considered;
				    // other frames add nothing.
				    return (Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] { methodQuery.resolveToString(tools, myStepPage, 'T'), "com.belvarex.generated" } ) == true;
		}
				}, "@contains(.Method,com.belvarex.generated)")) {
			try {
			// The Set and the second When are nested inside this branch, so param.rule is computed
			// and used only for frames that pass the filter.
			actionProlog(pexecutor, "1.1.1", "When @contains(.Method,com.belvarex.generated)", pageContextOnEntry_3, myStepPage, rtc);
			{
					actionProlog(pexecutor, "1.1.1.1", "Set param.rule", pageContextOnEntry_3, myStepPage, rtc);
			{
			// Resolved against the frame page passed by evaluateWithPage. The frame's method text
			// goes to ExtractRuleFromStackTraceLine, and the string it returns becomes param.rule.
			tools.putParamValue("rule", 'T', pega.evaluateWithPage(pageContextOnEntry_3, new EvaluateFunction<String>() {
                @Override
                public String apply( ClipboardPage myStepPage ) {
			    return (String)pega.resolveMethodCall("ExtractRuleFromStackTraceLine--(String)", "ExtractRuleFromStackTraceLine", "PegaAES", "PegaAES", new Object[] {  methodQuery.resolveToString(tools, myStepPage, 'T')  } );
                }
			}));
			}
			actionEpilog(pexecutor, "1.1.1.1", "Set param.rule", pageContextOnEntry_3, myStepPage, rtc);
			}
					if (evaluateExpression( pexecutor, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
		public Boolean apply( ClipboardPage clipboardPage ) {
					// The lambda ignores its page argument and reads only param.rule and the
					// primary page. Worked case: if two frames both yield rule R, the first finds
					// R missing and appends it, and the second finds it listed and adds nothing.
					// An empty rule is skipped either way.
					return (tools.getParamValue("rule").equals("") == false && ((Boolean) pega.resolveMethodCall("IsInPropertyList--(String,ClipboardProperty)", "IsInPropertyList", null, "Utilities", new Object[] { tools.getParamValue("rule"), tools.getPrimaryPage().getProperty("StackTracesGenerated") } ) == false));
		}
					}, "param.rule!=  && !@Utilities.IsInPropertyList(param.rule,Primary.StackTracesGenerated)")) {
			try {
			actionProlog(pexecutor, "1.1.1.2", "When param.rule!=  && !@Utilities.IsInPropertyList(param.rule,Primary.StackTracesGenerated)", pageContextOnEntry_3, myStepPage, rtc);
			{
						actionProlog(pexecutor, "1.1.1.2.1", "Set Primary.StackTracesGenerated(<APPEND>)", pageContextOnEntry_3, myStepPage, rtc);
			{
			// Writes to the primary page, not the step page, so the list accumulates across all
			// traces and frames of this run.
			pega.setViaPropRef(".StackTracesGenerated(<append>)", generatedRef, tools.getPrimaryPage(), tools.getParamValue("rule"), "sTN", false, true);
			}
			actionEpilog(pexecutor, "1.1.1.2.1", "Set Primary.StackTracesGenerated(<APPEND>)", pageContextOnEntry_3, myStepPage, rtc);
			}
				    }
				  catch (Exception e) {
					rtc.setError(e);
					    throw e;
					      }
					finally {
						 actionEpilog(pexecutor, "1.1.1.2", "When param.rule!=  && !@Utilities.IsInPropertyList(param.rule,Primary.StackTracesGenerated)", pageContextOnEntry_3, myStepPage, rtc);
					}
					}
				    }
				  catch (Exception e) {
					rtc.setError(e);
					    throw e;
					      }
					finally {
						    actionEpilog(pexecutor, "1.1.1", "When @contains(.Method,com.belvarex.generated)", pageContextOnEntry_3, myStepPage, rtc);
					}
				}
				    }
				catch (Exception e) {
					rtc.setError(e);
					    throw e;
				}

				finally {
				    // Popping the frame-level stack frame and restoring the step page in finally
				    // keeps the trace page current for the next frame, even after an exception.
				    pega.popStackFrameAndReturnStepPage(stackFrame4);
				    myStepPage = outerStepPage3;
				}
			}
		     } catch (Exception e) {
		        rtc.setError(e);
		        throw e;
                     } 
		     finally {
			 actionEpilog(pexecutor, "1.1", "For Each Page In .Frames", pageContextOnEntry, pageIterator_Inner_Page_In.getSource(), rtc );
			 myStepPage = outerStepPage_Inner_Page_In;
			 // Puts back the outer trace index that the inner loop overwrote, so pyForEachCount
			 // again reflects the current stack trace.
			 pega.putParamValue("pyForEachCount", Integer.toString(forEachPageCount));
		    }
	}
				catch (Exception e) {
					rtc.setError(e);
					    throw e;
				}

				finally {
				    pega.popStackFrameAndReturnStepPage(stackFrame2);
				    myStepPage = outerStepPage2;
				}
			}
		     } catch (Exception e) {
		        rtc.setError(e);
		        throw e;
                     } 
		     finally {
			 actionEpilog(pexecutor, "1", "For Each Page In EventPage.StackTraces", null, pageIterator_alt.getSource(), rtc );
			 // Leaves the step page as the caller passed it once all traces are processed.
			 myStepPage = outerStepPage;
		     }
		    
		} catch (Exception e) {
			// Marks the trace context as failed and ends the trace before the exception propagates
			// to the caller.
			rtc.setError(e);
			traceActionEnd(pexecutor, rtc);
			throw e;
		}
		
		return null;
	}
}
