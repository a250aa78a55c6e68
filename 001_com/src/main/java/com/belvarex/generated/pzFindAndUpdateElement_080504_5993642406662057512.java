/*
 * Updates the per-portal display state that tracks the elements (tabs) of a dynamic container when
 * one is opened, activated or closed. invoke passes its first argument as PublicAPI to the static
 * worker. The worker reads its inputs from the current parameter page and finds the portal's
 * pyDisplay page, descending into a pyMicroDCDisplay/pyMicroDC page when the thread or parameters
 * call for it. It then locates the relevant pyUIElements entries and applies elementAction.
 * Afterwards it mirrors the resulting element into pyUIActive, records the active document type,
 * and either registers actions for the current request or saves the display page as work in
 * progress; several parameters are written back as outputs for later steps.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.DateTimeUtils;

import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

public class pzFindAndUpdateElement_080504_5993642406662057512 extends com.belvarex.generated.pega_uiengine_uielementmodel implements com.lanritec.belvarex.pub.runtime.Function{


/**
 * aArgs[0] must be the PublicAPI for the call; all work happens through clipboard and parameter
 * side effects, and the result is always null.
 */
@Override
public Object invoke(Object[] aArgs) throws java.lang.Exception
{
pzFindAndUpdateElement08_05_04((PublicAPI) aArgs[0]);
return null;
}

private static final LogHelper oLog = new LogHelper(pega_uiengine_uielementmodel.class);

 /**
  * Works in fixed stages: resolve the display page, scan its elements, apply CLOSE, ACTIVE or
  * OPEN, sync the active mirror, then record state and save. Later stages depend on the element
  * references the scans set, so the stages must keep this order; exceptions from clipboard calls
  * propagate, except inside the display-state block.
  */
 public static final void pzFindAndUpdateElement08_05_04(PublicAPI tools)
 {

String dynamicContainerID = tools.getParamValue("dynamicContainerID");
String elementAction = tools.getParamValue("elementAction");
tools.getParamValue("portalThread");
// True only when the action parameter equals openSection, ignoring case and surrounding spaces;
// this selects the micro-DC branch below, the parameter copy into pyTempPage, and the record-id
// based lookups.
boolean isOpenSection = ("openSection".equalsIgnoreCase(tools.getParamValue("action").trim()))?true:false;

String portalName = tools.getParamValue("portalName");
String isAssociateReqThread = tools.getParamValue("isAssociateReqThread");
// This parameter can only turn the mode on; when it is false, the display page's pyIsDCSPA flag
// decides further down.
boolean isDCSPA = tools.getParamAsBoolean('S', "isDCSPA");
// Everything below is keyed by the portal name, so an empty name ends the call before any
// clipboard page is read or changed.
if("".equals(portalName))
	return ;

ClipboardPage pg_parameters = null;
ClipboardPage pg_pyDisplay = null;

ClipboardPage pg_dec_PyDisplay = tools.findPage("Declare_pyDisplay");
// pyDisplay is treated as a page group subscripted by portal name, giving one display state per
// portal.
pg_pyDisplay = pg_dec_PyDisplay.getProperty("pyDisplay").getPageValue(portalName);

String threadName = tools.getThread().getThreadPage().getString("pxThreadName");

String mdcParentThread=null;
boolean isMicroDCThread = false;
String mdcRecordId = tools.getParamValue("mdcRecordId");
String isMDC = tools.getParamValue("isMDC");
// Reads the parameter page of the frame directly after the stack root. Its mdcRecordId always
// replaces the current one, while tabName and mdcTarget are copied into the current parameters
// only when the current value is empty and the root-adjacent one is not. Example: tabName "" here
// and "Cases" there makes the tabName parameter "Cases".
if(tools.getStackFrame()!= null)
{
	ParameterPage parameterPage = null;

	PRStackFrame stackFrame = tools.getStackFrame().getRootOfStack();
	if(stackFrame!= null)
	{

		PRStackFrame topStackFrame = stackFrame.getNext();
		if(topStackFrame!= null)
		{
		parameterPage = (ParameterPage)topStackFrame.getParameterPage();
		mdcRecordId = parameterPage.getString("mdcRecordId");
		String mdcTarget = tools.getParamValue("mdcTarget");
		String topmdcTarget = parameterPage.getString("mdcTarget");
		String tabName = tools.getParamValue("tabName");
		String topTabName = parameterPage.getString("tabName");
			if(tabName!= null && "".equals(tabName)&&topTabName!= null && !"".equals(topTabName))
				tools.putParamValue("tabName",topTabName);
			if(mdcTarget!= null && "".equals(mdcTarget)&&topmdcTarget!= null && !"".equals(topmdcTarget))
				tools.putParamValue("mdcTarget",topmdcTarget);
		}
	}
}
String acName=null;
// When the current thread is itself an ajax container thread, the parent thread is everything
// before the last "/", and the container name is the second path segment up to its first "_", in
// upper case. Example: "P1/acmain_2" gives parent "P1" and acName "ACMAIN".
if (((PegaAPI) tools).getUIEngine().getDCInstance().isAjaxContainerThread(threadName) && !isOpenSection) {



	isMicroDCThread = true;
	mdcParentThread = threadName.substring(0,threadName.lastIndexOf("/"));
	acName=threadName.split("/")[1].split("_")[0];
	acName=acName.toUpperCase();

}
else if (isOpenSection ||(mdcRecordId!=null && ((PegaAPI) tools).getUIEngine().getDCInstance().isAjaxContainerThread(mdcRecordId))||"true".equals(isMDC))
{
	isMicroDCThread = true;
	mdcParentThread = tools.getParamValue("parentThreadName");
	
// A non-empty record id with no mdcTarget yields the record id's prefix before "_" in upper case,
// e.g. "acmain_7" gives "ACMAIN". Otherwise mdcTarget, possibly filled from the stack frame above,
// is upper-cased.
if(mdcRecordId!=null && !"".equals(mdcRecordId) && "".equals(tools.getParamValue("mdcTarget")))
{
	acName = mdcRecordId.split("_")[0];
	acName = acName.toUpperCase();
}
else{
		String mdcTarget = tools.getParamValue("mdcTarget");
		acName=mdcTarget.toUpperCase();	
	
      }

}

// From here on pg_pyDisplay points at the nested micro-DC page, found by normalized parent thread
// and then container name, so every element scan and update below works on that nested state.
if(isMicroDCThread) {
		String strNorMalizedThreadName = ((PegaAPI) tools).getUIEngine().getDCInstance().getNormalizedThreadName(mdcParentThread);
		pg_pyDisplay = pg_pyDisplay.getProperty("pyMicroDCDisplay").getPageValue(strNorMalizedThreadName);
		pg_pyDisplay = pg_pyDisplay.getProperty("pyMicroDC").getPageValue(acName);
    }

	if(!isDCSPA){
		isDCSPA = pg_pyDisplay.getBoolean("pyIsDCSPA");
	}

// The whole update is skipped when no display page was resolved; the save at the end of this block
// uses the top-level page again.
if (pg_pyDisplay != null)
{
        ClipboardPage activeEleRef = null;
        ClipboardPage newEleRef = null;
        ClipboardPage newActEleRef = null;
        ClipboardPage oldEleRef = null;

	ClipboardPage pg_newElem = null;

	ClipboardPage newActEleRefOSec = null;
	ClipboardPage oldActEleRefOSec = null;
	boolean isNoframe = false;
	ParameterPage paramsPage=null;
	ClipboardPage pyTempPage=null;

	ClipboardProperty pg_pyUIElements = pg_pyDisplay.getIfPresent("pyUIElements");

	// When the display has no elements yet, the container id is added to pyContainerList, and
	// class, thread name and portal name are set only where they are still blank, so existing
	// values are kept.
	if(pg_pyUIElements == null || pg_pyUIElements.size() == 0){
		ClipboardProperty cp_DCLayoutList = pg_pyDisplay.getProperty("pyContainerList");
		cp_DCLayoutList.add(dynamicContainerID);
		if("".equals(pg_pyDisplay.getString("pxObjClass")))
			pg_pyDisplay.putString("pxObjClass", "Embed-UI-RunTime-Display");
		if("".equals(pg_pyDisplay.getString("pyThreadName")))
			pg_pyDisplay.putString("pyThreadName", tools.getThread().getThreadPage().getString("pxThreadName"));
		if("".equals(pg_pyDisplay.getString("pyPortalName")))
			pg_pyDisplay.putString("pyPortalName", tools.getThread().getThreadPage().getString("pxPortal"));
	}

	ClipboardProperty pg_pyUIActives = pg_pyDisplay.getProperty("pyUIActive");
	// A pyLayout property marks a frameless display; like DCSPA mode, it makes every scan below
	// match entries regardless of their pyTabGroupName.
	isNoframe = pg_pyDisplay.getIfPresent("pyLayout") != null;
	ClipboardPage pg_pyUIActive =null;
	// The first pyUIActive entry for this container becomes the active mirror page; in frameless
	// or DCSPA mode that is simply the first entry.
	for(Iterator itr_uiActive = pg_pyUIActives.iterator(); itr_uiActive.hasNext();){
		pg_pyUIActive = ((ClipboardProperty) itr_uiActive.next()).getPageValue();
		String pyTabGroupName = pg_pyUIActive.getString("pyTabGroupName");
		if(pyTabGroupName.equals(dynamicContainerID) || isNoframe || isDCSPA){
			activeEleRef = pg_pyUIActive;
			break;
		}
	}

        pg_pyUIElements = pg_pyDisplay.getProperty("pyUIElements");
        ClipboardPage pg_pyUIElement = null;
        Iterator itr_uiElement = pg_pyUIElements.iterator();
	// Frameless and DCSPA displays hold a single element, so the target index is forced to 1
	// whatever was passed.
	int tabIndex = tools.getParamAsInteger('N', "tabIndex");
	if(isNoframe || isDCSPA)
		tabIndex=1;
	int newTabIndex = tools.getParamAsInteger('N',"newTabIndex");
	// For each element of this container: the one at tabIndex is the target; on CLOSE, elements
	// after it shift down by one; the one whose possibly shifted index equals newTabIndex becomes
	// the tab to activate; and an element flagged active becomes oldEleRef. Example: closing 2 of
	// 1,2,3 with newTabIndex 2 matches element 2 first, then shifted element 3, and the later
	// match wins.
	while(itr_uiElement.hasNext()){
		pg_pyUIElement = ((ClipboardProperty) itr_uiElement.next()).getPageValue();
		String pyTabGroupName = pg_pyUIElement.getString("pyTabGroupName");
                if(pyTabGroupName.equals(dynamicContainerID) || isNoframe || isDCSPA){
			int pyIndex = pg_pyUIElement.getInteger("pyIndex");
			String pyIsActive = pg_pyUIElement.getString("pyIsActive").trim();
			if(pyIndex==tabIndex){
				newEleRef = pg_pyUIElement;
			}
			// tabIndex comes for close its starting index and after closing decrement the pyIndex after all indices.
			if("CLOSE".equalsIgnoreCase(elementAction) && tabIndex < pyIndex ){
				pyIndex =pyIndex -1;
				pg_pyUIElement.putString("pyIndex",String.valueOf(pyIndex));
			}
			if(pyIndex==newTabIndex && "CLOSE".equalsIgnoreCase(elementAction)){
				newActEleRef = pg_pyUIElement;
			}
			if(pyIsActive.equals("true"))
				oldEleRef = pg_pyUIElement;

		}
	}
		// A second pass covers all elements, not only this container's: it picks the one whose
		// pyMDCRecordId equals mdcRecordId and, for ACTIVE, the one currently flagged active.
		// Later matches overwrite earlier ones.
		ClipboardProperty pg_pyUIElementsTemp = pg_pyDisplay.getProperty("pyUIElements");

		Iterator itr_uiElementTemp = pg_pyUIElementsTemp.iterator();

		while(itr_uiElementTemp.hasNext()){
			ClipboardPage pg_pyUIElementTemp = ((ClipboardProperty) itr_uiElementTemp.next()).getPageValue();
			String pyMDCRecordId = pg_pyUIElementTemp.getString("pyMDCRecordId").trim();
			String pyIsActive = pg_pyUIElementTemp.getString("pyIsActive").trim();
			pg_pyUIElementTemp.getString("pyAction").trim();
			if(pyMDCRecordId != null && pyMDCRecordId.equals(mdcRecordId)){
				newActEleRefOSec = pg_pyUIElementTemp;
				}
			if("ACTIVE".equalsIgnoreCase(elementAction) && "true".equals(pyIsActive)){
				oldActEleRefOSec = pg_pyUIElementTemp;
				}
	}
	DateTimeUtils dateTimeUtils = tools.getDateTimeUtils();
	String currentDateTime = dateTimeUtils.getCurrentTimeStamp();
	// Both stamps are taken once, so every element touched in this call gets the same times; the
	// second is currentTimeUnique divided by 1000, written as a decimal string.
	String currentTimeinMilliSecond = Long.toString(dateTimeUtils.currentTimeUnique()/1000);
    if("CLOSE".equalsIgnoreCase(elementAction))
	{
		// A neighbouring tab is activated only when an active mirror exists. Its name, harness,
		// class and label are published as parameters for the caller.
		if(newActEleRef != null && activeEleRef != null){
			newActEleRef.putString("pyIsActive", "true");
			pg_newElem = newActEleRef;
			tools.putParamValue("contentID", newActEleRef.getString("pyElementName"));
			tools.putParamValue("harnessName", pg_newElem.getString("pyStreamName"));
			tools.putParamValue("className", pg_newElem.getString("pyClassName"));
			tools.putParamValue("label", pg_newElem.getString("pyLabel"));
		}
		// Details of the closed tab are copied into the removedTab* parameters before its page is
		// removed, because they cannot be read afterwards.
		if(newEleRef != null){
			tools.putParamValue("removedTabPrimaryHarnessPageClass", newEleRef.getString("pzPrimaryHarnessPageClass"));
			tools.putParamValue("removedTabPrimaryHarnessPageName", newEleRef.getString("pzPrimaryHarnessPageName"));
			tools.putParamValue("removedTabContentType", newEleRef.getString("pyContentType"));
			tools.putParamValue("removedTabContentId", newEleRef.getString("pyElementName"));
			tools.putParamValue("removedTabStreamName",newEleRef.getString("pyStreamName"));
			tools.putParamValue("removedTabKey",newEleRef.getString("pyKey"));
			// Outside a micro-DC thread, the closed tab's pyMicroDCDisplay entry, keyed by its
			// thread name, is removed together with the tab.
			if(!isMicroDCThread){
				ClipboardPage MicoDCsPerThread = pg_pyDisplay.getProperty("pyMicroDCDisplay").getPageValue(newEleRef.getString("pyThreadName"));
				MicoDCsPerThread.getParentProperty().removeFromClipboard();
			}
			newEleRef.getParentProperty().removeFromClipboard();
                }
		// For openSection, the element matched by record id is also removed.
		if(isOpenSection && newActEleRefOSec != null)
                   newActEleRefOSec.getParentProperty().removeFromClipboard();
	}else if("ACTIVE".equalsIgnoreCase(elementAction)){
		// The previously active element is cleared before the target is flagged, so that one
		// element remains active in this container.
		if(oldEleRef != null){
			oldEleRef.putString("pyIsActive", "false");
                }
		if(newEleRef != null){
                    newEleRef.putString("pyIsActive", "true");
                    pg_newElem = newEleRef;
                    pg_newElem.putString("pyLastActiveTime", currentDateTime);
                    pg_newElem.putString("pyLastActiveTimeinMS", currentTimeinMilliSecond);
                    tools.putParamValue("harnessName", pg_newElem.getString("pyStreamName"));
                    tools.putParamValue("className", pg_newElem.getString("pyClassName"));
                    tools.putParamValue("label", pg_newElem.getString("pyLabel"));
                }
		// For openSection, the record-id element is activated and stamped, and the element found
		// active in the second pass is deactivated.
		if(isOpenSection && newActEleRefOSec != null){
			newActEleRefOSec.putString("pyIsActive", "true");
			newActEleRefOSec.putString("pyLastActiveTime", currentDateTime);
                    	newActEleRefOSec.putString("pyLastActiveTimeinMS", currentTimeinMilliSecond);
			if(oldActEleRefOSec != null)
				oldActEleRefOSec.putString("pyIsActive", "false");
			}

	}else if("OPEN".equalsIgnoreCase(elementAction))
	{
                String strType="";
                String label = tools.getParamValue("label");
                String strElem = tools.getParamValue("contentID");
                String strTarget = tools.getParamValue("dynamicContainerID");
                String threadID = tools.getParamValue("threadID").trim();
		String threadFamilyName=tools.getParamValue("threadFamilyName");
		String className = tools.getParamValue("className");
		String primaryHarnessPageName = tools.getParamValue("pzPrimaryHarnessPageName");
		String primaryHarnessPageClass = tools.getParamValue("pzPrimaryHarnessPageClass");
                String pyStreamName = tools.getParamValue("pyStreamName");
		String key = tools.getParamValue("key");
		String strRecordKey = tools.getParamValue("pyRecordKey");
		String strContentType = tools.getParamValue("pyContentType");
		String iconPath = tools.getParamValue("iconPath");
		String mdcTarget = tools.getParamValue("mdcTarget");
		String StreamName = tools.getParamValue("StreamName");
		String tabInfo = tools.getParamValue("tabInfo");
		String finalTabName=tools.getParamValue("finalTabName");
		ClipboardProperty cp_container = pg_pyDisplay.getProperty("pyContainerList");
 		ClipboardPage pg_NewAssignPage=tools.findPage("newAssignPage");

                int len = cp_container.size();

		// The element type is Harness when the target is a registered container
		for(int index=1;index<=len;index++){
			String strContainer = cp_container.getStringValue(index);
			if(strTarget.equalsIgnoreCase(strContainer)){
				strType = "Harness";
			}
                }
		pg_parameters = tools.findPage("pyTempDisplayParamPage");
		if(pg_parameters != null){
			// pzRepeatProperties is dropped from the temporary parameter page before it is stored
			// on the element.
			pg_parameters.getProperty("pzRepeatProperties").removeFromClipboard();
			// Blank out parameters whose values cannot be read as strings
			Set param_KeySet = pg_parameters.keySet();
			Iterator param_KeySetIterator = param_KeySet.iterator();
	                while(param_KeySetIterator.hasNext()){
		                String paramKey = (String) param_KeySetIterator.next().toString();
		                try{
					pg_parameters.getString(paramKey);
				}catch(Exception e){
					try{
						pg_parameters.putString(paramKey,"");
					}catch(Exception e1){
					}
        	        }
                    }
		}

		// Any currently active element is deactivated before the opened one is flagged active.
		if(oldEleRef != null){
			oldEleRef.putString("pyIsActive", "false");
                }
			// Copy the parameter page for MDC
            if(isOpenSection){
		    	paramsPage = tools.getParameterPage();
                // pyTempPage gets an empty class and a copy of every current parameter; it later
                // replaces pyParameters on the element for openSection.
                pyTempPage= tools.createPage("","pyTempPage");
		    	pyTempPage.putAll(paramsPage);
            }
		// No element sits at tabIndex, so the page at index -1 of pyUIElements is taken and filled
		// in as a new element at that index.
		if(newEleRef == null)
		{
                        newEleRef = pg_pyUIElements.getPageValue(-1);

			newEleRef.putString("pyIconPath", iconPath);
			newEleRef.putString("pyLastActiveTime", currentDateTime);
                    	newEleRef.putString("pyLastActiveTimeinMS", currentTimeinMilliSecond);
                        newEleRef.putString("pyLabel", label);
                        newEleRef.putString("pyThreadId", threadID);
			// pyThreadName and pyThreadId both start as threadID; openSection below replaces both
			// with the current thread name.
			newEleRef.putString("pyThreadName", threadID);
			newEleRef.putString("pyThreadFamily",threadFamilyName);
			newEleRef.putString("pyTabGroupName", strTarget);
			newEleRef.putString("pyIsStatic", "false");
			newEleRef.putString("pyIndex", String.valueOf(tabIndex));
			newEleRef.putString("pyIsActive", "true");
			newEleRef.putString("pyType", strType);
			newEleRef.putString("pyIsDirty", "false");
			newEleRef.putString("pyStatus", "Loaded");
			newEleRef.putString("pyRecordKey", strRecordKey);
			newEleRef.putString("pyContentType",strContentType);
			newEleRef.putString("pyElementName", strElem);
			newEleRef.putString("pyKey",key);
			newEleRef.putString("pyAssignmentKey", "");
			newEleRef.putString("tabInfo",tabInfo);
			// tabName is written up to three times and the last non-null value wins. Example:
			// finalTabName "A" with tabName param "B" stores "B".
			newEleRef.putString("tabName",finalTabName);
			String tabName = tools.getParamValue("tabName");
			if(finalTabName !=null){
				newEleRef.putString("tabName", finalTabName);
			}
			if(tabName !=null){
				newEleRef.putString("tabName", tabName);
				}
			if(isOpenSection){
				newEleRef.putString("StreamName", StreamName);
				// These reads rely on paramsPage, which is set only in the openSection branch
				// above, so the two conditions must stay the same.
				newEleRef.putString("pyMDCRecordId", paramsPage.getString("recordId"));
				newEleRef.putString("pyRecordKey", paramsPage.getString("recordKey"));
				newEleRef.putString("action", paramsPage.getString("action"));
				newEleRef.putString("pyThreadName", threadName);
				newEleRef.putString("pyThreadId", threadName);
			}
			if(isMicroDCThread){
				newEleRef.putString("pyParentThreadName",mdcParentThread);
				newEleRef.putString("pyMDCRecordId",mdcRecordId);
				newEleRef.putString("pyMDCTarget",mdcTarget);
			}
			if(pg_NewAssignPage!=null)
			{
				newEleRef.putString("pyAssignmentKey", pg_NewAssignPage.getString("pzInsKey"));
			}
			newEleRef.putString("pzPrimaryHarnessPageName", primaryHarnessPageName);
			newEleRef.putString("pzPrimaryHarnessPageClass", primaryHarnessPageClass);
			newEleRef.putString("pyClassName", className);
			newEleRef.putString("pyStreamName", pyStreamName);
                        if(isAssociateReqThread != null && !isAssociateReqThread.isEmpty()) {
                            newEleRef.putString("pyRequestorID", tools.getParamValue("pyRequestorID"));
                            newEleRef.putString("pyIsAssociateReqThread", isAssociateReqThread);
                        }
			// pyParameters comes from the temporary display parameter page, but for openSection
			// the copied parameter page replaces it.
			if(pg_parameters != null){
				newEleRef.putPage("pyParameters", pg_parameters);
			}
			//MDC case: copy the parameters
			if(isOpenSection){
				newEleRef.putPage("pyParameters",pyTempPage);
			}
		}
		else
		{
			// Re-opening with action display on an already Loaded element marks it to replace the
			// current content and drops any landing-page marker.
			String strAction = tools.getParamValue("action");
			String strStatus = newEleRef.getString("pyStatus");
			if("display".equalsIgnoreCase(strAction) && "Loaded".equals(strStatus))
			{
				newEleRef.putString("replaceCurrent", "true");
				String isLandingPage=newEleRef.getStringIfPresent("openlanding");
				if(isLandingPage != null)
					newEleRef.remove("openlanding");

			}
			if(isNoframe || isDCSPA){
				newEleRef.putString("pyIsStatic", "false");
			}
			if(label != null && !label.equals("")){
				newEleRef.putString("pyLabel", label);
			}
			newEleRef.putString("pyLastActiveTime", currentDateTime);
                        newEleRef.putString("pyLastActiveTimeinMS", currentTimeinMilliSecond);
			// The primary harness page name comes from pzPrimaryHarnessPageName, then from
			// pzPrimaryPageName; when both are empty, the stored value is kept.
			if(!primaryHarnessPageName.equals("")){
                            newEleRef.putString("pzPrimaryHarnessPageName", primaryHarnessPageName);
                        }else{
                             String pzPrimaryPageName = tools.getParamValue("pzPrimaryPageName");
                             if(!pzPrimaryPageName.equals("")){
				newEleRef.putString("pzPrimaryHarnessPageName", pzPrimaryPageName);
                            }
                        }
			String tabName = tools.getParamValue("tabName");
                        if(finalTabName !=null){
                                newEleRef.putString("tabName", finalTabName);
                        }
                        if(tabName !=null){
                                newEleRef.putString("tabName", tabName);
                                }
                        if(className != null && !className.equals("")){
				newEleRef.putString("pyClassName", className);
                            }
			if(!primaryHarnessPageClass.equals("")){
				newEleRef.putString("pzPrimaryHarnessPageClass", primaryHarnessPageClass);
                            }
			newEleRef.putString("pyIsActive", "true");
			newEleRef.putString("pyStatus", "Loaded");
			newEleRef.remove("pyRecordKeyExist");
			if(!threadID.equals("")){
				newEleRef.putString("pyThreadId", threadID);
			}
			if(!pyStreamName.equals("")){
				newEleRef.putString("pyStreamName", pyStreamName);
			}
			if(!key.equals("")){
				newEleRef.putString("pyKey", key);
			}
			// The assignment key is reset first, so a stale key never survives unless
			// newAssignPage supplies one.
			newEleRef.putString("pyAssignmentKey", "");
			if(pg_NewAssignPage!=null)
				newEleRef.putString("pyAssignmentKey", pg_NewAssignPage.getString("pzInsKey"));
                        if(isAssociateReqThread != null && !isAssociateReqThread.isEmpty()) {
                            newEleRef.putString("pyRequestorID", tools.getParamValue("pyRequestorID"));
                            newEleRef.putString("pyIsAssociateReqThread", isAssociateReqThread);
                        }
			// An empty content type or record key parameter removes the stored value instead of
			// keeping the old one.
			if(!strContentType.equals(""))
				newEleRef.putString("pyContentType",strContentType);
			else
				newEleRef.remove("pyContentType");

			if(!strRecordKey.equals("")){
				newEleRef.putString("pyRecordKey",strRecordKey);
			}else{
				newEleRef.getProperty("pyRecordKey").removeFromClipboard();
			}
			// contentID flows both ways: when it is empty, the element's name is returned as a
			// parameter; otherwise the element takes the given name.
			if (tools.getParamValue("contentID").equals("")) {
				tools.putParamValue("contentID", newEleRef.getString("pyElementName"));
			}
			else {
				newEleRef.putString("pyElementName", strElem);
			}
			// Only non-static elements get their pyParameters replaced; static elements keep their
			// stored parameters.
			if("false".equalsIgnoreCase(newEleRef.getString("pyIsStatic"))){
				newEleRef.putPage("pyParameters", pg_parameters);
			}
			newEleRef.putString("action",tools.getParamValue("action"));
			//MDC case: update the thread id and record id
			if(isOpenSection){
				newEleRef.putString("StreamName", StreamName);
				newEleRef.putString("pyMDCRecordId", paramsPage.getString("recordId"));
				newEleRef.putString("pyRecordKey", paramsPage.getString("recordKey"));
				newEleRef.remove("pzPrimaryHarnessPageName");
				newEleRef.putPage("pyParameters", pyTempPage);
				newEleRef.putString("pyThreadName", threadName);
                                newEleRef.putString("pyThreadId", threadName);
				}

		}


                pg_newElem = newEleRef;
		// set pyActionAPI page with appropriate primary
		String originalInsKey = tools.getPrimaryPage().getString("pzOriginalInstanceKey");
		String strAction = tools.getParamValue("action");
		String strTargetDoc = tools.getParamValue("action");
		String strlandingAction = tools.getParamValue("landingAction");
		if(!strAction.equalsIgnoreCase("displayOnPage") && !"".equals(strAction)) {
			pg_newElem.putString("pyAction", strAction);
		}
		if(originalInsKey != null && !"".equals(originalInsKey) && "display".equalsIgnoreCase(strAction)){

			strAction = "openrulespecific";
			pg_newElem.putString("pyAction", strAction);
		}
		String eleAction = pg_newElem.getString("pyAction");
		// A display action builds a ShowHarness pyActionAPI page from the parameters, moves it
		// into the element and marks the element's content type as Harness.
		if("display".equalsIgnoreCase(strAction) && !"popup".equalsIgnoreCase(strTargetDoc)) {

			ClipboardPage pyActionApi = tools.createPage("Embed-DesktopAPI-ShowHarness","pyActionAPI");
			pyActionApi.putString("pyTitle",label);
			pyActionApi.putString("pyCoverClass", primaryHarnessPageClass);
			pyActionApi.putString("pyHarnessName", pyStreamName);
			pyActionApi.putString("pyReadOnly", tools.getParamValue("ReadOnly"));
			pyActionApi.putString("pyKey",tools.getParamValue("configuredKey"));
			pyActionApi.putString("pyActivity", tools.getParamValue("preActivity"));
			String preActivityDynamicParams=tools.getParamValue("preActivityDynamicParams");
			String preActivityParams=tools.getParamValue("preActivityParams");
				// The dynamic parameter strings are copied only when present, and a failed write
				// of them is ignored.
				if(preActivityDynamicParams != null && !preActivityDynamicParams.isEmpty()) {
					try{
						pyActionApi.putString("preActivityDynamicParams", preActivityDynamicParams);
					}catch(Exception e){
					}
				}
                   pyActionApi.putString("preActivityParams", preActivityParams);
                   // Data transform: falls back to pyDataTransform when no model is given
			       String model=tools.getParamValue("model");
			       if("".equals(tools.getParamValue("model")))
				      	model=tools.getParamValue("pyDataTransform");
			       if(model !=null && !model.isEmpty()) {
				       try{
					   String pyDataTransformDynamicParams=tools.getParamValue("pyDataTransformDynamicParams");
					   if(pyDataTransformDynamicParams != null && !pyDataTransformDynamicParams.isEmpty()) {
						pyActionApi.putString("pyDataTransformDynamicParams",pyDataTransformDynamicParams);
			        		}
					}catch (Exception exp){
                 			}
			        }
				 // The model is blanked when it is pyDefault and pzDefaultModel is "true";
				 // otherwise the resolved model is stored, even when empty.
				 if("pyDefault".equals(model) && "true".equals(tools.getParamValue("pzDefaultModel")))
				 	 pyActionApi.putString("model","");
			else
				 	pyActionApi.putString("model",model);
			 // Openlanding action
			 if("openlanding".equalsIgnoreCase(strlandingAction))
				{
				String paramKeys=tools.getParamValue("paramKeys");
				pyActionApi.putString("pxObjClass", "Embed-DesktopAPI-OpenLanding");
                String strReadOnly = tools.getParamValue("ReadOnly");
                strReadOnly =(("0".equals(strReadOnly) || ("false".equals(strReadOnly)))?"false":"true");
                pyActionApi.putString("pyReadOnly", strReadOnly);
				if(paramKeys != null)
				{
					pyActionApi.putString("paramKeys",paramKeys);
					// paramKeys is split on "&", and each named parameter is copied under its own
					// name. Example: "a&b" copies parameters a and b.
					StringTokenizer strTokens = new StringTokenizer(paramKeys,"&");
					while(strTokens != null && strTokens.hasMoreTokens())
					{
					String paramKey=strTokens.nextToken();
					pyActionApi.putString(paramKey,tools.getParamValue(paramKey));
					}
				}
				// This marker is what later reports the document type as LANDING and what a Loaded
				// re-display removes.
				pg_newElem.putString("openlanding", "openlanding");

					pyActionApi.putString("levelA",tools.getParamValue("levelA"));
					pyActionApi.putString("levelB",tools.getParamValue("levelB"));
					pyActionApi.putString("levelC",tools.getParamValue("levelC"));
			    }
			pg_newElem.movePage("pyActionAPI",pyActionApi);
			pg_newElem.putString("pyContentType", "Harness");
			// generatedKey is set when the primary page has a document key or a title.
			if(!"".equals(tools.getPrimaryPage().getString("pzDocumentKey")) || !"".equals(tools.getPrimaryPage().getString("pyDocumentTitle")))
                                pg_newElem.putString("generatedKey", "true");
		}else if("".equalsIgnoreCase(strAction) && "display".equalsIgnoreCase(eleAction)){
			ClipboardProperty cp_actionAPI = pg_newElem.getIfPresent("pyActionAPI");
			if(cp_actionAPI != null)
			cp_actionAPI.getPageValue().putString("pyHarnessName", pyStreamName);
		}

        }
	// Sync the active element page with the new element
	if(activeEleRef != null && pg_newElem != null){
		activeEleRef.clear();
		activeEleRef.putAll(pg_newElem, (byte) 1);
	}
        else if(pg_newElem != null && !pg_newElem.isEmpty()){
		activeEleRef = pg_pyDisplay.getProperty("pyUIActive").getPageValue(-1);
		activeEleRef.putAll(pg_newElem, (byte) 1);
	}else if("CLOSE".equalsIgnoreCase(elementAction) && activeEleRef != null){
                boolean PooledDoClose = tools.getParamAsBoolean('S',"PooledDoClose");
                if(!PooledDoClose)
                    activeEleRef.getParentProperty().removeFromClipboard();
	}
// Failures while recording the display state are swallowed, so they never stop the save below.
try {
		// Record the type of the active document on the display state page
		ClipboardPage pg_DCDisplayState = pg_dec_PyDisplay.getPage("pyDCDisplayState");
		// Only CLOSE and ACTIVE update the document type. Static elements count as HOME, landing
		// pages as LANDING, and the known actions map to HARNESS, WORK, WIZARD or RULE. Any other
		// non-empty action counts as HOME, and an empty action leaves the type as it was.
		if(pg_DCDisplayState!= null && pg_newElem!= null && !"OPEN".equalsIgnoreCase(elementAction)) {
			boolean bIsStatic = pg_newElem.getBoolean("pyIsStatic");
			if(bIsStatic){
				pg_DCDisplayState.putString("pyActiveDocumentType", "HOME");
			}else {
			String isLandingPage = pg_newElem.getStringIfPresent("openlanding");
			String strAction = pg_newElem.getStringIfPresent("pyAction");
			if(isLandingPage != null)
				pg_DCDisplayState.putString("pyActiveDocumentType", "LANDING");
			else if("display".equalsIgnoreCase(strAction)) {
				pg_DCDisplayState.putString("pyActiveDocumentType", "HARNESS");
			}else if("getNextWork".equalsIgnoreCase(strAction) || "createNewWork".equalsIgnoreCase(strAction)
									|| "openAssignment".equalsIgnoreCase(strAction) || "openWorkByHandle".equalsIgnoreCase(strAction)
									|| "openWorkItem".equalsIgnoreCase(strAction) || "openWorkByURL".equalsIgnoreCase(strAction)) {
				pg_DCDisplayState.putString("pyActiveDocumentType", "WORK");
			}else if("openWizard".equalsIgnoreCase(strAction)){
				pg_DCDisplayState.putString("pyActiveDocumentType", "WIZARD");
			}else if("openRuleByKeys".equalsIgnoreCase(strAction) || "openRuleByClassAndName".equalsIgnoreCase(strAction)
									|| "openRuleSpecific".equalsIgnoreCase(strAction)) {
				pg_DCDisplayState.putString("pyActiveDocumentType", "RULE");
			}else if(!"".equals(strAction)){
				pg_DCDisplayState.putString("pyActiveDocumentType", "HOME");
			}
			}
			pg_dec_PyDisplay.putPage("pyDCDisplayState", pg_DCDisplayState);
			}
	}catch (Exception E) {}

	// The top-level portal page is fetched again, because pg_pyDisplay may point at a nested
	// micro-DC page. The save key is "pyDisplay_" plus the portal name with spaces replaced by
	// "~"; for example, "My Portal" gives "pyDisplay_My~Portal".
	pg_pyDisplay = pg_dec_PyDisplay.getProperty("pyDisplay").getPageValue(portalName);
	portalName = portalName.replace(' ', '~');
	portalName = "pyDisplay_" + portalName;
	// To save in current Request and to commit in last Request.
	boolean bSkipSaveWorkInProgress = false;
	String strMode = pg_pyDisplay.getString("pyMode");
	// A plain OPEN registers actions instead of saving when no update is flagged for this request
	// yet. It sets the flag parameter, registers the element's list, and only then removes the
	// element and its mirror, so registration must come before removal.
	if("OPEN".equalsIgnoreCase(elementAction) && !isOpenSection) {
		boolean bShouldUpdateInCurrentReq = tools.getParamAsBoolean('S', "shouldUpdateInCurrentReq");
		if(isNoframe || isDCSPA){
			((PegaAPI) tools).getUIEngine().getDCInstance().registerActionsForPage(isDCSPA);
		}else{
			((PegaAPI) tools).getUIEngine().getDCInstance().registerActionsForDCDocument("Tabbed".equals(strMode), isMicroDCThread);
		}
		if(pg_newElem != null && !bShouldUpdateInCurrentReq) {
			tools.putParamValue("shouldUpdateInCurrentReq", "true");
			((PegaAPI) tools).getUIEngine().getDCInstance().registerAssociatedAction(pg_newElem.getParentProperty(), isDCSPA, false);
			bSkipSaveWorkInProgress = true;
			//cleanup other pages
			pg_newElem.getParentProperty().removeFromClipboard();
			if(activeEleRef != null)
				activeEleRef.getParentProperty().removeFromClipboard();
		}
	}
	// Every other path saves the display page under the key built above.
	if(!bSkipSaveWorkInProgress) {
		((PegaRequestor)tools.getRequestor()).saveWorkInProgress(pg_pyDisplay, portalName);
	}

	//if there are any updates in NoHeader mode, update the pzCandidate indices
	if("NoHeader".equalsIgnoreCase(strMode)) {
		pzGetCandidateIndices(tools);
	}
	// The temporary display parameter page is removed from the clipboard at the end of every path
	// through this block that resolved a display page.
	if(pg_parameters != null)
		pg_parameters.removeFromClipboard();
	}

	}


/**
 * Metadata returned by pzGetMetaData; entries are read by index, so the order of the array
 * matters.
 */
private static final String[] pzMetadataString = {"pzFindAndUpdateElement", "RULE-UTILITY-FUNCTION UIELEMENTMODEL PZFINDANDUPDATEELEMENT #20201218T105231.768 GMT", "08-05-04", "20210202T063250.122 GMT", "Pega-UIEngine", "Final"};
@Override
public final String[] pzGetMetaData() {
    return pzMetadataString;
}
/**
 * Returns a new array holding the fifth and third metadata entries, in that order.
 */
public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] {pzMetadataString[4], pzMetadataString[2]};
}}
