/*
 * Exposes the static PRStringFormat.pegaToDate conversion as an instance method, passing type,
 * value and name through unchanged.
 */
package com.lanritec.platform.integrationengine.internal.email;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;

import java.util.Date;

public class PRStringFormatWrapper {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public Date pegaToDate(char type, String value, String valueName) {
    return PRStringFormat.pegaToDate(type, value, valueName);
  }
}
