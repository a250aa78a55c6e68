/*
 * Declares validation of simple URL configuration on clipboard pages: one method checks a whole
 * page, the other a single mapping item, with a flag to avoid failing on invalid configuration.
 */
package com.lanritec.belvarex.priv.session.simpleurl;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface SimpleURLService {
  public static final String COPYRIGHT = "Copyright (c) 2017  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: SimpleURLService.java 0 2019-10-10 14:59:50Z - $");

  public void validate(ClipboardPage cpTab);

  public void validateURLMapping(ClipboardPage item, boolean bDoNotFailIfInvalidConfig);

}
