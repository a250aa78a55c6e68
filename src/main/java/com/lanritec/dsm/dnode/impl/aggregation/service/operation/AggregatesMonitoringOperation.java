/*
 * Supplies the aggregation service's page to the inherited monitoring operation and creates copies
 * aimed at a given member for nodes that cannot be reached. Both constructors keep the same
 * service, so every copy reports through it.
 */
package com.lanritec.dsm.dnode.impl.aggregation.service.operation;

import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.prpc.service.AbstractDsmService;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.dnode.api.prpc.service.monitoring.Monitoring;
import com.lanritec.dsm.dnode.api.prpc.service.operation.GetMonitoringOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.NodeAwareServiceOperation;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Implementation of {@link GetMonitoringOperation} for the aggregation service.
 */
public class AggregatesMonitoringOperation extends GetMonitoringOperation
{

	/**
	 * The class name of the monitoring page.
	 */
	static final String MONITORING_CLASS = "Embed-Decision-Service-Monitoring-Aggregation";

	/**
	 * Kept here so newUnreachableInstance can hand the same service to each copy it creates.
	 */
	private final AbstractDsmService aggregationService;

	@Inject
	AggregatesMonitoringOperation(final AbstractDsmService dsmService)
	{
		// Guice uses this constructor and passes no target member; only newUnreachableInstance
		// passes one.
		this(dsmService, null);
	}

	private AggregatesMonitoringOperation(final AbstractDsmService dsmService, final MemberInfo target)
	{
		super(dsmService, target);
		aggregationService = dsmService;
	}

	@Override
	protected ClipboardPage getMonitoringPage(final PublicAPI publicAPI)
	{
		return publicAPI.createPage(MONITORING_CLASS, "");
	}

	@Override
	protected NodeAwareServiceOperation<Monitoring> newUnreachableInstance(final MemberInfo node)
	{
		// The copy shares this service but targets the given node.
		return new AggregatesMonitoringOperation(aggregationService, node);
	}
}
