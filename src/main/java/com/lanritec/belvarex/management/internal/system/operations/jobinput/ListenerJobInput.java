package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * 
 * 
 * Base class for all input which is required for the listener operation
 * 
 * 
 */
public class ListenerJobInput extends SystemOperationsJobInput {

  /**
   * An empty base class, so listener operations can take any of its subclasses.
   */
  private static final String VERSION = ModuleVersion.register("$Id$");

  private static final long serialVersionUID = 1L;

}
