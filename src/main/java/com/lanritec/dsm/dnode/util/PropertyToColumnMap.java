/*
 * Maps property names to database column names for a class, together with the ordered primary-key
 * properties. The mapping is built by refresh from the class's external mapping plus columns
 * resolved through the dictionary, and is kept in an immutable MapHolder behind an
 * AtomicReference. getOrRefresh rebuilds the holder when a property is missing, so readers always
 * see one complete mapping rather than a partly updated one. Maps created from a plain Map have no
 * class name and are never refreshed.
 */
package com.lanritec.dsm.dnode.util;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.lanritec.decision.dsm.util.PRDatabaseUtils;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryCacheImpl;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoConclusionImpl;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyToColumnMap {

	private static final Logger log = LoggerFactory.getLogger(PropertyToColumnMap.class);

	private final String className;
	/**
	 * The whole holder is replaced on refresh, so the mapping, primary key and description always
	 * come from the same build.
	 */
	private final AtomicReference<MapHolder> mapHolder;

	private PropertyToColumnMap(Map<String, String> propertyToColumnMap, List<String> keys) {
		this(propertyToColumnMap, keys, null);
	}

	private PropertyToColumnMap(Map<String, String> propertyToColumnMap, List<String> keys, String className) {
		this.className = className;
		this.mapHolder = new AtomicReference<>(new MapHolder(propertyToColumnMap, keys));
	}

	private PropertyToColumnMap(MapHolder mapHolder, String className) {
		this.mapHolder = new AtomicReference<>(mapHolder);
		this.className = className;
	}

	public static PropertyToColumnMap create(PublicAPI tools, String className) {
		return buildPropertyToColumnMap(tools, className);
	}

	/**
	 * No class name is stored, so getOrRefresh can never rebuild this map.
	 */
	public static PropertyToColumnMap create(Map<String, String> propertyToColumnMap, List<String> keys) {
		return new PropertyToColumnMap(propertyToColumnMap, keys);
	}

	public String get(String property) {
		return mapHolder.get().propertyToColumnMap.get(property);
	}

	/**
	 * Looks for property to given column mapping. In case it's not found tries to refresh the map.
	 * @param tools engine API
	 * @param property property for which to find mapping
	 * @return column name for given property or null in case no mapping could be found after refreshing
	 */
	public String getOrRefresh(PublicAPI tools, String property) {
		String columnName = mapHolder.get().propertyToColumnMap.get(property);
		// A property that is still absent after refreshing triggers a full rebuild on every later
		// lookup.
		if (columnName == null && className != null && tools != null) {
			mapHolder.set(refresh(tools, className));
			// Reads the reference again after the set; a concurrent refresh may have swapped in
			// another holder in between.
			columnName = mapHolder.get().propertyToColumnMap.get(property);
		}
		return columnName;
	}

	public String getDescription() {
		return mapHolder.get().description;
	}

	private static MapHolder refresh(PublicAPI tools, String className) {
		// Copied into a mutable map so dictionary-derived columns can be added; entries from this
		// external mapping always take precedence.
		Map<String, String> classMapping = new HashMap<>(PRDatabaseUtils.getPropertyToColumnMap(tools, className));
		Set<String> columnsInUse = new HashSet<>();
		List<String> primaryKeyProperties = new ArrayList<>();

		for (String value : classMapping.values()) {
			// Lowercased so a column is treated as taken regardless of case.
			columnsInUse.add(value.toLowerCase());
		}

		StringBuilder description = new StringBuilder("Reading table mapping for class ["+className+"]");
		try {
			//get the primary keys for the class (see EngineClassDefinition.I.getPrimaryKeys)
			//get the columns used by the class, see EngineClassDefinition.I#getColumnsInTable
			//For a column, find the property using DictionaryCache.getPropertyInfoConclusion
			EngineClassDefinition.I classDefinition = PREngineProvider.getData().getClass(className);
			if (classDefinition == null) {
				// Without a class definition only the external mapping is used and the primary-key
				// list is empty.
				return new MapHolder(classMapping, primaryKeyProperties, description.toString());
			}

			List<Column> orderedPrimaryKeyColumns = classDefinition.getPrimaryKeys();
			Collection<Column> tableInfo = classDefinition.getColumnsInTable();

			for (Column column : tableInfo) {
				String columnName = column.getName();
				if (columnName != null) {
					PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(columnName);
					if (conclusion != null) {
						String propertyName = conclusion.getPropertyName(TenantIdentifier.oDefaultShared,
								className,
								(EngineDictionary.I) tools.getDictionary());
						if (propertyName == null) {
							// Falls back to the raw column name so the column still gets a
							// mapping.
							propertyName = columnName;
							description.append("Property name not found in conclusion for column [").append(columnName)
									.append("]. Using raw column name").append("\n");
						} else {
							description.append("Property name [").append(propertyName)
									.append("] found for column [").append(columnName)
									.append("]").append("\n");
						}
						// Adds only when the property is unmapped and the column is unused; e.g.
						// an external mapping to PYID blocks a table column pyid. Short-circuiting
						// means a column is not marked used when its property was already mapped.
						if (!classMapping.containsKey(propertyName) && columnsInUse.add(columnName.toLowerCase())) {
							classMapping.put(propertyName, columnName);
						} else {
							description.append("Property name not found in conclusion for column [")
									.append(columnName)
									.append("]").append("\n");
						}
					} else {
						description.append("Did not find conclusion for column  [").append(columnName).append("]")
								.append("\n");
					}
				}
			}

			// Keeps the class definition's primary-key order, translated to property names.
			primaryKeyProperties = getPrimaryKeyProperties(classMapping, orderedPrimaryKeyColumns.stream()
					.map(Column::getName)
					.collect(Collectors.toList()));
		} catch (Throwable e) {
			String message = "Unable to get property to column mapping using dictionary, will fall back to class external mapping";
			log.error(message, e);
			description.append(message);
		}
		return new MapHolder(classMapping, primaryKeyProperties, description.toString());
	}

	public Map<String,String> asMap() {
		// Returns a mutable copy, so callers' changes never reach the shared holder.
		return new HashMap<>(mapHolder.get().propertyToColumnMap);
	}

	public List<String> getPrimaryKeyProperties() {
		return mapHolder.get().primaryKey;
	}

	public int size() {
		return mapHolder.get().propertyToColumnMap.size();
	}

	public ImmutableSet<Map.Entry<String, String>> entrySet() {
		return mapHolder.get().propertyToColumnMap.entrySet();
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("propertyToColumnMap", mapHolder.get().propertyToColumnMap).toString();
	}

	private static PropertyToColumnMap buildPropertyToColumnMap(PublicAPI tools, String className) {
		MapHolder mapHolder = refresh(tools, className);
	    return new PropertyToColumnMap(mapHolder, className);
	}

	/**
	 * Columns with no mapped property are logged and dropped, so the result may be shorter than
	 * the key column list.
	 */
	private static List<String> getPrimaryKeyProperties(Map<String, String> classMapping, List<String> primaryKeyColumns) {
		List<String> primaryKeyPropertyList = new ArrayList<>();
		for (String columnName : primaryKeyColumns) {
			String primaryKeyProperty = getPropertyNameForColumn(classMapping, columnName);
			if (primaryKeyProperty != null) {
				primaryKeyPropertyList.add(primaryKeyProperty);
			} else {
				log.warn("Primary key "+columnName+" not mapped to any property");
			}
		}
		return primaryKeyPropertyList;
	}

	/**
	 * Case-insensitive linear search over the values; if several properties share the column, the
	 * first in map iteration order wins, and null means unmapped.
	 */
	private static String getPropertyNameForColumn(Map<String, String> classMapping, String columnName) {
		for (Map.Entry<String, String> entry : classMapping.entrySet()) {
			if (columnName.equalsIgnoreCase(entry.getValue())) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Holds immutable copies, so later changes to the caller's map or list do not affect it;
	 * directly created maps get "-" as description.
	 */
	private static class MapHolder {
		private final ImmutableMap<String, String> propertyToColumnMap;
		private final ImmutableList<String> primaryKey;
		private final String description;

		MapHolder(Map<String, String> propertyToColumnMap, List<String> primaryKey) {
			this(propertyToColumnMap, primaryKey, "-");
		}

		MapHolder(Map<String, String> propertyToColumnMap, List<String> primaryKey, String description) {
			this.propertyToColumnMap = ImmutableMap.copyOf(propertyToColumnMap);
			this.primaryKey = ImmutableList.copyOf(primaryKey);
			this.description = description;
		}

	}

}
