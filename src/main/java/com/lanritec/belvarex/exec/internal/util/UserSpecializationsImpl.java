/*
 * Holds a thread's client device, locale and tenant through the superclass, and adds a test
 * against the engine's default and a string form built from their keys.
 */
package com.lanritec.belvarex.exec.internal.util;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.exec.external.util.BasicLocale;
import com.lanritec.belvarex.exec.external.util.ClientDevice;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * <p>
 * A UserSpecializations captures the information about a thread's locale,
 * client device, and tenant.
 * </p>
 *
 */
public class
      UserSpecializationsImpl
    extends UserSpecializations
{
    public static final String VERSION = ModuleVersion.register("$Id: UserSpecializationsImpl.java 0 2019-10-10 14:59:03Z - $");

    /*----- Constructor -----*/
    public UserSpecializationsImpl(ClientDevice device, BasicLocale locale, TenantIdentifier aTenant)
    {
        super(device, locale, aTenant);
    }

    public boolean isDefault()
    {
        // Compares by equals against whatever default the engine's exec reports at call time, so a
        // change to that default changes the answer.
        return equals(PREngineProvider.getExec().getDefaultSpecializations());
    }

    @Override
    public String toString()
    {
        // Joins the keys with underscores, locale first, then device, then tenant, which is not
        // the constructor's argument order.
        return String.format("%s_%s_%s", mLocale.getKey(), mDevice.getKey(), mTenantID.getKey());
    }
}
