/*
 * Fills the current step page of a table-cell definition with a fixed set of defaults and fills
 * two embedded pages, tracing every step as it goes. perform is the entry point: it takes the step
 * page from the tools object, then runs numbered set steps 1 to 27 and 29 to 51 in order, with
 * update steps 28 and 52 between them, each wrapped in a matching actionProlog and actionEpilog
 * pair. The update steps push an embedded page (.pyUserData, then .pyGeneratedDefinition) as the
 * TARGET scoped context and call updatePage_1 or updatePage_2. These copy a fresh page of a named
 * class onto that page, and updatePage_1 also applies a further model to it. Both helpers swap
 * myStepPage for a stack frame's page and restore it afterwards. Path arrays, queries, dependency
 * lists, metadata and the trace descriptor are static and shared by all instances, while tools,
 * pega, myStepPage and pz_CurrentRuleKey are per-run state reset by cleanForReuse.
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
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.clipboard.query.PropertyQuery;

import java.util.HashMap;
import java.util.Map;

/**
 * PRPC Rule name   : Embed-Display-Table-Cell pzCellModel
 * PRPC Rule type   : Rule-Obj-Model
 * Target PRPC Rule   : Embed-Display-Table-Cell pzCellModel
 */
public class ra_model_pzcellmodel_6d4f4708f791682dd918360732d98e4d extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail {

/** The class logger. */
  private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.pzCellModel.Embed_Display_Table_Cell.Model");

	/**
	 * Backs getMetadata and is sized for the one entry the static initializer adds; it is static,
	 * so every instance exposes the same map.
	 */
	private static final Map oMetaData = new HashMap(1);

	/**
	 * Rule keys handed out by getUsedRules; its single entry names the same rule that
	 * oDependentRuleInfos describes field by field.
	 */
	private static final String oDependencies[] = { "Rule-Obj-Model:PZCELLMODEL" };

	/**
	 * Dependency descriptor returned by getDependentRuleInfos; this class builds it once at load
	 * time and only hands the array out, never reading its fields itself.
	 */
	private static final DependentRuleInfo oDependentRuleInfos[] = { 
		new DependentRuleInfo(
			"PZCELLMODEL",
			"Rule-Obj-Model",
			"EMBED-DISPLAY-TABLE-CELL",
			false,
			"",
			"Pega-UIDesign",
			"08-02-01",
			"RULE-OBJ-MODEL EMBED-DISPLAY-TABLE-CELL PZCELLMODEL #20181029T172459.124 GMT",
			"!PZCELLMODEL",
			true,
			false,
			"ABSOLUTE_ULTIMATE_STEP_PAGE",
			-1365911960
		)
	};

	/**
	 * Delegates all setup to cleanForReuse, so a newly built instance and a recycled one start
	 * from identical per-run state.
	 */
	public ra_model_pzcellmodel_6d4f4708f791682dd918360732d98e4d(PegaAPI otools) {

		cleanForReuse(otools);

		return;
	}

	static {
		// Runs once when the class loads; the value stored is the text false, not a Boolean, so
		// anything reading the map gets a String back.
		oMetaData.put(".pyCallSuperClassModel", "false");
	}

	/**
	 * Returns the static map itself rather than a copy, so a caller that changes it changes the
	 * metadata for every instance.
	 */
	public Map getMetadata() {
		return oMetaData;
	}

	/**
	 * No per-instance resources are opened, so this hook and fuaDestroy have nothing to do;
	 * per-run fields are reset in cleanForReuse instead.
	 */
	public void fuaInit() {
	}

	public void fuaDestroy() {
	}

	/**
	 * Returns the shared static array rather than a copy, so callers must not write into it.
	 */
	public String[] getUsedRules() {
		return oDependencies;
	}

	/**
	 * Same sharing rule as getUsedRules: the one static array is returned on every call.
	 */
	public DependentRuleInfo[] getDependentRuleInfos() {
		return oDependentRuleInfos;
	}

	/**
	 * Fixed string, the same for every instance and static so it can be read without one; nothing
	 * in this class compares or recomputes it.
	 */
	public static String getFUAContentHash() {
		return "03f12ec5008ecbc16fab484c2710cff5";
	}

	/**
	 * Constant, independent of whichever step page perform later works on; the embedded pages
	 * filled in updatePage_1 and updatePage_2 get other class names.
	 */
	public String getDefinitionAppliesToClass() {
		return "Embed-Display-Table-Cell";
	}

	public String getAspect() {
		return "Model";
	}

	/**
	 * All instances share the one static traceInfo, and perform passes that same object to every
	 * prolog, epilog and trace call.
	 */
	public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
		return traceInfo;
	}

	/**
	 * Builds a new two-element array on each call: index 0 holds the rule set name and index 1 its
	 * version, both read from traceInfo.
	 */
	public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[] { traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion() };
	}

	/**
	 * Resets per-run state so one instance can serve a later call; tools and pega both receive the
	 * same API object, and myStepPage stays null until perform reads the current step page.
	 */
	public void cleanForReuse(PegaAPI otools) {
		tools = otools;
		pega = otools;
		myStepPage = null;

		pz_CurrentRuleKey = "";
	}

	String pz_CurrentRuleKey = ""; // $NON-NLS-1$

	/**
	 * Runs every step in fixed order against the current step page and returns early only when an
	 * update helper reports CODE_EXIT_MODEL. A RuntimeException is traced and then rethrown, and
	 * modelEpilog runs in every case, the early returns included.
	 */
	public void perform() {

 	StringMap keySubstitutions = new HashStringMap(); // $NON-NLS-1$
	keySubstitutions.putString("pxObjClass", "Rule-Obj-Model");

		// Starts as CODE_EXIT_MODEL but is overwritten by an update helper's result before each
		// test, so this initial value never decides a branch.
		int code = CODE_EXIT_MODEL;

		RuleTraceInfo pz_CurrentTraceInfo = this.traceInfo;
		// Opens tracing for the whole model; the call sits outside the try, so if it throws,
		// neither the catch nor modelEpilog runs.
		this.pega.modelProlog(pz_CurrentTraceInfo);

        // True when any one of the four begin and end events is enabled for this rule; for
        // example, enabling only Action End is enough to set it.
        this.setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin", pz_CurrentTraceInfo) ||
                pega.isTraceEnabled("Data Transform End", pz_CurrentTraceInfo) ||
                pega.isTraceEnabled("Action Begin", pz_CurrentTraceInfo) ||
                pega.isTraceEnabled("Action End", pz_CurrentTraceInfo));

		// Captured once. Every set step writes into this page, and the update helpers replace it
		// only while their stack frames are active, restoring it in finally blocks so later steps
		// target this same page again.
		myStepPage = tools.getStepPage();
		try {

			{
					// Either context may be absent, and then the variable is null; in the set
					// steps both are passed only to the trace calls, while the write itself goes
					// to myStepPage.
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				// The label passed here must equal the one in the matching actionEpilog so the
				// trace pairs them; for steps 1 to 27 the label also equals the pRef suffix, so
				// step 1 uses pRef_1.
				this.actionProlog(pz_CurrentTraceInfo, "1", "Set .pyCellId", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				// The path string and pRef_1 name the same property, pyCellId, and the value
				// written is an empty string; the type code and the two boolean flags are passed
				// through unchanged.
				pega.setViaPropRef(".pyCellId", pRef_1, myStepPage, "", "sTN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "1", "Set .pyCellId", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "2", "Set .pyInlineStyle", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyInlineStyle", pRef_2, myStepPage, "", "sTN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "2", "Set .pyInlineStyle", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "3", "Set .pyBeforeMergeWidth", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				// Steps whose type code is sNN (3 to 6 and 51) are written with an empty string,
				// the same value the text steps receive; only the type code differs.
				pega.setViaPropRef(".pyBeforeMergeWidth", pRef_3, myStepPage, "", "sNN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "3", "Set .pyBeforeMergeWidth", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "4", "Set .pyColSpan", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyColSpan", pRef_4, myStepPage, "", "sNN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "4", "Set .pyColSpan", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "5", "Set .pyBeforeMergeHeight", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyBeforeMergeHeight", pRef_5, myStepPage, "", "sNN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "5", "Set .pyBeforeMergeHeight", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "6", "Set .pyRowSpan", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyRowSpan", pRef_6, myStepPage, "", "sNN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "6", "Set .pyRowSpan", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "7", "Set .pyAutoHTML", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyAutoHTML", pRef_7, myStepPage, "", "sSN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "7", "Set .pyAutoHTML", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "8", "Set .pyFormat", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyFormat", pRef_8, myStepPage, "", "sTN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "8", "Set .pyFormat", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "9", "Set .pyRestricted", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				// True and false are written as the strings "true" and "false" here and in most
				// flag steps, whereas steps 23, 24 and 45 pass Java boolean literals and so call a
				// different setViaPropRef overload.
				pega.setViaPropRef(".pyRestricted", pRef_9, myStepPage, "false", "sSN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "9", "Set .pyRestricted", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "10", "Set .pyType", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				// Steps 10, 31 and 40 pass the type code stN with a lower-case t, unlike the sTN
				// text steps; the code is passed through as written, and this class never inspects
				// it.
				pega.setViaPropRef(".pyType", pRef_10, myStepPage, "", "stN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "10", "Set .pyType", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "11", "Set .pyValue", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyValue", pRef_11, myStepPage, "", "sTN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "11", "Set .pyValue", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "12", "Set .pyTooltip", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyTooltip", pRef_12, myStepPage, "", "sTN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "12", "Set .pyTooltip", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "13", "Set .pyLabelFor", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyLabelFor", pRef_13, myStepPage, "", "sTN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "13", "Set .pyLabelFor", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "14", "Set .pyCellHeader", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyCellHeader", pRef_14, myStepPage, "false", "sSN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "14", "Set .pyCellHeader", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "15", "Set .pyHeightUse", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyHeightUse", pRef_15, myStepPage, "true", "sSN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "15", "Set .pyHeightUse", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "16", "Set .pyWidthUse", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyWidthUse", pRef_16, myStepPage, "true", "sSN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "16", "Set .pyWidthUse", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "17", "Set .pyReadOnlyStyle", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyReadOnlyStyle", pRef_17, myStepPage, "", "sTN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "17", "Set .pyReadOnlyStyle", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "18", "Set .pyReadWriteStyle", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyReadWriteStyle", pRef_18, myStepPage, "", "sTN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "18", "Set .pyReadWriteStyle", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "19", "Set .pyUseLabelDesc", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyUseLabelDesc", pRef_19, myStepPage, "false", "sSN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "19", "Set .pyUseLabelDesc", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "20", "Set .pyLabelReserveSpace", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyLabelReserveSpace", pRef_20, myStepPage, "true", "sSN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "20", "Set .pyLabelReserveSpace", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "21", "Set .pyIncludeLabel", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyIncludeLabel", pRef_21, myStepPage, "false", "sSN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "21", "Set .pyIncludeLabel", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "22", "Set .pyLabelFieldValue", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyLabelFieldValue", pRef_22, myStepPage, "", "sTN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "22", "Set .pyLabelFieldValue", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "23", "Set .pyModes(1).pyDisplayFullScreen", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				// A subscripted path: pRef_23 is {"", "", "pyModes", "1", "pyDisplayFullScreen",
				// ""}, so each segment name is followed by a subscript slot, here holding 1. The
				// value is the boolean true, not the string.
				pega.setViaPropRef(".pyModes(1).pyDisplayFullScreen", pRef_23, myStepPage, true, "sSN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "23", "Set .pyModes(1).pyDisplayFullScreen", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "24", "Set .pyModes(1).pyDisplayAsComboBox", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyModes(1).pyDisplayAsComboBox", pRef_24, myStepPage, false, "sSN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "24", "Set .pyModes(1).pyDisplayAsComboBox", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "25", "Set .pyLabelFormat", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				// Writes the named value Standard rather than the empty string most text steps
				// receive.
				pega.setViaPropRef(".pyLabelFormat", pRef_25, myStepPage, "Standard", "sTN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "25", "Set .pyLabelFormat", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "26", "Set .pyLabelFormatOther", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyLabelFormatOther", pRef_26, myStepPage, "", "sTN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "26", "Set .pyLabelFormatOther", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "27", "Set .pyReadOnly", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyReadOnly", pRef_27, myStepPage, "true", "sSN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "27", "Set .pyReadOnly", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
				// Records whether the push succeeded, so the finally pops TARGET only when this
				// block added it and leaves the TARGET stack exactly as found, whether the block
				// ends normally, by exception or by the early return.
				boolean pushedContext = false;
				try {
					ClipboardPage contextPage = null;

					// Looks up .pyUserData on the cell page; when the property is not found, the
					// context page becomes null instead of raising an exception, and that null is
					// what gets pushed.
					ClipboardProperty contextProp = userDataQuery.resolve(tools, myStepPage);

					contextPage = (contextProp == null) ? null : contextProp.getPageValue();

					// From here until the finally, TARGET is the .pyUserData page, which is the
					// page updatePage_1 reads through getScopedStepContext.
					pushedContext = pega.pushScopedStepContext("TARGET", ".pyUserData", contextPage);

					// Read back after the push so the trace shows the TARGET actually in effect;
					// update steps pass null as their source.
					ClipboardPage contextTarget = pega.getScopedStepContext("TARGET");

					this.actionProlog(pz_CurrentTraceInfo, "28", "Update Page", null, contextTarget); // $NON-NLS-1$ // $NON-NLS-2$

				// Runs sub-steps 28.1 and 28.2 against the pushed TARGET page and returns the
				// status that decides whether perform goes on.
				code = this.updatePage_1(pz_CurrentTraceInfo);

				// CODE_EXIT_MODEL ends the whole model: steps 29 to 52 are skipped, and the trace
				// records an Exit Data Transform end instead of this step's epilog. Both finally
				// blocks still run, popping TARGET and calling modelEpilog.
				if (code == CODE_EXIT_MODEL) {
						this.traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
					return;
				}
					this.actionEpilog(pz_CurrentTraceInfo, "28", "Update Page", null, contextTarget); // $NON-NLS-1$ // $NON-NLS-2$
				}
				finally {
					if (pushedContext) {
						pega.popScopedStepContext("TARGET");
					}
				}
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "29", "Set .pyHTMLParams.pyTempPlaceHolder", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				// From this step on, the pRef suffix runs two ahead of the step label: step 29
				// uses pRef_31 and step 51 uses pRef_53, so match steps to arrays by path, not by
				// number. The slot after pyHTMLParams is empty because this path has no subscript.
				pega.setViaPropRef(".pyHTMLParams.pyTempPlaceHolder", pRef_31, myStepPage, "TempPlaceHolder", "s?N", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "29", "Set .pyHTMLParams.pyTempPlaceHolder", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "30", "Set .pzSectionParamPage", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				// This step and step 35 pass a type code ending in a class name and false as the
				// last flag, where every other set step passes true there.
				pega.setViaPropRef(".pzSectionParamPage", pRef_32, myStepPage, "", "S*NPegaGadget", false, false); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "30", "Set .pzSectionParamPage", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "31", "Set .pyClientEvent", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyClientEvent", pRef_33, myStepPage, "", "stN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "31", "Set .pyClientEvent", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "32", "Set .pyClientAction", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyClientAction", pRef_34, myStepPage, "", "sTN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "32", "Set .pyClientAction", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "33", "Set .pyPreActivity", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyPreActivity", pRef_35, myStepPage, "", "sTN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "33", "Set .pyPreActivity", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "34", "Set .pyPreActivityParams.pyTempPlaceHolder", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyPreActivityParams.pyTempPlaceHolder", pRef_36, myStepPage, "TempPlaceHolder", "s?N", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "34", "Set .pyPreActivityParams.pyTempPlaceHolder", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "35", "Set .pyPreDataTransform", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyPreDataTransform", pRef_37, myStepPage, "", "S*NEmbed-Invoke-DataTransform", false, false); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "35", "Set .pyPreDataTransform", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "36", "Set .pyInputFormat", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyInputFormat", pRef_38, myStepPage, "false", "sSN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "36", "Set .pyInputFormat", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "37", "Set .pyPassCurrentParameterPage", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				// Steps 37, 38 and 50 write an empty string with type sSN, whereas the other sSN
				// steps write true or false.
				pega.setViaPropRef(".pyPassCurrentParameterPage", pRef_39, myStepPage, "", "sSN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "37", "Set .pyPassCurrentParameterPage", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "38", "Set .pyPreserveParamState", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyPreserveParamState", pRef_40, myStepPage, "", "sSN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "38", "Set .pyPreserveParamState", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "39", "Set .pyCanbeAutoGenerated", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyCanbeAutoGenerated", pRef_41, myStepPage, "false", "sSN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "39", "Set .pyCanbeAutoGenerated", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "40", "Set .pyEditOptions", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyEditOptions", pRef_42, myStepPage, "", "stN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "40", "Set .pyEditOptions", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "41", "Set .pyGridRDName", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyGridRDName", pRef_43, myStepPage, "", "sTN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "41", "Set .pyGridRDName", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "42", "Set .pyGridRDClass", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyGridRDClass", pRef_44, myStepPage, "", "sTN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "42", "Set .pyGridRDClass", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "43", "Set .pyReadOnlyStyleValue", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyReadOnlyStyleValue", pRef_45, myStepPage, "", "sTN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "43", "Set .pyReadOnlyStyleValue", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "44", "Set .pyReadWriteStyleValue", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyReadWriteStyleValue", pRef_46, myStepPage, "", "sTN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "44", "Set .pyReadWriteStyleValue", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "45", "Set .pzShowSelectOther", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				// Boolean literal, like steps 23 and 24, so the boolean overload of setViaPropRef
				// is used here too.
				pega.setViaPropRef(".pzShowSelectOther", pRef_47, myStepPage, false, "sSN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "45", "Set .pzShowSelectOther", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "46", "Set .pyTourID", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyTourID", pRef_48, myStepPage, "", "sTN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "46", "Set .pyTourID", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "47", "Set .pyAutomationID", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyAutomationID", pRef_49, myStepPage, "", "sTN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "47", "Set .pyAutomationID", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "48", "Set .pyAutomationIDWarning", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyAutomationIDWarning", pRef_50, myStepPage, "false", "sTN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "48", "Set .pyAutomationIDWarning", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "49", "Set .pyHeaderTitle", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyHeaderTitle", pRef_51, myStepPage, "", "sTN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "49", "Set .pyHeaderTitle", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "50", "Set .pyWrap", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				pega.setViaPropRef(".pyWrap", pRef_52, myStepPage, "", "sSN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "50", "Set .pyWrap", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
					ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
					ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");

				this.actionProlog(pz_CurrentTraceInfo, "51", "Set .pyWidth", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

				// Last plain set step; like the merge sizes and spans in steps 3 to 6, the width
				// is written as an empty string.
				pega.setViaPropRef(".pyWidth", pRef_53, myStepPage, "", "sNN", false, true); // $NON-NLS-1$ // $NON-NLS-2$

				this.actionEpilog(pz_CurrentTraceInfo, "51", "Set .pyWidth", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
			}

			{
				// Same push, update and pop pattern as step 28, but for .pyGeneratedDefinition;
				// because this is the last step, an exit code here skips only step 52's epilog
				// trace.
				boolean pushedContext = false;
				try {
					ClipboardPage contextPage = null;

					// Resolves against the cell page again, which holds because updatePage_1
					// restored myStepPage in its finally blocks before returning.
					ClipboardProperty contextProp = generatedDefinitionQuery.resolve(tools, myStepPage);

					contextPage = (contextProp == null) ? null : contextProp.getPageValue();

					pushedContext = pega.pushScopedStepContext("TARGET", ".pyGeneratedDefinition", contextPage);

					ClipboardPage contextTarget = pega.getScopedStepContext("TARGET");

					this.actionProlog(pz_CurrentTraceInfo, "52", "Update Page", null, contextTarget); // $NON-NLS-1$ // $NON-NLS-2$

				// updatePage_2 only copies a class page onto TARGET, so step 52 runs no nested
				// model.
				code = this.updatePage_2(pz_CurrentTraceInfo);

				if (code == CODE_EXIT_MODEL) {
						this.traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
					return;
				}
					this.actionEpilog(pz_CurrentTraceInfo, "52", "Update Page", null, contextTarget); // $NON-NLS-1$ // $NON-NLS-2$
				}
				finally {
					if (pushedContext) {
						pega.popScopedStepContext("TARGET");
					}
				}
			}
		}
		catch (RuntimeException e) {
			// Closes the failing action in the trace with the exception attached, then rethrows it
			// unchanged, so callers still see the original failure.
			this.traceActionEnd(pz_CurrentTraceInfo, null, e);
			throw e;
		}
		finally {
			// Runs on normal completion, on the early returns and on exceptions alike, closing
			// what modelProlog opened.
			this.modelEpilog(pz_CurrentTraceInfo);
		}
	}

	/**
	 * Status codes returned by the update helpers; perform goes on after CODE_CONTINUE and returns
	 * at once on CODE_EXIT_MODEL.
	 */
	private static final int CODE_CONTINUE = 0;

	private static final int CODE_EXIT_ITERATION = 1;

	private static final int CODE_EXIT_MODEL = 2;

	/**
	 * The page that setViaPropRef and the queries act on. It is saved and restored around each
	 * stack frame, so a nested frame's page never carries over into later steps.
	 */
	private ClipboardPage myStepPage;

	/**
	 * Sub-steps of step 28, run while TARGET is the .pyUserData page. Step 28.1 copies a fresh
	 * page of class Embed-Harness-HeaderElements onto TARGET through putAll, then step 28.2
	 * applies another model to that page.
	 */
	private int updatePage_1(RuleTraceInfo pz_CurrentTraceInfo) {

	// Returned as is; neither sub-step assigns it, so perform continues past step 28 after this
	// helper.
	int code = CODE_CONTINUE;

		{
			ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");


			this.actionProlog(pz_CurrentTraceInfo, "28.1", "Set .pxObjClass", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

			String PageClassName = "Embed-Harness-HeaderElements"; // $NON-NLS-1$
			// A new page of the named class, made only as the source for the putAll below; it is
			// not stored anywhere else.
			ClipboardPage tempPage = tools.createPage(PageClassName, ""); // $NON-NLS-1$
			ClipboardProperty _whereProp_51 = null;
			ClipboardPage _wherePage_51;
			PRStackFrame _whereStackFrame_51 = null;
			try {
				// The frame makes the TARGET page the step page while the query runs, so
				// pxObjClassQuery resolves .pxObjClass on TARGET and not on the cell page.
				_whereStackFrame_51 = pega.pushStackFrame(".pxObjClass", null, pega.getScopedStepContext("TARGET"), false, false); // $NON-NLS-1$
				this.myStepPage = _whereStackFrame_51.getStepPage();
				_whereProp_51 = pxObjClassQuery.resolve(tools, this.myStepPage);
			} finally {
				// Restoring in the finally keeps myStepPage pointing at the cell page even when
				// the push or the query throws.
				this.myStepPage = pega.popStackFrameAndReturnStepPage(_whereStackFrame_51);
			}
			// Requires the query to have found .pxObjClass on TARGET; the parent page of that
			// property is where the copied page content goes.
			_wherePage_51 = _whereProp_51.getParentPage();
			_wherePage_51.putAll(tempPage, (byte) 1);
			// Validates the page against the property dictionary after the copy, so the check sees
			// the page with its new content.
			tools.getDictionary().validate(_wherePage_51, false);
			this.actionEpilog(pz_CurrentTraceInfo, "28.1", "Set .pxObjClass", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
		}

		{
			PRStackFrame _applyDTStackFrame_53 = null;
			try {
				// A second frame on the same TARGET page; applyModel receives this frame's step
				// page, so the applied model works on the page filled in 28.1.
				_applyDTStackFrame_53 = pega.pushStackFrame("apply Data Transform", null, pega.getScopedStepContext("TARGET"), false, false); // $NON-NLS-1$
				this.myStepPage = _applyDTStackFrame_53.getStepPage();
				// An empty parameter page, so the applied model receives no parameters from this
				// caller.
				ParameterPage localParams_54 = new ParameterPage();
				this.actionProlog(pz_CurrentTraceInfo, "28.2", "Apply Data Transform Embed-Harness-UserData.pzDefaultUserDataModel", null, null); // $NON-NLS-1$ // $NON-NLS-2$

				// Keys that select the model to apply: class Rule-Obj-Model, model name
				// pzDefaultUserDataModel and applies-to class Embed-Harness-UserData; the map is
				// sized for exactly these three entries.
				StringMap keySubstitutions_54 = new HashStringMap(3);
				keySubstitutions_54.putString("pxObjClass", "Rule-Obj-Model");
				keySubstitutions_54.putString("pyModelName", "pzDefaultUserDataModel");
				keySubstitutions_54.putString("pyClassName", "Embed-Harness-UserData");
				tools.applyModel(this.myStepPage, keySubstitutions_54, localParams_54);

				this.actionEpilog(pz_CurrentTraceInfo, "28.2", "Apply Data Transform Embed-Harness-UserData.pzDefaultUserDataModel", null, null); // $NON-NLS-1$ // $NON-NLS-2$
			} finally {
				// Restored even when applyModel throws, so perform's later steps and its catch see
				// the cell page again.
				this.myStepPage = pega.popStackFrameAndReturnStepPage(_applyDTStackFrame_53);
			}
		}
		return code;
	}

	/**
	 * Sub-step of step 52, using the same class-copy pattern as 28.1: a fresh
	 * Embed-Control-Mode-GeneratedDefinition page is copied onto .pyGeneratedDefinition, and no
	 * model is applied afterwards.
	 */
	private int updatePage_2(RuleTraceInfo pz_CurrentTraceInfo) {

	int code = CODE_CONTINUE;

		{
			ClipboardPage oSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage oTargetPage = pega.getScopedStepContextIfPresent("TARGET");


			this.actionProlog(pz_CurrentTraceInfo, "52.1", "Set .pxObjClass", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$

			String PageClassName = "Embed-Control-Mode-GeneratedDefinition"; // $NON-NLS-1$
			ClipboardPage tempPage = tools.createPage(PageClassName, ""); // $NON-NLS-1$
			ClipboardProperty _whereProp_55 = null;
			ClipboardPage _wherePage_55;
			PRStackFrame _whereStackFrame_55 = null;
			try {
				_whereStackFrame_55 = pega.pushStackFrame(".pxObjClass", null, pega.getScopedStepContext("TARGET"), false, false); // $NON-NLS-1$
				this.myStepPage = _whereStackFrame_55.getStepPage();
				_whereProp_55 = pxObjClassQuery.resolve(tools, this.myStepPage);
			} finally {
				// Same restore as in updatePage_1, so step 52's validation and perform's epilog
				// run with the cell page as myStepPage.
				this.myStepPage = pega.popStackFrameAndReturnStepPage(_whereStackFrame_55);
			}
			_wherePage_55 = _whereProp_55.getParentPage();
			_wherePage_55.putAll(tempPage, (byte) 1);
			tools.getDictionary().validate(_wherePage_55, false);
			this.actionEpilog(pz_CurrentTraceInfo, "52.1", "Set .pxObjClass", oSourcePage, oTargetPage); // $NON-NLS-1$ // $NON-NLS-2$
		}
		return code;
	}

	/**
	 * Path segment arrays for setViaPropRef, declared out of step order; each pairs with the path
	 * string passed beside it in perform, for example pRef_19 with .pyUseLabelDesc. Plain paths
	 * have four entries, and nested or subscripted ones have six.
	 */
	public static final String pRef_19[] = {"", "", "pyUseLabelDesc", ""};
	public static final String pRef_8[] = {"", "", "pyFormat", ""};
	public static final String pRef_34[] = {"", "", "pyClientAction", ""};
	public static final String pRef_21[] = {"", "", "pyIncludeLabel", ""};
	/**
	 * Nested path without a subscript: the slot after pyHTMLParams stays empty, matching
	 * .pyHTMLParams.pyTempPlaceHolder in step 29.
	 */
	public static final String pRef_31[] = {"", "", "pyHTMLParams", "", "pyTempPlaceHolder", ""};
	public static final String pRef_15[] = {"", "", "pyHeightUse", ""};
	public static final String pRef_52[] = {"", "", "pyWrap", ""};
	public static final String pRef_17[] = {"", "", "pyReadOnlyStyle", ""};
	public static final String pRef_47[] = {"", "", "pzShowSelectOther", ""};
	public static final String pRef_44[] = {"", "", "pyGridRDClass", ""};
	public static final String pRef_5[] = {"", "", "pyBeforeMergeHeight", ""};
	public static final String pRef_36[] = {"", "", "pyPreActivityParams", "", "pyTempPlaceHolder", ""};
	public static final String pRef_41[] = {"", "", "pyCanbeAutoGenerated", ""};
	public static final String pRef_13[] = {"", "", "pyLabelFor", ""};
	public static final String pRef_39[] = {"", "", "pyPassCurrentParameterPage", ""};
	public static final String pRef_16[] = {"", "", "pyWidthUse", ""};
	public static final String pRef_45[] = {"", "", "pyReadOnlyStyleValue", ""};
	/**
	 * Subscripted path: the slot after pyModes holds 1, matching .pyModes(1).pyDisplayAsComboBox
	 * in step 24.
	 */
	public static final String pRef_24[] = {"", "", "pyModes", "1", "pyDisplayAsComboBox", ""};
	public static final String pRef_49[] = {"", "", "pyAutomationID", ""};
	public static final String pRef_40[] = {"", "", "pyPreserveParamState", ""};
	public static final String pRef_27[] = {"", "", "pyReadOnly", ""};
	public static final String pRef_35[] = {"", "", "pyPreActivity", ""};
	public static final String pRef_22[] = {"", "", "pyLabelFieldValue", ""};
	public static final String pRef_48[] = {"", "", "pyTourID", ""};
	public static final String pRef_23[] = {"", "", "pyModes", "1", "pyDisplayFullScreen", ""};
	public static final String pRef_7[] = {"", "", "pyAutoHTML", ""};
	public static final String pRef_53[] = {"", "", "pyWidth", ""};
	public static final String pRef_18[] = {"", "", "pyReadWriteStyle", ""};
	public static final String pRef_6[] = {"", "", "pyRowSpan", ""};
	public static final String pRef_10[] = {"", "", "pyType", ""};
	public static final String pRef_46[] = {"", "", "pyReadWriteStyleValue", ""};
	public static final String pRef_1[] = {"", "", "pyCellId", ""};
	public static final String pRef_3[] = {"", "", "pyBeforeMergeWidth", ""};
	public static final String pRef_32[] = {"", "", "pzSectionParamPage", ""};
	public static final String pRef_51[] = {"", "", "pyHeaderTitle", ""};
	public static final String pRef_9[] = {"", "", "pyRestricted", ""};
	public static final String pRef_14[] = {"", "", "pyCellHeader", ""};
	public static final String pRef_37[] = {"", "", "pyPreDataTransform", ""};
	public static final String pRef_33[] = {"", "", "pyClientEvent", ""};
	public static final String pRef_42[] = {"", "", "pyEditOptions", ""};
	public static final String pRef_50[] = {"", "", "pyAutomationIDWarning", ""};
	public static final String pRef_43[] = {"", "", "pyGridRDName", ""};
	public static final String pRef_38[] = {"", "", "pyInputFormat", ""};
	public static final String pRef_4[] = {"", "", "pyColSpan", ""};
	public static final String pRef_2[] = {"", "", "pyInlineStyle", ""};
	public static final String pRef_12[] = {"", "", "pyTooltip", ""};
	public static final String pRef_20[] = {"", "", "pyLabelReserveSpace", ""};
	public static final String pRef_11[] = {"", "", "pyValue", ""};
	public static final String pRef_25[] = {"", "", "pyLabelFormat", ""};
	public static final String pRef_26[] = {"", "", "pyLabelFormatOther", ""};
	/**
	 * Built once when the class loads and shared by all instances; this query and userDataQuery
	 * locate the embedded pages for steps 52 and 28.
	 */
	private static final PropertyQuery generatedDefinitionQuery = FUAUtil.createQueryBuilder().page("pyGeneratedDefinition").buildPropertyQuery();
	private static final PropertyQuery userDataQuery = FUAUtil.createQueryBuilder().page("pyUserData").buildPropertyQuery();
	/**
	 * Scalar query used by both update helpers; it is resolved while a stack frame makes TARGET
	 * the step page, so it finds .pxObjClass on that page.
	 */
	private static final PropertyQuery pxObjClassQuery = FUAUtil.createQueryBuilder().scalarProperty("pxObjClass").buildPropertyQuery();

	/**
	 * Single trace descriptor for this rule, shared by all instances; perform,
	 * getTraceInfoForUnqualifiedVersion and getRuleSetForUnqualifiedVersion all read this one
	 * object.
	 */
	private static final RuleTraceInfo traceInfo = new RuleTraceInfo("RULE-OBJ-MODEL EMBED-DISPLAY-TABLE-CELL PZCELLMODEL #20181029T172459.124 GMT", "Embed-Display-Table-Cell pzCellModel", "Pega-UIDesign", "08-02-01", "20181129T155828.366 GMT");

}
