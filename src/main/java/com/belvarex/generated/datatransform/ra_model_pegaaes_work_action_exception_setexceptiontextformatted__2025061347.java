/*
 * Builds a Java-style stack trace string from the exception data on the page named EventPage and
 * stores it on the step page. Step 1 puts "Caused By: " plus the ClassName of the first
 * StackTraces entry into param.exceptionTextFormatted. Step 2 walks that entry's Frames and
 * appends one "at" line per frame to the same param. Step 3 passes the finished text to
 * FormatStackTrace and writes the result to .ExceptionTextFormatted. The param is the only state
 * carried between steps, so they must run in this order.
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
// com.belvarex.generated.datatransform.ra_model_pegaaes_work_action_exception_setexceptiontextformatted__2025061347
public class ra_model_pegaaes_work_action_exception_setexceptiontextformatted__2025061347 extends AbstractDataTransform{

	/**
	 * Path segments matching the ".ExceptionTextFormatted" reference, handed to setViaPropRef
	 * together with this array.
	 */
	private static final String[] exceptionTextRef = { "","" ,"ExceptionTextFormatted",""};

	/**
	 * Path segments matching ".StackTraces(1).Frames", passed to getViaPropRef in step 2.
	 */
	private static final String[] framesRef = { "","" ,"StackTraces","1","Frames",""};

	private final ScalarValueQuery lineNumberQuery;
	private final ScalarValueQuery fileQuery;
	private final ScalarValueQuery methodQuery;
	private final ScalarValueQuery classNameQuery;

	private final static RuleTraceInfo ruleTracer = new RuleTraceInfo( "RULE-OBJ-MODEL PEGAAES-WORK-ACTION-EXCEPTION SETEXCEPTIONTEXTFORMATTED #20210617T025329.070 GMT", "PegaAES-Work-Action-Exception SetExceptionTextFormatted" , "ActionItems_20180413T134857116", "03-01-01", "20210617T025329.070 GMT" );

	public ra_model_pegaaes_work_action_exception_setexceptiontextformatted__2025061347( Loadtime transformLoadtime ) {
		super( ruleTracer, true );		
		QueryBuilderFactory queryBuilderFactory = transformLoadtime.get(QueryBuilderFactory.class);
		// Only the class name query walks into StackTraces(1), because it is resolved against
		// EventPage. The method, file and line queries read plain properties because they are
		// resolved against each frame page.
		classNameQuery = queryBuilderFactory.create().pageList("StackTraces", 1).scalarProperty("ClassName").buildScalarValueQuery();
		methodQuery = queryBuilderFactory.create().scalarProperty("Method").buildScalarValueQuery();
		fileQuery = queryBuilderFactory.create().scalarProperty("File").buildScalarValueQuery();
		lineNumberQuery = queryBuilderFactory.create().scalarProperty("LineNumber").buildScalarValueQuery();
	}

	@Override
	protected Object evaluate( com.lanritec.platform.executionengine.runtime.Runtime pexecutor, ClipboardPage myStepPage, ParameterPage eplexecutParams ) {
		final PegaAPI pega = pexecutor.getPega();
		final PublicAPI tools = pexecutor.getTools();

		final RuntimeTraceContext rtc = new RuntimeTraceContext( pexecutor, tracerInfo );
		try {
			
		    actionProlog(pexecutor, "1", "Set param.exceptionTextFormatted", null, null, rtc);
		    {
			tools.putParamValue("exceptionTextFormatted", 'T', "Caused By: " + classNameQuery.resolveToString(tools, pega.findPageWithException("EventPage", "PegaAES-Data-Exception"), 'T')
		    );
		    }

		    actionEpilog(pexecutor, "1", "Set param.exceptionTextFormatted", null, null, rtc);
			final ClipboardPage outerStepPage = myStepPage;
		    
			PageIterator pageIterator_alt = pexecutor.createIterator( pega.getViaPropRef( ".StackTraces(1).Frames", framesRef, pega.findPageWithException("EventPage", "PegaAES-Data-Exception"), false, false ) );
			
			try{
			    int forEachPageCount = 0;
			    actionProlog(pexecutor, "2", "For Each Page In EventPage.StackTraces(1).Frames", null, pageIterator_alt.getSource(), rtc );
			    
			    while (pageIterator_alt.hasNext()) {
				forEachPageCount++;
				// Holds the 1-based position of the current frame in param.pyForEachCount while
				// the loop runs.
				pega.putParamValue("pyForEachCount", Integer.toString(forEachPageCount));
				final ClipboardPage clipboardPage_forEach = pageIterator_alt.next();
				final ClipboardPage pageContextOnEntry = clipboardPage_forEach;
				final ClipboardPage outerStepPage2 = myStepPage;
				myStepPage = clipboardPage_forEach;
				
				PRStackFrame stackFrame2 = null;
				
				try {
				    // Each frame becomes the step page inside its own stack frame. The finally
				    // block pops that frame and restores the previous step page even when a step
				    // fails.
				    stackFrame2 = pega.pushStackFrame("PegaAES-Embed-StackTraceElem", null, myStepPage, false, false);
			actionProlog(pexecutor, "2.1", "Set param.exceptionTextFormatted", pageContextOnEntry, myStepPage, rtc);
			{
			// Inside the lambda, myStepPage is the frame page handed over by evaluateWithPage, not
			// the outer variable. For Method m, File A.java and LineNumber 42 the param gains
			// "\n\tat m(A.java:42)". The line number is resolved with mode 'N' and the other
			// values with 'T'.
			tools.putParamValue("exceptionTextFormatted", 'T', pega.evaluateWithPage(pageContextOnEntry, new EvaluateFunction<String>() {
                @Override
                public String apply( ClipboardPage myStepPage ) {
			    return tools.getParamValue("exceptionTextFormatted") + "\n\tat " +methodQuery.resolveToString(tools, myStepPage, 'T')+
			    "(" +
			    fileQuery.resolveToString(tools, myStepPage, 'T')+
			    ":" +
			    lineNumberQuery.resolveToString(tools, myStepPage, 'N')+
			    ")"
			    ;
                }
			}));
			}
			actionEpilog(pexecutor, "2.1", "Set param.exceptionTextFormatted", pageContextOnEntry, myStepPage, rtc);
		    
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
			 actionEpilog(pexecutor, "2", "For Each Page In EventPage.StackTraces(1).Frames", null, pageIterator_alt.getSource(), rtc );
			 // Restoring the original step page here makes step 3 write to the page the transform
			 // was called on rather than to the last frame.
			 myStepPage = outerStepPage;
		     }
		    
			
			actionProlog(pexecutor, "3", "Set .ExceptionTextFormatted", null, null, rtc);
		    {
			// With an empty Frames list, only the "Caused By:" line reaches FormatStackTrace.
			pega.setViaPropRef(".ExceptionTextFormatted", exceptionTextRef, myStepPage, pega.<Object>resolveMethodCall("FormatStackTrace--(String)", "FormatStackTrace", "PegaAES", "PegaAES", new Object[] {  tools.getParamValue("exceptionTextFormatted")  } ), "sTN", false, true);
		    }


		    actionEpilog(pexecutor, "3", "Set .ExceptionTextFormatted", null, null, rtc);
			
		} catch (Exception e) {
			// Records the error on the trace context and closes the trace before rethrowing, so
			// callers see the original exception.
			rtc.setError(e);
			traceActionEnd(pexecutor, rtc);
			throw e;
		}
		
		return null;
	}
}
