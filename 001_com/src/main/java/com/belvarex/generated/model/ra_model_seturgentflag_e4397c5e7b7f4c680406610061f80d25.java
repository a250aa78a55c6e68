/*
 * Marks the most urgent action items of a categorized scorecard snapshot. perform runs the steps
 * in order. It first discards any old UrgentInfoPage. It then walks the categories and their
 * ActionItemDetails through forEach_1, forEach_3 and when_1, appending one
 * UrgentInfoPage.pxResults entry for each detail that passes the label filter and the IsUrgent
 * when rule. Next it sorts those entries on CurrentWeekKPIPerActionItem, lets forEach_2 set
 * IsUrgent on the category and detail behind each of the first five entries, and removes
 * UrgentInfoPage again. The steps share the myStepPage field, the scoped TARGET and SOURCE context
 * pages and parameters such as pyForEachCount, pyCategory and pyActionName, and each helper
 * returns 0, 1 or 2 to mean continue, leave the current loop or end the transform.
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
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.clipboard.query.PropertyQuery;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements Activity so the platform calls perform; the reuse methods at the end let one instance
 * be reset through cleanForReuse and run again under another PegaAPI context.
 */
public class ra_model_seturgentflag_e4397c5e7b7f4c680406610061f80d25 extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail
{
	/**
	 * Shared by all instances; used only to report a failed sort and runtime exceptions raised
	 * while evaluating when conditions.
	 */
	private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.SetUrgentFlag.PegaAES_Data_Scorecard_Snapshot.Model");


	@Override
	public void perform()
	{
		HashStringMap modelKeys = new HashStringMap();
		modelKeys.putString("pxObjClass", "Rule-Obj-Model");
		RuleTraceInfo currentTraceInfo = oTraceInfo;
		// modelProlog opens tracing for this run; the outer finally always pairs it with
		// modelEpilog, even when a step throws or an exit code returns early.
		pega.modelProlog(currentTraceInfo);
		// True when any one of the four begin or end trace events is enabled for this rule's trace
		// info.
		setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin", currentTraceInfo)
				 || pega.isTraceEnabled("Data Transform End", currentTraceInfo)
				 || pega.isTraceEnabled("Action Begin", currentTraceInfo)
				 || pega.isTraceEnabled("Action End", currentTraceInfo));

		// myStepPage is the page that relative references resolve against; every frame switch
		// below reassigns it, and it is pointed back at the step page after each page removal.
		myStepPage = tools.getStepPage();
		try
		{

// 1.  Remove UrgentInfoPage
		actionProlog(currentTraceInfo,
				"1",
				"Remove UrgentInfoPage",
				null,
				null);
		// Step 1 clears any UrgentInfoPage left from an earlier run, so step 2 does not append to
		// old results. A page held inside a property is removed through that parent property,
		// while a page with no parent property is removed directly; if no page is found nothing
		// happens.
		myStepPage = tools.findPage("UrgentInfoPage");
			if (myStepPage != null) {
				ClipboardProperty parentProp = myStepPage.getParentProperty();
				if (parentProp != null) {

					parentProp.removeFromClipboard();
				}
				else {

					myStepPage.removeFromClipboard();
				}
			}
		// Restores myStepPage to the transform's own step page, because it was borrowed to hold
		// the page being removed.
		myStepPage = tools.getStepPage();
		actionEpilog(currentTraceInfo,
				"1",
				"Remove UrgentInfoPage",
				null,
				null);

// 2.  For Each Page In CategorizedScorecard.Categories
		ClipboardProperty categoriesProp = null;
		ClipboardProperty categories = null;
		// CategorizedScorecard is looked up with findPageWithException, while getIfPresent yields
		// null when Categories is absent; a null list skips the whole loop but still traces the
		// step.
		categories = pega.findPageWithException("CategorizedScorecard", "PegaAES-Data-Scorecard-Snapshot").getIfPresent("Categories");
		categoriesProp = categories;
		actionProlog(currentTraceInfo,
				"2",
				"For Each Page In",
				null,
				categories);
		if (categoriesProp != null) {
			// Positions are 1-based, so the first category gets pyForEachCount "1".
			int currentLoopOffset = 1;
			Iterator collectionIt = categoriesProp.iterator();
			categoriesLoop:
			while (collectionIt.hasNext()) {
				// Publishes the 1-based position as a parameter before each iteration; forEach_1
				// copies it into param.pyCategory, which later becomes the category index used in
				// step 6.
				tools.putParamValue("pyForEachCount",Integer.toString(currentLoopOffset));
				ClipboardPage categoryPage = ((ClipboardProperty)collectionIt.next()).getPageValue();
				boolean popTargetContext = false;
				boolean popSourceContext = false;
				try {
					ClipboardPage targetCategoryPage = null;
					targetCategoryPage = categoryPage;
					// TARGET and SOURCE both point at the current category so the helper steps
					// read from and write to it; the returned flags record whether a context was
					// actually pushed, and only those are popped in the finally block.
					popTargetContext = pega.pushScopedStepContext("TARGET", "CategorizedScorecard.Categories(<CURRENT>)", targetCategoryPage);
					ClipboardPage sourceCategoryPage = null;
					sourceCategoryPage = categoryPage;
					popSourceContext = pega.pushScopedStepContext("SOURCE", "CategorizedScorecard.Categories(<CURRENT>)", sourceCategoryPage);
					// forEach_1 returns CODE_EXIT_MODEL to end the transform at once,
					// CODE_EXIT_ITERATION to leave this loop and carry on with step 4, and
					// anything else to go on to the next category.
					switch (forEach_1(currentLoopOffset,categoriesProp.getReference(),currentTraceInfo)) {
						case CODE_EXIT_MODEL:
							traceActionEnd(currentTraceInfo, "Exit Data Transform", null);
							return;
						case CODE_EXIT_ITERATION:
							break categoriesLoop;
						case CODE_CONTINUE:
						default:
					}
				}
				finally {
					// Popping in the finally keeps the scoped contexts from outliving this
					// iteration, even if forEach_1 throws or an exit code returns early.
					if (popTargetContext) {
						pega.popScopedStepContext("TARGET");
					}
					if (popSourceContext) {
						pega.popScopedStepContext("SOURCE");
					}
				}
				// Advanced only after the finally, so an exit return or break leaves the count at
				// the current position.
				currentLoopOffset++;
			}
		}
		actionEpilog(currentTraceInfo,
				"2",
				"For Each Page In",
				null,
				categories);

// 4.  Sort
		ClipboardProperty sortTarget = null;
		ClipboardProperty urgentResults = null;
		// Step 4 reads the list built by when_3; it is sorted only when it holds at least two
		// entries, since zero or one entry needs no ordering.
		urgentResults = pega.findPageWithException("UrgentInfoPage", "Code-Pega-List").getProperty("pxResults");
		sortTarget = urgentResults;
		// With Action Begin tracing on, the overload taking an extra closure argument is used;
		// otherwise the plain overload is called.
		if (!pega.isTraceEnabled("Action Begin", currentTraceInfo)) {
			actionProlog(currentTraceInfo,
					"4",
					"Sort",
					null,
					sortTarget);
		} else {
			actionProlog(currentTraceInfo,
					"4",
					"Sort",
					null,
					sortTarget,
					new RaModelSeturgentflagE4397c5e7b7f4c680406610061f80d25Closure(this));
		}
		if (sortTarget != null && sortTarget.size() > 1)
		{
			// A single sort key, CurrentWeekKPIPerActionItem; sortOrder keeps its default false,
			// and the one comparison function is chosen once from that property on entry 1 and
			// passed for the whole sort.
			String sortKeys[] = new String[]{".CurrentWeekKPIPerActionItem"};
			boolean sortOrder[] = new boolean[1];
			String sortComparators[] = new String[1];
			sortComparators[0] = ((PegaAPI) tools).getSortComparisonFunction(sortTarget.getPageValue(1).getProperty(".CurrentWeekKPIPerActionItem"));
			boolean sorted = pega.sortPageList(sortTarget, sortKeys, sortOrder, sortComparators);
			// A failed sort is only logged; the transform goes on, so step 6 then flags entries in
			// whatever order pxResults has.
			if (!sorted) {
				oLog.error("An error occured while sorting the PageList '" +
						"UrgentInfoPage.pxResults" +
						"' in the DataTransform '" +
						"PegaAES-Data-Scorecard-Snapshot.SetUrgentFlag" + "'.");
			}
		}
		if (!pega.isTraceEnabled("Action End", currentTraceInfo)) {
			actionEpilog(currentTraceInfo,
					"4",
					"Sort",
					null,
					sortTarget);
		} else {
			actionEpilog(currentTraceInfo,
					"4",
					"Sort",
					null,
					sortTarget,
					new RaModelSeturgentflagE4397c5e7b7f4c680406610061f80d25Closure2(this));
		}

// 6.  For Each Page In UrgentInfoPage.pxResults
		ClipboardProperty resultsProp = null;
		ClipboardProperty resultsList = null;
		// Step 6 walks the sorted results; each entry's position decides in forEach_2 whether its
		// category and detail are flagged.
		resultsList = pega.findPageWithException("UrgentInfoPage", "Code-Pega-List").getIfPresent("pxResults");
		resultsProp = resultsList;
		actionProlog(currentTraceInfo,
				"6",
				"For Each Page In",
				null,
				resultsList);
		if (resultsProp != null) {
			int currentLoopOffset = 1;
			Iterator collectionIt = resultsProp.iterator();
			resultsLoop:
			while (collectionIt.hasNext()) {
				// pyForEachCount carries the 1-based position of the current result, and
				// whenCondition_4 reads it back to pick the first five.
				tools.putParamValue("pyForEachCount",Integer.toString(currentLoopOffset));
				ClipboardPage resultPage = ((ClipboardProperty)collectionIt.next()).getPageValue();
				boolean popTargetContext = false;
				boolean popSourceContext = false;
				try {
					ClipboardPage targetResultPage = null;
					targetResultPage = resultPage;
					popTargetContext = pega.pushScopedStepContext("TARGET", "UrgentInfoPage.pxResults(<CURRENT>)", targetResultPage);
					ClipboardPage sourceResultPage = null;
					sourceResultPage = resultPage;
					popSourceContext = pega.pushScopedStepContext("SOURCE", "UrgentInfoPage.pxResults(<CURRENT>)", sourceResultPage);
					// Same exit protocol as the category loop: 2 ends the transform and 1 stops
					// walking the results.
					switch (forEach_2(currentLoopOffset,resultsProp.getReference(),currentTraceInfo)) {
						case CODE_EXIT_MODEL:
							traceActionEnd(currentTraceInfo, "Exit Data Transform", null);
							return;
						case CODE_EXIT_ITERATION:
							break resultsLoop;
						case CODE_CONTINUE:
						default:
					}
				}
				finally {
					if (popTargetContext) {
						pega.popScopedStepContext("TARGET");
					}
					if (popSourceContext) {
						pega.popScopedStepContext("SOURCE");
					}
				}
				currentLoopOffset++;
			}
		}
		actionEpilog(currentTraceInfo,
				"6",
				"For Each Page In",
				null,
				resultsList);

// 8.  Remove UrgentInfoPage
		actionProlog(currentTraceInfo,
				"8",
				"Remove UrgentInfoPage",
				null,
				null);
		// Step 8 removes the working list again, so on a run that reaches this point
		// UrgentInfoPage does not outlive the transform; an early CODE_EXIT_MODEL return or an
		// exception skips this step.
		myStepPage = tools.findPage("UrgentInfoPage");
			if (myStepPage != null) {
				ClipboardProperty parentProp = myStepPage.getParentProperty();
				if (parentProp != null) {

					parentProp.removeFromClipboard();
				}
				else {

					myStepPage.removeFromClipboard();
				}
			}
		myStepPage = tools.getStepPage();
		actionEpilog(currentTraceInfo,
				"8",
				"Remove UrgentInfoPage",
				null,
				null);
		}
		catch (RuntimeException e) {
			// Closes the open trace action with the exception before rethrowing it unchanged;
			// modelEpilog still runs in the finally.
			traceActionEnd(currentTraceInfo, null, e);
			throw e;
		}
		finally {
			modelEpilog(currentTraceInfo);
		}
	} 

// 2.1.  Set param.pyCategory
	private int forEach_1(int forEachCounter,String iterationTarget,RuleTraceInfo currentTraceInfo) {
		// Runs steps 2.1 to 2.3 for one category, with TARGET and SOURCE both set to that category
		// by perform. It stores the category's position and label as parameters, then walks the
		// category's ActionItemDetails and hands each detail to forEach_3. Returns 2 to end the
		// transform and otherwise 0, so a break out of the detail loop is absorbed here.
		ClipboardPage sourceContext1 = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage targetContext1 = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(currentTraceInfo,
				"2.1",
				"Set param.pyCategory",
				sourceContext1,
				targetContext1);
		// Every Set step uses the same pattern: push a frame on the SOURCE page to read the value,
		// pop it, then push a frame on the TARGET page to write it. Each pop sits in a finally, so
		// myStepPage is restored and the frame stack stays balanced even if the read or the write
		// throws.
		String countValue = "";
			PRStackFrame sourceFrame1 = null;
			try {
			sourceFrame1 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = sourceFrame1.getStepPage();
			// Reads the outer loop position set by perform; for the third category this gives "3".
			countValue = tools.getParamValue("pyForEachCount");
			}
			finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(sourceFrame1);
			}
		PRStackFrame targetFrame1 = null;
			try {
			targetFrame1 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = targetFrame1.getStepPage();
			// param.pyCategory keeps the category position through the inner loop, where when_3
			// copies it into each appended result's pyCategory.
			tools.putParamValue("pyCategory",'T',countValue);
			}
			finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(targetFrame1);
			}
		actionEpilog(currentTraceInfo,
				"2.1",
				"Set param.pyCategory",
				sourceContext1,
				targetContext1);

// 2.2.  Set param.pyLabel
		ClipboardPage sourceContext2 = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage targetContext2 = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(currentTraceInfo,
				"2.2",
				"Set param.pyLabel",
				sourceContext2,
				targetContext2);
		String labelValue = "";
			PRStackFrame sourceFrame2 = null;
			try {
			sourceFrame2 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = sourceFrame2.getStepPage();
			// Reads pyLabel from the current category page; whenCondition_1 later compares it with
			// "Exceptions" and "Alarms".
			labelValue = scalarValueQuery_12.resolveToString(tools, myStepPage, 'T');
			}
			finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(sourceFrame2);
			}
		PRStackFrame targetFrame2 = null;
			try {
			targetFrame2 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = targetFrame2.getStepPage();
			tools.putParamValue("pyLabel",'T',labelValue);
			}
			finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(targetFrame2);
			}
		actionEpilog(currentTraceInfo,
				"2.2",
				"Set param.pyLabel",
				sourceContext2,
				targetContext2);

// 2.3.  For Each Page In .ActionItemDetails
		ClipboardProperty detailsProp = null;
		ClipboardProperty details = null;
			PRStackFrame detailsFrame = null;
			try {
			// ActionItemDetails is read from the TARGET page, the current category; if it is
			// absent, details stays null and the loop is skipped.
			detailsFrame = pega.pushStackFrame(".ActionItemDetails", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = detailsFrame.getStepPage();
			details = myStepPage.getIfPresent("ActionItemDetails");
			}
			finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(detailsFrame);
			}
		detailsProp = details;
		actionProlog(currentTraceInfo,
				"2.3",
				"For Each Page In",
				null,
				details);
		if (detailsProp != null) {
			int currentLoopOffset = 1;
			Iterator collectionIt = detailsProp.iterator();
			try {
			detailsLoop:
			while (collectionIt.hasNext()) {
				// Overwrites pyForEachCount with the detail's 1-based position, which when_1 turns
				// into pyActionName; the finally below puts the category position back.
				tools.putParamValue("pyForEachCount",Integer.toString(currentLoopOffset));
				ClipboardPage detailPage = ((ClipboardProperty)collectionIt.next()).getPageValue();
				boolean popTargetContext = false;
				boolean popSourceContext = false;
				try {
					PRStackFrame switchTargetFrame = null;
					try {
					// TARGET and then SOURCE are moved to the current detail inside short frames
					// opened on the previous context page, the category. Those frames are popped
					// at once, but the pushed contexts stay until this iteration's finally.
					switchTargetFrame = pega.pushStackFrame("\"switching to update TARGET\"", null, pega.getScopedStepContext("TARGET"), false, false);
					myStepPage = switchTargetFrame.getStepPage();
					ClipboardPage targetDetailPage = null;
					targetDetailPage = detailPage;
					popTargetContext = pega.pushScopedStepContext("TARGET", ".ActionItemDetails(<CURRENT>)", targetDetailPage);
					}
					finally {
					myStepPage = pega.popStackFrameAndReturnStepPage(switchTargetFrame);
					}
					PRStackFrame switchSourceFrame = null;
					try {
					switchSourceFrame = pega.pushStackFrame("\"switching to update SOURCE\"", null, pega.getScopedStepContext("SOURCE"), false, false);
					myStepPage = switchSourceFrame.getStepPage();
					ClipboardPage sourceDetailPage = null;
					sourceDetailPage = detailPage;
					popSourceContext = pega.pushScopedStepContext("SOURCE", ".ActionItemDetails(<CURRENT>)", sourceDetailPage);
					}
					finally {
					myStepPage = pega.popStackFrameAndReturnStepPage(switchSourceFrame);
					}
					// Unlike the loops in perform, an exit-iteration code is traced here as the
					// end of the For Each action before breaking out.
					switch (forEach_3(currentLoopOffset,detailsProp.getReference(),currentTraceInfo)) {
						case CODE_EXIT_MODEL:
							traceActionEnd(currentTraceInfo, "Exit Data Transform", null);
							return 2;
						case CODE_EXIT_ITERATION:
							traceActionEnd(currentTraceInfo, "For Each Page In", null);
							break detailsLoop;
						case CODE_CONTINUE:
						default:
					}
				}
				finally {
					if (popTargetContext) {
						pega.popScopedStepContext("TARGET");
					}
					if (popSourceContext) {
						pega.popScopedStepContext("SOURCE");
					}
				}
				currentLoopOffset++;
			}
			}
			finally {
			// Restores pyForEachCount to this category's position however the detail loop ends.
			// For example, after walking 4 details of category 2, the parameter goes from "4" back
			// to "2".
			tools.putParamValue("pyForEachCount",Integer.toString(forEachCounter));
			}
		}
		actionEpilog(currentTraceInfo,
				"2.3",
				"For Each Page In",
				null,
				details);
		// 0 tells perform to go on to the next category.
		return 0;
	} 

// 2.3.1.  When
	private int forEach_3(int forEachCounter,String iterationTarget,RuleTraceInfo currentTraceInfo) {
		// Step 2.3.1 runs when_1 only for details whose category label passes whenCondition_1;
		// otherwise it returns 0 and the detail loop moves on. Codes from when_1 are traced and
		// passed up as 2 or 1.
		if (whenCondition_1(forEachCounter,iterationTarget,currentTraceInfo))
		{
			ClipboardPage targetContext3 = pega.getScopedStepContext("TARGET");
			actionProlog(currentTraceInfo,
					"2.3.1",
					"When",
					null,
					targetContext3);
			switch (when_1(forEachCounter,iterationTarget,currentTraceInfo)) {
				case CODE_EXIT_MODEL:
					traceActionEnd(currentTraceInfo, "Exit Data Transform", null);
					return 2;
				case CODE_EXIT_ITERATION:
					traceActionEnd(currentTraceInfo, "For Each Page In", null);
					return 1;
				case CODE_CONTINUE:
				default:
			}
			actionEpilog(currentTraceInfo,
					"2.3.1",
					"When",
					null,
					targetContext3);
		}
		return 0;
	} 
// 2.3.1 When
	private boolean whenCondition_1(int forEachCounter,String iterationTarget,RuleTraceInfo currentTraceInfo) {
		PRStackFrame contextSwitchFrame = null;
		boolean result;
		try {
		// The condition is evaluated on the TARGET page, the current detail, inside a frame that
		// exists only for this check.
		contextSwitchFrame = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = contextSwitchFrame.getStepPage();
		boolean checkMessage = true;
		PRStackFrame targetConditionFrame = pega.pushStackFrame("When", null, false, true);
		try {
			pega.activityStepWhenExpressionProlog(currentTraceInfo,"!@String.equals(\"Exceptions\",param.pyLabel) &amp;&amp; !@String.equals(\"Alarms\",param.pyLabel)");
			try {
				// True only when param.pyLabel is neither "Exceptions" nor "Alarms"; Java's
				// short-circuit && skips the second equals when the first already matched.
				// Example: label "Alarms" gives !false && !true, which is false.
				boolean whenValue = !(Boolean)pega.resolveMethodCall("equals--(String,String)", "equals", null, "String", new Object[]{"Exceptions", tools.getParamValue("pyLabel")}) && !(Boolean)pega.resolveMethodCall("equals--(String,String)", "equals", null, "String", new Object[]{"Alarms", tools.getParamValue("pyLabel")});
				pega.activityStepWhenExpressionEpilog(currentTraceInfo,"!@String.equals(\"Exceptions\",param.pyLabel) &amp;&amp; !@String.equals(\"Alarms\",param.pyLabel)", whenValue);
				result = whenValue;
			}
			catch (RuntimeException anyException) {
				// Any runtime failure is logged and rethrown as IndeterminateConditionalException
				// carrying the expression text and the cause, so a broken condition stops the
				// transform instead of counting as false.
				oLog.error("Exception caught while evaluating when", anyException);
				throw new IndeterminateConditionalException("!@String.equals(\"Exceptions\",param.pyLabel) &amp;&amp; !@String.equals(\"Alarms\",param.pyLabel) " + anyException.getMessage(),anyException);
			}
		}
		finally {
			// Runs whether the condition succeeded or threw and receives the When frame pushed
			// above; the outer finally then pops the context-switch frame.
			FUAUtil.activityPreTranIndeterminateConditionalCheck(pega,checkMessage,targetConditionFrame);
		}
		}
		finally {
		myStepPage = pega.popStackFrameAndReturnStepPage(contextSwitchFrame);
		}
		// result is always assigned when control gets here, because the only other way out of the
		// try is an exception.
		return result;
	}
// 2.3.1 When
	private int when_1(int forEachCounter,String iterationTarget,RuleTraceInfo currentTraceInfo) {
// 2.3.1.2.  Set Param.ProblemCorrelation
		ClipboardPage sourceContext3 = pega.getScopedStepContextIfPresent("SOURCE");
		// Body of step 2.3.1 for one qualifying detail. It copies ProblemCorrelation into a
		// parameter, sets pyActionName to the detail position, chooses between when_2 and
		// otherwise_1 by KPI type, and appends a result through when_3 if the IsUrgent rule holds.
		// Any nonzero code from a nested branch is traced and returned as 2 or 1.
		ClipboardPage targetContext4 = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(currentTraceInfo,
				"2.3.1.2",
				"Set Param.ProblemCorrelation",
				sourceContext3,
				targetContext4);
		String correlationValue = "";
			PRStackFrame sourceFrame3 = null;
			try {
			sourceFrame3 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = sourceFrame3.getStepPage();
			// Reads ProblemCorrelation from the current detail page into a parameter of the same
			// name.
			correlationValue = scalarValueQuery_17.resolveToString(tools, myStepPage, 'T');
			}
			finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(sourceFrame3);
			}
		PRStackFrame targetFrame3 = null;
			try {
			targetFrame3 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = targetFrame3.getStepPage();
			tools.putParamValue("ProblemCorrelation",'T',correlationValue);
			}
			finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(targetFrame3);
			}
		actionEpilog(currentTraceInfo,
				"2.3.1.2",
				"Set Param.ProblemCorrelation",
				sourceContext3,
				targetContext4);

// 2.3.1.3.  Set Param.pyActionName
		ClipboardPage sourceContext4 = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage targetContext5 = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(currentTraceInfo,
				"2.3.1.3",
				"Set Param.pyActionName",
				sourceContext4,
				targetContext5);
		String actionNameValue = "";
			PRStackFrame sourceFrame4 = null;
			try {
			sourceFrame4 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = sourceFrame4.getStepPage();
			// pyForEachCount holds the detail position here, set by the loop in forEach_1; for
			// example, the fifth detail gives pyActionName "5".
			actionNameValue = tools.getParamValue("pyForEachCount");
			}
			finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(sourceFrame4);
			}
		PRStackFrame targetFrame4 = null;
			try {
			targetFrame4 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = targetFrame4.getStepPage();
			tools.putParamValue("pyActionName",'T',actionNameValue);
			}
			finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(targetFrame4);
			}
		actionEpilog(currentTraceInfo,
				"2.3.1.3",
				"Set Param.pyActionName",
				sourceContext4,
				targetContext5);

// 2.3.1.4.  When
		if (whenCondition_2(forEachCounter,iterationTarget,currentTraceInfo))
		{
			ClipboardPage targetContext6 = pega.getScopedStepContext("TARGET");
			actionProlog(currentTraceInfo,
					"2.3.1.4",
					"When",
					null,
					targetContext6);
			switch (when_2(forEachCounter,iterationTarget,currentTraceInfo)) {
				case CODE_EXIT_MODEL:
					traceActionEnd(currentTraceInfo, "Exit Data Transform", null);
					return 2;
				case CODE_EXIT_ITERATION:
					traceActionEnd(currentTraceInfo, "For Each Page In", null);
					return 1;
				case CODE_CONTINUE:
				default:
			}
			actionEpilog(currentTraceInfo,
					"2.3.1.4",
					"When",
					null,
					targetContext6);
		}
		else {
// 2.3.1.5.  Otherwise
		ClipboardPage targetContext7 = pega.getScopedStepContext("TARGET");
		actionProlog(currentTraceInfo,
				"2.3.1.5",
				"Otherwise",
				null,
				targetContext7);
		switch (otherwise_1(forEachCounter,iterationTarget,currentTraceInfo)) {
				case CODE_EXIT_MODEL:
					traceActionEnd(currentTraceInfo, "Exit Data Transform", null);
					return 2;
				case CODE_EXIT_ITERATION:
					traceActionEnd(currentTraceInfo, "For Each Page In", null);
					return 1;
				case CODE_CONTINUE:
				default:
			}
			actionEpilog(currentTraceInfo,
					"2.3.1.5",
					"Otherwise",
					null,
					targetContext7);
		}

// 2.3.1.6.  When
		if (whenCondition_3(forEachCounter,iterationTarget,currentTraceInfo))
		{
			ClipboardPage targetContext8 = pega.getScopedStepContext("TARGET");
			actionProlog(currentTraceInfo,
					"2.3.1.6",
					"When",
					null,
					targetContext8);
			switch (when_3(forEachCounter,iterationTarget,currentTraceInfo)) {
				case CODE_EXIT_MODEL:
					traceActionEnd(currentTraceInfo, "Exit Data Transform", null);
					return 2;
				case CODE_EXIT_ITERATION:
					traceActionEnd(currentTraceInfo, "For Each Page In", null);
					return 1;
				case CODE_CONTINUE:
				default:
			}
			actionEpilog(currentTraceInfo,
					"2.3.1.6",
					"When",
					null,
					targetContext8);
		}
		return 0;
	} 
// 2.3.1.4 When
	private boolean whenCondition_2(int forEachCounter,String iterationTarget,RuleTraceInfo currentTraceInfo) {
		PRStackFrame contextSwitchFrame = null;
		boolean result;
		try {
		contextSwitchFrame = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = contextSwitchFrame.getStepPage();
		boolean checkMessage = true;
		PRStackFrame targetConditionFrame = pega.pushStackFrame("When", null, false, true);
		try {
			pega.activityStepWhenExpressionProlog(currentTraceInfo,".KPIType==\"Time\"");
			try {
				// Compares the detail's KPIType with "Time" through String.equals, which is
				// case-sensitive, so a value such as "time" gives false.
				boolean whenValue = scalarValueQuery_21.resolveToString(tools, myStepPage, 'T').equals("Time");
				pega.activityStepWhenExpressionEpilog(currentTraceInfo,".KPIType==\"Time\"", whenValue);
				result = whenValue;
			}
			catch (RuntimeException anyException) {
				oLog.error("Exception caught while evaluating when", anyException);
				throw new IndeterminateConditionalException(".KPIType==\"Time\" " + anyException.getMessage(),anyException);
			}
		}
		finally {
			FUAUtil.activityPreTranIndeterminateConditionalCheck(pega,checkMessage,targetConditionFrame);
		}
		}
		finally {
		myStepPage = pega.popStackFrameAndReturnStepPage(contextSwitchFrame);
		}
		return result;
	}
// 2.3.1.4 When
	private int when_2(int forEachCounter,String iterationTarget,RuleTraceInfo currentTraceInfo) {
// 2.3.1.4.1.  Apply Data Transform SetCurrentWeekKPIPerActionItemForWebAndService
			PRStackFrame applyFrame = null;
		try {
			// Opens a frame on the TARGET page, the detail, so the applied transform runs against
			// it.
			applyFrame = pega.pushStackFrame("apply Data Transform", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = applyFrame.getStepPage();
		actionProlog(currentTraceInfo,
				"2.3.1.4.1",
				"Apply Data Transform SetCurrentWeekKPIPerActionItemForWebAndService",
				null, null);
		String modelClass = null;
		// The transform is looked up for the step page's class; a null page or an empty class name
		// falls back to the snapshot class.
		if (myStepPage != null) {
			modelClass = myStepPage.getClassName();
		}
		if (modelClass == null || modelClass.length() == 0) {
			modelClass = "PegaAES-Data-Scorecard-Snapshot";
		}
		StringMap modelKey = new HashStringMap(3);
		modelKey.putString("pxObjClass",  "Rule-Obj-Model");
		modelKey.putString("pyModelName", "SetCurrentWeekKPIPerActionItemForWebAndService");
		modelKey.putString("pyClassName", modelClass);
		// applyModel runs the other transform on myStepPage; the frame pushed above is popped in
		// the finally even if the call throws.
		tools.applyModel(myStepPage, modelKey, null);
		actionEpilog(currentTraceInfo,
				"2.3.1.4.1",
				"Apply Data Transform SetCurrentWeekKPIPerActionItemForWebAndService",
				null,
				null);
		}
		finally {
		myStepPage = pega.popStackFrameAndReturnStepPage(applyFrame);
		}
		return 0;
	} 
// 2.3.1.5 Otherwise
	private int otherwise_1(int forEachCounter,String iterationTarget,RuleTraceInfo currentTraceInfo) {
// 2.3.1.5.1.  Set param.CurrentWeekKPIPerActionItemForWebAndService
		ClipboardPage sourceContext5 = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage targetContext9 = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(currentTraceInfo,
				"2.3.1.5.1",
				"Set param.CurrentWeekKPIPerActionItemForWebAndService",
				sourceContext5,
				targetContext9);
		// Writes the fixed integer 0 as the parameter value, so later steps see 0 for details
		// whose KPIType is not "Time".
		int flagValue = 0;
			PRStackFrame sourceFrame5 = null;
			try {
			sourceFrame5 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = sourceFrame5.getStepPage();
			flagValue = 0;
			}
			finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(sourceFrame5);
			}
		PRStackFrame targetFrame5 = null;
			try {
			targetFrame5 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = targetFrame5.getStepPage();
			tools.putParamValue("CurrentWeekKPIPerActionItemForWebAndService",'T',flagValue);
			}
			finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(targetFrame5);
			}
		actionEpilog(currentTraceInfo,
				"2.3.1.5.1",
				"Set param.CurrentWeekKPIPerActionItemForWebAndService",
				sourceContext5,
				targetContext9);
		return 0;
	} 
// 2.3.1.6 When
	private boolean whenCondition_3(int forEachCounter,String iterationTarget,RuleTraceInfo currentTraceInfo) {
		PRStackFrame contextSwitchFrame = null;
		boolean result;
		try {
		contextSwitchFrame = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = contextSwitchFrame.getStepPage();
		boolean checkMessage = true;
		PRStackFrame targetConditionFrame = pega.pushStackFrame("When", null, false, true);
		try {
			// Delegates to the IsUrgent when rule, passing the snapshot class and the urgency
			// class. Unlike the other conditions there is no expression tracing here and no
			// wrapping of exceptions.
			boolean invokeValue = pega.invokeWhen("IsUrgent", "PegaAES-Data-Scorecard-Snapshot", "PegaAES-Data-TopOffenders-Urgency");
				result = invokeValue;
		}
		finally {
			FUAUtil.activityPreTranIndeterminateConditionalCheck(pega,checkMessage,targetConditionFrame);
		}
		}
		finally {
		myStepPage = pega.popStackFrameAndReturnStepPage(contextSwitchFrame);
		}
		return result;
	}
// 2.3.1.6 When
	private int when_3(int forEachCounter,String iterationTarget,RuleTraceInfo currentTraceInfo) {
// 2.3.1.6.1.  Set UrgentInfoPage.pxResults(<APPEND>).CurrentWeekKPIPerActionItem
		ClipboardPage sourceContext6 = pega.getScopedStepContextIfPresent("SOURCE");
		// Builds one result entry. The first Set uses <append> to create a new pxResults entry on
		// UrgentInfoPage, and the next three use <last> to fill that same entry, so this step must
		// stay first and no other append may come in between.
		ClipboardPage targetContext10 = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(currentTraceInfo,
				"2.3.1.6.1",
				"Set UrgentInfoPage.pxResults(<APPEND>).CurrentWeekKPIPerActionItem",
				sourceContext6,
				targetContext10);
		String kpiValue = "";
			PRStackFrame sourceFrame6 = null;
			try {
			sourceFrame6 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = sourceFrame6.getStepPage();
			// Reads CurrentWeekKPIPerActionItem from the detail; step 4 sorts the entries on this
			// value.
			kpiValue = scalarValueQuery_26.resolveToString(tools, myStepPage, 'R');
			}
			finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(sourceFrame6);
			}
		PRStackFrame targetFrame6 = null;
			try {
			targetFrame6 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = targetFrame6.getStepPage();
			// pRef_27 holds the same reference split into parts; each setViaPropRef call below
			// pairs its reference string with the matching pRef array.
			pega.setViaPropRef(".pxResults(<append>).CurrentWeekKPIPerActionItem", pRef_27, pega.findPageWithException("UrgentInfoPage", "Code-Pega-List"), kpiValue, "sRN.0", false, true);
			}
			finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(targetFrame6);
			}
		actionEpilog(currentTraceInfo,
				"2.3.1.6.1",
				"Set UrgentInfoPage.pxResults(<APPEND>).CurrentWeekKPIPerActionItem",
				sourceContext6,
				targetContext10);

// 2.3.1.6.2.  Set UrgentInfoPage.pxResults(<LAST>).pyCategory
		ClipboardPage sourceContext7 = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage targetContext11 = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(currentTraceInfo,
				"2.3.1.6.2",
				"Set UrgentInfoPage.pxResults(<LAST>).pyCategory",
				sourceContext7,
				targetContext11);
		String categoryValue = "";
			PRStackFrame sourceFrame7 = null;
			try {
			sourceFrame7 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = sourceFrame7.getStepPage();
			// The category position saved by forEach_1; for the third category this writes
			// pyCategory "3" into the new entry.
			categoryValue = tools.getParamValue("pyCategory");
			}
			finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(sourceFrame7);
			}
		PRStackFrame targetFrame7 = null;
			try {
			targetFrame7 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = targetFrame7.getStepPage();
			pega.setViaPropRef(".pxResults(<last>).pyCategory", pRef_30, pega.findPageWithException("UrgentInfoPage", "Code-Pega-List"), categoryValue, "sTN", false, true);
			}
			finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(targetFrame7);
			}
		actionEpilog(currentTraceInfo,
				"2.3.1.6.2",
				"Set UrgentInfoPage.pxResults(<LAST>).pyCategory",
				sourceContext7,
				targetContext11);

// 2.3.1.6.3.  Set UrgentInfoPage.pxResults(<LAST>).pyActionName
		ClipboardPage sourceContext8 = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage targetContext12 = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(currentTraceInfo,
				"2.3.1.6.3",
				"Set UrgentInfoPage.pxResults(<LAST>).pyActionName",
				sourceContext8,
				targetContext12);
		String actionValue = "";
			PRStackFrame sourceFrame8 = null;
			try {
			sourceFrame8 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = sourceFrame8.getStepPage();
			// The detail position set in when_1; step 6 reads it back as actioncount.
			actionValue = tools.getParamValue("pyActionName");
			}
			finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(sourceFrame8);
			}
		PRStackFrame targetFrame8 = null;
			try {
			targetFrame8 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = targetFrame8.getStepPage();
			pega.setViaPropRef(".pxResults(<last>).pyActionName", pRef_33, pega.findPageWithException("UrgentInfoPage", "Code-Pega-List"), actionValue, "sTN", false, true);
			}
			finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(targetFrame8);
			}
		actionEpilog(currentTraceInfo,
				"2.3.1.6.3",
				"Set UrgentInfoPage.pxResults(<LAST>).pyActionName",
				sourceContext8,
				targetContext12);

// 2.3.1.6.4.  Set UrgentInfoPage.pxResults(<LAST>).pxObjClass
		ClipboardPage sourceContext9 = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage targetContext13 = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(currentTraceInfo,
				"2.3.1.6.4",
				"Set UrgentInfoPage.pxResults(<LAST>).pxObjClass",
				sourceContext9,
				targetContext13);
		String className = "";
			PRStackFrame sourceFrame9 = null;
			try {
			sourceFrame9 = pega.pushStackFrame("\"PegaAES-Data-TopOffenders-Urgency\"", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = sourceFrame9.getStepPage();
			// The new entry's class is always the fixed urgency class name.
			className = "PegaAES-Data-TopOffenders-Urgency";
			}
			finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(sourceFrame9);
			}
		// A fresh page of that class is merged into the last result entry, and the entry is then
		// validated against the dictionary.
		ClipboardPage tempPage = tools.createPage(className, "");
		ClipboardProperty classProp = null;
			PRStackFrame targetFrame9 = null;
			try {
			targetFrame9 = pega.pushStackFrame("UrgentInfoPage.pxResults(<LAST>).pxObjClass", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = targetFrame9.getStepPage();
			classProp = pega.getViaPropRef(".pxResults(<last>).pxObjClass", pRef_35, pega.findPageWithException("UrgentInfoPage", "Code-Pega-List"), false, false);
			}
			finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(targetFrame9);
			}
		// getViaPropRef returns the pxObjClass property of the last entry, so its parent page is
		// that entry itself.
		ClipboardPage targetPage = classProp.getParentPage();
		targetPage.putAll(tempPage, (byte) 1);
		tools.getDictionary().validate(targetPage, false);
		actionEpilog(currentTraceInfo,
				"2.3.1.6.4",
				"Set UrgentInfoPage.pxResults(<LAST>).pxObjClass",
				sourceContext9,
				targetContext13);
		return 0;
	} 

// 6.1.  When
	private int forEach_2(int forEachCounter,String iterationTarget,RuleTraceInfo currentTraceInfo) {
		// Step 6.1 for one sorted result: when_4 marks the source category and detail urgent only
		// if whenCondition_4 holds. Entries after the fifth are still iterated but change nothing.
		if (whenCondition_4(forEachCounter,iterationTarget,currentTraceInfo))
		{
			ClipboardPage targetContext14 = pega.getScopedStepContext("TARGET");
			actionProlog(currentTraceInfo,
					"6.1",
					"When",
					null,
					targetContext14);
			switch (when_4(forEachCounter,iterationTarget,currentTraceInfo)) {
				case CODE_EXIT_MODEL:
					traceActionEnd(currentTraceInfo, "Exit Data Transform", null);
					return 2;
				case CODE_EXIT_ITERATION:
					traceActionEnd(currentTraceInfo, "For Each Page In", null);
					return 1;
				case CODE_CONTINUE:
				default:
			}
			actionEpilog(currentTraceInfo,
					"6.1",
					"When",
					null,
					targetContext14);
		}
		return 0;
	} 
// 6.1 When
	private boolean whenCondition_4(int forEachCounter,String iterationTarget,RuleTraceInfo currentTraceInfo) {
		PRStackFrame contextSwitchFrame = null;
		boolean result;
		try {
		contextSwitchFrame = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
		myStepPage = contextSwitchFrame.getStepPage();
		boolean checkMessage = true;
		PRStackFrame targetConditionFrame = pega.pushStackFrame("When", null, false, true);
		try {
			pega.activityStepWhenExpressionProlog(currentTraceInfo,"param.pyForEachCount&lt;6");
			try {
				// Positions 1 to 5 pass. With 8 results, for example, entries 6, 7 and 8 are
				// skipped, so at most five items are flagged per run.
				boolean whenValue = tools.getParamAsInteger('T',"pyForEachCount") < 6;
				pega.activityStepWhenExpressionEpilog(currentTraceInfo,"param.pyForEachCount&lt;6", whenValue);
				result = whenValue;
			}
			catch (RuntimeException anyException) {
				oLog.error("Exception caught while evaluating when", anyException);
				throw new IndeterminateConditionalException("param.pyForEachCount&lt;6 " + anyException.getMessage(),anyException);
			}
		}
		finally {
			FUAUtil.activityPreTranIndeterminateConditionalCheck(pega,checkMessage,targetConditionFrame);
		}
		}
		finally {
		myStepPage = pega.popStackFrameAndReturnStepPage(contextSwitchFrame);
		}
		return result;
	}
// 6.1 When
	private int when_4(int forEachCounter,String iterationTarget,RuleTraceInfo currentTraceInfo) {
// 6.1.1.  Set param.categorycount
		ClipboardPage sourceContext10 = pega.getScopedStepContextIfPresent("SOURCE");
		// Copies the entry's pyCategory and pyActionName into categorycount and actioncount, then
		// sets IsUrgent to true on CategorizedScorecard.Categories(categorycount) and on its
		// ActionItemDetails(actioncount). These are the 1-based positions stored in step 2, so a
		// result built from the second detail of the third category marks .Categories(3) and
		// .Categories(3).ActionItemDetails(2).
		ClipboardPage targetContext15 = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(currentTraceInfo,
				"6.1.1",
				"Set param.categorycount",
				sourceContext10,
				targetContext15);
		String categoryCountValue = "";
			PRStackFrame sourceFrame10 = null;
			try {
			sourceFrame10 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = sourceFrame10.getStepPage();
			// Reads the category position stored by when_3 as a string; it is converted with
			// getParamAsInteger where the reference is built.
			categoryCountValue = scalarValueQuery_40.resolveToString(tools, myStepPage, 'T');
			}
			finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(sourceFrame10);
			}
		PRStackFrame targetFrame10 = null;
			try {
			targetFrame10 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = targetFrame10.getStepPage();
			tools.putParamValue("categorycount",'T',categoryCountValue);
			}
			finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(targetFrame10);
			}
		actionEpilog(currentTraceInfo,
				"6.1.1",
				"Set param.categorycount",
				sourceContext10,
				targetContext15);

// 6.1.2.  Set param.actioncount
		ClipboardPage sourceContext11 = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage targetContext16 = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(currentTraceInfo,
				"6.1.2",
				"Set param.actioncount",
				sourceContext11,
				targetContext16);
		String actionCountValue = "";
			PRStackFrame sourceFrame11 = null;
			try {
			sourceFrame11 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = sourceFrame11.getStepPage();
			actionCountValue = scalarValueQuery_43.resolveToString(tools, myStepPage, 'T');
			}
			finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(sourceFrame11);
			}
		PRStackFrame targetFrame11 = null;
			try {
			targetFrame11 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = targetFrame11.getStepPage();
			tools.putParamValue("actioncount",'T',actionCountValue);
			}
			finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(targetFrame11);
			}
		actionEpilog(currentTraceInfo,
				"6.1.2",
				"Set param.actioncount",
				sourceContext11,
				targetContext16);

// 6.1.3.  Set CategorizedScorecard.Categories(param.categorycount).IsUrgent
		ClipboardPage sourceContext12 = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage targetContext17 = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(currentTraceInfo,
				"6.1.3",
				"Set CategorizedScorecard.Categories(param.categorycount).IsUrgent",
				sourceContext12,
				targetContext17);
		boolean urgentValue = false;
			PRStackFrame sourceFrame12 = null;
			try {
			sourceFrame12 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = sourceFrame12.getStepPage();
			// IsUrgent is always set to the constant true; nothing in this transform sets it back
			// to false.
			urgentValue = true;
			}
			finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(sourceFrame12);
			}
		PRStackFrame targetFrame12 = null;
			try {
			targetFrame12 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = targetFrame12.getStepPage();
			// The reference string and the parts array are built from the same parameter. For
			// example, categorycount "3" yields ".Categories(3).IsUrgent" and parts "", "",
			// "Categories", "3", "IsUrgent", "". The write goes to CategorizedScorecard, not to
			// the step page.
			pega.setViaPropRef(new StringBuilder(".Categories(").append(tools.getParamAsInteger('T',"categorycount")).append(").IsUrgent").toString(), new String[]{"","","Categories",String.valueOf(tools.getParamAsInteger('T',"categorycount")),"IsUrgent",""}, pega.findPageWithException("CategorizedScorecard", "PegaAES-Data-Scorecard-Snapshot"), urgentValue, "sTN", false, true);
			}
			finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(targetFrame12);
			}
		actionEpilog(currentTraceInfo,
				"6.1.3",
				"Set CategorizedScorecard.Categories(param.categorycount).IsUrgent",
				sourceContext12,
				targetContext17);

// 6.1.4.  Set CategorizedScorecard.Categories(param.categorycount).ActionItemDetails(param.actioncount).IsUrgent
		ClipboardPage sourceContext13 = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage targetContext18 = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(currentTraceInfo,
				"6.1.4",
				"Set CategorizedScorecard.Categories(param.categorycount).ActionItemDetails(param.actioncount).IsUrgent",
				sourceContext13,
				targetContext18);
		boolean detailUrgentValue = false;
			PRStackFrame sourceFrame13 = null;
			try {
			sourceFrame13 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = sourceFrame13.getStepPage();
			detailUrgentValue = true;
			}
			finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(sourceFrame13);
			}
		PRStackFrame targetFrame13 = null;
			try {
			targetFrame13 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = targetFrame13.getStepPage();
			// Same approach one level deeper; categorycount 3 with actioncount 2 gives the
			// reference ".Categories(3).ActionItemDetails(2).IsUrgent".
			pega.setViaPropRef(new StringBuilder(".Categories(").append(tools.getParamAsInteger('T',"categorycount")).append(").ActionItemDetails(").append(tools.getParamAsInteger('T',"actioncount")).append(").IsUrgent").toString(), new String[]{"","","Categories",String.valueOf(tools.getParamAsInteger('T',"categorycount")),"ActionItemDetails",String.valueOf(tools.getParamAsInteger('T',"actioncount")),"IsUrgent",""}, pega.findPageWithException("CategorizedScorecard", "PegaAES-Data-Scorecard-Snapshot"), detailUrgentValue, "sTN", false, true);
			}
			finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(targetFrame13);
			}
		actionEpilog(currentTraceInfo,
				"6.1.4",
				"Set CategorizedScorecard.Categories(param.categorycount).ActionItemDetails(param.actioncount).IsUrgent",
				sourceContext13,
				targetContext18);
		return 0;
	} 

	/**
	 * Return codes checked by each caller's switch: 0 continue, 1 leave the current loop, 2 end
	 * the transform; the helpers return the matching literal numbers.
	 */
	private static final int CODE_CONTINUE = 0;

	private static final int CODE_EXIT_ITERATION = 1;

	private static final int CODE_EXIT_MODEL = 2;
	/**
	 * Returned by getMetadata as the same shared map on every call; it holds one entry.
	 */
	private static final Map oMetaData = new HashMap(1);
	static {
		oMetaData.put(".pyCallSuperClassModel", "true");
	}
	@Override
	public Map getMetadata() { return oMetaData; }
	@Override
	public void fuaInit() {}
	@Override
	public void fuaDestroy() {}
	/**
	 * Returned by getUsedRules; the array names a single rule.
	 */
	private static final String[] oDependencies = new String[]{
		"Rule-Obj-Model:SETURGENTFLAG"
	};
	private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[]{
		new DependentRuleInfo("SETURGENTFLAG", "Rule-Obj-Model", "PEGAAES-DATA-SCORECARD-SNAPSHOT", false, "", "PegaAES", "09-01-01", "RULE-OBJ-MODEL PEGAAES-DATA-SCORECARD-SNAPSHOT SETURGENTFLAG #20210617T022648.793 GMT", "!SETURGENTFLAG", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 410792071)
	};
	@Override
	public String[] getUsedRules() { return oDependencies; }
	@Override
	public DependentRuleInfo[] getDependentRuleInfos() { return oDependentRuleInfos; }
	public static String getFUAContentHash() { return "0eb02a8bb74c07d50abc9184250c269e"; }
	@Override
	public String getDefinitionAppliesToClass() { return "PegaAES-Data-Scorecard-Snapshot"; }
	@Override
	public String getAspect() { return "Model"; }
	@Override
	public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
		return oTraceInfo;
	}
	public static String[] getRuleSetForUnqualifiedVersion() {
		// Static, so it reads the class-wide oTraceInfo and returns a two-element array of its
		// rule set name and version.
		return new String[]{oTraceInfo.getRuleSetName(),oTraceInfo.getRuleSetVersion()};
	}
	@Override
	public void cleanForReuse(PegaAPI aContext) {
		// Rebinds both API fields to the new context and clears per-run state, so a reused
		// instance does not start with the previous run's step page; the constructor runs the same
		// reset.
		tools = aContext;
		pega = aContext;
		myStepPage = null;
		pz_CurrentRuleKey = "";
	}

	String pz_CurrentRuleKey = "";

	public ra_model_seturgentflag_e4397c5e7b7f4c680406610061f80d25(PegaAPI aContext)
	{
		cleanForReuse(aContext);
	}

	/**
	 * Current step page shared by all helpers; each frame push assigns it, and each pop in a
	 * finally restores it.
	 */
	private ClipboardPage myStepPage;

	/**
	 * Pre-split forms of the relative references used in when_3: slot 2 is the list name, slot 3
	 * the index keyword <append> or <last> and slot 4 the property name, matching the strings
	 * passed alongside them.
	 */
	public static final String[] pRef_27 = new String[]{"", "", "pxResults", "<append>", "CurrentWeekKPIPerActionItem", ""};
	public static final String[] pRef_33 = new String[]{"", "", "pxResults", "<last>", "pyActionName", ""};
	public static final String[] pRef_35 = new String[]{"", "", "pxResults", "<last>", "pxObjClass", ""};
	public static final String[] pRef_30 = new String[]{"", "", "pxResults", "<last>", "pyCategory", ""};
	/**
	 * Property readers built once and shared by all instances; each resolves its named scalar
	 * against the page passed in, which in every call above is the current myStepPage.
	 */
	private static final ScalarValueQuery scalarValueQuery_12 = FUAUtil.createQueryBuilder().scalarProperty("pyLabel").buildScalarValueQuery();
	private static final ScalarValueQuery scalarValueQuery_26 = FUAUtil.createQueryBuilder().scalarProperty("CurrentWeekKPIPerActionItem").buildScalarValueQuery();
	private static final PropertyQuery propertyQuery_3 = FUAUtil.createQueryBuilder().pageList("pxResults",1).ifPresent().buildPropertyQuery();

	private static final ScalarValueQuery scalarValueQuery_21 = FUAUtil.createQueryBuilder().scalarProperty("KPIType").buildScalarValueQuery();
	private static final ScalarValueQuery scalarValueQuery_43 = FUAUtil.createQueryBuilder().scalarProperty("pyActionName").buildScalarValueQuery();
	private static final ScalarValueQuery scalarValueQuery_40 = FUAUtil.createQueryBuilder().scalarProperty("pyCategory").buildScalarValueQuery();
	private static final PropertyQuery propertyQuery_5 = FUAUtil.createQueryBuilder().pageList("pxResults",1).buildPropertyQuery();

	private static final ScalarValueQuery scalarValueQuery_17 = FUAUtil.createQueryBuilder().scalarProperty("ProblemCorrelation").buildScalarValueQuery();
	/**
	 * Rule identity used for tracing in perform and in every helper's prolog and epilog, and
	 * returned by the two unqualified-version accessors.
	 */
	private static final RuleTraceInfo oTraceInfo = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-DATA-SCORECARD-SNAPSHOT SETURGENTFLAG #20210617T022648.793 GMT", "PegaAES-Data-Scorecard-Snapshot SetUrgentFlag", "PegaAES", "09-01-01", "20210617T022648.793 GMT");
}
