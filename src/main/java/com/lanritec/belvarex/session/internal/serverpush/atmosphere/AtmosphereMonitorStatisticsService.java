/*
 * Reports push-connection statistics by reading the Atmosphere framework's broadcaster registry,
 * treating each broadcaster as one connection. The framework is supplied at construction, and
 * every query calls lookupAll again, so results reflect the registry at call time and nothing is
 * cached between calls.
 */
package com.lanritec.belvarex.session.internal.serverpush.atmosphere;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.serverpush.PushService;
import com.lanritec.belvarex.session.external.serverpush.monitor.PushServerConnectionData;
import com.lanritec.belvarex.session.internal.serverpush.monitoring.PushServerDefaultMonitorStatisticsService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.atmosphere.cpr.AtmosphereFramework;
import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.cpr.Broadcaster;

public class AtmosphereMonitorStatisticsService extends PushServerDefaultMonitorStatisticsService
{
  private static final String VERSION = ModuleVersion.register("$Id: AtmosphereMonitorStatisticsService.java 206763 2016-08-04 06:44:36Z jdoe $");

  /**
   * Framework whose broadcaster factory every statistics method queries afresh.
   */
  private AtmosphereFramework mAtmosphere;

  public AtmosphereMonitorStatisticsService(PushService aPushService, AtmosphereFramework aAtmosphere)
  {
    super(aPushService);
    this.mAtmosphere = aAtmosphere;
  }

  @Override
  public int getServerPushConnectionsCount(String aRequestorId)
  {
    Collection<Broadcaster> allBroadcaster = this.mAtmosphere.getBroadcasterFactory().lookupAll();
    int totalServerPushConnections = 0;
    for (Broadcaster broadcaster : allBroadcaster)
    {
      // Counts by broadcaster ID prefix, with the slashes keeping IDs apart: for requestor "R1"
      // the prefix is "/R1/", which matches "/R1/x" but not "/R12/x".
      if (broadcaster.getID().startsWith("/" + aRequestorId + "/"))
      {
        totalServerPushConnections++;
      }
    }
    return totalServerPushConnections;
  }

  @Override
  public List<PushServerConnectionData> getAllConnections()
  {
    List<PushServerConnectionData> listOfPushServerConnections = new ArrayList<PushServerConnectionData>();
    Collection<Broadcaster> allBroadcaster = this.mAtmosphere.getBroadcasterFactory().lookupAll();
    for (Broadcaster broadcaster : allBroadcaster)
    {
      AtmosphereConnectionData connection = new AtmosphereConnectionData();
      Collection<AtmosphereResource> atmosphereResources = broadcaster.getAtmosphereResources();
      // Broadcasters with no attached resources are left out of the list, so it can be shorter
      // than the count from getServerPushConnectionsCount().
      if (!atmosphereResources.isEmpty())
      {
        Iterator iterator = atmosphereResources.iterator();
        if (iterator.hasNext())
        {
          // Only the first resource the iterator returns supplies the transport, even when several
          // resources share this broadcaster.
          AtmosphereResource resource = ((AtmosphereResource)iterator.next());
          // Here, connectionId is broadcaster level, not connection Id exposed to client
          connection.setConnectionId(broadcaster.getID());
          connection.setTransport(resource.transport().name());
        }
        listOfPushServerConnections.add(connection);
      }
    }
    return listOfPushServerConnections;
  }

  @Override
  public int getServerPushConnectionsCount()
  {
    // Includes broadcasters that have no resources, unlike getAllConnections.
    return this.mAtmosphere.getBroadcasterFactory().lookupAll().size();
  }
}
