/*
 * Turns lookup keys into SQL filter objects plus a logic string that combines them by name, for
 * either database queries (DB) or another target (RD) that uses property names directly. The
 * constructor picks one of two shapes. It builds a single IN filter when there is one group of
 * several single-key lookups with no blank values. Otherwise it builds one named filter per key
 * value, joined with AND within a lookup and OR between lookups. Results are computed once and
 * read through the getters.
 */
package com.lanritec.dsm.dnode.impl.dataset.database;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.lanritec.dsm.dnode.api.data.LookupKeys;
import com.lanritec.dsm.dnode.util.PropertyToColumnMap;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperationType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * A small util class to simplify the creation of {@link Filter filters} based on {@link LookupKeys}.
 */
public class FiltersFromLookupKeys {

	/**
	 * Filled once by the constructor; each filter's name is what the logic string refers to.
	 */
	private Collection<Filter> filters;
	private String logic;
	private final FilterType filterType;

	/**
	 * DB resolves properties to column names through the property-to-column map; RD uses property
	 * names as they are.
	 */
	public enum FilterType {
		DB, RD
	}

	/**
	 * Each constant supplies the matching operator and operation type, both set on the filters
	 * built for it.
	 */
	public enum Operator {

		EQ {
			@Override
			public OperatorType getOperatorType() {
				return OperatorType.EQ;
			}

			@Override
			public OperationType getOperationType() {
				return OperationType.EQ;
			};

		}, GT {
			@Override
			public OperatorType getOperatorType() {
				return OperatorType.GT;
			}

			@Override
			public OperationType getOperationType() {
				return OperationType.GT;
			}
		}, GTE {
			@Override
			public OperatorType getOperatorType() {
				return OperatorType.GTE;
			}

			@Override
			public OperationType getOperationType() {
				return OperationType.GTE;
			};
		};

		public abstract OperatorType getOperatorType();

		public abstract OperationType getOperationType();

	}

	/**
	 * RD needs no column map; all keys form one group compared with EQ.
	 */
	public static FiltersFromLookupKeys forRD(Collection<LookupKeys> lookupKeys) {
		return new FiltersFromLookupKeys(null, Collections.singletonList(lookupKeys), FilterType.RD, Collections.singletonList(Operator.EQ));
	}

	public static FiltersFromLookupKeys forDB(PropertyToColumnMap propertyToColumnMap,
			Collection<LookupKeys> lookupKeys) {
		return new FiltersFromLookupKeys(propertyToColumnMap, Collections.singletonList(lookupKeys), FilterType.DB, Collections.singletonList(Operator.EQ));
	}

	/**
	 * Each inner collection is one group, paired by position with one operator from the operator
	 * collection.
	 */
	public static FiltersFromLookupKeys forDBNested(PropertyToColumnMap propertyToColumnMap,
			Collection<Collection<LookupKeys>> lookupKeys, Collection<Operator> operator) {
		return new FiltersFromLookupKeys(propertyToColumnMap, lookupKeys, FilterType.DB, operator);
	}

	private FiltersFromLookupKeys(PropertyToColumnMap propertyToColumnMap,
			Collection<Collection<LookupKeys>> lookupKeys, FilterType filterType, Collection<Operator> operators) {
		this.filterType = filterType;
		PublicAPI tools = getTools();
		// Null or empty input gives an empty logic string and no filters.
		if (lookupKeys == null || lookupKeys.isEmpty()) {
			logic = "";
			filters = new ArrayList<>();
		} else if (lookupKeys.size() == 1 // only one list of lookup keys (no
											// OR)
				&& lookupKeys.iterator().next().size() > 1 // more than one
															// LookupKeys object
															// (otherwise it's
															// single key)
				&& lookupKeys.iterator().next().iterator().next().keys().length == 1) // only single key
																						// is
																						// implemented
		{
			// Example: lookups {id=1},{id=2},{id=3} take this branch and become one IN filter over
			// 1, 2 and 3.
			initWithSingleKey(tools, propertyToColumnMap, lookupKeys.iterator().next(), operators.iterator().next());
		} else { // otherwise build AND/OR logic over individual filters
			initWithMultipleKeys(tools, propertyToColumnMap, lookupKeys, operators);
		}
	}

	public Collection<Filter> getFilters() {
		return filters;
	}

	public Filter[] getFiltersArray() {
		return filters.toArray(new Filter[filters.size()]);
	}

	public String getLogic() {
		return logic;
	}

	/**
	 * Example for one group with lookups {a=1,b=x} and {a=2,b=""}: the logic becomes ((filter0 AND
	 * filter1) OR (filter2 AND (filter3_null OR filter3_empty))). The counter n numbers filters
	 * across all groups. A group count that differs from the operator count throws
	 * IllegalArgumentException.
	 */
	private void initWithMultipleKeys(PublicAPI tools, PropertyToColumnMap propToColMap, Collection<Collection<LookupKeys>> collectionOfLookupCollection, Collection<Operator> operators) {
		Preconditions.checkArgument(collectionOfLookupCollection.size() == operators.size() , "Number of operators not equal to number of lookups");
		this.filters = new ArrayList<>();
		String betweenOrKeys = "", betweenKeysInOrKeys = "", betweenValuesForSingleKey = "";
		int n = 0;
		StringBuilder sb = new StringBuilder();
		Iterator<Operator> it = operators.iterator();
		for (Collection<LookupKeys> lookupKeysCollection : collectionOfLookupCollection) {
			sb.append(betweenOrKeys).append("(");
			Operator operator = it.next();
			for (LookupKeys keys : lookupKeysCollection) {
				sb.append(betweenKeysInOrKeys).append("(");
				for (String key : keys) {
					String value = keys.get(key);
					String colName = key;
					if (filterType == FilterType.DB) {
						// An unmapped property fails with IllegalStateException that includes the
						// map's description.
						colName = propToColMap.getOrRefresh(tools, key);
						Preconditions.checkState(colName != null,
								"No mapping of property " + key + " to a database table column. "
										+ "Property-to-column map:" + propToColMap.getDescription());
					}
					String columnName = ensureDotPrefixed(StringUtils.unquote(colName));
					String logicText = "filter" + n++;
					// A blank value (null, empty or whitespace) becomes two filters, one for NULL
					// and one for an empty string, joined by OR.
					if (org.apache.commons.lang.StringUtils.isBlank(value)) {
						String logicTextNull = logicText + "_null";
						String logicTextEmpty = logicText + "_empty";
						filters.add(createFilter(logicTextNull, columnName, null, operator));
						filters.add(createFilter(logicTextEmpty, columnName, "", operator));
						logicText = "(" + logicTextNull + " OR " + logicTextEmpty + ")";
					} else {
						filters.add(createFilter(logicText, columnName, value, operator));
					}
					sb.append(betweenValuesForSingleKey).append(logicText);
					betweenValuesForSingleKey = " AND ";
				}
				sb.append(")");
				// Separators reset here so the next lookup starts with OR and its first key has no
				// leading AND.
				betweenKeysInOrKeys = " OR ";
				betweenValuesForSingleKey = "";
			}
			sb.append(")");
			betweenOrKeys = "AND";
			betweenKeysInOrKeys = "";
		}
		this.logic = sb.toString();
	}


	private void initWithSingleKey(PublicAPI tools, PropertyToColumnMap propToColMap,
			Collection<LookupKeys> multipleKeys, Operator operator) {
		final String filterName = "InFilter";
		// Overwritten when a blank value makes this method fall back to initWithMultipleKeys.
		this.logic = filterName;
		Multimap<String, String> valuesPerKey = extractValuesPerKey(multipleKeys);
		// All lookups must use the same single key; a different key name in any lookup throws
		// IllegalArgumentException.
		Preconditions.checkArgument(valuesPerKey.keySet().size() == 1, "Only keys of size 1 are supported");
		for (String v : valuesPerKey.values()) {
			// An IN list cannot match NULL, so any blank value sends the whole group to the
			// per-value filter form.
			if (org.apache.commons.lang.StringUtils.isBlank(v)) {
				initWithMultipleKeys(tools, propToColMap, Collections.singletonList(multipleKeys), Collections.singletonList(operator));
				return;
			}
		}
		String[] values = valuesPerKey.values().toArray(new String[valuesPerKey.values().size()]);
		String key = valuesPerKey.keySet().iterator().next();
		String colName = key;
		if (filterType == FilterType.DB) {
			colName = propToColMap.getOrRefresh(tools, key);
			Preconditions.checkState(colName != null,
					"No mapping of property " + key + " to a database table column. "
							+ "Property-to-column map: " + propToColMap.getDescription());
		}
		String columnNameWithDot = ensureDotPrefixed(StringUtils.unquote(colName));
		// The IN filter is named InFilter, matching the logic string; values keep the order of the
		// lookups, duplicates included.
		Filter inCond = NativeSQL.filter(filterName, columnNameWithDot, OperatorType.IN, values);
		inCond.setOperationType(operator.getOperationType());
		this.filters = Lists.newArrayList(inCond);
	}

	private Filter createFilter(String name, String columnNameWithDot, String value, Operator operator) {
		if (filterType == FilterType.RD) {
			Filter filter = new Filter();
			// The substring starts at the first dot, so the dot is kept; ".col" stays ".col".
			filter.getLeftOperand().setName(columnNameWithDot.substring(columnNameWithDot.indexOf('.')));
			filter.getRightOperand().setName(value == null ? "" : value);
			// A null value becomes an ISNULL check with an empty right operand, whatever the
			// operator.
			filter.setOperationType(value == null ? OperationType.ISNULL : operator.getOperationType());
			filter.setLogic(name);
			filter.setEchoName("");
			filter.setConvertedValue("");
			return filter;
		} else if (filterType == FilterType.DB) {
			Filter filter;
			if (value == null) {
				// Null values become ISNULL filters with an empty value; other values use the
				// operator's types.
				filter = NativeSQL.filter(name, columnNameWithDot, OperatorType.ISNULL, "", Boolean.TRUE);
				filter.setOperationType(OperationType.ISNULL);
			} else {
				filter = NativeSQL.filter(name, columnNameWithDot, operator.getOperatorType(), value, Boolean.TRUE);
				filter.setOperationType(operator.getOperationType());
			}
			return filter;
		} else {
			throw new IllegalStateException("Unknown dataset type");
		}

	}

	private PublicAPI getTools() {
		// Gives null when no thread context exists; only the DB column lookup passes tools on.
		return (ThreadContainer.get() != null) ? ThreadContainer.get().getPublicAPI() : null;
	}

	/**
	 * ArrayListMultimap keeps repeated values and their insertion order, so {id=1},{id=1} yields
	 * two entries under id.
	 */
	private Multimap<String, String> extractValuesPerKey(Collection<LookupKeys> multipleKeys) {
		ArrayListMultimap<String, String> valuesPerKey = ArrayListMultimap.<String, String> create();
		for (LookupKeys lookupKey : multipleKeys) {
			String[] keys = lookupKey.keys();
			for (int i = 0; i < keys.length; i++) {
				valuesPerKey.put(keys[i], lookupKey.get(keys[i]));
			}
		}
		return valuesPerKey;
	}

	private String ensureDotPrefixed(String value) {
		// Example: "col" becomes ".col", while ".col" is returned unchanged.
		return org.apache.commons.lang.StringUtils.startsWith(value, ".") ? value : "." + value;
	}

}
