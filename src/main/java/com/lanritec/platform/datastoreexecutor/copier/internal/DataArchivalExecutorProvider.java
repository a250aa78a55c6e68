/*
 * A single check on the database type code: the PostgreSQL code gets a new executor on every call,
 * and any other code gets a DatabaseException that names it.
 */
package com.lanritec.platform.datastoreexecutor.copier.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;

/**
 * Gives the archival executor for a database type. Archiving copies with the data uploader,
 * which supports PostgreSQL only (as the archive broker's validator requires).
 */
public final class DataArchivalExecutorProvider {

  private static final String VERSION = ModuleVersion.register("$Id:DataArchivalExecutorProvider.java$");

  /**
   * Private, so the class is used only through its static method.
   */
  private DataArchivalExecutorProvider() {
  }

  public static DataArchivalExecutor getDataArchivalExecutor(int databaseType) throws DatabaseException {
    if (databaseType == DatabaseInformation.DB_TYPE_POSTGRES) {
      return new DataArchivalExecutor();
    }
    throw new DatabaseException("Data archival is not supported on database type " + databaseType);
  }
}
