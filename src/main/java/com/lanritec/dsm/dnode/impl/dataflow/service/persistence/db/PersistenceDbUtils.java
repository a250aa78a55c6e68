/*
 * Builds and runs native SQL for one persisted class, so callers can name clipboard properties
 * while the SQL uses the matching database columns. The constructor takes one snapshot of the
 * property-to-column map, and every projection, filter, insert and update field helper resolves
 * names through getColumn. Each builder factory starts from getNativeSQLBuilder with security
 * checks turned off and binds the class under a caller-supplied table alias. Callers then add
 * where clauses and a filterLogic expression that refers to filter labels. The execute methods
 * pass a finished builder to the engine's data layer and convert the returned rows, either all at
 * once, as a single value, or lazily in batches.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.persistence.db;

import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.lanritec.decision.dsm.strategy.clipboard.DSMPegaAPI;
import com.lanritec.dsm.dnode.api.stream.DataEmitter;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.dsm.dnode.util.NativeSQLBatchReader;
import com.lanritec.dsm.dnode.util.PropertyToColumnMap;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.data.internal.sqlapi.NativeSQLBuilderImpl;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.InsertField;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.priv.database.sqlgen.model.UpdateField;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.RuleSaveNotSupportedException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class PersistenceDbUtils {
	/**
	 * Persisted class name, used as the FROM target and as the target class of the insert, update
	 * and delete builders.
	 */
	private final String className;
	/**
	 * Immutable copy taken at construction, so later changes to the property mapping are not seen
	 * by this instance; its key set also defines the columns that selectAllBuilder reads.
	 */
	private final ImmutableMap<String, String> propertyToColumnMap;

	public PersistenceDbUtils(PublicAPI tools, String className) {
		this.className = className;
		this.propertyToColumnMap = ImmutableMap.copyOf(PropertyToColumnMap.create(tools, className).asMap());
	}

	/**
	 * Returns null for a property with no mapped column, and that null is passed on to whatever
	 * field or filter is built from it.
	 */
	String getColumn(String propertyName) {
		return propertyToColumnMap.get(propertyName);
	}

	ProjectionField projectionField(final String tableAlias, final String propertyName) {
		// Projects the column under the property name as its result name, so rows come back keyed
		// by property, not by column.
		return NativeSQL.field(tableAlias, getColumn(propertyName), propertyName);
	}

	ProjectionField[] projectionFields(final String tableAlias, final String... propertyNames) {
		final ProjectionField[] fields = new ProjectionField[propertyNames.length];
		for (int i = 0; i < propertyNames.length; i++) {
			fields[i] = projectionField(tableAlias, propertyNames[i]);
		}
		return fields;
	}

	/**
	 * Unlike the other aggregates, arguments is used as given with no column lookup, which lets
	 * selectCountAllBuilder pass the literal "*".
	 */
	ProjectionField count(final String tableAlias, final String nameToStoreResult, final String arguments) {
		return NativeSQL.aggregateField(AggregateType.COUNT, tableAlias, arguments, nameToStoreResult);
	}

	/**
	 * Sum and max store their result under the property name itself, so callers read the aggregate
	 * with the same key as a plain projection.
	 */
	ProjectionField sum(final String tableAlias, final String propertyName) {
		return NativeSQL.aggregateField(AggregateType.SUM, tableAlias, getColumn(propertyName), propertyName);
	}

	ProjectionField max(final String tableAlias, final String propertyName) {
		return NativeSQL.aggregateField(AggregateType.MAX, tableAlias, getColumn(propertyName), propertyName);
	}

	INativeSQLBuilder selectDistinctBuilder(final String tableAlias, final String... propertyNames) {
		return getNativeSQLBuilder().select(projectionFields(tableAlias, propertyNames))
				.distinct()
				.from(className, tableAlias);
	}

	INativeSQLBuilder getNativeSQLBuilder() {
		// Each call takes the builder from getInstance and switches its security checks off before
		// any clause is added; the cast requires that instance to be a NativeSQLBuilderImpl.
		final NativeSQLBuilderImpl builder = (NativeSQLBuilderImpl) NativeSQLBuilderImpl.getInstance();
		builder.setSecurityEnabled(false);
		return builder;
	}

	/**
	 * Counts all rows with COUNT(*) and stores the value under nameToStoreResult; executeCountAll
	 * reads it back by that same name.
	 */
	INativeSQLBuilder selectCountAllBuilder(final String tableAlias, final String nameToStoreResult) {
		return getNativeSQLBuilder().select(count(tableAlias, nameToStoreResult, "*"))
				.distinct()
				.from(className, tableAlias);
	}

	/**
	 * Maps each property through PropertyToProjection, which produces the same fields as
	 * projectionFields, and hands them to the projection overload below.
	 */
	public INativeSQLBuilder selectBuilder(final String tableAlias, final String... propertyNames) {
		final ProjectionField[] projections = Arrays.stream(propertyNames)
				.map(new PropertyToProjection(tableAlias)::apply)
				.toArray(ProjectionField[]::new);
		return selectBuilder(tableAlias, projections);
	}

	INativeSQLBuilder selectBuilder(final String tableAlias, final ProjectionField... projections) {
		return getNativeSQLBuilder().select(projections)
				.from(className, tableAlias);
	}

	INativeSQLBuilder selectSumBuilder(final String tableAlias, final String propertyName) {
		return getNativeSQLBuilder().select(sum(tableAlias, propertyName))
				.from(className, tableAlias);
	}

	INativeSQLBuilder selectCountDistinctBuilder(final String tableAlias, final String propertyName) {
		ProjectionField countField = NativeSQL.aggregateField(AggregateType.COUNTDISTINCT, tableAlias,
				getColumn(propertyName), propertyName);
		return getNativeSQLBuilder().select(countField)
				.from(className, tableAlias);
	}

	/**
	 * Selects every mapped property of the class, in the key order of the copied map.
	 */
	public INativeSQLBuilder selectAllBuilder(final String tableAlias) {
		ProjectionField[] projections = propertyToColumnMap.keySet()
				.stream()
				.map(new PropertyToProjection(tableAlias)::apply)
				.toArray(ProjectionField[]::new);
		return getNativeSQLBuilder().select(projections).from(className, tableAlias);
	}

	/**
	 * The checked RuleSaveNotSupportedException is rethrown unchecked through
	 * Throwables.propagate, so callers that chain builder calls need no try block; the update and
	 * delete builders do the same.
	 */
	INativeSQLBuilder getInsertBuilder() {
		try {
			return getNativeSQLBuilder().insertIntoClass(className);
		} catch (RuleSaveNotSupportedException e) {
			throw Throwables.propagate(e);
		}
	}

	InsertField insert(final String propertyName, final String value) {
		return NativeSQL.insertFieldWithValue(getColumn(propertyName), value);
	}

	/**
	 * The label is the name by which a later filterLogic expression refers to this condition, as
	 * in filterLogic("pyRunID AND pyVersion").
	 */
	public Filter equalFilter(String label, String propertyName, String value) {
		return NativeSQL.filter(label, getColumn(propertyName), OperatorType.EQ, value, true);
	}

	public Filter likeFilter(String label, String propertyName, String value) {
		return NativeSQL.filter(label, getColumn(propertyName), OperatorType.LIKE, value, true);
	}

	/**
	 * Uses the property name as the label, so the filterLogic expression must name the property
	 * itself, as in filterLogic("pyRunID").
	 */
	public Filter equalFilter(String propertyName, String value) {
		return equalFilter(propertyName, propertyName, value);
	}

	public Filter likeFilter(String propertyName, String value) {
		return likeFilter(propertyName, propertyName, value);
	}

	public Filter greaterThanFilter(final String propertyName, final String value) {
		return NativeSQL.filter(propertyName, getColumn(propertyName), OperatorType.GT, value, true);
	}

	public Filter greaterThanOrEqualFilter(final String propertyName, final String value) {
		return NativeSQL.filter(propertyName, getColumn(propertyName), OperatorType.GTE, value, true);
	}

	public Filter lessThanOrEqualFilter(final String propertyName, final String value) {
		return NativeSQL.filter(propertyName, getColumn(propertyName), OperatorType.LTE, value, true);
	}

	Filter lessThanFilter(final String propertyName, final String value) {
		return NativeSQL.filter(propertyName, getColumn(propertyName), OperatorType.LT, value, true);
	}

	/**
	 * The whole varargs array goes to NativeSQL.filter as the value list, and the property name
	 * doubles as the label.
	 */
	public Filter inFilter(String propertyName, String... values) {
		return NativeSQL.filter(propertyName, getColumn(propertyName), OperatorType.IN, values);
	}

	public Filter notInFilter(String propertyName, String... values) {
		return NativeSQL.filter(propertyName, getColumn(propertyName), OperatorType.NOTIN, values);
	}

	Filter isNullFilter(String propertyName) {
		return isNullFilter(propertyName, propertyName);
	}

	Filter isNullFilter(String label, String propertyName) {
		return NativeSQL.filter(label, getColumn(propertyName), OperatorType.ISNULL, "", true);
	}

	Filter isNullFilter(String label, String propertyName, String value) {
		return NativeSQL.filter(label, getColumn(propertyName), OperatorType.ISNULL, value, true);
	}

	Filter isNotNullFilter(String propertyName) {
		return NativeSQL.filter(propertyName, getColumn(propertyName), OperatorType.ISNOTNULL, "", true);
	}

	/**
	 * Refers to a sub-query by its alias instead of a column, so no property lookup takes place.
	 */
	Filter existsFIlter(String filterName, String subQueryAlias) {
		return NativeSQL.filterWithExists(filterName, subQueryAlias);
	}

	public UpdateField update(String propertyName, String newValue) {
		return NativeSQL.updateField(getColumn(propertyName), newValue);
	}

	INativeSQLBuilder getUpdateBuilder() {
		try {
			return getNativeSQLBuilder().updateInClass(className);
		} catch (RuleSaveNotSupportedException e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * This overload passes a prefix to updateInClass; RuntimeDataDbPersistence passes the same
	 * alias that it writes into its Add expressions.
	 */
	INativeSQLBuilder getUpdateBuilder(String prefix) {
		try {
			return getNativeSQLBuilder().updateInClass(className, prefix);
		} catch (RuleSaveNotSupportedException e) {
			throw Throwables.propagate(e);
		}
	}

	INativeSQLBuilder getDeleteBuilder() {
		try {
			return getNativeSQLBuilder().deleteFromClass(className);
		} catch (RuleSaveNotSupportedException e) {
			throw Throwables.propagate(e);
		}
	}

	<T> T executeSelectWithSingleResult(final PublicAPI tools,
			final INativeSQLBuilder builder,
			final Function<StringMap, T> function) {
		// Only the first row is converted and any further rows are ignored; a null or empty result
		// returns null without calling the function.
		List<StringMap> results = PREngineProvider.getData().executeNativeSQL(builder, tools.getThread());
		if (results != null && !results.isEmpty()) {
			return function.apply(results.get(0));
		}
		return null;
	}

	public <T> List<T> executeSelect(final PublicAPI tools,
			final INativeSQLBuilder builder,
			final Function<StringMap, T> function) {
		// Converts every row in order; with no rows it returns an empty immutable list, never
		// null.
		final List<StringMap> results = PREngineProvider.getData().executeNativeSQL(builder, tools.getThread());
		if (results != null && !results.isEmpty()) {
			return results.stream()
					.map(function::apply)
					.collect(Collectors.toList());
		}
		return ImmutableList.of();
	}

	<T> DataObservable<T> executeSelectInBatch(final INativeSQLBuilder builder,
			final Function<ClipboardPage, T> function) {

		// Nothing runs here: the query runs only when the returned observable emits, once per emit
		// call, using the tools passed at that time.
		return DataObservables.create(new DataEmitter<T>() {
			@Override
			public void emit(PublicAPI tools, DataSubscriber<T> subscriber) {
				// The batch reader always gets a DSMPegaAPI: tools that already are one are used
				// as they are, and any other tools are wrapped as a PegaAPI.
				final PublicAPI dsmTools = (tools instanceof DSMPegaAPI) ? tools : new DSMPegaAPI((PegaAPI) tools);
				final NativeSQLBatchReader reader = new NativeSQLBatchReader(dsmTools, (NativeSQLBuilder) builder,
						className);
				try {
					// Stops early once the subscriber unsubscribes, so unread batches are never
					// fetched; each page is converted by function before it reaches onNext.
					while (subscriber.isSubscribed() && reader.hasNext()) {
						subscriber.onNext(tools, function.apply(reader.next()));
					}
				} finally {
					// Runs even when reading, conversion or onNext throws; the exception then
					// propagates and onCompleted is skipped.
					reader.release();
				}
				// Reached whenever the loop ends normally, including when it ended because the
				// subscriber unsubscribed.
				subscriber.onCompleted(tools);
			}
		});
	}

	long executeCountAll(final PublicAPI tools,
			final INativeSQLBuilder builder,
			final String nameToGetResults) {
		// When no row matches, executeSelectWithSingleResult returns null, and that null becomes 0
		// here.
		final Long count = executeSelectWithSingleResult(tools, builder,
				new PersistenceDbUtilsClosure2(this, nameToGetResults));
		return count == null ? 0L : count.longValue();
	}

	/**
	 * Runs the statement and discards any rows it returns, as the insert path does.
	 */
	void executeBuilder(final PublicAPI tools, final INativeSQLBuilder builder) {
		PREngineProvider.getData().executeNativeSQL(builder, tools.getThread());
	}

	int executeUpdate(final PublicAPI tools, final INativeSQLBuilder builder) {
		final List<StringMap> results = PREngineProvider.getData().executeNativeSQL(builder, tools.getThread());
		if (results != null && !results.isEmpty()) {
			// The affected-row count comes back as the string pxResultCount in the first row; for
			// example, "1" means one row changed, and compareAndSwap treats any value above 0 as
			// success.
			return Integer.parseInt(results.get(0).getString("pxResultCount"));
		}
		return 0;
	}

	/**
	 * Adapts projectionField to a Guava Function bound to one table alias, so the select builders
	 * can map property names to projections in a stream through apply.
	 */
	private class PropertyToProjection implements Function<String, ProjectionField> {
		private final String tableAlias;

		PropertyToProjection(final String tableAlias) {
			this.tableAlias = tableAlias;
		}

		@Override
		@Nullable
		public ProjectionField apply(@Nullable final String input) {
			return projectionField(tableAlias, input);
		}
	}
}
