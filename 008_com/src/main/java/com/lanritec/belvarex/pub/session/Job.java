package com.lanritec.belvarex.pub.session;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * A job is a Java object with a single execute method and so is very lightweight. 
 * Use a job to run Java code in a Pega environment as a particular user. 
 * 
 * @param <P> - Parameter object type
 * @param <R> - Return object type
 */
public interface Job<P extends Serializable, R extends Serializable> {

  /**
   * A job runs as a particular user; the parameter and result types must both be Serializable, as
   * the type bounds require.
   */
  public static final String VERSION = ModuleVersion.register("$Id: Job.java 104441 2014-09-11 09:35:27Z devuser6 $");

  /**
   * Executes the job.
   * 
   * @param aParameters - a Serializable object supplied by the caller for use in the job.
   * @return - a Serializable object describing the results of the job's execution.
   */
  public R execute(final P aParameters);

}
