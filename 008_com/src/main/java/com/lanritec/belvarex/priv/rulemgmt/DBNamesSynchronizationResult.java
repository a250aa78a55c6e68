package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Set;

/**
 * Holds the outcome of comparing archive database names with the ones already stored, split into
 * five sets.
 */
public class DBNamesSynchronizationResult
{
  private static final String VERSION = ModuleVersion.register("$Id: DBNamesSynchronizationResult.java 155019 2015-09-23 13:50:11Z DevCharlie $");
  
  /**
   * The sets are kept as given, not copied, so changes the caller makes afterwards show up in the
   * getters.
   */
  private final Set<String> validDbNames;
  private final Set<String> missingDbNames;
  private final Set<String> invalidDbNames;
  private final Set<String> dbNamesToInsert;
  private final Set<String> dbNamesToUpdate;
  
  /**
   * The parameter order is not the same as the field order, because validDbNames comes last, so
   * callers must pass the arguments by position with care.
   */
  public DBNamesSynchronizationResult(Set<String> missingDbNames, Set<String> invalidDbNames, Set<String> dbNamesToInsert,  Set<String> dbNamesToUpdate, Set<String> validDbNames)
  {
    this.validDbNames = validDbNames;
    this.missingDbNames = missingDbNames;
    this.invalidDbNames = invalidDbNames;
    this.dbNamesToInsert = dbNamesToInsert;
    this.dbNamesToUpdate = dbNamesToUpdate;
  }
  
  /** 
   * @return Database names present in CM database and containing pertinent meta data
   */
  public Set<String> getValidDbNames()
  {
    return this.validDbNames;
  }

  /**
   * @return Database names not present in CM DB
   */
  public Set<String> getMissingDbNames()
  {
    return this.missingDbNames;
  }

  /**
   * @return Database names that are invalid
   */
  public Set<String> getInvalidDbNames()
  {
    return this.invalidDbNames;
  }

  /**
   * @return Database names that are valid, that don't exist in CM DB and thus should be added
   */
  public Set<String> getDbNamesToInsert()
  {
    return this.dbNamesToInsert;
  }

  /**
   * @return Database names listed in both pega-DBConfig folder and CM DB, thus should be updated
   */
  public Set<String> getDbNamesToUpdate()
  {
    return this.dbNamesToUpdate;
  }
}
