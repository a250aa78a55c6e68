/*
 * Caches database information by database name and creates each entry through the factory on its
 * first request. Lookups from several threads share one ConcurrentHashMap, so the factory runs at
 * most once per name as long as it succeeds.
 */
package com.lanritec.platform.schemamanagement.internal.dbinfo;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.SchemaGenerationRuntimeException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps a database name to the {@link PegaDBInfo} the factory creates for it. Each database's info
 * is created on its first lookup and kept for the life of the map, so the connection check and
 * platform lookup PegaDBInfo does on construction run once per database.
 */
class PegaDBInfoMap implements DBInfoMap
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final PegaDBInfoFactory dbInfoFactory;
  /**
   * Keyed by the name exactly as passed, so names that differ only in case get separate entries.
   */
  private final Map<String, DBInfo> infoByDB = new ConcurrentHashMap<>();

  PegaDBInfoMap(PegaDBInfoFactory dbInfoFactory)
  {
    this.dbInfoFactory = dbInfoFactory;
  }

  @Override
  public DBInfo getInfoForDB(String db)
  {
    // computeIfAbsent records nothing when the mapping function throws, so a failed creation is
    // tried again by the next lookup of that name.
    return infoByDB.computeIfAbsent(db, name -> {
      try
      {
        return dbInfoFactory.create(name);
      }
      catch (SchemaGenerationException e)
      {
        // The checked exception cannot leave the lambda, so it is wrapped in an unchecked one that
        // carries the database name and keeps the original as its cause.
        throw new SchemaGenerationRuntimeException("Unable to get database information for '" + name + "'", e);
      }
    });
  }
}
