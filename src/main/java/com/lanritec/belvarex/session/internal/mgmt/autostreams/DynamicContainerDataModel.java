/*
 * Rebuilds a portal's open documents from a display model kept on the clipboard under
 * Declare_pyDisplay, keyed by portal name, with nested micro container models keyed by normalized
 * thread name and upper-cased AC name. createDataModel prefers the in-memory model, else a
 * passivated copy recovered from the requestor; parseDataModel and parseUIElements then walk
 * pyUIElements, drop entries whose thread is gone and route kept ones through
 * registerAssociatedAction to a helper that fills a UI-engine action page, registers it on a
 * thread and removes the page. Other public methods queue activity requests on the current thread.
 * The only instance state is the mdcUnused list.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.context.PegaThread;
import com.lanritec.belvarex.priv.runtime.IDynamicContainerDataModel;
import com.lanritec.belvarex.priv.runtime.IUIAction;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.IUIComponentMetadata;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.web.Web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * DynamicContainerDataModel class is used to create the appropriate clipboard
 * and request models based on the type of portal/harness/section
 *
 */
public class DynamicContainerDataModel implements IDynamicContainerDataModel
{
    /**
     * Registers the revision marker with ModuleVersion once, when the class is loaded.
     */
    private static final String VERSION = ModuleVersion.register("$Id: DynamicContainerDataModel.java 149274 2015-08-18 11:23:33Z jdoe $");
    
    protected static final LogHelper oLog = new LogHelper(DynamicContainerDataModel.class);
    
    /**
     * Name of the page group on the portal display page that holds one micro container model per
     * normalized thread name; each of those holds a pyMicroDC group keyed by upper-cased AC name.
     */
    private static final String strMicroDCDisplay = "pyMicroDCDisplay";
    
    /**
     * Used by getNormalizedThreadName: every slash is removed from a thread name.
     */
    private static final String strSlashSubstitute = "";

    /**
     * Used by getNormalizedThreadName: every hyphen in a thread name becomes an underscore.
     */
    private static final String strHyphenSubstitute = "_";

    /**
     * Used by getNormalizedThreadName: every dollar sign is removed from a thread name.
     */
    private static final String str$Substitute = "";

    private static final String EMPTY = "";
    
    /**
     * Per-instance buffer of expired micro container ids; addUnusedMDCId fills it while
     * parseUIElements runs with bIsMDC set, and parseMDCModel writes it into pyUnUsedMDCIds and
     * clears it. Because parseUIElements and parseMDCModel call each other, ids from nested levels
     * can collect here before one flush.
     */
    private ArrayList<String> mdcUnused = new ArrayList<String>();

    /** Normalize name for NONE Rule **/
    private static final String NONE_RULETYPE = "None";

    // Indicates if the current thread is an ajax container context
    private static final String ISACCONTEXT = "pzIsACContext";

    // Default AC name
    private static final String DEFAULTACNAME = "primary";

    /**
     * getUpdatedACName guarantees that every AC name it returns starts with this prefix.
     */
    private static final String ACNAMEPREFIX = "ac";

    // Property Constants
    private static final String PXOBJCLASS = "pxObjClass";

    private static final String PYACTIONAPI = "pyActionAPI";

    private static final String PYTHREADID = "pyThreadId";

    /**
     * Appended to the portal name to form the target thread for actions registered from the
     * page-level and harness-level paths, e.g. portal "Main" gives "MainBrowserNavReg".
     */
    private static final String BROWSERNAVREG = "BrowserNavReg";

    private static final String PYUIELEMENTS = "pyUIElements";

    private static final String PYMICRODC = "pyMicroDC";
    
    // Common functions

    /**
     * This method gives a portal name
     *
     * @return portal name
     */
    private String getPortalName()
    {
        // The trimmed pxPortal value of the current thread page is the key of the portal's entry
        // in the pyDisplay group and is compared with pyPortalName in parseDataModel.
        PublicAPI tools = getTools();
        return tools.getThread().getThreadPage().getString("pxPortal").trim();
    }

    /**
     * This method returns public API
     *
     * @return public API instance
     */
    private PublicAPI getTools()
    {
        // Looked up on each call, so every helper built on it works against whichever thread is
        // current at that moment.
        return ThreadContainer.get().getPublicAPI();
    }

    /**
     * This method clears the dirty state of the recents cache
     */
    private void resetDirtyState() {
        PublicAPI tools = getTools();
        // The cache page's isUpdatedDirty flag is reset only when both the page and the property
        // exist; nothing is created otherwise.
        ClipboardPage pg_declare = tools.findPage("Declare_pzRecentsCache", true);
        if (pg_declare != null) {
            ClipboardProperty cp_dirty = pg_declare.getIfPresent("isUpdatedDirty");
            if (cp_dirty != null)
                cp_dirty.setValue("false");
        }
    }

    /**
     * This function returns the passivated state, if it persists the state.
     *
     */
    private ClipboardPage fetchWIPState() {
       PublicAPI tools = getTools();
        // The passivated copy is stored under a name derived from the portal name, so each portal
        // restores only its own model.
        String pageName = getPageName();
        ClipboardPage pg_restoredDisplayPage = fetchWIPStateFromSharedLocation(tools, pageName);
        return pg_restoredDisplayPage;
    }

    /**
     * Returns a constant Page name.
     *
     * @return
     */
    private String getPageName() {
        String strPortalName = getPortalName();
        // Only spaces are replaced; for example portal "Case Desk" yields "pyDisplay_Case~Desk".
        String pageName = "pyDisplay_" + strPortalName.replace(' ', '~');
        return pageName;
    }

    /**
     * Just returns the requestors Recovered recoverWorkInProgress() Page.
     *
     * @param tools
     * @param pageName
     * @return
     */
    ClipboardPage fetchWIPStateFromSharedLocation(PublicAPI tools, String pageName)
    {
        // The requestor is cast to PegaRequestor, so this works only when the runtime requestor is
        // of that type; the result is whatever page was saved under pageName, or whatever
        // recoverWorkInProgress returns when none was saved.
        return ((PegaRequestor) tools.getRequestor()).recoverWorkInProgress(pageName);
    }

    /**
     * This method gets a passivate data model and parse it Also get MDC data
     * model and parse it
     */
    private void getPassivatedDataModel()
    {
        // Clears the recents cache dirty flag before any parsing starts, so registration done
        // below begins from a clean state.
        resetDirtyState();
        PublicAPI tools = getTools();
        String strPortalName = getPortalName();
        ClipboardPage pg_restoredDisplayPage = null;
        ClipboardPage displayPage = getDataModelIfExists();
        // An in-memory model counts only when its pyPortalName is non-empty; otherwise the
        // passivated copy is tried.
        if ((displayPage != null) && (!"".equals(displayPage.getString("pyPortalName"))))
        {
            // Parse Existing in-memory Model
			parseDataModel(displayPage);
        }
        else
        {
            // Restore display model from passivated state and parse it
			pg_restoredDisplayPage = fetchWIPState();
            if (pg_restoredDisplayPage != null)
            {
                // The recovered page is merged into the pyDisplay entry for the current portal
                // before parsing, so later lookups through getDataModelIfExists find the restored
                // model.
                ClipboardPage pg_declareModel = tools.findPage("Declare_pyDisplay");
                ClipboardProperty cp_display = pg_declareModel.getProperty("pyDisplay");
                ClipboardPage pg_display = cp_display.getPageValue(strPortalName);
				pg_display.putAll(pg_restoredDisplayPage, (byte) 1);
				parseDataModel(pg_display);
            }
            else
            {
                // Restoring MDC Display model to persist customtabheaders which are shared across tabs
				parseMDCModel(getTools().getThread().getName());
            }
        }
		// Runs for the current thread after whichever branch was taken, so the innermost else
		// branch parses the current thread's micro container model a second time.
		parseMDCModel(getTools().getThread().getName());
    }

    /**
     * Normalizes, /,- and $ from threadName
     *
     * @param threadName
     * @return normalized Thread name
     */
    @Override
    public String getNormalizedThreadName(String threadName)
    {
        // Replacements run in the order slash, dollar, hyphen; the dollar is escaped because
        // replaceAll takes a regex. Example: "STANDARD/ac-main$1" becomes "STANDARDac_main1". A
        // null name throws NullPointerException.
        return threadName.replaceAll("/", strSlashSubstitute).replaceAll("\\$", str$Substitute)
                .replaceAll("-", strHyphenSubstitute);
    }

    /**
     * This method returns true if the passed threadName is an ajax container
     * thread
     *
     * @param threadName
     * @return
     */
    @Override
    public boolean isAjaxContainerThread(String threadName)
    {
        PublicAPI tools = getTools();
        // The threadName argument is not consulted; the result comes from the current thread page,
        // and only the exact string "true" in pzIsACContext yields true.
        String pzIsACContext = tools.getThread().getThreadPage().getString(ISACCONTEXT);
        return (pzIsACContext != null) && "true".equals(pzIsACContext);
    }

    /**
     * Updates the AC name to a standard format
     *
     * @param acName
     * @return
     */
    @Override
    public String getUpdatedACName(String acName)
    {
        // A null, empty or "microdc" name becomes the default, then the prefix is added if absent.
        // Examples: null gives "acprimary", "main" gives "acmain", "acTabs" is returned as is. The
        // checks are case-sensitive, so "Microdc" gives "acMicrodc", and a name such as "action"
        // already starts with the prefix and is left unchanged.
        if (acName == null || EMPTY.equals(acName) || "microdc".equals(acName))
        {
            acName = DEFAULTACNAME;
        }
        if (!acName.startsWith(ACNAMEPREFIX))
        {
            acName = ACNAMEPREFIX + acName;
        }
        return acName;
    }

    /**
     * @name: parseMDCModel
     * @description: parses MDC Model and register Actions for UIElements in
     *               datamodel
     */
    private void parseMDCModel(String docThreadName)
    {
        String threadName = docThreadName;
        // A blank name ends the call; the trim only affects the check, and a null name throws
        // NullPointerException here.
        if("".equals(threadName.trim())) {
            return;
        }
        threadName = getNormalizedThreadName(threadName);
        // Micro container models are stored under normalized thread names, so the name must be
        // normalized before the lookup.
        ClipboardPage pg_MDCDisplay = getMDCModelIfExists(threadName);
        if (pg_MDCDisplay != null)
        {
                ClipboardProperty cp_pyMicroDC= pg_MDCDisplay.getIfPresent("pyMicroDC");
                // Each entry of pyMicroDC is one AC's model, keyed by upper-cased AC name as
                // written by createMicroDCDataModel.
                Iterator itr_microDCPageGroup = cp_pyMicroDC.iterator();
				while(itr_microDCPageGroup.hasNext()) 
				{ 
				ClipboardPage pg_pyMicroDC = ((ClipboardProperty) itr_microDCPageGroup.next()).getPageValue();
				
				ClipboardProperty cp_mdcUIElements = pg_pyMicroDC.getIfPresent(PYUIELEMENTS);
					if (cp_mdcUIElements != null && cp_mdcUIElements.size() > 0)
					{
						int count = cp_mdcUIElements.size();
						if(oLog.isDebugEnabled())
						{
							oLog.debug("cp_mdcUIElements in parseMDCModel function ------>"+cp_mdcUIElements.toString());
						}
						// Passing bIsMDC as true makes dropped elements feed mdcUnused and keeps
						// custom tab header updates off for these elements.
						parseUIElements(cp_mdcUIElements, false, true);
						// The flush needs at least two elements left after removals; the ids land
						// on the second element in List.toString form, e.g. "[3, 5]", and the
						// buffer is cleared so they are written once.
						if(cp_mdcUIElements.size() > 1 && !mdcUnused.isEmpty()) {
							ClipboardPage pg_uiElement = cp_mdcUIElements.getPageValue(2);
							pg_uiElement.putString("pyUnUsedMDCIds", mdcUnused.toString());	
							mdcUnused.clear();
						}
						
					}
				}
        }
    }
		
		/**
		 * * @name: addUnusedMDCId
         * @description: checks if MDC element got expired, if it is then add MDC id in mdcUnused list

		 */
	private void addUnusedMDCId(ClipboardProperty uiElement)
	{
		// A null element adds nothing, and neither does an element with an empty pyMDCRecordId.
		if(uiElement != null) {
			ClipboardPage pg_uiElement = uiElement.getPageValue();
			String mdcRecordID = pg_uiElement.getString("pyMDCRecordId");
			String mdcTarget = pg_uiElement.getString("pyMDCTarget");
			if(!"".equals(mdcRecordID))
			{
				// The record id must begin with the target name plus one separator character.
				// Example: target "acMain" and record id "acMain_3" give substring(7), i.e. "3".
				String mdcID = mdcRecordID.substring(mdcTarget.length() + 1);
				mdcUnused.add(mdcID);
			}
		}
	}

    /**
     * updates header for tabs in the first section addition if any
     *
     * @param cp_UIElement
     */
    private void updateCustomTabHeader(ClipboardProperty cp_UIElement)
    {
        String threadName = cp_UIElement.getStringValue(PYTHREADID);
        // Only elements that carry a thread id get a header; the activity pzGetCustomTabHeader is
        // run in that thread's context with the element's primary page name.
        if (threadName != null && !threadName.isEmpty())
        {
            String primaryPage = cp_UIElement.getStringValue("pzPrimaryHarnessPageName");
            PublicAPI tools = getTools();
            PegaAPI pega = (PegaAPI) tools.getThread().getPublicAPI();
            StringMap keys = new HashStringMap();
            keys.putString("pxObjClass", "Rule-Obj-Activity");
            keys.putString("pyClassName", "@baseclass");
            keys.putString("pyActivityName", "pzGetCustomTabHeader");
            ParameterPage aParams = new ParameterPage();
            aParams.putParamValue("primaryPageName", primaryPage);
            ClipboardPage customTabHeader = pega.executeActivityInContext(threadName, keys, aParams,
                    "customTabHeader");
            // The stream text is read before the result page is removed, then stored on
            // pyCustomTabHeaders under a property named after the thread, so each tab thread has
            // its own header entry.
            String customTabHeaderStream = customTabHeader.getString("customTabHeaderStream");
            customTabHeader.removeFromClipboard();
            ClipboardPage pyCustomTabHeaders = tools.findPage("pyCustomTabHeaders", false);
            pyCustomTabHeaders.putString(PXOBJCLASS, "Pega-UI-RunTime-Display");
            pyCustomTabHeaders.putString(threadName, customTabHeaderStream);
        }
    }

    /**
     * Returns if pyEnableCustomTabHeaders haswhen is set
     *
     * @return
     */
    private boolean customHeadersEnabled()
    {
        // Evaluates the pyEnableCustomTabHeaders when rule in @baseclass; parseUIElements calls it
        // for each kept element that is not openSection.
        PublicAPI tools = getTools();
        StringMap keys = new HashStringMap();
        keys.putString(PXOBJCLASS, "Rule-Obj-When");
        keys.putString("pyClassName", "@baseclass");
        keys.putString("pyBlockName", "pyEnableCustomTabHeaders");
        return tools.evaluateWhen(keys);
        
    }

    /**
     * @name: parseUIElements
     * @description: Parses UIElements clip board page names for each UI element
     *               Checks if the UIElement is already opened, if yes ignore
     *               that element If not register the action for the UIElement
     */
    private void parseUIElements(ClipboardProperty uiElements, boolean bIsDCSPA, boolean bIsMDC)
    {
        // A null or empty list does nothing, so no thread lookup or associate requestor lookup is
        // made.
        if (uiElements != null && uiElements.size() > 0)
        {
            PublicAPI tools = getTools();
            // Live thread names and associate requestor ids are fetched once and used for every
            // element in the loop.
            Set<String> threadNameSet = tools.getRequestor().getThreadNames();
            List<String> arList = getAssociateRequestors(tools);

            // Indexes are 1-based. When an element is removed, eleCnt and index are both
            // decremented so the next pass revisits the same index, which now holds the following
            // element. Example: with 3 elements and element 2 removed, index returns to 2 and
            // reads the old third element, and the loop stops once index passes 2.
            int eleCnt = uiElements.size();
            // Counts elements that stay, so that elements after the first removal can be
            // renumbered.
            int curEleCnt = 0;
            boolean isRemoved = false;
            for (int index = 1; index <= eleCnt; index++) {
                try {
                    boolean bIsStaticDoc = false;
                    boolean isValidContentType = false;
                    ClipboardProperty cp_presentUIElement = uiElements.getPropertyValue(index);
                    String threadName = cp_presentUIElement.getStringValue(PYTHREADID);
                    String strAssociateReqThread = cp_presentUIElement.getStringValue("pyIsAssociateReqThread");
                    String requestorID = cp_presentUIElement.getStringValue("pyRequestorID");
                    bIsStaticDoc = "true".equals(cp_presentUIElement.getStringValue("pyIsStatic"));
                    boolean bARExists = false;
                    String action = cp_presentUIElement.getStringValue("pyAction");
                    if (isRemoved) {
                        ClipboardPage pg_presentUIElement = cp_presentUIElement.getPageValue();
                        // Once any element has been removed, later elements get pyIndex
                        // renumbered; curEleCnt + 1 is added before string conversion, so with one
                        // kept element before it the value is "2".
                        pg_presentUIElement.putString("pyIndex", curEleCnt + 1 + "");
                    }
                    // An element on an associate requestor thread counts as present only when its
                    // requestor id is still in the associate list.
                    if ("true".equals(strAssociateReqThread) && arList != null && arList.contains(requestorID)) {
                        bARExists = true;
                    }
                    if(oLog.isDebugEnabled()){
                        oLog.debug("threadName in parseUIElements function ------>"+threadName);
                        oLog.debug("bIsStaticDoc in parseUIElements function -----> "+bIsStaticDoc);
                    }
                    // An element that is not static, has no live thread and no live associate
                    // requestor is either restored or dropped in this branch.
                    if ((!threadNameSet.contains(threadName) && (!bIsStaticDoc) && (!bARExists))) {
                        if (cp_presentUIElement != null) {
                            String strContentType = cp_presentUIElement.getStringValue("pyContentType");

                            // Restorable content is "Work-" with a non-empty pyRecordKey, or
                            // "Harness"; anything else is dropped below.
                            if ((strContentType != null)
                                    && (("Work-".equals(strContentType) && !cp_presentUIElement.getStringValue(
                                            "pyRecordKey").equals(EMPTY)) || "Harness".equals(strContentType))) {
                                isValidContentType = true;
                            }
                            // Inside this branch the thread is already known to be absent, so
                            // isValidContentType alone decides.
                            if (((!threadNameSet.contains(threadName)) || bIsDCSPA) && isValidContentType) {
                                ClipboardPage pg_presentUIElement = cp_presentUIElement.getPageValue();
                                // A restorable element is marked, counted, registered with bIsHA
                                // true (routing to open-by-handle or open-assignment unless its
                                // action is display), its nested model parsed, and then skips the
                                // removal below.
                                pg_presentUIElement.putString("pyRecordKeyExist", "true");
                                curEleCnt++;
                                registerAssociatedAction(cp_presentUIElement, bIsDCSPA, true);
                                parseMDCModel(threadName);
                                continue;
                            }
                        }
                        // A dropped element takes its nested micro container model with it; its id
                        // is recorded only for micro container lists, then it is removed in place.
                        removeMDCElements(threadName);
						if(bIsMDC) {
							addUnusedMDCId(cp_presentUIElement);
						}
                        uiElements.remove(index);
                        eleCnt--;
                        index--;
                        isRemoved = true;
                        
                    } else if (!"openSection".equalsIgnoreCase(action)) {
                        curEleCnt++;
                        // Custom tab headers are refreshed only for top-level lists, and only for
                        // elements that are neither static nor on an associate requestor.
                        if (customHeadersEnabled() && (!bARExists) && (!bIsStaticDoc)) {
                            if (!bIsMDC) {
                                updateCustomTabHeader(cp_presentUIElement);

                            }
                        }
                        if (!bIsStaticDoc) {
                            registerAssociatedAction(cp_presentUIElement, bIsDCSPA, false);
                        } else if (bIsStaticDoc) {
                            // A static top-level element with no thread id stands for the current
                            // thread, so that thread's micro container model is parsed below.
                            if ("".equals(threadName) && !bIsMDC) {
                                        threadName = getTools().getThread().getName();
                                        if(oLog.isDebugEnabled()){
                                        oLog.debug("threadName after pointing to parent thread if empty ------>"+threadName);
                                        }
                                    }
                        }
                          // An empty thread name here, such as a static micro container element,
                          // makes parseMDCModel return at once.
                          parseMDCModel(threadName);
                    }
                }//End of try
                catch (Exception e) {
                    // A failure on one element is logged with its index and the loop moves on to
                    // the next element.
                    oLog.error("Error: Error occurred while instantiating tab for the thread index:" + index
                            + " \n " + StackTrace.getStackTrace(e));
                }

            }
        }
    }

    /**
     * Register appropriate action for the UI element
     *
     * @param pyUIElement
     */
    @Override
    public void registerAssociatedAction(ClipboardProperty pyUIElement, boolean bIsDCSPA, boolean bIsHA)
    {
        // Checks run in a fixed order: landing page (openlanding set and action display), display,
        // open-by-handle (bIsHA without bIsDCSPA), open-assignment (bIsHA with bIsDCSPA),
        // openSection, then display-on-page as fallback. Only "display" and "Display" count as
        // display. An empty target makes each helper register on the element's pyThreadId.
        if (pyUIElement != null)
        {
            ClipboardPage pg_pyUIElement = pyUIElement.getPageValue();
            String strAction = pg_pyUIElement.getString("pyAction");
            String strOpenlanding = pg_pyUIElement.getString("openlanding");
            if (StringUtils.isNotBlank(strOpenlanding) && ("display".equals(strAction) || "Display".equals(strAction)))
            {
                registerLandingPageAction(pg_pyUIElement, "");
            }
            else if ("display".equals(strAction) || "Display".equals(strAction))
            {
                registerDisplayAction(pg_pyUIElement, "");

            }
            else if (bIsHA && !bIsDCSPA)
            {
                registerOpenWorkByHandleAction(pg_pyUIElement, "");

            }
            else if (bIsHA && bIsDCSPA)
            {
                registerOpenAssignmentAction(pg_pyUIElement, "");

            }
            else if ("openSection".equals(strAction)) {
                registerOpenSectionAction(pg_pyUIElement, "");
            } else {
                registerDisplayOnPageAction(pg_pyUIElement, "");
            }
        }
    }

    /**
     * @name: registerDisplayOnPageAction
     * @description: Registers Display on page action for All models except
     *               single doc portal
     */
    private void registerDisplayOnPageAction(ClipboardPage pg_pyUIElement, String targetThread) {
        {
            // Fills the engine's display-on-page template with the element's harness name, class
            // and primary page, then registers it on the target or the element's own thread.
            String strDisplayOnPageAction = IUIAction.ActionType.DISPLAYONPAGE.toString();
            String strHarnessName = pg_pyUIElement.getString("pyStreamName");
            String strPrimaryPageName = pg_pyUIElement.getString("pzPrimaryHarnessPageName");
            String strrPrimaryPageClass = pg_pyUIElement.getString("pzPrimaryHarnessPageClass");

            PublicAPI tools = getTools();
            ClipboardPage pg_pyBehavior = ((PegaAPI) tools).getUIEngine().getUIActionPage(strDisplayOnPageAction);
            ClipboardProperty cp_pyActionAPI = pg_pyBehavior.getIfPresent(PYACTIONAPI);
            if (cp_pyActionAPI != null) {
                ClipboardPage pg_pyActionAPI = cp_pyActionAPI.getPageValue();
                pg_pyActionAPI.putString("pyHarnessName", strHarnessName);
                pg_pyActionAPI.putString("pyClassName", strrPrimaryPageClass);
                pg_pyActionAPI.putString("pzPrimaryPage", strPrimaryPageName);
                IUIAction displayOnPageObj = ((PegaAPI) tools).getUIEngine().getUIAction(pg_pyBehavior);
                if (displayOnPageObj != null) {
                    if (StringUtils.isBlank(targetThread)) {
                        targetThread = pg_pyUIElement.getString(PYTHREADID);
                    }
                    displayOnPageObj.register(targetThread);
                }
            }
            // The template page is removed whether or not an action object was obtained.
            pg_pyBehavior.removeFromClipboard();
        }
    }

    /**
     * @name: registerOpenAssignmentAction
     * @description: Registers Open By Assignment action for All models except
     *               single doc portal
     */
    private void registerOpenAssignmentAction(ClipboardPage pg_pyUIElement, String targetThread)
    {
        String strInsKey = pg_pyUIElement.getString("pyAssignmentKey");
        // Without an assignment key nothing is fetched or registered.
        if (StringUtils.isNotBlank(strInsKey))
        {
            PublicAPI tools = getTools();
            String strOpenAssignAction = IUIAction.ActionType.OPENASSIGNMENT.toString();
            ClipboardPage pg_pyBehavior = ((PegaAPI) tools).getUIEngine().getUIActionPage(strOpenAssignAction);
            ClipboardProperty cp_pyActionAPI = pg_pyBehavior.getIfPresent(PYACTIONAPI);
            if (cp_pyActionAPI != null)
            {
                ClipboardPage pg_pyActionAPI = cp_pyActionAPI.getPageValue();
                // The assignment key is the only field this action receives from the element.
                pg_pyActionAPI.putString("pyInsKey", strInsKey);
                IUIAction opAssignObj = ((PegaAPI) tools).getUIEngine().getUIAction(pg_pyBehavior);
                if (opAssignObj != null)
                {
                    if (StringUtils.isBlank(targetThread)) {
                        targetThread = pg_pyUIElement.getString(PYTHREADID);
                    }
                    opAssignObj.register(targetThread);
                }
            }
            pg_pyBehavior.removeFromClipboard();
        }

    }

    /**
     * @name: registerOpenSectionAction
     * @description: Registers Open Section action for Layout 
     */
	  private void registerOpenSectionAction(ClipboardPage pg_pyUIElement, String targetThread) {
	        
	        // Reads "StreamName" from the element; a blank value registers nothing.
	        String streamName = pg_pyUIElement.getString("StreamName");
	        if(StringUtils.isNotBlank(streamName)) {
	            PublicAPI tools = getTools();
	            String strOpenSectionAction = IUIAction.ActionType.LAUNCHSECTION.toString();
	            ClipboardPage pg_pyBehavior = ((PegaAPI)tools).getUIEngine().getUIActionPage(strOpenSectionAction);
	            ClipboardProperty cp_pyActionAPI = pg_pyBehavior.getIfPresent(PYACTIONAPI); 
	            if(cp_pyActionAPI!=null){
                  ClipboardPage pg_pyActionAPI=cp_pyActionAPI.getPageValue();
	              // The section is opened by name, titled from tabName and placed in the AC named
	              // by pyMDCTarget.
	              pg_pyActionAPI.putString("pySectionSource", "name");
	              pg_pyActionAPI.putString("pyTitle", pg_pyUIElement.getString("tabName"));
	              pg_pyActionAPI.putString("pyACName", pg_pyUIElement.getString("pyMDCTarget"));
	              pg_pyActionAPI.putString("pySectionName", streamName);
	              IUIAction openSectionObj = ((PegaAPI)tools).getUIEngine().getUIAction(pg_pyBehavior);
	              if (openSectionObj!=null) {
	                  if(StringUtils.isBlank(targetThread)) {
	                    targetThread = pg_pyUIElement.getString(PYTHREADID);
                   }
	                openSectionObj.register(targetThread);
	              }
	            }
	            pg_pyBehavior.removeFromClipboard();
	        }
	    }
    /**
     * @name: registerOpenWorkByHandleAction
     * @description: Registers OWBH action for all models except single doc
     *               portal
     */
    private void registerOpenWorkByHandleAction(ClipboardPage pg_pyUIElement, String targetThread) {
        String strHandle = pg_pyUIElement.getString("pyRecordKey");
        // Without a record key nothing is fetched or registered; the key is passed to the action
        // as pyKey.
        if (StringUtils.isNotBlank(strHandle)) {
            PublicAPI tools = getTools();
            String strOPWBYHandleAction = IUIAction.ActionType.OPENWORKBYHANDLE.toString();
            ClipboardPage pg_pyBehavior = ((PegaAPI) tools).getUIEngine().getUIActionPage(strOPWBYHandleAction);
            ClipboardProperty cp_pyActionAPI = pg_pyBehavior.getIfPresent(PYACTIONAPI);
            if (cp_pyActionAPI != null) {
                ClipboardPage pg_pyActionAPI = cp_pyActionAPI.getPageValue();
                pg_pyActionAPI.putString("pyKey", strHandle);
                IUIAction OPWBHObj = ((PegaAPI) tools).getUIEngine().getUIAction(pg_pyBehavior);
                if (OPWBHObj != null) {
                    if (StringUtils.isBlank(targetThread)) {
                        targetThread = pg_pyUIElement.getString(PYTHREADID);
                    }
                    OPWBHObj.register(targetThread);
                }
            }
            pg_pyBehavior.removeFromClipboard();
        }
    }

    /**
     * @name: registerDisplayAction
     * @description: Registers Display action for Halt Interaction
     */
    private void registerDisplayAction(ClipboardPage pg_pyUIElement, String targetThread)
    {
        // An element without its own pyActionAPI registers nothing, and no template page is
        // fetched.
        ClipboardProperty cp_pyActionAPI = pg_pyUIElement.getIfPresent(PYACTIONAPI);
        if (cp_pyActionAPI != null)
        {
            PublicAPI tools = getTools();
            String strDisplayAction = IUIAction.ActionType.SHOWHARNESS.toString();
            ClipboardPage pg_pyBehavior = ((PegaAPI) tools).getUIEngine().getUIActionPage(strDisplayAction);
            // The element's action fields are merged into the template's pyActionAPI, and the
            // merged page is then adjusted in place.
            ClipboardPage pg_pyActionAPI = cp_pyActionAPI.getPageValue();
            (pg_pyBehavior.getPage(PYACTIONAPI)).putAll(pg_pyActionAPI, (byte) 1);
            pg_pyActionAPI = pg_pyBehavior.getPage(PYACTIONAPI);
            pg_pyActionAPI.putString("pyActivityClass", pg_pyActionAPI.getString("pyCoverClass"));
            String strReadOnly = pg_pyActionAPI.getString("pyReadOnly");
            // Only "0" means writable: "0" becomes "No", while "1", an empty string or any other
            // value becomes "Yes".
            strReadOnly = ("0".equals(strReadOnly)) ? "No" : "Yes";
            pg_pyActionAPI.putString("pyReadOnly", strReadOnly);
            // The action is flagged as coming from this path and forced to open in a new document.
            pg_pyActionAPI.putString("pyIsHA", "true");
            pg_pyActionAPI.putString("pyTarget", "newDocument");
            IUIAction displayObj = ((PegaAPI) tools).getUIEngine().getUIAction(pg_pyBehavior);
            if (displayObj != null)
            {
                if (StringUtils.isBlank(targetThread)) {
                    targetThread = pg_pyUIElement.getString(PYTHREADID);
                }
                displayObj.register(targetThread);
            }
            pg_pyBehavior.removeFromClipboard();
        }
    }


	/**
	 * @name: registerLandingPageAction
	 * @description: Registers OpenLandingPage action for Halt Interaction
	 */
	private void registerLandingPageAction(ClipboardPage pg_pyUIElement, String targetThread)
	{
		// As with the display action, an element without pyActionAPI registers nothing.
		ClipboardProperty cp_pyActionAPI = pg_pyUIElement.getIfPresent(PYACTIONAPI);
		if (cp_pyActionAPI != null)
		{
			PublicAPI tools = getTools();
			String strDisplayAction = IUIAction.ActionType.OPENLANDINGPAGE.toString();
			ClipboardPage pg_pyBehavior = ((PegaAPI) tools).getUIEngine().
					getUIActionPage(strDisplayAction);
			ClipboardPage pg_pyActionAPI = cp_pyActionAPI.getPageValue();
			(pg_pyBehavior.getPage(PYACTIONAPI)).putAll(pg_pyActionAPI, (byte) 1);
			pg_pyActionAPI = pg_pyBehavior.getPage(PYACTIONAPI);
			// Copies cover class, title and the three level fields into the names the landing page
			// action reads.
			pg_pyActionAPI.putString("pyClassName", pg_pyActionAPI.getString("pyCoverClass"));
			pg_pyActionAPI.putString("pyName", pg_pyActionAPI.getString("pyTitle") );
			pg_pyActionAPI.putString("pyLevelA", pg_pyActionAPI.getString("levelA"));
			pg_pyActionAPI.putString("pyLevelB", pg_pyActionAPI.getString("levelB") );
			pg_pyActionAPI.putString("pyLevelC", pg_pyActionAPI.getString("levelC") );

			// Build the display page for the landing page
			ClipboardPage pg_pyDisplay = tools.createPage("Embed-DesktopAPI-OpenLanding-Display",
					"pyDisplay");
			// The landing page's own display settings are gathered into a separate pyDisplay page
			// embedded in the action.
			pg_pyDisplay.putString("pyHarnessName", pg_pyActionAPI.getString("pyHarnessName"));
			pg_pyDisplay.putString("pyModel", pg_pyActionAPI.getString("model"));
			pg_pyDisplay.putString("pyPage", pg_pyActionAPI.getString("pyPage"));
			pg_pyDisplay.putString("pyReadOnly", pg_pyActionAPI.getString("pyReadOnly"));
			pg_pyActionAPI.putPage("pyDisplay",pg_pyDisplay);
			// paramKeys lists the names of other properties on the action page, joined by "&";
			// StringTokenizer skips empty tokens, so "a&&b" yields "a" and "b", each adding one
			// name and value pair to pyParameters.
			String strParamKeys = pg_pyActionAPI.getString("paramKeys");
			if(StringUtils.isNotBlank(strParamKeys)){
				StringTokenizer strTokens = new StringTokenizer(strParamKeys,"&");
				while(strTokens != null && strTokens.hasMoreTokens()){
					String paramKey = strTokens.nextToken();
					String paramValue = pg_pyActionAPI.getString(paramKey);
					if(StringUtils.isNotBlank(paramKey)) {
						ClipboardPage pg_pyParameters = pg_pyActionAPI.getProperty("pyParameters")
								.getPageValue(-1);
						pg_pyParameters.putString(PXOBJCLASS, "Embed-NameValuePair");
						pg_pyParameters.putString("pyName", paramKey);
						pg_pyParameters.putString("pyValue", paramValue);
					}
				}
			}


			IUIAction displayObj = ((PegaAPI) tools).getUIEngine().getUIAction(pg_pyBehavior);
			if (displayObj != null)
			{
				if (StringUtils.isBlank(targetThread)) {
					targetThread = pg_pyUIElement.getString(PYTHREADID);
				}
				displayObj.register(targetThread);
			}
			pg_pyBehavior.removeFromClipboard();
		}
	}

    /**
     * Returns the ids of the associate requestors of the current requestor
     *
     * @param tools
     * @return
     */
    protected List<String> getAssociateRequestors(PublicAPI tools) {
        // Associate requestors are looked up by the current requestor's id through the Web module;
        // parseUIElements allows the returned list to be null.
        Web web = PRModulesProvider.get().getWeb();
        return  web.getAssociateRequestorManagerContainer().getAssociateRequestors(tools.getRequestor().getId());
    }
    /**
     * This method parses the passivated state and register actions for each
     * opened tab
     *
     * @param displayPage
     */
    private void parseDataModel(ClipboardPage displayPage)
    {
        if (displayPage != null)
        {
            // A model saved for another portal is not parsed; it is removed from the clipboard
            // instead.
            String portalName = displayPage.getString("pyPortalName");
            String strPortalName = getPortalName();
            if (strPortalName.equals(portalName))
            {
				ClipboardProperty cp_pyUIElements = displayPage.getProperty(PYUIELEMENTS);
				// pyIsDCSPA on the model decides whether restored elements register as
				// open-assignment or open-by-handle.
				boolean bIsDCSPA = displayPage.getBoolean("pyIsDCSPA");
				if (cp_pyUIElements != null && cp_pyUIElements.size() > 0)
				{
				parseUIElements(cp_pyUIElements, bIsDCSPA, false);
				}
				else
				{
				// With no elements, only the current thread's micro container model is processed.
				parseMDCModel(getTools().getThread().getName());
				}
            }
            else
            {
				displayPage.removeFromClipboard();
            }
        }
    }

    /**
     * This method retrieves micro DC data model for ajax containers/doc
     * container
     *
     * @param threadName
     * @return
     */
    private ClipboardPage getMDCModelIfExists(String threadName)
    {
        ClipboardPage pyDisplay = getDataModelIfExists();
        if ( pyDisplay != null )
			{
				// The subscripted lookup is a presence check, so a missing thread entry yields
				// null instead of being fetched from the group.
				ClipboardProperty hasPage = pyDisplay.getIfPresent("pyMicroDCDisplay("+threadName+")");
				ClipboardProperty pyMDCDisplay = pyDisplay.getIfPresent("pyMicroDCDisplay");
			if ( pyMDCDisplay != null && pyMDCDisplay.size() >0 && hasPage != null ) {
            return pyMDCDisplay.getPageValue(threadName);
        }
        }
        return null;
    }

    /**
     * Removes the micro container model of the given thread from the portal model; blank names
     * return early and the name is normalized first, matching how entries are stored.
     */
    private void removeMDCElements(String docThreadName){
        String threadName = docThreadName;
        if("".equals(threadName.trim())) {
           return;
       }
       threadName = getNormalizedThreadName(threadName);
       ClipboardPage pyDisplay = getDataModelIfExists();
       if ( pyDisplay != null )
           {
             ClipboardProperty pyMDCDisplay = pyDisplay.getIfPresent("pyMicroDCDisplay");
             // Removal happens only when the group is non-empty and an entry for this thread
             // exists.
             ClipboardProperty hasPage = pyDisplay.getIfPresent("pyMicroDCDisplay("+threadName+")");  
             if ( pyMDCDisplay != null && pyMDCDisplay.size() >0 && hasPage != null ) {
                pyMDCDisplay.remove(threadName);
            }
        }
    }
            
    /**
     * This method retrieves existing data model Value if exists for a portal
     * Otherwise return's null
     *
     */
    private ClipboardPage getDataModelIfExists()
    {
        PublicAPI tools = getTools();
        String strPortalName = getPortalName();
        // The declare page holds one pyDisplay entry per portal name.
        ClipboardPage pg_declareModel = tools.findPage("Declare_pyDisplay");
        ClipboardProperty cp_display = pg_declareModel.getIfPresent("pyDisplay");
        ClipboardPage pg_display = null;
        if (cp_display != null)
        {
            // The subscripted check confirms the portal's entry exists before it is read, so a
            // missing entry yields null.
            if (pg_declareModel.getIfPresent("pyDisplay(" + strPortalName + ")") != null)
            {
                pg_display = cp_display.getPageValue(strPortalName);
            }
        }
        return pg_display;
    }

    // To create MDC models and Data models for ajax container
    /**
     * - Retrieves Passivated data model, adds to the clip board and parse it -
     * Retrieves MDC model and parse it to add to the clip board
     */
    @Override
    public void createDataModel()
    {
        // The only step of creating the model is restoring and parsing the passivated or in-memory
        // state.
        getPassivatedDataModel();
    }



    /**
     * @name: registerDisplayActionForPortalHarness
     * @description: Registers start next harness actions for all portals which
     *               are not single doc /show as doc portals
     */
    private void registerDisplayActionForPortalHarness()
    {
        PublicAPI tools = getTools();
        // The harness comes from the first entry of the portal's pyPortalPages list.
        ClipboardPage pg_pyPortalPage = tools.findPage("pyPortal.pyPortalPages(1)");
        if (pg_pyPortalPage != null)
        {
            String strHarness = pg_pyPortalPage.getString("pyHarnessName");
            String strHarnessClass = pg_pyPortalPage.getString("pyHarnessClass");
            // Both harness name and class must be non-blank; the harness then opens on the
            // portal's BrowserNavReg thread with no data transform.
            if (StringUtils.isNotBlank(strHarness) && StringUtils.isNotBlank(strHarnessClass))
            {
                String strPortalName = getPortalName() + BROWSERNAVREG;
                registerStaticHarness(strHarness, strHarnessClass, EMPTY, strPortalName);
            }
        }
    }

    /**
     * This method register's start next harness for given harnessName on new
     * document
     *
     * @param harnessName
     *            , harnessClass
     */
    @Override
	public void registerStaticHarness(String harnessName, String harnessClass, String model)
    {
        // Passing null as the target leaves the choice of thread to the action's register method.
        registerStaticHarness(harnessName, harnessClass, model, null);
    }

    private void registerStaticHarness(String harnessName, String harnessClass, String model,String targetThread) {
        try {
            PublicAPI tools = getTools();
            if (tools != null) {
                // Builds a showHarness behavior whose pyActionAPI opens the harness in a new
                // document and marks it as static.
                ClipboardPage pg_behavior = tools.createPage("Embed-Control-Mode-Behaviors", "pyBehaviors");
                pg_behavior.putString("pyAction", "showHarness");
                ClipboardPage pg_ActionAPI = tools.createPage("Embed-DesktopAPI-ShowHarness", "pyActionAPI");
                pg_ActionAPI.putString("pyActivityClass", harnessClass);
                pg_ActionAPI.putString("pyHarnessName", harnessName);
                pg_ActionAPI.putString("pyTarget", "newDocument");
                pg_ActionAPI.putString("pyIsStaticHarness", "true");
                // A data transform is attached only for a non-null, non-empty model name.
                if (model != null && !model.isEmpty()) {
                    ClipboardPage pg_PreDT = tools.createPage("", "pyPreDataTransform");
                    pg_PreDT.putString(PXOBJCLASS, "Embed-Invoke-DataTransforms");
                    pg_PreDT.putString("pyName", model);
                    pg_ActionAPI.movePage("pyPreDataTransform", pg_PreDT);
                }
                // The action page is moved under the behavior before the action is built from it,
                // and the behavior page is removed after registering.
                pg_behavior.movePage(PYACTIONAPI, pg_ActionAPI);
                ((PegaAPI) tools).getUIEngine().getUIAction(pg_behavior).register(targetThread);
                pg_behavior.removeFromClipboard();
            }
        }
        /*
         * Exception if the HARNESS name specified for the portal/dynamic container
         * is invalid.
         */
         catch(Exception e)
         {
        	 // Any failure, such as an invalid harness name, is logged at info level without the
        	 // exception and not rethrown.
        	 oLog.info("Exception while registering the static harness.");
         }
    }

    /**
     * This method sets the status of the non static elements and returns
     * true if none of them is active
     *
     */
    private boolean getStaticElementStatus(ClipboardPage pyMicroDC)
    {
        // Starts true, so a model with at most one element reports no active streams.
        boolean bIsActive = true; //For no streams
        ClipboardProperty cp_uiElements = pyMicroDC.getIfPresent(PYUIELEMENTS);
        if (cp_uiElements!=null && cp_uiElements.size() > 1)
        {
            /*
             * The first element is the static one, hence it is skipped to identify the active stream
             */
            Iterator itr_uiEle=cp_uiElements.iterator();
            // The first element is the static one and is skipped; each later element gets "Loaded"
            // if pyIsActive is "true", else "Deferred". Example: [static, inactive, active] gives
            // Deferred and Loaded and returns false.
            itr_uiEle.next();
            while(itr_uiEle.hasNext())
            {
                ClipboardPage pg_pyUIElement = ((ClipboardProperty)itr_uiEle.next()).getPageValue();
                String isActive = pg_pyUIElement.getString("pyIsActive");
                String status = "Deferred";
                if ("true".equals(isActive))
                {
                    status = "Loaded";
                    bIsActive = false;
                }
                pg_pyUIElement.putString("pyStatus", status);
            }
        }
        return bIsActive;
    }

    /**
     * Update the mode of the AC based on tabs.
     *
     * @param acMode
     * @param threadName
     */
    private void setACMode(String acMode, String threadName,IUIComponentMetadata microDCMeta)
    {
		// Does nothing when the portal has no model; otherwise the thread and AC entries are read
		// through getPageValue and their class is set before pyMode is written.
		ClipboardPage pg_currDisplayPortal = getDataModelIfExists();
		if (pg_currDisplayPortal != null)
		{
			ClipboardProperty cp_mdcDisplay = pg_currDisplayPortal.getProperty(strMicroDCDisplay);
			String acName = microDCMeta.getString("pyACName");
			ClipboardPage pg_mdcDisplay = cp_mdcDisplay.getPageValue(threadName);
			pg_mdcDisplay.putString(PXOBJCLASS, "Embed-UI-RunTime-Display");
			ClipboardProperty cp_pyMicroDC = pg_mdcDisplay.getProperty(PYMICRODC);
			// AC entries are keyed by the upper-cased AC name, e.g. "acMain" becomes "ACMAIN".
			ClipboardPage pg_pyMicroDC = cp_pyMicroDC.getPageValue(acName.toUpperCase());
			pg_pyMicroDC.putString(PXOBJCLASS, "Embed-UI-RunTime-Display");
			/*
					* pyMode contains the display type of the AC streams, tabbed or card view
					*/
			pg_pyMicroDC.putString("pyMode", acMode);
		}
    }

    /**
     * Re-registers each non-static element already in this AC's model, with bIsHA and bIsDCSPA
     * false; any failure is logged at debug level and the call returns normally.
     */
    private void registerActionsFromDataModelForAjaxContainer(String acName, String threadName) {
        try {
            ClipboardPage pg_pyMicroDC = getAJAXContainerModel(acName, threadName);
            if (pg_pyMicroDC != null) {
                ClipboardProperty cp_UIElements = pg_pyMicroDC.getIfPresent(PYUIELEMENTS);
                if (cp_UIElements != null) {
                    Iterator itr_uiEle = cp_UIElements.iterator();
                    while (itr_uiEle.hasNext()) {
                        ClipboardProperty cp_UIElement = (ClipboardProperty) itr_uiEle.next();
                        ClipboardPage pg_pyUIElement = cp_UIElement.getPageValue();
                        boolean bIsStatic = pg_pyUIElement.getBoolean("pyIsStatic");
                        if (!bIsStatic) {
                            registerAssociatedAction(cp_UIElement, false, false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            oLog.debug("Exception while registring the actions from AJAXContainer data model.");
        }
    }

    /**
     * Returns null when there is no portal model, the AC name is blank, or the thread or AC group
     * is missing.
     */
    private ClipboardPage getAJAXContainerModel(String acName, String threadName) {
        ClipboardPage pg_currDisplayPortal = getDataModelIfExists();
        ClipboardPage pg_pyMicroDC = null;
        if (pg_currDisplayPortal != null && StringUtils.isNotBlank(acName)) {
            ClipboardProperty cp_mdcDisplay = pg_currDisplayPortal.getIfPresent(strMicroDCDisplay);
            if (cp_mdcDisplay != null) {
                ClipboardPage pg_mdcDisplay = cp_mdcDisplay.getPageValue(threadName);
                if (pg_mdcDisplay != null) {
                    pg_mdcDisplay.putString(PXOBJCLASS, "Embed-UI-RunTime-Display");
                    ClipboardProperty cp_pyMicroDC = pg_mdcDisplay.getIfPresent(PYMICRODC);
                    if (cp_pyMicroDC != null) {
                        pg_pyMicroDC = cp_pyMicroDC.getPageValue(acName.toUpperCase());
                    }
                }
            }
        }
        return pg_pyMicroDC;
    }

    /**
     * This method creates the micro DC data model for an ajax container
     *
     */
    @Override
	public void createMicroDCDataModel(IUIComponentMetadata microDCMeta)
    {
        PublicAPI tools = getTools();
        // The thread name is normalized so it matches the keys used in the micro container display
        // group.
        String threadName = getNormalizedThreadName(tools.getThread().getName());
        String acName = microDCMeta.getString("pyACName");
        // The static element's record id is the AC name plus "_0", e.g. "acMain_0".
        String STATIC_MDC_RECORD_ID = acName + "_0"; // Dynamic Container Type 0
        // Stream rule type for Static Doc
        String strRuleType = microDCMeta.getString("pyRuleType");
        String strShowAsTabs = microDCMeta.getString(UIComponentConstants.PYSHOWASTABS.getNormalizedName());
        // Only the exact string "true" selects "Tabbed"; any other value gives "NoHeader".
        String acMode = "true".equals(strShowAsTabs) ? "Tabbed" : "NoHeader";
        // Register actions from the existing AjaxContainer data model
		registerActionsFromDataModelForAjaxContainer(acName, threadName);

		// The static element is built only when the thread name does not contain the upper-cased
		// AC name followed by "_" and the rule type is not "None"; otherwise only the mode is
		// updated. Example: AC "acMain" on a thread named "STANDARDACMAIN_1" takes the else
		// branch.
		if (!threadName.contains((acName.toUpperCase() + "_")) && !NONE_RULETYPE.equals(strRuleType))
        {
            ClipboardPage pg_currDisplayPortal = getDataModelIfExists();
            if (pg_currDisplayPortal != null)
            {
                ClipboardPage uiEleRef = null;
				ClipboardProperty cp_mdcDisplay = pg_currDisplayPortal.getProperty(strMicroDCDisplay);
				ClipboardPage pg_mdcDisplay = cp_mdcDisplay.getPageValue(threadName);
				pg_mdcDisplay.putString(PXOBJCLASS, "Embed-UI-RunTime-Display");
				ClipboardProperty cp_pyMicroDC = pg_mdcDisplay.getProperty(PYMICRODC);
                ClipboardPage pg_pyMicroDC = cp_pyMicroDC.getPageValue(acName.toUpperCase());
                pg_pyMicroDC.putString(PXOBJCLASS, "Embed-UI-RunTime-Display");
                pg_pyMicroDC.putString("pyMode", acMode);
                // The portal model is stamped with the current portal name, which parseDataModel
                // later requires to match.
                pg_currDisplayPortal.putString("pyPortalName", getPortalName());
                if ( pg_pyMicroDC != null )
                {
                    // Display first element by default in case of DC
                    boolean activeStatus = getStaticElementStatus(pg_pyMicroDC);
                    // The static element always sits at index 1: the existing first element is
                    // reused when the list has entries, otherwise one is added.
                    if( pg_pyMicroDC.getProperty(PYUIELEMENTS).size() > 0 ) {
                        uiEleRef = pg_pyMicroDC.getProperty(PYUIELEMENTS).getPageValue(1);
                    }
                    else {
                        uiEleRef = pg_pyMicroDC.getProperty(PYUIELEMENTS).getPageValue(-1);
                    }
                    uiEleRef.putString(PXOBJCLASS,"Embed-UI-RunTime-Element");
						uiEleRef.putString("pyIndex", "1");
						uiEleRef.putString("pyIsActive", activeStatus+"");
						uiEleRef.putString("pyIsDirty", "false");
                    uiEleRef.putString("pyIsStatic", "true");
						uiEleRef.putString("pyLastActiveTimeinMS", "1");
						uiEleRef.putString("pyStatus", "Loaded");
						if("true".equals(microDCMeta.getString("isHarnessInclude"))) {
							uiEleRef.putString("pyType", "Harness");
							// For an included harness the static element gets its own thread id,
							// the parent thread plus "/" plus the upper-cased record id, e.g.
							// "STANDARD/ACMAIN_0".
							uiEleRef.putString("pyThreadId", (threadName + "/" + STATIC_MDC_RECORD_ID.toUpperCase()));
						}
						else {
							uiEleRef.putString("pyType", "Layout");
						}
						uiEleRef.putString("pyStreamName", microDCMeta.getString("streamName"));
                    uiEleRef.putString("pyStreamClass", microDCMeta.getString("streamClass"));
						uiEleRef.putString("pyParentThreadName", threadName);
						uiEleRef.putString("pyMDCRecordId", STATIC_MDC_RECORD_ID);
						uiEleRef.putString("pyMDCTarget", acName);
						// When no other stream is active, pyUIActive(1) is cleared and refilled
						// with a copy of the static element so it becomes the displayed one.
						if(activeStatus) {
							ClipboardPage pg_Active = pg_pyMicroDC.getProperty("pyUIActive").getPageValue(1);
							pg_Active.clear();
							pg_Active.putAll(uiEleRef, (byte) 1);
						}
					}
                }
            }
        else {
            setACMode(acMode, threadName, microDCMeta);
        }
    }

    // Register Actions
    @Override
    public void registerDataModelActions(boolean bIsTabbed, boolean bIsAjaxContainer)
    {
        // The parameters are not consulted; only the update-clipboard-models request is queued.
        registerUpdateClipboardModels();

    }

    /**
     * This method register's updateclipboardmodel action for the current portal
     */
    private void registerUpdateClipboardModels()
    {
        PublicAPI tools = getTools();
        PegaThread pegaThread = (PegaThread) tools.getThread();
        // Unlike getPortalName, pxPortal is passed here without trimming.
        String strPortalName = pegaThread.getThreadPage().getString("pxPortal");
        Map<String, String> dcModelAction = new HashMap<String, String>();
        // The map's keys become query string parameters on the current thread; pyActivity names
        // the activity to run.
        dcModelAction.put("pyActivity", "@baseclass.pzUpdateClipboardModels");
        dcModelAction.put("portalName", strPortalName);
        registerRequest(dcModelAction);
    }

    /**
     * This method register's tabbed document actions
     *
     * @param bIsTabbedMode
     * @param bIsAjaxContainer
     */
    @Override
    public void registerActionsForMultiDocPortals(boolean bIsTabbedMode, boolean bIsAjaxContainer)
    {
        PublicAPI tools = getTools();

        String strCancelAction = IUIAction.ActionType.CANCEL.toString();
        // Registers the cancel action as the document close wrapper on the current thread, then
        // removes the template page.
        ClipboardPage pg_pyBehavior = ((PegaAPI) tools).getUIEngine().getUIActionPage(strCancelAction);
        ClipboardPage pg_pyActionAPI = pg_pyBehavior.getPage(PYACTIONAPI);
        pg_pyActionAPI.putString("pyIsDCDocCloseWrapper", "true");
        IUIAction cancelObj = ((PegaAPI) tools).getUIEngine().getUIAction(pg_pyBehavior);
        if (cancelObj != null)
        {
            cancelObj.register();
        }
        pg_pyBehavior.removeFromClipboard();
        registerUpdateClipboardModels();
        // Non-AC portals also capture the model, close pooled recents and update the element
        // model; AC portals only queue the pooled close.
        if (!bIsAjaxContainer)
        {
            registerCapturedDCModel();
            registerRecentsPooledClose();
            registerUpdateElementModel();
        }
        else
        {
            registerACPooledClose();
        }
    }

    private void registerRequest(Map<String, String> requestParams)
    {
        // A null or empty map queues nothing.
        if (requestParams != null && requestParams.size() > 0)
        {
            PublicAPI tools = getTools();
            PegaThread pegaThread = (PegaThread) tools.getThread();
            pegaThread.registerQueryString(requestParams);
        }
    }

    private void registerRecentsPooledClose()
    {
        Map<String, String> recentsPooledDoClose = new HashMap<String, String>();
        recentsPooledDoClose.put("pyActivity", "pzRecentsPooledDoClose");
        registerRequest(recentsPooledDoClose);
    }

    /**
     * Thi smethods register's update element model So that data model
     * pzUIElements will be updated With the currently active element
     */
    private void registerUpdateElementModel()
    {
        Map<String, String> updateEleModel = new HashMap<String, String>();
        updateEleModel.put("pyActivity", "pzUpdateElementModel");
        // ROLLBACK is passed as the element action, and page messages are kept across the request.
        updateEleModel.put("elementAction", "ROLLBACK");
        updateEleModel.put("pzKeepPageMessages", "true");
        registerRequest(updateEleModel);
    }

    private void registerCapturedDCModel()
    {
        Map<String, String> capturedDCModel = new HashMap<String, String>();
        capturedDCModel.put("pyActivity", "@baseclass.pzUpdateCapturedDCModel");
        registerRequest(capturedDCModel);
    };

    private void registerACPooledClose()
    {
        Map<String, String> acPooledDoClose = new HashMap<String, String>();
        acPooledDoClose.put("pyActivity", "pzPooledDoClose");
        registerRequest(acPooledDoClose);
    }

    /**
     * This method register's the single doc/demand single portals actions
     *
     * @param bIsDCSPA
     */
    @Override
    public void registerActionsForSingleDocPortals(boolean bIsDCSPA)
    {
        // The portal harness is registered before the element model update is queued.
        registerDisplayActionForPortalHarness();
        registerUpdateElementModel();
    }

    /**
     * This method register's actions for single doc dynamic container document
     *
     * @param bIsTabbedMode
     * @param bIsAjaxContainer
     */
    @Override
    public void registerActionsForDCDocument(boolean bIsTabbedMode, boolean bIsAjaxContainer)
    {
        PublicAPI tools = getTools();
        String strCancelAction = IUIAction.ActionType.CANCEL.toString();
        // Same as the multi-document cancel, but flagged as a direct document close instead of a
        // wrapper.
        ClipboardPage pg_pyBehavior = ((PegaAPI) tools).getUIEngine().getUIActionPage(strCancelAction);
        ClipboardPage pg_pyActionAPI = pg_pyBehavior.getPage(PYACTIONAPI);
        pg_pyActionAPI.putString("pyIsDCDocClose", "true");
        IUIAction cancelObj = ((PegaAPI) tools).getUIEngine().getUIAction(pg_pyBehavior);
        if (cancelObj != null)
        {
            cancelObj.register();
        }
        pg_pyBehavior.removeFromClipboard();
        registerUpdateClipboardModels();
        if (!bIsAjaxContainer)
        {
            // In this path the recents close is queued before the captured model, and the element
            // model update is queued for AC and non-AC documents alike.
            registerRecentsPooledClose();
            registerCapturedDCModel();
        }
        registerUpdateElementModel();
    }

    /**
     * This method processes work actions
     *
     * @param pg_pyUIElement
     */
    private void processWorkActions(ClipboardPage pg_pyUIElement)
    {
        String strInsKey = pg_pyUIElement.getString("pyAssignmentKey");
        String strHandle = pg_pyUIElement.getString("pyRecordKey");
        String strAction = pg_pyUIElement.getString("pyAction");
        String strHarnessMode = EMPTY;
        ClipboardProperty cp_pyParameters = pg_pyUIElement.getIfPresent("pyParameters");
        if (cp_pyParameters != null)
        {
            ClipboardPage pg_pyParameters = cp_pyParameters.getPageValue();
            strHarnessMode = pg_pyParameters.getString("HarnessMode");
        }

        // Every work action here targets the portal's BrowserNavReg thread rather than the
        // element's thread.
        String strPortalName = getPortalName() + BROWSERNAVREG;
        // Priority: assignment key, then record key, then createnewwork in ACTION harness mode (an
        // error screen), then plain createnewwork, then openSection; any other action registers
        // nothing.
        if (StringUtils.isNotBlank(strInsKey))
        {
            registerOpenAssignmentAction(pg_pyUIElement, strPortalName);
        }
        else if (StringUtils.isNotBlank(strHandle))
        {
            registerOpenWorkByHandleAction(pg_pyUIElement, strPortalName);
        }
        else if ("createnewwork".equals(strAction) && "ACTION".equalsIgnoreCase(strHarnessMode))
        {
            registerTempWOErrorMessage(pg_pyUIElement);
        }
        else if ("createnewwork".equals(strAction))
        {
            registerCreateWork(pg_pyUIElement, strPortalName);

        }
        else if ("openSection".equals(strAction)) {
            registerOpenSectionAction(pg_pyUIElement, strPortalName);
        }
    }

    /**
     * This method registers Error message screen
     *
     * @param pg_pyUIElement
     */
    private void registerTempWOErrorMessage(ClipboardPage pg_pyUIElement)
    {
        try {
            PublicAPI tools = getTools();
            if (tools != null) {
                // The harness class falls back to the element's own class when no primary harness
                // page class is set.
                String harnessClass = pg_pyUIElement.getString("pzPrimaryHarnessPageClass");
                if (StringUtils.isBlank(harnessClass)) {
                    harnessClass = pg_pyUIElement.getString(PXOBJCLASS);
                }
                String strPortalName = getPortalName() + BROWSERNAVREG;
                registerStaticHarness("pyTempWorkObjectErrorMessage", harnessClass, null, strPortalName);
            }
        } catch(Exception e) {
                oLog.info("Exception while registering the static harness.");
        }
    }

    /**
     * This method registers createnewwork action
     *
     * @param pg_pyUIElement
     * @param targetThread
     */
    private void registerCreateWork(ClipboardPage pg_pyUIElement, String targetThread)
    {
        // Nothing is registered without pyParameters; when they exist the template page is fetched
        // and removed even if class or flow name is blank.
        ClipboardProperty cp_pyParameters = pg_pyUIElement.getIfPresent("pyParameters");
        if (cp_pyParameters != null)
        {
            PublicAPI tools = getTools();
            String strCNWAction = IUIAction.ActionType.CREATENEWWORK.toString();
            ClipboardPage pg_pyBehavior = ((PegaAPI) tools).getUIEngine().getUIActionPage(strCNWAction);
            ClipboardProperty cp_pyActionAPI = pg_pyBehavior.getIfPresent(PYACTIONAPI);
            if (cp_pyActionAPI != null)
            {
                ClipboardPage pg_pyParameters = cp_pyParameters.getPageValue();
                ClipboardPage pg_pyActionAPI = cp_pyActionAPI.getPageValue();
                String strClassName = pg_pyParameters.getString("className");
                String strFlowName = pg_pyParameters.getString("flowName");
                if (StringUtils.isNotBlank(strClassName) && StringUtils.isNotBlank(strFlowName))
                {
                    pg_pyActionAPI.putString("pyClassName", strClassName);
                    pg_pyActionAPI.putString("pyFlowName", strFlowName);
                    // Names of flow parameters are read from "lowParamNames", joined by "&"; each
                    // name whose value on pyParameters is non-blank adds one name and value page
                    // to pzRuleParameters.
                    String strFlowParamNames = pg_pyParameters.getString("lowParamNames");
                    if(StringUtils.isNotBlank(strFlowParamNames))
                    {
                        String[] paramNames=strFlowParamNames.split("&");
                        for(String paramName:paramNames){
                        String strParamValue = pg_pyParameters.getString(paramName);
                        if(StringUtils.isNotBlank(strParamValue))
                        {
                            ClipboardPage pg_pzRuleParameters = pg_pyActionAPI.getProperty("pzRuleParameters").getPageValue(-1);
                            pg_pzRuleParameters.putString(PXOBJCLASS, "Embed-MethodParams");
                            pg_pzRuleParameters.putString("pyParametersParamName", paramName);
                            pg_pzRuleParameters.putString("pyParametersParamValue", strParamValue);
                        }
                    }
                    }
                    IUIAction cnwObj = ((PegaAPI) tools).getUIEngine().getUIAction(pg_pyBehavior);
                    if (cnwObj != null)
                    {
                        if (StringUtils.isBlank(targetThread)) {
                            targetThread = pg_pyUIElement.getString(PYTHREADID);
                        }
                        cnwObj.register(targetThread);
                    }
                }
            }
            pg_pyBehavior.removeFromClipboard();
        }
    }

    /**
     * This method register's actions for page
     *
     * @param bIsDCSPA
     */
    @Override
    public void registerActionsForPage(boolean bIsDCSPA)
    {
        // Only the first element of the portal model is considered, and a static first element
        // registers nothing.
        ClipboardPage pg_pyDisplay = getDataModelIfExists();
        if (pg_pyDisplay != null)
        {
            ClipboardProperty cp_pyUIElements = pg_pyDisplay.getIfPresent(PYUIELEMENTS);
            if (cp_pyUIElements != null)
            {

                ClipboardPage pg_pyUIElement = cp_pyUIElements.getPageValue(1);
                boolean bIsStatic = pg_pyUIElement.getBoolean("pyIsStatic");
                if (!bIsStatic)
                {
                    String strPortalName = getPortalName() + BROWSERNAVREG;
                    String strAction = pg_pyUIElement.getString("pyAction");
                    String strOpenlanding = pg_pyUIElement.getString("openlanding");
                    // Landing page and display elements use their own helpers; every other action
                    // goes through processWorkActions.
                    if (StringUtils.isNotBlank(strOpenlanding) &&
                            ("display".equals(strAction) || "Display".equals(strAction))) {
                        registerLandingPageAction(pg_pyUIElement, strPortalName);
                    } else if (!("display".equals(strAction) || "Display".equals(strAction))) {
                        processWorkActions(pg_pyUIElement);
                    } else {
                        registerDisplayAction(pg_pyUIElement, strPortalName);
                    }
                }
            }
        }
        // The portal harness is registered only outside DCSPA, and the element model update is
        // queued in both cases.
        if (!bIsDCSPA)
        {
            registerDisplayActionForPortalHarness();
        }
        registerUpdateElementModel();
    }

    /**
     * This method checks if the work area should be skipped for the current
     * thread of a dcspa portal
     *
     * @return true/false
     */
    @Override
    public boolean shouldSkipWorkAreaInDCSPA()
    {
        // The public API is cast to StreamBuilderToolKit to read request and root parameters.
        StreamBuilderToolKit tools = (StreamBuilderToolKit) ThreadContainer.get().getPublicAPI();
        String isDCSPA = tools.getParamValue("pyIsDCSPA");
        String threadName = tools.getThread().getName();
        // Tab threads are always skipped; autoThread threads are skipped only when
        // pyIsAutoGenThread holds. Example: "Main_TabThread_2" returns true without further
        // checks.
        if (!"".equals(threadName) && (threadName.contains("_TabThread_") || threadName.contains("autoThread")))
        {
            if (threadName.contains("_TabThread_")) {
                return true;
            }
            else{
                StringMap keys = new HashStringMap();
                keys.putString(PXOBJCLASS, "Rule-Obj-When");
                keys.putString("pyClassName", "@baseclass");
                keys.putString("pyBlockName", "pyIsAutoGenThread");
                if (tools.evaluateWhen(keys)) {
                    return  true;
                }
                else{
                    return  false;
                }
            }
        }
        else if ("true".equals(isDCSPA) && !"activate".equals(tools.getRootParamValue("api"))
                && !"true".equals(tools.getRootParamValue("isHistoryStateNull")))
        {
            ClipboardPage pg_pyDisplay = getDataModelIfExists();
            if (pg_pyDisplay != null)
            {
                ClipboardProperty cp_pyUIElements = pg_pyDisplay.getIfPresent(PYUIELEMENTS);
                if (cp_pyUIElements != null && cp_pyUIElements.size() > 0)
                {
                    ClipboardPage pg_pyUIElement = cp_pyUIElements.getPageValue(1);
                    boolean pyIsStatic = pg_pyUIElement.getBoolean("pyIsStatic");
                    return !pyIsStatic;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * This method registers actions for harness
     *
     */
    @Override
    public void registerHarnessActions()
    {
        // Queues the element model update before registering the portal harness, the reverse of
        // the single-document order.
        registerUpdateElementModel();
        registerDisplayActionForPortalHarness();
    }

}
