package com.lanritec.belvarex.updatemanager.external;

import com.lanritec.belvarex.common.SubsystemProvider;
import com.lanritec.belvarex.internal.bootstrap.phase2.util.ResourceFilter;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.updatemanager.UpdateManagerAPI;

/**
 * Subsystem provider that exposes the update manager API and the resource filter used while
 * installing.
 */
public interface PRUpdateManagerProvider extends SubsystemProvider
{
    public static final String VERSION = ModuleVersion.register("$Id: PRUpdateManagerProvider.java 28680 2012-06-04 11:39:03Z JohnDoe $");

    /**
     * Entry point to the update manager API for callers holding this provider.
     */
    public UpdateManagerAPI getUpdateManagerAPI();
    
    /**
     * Resource Filter interface provider. This is used by the install process 
     * to filter resource (rule/data) imports on the fly.
     * @return the provider
     */
    public ResourceFilter getResourceFilter();
}
