/*
 * Turns one UI action page into client script output by choosing, from the page's pyAction name,
 * one of the static pzAction helpers reached through the parent class. invoke unpacks a five-slot
 * argument array and calls the static method, which reads the action name and its pyActionAPI page
 * and hands a shared list to the helpers that accept one. After dispatch, any property references
 * collected in that list are registered with the change tracker of the current AJAX request, but
 * only when an AJAXTrackID parameter is present. Unrecognised action names emit a placeholder
 * opening instead of a helper's output.
 */
package com.belvarex.generated;

public class pzActionInvoke_080401_8389379048329944475 extends com.belvarex.generated.pega_uiengine_pzcontrol implements com.lanritec.belvarex.pub.runtime.Function
{


    /**
     * Slots must be, in order, the action page, the grid flag, the row-action flag, the stream
     * runtime and the localize flag; a missing slot throws ArrayIndexOutOfBoundsException, a null
     * Boolean throws NullPointerException on unboxing, and the result is always null because all
     * output goes through the stream builder.
     */
    @Override
    public Object invoke(Object aAobj[]) throws Exception {
        pzActionInvoke08_04_01(
            (com.lanritec.belvarex.pub.clipboard.ClipboardPage )aAobj[0],
            ((Boolean )aAobj[1]).booleanValue(),
            ((Boolean )aAobj[2]).booleanValue(),
            (com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime )aAobj[3],
            ((Boolean )aAobj[4]).booleanValue()
        );

        return null;
    
    }


    private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(com.belvarex.generated.pega_uiengine_pzcontrol.class);




//Function pzActionInvoke
//contains: 08_04_01
//base ruleset: Pega-UIEngine
//current ruleset: Pega-UIEngine
public static final void pzActionInvoke08_04_01(com.lanritec.belvarex.pub.clipboard.ClipboardPage UIAction, boolean bIsGrid, boolean bIsRowAction, com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime pzAuto, boolean bLocalize) {
	// The thread's public API object doubles as the stream builder; it is used below for the
	// fallback output, for reading the AJAXTrackID parameter and for resolving tracked property
	// references.
	com.lanritec.belvarex.pub.context.PRThread thrHandle = com.lanritec.belvarex.pub.context.ThreadContainer.get();
	com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit builderToolkit = (com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit)thrHandle.getPublicAPI();
	com.lanritec.belvarex.pub.clipboard.ClipboardProperty caActionAPI;

	// A null action page returns before anything is written or tracked.
	if(UIAction == null) {
		return;
	} 

	// Every branch below compares with equalsIgnoreCase, so "OPENRULE" and "openRule" select the
	// same helper.
	String pyAction = UIAction.getString("pyAction");
	com.lanritec.belvarex.pub.clipboard.ClipboardPage ActionAPI = null;
	// The pyActionAPI page is fetched before dispatch even though several branches, such as
	// addChild or editItem, never receive it.
	caActionAPI = UIAction.getProperty("pyActionAPI");
	ActionAPI = caActionAPI.getPageValue();
	// Raw list shared with the helpers that take propRefList; its entries are cast to String when
	// tracked, so only property reference strings may be added.
	java.util.ArrayList propRefList = new java.util.ArrayList();

	// The chain is tested top to bottom and stops at the first match; the grid and row-action
	// arguments carry the caller's flags, while the literal false, null and empty-string arguments
	// are fixed for each branch.
	if(pyAction.equalsIgnoreCase("openWorkByHandle")) { pzActionOpenWorkByHandle(pzAuto,ActionAPI,null,bIsRowAction,bIsGrid,false,propRefList,null); }
	else if(pyAction.equalsIgnoreCase("openRule")) { pzActionOpenRule(ActionAPI,null,bIsRowAction,bIsGrid,false,propRefList,null); }
	else if(pyAction.equalsIgnoreCase("openRuleByKeys")) { pzActionOpenRuleByKeys(ActionAPI,null,bIsRowAction,bIsGrid,false,propRefList,null); }
	else if(pyAction.equalsIgnoreCase("openRuleByClassAndName")) { pzActionOpenRuleByClassAndName(ActionAPI,null,bIsRowAction,bIsGrid,false,propRefList,null); }
	else if(pyAction.equalsIgnoreCase("nextWork")) { pzActionGetNextWork(pzAuto, ActionAPI,null,bIsRowAction,bIsGrid,false,propRefList,null); }
	else if(pyAction.equalsIgnoreCase("createWork")) { pzActionCreateNewWork(ActionAPI,null,bIsRowAction,bIsGrid,false,propRefList,pzAuto,null);}
	else if(pyAction.equalsIgnoreCase("openLanding")) { pzActionOpenLanding(ActionAPI,null,bIsRowAction,bIsGrid,false,propRefList,null);}
	else if(pyAction.equalsIgnoreCase("openAssignment")) { pzActionOpenAssignment(pzAuto, ActionAPI,null,bIsRowAction,bIsGrid,false,propRefList,null); }
	else if(pyAction.equalsIgnoreCase("openWorkItem")) { pzActionOpenWorkItem(pzAuto,ActionAPI,null,bIsRowAction,bIsGrid,false,propRefList,null); }
	else if(pyAction.equalsIgnoreCase("showHarness")) { pzActionShowHarness(ActionAPI,null,bIsRowAction,bIsGrid,false,propRefList,null); }
	else if(pyAction.equalsIgnoreCase("addChild")) { pzActionAddChild(false,"",null);}
	else if(pyAction.equalsIgnoreCase("addRow") || pyAction.equalsIgnoreCase("deleteRow")) {  }
	else if(pyAction.equalsIgnoreCase("editItem")) { pzActionEditItem(false,null); }
	else if(pyAction.equalsIgnoreCase("open")) { pzActionOpenSelectedItem(false,null,null); }
	else if(pyAction.equalsIgnoreCase("openLocalAction")) { pzActionListOpenLocalAction(ActionAPI,false,null,null); }
	else if(pyAction.equalsIgnoreCase("refreshList")) { pzActionRefreshList(ActionAPI,false,null);}
	else if(pyAction.equalsIgnoreCase("refreshRows")) { pzActionRefreshRows(ActionAPI,false,null);}
	else if(pyAction.equalsIgnoreCase("setFocus"))  {pzActionListSetFocus(ActionAPI,false,null);}
	else if(pyAction.equalsIgnoreCase("openWizard"))  {pzActionOpenWizard(ActionAPI,null,bIsRowAction,bIsGrid,false,propRefList,null)  ;}
	else if(pyAction.equalsIgnoreCase("openUrlInWindow")) {   pzActionOpenUrlInWindow(ActionAPI,null,bIsRowAction,bIsGrid,false,propRefList,null); }
	else if(pyAction.equalsIgnoreCase("reportDefinition")) { pzActionReportDefinition(ActionAPI,null,bIsRowAction,bIsGrid,false,propRefList,null); }
	else if(pyAction.equalsIgnoreCase("localAction")) { pzActionLocalAction(ActionAPI,false,null);	}
	else if(pyAction.equalsIgnoreCase("showList")) { pzActionShowList(ActionAPI,null,bIsRowAction,bIsGrid,false,propRefList,null);	}
	else if(pyAction.equalsIgnoreCase("launchFlowInModal")) { pzActionLaunchFlowInModal(ActionAPI,null,bIsRowAction,bIsGrid,false,propRefList,null); }

	else if(pyAction.equalsIgnoreCase("addWork")) { pzActionAddWork(pzAuto,false,null);}
	else if(pyAction.equalsIgnoreCase("applyConditions")) { pzActionApplyCondition(false,null);}
	else if(pyAction.equalsIgnoreCase("update")) { pzActionUpdate(false,null);}
	else if(pyAction.equalsIgnoreCase("viewAttachments")) { pzActionViewAttachments(false,null);}
	else if(pyAction.equalsIgnoreCase("viewHistory")) { pzActionViewHistory(false,null);	} 
	else if(pyAction.equalsIgnoreCase("expandCollapse")) { pzActionExpandCollapse(false,null);	}
	else if(pyAction.equalsIgnoreCase("print")) { pzActionPrint(false,null,pzAuto ); }
	else if(pyAction.equalsIgnoreCase("closeContainer")) { pzActionCloseContainer(false,null,pzAuto ); }
	else if(pyAction.equalsIgnoreCase("cancel")) { pzActionCancel(ActionAPI,false,false,null); }
	else if(pyAction.equalsIgnoreCase("contents")) { pzActionContents(false,null);	}
	else if(pyAction.equalsIgnoreCase("explore")) { pzActionExplore(false,null);	}
	else if(pyAction.equalsIgnoreCase("review")) { pzActionReview(false,null);	}
	else if((pyAction.equalsIgnoreCase("save"))) { pzActionSave(ActionAPI,false,null);	}
	else if(pyAction.equalsIgnoreCase("refresh")) { pzActionRefresh(ActionAPI,null,bIsRowAction,bIsGrid,false,propRefList,null,pzAuto); }
	else if(pyAction.equalsIgnoreCase("takeAction")) { pzActionTakeAction(ActionAPI,false,null); }
	else if(pyAction.equalsIgnoreCase("flowLocation")) { pzActionFlowAction(false,null); }
	else if(pyAction.equalsIgnoreCase("reOpenScreen")) { pzActionReopenScreen(false,null); }

	else if(pyAction.equalsIgnoreCase( "spellChecker")) { pzActionSpellChecker(false,null); }
	else if(pyAction.equalsIgnoreCase("enableActionSection")) { pzActionEnableActionSection(false,null); }
	else if(pyAction.equalsIgnoreCase("finishAssignment")) { pzActionFinishAssignment(ActionAPI,false,null,pzAuto); }
	else if((pyAction.equalsIgnoreCase("changeStyle"))) { pzActionSetStyle(ActionAPI,false,null); }
	else if(pyAction.equalsIgnoreCase("showSmartInfo")) { pzActionSmartInfo(ActionAPI,null,bIsRowAction,bIsGrid,false,bLocalize,propRefList,null,pzAuto);}
	else if(pyAction.equalsIgnoreCase("showSmartTip")) { pzActionSmartTip(ActionAPI,null,bIsRowAction,bIsGrid,false,bLocalize,propRefList,null); }
	else if(pyAction.equalsIgnoreCase("setValue")) { pzActionSetValue(ActionAPI,null,bIsGrid,false,propRefList,null); }
	else if(pyAction.equalsIgnoreCase("refreshRowItem")) { pzActionRefreshRowDisplay(ActionAPI,null,bIsRowAction,bIsGrid,false,propRefList,null); }
	else if(pyAction.equalsIgnoreCase("setItemFocus")) { pzActionSetItemFocus(ActionAPI,null,bIsRowAction,bIsGrid,false,propRefList,null); }
	else if(pyAction.equalsIgnoreCase("showMenu")) { pzActionShowMenu(ActionAPI,null,bIsRowAction,bIsGrid,false,propRefList,null);	}
	else if(pyAction.equalsIgnoreCase("postvalue")) { pzActionPostValue(false,null); }
	else if(pyAction.equalsIgnoreCase("logOff")) { pzActionLogOff(false,null); }
	else if(pyAction.equalsIgnoreCase( "switchPortalMode")) { pzActionSwitchPortalMode(false,null); }
	else if(pyAction.equalsIgnoreCase("runScript")) {
		// runScript is the only branch that passes a literal 0, placed between the fixed false and
		// propRefList.
		pzActionRunScript(ActionAPI,null,bIsGrid,false,0,propRefList,null);
	}

	else if(pyAction.equalsIgnoreCase("runActivity")) { pzActionRunActivity(ActionAPI,null,bIsRowAction,bIsGrid,false,pzAuto,propRefList,null); }
	else if(pyAction.equalsIgnoreCase("runDataTransform")) { pzActionRunDataTransform(ActionAPI,null,bIsRowAction,bIsGrid,false,propRefList,null,pzAuto);}
	else if(pyAction.equalsIgnoreCase("getDirections")) { pzActionGetDirections(ActionAPI,null,bIsRowAction,bIsGrid,false,propRefList,null); }
	else if(pyAction.equalsIgnoreCase("guidedTour")) { pzActionGuidedTour(ActionAPI,null,bIsRowAction,bIsGrid,false,propRefList,null); }
	else if(pyAction.equalsIgnoreCase("openMobileApp")) { pzActionOpenMobileApp(pzAuto,ActionAPI,null,bIsRowAction,bIsGrid,false,propRefList,null); }
	else if(pyAction.equalsIgnoreCase("showSearch")) { pzActionShowSearch(pzAuto,ActionAPI,null,bIsRowAction,bIsGrid,false,propRefList,null); }
	else if(pyAction.equalsIgnoreCase("showMobileView")) { pzActionShowMobileView(pzAuto,ActionAPI,null,bIsRowAction,bIsGrid,false,propRefList,null); }
	
	else
	{
		// Reached only when no name matched; it writes an opening bracket and an empty quoted
		// string, [""; addRow and deleteRow match an empty branch above, so they write nothing at
		// all rather than this placeholder.
		builderToolkit.appendString("[\"\"");		
	}

	// track value changes of the referenced properties for the current AJAX request
	if(!propRefList.isEmpty())
	{
	  // The iterator is created outside the try, but every use of it falls inside the try.
	  java.util.Iterator caPropRefList = propRefList.iterator();

      try
      {

        // Without a non-null, non-empty track id the collected references are dropped and nothing
        // is tracked.
        if((builderToolkit.getParamValue("AJAXTrackID")!=null)&&(!builderToolkit.getParamValue("AJAXTrackID").equals("")))
        {
          com.lanritec.belvarex.priv.runtime.IStreamChangeTracker ct_controlAction;

          // The tracker is looked up per request by the same track id, so references from one
          // action are recorded only against that request.
          ct_controlAction = pzAuto.getChangeTracker(builderToolkit.getParamValue("AJAXTrackID"));
          while(caPropRefList.hasNext())
          {
               // Each reference string is resolved to a property and tracked with -1; any
               // exception in this block, such as a failed cast or a missing tracker, is
               // swallowed, so references after the failing one are skipped and the method still
               // returns normally.
               ct_controlAction.trackValueChanges(builderToolkit.getProperty((String)caPropRefList.next()), -1);
          }
        }
      } catch(Exception e) {;}         
	}

	propRefList = null;
}








    /**
     * Per the inline labels, index 0 holds the name, index 2 the ruleset version and index 4 the
     * ruleset name.
     */
    private final static String pzMetadataString[] = {
            "pzActionInvoke", //Name
            "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONINVOKE--(CLIPBOARDPAGE,B8B59B471FD396452DFE84F398CC8E9B0 #20190928T111813.474 GMT", //internal name
            "08-04-01", //current ruleset version
            "20190928T145202.808 GMT", //current timestamp
            "Pega-UIEngine", //ruleset current
            "Final" //ruleset state
        };

	/**
	 * Returns the static array instance itself, so every caller sees the same array.
	 */
	@Override
    public final String[] pzGetMetaData() {
        return pzMetadataString;
    }

    
    /**
     * Builds a new two-element array on each call, ruleset name first (index 4) then version
     * (index 2), giving "Pega-UIEngine" followed by "08-04-01".
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[] { pzMetadataString[4], pzMetadataString[2]};
	}
    

}
