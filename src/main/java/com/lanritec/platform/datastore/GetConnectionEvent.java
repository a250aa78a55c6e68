/*
 * Event recording one connection acquisition: its start and end times, data source identity,
 * originating request and connection id. All fields are final and set in the constructor.
 * Listeners receive it through the Event and EventWithTime interfaces, so the connection id is
 * reachable only through this class.
 */
package com.lanritec.platform.datastore;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.connection.config.DataSourceIdentity;

import java.util.Date;

public class GetConnectionEvent implements EventWithTime
{
  private final static String VERSION = ModuleVersion.register("$Id:$");

  private final Date startTime;

  private final Date endTime;

  private final DataSourceIdentity dsIdentity;

  private final long connectionId;

  private final DataStoreRequest request;

  public GetConnectionEvent(Date startTime, Date endTime, DataSourceIdentity dsIdentity, DataStoreRequest request, long connectionId)
  {
    this.startTime = startTime;
    this.endTime = endTime;
    this.dsIdentity = dsIdentity;
    this.request = request;
    this.connectionId = connectionId;
  }

  @Override
  public Date getStartTime()
  {
    return this.startTime;
  }

  @Override
  public Date getEndTime()
  {
    return this.endTime;
  }

  @Override
  public DataSourceIdentity getDataSourceIdentity()
  {
    return this.dsIdentity;
  }

  @Override
  public DataStoreRequest getRequest()
  {
    return this.request;
  }

  public long getConnectionId()
  {
    return this.connectionId;
  }


}
