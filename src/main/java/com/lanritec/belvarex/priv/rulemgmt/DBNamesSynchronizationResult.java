package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Set;

/**
 * Holds the outcome of matching database names as five sets: valid, missing, invalid, to insert
 * and to update. The fields are final and the getters return exactly the sets given to the
 * constructor.
 */
public class DBNamesSynchronizationResult {

  public static final String COPYRIGHT = "Copyright (c) 2015 Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: DBNamesSynchronizationResult.java 0 2019-10-10 14:59:48Z - $");
  
  private final Set<String> validDbNames;
  private final Set<String> missingDbNames;
  private final Set<String> invalidDbNames;
  private final Set<String> dbNamesToInsert;
  private final Set<String> dbNamesToUpdate;
  
  /**
   * The parameter order differs from the field order: the valid names come last. Callers must pass
   * missing, invalid, to-insert, to-update, then valid.
   */
  public DBNamesSynchronizationResult(Set<String> missingDbNames, Set<String> invalidDbNames, Set<String> dbNamesToInsert, Set<String> dbNamesToUpdate, Set<String> validDbNames) {
    // The sets are stored as passed, not copied, so later changes by the caller show through the
    // getters.
    this.validDbNames = validDbNames;
    this.missingDbNames = missingDbNames;
    this.invalidDbNames = invalidDbNames;
    this.dbNamesToInsert = dbNamesToInsert;
    this.dbNamesToUpdate = dbNamesToUpdate;
  }
  
  public Set<String> getValidDbNames() {
    return validDbNames;
  }

  public Set<String> getMissingDbNames() {
    return missingDbNames;
  }

  public Set<String> getInvalidDbNames() {
    return invalidDbNames;
  }

  public Set<String> getDbNamesToInsert() {
    return dbNamesToInsert;
  }

  public Set<String> getDbNamesToUpdate() {
    return dbNamesToUpdate;
  }

}
