package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.services.ServiceRequestorPool;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * API implementation for RequestorPools
 */
public class RequestorPoolsAPI extends ManagementAPIHelper
{
  //
  // IDs and version
  //
  public static final String COPYRIGHT = "Copyright (c) 2005 Example Vendor";
  public static final String VERSION = ModuleVersion.register("$Id: RequestorPoolsAPI.java,v 1.3 2006/04/26 21:10:09 devuser1 Exp $");

  //
  // Log
  //
  private static final LogHelper oLog = new LogHelper(RequestorPoolsAPI.class);

  //
  // Root element names
  //
  private static final String REQUESTOR_POOL_STATUS = "RequestorPoolStatus";
  private static final String CLEAR_REQUESTOR_POOL = "ClearRequestorPool";

  //
  // PoolList element
  //
  private static final String POOL_LIST = "PoolList";
  private static final String POOL = "POOL";

  //
  // RequestorPools attribute constants
  //
  private static final String SERVICE_PACKAGE = "ServicePackage";
  private static final String ACCESS_GROUP = "AccessGroup";
  private static final String LAST_ACCESS = "LastAccess";
  private static final String IDLE = "Idle";
  private static final String ACTIVE = "Active";
  private static final String MOST_IDLE = "MostIdle";
  private static final String MOST_ACTIVE = "MostActive";
  private static final String MAX_IDLE = "MaxIdle";
  private static final String MAX_ACTIVE = "MaxActive";
  private static final String MAX_WAIT = "MaxWait";
  private static final String LONGEST_WAIT = "LongestWait";
  private static final String TIMEOUTS = "Timeouts";

  //
  // Methods
  //

  /**
   * <BR>
   * <BR>
   * <B>Method Status()</B><BR>
   *
   * <B>Returned Data</B><BR>
   *
   * The following table shows the dynamic data returned by the Status method.<BR>
   *
   * <BR>
   * <TABLE BORDER=1 >
   * <TR>
   * <TD><B>Data</B></TD>
   *
   * <TD><B>Type</B></TD>
   *
   * <TD><B>Description</B></TD>
   * </TR>
   *
   * <TR>
   * <TD>ServicePackage</TD>
   *
   * <TD>String</TD>
   *
   * <TD>Service package associated with the pool</TD>
   * </TR>
   *
   * <TR>
   * <TD>AccessGroup</TD>
   *
   * <TD>String</TD>
   *
   * <TD>Access group associated with the pool</TD>
   * </TR>
   *
   * <TR>
   * <TD>LastAccess</TD>
   *
   * <TD>String</TD>
   *
   * <TD>LastAccessed</TD>
   * </TR>
   *
   * <TR>
   * <TD>Idle</TD>
   *
   * <TD>String</TD>
   *
   * <TD>Number of requestors currently idle in the pool</TD>
   * </TR>
   *
   * <TR>
   * <TD>Active</TD>
   *
   * <TD>String</TD>
   *
   * <TD>Number of requestors currently active in the pool</TD>
   * </TR>
   *
   * <TR>
   * <TD>MostIdle</TD>
   *
   * <TD>String</TD>
   *
   * <TD>Maximum number of requestors ever seen idle in the pool</TD>
   * </TR>
   *
   * <TR>
   * <TD>MostActive</TD>
   *
   * <TD>String</TD>
   *
   * <TD>Maximum number of requestors ever seen active in the pool</TD>
   * </TR>
   *
   * <TR>
   * <TD>MaxIdle</TD>
   *
   * <TD>String</TD>
   *
   * <TD>Setting for maximum number of allowable idle requestors in the pool</TD>
   * </TR>
   *
   * <TR>
   * <TD>MaxActive</TD>
   *
   * <TD>String</TD>
   *
   * <TD>Setting for maximum number of allowable active requestors in the pool</TD>
   * </TR>
   *
   * <TR>
   * <TD>MaxWait</TD>
   *
   * <TD>String</TD>
   *
   * <TD>Maximum time in milliseconds a request for a requestor will block until an idle Requestor becomes available.</TD>
   * </TR>
   *
   * <TR>
   * <TD>LongestWait</TD>
   *
   * <TD>String</TD>
   *
   * <TD>Longest time one single request had to wait for an idle Requestor.</TD>
   * </TR>
   *
   * <TR>
   * <TD>Timeouts</TD>
   *
   * <TD>String</TD>
   *
   * <TD>Number of attempts to obtain a Requestor instance that failed.</TD>
   * </TR>
   * </TABLE>
   *
   * @return String containing the returned data.
   */

  public static String Status()
  {
    // The buffer comes from a shared factory and is handed back by exchangeForString below, so
    // every path that acquires one must reach that call exactly once.
    StringBuffer sb = StringBufferFactory.acquire(3000);

    // The XML building is kept in _Status so that Clear can reuse it and report the pool state
    // after a clear.
    _Status(sb);

    // This returns the buffer to the factory, so sb must not be touched after this call.
    return StringBufferFactory.exchangeForString(sb);

  } // ** Status **


  /**
   * Appends the current state of all requestor pools to sb as XML.
   */

  private static void _Status(StringBuffer sb)
  {
    // initialize opens the RequestorPoolStatus root, and finish below closes it; the PoolList
    // element must sit strictly between the two or the document is malformed.
    initialize(sb, REQUESTOR_POOL_STATUS);

    appendElementStart(sb, POOL_LIST);

    // Each entry in the list is a Map for one pool, keyed by the INFO_* names read below; an empty
    // list yields an empty PoolList element rather than an error.
    List poolData = com.lanritec.belvarex.services.ServiceRequestorPool.getCurrentState();

    Iterator rowIter = poolData.iterator();

    while (rowIter.hasNext())
    {

      // The cast assumes every row is a Map; any other element type throws ClassCastException and
      // leaves sb holding a partly built document.
      Map rowData = (Map) rowIter.next();

      // Every value is cast to String, so the pool state must supply its counters and limits
      // already formatted as text, not as numbers.
      String packageName = (String) rowData.get("INFO_PACKAGE_KEY");
      String accessGroup = (String) rowData.get("INFO_ACCESS_GROUP");
      String lastAccess = (String) rowData.get("INFO_LAST_ACCESS");
      String idleCount = (String) rowData.get("INFO_IDLE_COUNT");
      String activeCount = (String) rowData.get("INFO_ACTIVE_COUNT");
      String mostIdle = (String) rowData.get("INFO_MOST_IDLE");
      String mostActive = (String) rowData.get("INFO_MOST_ACTIVE");
      String maxIdle = (String) rowData.get("INFO_MAX_IDLE");
      String maxActive = (String) rowData.get("INFO_MAX_ACTIVE");
      String maxWait = (String) rowData.get("INFO_MAX_WAIT");
      String longestWait = (String) rowData.get("INFO_LONGEST_WAIT");
      String timeouts = (String) rowData.get("INFO_TIMEOUTS");

      // This opens a POOL tag whose attributes follow; appendElementWithAttsEnd must close it
      // before the next row starts.
      appendElementWithAtts(sb, POOL);

      //
      // write out our info as attributes
      //
      appendAttribute(sb, SERVICE_PACKAGE, packageName);
      appendAttribute(sb, ACCESS_GROUP, accessGroup);
      // LastAccess is the only value that is reformatted: the pool's date-time text is parsed and
      // then rendered through formatDate, so its input format must match what parseDateTimeString
      // accepts.
      appendAttribute(sb, LAST_ACCESS, formatDate(PRDateTimeUtils.getInstance().parseDateTimeString(lastAccess)));
      appendAttribute(sb, IDLE, idleCount);
      appendAttribute(sb, ACTIVE, activeCount);
      appendAttribute(sb, MOST_IDLE, mostIdle);
      appendAttribute(sb, MOST_ACTIVE, mostActive);
      appendAttribute(sb, MAX_IDLE, maxIdle);
      appendAttribute(sb, MAX_ACTIVE, maxActive);
      appendAttribute(sb, MAX_WAIT, maxWait);
      appendAttribute(sb, LONGEST_WAIT, longestWait);
      appendAttribute(sb, TIMEOUTS, timeouts);

      appendElementWithAttsEnd(sb);
    }

    // This closes PoolList after the last row and must precede finish, which closes the root.
    appendElementEnd(sb, POOL_LIST);

    finish(sb, REQUESTOR_POOL_STATUS);

  }


  /**
   * <BR>
   * <BR>
   * <B>Method Clear()</B><BR>
   *
   * Clears the requestor pool of the given service package and returns the resulting pool status.<BR>
   *
   * <BR>
   * <B>Returned Data</B><BR>
   *
   * The following table shows the dynamic data returned by the Clear method.<BR>
   *
   * <BR>
   * <TABLE BORDER=1 >
   * <TR>
   * <TD><B>Data</B></TD>
   *
   * <TD><B>Type</B></TD>
   *
   * <TD><B>Description</B></TD>
   * </TR>
   *
   * <TR>
   * <TD>ServicePackage</TD>
   *
   * <TD>String</TD>
   *
   * <TD>Service package associated with the pool</TD>
   * </TR>
   *
   * <TR>
   * <TD>AccessGroup</TD>
   *
   * <TD>String</TD>
   *
   * <TD>Access group associated with the pool</TD>
   * </TR>
   *
   * <TR>
   * <TD>LastAccess</TD>
   *
   * <TD>String</TD>
   *
   * <TD>LastAccessed</TD>
   * </TR>
   *
   * <TR>
   * <TD>Idle</TD>
   *
   * <TD>String</TD>
   *
   * <TD>Number of requestors currently idle in the pool</TD>
   * </TR>
   *
   * <TR>
   * <TD>Active</TD>
   *
   * <TD>String</TD>
   *
   * <TD>Number of requestors currently active in the pool</TD>
   * </TR>
   *
   * <TR>
   * <TD>MostIdle</TD>
   *
   * <TD>String</TD>
   *
   * <TD>Maximum number of requestors ever seen idle in the pool</TD>
   * </TR>
   *
   * <TR>
   * <TD>MostActive</TD>
   *
   * <TD>String</TD>
   *
   * <TD>Maximum number of requestors ever seen active in the pool</TD>
   * </TR>
   *
   * <TR>
   * <TD>MaxIdle</TD>
   *
   * <TD>String</TD>
   *
   * <TD>Setting for maximum number of allowable idle requestors in the pool</TD>
   * </TR>
   *
   * <TR>
   * <TD>MaxActive</TD>
   *
   * <TD>String</TD>
   *
   * <TD>Setting for maximum number of allowable active requestors in the pool</TD>
   * </TR>
   *
   * <TR>
   * <TD>MaxWait</TD>
   *
   * <TD>String</TD>
   *
   * <TD>Maximum time in milliseconds a request for a requestor will block until an idle Requestor becomes available.</TD>
   * </TR>
   *
   * <TR>
   * <TD>LongestWait</TD>
   *
   * <TD>String</TD>
   *
   * <TD>Longest time one single request had to wait for an idle Requestor.</TD>
   * </TR>
   *
   * <TR>
   * <TD>Timeouts</TD>
   *
   * <TD>String</TD>
   *
   * <TD>Number of attempts to obtain a Requestor instance that failed.</TD>
   * </TR>
   * </TABLE>
   *
   * @return String containing the returned data.
   * @param aPackageName
   *          service package whose requestor pool is cleared; when null or empty no pool is cleared
   */

  public static String Clear(String aPackageName)
  {
    // The buffer is released only by the exchangeForString call at the end, so both the normal
    // path and the catch path have to fall through to it.
    StringBuffer sb = StringBufferFactory.acquire(3000);

    try
    {

      // A null or empty package name skips the clear but still returns the current status, so the
      // call doubles as a plain status query.
      if ((aPackageName != null) && (aPackageName.length() > 0))
      {

        // The clear happens before _Status so that the returned document shows the pool after
        // removal.
        ServiceRequestorPool.clearRequestorPool(aPackageName);
      }

      //
      // process pool status after removal
      //
      _Status(sb);
    }
    catch (PRException e)
    {

      // aPackageName is concatenated as is, so a null name appears as the text "null" in the
      // message.
      String msg = "Exception occurred when clearing requestor pool for " + aPackageName + ", " + e.getMessage();

      // processException writes the error into the same buffer under the ClearRequestorPool root,
      // so on failure the caller gets an error document instead of a status document.
      processException(sb, msg, CLEAR_REQUESTOR_POOL);
    }

    return StringBufferFactory.exchangeForString(sb);

  } // ** Clear **
}
