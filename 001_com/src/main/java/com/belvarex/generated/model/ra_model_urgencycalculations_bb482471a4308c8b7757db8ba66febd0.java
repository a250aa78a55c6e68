/*
 * Runs a data transform over a list page's .pxResults. First it reads three values from the
 * D_MaxUrgencyFeatures data page, looked up by the ItemCategory and ClusterName parameters, and
 * stores them as the parameters MaxOccurrences, MaxTime and MaxKPI. It then applies two further
 * transforms to each result page in forEach_1 and sorts the list on .pyTempDouble. A second pass
 * in forEach_2 then writes UrgencyDistribution of each page's 1-based position into that page's
 * .pyTempInteger. The myStepPage field is shared state that the per-page helpers swap out and
 * restore around stack frames. cleanForReuse must bind tools and pega before perform runs, and the
 * constructor does this.
 */
package com.belvarex.generated.model;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.AbstractModel;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.clipboard.query.PropertyQuery;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Represents Java code generated for model UrgencyCalculations
 */
public class ra_model_urgencycalculations_bb482471a4308c8b7757db8ba66febd0 extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail {
	/**
	 * Logger for this transform, used only to report a failed sort in step 5.
	 */
	private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.UrgencyCalculations.Code_Pega_List.Model");
	/**
	 * Leaves all setup to cleanForReuse, so a new instance and a reused one start from the same
	 * state.
	 */
	public ra_model_urgencycalculations_bb482471a4308c8b7757db8ba66febd0(final PegaAPI aContext) {
		this.cleanForReuse(aContext);
		
	};

	/**
	 * Runs steps 1 to 6 in order. The finally block makes sure modelEpilog runs on every exit,
	 * including the early returns inside the loops and a rethrown RuntimeException.
	 */
	public void perform() {
		final HashStringMap modelKeys = new HashStringMap();
		modelKeys.putString("pxObjClass", "Rule-Obj-Model"); 
		final RuleTraceInfo pz_CurrentTraceInfo = ra_model_urgencycalculations_bb482471a4308c8b7757db8ba66febd0.oTraceInfo_0;
		pega.modelProlog(pz_CurrentTraceInfo);
		// Marks the transform as traced when any one of the four begin or end events is enabled
		// for this rule, so a single enabled event is enough.
		setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin", pz_CurrentTraceInfo) || pega.isTraceEnabled("Data Transform End", pz_CurrentTraceInfo) || pega.isTraceEnabled("Action Begin", pz_CurrentTraceInfo) || pega.isTraceEnabled("Action End", pz_CurrentTraceInfo));
		// Captures the outer step page. Steps 4, 5 and 6 read .pxResults from it, and the helpers
		// restore it after each per-page frame.
		this.myStepPage = tools.getStepPage();
		try {
			// SOURCE and TARGET are fetched here only to pass to the tracing calls, and either may
			// be null when no scoped context is active.
			ClipboardPage source_1 = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage target_1 = pega.getScopedStepContextIfPresent("TARGET");
			
			actionProlog(pz_CurrentTraceInfo, "1", "Set Param.MaxOccurrences", source_1, target_1);
			//   [SET] Param.MaxOccurrences
			
			tools.putParamValue("MaxOccurrences", 'T', scalarValueQuery_1.resolveToString(tools, pega.findDataPage("D_MaxUrgencyFeatures", false, "ItemCategory", tools.getParamValue("ItemCategory"), "ClusterName", tools.getParamValue("ClusterName")), 'E'));
			actionEpilog(pz_CurrentTraceInfo, "1", "Set Param.MaxOccurrences", source_1, target_1);
			
			ClipboardPage source_2 = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage target_2 = pega.getScopedStepContextIfPresent("TARGET");
			
			actionProlog(pz_CurrentTraceInfo, "2", "Set Param.MaxTime", source_2, target_2);
			//   [SET] Param.MaxTime
			
			tools.putParamValue("MaxTime", 'T', scalarValueQuery_2.resolveToString(tools, pega.findDataPage("D_MaxUrgencyFeatures", false, "ItemCategory", tools.getParamValue("ItemCategory"), "ClusterName", tools.getParamValue("ClusterName")), 'E'));
			actionEpilog(pz_CurrentTraceInfo, "2", "Set Param.MaxTime", source_2, target_2);
			
			ClipboardPage source_3 = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage target_3 = pega.getScopedStepContextIfPresent("TARGET");
			
			actionProlog(pz_CurrentTraceInfo, "3", "Set Param.MaxKPI", source_3, target_3);
			//   [SET] Param.MaxKPI
			
			tools.putParamValue("MaxKPI", 'T', scalarValueQuery_3.resolveToString(tools, pega.findDataPage("D_MaxUrgencyFeatures", false, "ItemCategory", tools.getParamValue("ItemCategory"), "ClusterName", tools.getParamValue("ClusterName")), 'E'));
			actionEpilog(pz_CurrentTraceInfo, "3", "Set Param.MaxKPI", source_3, target_3);
			
			ClipboardProperty foreach_prop_1 = null;
			// Uses getIfPresent, so a step page without .pxResults gives null and the loop below
			// is skipped.
			final ClipboardProperty pz_4 = myStepPage.getIfPresent("pxResults");
			foreach_prop_1 = pz_4;
			actionProlog(pz_CurrentTraceInfo, "4", "For Each Page In", null, pz_4);
			
			if (foreach_prop_1 != null)
			{
				Iterator collectionIt = foreach_prop_1.iterator();
				 // currentLoopOffset counts up from 1, and forEachStatus is reset on each pass.
				 // With three result pages, pyForEachCount is set to 1, then 2, then 3.
				 for(int currentLoopOffset = 1, forEachStatus = 0; collectionIt.hasNext(); currentLoopOffset++, forEachStatus = 0) {
					tools.putParamValue("pyForEachCount", java.lang.Integer.toString(currentLoopOffset));
					ClipboardPage ctxt_page_1 = ((ClipboardProperty) collectionIt.next()).getPageValue();
					// These flags record which contexts were actually pushed, so the finally block
					// pops only those. This keeps the scoped context stack balanced if a push or
					// the step throws.
					boolean pop_ctxt_page_1 = false;
					boolean pop_ctxt_page_2 = false;
					try
					{
						ClipboardPage ctxt_page_target_1 = null;
						ctxt_page_target_1 = ctxt_page_1;
						// The current result page becomes both TARGET and SOURCE, so the
						// transforms applied in forEach_1 work on that row.
						pop_ctxt_page_1 = pega.pushScopedStepContext("TARGET", ".pxResults(<CURRENT>)", ctxt_page_target_1);
						ClipboardPage ctxt_page_source_1 = null;
						ctxt_page_source_1 = ctxt_page_1;
						pop_ctxt_page_2 = pega.pushScopedStepContext("SOURCE", ".pxResults(<CURRENT>)", ctxt_page_source_1);
						
							forEachStatus = forEach_1(currentLoopOffset, foreach_prop_1.getReference(), pz_CurrentTraceInfo); ;
						// An exit-model status ends the whole transform and skips steps 5 and 6.
						// An exit-iteration status only leaves this loop and moves on to the sort.
						if (forEachStatus == ra_model_urgencycalculations_bb482471a4308c8b7757db8ba66febd0.CODE_EXIT_MODEL) {
							traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
							return;
						} else if (forEachStatus == ra_model_urgencycalculations_bb482471a4308c8b7757db8ba66febd0.CODE_EXIT_ITERATION) {
							break;
						}
					}
					finally
					{
						if(pop_ctxt_page_1)
						{
							pega.popScopedStepContext("TARGET");
						}
						
						if(pop_ctxt_page_2)
						{
							pega.popScopedStepContext("SOURCE");
						}
						
					}
				}
			}
			actionEpilog(pz_CurrentTraceInfo, "4", "For Each Page In", null, pz_4);
			
			ClipboardProperty targetProperty_1 = null;
			// Unlike steps 4 and 6, this step uses getProperty, and the null check below still
			// guards the sort.
			final ClipboardProperty pz_5 = myStepPage.getProperty("pxResults");
			targetProperty_1 = pz_5;
			// The extra closure for tracing is built only when Action Begin tracing is enabled.
			if (!pega.isTraceEnabled("Action Begin", pz_CurrentTraceInfo)) {
				actionProlog(pz_CurrentTraceInfo, "5", "Sort", null, targetProperty_1);
			} else {
				actionProlog(pz_CurrentTraceInfo, "5", "Sort", null, targetProperty_1, new RaModelUrgencycalculationsBb482471a4308c8b7757db8ba66febd0Closure(this));
			}
		// Sorting only makes sense for more than one page
		if (targetProperty_1 != null && targetProperty_1.size() > 1) {
			// Uses the single sort key .pyTempDouble, which is read only after step 4 has run on
			// every page.
			String[] sortKeys_1 = new String[]{".pyTempDouble"};
			// A freshly created boolean array, so its one direction flag is false.
			boolean[] sortOrder_1 = new boolean[1];
			// Picks the comparison function from the .pyTempDouble property of the page at index 1
			// and uses it for the whole list. The sort therefore depends on that page's property
			// being typed like the others.
			String[] sortComparator_1 = new String[]{((PegaAPI)tools).getSortComparisonFunction(targetProperty_1.getPageValue(1).getProperty(".pyTempDouble"))};
			boolean sorted_1 = pega.sortPageList(targetProperty_1, sortKeys_1, sortOrder_1, sortComparator_1);
			// A failed sort is only logged. Step 6 still runs and numbers the pages in their
			// existing order.
			if(sorted_1 == false)
			{
				ra_model_urgencycalculations_bb482471a4308c8b7757db8ba66febd0.oLog.error("An error occured while sorting the PageList '.pxResults' in the DataTransform 'Code-Pega-List.UrgencyCalculations'.");
			}
		}
			if (!pega.isTraceEnabled("Action End", pz_CurrentTraceInfo)) {
				actionEpilog(pz_CurrentTraceInfo, "5", "Sort", null, targetProperty_1);
			} else {
				actionEpilog(pz_CurrentTraceInfo, "5", "Sort", null, targetProperty_1, new RaModelUrgencycalculationsBb482471a4308c8b7757db8ba66febd0Closure2(this));
			}
			ClipboardProperty foreach_prop_2 = null;
			final ClipboardProperty pz_11 = myStepPage.getIfPresent("pxResults");
			foreach_prop_2 = pz_11;
			actionProlog(pz_CurrentTraceInfo, "6", "For Each Page In", null, pz_11);
			
			if (foreach_prop_2 != null)
			{
				Iterator collectionIt = foreach_prop_2.iterator();
				 // Repeats the counter pattern of step 4 over the now sorted list, so
				 // pyForEachCount gives each page's sorted rank.
				 for(int currentLoopOffset = 1, forEachStatus = 0; collectionIt.hasNext(); currentLoopOffset++, forEachStatus = 0) {
					tools.putParamValue("pyForEachCount", java.lang.Integer.toString(currentLoopOffset));
					ClipboardPage ctxt_page_3 = ((ClipboardProperty) collectionIt.next()).getPageValue();
					boolean pop_ctxt_page_4 = false;
					try
					{
						ClipboardPage ctxt_page_target_2 = null;
						ctxt_page_target_2 = ctxt_page_3;
						// Only TARGET is pushed here. forEach_2 reads SOURCE only if present, for
						// tracing.
						pop_ctxt_page_4 = pega.pushScopedStepContext("TARGET", ".pxResults(<CURRENT>)", ctxt_page_target_2);
						
							forEachStatus = forEach_2(currentLoopOffset, foreach_prop_2.getReference(), pz_CurrentTraceInfo); ;
						if (forEachStatus == ra_model_urgencycalculations_bb482471a4308c8b7757db8ba66febd0.CODE_EXIT_MODEL) {
							traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
							return;
						} else if (forEachStatus == ra_model_urgencycalculations_bb482471a4308c8b7757db8ba66febd0.CODE_EXIT_ITERATION) {
							break;
						}
					}
					finally
					{
						if(pop_ctxt_page_4)
						{
							pega.popScopedStepContext("TARGET");
						}
						
					}
				}
			}
			actionEpilog(pz_CurrentTraceInfo, "6", "For Each Page In", null, pz_11);
		}
		catch(RuntimeException e) {
			// Records the failing action together with its exception, then rethrows so callers
			// still see the failure.
			traceActionEnd(pz_CurrentTraceInfo, null, e);
			throw e;
		}
			finally {
				modelEpilog(pz_CurrentTraceInfo);
			}
	}

	/**
	 * Applies CalculateFeatureVector and then CalculateEuclideanDistance of class
	 * PegaAES-Work-Action to the current TARGET page, each inside its own stack frame. It returns
	 * CODE_CONTINUE when both complete.
	 */
	private int forEach_1(final int forEachCounter, final String py_IterationTarget, final RuleTraceInfo pz_CurrentTraceInfo)
	{
		PRStackFrame ctxt_frame_4 = null;
		try {
			// The pushed frame makes the current row the step page, so applyModel runs against
			// that row rather than against the list page.
			ctxt_frame_4 = pega.pushStackFrame("apply Data Transform", null, pega.getScopedStepContext("TARGET"), false, false);
			this.myStepPage = ctxt_frame_4.getStepPage();
			actionProlog(pz_CurrentTraceInfo, "4.1", "Apply Data Transform PegaAES-Work-Action.CalculateFeatureVector", null, null);
			
			final StringMap pz_modelKey_1 = new HashStringMap(3);
			pz_modelKey_1.putString("pxObjClass", "Rule-Obj-Model"); 
			pz_modelKey_1.putString("pyModelName", "CalculateFeatureVector"); 
			pz_modelKey_1.putString("pyClassName", "PegaAES-Work-Action"); 
			tools.applyModel(this.myStepPage, pz_modelKey_1, null);
			actionEpilog(pz_CurrentTraceInfo, "4.1", "Apply Data Transform PegaAES-Work-Action.CalculateFeatureVector", null, null);
			
		}
		finally {
			// Sets myStepPage back to the page returned on pop. Without this, perform's step 5
			// would read .pxResults from the last row instead of from the list page.
			this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_4);
		}
		PRStackFrame ctxt_frame_5 = null;
		try {
			// This second frame is pushed only after the first has been popped, so the distance
			// transform always runs after the feature-vector transform on the same row.
			ctxt_frame_5 = pega.pushStackFrame("apply Data Transform", null, pega.getScopedStepContext("TARGET"), false, false);
			this.myStepPage = ctxt_frame_5.getStepPage();
			actionProlog(pz_CurrentTraceInfo, "4.2", "Apply Data Transform PegaAES-Work-Action.CalculateEuclideanDistance", null, null);
			
			final StringMap pz_modelKey_2 = new HashStringMap(3);
			pz_modelKey_2.putString("pxObjClass", "Rule-Obj-Model"); 
			pz_modelKey_2.putString("pyModelName", "CalculateEuclideanDistance"); 
			pz_modelKey_2.putString("pyClassName", "PegaAES-Work-Action"); 
			tools.applyModel(this.myStepPage, pz_modelKey_2, null);
			actionEpilog(pz_CurrentTraceInfo, "4.2", "Apply Data Transform PegaAES-Work-Action.CalculateEuclideanDistance", null, null);
			
		}
		finally {
			this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_5);
		}
		return ra_model_urgencycalculations_bb482471a4308c8b7757db8ba66febd0.CODE_CONTINUE;
	}

	/**
	 * Sets .pyTempInteger on the current TARGET page to UrgencyDistribution(pyForEachCount). After
	 * the sort, for example, the page at rank 2 gets UrgencyDistribution(2).
	 */
	private int forEach_2(final int forEachCounter, final String py_IterationTarget, final RuleTraceInfo pz_CurrentTraceInfo)
	{
		ClipboardPage source_4 = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage target_4 = pega.getScopedStepContextIfPresent("TARGET");
		
		actionProlog(pz_CurrentTraceInfo, "6.1", "Set .pyTempInteger", source_4, target_4);
		int urgencyDistribution = 0;
		// The result is cast to Integer and unboxed into an int, so a null result would throw
		// NullPointerException here.
		urgencyDistribution = (Integer)pega.resolveMethodCall("UrgencyDistribution--(int)", "UrgencyDistribution", null, null, new Object[] {tools.getParamAsInteger('T', "pyForEachCount")});
		PRStackFrame ctxt_frame_6 = null;
		try {
			ctxt_frame_6 = pega.pushStackFrame("", null, pega.getScopedStepContext("TARGET"), false, false);
			this.myStepPage = ctxt_frame_6.getStepPage();
			
			// pRef_13 names pyTempInteger as the property to write on the frame's step page.
			pega.setViaPropRef(".pyTempInteger", pRef_13,this.myStepPage, urgencyDistribution, "sNN", false, true);
			
		}
		finally {
			this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_6);
		}
		actionEpilog(pz_CurrentTraceInfo, "6.1", "Set .pyTempInteger", source_4, target_4);
		
		return ra_model_urgencycalculations_bb482471a4308c8b7757db8ba66febd0.CODE_CONTINUE;
	}

	/**
	 * Shared static metadata map returned by getMetadata, so every instance sees the same map.
	 */
	private static final Map oMetaData = new HashMap(1);
	static {
		ra_model_urgencycalculations_bb482471a4308c8b7757db8ba66febd0.oMetaData.put(".pyCallSuperClassModel","true"); 
		
		
	}
		/**
		 * Rule keys returned by getUsedRules. Each call returns this same shared array.
		 */
		private static final String[] oDependencies     = new String[] { "Rule-Obj-Model:URGENCYCALCULATIONS" };
		
		private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[] {new DependentRuleInfo("URGENCYCALCULATIONS", "Rule-Obj-Model", "CODE-PEGA-LIST", false, "", "UrgencyCalculations_20180604T083445440", "02-01-01", "RULE-OBJ-MODEL CODE-PEGA-LIST URGENCYCALCULATIONS #20190710T084306.288 GMT", "!URGENCYCALCULATIONS", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -734693718)};
	/**
	 * Status codes returned by the forEach helpers and tested in perform's loops.
	 */
	private static final int CODE_CONTINUE = 0;	private static final int CODE_EXIT_ITERATION = 1;	private static final int CODE_EXIT_MODEL = 2;
	/**
	 * Per-instance step page, swapped during the per-row frames and cleared by cleanForReuse.
	 */
	private ClipboardPage myStepPage;
	public Map getMetadata() {
		return ra_model_urgencycalculations_bb482471a4308c8b7757db8ba66febd0.oMetaData;
	}

	public void fuaInit() {

	}

	public void fuaDestroy() {

	}

	public String[] getUsedRules() {
		return ra_model_urgencycalculations_bb482471a4308c8b7757db8ba66febd0.oDependencies;
	}
	
	public DependentRuleInfo[] getDependentRuleInfos() {
		return ra_model_urgencycalculations_bb482471a4308c8b7757db8ba66febd0.oDependentRuleInfos;
	}
	
	public static String getFUAContentHash() {
		return "d06891ab8feef7313639b3c151603d3b";
	}
	
	public String getDefinitionAppliesToClass() {
		return "Code-Pega-List";
	}
	
	public String getAspect() {
		return "Model";
	}
	
	public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
		return ra_model_urgencycalculations_bb482471a4308c8b7757db8ba66febd0.oTraceInfo_0;
	}
	
	/**
	 * Builds a new two-element array holding the rule-set name and version from oTraceInfo_0.
	 */
	public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[] { ra_model_urgencycalculations_bb482471a4308c8b7757db8ba66febd0.oTraceInfo_0.getRuleSetName(), ra_model_urgencycalculations_bb482471a4308c8b7757db8ba66febd0.oTraceInfo_0.getRuleSetVersion() };
	}
	
	/**
	 * Rebinds tools and pega to the given context and clears per-run state, so one instance can
	 * serve another call to perform.
	 */
	public void cleanForReuse(final PegaAPI aContext) {
		this.tools = aContext;
		this.pega = aContext;
		
		
		this.myStepPage = null;
		
		pz_CurrentRuleKey = "";
	};

	String pz_CurrentRuleKey = "";
	
	public static final String[] pRef_13 = {"","","pyTempInteger",""};
	/**
	 * Scalar queries built once per class. Query 1 reads CurrentWeekOccurrences for
	 * MaxOccurrences, query 2 reads CurrentWeekTotal for MaxTime, and query 3 reads CurrentWeekKPI
	 * for MaxKPI.
	 */
	private static final ScalarValueQuery scalarValueQuery_1 = FUAUtil.createQueryBuilder().scalarProperty("CurrentWeekOccurrences").buildScalarValueQuery();
	private static final ScalarValueQuery scalarValueQuery_3 = FUAUtil.createQueryBuilder().scalarProperty("CurrentWeekKPI").buildScalarValueQuery();
	private static final PropertyQuery propertyQuery_6 = FUAUtil.createQueryBuilder().pageList("pxResults", 1).ifPresent().buildPropertyQuery();
	private static final ScalarValueQuery scalarValueQuery_2 = FUAUtil.createQueryBuilder().scalarProperty("CurrentWeekTotal").buildScalarValueQuery();
	private static final PropertyQuery propertyQuery_8 = FUAUtil.createQueryBuilder().pageList("pxResults", 1).buildPropertyQuery();
	
	
	/**
	 * Trace identity of this rule, used by perform's tracing calls and by the unqualified-version
	 * getters.
	 */
	private static final RuleTraceInfo oTraceInfo_0  = new RuleTraceInfo("RULE-OBJ-MODEL CODE-PEGA-LIST URGENCYCALCULATIONS #20190710T084306.288 GMT", "Code-Pega-List UrgencyCalculations", "UrgencyCalculations_20180604T083445440", "02-01-01", "20190710T084306.288 GMT" );



}
