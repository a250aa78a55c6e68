/*
 * Supplies the distributed map that holds trace requests. It asks the controller for the map under
 * a fixed category with QueueProcessorTraceInfo as the value class, and every get repeats that
 * same request.
 */
package com.lanritec.platform.executor.queueprocessor.internal.trace;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.datagrid.map.DistributedMapController;
import com.lanritec.platform.executor.DistributedMapProvider;
import com.lanritec.platform.executor.queueprocessor.IQueueProcessorTraceInfo;

import java.util.Objects;

import javax.inject.Inject;

public class TracerDistributedMapProvider implements DistributedMapProvider<IQueueProcessorTraceInfo> {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	
	/**
	 * Category name passed to the controller on every get.
	 */
	private static final String QUEUE_PROCESSOR_CATEGORY = "default";

	private final DistributedMapController distributedMapController;

	@Inject
	public TracerDistributedMapProvider(final DistributedMapController distributedMapController) {
		// A missing controller fails here at construction rather than on the first get.
		this.distributedMapController = Objects.requireNonNull(distributedMapController);
	}

	@Override
    public DistributedMap<String, IQueueProcessorTraceInfo> get() {
        return this.distributedMapController.getOrCreateDistributedMap(QUEUE_PROCESSOR_CATEGORY, QueueProcessorTraceInfo.class, -1);
    }
}
