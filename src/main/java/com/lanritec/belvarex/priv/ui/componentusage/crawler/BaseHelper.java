package com.lanritec.belvarex.priv.ui.componentusage.crawler;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ui.componentusage.ComponentStore;
import com.lanritec.belvarex.priv.ui.componentusage.ComponentStore.ComponentCategory;
import com.lanritec.belvarex.priv.ui.componentusage.TraversalReport;
import com.lanritec.belvarex.priv.ui.componentusage.component.BaseProcessor;
import com.lanritec.belvarex.priv.ui.componentusage.component.IComponent;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.CircumstanceResult;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RuleResolutionInformation;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Abstract base class for all helpers.
 */
abstract class BaseHelper implements IDiscoveryHelper {
  public static final String COPYRIGHT = "Copyright (c) 2017  Example Vendor";
  public static final String VERSION = ModuleVersion.register(
      "$Id: BaseHelper.java 0 2019-10-10 14:59:51Z - $");
  private static final LogHelper oLog = new LogHelper(BaseHelper.class);
  
  /** List of rules we've already processed */
  protected List<String> loadedRules = null;
  /** The store we're going to manage */
  protected ComponentStore store = null;
  /** Report we're operating with */
  protected TraversalReport trReport = null;
  /** Helper Factory reference */
  protected HelperFactory helpFactory = null;
  /** Global data passed in from model */
  protected java.util.Map<String, Object> modelGlobals = null;
  

 /**
  * Pass references to the objects the Helpers should work with.
  * 
  * @see IDiscoveryHelper
  */
   @Override
   public void initialise( HelperFactory aHFactory, ComponentStore aStore, 
          List<String> aProcessedRules, TraversalReport aTrReport, Map<String, Object> aModelGlobals) {
     helpFactory = aHFactory;
     store = aStore;
     loadedRules = aProcessedRules;
     trReport = aTrReport;
     modelGlobals = aModelGlobals;
  } 
   
  @Override
  public abstract void processByKey(String pzInsKey);
  
  @Override
  public void processByKey(String pzInsKey, String workClass) {
    // No-op by default
  }
  
  @Override
  public abstract void processByName(String aRuleName, String callerRule);

  @Override
  public abstract void processByName(String ruleClass, String ruleName, String callerRule);
  
  protected void processByNameImpl(String ruleName, String ruleType, String callerRule) {
    // openRuleByName returns null for rules already processed; addRule and crawlPage then receive
    // null, and the crawlPage overrides shown treat that as a no-op.
    ClipboardPage page = openRuleByName(ruleName, ruleType, callerRule);
    
    trReport.addRule(page, callerRule);
    crawlPage(page);
    // Restores the caller as current rule after the nested crawl, so later entries are attributed
    // to the caller.
    trReport.setCurrentRule(callerRule);
  }
  
  protected ClipboardPage processByNameImpl(String ruleClass, String ruleName, String ruleType, String callerRule) {
    ClipboardPage page = openRuleByName(ruleClass, ruleName, ruleType, callerRule);
    
    trReport.addRule(page, callerRule);
    crawlPage(page, ruleClass);
    trReport.setCurrentRule(callerRule);
    
    return page;
  }
  
  protected void crawlPage(ClipboardPage page) {
    // do nothing default impl
  }
  
  protected void crawlPage(ClipboardPage page, String rootClass) {
    // do nothing default impl
  }
  
  protected void processCircumstancedInstances(ClipboardPage basePage, String ruleClass, String callerRule, boolean force) {
    if (basePage != null) {
      // Circumstanced variants are fetched only from a base rule unless force is set, so each
      // variant set is walked once from its base.
      boolean baseRule = basePage.getBoolean("pyBaseRule");
      if (baseRule || force) {
        oLog.info("processCircumstancedInstances(" + ruleClass + ", " + callerRule + ")");
        // For this base rule (ruleClass), all we want is to get the rule resolved with the circumstances, which 
        // needs to set a few keys (as well as pxObjClass)
        // Basically we're looking for both class and name (flow, section, activity, etc), these last two the same 
        // as they are for the base rule, and nothing else
        StringMap keys = new HashStringMap();
        String objClass = basePage.getStringIfPresent("pxObjClass");
        keys.putString("pxObjClass", objClass);
        keys.putString("pyClassName", basePage.getStringIfPresent("pyClassName"));
        // Flow actions are keyed by pyActionName; every other rule type here uses pyStreamName as
        // its name key.
        if ("Rule-Obj-FlowAction".equals(objClass)) {
          keys.putString("pyActionName", basePage.getStringIfPresent("pyActionName"));
        } else {
          keys.putString("pyStreamName", basePage.getStringIfPresent("pyStreamName"));
        }
        
        oLog.debug(keys);
        
        PRThread threadH = ThreadContainer.get();
        PublicAPI tools = threadH.getPublicAPI();
        Database db = tools.getDatabase();
        java.util.Map pages = null;
        try {
          pages = db.openForAllCircumstanceVals(keys, new RuleResolutionInformation());
        } catch (DatabaseException e) {
          // A database failure skips the variants silently; the base rule itself was already
          // handled by the caller.
          pages = null;
        }
        if (pages != null) {
          oLog.debug("processCircumstancedInstances() circumstanced set size=" + pages.size());
          Iterator it = pages.entrySet().iterator();
          while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            CircumstanceResult cResult = (CircumstanceResult) entry.getValue();
            Object key = entry.getKey();
            if (key != null) {
              CircumstanceResult.Status status = cResult.getStatus();
              if (status == CircumstanceResult.Status.oGood) {
                oLog.debug("got good status");
                ClipboardPage page = cResult.getVersion();
                trReport.addRule(page, callerRule);
                // Each good variant is crawled against ruleClass, the base rule's class, not the
                // variant's own.
                crawlPage(page, ruleClass);
                trReport.setCurrentRule(callerRule);
              } else if (status == CircumstanceResult.Status.oBlocked) {
                oLog.info("processCircumstancedInstances(): got blocked status");
              } else if (status == CircumstanceResult.Status.oMultipleVersions) {
                oLog.info("processCircumstancedInstances(): got multiple versions status");
              } else {
                oLog.info("processCircumstancedInstances(): got unknown status");
              }
            }
          } // while
        } // if (pages != null)
        oLog.info("processCircumstancedInstances(" + ruleClass + ", " + callerRule + ") ... done");
      }
    }  
  }
  

  protected IComponent setUsed(String component, ComponentCategory category) {
    return setUsed(component, category, null, true);
  }
  
  protected IComponent setUsed(String component, ComponentCategory category, ClipboardPage page) {
    // Controls are looked up quietly first, because a miss is recovered below by adding the
    // control on the fly.
    IComponent cmpnt = setUsed(component, category, page, category != ComponentCategory.CONTROL);
    if ((cmpnt == null) && (category == ComponentCategory.CONTROL)) {
      // We sometimes find control refs on the fly so we need to add them as we find them
      store.addControlOnTheFly(component);
      // The retry also skips error logging; if it still misses, null is returned.
      cmpnt = setUsed(component, category, page, false);
    }
    return cmpnt;
  }
  
  protected IComponent setUsed(String component, ComponentCategory category, ClipboardPage page, boolean logError) {
    oLog.debug("setUsed(" + component + ")");
    BaseProcessor cmpnt = (BaseProcessor)store.getComponentByID(component, category, logError);
    if (cmpnt != null) {
      String format = cmpnt.setUsed(page);
      if (!cmpnt.isRule()) {
        trReport.addComponent(cmpnt, format);
      }
      List<String> addCmpnts = cmpnt.additionalComponents(page);
      if (addCmpnts != null) {
        Iterator<String> it = addCmpnts.iterator();
        while (it.hasNext()) {
          String addCmpntAndCat = it.next();
          // Entries are formatted as "component:category"
          int idx = addCmpntAndCat.indexOf(':');
          // Requires at least two characters before the colon, so "a:x" and ":x" are logged as
          // badly formatted.
          if (idx > 1) {
            String addCmpnt;
            String addCmpntCat;
            addCmpnt = addCmpntAndCat.substring(0, idx);
            addCmpntCat = addCmpntAndCat.substring(idx + 1);
            // cmpnt is reassigned here, so the method returns the last additional component found,
            // or null if the last lookup failed, not the original component.
            cmpnt = (BaseProcessor)store.getComponentByID(addCmpnt, addCmpntCat, false);
            if (cmpnt != null) {
              format = cmpnt.setUsed(page);
              // Additional components are always reported, even ones that are rules, unlike the
              // primary component above.
              trReport.addComponent(cmpnt, format);
            } else {
              oLog.info("could not find additional component: " + addCmpnt + ":" + addCmpntCat + " from component " + component);              
            }
          } else {
            oLog.info("setUsed() badly formatted additional component: " + addCmpntAndCat);
          }
        }
      }
    } else {
      if (page != null) {
        oLog.info("could not find component: " + component + " from page " + page.getReference() + " from rule " + page.getTopLevelPage().getStringIfPresent("pzInsKey"));
      } else {
        oLog.info("could not find component: " + component);
      }
    }
    return cmpnt;
  }
  
  protected String classForPageFromPandC(ClipboardPage ruleRoot, String pageName) {
    oLog.debug("ruleRoot=" + ruleRoot.getReference() + ", pageName=" + pageName);
    String pageClass = null;
    ClipboardProperty namedPages = ruleRoot.getIfPresent("pyPagesAndClasses");
    if (namedPages != null) {
      for (ClipboardProperty entry : namedPages) {
        ClipboardPage entryPage = entry.getPageValue();
        String cl = entryPage.getStringIfPresent("pyPagesAndClassesPage");
        // Comparison is case sensitive and the first match wins; null is returned when no entry
        // matches or the list is absent.
        if (pageName.equals(cl)) {
          pageClass = entryPage.getStringIfPresent("pyPagesAndClassesClass");
          break;
        }
      }
    }
    return pageClass;
  }
  
  /**
   * Loop over a property of a page which has an embedded list of pages and pass
   * two keys taken from each list item page to a rule helper.  A key that is not
   * found on the list item page falls back to the given default value.
   * 
   * @param hostPage - Page which has field with embedded list of pages
   * @param listProperty - name of property with embedded list of pages
   * @param helper - helper that is called for each list item
   * @param key1Value - (optional) default value of key1
   * @param key1Prop - (optional) name of property on individual list item pages that will be key1 when calling helper
   * @param key2Value - (optional) default value of key2
   * @param key2Prop - (optional) name of property on individual list item pages that will be key2 when calling helper
   */
  protected void pagelistLooper2KeyCall(ClipboardPage hostPage, String listProperty, IDiscoveryHelper helper, String key1Value, String key1Prop, String key2Value, String key2Prop) {
    ClipboardProperty listProp = hostPage.getIfPresent(listProperty);
    
    if (listProp != null) {
      for (ClipboardProperty prop : listProp) {
        ClipboardPage listPage = prop.getPageValue();
        String key1 = null;
        String key2 = null;
        if (key1Prop != null) {
          key1 = listPage.getStringIfPresent(key1Prop);
        }
        if (key2Prop != null) {
          key2 = listPage.getStringIfPresent(key2Prop);
        }
        // A missing property, or no property name, falls back to the default; an empty string
        // found on the page does not, and the call is then skipped.
        if (key1 == null) {
          key1 = key1Value;
        }
        if (key2 == null) {
          key2 = key2Value;
        }
        
        if ((key1 != null) && (key1.length() > 0) && (key2 != null) && (key2.length() > 0)) {
          ClipboardPage topPage = hostPage.getTopLevelPage();
          // The caller key is the pzInsKey of the host's top-level page, so nested list pages are
          // still attributed to the owning rule.
          helper.processByName(key1, key2, topPage.getStringIfPresent("pzInsKey"));
        }
      }
    } else {
      oLog.info("pagelistLooper2KeyCall() Could not find property " + listProperty + " on page " + hostPage.getReference());
    }
    
    return;
  }
  
  /**
   * Open a rule by its name keys rather than by its full pzInsKey.  Rules that were
   * already processed are not returned.
   * 
   * @param key1 - first part of the key, e.g. $CLASSNAME (but can be any part of the INSKEY INSTANCE which is the first 2 parts of the whole key)
   * @param key2 - second part of the key, e.g. $SECTIONNAME (but can be any part of the INSKEY INSTANCE which is the first 2 parts of the whole key)
   * @param objClass - candidate rule class to be retrieved
   */
  protected ClipboardPage openRuleByName(String key1, String key2, String objClass, String callerKey) {
    oLog.debug("openRuleByName(" + key1 + ", " + key2 + ", " + objClass + ")");
    ClipboardPage page = null;
    if (key1 == null) {
      key1 = "";
    }
    if (key2 == null) {
      key2 = "";
    }
    // The dedup key is upper-cased here, but a loaded rule is recorded under its pzInsKey prefix,
    // so this pre-check only matches when that prefix has the same form, e.g. "RULE-OBJ-FLOW
    // MYCO-WORK MAIN".
    String instanceKey = objClass.toUpperCase() + " " + key1.toUpperCase() + " " + key2.toUpperCase();
    if (!loadedRules.contains(instanceKey)) {
      page = openRule3Key(key1, key2, objClass, callerKey);
      if (page != null) {
        String pzInsKey = page.getStringIfPresent("pzInsKey");
        // Only keys holding "#" with something before it are recorded; a page without such a key
        // is returned but never added to loadedRules.
        int idx = pzInsKey.indexOf("#");
        if (idx > 0) {
          // Keeps the text before the "#" minus the one character just ahead of it, so "A B C
          // #2019" yields "A B C".
          instanceKey = pzInsKey.substring(0, idx - 1);
          // A second lookup is needed because different name keys can resolve to the same rule;
          // the later request gets null so the rule is crawled once.
          if (!loadedRules.contains(instanceKey)) {
            loadedRules.add(instanceKey);
          } else {
            oLog.info("openRuleByName() rule " + instanceKey + " already processed, nulling load");
            page = null;
          }
        }
      }
    } else {
      oLog.info("openRuleByName() rule " + instanceKey + " already processed, not loading");      
    }
    oLog.debug("openRuleByName() ... done");
    return page;
  }
  
  /**
   * Open a rule by its name key rather than by its full pzInsKey.  Rules that were
   * already processed are not returned.
   * 
   * @param key1 - first part of the key, e.g. $CLASSNAME (but can be any part of the INSKEY INSTANCE which is the first 2 parts of the whole key)
   * @param objClass - candidate rule class to be retrieved
   */
  protected ClipboardPage openRuleByName(String key1, String objClass, String callerKey) {
    oLog.debug("openRuleByName(" + key1 + ", " + objClass + ")");
    ClipboardPage page = null;
    if (key1 == null) {
      key1 = "";
    }
    // Unlike the three-key variant this key is not upper-cased, so it matches a recorded pzInsKey
    // prefix only when the case agrees.
    String instanceKey = objClass + " " + key1;
    if (!loadedRules.contains(instanceKey)) {
      page = openRule2Key(key1, objClass, callerKey);
      if (page != null) {
        String pzInsKey = page.getStringIfPresent("pzInsKey");
        int idx = pzInsKey.indexOf("#");
        if (idx > 0) {
          instanceKey = pzInsKey.substring(0, idx - 1);
          if (!loadedRules.contains(instanceKey)) {
            loadedRules.add(instanceKey);
          } else {
            oLog.info("openRuleByName() rule " + instanceKey + " already processed, nulling load");
            page = null;
          }
        }
      }
    } else {
      oLog.info("openRuleByName() rule " + instanceKey + " already processed, not loading");      
    }
    
    oLog.debug("openRuleByName() ... done");
    return page;
  }
  
  
  private ClipboardPage openRule2Key(String key1, String objClass, String callerKey) {
    oLog.debug("openRule2Key(" + key1 + ", " + objClass + ")");
    ClipboardPage page = null;
    StringMap keys = new HashStringMap();
    keys.putString("pxObjClass", objClass);
    if (objClass.equals("Rule-Portal")) {
      keys.putString("pyOwner", key1);
    } else if (objClass.equals("Rule-Obj-Class")) {
      keys.putString("pyClassName", key1);
    } else if (objClass.equals("Data-Admin-Operator-AccessGroup")) {
      keys.putString("pyAccessGroup", key1);
    } else {
      keys.putString("pyStreamName", key1);
    }
    
    // An empty key1 never reaches the database; the empty-key failure is still logged below.
    if (key1.length() >= 1) {
      PRThread threadH  = ThreadContainer.get();
      PublicAPI tools = threadH.getPublicAPI();
      Database db = tools.getDatabase();
      
      try {
        // A DatabaseException is swallowed and leaves page null, so callers see a failed open the
        // same way as a missing rule.
        page = db.openDefault(keys, false);
      } catch (DatabaseException e) {
      }
    }
    
    if (page == null) {
      oLog.info("failed to open rule with keys:" + keys + " from " + callerKey);
    }
    return page;
  }
  
  protected ClipboardPage openRule3Key(String key1, String key2, String objClass, String callerKey) {
    oLog.debug("openRule3Key(" + key1 + ", " + key2 + ", " + objClass + ")");
    ClipboardPage page = null;
    StringMap keys = new HashStringMap();
    keys.putString("pxObjClass", objClass);
    if (objClass.equals("Rule-Obj-Flow")) {
      keys.putString("pyClassName", key1);
      keys.putString("pyFlowType", key2);
    } else if (objClass.equals("Rule-Obj-FlowAction")) {
      keys.putString("pyClassName", key1);
      keys.putString("pyActionName", key2);
    } else if (objClass.equals("Rule-Obj-CaseType")) {
      keys.putString("pyClassName", key1);
      keys.putString("pyPurpose", key2);
    } else if (objClass.equals("Rule-Obj-Property")) {
      keys.putString("pyClassName", key1);
      keys.putString("pyPropertyName", key2);
    } else if (objClass.equals("Rule-Application")) {
      keys.putString("pyProductName", key1);
      keys.putString("pyProductVersion", key2);
    } else if (objClass.equals("Rule-Navigation")) {
      keys.putString("pyClassName", key1);
      keys.putString("pyPurpose", key2);
    } else if (objClass.equals("Rule-PegaQ-Questionnaire") ||
               objClass.equals("Rule-PegaQ-QuestionGroup") ||
               objClass.equals("Rule-PegaQ-QuestionCollection") ||
               objClass.equals("Rule-PegaQ-Question")) {
      keys.putString("pyClassName", key1);
      keys.putString("pyPurpose", key2);
    } else if (objClass.equals("Rule-UIComponent-Definition")) {
      keys.putString("pyCategory", key1);
      keys.putString("pyPurpose", key2);
    } else {
      keys.putString("pyClassName", key1);
      keys.putString("pyStreamName", key2);
    }
    
    // Both keys must be non-empty; openRuleByName turns null keys into "" so they are skipped here
    // rather than causing a null dereference.
    if (key1.length() >= 1 && key2.length() >= 1) {
      PRThread threadH  = ThreadContainer.get();
      PublicAPI tools = threadH.getPublicAPI();
      Database db = tools.getDatabase();
      
      try {
        page = db.openDefault(keys, false);
      } catch (DatabaseException e) {
      }
    }
    
    if (page == null) {
      oLog.info("failed to open rule with keys:" + keys + " from " + callerKey);
    }
    return page;
  }
  
  protected ClipboardPage openRuleByKey(String pzInsKey) {
    ClipboardPage page = null;
    
    // Checks the full pzInsKey against loadedRules, but this method never adds to the list, so it
    // deduplicates only against keys recorded elsewhere.
    if (!loadedRules.contains(pzInsKey)) {
      // Keys shorter than 20 characters are not looked up and are reported as failed opens.
      if (pzInsKey != null && pzInsKey.length() >= 20) {
        PRThread threadH  = ThreadContainer.get();
        PublicAPI tools = threadH.getPublicAPI();
        Database db = tools.getDatabase();
        
        try {
          page = db.open(pzInsKey, false);
          // Adds to the report with no caller, unlike the name-based paths.
          trReport.addRule(page, null);
        } catch (DatabaseException e) {
        }
      }

      if (page == null) {
        oLog.info("failed to open rule with key:" + pzInsKey);
      }
    } else {
      oLog.debug("rule " + pzInsKey + " already processed, not loading");      
    }
    return page;
  }
  
  protected String componentFromProperty(ClipboardPage page, String className) {
    oLog.debug("componentFromProperty(" + page.getReference() + ")");
    String cmpnt = null;
    String propName = page.getStringIfPresent("pyValue");
    // A leading dot on the property reference is stripped so it can be used as the pyPropertyName
    // key.
    if (propName != null && propName.startsWith(".")) {
      propName = propName.substring(1);
    }
    if (propName != null && propName.length() > 0) {
      // The class is used as given; a property inherited from a parent class will not be found by
      // this exact-key open.
      ClipboardPage propPage = openRule3Key(className, propName, "Rule-Obj-Property", "property");
      
      if (propPage != null) {
        cmpnt = propPage.getStringIfPresent("pyStreamName");
      }
    }
    oLog.debug("componentFromProperty(" + page.getReference() + ") ... done.  component=" + cmpnt);
    
    return cmpnt;
  }
  
  
}
