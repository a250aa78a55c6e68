/*
 * Turns a cancel action's two close flags into the parameter maps registered by the base class.
 * getConfigFromActionPage copies the non-blank flags from the pyActionAPI page. getStaticParams
 * reads them, picks the target activity and may put extra maps ahead of the main one. The main map
 * always comes last.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.actions;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIAction;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class  Cancel  extends BaseUIAction
{

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(Cancel.class);
  private static final String PYACTIVITY = "pyActivity";
  
  public Cancel(Map<String, String> config, IPRThread aThread)
  {
    super(config, aThread);
  }

  /**
   * Returns null if the behavior page is null, or if pyActionAPI is absent or is not a page.
   */
  private ClipboardPage getActionPage(ClipboardPage behaviorPage)
  {
    ClipboardPage pg_pyActionAPI = null;
    if (behaviorPage != null)
    {
      ClipboardProperty cp_pyActionAPI = behaviorPage.getIfPresent("pyActionAPI");
      if (cp_pyActionAPI != null && cp_pyActionAPI.isPage())
      {
        pg_pyActionAPI = cp_pyActionAPI.getPageValue();
      }
    }
    return pg_pyActionAPI;
  }
  
  /**
   * Returns null when either page is missing; otherwise it returns a map, possibly empty, that
   * holds only the flags that are not blank.
   */
  public Map<String, String> getConfigFromActionPage(ClipboardPage behaviorPage)
  {
    Map<String, String> params = null;
    if (behaviorPage != null)
    {
      ClipboardPage pg_pyActionAPI = getActionPage(behaviorPage);
      if (pg_pyActionAPI != null)
      {
        String strDCClose = pg_pyActionAPI.getString("pyIsDCDocClose");
        String strDCCloseWrapper = pg_pyActionAPI.getString("pyIsDCDocCloseWrapper");
        params = new HashMap<String, String>();
        if (StringUtils.isNotBlank(strDCClose))
        {
          params.put("pyIsDCDocClose", strDCClose);
        }
        if (StringUtils.isNotBlank(strDCCloseWrapper))
        {
          params.put("pyIsDCDocCloseWrapper", strDCCloseWrapper);
        }
      }
    }
    
    return params;
  }

  @Override
  public List<Map<String, String>> getStaticParams(Map<String, String> aActionConfig)
  {
    List<Map<String, String>> featureList = new ArrayList<Map<String, String>>();
    // With a null config the method still yields the default DoClose registration.
    if (aActionConfig == null)
    {
      aActionConfig = new HashMap<String, String>();
    }
    
    String strTargetActivity = "DoClose";
    String bIsDCDocClose = aActionConfig.get("pyIsDCDocClose");
    String bIsDCDocCloseWrapper = aActionConfig.get("pyIsDCDocCloseWrapper");
    
    // The flags are consumed here and never appear in the registered maps. Because this mutates
    // the map passed in, a second register on the same config sees no flags.
    aActionConfig.remove("pyIsDCDocClose");
    aActionConfig.remove("pyIsDCDocCloseWrapper");
    
    if (StringUtils.isNotBlank(bIsDCDocCloseWrapper))
    {
      strTargetActivity = "pzDoCloseWrapper";
    }
    
    aActionConfig.put(PYACTIVITY, strTargetActivity);
    // The main map always uses retainLock false; only the extra lock-retaining copy overrides it.
    aActionConfig.put("retainLock", "false");
    
    if (StringUtils.isNotBlank(bIsDCDocClose))
    {
      aActionConfig.put("dcCleanup", "true");

      Map<String, String> threadCleanupAction = new HashMap<String, String>();
      // The copies are made after dcCleanup is added, so both carry it. With only the doc-close
      // flag set, the result is three maps: clearThreadState=true, then retainLock=true, then the
      // main DoClose map with retainLock=false.
      threadCleanupAction.putAll(aActionConfig);
      threadCleanupAction.put("clearThreadState", "true");
      featureList.add(threadCleanupAction);

      Map<String, String> lockRetainAction = new HashMap<String, String>();
      lockRetainAction.putAll(aActionConfig);
      lockRetainAction.put("retainLock", "true");
      featureList.add(lockRetainAction);
    }
    else if(StringUtils.isBlank(bIsDCDocCloseWrapper))
    {
      // Reached only when neither flag is set, and the result is [pyActivity=removeThead with this
      // thread's name, then pyActivity=DoClose with retainLock=false]. When only the wrapper flag
      // is set, the main map with pzDoCloseWrapper is the only entry.
      Map<String, String> removeThead = new HashMap<String, String>();
      String strThreadName = prThread.getName();
      removeThead.put(PYACTIVITY, "removeThead");
      removeThead.put("threadName", strThreadName);
      featureList.add(removeThead);
    }
    featureList.add(aActionConfig);
    return featureList;
  }

  @Override
  public ClipboardPage getDefaultActionPage() {
    return getBehaviorPage(IUIAction.ActionType.CANCEL, "Embed-SelectedContextAPI-Cancel");
  }
}
