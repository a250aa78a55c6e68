/*
 * Builds the snapshot list on the primary page's pxResults from the entries in
 * D_CDHMetricsConfiguration.pxResults, then tidies that list in two more passes over it. perform
 * runs the three passes in a fixed order. Pass one maps each configuration entry onto a target
 * page through forEach_1. forEach_1 copies fields, reads a live figure from the
 * D_CDHMetricsAggregate data page, and reformats it through when_1, when_3, otherwise_3 or
 * otherwise_1. It also sets .pyIsEnabled. Pass two (forEach_2) marks pages with .pyNote, and pass
 * three (forEach_3) blanks the category of marked pages and strips the mark. All steps share the
 * myStepPage field, the SOURCE and TARGET scoped contexts, and parameters such as CDHMetricValue
 * and CDHMetricUnit, which later steps read after earlier ones write them.
 */
package com.belvarex.generated.model;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRRuntimeException;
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
import com.lanritec.platform.clipboard.query.PropertyQuery;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Runs as an Activity through perform. The constructor and cleanForReuse bind both tools and pega
 * to the same PegaAPI context. An instance can therefore serve another run once cleanForReuse has
 * reset myStepPage and pz_CurrentRuleKey.
 */
public class ra_model_loadcdhmetrics_8447c69204f5a5687071aed5fce22af4
	extends AbstractModel
	implements Activity, FUASupport, FUAReusable, MetadataAvail{

    /**
     * Static logger shared by all instances. It is used by the when-condition methods when an
     * expression throws, and by forEach_3 when removing .pyNote fails.
     */
    private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.LoadCDHMetrics.Code_Pega_List.Model");

    /**
     * Delegates to cleanForReuse, so a new instance starts in the same state as a reused one:
     * context bound, no step page and an empty rule key.
     */
    public ra_model_loadcdhmetrics_8447c69204f5a5687071aed5fce22af4(PegaAPI aContext) {
		cleanForReuse(aContext);
   
    }

	/**
	 * Runs the three passes inside one try block. A RuntimeException from any step is traced with
	 * traceActionEnd and rethrown unchanged. modelEpilog runs in the finally, whether the run ends
	 * normally, early through CODE_EXIT_MODEL, or by exception. The order of the passes matters:
	 * pass two counts categories over the list that pass one built, and pass three acts on the
	 * .pyNote marks that pass two left.
	 */
	public  void perform()
	{
		HashStringMap modelKeys = new HashStringMap();
		modelKeys.putString("pxObjClass", "Rule-Obj-Model");
		RuleTraceInfo pz_CurrentTraceInfo = oTraceInfo;
		// modelProlog opens the trace for this run, and its counterpart modelEpilog sits in the
		// outer finally, so the two stay paired on every exit path.
		pega.modelProlog(pz_CurrentTraceInfo);
		// The data-transform tracing flag is turned on when any one of the four begin or end
		// events is enabled for this trace info.
		setDataTransformBeingTraced(	pega.isTraceEnabled("Data Transform Begin", pz_CurrentTraceInfo) ||
											pega.isTraceEnabled("Data Transform End", pz_CurrentTraceInfo) ||
											pega.isTraceEnabled("Action Begin", pz_CurrentTraceInfo) ||
											pega.isTraceEnabled("Action End", pz_CurrentTraceInfo));
		// Captures the current step page before any step runs. The step methods overwrite
		// myStepPage whenever they push a frame and take it back from each pop.
		myStepPage = tools.getStepPage();
		try
		{
	 // 1 Append and Map to
   
    ClipboardProperty targetProperty1 = null;
    // The target list is fetched with getProperty and is not null-checked. The source below uses
    // getIfPresent, and its null check decides whether pass one runs at all.
    ClipboardProperty targetPropertyVal2 = tools.getPrimaryPage().getProperty("pxResults");
		targetProperty1 = targetPropertyVal2;
	    ClipboardProperty pagesProperty2 = null;
	    // Finds the configuration data page by name and class. If it has no pxResults property,
	    // the whole loop is skipped and the target list is left as it was.
	    ClipboardProperty pagesPropertyVal3 = pega.findPageWithException("D_CDHMetricsConfiguration","Code-Pega-List").getIfPresent("pxResults");
	    pagesProperty2 = pagesPropertyVal3;
	    // Opens trace step 1 with the source and target lists. The matching actionEpilog after the
	    // loop uses the same arguments.
	    actionProlog(pz_CurrentTraceInfo, "1", "Append and Map to", pagesProperty2,targetProperty1);
	    if (pagesProperty2  != null)
		{
    		// A 1-based counter, published as Param.pyForEachCount before each element: the first
    		// configuration entry sees "1", the third sees "3".
    		int currentLoopOffset = 1;
     		Iterator collectionIt = pagesProperty2.iterator();
     		while(collectionIt.hasNext())
   			{
    		tools.putParamValue("pyForEachCount", Integer.toString(currentLoopOffset));
    		// Each element of the list is a property that wraps a page. getPageValue unwraps it
    		// into the source page for this iteration.
    		ClipboardPage pageElement1 = ((ClipboardProperty)collectionIt.next()).getPageValue();
		        	// The push result is kept so the finally pops SOURCE only if this push
		        	// actually happened, which keeps the scope stack balanced if the push fails or
		        	// returns false.
		        	boolean IsScopePushed1 =false;
		        	try
		        	{
		      	  		ClipboardPage effectiveSourcePage = null;
					effectiveSourcePage = pageElement1;
			    // SOURCE is registered under the configuration list path with <CURRENT> as the
			    // index. The step methods reach it through getScopedStepContext("SOURCE").
			    IsScopePushed1 = pega.pushScopedStepContext("SOURCE", "D_CDHMetricsConfiguration.pxResults(<CURRENT>)", effectiveSourcePage);
		boolean IsScopePushed2 =false;
		try
		{
		  	  		ClipboardPage effectiveTargetPage = null;
	// The target page is taken from the results list with index -1 for this source entry. All
	// field copies made in forEach_1 during this iteration land on this page.
	effectiveTargetPage = targetProperty1.getPageValue(-1);
				// A page with an empty class is stamped with the snapshot class, so later property
				// sets resolve against that class. A page that already has a class keeps it.
				if ("".equals(effectiveTargetPage.getString("pxObjClass")))
				{
					effectiveTargetPage.putString("pxObjClass", "PegaAES-Data-CDHSnapshot");
				}
	// TARGET is pushed after SOURCE and, through the nested finally blocks, popped before it, so
	// the two scopes unwind in reverse order.
	IsScopePushed2 = pega.pushScopedStepContext("TARGET", "Primary.pxResults",effectiveTargetPage);
	  	  		// pagesProperty2.getReference() is passed as the iteration target name, and
	  	  		// forEach_1 hands it on to every branch method it calls.
	  	  		int returnCode = forEach_1(currentLoopOffset, pagesProperty2.getReference(), pz_CurrentTraceInfo);
		// Only CODE_EXIT_MODEL is acted on in this loop. The return still passes through both
		// finally blocks, which pop TARGET and then SOURCE before the outer modelEpilog runs.
		if (returnCode == CODE_EXIT_MODEL)
		{
			traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
		  	return;
		}
		}
		finally
		{
			if (IsScopePushed2)
			{
	pega.popScopedStepContext("TARGET");
			}
		}
			}
		finally
		{
			if (IsScopePushed1)
			{
	pega.popScopedStepContext("SOURCE");
			}
		}
		// The counter advances only after both scopes are popped, so the next element sees a
		// pyForEachCount one higher.
		currentLoopOffset += 1;
		}
		}
			    actionEpilog(pz_CurrentTraceInfo, "1", "Append and Map to",pagesProperty2,targetProperty1);
// 2 For Each Page In
   
    ClipboardProperty pagesProperty3 = null;
    // Re-reads Primary.pxResults, which now holds the pages mapped in pass one. If getIfPresent
    // yields nothing, the null check below skips this pass.
    ClipboardProperty pagesPropertyVal4 = tools.getPrimaryPage().getIfPresent("pxResults");
		pagesProperty3 = pagesPropertyVal4;
	    // Pass two has no source list, so null is traced in the source slot and the results list
	    // in the target slot.
	    actionProlog(pz_CurrentTraceInfo, "2", "For Each Page In", null,pagesProperty3);
	    if (pagesProperty3  != null)
		{
    		int currentLoopOffset = 1;
     		Iterator collectionIt = pagesProperty3.iterator();
     		while(collectionIt.hasNext())
   			{
    		// The counter is published before the scopes are pushed, so forEach_2 and anything it
    		// calls can read the 1-based position of the current page.
    		tools.putParamValue("pyForEachCount", Integer.toString(currentLoopOffset));
    		ClipboardPage pageElement2 = ((ClipboardProperty)collectionIt.next()).getPageValue();
		        	boolean IsScopePushed3 =false;
		        	boolean IsScopePushed4 =false;
		        	try
		        	{
		      	  		ClipboardPage effectiveSourcePage = null;
					effectiveSourcePage = pageElement2;
			    // TARGET and SOURCE both point at the same current page, so forEach_2 reads from
			    // and writes to one page.
			    IsScopePushed3 = pega.pushScopedStepContext("TARGET", "Primary.pxResults(<CURRENT>)", effectiveSourcePage);
	  	  		ClipboardPage effectiveSourcePage1 = null;
					effectiveSourcePage1 = pageElement2;
			    IsScopePushed4 = pega.pushScopedStepContext("SOURCE", "Primary.pxResults(<CURRENT>)", effectiveSourcePage1);
	  	  		// CODE_EXIT_ITERATION ends this pass with break, while CODE_EXIT_MODEL returns
	  	  		// from perform. In both cases the finally block still pops the scopes.
	  	  		int returnCode = forEach_2(currentLoopOffset, pagesProperty3.getReference(),pz_CurrentTraceInfo);
		if (returnCode == CODE_EXIT_MODEL)
		{
			traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
		  	return;
		}
		else if (returnCode == CODE_EXIT_ITERATION)
			{
				break;
			}
			}
		finally
		{
			// TARGET is popped first and SOURCE second, each only if its own push succeeded.
			if (IsScopePushed3)
			{
	pega.popScopedStepContext("TARGET");
			}
			if (IsScopePushed4)
			{
	pega.popScopedStepContext("SOURCE");
			}
		}
		currentLoopOffset += 1;
		}
		}
			    actionEpilog(pz_CurrentTraceInfo, "2", "For Each Page In",null,pagesProperty3);
// 3 For Each Page In
   
    ClipboardProperty pagesProperty4 = null;
    // Pass three walks the list again after pass two has finished writing .pyNote on all matching
    // pages.
    ClipboardProperty pagesPropertyVal5 = tools.getPrimaryPage().getIfPresent("pxResults");
		pagesProperty4 = pagesPropertyVal5;
	    actionProlog(pz_CurrentTraceInfo, "3", "For Each Page In", null,pagesProperty4);
	    if (pagesProperty4  != null)
		{
    		int currentLoopOffset = 1;
     		Iterator collectionIt = pagesProperty4.iterator();
     		while(collectionIt.hasNext())
   			{
    		tools.putParamValue("pyForEachCount", Integer.toString(currentLoopOffset));
    		// The current page is unwrapped from its list property before being pushed as both
    		// scopes.
    		ClipboardPage pageElement3 = ((ClipboardProperty)collectionIt.next()).getPageValue();
		        	boolean IsScopePushed5 =false;
		        	boolean IsScopePushed6 =false;
		        	try
		        	{
		      	  		ClipboardPage effectiveSourcePage = null;
					effectiveSourcePage = pageElement3;
			    IsScopePushed5 = pega.pushScopedStepContext("TARGET", "Primary.pxResults(<CURRENT>)", effectiveSourcePage);
	  	  		ClipboardPage effectiveSourcePage1 = null;
					effectiveSourcePage1 = pageElement3;
			    IsScopePushed6 = pega.pushScopedStepContext("SOURCE", "Primary.pxResults(<CURRENT>)", effectiveSourcePage1);
	  	  		// forEach_3 tests the mark on this page and then removes it. This is why it must
	  	  		// run in its own pass, after forEach_2 has seen the whole list.
	  	  		int returnCode = forEach_3(currentLoopOffset, pagesProperty4.getReference(),pz_CurrentTraceInfo);
		if (returnCode == CODE_EXIT_MODEL)
		{
			traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
		  	return;
		}
		else if (returnCode == CODE_EXIT_ITERATION)
			{
				break;
			}
			}
		finally
		{
			if (IsScopePushed5)
			{
	pega.popScopedStepContext("TARGET");
			}
			if (IsScopePushed6)
			{
	pega.popScopedStepContext("SOURCE");
			}
		}
		currentLoopOffset += 1;
		}
		}
			    actionEpilog(pz_CurrentTraceInfo, "3", "For Each Page In",null,pagesProperty4);
		}
		catch (RuntimeException e) {
			// Records the failure in the trace before rethrowing, so callers receive the original
			// RuntimeException rather than a wrapper.
			traceActionEnd(pz_CurrentTraceInfo, null, e);
			throw e;
		}
		finally {
			// Runs on every exit path, including the early returns inside the three loops.
			modelEpilog(pz_CurrentTraceInfo);
		}
	}


	/**
	 * Fills one snapshot page in steps 1.1 to 1.16. Each step follows the same pattern: push a
	 * frame whose step page is SOURCE, compute a value, pop; then push a frame on TARGET, write
	 * the value to a property or parameter, pop. The parameters involved (CDHRunType,
	 * CDHMetricValue, CDHMetricUnit, ShowWhen, ShowMetric) are written afresh in each call before
	 * they are read. The method returns CODE_EXIT_MODEL only when a nested branch reports it, and
	 * CODE_CONTINUE otherwise.
	 */
	private int forEach_1(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo)
	{
  		// These lookups use the IfPresent form and serve only the tracer. The actual reads and
  		// writes inside the frames go through getScopedStepContext.
  		ClipboardPage source = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage target = pega.getScopedStepContextIfPresent("TARGET");
 		// Every step is bracketed by actionProlog and actionEpilog with a step number and a label,
 		// so the trace shows them in order.
 		actionProlog(pz_CurrentTraceInfo, "1.1", "Set .CDHMetricName",source, target);

    	String stringVal2 = "";
	PRStackFrame oHeldPage12 = null;
	try
	{
		// This frame makes SOURCE the step page, so cdhMetricNameQuery resolves CDHMetricName on
		// the configuration entry.
		oHeldPage12 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
		myStepPage = oHeldPage12.getStepPage();
		stringVal2 = cdhMetricNameQuery.resolveToString(tools, myStepPage, 'T');
	}
	finally
	{
		// The finally restores myStepPage even if the query throws, so a later step never runs
		// against a page left over from this frame.
		myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage12);
	}
	 // The holder is cleared before it is reused for the write frame. The same pairing repeats in
	 // every step below.
	 oHeldPage12 =null;
	try
	{
		oHeldPage12 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage12.getStepPage();
	    // Writes the resolved text to .CDHMetricName on the target page through the static
	    // reference array cdhMetricNameRef, with type code sTN256.
	    pega.setViaPropRef(".CDHMetricName", cdhMetricNameRef, myStepPage, stringVal2, "sTN256", false, true);

	} finally {
	myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage12);
	}

 		actionEpilog(pz_CurrentTraceInfo, "1.1", "Set .CDHMetricName", source, target);

  		source = pega.getScopedStepContextIfPresent("SOURCE");
		target = pega.getScopedStepContextIfPresent("TARGET");
 		actionProlog(pz_CurrentTraceInfo, "1.2", "Set .RunType",source, target);

    	String stringVal3 = "";
	PRStackFrame oHeldPage13 = null;
	try
	{
		oHeldPage13 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
		myStepPage = oHeldPage13.getStepPage();
		// Reads RunType from the configuration entry. The value is copied to the target here and
		// read again at steps 1.3, 1.5 and 1.12.
		stringVal3 = runTypeQuery.resolveToString(tools, myStepPage, 'T');
	}
	finally
	{
		myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage13);
	}
	 oHeldPage13 =null;
	try
	{
		oHeldPage13 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage13.getStepPage();
	    // .RunType is written to the target page. Later data page lookups still read RunType from
	    // the source, not from this copy.
	    pega.setViaPropRef(".RunType", runTypeRef, myStepPage, stringVal3, "sTN256", false, true);

	} finally {
	myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage13);
	}

 		actionEpilog(pz_CurrentTraceInfo, "1.2", "Set .RunType", source, target);

  		source = pega.getScopedStepContextIfPresent("SOURCE");
		target = pega.getScopedStepContextIfPresent("TARGET");
 		actionProlog(pz_CurrentTraceInfo, "1.3", "Set Param.CDHRunType",source, target);

    	String stringVal4 = "";
	PRStackFrame oHeldPage14 = null;
	try
	{
		oHeldPage14 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
		myStepPage = oHeldPage14.getStepPage();
		// Reads .RunType from the source again rather than reusing stringVal3, and stores the
		// result as Param.CDHRunType.
		stringVal4 = runTypeQuery.resolveToString(tools, myStepPage, 'T');
	}
	finally
	{
		myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage14);
	}
	 oHeldPage14 =null;
	try
	{
		oHeldPage14 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage14.getStepPage();
	
    	// Parameter writes go to tools, not to the target page, even though a TARGET frame is
    	// pushed around them.
    	tools.putParamValue("CDHRunType", 'T', stringVal4);

	} finally {
	myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage14);
	}

 		actionEpilog(pz_CurrentTraceInfo, "1.3", "Set Param.CDHRunType", source, target);

  		source = pega.getScopedStepContextIfPresent("SOURCE");
		target = pega.getScopedStepContextIfPresent("TARGET");
 		actionProlog(pz_CurrentTraceInfo, "1.4", "Set .MetricCategory",source, target);

    	String stringVal5 = "";
	PRStackFrame oHeldPage15 = null;
	try
	{
		oHeldPage15 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
		myStepPage = oHeldPage15.getStepPage();
		// The category copied here is the value that pass two counts and that pass three may
		// blank.
		stringVal5 = metricCategoryQuery.resolveToString(tools, myStepPage, 'T');
	}
	finally
	{
		myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage15);
	}
	 oHeldPage15 =null;
	try
	{
		oHeldPage15 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage15.getStepPage();
	    pega.setViaPropRef(".MetricCategory", metricCategoryRef, myStepPage, stringVal5, "sTN", false, true);

	} finally {
	myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage15);
	}

 		actionEpilog(pz_CurrentTraceInfo, "1.4", "Set .MetricCategory", source, target);

  		source = pega.getScopedStepContextIfPresent("SOURCE");
		target = pega.getScopedStepContextIfPresent("TARGET");
 		actionProlog(pz_CurrentTraceInfo, "1.5", "Set Param.CDHMetricValue",source, target);

    	String stringVal6 = "";
	PRStackFrame oHeldPage16 = null;
	try
	{
		oHeldPage16 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
		myStepPage = oHeldPage16.getStepPage();
		        	ClipboardPage dataPage1 = null;
		// Looks up the D_CDHMetricsAggregate data page with two keys: this entry's RunType, and
		// the CurrentCluster value read from the page found by findPageWithException("OperatorID",
		// ...).
		dataPage1 = pega.findDataPage("D_CDHMetricsAggregate",false, "RunType", runTypeQuery.resolveToString(tools, myStepPage, 'T')
,"ClusterName", currentClusterQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T')
);
		// AggregateValue from that data page becomes Param.CDHMetricValue, the raw figure that
		// steps 1.7 and 1.8 reformat. It is resolved with mode 'R', whereas the other reads in
		// this method use 'T'.
		stringVal6 = aggregateValueQuery.resolveToString(tools, dataPage1, 'R');
	}
	finally
	{
		myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage16);
	}
	 oHeldPage16 =null;
	try
	{
		oHeldPage16 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage16.getStepPage();
	
    	// Stored as a parameter rather than on the page because the branches below rewrite it
    	// several times before the final value reaches .CDHMetricValue.
    	tools.putParamValue("CDHMetricValue", 'T', stringVal6);

	} finally {
	myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage16);
	}

 		actionEpilog(pz_CurrentTraceInfo, "1.5", "Set Param.CDHMetricValue", source, target);

  		source = pega.getScopedStepContextIfPresent("SOURCE");
		target = pega.getScopedStepContextIfPresent("TARGET");
 		actionProlog(pz_CurrentTraceInfo, "1.6", "Set Param.CDHMetricUnit",source, target);

    	String stringVal7 = "";
	PRStackFrame oHeldPage17 = null;
	try
	{
		oHeldPage17 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
		myStepPage = oHeldPage17.getStepPage();
		// The unit comes from the configuration entry, not from the aggregate data page. Whether
		// it is empty or exactly "MB" decides which formatting branch runs.
		stringVal7 = cdhMetricUnitQuery.resolveToString(tools, myStepPage, 'T');
	}
	finally
	{
		myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage17);
	}
	 oHeldPage17 =null;
	try
	{
		oHeldPage17 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage17.getStepPage();
	
    	// Param.CDHMetricUnit must be set before whenCondition_1 runs, because that condition
    	// reads only this parameter.
    	tools.putParamValue("CDHMetricUnit", 'T', stringVal7);

	} finally {
	myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage17);
	}

 		actionEpilog(pz_CurrentTraceInfo, "1.6", "Set Param.CDHMetricUnit", source, target);

  		// Branch 1.7 (when_1) runs when Param.CDHMetricUnit is non-empty; otherwise branch 1.8
  		// (otherwise_1) derives the unit from the formatted number. Every path leaves
  		// .CDHMetricValue and .CDHMetricUnit set on the target.
  		if(whenCondition_1(forEachCounter, py_IterationTarget,pz_CurrentTraceInfo))
		{
		 	target = pega.getScopedStepContext("TARGET");
		 	actionProlog(pz_CurrentTraceInfo, "1.7", "When", null, target);

  
 	// A CODE_EXIT_MODEL from the branch is traced and passed up, and step 1.7 is then not closed
 	// with actionEpilog.
 	if (when_1( forEachCounter,py_IterationTarget,pz_CurrentTraceInfo) == CODE_EXIT_MODEL)
	 		{
	 		traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
	 		return CODE_EXIT_MODEL;
	 		}		actionEpilog(pz_CurrentTraceInfo, "1.7", "When", null, target);
		}
		else
		{
		 	target = pega.getScopedStepContext("TARGET");
		 	// The Otherwise branch is traced under its own step number, 1.8, so the trace shows
		 	// which path a page took.
		 	actionProlog(pz_CurrentTraceInfo, "1.8", "Otherwise", null, target);

	if (otherwise_1( forEachCounter,py_IterationTarget,pz_CurrentTraceInfo) == CODE_EXIT_MODEL)
			{
			traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
			return CODE_EXIT_MODEL;
			}		actionEpilog(pz_CurrentTraceInfo, "1.8", "Otherwise", null, target);
		}

  		source = pega.getScopedStepContextIfPresent("SOURCE");
		target = pega.getScopedStepContextIfPresent("TARGET");
 		actionProlog(pz_CurrentTraceInfo, "1.9", "Set .CDHMetricMeasure",source, target);

    	String stringVal8 = "";
	PRStackFrame oHeldPage18 = null;
	try
	{
		oHeldPage18 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
		myStepPage = oHeldPage18.getStepPage();
		// Joins Param.CDHMetricValue and Param.CDHMetricUnit as they stand after the branch, with
		// a single space between them: value 12 and unit ms give "12 ms". An empty unit leaves a
		// trailing space. This step must follow the branch, or it would join the raw aggregate
		// figure.
		stringVal8 = new StringBuilder(String.valueOf(tools.getParamValue("CDHMetricValue"))).append(" ").append(tools.getParamValue("CDHMetricUnit")).toString();
	}
	finally
	{
		myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage18);
	}
	 oHeldPage18 =null;
	try
	{
		oHeldPage18 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage18.getStepPage();
	    // Only the joined text is written to the page here. The separate value and unit were
	    // already written inside the branch.
	    pega.setViaPropRef(".CDHMetricMeasure", cdhMetricMeasureRef, myStepPage, stringVal8, "sTN", false, true);

	} finally {
	myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage18);
	}

 		actionEpilog(pz_CurrentTraceInfo, "1.9", "Set .CDHMetricMeasure", source, target);

  		source = pega.getScopedStepContextIfPresent("SOURCE");
		target = pega.getScopedStepContextIfPresent("TARGET");
 		actionProlog(pz_CurrentTraceInfo, "1.10", "Set .HelperText",source, target);

    	String stringVal9 = "";
	PRStackFrame oHeldPage19 = null;
	try
	{
		oHeldPage19 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
		myStepPage = oHeldPage19.getStepPage();
		// HelperText is copied unchanged from the configuration entry.
		stringVal9 = helperTextQuery.resolveToString(tools, myStepPage, 'T');
	}
	finally
	{
		myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage19);
	}
	 oHeldPage19 =null;
	try
	{
		oHeldPage19 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage19.getStepPage();
	    // Uses type code sTN, like .CDHMetricMeasure, whereas .CDHMetricName and .RunType use
	    // sTN256.
	    pega.setViaPropRef(".HelperText", helperTextRef, myStepPage, stringVal9, "sTN", false, true);

	} finally {
	myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage19);
	}

 		actionEpilog(pz_CurrentTraceInfo, "1.10", "Set .HelperText", source, target);

  		source = pega.getScopedStepContextIfPresent("SOURCE");
		target = pega.getScopedStepContextIfPresent("TARGET");
 		actionProlog(pz_CurrentTraceInfo, "1.11", "Set .ReadingsDescription",source, target);

    	String stringVal10 = "";
	PRStackFrame oHeldPage110 = null;
	try
	{
		oHeldPage110 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
		myStepPage = oHeldPage110.getStepPage();
		// ReadingsDescription is another straight copy from the entry to the snapshot.
		stringVal10 = readingsDescriptionQuery.resolveToString(tools, myStepPage, 'T');
	}
	finally
	{
		myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage110);
	}
	 oHeldPage110 =null;
	try
	{
		oHeldPage110 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage110.getStepPage();
	    pega.setViaPropRef(".ReadingsDescription", readingsDescriptionRef, myStepPage, stringVal10, "sTN", false, true);

	} finally {
	myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage110);
	}

 		actionEpilog(pz_CurrentTraceInfo, "1.11", "Set .ReadingsDescription", source, target);

  		source = pega.getScopedStepContextIfPresent("SOURCE");
		target = pega.getScopedStepContextIfPresent("TARGET");
 		actionProlog(pz_CurrentTraceInfo, "1.12", "Set .TimeLineYaxisLabel",source, target);

    	String stringVal11 = "";
	PRStackFrame oHeldPage111 = null;
	try
	{
		oHeldPage111 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
		myStepPage = oHeldPage111.getStepPage();
		        	ClipboardPage dataPage2 = null;
		// Repeats the data page lookup from step 1.5 with the same two keys, this time to read
		// TimeLineYaxisLabel.
		dataPage2 = pega.findDataPage("D_CDHMetricsAggregate",false, "RunType", runTypeQuery.resolveToString(tools, myStepPage, 'T')
,"ClusterName", currentClusterQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T')
);
		// The label is read from the data page, not from the source entry, so it follows the
		// RunType and cluster keys.
		stringVal11 = timeLineYaxisLabelQuery.resolveToString(tools, dataPage2, 'T');
	}
	finally
	{
		myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage111);
	}
	 oHeldPage111 =null;
	try
	{
		oHeldPage111 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage111.getStepPage();
	    // Writes the label to the target page through timeLineYaxisLabelRef.
	    pega.setViaPropRef(".TimeLineYaxisLabel", timeLineYaxisLabelRef, myStepPage, stringVal11, "sTN", false, true);

	} finally {
	myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage111);
	}

 		actionEpilog(pz_CurrentTraceInfo, "1.12", "Set .TimeLineYaxisLabel", source, target);

  		source = pega.getScopedStepContextIfPresent("SOURCE");
		target = pega.getScopedStepContextIfPresent("TARGET");
 		actionProlog(pz_CurrentTraceInfo, "1.13", "Set Param.ShowWhen",source, target);

    	String stringVal12 = "";
	PRStackFrame oHeldPage112 = null;
	try
	{
		oHeldPage112 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
		myStepPage = oHeldPage112.getStepPage();
		// The ShowWhen text from the configuration entry is kept as a parameter and handed to the
		// when function in the next step.
		stringVal12 = showWhenQuery.resolveToString(tools, myStepPage, 'T');
	}
	finally
	{
		myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage112);
	}
	 oHeldPage112 =null;
	try
	{
		oHeldPage112 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage112.getStepPage();
	
    	tools.putParamValue("ShowWhen", 'T', stringVal12);

	} finally {
	myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage112);
	}

 		actionEpilog(pz_CurrentTraceInfo, "1.13", "Set Param.ShowWhen", source, target);

  		source = pega.getScopedStepContextIfPresent("SOURCE");
		target = pega.getScopedStepContextIfPresent("TARGET");
 		actionProlog(pz_CurrentTraceInfo, "1.14", "Set Param.ShowMetric",source, target);

    	String stringVal13 = "";
	PRStackFrame oHeldPage113 = null;
	try
	{
		oHeldPage113 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
		myStepPage = oHeldPage113.getStepPage();
		// Calls the function named when with Param.ShowWhen and casts its result to Boolean. It
		// stores "true" or "false" as text in Param.ShowMetric. A non-Boolean result fails the
		// cast with a ClassCastException, and a null result fails on booleanValue; either reaches
		// perform's RuntimeException handler.
		stringVal13 = (String.valueOf(((Boolean) pega.resolveMethodCall("when--(String)", "when", null,null, new Object[]{
tools.getParamValue("ShowWhen")})).booleanValue()));
	}
	finally
	{
		myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage113);
	}
	 oHeldPage113 =null;
	try
	{
		oHeldPage113 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage113.getStepPage();
	
    	// Param.ShowMetric is read back as a boolean by whenCondition_2 right after this step.
    	tools.putParamValue("ShowMetric", 'T', stringVal13);

	} finally {
	myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage113);
	}

 		actionEpilog(pz_CurrentTraceInfo, "1.14", "Set Param.ShowMetric", source, target);

  		// The "true" or "false" text written at step 1.14 decides whether .pyIsEnabled becomes
  		// true (when_2) or false (otherwise_2).
  		if(whenCondition_2(forEachCounter, py_IterationTarget,pz_CurrentTraceInfo))
		{
		 	target = pega.getScopedStepContext("TARGET");
		 	actionProlog(pz_CurrentTraceInfo, "1.15", "When", null, target);

  
 	if (when_2( forEachCounter,py_IterationTarget,pz_CurrentTraceInfo) == CODE_EXIT_MODEL)
	 		{
	 		traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
	 		return CODE_EXIT_MODEL;
	 		}		actionEpilog(pz_CurrentTraceInfo, "1.15", "When", null, target);
		}
		else
		{
		 	target = pega.getScopedStepContext("TARGET");
		 	actionProlog(pz_CurrentTraceInfo, "1.16", "Otherwise", null, target);

	if (otherwise_2( forEachCounter,py_IterationTarget,pz_CurrentTraceInfo) == CODE_EXIT_MODEL)
			{
			traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
			return CODE_EXIT_MODEL;
			}		actionEpilog(pz_CurrentTraceInfo, "1.16", "Otherwise", null, target);
		}

		return CODE_CONTINUE;
	}

	/**
	 * Evaluates Param.CDHMetricUnit != "" with TARGET as the step page. A RuntimeException during
	 * evaluation is logged and rethrown as an IndeterminateConditionalException carrying the
	 * expression text. The finally blocks then run the condition check and restore myStepPage.
	 */
	private boolean whenCondition_1( int forEachCounter, String py_IterationTarget,RuleTraceInfo pz_CurrentTraceInfo)
	{
		PRStackFrame oHeldPage114 = null;
		try
		{
			 // This context-switch frame puts the target page in place as the step page for the
			 // expression. It is popped in the outermost finally.
			 oHeldPage114 = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage114.getStepPage();
		boolean checkMessage = true;
		// A separate When frame is pushed for the expression. It is handed, along with
		// checkMessage, to FUAUtil.activityPreTranIndeterminateConditionalCheck in the finally.
		PRStackFrame conditionFrame = pega.pushStackFrame("When", null, false, true);
		try
		{
			pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "Param.CDHMetricUnit!=\"\"");
			try
			{
				// Compares the parameter text with equals: "ms" passes and "" fails. Text made
				// only of spaces counts as non-empty.
				boolean result = !tools.getParamValue("CDHMetricUnit").equals("");
				pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "Param.CDHMetricUnit!=\"\"", result);
				return result;
			}
			catch (RuntimeException anyException)
			{
				oLog.error("Exception caught while evaluating when", anyException);
				// The message starts with the expression text and appends the cause's message. The
				// original exception is kept as the cause.
				throw new IndeterminateConditionalException(new StringBuilder("Param.CDHMetricUnit!=\"\" ").append(anyException.getMessage()).toString(), anyException);
			}
		}
		finally
		{
			FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, conditionFrame);
		}
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage114);
		}
	}

	/**
	 * Reached only when the unit is non-empty. It splits on whether the unit is exactly "MB"
	 * (when_3) or anything else (otherwise_3), and traces these as 1.7.1 and 1.7.2.
	 */
	private  int when_1( int  forEachCounter, String  py_IterationTarget,RuleTraceInfo pz_CurrentTraceInfo)
	{
		if(whenCondition_3(forEachCounter, py_IterationTarget,pz_CurrentTraceInfo))
		{
		 	ClipboardPage target = pega.getScopedStepContext("TARGET");
		 	actionProlog(pz_CurrentTraceInfo, "1.7.1", "When", null, target);

  
 	// As in forEach_1, a CODE_EXIT_MODEL from the nested branch is traced and returned before the
 	// step's epilog.
 	if (when_3( forEachCounter,py_IterationTarget,pz_CurrentTraceInfo) == CODE_EXIT_MODEL)
	 		{
	 		traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
	 		return CODE_EXIT_MODEL;
	 		}		actionEpilog(pz_CurrentTraceInfo, "1.7.1", "When", null, target);
		}
		else
		{
		 	ClipboardPage target = pega.getScopedStepContext("TARGET");
		 	actionProlog(pz_CurrentTraceInfo, "1.7.2", "Otherwise", null, target);

	if (otherwise_3( forEachCounter,py_IterationTarget,pz_CurrentTraceInfo) == CODE_EXIT_MODEL)
			{
			traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
			return CODE_EXIT_MODEL;
			}		actionEpilog(pz_CurrentTraceInfo, "1.7.2", "Otherwise", null, target);
		}

		return CODE_CONTINUE;
	}

	private boolean whenCondition_3( int forEachCounter, String py_IterationTarget,RuleTraceInfo pz_CurrentTraceInfo)
	{
		PRStackFrame oHeldPage115 = null;
		try
		{
			 oHeldPage115 = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage115.getStepPage();
		boolean checkMessage = true;
		PRStackFrame conditionFrame = pega.pushStackFrame("When", null, false, true);
		try
		{
			pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "Param.CDHMetricUnit==\"MB\"");
			try
			{
				// An exact, case-sensitive match: "MB" selects the conversion, while "mb" or "MB "
				// go to otherwise_3.
				boolean result = tools.getParamValue("CDHMetricUnit").equals("MB");
				pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "Param.CDHMetricUnit==\"MB\"", result);
				return result;
			}
			catch (RuntimeException anyException)
			{
				oLog.error("Exception caught while evaluating when", anyException);
				throw new IndeterminateConditionalException(new StringBuilder("Param.CDHMetricUnit==\"MB\" ").append(anyException.getMessage()).toString(), anyException);
			}
		}
		finally
		{
			FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, conditionFrame);
		}
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage115);
		}
	}

	/**
	 * Handles the unit MB in six steps: (1) scale the figure by 1024 twice; (2) format it with
	 * FormatBytesToReadable; (3) take whatComesAfterFirst of the result and a space as the new
	 * unit; (4) copy that unit to the page; (5) keep whatComesBeforeFirst of the result as the
	 * value; (6) store the value on the page as a decimal.
	 */
	private  int when_3( int  forEachCounter, String  py_IterationTarget,RuleTraceInfo pz_CurrentTraceInfo)
	{
  		ClipboardPage source = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage target = pega.getScopedStepContextIfPresent("TARGET");
 		actionProlog(pz_CurrentTraceInfo, "1.7.1.1", "Set Param.CDHMetricValue",source, target);

    	String stringVal14 = "";
	PRStackFrame oHeldPage116 = null;
	try
	{
		oHeldPage116 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
		myStepPage = oHeldPage116.getStepPage();
		// A value of 2 becomes 2 × 1024 × 1024 = 2097152 before the round function is applied. The
		// arithmetic uses BigDecimal, so large figures do not wrap around the way int or long
		// values would.
		BigDecimal bigDecimalArg1 = (BigDecimal) pega.resolveMethodCall("round--(BigDecimal)", "round", null,null, new Object[]{
(((BigDecimal) pega.resolveMethodCall("toDecimal--(String)", "toDecimal", null,"String", new Object[]{
tools.getParamValue("CDHMetricValue")})).multiply(BigDecimal.valueOf(1024L))).multiply(BigDecimal.valueOf(1024L))});
// format(-1,-1) turns the decimal back into text so it can be stored as a parameter.
stringVal14 = bigDecimalArg1.format(-1,-1);
	}
	finally
	{
		myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage116);
	}
	 oHeldPage116 =null;
	try
	{
		oHeldPage116 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage116.getStepPage();
	
    	// Overwrites Param.CDHMetricValue in place, so the next step formats the scaled figure,
    	// not the original one.
    	tools.putParamValue("CDHMetricValue", 'T', stringVal14);

	} finally {
	myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage116);
	}

 		actionEpilog(pz_CurrentTraceInfo, "1.7.1.1", "Set Param.CDHMetricValue", source, target);

  		source = pega.getScopedStepContextIfPresent("SOURCE");
		target = pega.getScopedStepContextIfPresent("TARGET");
 		actionProlog(pz_CurrentTraceInfo, "1.7.1.2", "Set Param.CDHMetricValue",source, target);

    	String stringVal15 = "";
	PRStackFrame oHeldPage117 = null;
	try
	{
		oHeldPage117 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
		myStepPage = oHeldPage117.getStepPage();
		// FormatBytesToReadable is resolved in the CDHMetrics library, and its text result
		// replaces Param.CDHMetricValue.
		stringVal15 = (String) pega.resolveMethodCall("FormatBytesToReadable--(String)", "FormatBytesToReadable", null,"CDHMetrics", new Object[]{
tools.getParamValue("CDHMetricValue")});
	}
	finally
	{
		myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage117);
	}
	 oHeldPage117 =null;
	try
	{
		oHeldPage117 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage117.getStepPage();
	
    	tools.putParamValue("CDHMetricValue", 'T', stringVal15);

	} finally {
	myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage117);
	}

 		actionEpilog(pz_CurrentTraceInfo, "1.7.1.2", "Set Param.CDHMetricValue", source, target);

  		source = pega.getScopedStepContextIfPresent("SOURCE");
		target = pega.getScopedStepContextIfPresent("TARGET");
 		actionProlog(pz_CurrentTraceInfo, "1.7.1.3", "Set Param.CDHMetricUnit",source, target);

    	String stringVal16 = "";
	PRStackFrame oHeldPage118 = null;
	try
	{
		oHeldPage118 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
		myStepPage = oHeldPage118.getStepPage();
		// Passes the formatted text and a space to whatComesAfterFirst, and the result becomes
		// Param.CDHMetricUnit.
		stringVal16 = (String) pega.resolveMethodCall("whatComesAfterFirst--(String,char)", "whatComesAfterFirst", null,"String", new Object[]{
tools.getParamValue("CDHMetricValue"),Character.valueOf(' ')});
	}
	finally
	{
		myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage118);
	}
	 oHeldPage118 =null;
	try
	{
		oHeldPage118 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage118.getStepPage();
	
    	tools.putParamValue("CDHMetricUnit", 'T', stringVal16);

	} finally {
	myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage118);
	}

 		actionEpilog(pz_CurrentTraceInfo, "1.7.1.3", "Set Param.CDHMetricUnit", source, target);

  		source = pega.getScopedStepContextIfPresent("SOURCE");
		target = pega.getScopedStepContextIfPresent("TARGET");
 		actionProlog(pz_CurrentTraceInfo, "1.7.1.4", "Set .CDHMetricUnit",source, target);

    	String stringVal17 = "";
	PRStackFrame oHeldPage119 = null;
	try
	{
		oHeldPage119 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
		myStepPage = oHeldPage119.getStepPage();
		stringVal17 = tools.getParamValue("CDHMetricUnit");
	}
	finally
	{
		myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage119);
	}
	 oHeldPage119 =null;
	try
	{
		oHeldPage119 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage119.getStepPage();
	    // The unit derived from the formatted text replaces the configured MB on the target page.
	    pega.setViaPropRef(".CDHMetricUnit", cdhMetricUnitRef, myStepPage, stringVal17, "sTN256", false, true);

	} finally {
	myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage119);
	}

 		actionEpilog(pz_CurrentTraceInfo, "1.7.1.4", "Set .CDHMetricUnit", source, target);

  		source = pega.getScopedStepContextIfPresent("SOURCE");
		target = pega.getScopedStepContextIfPresent("TARGET");
 		actionProlog(pz_CurrentTraceInfo, "1.7.1.5", "Set Param.CDHMetricValue",source, target);

    	String stringVal18 = "";
	PRStackFrame oHeldPage120 = null;
	try
	{
		oHeldPage120 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
		myStepPage = oHeldPage120.getStepPage();
		// This must run after the unit has been taken, because it overwrites Param.CDHMetricValue
		// with the result of whatComesBeforeFirst on that same text.
		stringVal18 = (String) pega.resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null,"String", new Object[]{
tools.getParamValue("CDHMetricValue"),Character.valueOf(' ')});
	}
	finally
	{
		myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage120);
	}
	 oHeldPage120 =null;
	try
	{
		oHeldPage120 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage120.getStepPage();
	
    	tools.putParamValue("CDHMetricValue", 'T', stringVal18);

	} finally {
	myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage120);
	}

 		actionEpilog(pz_CurrentTraceInfo, "1.7.1.5", "Set Param.CDHMetricValue", source, target);

  		source = pega.getScopedStepContextIfPresent("SOURCE");
		target = pega.getScopedStepContextIfPresent("TARGET");
 		actionProlog(pz_CurrentTraceInfo, "1.7.1.6", "Set .CDHMetricValue",source, target);

    	BigDecimal bigDecimal8 = null;
	PRStackFrame oHeldPage121 = null;
	try
	{
		oHeldPage121 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
		myStepPage = oHeldPage121.getStepPage();
		// getParamAsBigDecimal parses the remaining value text, so .CDHMetricValue is stored as a
		// number (type code sRN) rather than as text.
		bigDecimal8 = tools.getParamAsBigDecimal('T', "CDHMetricValue");
	}
	finally
	{
		myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage121);
	}
	 oHeldPage121 =null;
	try
	{
		oHeldPage121 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage121.getStepPage();
	    pega.setViaPropRef(".CDHMetricValue", cdhMetricValueRef, myStepPage, bigDecimal8, "sRN", false, true);

	} finally {
	myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage121);
	}

 		actionEpilog(pz_CurrentTraceInfo, "1.7.1.6", "Set .CDHMetricValue", source, target);

		return CODE_CONTINUE;
	}

	/**
	 * Handles a non-empty unit other than MB by storing the value and unit with no formatting
	 * call. Param.CDHMetricValue goes to .CDHMetricValue as a decimal, and Param.CDHMetricUnit is
	 * copied to .CDHMetricUnit.
	 */
	private  int otherwise_3( int  forEachCounter, String  py_IterationTarget,RuleTraceInfo pz_CurrentTraceInfo)
	{
  		ClipboardPage source = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage target = pega.getScopedStepContextIfPresent("TARGET");
 		actionProlog(pz_CurrentTraceInfo, "1.7.2.1", "Set .CDHMetricValue",source, target);

    	BigDecimal bigDecimal9 = null;
	PRStackFrame oHeldPage122 = null;
	try
	{
		oHeldPage122 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
		myStepPage = oHeldPage122.getStepPage();
		// The aggregate figure is parsed as it came from the data page, so the stored value keeps
		// its original scale.
		bigDecimal9 = tools.getParamAsBigDecimal('T', "CDHMetricValue");
	}
	finally
	{
		myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage122);
	}
	 oHeldPage122 =null;
	try
	{
		oHeldPage122 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage122.getStepPage();
	    pega.setViaPropRef(".CDHMetricValue", cdhMetricValueRef, myStepPage, bigDecimal9, "sRN", false, true);

	} finally {
	myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage122);
	}

 		actionEpilog(pz_CurrentTraceInfo, "1.7.2.1", "Set .CDHMetricValue", source, target);

  		source = pega.getScopedStepContextIfPresent("SOURCE");
		target = pega.getScopedStepContextIfPresent("TARGET");
 		actionProlog(pz_CurrentTraceInfo, "1.7.2.2", "Set .CDHMetricUnit",source, target);

    	String stringVal19 = "";
	PRStackFrame oHeldPage123 = null;
	try
	{
		oHeldPage123 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
		myStepPage = oHeldPage123.getStepPage();
		// The configured unit is copied unchanged from the parameter to the page.
		stringVal19 = tools.getParamValue("CDHMetricUnit");
	}
	finally
	{
		myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage123);
	}
	 oHeldPage123 =null;
	try
	{
		oHeldPage123 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage123.getStepPage();
	    pega.setViaPropRef(".CDHMetricUnit", cdhMetricUnitRef, myStepPage, stringVal19, "sTN256", false, true);

	} finally {
	myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage123);
	}

 		actionEpilog(pz_CurrentTraceInfo, "1.7.2.2", "Set .CDHMetricUnit", source, target);

		return CODE_CONTINUE;
	}

	/**
	 * Handles an empty unit. The value goes through FormatNumberToReadable, and the returned text
	 * is split at its first space by the same helper pair as in when_3. The order of steps is the
	 * same as there: the unit is taken before Param.CDHMetricValue is overwritten with the value
	 * part.
	 */
	private  int otherwise_1( int  forEachCounter, String  py_IterationTarget,RuleTraceInfo pz_CurrentTraceInfo)
	{
  		ClipboardPage source = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage target = pega.getScopedStepContextIfPresent("TARGET");
 		actionProlog(pz_CurrentTraceInfo, "1.8.1", "Set Param.CDHMetricValue",source, target);

    	String stringVal20 = "";
	PRStackFrame oHeldPage124 = null;
	try
	{
		oHeldPage124 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
		myStepPage = oHeldPage124.getStepPage();
		// The formatting result replaces Param.CDHMetricValue, so both splits below read the
		// formatted text.
		stringVal20 = (String) pega.resolveMethodCall("FormatNumberToReadable--(String)", "FormatNumberToReadable", null,"CDHMetrics", new Object[]{
tools.getParamValue("CDHMetricValue")});
	}
	finally
	{
		myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage124);
	}
	 oHeldPage124 =null;
	try
	{
		oHeldPage124 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage124.getStepPage();
	
    	tools.putParamValue("CDHMetricValue", 'T', stringVal20);

	} finally {
	myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage124);
	}

 		actionEpilog(pz_CurrentTraceInfo, "1.8.1", "Set Param.CDHMetricValue", source, target);

  		source = pega.getScopedStepContextIfPresent("SOURCE");
		target = pega.getScopedStepContextIfPresent("TARGET");
 		actionProlog(pz_CurrentTraceInfo, "1.8.2", "Set Param.CDHMetricUnit",source, target);

    	String stringVal21 = "";
	PRStackFrame oHeldPage125 = null;
	try
	{
		oHeldPage125 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
		myStepPage = oHeldPage125.getStepPage();
		// Feeds whatComesAfterFirst the formatted text and a space to obtain the unit part.
		stringVal21 = (String) pega.resolveMethodCall("whatComesAfterFirst--(String,char)", "whatComesAfterFirst", null,"String", new Object[]{
tools.getParamValue("CDHMetricValue"),Character.valueOf(' ')});
	}
	finally
	{
		myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage125);
	}
	 oHeldPage125 =null;
	try
	{
		oHeldPage125 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage125.getStepPage();
	
    	tools.putParamValue("CDHMetricUnit", 'T', stringVal21);

	} finally {
	myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage125);
	}

 		actionEpilog(pz_CurrentTraceInfo, "1.8.2", "Set Param.CDHMetricUnit", source, target);

  		source = pega.getScopedStepContextIfPresent("SOURCE");
		target = pega.getScopedStepContextIfPresent("TARGET");
 		actionProlog(pz_CurrentTraceInfo, "1.8.3", "Set .CDHMetricUnit",source, target);

    	String stringVal22 = "";
	PRStackFrame oHeldPage126 = null;
	try
	{
		oHeldPage126 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
		myStepPage = oHeldPage126.getStepPage();
		// The unit just derived from the formatted text is copied from the parameter to
		// .CDHMetricUnit.
		stringVal22 = tools.getParamValue("CDHMetricUnit");
	}
	finally
	{
		myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage126);
	}
	 oHeldPage126 =null;
	try
	{
		oHeldPage126 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage126.getStepPage();
	    pega.setViaPropRef(".CDHMetricUnit", cdhMetricUnitRef, myStepPage, stringVal22, "sTN256", false, true);

	} finally {
	myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage126);
	}

 		actionEpilog(pz_CurrentTraceInfo, "1.8.3", "Set .CDHMetricUnit", source, target);

  		source = pega.getScopedStepContextIfPresent("SOURCE");
		target = pega.getScopedStepContextIfPresent("TARGET");
 		actionProlog(pz_CurrentTraceInfo, "1.8.4", "Set Param.CDHMetricValue",source, target);

    	String stringVal23 = "";
	PRStackFrame oHeldPage127 = null;
	try
	{
		oHeldPage127 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
		myStepPage = oHeldPage127.getStepPage();
		// This must follow step 1.8.2, since it replaces the formatted text that the unit was
		// taken from.
		stringVal23 = (String) pega.resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null,"String", new Object[]{
tools.getParamValue("CDHMetricValue"),Character.valueOf(' ')});
	}
	finally
	{
		myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage127);
	}
	 oHeldPage127 =null;
	try
	{
		oHeldPage127 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage127.getStepPage();
	
    	tools.putParamValue("CDHMetricValue", 'T', stringVal23);

	} finally {
	myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage127);
	}

 		actionEpilog(pz_CurrentTraceInfo, "1.8.4", "Set Param.CDHMetricValue", source, target);

  		source = pega.getScopedStepContextIfPresent("SOURCE");
		target = pega.getScopedStepContextIfPresent("TARGET");
 		actionProlog(pz_CurrentTraceInfo, "1.8.5", "Set .CDHMetricValue",source, target);

    	BigDecimal bigDecimal10 = null;
	PRStackFrame oHeldPage128 = null;
	try
	{
		oHeldPage128 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
		myStepPage = oHeldPage128.getStepPage();
		// Parses the value part left by whatComesBeforeFirst into a decimal for .CDHMetricValue.
		bigDecimal10 = tools.getParamAsBigDecimal('T', "CDHMetricValue");
	}
	finally
	{
		myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage128);
	}
	 oHeldPage128 =null;
	try
	{
		oHeldPage128 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage128.getStepPage();
	    pega.setViaPropRef(".CDHMetricValue", cdhMetricValueRef, myStepPage, bigDecimal10, "sRN", false, true);

	} finally {
	myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage128);
	}

 		actionEpilog(pz_CurrentTraceInfo, "1.8.5", "Set .CDHMetricValue", source, target);

		return CODE_CONTINUE;
	}

	/**
	 * Evaluates Param.ShowMetric as a boolean, with the same frame, logging and wrapping pattern
	 * as whenCondition_1.
	 */
	private boolean whenCondition_2( int forEachCounter, String py_IterationTarget,RuleTraceInfo pz_CurrentTraceInfo)
	{
		PRStackFrame oHeldPage129 = null;
		try
		{
			 oHeldPage129 = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage129.getStepPage();
		boolean checkMessage = true;
		PRStackFrame conditionFrame = pega.pushStackFrame("When", null, false, true);
		try
		{
			pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "Param.ShowMetric");
			try
			{
				// getParamAsBoolean reads the "true" or "false" text that step 1.14 wrote just
				// before this check.
				boolean result = tools.getParamAsBoolean('T', "ShowMetric");
				pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "Param.ShowMetric", result);
				return result;
			}
			catch (RuntimeException anyException)
			{
				oLog.error("Exception caught while evaluating when", anyException);
				throw new IndeterminateConditionalException(new StringBuilder("Param.ShowMetric ").append(anyException.getMessage()).toString(), anyException);
			}
		}
		finally
		{
			FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, conditionFrame);
		}
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage129);
		}
	}

	/**
	 * Marks the snapshot as enabled. The SOURCE frame computes nothing but the constant true,
	 * which is then written to .pyIsEnabled on TARGET with type code sSN.
	 */
	private  int when_2( int  forEachCounter, String  py_IterationTarget,RuleTraceInfo pz_CurrentTraceInfo)
	{
  		ClipboardPage source = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage target = pega.getScopedStepContextIfPresent("TARGET");
 		actionProlog(pz_CurrentTraceInfo, "1.15.1", "Set .pyIsEnabled",source, target);

    	boolean boolean12 = false;
	PRStackFrame oHeldPage130 = null;
	try
	{
		oHeldPage130 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
		myStepPage = oHeldPage130.getStepPage();
		boolean12 = true;
	}
	finally
	{
		myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage130);
	}
	 oHeldPage130 =null;
	try
	{
		oHeldPage130 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage130.getStepPage();
	    pega.setViaPropRef(".pyIsEnabled", pyIsEnabledRef, myStepPage, boolean12, "sSN", false, true);

	} finally {
	myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage130);
	}

 		actionEpilog(pz_CurrentTraceInfo, "1.15.1", "Set .pyIsEnabled", source, target);

		return CODE_CONTINUE;
	}

	/**
	 * The mirror of when_2: the same frame pair, but the constant false is written to
	 * .pyIsEnabled.
	 */
	private  int otherwise_2( int  forEachCounter, String  py_IterationTarget,RuleTraceInfo pz_CurrentTraceInfo)
	{
  		ClipboardPage source = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage target = pega.getScopedStepContextIfPresent("TARGET");
 		actionProlog(pz_CurrentTraceInfo, "1.16.1", "Set .pyIsEnabled",source, target);

    	boolean boolean13 = false;
	PRStackFrame oHeldPage131 = null;
	try
	{
		oHeldPage131 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
		myStepPage = oHeldPage131.getStepPage();
		boolean13 = false;
	}
	finally
	{
		myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage131);
	}
	 oHeldPage131 =null;
	try
	{
		oHeldPage131 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage131.getStepPage();
	    pega.setViaPropRef(".pyIsEnabled", pyIsEnabledRef, myStepPage, boolean13, "sSN", false, true);

	} finally {
	myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage131);
	}

 		actionEpilog(pz_CurrentTraceInfo, "1.16.1", "Set .pyIsEnabled", source, target);

		return CODE_CONTINUE;
	}

	/**
	 * For the current page, counts how many pages share its .MetricCategory and how many satisfy
	 * the when rule CheckForNotEnabledMetricCategory. It writes .pyNote = "MakeCategoryEmpty" when
	 * the two counts match. Both counts run over the whole list, which is why categories are
	 * blanked in pass three and not here: blanking during this pass would change the counts for
	 * pages visited later.
	 */
	private  int forEach_2( int  forEachCounter, String  py_IterationTarget,RuleTraceInfo pz_CurrentTraceInfo)
	{
  		ClipboardPage source = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage target = pega.getScopedStepContextIfPresent("TARGET");
 		actionProlog(pz_CurrentTraceInfo, "2.1", "Set Param.MetricCategory",source, target);

    	String stringVal24 = "";
	PRStackFrame oHeldPage132 = null;
	try
	{
		oHeldPage132 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
		myStepPage = oHeldPage132.getStepPage();
		// The current page's category is kept in Param.MetricCategory so it can be handed to
		// countInPageList.
		stringVal24 = metricCategoryQuery.resolveToString(tools, myStepPage, 'T');
	}
	finally
	{
		myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage132);
	}
	 oHeldPage132 =null;
	try
	{
		oHeldPage132 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage132.getStepPage();
	
    	tools.putParamValue("MetricCategory", 'T', stringVal24);

	} finally {
	myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage132);
	}

 		actionEpilog(pz_CurrentTraceInfo, "2.1", "Set Param.MetricCategory", source, target);

  		source = pega.getScopedStepContextIfPresent("SOURCE");
		target = pega.getScopedStepContextIfPresent("TARGET");
 		actionProlog(pz_CurrentTraceInfo, "2.2", "Set Param.MetricCatCount",source, target);

    	String stringVal25 = "";
	PRStackFrame oHeldPage133 = null;
	try
	{
		oHeldPage133 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
		myStepPage = oHeldPage133.getStepPage();
		// countInPageList receives the category text, the property name .MetricCategory and the
		// full pxResults list. Its Integer result is stored as decimal text, for example "3".
		stringVal25 = (Integer.toString(((Integer) pega.resolveMethodCall("countInPageList--(String,String,ClipboardProperty)", "countInPageList", null,null, new Object[]{
tools.getParamValue("MetricCategory"),".MetricCategory",tools.getPrimaryPage().getProperty("pxResults")})).intValue()));
	}
	finally
	{
		myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage133);
	}
	 oHeldPage133 =null;
	try
	{
		oHeldPage133 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage133.getStepPage();
	
    	tools.putParamValue("MetricCatCount", 'T', stringVal25);

	} finally {
	myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage133);
	}

 		actionEpilog(pz_CurrentTraceInfo, "2.2", "Set Param.MetricCatCount", source, target);

  		source = pega.getScopedStepContextIfPresent("SOURCE");
		target = pega.getScopedStepContextIfPresent("TARGET");
 		actionProlog(pz_CurrentTraceInfo, "2.3", "Set Param.NotEnableCount",source, target);

    	String stringVal26 = "";
	PRStackFrame oHeldPage134 = null;
	try
	{
		oHeldPage134 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
		myStepPage = oHeldPage134.getStepPage();
		// countInPageListWhen is given only the when-rule name and the full list, not the current
		// category.
		stringVal26 = (Integer.toString(((Integer) pega.resolveMethodCall("countInPageListWhen--(String,ClipboardProperty)", "countInPageListWhen", null,null, new Object[]{
"CheckForNotEnabledMetricCategory",tools.getPrimaryPage().getProperty("pxResults")})).intValue()));
	}
	finally
	{
		myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage134);
	}
	 oHeldPage134 =null;
	try
	{
		oHeldPage134 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage134.getStepPage();
	
    	tools.putParamValue("NotEnableCount", 'T', stringVal26);

	} finally {
	myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage134);
	}

 		actionEpilog(pz_CurrentTraceInfo, "2.3", "Set Param.NotEnableCount", source, target);

  		// There is no otherwise branch: when the counts differ, the page keeps whatever .pyNote it
  		// already had.
  		if(whenCondition_4(forEachCounter, py_IterationTarget,pz_CurrentTraceInfo))
		{
		 	target = pega.getScopedStepContext("TARGET");
		 	actionProlog(pz_CurrentTraceInfo, "2.4", "When", null, target);

  
 	// A CODE_EXIT_ITERATION from when_4 would be traced under "For Each Page In" and passed up,
 	// and perform would then break out of pass two.
 	int returnCode = when_4( forEachCounter,py_IterationTarget,pz_CurrentTraceInfo);
	if 	(returnCode == CODE_EXIT_MODEL)
 		{
 		traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
 		return CODE_EXIT_MODEL;
 		}
 	else if(returnCode == CODE_EXIT_ITERATION)
 		{
 		traceActionEnd(pz_CurrentTraceInfo, "For Each Page In", null);
 		return CODE_EXIT_ITERATION;
 		}			actionEpilog(pz_CurrentTraceInfo, "2.4", "When", null, target);
		}

		return CODE_CONTINUE;
	}

	private boolean whenCondition_4( int forEachCounter, String py_IterationTarget,RuleTraceInfo pz_CurrentTraceInfo)
	{
		PRStackFrame oHeldPage135 = null;
		try
		{
			 oHeldPage135 = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage135.getStepPage();
		boolean checkMessage = true;
		PRStackFrame conditionFrame = pega.pushStackFrame("When", null, false, true);
		try
		{
			pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "Param.MetricCatCount==Param.NotEnableCount");
			try
			{
				// The counts are compared as strings. Because both come from Integer.toString,
				// this matches numeric equality: "3" equals "3", while "3" and "2" differ.
				boolean result = tools.getParamValue("MetricCatCount").equals(tools.getParamValue("NotEnableCount"));
				pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "Param.MetricCatCount==Param.NotEnableCount", result);
				return result;
			}
			catch (RuntimeException anyException)
			{
				oLog.error("Exception caught while evaluating when", anyException);
				throw new IndeterminateConditionalException(new StringBuilder("Param.MetricCatCount==Param.NotEnableCount ").append(anyException.getMessage()).toString(), anyException);
			}
		}
		finally
		{
			FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, conditionFrame);
		}
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage135);
		}
	}

	/**
	 * Writes the literal marker MakeCategoryEmpty to .pyNote. whenCondition_5 in pass three tests
	 * for exactly this text.
	 */
	private  int when_4( int  forEachCounter, String  py_IterationTarget,RuleTraceInfo pz_CurrentTraceInfo)
	{
  		ClipboardPage source = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage target = pega.getScopedStepContextIfPresent("TARGET");
 		actionProlog(pz_CurrentTraceInfo, "2.4.1", "Set .pyNote",source, target);

    	String stringVal27 = "";
	PRStackFrame oHeldPage136 = null;
	try
	{
		oHeldPage136 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
		myStepPage = oHeldPage136.getStepPage();
		stringVal27 = "MakeCategoryEmpty";
	}
	finally
	{
		myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage136);
	}
	 oHeldPage136 =null;
	try
	{
		oHeldPage136 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage136.getStepPage();
	    pega.setViaPropRef(".pyNote", pyNoteRef, myStepPage, stringVal27, "sTN", false, true);

	} finally {
	myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage136);
	}

 		actionEpilog(pz_CurrentTraceInfo, "2.4.1", "Set .pyNote", source, target);

		return CODE_CONTINUE;
	}

	/**
	 * If .pyNote holds the marker, blanks .MetricCategory through when_5. Then, marked or not, it
	 * removes .pyNote from the current page if present, so the marker is only a hand-over between
	 * passes two and three.
	 */
	private  int forEach_3( int  forEachCounter, String  py_IterationTarget,RuleTraceInfo pz_CurrentTraceInfo)
	{
		if(whenCondition_5(forEachCounter, py_IterationTarget,pz_CurrentTraceInfo))
		{
		 	ClipboardPage target = pega.getScopedStepContext("TARGET");
		 	actionProlog(pz_CurrentTraceInfo, "3.1", "When", null, target);

  
 	// The exit codes are handled as in forEach_2, so a stop requested by when_5 would end pass
 	// three early.
 	int returnCode = when_5( forEachCounter,py_IterationTarget,pz_CurrentTraceInfo);
	if 	(returnCode == CODE_EXIT_MODEL)
 		{
 		traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
 		return CODE_EXIT_MODEL;
 		}
 	else if(returnCode == CODE_EXIT_ITERATION)
 		{
 		traceActionEnd(pz_CurrentTraceInfo, "For Each Page In", null);
 		return CODE_EXIT_ITERATION;
 		}			actionEpilog(pz_CurrentTraceInfo, "3.1", "When", null, target);
		}

		PRStackFrame oHeldPage137 = null;
		try
		{
			// Pushes TARGET as the step page so pyNotePropertyQuery resolves .pyNote on the
			// current page.
			oHeldPage137 = pega.pushStackFrame("context switch for remove", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage137.getStepPage();
 actionProlog(pz_CurrentTraceInfo, "3.2", "Remove .pyNote", null, null);
		ClipboardProperty prop1 = null;
		// The null check skips removal on pages where the query finds no .pyNote property.
		prop1 = pyNotePropertyQuery.resolve(tools,myStepPage);
		 try
		 {
		 	if( prop1 != null)	prop1.removeFromClipboard();}
		 	catch(Exception ex)
	 	{     
			// Any exception from the removal is logged with pz_CurrentRuleKey in the message and
			// rethrown as a PRRuntimeException, with the original exception as its cause.
			String strErrMessage = new StringBuilder().append("Exception caught in ").append(pz_CurrentRuleKey).append(".").toString();
		 	oLog.error(strErrMessage);
			throw new PRRuntimeException(strErrMessage, ex);
		}
 actionEpilog(pz_CurrentTraceInfo, "3.2", "Remove .pyNote", null, null);
		}
		finally
		{
			// myStepPage is restored even when the removal throws.
			myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage137);
		}
		return CODE_CONTINUE;
	}

	private boolean whenCondition_5( int forEachCounter, String py_IterationTarget,RuleTraceInfo pz_CurrentTraceInfo)
	{
		PRStackFrame oHeldPage138 = null;
		try
		{
			 oHeldPage138 = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage138.getStepPage();
		boolean checkMessage = true;
		PRStackFrame conditionFrame = pega.pushStackFrame("When", null, false, true);
		try
		{
			pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".pyNote==\"MakeCategoryEmpty\"");
			try
			{
				// The resolved .pyNote text is compared with equals, so only the exact marker
				// matches.
				boolean result = pyNoteQuery.resolveToString(tools, myStepPage, 'T').equals("MakeCategoryEmpty");
				pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, ".pyNote==\"MakeCategoryEmpty\"", result);
				return result;
			}
			catch (RuntimeException anyException)
			{
				oLog.error("Exception caught while evaluating when", anyException);
				throw new IndeterminateConditionalException(new StringBuilder(".pyNote==\"MakeCategoryEmpty\" ").append(anyException.getMessage()).toString(), anyException);
			}
		}
		finally
		{
			FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, conditionFrame);
		}
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage138);
		}
	}

	/**
	 * Sets .MetricCategory to the empty string: stringVal28 keeps its initial value. Unlike the
	 * other steps, no SOURCE frame is pushed, because nothing is read.
	 */
	private  int when_5( int  forEachCounter, String  py_IterationTarget,RuleTraceInfo pz_CurrentTraceInfo)
	{
  		ClipboardPage source = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage target = pega.getScopedStepContextIfPresent("TARGET");
 		actionProlog(pz_CurrentTraceInfo, "3.1.1", "Set .MetricCategory",source, target);

    	String stringVal28 = "";
	PRStackFrame oHeldPage139 = null;
	try
	{
		oHeldPage139 = pega.pushStackFrame("PegaAES-Data-CDHSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = oHeldPage139.getStepPage();
	    pega.setViaPropRef(".MetricCategory", metricCategoryRef, myStepPage, stringVal28, "sTN", false, true);

	} finally {
	myStepPage = pega.popStackFrameAndReturnStepPage(oHeldPage139);
	}

 		actionEpilog(pz_CurrentTraceInfo, "3.1.1", "Set .MetricCategory", source, target);

		return CODE_CONTINUE;
	}

	/**
	 * A static map shared by all instances. getMetadata returns this same object, so a change made
	 * through it is seen by every instance.
	 */
	private static final Map oMetaData = new HashMap(1);

    public  Map getMetadata() {
        return oMetaData;
    }
    /**
     * fuaInit and fuaDestroy do nothing. Per-run state is reset through cleanForReuse instead.
     */
    public  void fuaInit() {
    }

    public  void fuaDestroy() {
    }

    /**
     * Both arrays are filled once in the static block below, and the same arrays are returned by
     * getUsedRules and getDependentRuleInfos.
     */
    private static final String[] oDependencies;
	private static final DependentRuleInfo[] oDependentRuleInfos;
	static {
		// Puts the single metadata entry, .pyCallSuperClassModel, into the shared map at class
		// load.
		oMetaData.put(".pyCallSuperClassModel", "true");
		// The dependency string is the rule type and the key joined by a colon, built with
		// StringBuilder.
		oDependencies = new String[] { new StringBuilder().append("Rule-Obj-Model:").append("LOADCDHMETRICS").toString() };
		oDependentRuleInfos = new DependentRuleInfo[] {
			new DependentRuleInfo("LOADCDHMETRICS", "Rule-Obj-Model", "CODE-PEGA-LIST", false, "", "CDHMetrics_20200814T132934378", "01-01-15", "RULE-OBJ-MODEL CODE-PEGA-LIST LOADCDHMETRICS #20210624T083810.889 GMT", "!LOADCDHMETRICS", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -1260881731)
		};
	}


    /**
     * Returns the static array itself, not a copy.
     */
    public  String[] getUsedRules() {
            return oDependencies;
    }
	public  DependentRuleInfo[] getDependentRuleInfos() {
		return oDependentRuleInfos;
	}

    /**
     * Returns a fixed constant. No other member of this class reads it.
     */
    public static String getFUAContentHash() {
        return "a237e3d5463cd68540a2a277935b3f7a";
    }
	/**
	 * The applies-to class returned here matches the class named in the trace info and the
	 * dependency record.
	 */
	public String getDefinitionAppliesToClass()
	{
		return "Code-Pega-List";
	}
	public String getAspect()
	{
		return "Model";
	}
  	public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
	{	
		return oTraceInfo;
    }
    /**
     * Builds a new two-element array on each call from oTraceInfo, with the rule set name first
     * and the version second.
     */
    public static String[] getRuleSetForUnqualifiedVersion()
	{	
		return new String[]
		{
			oTraceInfo.getRuleSetName(),
			oTraceInfo.getRuleSetVersion()
		};
    }


    

    /**
     * Property references handed to setViaPropRef. Each array has four slots, with the property
     * name in the third and empty strings in the others.
     */
    public static final String[] readingsDescriptionRef;
    public static final String[] runTypeRef;
    public static final String[] metricCategoryRef;
    public static final String[] cdhMetricMeasureRef;
    public static final String[] cdhMetricValueRef;
    public static final String[] pyNoteRef;
    public static final String[] cdhMetricNameRef;
    public static final String[] helperTextRef;
    public static final String[] pyIsEnabledRef;
    public static final String[] cdhMetricUnitRef;
    public static final String[] timeLineYaxisLabelRef;


	/**
	 * Read only when building the error text in forEach_3. cleanForReuse resets it to an empty
	 * string.
	 */
	String pz_CurrentRuleKey = "";

	/**
	 * Runs at class load, so every reference array exists before any step writes a property.
	 */
	static
	{
		readingsDescriptionRef = new String[] {"","","ReadingsDescription",""};
		runTypeRef = new String[] {"","","RunType",""};
		metricCategoryRef = new String[] {"","","MetricCategory",""};
		cdhMetricMeasureRef = new String[] {"","","CDHMetricMeasure",""};
		cdhMetricValueRef = new String[] {"","","CDHMetricValue",""};
		pyNoteRef = new String[] {"","","pyNote",""};
		cdhMetricNameRef = new String[] {"","","CDHMetricName",""};
		helperTextRef = new String[] {"","","HelperText",""};
		pyIsEnabledRef = new String[] {"","","pyIsEnabled",""};
		cdhMetricUnitRef = new String[] {"","","CDHMetricUnit",""};
		timeLineYaxisLabelRef = new String[] {"","","TimeLineYaxisLabel",""};
		
	}



    

   						/**
   						 * Static query objects built once and shared by all instances. Each names
   						 * one scalar property and is resolved against whatever page the step
   						 * passes, so aggregateValueQuery runs on the data page while most of the
   						 * others run on the source entry.
   						 */
   						private static final ScalarValueQuery showWhenQuery = FUAUtil.createQueryBuilder().scalarProperty("ShowWhen").buildScalarValueQuery();
						private static final ScalarValueQuery pyNoteQuery = FUAUtil.createQueryBuilder().scalarProperty("pyNote").buildScalarValueQuery();
						private static final ScalarValueQuery cdhMetricNameQuery = FUAUtil.createQueryBuilder().scalarProperty("CDHMetricName").buildScalarValueQuery();
						private static final ScalarValueQuery helperTextQuery = FUAUtil.createQueryBuilder().scalarProperty("HelperText").buildScalarValueQuery();
						private static final ScalarValueQuery timeLineYaxisLabelQuery = FUAUtil.createQueryBuilder().scalarProperty("TimeLineYaxisLabel").buildScalarValueQuery();
						private static final ScalarValueQuery runTypeQuery = FUAUtil.createQueryBuilder().scalarProperty("RunType").buildScalarValueQuery();
						private static final ScalarValueQuery readingsDescriptionQuery = FUAUtil.createQueryBuilder().scalarProperty("ReadingsDescription").buildScalarValueQuery();
						/**
						 * Resolved against the page that findPageWithException returns for
						 * OperatorID, not against the step page, to supply the ClusterName key.
						 */
						private static final ScalarValueQuery currentClusterQuery = FUAUtil.createQueryBuilder().scalarProperty("CurrentCluster").buildScalarValueQuery();
						private static final ScalarValueQuery cdhMetricUnitQuery = FUAUtil.createQueryBuilder().scalarProperty("CDHMetricUnit").buildScalarValueQuery();
						private static final ScalarValueQuery metricCategoryQuery = FUAUtil.createQueryBuilder().scalarProperty("MetricCategory").buildScalarValueQuery();
						private static final ScalarValueQuery aggregateValueQuery = FUAUtil.createQueryBuilder().scalarProperty("AggregateValue").buildScalarValueQuery();
						/**
						 * Unlike the others, this is a PropertyQuery built with ifPresent. It
						 * returns the property itself, so forEach_3 can remove it from the
						 * clipboard.
						 */
						private static final PropertyQuery pyNotePropertyQuery = FUAUtil.createQueryBuilder().scalarProperty("pyNote").ifPresent().buildPropertyQuery();
		   


    

    /**
     * Return codes. CODE_CONTINUE lets the caller proceed. CODE_EXIT_ITERATION makes the loops of
     * passes two and three stop, and CODE_EXIT_MODEL makes perform return after tracing.
     */
    private static final int CODE_CONTINUE = 0;
    private static final int CODE_EXIT_ITERATION = 1;
    private static final int CODE_EXIT_MODEL = 2;


    
       /**
        * The current step page, swapped on every frame push and restored from every pop. It is
        * shared by all step methods of one run.
        */
       private ClipboardPage myStepPage;
    
    /**
     * Rebinds both tools and pega to the given context and clears per-run state. Call it before
     * reusing an instance, so no step page from an earlier run carries over.
     */
    public void cleanForReuse(PegaAPI aContext)
    {
		tools = aContext;
		pega = aContext;
		myStepPage = null;
		pz_CurrentRuleKey = "";
	}

	/**
	 * Static trace info used by perform for the model prolog and epilog and handed to every step's
	 * prolog and epilog. The two unqualified-version getters return it or read from it.
	 */
	private final static RuleTraceInfo oTraceInfo = new RuleTraceInfo("RULE-OBJ-MODEL CODE-PEGA-LIST LOADCDHMETRICS #20210624T083810.889 GMT", "Code-Pega-List LoadCDHMetrics"
		,"CDHMetrics_20200814T132934378", "01-01-15", "20210624T083810.889 GMT");
} // END MODEL
