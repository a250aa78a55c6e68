/*
 * Turns the conclusion cache's summary beans into a JSON object holding a "summary" array with one
 * object per bean. The public constructor takes the beans from the engine's conclusion cache when
 * the job is created, and the protected one accepts beans supplied directly. invokeOperation
 * ignores its input. Numeric figures are stored as strings through String.valueOf, while the type
 * name and ID are stored as returned.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.NoInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.ConclusionSummaryBean;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ConclusionCacheManagementSummaryJob extends
		AbstractSystemOperationsJob<NoInput, JSONObject> {
    private static final String VERSION = ModuleVersion
    .register("$Id:$");
	protected static final String TYPE_NAME = "typeName";
	protected static final String TYPE_ID = "typeID";
	protected static final String SIZE_ESTIMATE = "sizeEstimate";
	protected static final String COUNT = "count";
	protected static final String PRUNE_AGE = "pruneAge";
	protected static final String MIN_SIZE = "minSize";
	protected static final String PEAK_VALUE = "peakValue";

	/**
	 * This is a snapshot taken at construction, so repeated invokeOperation calls on one instance
	 * report the same figures.
	 */
	private ConclusionSummaryBean[] summaryBeans;

	protected ConclusionCacheManagementSummaryJob(
			ConclusionSummaryBean[] aSummaryBeans) {
		this.summaryBeans = aSummaryBeans;

	}

	public ConclusionCacheManagementSummaryJob() {
		this.summaryBeans = PREngineProvider.getExec().getConclusionCache().getSummary();
	}

	/**
	 * An empty bean array still yields an object whose "summary" value is an empty array.
	 */
	@Override
	public JSONObject invokeOperation(NoInput aJobInput)
	{
		JSONObject cacheSummary = new JSONObject();
		JSONArray summary = new JSONArray();
		for (ConclusionSummaryBean summaryBean : summaryBeans)
		{

			JSONObject conclusionSummary = new JSONObject();
			conclusionSummary.put(TYPE_NAME, summaryBean.getTypeName());
			conclusionSummary.put(TYPE_ID, summaryBean.getTypeId());
			conclusionSummary.put(SIZE_ESTIMATE,
					String.valueOf(summaryBean.getSizeEstimate()));
			conclusionSummary.put(COUNT, String.valueOf(summaryBean.getCount()));
			conclusionSummary.put(PRUNE_AGE,
					String.valueOf(summaryBean.getPruneAtAge()));
			conclusionSummary.put(MIN_SIZE,
					String.valueOf(summaryBean.getAbsoluteMinSize()));
			conclusionSummary.put(PEAK_VALUE,
					String.valueOf(summaryBean.getHighWaterMark()));

			summary.add(conclusionSummary);

		}

		cacheSummary.put("summary", summary);
		return cacheSummary;

	}

}
