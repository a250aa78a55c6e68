package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Interface for Robotic Automation
 */
public interface IRoboticAutomation
{
  public final static String COPYRIGHT = "Copyright (c) 2018  Example Software Ltd.";

  /**
   * Unlike the other VERSION fields here, this one is a plain string and is never passed to
   * ModuleVersion.register.
   */
  public final static String VERSION   = "$Id: IRoboticAutomation.java 0 2019-10-10 14:59:49Z - $";

  /**
   * The invoking interface. The upper layers will call into this method.
   * 
   * @param service The service
   * @param operation The operation in that service
   * @param propertyName The property name
   * @param getPageToFill The page we will fill.
   * @param timeoutMS The given timeout
   * @return The overall status of the operation
   */
  public String invoke(String service, String operation, String propertyName, ClipboardPage getPageToFill, int timeoutMS);

  /**
   * The message interface. The upper layers will call into this method.
   * 
   * @param severity The severity of a report
   * @param message The given message
   */
  public void onMessage(String severity, String message);

}
