/*
 * Defines the contract for a UI action: turning an action's ClipboardPage into a string config
 * map, taking a map of that same type to produce a list of static parameter maps, and registering
 * with or without a name. The nested ActionType enum ties each kind of client action to the string
 * that names it and converts both ways: getType turns a name into a constant and toString gives
 * the name back.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.List;
import java.util.Map;

public interface IUIAction
{
	
	/**
	 * All the strings below differ even when case is ignored, so getType(x.toString()) returns x
	 * for every constant, including UNKNOWN_ACTION through its empty string.
	 */
	public static enum ActionType                                                                                                                                 
    {                                                                                                                                                             
        INVOKE_ACTION("invokeAction"),
        DEFERLOAD("deferload"),   
        RUN_DATATRANSFORM("runDataTransform"),
        AUTOCOMPLETELIST("autocompleteListBased"),
        MULTISELECTIMPLICIT("multiselectImplicitAction"),
        DROPDOWNDEFERLOAD("dropdownDeferLoadImplicit"),
        RUN_ACTIVITY("runActivity"),
        CREATENEWWORK("createWork"),
        OPENWORKBYHANDLE("openWorkByHandle"),
        REOPENWORK("reOpenWorkItem"),
        SHOWHARNESS("showHarness"),
        FINSIHASSIGNMENT("finishAssignment"),
        OPENASSIGNMENT("openAssignment"),
        OPENWORKITEM("openWorkItem"),
        GETNEXTWORK("nextWork"),
        FLOWINMODALSUBMIT("flowinmodalsubmit"),
        SAVE("save"),
        OPENURLINWINDOW("openUrlInWindow"),
        SORT("sort"),
        RDLMASTERDETAILS("rdlmasterdetails"),
        PERSONALIZATION("personalization"),
        CATEGORIZATION("categorization"),
        FILTER("filter"),
        PAGINATE("paginate"),
        /**
         * Unlike most of the others, this string is upper case, but getType ignores case, so
         * "updateGridColumnsState" also resolves to RESIZEANDREORDER.
         */
        RESIZEANDREORDER("UPDATEGRIDCOLUMNSSTATE"),
        OPENLANDINGPAGE("openlanding"),
        OPENRULEBYKEYS("openRuleByKeys"),
        OPENRULEBYCLASSANDNAME("openRuleByClassAndName"),
		OPENRULE("openRule"),
        CANCEL("cancel"),
        DISPLAYONPAGE("displayOnPage"),
        ADDITEM("addRow"),
        EDITITEM("editItemImplicit"),
        DELETEITEM("deleteRow"),
        REFRESHLIST("refreshList"),
        RDLPAGINATION("rdlpagination"),
        RDLREORDER("rdlreorder"),                   
        ADD_NEW_WORK("addWork"),
        LOCAL_ACTION("localAction"),
        OPEN_LOCAL_ACTION("openLocalAction"),
        OPENWIZARD("openWizard"),
        SHOWMENU("showMenu"),
        RICH_TEXT_EDITOR_ACTIONS("pxRichTextEditorAction"),                                                                                                          
		OPENRULE_ADVANCED_ACTIONS("openruleAdvancedActions"),
		IMAGE_PICKER_ACTIONS("ImagePicker"),
		SPELLCHECK("spellChecker"),
		CLOSE("closeContainer"),
		REFRESH("refresh"),
		REPORT_DEFINITION("reportDefinition"),
		/**
		 * The empty string makes getType("") land here inside the loop; any name that matches
		 * nothing also falls back to this constant.
		 */
		UNKNOWN_ACTION(""),
		LAUNCHSECTION("section"),
		LAUNCHFLOWINMODAL("launchFlowInModal"),
		RUNSCRIPT("runScript"),
		NONTEMPLATEGRIDACTIONS("nonTemplateGridActions"),
        HARNESSDEFAULTS("harnessDefaultActions"),
        REVIEW("review"),
		UPDATE("update"),
		VIEWHISTORY("viewHistory"),
		VIEWATTACHMENTS("viewAttachments"),
		TAKEACTION("takeAction");
		
        /**
         * Holds the name the action is known by, which differs from the constant's name(): SAVE
         * keeps "save" and FINSIHASSIGNMENT keeps "finishAssignment".
         */
        private String strType;                                                                                                                                   
                                                                                                                                                                  
        ActionType(String type)                                                                                                                                                                                                                                                   
        {                                                                                                                                                         
            strType = type;                                                                                                                                       
        }      
        
        /**
         * Scans values() in declaration order and returns the first constant whose string equals
         * strAction ignoring case, so "SAVE" and "Save" both give SAVE; each call is a linear pass
         * over all constants.
         */
        public static ActionType getType(String strAction)
        {
        	for(ActionType type : ActionType.values())
        	{
        		// A null strAction makes equalsIgnoreCase return false for every constant, so
        		// getType(null) returns UNKNOWN_ACTION and does not throw.
        		if (type.strType.equalsIgnoreCase(strAction))
        			return type;
        	}
        	return IUIAction.ActionType.UNKNOWN_ACTION;
        }

        /**
         * Returns the action string, not the constant name, so ActionType.valueOf(SAVE.toString())
         * throws because "save" is not a constant name; use getType to parse it back.
         */
        public String toString()
        {
        	return this.strType;
        }

    } 
	public static final String COPYRIGHT = "Copyright (c) 2019  Pegasystems Inc.";
	public static final String     VERSION =  ModuleVersion.register(
	"$Id: IUIAction.java 0 2019-10-10 14:59:49Z - $");
	
	
	
	public Map<String, String> getConfigFromActionPage(ClipboardPage config_action); 
	public List<Map<String,String>> getStaticParams(Map<String, String> configParams);
	public boolean register();
	public boolean register(String actionName);

}
