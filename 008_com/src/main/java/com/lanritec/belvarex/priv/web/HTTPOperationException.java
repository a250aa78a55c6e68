package com.lanritec.belvarex.priv.web;

import com.lanritec.belvarex.priv.ModuleVersion;

import javax.servlet.http.HttpServletResponse;

/**
 * Unchecked exception that carries an HTTP error status, defaulting to 500, along with an optional
 * message.
 */
public class HTTPOperationException extends RuntimeException 
{
  private static final String VERSION                      = ModuleVersion.register("$Id: HTTPOperationException.java 31 2009-06-24 13:38:04Z builduser $");
  static final long           serialVersionUID             = 1605070119251920001L;

  /* Data held */
  private int                 mErrorCode                   = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
  private String              mErrorMessage                = null;

  private HTTPOperationException()
  {
  	//Hidden constructor
  }
  
  public HTTPOperationException(int aHTTPErrorStatus)
  {
    super();
    checkStatus(aHTTPErrorStatus);
    mErrorCode = aHTTPErrorStatus;
  }

  public HTTPOperationException(int aHTTPErrorStatus,
      String aErrorMessage)
  {
    super(aErrorMessage);
    checkStatus(aHTTPErrorStatus);
    
    mErrorCode = aHTTPErrorStatus;
    mErrorMessage = aErrorMessage;
  }

  public HTTPOperationException(int aHTTPErrorStatus,
      String aErrorMessage, 
      Throwable aCause)
  {
    super(aErrorMessage, aCause);
    checkStatus(aHTTPErrorStatus);
    mErrorCode = aHTTPErrorStatus;
    mErrorMessage = aErrorMessage;
  }


  /**
   * Insures that <code>aHTTPErrorStatus</code> is in an acceptable
   * HTTP error code range (4xx - 5xx).
   *
   * @param  aHTTPErrorStatus    An HTTP Error status code to test
   */ 	
  private void checkStatus(int aHTTPErrorStatus)
  {
    // Only 4xx and 5xx codes are accepted; any other value throws a new 500 exception whose cause
    // is this half-built instance.
    if ((aHTTPErrorStatus < 400) || (aHTTPErrorStatus > 599))
    {
      throw new HTTPOperationException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
                                       "Invalid Error Code Provided",
                                       this);
    }
  }   
  
  /**
   * Returns the integer code representing the Status code relating to this 
   * exception.<br>
   * Codes in the range 100-399 are not valid for exception state.
   *
   * @return int Status code relating to this exception.
   */
  public int getStatusCode()
  {
    return mErrorCode;
  }

  /**
   * Returns the Error Message supplied with this exception
   *
   * @return String Error message
   */
  public String getErrorMessage()
  {
    return mErrorMessage;
  }
  
  /**
   * Overrides Throwable.getMessage() to include the numeric error code.
   *
   * @return String Error message including numeric error code.
   */
  public String getMessage()
  {
	// Produces "code: message", or just the code when no message was given, for example "404: Not
	// found".
	String oMessage = null;
	
	if (mErrorMessage != null)
	{
		oMessage = Integer.toString(mErrorCode) + ": " + mErrorMessage;
	}
	else
	{
		oMessage = Integer.toString(mErrorCode);
	}
	  
    return oMessage;
  }
}
