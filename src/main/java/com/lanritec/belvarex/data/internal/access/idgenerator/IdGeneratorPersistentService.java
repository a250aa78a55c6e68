package com.lanritec.belvarex.data.internal.access.idgenerator;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;

public abstract interface IdGeneratorPersistentService
{
  public static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * Arguments are prefix, organization, current ID, update interval, a create flag and the thread;
   * returns true when the statement produced results.
   */
  public abstract boolean createOrUpdateId(String paramString1, String paramString2, long paramLong, int paramInt, boolean paramBoolean, PRThread paramPRThread)
    throws DatabaseException;

  /**
   * Returns the last reserved ID for prefix and organization.
   */
  public abstract long getLastId(String paramString1, String paramString2, PRThread paramPRThread)
    throws DatabaseException;

  public abstract String generateIdFromDB(String paramString1, String paramString2, String paramString3, EngineDatabase paramEngineDatabase)
    throws DatabaseException;
}
