package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.DedicatedQueueProcessor;
import com.lanritec.belvarex.pub.context.StandardQueueProcessor;

public interface QueueProcessorInstanceProvider {
    /**
     * "$Id$" is registered as-is.
     */
    static final String VERSION = ModuleVersion.register( "$Id$" );

    /**
     * Returns an instance of the class that should be used for the named Dedicated Queue processor.
     * return null if this is a stand alone environment that does not use Software Distribution.
     * @param name  The queue's name.
     * @return return   The appropriate instance or null.
     */
    DedicatedQueueProcessor getDedicatedQueueProcessor(String name);

    /**
     * Returns an instance of the class that should be used for the Standard Queue Processor. 
     * return null if this is a stand alone environment that does not use Software Distribution.
     *
     * @return return   The appropriate instance or null.
     */
    StandardQueueProcessor getStandardQueueProcessor();
}
