/*
 * Holds shared string keys for startup: dotted property names under com.lanritec.base.init for the
 * tier's version, build details and init status, an app-server environment key, and two
 * slash-separated initialization setting paths. Implementing classes also inherit everything from
 * StatusConstants.
 */
package com.lanritec.belvarex.priv.context;

import com.lanritec.belvarex.api.util.StatusConstants;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * BaseConstants provides various and sundry &quot;global&quot; constants
 */
public interface BaseConstants extends StatusConstants
{
  public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";

  /**
   * ModuleVersion.register runs once, when the interface is first initialized, and its returned
   * string is kept as VERSION.
   */
  public static final String VERSION = ModuleVersion.register ("$Id: BaseConstants.java 0 2019-10-10 14:59:41Z - $"); //$NON-NLS-1$

  /**
   * Etier version information
   */
  public static final String ETIER_MAJOR_VERSION = "com.lanritec.base.init.etier_major_version";
  /**
   * Shares the dotted prefix of ETIER_MAJOR_VERSION; only the last segment tells these keys apart.
   */
  public static final String ETIER_MINOR_VERSION = "com.lanritec.base.init.etier_minor_version";
  public static final String ETIER_BUILD_LABEL = "com.lanritec.base.init.etier_build_label";
  public static final String ETIER_BUILD_NAME = "com.lanritec.base.init.etier_build_name";
  public static final String ETIER_BUILD_DATE = "com.lanritec.base.init.etier_build_date";

  /**
   * Initialization status
   */
  public static final String ETIER_INIT_STATUS = "com.lanritec.base.init.etier_init_status";
  /**
   * The two values paired with the ETIER_INIT_STATUS key; they are plain lowercase strings, so any
   * comparison with them is case-sensitive.
   */
  public static final String ETIER_INIT_STATUS_SUCCESS = "success";
  public static final String ETIER_INIT_STATUS_FAIL = "fail";

  /**
   * App server environment key
   */
  public static final String ETIER_APP_SERVER_ENVIRONMENT = "com.lanritec.ejb.server_environment";

  /**
   * Various BASE settings
   */
  public static final String SETTING_DISPLAY_TRACEBACKS = "initialization/displayexceptiontraceback";
  /**
   * Uses a slash-separated path, unlike the dotted property keys above, so the two key styles must
   * not be mixed up.
   */
  public static final String SETTING_SERVICE_EXPORT_PATH = "initialization/pxserviceexportpath";

}
