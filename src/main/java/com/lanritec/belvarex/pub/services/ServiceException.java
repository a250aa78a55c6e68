package com.lanritec.belvarex.pub.services;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * Thrown when a throwable condition is encountered during the execution of an ESB Service.
 */
public class ServiceException extends PRRuntimeException
{
  // Version
  private static final String VERSION = ModuleVersion.
  register("$Id: ServiceException.java 124443 2015-02-13 17:45:28Z devuser4 $");

  /**
   * public constants
   */
  public static final String FAIL_SERVICE   = "service";
  /**
   * The error type values are plain strings, so they must be compared with equals rather than by
   * reference.
   */
  public static final String FAIL_SECURITY  = "security";
  public static final String FAIL_MAPPING   = "mapping";
  public static final String FAIL_AUTHORIZATION_PRIVILEGE   = "privilege";
  
  /**
   * A failure detail value, carried separately from the error type.
   */
  public static final String FAILURE_DETAIL_REQUESTOR_EXPIRED = "requestor expired";
  
  public static final String AUTHORIZATION_FAILED_MSG = "Authorization failed, please contact system administrator.";
  /**
   * Fixed message fragments, held as constants so other code can match or build messages with the
   * same wording.
   */
  public static final String AUTHORIZATION_CHECK_MSG1 = "rules with this name in the rulebase, but none matched this request";
  public static final String AUTHORIZATION_CHECK_MSG2 = "were defined in rulesets which are not in your rulesetlist";

  /**
   * Serial version UID
   */
  static final long serialVersionUID = 1605070119251920000L;

  /**
   * Both fields start null and are set only by the constructors that take them or by their
   * setters.
   */
  private String mErrorType;
  private String mFailureDetail;
  
  /**
   * Independent of the error type and failure detail; it is set only through setUsageLayer.
   */
  private String mUsageLayer;

  /**
   * Retrieve the value of member mUsageLayer, usage of layers
   * @return the value of member mUsageLayer
   */
  public String getUsageLayer() {
      return mUsageLayer;
  }

  /**
   * Set the value of member mUsageLayer, usage of layers
   * @param mUsageLayer - the value to assign to mUsageLayer
   */
  public void setUsageLayer(String mUsageLayer) {
      this.mUsageLayer = mUsageLayer;
  }

  /**
   * Constructs a default ServiceException instance.
   */
  public ServiceException ()
  {
    super();
  }
  
  /**
   * Constructs a ServiceException instance with a detail message.
   */
  public ServiceException (String aMessage)
  {
    super(aMessage);
  }
  
  /**
   * Constructs a ServiceException instance with a throwable.
   */
  public ServiceException (Throwable aCause)
  {
    super(aCause);
  }
  
  /**
   * Constructs a ServiceException instance with a throwable and a detail message.
   */
  public ServiceException (String aMessage, Throwable aCause)
  {
    super(aMessage, aCause);
  }
  
  /**
   * Constructs a ServiceException instance with a detail message and the type of
   * the service that threw the exception.
   */
  public ServiceException (String aMessage, String aErrorType)
  {
    super(aMessage);
    // The failure detail stays null on this path.
    mErrorType = aErrorType;
  }
  
  /**
   * Constructs a ServiceException instance with a detail message, the type of
   * the service that threw the exception, and a failure detail.
   */
  public ServiceException (
                           String aMessage, String aErrorType, String aFailureDetail)
  {
    super(aMessage);
    mErrorType = aErrorType;
    mFailureDetail = aFailureDetail;
  }

  /**
   * Constructs a ServiceException instance with a detail message, the type of the
   * service that threw the exception, and a throwable.
   */
  public ServiceException (String aMessage, String aErrorType, Throwable aCause)
  {
    super(aMessage, aCause);
    // The cause is kept by the superclass, while the error type lives here; the failure detail
    // stays null.
    mErrorType = aErrorType;
  }
  
  /**
   * Constructs a ServiceException instance with a detail message, the type of
   * the service that threw the exception, a throwable, and a failure detail.
   */
  public ServiceException (String aMessage, String aErrorType, Throwable aCause,
                           String aFailureDetail)
  {
    super(aMessage, aCause);
    mErrorType = aErrorType;
    // The only constructor that sets message, cause, error type and failure detail together.
    mFailureDetail = aFailureDetail;
  }
  
  /**
   * Sets the type, if the exception was thrown by a handler, rather than the service class
   * or one of the components (adapters, mappers, controllers).
   * @param aErrorType - programmatic name of the service that caused the exception
   */
 
public void setErrorType (String aErrorType)
  {
    mErrorType = aErrorType;
  }

  /**
   * Overwrites any failure detail given at construction.
   */
  public void setFailureDetail (String aFailureDetail)
  {
    mFailureDetail = aFailureDetail;
  }
  
  /**
   * Gets the type, if the exception was thrown by a handler, rather than the service class.
   * @return String - type of the service that caused the exception
   */
  public String getErrorType ()
  {
    return mErrorType;
  }
  
  /**
   * Returns null unless a failure detail was supplied by a constructor or setFailureDetail.
   */
  public String getFailureDetail()
  {
    return mFailureDetail;
  }
}
