/*
 * Holds the string keys and fixed values that describe how the runtime started. Any type
 * implementing this interface gets them alongside the status constants it inherits.
 */
package com.lanritec.belvarex.priv.context;

import com.lanritec.belvarex.api.util.StatusConstants;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Various runtime-related constants suitable for use throughout
 * this component, exposed to any user of this component.
 */
public interface BaseConstants extends StatusConstants
{
  public static final String VERSION = ModuleVersion.register("$Id: BaseConstants.java 31 2009-06-24 13:38:04Z devuser2 $");

  /**
   * Keys sharing the com.lanritec.base.init prefix name the major and minor version and the build
   * label, name and date.
   */
  public static final String ETIER_MAJOR_VERSION                              = "com.lanritec.base.init.etier_major_version";
  public static final String ETIER_MINOR_VERSION                              = "com.lanritec.base.init.etier_minor_version";
  public static final String ETIER_BUILD_LABEL                                = "com.lanritec.base.init.etier_build_label";
  public static final String ETIER_BUILD_NAME                                 = "com.lanritec.base.init.etier_build_name";
  public static final String ETIER_BUILD_DATE                                 = "com.lanritec.base.init.etier_build_date";
  /**
   * The value stored under this key is one of the two constants that follow, success or fail.
   */
  public static final String ETIER_INIT_STATUS                                = "com.lanritec.base.init.etier_init_status";
  public static final String ETIER_INIT_STATUS_SUCCESS                        = "success";
  public static final String ETIER_INIT_STATUS_FAIL                           = "fail";
  /**
   * Key for the application server environment, kept under a different prefix from the init keys
   * above.
   */
  public static final String ETIER_APP_SERVER_ENVIRONMENT                     = "com.lanritec.ejb.server_environment";
  // Settings:
  public static final String SETTING_DISPLAY_TRACEBACKS                       = "initialization/displayexceptiontraceback";
  /**
   * Settings are slash-separated paths, unlike the dotted keys above.
   */
  public static final String SETTING_SERVICE_EXPORT_PATH                      = "initialization/pxserviceexportpath";
}
