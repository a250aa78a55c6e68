/*
 * Builds an XML document that lists each log type known to LogHelper with its file path, as
 * LogFile elements inside a LogFiles element inside a LogFileAccess root. The public entry point
 * passes the work to a private builder. The builder writes into a buffer from StringBufferFactory
 * using the inherited element-writing helpers, then turns the buffer into the returned string.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;

/**
 * Builds the XML answer for LogFileAccess operations.
 */
public class LogFileAccessAPI extends ManagementAPIHelper
{
  public static final String COPYRIGHT = "Copyright (c) 2005 Example Software Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: LogFileAccessAPI.java,v 1.3 2006/04/26 21:10:10 bjones Exp $");
  
  private static final LogHelper oLog = new LogHelper(ListenerManagementAPI.class);
  
  private static final String LOG_FILE_ACCESS = "LogFileAccess";
  private static final String LOG_FILES = "LogFiles";
  private static final String LOG_FILE = "LogFile";
  
  // attributes:
  private static final String LF_ATTR_FILEPATH = "filepath" ;

  /**
   * Builds a new document on each call from the log types LogHelper reports at that moment.
   */
  public static String ListLogFiles()
  {
    return getLogFileList();
  }
  
  private static String getLogFileList()
  {
    StringBuffer sb = StringBufferFactory.acquire(3000);
    // Opens the root element, and the finish call at the end closes it, so the nested element
    // calls must stay between these two.
    initialize(sb, LOG_FILE_ACCESS);
    appendElementStart(sb, LOG_FILES);
    
    String [] logList = LogHelper.getLogTypes();
    // One LogFile element per log type, with its name and path as attributes; no log types gives
    // an empty LogFiles element.
    for(int i = 0 ; i < logList.length ; i++)
    { 
      appendElementWithAtts(sb, LOG_FILE);
      appendAttribute(sb, "Name", logList[i]);
      appendAttribute(sb, LF_ATTR_FILEPATH, LogHelper.getPath(logList[i]));
      // Closes each LogFile element only after both of its attributes have been written.
      appendElementWithAttsEnd(sb);
    }
    appendElementEnd(sb, LOG_FILES);
    finish(sb, LOG_FILE_ACCESS);
    // The factory converts the finished buffer into the XML string that is returned.
    return (StringBufferFactory.exchangeForString(sb));
    
  }
}
