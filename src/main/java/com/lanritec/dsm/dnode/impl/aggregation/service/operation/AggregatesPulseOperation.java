/*
 * Runs periodic maintenance for the aggregation service at the interval bound to PulseTime. Each
 * subscription calls emit, which hands the work to MasterNodeExecutor.executeOnMaster: first a
 * one-time setup of the partition settings guarded by the shared initialized flag, then a check of
 * aggregate configuration data flows for changes. Any failure is logged and swallowed, and the
 * subscriber is completed either way, so the next pulse tries again.
 */
package com.lanritec.dsm.dnode.impl.aggregation.service.operation;

import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationConfigurationDataFlowUpdater;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.MasterNodeExecutor;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.SharedProperty;
import com.lanritec.dsm.dnode.api.prpc.service.operation.PulseOperation;
import com.lanritec.dsm.dnode.api.stream.DataEmitter;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.dsm.dnode.impl.aggregation.service.module.annotations.IsInitialized;
import com.lanritec.dsm.dnode.impl.aggregation.service.module.annotations.MinPartitions;
import com.lanritec.dsm.dnode.impl.aggregation.service.module.annotations.NumberOfPartitions;
import com.lanritec.dsm.dnode.impl.aggregation.service.module.annotations.PartitionStartTime;
import com.lanritec.dsm.dnode.impl.aggregation.service.module.annotations.PulseTime;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link PulseOperation} to be used in the Aggregation DSM service.
 */
public class AggregatesPulseOperation extends PulseOperation
{
	private static final Logger LOGGER = LoggerFactory.getLogger(AggregatesPulseOperation.class);
	/**
	 * Offset added to the current time when the partition start time is set; 60,000 ms puts it one
	 * minute ahead.
	 */
	private static final long READ_DSS_DELAY = 1000 * 60; // One minute
	private final MasterNodeExecutor masterNodeExecutor;
	private final AggregationConfigurationDataFlowUpdater configurationDataFlowUpdater;
	private final SharedProperty<Boolean> serviceIsInitialized;
	private final SharedProperty<Integer> numberOfPartitionsProperty;
	private final SharedProperty<Integer> minPartitionsProperty;
	private final SharedProperty<Date> partitionStartTimeProperty;
	/**
	 * Returned unchanged by getPulseInterval.
	 */
	private final int pulseTime;

	@Inject
	AggregatesPulseOperation(
			final MasterNodeExecutor masterNodeExecutor,
			final AggregationConfigurationDataFlowUpdater configurationDataFlowUpdater,
			@IsInitialized final SharedProperty<Boolean> isInitialized,
			@NumberOfPartitions final SharedProperty<Integer> numberOfPartitions,
			@MinPartitions final SharedProperty<Integer> minPartitions,
			@PartitionStartTime final SharedProperty<Date> partitionStartTime,
			@PulseTime final Integer pulseTime)
	{
		this.masterNodeExecutor = masterNodeExecutor;
		this.configurationDataFlowUpdater = configurationDataFlowUpdater;
		this.serviceIsInitialized = isInitialized;
		this.numberOfPartitionsProperty = numberOfPartitions;
		this.minPartitionsProperty = minPartitions;
		this.partitionStartTimeProperty = partitionStartTime;
		this.pulseTime = pulseTime;
	}

	@Override
	public DataObservable<Void> pulse()
	{
		// The cast picks the DataEmitter functional interface so the method reference to emit can
		// be used.
		return DataObservables.create((DataEmitter<Void>) this::emit);
	}

	@Override
	public long getPulseInterval()
	{
		return pulseTime;
	}

	private void checkAndUpdateInteractionHistoryPartitions()
	{
		// Runs only while the shared flag is false; once it is set true, later pulses skip this
		// block.
		if (!serviceIsInitialized.get())
		{
			final int numberOfPartitions = numberOfPartitionsProperty.get();
			final int minPartitions = minPartitionsProperty.get();
			// Only raises the count, never lowers it: a count of 4 with a minimum of 8 becomes 8,
			// while 10 with a minimum of 8 stays 10.
			if (numberOfPartitions < minPartitions)
			{
				LOGGER.info(
						"IH partition count currently [{}] which is below min required. Setting partition count to {}",
						numberOfPartitions, minPartitions);
				numberOfPartitionsProperty.set(minPartitions);
			}
			// With current time T in milliseconds, the start time becomes T + 60000.
			partitionStartTimeProperty.set(new Date(System.currentTimeMillis() + READ_DSS_DELAY));
			// Set last, so if any earlier step throws, the flag stays false and the next pulse
			// repeats the setup.
			serviceIsInitialized.set(true);
		}
	}

	/**
	 * Synchronized so two overlapping pulses on this instance never run the maintenance at the
	 * same time.
	 */
	private synchronized void emit(final PublicAPI publicAPI, final DataSubscriber<Void> emitter)
	{
		try
		{
			masterNodeExecutor.executeOnMaster(publicAPI,
											   () -> {
												   // The partition check runs before the data flow
												   // check, in the same block handed to
												   // executeOnMaster.
												   checkAndUpdateInteractionHistoryPartitions();
												   configurationDataFlowUpdater.checkAndUpdateAggregationConfigurationDataFlows(
														   publicAPI,
														   "Service Pulse - Checking for aggregate dataset changes",
														   false);
											   });
		}
		catch (final Throwable throwable)
		{
			// Throwable is caught so that even errors do not stop the subscriber from being
			// completed below.
			LOGGER.error("Error while executing maintenance. Will try again on next pulse", throwable);
		}
		// Reached on success and on failure, so every subscription completes.
		emitter.onCompleted(publicAPI);
	}
}
