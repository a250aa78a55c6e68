/*
 * Fixed catalogue of push engine errors. Each constant pairs a stable code, PENG001 to PENG011,
 * with a readable description. Callers read getCode for the code sent to clients and
 * getDescription for the accompanying text.
 */
package com.lanritec.belvarex.session.internal.serverpush;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The errors the push engine reports to its clients, each with the code sent in the error
 * messages ("code:args:message") and the description used as their message.
 */
public enum PushEngineErrorCode
{
  /**
   * Clients see these codes, so changing a constant's code changes the error messages they
   * receive. A new constant needs a code not used by any other constant, or two errors become
   * indistinguishable to clients.
   */
  REQUESTOR_UNAUTHENTICATED("PENG001", "The requestor is not authenticated"),
  INVALID_REQUESTOR("PENG002", "No requestor exists for the request"),
  REQUESTOR_INACTIVE("PENG003", "The requestor is no longer active"),
  REQUESTOR_TIMEDOUT("PENG004", "The requestor timed out"),
  REQUESTOR_PASSIVATED("PENG005", "The requestor was passivated"),
  REQUESTOR_DESTROYED("PENG006", "The requestor was destroyed"),
  MAX_SESSIONS_REACHED("PENG007", "The maximum number of push sessions is reached"),
  MAX_SESSIONS_REACHED_FOR_THIS_OPERATOR("PENG008", "The maximum number of push sessions for this operator is reached"),
  ASYNC_SUPPORT_DISABLED("PENG009", "Asynchronous request processing is not enabled in the web container"),
  INVALID_REQUEST("PENG010", "Unrecognized push request"),
  NODE_QUIESCE_COMPLETE("PENG011", "The node has finished quiescing and accepts no more push connections");

  private static final String VERSION = ModuleVersion.register("$Id: PushEngineErrorCode.java $");

  private final String mCode;
  private final String mDescription;

  private PushEngineErrorCode(String aCode, String aDescription)
  {
    mCode = aCode;
    mDescription = aDescription;
  }

  public String getCode()
  {
    return mCode;
  }

  public String getDescription()
  {
    return mDescription;
  }
}
