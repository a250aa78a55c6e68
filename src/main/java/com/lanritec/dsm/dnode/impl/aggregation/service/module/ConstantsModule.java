/*
 * Supplies two fixed Integer values by annotation: @PulseTime gives 60000 and @CacheExpiryTime
 * gives 120, which the master cache uses as seconds.
 */
package com.lanritec.dsm.dnode.impl.aggregation.service.module;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.lanritec.dsm.dnode.impl.aggregation.service.module.annotations.CacheExpiryTime;
import com.lanritec.dsm.dnode.impl.aggregation.service.module.annotations.PulseTime;

public class ConstantsModule extends AbstractModule {

    private static final int PULSE_TIME = 60000;
    private static final int CACHE_EXPIRY_TIME = 120; //120 seconds

    @Override
    protected void configure() {
        //nothing to do here
    }

    @Provides
    @PulseTime
    Integer getPulseTime() {
        return PULSE_TIME;
    }


    @Provides
    @CacheExpiryTime
    Integer getCacheExpiryTime() {
        return CACHE_EXPIRY_TIME;
    }
}
