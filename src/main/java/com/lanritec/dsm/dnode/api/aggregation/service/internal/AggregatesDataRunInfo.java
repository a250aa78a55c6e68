/*
 * Immutable result holding whether a stop and a start are required and which aggregate data sets
 * to truncate.
 */
package com.lanritec.dsm.dnode.api.aggregation.service.internal;

import java.util.List;

public class AggregatesDataRunInfo {

	private final boolean requiresStop;
	private final boolean requiresStart;
	/**
	 * Stored as passed in, so the caller's list is shared rather than copied.
	 */
	private final List<AggregateDataSetFunctions> truncateList;

	public AggregatesDataRunInfo(boolean requiresStop, boolean requiresStart,
			List<AggregateDataSetFunctions> truncateList) {
		super();
		this.requiresStop = requiresStop;
		this.requiresStart = requiresStart;
		this.truncateList = truncateList;
	}

	public boolean isRequiresStop() {
		return requiresStop;
	}

	public boolean isRequiresStart() {
		return requiresStart;
	}

	public List<AggregateDataSetFunctions> getTruncateList() {
		return truncateList;
	}

}
