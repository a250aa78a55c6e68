/*
 * Carries the three values that ChecksumUpdateCollector reads from one row with a missing
 * checksum. The fields are final and package-private, so only code in this package builds or reads
 * them.
 */
package com.lanritec.belvarex.generation.internal.vtable.dao.impl;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * One rule row that was selected because its checksum is missing: the rule's handle and class,
 * and, under multi-tenancy, the tenant the row belongs to.
 */
public class ChecksumData
{
    private static final String VERSION = ModuleVersion.register("$Id: ChecksumData.java $"); //$NON-NLS-1$

    final String mHandle;

    final String mInstanceClass;

    final String mTenantId;

    ChecksumData(String aHandle, String aInstanceClass, String aTenantId)
    {
        mHandle = aHandle;
        mInstanceClass = aInstanceClass;
        mTenantId = aTenantId;
    }

    @Override
    public String toString()
    {
        // Shows the class, a space, then the handle, for log lines; the tenant is left out.
        return mInstanceClass + " " + mHandle; //$NON-NLS-1$
    }
}
