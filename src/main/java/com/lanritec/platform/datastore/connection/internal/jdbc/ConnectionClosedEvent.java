/*
 * Records the closing of one JDBC connection as an event for data store listeners. It carries when
 * closing started and ended, the request the connection served and its connection id. The
 * constructor takes the request before the id, which is not the field order.
 */
package com.lanritec.platform.datastore.connection.internal.jdbc;

import com.lanritec.platform.datastore.DataStoreRequest;
import com.lanritec.platform.datastore.EventWithTime;
import com.lanritec.platform.datastore.connection.config.DataSourceIdentity;

import java.util.Date;

public class ConnectionClosedEvent implements EventWithTime {

  private final Date startTime;
  private final Date endTime;
  private final String message;
  private final long connectionId;
  private final DataStoreRequest request;

  public ConnectionClosedEvent(Date aStartTime, Date aEndTime, String aMessage, DataStoreRequest aRequest, long aConnectionId) {
    this.startTime = aStartTime;
    this.endTime = aEndTime;
    this.message = aMessage;
    this.connectionId = aConnectionId;
    this.request = aRequest;
  }

  /**
   * @see com.lanritec.platform.datastore.Event#getStartTime()
   */
  @Override
  public Date getStartTime() {
    return startTime;
  }

  /**
   * @see com.lanritec.platform.datastore.Event#getEndTime()
   */
  @Override
  public Date getEndTime() {
    return endTime;
  }

  /**
   * @see com.lanritec.platform.datastore.EventWithTime#getDataSourceIdentity()
   */
  @Override
  public DataSourceIdentity getDataSourceIdentity() {
    // Always null, so listeners cannot learn the data source from this event. The connection id
    // links it to the earlier GetConnectionEvent, which carries the identity.
    return null;
  }

  public long getConnectionId() {
    return connectionId;
  }

  @Override
  public DataStoreRequest getRequest() {
    return request;
  }
}
