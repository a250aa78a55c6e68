/*
 * Lists the reasons asset extraction can fail; IconInfo.getErrorCode returns one of these, and
 * ApplicationMetadata inherits that method.
 */
package com.lanritec.belvarex.priv.mobile.asset;

import com.lanritec.belvarex.priv.ModuleVersion;

public enum ExtractorErrorCode {

  UNSUPPORTED_ASSET_TYPE,
  INVALID_ARCHIVE,
  NO_APP_DESCRIPTOR,
  TOO_MANY_APP_DESCRIPTORS,
  INVALID_APP_DESCRIPTOR,
  INTERNAL_ERROR,
  NO_ICON,
  NO_APPLICATION_IDENTIFIER,
  NO_APPLICATION_VERSION,
  INVALID_ICON;

  public final static String COPYRIGHT = "Copyright (c) 2016  Example Software Inc.";
  public final static String VERSION = ModuleVersion.register("$Id: ExtractorErrorCode.java 0 2019-10-10 14:59:47Z - $");
}
