package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.management.internal.system.operations.jobinput.SystemOperationsJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobs.AbstractSystemOperationsJob;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * Holder for clear cache job information.
 *
 * @param <J> The job input type.
 * @param <O> The job output type.
 */
public class ClearCacheJobInformation<J extends SystemOperationsJobInput, O extends Serializable> extends JobInformation<J, O>
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * These names identify the cache management API and its clear cache operation for this job
     * type.
     */
    static final String CACHE_MANAGEMENT_API = "CacheManagementAPI";
    static final String CLEAR_CACHE_OPERATION = "ClearCacheOperation";

    /**
     * Package-private, so only classes in this package can create these job descriptions.
     */
    ClearCacheJobInformation(Class<? extends AbstractSystemOperationsJob<J, O>> aJobClass, J aJobInput)
    {
        super(aJobClass, aJobInput);
    }

}
