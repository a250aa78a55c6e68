/*
 * Holds the BI override data for an application model: a map from class name to property
 * definitions, a timestamp field with its data table, and a map of override values. Callers fill
 * it through the add methods and read it back through the getters. The getters return the stored
 * maps themselves, so changes made through them reach this object.
 */
package com.lanritec.belvarex.priv.datamodeling.pojo;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class BIAppModelOverride {

	private static final String VERSION = ModuleVersion.register("$Id: BIAppModelOverride.java,v 1 2019/12/04 12:00:00 devuser $");
	/**
	 * Starts empty and never becomes null, because both add methods leave it unchanged when given
	 * null.
	 */
	private Map<String, List<BIPropertyDefinition>> entitiesAndProps = new HashMap<>();
	private String timeStampField;
	private String dataTableName;
	/**
	 * Stays null until addAppOverrideValuesToBI is called, and that method stores whatever it is
	 * given, null included.
	 */
	private Map<String, String> overrideValues;

	public BIAppModelOverride()
	{
	}

	public Map<String, List<BIPropertyDefinition>> getEntitiesAndProps()
	{
		return entitiesAndProps;
	}

	public String getTimeStampField() {
		return timeStampField;
	}

	public String getDataTableName() {
		return dataTableName;
	}

	public Map<String, String> getOverrideValues() {
		return overrideValues;
	}

	public void addPublishableEntitiesAndProperties(Map<String, List<String>> entitiesAndProps) {
		// Replaces the current map rather than merging into it; a null argument keeps the existing
		// map because the converter returns it unchanged.
		this.entitiesAndProps = convertToBIPropertyDefinitionList(entitiesAndProps);
	}
	
	public void addPublishableEntitiesAndPropertiesWithFieldValues(Map<String, List<BIPropertyDefinition>> entitiesAndProps) {
		if(null != entitiesAndProps)
		{
			this.entitiesAndProps = entitiesAndProps;
		}
	}

	public void addTimeStampToBI(String timeStampField, String dataTableName) {
		this.timeStampField = timeStampField;
		this.dataTableName = dataTableName;
	}

	public void addAppOverrideValuesToBI(Map<String, String> overrideValues)
	{
		this.overrideValues = overrideValues;
	}
	
	/**
	 * Drops blank property names and maps a class with a null list to an empty list. For example
	 * {A:[x, " ", y], B:null} becomes {A:[x, y], B:[]}, and the result is also stored in the
	 * field.
	 */
	private Map<String, List<BIPropertyDefinition>> convertToBIPropertyDefinitionList(Map<String, List<String>> entitiesAndProperties) {
		if(null == entitiesAndProperties)
		{
			return this.entitiesAndProps;
		}
		Map<String, List<BIPropertyDefinition>> tempEntitiesAndProperties = new HashMap<>();
		entitiesAndProperties.keySet().forEach(className -> 
		{
			List<String> propsList = entitiesAndProperties.get(className);
			if(null != propsList) {
				List<BIPropertyDefinition> propNamesList = new ArrayList<>();
				propsList.stream().filter(propertyName -> !StringUtils.isBlank(propertyName)).forEach(propertyName -> 
				propNamesList.add(new BIPropertyDefinition(propertyName))
				);
				tempEntitiesAndProperties.put(className, propNamesList);
			}
			else
			{
				// Collections.emptyList is immutable, so adding to this entry later through
				// getEntitiesAndProps throws UnsupportedOperationException.
				tempEntitiesAndProperties.put(className, Collections.emptyList());
			}
		});
		this.entitiesAndProps = tempEntitiesAndProperties;
		return tempEntitiesAndProperties;
	}
}
