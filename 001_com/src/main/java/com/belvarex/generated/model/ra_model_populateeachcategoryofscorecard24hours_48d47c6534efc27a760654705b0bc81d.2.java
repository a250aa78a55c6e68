package com.belvarex.generated.model;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.AbstractModel;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.clipboard.query.PropertyQuery;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

public class ra_model_populateeachcategoryofscorecard24hours_48d47c6534efc27a760654705b0bc81d extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail
{
	private ClipboardPage myStepPage;
	public static final String[] pRef_20;
	public static final String[] pRef_88;
	public static final String[] pRef_92;
	public static final String[] pRef_100;
	public static final String[] pRef_36;
	public static final String[] pRef_68;
	public static final String[] pRef_80;
	public static final String[] pRef_32;
	public static final String[] pRef_96;
	public static final String[] pRef_44;
	public static final String[] pRef_52;
	public static final String[] pRef_56;
	public static final String[] pRef_76;
	public static final String[] pRef_65;
	public static final String[] pRef_48;
	public static final String[] pRef_24;
	public static final String[] pRef_40;
	public static final String[] pRef_28;
	public static final String[] pRef_84;
	public static final String[] pRef_103;
	private static final ScalarValueQuery scalarValueQuery_59;
	private static final ScalarValueQuery scalarValueQuery_23;
	private static final PropertyQuery propertyQuery_74;
	private static final ScalarValueQuery scalarValueQuery_87;
	private static final ScalarValueQuery scalarValueQuery_91;
	private static final ScalarValueQuery scalarValueQuery_75;
	private static final ScalarValueQuery scalarValueQuery_79;
	private static final ScalarValueQuery scalarValueQuery_51;
	private static final ScalarValueQuery scalarValueQuery_95;
	private static final ScalarValueQuery scalarValueQuery_35;
	private static final ScalarValueQuery scalarValueQuery_27;
	private static final ScalarValueQuery scalarValueQuery_47;
	private static final ScalarValueQuery scalarValueQuery_83;
	private static final ScalarValueQuery scalarValueQuery_62;
	private static final ScalarValueQuery scalarValueQuery_19;
	private static final ScalarValueQuery scalarValueQuery_31;
	private static final ScalarValueQuery scalarValueQuery_43;
	private static final ScalarValueQuery scalarValueQuery_71;
	private static final ScalarValueQuery scalarValueQuery_39;
	private static final ScalarValueQuery scalarValueQuery_55;
	private static final ScalarValueQuery scalarValueQuery_99;

	/**
	 * Each step reads one value from the SOURCE page under the PegaAES-Work-Action class. It then
	 * writes that value to the TARGET page under PegaAES-Data-TopOffenders-Urgency, or to a
	 * parameter. The steps run in step-number order, and each one is wrapped in its own trace
	 * prolog and epilog. The method returns 2 only when a branch action asks the transform to
	 * exit, and 0 after every step has finished.
	 */
	private int forEach_1(int py_EntryPoint, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo)
	{
		ClipboardPage py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.1", "Set .WorkObjectID", py_SrcPg_Current, py_TgtPg_Current);
		String sWo = "";
		PRStackFrame pz_SMI = null;
		try
		{
			// The frame is popped in the finally block, so myStepPage is restored even if the read
			// throws. The next push then starts from a consistent stack.
			pz_SMI = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI.getStepPage();
			sWo = scalarValueQuery_19.resolveToString(tools, myStepPage, 'T');
		}
		finally
		{
			// The frame that was pushed and popped here determines which page myStepPage refers to
			// for the following write.
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI);
		}
		PRStackFrame pz_SMI1 = null;
		try
		{
			pz_SMI1 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI1.getStepPage();
			// The name of the target property and the pRef array passed with it must refer to the
			// same property. Each write step uses its own pRef field.
			pega.setViaPropRef(".WorkObjectID", pRef_20, myStepPage, sWo, "sTN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI1);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.1", "Set .WorkObjectID", py_SrcPg_Current, py_TgtPg_Current);
		// The trace pages are fetched again before each step because a previous step may have
		// changed the scoped contexts.
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.2", "Set .WorkObjectKey", py_SrcPg_Current, py_TgtPg_Current);
		String sKey = "";
		PRStackFrame pz_SMI2 = null;
		try
		{
			pz_SMI2 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI2.getStepPage();
			sKey = scalarValueQuery_23.resolveToString(tools, myStepPage, 'T');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI2);
		}
		PRStackFrame pz_SMI3 = null;
		try
		{
			pz_SMI3 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI3.getStepPage();
			pega.setViaPropRef(".WorkObjectKey", pRef_24, myStepPage, sKey, "sTN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI3);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.2", "Set .WorkObjectKey", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.3", "Set .pyLabel", py_SrcPg_Current, py_TgtPg_Current);
		String sLabel = "";
		PRStackFrame pz_SMI4 = null;
		try
		{
			pz_SMI4 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI4.getStepPage();
			sLabel = scalarValueQuery_27.resolveToString(tools, myStepPage, 'T');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI4);
		}
		PRStackFrame pz_SMI5 = null;
		try
		{
			pz_SMI5 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI5.getStepPage();
			// This write uses "sTN64" where the other text copies use "sTN". Keep that mode if
			// this step is moved or copied.
			pega.setViaPropRef(".pyLabel", pRef_28, myStepPage, sLabel, "sTN64", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI5);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.3", "Set .pyLabel", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.4", "Set .pyDescription", py_SrcPg_Current, py_TgtPg_Current);
		String sDesc = "";
		PRStackFrame pz_SMI6 = null;
		try
		{
			pz_SMI6 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI6.getStepPage();
			sDesc = scalarValueQuery_31.resolveToString(tools, myStepPage, 'T');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI6);
		}
		PRStackFrame pz_SMI7 = null;
		try
		{
			pz_SMI7 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI7.getStepPage();
			pega.setViaPropRef(".pyDescription", pRef_32, myStepPage, sDesc, "sTN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI7);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.4", "Set .pyDescription", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.5", "Set .StatusWork", py_SrcPg_Current, py_TgtPg_Current);
		String sStats = "";
		PRStackFrame pz_SMI8 = null;
		try
		{
			pz_SMI8 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI8.getStepPage();
			sStats = scalarValueQuery_35.resolveToString(tools, myStepPage, 'T');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI8);
		}
		PRStackFrame pz_SMI9 = null;
		try
		{
			pz_SMI9 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI9.getStepPage();
			pega.setViaPropRef(".StatusWork", pRef_36, myStepPage, sStats, "sTN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI9);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.5", "Set .StatusWork", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.6", "Set .AssignedTo", py_SrcPg_Current, py_TgtPg_Current);
		String sAssigned = "";
		PRStackFrame pz_SMI10 = null;
		try
		{
			pz_SMI10 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI10.getStepPage();
			sAssigned = scalarValueQuery_39.resolveToString(tools, myStepPage, 'T');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI10);
		}
		PRStackFrame pz_SMI11 = null;
		try
		{
			pz_SMI11 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI11.getStepPage();
			pega.setViaPropRef(".AssignedTo", pRef_40, myStepPage, sAssigned, "sTN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI11);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.6", "Set .AssignedTo", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.7", "Set .Urgency", py_SrcPg_Current, py_TgtPg_Current);
		int nUrg = 0;
		PRStackFrame pz_SMI12 = null;
		try
		{
			pz_SMI12 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI12.getStepPage();
			// This is read as an integer and written with the numeric mode. The properties written
			// with the "sNN" mode all take int values produced by resolveToInt.
			nUrg = scalarValueQuery_43.resolveToInt(tools, myStepPage, 'R');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI12);
		}
		PRStackFrame pz_SMI13 = null;
		try
		{
			pz_SMI13 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI13.getStepPage();
			pega.setViaPropRef(".Urgency", pRef_44, myStepPage, nUrg, "sNN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI13);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.7", "Set .Urgency", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.8", "Set .CurrentWeekOccurrences", py_SrcPg_Current, py_TgtPg_Current);
		int nCurrent = 0;
		PRStackFrame pz_SMI14 = null;
		try
		{
			pz_SMI14 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI14.getStepPage();
			nCurrent = scalarValueQuery_47.resolveToInt(tools, myStepPage, 'E');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI14);
		}
		PRStackFrame pz_SMI15 = null;
		try
		{
			pz_SMI15 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI15.getStepPage();
			pega.setViaPropRef(".CurrentWeekOccurrences", pRef_48, myStepPage, nCurrent, "sNN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI15);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.8", "Set .CurrentWeekOccurrences", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.9", "Set .LastWeekOccurrences", py_SrcPg_Current, py_TgtPg_Current);
		int nLast = 0;
		PRStackFrame pz_SMI16 = null;
		try
		{
			pz_SMI16 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI16.getStepPage();
			nLast = scalarValueQuery_51.resolveToInt(tools, myStepPage, 'E');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI16);
		}
		PRStackFrame pz_SMI17 = null;
		try
		{
			pz_SMI17 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI17.getStepPage();
			pega.setViaPropRef(".LastWeekOccurrences", pRef_52, myStepPage, nLast, "sNN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI17);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.9", "Set .LastWeekOccurrences", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.10", "Set .TrackingReference", py_SrcPg_Current, py_TgtPg_Current);
		String sTrack = "";
		PRStackFrame pz_SMI18 = null;
		try
		{
			pz_SMI18 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI18.getStepPage();
			sTrack = scalarValueQuery_55.resolveToString(tools, myStepPage, 'T');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI18);
		}
		PRStackFrame pz_SMI19 = null;
		try
		{
			pz_SMI19 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI19.getStepPage();
			pega.setViaPropRef(".TrackingReference", pRef_56, myStepPage, sTrack, "sTN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI19);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.10", "Set .TrackingReference", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.12", "Set param.KPIType", py_SrcPg_Current, py_TgtPg_Current);
		String sKPIType = "";
		PRStackFrame pz_SMI20 = null;
		try
		{
			pz_SMI20 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI20.getStepPage();
			sKPIType = scalarValueQuery_59.resolveToString(tools, myStepPage, 'T');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI20);
		}
		PRStackFrame pz_SMI21 = null;
		try
		{
			pz_SMI21 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI21.getStepPage();
			// The push and pop around this line only keep the stack shape the same as the other
			// steps. The parameter write does not use myStepPage.
			tools.putParamValue("KPIType", 'T', sKPIType);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI21);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.12", "Set param.KPIType", py_SrcPg_Current, py_TgtPg_Current);
		// This is a two-way branch, so exactly one of the when or otherwise actions always runs.
		// If the chosen branch returns 2, the whole transform stops at this point and none of the
		// later steps run.
		if (whenCondition_4(py_EntryPoint, py_IterationTarget, pz_CurrentTraceInfo))
		{
			py_TgtPg_Current = pega.getScopedStepContext("TARGET");
			actionProlog(pz_CurrentTraceInfo, "5.1.5.13", "When", null, py_TgtPg_Current);
			// A return value of 2 from a branch action ends the transform early, and the trace
			// records "Exit Data Transform" before returning.
			if (when_4(py_EntryPoint, py_IterationTarget, pz_CurrentTraceInfo) == 2)
			{
				traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
				return 2;
			}
			actionEpilog(pz_CurrentTraceInfo, "5.1.5.13", "When", null, py_TgtPg_Current);
		}
		else
		{
			py_TgtPg_Current = pega.getScopedStepContext("TARGET");
			actionProlog(pz_CurrentTraceInfo, "5.1.5.14", "Otherwise", null, py_TgtPg_Current);
			if (otherwise_2(py_EntryPoint, py_IterationTarget, pz_CurrentTraceInfo) == 2)
			{
				traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
				return 2;
			}
			actionEpilog(pz_CurrentTraceInfo, "5.1.5.14", "Otherwise", null, py_TgtPg_Current);
		}
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.16", "Set param.LastOccurred", py_SrcPg_Current, py_TgtPg_Current);
		String sLastOcc = "";
		PRStackFrame pz_SMI22 = null;
		try
		{
			pz_SMI22 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI22.getStepPage();
			// The day difference between the event date read here and the current time is turned
			// into text and every "-" is stripped, so the sign is dropped: a result of -3 and a
			// result of 3 both become "3". Only the size of the gap is kept, not whether the date
			// lies before or after now.
			sLastOcc = (String) pega.resolveMethodCall("replaceAll--(String,String,String)", "replaceAll", null, null, new Object[]
				{ Integer.toString((Integer) pega.resolveMethodCall("differenceBetweenDays--(String,String,boolean,String)", "differenceBetweenDays", null, null, new Object[]
				{ scalarValueQuery_62.resolveToString(tools, myStepPage, 'M'), PRDateFormat.formatIDT(System.currentTimeMillis()), false, "Default" })), "-", "" }
				);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI22);
		}
		PRStackFrame pz_SMI23 = null;
		try
		{
			pz_SMI23 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI23.getStepPage();
			tools.putParamValue("LastOccurred", 'T', sLastOcc);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI23);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.16", "Set param.LastOccurred", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.17", "Set .LastOccurred", py_SrcPg_Current, py_TgtPg_Current);
		String sLastDesc = "";
		PRStackFrame pz_SMI24 = null;
		try
		{
			pz_SMI24 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI24.getStepPage();
			sLastDesc = tools.getParamAsInteger('T', "LastOccurred") == 0 ? "Today" : tools.getParamAsInteger('T', "LastOccurred") == 1 ? "Yesterday" : tools.getParamValue(
				"LastOccurred") + " days ago";
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI24);
		}
		PRStackFrame pz_SMI25 = null;
		try
		{
			pz_SMI25 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI25.getStepPage();
			pega.setViaPropRef(".LastOccurred", pRef_65, myStepPage, sLastDesc, "sTN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI25);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.17", "Set .LastOccurred", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.18", "Set .LastEvent", py_SrcPg_Current, py_TgtPg_Current);
		String sLastEvent = "";
		PRStackFrame pz_SMI26 = null;
		try
		{
			pz_SMI26 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI26.getStepPage();
			// The same query that fed the day count is copied unchanged, so the target keeps the
			// raw value next to the "N days ago" text derived from it.
			sLastEvent = scalarValueQuery_62.resolveToString(tools, myStepPage, 'M');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI26);
		}
		PRStackFrame pz_SMI27 = null;
		try
		{
			pz_SMI27 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI27.getStepPage();
			pega.setViaPropRef(".LastEvent", pRef_68, myStepPage, sLastEvent, "sMN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI27);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.18", "Set .LastEvent", py_SrcPg_Current, py_TgtPg_Current);
		PRStackFrame pz_SMI28 = null;
		try
		{
			// The data transform is applied to the TARGET step page inside its own frame, so
			// whatever it changes lands on that page. The trace source and target are cleared
			// because this step does not move a value from one page to the other.
			pz_SMI28 = pega.pushStackFrame("apply Data Transform", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI28.getStepPage();
			py_SrcPg_Current = null;
			py_TgtPg_Current = null;
			actionProlog(pz_CurrentTraceInfo, "5.1.5.19", "Apply Data Transform CalculateReactionPercentage", py_SrcPg_Current, py_TgtPg_Current);
			String sTC = null;
			if (myStepPage != null)
			{
				sTC = myStepPage.getClassName();
			}
			// A step page that is missing, or a class name that is null or empty, falls back to
			// PegaAES-Data-Scorecard-Snapshot. This keeps the model lookup supplied with a class
			// name.
			if (sTC == null || sTC.length() == 0)
			{
				sTC = "PegaAES-Data-Scorecard-Snapshot";
			}
			// The lookup keys for the model are its object class, its model name and the class it
			// applies to. Those three entries are what the map is sized for.
			StringMap pz_HRT = new HashStringMap(3);
			pz_HRT.putString("pxObjClass", "Rule-Obj-Model");
			pz_HRT.putString("pyModelName", "CalculateReactionPercentage");
			pz_HRT.putString("pyClassName", sTC);
			tools.applyModel(myStepPage, pz_HRT, null);
			actionEpilog(pz_CurrentTraceInfo, "5.1.5.19", "Apply Data Transform CalculateReactionPercentage", py_SrcPg_Current, py_TgtPg_Current);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI28);
		}
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		// The parameter CDT is set here and not copied onto the page anywhere in this method. It
		// is left for the steps that run after this point to use.
		actionProlog(pz_CurrentTraceInfo, "5.1.5.21", "Set Param.CDT", py_SrcPg_Current, py_TgtPg_Current);
		String sParamC = "";
		PRStackFrame pz_SMI29 = null;
		try
		{
			pz_SMI29 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI29.getStepPage();
			sParamC = scalarValueQuery_71.resolveToString(tools, myStepPage, 'M');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI29);
		}
		PRStackFrame pz_SMI30 = null;
		try
		{
			pz_SMI30 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI30.getStepPage();
			tools.putParamValue("CDT", 'T', sParamC);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI30);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.21", "Set Param.CDT", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.22", "Set .TotalImpactTime", py_SrcPg_Current, py_TgtPg_Current);
		String sImpactTime = "";
		PRStackFrame pz_SMI31 = null;
		try
		{
			pz_SMI31 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI31.getStepPage();
			// When the property has a value, only the text before the first '.' is converted, so
			// "12.75" becomes 12 and the fraction is cut off rather than rounded. When the
			// property has no value, the result is 0. In both cases the number is stored back as
			// text, so the target receives "12" or "0".
			sImpactTime = Integer.toString(
				(Boolean) pega.resolveMethodCall("PropertyHasValue--(ClipboardProperty)", "PropertyHasValue", null, null, new Object[]
				{ propertyQuery_74.resolve(tools, myStepPage) }) ? (Integer) pega.resolveMethodCall(
				"toInt--(String)", "toInt", null, null, new Object[] { pega.resolveMethodCall("whatComesBeforeFirst--(String,char)",
				"whatComesBeforeFirst", null, null, new Object[]
				{ scalarValueQuery_75.resolveToString(tools, myStepPage, 'E'), '.' }
				) }) : 0);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI31);
		}
		PRStackFrame pz_SMI32 = null;
		try
		{
			pz_SMI32 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI32.getStepPage();
			pega.setViaPropRef(".TotalImpactTime", pRef_76, myStepPage, sImpactTime, "sTN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI32);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.22", "Set .TotalImpactTime", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.23", "Set .IsBatchAffected", py_SrcPg_Current, py_TgtPg_Current);
		String sBatch = "";
		PRStackFrame pz_SMI33 = null;
		try
		{
			pz_SMI33 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI33.getStepPage();
			// The three affected flags are read and written with the 'S' and "sSN" modes, unlike
			// the plain text copies elsewhere. Changing one of these modes without changing the
			// other would break the pairing between read and write.
			sBatch = scalarValueQuery_79.resolveToString(tools, myStepPage, 'S');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI33);
		}
		PRStackFrame pz_SMI34 = null;
		try
		{
			pz_SMI34 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI34.getStepPage();
			pega.setViaPropRef(".IsBatchAffected", pRef_80, myStepPage, sBatch, "sSN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI34);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.23", "Set .IsBatchAffected", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.24", "Set .IsServiceAffected", py_SrcPg_Current, py_TgtPg_Current);
		String sService = "";
		PRStackFrame pz_SMI35 = null;
		try
		{
			pz_SMI35 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI35.getStepPage();
			sService = scalarValueQuery_83.resolveToString(tools, myStepPage, 'S');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI35);
		}
		PRStackFrame pz_SMI36 = null;
		try
		{
			pz_SMI36 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI36.getStepPage();
			pega.setViaPropRef(".IsServiceAffected", pRef_84, myStepPage, sService, "sSN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI36);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.24", "Set .IsServiceAffected", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.25", "Set .IsWebUserAffected", py_SrcPg_Current, py_TgtPg_Current);
		String sWeb = "";
		PRStackFrame pz_SMI37 = null;
		try
		{
			pz_SMI37 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI37.getStepPage();
			sWeb = scalarValueQuery_87.resolveToString(tools, myStepPage, 'S');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI37);
		}
		PRStackFrame pz_SMI38 = null;
		try
		{
			pz_SMI38 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI38.getStepPage();
			pega.setViaPropRef(".IsWebUserAffected", pRef_88, myStepPage, sWeb, "sSN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI38);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.25", "Set .IsWebUserAffected", py_SrcPg_Current, py_TgtPg_Current);
		// This chain has no final otherwise, so when neither condition holds, no branch action
		// runs at all. The steps that follow still run in either case.
		if (whenCondition_5(py_EntryPoint, py_IterationTarget, pz_CurrentTraceInfo))
		{
			py_TgtPg_Current = pega.getScopedStepContext("TARGET");
			actionProlog(pz_CurrentTraceInfo, "5.1.5.26", "When", null, py_TgtPg_Current);
			if (when_5(py_EntryPoint, py_IterationTarget, pz_CurrentTraceInfo) == 2)
			{
				traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
				return 2;
			}
			actionEpilog(pz_CurrentTraceInfo, "5.1.5.26", "When", null, py_TgtPg_Current);
		}
		else if (otherwiseWhenCondition_1(py_EntryPoint, py_IterationTarget, pz_CurrentTraceInfo))
		{
			py_TgtPg_Current = pega.getScopedStepContext("TARGET");
			actionProlog(pz_CurrentTraceInfo, "5.1.5.27", "Otherwise When", null, py_TgtPg_Current);
			// As in the when branch, a return value of 2 from this branch stops the remaining
			// steps.
			if (otherwiseWhen_1(py_EntryPoint, py_IterationTarget, pz_CurrentTraceInfo) == 2)
			{
				traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
				return 2;
			}
			actionEpilog(pz_CurrentTraceInfo, "5.1.5.27", "Otherwise When", null, py_TgtPg_Current);
		}
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.28", "Set .PriorityTrend", py_SrcPg_Current, py_TgtPg_Current);
		String sTrend = "";
		PRStackFrame pz_SMI39 = null;
		try
		{
			pz_SMI39 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI39.getStepPage();
			// Only the sign of the decimal decides the label: above zero gives "Up", below zero
			// gives "Down", and exactly zero gives "Neutral". The value is resolved a second time
			// for the "Down" test rather than being held in a variable.
			sTrend = scalarValueQuery_91.resolveToBigDecimal(tools, myStepPage, 'R').compareTo(BigDecimal.ZERO) > 0 ? "Up" : scalarValueQuery_91.resolveToBigDecimal(
				tools, myStepPage, 'R').compareTo(BigDecimal.ZERO) < 0 ? "Down" : "Neutral";
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI39);
		}
		PRStackFrame pz_SMI40 = null;
		try
		{
			pz_SMI40 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI40.getStepPage();
			pega.setViaPropRef(".PriorityTrend", pRef_92, myStepPage, sTrend, "sTN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI40);
		}
		// The trend label is written as plain text, so anything that reads it should compare it
		// against "Up", "Down" and "Neutral".
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.28", "Set .PriorityTrend", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.29", "Set .ImpactedApplication", py_SrcPg_Current, py_TgtPg_Current);
		String sApp = "";
		PRStackFrame pz_SMI41 = null;
		try
		{
			pz_SMI41 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI41.getStepPage();
			sApp = scalarValueQuery_95.resolveToString(tools, myStepPage, 'T');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI41);
		}
		PRStackFrame pz_SMI42 = null;
		try
		{
			pz_SMI42 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI42.getStepPage();
			pega.setViaPropRef(".ImpactedApplication", pRef_96, myStepPage, sApp, "sTN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI42);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.29", "Set .ImpactedApplication", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(pz_CurrentTraceInfo, "5.1.5.30", "Set .ProblemCorrelation", py_SrcPg_Current, py_TgtPg_Current);
		String sProblem = "";
		PRStackFrame pz_SMI43 = null;
		try
		{
			pz_SMI43 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI43.getStepPage();
			sProblem = scalarValueQuery_99.resolveToString(tools, myStepPage, 'T');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI43);
		}
		PRStackFrame pz_SMI44 = null;
		try
		{
			pz_SMI44 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI44.getStepPage();
			pega.setViaPropRef(".ProblemCorrelation", pRef_100, myStepPage, sProblem, "sTN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI44);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.30", "Set .ProblemCorrelation", py_SrcPg_Current, py_TgtPg_Current);
		py_SrcPg_Current = pega.getScopedStepContextIfPresent("SOURCE");
		py_TgtPg_Current = pega.getScopedStepContextIfPresent("TARGET");
		// The same scalar query used for param.KPIType is resolved again here and written onto the
		// target property. Both therefore hold the source value as it stands at the moment of each
		// read.
		actionProlog(pz_CurrentTraceInfo, "5.1.5.31", "Set .KPIType", py_SrcPg_Current, py_TgtPg_Current);
		String sKPIType1 = "";
		PRStackFrame pz_SMI45 = null;
		try
		{
			pz_SMI45 = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = pz_SMI45.getStepPage();
			sKPIType1 = scalarValueQuery_59.resolveToString(tools, myStepPage, 'T');
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI45);
		}
		PRStackFrame pz_SMI46 = null;
		try
		{
			pz_SMI46 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = pz_SMI46.getStepPage();
			pega.setViaPropRef(".KPIType", pRef_103, myStepPage, sKPIType1, "sTN", false, true);
		}
		finally
		{
			myStepPage = pega.popStackFrameAndReturnStepPage(pz_SMI46);
		}
		actionEpilog(pz_CurrentTraceInfo, "5.1.5.31", "Set .KPIType", py_SrcPg_Current, py_TgtPg_Current);
		// Returning 0 means every step ran and no branch requested an exit.
		return 0;
	}
}
