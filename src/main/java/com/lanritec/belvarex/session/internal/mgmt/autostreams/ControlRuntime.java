package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.runtime.IControlRuntime;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.internal.mgmt.StreamBuilderTools;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.context.listener.IContextListener;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.context.listener.MenuContextProcessor;

import java.util.HashMap;
import java.util.Map;

/*
 * ControlRuntime contains methods used by the Control Interface
 */
public class ControlRuntime implements IControlRuntime {
  private static final String VERSION = ModuleVersion
      .register("$Id: ControlRuntime.java 53157 2013-04-26 13:57:12Z CaseyReed $");

  protected StreamBuilderTools mTools;
  private AutoStreamRuntimeImpl mAuto;

  // Separators whose trailing segments are normalized in entry handles
  private static final String[] SPLIT_CHARS = { "$l", "$g" };

  public void clean() { 
    mTools = null;
    mAuto = null;
  }

  public void setStreamTools(StreamBuilderTools tools) {
    mTools = tools;
  }

  /*
   * Appends the Show Me streams for each type of Show Me that is enabled.
   * 
   */
  @Override
  public void includeShowMe(boolean isEditable) {
    final boolean showMeProp = ((PegaRequestor) mTools.getRequestor())
        .isShowMePropertyEnabled();
    final boolean showMeDec = ((PegaRequestor) mTools.getRequestor())
        .isShowMeDeclarativeEnabled();

    if (showMeProp || showMeDec) {
      if (showMeProp) {
        final StringMap keys = new HashStringMap();
        keys.put("pyStreamName", "ShowMeProperty");
        keys.put("pxObjClass", "Rule-HTML-Property");

        mTools.appendStream(keys);
      }

      if (showMeDec) {
        final StringMap keys = new HashStringMap();
        keys.put("pyStreamName", "ShowMeDeclarative");
        keys.put("pxObjClass", "Rule-HTML-Property");

        // The input setting is changed only while this stream is appended, then restored to its
        // previous value.
        final boolean prevAllowInput = mTools.hasInputEnabled();
        mTools.setInput(isEditable);
        mTools.appendStream(keys, null);
        mTools.setInput(prevAllowInput);
      }
    }
  }

  /**
   * Returns True if the control should be editable according to the
   * SectionReadOnly parameter and either the given read-only condition or the
   * current input setting.
   * 
   * @param isCellRO
   * @param cellROCondition
   * 
   * @return boolean - is the control editable?
   */
  @Override
  public boolean isControlEditable(boolean isCellRO, String cellROCondition) {
    // The section counts as read-only only when the SectionReadOnly parameter is exactly "-1".
    boolean isSecEditable = !"-1".equals(mTools.getParamValue("SectionReadOnly"));
    boolean isEditable = false;
    
    if (isCellRO) {
      // For a read-only cell, its condition decides editability, and the current input setting is
      // ignored.
      isEditable = isSecEditable && (!mAuto.evaluateWhen(cellROCondition, null, false));
    } 
    else {
      isEditable = isSecEditable && mTools.hasInputEnabled();
    }
    
    return (isEditable);
  }

  /***
   * Checks whether the entry handle is an expression target.
   * 
   * @param entryHandle - the current entry handle
   * @return boolean - is the entry handle an expression target?
   */
  @Override
  public boolean isExpTarget(String entryHandle) {
    return mTools.getActive() != null && 
          (((PegaStreamAPI) mTools).isExpressionTarget(entryHandle) ||
           ((PegaStreamAPI) mTools).isExpressionTarget(getEntryHandleForCV(entryHandle)));
  }

  /**
   * getEntryHandleForCV functions returns a correct entry handle depending on
   * if the property is a run record or not.
   * 
   * @param entryHandle
   *            string
   * 
   * @return String - entryHandle
   */
  private String getEntryHandleForCV(String entryHandle) {
    StringBuilder entry = new StringBuilder();
    StringBuilder entryHandleBuilder = new StringBuilder();

    for (int j = 0; j < SPLIT_CHARS.length; j++) {
      entry.setLength(0);
      // The leading backslash escapes the '$' so that split treats the separator as literal text
      // and not as a regex anchor.
      entry.append("\\").append(SPLIT_CHARS[j]);

      String[] splitArray = entryHandle.split(entry.toString());

      for (int i = 1; i < splitArray.length; i++) {
        // For each segment after a separator, the text up to the next '$' is dropped. For example
        // "a$lX$b" becomes "a$l$b", and a segment with no further '$' is reduced to the bare
        // separator.
        int dollarIndex = splitArray[i].indexOf((int) '$');
        if (dollarIndex >= 0) {
          splitArray[i] = splitArray[i].substring(dollarIndex);
        }
      }

      // split returns the original string as element 0 only when the separator is absent. This
      // identity check skips the rebuild in that case.
      if (splitArray[0] != entryHandle) {
        entryHandle = splitArray[0];

        entryHandleBuilder.setLength(0);

        entryHandleBuilder.append(entryHandle);

        for (int i = 1; i < splitArray.length; i++) {
          if (splitArray[i].indexOf((int) '$') != -1) {
            entryHandleBuilder.append(SPLIT_CHARS[j]).append(splitArray[i]);
          } else {
            entryHandleBuilder.append(SPLIT_CHARS[j]);
          }
        }

        entryHandle = entryHandleBuilder.toString();
      }
    }
    return entryHandle;
  }

  public void setAutoRuntime(AutoStreamRuntimeImpl autoRuntime) {
    this.mAuto = autoRuntime;
  }


  
  /**
   * To Process the Navigation control - used to Load the activity
   * 
   * @param navName
   * @param navPageName
   * @param navEntryHandle
   * @param bLocalize
   * @param bIsGrid
   * @param bIsDeferLoad
   * @param bIsRemoveNavPage
   */
  @Override
  public void executeNavRule(String navName, String navPageName,
      String navEntryHandle, boolean bLocalize, boolean bIsGrid,
      boolean bIsDeferLoad, boolean bIsRemoveNavPage) {

    Map<String, Boolean> options = new HashMap<String, Boolean>();
    options.put("bLocalize", bLocalize);
    options.put("bIsGrid", bIsGrid);
    options.put("bIsDeferLoad", bIsDeferLoad);
    options.put("bIsRemoveNavPage", bIsRemoveNavPage);

    executeNavRule(navName, navPageName, navEntryHandle, navPageName, options);
  }
  
  /**
   * To Process the Navigation control - used to defer load the nodes.
   * 
   * @param navName
   * @param navPageName
   * @param navEntryHandle
   * @param uniqueNavRef
   * @param options - Options Map for the information
   */
  @Override
  public void executeNavRule(String navName, String navPageName,
      String navEntryHandle, String uniqueNavRef, Map<String, Boolean> options){
    mAuto.getUIComponentRuntime().getRuntimeContextTree()
        .loadNavigationPage(navName, navPageName, navEntryHandle,
        uniqueNavRef, options);

  }

  /**
   * To Process the Navigation control - used to load the activity and defer
   * load the nodes.
   * 
   * @param navName
   * @param navPageName
   * @param navEntryHandle
   * @param uniqueNavRef
   * @param options - Options Map for the information
   */
  @Override
  public void processNavRule(String navName, String navPageName,
      String navEntryHandle, String uniqueNavRef,
      Map<String, Boolean> options) {
    // Unboxing these values throws if any of the keys is missing from options.
    final boolean bLocalize = options.get("bLocalize");
    final boolean bIsGrid = options.get("bIsGrid");
    final boolean bIsRemoveNavPage = options.get("bIsRemoveNavPage");

    ClipboardPage pg_navPage = null;

    if (StringUtils.isBlank(navPageName)) {
      // With no page name given, a unique name is built from the requestor's unique timestamp so
      // that no existing page is overwritten.
      final String uniqueTS = String.valueOf(((PegaRequestor) mTools
          .getRequestor()).currentTimeUnique());
      navPageName = "pyNavigation" + uniqueTS;
    }

    pg_navPage = mTools.findPage(navPageName);

    final StringMap keysMap = new HashStringMap();
    keysMap.put("pyPurpose", navName);
    keysMap.put("pxObjClass", "Rule-Navigation");

    final ParameterPage pm = new ParameterPage();
    pm.put("Action", "pxProcessAction");
    pm.put("PageName", navPageName);
    pm.put("isNewMenu", "true");

    if (pg_navPage != null
        && !"".equals(navEntryHandle)) {

      // Since navEntryHandle is already known to be non-empty here, this branch runs only when
      // bNodeDeferLoad is "true".
      if ("".equals(navEntryHandle)
          || !"true".equals(mTools.getParamValue("bNodeDeferLoad"))) {
        // no need to do anything
      } else {
        // Load Nav node children from node specified by navEntryHandle
        ClipboardPage entryHandlePage = pg_navPage.getIfPresent(navEntryHandle).getPageValue();
        String nodePath = entryHandlePage.getString("pyName");
        while (entryHandlePage.getParentPage() != null) {
          entryHandlePage = entryHandlePage.getParentPage();
          nodePath = entryHandlePage.getString("pyName") + "/" + nodePath;
        }
        // This drops the first character of the joined path built from the node's pyName and each
        // parent's pyName.
        nodePath = nodePath.substring(1);
        pm.put("deferLoadPath", nodePath);
        pm.put("deferPagePath", navEntryHandle);
        ClipboardProperty innerElements = pg_navPage.getIfPresent(navEntryHandle).getPageValue().getIfPresent(".pyElements");
        if(innerElements != null){
          // The node's existing child elements are removed so that the deferred load repopulates
          // them.
          innerElements.removeFromClipboard();
        }
        mTools.doAction(keysMap, mTools.getStepPage(), pm);

        // look up the navigation page again after the action has run
        pg_navPage = mTools.findPage(navPageName);
      }
    } else {
      
      // need to reload the pyNavigation
      pm.put("forceFullLoad", mTools.getRequestor().getRequestorPage()
          .getString("pyIsHybridClient"));

      final String tempNavStepPg = mTools.getParamValue("tempNavStepPg");
      // An empty tempNavStepPg means the action runs on the current step page.
      mTools.doAction(keysMap, tempNavStepPg.equals("") ? mTools.getStepPage()
          : mTools.findPage(tempNavStepPg), pm);

      pg_navPage = mTools.findPage(navPageName);
      pg_navPage.getProperty("pyNoItemsMessage").setValue(
          mTools.getLocalizedTextForString("pxRequestor.pyCaption",
              "MenuNoItems"));

    }

    final Map<String, Object> properties = new HashMap<String, Object>();
    properties.put("pyCaption", null);
    properties.put("pyAutomationID", null);
    properties.put("pyToolTip", null);
    properties.put("pySummary", null);
    properties.put("pyHidden", null);
    properties.put("pyBadgeProperty", null);
    properties.put("pyBadgeFormat", null);
    properties.put("pyDeferLoad", null);
    properties.put("pyIsActiveNavItem", null);
    properties.put("pyExpressionId", null);
    properties.put("pyIsClientActiveWhen", null);
    properties.put("pyActiveWhenExpr", null);

    // add the parent label and noItemsMessage
    mAuto.getUIComponentRuntime().getRuntimeContextTree()
        .addProperty(navPageName + ".pyLabel");
    mAuto.getUIComponentRuntime().getRuntimeContextTree()
        .addProperty(navPageName + ".pyNoItemsMessage");

    final Map<String, Object> pageInfo = new HashMap<String, Object>();
    final IContextListener menuListener = new MenuContextProcessor(mTools,
        mAuto, bLocalize, bIsGrid);
    pageInfo.put("contextListener", menuListener);
    pageInfo.put("recursionProperty", "pyElements");

    // A non-empty entry handle makes loading start from that node and not from the page root.
    if (!"".equals(navEntryHandle)) {
      navPageName = navEntryHandle;
    }

    mAuto.getUIComponentRuntime().getRuntimeContextTree()
        .loadClipboardPage(navPageName + ".pyElements", properties, uniqueNavRef, pageInfo);

    // The page is kept when it is marked for deferred loading, because later node loads need it.
    if (bIsRemoveNavPage
        && !"true".equals(pg_navPage.getStringIfPresent("pyDeferLoad"))) {
      pg_navPage.removeFromClipboard();
    }
  }
}
