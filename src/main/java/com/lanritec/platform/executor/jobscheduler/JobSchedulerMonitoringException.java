/*
 * Checked exception that carries a list of underlying exceptions, so one throw can report several
 * failures collected during a monitoring pass.
 */
package com.lanritec.platform.executor.jobscheduler;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

public class JobSchedulerMonitoringException
  extends Exception
{
  private static final String VERSION = ModuleVersion.register("$Id: JobSchedulerInitializationException.java 183783 2016-03-25 16:46:19Z devuser $");
  private static final long serialVersionUID = 1L;
  /**
   * Stored as given, without copying; the getter returns this same list and toString prints its
   * elements.
   */
  private final List<Exception> errorList;
  
  public JobSchedulerMonitoringException(List<Exception> errorList)
  {
    this.errorList = errorList;
  }
  
  public List<Exception> getErrorList()
  {
    return this.errorList;
  }
  
  public String toString()
  {
    return "JobSchedulerInitializationException [errorList=" + this.errorList + "]";
  }
}
