/*
 * Short-cuts a distinct-values report. When the index-table route applies, it builds a
 * DistinctQueryInfo from the report's applies-to class, first list field and row limit, and has
 * DistinctValuesRetriever write the values into the report's results page. It then throws
 * DistinctsExecutionSuccess so the normal query path stops. If the check says to skip, resolve
 * returns and the report runs as usual.
 */
package com.lanritec.belvarex.data.internal.rd.resolve;

import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.sqlapi.distinctretriever.DistinctValueUtils;
import com.lanritec.belvarex.data.internal.sqlapi.distinctretriever.DistinctValuesRetriever;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.model.DistinctQueryInfo;
import com.lanritec.belvarex.priv.database.sqlgen.model.ListField;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 * Serves a report that asks for cached distinct values of its single select field from the
 * distinct values index table. When the report qualifies (see
 * DistinctValueUtils.skipRoutingToIndexTable) the values are read into the report's results page
 * and DistinctsExecutionSuccess ends resolution, so the report's own query is not run; otherwise
 * the report is left as it is.
 */
public class DistinctsCacheResolver implements Resolver
{
	private static final String VERSION = ModuleVersion.register("$Id: DistinctsCacheResolver.java $");

	static final LogHelper oLog = new LogHelper(DistinctsCacheResolver.class);

	@Override
	public void resolve(ReportContent content, ParameterPage oParams, final PRThread requestor)
	{
		if (DistinctValueUtils.skipRoutingToIndexTable(content, requestor)) {
			return;
		}
		// Only the first list field is read; any other list fields play no part in the lookup.
		ListField field = content.getListFields().get(0);
		// The long row limit is cast to the int the builder takes.
		DistinctQueryInfo queryInfo = new DistinctQueryInfo.Builder()
				.className(content.getBasicInfo().getAppliesToClass())
				.property(field.getName())
				.propertyAlias(field.getColumnAlias())
				.maxRecords((int) content.getBasicInfo().getMaxRecords())
				.build();
		if (oLog.isDebugEnabled()) {
			oLog.debug("Reading distinct values of " + field.getName() + " from the index table");
		}
		new DistinctValuesRetriever().getDistinctValuesForProperty(queryInfo, content.getBasicInfo().getResultsPageName(), requestor);
		// Reached only after the retriever has returned without throwing, so a caller catching
		// this knows the retrieval step ran to its end.
		throw new DistinctsExecutionSuccess();
	}

	@Override
	public String getName()
	{
		return "DistinctsCache";
	}
}
