/*
 * Works out the last saved id for an organization and prefix, choosing one of two strategies from
 * a setting on each call to get. Both strategies read the persisted last id. The default one also
 * asks the persistent service to generate an id from the database and strips its prefix and
 * suffix. It then returns the larger of that number minus one and the persisted value.
 */
package com.lanritec.belvarex.data.internal.access.idgenerator;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

public class LastSavedIdUtil {

  /** The version string for this module. */
  private static final String VERSION = ModuleVersion.register("$Id$");
  /**
   * Settings key; when true, only the persisted value is read and no id is generated from the
   * database.
   */
  private static final String READ_ONLY_TABLE = "database/databases/pc_data_uniqueid_has_latest";
  private static LogHelper oLog = new LogHelper(IDGeneratorService.class);

  /**
   * The strategy is chosen on every call, then applied to the arguments bundled into one
   * container.
   */
  public static Long get( EngineDatabase engDB, IdGeneratorPersistentService idPersistService, String pyOrganization, String prefix, String suffix, Settings aSetting )
      throws DatabaseException
  {
    LastSavedFunction<LastSavedIdContainer, Long> func = getFunction(aSetting);
    return func.apply(new LastSavedIdContainer(engDB, idPersistService, pyOrganization, prefix, suffix));
  }

  private static LastSavedFunction<LastSavedIdContainer, Long> getFunction( Settings aSetting ) {
    // A missing setting counts as false, which selects the combined table-and-procedure lookup.
    boolean isTableOnly = aSetting.getAsBoolean(READ_ONLY_TABLE, false);
    if(isTableOnly) {
      if (oLog.isDebugEnabled())
        oLog.debug("LastSavedIdUtil, will get the last saved id only from pc_data_uniqueid table.");
      return LOOK_ONLY_IN_TABLE;
    } else {
      return LOOK_TABLE_AND_PROC;
    }
  }

  private static final LastSavedFunction<LastSavedIdContainer, Long> LOOK_TABLE_AND_PROC = new LastSavedFunction<LastSavedIdContainer, Long>() {
    @Override
    public Long apply( LastSavedIdContainer input ) throws DatabaseException {
      long lastIdFromDB = input.idPersistService.getLastId(input.prefix, input.pyOrganization, input.engDB.getThread());
      // Stays zero when the generated id is null, empty or cannot be parsed, so the table value
      // then wins unless it is negative.
      long lastSavedIdIdFromStoredProcIfExists = 0l;
      // Called outside the try, so a DatabaseException from here propagates instead of being
      // logged.
      String generateIdFromDB = input.idPersistService.generateIdFromDB(input.prefix, input.pyOrganization, input.suffix, input.engDB);
      try {
        if(generateIdFromDB!=null && !generateIdFromDB.isEmpty()){
          // Takes the text between prefix and suffix; with prefix "ID-", suffix "-X" and generated
          // "ID-42-X", this gives 42.
          lastSavedIdIdFromStoredProcIfExists = Long.parseLong(generateIdFromDB.subSequence(input.prefix.length(), generateIdFromDB.length() - input.suffix.length()).toString());
        }
      } catch (Throwable t) {
        // Any slicing or parsing failure is only logged at debug level.
        if(oLog.isDebugEnabled()) oLog.debug("LastSavedIdUtil, failed to fetch last save id from procedure - "+t);
      }
      // With 42 from the procedure and 40 from the table, the result is max(41, 40) = 41.
      return Math.max( lastSavedIdIdFromStoredProcIfExists-1, lastIdFromDB );
    }
  };

  /**
   * Never calls generateIdFromDB.
   */
  private static final LastSavedFunction<LastSavedIdContainer, Long> LOOK_ONLY_IN_TABLE = new LastSavedFunction<LastSavedIdContainer, Long>() {
    @Override
    public Long apply( LastSavedIdContainer input ) throws DatabaseException {
      return input.idPersistService.getLastId(input.prefix, input.pyOrganization, input.engDB.getThread());
    }
  };

  private interface LastSavedFunction<F,T> {
    public T apply(F input) throws DatabaseException;
  }

  private static class LastSavedIdContainer {
    EngineDatabase engDB;
    IdGeneratorPersistentService idPersistService;
    String pyOrganization;
    String prefix;
    String suffix;

    public LastSavedIdContainer(EngineDatabase engDB, IdGeneratorPersistentService idPersistService,
        String pyOrganization, String prefix, String suffix) {
      this.engDB = engDB;
      this.idPersistService = idPersistService;
      this.pyOrganization = pyOrganization;
      this.prefix = prefix;
      this.suffix = suffix;
    }
  }
}
