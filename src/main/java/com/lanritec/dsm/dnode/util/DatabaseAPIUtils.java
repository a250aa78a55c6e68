package com.lanritec.dsm.dnode.util;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Maps;
import com.lanritec.dsm.dnode.api.data.LookupKeys;
import com.lanritec.dsm.dnode.impl.dataset.database.FiltersFromLookupKeys;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.data.internal.sqlapi.NativeSQLBuilderImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.SortType;
import com.lanritec.belvarex.priv.database.sqlgen.model.ListField;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseAPIUtils {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final Logger log = LoggerFactory.getLogger(DatabaseAPIUtils.class);
	private static final String TABLE_ALIAS = "A";
	/**
	 * Mappings are cached per class name for ten minutes after they are built, so column changes
	 * made after a load are only seen after expiry or through getOrRefresh.
	 */
	private static final Cache<String, PropertyToColumnMap> PROPERTY_COLUMN_MAP = CacheBuilder.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build();

	private DatabaseAPIUtils() {
		// class is not instantiatable
	}

	/**
	 * @param tools PublicAPI tools of the current requestor
	 * @param className the class to retrieve information about
	 *
	 * @return whether the provided class is mapped to an external table (is on an external database)
	 */
	public static boolean isMappedToExternalTable(PublicAPI tools, String className) {
		try {
			return tools.getDatabase().getClassDef(className).isMappedToExternalTable();
		} catch (DatabaseException e) {
			// The log text says the class is assumed internal, and the false return matches it. A
			// lookup failure is never propagated to the caller.
			log.debug("Could not evaluate if class is mapped internal table, assuming that it is", e);
			return false;
		}
	}

	/**
	 * @param tools PublicAPI tools of the current requestor
	 * @param className the class to retrieve the metadata for
	 *
	 * @return a new empty NativeSqlBuilder including the From the given className to table and all mapped properties.
	 */
	public static NativeSQLBuilder createSelectStarBuilder(PublicAPI tools, String className) {
		return createSelectStarBuilder(className, getPropertyToColumnMap(tools, className));
	}

	/**
	 * @param tools PublicAPI tools of the current requestor
	 * @param className the class to retrieve the metadata for
	 * @param propertiesToRetrieve filters the builder to only contain the properties as mapped columns
	 *
	 * @return a new empty NativeSqlBuilder including the From the given className to table and the mapped requested properties, and any primary key of the table which was not specified.
	 */
	public static NativeSQLBuilder createSelectStarBuilder(PublicAPI tools, String className, String... propertiesToRetrieve) {
		PropertyToColumnMap mapping = getPropertyToColumnMap(tools, className);
		Map<String, String> newMap = new HashMap<>();

		// Properties with no mapped column, even after a refresh, are dropped silently rather than
		// rejected.
		for (String property : propertiesToRetrieve) {
			String column = mapping.getOrRefresh(tools, property);
			if (column != null) {
				newMap.put(property, column);
			}
		}

		// Primary key entries are added so that every row stays identifiable. A key already
		// selected under another property name is not added a second time.
		List<String> primaryKey = mapping.getPrimaryKeyProperties();
		for (String key : primaryKey) {
			// The check runs against the mapped column values, not against property names, so the
			// key's mapped column is looked up and compared.
			String keyColumn = mapping.getOrRefresh(tools, key);
			if (!newMap.values().contains(keyColumn)) {
				newMap.put(key, keyColumn);
			}
		}

		PropertyToColumnMap newMapping = PropertyToColumnMap.create(newMap, primaryKey);
		// An empty result means no property resolved and there is no primary key. In that case it
		// falls back to selecting every mapped property instead of an empty projection.
		if (newMapping.size() > 0) {
			mapping = newMapping;
		}
		return createSelectStarBuilder(className, mapping);
	}

	/**
	 * @param className the class to retrieve the metadata for
	 * @param propertyToColumnMap the 1-to-1 mapping of properties to their corresponding columns in the table
	 *
	 * @return a new empty NativeSqlBuilder including the From the given className to table and all mapped properties.
	 */
	public static NativeSQLBuilder createSelectStarBuilder(String className, PropertyToColumnMap propertyToColumnMap) {
		return getBuilderFromPropertyMapping(className, propertyToColumnMap);
	}

	/**
	 * @param tools PublicAPI tools of the current requestor
	 * @param className the class to retrieve the metadata for
	 * @param properties filters the builder to only contain the properties as mapped columns
	 *
	 * @return a new empty distinct NativeSqlBuilder including the From the given className to table and the mapped requested properties.
	 */
	public static NativeSQLBuilder createDistinctSelect(PublicAPI tools, String className, Set<String> properties) {
		PropertyToColumnMap propertyToColumnMap = getPropertyToColumnMap(tools, className);
		// Properties that are not in the class mapping are ignored. An empty properties set gives
		// a DISTINCT with no projected columns.
		Map<String, String> filteredPropertyToColumnMap = Maps.filterKeys(propertyToColumnMap.asMap(), new DatabaseAPIUtilsClosure(properties));
		return (NativeSQLBuilder) getBuilderFromPropertyMapping(className, PropertyToColumnMap.create(filteredPropertyToColumnMap, propertyToColumnMap.getPrimaryKeyProperties())).distinct();
	}

	/**
	 * If queryBuilder already has filters and a matching filter logic string, then this method creates a filter logic combining the existing one and a lookup key filters.
	 * @param queryBuilder builder with or without filters
	 * @param propertyToColumnMap the 1-to-1 mapping of properties to their corresponding columns in the table
	 * @param lookupKeyCollections collection of lookup keys
	 * @param operators operator used to compare lookup keys
	 *
	 * @return builder with set filters depending on the lookup keys provided
	 */
	public static NativeSQLBuilder setWhereConditions(NativeSQLBuilder queryBuilder, PropertyToColumnMap propertyToColumnMap, Collection<Collection<LookupKeys>> lookupKeyCollections, Collection<FiltersFromLookupKeys.Operator> operators) {
		// A null or empty collection leaves the builder untouched, with no filters and no change
		// to its filter logic.
		if (lookupKeyCollections != null && !lookupKeyCollections.isEmpty()) {
			FiltersFromLookupKeys filters = FiltersFromLookupKeys.forDBNested(propertyToColumnMap, lookupKeyCollections, operators);
			String existingLogic = queryBuilder.getRuntimeFilterLogic();
			if (StringUtils.isNotBlank(existingLogic)) {
				// Both sides are parenthesised so that OR inside either expression cannot bind
				// across the AND. For example, "1 OR 2" combined with "3" gives "(1 OR 2) AND
				// (3)".
				existingLogic = "(" + existingLogic + ") AND (" + filters.getLogic() + ")";
			} else {
				existingLogic = filters.getLogic();
			}
			return (NativeSQLBuilder) queryBuilder.where(filters.getFiltersArray()).filterLogic(existingLogic);
		}
		return queryBuilder;
	}

	/**
	 * If queryBuilder already has filters and a matching filter logic string, then this method creates a filter logic combining the existing one and a lookup key filters.
	 * @param queryBuilder builder with or without filters
	 * @param lookupKeys collection of lookup keys
	 * @param propertyToColumnMap the 1-to-1 mapping of properties to their corresponding columns in the table
	 *
	 * @return builder with set filters depending on the lookup keys provided
	 */
	public static NativeSQLBuilder setWhereConditions(NativeSQLBuilder queryBuilder, final Collection<LookupKeys> lookupKeys, PropertyToColumnMap propertyToColumnMap) {
		return setWhereConditions(queryBuilder, propertyToColumnMap, Collections.singletonList(lookupKeys), Collections.singletonList(FiltersFromLookupKeys.Operator.EQ));
	}

	/**
	 * If queryBuilder already has filters and a matching filter logic string, then this method creates a filter logic combining the existing one and a lookup key filters.
	 * @param queryBuilder builder with or without filters
	 * @param lookupKey a single lookup key
	 * @param propertyToColumnMap the 1-to-1 mapping of properties to their corresponding columns in the table
	 *
	 * @return builder with set filters depending on the lookup keys provided
	 */
	public static NativeSQLBuilder setWhereConditions(NativeSQLBuilder queryBuilder, LookupKeys lookupKey, PropertyToColumnMap propertyToColumnMap) {
		return setWhereConditions(queryBuilder, Collections.singletonList(lookupKey), propertyToColumnMap);
	}

	/**
	 * @param tools PublicAPI tools of the current requestor
	 * @param queryBuilder query builder to which to add the order condition
	 * @param orderByProperties list of propoerties on which the list should be ordered
	 * @param propertyToColumnMap the 1-to-1 mapping of properties to their corresponding columns in the table
	 *
	 * @return a new query builder including order by conditions depending on the input orderByProperties
	 */
	public static NativeSQLBuilder setOrderBy(PublicAPI tools, NativeSQLBuilder queryBuilder, List<String> orderByProperties, PropertyToColumnMap propertyToColumnMap) {
		// Every order-by column is sorted ascending. There is one sort type per property, at the
		// same index as its projection field.
		SortType[] sortTypes = new SortType[orderByProperties.size()];
		// A LinkedHashMap keeps the caller's order, so the first property is the primary sort key.
		// Duplicate properties collapse to their first position, but the sort type array still has
		// the full list size.
		Map<String, String> keysToColumnsInOriginalOrder = new LinkedHashMap<>();
		for (int i = 0; i < orderByProperties.size(); ++i) {
			sortTypes[i] = SortType.ASC;
			String key = orderByProperties.get(i);
			// A property with no column is skipped, so it produces no projection field.
			String column = propertyToColumnMap.getOrRefresh(tools, key);
			if (column != null) {
				keysToColumnsInOriginalOrder.put(key, column);
			}
		}
		PropertyToColumnMap filteredPropertiesToColumnMap = PropertyToColumnMap.create(keysToColumnsInOriginalOrder, propertyToColumnMap.getPrimaryKeyProperties());
		ProjectionField[] orderByProjectionFields = generateProjectionFields(filteredPropertiesToColumnMap);
		return (NativeSQLBuilder) queryBuilder.orderBy(sortTypes, orderByProjectionFields);
	}

	private static NativeSQLBuilder getBuilderFromPropertyMapping(String className, PropertyToColumnMap propertyToColumnMap) {
		// Every projection is prefixed with the same alias that the FROM clause uses, so the two
		// must stay in step.
		ProjectionField[] projections = generateProjectionFields(propertyToColumnMap);
		NativeSQLBuilder builder = (NativeSQLBuilder) NativeSQLBuilderImpl.getInstance();
		builder
				.select(projections)
				.from(className, TABLE_ALIAS);
		return builder;
	}

	private static ProjectionField[] generateProjectionFields(PropertyToColumnMap propertyToColumnMap) {
		// The array is sized up front from size(), so the entry set must have exactly that many
		// entries, or the fill below fails or leaves trailing nulls.
		ProjectionField[] projections = new ProjectionField[propertyToColumnMap.size()];
		int i = 0;
		for (Iterator<Map.Entry<String, String>> iterator = propertyToColumnMap.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, String> entry = iterator.next();
			ProjectionField field = new ListField(entry.getValue(), entry.getKey());
			field.setPrefix(TABLE_ALIAS);
			field.setColumnName(entry.getValue());
			field.setColumnAlias(entry.getKey());
			projections[i++] = field;
		}
		return projections;
	}

	public static PropertyToColumnMap getPropertyToColumnMap(final PublicAPI tools, final String className) {
		try {
			// The loader runs only on a cache miss, and it runs with the tools of whichever
			// requestor missed first. Its failures arrive wrapped in ExecutionException.
			return PROPERTY_COLUMN_MAP.get(className, new Callable<PropertyToColumnMap>() {
				@Override
				public PropertyToColumnMap call() throws Exception {
					return PropertyToColumnMap.create(tools, className);
				}
			});
		} catch (ExecutionException e) {
			// Unchecked failures from the loader come out as Guava's UncheckedExecutionException
			// rather than reaching this catch.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Pega returns a special value when retrieving an SQL null over a JDBC Integer.
	 */
	public static boolean isSqlNull(Serializable value) {
		// An Integer 0 is treated as SQL null, so a real stored 0 cannot be told apart from null
		// here.
		return value instanceof Integer && ((Integer) value).intValue() == 0;
	}
}
