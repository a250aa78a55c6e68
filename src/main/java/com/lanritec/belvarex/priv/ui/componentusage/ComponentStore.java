/*
 * Builds and holds a map of component processors (controls, layouts, actions, rules and processes)
 * from the rows of two report definitions, counts how often they are used, and prints their state.
 * The constructor creates one instance each of Control, Rule and Layout by reflection, and then,
 * unless skipQuery is set, calls initialiseComponentProcessors. That method reads the auto-control
 * list and the component rows through getPxResults, and createComponent turns each row into a
 * processor. Every entry is stored under the lower-cased id, an underscore and the upper-case
 * category name, and all lookups rebuild that same key.
 */
package com.lanritec.belvarex.priv.ui.componentusage;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ui.componentusage.component.Action;
import com.lanritec.belvarex.priv.ui.componentusage.component.BaseProcessor;
import com.lanritec.belvarex.priv.ui.componentusage.component.Control;
import com.lanritec.belvarex.priv.ui.componentusage.component.IComponent;
import com.lanritec.belvarex.priv.ui.componentusage.component.Layout;
import com.lanritec.belvarex.priv.ui.componentusage.component.Rule;
import com.lanritec.belvarex.priv.ui.componentusage.crawler.RuleUICHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ComponentStore implements IComponentStore
{
  public static final String VERSION = ModuleVersion.register("$Id: ComponentStore.java 0 2019-10-10 14:59:51Z - $");

  /**
   * The constant names double as key suffixes: the map keys end in name(), for example "_CONTROL",
   * so the enum and the upper-cased query category strings must agree.
   */
  public enum ComponentCategory { CONTROL, LAYOUT, ACTION, RULE, PROCESS, REPORT }
    
  private static final LogHelper oLog = new LogHelper(ComponentStore.class);

  /**
   * Non-auto controls whose processor is a named inner class of Control; the exact casing here
   * becomes the inner class name after the '$'.
   */
  private static final List<String> complexControlComponentNamesSet = Arrays.asList(
            new String[] { "PxAutoComplete", "PxCheckbox", "PxDropdown", "PxIcon", "PxLabel", "PxMenu", "PxRadioButtons", 
                            "PxTextArea", "PxTextInput", "PxNumber", "PxUrl", "PxDisplayText", "PxRichTextEditor" } );
  
  /**
   * Rules whose processor is a named inner class of Rule; they are merged with the control names
   * into one lookup map by complexCmpntList.
   */
  private static final List<String> complexRuleComponentNamesSet = Arrays.asList(new String[] { "Harness", "Flow" });
  
  /**
   * Keyed by lower-cased id + "_" + category name, so "PxCheckbox" as a Control is stored as
   * "pxcheckbox_CONTROL".
   */
  private Map<String, IComponent> cmpntProcessors;
  
  /**
   * Initial capacity only; the map grows past it as more component rows are read.
   */
  private static int INITIALSIZE = 200;  

  /**
   * Outer class and instance used to construct non-static inner Control classes, whose
   * constructors take the enclosing instance as their first argument.
   */
  private Class enclosingControlClass = null;
  private Object enclosingControlInstance = null;
  
  private Class enclosingRuleClass = null;
  private Object enclosingRuleInstance = null;
  
  private Class enclosingLayoutClass = null;
  private Object enclosingLayoutInstance = null;
 
  
  /**
   * Created lazily by the first blackListComponent call and reused after that.
   */
  private RuleUICHelper uicHelper = null;
  
  /**
   * <p> The store constructor initialises the component processors instances and state
   * </p>
   */  
  public ComponentStore(boolean skipQuery)
  {
     
    // The map is created before the reflection block, so even if that block fails the store is
    // usable and size() returns 0.
    cmpntProcessors = new HashMap<String, IComponent>(INITIALSIZE);
    
    // If any lookup or instantiation fails, the remaining enclosing fields stay null, the error is
    // logged and construction goes on.
    try
    {
      enclosingControlClass = java.lang.Class.forName("com.lanritec.belvarex.priv.ui.componentusage.component.Control");
      enclosingControlInstance = enclosingControlClass.newInstance();
      
      enclosingRuleClass = java.lang.Class.forName("com.lanritec.belvarex.priv.ui.componentusage.component.Rule");
      enclosingRuleInstance = enclosingRuleClass.newInstance();
      
      enclosingLayoutClass = java.lang.Class.forName("com.lanritec.belvarex.priv.ui.componentusage.component.Layout");
      enclosingLayoutInstance = enclosingLayoutClass.newInstance();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      oLog.error("initialiseControlProcessors() exception: " + e.getMessage() );
    }
    
    // With skipQuery set, no report is run and the store starts empty; entries can then come only
    // from addControlOnTheFly.
    if ( !skipQuery )
    {
      initialiseComponentProcessors();
    }
    oLog.debug("store initialisation complete, size=" + cmpntProcessors.size());
   
  }

  /**
   * Returns an iterator for all types. 
   */
  @Override
  public Iterator<IComponent> iterator()
  {
    return cmpntProcessors.values().iterator();
  }

  @Override
  public int size()
  {
    return cmpntProcessors.size();
  }

  /**
   * returns the number of entries used
   */
  @Override
  public int getUsedCount()
  {
    // Sums the per-component counts, so one component used three times adds 3, not 1.
    int count = 0;
    Iterator<IComponent> it = iterator();

    while (it.hasNext())
    {
      IComponent cmpnt = it.next();
      count += cmpnt.getUsedCount();
    }
    return count;
  }

  /**
   * Marks the component identified by the UI component keys as blocked.
   * @param uicKeys category and name of the UI component
   */
  @Override
  public void blackListComponent(String[] uicKeys)
  {
    // Concatenating the array prints its object identity, not its contents.
    oLog.info("blackListComponent("+ uicKeys + ")");
    if (uicHelper == null)
    {
      uicHelper = new RuleUICHelper();
    }
    
    // uicKeys[0] is the category and uicKeys[1] the name; the helper resolves them to a store id.
    // A null id, or an id with no stored component, leaves everything unchanged.
    String cmpntID = uicHelper.getComponentId(uicKeys[0], uicKeys[1]);
    if (cmpntID != null)
    {
      // toCategory is case-insensitive, so "control" and "Control" both reach the CONTROL entry.
      IComponent storeCmpnt = getComponentByID(cmpntID, toCategory(uicKeys[0]));
      if (storeCmpnt != null)
      {
        storeCmpnt.setBlocked(true);
      }
    }
  }

  /**
   * Prints the component names by category
   */
  @Override
  public void printNames()
  {
    System.out.println("\r\nstore size=" + size());
    
    System.out.println("\r\nControls");
    printNames(ComponentCategory.CONTROL );
 
    System.out.println("\r\n\r\nLayouts");
    printNames(ComponentCategory.LAYOUT );
  
    System.out.println("\r\n\r\nActions");
    printNames(ComponentCategory.ACTION );
 
    System.out.println("\r\n\r\nRules");
    printNames(ComponentCategory.RULE );
 
    System.out.println("\r\n\r\nProcess");
    printNames(ComponentCategory.PROCESS );
    
    System.out.println("\r\n");
  }

  /**
   * Prints the state of the used components
   */
  @Override
  public void printState()
  {
    printState(false);
  }

  @Override
  public IComponent getComponentByID(String id, ComponentCategory category)
  {
    // Goes through the overload with logError set, so a miss is logged at info level.
    return getComponentByID(id, category, true);
  }
  
  public IComponent getComponentByID(String id, String category, boolean logError)
  {

    return getComponentByID(id, toCategory(category), logError);
  }
  
  public IComponent getComponentByID(String id, ComponentCategory category, boolean logError)
  {
    IComponent c = null;

    // A null id, or a category that toCategory could not map, returns null without touching the
    // map.
    if (id != null && category != null)
    {
      // Appending the enum adds its name, giving a key such as "pxcheckbox_CONTROL", which matches
      // the format used when storing.
      String key = id.toLowerCase() + "_" + category;
      c = cmpntProcessors.get(key);
      if ( logError && c == null)
      {
        oLog.info("getComponentByID() cannot find component '" + id + "' with key " + key);
      }
    }
    return c;
  }

  // search independent of category
  IComponent getComponentByID( String id)
  {

    // Tries CONTROL, then ACTION, then LAYOUT, then RULE, with logging off; the first hit wins,
    // and PROCESS and REPORT entries are never found this way.
    IComponent cmpnt = getComponentByID(id, ComponentCategory.CONTROL, false);

    if (cmpnt == null)
    {
      cmpnt = getComponentByID(id, ComponentCategory.ACTION, false);

      if (cmpnt == null)
      {
        cmpnt = getComponentByID(id, ComponentCategory.LAYOUT, false);

        if (cmpnt == null)
        {
          cmpnt = getComponentByID(id, ComponentCategory.RULE, false);
        }
      }
    }
    return cmpnt;
  }


  /**
   * Add the control component to the map
   *
   * @param id
   * @return the new control
   */
  public IComponent addControlOnTheFly(String id)
  {

    oLog.info("adding component " + id + " on-the-fly");
    // Flags are both false, so the control is added as non-auto; any existing entry with the same
    // key is replaced.
    IComponent cmpntProcessor = new Control(id, false, false);

    String lcName = id.toLowerCase() + "_" + ComponentCategory.CONTROL;
    cmpntProcessors.put(lcName, cmpntProcessor);

    return cmpntProcessor;
  }

  public void printState(boolean all)
  {

    System.out.println("Usage count=" + getUsedCount());

    Iterator it = iterator();

    while (it.hasNext())
    {
      IComponent component = (IComponent) it.next();

      // With all false, only components reporting isUsed() are printed, under the overall usage
      // count.
      if (all || component.isUsed())
      {
        System.out.println("component id=" + component.id() + ", purpose=" + component.uiComponentDefinitionPyPurpose()
                + ", category=" + component.uiComponentDefinitionPyCategory() + ", usedCount=" + component.getUsedCount());

        // The formats that carry source rules are preferred; the plain format names are printed
        // only when that collection is null.
        if (component.getCSSFormatsWithSource() != null)
        {
          printDetailsFormats("CSS formats", component.getCSSFormatsWithSource());
        }
        else
        {
          printDetailsFormats("CSS formats", component.getCSSFormats());
        }

        printDetailsFeatures("features", component.getFeatures());

        printDetailsRules("rules", component.getRules());
      }
    }
  }

  public void reset()
  {

    Iterator<IComponent> it = iterator();

    while (it.hasNext())
    {
      // The cast assumes every stored value is a BaseProcessor, which holds for everything this
      // class puts into the map.
      BaseProcessor cmpnt = (BaseProcessor) it.next();
      cmpnt.reset();
    }
  }

  private void initialiseComponentProcessors()
  {
    oLog.info("initialiseComponentProcessors()");
    
    // Auto-control names and the complex-name map are built once and passed to createComponent for
    // every row.
    List<String> autoControls = getAutoControls();
    Map<String, String> ccNames = complexCmpntList();
    // A null result means the report could not run or gave no pxResults, and the store stays
    // empty.
    ClipboardProperty pxResults = getPxResults("pzComponentsForCrawler", "Rule-UIComponent-Definition");

    if ( pxResults != null)
    {
      Iterator<ClipboardProperty> it = pxResults.iterator();
      ClipboardPage cc;
      
      String id = null;
      String purpose = null;
      String category = null;
      String insName = null;
      String insKey = null;
      
      String lcName = null;
      BaseProcessor cmpntProcessor = null;
      
      while (it.hasNext())
      {
      // Cleared each pass so a row that is skipped as a duplicate never reuses the previous row's
      // processor.
      cmpntProcessor = null;

      ClipboardPage rhp = it.next().getPageValue();
      id = rhp.getStringIfPresent("pyTargetProperty");
      lcName = id.toLowerCase();
      
      purpose = rhp.getStringIfPresent("pyPurpose");
      category = rhp.getStringIfPresent("pyCategory");
      insName = rhp.getStringIfPresent("pxInsName");
      insKey = rhp.getStringIfPresent("pzInsKey");
      oLog.debug("query found R-UIC-D " + insKey + ", " + insName + ", " + purpose + "." + category + ",  component id " + id );
             
      // Checked before creating anything, so the first row for an id and category wins and later
      // rows are only logged; String.valueOf lets a null category form a key here.
      if ( cmpntProcessors.containsKey(lcName + "_" + String.valueOf(category).toUpperCase()) )
      {
        oLog.info("initialiseComponentProcessors() duplicated component id (pyTargetPurpose) " + id + " found from R-UIC-D " + insName  );
      }
      else
      {
        // A null return, for example for an unhandled category or a failed reflective call, means
        // the row is dropped.
        cmpntProcessor = createComponent(category, id, lcName, ccNames, autoControls);
       
        if (cmpntProcessor != null)
        {
          cmpntProcessor.setUICmpntDefKeys( category, purpose, insName, insKey);
          // The key comes from the processor's own id(), not from the row's pyTargetProperty
          // value.
          cmpntProcessors.put(cmpntProcessor.id().toLowerCase() + "_" + category.toUpperCase(), cmpntProcessor);
        }
      }
    }

    // tidy up the report results page
    cc = pxResults.getParentPage();
    // The report page is removed and cleared once all rows are read, so getPxResults can create it
    // afresh on its next call.
    cc.removeFromClipboard();
    cc.clear();
    }
    
    oLog.info("initialiseComponentProcessors() ... done");
  }

  /**
   * Creates the processor for a component. Complex controls, layouts and rules are inner
   * classes, so they are instantiated through the enclosing class instances held by this store.
   
   * @param category
   * @param id
   * @param lcName
   * @param ccNames
   * @param autoControls
   * @return the processor, or null if it could not be created
  */
  private BaseProcessor createComponent(String category, String id, String lcName, Map<String, String> ccNames, List<String> autoControls)
  { 
    oLog.debug("createComponent(" + category + ", " + id + ", " + lcName + ")");
    BaseProcessor cmpntProcessor = null;
    Class innerClass = null;
    Constructor ctor = null;

    try
    {
      // Category strings are compared with exact case here, unlike toCategory, so "control" in a
      // row is logged as unhandled.
      if ("Control".equals(category))
      {
        // A hit in the shared name map chooses a named inner class; for a plain control,
        // membership in autoControls sets the second constructor argument.
        String ccname = ccNames.get(lcName);

        if (ccname == null)
        {
          cmpntProcessor = new Control(id, autoControls.contains(lcName), false);
        }
        else
        {
          // The mapped value gives the class name: "pxcheckbox" maps to "PxCheckbox", and the
          // class loaded is Control$PxCheckbox.
          innerClass = java.lang.Class.forName("com.lanritec.belvarex.priv.ui.componentusage.component.Control$" + ccname);
          // The inner class constructor's only parameter is the enclosing Control, which is why
          // the store keeps enclosingControlInstance.
          ctor = innerClass.getDeclaredConstructor(enclosingControlClass);
          cmpntProcessor = (Control) ctor.newInstance(enclosingControlInstance); 
        }
      }
      else if ("Action".equals(category))
      {
        cmpntProcessor = new Action(id);
      }
      else if ("Layout".equals(category))
      {
        // Every layout is an inner class named from the id with its first letter upper-cased and
        // the rest lower-cased: "DynamicLayout" becomes lcName "dynamiclayout" and then
        // Layout$Dynamiclayout.
        innerClass = java.lang.Class.forName("com.lanritec.belvarex.priv.ui.componentusage.component.Layout$" 
                                             + lcName.substring(0, 1).toUpperCase() + lcName.substring(1));
        ctor = innerClass.getDeclaredConstructor(enclosingLayoutClass);
        cmpntProcessor = (Layout) ctor.newInstance(enclosingLayoutInstance);
      }
      else if ("Process".equals(category))
      {
        cmpntProcessor = new com.lanritec.belvarex.priv.ui.componentusage.component.Process(id);
      }
      else if ("Rule".equals(category))
      {
        // Uses the same merged map as controls, so only "harness" and "flow", or any name from the
        // control list, take the inner-class route.
        String ccname = ccNames.get(lcName);

        if (ccname == null)
        {
          cmpntProcessor =  new Rule(id);
        }
        else
        {
          innerClass = java.lang.Class.forName("com.lanritec.belvarex.priv.ui.componentusage.component.Rule$" + ccname);
          ctor = innerClass.getDeclaredConstructor(enclosingRuleClass);
          cmpntProcessor = (Rule) ctor.newInstance(enclosingRuleInstance);
        }
      }
      else
      {
        oLog.info("initialiseComponentProcessors() found R-UIC-D with unhandled category " + category);
      }

    }
    catch (Exception e)
    {
      // Any reflection failure is logged here and the method returns null, so one bad row does not
      // stop the loop in initialiseComponentProcessors.
      e.printStackTrace();
      oLog.error("initialiseControlProcessors() exception: " + e.getMessage());
    }
    
    return cmpntProcessor;

  }

  List<String> getAutoControls()
  {
    oLog.info("getAutoControls()");
    // Holds lower-cased stream names, matching the lcName values that createComponent checks with
    // contains.
    List<String> results = new ArrayList<String>(50);

    ClipboardProperty pxResults = getPxResults("pzListAutoControls", "Rule-HTML-Property");
    if (pxResults != null)
    {
      Iterator<ClipboardProperty> it = pxResults.iterator();
      ClipboardPage cc;
      while (it.hasNext())
      {
        ClipboardPage rhp = it.next().getPageValue();
        // Only rows flagged pyAutoHTML are kept, and only when they also carry a pyStreamName.
        boolean isAuto = rhp.getBoolean("pyAutoHTML");

        if (isAuto)
        {
          String id = rhp.getStringIfPresent("pyStreamName");

          if (id != null)
          {
            results.add(id.toLowerCase());
          }
        }
      }

      // tidy up the report results page
      cc = pxResults.getParentPage();
      // Removes the temporary report page as initialiseComponentProcessors does, so the later
      // query finds only its own rows.
      cc.removeFromClipboard();
      cc.clear();
    }
    oLog.info("getAutoControls() ... done.  number autos = " + results.size());
    return results;
  }

  private ClipboardProperty getPxResults(String rptDefName, String rptDefClass)
  {
    oLog.info("getPxResults(" + rptDefName + ", " + rptDefClass + ")");
    HashStringMap keys;

    // Both report queries write to this one page name, so each caller must remove the page before
    // the next query runs.
    String rptPageName = "CrawlerTempPage";
    ClipboardProperty pxResults = null;
    try
    {
      keys = new HashStringMap();
      // These keys pick the pxRetrieveReportData activity of the report-definition class; the
      // parameters below name the report to run and the page to fill.
      keys.putString("pxObjClass", "Rule-Obj-Activity");
      keys.putString("pyClassName", "Rule-Obj-Report-Definition");

      keys.putString("pyActivityName", "pxRetrieveReportData");

      // execute the above report definition
      ParameterPage paramPage = new ParameterPage();
      paramPage.putParamValue("pyReportName", rptDefName);
      paramPage.putParamValue("pyReportClass", rptDefClass);
      paramPage.putParamValue("pyPageName", rptPageName);

      PRThread threadH = ThreadContainer.get();

      PublicAPI tools = threadH.getPublicAPI();
      // A new page is created to pass as the step page when the activity runs.
      ClipboardPage stepPage = tools.createPage("", "");
      tools.doActivity(keys, stepPage, paramPage);

      // The activity's output is looked up by the page name passed as pyPageName.
      ClipboardPage cc = tools.findPage("CrawlerTempPage");
      if (cc != null)
      {
        // Stays null if the page exists without a pxResults property.
        pxResults = cc.getIfPresent("pxResults");
        if ( pxResults == null)
        {
          oLog.info("getPxResults() pxResults is missing from page " + rptPageName);
        }
      }
      else
      {
        oLog.info("getPxResults() could not find page " + rptPageName);
      }

    }
    catch (Exception e)
    {
      // Exceptions are logged at info level and the method returns null rather than throwing, so
      // callers treat a failure the same as an empty report.
      oLog.info("getPxResults() Exception fail while collecting control data with pxRetrieveReportData" 
                              + rptDefClass + "." + rptDefName );
    }
    oLog.info("getPxResults() ... done. page list size=" + ((pxResults != null) ? pxResults.size() : "null"));
    return pxResults;
  }

  private Map<String, String> complexCmpntList()
  {
    String t1 = null;
    // Sized for the 13 control names plus the 2 rule names.
    Map<String, String> ccNames = new HashMap<String, String>(complexControlComponentNamesSet.size() + complexRuleComponentNamesSet.size());
    Iterator<String> it1 = complexControlComponentNamesSet.iterator();
    while (it1.hasNext())
    {
      t1 = it1.next();
      // Maps each lower-cased name back to its proper case, such as "pxdropdown" to "PxDropdown",
      // so lookups by lcName return the inner class name.
      ccNames.put(t1.toLowerCase(), t1);
    }

    it1 = complexRuleComponentNamesSet.iterator();
    while (it1.hasNext())
    {
      t1 = it1.next();
      ccNames.put(t1.toLowerCase(), t1);
    }
    return ccNames;
  }

  /**
   * Maps a category name to its ComponentCategory, or null if unknown
   * @param cat
   */
  private ComponentCategory toCategory(String cat)
  {
    ComponentCategory result = null;
    
    // The match ignores case. An unknown name returns null, which getComponentByID treats as "not
    // found".
    switch (cat.toLowerCase())
    {
      case "control":
          result =  ComponentCategory.CONTROL;
        break;
      case "layout":
          result = ComponentCategory.LAYOUT;
        break;

      case "action":
          result =  ComponentCategory.ACTION;
        break;

      case "rule":
          result =  ComponentCategory.RULE;
        break;
        
      case "process":
          result =  ComponentCategory.PROCESS;
        break;
      
      case "report":
          result = ComponentCategory.REPORT;
        break;
        
      default:
        oLog.info("toCategory() cannot find category for '" + cat + "'" );
    }    
    return result;
  }
  
  private void printNames(ComponentCategory type)
  {
    int count = 0;

    // Walks the whole map once per category, selecting entries through the component's own is...()
    // tests rather than the key suffix.
    Iterator<Map.Entry<String, IComponent>> it = cmpntProcessors.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry<String, IComponent> item = it.next();
      String key = item.getKey();
      IComponent component = item.getValue();

      switch (type)
      {
        case CONTROL:
          if (component.isControl() )
          {
            // Controls are printed with an extra isAuto column, which needs the cast to Control.
            printControlNames(key, (Control) component);
            count++;
          }
          break;

        case LAYOUT:
          if (component.isLayout())
          {
            printComponentNames(key, component);
            count++;
          }
          break;

        case ACTION:
          if (component.isAction())
          {
            printComponentNames(key, component);
            count++;
          }
          break;

        case RULE:
          if (component.isRule() )
          {
            printComponentNames(key, component);
            count++;
          }
          break;

        case PROCESS:
          if (component.isProcess())
          {
            printComponentNames(key, component);
            count++;
          }
          
        default:
      }
    }
    System.out.println("\r\rComponent count = " + count);
  }

  private void printComponentNames(String key, IComponent component)
  {
    // Each field is left-aligned and padded to 40 characters so the columns line up.
    System.out.format("\r\nstore key=%-40s component id()=%-40s UIDep insName()=%-40s",
            key, component.id(), component.uiComponentDefinitionPxInsName());
  }

  private void printControlNames(String key, Control component)
  {
    System.out.format("\r\nstore key=%-40s cntrl id()=%-40s UIDep insName()=%-40s isAuto()=%-10s",
            key, component.id(), component.uiComponentDefinitionPxInsName(), component.isAuto());
  }

  private void printDetailsFormats(String category, Set<String> details)
  {
    if (details != null)
    {
      System.out.println(" " + category + " count=" + details.size());
      Iterator itFmt = details.iterator();

      while (itFmt.hasNext())
      {
        System.out.println("  " + itFmt.next());
      }
    }
  }

  /**
   * Used when the formats carry their source rules: each format name is followed by the insKey of
   * every rule linked to it.
   */
  private void printDetailsFormats(String category, Collection<IFormatAndRules> details)
  {
    if (details != null)
    {
      System.out.println(" " + category + " count=" + details.size());
      Iterator<IFormatAndRules> itFmt = details.iterator();

      while (itFmt.hasNext())
      {
        IFormatAndRules format = itFmt.next();
        System.out.println("  " + format.getName());
        Iterator<ITraversalReportItem> rules = format.getRules().iterator();
        while (rules.hasNext())
        {
          System.out.println("    " + rules.next().getInsKey());
        }
      }

    }
  }

  /**
   * Entries are expected to map a feature name to its count; the raw Map is cast entry by entry.
   */
  private void printDetailsFeatures(String category, Map details)
  {
    if (details != null)
    {
      System.out.println(" " + category + " count=" + details.size());
      Iterator it2 = details.entrySet().iterator();

      while (it2.hasNext())
      {
        Map.Entry<String, Integer> item = (Map.Entry<String, Integer>) it2.next();
        System.out.println("  " + item.getKey() + "  count=" + item.getValue());
      }
    }
  }

  /**
   * Prints one insKey per rule under a header giving the rule count; a null set prints nothing.
   */
  private void printDetailsRules(String category, Set<ITraversalReportItem> rules)
  {
    if (rules != null)
    {
      System.out.println(" " + category + " count=" + rules.size());
      Iterator<ITraversalReportItem> it2 = rules.iterator();

      while (it2.hasNext())
      {
        ITraversalReportItem item = it2.next();
        System.out.println("  " + item.getInsKey());
      }
    }
  }


}
