/*
 * Supplies DBInfoMap instances as an injected singleton, handing each new PegaDBInfoMap the
 * injected PegaDBInfoFactory so the map can build per-database info from it.
 */
package com.lanritec.platform.schemamanagement.internal.dbinfo;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemamanagement.dbinfo.DBInfoFactory;

import javax.inject.Singleton;

@Singleton
public class DBInfoFactoryImpl implements DBInfoFactory {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final PegaDBInfoFactory dbInfoFactory;

  @Inject
  public DBInfoFactoryImpl(PegaDBInfoFactory dbInfoFactory) {
    this.dbInfoFactory = dbInfoFactory;
  }

  @Override
  public DBInfoMap getDBInfoMap() {
    // A fresh map is built on every call; only the factory is shared between maps.
    return new PegaDBInfoMap(dbInfoFactory);
  }

}
