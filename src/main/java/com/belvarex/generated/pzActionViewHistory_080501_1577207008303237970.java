/*
 * Builds the client action that opens the history view, in the History mode of the same
 * HistoryAndAttachments activity. With a null pyGenJava it works at once: it appends the literal
 * request URI and page name, registers an openUrlInWindow action page, and sets fixed parameters
 * on the auto-stream action request. Given a pyGenJava, it writes equivalent Java source through
 * that page's FirstUseAssembler. The text that opens and closes the action is the same in both
 * modes.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.IActionRequest;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class pzActionViewHistory_080501_1577207008303237970 extends pega_uiengine_pzcontrol implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);
	/**
	 * aArgs[0] is unboxed and so must not be null. A null aArgs[1] means runtime mode. The method
	 * always returns null.
	 */
	public Object invoke(Object[] aArgs) throws Exception
	{
		pzActionViewHistory08_05_01((Boolean)aArgs[0], (ClipboardPage)aArgs[1]);
		return null;
	}

	public static final void pzActionViewHistory08_05_01(boolean bIsNavigationAction, ClipboardPage pyGenJava)
	{	
		PRThread thrHandle = ThreadContainer.get();
		PublicAPI tools           = thrHandle.getPublicAPI();
		// Remains null at runtime, and the append helpers are then called with null.
		FirstUseAssembler assembler = null;		
		boolean isRunTime = true;	
		String primaryPageName = tools.getPrimaryPage().getTopLevelPage().getName();
		if(pyGenJava!=null)
		{
			// The design-time branch uses this assembler directly in addCode, so pyFUAInstance
			// must hold one.
			assembler = (FirstUseAssembler)pyGenJava.getObject("pyFUAInstance");
			isRunTime = false;
		}
		// The primary page name follows pzPrimaryPageName= and again &PageName=, so the URL
		// carries it twice.
		String constantURLParams = "?pyActivity=HistoryAndAttachments&HistoryOrAttach=History&CustomFrameName=historyFrame&pzPrimaryPageName=";
		// For URI U, page P and a navigation action, the appended pieces read ["openUrlInWindow",
		// ["U?pyActivity=HistoryAndAttachments&HistoryOrAttach=History&CustomFrameName=historyFrame&pzPrimaryPageName=P&PageName=P","HistoryAndAttachments","","",":event"]].
		pzActionAppendConstant("[\"openUrlInWindow\", [\"",assembler);
		if(isRunTime)
		{
			// Appends the request URI as it is for the current request.
			pzActionAppendConstant(tools.findPage("pxThread").getString("pxReqURI"),assembler);
			pzActionAppendConstant(constantURLParams,assembler);
			pzActionAppendConstant(primaryPageName,assembler);
			pzActionAppendConstant("&PageName=",assembler);
			pzActionAppendConstant(primaryPageName,assembler);
			// Failures while looking up or registering the action page are swallowed, so the
			// output and the parameter registration still happen.
			try
			{
				ClipboardPage actionAPI = ((PegaAPI)tools).getUIEngine().getUIActionPage("openUrlInWindow");
				actionAPI.getPage("pyActionAPI").putString("pyActivity","HistoryAndAttachments");
				((PegaAPI)tools).getUIEngine().getUIAction(actionAPI).register();
				// Registration is done before the page is taken off the clipboard.
				actionAPI.removeFromClipboard();
			}
			catch (Exception e){}
		}
		else
		{
			// Passes source text that computes the URI, so the value is resolved wherever that
			// text runs.
			pzActionAppendString("tools.findPage(\"pxThread\").getString(\"pxReqURI\")",assembler);
			pzActionAppendConstant(constantURLParams,assembler);
			pzActionAppendString("tools.getPrimaryPage().getTopLevelPage().getName()",assembler);
			pzActionAppendConstant("&PageName=",assembler);
			pzActionAppendString("tools.getPrimaryPage().getTopLevelPage().getName()",assembler);
			// Wraps the emitted statements in their own block and try, mirroring the runtime
			// branch.
			assembler.addCode("{try{");
			assembler.addCode("ClipboardPage actionAPI = ((PegaAPI)tools).getUIEngine().getUIActionPage(\"openUrlInWindow\");");
			assembler.addCode("actionAPI.getPage(\"pyActionAPI\").putString(\"pyActivity\",\"HistoryAndAttachments\");");
			assembler.addCode("((PegaAPI)tools).getUIEngine().getUIAction(actionAPI).register();");
			assembler.addCode("actionAPI.removeFromClipboard();");
			assembler.addCode("}catch(Exception e){}}");
		}
		// Ends the inner argument array. The outer one is closed below only when
		// bIsNavigationAction is true.
		pzActionAppendConstant("\",\"HistoryAndAttachments\",\"\",\"\",\":event\"]",assembler);
		if(bIsNavigationAction)
			pzActionAppendConstant("]",assembler);
		// These parameters match the query string values and add target=popup.
		if(isRunTime)
		{
			IAutoStreamRuntime pzAuto = null;
			IActionRequest actionRequest = null;
			pzAuto = ((PegaStreamAPI)tools).getAutoStreamRuntime();
			actionRequest = pzAuto.getActionRequest();
			actionRequest.registerFixedParameter("pyActivity","HistoryAndAttachments");
			actionRequest.registerFixedParameter("HistoryOrAttach","History");
			actionRequest.registerFixedParameter("CustomFrameName","historyFrame");
			actionRequest.registerFixedParameter("pzPrimaryPageName",primaryPageName);
			actionRequest.registerFixedParameter("PageName",primaryPageName);
			actionRequest.registerFixedParameter("target","popup");
			pzAuto.registerActionRequest(actionRequest);
		}
		else
		{
			// The emitted code expects variables named tools and pzAuto in scope. Its enclosing
			// braces confine the locals it declares.
			pzActionAppendln("{",assembler,false,false);
			pzActionAppendln("String primaryPageName = tools.getPrimaryPage().getTopLevelPage().getName();",assembler,false,false);
			pzActionAppendln("com.lanritec.belvarex.priv.runtime.IActionRequest actionRequest = pzAuto.getActionRequest();",assembler,true,false);
			pzActionAppendln("actionRequest.registerFixedParameter(\"pyActivity\", \"HistoryAndAttachments\");",assembler,false,false);
			pzActionAppendln("actionRequest.registerFixedParameter(\"HistoryOrAttach\", \"History\");",assembler,false,false);
			pzActionAppendln("actionRequest.registerFixedParameter(\"CustomFrameName\", \"historyFrame\");",assembler,false,false);
			pzActionAppendln("actionRequest.registerFixedParameter(\"pzPrimaryPageName\", primaryPageName);",assembler,false,false);
			pzActionAppendln("actionRequest.registerFixedParameter(\"PageName\", primaryPageName);",assembler,false,false);	
			pzActionAppendln("actionRequest.registerFixedParameter(\"target\", \"popup\");",assembler,false,false);			
			pzActionAppendln("pzAuto.registerActionRequest(actionRequest);",assembler,false,false);	
			pzActionAppendln("}",assembler,false,true);
		}
	}

	private final static String[] pzMetadataString = { "pzActionViewHistory", "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONVIEWHISTORY #20200708T054120.905 GMT", "08-05-01", "20200708T054120.905 GMT", "Pega-UIEngine", "Final" };
	public final String[] pzGetMetaData()
	{
		// Hands out the shared metadata array, not a copy.
		return pzMetadataString;
	}
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		// Copies the fifth and third metadata entries, in that order, into a new array.
		return new String[]{ pzMetadataString[4], pzMetadataString[2] };
	}
}
