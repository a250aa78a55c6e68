package com.lanritec.belvarex.boot.internal.extbridge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * java.util.logging wrapper with named levels, per-component level setup, an optional trace
 * bitmask, and copies to the WebLogic server logger when that logger is present.
 */
public class AppServerBaseLogger
{
  private static final String VERSION = "$Id: AppServerBaseLogger.java 0 2024-03-15 20:51:46Z - $";

  public static final Level OFF = Level.OFF;
  /**
   * FATAL and ERROR share SEVERE, so the level cannot tell them apart.
   */
  public static final Level FATAL = Level.SEVERE;
  public static final Level ERROR = Level.SEVERE;
  public static final Level WARN = Level.WARNING;
  public static final Level INFO = Level.INFO;
  public static final Level DEBUG = Level.FINE;
  public static final Level TRACE = Level.FINEST;
  public static final Level ALL = Level.ALL;

  private static final SecurityManager securityManager = System.getSecurityManager();

  private static Properties gBootstrapProperties;
  /**
   * Set once when the class loads; null when WebLogic classes are absent, and then records go only
   * to the component logger.
   */
  private static final Logger gWLServerLogger = getWLSLogger();

  private Logger theLogger = null;
  private String mComponentName = null;

  // Bitmask of trace groups enabled for isTraceEnabled(int).
  // It is set when <component name>.loglevel is given as a hex value (0x...).
  // By default (mTraceMask=-1) all bits are active.
  private int mTraceMask = -1;

  /**
   * Looks up the WebLogic server logger by reflection, so there is no compile-time dependency.
   * Every failure yields null, and traces print only while showWLSExceptions is true.
   */
  private static Logger getWLSLogger()
  {
    Logger wlsLogger = null;
    boolean showWLSExceptions = false;

    try
    {
      Class wlsLogHelper = Class.forName("weblogic.logging.LoggingHelper");
      Method wlsGetLogger = wlsLogHelper.getMethod("getServerLogger");
      wlsLogger = (Logger)wlsGetLogger.invoke(null);
    }
    catch (java.lang.ClassNotFoundException e)
    {
      if (showWLSExceptions)
      {
        e.printStackTrace();
      }
    } 
    catch (java.lang.SecurityException e)
    {
      if (showWLSExceptions)
      {
        e.printStackTrace();
      }
    }
    catch (java.lang.NoSuchMethodException e)
    {
      if (showWLSExceptions)
      {
        e.printStackTrace();
      }
    } 
    catch (IllegalArgumentException e)
    {
      if (showWLSExceptions)
      {
        e.printStackTrace();
      }
    }
    catch (IllegalAccessException e)
    {
      if (showWLSExceptions)
      {
        e.printStackTrace();
      }
    }
    catch (java.lang.reflect.InvocationTargetException e)
    {
      if (showWLSExceptions)
      {
        e.printStackTrace();
      }
    }

    return wlsLogger;
  }

  /**
   * The level is read while constructing, so setLoggingProperties must be called before loggers
   * are created for it to take effect.
   */
  public AppServerBaseLogger(Class component)
  {
    mComponentName = component.getName();
    theLogger = getRealLogger(mComponentName);
    setLevelForComponent();
  }

  public AppServerBaseLogger(String component)
  {
    mComponentName = component;
    theLogger = getRealLogger(mComponentName);
    setLevelForComponent();
  }

  public static void setLoggingProperties(Properties aProperties)
  {
    gBootstrapProperties = aProperties;
  }

  private Logger getRealLogger(String component)
  {
    // With a security manager, the lookup runs privileged so the caller's permissions do not limit
    // it.
    if (securityManager == null)
    {
      return Logger.getLogger(component);
    }
    else
    {
      return (Logger) AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
          public Object run()
          {
            return Logger.getLogger(component);
          }
        }
      );
    }
  }

  public void setLevel(Level aLevel)
  {
    // If the level cannot be set, it is left unchanged.
    try
    {
      theLogger.setLevel(aLevel);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Set the logging level for this logger. The level is read from the property
   * named <component name>.loglevel, first in the bootstrap properties and then
   * in the Java system properties. The following levels are understood:
   * 
   * <ul>
   * <li><b>FATAL</b><br>
   *        Uses Level.SEVERE
   * <li><b>ERROR</b><br>
   *        Uses Level.SEVERE
   * <li><b>WARN</b><br>
   *        Uses Level.WARNING
   * <li><b>INFO</b><br>
   *        Uses Level.INFO
   * <li><b>DEBUG</b><br>
   *        Uses Level.FINE
   * <li><b>TRACE</b><br>
   *        Uses Level.FINEST
   * <li><b>0xHHHHHHHH</b><br>
   *        Uses Level.FINEST and sets the trace mask used by {@link #isTraceEnabled(int)}
   * <li><b>any string usable in {@link Level}</b><br>
   * </ul>
   * 
   * @see #isTraceEnabled()
   * @see #isTraceEnabled(int)
   * @see #trace(String)
   * @see #trace(String, Throwable)
   */
  private void setLevelForComponent()
  {
    String levelName = null;
    // Example: a component "a.B" reads the property "a.B.loglevel".
    final String componentPropertyName = mComponentName + ".loglevel";
    if (gBootstrapProperties != null)
    {
      levelName = gBootstrapProperties.getProperty(componentPropertyName);
    }

    // Bootstrap properties take precedence; system properties are consulted only when the
    // bootstrap value is missing or empty.
    if ((levelName == null) || (levelName.length() == 0))
    {
      if (securityManager == null)
      {
        levelName = System.getProperty(componentPropertyName);
      }
      else
      {
        levelName = (String) AccessController.doPrivileged(new PrivilegedAction<Object>()
            {
              public Object run()
              {
                return System.getProperty(componentPropertyName);
              }
            }
        );
      }
    }

    // determine the level and set it
    if ((levelName != null) && (levelName.length() > 0))
    {
      try
      {
        Level lvl = null;

        // A hex value selects the trace groups and enables TRACE.
        if (levelName.startsWith("0x"))
        {
          try
          {
            // Example: "0x5" gives mask 5, enabling groups 1 and 4. A value such as "0xFFFFFFFF"
            // overflows Integer.parseInt and falls back to -1.
            mTraceMask = Integer.parseInt(levelName.substring(2), 16);
          }
          catch (NumberFormatException nfe)
          {
            // Not a valid bitmask. Treat it as 'everything'.
            mTraceMask = -1;
          }
          lvl = TRACE;
        }
        else if ("FATAL".equalsIgnoreCase(levelName))
        {
          lvl = FATAL;
        }
        else if ("ERROR".equalsIgnoreCase(levelName))
        {
          lvl = ERROR;
        }
        else if ("WARN".equalsIgnoreCase(levelName))
        {
          lvl = WARN;
        }
        else if ("INFO".equalsIgnoreCase(levelName))
        {
          lvl = INFO;
        }
        else if ("DEBUG".equalsIgnoreCase(levelName))
        {
          lvl = DEBUG;
        }
        else if ("TRACE".equalsIgnoreCase(levelName))
        {
          lvl = TRACE;
        }
        else
        {
          // Level.parse accepts standard names or integers and throws IllegalArgumentException
          // otherwise; the catch below then leaves the level unchanged.
          lvl = Level.parse(levelName);
        }

        // attempt to set the logger level
        if (securityManager == null)
        {
          theLogger.setLevel(lvl);
        }
        else
        {
          final Level useLevel = lvl;
          final Logger useLogger = theLogger;
          AccessController.doPrivileged(
              new PrivilegedAction()
              {
                public Object run()
                {
                  useLogger.setLevel(useLevel);
                  return null;
                }
              }
          );
        }
      }
      catch (IllegalArgumentException e)
      {
        // unknown level name
      }
      catch (SecurityException e)
      {
        // we're not allowed to set the level
      }
    }
  }

  /**
   * Determine if TRACE <i>may</i> be enabled
   */
  public boolean isTraceEnabled()
  {
    return theLogger.isLoggable(TRACE);
  }

  /**
   * Determine if TRACE should be enabled for the provided mask.
   * 
   * @return true if any bits in aMask are set in the configured trace mask
   *   and TRACE is loggable
   * 
   * @see #trace(int, String)
   * @see #trace(int, String, Throwable)
   */
  public boolean isTraceEnabled(int aMask)
  {
    // The mask is checked first; a zero intersection returns false without consulting the logger.
    if ((mTraceMask & aMask) != 0)
    {
      return theLogger.isLoggable(TRACE);
    }
    else
    {
      return false;
    }
  }

  /**
   * Determine if DEBUG is enabled
   */
  public boolean isDebugEnabled()
  {
    return theLogger.isLoggable(DEBUG);
  }

  /**
   * Determine if INFO is enabled
   */
  public boolean isInfoEnabled()
  {
    return theLogger.isLoggable(INFO);
  }

  /**
   * Determine if WARN is enabled
   */
  public boolean isWarnEnabled()
  {
    return theLogger.isLoggable(WARN);
  }

  // ----------------------------------------------------------------------
  // Simple logging APIs - only log the provided message
  // ----------------------------------------------------------------------
  public void trace(String o)
  {
    // Unmasked trace ignores mTraceMask and depends only on the logger level.
    logbridge(TRACE, mComponentName, "", o);
  }

  public void trace(int aMask, String o)
  {
    if (isTraceEnabled(aMask))
    {
      logbridge(TRACE, mComponentName, "", o);
    }
  }

  public void trace(String o, Throwable t)
  {
    logbridge(TRACE, mComponentName, "", o, t);
  }

  /**
   * Log a "TRACE"-level message which will only be output if
   * <i>both</i> TRACE logging is enabled for the corresponding
   * class and the given trace bitmask is active.
   */
  public void trace(int aMask, String o, Throwable t)
  {
    if (isTraceEnabled(aMask))
    {
      logbridge(TRACE, mComponentName, "", o, t);
    }
  }

  public void debug(String o)
  {
    logbridge(DEBUG, mComponentName, "", o);
  }

  public void debug(String o, Throwable t)
  {
    logbridge(DEBUG, mComponentName, "", o, t);
  }

  public void info(String o)
  {
    logbridge(INFO, mComponentName, "", o);
  }

  public void info(String o, Throwable t)
  {
    logbridge(INFO, mComponentName, "", o, t);
  }

  /**
   * @deprecated This method is now identical to {@link #info(String)}.
   */
  @Deprecated
  public void infoForced(String o)
  {
    logbridge(INFO, mComponentName, "", o);
  }

  /**
   * @deprecated This method is now identical to {@link #info(String,Throwable)}.
   */
  @Deprecated
  public void infoForced(String o, Throwable t)
  {
    logbridge(INFO, mComponentName, "", o, t);
  }

  public void warn(String o)
  {
    logbridge(WARN, mComponentName, "", o);
  }

  public void warn(String o, Throwable t)
  {
    logbridge(WARN, mComponentName, "", o, t);
  }

  /**
   * @deprecated This method is now identical to {@link #warn(String)}.
   */
  @Deprecated
  public void warnForced(String o)
  {
    logbridge(WARN, mComponentName, "", o);
  }

  /**
   * @deprecated This method is now identical to {@link #warn(String,Throwable)}.
   */
  @Deprecated
  public void warnForced(String o, Throwable t)
  {
    logbridge(WARN, mComponentName, "", o, t);
  }

  public void error(String o)
  {
    logbridge(ERROR, mComponentName, "", o);
  }

  public void error(String o, Throwable t)
  {
    logbridge(ERROR, mComponentName, "", o, t);
  }

  public void fatal(String o)
  {
    logbridge(FATAL, mComponentName, "", o);
  }

  public void fatal(String o, Throwable t)
  {
    logbridge(FATAL, mComponentName, "", o, t);
  }

  // ----------------------------------------------------------------------
  // Local methods
  // ----------------------------------------------------------------------
  private void logbridge(Level level, String sourceClass, String sourceMethod, String msg)
  {
    logbridge(level, sourceClass, sourceMethod, msg, null);
  }

  private void logbridge(Level level, String sourceClass, String sourceMethod, String msg, Throwable thrown)
  {
    // log to the java.util.Logger
    if (!theLogger.isLoggable(level))
    {
      return;
    }

    LogRecord lr = new LogRecord(level, msg);
    lr.setSourceClassName(sourceClass);
    lr.setSourceMethodName(sourceMethod);
    lr.setThrown(thrown);
    // The logger name is the component name rather than the real caller.
    lr.setLoggerName(sourceClass);

    theLogger.log(lr);

    // if WLS is present, also send the log there
    if (gWLServerLogger != null)
    {
      // The same LogRecord is passed to both loggers.
      gWLServerLogger.log(lr);
    }
  }
}
