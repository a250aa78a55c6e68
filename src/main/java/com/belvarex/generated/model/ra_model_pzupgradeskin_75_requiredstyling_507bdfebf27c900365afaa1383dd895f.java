/*
 * Rewrites the required styling of a portal skin in place when perform runs on a skin page. It
 * enters element 4 of .pyElements and loops over every page of its .pyFormats list. For each
 * format it reaches the Required entry of .pyStyles. The Default background entry is handed to a
 * separate model named pzInitEmptyBackground. The Default text entry is reset to fixed font
 * values, and its custom attribute page and six menu override attribute pages are relabelled.
 * Afterwards .pzSkinVersion is set on the original step page. The helpers share the stepPage field
 * and a scoped TARGET context, each pushing and then popping in finally blocks, and they pass
 * integer codes upward so that a child can end the loop or the whole transform.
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
import java.util.Iterator;
import java.util.Map;

/**
 * Runs as an Activity model whose instance can be reset with cleanForReuse and run again; all
 * queries, references and trace data are static and shared by every instance.
 */
public class ra_model_pzupgradeskin_75_requiredstyling_507bdfebf27c900365afaa1383dd895f extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail
{
	/**
	 * Logger named after this rule; it is created in the last static block together with the query
	 * objects.
	 */
	private static final LogHelper oLog;

	// Constructor
	public ra_model_pzupgradeskin_75_requiredstyling_507bdfebf27c900365afaa1383dd895f(PegaAPI ctx)
	{
		// Delegating to cleanForReuse gives a new instance the same starting state as a reused
		// one.
		cleanForReuse(ctx);
	}

//////////////////
// Static meta-data
//////////////////

	//
	// metadata for model
	//

	private static final Map oMetaData;
	/**
	 * Holds a single metadata entry that getMetadata hands to every caller, so the entry is shared
	 * across all instances.
	 */
	static
	{
		oMetaData = new HashMap(1);
		oMetaData.put(".pyCallSuperClassModel", "true");
	}

	// return codes of the step methods
	private static final int CODE_CONTINUE = 0;
	/**
	 * The step methods compare return values against the literals 1 and 2, which equal this
	 * constant and CODE_EXIT_MODEL. A 1 makes updateFormats break out of its loop over formats.
	 */
	private static final int CODE_EXIT_ITERATION = 1;
	/**
	 * A 2 makes each caller trace an Exit Data Transform end and return at once, all the way up to
	 * perform, which then skips step 2.
	 */
	private static final int CODE_EXIT_MODEL = 2;

	// retrieving label/method metadata
	public Map getMetadata()
	{
		// Returns the static map itself rather than a copy, so any change a caller makes is seen
		// by all instances.
		return oMetaData;
	}

	// FUAS initialze
	public void fuaInit()
	{
	}

	// FUAS destroy
	public void fuaDestroy()
	{
	}

	// used rules
	private static final String[] oDependencies;

	/**
	 * Returns the one-element array filled in the second static block; the array is shared, not
	 * copied per call.
	 */
	public String[] getUsedRules()
	{
		return oDependencies;
	}

	// dependent rule information
	private static final DependentRuleInfo[] oDependentRuleInfos = {
		new DependentRuleInfo("PZUPGRADESKIN_75_REQUIREDSTYLING","Rule-Obj-Model","RULE-PORTALSKIN",false,"","Pega-UIDesign","08-01-01","RULE-OBJ-MODEL RULE-PORTALSKIN PZUPGRADESKIN_75_REQUIREDSTYLING #20180713T133945.302 GMT","!PZUPGRADESKIN_75_REQUIREDSTYLING",true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",1312178231)};

	/**
	 * Returns the static array holding a single DependentRuleInfo for this rule.
	 */
	public DependentRuleInfo[] getDependentRuleInfos()
	{
		return oDependentRuleInfos;
	}

	//
	// dependency list and hash
	//
	static
	{
		// Fills oDependencies in a static block of its own, after the metadata map has been built;
		// getUsedRules returns this array directly.
		oDependencies = new String[1];
		oDependencies[0] = "Rule-Obj-Model:PZUPGRADESKIN_75_REQUIREDSTYLING";
	}

	/**
	 * The hash is a fixed literal that is returned as it stands and is not computed anywhere in
	 * this class.
	 */
	public static String getFUAContentHash() { return "eda88502f2cfe08039cf73845555eced"; }

	//
	// Trace Information
	//

	// to get trace information
	public String getDefinitionAppliesToClass() { return "Rule-PortalSkin"; }
	/**
	 * The applies-to class and aspect are fixed literals that are used for tracing.
	 */
	public String getAspect() { return "Model"; }
	/**
	 * This method and getRuleSetForUnqualifiedVersion both read unqualifiedTraceInfo, which is
	 * built in the last static block.
	 */
	public RuleTraceInfo getTraceInfoForUnqualifiedVersion() { return unqualifiedTraceInfo; }
	/**
	 * Builds a new two-element array on each call: index 0 holds the rule set name and index 1 its
	 * version, both read from unqualifiedTraceInfo.
	 */
	public static String[] getRuleSetForUnqualifiedVersion() { return new String[] { unqualifiedTraceInfo.getRuleSetName(), unqualifiedTraceInfo.getRuleSetVersion() }; }

///////////////////
// Instance data
///////////////////

	// current step page
	private ClipboardPage stepPage;

	// Reset fields to prep for reuse.
	public void cleanForReuse(PegaAPI ctx)
	{
		// tools and pega are given the same context object. The steps use tools for queries,
		// parameters, page creation and applyModel, and pega for stack frames, scoped contexts and
		// tracing.
		tools = ctx;
		pega = ctx;
		// Clearing stepPage drops any page left over from an earlier run; perform reloads it from
		// tools before running any step.
		stepPage = null;

		// cached rule key
		currentRuleKey = "";
	}

	String currentRuleKey = "";

	//
	// Static data for performing queries
	//
	public static final String[] pRef_28;
	/**
	 * Each pRef array is built in the last static block and is passed to setViaPropRef together
	 * with the dotted property name it belongs to.
	 */
	public static final String[] pRef_95;
	public static final String[] pRef_61;
	public static final String[] pRef_31;
	public static final String[] pRef_64;
	public static final String[] pRef_37;
	public static final String[] pRef_46;
	public static final String[] pRef_49;
	public static final String[] pRef_52;
	public static final String[] pRef_55;
	public static final String[] pRef_58;
	public static final String[] pRef_25;
	public static final String[] pRef_43;
	public static final String[] pRef_4;
	public static final String[] pRef_40;
	public static final String[] pRef_22;
	public static final String[] pRef_19;
	public static final String[] pRef_92;
	public static final String[] pRef_34;
	/**
	 * The query objects are built once, statically, and are resolved against whichever page is
	 * current when a step runs, so one query serves every format in the loop.
	 */
	private static final PropertyQuery queryBackground;
	private static final PropertyQuery queryMenuOverride4;
	private static final PropertyQuery queryMenuOverride2;
	private static final PropertyQuery queryMenuOverride5;
	private static final PropertyQuery queryElement4;
	private static final PropertyQuery queryMenuOverride3;
	private static final PropertyQuery queryMenuOverride6;
	private static final PropertyQuery queryText;
	private static final PropertyQuery queryCustomAttributes;
	private static final PropertyQuery queryMenuOverride1;
	private static final PropertyQuery queryStyles;
	private static final PropertyQuery queryObjClass;
	/**
	 * Shared trace info for the unqualified rule; it is passed to every prolog, epilog and
	 * trace-end call in perform and the helpers.
	 */
	private static final RuleTraceInfo unqualifiedTraceInfo;

	static
	{
		// The logger category joins the rule type with the model name, the applies-to class and
		// the aspect.
		oLog = new LogHelper("Rule_Obj_Model." + "pzUpgradeSkin_75_RequiredStyling.Rule_PortalSkin.Model");

		// Each reference has four slots, with the property name in slot 2 and the other slots
		// empty. One array is reused wherever its property is set: for example, pRef_92 serves
		// .pyAttribute and pRef_95 serves .pyName in all six attribute methods.
		pRef_28 = new String[]{"","","pyFace",""};
		pRef_95 = new String[]{"","","pyName",""};
		pRef_61 = new String[]{"","","pyThemePropertyRef",""};
		pRef_31 = new String[]{"","","pyFaceOverride",""};
		pRef_64 = new String[]{"","","pyUseCustom",""};
		pRef_37 = new String[]{"","","pyFontWeightOverride",""};
		pRef_46 = new String[]{"","","pySizeOverride",""};
		pRef_49 = new String[]{"","","pySizeUnit",""};
		pRef_52 = new String[]{"","","pyTemporaryObject",""};
		pRef_55 = new String[]{"","","pyTextDecorationOverride",""};
		pRef_58 = new String[]{"","","pyTextTransformOverride",""};
		pRef_25 = new String[]{"","","pyColorOverride",""};
		pRef_43 = new String[]{"","","pySize",""};
		pRef_4 = new String[]{"","","pzSkinVersion",""};
		pRef_40 = new String[]{"","","pyJustify",""};
		pRef_22 = new String[]{"","","pyColor",""};
		pRef_19 = new String[]{"","","pxSubscript",""};
		pRef_92 = new String[]{"","","pyAttribute",""};
		pRef_34 = new String[]{"","","pyFontWeight",""};

		// Page group queries pick the Default or Required entry of a group, and page list queries
		// pick the numbered element. These match the labels the steps pass to pushStackFrame and
		// pushScopedStepContext.
		queryBackground = FUAUtil.createQueryBuilder().pageGroup("pyBackground","Default").buildPropertyQuery();
		queryMenuOverride4 = FUAUtil.createQueryBuilder().pageList("pyMenuOverrideAttributes",4).buildPropertyQuery();
		queryMenuOverride2 = FUAUtil.createQueryBuilder().pageList("pyMenuOverrideAttributes",2).buildPropertyQuery();
		queryMenuOverride5 = FUAUtil.createQueryBuilder().pageList("pyMenuOverrideAttributes",5).buildPropertyQuery();
		queryElement4 = FUAUtil.createQueryBuilder().pageList("pyElements",4).buildPropertyQuery();
		queryMenuOverride3 = FUAUtil.createQueryBuilder().pageList("pyMenuOverrideAttributes",3).buildPropertyQuery();
		queryMenuOverride6 = FUAUtil.createQueryBuilder().pageList("pyMenuOverrideAttributes",6).buildPropertyQuery();
		queryText = FUAUtil.createQueryBuilder().pageGroup("pyText","Default").buildPropertyQuery();
		queryCustomAttributes = FUAUtil.createQueryBuilder().pageList("pyCustomAttributes",1).buildPropertyQuery();
		queryMenuOverride1 = FUAUtil.createQueryBuilder().pageList("pyMenuOverrideAttributes",1).buildPropertyQuery();
		queryStyles = FUAUtil.createQueryBuilder().pageGroup("pyStyles","Required").buildPropertyQuery();
		// queryObjClass reads .pxObjClass on the current page; the class-setting steps use it only
		// to reach that property's parent page.
		queryObjClass = FUAUtil.createQueryBuilder().scalarProperty("pxObjClass").buildPropertyQuery();

		unqualifiedTraceInfo = new RuleTraceInfo("RULE-OBJ-MODEL RULE-PORTALSKIN PZUPGRADESKIN_75_REQUIREDSTYLING #20180713T133945.302 GMT","Rule-PortalSkin pzUpgradeSkin_75_RequiredStyling","Pega-UIDesign","08-01-01","20180713T133945.302 GMT");
	}


///////////////
// Entry point
///////////////

	// Model perform method
	public void perform()
	{
		HashStringMap modelKeys = new HashStringMap();
		modelKeys.putString("pxObjClass","Rule-Obj-Model");
		RuleTraceInfo traceInfo = unqualifiedTraceInfo;
		// modelProlog opens the model trace, and the finally block at the end closes it with
		// modelEpilog whether the steps finish, return early or throw.
		pega.modelProlog(traceInfo);

		// Turns on data-transform tracing when any one of the four begin or end events is enabled
		// for this rule.
		setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin",traceInfo)||pega.isTraceEnabled("Data Transform End",traceInfo)||pega.isTraceEnabled("Action Begin",traceInfo)||pega.isTraceEnabled("Action End",traceInfo));

		// stepPage starts as the page the model runs on. Every helper that pushes a stack frame
		// writes back the page returned by the matching pop in its finally block, so stepPage is
		// this page again between steps.
		stepPage = tools.getStepPage();

		try
		{
			// Step 1: Update Page .pyElements(4)
			{
				// Records whether the TARGET context was actually pushed, so that the finally
				// block pops only what this step added.
				boolean pushedStepContext = false;
				try
				{
					ClipboardPage page6 = null;
					// Resolves element 4 of .pyElements on the step page. If the property is not
					// found, page6 stays null and null is what gets pushed as TARGET.
					ClipboardProperty property = queryElement4.resolve(tools, stepPage);
					page6 = property == null ? null : property.getPageValue();
					pushedStepContext = pega.pushScopedStepContext("TARGET", ".pyElements(4)", page6);

					// Reads TARGET back so that the prolog and epilog trace the page that was just
					// pushed.
					ClipboardPage pgTarget = pega.getScopedStepContext("TARGET");

					actionProlog(traceInfo, "1", "Update Page", null, pgTarget);

					// updateFormats returns only 0 or 2, because a 1 from a format only stops its
					// loop. A 2 is therefore the only code that ends the transform here and skips
					// step 2.
					int c = updateFormats(traceInfo);
					if (c == 2)
					{
						// The early return still passes through both finally blocks, so TARGET is
						// popped and modelEpilog runs.
						traceActionEnd(traceInfo,"Exit Data Transform",null);
						return;
					}

					actionEpilog(traceInfo, "1", "Update Page", null, pgTarget);
				}
				finally
				{
					// Popping in finally keeps the TARGET stack balanced even when updateFormats
					// throws or step 1 returns early.
					if (pushedStepContext)
					{
						pega.popScopedStepContext("TARGET");
					}
				}
			}

			// Step 2: Set .pzSkinVersion
			{
				// SOURCE and TARGET are looked up here only for tracing, and either may be absent
				// now that step 1 has popped its context.
				ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
				ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

				actionProlog(traceInfo, "2", "Set .pzSkinVersion", pgSource, pgTarget);

				// Writes the literal 70 to .pzSkinVersion on the original step page, not on a
				// TARGET page, using the shared pRef_4 reference.
				pega.setViaPropRef(".pzSkinVersion", pRef_4, stepPage, 70, "sNN", false, true);

				actionEpilog(traceInfo, "2", "Set .pzSkinVersion", pgSource, pgTarget);
			}

			return;
		}
		catch (RuntimeException re)
		{
			// A runtime failure from any step is traced as the end of the current action, together
			// with the exception, and is then rethrown unchanged.
			traceActionEnd(traceInfo,null,re);
			throw re;
		}
		finally
		{
			// Balances the modelProlog call on every exit from the try block.
			modelEpilog(traceInfo);
		}
	}

//
// Step 1 implementation
//

	// For each page in .pyFormats
	private int updateFormats(RuleTraceInfo traceInfo)
	{
		// flpy holds the .pyFormats property read from TARGET. It stays null when getIfPresent
		// returns null, and the loop is then skipped.
		ClipboardProperty flpy = null;
		PRStackFrame stackFrame4 = null;
		try
		{
			// The frame makes TARGET the step page just long enough to read .pyFormats; the
			// finally block then restores the caller's stepPage.
			stackFrame4 = pega.pushStackFrame(".pyFormats", null, pega.getScopedStepContext("TARGET"), false, false);
			stepPage = stackFrame4.getStepPage();
			// The frame's step page is the element 4 page that perform pushed as TARGET.
			flpy = stepPage.getIfPresent("pyFormats");
		}
		finally
		{
			// stepPage is a field shared by every helper, so each pop writes back the page the
			// caller had before the frame was pushed.
			stepPage = pega.popStackFrameAndReturnStepPage(stackFrame4);
		}

		// The For Each action is traced even when flpy is null, so its prolog and epilog pair up
		// on every normal return except a code 2.
		actionProlog(traceInfo, "1.1", "For Each Page In", null, flpy);
		if (flpy != null)
		{
			// The iterator yields one property per list entry, and getPageValue is called on each,
			// so every entry is used as a page.
			Iterator formatIterator = flpy.iterator();
			// One-based counter of the current format, published as pyForEachCount. With three
			// formats it takes the values 1, 2 and 3.
			int pyFormats3ForEach1 = 1;
			// The label lets a code of 1 leave the loop from inside the try block while its
			// finally block still pops TARGET.
			forEachLoop_1:
			while (formatIterator.hasNext())
			{
				// Stored before the format is processed, so that nested steps see the number of
				// the current page.
				tools.putParamValue("pyForEachCount",Integer.toString(pyFormats3ForEach1));

				ClipboardPage pyFormats3 = ((ClipboardProperty) formatIterator.next()).getPageValue();

				boolean pushedStepContext = false;
				try
				{
					PRStackFrame stackFrame3 = null;
					try
					{
						// The frame is pushed on the outer TARGET, and the format page is pushed
						// as the new TARGET before that frame pops. The nested steps therefore run
						// with the format page as TARGET.
						stackFrame3 = pega.pushStackFrame("\"switching to update TARGET\"", null, pega.getScopedStepContext("TARGET"), false, false);
						stepPage = stackFrame3.getStepPage();
						ClipboardPage page4 = null;
						page4 = pyFormats3;
						// The label .pyFormats(<CURRENT>) names this TARGET entry in the context
						// stack and in traces.
						pushedStepContext = pega.pushScopedStepContext("TARGET", ".pyFormats(<CURRENT>)", page4);
					}
					finally
					{
						stepPage = pega.popStackFrameAndReturnStepPage(stackFrame3);
					}

					// The reference of the whole .pyFormats property is passed down as the
					// iteration target, and applyEmptyBackground forwards it to
					// pzInitEmptyBackground.
					int returnCode = forEachFormat(pyFormats3ForEach1,flpy.getReference(),traceInfo);
					if (returnCode == 1)
					{
						// A 1 stops the loop over formats but still lets updateFormats trace its
						// epilog and return CODE_CONTINUE.
						break forEachLoop_1;
					}
					else if (returnCode == 2)
					{
						traceActionEnd(traceInfo,"Exit Data Transform",null);
						// A 2 leaves without the epilog; perform then returns and does not set
						// .pzSkinVersion.
						return returnCode;
					}
					else
					{
						// The counter advances only on code 0.
						pyFormats3ForEach1++;
					}
				}
				finally
				{
					// Each format's TARGET is popped before the next format is pushed, so the
					// TARGET depth is the same at the top of every pass.
					if (pushedStepContext)
					{
						pega.popScopedStepContext("TARGET");
					}
				}
			}
		}
		actionEpilog(traceInfo, "1.1", "For Each Page In", null, flpy);

		return CODE_CONTINUE;
	}

	// Update Page .pyStyles(Required)
	private int forEachFormat(int pyFormats3ForEach1,String iterationTarget,RuleTraceInfo traceInfo)
	{
		// Makes the Required entry of the current format's .pyStyles group the TARGET and runs
		// updateStyles on it; the counter and iteration target are passed through unchanged.
		boolean pushedStepContext = false;
		try
		{
			PRStackFrame stackFrame4 = null;
			try
			{
				// Two frames nest here: the outer one is on the format page, and the inner one
				// serves the .pyStyles(Required) lookup. Each is popped in its own finally block,
				// innermost first.
				stackFrame4 = pega.pushStackFrame("\"switching to update TARGET\"", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame4.getStepPage();
				ClipboardPage page8 = null;
				ClipboardProperty property = null;
				PRStackFrame stackFrame6 = null;
				try
				{
					stackFrame6 = pega.pushStackFrame(".pyStyles(Required)", null, pega.getScopedStepContext("TARGET"), false, false);
					stepPage = stackFrame6.getStepPage();
					property = queryStyles.resolve(tools, stepPage);
				}
				finally
				{
					stepPage = pega.popStackFrameAndReturnStepPage(stackFrame6);
				}
				// A Required style entry that does not resolve yields a null page, and that null
				// is still pushed as TARGET.
				page8 = property == null ? null : property.getPageValue();
				pushedStepContext = pega.pushScopedStepContext("TARGET", ".pyStyles(Required)", page8);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame4);
			}

			// TARGET now refers to the Required styles page, or to null if that page was not
			// found.
			ClipboardPage pgTarget = pega.getScopedStepContext("TARGET");

			// Trace step numbers gain one level per nesting, so 1.1.1 sits under the For Each step
			// 1.1.
			actionProlog(traceInfo, "1.1.1", "Update Page", null, pgTarget);

			// A 1 or 2 from updateStyles is traced as the end of the For Each or of the whole
			// transform and is returned upward unchanged; the epilog is skipped in both cases.
			int c = updateStyles(pyFormats3ForEach1,iterationTarget,traceInfo);
			if (c == 1)
			{
				traceActionEnd(traceInfo,"For Each Page In",null);
				return 1;
			}
			else if (c == 2)
			{
				traceActionEnd(traceInfo,"Exit Data Transform",null);
				return 2;
			}

			actionEpilog(traceInfo, "1.1.1", "Update Page", null, pgTarget);
		}
		finally
		{
			// Pops the Required styles context on an early return or an exception as well.
			if (pushedStepContext)
			{
				pega.popScopedStepContext("TARGET");
			}
		}
		return CODE_CONTINUE;
	}

	// Update Pages .pyBackground(Default) and .pyText(Default)
	private int updateStyles(int pyFormats3ForEach1,String iterationTarget,RuleTraceInfo traceInfo)
	{
		{
			// The first block makes the Default background entry the TARGET and hands it to
			// applyEmptyBackground.
			boolean pushedStepContext = false;
			try
			{
				PRStackFrame stackFrame4 = null;
				try
				{
					stackFrame4 = pega.pushStackFrame("\"switching to update TARGET\"", null, pega.getScopedStepContext("TARGET"), false, false);
					stepPage = stackFrame4.getStepPage();
					ClipboardPage page8 = null;
					ClipboardProperty property = null;
					PRStackFrame stackFrame6 = null;
					try
					{
						// The lookup frame is pushed on the current TARGET, which here is the
						// Required styles page.
						stackFrame6 = pega.pushStackFrame(".pyBackground(Default)", null, pega.getScopedStepContext("TARGET"), false, false);
						stepPage = stackFrame6.getStepPage();
						property = queryBackground.resolve(tools, stepPage);
					}
					finally
					{
						stepPage = pega.popStackFrameAndReturnStepPage(stackFrame6);
					}
					page8 = property == null ? null : property.getPageValue();
					pushedStepContext = pega.pushScopedStepContext("TARGET", ".pyBackground(Default)", page8);
				}
				finally
				{
					stepPage = pega.popStackFrameAndReturnStepPage(stackFrame4);
				}

				ClipboardPage pgTarget = pega.getScopedStepContext("TARGET");

				actionProlog(traceInfo, "1.1.1.1", "Update Page", null, pgTarget);

				// An early code from the background step returns before the text block runs, so
				// the two blocks are strictly ordered.
				int c = applyEmptyBackground(pyFormats3ForEach1,iterationTarget,traceInfo);
				if (c == 1)
				{
					traceActionEnd(traceInfo,"For Each Page In",null);
					return 1;
				}
				else if (c == 2)
				{
					traceActionEnd(traceInfo,"Exit Data Transform",null);
					return 2;
				}

				actionEpilog(traceInfo, "1.1.1.1", "Update Page", null, pgTarget);
			}
			finally
			{
				if (pushedStepContext)
				{
					pega.popScopedStepContext("TARGET");
				}
			}
		}

		{
			// The second block makes the Default text entry the TARGET and fills it in through
			// updateFontProperties. The background TARGET has already been popped by then, so both
			// lookups start from the Required styles page.
			boolean pushedStepContext = false;
			try
			{
				PRStackFrame stackFrame5 = null;
				try
				{
					stackFrame5 = pega.pushStackFrame("\"switching to update TARGET\"", null, pega.getScopedStepContext("TARGET"), false, false);
					stepPage = stackFrame5.getStepPage();
					ClipboardPage page9 = null;
					ClipboardProperty property = null;
					PRStackFrame stackFrame7 = null;
					try
					{
						// Resolves pyText(Default) against the Required styles page, which is the
						// TARGET that was restored after the first block.
						stackFrame7 = pega.pushStackFrame(".pyText(Default)", null, pega.getScopedStepContext("TARGET"), false, false);
						stepPage = stackFrame7.getStepPage();
						property = queryText.resolve(tools, stepPage);
					}
					finally
					{
						stepPage = pega.popStackFrameAndReturnStepPage(stackFrame7);
					}
					page9 = property == null ? null : property.getPageValue();
					pushedStepContext = pega.pushScopedStepContext("TARGET", ".pyText(Default)", page9);
				}
				finally
				{
					stepPage = pega.popStackFrameAndReturnStepPage(stackFrame5);
				}

				ClipboardPage pgTarget = pega.getScopedStepContext("TARGET");

				actionProlog(traceInfo, "1.1.1.2", "Update Page", null, pgTarget);

				int c = updateFontProperties(pyFormats3ForEach1,iterationTarget,traceInfo);
				if (c == 1)
				{
					traceActionEnd(traceInfo,"For Each Page In",null);
					return 1;
				}
				else if (c == 2)
				{
					traceActionEnd(traceInfo,"Exit Data Transform",null);
					return 2;
				}

				actionEpilog(traceInfo, "1.1.1.2", "Update Page", null, pgTarget);
			}
			finally
			{
				if (pushedStepContext)
				{
					pega.popScopedStepContext("TARGET");
				}
			}
		}
		return CODE_CONTINUE;
	}

	// Apply Data Transform pzInitEmptyBackground
	private int applyEmptyBackground(int pyFormats3ForEach1,String iterationTarget,RuleTraceInfo traceInfo)
	{
		// Runs the pzInitEmptyBackground model on the background page, with a new parameter page
		// describing the For Each that reached it.
		PRStackFrame stackFrame5 = null;
		try
		{
			// The frame makes the background TARGET the step page that applyModel runs on.
			stackFrame5 = pega.pushStackFrame("apply Data Transform", null, pega.getScopedStepContext("TARGET"), false, false);
			stepPage = stackFrame5.getStepPage();
			// A separate ParameterPage keeps these values apart from this transform's own
			// parameters. pyForEachCount repeats the format counter, for example 2 for the second
			// format.
			ParameterPage params = new ParameterPage();
			params.putParamValue("pyForEachCount",Integer.toString(pyFormats3ForEach1));
			// pyIterationType and pyHowInvoked are fixed strings sent with every call, and
			// pyIterationTarget carries the .pyFormats reference.
			params.putParamValue("pyIterationType","embedded");
			params.putParamValue("pyHowInvoked","ForEach");
			params.putParamValue("pyIterationTarget",iterationTarget);
			// This action is traced with no SOURCE or TARGET page.
			actionProlog(traceInfo, "1.1.1.1.1", "Apply Data Transform pzInitEmptyBackground", null, null);

			// Identify class of page on which model is invoked
			String modelClass = null;
			// The class of the step page decides which class the applied model is looked up in.
			if (stepPage != null)
			{
				modelClass = stepPage.getClassName();
			}
			// Falls back to Rule-PortalSkin when there is no step page or its class name is null
			// or empty. A background page of class X puts X in the key, and a null page puts
			// Rule-PortalSkin.
			if (modelClass == null || modelClass.length() == 0)
			{
				modelClass = "Rule-PortalSkin";
			}

			// Prepare model keys
			StringMap modelKey = new HashStringMap(3);
			// The three keys name the rule type, the model name and the class; applyModel uses
			// them to find the other model and run it on stepPage with params.
			modelKey.putString("pxObjClass","Rule-Obj-Model");
			modelKey.putString("pyModelName", "pzInitEmptyBackground");
			modelKey.putString("pyClassName", modelClass);
			tools.applyModel(stepPage,modelKey,params);

			actionEpilog(traceInfo, "1.1.1.1.1", "Apply Data Transform pzInitEmptyBackground", null, null);
		}
		finally
		{
			// Restores the caller's stepPage even if the applied model throws.
			stepPage = pega.popStackFrameAndReturnStepPage(stackFrame5);
		}
		// Returns CODE_CONTINUE whenever it returns normally, so a finished background step never
		// ends the loop.
		return CODE_CONTINUE;
	}

	// Reset the font page to the required default styling
	private int updateFontProperties(int pyFormats3ForEach1,String iterationTarget,RuleTraceInfo traceInfo)
	{
		{
			// Step .1 gives the Default text page the class Embed-Skin-Font before any of the
			// sixteen property sets that follow it.
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.1", "Set .pxObjClass", pgSource, pgTarget);

			String className = "Embed-Skin-Font";
			// A new empty page of the wanted class is the source whose content is merged into
			// TARGET below.
			ClipboardPage classTempPage = tools.createPage(className, "");
			ClipboardPage ancestorPage = null;
			ClipboardProperty property = null;
			PRStackFrame stackFrame2 = null;
			try
			{
				stackFrame2 = pega.pushStackFrame(".pxObjClass", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame2.getStepPage();
				// Resolving .pxObjClass on TARGET serves only to reach its parent page, which is
				// the TARGET page itself.
				property = queryObjClass.resolve(tools, stepPage);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame2);
			}

			// The step relies on .pxObjClass resolving on TARGET, because its parent page is used
			// directly.
			ancestorPage = property.getParentPage();
			// Merges the new Embed-Skin-Font page into TARGET, after which the dictionary
			// validates the whole TARGET page in place.
			ancestorPage.putAll(classTempPage, (byte)1);
			tools.getDictionary().validate(ancestorPage, false);

			actionEpilog(traceInfo, "1.1.1.2.1", "Set .pxObjClass", pgSource, pgTarget);
		}

		{
			// Every set block follows one pattern. It looks up SOURCE and TARGET for tracing,
			// pushes a frame on TARGET, sets a literal through setViaPropRef on that frame's step
			// page, and restores stepPage in finally.
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.2", "Set .pxSubscript", pgSource, pgTarget);

			String value = "";

			// .pxSubscript on the text page becomes Default.
			value = "Default";

			PRStackFrame stackFrame = null;
			try
			{
				// Each set pushes its own frame on TARGET instead of sharing one, so stepPage is
				// restored between any two sets.
				stackFrame = pega.pushStackFrame("Embed-Skin-Font", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame.getStepPage();
				pega.setViaPropRef(".pxSubscript", pRef_19, stepPage, value, "sIY", false, true);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame);
			}

			actionEpilog(traceInfo, "1.1.1.2.2", "Set .pxSubscript", pgSource, pgTarget);
		}

		{
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.3", "Set .pyColor", pgSource, pgTarget);

			String value = "";

			// The color is written as the literal string shown, with the shared pRef_22 reference.
			value = "#dd4010";

			PRStackFrame stackFrame = null;
			try
			{
				stackFrame = pega.pushStackFrame("Embed-Skin-Font", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame.getStepPage();
				pega.setViaPropRef(".pyColor", pRef_22, stepPage, value, "sTN", false, true);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame);
			}

			actionEpilog(traceInfo, "1.1.1.2.3", "Set .pyColor", pgSource, pgTarget);
		}

		{
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.4", "Set .pyColorOverride", pgSource, pgTarget);

			boolean value = false;

			// Each Override flag in this method is written as false.
			value = false;

			PRStackFrame stackFrame = null;
			try
			{
				stackFrame = pega.pushStackFrame("Embed-Skin-Font", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame.getStepPage();
				pega.setViaPropRef(".pyColorOverride", pRef_25, stepPage, value, "sTN", false, true);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame);
			}

			actionEpilog(traceInfo, "1.1.1.2.4", "Set .pyColorOverride", pgSource, pgTarget);
		}

		{
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.5", "Set .pyFace", pgSource, pgTarget);

			String value = "";

			// .pyFace receives the literal text shown, including its parentheses.
			value = "(use overall)";

			PRStackFrame stackFrame = null;
			try
			{
				stackFrame = pega.pushStackFrame("Embed-Skin-Font", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame.getStepPage();
				pega.setViaPropRef(".pyFace", pRef_28, stepPage, value, "stN", false, true);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame);
			}

			actionEpilog(traceInfo, "1.1.1.2.5", "Set .pyFace", pgSource, pgTarget);
		}

		{
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.6", "Set .pyFaceOverride", pgSource, pgTarget);

			boolean value = false;

			value = false;

			PRStackFrame stackFrame = null;
			try
			{
				stackFrame = pega.pushStackFrame("Embed-Skin-Font", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame.getStepPage();
				pega.setViaPropRef(".pyFaceOverride", pRef_31, stepPage, value, "sTN", false, true);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame);
			}

			actionEpilog(traceInfo, "1.1.1.2.6", "Set .pyFaceOverride", pgSource, pgTarget);
		}

		{
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.7", "Set .pyFontWeight", pgSource, pgTarget);

			int value = 0;

			// Font weight 600 is passed as an int, and so is size 8 three steps later; the other
			// sets pass strings or booleans to the same setViaPropRef method.
			value = 600;

			PRStackFrame stackFrame = null;
			try
			{
				stackFrame = pega.pushStackFrame("Embed-Skin-Font", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame.getStepPage();
				pega.setViaPropRef(".pyFontWeight", pRef_34, stepPage, value, "stN", false, true);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame);
			}

			actionEpilog(traceInfo, "1.1.1.2.7", "Set .pyFontWeight", pgSource, pgTarget);
		}

		{
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.8", "Set .pyFontWeightOverride", pgSource, pgTarget);

			boolean value = false;

			value = false;

			PRStackFrame stackFrame = null;
			try
			{
				stackFrame = pega.pushStackFrame("Embed-Skin-Font", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame.getStepPage();
				pega.setViaPropRef(".pyFontWeightOverride", pRef_37, stepPage, value, "sTN", false, true);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame);
			}

			actionEpilog(traceInfo, "1.1.1.2.8", "Set .pyFontWeightOverride", pgSource, pgTarget);
		}

		{
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.9", "Set .pyJustify", pgSource, pgTarget);

			String value = "";

			// Justification is set to left.
			value = "left";

			PRStackFrame stackFrame = null;
			try
			{
				stackFrame = pega.pushStackFrame("Embed-Skin-Font", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame.getStepPage();
				pega.setViaPropRef(".pyJustify", pRef_40, stepPage, value, "stN", false, true);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame);
			}

			actionEpilog(traceInfo, "1.1.1.2.9", "Set .pyJustify", pgSource, pgTarget);
		}

		{
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.10", "Set .pySize", pgSource, pgTarget);

			int value = 0;

			// The size value 8 is paired with the unit pt, which step .12 sets.
			value = 8;

			PRStackFrame stackFrame = null;
			try
			{
				stackFrame = pega.pushStackFrame("Embed-Skin-Font", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame.getStepPage();
				pega.setViaPropRef(".pySize", pRef_43, stepPage, value, "sTI", false, true);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame);
			}

			actionEpilog(traceInfo, "1.1.1.2.10", "Set .pySize", pgSource, pgTarget);
		}

		{
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.11", "Set .pySizeOverride", pgSource, pgTarget);

			boolean value = false;

			value = false;

			PRStackFrame stackFrame = null;
			try
			{
				stackFrame = pega.pushStackFrame("Embed-Skin-Font", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame.getStepPage();
				pega.setViaPropRef(".pySizeOverride", pRef_46, stepPage, value, "sTI", false, true);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame);
			}

			actionEpilog(traceInfo, "1.1.1.2.11", "Set .pySizeOverride", pgSource, pgTarget);
		}

		{
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.12", "Set .pySizeUnit", pgSource, pgTarget);

			String value = "";

			value = "pt";

			PRStackFrame stackFrame = null;
			try
			{
				stackFrame = pega.pushStackFrame("Embed-Skin-Font", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame.getStepPage();
				pega.setViaPropRef(".pySizeUnit", pRef_49, stepPage, value, "stN", false, true);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame);
			}

			actionEpilog(traceInfo, "1.1.1.2.12", "Set .pySizeUnit", pgSource, pgTarget);
		}

		{
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.13", "Set .pyTemporaryObject", pgSource, pgTarget);

			boolean value = false;

			// .pyTemporaryObject is the only flag in this method set to true; the Override flags
			// and .pyUseCustom are all set to false.
			value = true;

			PRStackFrame stackFrame = null;
			try
			{
				stackFrame = pega.pushStackFrame("Embed-Skin-Font", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame.getStepPage();
				pega.setViaPropRef(".pyTemporaryObject", pRef_52, stepPage, value, "sSN", false, true);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame);
			}

			actionEpilog(traceInfo, "1.1.1.2.13", "Set .pyTemporaryObject", pgSource, pgTarget);
		}

		{
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.14", "Set .pyTextDecorationOverride", pgSource, pgTarget);

			boolean value = false;

			value = false;

			PRStackFrame stackFrame = null;
			try
			{
				stackFrame = pega.pushStackFrame("Embed-Skin-Font", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame.getStepPage();
				pega.setViaPropRef(".pyTextDecorationOverride", pRef_55, stepPage, value, "sTN", false, true);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame);
			}

			actionEpilog(traceInfo, "1.1.1.2.14", "Set .pyTextDecorationOverride", pgSource, pgTarget);
		}

		{
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.15", "Set .pyTextTransformOverride", pgSource, pgTarget);

			boolean value = false;

			value = false;

			PRStackFrame stackFrame = null;
			try
			{
				stackFrame = pega.pushStackFrame("Embed-Skin-Font", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame.getStepPage();
				pega.setViaPropRef(".pyTextTransformOverride", pRef_58, stepPage, value, "sTN", false, true);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame);
			}

			actionEpilog(traceInfo, "1.1.1.2.15", "Set .pyTextTransformOverride", pgSource, pgTarget);
		}

		{
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.16", "Set .pyThemePropertyRef", pgSource, pgTarget);

			String value = "";

			// The theme property reference is set to General.
			value = "General";

			PRStackFrame stackFrame = null;
			try
			{
				stackFrame = pega.pushStackFrame("Embed-Skin-Font", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame.getStepPage();
				pega.setViaPropRef(".pyThemePropertyRef", pRef_61, stepPage, value, "sTN", false, true);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame);
			}

			actionEpilog(traceInfo, "1.1.1.2.16", "Set .pyThemePropertyRef", pgSource, pgTarget);
		}

		{
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.17", "Set .pyUseCustom", pgSource, pgTarget);

			boolean value = false;

			value = false;

			PRStackFrame stackFrame = null;
			try
			{
				stackFrame = pega.pushStackFrame("Embed-Skin-Font", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame.getStepPage();
				pega.setViaPropRef(".pyUseCustom", pRef_64, stepPage, value, "stN", false, true);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame);
			}

			actionEpilog(traceInfo, "1.1.1.2.17", "Set .pyUseCustom", pgSource, pgTarget);
		}

		// Step .18 pushes element 1 of .pyCustomAttributes on the text page as TARGET, and
		// updateCustomAttributes then gives it its class.
		boolean pushedStepContext4 = false;
		try
		{
			PRStackFrame stackFrame5 = null;
			try
			{
				stackFrame5 = pega.pushStackFrame("\"switching to update TARGET\"", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame5.getStepPage();
				ClipboardPage page9 = null;
				ClipboardProperty property = null;
				PRStackFrame stackFrame7 = null;
				try
				{
					// Looks up element 1 of the list; if it is not found, null is pushed as
					// TARGET.
					stackFrame7 = pega.pushStackFrame(".pyCustomAttributes(1)", null, pega.getScopedStepContext("TARGET"), false, false);
					stepPage = stackFrame7.getStepPage();
					property = queryCustomAttributes.resolve(tools, stepPage);
				}
				finally
				{
					stepPage = pega.popStackFrameAndReturnStepPage(stackFrame7);
				}
				page9 = property == null ? null : property.getPageValue();
				pushedStepContext4 = pega.pushScopedStepContext("TARGET", ".pyCustomAttributes(1)", page9);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame5);
			}

			ClipboardPage pgTarget = pega.getScopedStepContext("TARGET");

			actionProlog(traceInfo, "1.1.1.2.18", "Update Page", null, pgTarget);

			// Each Update Page step that follows returns early on code 1 or 2 before the later
			// steps run, so the attribute pages are handled in list order.
			int c = updateCustomAttributes(pyFormats3ForEach1,iterationTarget,traceInfo);
			if (c == 1)
			{
				traceActionEnd(traceInfo,"For Each Page In",null);
				return 1;
			}
			else if (c == 2)
			{
				traceActionEnd(traceInfo,"Exit Data Transform",null);
				return 2;
			}

			actionEpilog(traceInfo, "1.1.1.2.18", "Update Page", null, pgTarget);
		}
		finally
		{
			// Each attribute context is popped before the next element is pushed, so TARGET
			// returns to the text page between steps.
			if (pushedStepContext4)
			{
				pega.popScopedStepContext("TARGET");
			}
		}

		// Steps .19 to .24 repeat the same shape for elements 1 to 6 of .pyMenuOverrideAttributes.
		// Each element has its own method, for face, size, color, font weight, text decoration and
		// text transform in that order.
		boolean pushedStepContext6 = false;
		try
		{
			PRStackFrame stackFrame7 = null;
			try
			{
				stackFrame7 = pega.pushStackFrame("\"switching to update TARGET\"", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame7.getStepPage();
				ClipboardPage page11 = null;
				ClipboardProperty property = null;
				PRStackFrame stackFrame9 = null;
				try
				{
					// The element number in the frame label matches the index built into
					// queryMenuOverride1.
					stackFrame9 = pega.pushStackFrame(".pyMenuOverrideAttributes(1)", null, pega.getScopedStepContext("TARGET"), false, false);
					stepPage = stackFrame9.getStepPage();
					property = queryMenuOverride1.resolve(tools, stepPage);
				}
				finally
				{
					stepPage = pega.popStackFrameAndReturnStepPage(stackFrame9);
				}
				page11 = property == null ? null : property.getPageValue();
				pushedStepContext6 = pega.pushScopedStepContext("TARGET", ".pyMenuOverrideAttributes(1)", page11);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame7);
			}

			ClipboardPage pgTarget = pega.getScopedStepContext("TARGET");

			actionProlog(traceInfo, "1.1.1.2.19", "Update Page", null, pgTarget);

			int c = updateFaceOverrideAttribute(pyFormats3ForEach1,iterationTarget,traceInfo);
			if (c == 1)
			{
				traceActionEnd(traceInfo,"For Each Page In",null);
				return 1;
			}
			else if (c == 2)
			{
				traceActionEnd(traceInfo,"Exit Data Transform",null);
				return 2;
			}

			actionEpilog(traceInfo, "1.1.1.2.19", "Update Page", null, pgTarget);
		}
		finally
		{
			if (pushedStepContext6)
			{
				pega.popScopedStepContext("TARGET");
			}
		}

		boolean pushedStepContext8 = false;
		try
		{
			PRStackFrame stackFrame9 = null;
			try
			{
				stackFrame9 = pega.pushStackFrame("\"switching to update TARGET\"", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame9.getStepPage();
				ClipboardPage page11 = null;
				ClipboardProperty property = null;
				PRStackFrame stackFrame11 = null;
				try
				{
					stackFrame11 = pega.pushStackFrame(".pyMenuOverrideAttributes(2)", null, pega.getScopedStepContext("TARGET"), false, false);
					stepPage = stackFrame11.getStepPage();
					property = queryMenuOverride2.resolve(tools, stepPage);
				}
				finally
				{
					stepPage = pega.popStackFrameAndReturnStepPage(stackFrame11);
				}
				page11 = property == null ? null : property.getPageValue();
				pushedStepContext8 = pega.pushScopedStepContext("TARGET", ".pyMenuOverrideAttributes(2)", page11);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame9);
			}

			ClipboardPage pgTarget = pega.getScopedStepContext("TARGET");

			actionProlog(traceInfo, "1.1.1.2.20", "Update Page", null, pgTarget);

			int c = updateSizeOverrideAttribute(pyFormats3ForEach1,iterationTarget,traceInfo);
			if (c == 1)
			{
				traceActionEnd(traceInfo,"For Each Page In",null);
				return 1;
			}
			else if (c == 2)
			{
				traceActionEnd(traceInfo,"Exit Data Transform",null);
				return 2;
			}

			actionEpilog(traceInfo, "1.1.1.2.20", "Update Page", null, pgTarget);
		}
		finally
		{
			if (pushedStepContext8)
			{
				pega.popScopedStepContext("TARGET");
			}
		}

		boolean pushedStepContext10 = false;
		try
		{
			PRStackFrame stackFrame11 = null;
			try
			{
				stackFrame11 = pega.pushStackFrame("\"switching to update TARGET\"", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame11.getStepPage();
				ClipboardPage page12 = null;
				ClipboardProperty property = null;
				PRStackFrame stackFrame13 = null;
				try
				{
					stackFrame13 = pega.pushStackFrame(".pyMenuOverrideAttributes(3)", null, pega.getScopedStepContext("TARGET"), false, false);
					stepPage = stackFrame13.getStepPage();
					property = queryMenuOverride3.resolve(tools, stepPage);
				}
				finally
				{
					stepPage = pega.popStackFrameAndReturnStepPage(stackFrame13);
				}
				page12 = property == null ? null : property.getPageValue();
				pushedStepContext10 = pega.pushScopedStepContext("TARGET", ".pyMenuOverrideAttributes(3)", page12);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame11);
			}

			ClipboardPage pgTarget = pega.getScopedStepContext("TARGET");

			actionProlog(traceInfo, "1.1.1.2.21", "Update Page", null, pgTarget);

			int c = updateColorOverrideAttribute(pyFormats3ForEach1,iterationTarget,traceInfo);
			if (c == 1)
			{
				traceActionEnd(traceInfo,"For Each Page In",null);
				return 1;
			}
			else if (c == 2)
			{
				traceActionEnd(traceInfo,"Exit Data Transform",null);
				return 2;
			}

			actionEpilog(traceInfo, "1.1.1.2.21", "Update Page", null, pgTarget);
		}
		finally
		{
			if (pushedStepContext10)
			{
				pega.popScopedStepContext("TARGET");
			}
		}

		boolean pushedStepContext12 = false;
		try
		{
			PRStackFrame stackFrame13 = null;
			try
			{
				stackFrame13 = pega.pushStackFrame("\"switching to update TARGET\"", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame13.getStepPage();
				ClipboardPage page13 = null;
				ClipboardProperty property = null;
				PRStackFrame stackFrame15 = null;
				try
				{
					stackFrame15 = pega.pushStackFrame(".pyMenuOverrideAttributes(4)", null, pega.getScopedStepContext("TARGET"), false, false);
					stepPage = stackFrame15.getStepPage();
					property = queryMenuOverride4.resolve(tools, stepPage);
				}
				finally
				{
					stepPage = pega.popStackFrameAndReturnStepPage(stackFrame15);
				}
				page13 = property == null ? null : property.getPageValue();
				pushedStepContext12 = pega.pushScopedStepContext("TARGET", ".pyMenuOverrideAttributes(4)", page13);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame13);
			}

			ClipboardPage pgTarget = pega.getScopedStepContext("TARGET");

			actionProlog(traceInfo, "1.1.1.2.22", "Update Page", null, pgTarget);

			int c = updateFontWeightOverrideAttribute(pyFormats3ForEach1,iterationTarget,traceInfo);
			if (c == 1)
			{
				traceActionEnd(traceInfo,"For Each Page In",null);
				return 1;
			}
			else if (c == 2)
			{
				traceActionEnd(traceInfo,"Exit Data Transform",null);
				return 2;
			}

			actionEpilog(traceInfo, "1.1.1.2.22", "Update Page", null, pgTarget);
		}
		finally
		{
			if (pushedStepContext12)
			{
				pega.popScopedStepContext("TARGET");
			}
		}

		boolean pushedStepContext14 = false;
		try
		{
			PRStackFrame stackFrame15 = null;
			try
			{
				stackFrame15 = pega.pushStackFrame("\"switching to update TARGET\"", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame15.getStepPage();
				ClipboardPage page14 = null;
				ClipboardProperty property = null;
				PRStackFrame stackFrame17 = null;
				try
				{
					stackFrame17 = pega.pushStackFrame(".pyMenuOverrideAttributes(5)", null, pega.getScopedStepContext("TARGET"), false, false);
					stepPage = stackFrame17.getStepPage();
					property = queryMenuOverride5.resolve(tools, stepPage);
				}
				finally
				{
					stepPage = pega.popStackFrameAndReturnStepPage(stackFrame17);
				}
				page14 = property == null ? null : property.getPageValue();
				pushedStepContext14 = pega.pushScopedStepContext("TARGET", ".pyMenuOverrideAttributes(5)", page14);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame15);
			}

			ClipboardPage pgTarget = pega.getScopedStepContext("TARGET");

			actionProlog(traceInfo, "1.1.1.2.23", "Update Page", null, pgTarget);

			int c = updateTextDecorationOverrideAttribute(pyFormats3ForEach1,iterationTarget,traceInfo);
			if (c == 1)
			{
				traceActionEnd(traceInfo,"For Each Page In",null);
				return 1;
			}
			else if (c == 2)
			{
				traceActionEnd(traceInfo,"Exit Data Transform",null);
				return 2;
			}

			actionEpilog(traceInfo, "1.1.1.2.23", "Update Page", null, pgTarget);
		}
		finally
		{
			if (pushedStepContext14)
			{
				pega.popScopedStepContext("TARGET");
			}
		}

		boolean pushedStepContext16 = false;
		try
		{
			PRStackFrame stackFrame17 = null;
			try
			{
				stackFrame17 = pega.pushStackFrame("\"switching to update TARGET\"", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame17.getStepPage();
				ClipboardPage page15 = null;
				ClipboardProperty property = null;
				PRStackFrame stackFrame19 = null;
				try
				{
					stackFrame19 = pega.pushStackFrame(".pyMenuOverrideAttributes(6)", null, pega.getScopedStepContext("TARGET"), false, false);
					stepPage = stackFrame19.getStepPage();
					property = queryMenuOverride6.resolve(tools, stepPage);
				}
				finally
				{
					stepPage = pega.popStackFrameAndReturnStepPage(stackFrame19);
				}
				page15 = property == null ? null : property.getPageValue();
				pushedStepContext16 = pega.pushScopedStepContext("TARGET", ".pyMenuOverrideAttributes(6)", page15);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame17);
			}

			ClipboardPage pgTarget = pega.getScopedStepContext("TARGET");

			actionProlog(traceInfo, "1.1.1.2.24", "Update Page", null, pgTarget);

			int c = updateTextTransformOverrideAttribute(pyFormats3ForEach1,iterationTarget,traceInfo);
			if (c == 1)
			{
				traceActionEnd(traceInfo,"For Each Page In",null);
				return 1;
			}
			else if (c == 2)
			{
				traceActionEnd(traceInfo,"Exit Data Transform",null);
				return 2;
			}

			actionEpilog(traceInfo, "1.1.1.2.24", "Update Page", null, pgTarget);
		}
		finally
		{
			if (pushedStepContext16)
			{
				pega.popScopedStepContext("TARGET");
			}
		}

		// Reached only when every nested Update Page step returned 0.
		return CODE_CONTINUE;
	}

	/**
	 * Sets only the class of element 1 of .pyCustomAttributes, to Embed-NameValuePair, using the
	 * same merge-and-validate steps as the font page.
	 */
	private int updateCustomAttributes(int pyFormats3ForEach1,String iterationTarget,RuleTraceInfo traceInfo)
	{
		{
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.18.1", "Set .pxObjClass", pgSource, pgTarget);

			String className = "Embed-NameValuePair";
			// No other property is set on this page in this method.
			ClipboardPage classTempPage = tools.createPage(className, "");
			ClipboardPage ancestorPage = null;
			ClipboardProperty property = null;
			PRStackFrame stackFrame2 = null;
			try
			{
				stackFrame2 = pega.pushStackFrame(".pxObjClass", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame2.getStepPage();
				property = queryObjClass.resolve(tools, stepPage);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame2);
			}

			// As with the font page, .pxObjClass has to resolve on TARGET for its parent page to
			// be reached.
			ancestorPage = property.getParentPage();
			ancestorPage.putAll(classTempPage, (byte)1);
			tools.getDictionary().validate(ancestorPage, false);

			actionEpilog(traceInfo, "1.1.1.2.18.1", "Set .pxObjClass", pgSource, pgTarget);
		}

		return CODE_CONTINUE;
	}

	/**
	 * Turns element 1 of .pyMenuOverrideAttributes into an Embed-Skin-Font-Attribute page whose
	 * .pyAttribute names pyFaceOverride and whose .pyName is Font.
	 */
	private int updateFaceOverrideAttribute(int pyFormats3ForEach1,String iterationTarget,RuleTraceInfo traceInfo)
	{
		{
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.19.1", "Set .pxObjClass", pgSource, pgTarget);

			String className = "Embed-Skin-Font-Attribute";
			// The class is merged and validated before .pyAttribute and .pyName are set, in the
			// same order as on the font page.
			ClipboardPage classTempPage = tools.createPage(className, "");
			ClipboardPage ancestorPage = null;
			ClipboardProperty property = null;
			PRStackFrame stackFrame2 = null;
			try
			{
				stackFrame2 = pega.pushStackFrame(".pxObjClass", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame2.getStepPage();
				property = queryObjClass.resolve(tools, stepPage);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame2);
			}

			ancestorPage = property.getParentPage();
			ancestorPage.putAll(classTempPage, (byte)1);
			tools.getDictionary().validate(ancestorPage, false);

			actionEpilog(traceInfo, "1.1.1.2.19.1", "Set .pxObjClass", pgSource, pgTarget);
		}

		{
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.19.2", "Set .pyAttribute", pgSource, pgTarget);

			String value = "";

			// .pyAttribute holds the name of the flag that step .6 set to false on the font page.
			value = "pyFaceOverride";

			PRStackFrame stackFrame = null;
			try
			{
				stackFrame = pega.pushStackFrame("Embed-Skin-Font-Attribute", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame.getStepPage();
				// The frame label is only the class name; the value goes to the attribute page
				// that TARGET points at.
				pega.setViaPropRef(".pyAttribute", pRef_92, stepPage, value, "stN", false, true);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame);
			}

			actionEpilog(traceInfo, "1.1.1.2.19.2", "Set .pyAttribute", pgSource, pgTarget);
		}

		{
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.19.3", "Set .pyName", pgSource, pgTarget);

			String value = "";

			// .pyName holds the display label paired with that property name.
			value = "Font";

			PRStackFrame stackFrame = null;
			try
			{
				stackFrame = pega.pushStackFrame("Embed-Skin-Font-Attribute", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame.getStepPage();
				pega.setViaPropRef(".pyName", pRef_95, stepPage, value, "sTN", false, true);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame);
			}

			actionEpilog(traceInfo, "1.1.1.2.19.3", "Set .pyName", pgSource, pgTarget);
		}

		return CODE_CONTINUE;
	}

	/**
	 * Repeats the same three steps for element 2, pairing pySizeOverride with the label Font Size.
	 */
	private int updateSizeOverrideAttribute(int pyFormats3ForEach1,String iterationTarget,RuleTraceInfo traceInfo)
	{
		{
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.20.1", "Set .pxObjClass", pgSource, pgTarget);

			String className = "Embed-Skin-Font-Attribute";
			ClipboardPage classTempPage = tools.createPage(className, "");
			ClipboardPage ancestorPage = null;
			ClipboardProperty property = null;
			PRStackFrame stackFrame2 = null;
			try
			{
				stackFrame2 = pega.pushStackFrame(".pxObjClass", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame2.getStepPage();
				property = queryObjClass.resolve(tools, stepPage);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame2);
			}

			ancestorPage = property.getParentPage();
			ancestorPage.putAll(classTempPage, (byte)1);
			tools.getDictionary().validate(ancestorPage, false);

			actionEpilog(traceInfo, "1.1.1.2.20.1", "Set .pxObjClass", pgSource, pgTarget);
		}

		{
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.20.2", "Set .pyAttribute", pgSource, pgTarget);

			String value = "";

			// pRef_92 and pRef_95 are shared by all six attribute methods, so a change to either
			// array affects every one of them.
			value = "pySizeOverride";

			PRStackFrame stackFrame = null;
			try
			{
				stackFrame = pega.pushStackFrame("Embed-Skin-Font-Attribute", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame.getStepPage();
				pega.setViaPropRef(".pyAttribute", pRef_92, stepPage, value, "stN", false, true);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame);
			}

			actionEpilog(traceInfo, "1.1.1.2.20.2", "Set .pyAttribute", pgSource, pgTarget);
		}

		{
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.20.3", "Set .pyName", pgSource, pgTarget);

			String value = "";

			value = "Font Size";

			PRStackFrame stackFrame = null;
			try
			{
				stackFrame = pega.pushStackFrame("Embed-Skin-Font-Attribute", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame.getStepPage();
				pega.setViaPropRef(".pyName", pRef_95, stepPage, value, "sTN", false, true);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame);
			}

			actionEpilog(traceInfo, "1.1.1.2.20.3", "Set .pyName", pgSource, pgTarget);
		}

		return CODE_CONTINUE;
	}

	/**
	 * Repeats the same three steps for element 3, pairing pyColorOverride with the label Color.
	 */
	private int updateColorOverrideAttribute(int pyFormats3ForEach1,String iterationTarget,RuleTraceInfo traceInfo)
	{
		{
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.21.1", "Set .pxObjClass", pgSource, pgTarget);

			String className = "Embed-Skin-Font-Attribute";
			ClipboardPage classTempPage = tools.createPage(className, "");
			ClipboardPage ancestorPage = null;
			ClipboardProperty property = null;
			PRStackFrame stackFrame2 = null;
			try
			{
				stackFrame2 = pega.pushStackFrame(".pxObjClass", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame2.getStepPage();
				property = queryObjClass.resolve(tools, stepPage);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame2);
			}

			ancestorPage = property.getParentPage();
			ancestorPage.putAll(classTempPage, (byte)1);
			tools.getDictionary().validate(ancestorPage, false);

			actionEpilog(traceInfo, "1.1.1.2.21.1", "Set .pxObjClass", pgSource, pgTarget);
		}

		{
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.21.2", "Set .pyAttribute", pgSource, pgTarget);

			String value = "";

			value = "pyColorOverride";

			PRStackFrame stackFrame = null;
			try
			{
				stackFrame = pega.pushStackFrame("Embed-Skin-Font-Attribute", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame.getStepPage();
				pega.setViaPropRef(".pyAttribute", pRef_92, stepPage, value, "stN", false, true);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame);
			}

			actionEpilog(traceInfo, "1.1.1.2.21.2", "Set .pyAttribute", pgSource, pgTarget);
		}

		{
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.21.3", "Set .pyName", pgSource, pgTarget);

			String value = "";

			value = "Color";

			PRStackFrame stackFrame = null;
			try
			{
				stackFrame = pega.pushStackFrame("Embed-Skin-Font-Attribute", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame.getStepPage();
				pega.setViaPropRef(".pyName", pRef_95, stepPage, value, "sTN", false, true);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame);
			}

			actionEpilog(traceInfo, "1.1.1.2.21.3", "Set .pyName", pgSource, pgTarget);
		}

		return CODE_CONTINUE;
	}

	/**
	 * Repeats the same three steps for element 4, pairing pyFontWeightOverride with the label Font
	 * Weight.
	 */
	private int updateFontWeightOverrideAttribute(int pyFormats3ForEach1,String iterationTarget,RuleTraceInfo traceInfo)
	{
		{
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.22.1", "Set .pxObjClass", pgSource, pgTarget);

			String className = "Embed-Skin-Font-Attribute";
			ClipboardPage classTempPage = tools.createPage(className, "");
			ClipboardPage ancestorPage = null;
			ClipboardProperty property = null;
			PRStackFrame stackFrame2 = null;
			try
			{
				stackFrame2 = pega.pushStackFrame(".pxObjClass", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame2.getStepPage();
				property = queryObjClass.resolve(tools, stepPage);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame2);
			}

			ancestorPage = property.getParentPage();
			ancestorPage.putAll(classTempPage, (byte)1);
			tools.getDictionary().validate(ancestorPage, false);

			actionEpilog(traceInfo, "1.1.1.2.22.1", "Set .pxObjClass", pgSource, pgTarget);
		}

		{
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.22.2", "Set .pyAttribute", pgSource, pgTarget);

			String value = "";

			value = "pyFontWeightOverride";

			PRStackFrame stackFrame = null;
			try
			{
				stackFrame = pega.pushStackFrame("Embed-Skin-Font-Attribute", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame.getStepPage();
				pega.setViaPropRef(".pyAttribute", pRef_92, stepPage, value, "stN", false, true);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame);
			}

			actionEpilog(traceInfo, "1.1.1.2.22.2", "Set .pyAttribute", pgSource, pgTarget);
		}

		{
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.22.3", "Set .pyName", pgSource, pgTarget);

			String value = "";

			value = "Font Weight";

			PRStackFrame stackFrame = null;
			try
			{
				stackFrame = pega.pushStackFrame("Embed-Skin-Font-Attribute", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame.getStepPage();
				pega.setViaPropRef(".pyName", pRef_95, stepPage, value, "sTN", false, true);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame);
			}

			actionEpilog(traceInfo, "1.1.1.2.22.3", "Set .pyName", pgSource, pgTarget);
		}

		return CODE_CONTINUE;
	}

	/**
	 * Repeats the same three steps for element 5, pairing pyTextDecorationOverride with the label
	 * Text Decoration.
	 */
	private int updateTextDecorationOverrideAttribute(int pyFormats3ForEach1,String iterationTarget,RuleTraceInfo traceInfo)
	{
		{
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.23.1", "Set .pxObjClass", pgSource, pgTarget);

			String className = "Embed-Skin-Font-Attribute";
			ClipboardPage classTempPage = tools.createPage(className, "");
			ClipboardPage ancestorPage = null;
			ClipboardProperty property = null;
			PRStackFrame stackFrame2 = null;
			try
			{
				stackFrame2 = pega.pushStackFrame(".pxObjClass", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame2.getStepPage();
				property = queryObjClass.resolve(tools, stepPage);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame2);
			}

			ancestorPage = property.getParentPage();
			ancestorPage.putAll(classTempPage, (byte)1);
			tools.getDictionary().validate(ancestorPage, false);

			actionEpilog(traceInfo, "1.1.1.2.23.1", "Set .pxObjClass", pgSource, pgTarget);
		}

		{
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.23.2", "Set .pyAttribute", pgSource, pgTarget);

			String value = "";

			value = "pyTextDecorationOverride";

			PRStackFrame stackFrame = null;
			try
			{
				stackFrame = pega.pushStackFrame("Embed-Skin-Font-Attribute", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame.getStepPage();
				pega.setViaPropRef(".pyAttribute", pRef_92, stepPage, value, "stN", false, true);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame);
			}

			actionEpilog(traceInfo, "1.1.1.2.23.2", "Set .pyAttribute", pgSource, pgTarget);
		}

		{
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.23.3", "Set .pyName", pgSource, pgTarget);

			String value = "";

			value = "Text Decoration";

			PRStackFrame stackFrame = null;
			try
			{
				stackFrame = pega.pushStackFrame("Embed-Skin-Font-Attribute", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame.getStepPage();
				pega.setViaPropRef(".pyName", pRef_95, stepPage, value, "sTN", false, true);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame);
			}

			actionEpilog(traceInfo, "1.1.1.2.23.3", "Set .pyName", pgSource, pgTarget);
		}

		return CODE_CONTINUE;
	}

	/**
	 * Repeats the same three steps for element 6, pairing pyTextTransformOverride with the label
	 * Transform Text.
	 */
	private int updateTextTransformOverrideAttribute(int pyFormats3ForEach1,String iterationTarget,RuleTraceInfo traceInfo)
	{
		{
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.24.1", "Set .pxObjClass", pgSource, pgTarget);

			String className = "Embed-Skin-Font-Attribute";
			ClipboardPage classTempPage = tools.createPage(className, "");
			ClipboardPage ancestorPage = null;
			ClipboardProperty property = null;
			PRStackFrame stackFrame2 = null;
			try
			{
				stackFrame2 = pega.pushStackFrame(".pxObjClass", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame2.getStepPage();
				property = queryObjClass.resolve(tools, stepPage);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame2);
			}

			ancestorPage = property.getParentPage();
			ancestorPage.putAll(classTempPage, (byte)1);
			tools.getDictionary().validate(ancestorPage, false);

			actionEpilog(traceInfo, "1.1.1.2.24.1", "Set .pxObjClass", pgSource, pgTarget);
		}

		{
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.24.2", "Set .pyAttribute", pgSource, pgTarget);

			String value = "";

			value = "pyTextTransformOverride";

			PRStackFrame stackFrame = null;
			try
			{
				stackFrame = pega.pushStackFrame("Embed-Skin-Font-Attribute", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame.getStepPage();
				pega.setViaPropRef(".pyAttribute", pRef_92, stepPage, value, "stN", false, true);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame);
			}

			actionEpilog(traceInfo, "1.1.1.2.24.2", "Set .pyAttribute", pgSource, pgTarget);
		}

		{
			ClipboardPage pgSource = pega.getScopedStepContextIfPresent("SOURCE");
			ClipboardPage pgTarget = pega.getScopedStepContextIfPresent("TARGET");

			actionProlog(traceInfo, "1.1.1.2.24.3", "Set .pyName", pgSource, pgTarget);

			String value = "";

			value = "Transform Text";

			PRStackFrame stackFrame = null;
			try
			{
				stackFrame = pega.pushStackFrame("Embed-Skin-Font-Attribute", null, pega.getScopedStepContext("TARGET"), false, false);
				stepPage = stackFrame.getStepPage();
				pega.setViaPropRef(".pyName", pRef_95, stepPage, value, "sTN", false, true);
			}
			finally
			{
				stepPage = pega.popStackFrameAndReturnStepPage(stackFrame);
			}

			actionEpilog(traceInfo, "1.1.1.2.24.3", "Set .pyName", pgSource, pgTarget);
		}

		// Like each attribute method, returns CODE_CONTINUE, so control goes back to
		// updateFontProperties, which pops this element's TARGET.
		return CODE_CONTINUE;
	}

}
