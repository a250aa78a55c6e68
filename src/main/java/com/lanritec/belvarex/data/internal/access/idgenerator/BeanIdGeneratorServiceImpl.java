/*
 * Implements IDGeneratorService by asking the Database delegate of the current session's execution
 * tier for the unique id of the organization, prefix and suffix; aEngDB is not used.
 */
package com.lanritec.belvarex.data.internal.access.idgenerator;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.internal.etier.interfaces.DatabaseBILocal;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

public class BeanIdGeneratorServiceImpl
  implements IDGeneratorService
{
  private static final String VERSION = ModuleVersion.register("$Id$");

  public String generateId(EngineDatabase aEngDB, String aPyOrganization, String aPrefix, String aSuffix)
    throws DatabaseException, IdGeneratorException
  {
    try
    {
      DatabaseBILocal databaseBean = (DatabaseBILocal)PREngineProvider.getSession().getEtierEnvironment().getDelegate("Database");
      return databaseBean.getDataUniqueID(aPyOrganization, aPrefix, aSuffix);
    }
    catch (Exception e)
    {
      // Every failure, from session lookup to the bean call, is wrapped in a DatabaseException, so
      // IdGeneratorException never leaves this method.
      throw new DatabaseException(e, "Error during getDataUniqueID bean call");
    }
  }
}
