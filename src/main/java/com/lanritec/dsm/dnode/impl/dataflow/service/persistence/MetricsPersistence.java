/*
 * Declares per-run Metrics storage: insert, single and batch update, delete, lookup, a
 * clear-and-upsert operation and a query for nodes with null metrics. getForRun returns an
 * observable rather than a list.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.persistence;

import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.impl.dataflow.model.Metrics;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;

public interface MetricsPersistence {
	void deleteForRun(PublicAPI tools, String runId);

	void insert(PublicAPI tools, Metrics metrics);

	/**
	 * The single-row update reports a boolean, but the list form below returns nothing.
	 */
	boolean update(PublicAPI tools, Metrics metrics);

	void update(PublicAPI tools, List<Metrics> metrics);

	void clearAndUpsertUnreachableMetrics(PublicAPI tools, String runId, Metrics metrics, boolean testForRun, String... testNodesForRemoval);

	DataObservable<Metrics> getForRun(PublicAPI tools, String runId);

	List<String> getNodesWithNullMetrics(PublicAPI tools, String runId);

	Metrics get(PublicAPI tools, String runId, String runName);

	long getRowCount(PublicAPI tools);
}
