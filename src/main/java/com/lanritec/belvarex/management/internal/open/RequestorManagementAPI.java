package com.lanritec.belvarex.management.internal.open;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;

/**
 * The requestors of the node as open data: their number by type, and the details of one of them
 * as name and value rows; ending and interrupting a requestor are handed on to the requestor
 * operations of the RequestorManagement bean.
 */
public class RequestorManagementAPI
{
  private static final String VERSION = ModuleVersion.register("$Id$");

  private static final OpenTypeField[] STATUS_FIELDS = {
    OpenData.field("requestorCount", SimpleType.INTEGER),
    OpenData.field("browserRequestorCount", SimpleType.INTEGER),
    OpenData.field("batchRequestorCount", SimpleType.INTEGER),
    OpenData.field("applicationRequestorCount", SimpleType.INTEGER),
    OpenData.field("portalRequestorCount", SimpleType.INTEGER),
    OpenData.field("otherRequestorCount", SimpleType.INTEGER) };

  private static final OpenTypeField[] DETAIL_FIELDS = {
    OpenData.string("name"),
    OpenData.string("value") };

  /**
   * The first letter of a requestor id tells its type: H browser, B batch, A application, P
   * portal, Z other.
   */
  public static CompositeData getStatus()
  {
    String[] names = ((PRNodeImpl) PRNodeImpl.getInstance()).getRequestorNames();
    int browser = 0, batch = 0, application = 0, portal = 0, other = 0;
    for (int i = 0; i < names.length; i++)
    {
      char type = names[i].length() == 0 ? ' ' : names[i].charAt(0);
      if (type == 'H') browser++;
      else if (type == 'B') batch++;
      else if (type == 'A') application++;
      else if (type == 'P') portal++;
      else if (type == 'Z') other++;
    }
    Map<String, Object> values = new HashMap<String, Object>();
    values.put("requestorCount", names.length);
    values.put("browserRequestorCount", browser);
    values.put("batchRequestorCount", batch);
    values.put("applicationRequestorCount", application);
    values.put("portalRequestorCount", portal);
    values.put("otherRequestorCount", other);
    return OpenData.composite("RequestorStatus", STATUS_FIELDS, values);
  }

  public static String StopRequestor(String reqId)
  {
    return com.lanritec.belvarex.management.internal.RequestorManagementAPI.StopRequestor(reqId);
  }

  public static String InterruptRequestor(String reqId)
  {
    return com.lanritec.belvarex.management.internal.RequestorManagementAPI.InterruptRequestor(reqId);
  }

  /**
   * The requestor's id, tenant, client address, last access and its numbers of threads and
   * pages; no rows when no requestor of that id (and tenant, when named) is on the node.
   */
  public static TabularData RequestorDetails(String reqId, String tenantName)
  {
    List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
    IPRRequestor requestor = (IPRRequestor) PRNodeImpl.retrieveRequestor(reqId, false);
    if (requestor != null && (tenantName == null || tenantName.length() == 0 || tenantName.equals(requestor.getTenantName())))
    {
      rows.add(detail("id", requestor.getId()));
      rows.add(detail("tenantName", requestor.getTenantName()));
      rows.add(detail("clientAddress", requestor.getClientIPAddress()));
      rows.add(detail("lastAccess", String.valueOf(new Date(requestor.getLastAccess()))));
      rows.add(detail("threadCount", String.valueOf(requestor.getThreadNames().size())));
      rows.add(detail("pageCount", String.valueOf(requestor.getPageNames().size())));
    }
    return OpenData.table("RequestorDetails", DETAIL_FIELDS, rows);
  }

  private static Map<String, Object> detail(String aName, String aValue)
  {
    Map<String, Object> row = new HashMap<String, Object>();
    row.put("name", aName);
    row.put("value", aValue == null ? "" : aValue);
    return row;
  }
}
