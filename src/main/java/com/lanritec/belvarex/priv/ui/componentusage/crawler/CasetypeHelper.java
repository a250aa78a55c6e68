/*
 * Marks a case type rule as used and then follows the flows and flow actions it references,
 * handing each one to the flow or flow-action helper as a (class, name) pair. The case type is
 * reached either by class and name through processByNameImpl or by pzInsKey through openRuleByKey;
 * both routes end in crawlPage. crawlPage gets its helpers from helpFactory the first time it
 * runs, so initialise must be called before any processing. References are collected from the
 * starting flows, the primary and alternate stages, the case-wide local actions and the flows to
 * start.
 */
package com.lanritec.belvarex.priv.ui.componentusage.crawler;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ui.componentusage.ComponentStore.ComponentCategory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * Handles a Rule-Obj-CaseType instance and all of its first level descendants (Flows, 
 * FlowActions). 
 */
class CasetypeHelper extends BaseHelper {
  public static final String COPYRIGHT = "Copyright (c) 2017  Example Vendor";
  public static final String VERSION = ModuleVersion.register(
      "$Id: CasetypeHelper.java 0 2019-10-10 14:59:51Z - $");
  private static final LogHelper oLog = new LogHelper(CasetypeHelper.class);
  
  private IDiscoveryHelper flowHelper = null;
  private IDiscoveryHelper flowactionHelper = null;
  private IDiscoveryHelper sectionHelper = null;
  
  
  /**
   * Process the case type rule with the given class and name.
   * 
   * @param ruleClass Base rule class name
   * @param ruleName Base rule casetype name
   * 
   * @see BaseHelper#processByName(String, String, String) */
  @Override
  public void processByName(String ruleClass, String ruleName, String callerRule) {
    oLog.info("processByName(" + ruleClass + ", " + ruleName + ")");
    // For a case type, ruleClass and ruleName become pyClassName and pyPurpose in openRule3Key. A
    // case type already in loadedRules comes back as a null page, and crawlPage then does nothing.
    processByNameImpl(ruleClass, ruleName, "Rule-Obj-CaseType", callerRule);
    oLog.info("processByName(" + ruleClass + ", " + ruleName + ") ... done");
  }

  
  @Override
  public void processByName(String aRuleName, String callerRule) {
    // A case type needs both a class and a name to be found, so a call with one key only logs an
    // error.
    oLog.error("processByName() called with 1 key");
  }
  

  @Override
  public void processByKey(String pzInsKey) {
    oLog.info("processByKey(" + pzInsKey + ")");
    ClipboardPage page = openRuleByKey(pzInsKey);
    // openRuleByKey returns null for a key already in loadedRules or shorter than 20 characters,
    // and crawlPage skips a null page.
    crawlPage(page, page != null ? page.getStringIfPresent("pyClassName") : null);
    oLog.info("processByKey(" + pzInsKey + ") ... done");
  }

  @Override
  protected void crawlPage(ClipboardPage ctPage, String rootClass) {
    if (ctPage != null) {
      // Each helper is fetched once and then reused on later crawls.
      if (flowHelper == null) {
        flowHelper = helpFactory.getHelper("FlowHelper");
      }
      if (sectionHelper == null) {
        sectionHelper = helpFactory.getHelper("SectionHelper");
      }
      if (flowactionHelper == null) {
        flowactionHelper = helpFactory.getHelper("FlowactionHelper");
      }
      
      oLog.info("crawl(" + ctPage.getReference() + ", " + rootClass + ") page pzIK=" + ctPage.getStringIfPresent("pzInsKey"));
      
      setUsed("CaseType", ComponentCategory.RULE, ctPage);
      
      // Record for the rest of the model that this case type has offline enabled
      if (ctPage.getBoolean("pyOfflineEnabled")) {
        // The flag is only ever set to true here, so once any crawled case type has offline
        // enabled it stays true for the rest of the model.
        modelGlobals.put("casetype.pyOfflineEnabled", true);
      }

      // Crawl the flows (in class rootClass) and flow actions referenced by the case type

      oLog.debug("processing starting flow");
      // key1 is always rootClass because key1Prop is null. An item with no pyStartingFlowType is
      // skipped, since the default for key2 is null.
      pagelistLooper2KeyCall(ctPage, "pyCasetypeStartingFlows", flowHelper, rootClass, null, null, "pyStartingFlowType");

      oLog.debug("processing stages");
      processStages(ctPage, "pyStages", rootClass);
      
      oLog.debug("processing alternate stages");
      processStages(ctPage, "pyAlternateStages", rootClass);
      
      oLog.debug("processing case wide flow actions");
      pagelistLooper2KeyCall(ctPage, "pyCaseWideLocalActions", flowactionHelper, rootClass, null, null, "pyActionName");

      oLog.debug("processing case wide supporting processes");
      pagelistLooper2KeyCall(ctPage, "pyFlowsToStart", flowHelper, rootClass, null, null, "pyFlowType");
    }
    return;
  }
  
  private void processStages(ClipboardPage hostPage, String stagesPage, String flowClass) {
    // A missing stage list is skipped without a log, while pagelistLooper2KeyCall logs its missing
    // lists.
    ClipboardProperty pystages = hostPage.getIfPresent(stagesPage);
    
    if (pystages != null) {
      for (ClipboardProperty stagesProp : pystages) {
        ClipboardPage stagePage = stagesProp.getPageValue();
        String stageName = stagePage.getStringIfPresent("pyStageName");
        // pyProcesses and pyOptionalProcesses have pyFlowName
        oLog.debug("processing stage(" + stageName + ") main processes");
        // Stage flows and actions are all looked up in the case type's class (flowClass), not in a
        // class of their own.
        pagelistLooper2KeyCall(stagePage, "pyProcesses", flowHelper, flowClass, null, null, "pyFlowName");

        oLog.debug("processing stage(" + stageName + ") optional processes");
        pagelistLooper2KeyCall(stagePage, "pyOptionalProcesses", flowHelper, flowClass, null, null, "pyFlowName");

        oLog.debug("processing stage(" + stageName + ") optional actions");
        pagelistLooper2KeyCall(stagePage, "pyLocalActions", flowactionHelper, flowClass, null, null, "pyActionName");
      }
    }
  }

}
