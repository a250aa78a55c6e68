package com.lanritec.belvarex.priv.deploy.importable;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Set;

public interface DBConfigImportProcess extends ImportProcess {

  public static final String VERSION = ModuleVersion
      .register("$Id: DBConfigImportProcess.java 0 2019-10-10 14:59:43Z - $");

  public static final String COPYRIGHT = "Copyright (c) 2017" + "  Example Corp.";

  /**
   * Goes through the ImportItems and calculates the state of their classes when they import against the db. It sets the
   * status of the items to one of: insert, update, or invalid
   */
  void synchronizeDBNames();

  /**
   * Names that synchronizeDBNames marked invalid.
   */
  Set<String> getInvalidDbNames();

  Set<String> getMissingDbNames();

  Set<String> getDbNamesToInsert();

  Set<String> getDbNamesToUpdate();

  /**
   * Names that can be imported, as worked out by synchronizeDBNames.
   */
  Set<String> getValidDbNames();

}
