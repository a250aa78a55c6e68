/*
 * Declares push subscription handling. It has an enabled check, a settings map, subscribe and
 * unsubscribe calls that declare PushServiceException, and a cleanup call that takes no argument.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.session.serverpush.PushServiceException;

import java.util.HashMap;
import java.util.List;

public interface IPushServiceUtils
{
  public final static String VERSION = ModuleVersion.register("$Id: IPushServiceUtils.java 0 2019-10-10 14:59:49Z - $");

  public static final String PUSH_TRANSPORT = "TRANSPORT";
  public static final String PUSH_FALLBACK = "FALLBACK";
  public static final String PUSH_SERVLET = "SERVLET_NAME";
  public static final String PUSH_SERVLET_PATH = "SERVLET_PATH";
  public static final String PUSH_REQUESTOR_ID = "REQUESTOR_ID";

  public boolean isPushEnabled();

  /**
   * getPushSettings returns the concrete HashMap<String, String> type, whose String keys match the
   * type of the constants above.
   */
  public HashMap<String, String> getPushSettings();

  public abstract String subscribe(String requestorId) throws PushServiceException;

  public abstract String subscribe(String requestorId, String servletName, String servletPath) throws PushServiceException;

  /**
   * subscribe(id, x, null) does not compile. Both three-argument overloads accept null as the
   * third argument, and neither String nor List<String> is more specific than the other.
   */
  public abstract String subscribe(String requestorId, String requestorOrigin, List<String> strProtocols) throws PushServiceException;

  public abstract void unsubscribe(String requestorId) throws PushServiceException;

  public void cleanUpSubscriptions();
}
