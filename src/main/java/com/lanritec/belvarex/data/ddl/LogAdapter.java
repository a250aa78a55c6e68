package com.lanritec.belvarex.data.ddl;

/**
 * A set of simple hooks for integrating the DDL processing with an external
 * logging facility.   These will be easily supported by PRPC's log4j logging
 * facility, or anything else that accepts a comprehensible text message and
 * a Throwable.
 */
public interface LogAdapter
{
  /**
   * CVS version string
   */
  String VERSION = "$Id: LogAdapter.java 205771 2016-07-28 12:38:56Z jdoe $";

  /**
   * Log a message at info level (final steps in installing, renaming or dropping components).
   * @param aMessage   the message text
   * @param aThrown   an associated exception/throwable, null if none
   */
  public void logInfo(String aMessage, Throwable aThrown);

  /**
   * Log a message at debug level (largish bins of units running during install).
   * @param aMessage   the message text
   * @param aThrown   an associated exception/throwable, null if none
   */
  public void logDebug(String aMessage, Throwable aThrown);

  /**
   * Log a message at warning level (similar to Enforced check warnings, like missing
   * columns on indexes).   Invocations during install indicate a possible validation
   * or rules development issue that will not prevent installation from succeeding or
   * operating normally.
   * @param aMessage   the message text
   * @param aThrown   an associated exception/throwable, null if none
   */
  public void logWarning(String aMessage, Throwable aThrown);

  /**
   * Log a message at error level (similar to Enforced check errors, such as XML not valid).
   * For the most part, these will not occur at runtime.  They indicate a problem with the
   * developer's specification of the schema.
   * @param aMessage   the message text
   * @param aThrown   an associated exception/throwable, null if none
   */
  public void logError(String aMessage, Throwable aThrown);
}
