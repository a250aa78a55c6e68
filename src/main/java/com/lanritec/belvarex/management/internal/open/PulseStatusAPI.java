package com.lanritec.belvarex.management.internal.open;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.common.PREngineProvider;

import java.util.HashMap;
import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.SimpleType;

/**
 * The system pulse of the node as open data: when it last ran, and the pulse entries of the last
 * hour that other nodes wrote (of one tenant when named), as the pulse activity report gives them.
 */
public class PulseStatusAPI
{
  private static final String VERSION = ModuleVersion.register("$Id$");

  private static final OpenTypeField[] FIELDS = {
    OpenData.string("node"),
    OpenData.field("lastPulse", SimpleType.DATE),
    OpenData.string("tenant"),
    OpenData.string("pulseActivity") };

  public static CompositeData getStatus()
  {
    return getStatus(null);
  }

  public static CompositeData getStatus(String aTenantName)
  {
    IPRNode node = (IPRNode) PREngineProvider.getSession().getNodeContainer();
    ClipboardPage process = node.getPage("pxProcess");
    ClipboardPage adminSystem = process == null ? null : process.getPage("pxAdminSystem");
    Map<String, Object> values = new HashMap<String, Object>();
    values.put("node", node.getName());
    values.put("lastPulse", adminSystem == null || adminSystem.isEmpty("pyLastSystemPulse") ? null : adminSystem.getDate("pyLastSystemPulse"));
    values.put("tenant", aTenantName == null ? "" : aTenantName);
    values.put("pulseActivity", com.lanritec.belvarex.management.internal.PulseStatusAPI.PulseActivity(aTenantName));
    return OpenData.composite("PulseStatus", FIELDS, values);
  }
}
