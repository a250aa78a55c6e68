/*
 * Holds an RDBMS report query after resolution: the report content, its query definition, a
 * collected list of execution alerts and a ready-to-run task. The constructor builds an
 * RDBMSExecutable from the logical executor, content, definition, parameters and thread, and
 * executable hands that task back. Slicing and the projection-field getters read or write the same
 * ReportContent instance that the task was given. Slice calls made before running the task
 * therefore act on the content the task holds.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.rdbms;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.rd.model.SlicingInfo;
import com.lanritec.belvarex.data.internal.rd.query.LogicalContentExecutor;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.datastore.alert.QueryExecutionAlert;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;
import com.lanritec.platform.datastore.query.model.ProjectionField;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * RDBMS-specific implementation of {@link ResolvedQuery}
 */
public class RDBMSResolvedQuery implements ResolvedQuery {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final ReportContent reportContent;

	private final QueryDefinition queryDefinition;

	private final Callable<ClipboardPage> executable;

	/**
	 * A mutable list fed by addAlert; callers see it only through the read-only view returned by
	 * getAlerts.
	 */
	private final Collection<QueryExecutionAlert> queryExecutionAlerts = Lists.newArrayList();

	public RDBMSResolvedQuery(
			final LogicalContentExecutor<ReportContent, ClipboardPage> logicalExecutor,
			final ReportContent reportContent,
			final QueryDefinition queryDefinition,
			final ParameterPage parameters,
			final PRThread thread
	) {
		this.reportContent = reportContent;
		this.queryDefinition = queryDefinition;
		executable = new RDBMSExecutable(logicalExecutor, reportContent, queryDefinition, parameters, thread);
	}

	@Override
	public Iterable<QueryExecutionAlert> getAlerts() {
		// The unmodifiable wrapper is a view, so alerts added after this call still appear through
		// it.
		return Collections.unmodifiableCollection(queryExecutionAlerts);
	}

	public void addAlert(QueryExecutionAlert queryExecutionAlert) {
		queryExecutionAlerts.add(queryExecutionAlert);
	}

	@Override
	public Optional<Callable<ClipboardPage>> executable() {
		// Always present for this query type, never empty.
		return Optional.of(executable);
	}

	@Override
	public QueryDefinition getQueryDefinition() {
		return queryDefinition;
	}

	@Override
	public void slice(int from, int count) {
		// Throws IllegalStateException when the object was constructed with null content. Only
		// count is range-checked here, not from. For example, slice(20, 10) stores SlicingInfo(20,
		// 10), while slice(0, 0) throws.
		Preconditions.checkState(reportContent != null);
		if (count <= 0) {
			throw new IllegalArgumentException("For RDBMS slice count cannot be zero or less.");
		}
		reportContent
				.setSlicingInfo(new SlicingInfo(from, count));
	}

	@Override
	public List<ProjectionField> getListFields() {
		return toQueryProjectionFields(reportContent.getListFields());
	}

	@Override
	public List<ProjectionField> getAggregateFields() {
		return toQueryProjectionFields(reportContent.getAggregateFields());
	}

	@Override
	public List<ProjectionField> getGroupFields() {
		return toQueryProjectionFields(reportContent.getGroupFields());
	}

	@Override
	public String getApplyingClass() {
		return reportContent.getBasicInfo().getAppliesToClass();
	}

	@Override
	public String getClassName() {
		return reportContent.getBasicInfo().getClassName();
	}

	@Override
	public Collection<Value> getPreparedValues() {
		return reportContent.getPreparedValues().values();
	}

	private List<ProjectionField> toQueryProjectionFields(Iterable<? extends com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField> fields) {
		// Copies only the name and label of each sqlgen field into a platform ProjectionField,
		// keeping the order. The returned list is immutable and is rebuilt on every call.
		return ImmutableList.copyOf(
				StreamSupport.stream(fields.spliterator(), false)
						.map(p -> new ProjectionField(p.getName(), p.getLabel()))
						.collect(Collectors.toList())
		);
	}

}
