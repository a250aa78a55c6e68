/*
 * Serves as the input for operations that take no arguments. It adds no fields, and toString
 * always returns the fixed text NoInput.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Job input for operations that take no input
 *
 */
public class NoInput extends SystemOperationsJobInput {

  private static final long serialVersionUID = -6833312233002870318L;
  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public String toString() {
    return "NoInput";
  }

}
