/*
 * Declares read-only details of one tenant: name, hash, unique number, last update time as a
 * string, enabled flag and a TenantIdentifier; it also extends SequencedEntry.
 */
package com.lanritec.belvarex.session.external.mgmt.util;

import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SequencedEntry;

public interface ITenantInformation extends SequencedEntry
{
  static final String VERSION = ModuleVersion.register("$Id: ITenantInformation.java 117234 2014-12-17 17:56:06Z DanaFields $");

  public String getTenantName();

  public String getTenantHash();

  public String getUpdateDateTimeString();

  public boolean isEnabled();

  public String getTenantUniqueNumber();

  public TenantIdentifier getTenantIdentifier();

}
