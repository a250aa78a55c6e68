/*
 * Adds no fields or behaviour to SystemOperationsJobInput; the constructor only calls super, so an
 * instance is an empty, typed input for a database management job.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * 
 * Job input for database management
 * 
 * 
 */
public class DatabaseManagementJobInput extends SystemOperationsJobInput {

  private static final String VERSION = ModuleVersion.register("$Id: DatabaseManagementJobInput.java 207606 2016-08-11 05:54:56Z JaneDoe $");
  private static final long serialVersionUID = 1L;

  public DatabaseManagementJobInput() {
    super();

  }

}
