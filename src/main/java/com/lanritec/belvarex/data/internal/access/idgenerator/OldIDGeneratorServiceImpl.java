/*
 * Generates an id by passing the organization, prefix, suffix and database straight to the
 * persistent service's database-backed generator, with no caching or checks of its own.
 */
package com.lanritec.belvarex.data.internal.access.idgenerator;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

public class OldIDGeneratorServiceImpl implements IDGeneratorService {
  private static final String VERSION = ModuleVersion.register("$Id$");

  private IdGeneratorPersistentService idPersistService;

  public OldIDGeneratorServiceImpl( IdGeneratorPersistentService idGenPersistService ) {
    this.idPersistService = idGenPersistService;

  }

  /**
   * The argument order differs from generateIdFromDB, where the prefix comes first.
   */
  @Override
  public String generateId( EngineDatabase engDB, String aPyOrganization, String aPrefix, String aSuffix )
      throws DatabaseException, IdGeneratorException {
    return idPersistService.generateIdFromDB(aPrefix, aPyOrganization, aSuffix, engDB);
  }

}
