package com.lanritec.platform.integrationcore.client.email.internal.msgraph;

import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.logger.ILogger;
import com.microsoft.graph.logger.LoggerLevel;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.slf4j.Logger;

/**
 * A class which implement {@link ILogger} to delegate log to slf4j logging system.
 */
class MsGraphClientLogger implements ILogger
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final String INVALID_AUTHENTICATION_TOKEN = "InvalidAuthenticationToken";

  private Logger clientLogger;
  private PrintStream debugStream;
  private OutputStream outDebug;
  private StringBuilder errorBuilder;

  MsGraphClientLogger(Logger aLogger)
  {
    // Debug and error messages are also copied into this in-memory buffer, so callers can read
    // them back through getDebugStream().
    this.outDebug = new ByteArrayOutputStream();
    // The builder is cleared at the start of each logError call, so only the current error is logged.
    this.errorBuilder = new StringBuilder();
    this.debugStream = new PrintStream(outDebug);
    this.clientLogger = aLogger;
  }

  /**
   * Ignored. The effective level follows the wrapped slf4j logger (see {@link #getLoggingLevel()}).
   *
   * @param loggerLevel
   */
  @Override
  public void setLoggingLevel(LoggerLevel loggerLevel)
  {
    //empty method
  }

  @Override
  public LoggerLevel getLoggingLevel()
  {
    // Only ERROR or DEBUG is reported, and DEBUG only when the slf4j logger has debug enabled.
    LoggerLevel currentLevel = LoggerLevel.ERROR;
    if (clientLogger.isDebugEnabled())
    {
      currentLevel = LoggerLevel.DEBUG;
    }
    return currentLevel;
  }

  @Override
  public void logDebug(String logMsg)
  {
    clientLogger.debug(logMsg);
    // The message goes into the buffer even when slf4j debug output is disabled.
    debugStream.println(logMsg);
  }

  /**
   * this method will be called when any error occurred during REST calling.
   * An invalid authentication token is logged at info level, anything else at error level.
   * @param errorMsg
   * @param throwable
   */
  @Override
  public void logError(String errorMsg, Throwable throwable)
  {
    errorBuilder.setLength(0);
    errorBuilder.append(errorMsg);
    // A null throwable fails here with a NullPointerException. Only the cause's message is added,
    // not the message of the throwable itself.
    if (throwable.getCause() != null)
    {
      errorBuilder.append("\n");
      errorBuilder.append(throwable.getCause().getMessage());
    }

    String message = errorBuilder.toString();
    debugStream.println(message);

    // A Graph service error whose code is InvalidAuthenticationToken goes to info instead of
    // error. Other service errors, and errors without service details, are logged at error.
    if (throwable instanceof GraphServiceException
      && ((GraphServiceException) throwable).getServiceError() != null
      && INVALID_AUTHENTICATION_TOKEN.equals(((GraphServiceException) throwable).getServiceError().code))
    {
      clientLogger.info(message, throwable);
    }
    else
    {
      clientLogger.error(message, throwable);
    }
  }

  /**
   * The stream that collects the debug and error messages written by this logger.
   */
  OutputStream getDebugStream()
  {
    return this.outDebug;
  }
}
