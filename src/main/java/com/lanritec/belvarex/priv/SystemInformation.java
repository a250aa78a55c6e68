package com.lanritec.belvarex.priv;

/**
 * The SystemInformation interface describes this instance of BelvaRex.
 */

public interface SystemInformation
{


  /**
   * Returns true if this system runs in multi-tenant mode.
   */

  public boolean isMT();
  
  /**
   * Returns true if running on Pega Cloud.
   *
   * @return
   *         boolean indicating if this JVM is running on pega cloud.
   *
   * @exclude
   */

  public boolean isPegaCloud();  
  
  /**
  * Returns true if we are running under junit test cases
  *
  * @return
  *         boolean indicating if running in junit mode
  *  
  */

  public boolean isJunitMode();

} /* end of interface SystemInformation */
