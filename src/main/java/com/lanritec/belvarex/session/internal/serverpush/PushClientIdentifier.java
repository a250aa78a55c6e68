/*
 * Immutable pair of requestor id and portal name that identifies one push client. The constructor
 * sets both values once, and toString renders them as "requestor: R, portal: P" for log lines.
 */
package com.lanritec.belvarex.session.internal.serverpush;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Names the push client a message goes to: the requestor and the portal it is connected from.
 */
public class PushClientIdentifier
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String mRequestorID;
  private final String mPortalName;

  public PushClientIdentifier(String aRequestorID, String aPortalName)
  {
    mRequestorID = aRequestorID;
    mPortalName = aPortalName;
  }

  public String getRequestorID()
  {
    return mRequestorID;
  }

  public String getPortalName()
  {
    return mPortalName;
  }

  @Override
  public String toString()
  {
    return "requestor: " + mRequestorID + ", portal: " + mPortalName;
  }
}
