/*
 * Adds no fields to SystemOperationsJobInput; the constructor only calls super, so an instance
 * marks a database management configuration job by its type alone.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * 
 * Job input for database management configuration
 * 
 * 
 */
public class DatabaseManagementJobConfigInput extends SystemOperationsJobInput {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(DatabaseManagementJobConfigInput.class);
  private static final long serialVersionUID = 1L;

  public DatabaseManagementJobConfigInput() {
    super();

  }
}
