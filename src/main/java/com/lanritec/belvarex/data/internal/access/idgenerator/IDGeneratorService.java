/*
 * Contract for producing a unique id string from an engine database, organization, prefix and
 * suffix; BeanIdGeneratorServiceImpl implements it through a session delegate.
 */
package com.lanritec.belvarex.data.internal.access.idgenerator;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

public abstract interface IDGeneratorService
{
  public static final String VERSION = ModuleVersion.register("$Id$");

  public abstract String generateId(EngineDatabase aEngDB, String aPyOrganization, String aPrefix, String aSuffix)
    throws DatabaseException, IdGeneratorException;
}
