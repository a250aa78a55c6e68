package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;

/*
 * The LoggingLevelSettingsAPI class provides services to get/set the logging level settings.
 */
public class LoggingLevelSettingsAPI extends ManagementAPIHelper
{

  public static final String COPYRIGHT = "Copyright (c) 2006 Pegasystems Inc.";

  private static final LogHelper oLog = new LogHelper(LoggingLevelSettingsAPI.class);
  public static final String VERSION = ModuleVersion.register("$Id: LoggingLevelSettingsAPI.java,v 1.7 2006/06/05 19:57:48 devuser1 Exp $");

 // RETURNED XML TAGS, ATTRIBUTES 
  private static final String LOGGING_LEVEL_SETTINGS = "LoggingLevelSettings";
  private static final String GET_LOG_LEVEL          = "GetCurrentLevel";
  private static final String SET_LOG_LEVEL          = "SetLevel";
  private static final String GET_LOGGERS            = "GetLoggers";
  private static final String RESET_ALL              = "ResetAll";

  private static final String LOGGER      = "Logger";
  private static final String LL_ATTR_LEVEL = "Level";



 /**
  *
  * SetLevel
  * Set the logging level for the specified logger 
  * @param String aLoggerName
  * @return String
  */
  public static String SetLevel(String aLoggerName, String aLevel) {

    // The null-safe copy is used only in the failure message; the setter call and the Name
    // attribute receive aLoggerName unchanged.
    String loggerName = (aLoggerName != null) ? aLoggerName : "";

    // Start building the reply
    StringBuffer sb = StringBufferFactory.acquire(3000);
	try { 
      // update the appropriate logger/category
      String level = LogHelper.setLoggerLevel(aLoggerName, aLevel);
      initialize(sb, LOGGING_LEVEL_SETTINGS);
      appendElementStart(sb, SET_LOG_LEVEL);
        appendElementWithAtts(sb,LOGGER);
        appendAttribute(sb,"Name", aLoggerName);
        appendAttribute(sb,LL_ATTR_LEVEL,level);
        appendElementWithAttsEnd(sb);
      appendElementEnd(sb, SET_LOG_LEVEL);
      finish(sb, LOGGING_LEVEL_SETTINGS);
	} catch (Throwable e) {
      // Any Throwable, including errors, becomes an XML error reply rather than propagating to the
      // management caller.
      String msg = "Failed to set logging level for: " + loggerName + ", " + e.toString();
      processException(sb,msg,LOGGING_LEVEL_SETTINGS);
	}

    // Now finish building the reply
    return(StringBufferFactory.exchangeForString(sb));

  }

 /**
  *
  * GetCurrentLevel
  * Get the current logging level for the specified logger 
  * @param String aLoggerName
  * @return String
  */
  public static String GetCurrentLevel(String aLoggerName) {

    // Method vars
    String effectiveLevel = "";
	String loggerName =(aLoggerName != null) ? aLoggerName : "";

    // Start building the reply
    StringBuffer sb = StringBufferFactory.acquire(3000);

	// A failed lookup leaves effectiveLevel as "", and the reply below is still built after the
	// error reply, so both end up in the same buffer.
	try { 
        effectiveLevel = LogHelper.getLoggerLevel(aLoggerName);
	} catch (Throwable e) {
      String msg = "Failed to get current logging level for: " + loggerName + ", " + e.toString();
      processException(sb,msg,LOGGING_LEVEL_SETTINGS);
	}

    // This runs whether or not the lookup failed, so the reply is always a full GetCurrentLevel
    // document.
    initialize(sb, LOGGING_LEVEL_SETTINGS);
    appendElementStart(sb, GET_LOG_LEVEL);
       appendElementWithAtts(sb,LOGGER);
       appendAttribute(sb,"Name", aLoggerName);
       appendAttribute(sb,LL_ATTR_LEVEL,effectiveLevel);
       appendElementWithAttsEnd(sb);
    appendElementEnd(sb, GET_LOG_LEVEL);
    finish(sb, LOGGING_LEVEL_SETTINGS);

    // Now finish building the reply
    return(StringBufferFactory.exchangeForString(sb));

  }


 /**
  *
  * GetLoggers
  * Get list of all loggers/categories
  * @return String
  */
  public static String GetLoggers() {

    // Nothing here catches a failure from this call or a null result; either propagates to the
    // caller instead of becoming an XML error reply.
    String[] loggers = LogHelper.getLoggers();

    // Start building the reply
    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, LOGGING_LEVEL_SETTINGS);
    appendElementStart(sb, GET_LOGGERS);
    // An empty logger list yields an empty GetLoggers element.
    for(int i=0; i < loggers.length; i++) {
       appendElementWithAtts(sb,LOGGER);
       appendAttribute(sb,"Name",loggers[i]);
       appendElementWithAttsEnd(sb);
    }
    appendElementEnd(sb, GET_LOGGERS);
    finish(sb, LOGGING_LEVEL_SETTINGS);

    // Now finish building the reply
    return(StringBufferFactory.exchangeForString(sb));

  }


 /**
  *
  * ResetAll
  * Reset the logging levels of the loggers/categories.
  * @return String
  */
  public static String ResetAll() {

    // The reset happens before the reply is built; the reply carries no detail, only an empty
    // ResetAll element marking completion.
    LogHelper.reset();

    // Start building the reply
    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, LOGGING_LEVEL_SETTINGS);
    appendElementStart(sb, RESET_ALL);
    appendElementEnd(sb, RESET_ALL);
    finish(sb, LOGGING_LEVEL_SETTINGS);

    // Now finish building the reply
    return(StringBufferFactory.exchangeForString(sb));

  }



}
