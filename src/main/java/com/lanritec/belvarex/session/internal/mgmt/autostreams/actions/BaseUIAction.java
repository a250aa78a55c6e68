/*
 * Abstract base for UI actions that registers query-string parameter maps on a thread and can also
 * emit code that rebuilds and registers the same action. The config map comes from the
 * constructor, or from prepareConfigRuntime, which replaces it with one built from an action page.
 * Subclasses supply getStaticParams, getConfigFromActionPage and getDefaultActionPage. register
 * passes the stored config to getStaticParams, so config must be in place before register is
 * called.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.actions;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.IUIAction;
import com.lanritec.belvarex.priv.runtime.IUIActionAssemblytime;
import com.lanritec.belvarex.priv.runtime.IUIActionRuntime;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class BaseUIAction implements IUIAction, IUIActionRuntime, IUIActionAssemblytime
{

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(BaseUIAction.class);
  /**
   * Passed as is to getStaticParams on each register call, so any changes a subclass makes to it
   * persist into later calls.
   */
  private Map<String, String> config;
  IPRThread prThread;
  /**
   * Set to true only by prepareConfigRuntime with a non-null page, and nothing here sets it back
   * to false.
   */
  private boolean bRuntime;
  
  public BaseUIAction(Map<String, String> config, IPRThread prThread)
  {
    setConfig(config);
    this.prThread = prThread;
  }
  
  @Override
  public boolean register()
  {
    // A subclass may return several maps, and each one becomes a separate registration on the
    // thread.
    List<Map<String, String>> queryParamsList = getStaticParams(config);
    Iterator<Map<String, String>> itr = queryParamsList.iterator();
    boolean returnValue = false;
    while (itr.hasNext()) {
      Map<String, String> paramMap = itr.next();
      // Empty maps are skipped, so the result is true only if at least one map was registered; an
      // empty list gives false.
      if (paramMap.size() > 0) {
        prThread.registerQueryString(paramMap);
        returnValue = true;
      }
    }
    return returnValue;
  }

  
  @Override
  public boolean register(String strThreadName)
  {
    // A blank thread name falls back to the overload without a thread name instead of registering
    // under an empty name.
    if (StringUtils.isBlank(strThreadName))
    {
       return this.register();
    }
    List<Map<String, String>> queryParamsList = getStaticParams(config);
    Iterator<Map<String, String>> itr = queryParamsList.iterator();
    boolean returnValue = false;
    while (itr.hasNext())
    {
      Map<String, String> paramMap = itr.next();
      if (paramMap.size() > 0)
      {
        prThread.registerQueryString(strThreadName, paramMap);
        returnValue = true;
      }
    }
    return returnValue;
  }
  
  
  
  @Override
  public void emit(String actionName, FirstUseAssembler assembler, ClipboardPage actionPage)
  {
    // A blank action name emits nothing at all.
    if (StringUtils.isNotBlank(actionName))
    {
      // The result is either the variable name "config" filled by the emitted lines, or the
      // literal null. For example, the name "cancel" with no parameters emits
      // getUIAction("cancel", null).register().
      String mapName = prepareConfigAssemblyTime(actionPage, assembler);
      assembler.emitln("pega.getUIEngine().getUIAction(\"" + actionName + "\", " + mapName + ").register();");
    }
  }
  
  void setConfig(Map<String, String> aConfig)
  {
    this.config = aConfig;
  }
  
  @VisibleForTesting
  Map<String, String> getConfig()
  {
    return config;
  }
  
  public String prepareConfigAssemblyTime(ClipboardPage actionPage, FirstUseAssembler assembler)
  {
    Map<String, String> params = getConfigFromActionPage(actionPage);
    if (params != null && !params.keySet().isEmpty())
    {
      assembler.emitln("config = new HashMap<String, String>();");	      
      java.util.Iterator<Map.Entry<String, String>> itr = params.entrySet().iterator();
      while (itr.hasNext())
      {
        Map.Entry<String, String> entry = itr.next();
        // Each key and value first has one pair of enclosing quotes stripped by
        // processStringValue, and is then wrapped in double quotes for the emitted line.
        assembler.emitln("config.put(\"" +  processStringValue(entry.getKey()) + "\", \"" + processStringValue(entry.getValue()) + "\");");
      }
      return "config";
    }
    return "null";
  }
  
  @Override
  public void prepareConfigRuntime(ClipboardPage actionPage)
  {
    // A null page leaves both the config and the runtime flag unchanged.
    if(actionPage != null)
    {
      setRuntime(true);
      setConfig(getConfigFromActionPage(actionPage));
    }
  }
  
  public String processStringValue(String value)
  {
    // Strips a single pair of matching outer quotes, so "\"abc\"" and "'abc'" both give abc. Mixed
    // quotes such as 'abc" stay unchanged, and null is returned as null.
    if(value != null && value.startsWith("\"") && value.endsWith("\""))
    {
      value = value.substring(1, value.length() - 1);
    }
    else if(value != null && value.startsWith("'") && value.endsWith("'"))
    {
      value = value.substring(1, value.length() - 1);
    }
    return value;
  }
  
  public boolean isRuntime()
  {
    return bRuntime;
  }

  public boolean isWebMashup()
  {
    // Only the exact string "true" on the thread page counts as a web mashup.
    return "true".equals(prThread.getThreadPage().getString("isWebMashup"));
  }
  
  private void setRuntime(boolean aBRuntime)
  {
    bRuntime = aBRuntime;
  }
  
  public String getName(ClipboardPage actionPage) {
    ClipboardProperty pyAction = actionPage.getIfPresent(".pyAction");
    if(pyAction != null) {
      return pyAction.getStringValue();
    } 
    return null;
  }
  
  protected ClipboardPage getBehaviorPage(ActionType actionType, String actionClass) {
    PegaAPI mTools = (PegaAPI) prThread.getPublicAPI();
    // Builds a new behavior page with pyAction set to the action type and the embedded pyActionAPI
    // page set to the given class; subclasses use it for their default action page.
    ClipboardPage behaviorPage = mTools.createPage("Embed-Control-Mode-Behaviors","");
    behaviorPage.putString("pyAction", actionType.toString());
    ClipboardPage actionAPI = behaviorPage.getPage(".pyActionAPI");
    actionAPI.putString("pxObjClass", actionClass);
    return behaviorPage;
  }
  
  public void registerActivity(List<String> activitiesToRegister) {
    // Null or empty names are skipped.
    for (String activityName : activitiesToRegister) {
      if (activityName == null || activityName.isEmpty()) {
        continue;
      }
      PublicAPI tools = prThread.getPublicAPI();
      ClipboardPage actionAPI = ((PegaAPI) tools).getUIEngine().getUIActionPage("runActivity");
      actionAPI.getPage("pyActionAPI").putString("pyActivity", activityName);
      ((PegaAPI)tools).getUIEngine().getUIAction(actionAPI).register();
      // The runActivity page is fetched fresh for each name, so it is removed after registering to
      // avoid leaving one page per activity on the clipboard.
      actionAPI.removeFromClipboard();
    }
  } 
}
