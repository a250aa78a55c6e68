/*
 * Declares a cache of tenant details that looks tenants up by name or by hash and lists all of
 * them; noteChange takes the date-time string of the last change.
 */
package com.lanritec.belvarex.session.external.mgmt.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collection;

public interface ITenantInformationCache
{
  static final String VERSION = ModuleVersion.register("$Id: ITenantInformationCache.java 121924 2015-01-27 06:43:39Z EvanHart $");

  public ITenantInformation getInfoForName(String tenantName);

  public ITenantInformation getInfoFromHash(String tenantHash);

  public void noteChange(String lastChangeDateTimeStr);
  
  public Collection<ITenantInformation> getAllTenantsInfo();
}
