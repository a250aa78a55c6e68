/*
 * Contract for keeping a last reserved id per organization and prefix: createOrUpdateId writes an
 * advanced value, getLastId reads the stored one, and generateIdFromDB obtains a finished id from
 * the database. The PRThread argument is the thread the SQL runs under.
 */
package com.lanritec.belvarex.data.internal.access.idgenerator;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;

public abstract interface IdGeneratorPersistentService
{
  public static final String VERSION = ModuleVersion.register("$Id$");

  public abstract boolean createOrUpdateId(String prefix, String aPyOrganization, long currentId, int updateInterval, boolean create, PRThread prThread)
    throws DatabaseException;

  public abstract long getLastId(String prefix, String aPyOrganization, PRThread prThread)
    throws DatabaseException;

  public abstract String generateIdFromDB(String aPrefix, String aPyOrganization, String aSuffix, EngineDatabase engDB)
    throws DatabaseException;
}
