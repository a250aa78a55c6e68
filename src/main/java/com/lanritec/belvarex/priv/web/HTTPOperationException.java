package com.lanritec.belvarex.priv.web;

import com.lanritec.belvarex.priv.ModuleVersion;

public class HTTPOperationException extends RuntimeException
{
  // Borrowed copyright
  public static final String COPYRIGHT =  "Copyright (c) 2003  Acme Software Ltd.";

  // Revision history
  public static final String VERSION = ModuleVersion.register("$Id: HTTPOperationException.java 0 2019-10-10 14:59:52Z - $");

  static final long serialVersionUID = 1605070119251920001L;

  /**
   * Defaults to 500; every public constructor overwrites it after validation.
   */
  private int mErrorCode = 500;
  private String mErrorMessage = null;

  private HTTPOperationException()
  {
  }

  /**
   * Creates an exception with the given HTTP status
   * @param aHTTPErrorStatus  HTTP response code
   */
  public HTTPOperationException(int aHTTPErrorStatus)
  {
    super();
    checkStatus(aHTTPErrorStatus);
    mErrorCode = aHTTPErrorStatus;
  }

  /**
   * Creates an exception with the given HTTP status and message
   * @param aHTTPErrorStatus  HTTP response code
   * @param aErrorMessage message
   */
  public HTTPOperationException(int aHTTPErrorStatus, String aErrorMessage)
  {
    super(aErrorMessage);
    checkStatus(aHTTPErrorStatus);
    mErrorCode = aHTTPErrorStatus;
    mErrorMessage = aErrorMessage;
  }

  /**
   * Creates an exception with the given HTTP status, message and cause
   * @param aHTTPErrorStatus  HTTP response code
   * @param aErrorMessage message
   * @param cause original exception, if any
   */
  public HTTPOperationException(int aHTTPErrorStatus, String aErrorMessage, Throwable cause)
  {
    super(aErrorMessage, cause);
    checkStatus(aHTTPErrorStatus);
    mErrorCode = aHTTPErrorStatus;
    mErrorMessage = aErrorMessage;
  }

  /**
   * A status outside 400 to 599 is rejected by throwing a new 500 exception, with this instance
   * attached as its cause.
   */
  private void checkStatus(int aHTTPErrorStatus) {
      // Only client (4xx) and server (5xx) error codes are accepted
      if (aHTTPErrorStatus >= 400 && aHTTPErrorStatus <= 599)
      {
          return;
      }      
      
      // This nested constructor passes 500, which is valid, so validation cannot recurse.
      throw new HTTPOperationException(500, "Invalid Error Code Provided", this); 
    
  }


  /** returns the status code to return to the user */
  public int getStatusCode() { return mErrorCode; }
  
  /** returns the error message ( this message may not be sent back to the client) */
  public String getErrorMessage() { return mErrorMessage; }
  
  @Override
  public String getMessage()
  {
    if (mErrorMessage != null)
    {
      // Produces, e.g., "404: Not found"; a null message yields just "404".
      return Integer.toString(mErrorCode) + ": " + mErrorMessage;
    }
    else
    {
      return Integer.toString(mErrorCode); 
    }
  }
 
}
