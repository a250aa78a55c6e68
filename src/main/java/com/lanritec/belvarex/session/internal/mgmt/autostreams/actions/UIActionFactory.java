/*
 * Maps each IUIAction.ActionType to a freshly constructed action object, passing the config map
 * and thread straight through. Each call creates a new instance; nothing is cached or shared
 * between calls. Most types map to classes in this package. The list-handling types map to classes
 * in the list subpackage. A type with no matching case falls back to DummyUIAction, so getAction
 * never returns null.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.actions;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIAction;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.actions.list.AddItem;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.actions.list.Categorization;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.actions.list.ColumnToggle;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.actions.list.DeleteItem;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.actions.list.EditItem;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.actions.list.Filter;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.actions.list.Paginate;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.actions.list.Personalization;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.actions.list.RDLMasterDetails;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.actions.list.RDLPagination;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.actions.list.RDLReOrder;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.actions.list.RefreshList;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.actions.list.ResizeAndReorder;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.actions.list.RowHeight;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.actions.list.RowReorder;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.actions.list.Search;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.actions.list.Sort;

import java.util.Map;

/**
 * Factory class that creates the UI action class for a given action type.
 */
public class UIActionFactory {
	/**
	 * Registers this class's id string with ModuleVersion once, at class load.
	 */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final LogHelper oLog = new LogHelper(UIActionFactory.class);

	/**
	 * Throws even if called through reflection, so the class is used only through its static
	 * method.
	 */
	private UIActionFactory() {
		throw new IllegalStateException("Utility class should not be instantiated");
	}

	/**
	 * Takes actiontype, config details and prthread and returns a relevant UIAction object
	 * @param actionType
	 * @param config
	 * @param prThread
	 * @return IUIAction
	 */
	public static IUIAction getAction(IUIAction.ActionType actionType, Map<String, String> config, IPRThread prThread) {

		// Switching on a null actionType throws NullPointerException before any case is tried. The
		// config and prThread arguments are neither checked nor copied here; each constructor
		// receives them as given.
		switch (actionType) {
			case INVOKE_ACTION:
				return new InvokeAction(config, prThread);
			case RUN_DATATRANSFORM:
				return new RunDataTransform(config, prThread);
			case AUTOCOMPLETELIST:
				return new AutocompleteListBased(config, prThread);
			case AUTOCOMPLETE_ADDITIONAL_PROP:
				return new AutocompleteAdditionalProp(config, prThread);
			case MULTISELECTIMPLICIT:
				return new MultiSelectImplicitAction(config, prThread);
			case DROPDOWNDEFERLOAD:
				return new DropdownDeferLoad(config, prThread);
			case RUN_ACTIVITY:
				return new RunActivity(config, prThread);
			case FINSIHASSIGNMENT:
				return new FinishAssignment(config, prThread);
			case CREATENEWWORK:
				return new CreateNewWork(config, prThread);
			case REOPENWORK:
				return new ReOpenWorkItem(config, prThread);
			case OPENWORKBYHANDLE:
				return new OpenWorkByHandle(config, prThread);
			// SHOWHARNESS builds ShowHarness, whose getDefaultActionPage also asks for the
			// SHOWHARNESS behavior page.
			case SHOWHARNESS:
				return new ShowHarness(config, prThread);
			case OPENASSIGNMENT:
				return new OpenAssignment(config, prThread);
			case OPENWORKITEM:
				return new OpenWorkItem(config, prThread);
			case OPENLANDINGPAGE:
				return new OpenLandingPage(config, prThread);
			case OPENRULEBYKEYS:
				return new OpenRuleByKeys(config, prThread);
			case OPENRULEBYCLASSANDNAME:
				return new OpenRuleByClassAndName(config, prThread);
			case OPENRULE:
				return new OpenRule(config, prThread);
			case GETNEXTWORK:
				return new GetNextWork(config, prThread);
			case DISPLAYONPAGE:
				return new DisplayOnPage(config, prThread);
			case CANCEL:
				return new Cancel(config, prThread);
			// SORT through RDLREORDER map to the classes imported from the list subpackage, except
			// DEFERLOAD, which resolves to DeferLoad in this package.
			case SORT:
				return new Sort(config, prThread);
			case FILTER:
				return new Filter(config, prThread);
			case PERSONALIZATION:
				return new Personalization(config, prThread);
			case CATEGORIZATION:
				return new Categorization(config, prThread);
			case ROWHEIGHT:
				return new RowHeight(config, prThread);
			case ROWREORDER:
				return new RowReorder(config, prThread);
			case SEARCH:
				return new Search(config, prThread);
			case COLUMNTOGGLE:
				return new ColumnToggle(config, prThread);
			case EDITITEM:
				return new EditItem(config, prThread);
			case ADDITEM:
				return new AddItem(config, prThread);
			case DELETEITEM:
				return new DeleteItem(config, prThread);
			case RESIZEANDREORDER:
				return new ResizeAndReorder(config, prThread);
			case PAGINATE:
				return new Paginate(config, prThread);
			case DEFERLOAD:
				return new DeferLoad(config, prThread);
			case REFRESHLIST:
				return new RefreshList(config, prThread);
			case RDLMASTERDETAILS:
				return new RDLMasterDetails(config, prThread);
			case RDLPAGINATION:
				return new RDLPagination(config, prThread);
			case RDLREORDER:
				return new RDLReOrder(config, prThread);
			case ADD_NEW_WORK:
				return new AddNewWork(config, prThread);
			case LOCAL_ACTION:
				return new LocalAction(config, prThread);
			case OPEN_LOCAL_ACTION:
				return new OpenLocalAction(config, prThread);
			case OPENWIZARD:
				return new OpenWizard(config, prThread);
			// SHOWMENU builds ShowMenu, whose default action page is requested with the same type.
			case SHOWMENU:
				return new ShowMenu(config, prThread);
			case OPENRULE_ADVANCED_ACTIONS:
				return new OpenruleAdvancedActions(config, prThread);
			case SPELLCHECK:
				return new SpellCheckActions(config, prThread);
			case IMAGE_PICKER_ACTIONS:
				return new ImagePickerActions(config, prThread);
			case RICH_TEXT_EDITOR_ACTIONS:
				return new RichTextEditorActions(config, prThread);
			case SAVE:
				return new Save(config, prThread);
			case OPENURLINWINDOW:
				return new OpenURLInWindow(config, prThread);
			// Enum names and class names do not always match; for example, CLOSE builds
			// CloseContainer and FINSIHASSIGNMENT builds FinishAssignment.
			case CLOSE:
				return new CloseContainer(config, prThread);
			case REFRESH:
				return new Refresh(config, prThread);
			case REPORT_DEFINITION:
				return new ReportDefinition(config, prThread);
			case RUNSCRIPT:
				return new RunScript(config, prThread);
			case LAUNCHSECTION:
				return new LaunchSection(config, prThread);
			case LAUNCHFLOWINMODAL:
				return new LaunchFlowInModal(config, prThread);
			case FLOWINMODALSUBMIT:
				return new FlowInModalSubmit(config, prThread);
			case NONTEMPLATEGRIDACTIONS:
				return new NonTemplateGridActions(config, prThread);
			case REVIEW:
				return new Review(config, prThread);
			case HARNESSDEFAULTS:
				return new HarnessDefaultActions(config, prThread);
			case UPDATE:
				return new Update(config, prThread);
			case VIEWATTACHMENTS:
				return new ViewAttachments(config, prThread);
			case VIEWHISTORY:
				return new ViewHistory(config, prThread);
			case TAKEACTION:
				return new TakeAction(config, prThread);
			case LOGOFF:
			    return new LogOff(config, prThread);
			 case REOPENSCREEN:
			  return new ReOpenScreen(config, prThread);
			// Any action type without its own case, including types added to the enum later, gets
			// a DummyUIAction built from the same arguments rather than an exception.
			default:
				return new DummyUIAction(config, prThread);

		}
	}

}
