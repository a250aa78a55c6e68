/*
 * Adds no fields or methods to SystemOperationsJobInput, so an instance marks a database purge job
 * by its type alone.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Input for Database Purge job
 * 
 *
 */
public class PurgeManagementJobInput extends SystemOperationsJobInput {

  private static final String VERSION = ModuleVersion.register("$Id: PurgeManagementJobInput.java 207606 2016-08-11 05:54:56Z JaneDoe $");
  private static final LogHelper oLog = new LogHelper(PurgeManagementJobInput.class);
  /**
   * An explicit serialization stamp: changing it breaks reading instances written with the old
   * value.
   */
  private static final long serialVersionUID = 10000000L;

}
