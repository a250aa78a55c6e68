/*
 * Mutable bean describing one Atmosphere push connection for monitoring: a connection id and a
 * transport name. Both stay null until their setters are called, and nothing here checks or
 * derives the values.
 */
package com.lanritec.belvarex.session.internal.serverpush.atmosphere;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.serverpush.monitor.PushServerConnectionData;

/**
 * A connection of the Atmosphere push server: the id of its broadcaster and the transport of its
 * resource.
 */
public class AtmosphereConnectionData implements PushServerConnectionData
{
  private static final String VERSION = ModuleVersion.register("$Id: AtmosphereConnectionData.java $");

  private String mConnectionId;
  private String mTransport;

  public String getConnectionId()
  {
    return mConnectionId;
  }

  public void setConnectionId(String aConnectionId)
  {
    mConnectionId = aConnectionId;
  }

  public String getTransport()
  {
    return mTransport;
  }

  public void setTransport(String aTransport)
  {
    mTransport = aTransport;
  }
}
