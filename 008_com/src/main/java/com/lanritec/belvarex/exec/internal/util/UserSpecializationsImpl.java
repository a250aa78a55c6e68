/*
 * Combines a client device, locale and tenant into one specialization value that can tell whether
 * it equals the engine's default and renders itself as a key string.
 */
package com.lanritec.belvarex.exec.internal.util;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.exec.external.util.BasicLocale;
import com.lanritec.belvarex.exec.external.util.ClientDevice;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;

public class UserSpecializationsImpl extends UserSpecializations
{
    private static final String VERSION = ModuleVersion.register ( "$Id: UserSpecializationsImpl.java 43552 2013-01-12 19:48:55Z DeveloperB $" );

    public UserSpecializationsImpl(ClientDevice aDevice, BasicLocale aLocale, TenantIdentifier aTenant)
    {
        super(aDevice, aLocale, aTenant);
    }

    @Override
    public boolean isDefault()
    {
        // Compares this object, by its own equals, with the default specializations held by the
        // exec engine.
        return equals(PREngineProvider.getExec().getDefaultSpecializations());
    }

    @Override
    public String toString()
    {
        // Joins the locale, device and tenant keys in that order with underscores; e.g. keys en,
        // web and t1 give en_web_t1.
        return String.format("%s_%s_%s", mLocale.getKey(), mDevice.getKey(), mTenantID.getKey());
    }
}
