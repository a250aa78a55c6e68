package com.lanritec.belvarex.exec.external.async;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * List of the Services & R_DATA_PAGE Rules which have timed out or should expire
 * to be used later. This could also be a queue.
 * 
 *
 */
public interface IServiceEvent
{
  static final String VERSION =ModuleVersion.register("$Id: IServiceEvent.java 123587 2015-02-09 09:25:31Z JaneRoe $");

  /**
   * Check if there is anything in the Queue. ApartFrom this, this method
   * shouldn't play with any other methods which can make it ArrayList
   */
  public boolean hasNext();

  /**
   * Gets the Next Event in the Queue External Listener provides the Drive to get this, continuously.
   * 
   * @return The next Event which is to be Processed.
   */
  public Service next();

  /**
   * One service of the event: the input data with which it was subscribed.
   */
  public interface Service
  {
    public AsyncServiceInputData getInputData();
  }
}
