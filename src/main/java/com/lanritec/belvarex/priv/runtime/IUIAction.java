/*
 * Defines the UI action contract and the ActionType enum, which ties each constant to a string
 * key. ActionType returns that key from toString, and getType turns a key back into a constant by
 * a case-insensitive scan, falling back to UNKNOWN_ACTION. The interface methods turn an action
 * ClipboardPage into a String-to-String config map and a config map into a list of parameter maps.
 * IUIEngine.getUIAction(String, Map) takes a type together with such a config map.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.List;
import java.util.Map;

public interface IUIAction
{
	public static final String VERSION = ModuleVersion.register("$Id:$");
			
	/**
	 * Code that matches on keys must use toString or getType, because Enum.name() and valueOf
	 * still work on the constant identifiers, not on the keys.
	 */
	public enum ActionType {
		
		INVOKE_ACTION("invokeAction"),
		DEFERLOAD("deferload"),
		RUN_DATATRANSFORM("runDataTransform"),
		AUTOCOMPLETELIST("autocompleteListBased"),
		AUTOCOMPLETE_ADDITIONAL_PROP("autocompleteSetAdditionalProperty"),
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
		COLUMNTOGGLE("columnToggle"),
		ROWHEIGHT("rowHeight"),
		ROWREORDER("reorder"),
		/**
		 * This key is upper case while most are camel case; getType ignores case, so both
		 * "updategridcolumnsstate" and "UPDATEGRIDCOLUMNSSTATE" map to RESIZEANDREORDER.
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
		SEARCH("search"),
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
		 * The empty key means getType("") finds this constant during the scan, while any unmatched
		 * key reaches it through the fallback, so a caller cannot tell the two cases apart from
		 * the result.
		 */
		UNKNOWN_ACTION(""),
		LAUNCHSECTION("section"),
		LAUNCHFLOWINMODAL("launchFlowInModal"),
        RUNSCRIPT("runScript"),
        HARNESSDEFAULTS("harnessDefaultActions"),
        NONTEMPLATEGRIDACTIONS("nonTemplateGridActions"),
        REVIEW("review"),
        UPDATE("update"),
        VIEWHISTORY("viewHistory"),
        VIEWATTACHMENTS("viewAttachments"),
        TAKEACTION("takeAction"),
        LOGOFF("logOff"),
        REOPENSCREEN("reOpenScreen");

		/**
		 * Assigned once in the constructor and read back by toString and, through it, by getType.
		 */
		private String strType;

		private ActionType(String strType) 
		{
			this.strType = strType;
		}

		/**
		 * Returns the first constant in declaration order whose key equals strType ignoring case,
		 * so getType("SAVE") gives SAVE and getType("openrule") gives OPENRULE rather than
		 * OPENRULEBYKEYS. A null strType matches nothing, because equalsIgnoreCase returns false
		 * for null, and so yields UNKNOWN_ACTION.
		 */
		public static ActionType getType(String strType)
		{
			ActionType[] allTypes;

			// values() returns a new array copy on each call, so every lookup allocates and scans
			// all constants in linear time.
			allTypes = ActionType.values();

			for (ActionType type : allTypes)
			{
				if (type.toString().equalsIgnoreCase(strType))
				{
					return type;
				}
			}

			// return unknown
			return UNKNOWN_ACTION;
		}

		/**
		 * Because toString returns the key, concatenation and logging show "invokeAction" rather
		 * than INVOKE_ACTION, and getType(t.toString()) returns t whenever t's key is unique
		 * ignoring case.
		 */
		public String toString()
		{
			return this.strType;
		}
	}
	/**
	 * The returned map has the type that IUIEngine.getUIAction(String, Map) takes as config, and
	 * getStaticParams accepts that same type.
	 */
	public  Map<String, String> getConfigFromActionPage(ClipboardPage actionPage);

	public List<Map<String, String>> getStaticParams(Map<String, String> config);

	public boolean register();
	
	public boolean register(String classname);
}
