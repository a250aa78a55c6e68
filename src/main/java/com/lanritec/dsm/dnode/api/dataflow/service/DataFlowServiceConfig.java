/*
 * Holds a data flow service's settings page and reads its thread count and batch scalability
 * factor from it, falling back to defaults when no page is set. The page sits in an
 * AtomicReference so that update can swap it while the getters read it.
 */
package com.lanritec.dsm.dnode.api.dataflow.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.concurrent.atomic.AtomicReference;

public class DataFlowServiceConfig
{
    @VisibleForTesting 
    public static final String THREAD_COUNT_KEY = "pyThreadCount";
    public static final String SCALABILITY_FACTOR_KEY = "pyScalabilityFactor";
    
    private static final int DEFAULT_THREAD_COUNT = 1;
    private static final int DEFAULT_SCALABILITY_FACTOR = 2;

    private final AtomicReference<ClipboardPage> config;
    private final String serviceInstanceName;

    @Inject
    public DataFlowServiceConfig(ClipboardPage config)
    {
        this.config = new AtomicReference<>(config);
        // Read once here, so a later update does not change the instance name.
        this.serviceInstanceName = config.getString("pyInstanceName");
    }

    public void update(final ClipboardPage newConfig)
    {
        this.config.set(newConfig);
    }

    public int getBatchScalabilityFactor()
    {
        // The constructor dereferences its page, so a null page can only come from update(null).
        if (this.config.get() == null)
        {
            return DEFAULT_SCALABILITY_FACTOR;
        }
        final int factor = this.config.get().getInteger(SCALABILITY_FACTOR_KEY);
        // Non-positive values fall back to the default: 0 gives 2, 4 stays 4.
        return factor > 0 ? factor : DEFAULT_SCALABILITY_FACTOR;
    }
    
    public int getNumberOfThreads()
    {
        if (this.config.get() == null)
        {
            return DEFAULT_THREAD_COUNT;
        }
        final int count = this.config.get().getInteger(THREAD_COUNT_KEY);
        // Clamped to at least one thread: 0 or -3 gives 1.
        return Math.max(count, /*minimum*/1);
    }
    
    public String getDataFlowServiceInstanceName()
    {
        return this.serviceInstanceName;
    }
}
