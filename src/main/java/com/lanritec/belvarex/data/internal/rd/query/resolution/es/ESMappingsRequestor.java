/*
 * Turns index mappings fetched through the search index admin into storage descriptions grouped by
 * mapping key. apply passes the requested names to getMappings. Each mapping's "properties"
 * section then yields one description per property with a non-blank type, plus one per sub-field
 * under that property's "fields" section, named "property.subfield". Missing or non-map sections
 * are read as empty maps, so absent data yields no descriptions rather than an error.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegasearch.indexer.PropertyDescriptionFactory;
import com.lanritec.platform.pegasearch.indexer.PropertyType;
import com.lanritec.platform.pegasearch.indexer.StorageDescription;
import com.lanritec.platform.search.Search;
import com.lanritec.platform.search.indexmanager.IndexAdmin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.inject.Inject;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class ESMappingsRequestor implements Function<Set<String>, SetMultimap<String, StorageDescription>> {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private final IndexAdmin indexAdmin;

	@Inject
	ESMappingsRequestor(Search search) {
		indexAdmin = search.getIndexAdmin();
	}

	@Override
	public SetMultimap<String, StorageDescription> apply(Set<String> input) {
		return repackageMappings(indexAdmin.getMappings(input));
	}

	/**
	 * Keys whose mapping yields no descriptions are left out, so each key in the result has at
	 * least one description.
	 */
	private SetMultimap<String, StorageDescription> repackageMappings(Map<String, Map<String, Object>> mappings) {
		SetMultimap<String, StorageDescription> descriptions = HashMultimap.create();
		mappings.forEach((key, value) -> {
			List<StorageDescription> storageDescriptions = mapStorageDescription(value);
			if (!storageDescriptions.isEmpty()) {
				descriptions.putAll(key, storageDescriptions);
			}
		});
		return descriptions;
	}

	private List<StorageDescription> mapStorageDescription(Map<String, Object> indexMapping) {
		List<StorageDescription> descriptions = new ArrayList<>();
		getValueAsMap(indexMapping.get("properties")).forEach((key, value) -> {
			Map<String, Object> propertyMapping = getValueAsMap(value);
			String propertyName = key;
			createStorageDescription(propertyName, propertyMapping).ifPresent(storageDescription -> {
				descriptions.add(storageDescription);
				// Sub-fields are read only when their parent produced a description; for example,
				// property "title" with sub-field "raw" adds a description named "title.raw".
				getValueAsMap(propertyMapping.get("fields")).forEach((subKey, subValue) -> createStorageDescription(String.format("%s.%s",
								propertyName, subKey), getValueAsMap(subValue)).ifPresent(descriptions::add));
			});
		});
		return descriptions;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> getValueAsMap(Object value) {
		if (!(value instanceof Map)) {
			return Collections.emptyMap();
		}
		return (Map<String, Object>)value;
	}

	/**
	 * Returns empty when type is missing or blank, which also skips any sub-fields of that
	 * property.
	 */
	private Optional<StorageDescription> createStorageDescription(String propertyName, Map<String, Object> property) {
		Object type = property.get("type");
		if (type == null || StringUtils.isBlank(type.toString())) {
			return Optional.empty();
		}
		Object store = property.get("store");
		Object index = property.get("index");
		Object format = property.get("format");
		PropertyType propertyType = mapPropertyType(type, format);
		boolean isAnalyzed = isAnalyzed(propertyType, index);
		boolean isReturnableInSearch = isReturnableInSearch(index, store);
		return Optional.of(PropertyDescriptionFactory.createStorageDescription(
						propertyType,
						propertyName,
						isReturnableInSearch,
						isAnalyzed,
						true));
	}

	/**
	 * Only "double", "boolean" and "date" get specific types; any other type string, such as
	 * "long" or "keyword", becomes TEXT. A date is DATE only when its format is exactly
	 * "yyyyMMdd"; any other or absent format gives DATE_TIME.
	 */
	private PropertyType mapPropertyType(Object type, Object format) {
		switch (type.toString()) {
		case "double":
			return PropertyType.NUMBER;
		case "boolean":
			return PropertyType.BOOLEAN;
		case "date":
			return "yyyyMMdd".equals(format) ? PropertyType.DATE : PropertyType.DATE_TIME;
		default:
			return PropertyType.TEXT;
		}
	}

	/**
	 * An absent index setting counts as analyzed, so a TEXT property without an index entry is
	 * analyzed, while "not_analyzed" or "no" is not.
	 */
	private boolean isAnalyzed(PropertyType propertyType, Object index) {
		return propertyType == PropertyType.TEXT && (index == null || "analyzed".equals(index));
	}

	/**
	 * Needs store to be Boolean true and index not "no". For example, store true with index
	 * "not_analyzed" is returnable, but an absent store is not. The cast expects store to be null
	 * or a Boolean.
	 */
	private boolean isReturnableInSearch(Object index, Object store) {
		return !"no".equals(index) && BooleanUtils.isTrue((Boolean)store);
	}
}
