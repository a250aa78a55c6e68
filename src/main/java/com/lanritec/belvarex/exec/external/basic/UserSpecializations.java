/*
 * Abstract base that holds a client device, a locale and a tenant identifier, all fixed at
 * construction, and builds a metadata key from them for RulesetListMetadata. Subclasses decide
 * isDefault. toMap writes the locale, the device and the default flag, and tenantIdsAreSame
 * compares tenants while treating null as no tenant.
 */
package com.lanritec.belvarex.exec.external.basic;

import com.lanritec.belvarex.exec.external.util.BasicLocale;
import com.lanritec.belvarex.exec.external.util.ClientDevice;
import com.lanritec.belvarex.exec.external.util.RulesetListMetadata;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.monitor.eventlogger.MapSerializer;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.SortedMap;

public abstract class UserSpecializations extends RulesetListMetadata
  implements MapSerializer
{
  private static final String VERSION = ModuleVersion.register("$Id: UserSpecializations.java 118898 2015-01-04 20:36:34Z LeeGreen $");
  protected final ClientDevice mDevice;
  protected final BasicLocale mLocale;
  protected final TenantIdentifier mTenantID;

  /**
   * Any argument may be null, and a null part becomes the text null in the key: a device key D
   * with no locale and no tenant gives d=D;l=null;t=null.
   */
  protected UserSpecializations(ClientDevice device, BasicLocale locale, TenantIdentifier tenantID)
  {
    // metadata key combines the device, locale and tenant keys
    super(String.format("d=%s;l=%s;t=%s", new Object[] { device != null ? device.getKey() : null, locale != null ? locale.getKey() : null, tenantID != null ? tenantID.getKey() : null }));
    this.mDevice = device;
    this.mLocale = locale;
    this.mTenantID = tenantID;
  }

  public final ClientDevice getDevice()
  {
    return this.mDevice;
  }

  public final BasicLocale getLocale()
  {
    return this.mLocale;
  }

  public final TenantIdentifier getTenantIdentifier()
  {
    return this.mTenantID;
  }

  public abstract boolean isDefault();

  @Override
  public void toMap(SortedMap<String, Object> output)
  {
    // Requires a non-null locale and device, since both are dereferenced; the tenant is not
    // written.
    output.put("locale", getLocale().toString());
    output.put("device", getDevice().getDeviceID());
    output.put("default", isDefault());
  }

  /**
   * If both sides have a tenant, the answer comes from the tenants' equals(). Otherwise it is true only when
   * neither side has one. A null other counts as having no tenant.
   */
  public boolean tenantIdsAreSame(UserSpecializations other)
  {
    // Example: if this has no tenant and other has one, the first check fails, the second is
    // skipped, and the third returns false.
    if ((getTenantIdentifier() != null) && (other != null) && (other.getTenantIdentifier() != null))
      return getTenantIdentifier().equals(other.getTenantIdentifier());
    if (getTenantIdentifier() != null)
      return false;
    if ((other != null) && (other.getTenantIdentifier() != null))
      return false;
    return true;
  }
}
