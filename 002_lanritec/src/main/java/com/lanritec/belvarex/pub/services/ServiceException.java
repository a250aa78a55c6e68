/*
 * Base exception for service failures, separate from the connector hierarchy, that carries three
 * optional strings beside the message and cause: an error type, a failure detail and a usage
 * layer. Public string constants name failure kinds and authorization messages for callers, and
 * none of them is read by this class itself.
 */
package com.lanritec.belvarex.pub.services;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * This exception class is the root class for all service exceptions.
 * 
 */
public class ServiceException extends PRRuntimeException
{
  public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
  public static final String VERSION =
    ModuleVersion.register(
      "$Id: ServiceException.java 0 2019-10-10 14:59:56Z - $");

  public static final String FAIL_SERVICE                      = "service";
  public static final String FAIL_SECURITY                     = "security";
  public static final String FAIL_MAPPING                      = "mapping";

  public static final String FAIL_AUTHORIZATION_PRIVILEGE		= "privilege";

  public static final String FAILURE_DETAIL_REQUESTOR_EXPIRED  = "requestor expired";

	public static final String AUTHORIZATION_FAILED_MSG			= "Authorization failed, please contact system administrator.";
  /**
   * MSG1 and MSG2 are sentence fragments rather than complete messages.
   */
  public static final String AUTHORIZATION_CHECK_MSG1		    = "rules with this name in the rulebase, but none matched this request";
  public static final String AUTHORIZATION_CHECK_MSG2			= "were defined in rulesets which are not in your rulesetlist";

  static final long serialVersionUID = 1605070119251920000L;

  /**
   * Each of these fields is null unless a constructor or setter fills it.
   */
  private String mErrorType;
  private String mFailureDetail;

  /**
   * @return the usage layer
   */
  public String getUsageLayer()
  {
    return mUsageLayer;
  }

  /**
   * @param pUsageLayer the usage layer
   */
  public void setUsageLayer(String pUsageLayer)
  {
    mUsageLayer = pUsageLayer;
  }

  /**
   * Set only through setUsageLayer, never by a constructor, so it is null until that call.
   */
  private String mUsageLayer;

  public ServiceException()
  {
  }

  public ServiceException(String aMessage)
  {
    super(aMessage);
  }

  public ServiceException(Throwable aCause)
  {
    super(aCause);
  }

  public ServiceException(String aMessage, Throwable aCause)
  {
    super(aMessage, aCause);
  }

  /**
   * Here the second String is the error type, unlike in the connector exceptions, where it is a
   * handler.
   */
  public ServiceException(String aMessage, String aErrorType)
  {
    super(aMessage);
    mErrorType = aErrorType;
  }

  public ServiceException(String aMessage, String aErrorType, String aFailureDetail)
  {
    super(aMessage);
    mErrorType = aErrorType;
    mFailureDetail = aFailureDetail;
  }

  /**
   * Message, error type and cause; the failure detail stays null until setFailureDetail is called.
   */
  public ServiceException(String aMessage, String aErrorType, Throwable aCause)
  {
    super(aMessage, aCause);
    mErrorType = aErrorType;
  }

  /**
   * The failure detail comes last here but third in the String-only form, so the argument order
   * differs between the two.
   */
  public ServiceException(String aMessage, String aErrorType, Throwable aCause, String aFailureDetail)
  {
    super(aMessage, aCause);
    mErrorType = aErrorType;
    mFailureDetail = aFailureDetail;
  }

  public void setErrorType(String aErrorType)
  {
    mErrorType = aErrorType;
  }

  public void setFailureDetail(String aFailureDetail)
  {
    mFailureDetail = aFailureDetail;
  }

  public String getErrorType()
  {
    return mErrorType;
  }

  public String getFailureDetail()
  {
    return mFailureDetail;
  }
}
