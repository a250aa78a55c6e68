/*
 * Declares the queries a configuration provider answers: whether it was initialized, whether
 * pooling is used, array sizes for pooled and unpooled use, a pool target size, and a cased-cache
 * switch.
 */
package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Interface to allow server-specific configuration settings.
 * 
 *
 */
public interface ConfigSettings
{
    /**
     * class identity
     */
    static final String VERSION = ModuleVersion.register("$Id$");

    public boolean wasInitialized();
    
	public boolean usePooling();

    public int getNonpoolDefaultArraySize();

	public int getPoolTargetSize();

	public int getPoolDefaultArraySize();

	public int getPoolMaxArraySize();
	
	public boolean enableCasedCache();
}
