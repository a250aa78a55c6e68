/*
 * Records which database a logical datastore request targets and when the request object was
 * created; both values are fixed at construction.
 */
package com.lanritec.platform.logicaldatastore.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.logicaldatastore.LogicalDataStoreRequest;

import java.util.Date;

public class RequestImpl implements LogicalDataStoreRequest {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private String dbName;

  private Date startTime;

  public RequestImpl(String dbName) {
    this.dbName = dbName;
    // The start time is taken once here, so it reflects construction rather than later use of the
    // request.
    this.startTime = new Date();
  }

  @Override
  public String getDbName() {
    return dbName;
  }

  @Override
  public Date getRequestStartTime() {
    return startTime;
  }

  @Override
  public String toString() {
    // Only the database name appears; the start time is left out of the string form.
    return String.format("Database name: \"%s\"", dbName);
  }
}
