/*
 * Close-container action whose config is always just pyActivity=SubmitModalFlowAction, whatever
 * the action page holds. Registration adds inStandardsMode=true to that map and registers it as
 * the only map.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.actions;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIAction;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloseContainer extends BaseUIAction
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(CloseContainer.class);

  public CloseContainer(Map<String, String> aConfig, IPRThread aPrThread)
  {
    super(aConfig, aPrThread);
  }

  @Override
  public Map<String, String> getConfigFromActionPage(ClipboardPage aActionPage)
  {
    // The page argument must not be null, because getPage is called on it before the fixed map is
    // built.
    aActionPage = aActionPage.getPage("pyActionAPI");
    Map<String, String> configMap = new HashMap<String, String>();
    configMap.put("pyActivity", "SubmitModalFlowAction");
    return configMap;
  }

  @Override
  public List<Map<String, String>> getStaticParams(Map<String, String> aConfig)
  {
    // The map passed in is mutated and returned inside the list, so the stored config keeps
    // inStandardsMode after register.
    aConfig.put("inStandardsMode", "true");
    List<Map<String, String>> paramMapList = new ArrayList<Map<String, String>>();
    paramMapList.add(aConfig);
    return paramMapList;
  }

  @Override
  public ClipboardPage getDefaultActionPage() {
    return getBehaviorPage(IUIAction.ActionType.CLOSE, "Embed-" );
  }
}
