package com.lanritec.belvarex.api.util;

/**
 * Attribute names and status values for error information in web responses.
 */

public interface StatusConstants
{
  static final String VERSION = "$Id: StatusConstants.java 0 2024-03-15 20:51:46Z - $";
  
  /***
   error information attribute names
   */
  public static final String ERROR_INFORMATION_STATUS = "com.lanritec.web.response.error_information.status";
  /**
   * Each name carries the common "com.lanritec.web.response.error_information." prefix; keep new names
   * in that namespace.
   */
  public static final String ERROR_INFORMATION_MESSAGE = "com.lanritec.web.response.error_information.message";
  public static final String ERROR_INFORMATION_USERNAME = "com.lanritec.web.response.error_information.username";
  public static final String ERROR_INFORMATION_REQUESTOR_ID = "com.lanritec.web.response.error_information.requestor_id";
  public static final String ERROR_INFORMATION_ETIER_VERSION_STRING = "com.lanritec.web.response.error_information.etier_version";
  public static final String ERROR_INFORMATION_EXCEPTIONS = "com.lanritec.web.response.error_information.exceptions";
  public static final String ERROR_INFORMATION_NO_OUTPUT = "com.lanritec.web.response.error_information.no_output";
  /**
   * This name uses '_' after error_information where the others use '.'; lookups need this exact
   * string.
   */
  public static final String ERROR_INFORMATION_SECURE_COOKIE = "com.lanritec.web.response.error_information_secure_cookie";
  
  /**
   * Status values for the ERROR_INFORMATION_STATUS attribute.
   */
  public static final String ERROR_INFORMATION_STATUS_INVALID_URL = "Invalid URL";
  public static final String ERROR_INFORMATION_STATUS_ERROR = "Error";

}
