package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * An instance of RequestorLockException is thrown when a Requestor Lock
 * is not obtained. This occurs when the number of milliseconds (varies based on
 * excution context) has elapsed and the current requestor could not obtain
 * the lock that is held by another Requestor.
 *
 **/
public class RequestorLockException extends PRRuntimeException
{

  public static final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc.";

  public static final String VERSION = ModuleVersion.register("$Id: RequestorLockException.java 0 2019-10-10 14:59:54Z - $");

  /**
   * Explicit id; changing it makes older serialized instances fail to deserialize.
   */
  static final long serialVersionUID = 1605070119251920000L;
  
  /**
   * Loaded with the class even though no constructor here uses it.
   */
  private static final LogHelper oLog = new LogHelper(RequestorLockException.class);

  /**
   * Throws a RequestorLockException with a Severity level of FATAL.
   */
  public RequestorLockException()
  {
      super();
  }

  /**
   * Throws a RequestorLockException with a Severity level of FATAL.
   * @param  aCause a throwable causing condition.
   */
  public RequestorLockException( Throwable aCause )
  {
      super(aCause);
  }

  /**
   * Throws a RequestorLockException with a Severity level of Input:
   * INFORMATIONAL == 2,         DEBUG         == 3,   TRACE == 4. 
   * @param   aSeverity  the severity.
   */
  public RequestorLockException( int aSeverity )
  {
      // Severity codes from the javadoc: 2 informational, 3 debug, 4 trace.
      super(aSeverity);
  }

  /**
   * Throws a RequestorLockException with a Severity level of FATAL and a custom
   * message for which no existing message can be found. 
   * @param   aMessage a message string text which will be used in 
   *          error log file.
   */
  public RequestorLockException( String aMessage )
  {
    super(aMessage);
  }

  /**
   * Throws a RequestorLockException with a Severity level of FATAL and a custom
   * message for which no existing message can be found and a cause throwable. 
   * @param   aMessage a message string text which will be used in 
   *          error log file.
   * @param  aCause a throwable causing condition.
   */
  public RequestorLockException( String aMessage, Throwable aCause) 
  {
	  super(aMessage, aCause);
  }

  /**
   * Throws a RequestorLockException using a keyed message from the keyed message
   * library appended to aMessageParms.
   * @param   aMessageName the unique name of the message in the library.
   * @param   aMessageParms   the parameter to be appended to the keyed
   *          message text in the Log File but not to the throwable.
   */
  public RequestorLockException( String aMessageName, String aMessageParms ) 
  {
    // Two strings select this keyed-message form, not message-plus-cause; passing a Throwable
    // picks the other constructor.
    super( aMessageName, aMessageParms );
  }

  /**
   * Throws a RequestorLockException using a keyed message from the keyed message
   * library appended to aMessageParms.
   * @param   aSeverity the severity of log entry from the list provided by 
   *          KeyedMessageLibrary.getMessage()
   * @param   aMessageName the unique name of the message in the library.
   * @param   aMessageParms   the parameter to be appended to the keyed
   *          message text in the Log File but not to the throwable.
   */
  public RequestorLockException( int aSeverity, String aMessageName,
                                 String aMessageParms )
  {
  	super( aSeverity, aMessageName, aMessageParms );
  }
}
