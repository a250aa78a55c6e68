/*
 * Translates names between application properties and stored columns through one bidirectional
 * map. The forward direction turns queries, group-by levels and records into column terms. The
 * inverse direction turns query results, possible values and stored records back. Lookups fall
 * back to the name itself when the map has no entry, so names it does not know pass through
 * unchanged. Because the map is a Guava ImmutableBiMap, each property pairs with exactly one
 * column, which keeps the two directions consistent.
 */
package com.lanritec.decision.vbd.prpcconfig.impl;

import com.google.common.collect.ImmutableBiMap;
import com.lanritec.decision.vbd.client.PossibleValues;
import com.lanritec.decision.vbd.client.VBDRecord;
import com.lanritec.decision.vbd.prpcconfig.AppAttributeMapping;
import com.lanritec.decision.vbd.query.Query;
import com.lanritec.decision.vbd.query.QueryResult;
import com.lanritec.decision.vbd.query.impl.GroupByLevels;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps the properties an application uses to the columns of interaction history that VBD stores
 * ("raw" names), both ways. Names the mapping does not know pass unchanged.
 */
final class AppAttributeMappingImpl implements AppAttributeMapping {

	private static final long serialVersionUID = 1L;

	private final ImmutableBiMap<String, String> appPropertyToColumn;
	private final String[] appMeasurements;

	AppAttributeMappingImpl(ImmutableBiMap<String, String> appPropertyToColumn, String[] appMeasurements) {
		this.appPropertyToColumn = appPropertyToColumn;
		// Cloned here and again in getAppMeasurements, so neither the caller's array nor the
		// callers of the getter can change the stored measurements.
		this.appMeasurements = appMeasurements.clone();
	}

	@Override
	public GroupByLevels[] convertGroupByLevelsToRaw(final GroupByLevels[] levels) {
		// Keeps each dimension name as it is and translates only the level names; for example,
		// levels [a, b] with only a mapped to col_a become [col_a, b].
		GroupByLevels[] raw = new GroupByLevels[levels.length];
		for (int i = 0; i < levels.length; i++) {
			raw[i] = new GroupByLevels(levels[i].getDimension(), toRaw(levels[i].getLevels()));
		}
		return raw;
	}

	@Override
	public PossibleValues convertRawPossibleValues(PossibleValues inValues) {
		PossibleValues values = new PossibleValues();
		// The values are copied unchanged; only the level names are turned back into application
		// names.
		for (String level : inValues.getLevels()) {
			for (String value : inValues.getValues(level)) {
				values.addValue(toApp(level), value);
			}
		}
		return values;
	}

	@Override
	public QueryResult convertRawQueryResult(QueryResult rawQueryResult) {
		// Uses the inverse map, so column names become property names, and names without an entry
		// are left as they are.
		return rawQueryResult.withRenamedProperties(appPropertyToColumn.inverse());
	}

	@Override
	public Query convertQueryToRaw(final Query query) {
		// The LinkedHashMap keeps the original order of the filters; only the keys are translated,
		// and the value sets are the same objects as in the original query.
		Map<String, Set<String>> filters = new LinkedHashMap<>();
		for (Map.Entry<String, Set<String>> filter : query.getFilters().entrySet()) {
			filters.put(toRaw(filter.getKey()), filter.getValue());
		}
		List<GroupByLevels> groupBy = query.getGroupBy();
		// The collection name and the time range carry over unchanged.
		return new Query(query.getCollectionName(), convertGroupByLevelsToRaw(groupBy.toArray(new GroupByLevels[0])),
		        toRaw(query.getMeasurements()).toArray(new String[0]), query.getTimeRange(), filters);
	}

	@Override
	public VBDRecord convertVBDRecordsToRaw(final VBDRecord record) {
		return record.withRenamedValues(appPropertyToColumn);
	}

	@Override
	public VBDRecord convertRawToVBDRecords(VBDRecord rawRecord) {
		return rawRecord.withRenamedValues(appPropertyToColumn.inverse());
	}

	@Override
	public String getIHColumn(String propertyName) {
		// Unlike toRaw, this returns null for an unknown property instead of the name itself;
		// getAppProperty behaves the same way in the other direction.
		return appPropertyToColumn.get(propertyName);
	}

	@Override
	public String getAppProperty(String ihColumnName) {
		return appPropertyToColumn.inverse().get(ihColumnName);
	}

	@Override
	public boolean containsAppProperty(String appProperty) {
		return appPropertyToColumn.containsKey(appProperty);
	}

	@Override
	public String[] getAppMeasurements() {
		return appMeasurements.clone();
	}

	/**
	 * Falls back to the name itself, so a property without a mapping is used as the column name.
	 */
	private String toRaw(String appProperty) {
		String column = appPropertyToColumn.get(appProperty);
		return column == null ? appProperty : column;
	}

	private List<String> toRaw(List<String> appProperties) {
		List<String> raw = new ArrayList<>(appProperties.size());
		for (String property : appProperties) {
			raw.add(toRaw(property));
		}
		return raw;
	}

	private String toApp(String column) {
		String property = appPropertyToColumn.inverse().get(column);
		return property == null ? column : property;
	}
}
