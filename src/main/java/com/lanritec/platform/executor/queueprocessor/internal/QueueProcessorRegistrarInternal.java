/*
 * Extends the registrar with two operations that can throw QueueProcessorException: registering a
 * queue processor by name with flags for delayed consumption and database validation, and
 * validating and re-registering every queue processor.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorException;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRegistrar;

public interface QueueProcessorRegistrarInternal extends QueueProcessorRegistrar {

    public static final String VERSION = ModuleVersion.register("$Id:$");

    public void registerQueueProcessor(String qpName, boolean delayedConsumption, boolean validateQPConfigurationInDB) throws QueueProcessorException;

	public void validateAndReRegisterAllQueueProcessors(boolean reconfigureQPRegistrations) throws QueueProcessorException;
}
