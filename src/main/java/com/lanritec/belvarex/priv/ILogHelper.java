package com.lanritec.belvarex.priv;

import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.HashMap;
import java.util.List;

/**
 * Public interface to logging in Pega Rule applications
 */
@SuppressWarnings({"ParameterNumber"})
public interface ILogHelper
{
  /**
   * File version string
   */
  public static final String VERSION = ModuleVersion.register("$Id: ILogHelper.java 207693 2016-08-11 23:17:59Z ChrisLee $"); //$NON-NLS-1$

  // Quick Check methods
  public boolean isDebugEnabled();

  // Quick checks let callers skip building costly messages, as the file lock code does before each
  // debug call.
  public boolean isInfoEnabled();

  public boolean isTraceEnabled();

  public boolean isWarnEnabled();

  public boolean isAlertEnabled();

  // TRACE logging 
  public void trace(String aMessage, Object... aParams);

  // Overloads with a Throwable first take a format message and parameters; those with Object take
  // the message as it is.
  public void trace(Throwable aThrowable, String aMessage, Object... aParams);

  public void trace(Object aMessage);

  public void trace(Object aMessage, Throwable aThrowable);

  // DEBUG logging 
  public void debug(String aMessage, Object... aParams);

  public void debug(Throwable aThrowable, String aMessage, Object... aParams);

  public void debug(Object aMessage);

  public void debug(Object aMessage, Throwable aThrowable);

  // INFO Logging
  public void info(String aMessage, Object... aParams);

  public void info(Throwable aThrowable, String aMessage, Object... aParams);

  public void info(Object aMessage);

  public void info(Object aMessage, Throwable aThrowable);

  // The Forced variants are separate from info and warn. FileLockManager uses infoForced for
  // reports that it wants written regardless of debug settings.
  public void infoForced(String aMessage, Object... aParams);

  public void infoForced(Throwable aThrowable, String aMessage, Object... aParams);

  public void infoForced(Object aMessage);

  public void infoForced(Object aMessage, Throwable aThrowable);

  // WARN logging
  public void warn(String aMessage, Object... aParams);

  public void warn(Throwable aThrowable, String aMessage, Object... aParams);

  public void warn(Object aMessage);

  public void warn(Object aMessage, Throwable aThrowable);

  public void warnForced(String aMessage, Object... aParams);

  public void warnForced(Throwable aThrowable, String aMessage, Object... aParams);

  public void warnForced(Object aMessage);

  public void warnForced(Object aMessage, Throwable aThrowable);

  // ERROR logging methods 
  public void error(String aMessage, Object... aParams);

  public void error(Throwable aThrowable, String aMessage, Object... aParams);

  public void error(Object aMessage);

  public void error(Object aMessage, Throwable aThrowable);

  // FATAL logging
  public void fatal(String aMessage, Object... aParams);

  public void fatal(Throwable aThrowable, String aMessage, Object... aParams);

  public void fatal(Object aMessage);

  public void fatal(Object aMessage, Throwable aThrowable);

  // -----------------------------------------
  // Alert Event Logging methods

  public void alert(PegaRequestor   aRequestor, 
                    String          alertName, 
                    String          category, 
                    long            duration, 
                    long            timestamp, 
                    StringMap       msgParms, 
                    Throwable       t); 
  
  // In this overload timestamp comes before duration, which is the reverse of the overload above.
  // Passing the arguments positionally in the wrong order swaps the two values.
  public void alert(PegaRequestor   aRequestor, 
                    String          alertName, 
                    String          category, 
                    long            timestamp, 
                    long            duration, 
                    Throwable       t);

  /**
   * Log an alert event based on the current request
   * 
   * @param alertName  Human Readable name of the alert
   * @param category   category of the alert
   * @param timestamp  time value of the alert
   * @param duration   duration value of the alert
   * @param t          Throwable being reported in the alert
   */
  public void alert(String alertName, String category, long timestamp, long duration, Throwable t);

  // Takes a ready-made event, for callers that have already built one.
  public void alert(AlertEvent e);

  //alert with some context info
  public void alert( String alertName, String category, long duration, long timestamp, Throwable throwable, List<HashMap<String, Number>> metrics, List<List> transactions, boolean b, boolean c);

  // alert with some context info
  public void alert( String alertName, String category, long duration, long timestamp, StringMap msgParms, Throwable throwable);
  
  // alert with some context info
  public void alert(PegaRequestor   aRequestor, 
      String          alertName, 
      String          category, 
      long            duration, 
      long            timestamp, 
      Throwable       t,
      List<HashMap<String, Number>> metrics, 
      List<List>      transactions);

  // ------------------------------------------
  // Security alert methods
  /**
   * 
   * @param message      - the human readable where the fix is found - e.g., this could be the URL or knowledge base article citation
   * @param details      - the specific details, include the dynamic data that caused it to code valid
   */
  public void alertSecurity(String message, String details);
  
  /**
   * Write an alert to the current request alert log, using the supplied alert code.
   * @param alertCode  - a valid security alert code
   * @param details - the details in the request - usually a GET parameter or a cookie
   */
  public void alertSecurity(SecurityAlertCode alertCode, String details);
  
  /**
   * Write an alert to the current request alert log, using the supplied alert code, and additional details on what triggered the alert.
   * @param alertCode - a valid security alert code
   * @param details - the details in the request
   * @param additionalDetails - additional details on what triggered the alert
   */
  public void alertSecurity(SecurityAlertCode alertCode, String details, StringMap additionalDetails);
   
  /**
   * <p>Write a log4j event to a dynamically provided appender of the specified name.
   * There must be a dynamic appender output registered at the time this call is invoked.</p>
   * @param level - the standard log4j levels ("DEBUG","INFO","WARN","ERROR","FATAL")
   * @param appenderId - the id of the appender
   * @param message - the message to emit to the appender
   * @param t - optional throwable that needs to be associated with this statement
   */
  public boolean logToSpecifiedAppender(String level, String appenderId, Object message, Throwable t);
 
  /**
   * Determines if there is an attached appender that has been specifically added with the assistance of Rule-Data-Log
   * @param appenderName - the name of the appender to a accept information
   * @return - true if the appender exists, false otherwise
   */
  public boolean validateAppender(String appenderName);
  
  /**
   * Dynamic appenders are only available during the request.
   * DO NOT cache and/or reuse their results 
   * @param appenderName - the name of the appender accepting information
   * @return true if the dynamic appender is present, false otherwise
   */
  public boolean validateDynamicAppender(String appenderName);
  
  /**
   * Destroys the dynamic appender instance.
   */
  public void shutdown();
}
