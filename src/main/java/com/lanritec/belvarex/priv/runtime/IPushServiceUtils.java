package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.session.serverpush.PushServiceException;

import java.util.HashMap;
import java.util.List;

/**
 * Push service helper. Settings are read through the key constants below.
 */
public interface IPushServiceUtils
{
  /**
   * Holds the value ModuleVersion.register returns for this file's revision string, registered
   * when the interface is initialized.
   */
  public static final String VERSION = ModuleVersion.register("$Id: IPushServiceUtils.java 205507 2016-07-27 11:31:42Z DevUserE $");

  /**
   * The constants from here down are the key names for the map getPushSettings returns. Change a
   * value and every lookup by that key must change with it.
   */
  public static final String PUSH_TRANSPORT = "TRANSPORT";
  /**
   * Key in the push settings map.
   */
  public static final String PUSH_FALLBACK = "FALLBACK";
  /**
   * Key in the push settings map. Note the value says SERVLET_NAME, not SERVLET.
   */
  public static final String PUSH_SERVLET = "SERVLET_NAME";
  /**
   * Key in the push settings map.
   */
  public static final String PUSH_SERVLET_PATH = "SERVLET_PATH";
  /**
   * Key in the push settings map.
   */
  public static final String PUSH_REQUESTOR_ID = "REQUESTOR_ID";

  /**
   * 
   * @return a boolean which indicates whether push is enabled in this server
   */
  public boolean isPushEnabled();

  /**
   * 
   * @return a map from PUSH_ -> each push property value
   */
  public HashMap<String, String> getPushSettings();

  /**
   * Subscribes the Requestor with a client to the push service.
   * 
   * @param pClientID
   *            Requestor ID the client for which push should be enabled.
   * @return a String
   * @throws PushServiceException
   *             indicates a service exception where perhaps this server isn't configured for push.
   */
  public String subscribe(String pClientID) throws PushServiceException;

  /**
   * Subscribes the Requestor with a client to the push service.
   * 
   * @param pClientID
   *            Requestor ID the client for which push should be enabled.
   * @param pClientSessionID
   *            ID for the client session.
   * @param pClient
   *            ID for the client.
   * @return a String the new GUID assigned to the new subscription.
   * @throws PushServiceException
   *             indicates a service exception where perhaps this server isn't configured for push.
   */
  public String subscribe(String pClientID, String pClientSessionID, String pClient) throws PushServiceException;

  /**
   * Subscribes the Requestor with a client to the push service.
   * 
   * @param pClientID
   *            HarnessId
   * @param pConnectionTransport
   *            the transport type that the client is requesting.
   * @param pClientSubscriptions
   *            the list of client identifiers wished subscribing to.
   * @return a String the new GUID assigned to the new subscription.
   * @throws PushServiceException
   *             indicates a service exception where perhaps this server isn't configured for push.
   */
  String subscribe(String pClientID, String pConnectionTransport, List<String> pClientSubscriptions) throws PushServiceException;

  /**
   * Unsubscribes the client represented by the provided Requestor ID from the push service.
   * 
   * @param pClientID
   *            Requestor ID of the client.
   * @throws PushServiceException
   *             indicates a service exception where perhaps this server isn't configured for push.
   */
  public void unsubscribe(String pClientID) throws PushServiceException;

  /**
   * Declares no checked exception, unlike subscribe and unsubscribe, so callers need no catch for
   * PushServiceException.
   */
  public void cleanUpSubscriptions();
}
