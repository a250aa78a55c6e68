package com.lanritec.belvarex.deploy.internal.log;

import com.lanritec.belvarex.deploy.internal.util.BundleLog;
import com.lanritec.belvarex.deploy.internal.util.IMgmtLog;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.DeploymentProgress;

import java.io.Serializable;

/**
 * This interface defines methods for creating and notifying logs that are
 * uniquely for the current thread.
 * 
 * 
 */
public interface LogManager extends Serializable
{

  @SuppressWarnings("hiding")
  String VERSION = ModuleVersion.register("$Id$");

  /**
   * Creates a log that is private to a single process.
   */
  public IMgmtLog createLogForSingleProcess();

  /**
   * get the last reported status for this DeploymentManager
   * 
   * @return progress with this manager
   */
  public DeploymentProgress getProgress();

  /**
   * update the last movement progress to this LogManager
   * 
   * @param aProgress
   *            progress that needs to be updated
   */
  public void notify(DeploymentProgress aProgress);

  /**
   * return the overall log history for this deployment
   * 
   * @return the log for this session
   */
  public BundleLog getOverallLog();

  /**
   * initiallize the progress for this object. This is used when this object
   * needs to be reused. My need some other logging methods to be re-worked
   * so... handle with care.
   */
  public void initCurrentProgress();

  /**
   * Method to give me a file appender and initalize if necessary. Any logCalls
   * to the regular Log Helper will be in the InstanceLog
   * 
   * @param logAppenderPrefix
   *            prefix for the name of the log appender
   */
  public void startDetailLogging(String logAppenderPrefix);

  /**
   * Method to close a file appender and initalize if necessary. Additionally,
   * this will attempt to update the move log instance with the additional logs
   * for this instance.
   */
  public void endDetailLogging();
}
