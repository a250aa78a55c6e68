/*
 * Builds the two multi-tenant policies, default and import, each given one flag: whether the
 * system is multi-tenant and the current request belongs to the tenant named "shared". The flag is
 * worked out again on each call from the requestor of the thread that the supplier returns at that
 * moment, so it reflects the calling thread rather than the time of construction.
 */
package com.lanritec.platform.schemamanagement.internal.mt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.database.MultiTenantSystemDetector;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.schemageneration.table.MultiTenantPolicy;
import com.lanritec.platform.schemamanagement.mt.MultiTenantPolicyFactory;

import java.util.function.Supplier;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MultitenantPolicyFactoryImpl implements MultiTenantPolicyFactory {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final MultiTenantSystemDetector mtDetector;
    private final Supplier<PRThread> threadSupplier;

    @Inject
    public MultitenantPolicyFactoryImpl(MultiTenantSystemDetector mtDetector, Supplier<PRThread> threadSupplier) {
        this.mtDetector = mtDetector;
        this.threadSupplier = threadSupplier;
    }

    @Override
    public MultiTenantPolicy getDefaultMTPolicy() {
        return new DefaultMultiTenantPolicy(isMTAndShared());
    }

    @Override
    public MultiTenantPolicy getImportMTPolicy() {
        return new ImportMultiTenantPolicy(isMTAndShared());
    }

    /**
     * Returns true only when the detector reports a multi-tenant system and the requestor's tenant
     * name equals "shared", ignoring case. On a single-tenant system the thread is never
     * consulted. The requestor is cast to the concrete requestor class to reach its tenant name,
     * so any other requestor type fails with ClassCastException.
     */
    private boolean isMTAndShared() {
        if (mtDetector.isMTSystem()) {
            return "shared".equalsIgnoreCase(((PegaRequestor) threadSupplier.get().getRequestor()).getTenantName());
        } else {
            return false;
        }
    }
}
