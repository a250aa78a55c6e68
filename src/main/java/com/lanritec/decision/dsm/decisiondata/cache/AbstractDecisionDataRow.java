package com.lanritec.decision.dsm.decisiondata.cache;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;

public class AbstractDecisionDataRow implements DecisionDataRow 
{
	private static final String VERSION = ModuleVersion.register("$Id: AbstractDecisionDataRow.java 124223 2015-02-12 13:45:37Z SamTaylor $");

	private static final long serialVersionUID = 8509432381100023230L;

	private String rawData;
	
	//Storing raw string values of the properties in a string array and parsing it with the delimiter on demand
	private transient String[] propertyValues;
	
	private transient String delimiter;
	
	private transient PropertyIndex keys;

	public AbstractDecisionDataRow(PropertyIndex keys)
	{
		this.keys = keys;
		// Sized to the current key count; the array grows when a later property ordinal is put.
		this.propertyValues = new String[keys.size()];
	}
	
	public AbstractDecisionDataRow(PropertyIndex keys, String rawData)
	{
		this.keys = keys;
		this.rawData = rawData;
		this.propertyValues = new String[keys.size()];
	}

	public String getRaw()
	{
		return rawData;
	}

	public String getProperty(String propertyName)
	{
		// Asking for an unknown name gives it a new ordinal in keys, which may be out of this
		// array's bounds; such a property has no value in this row.
		int ordinal = keys.ordinal(propertyName);
		return ordinal < propertyValues.length ? propertyValues[ordinal] : null;
	}

	public boolean contains(String stringValue)
	{			
			return rawData.contains(stringValue);
	}
	
	public void putString(String propertyName, String propertyValue)
	{
		int ordinal = keys.ordinal(propertyName);
		if (ordinal >= propertyValues.length)
			propertyValues = Arrays.copyOf(propertyValues, ordinal + 1);
		propertyValues[ordinal] = propertyValue;
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException 
    {
		in.defaultReadObject();
    }

	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public PropertyIndex getKeys() {
		return keys;
	}

	public void setKeys(PropertyIndex keys) {
		this.keys = keys;
	}
	
	public void initValues()
	{
		// The -1 limit keeps trailing empty fields, so a row like "a,," gives three values.
		propertyValues  = rawData.split(delimiter, -1);
	}
}
