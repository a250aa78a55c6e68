package com.lanritec.belvarex.priv.context.web;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * Defines an exception that prevents the continuation of the request processing on a PRHttpServlet
 */
public class HttpServiceProcessingException extends PRRuntimeException
{
  private static final String VERSION = ModuleVersion.register(
    "$Id: HttpServiceProcessingException.java 31 2009-06-24 13:38:04Z cwhite $");
	/**
	 * Keep this value fixed so serialized instances stay compatible.
	 */
	static final long serialVersionUID = 1605070119251920000L;
  private static final LogHelper oLog = new LogHelper(HttpServiceProcessingException.class);

  /**
   * Indicates whether the web session should be invalidated prior to
   * responding to the end user.
   */
  private boolean mInvalidateSession = false;

  /**
   * Indicates whether a special error response or redirect should be sent
   * to the end user, instead of normal content.  Use of this property should
   * generally coincide with setting <code>invalidateSession</code> to true.
   *
   */
  private int mUseHttpError = 0;


  /**
   * Default constructor.
   */
  public HttpServiceProcessingException()
  {
  }

  /**
   * Constructs the exception with a specific cause.
   * @param aCause
   */
  public HttpServiceProcessingException(Throwable aCause)
  {
    super(aCause);
  }

  /**
   * Constructs an exception with a specific severity.  Use only for
   * a non-valued severity; use the constructor specifying a message
   * if a non-empty severity is needed.
   *
   * @param aSeverity
   */
  public HttpServiceProcessingException(int aSeverity)
  {
    super(aSeverity);
  }

  /**
   * Constructs an exception with a message.
   *
   * @param aMessage text to display or map to a message cache entry
   */
  public HttpServiceProcessingException(String aMessage)
  {
    super(aMessage);
  }

  /**
   * Constructs the exception with a message and a specific cause.
   * @param aMessage displayable message or a key to the RB
   * @param aCause causal condition
   */
  public HttpServiceProcessingException(String aMessage, Throwable aCause)
  {
    super(aMessage, aCause);
  }

  /**
   * Constructs an exception with a message and message parameters.
   *
   * @param aMessageName text to display or map to a message cache entry
   * @param aMessageParms parms additional parms (separated by ':') used
   *                as substitutes into the String.Format(messageName,parms,...)
   */
  public HttpServiceProcessingException(String aMessageName, String aMessageParms)
  {
    super(aMessageName, aMessageParms);
  }

  /**
   * Constructs an exception with a chosen severity code, a message, and
   * message parameters.
   *
   * @param aSeverity
   * @param aMessageName text to display or map to a message cache entry
   * @param aMessageParms parms additional parms (separated by ':') used
   *                as substitutes into the String.Format(messageName,parms,...)
   */
  public HttpServiceProcessingException(int aSeverity, String aMessageName, String aMessageParms)
  {
    super(aSeverity, aMessageName, aMessageParms);
  }

  /**
   * Returns boolean indicating whether the web session should be invalidated prior to
   * responding to the end user.
   *
   * @return boolean indicating whether the web session should be invalidated
   */
  public boolean getInvalidateSession()
  {
    return mInvalidateSession;
  }

  /**
   * Sets boolean indicating whether the web session should be invalidated prior to
   * responding to the end user.
   * @param aInvalidateSession indicates whether the web session should be invalidated
   */
  public void setInvalidateSession(boolean aInvalidateSession)
  {
    mInvalidateSession = aInvalidateSession;
  }

  /**
   * Gets Status Code
   *
   * @return The status code.
   */
  public int getStatusCode() {
    return mUseHttpError;
  }


  /**
   * Indicates that a special error response or redirect should be sent
   * to the end user, instead of normal content.  Use of this property should
   * generally coincide with setting <code>invalidateSession</code> to true.
   *
   * @param aUseHttpError the status code
   */
  public void setUseHttpError(int aUseHttpError)
  {
    mUseHttpError = aUseHttpError;
  }
}
