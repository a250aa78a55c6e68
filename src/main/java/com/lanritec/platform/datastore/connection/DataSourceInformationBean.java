/*
 * State of one data source's pool as text, one bean per data source in
 * ConnectionManager.getConnectionInfo.
 */
package com.lanritec.platform.datastore.connection;

/**
 * Reported state of the connection pool of one data source; counts are held as text.
 */
public interface DataSourceInformationBean {
  String VERSION = "$Id:$";

  /**
   * The kind of pooling, for example "AppServer Connection Pooling [Component]".
   */
  String getType();

  String getActiveConnectionCount();

  String getIdleConnectionCount();
}
