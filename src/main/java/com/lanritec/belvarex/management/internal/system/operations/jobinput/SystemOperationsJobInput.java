/*
 * Abstract serializable base that job inputs extend. AbstractSystemOperationsJob bounds its input
 * type parameter to this class, so any input handed to a job must extend it.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

public abstract class SystemOperationsJobInput implements Serializable
{

  private static final String VERSION = ModuleVersion.register("$Id: SystemOperationsJobInput.java 198190 2016-06-16 06:20:45Z jsmith $");

  public static final int DEFAULT_JOB_TIMEOUT = 30;

  private static final LogHelper oLog = new LogHelper(SystemOperationsJobInput.class);

  private static final long serialVersionUID = 1L;


  /**
   * Protected, so only a subclass can create an instance.
   */
  protected SystemOperationsJobInput()
  {
    super();
  }

}
