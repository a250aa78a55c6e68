/*
 * Builds the client action that opens the attachments view. It works in one of two ways: directly
 * for the current request, or by writing Java source that does the same work. A null pyGenJava
 * selects the runtime path. That path appends the literal request URI and primary page name,
 * registers an openUrlInWindow action page, and sets fixed parameters on the auto-stream action
 * request. Otherwise the same steps are written out as Java source text through the
 * FirstUseAssembler held by pyGenJava. The opening and closing text of the action is shared by
 * both paths.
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

public class pzActionViewAttachments_080501__2360778072246831789 extends pega_uiengine_pzcontrol implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);
	/**
	 * Function entry point. aArgs[0] must be a non-null Boolean because it is unboxed, and
	 * aArgs[1] may be null to select the runtime path. The result is always null.
	 */
	public Object invoke(Object[] aArgs) throws Exception
	{
		pzActionViewAttachments08_05_01((Boolean)aArgs[0], (ClipboardPage)aArgs[1]);
		return null;
	}

	public static final void pzActionViewAttachments08_05_01(boolean bIsNavigationAction, ClipboardPage pyGenJava)
	{
		PRThread thrHandle = ThreadContainer.get();
		PublicAPI tools           = thrHandle.getPublicAPI();
		// Stays null on the runtime path, so every append helper there receives a null assembler.
		FirstUseAssembler assembler = null;		
		boolean isRunTime = true;	
		String primaryPageName = tools.getPrimaryPage().getTopLevelPage().getName();
		if(pyGenJava!=null)
		{
			// Design-time output needs a FirstUseAssembler under pyFUAInstance, because the
			// addCode calls below use it without a null check.
			assembler = (FirstUseAssembler)pyGenJava.getObject("pyFUAInstance");
			isRunTime = false;
		}
		// Both paths append this query string, then the primary page name, then &PageName= and the
		// name again.
		String constantURLParams = "?pyActivity=HistoryAndAttachments&HistoryOrAttach=Attach&CustomFrameName=historyFrame&pzPrimaryPageName=";
		// With request URI U and primary page P, the runtime pieces join as ["openUrlInWindow",
		// ["U?pyActivity=HistoryAndAttachments&HistoryOrAttach=Attach&CustomFrameName=historyFrame&pzPrimaryPageName=P&PageName=P","HistoryAndAttachments","","",":event"]
		// followed by one more ] for a navigation action.
		pzActionAppendConstant("[\"openUrlInWindow\", [\"",assembler);
		if(isRunTime)
		{
			// Runtime appends values already computed for this request.
			pzActionAppendConstant(tools.findPage("pxThread").getString("pxReqURI"),assembler);
			pzActionAppendConstant(constantURLParams,assembler);
			pzActionAppendConstant(primaryPageName,assembler);
			pzActionAppendConstant("&PageName=",assembler);
			pzActionAppendConstant(primaryPageName,assembler);
			// Any exception from the lookup or the registration is discarded, so the closing text
			// and the action request below are still produced.
			try
			{
				ClipboardPage actionAPI = ((PegaAPI)tools).getUIEngine().getUIActionPage("openUrlInWindow");
				actionAPI.getPage("pyActionAPI").putString("pyActivity","HistoryAndAttachments");
				((PegaAPI)tools).getUIEngine().getUIAction(actionAPI).register();
				// Removes the temporary action page once it has been registered.
				actionAPI.removeFromClipboard();
			}
			catch (Exception e){}
		}
		else
		{
			// Design time appends the Java expression text rather than its value, using the string
			// helper instead of the constant helper.
			pzActionAppendString("tools.findPage(\"pxThread\").getString(\"pxReqURI\")",assembler);
			pzActionAppendConstant(constantURLParams,assembler);
			pzActionAppendString("tools.getPrimaryPage().getTopLevelPage().getName()",assembler);
			pzActionAppendConstant("&PageName=",assembler);
			pzActionAppendString("tools.getPrimaryPage().getTopLevelPage().getName()",assembler);
			// The emitted braces give actionAPI its own scope, so it cannot clash with other
			// emitted locals.
			assembler.addCode("{try{");
			assembler.addCode("ClipboardPage actionAPI = ((PegaAPI)tools).getUIEngine().getUIActionPage(\"openUrlInWindow\");");
			assembler.addCode("actionAPI.getPage(\"pyActionAPI\").putString(\"pyActivity\",\"HistoryAndAttachments\");");
			assembler.addCode("((PegaAPI)tools).getUIEngine().getUIAction(actionAPI).register();");
			assembler.addCode("actionAPI.removeFromClipboard();");
			assembler.addCode("}catch(Exception e){}}");
		}
		// Closes the inner array. The outer bracket from the first append is closed only for a
		// navigation action.
		pzActionAppendConstant("\",\"HistoryAndAttachments\",\"\",\"\",\":event\"]",assembler);
		if(bIsNavigationAction)
			pzActionAppendConstant("]",assembler);
		// The fixed parameters repeat the URL's query values and add target=popup.
		if(isRunTime)
		{
			IAutoStreamRuntime pzAuto = null;
			IActionRequest actionRequest = null;
			pzAuto = ((PegaStreamAPI)tools).getAutoStreamRuntime();
			actionRequest = pzAuto.getActionRequest();
			actionRequest.registerFixedParameter("pyActivity","HistoryAndAttachments");
			actionRequest.registerFixedParameter("HistoryOrAttach","Attach");
			actionRequest.registerFixedParameter("CustomFrameName","historyFrame");
			actionRequest.registerFixedParameter("pzPrimaryPageName",primaryPageName);
			actionRequest.registerFixedParameter("PageName",primaryPageName);
			actionRequest.registerFixedParameter("target","popup");
			pzAuto.registerActionRequest(actionRequest);
		}
		else
		{
			// The emitted block refers to tools and pzAuto by name, so both must be in scope where
			// the text is placed. The braces keep primaryPageName and actionRequest local.
			pzActionAppendln("{",assembler,false,false);
			pzActionAppendln("String primaryPageName = tools.getPrimaryPage().getTopLevelPage().getName();",assembler,false,false);
			pzActionAppendln("com.lanritec.belvarex.priv.runtime.IActionRequest actionRequest = pzAuto.getActionRequest();",assembler,true,false);
			pzActionAppendln("actionRequest.registerFixedParameter(\"pyActivity\", \"HistoryAndAttachments\");",assembler,false,false);
			pzActionAppendln("actionRequest.registerFixedParameter(\"HistoryOrAttach\", \"Attach\");",assembler,false,false);
			pzActionAppendln("actionRequest.registerFixedParameter(\"CustomFrameName\", \"historyFrame\");",assembler,false,false);
			pzActionAppendln("actionRequest.registerFixedParameter(\"pzPrimaryPageName\", primaryPageName);",assembler,false,false);
			pzActionAppendln("actionRequest.registerFixedParameter(\"PageName\", primaryPageName);",assembler,false,false);	
			pzActionAppendln("actionRequest.registerFixedParameter(\"target\", \"popup\");",assembler,false,false);			
			pzActionAppendln("pzAuto.registerActionRequest(actionRequest);",assembler,false,false);	
			pzActionAppendln("}",assembler,false,true);	
		}
	}

	private final static String[] pzMetadataString = { "pzActionViewAttachments", "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONVIEWATTACHMENTS #20200708T054120.849 GMT", "08-05-01", "20200708T054120.849 GMT", "Pega-UIEngine", "Final" };
	public final String[] pzGetMetaData()
	{
		// Returns the stored array itself, not a copy.
		return pzMetadataString;
	}
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		// Returns the fifth and then the third metadata entries in a fresh array, so callers
		// cannot alter the stored metadata through it.
		return new String[]{ pzMetadataString[4], pzMetadataString[2] };
	}
}
