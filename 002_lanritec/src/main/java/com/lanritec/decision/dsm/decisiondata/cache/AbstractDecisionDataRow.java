/*
 * Holds one line of delimited text together with a value array whose slots are the ordinals handed
 * out by a shared PropertyIndex. Values are set one at a time through putString, or all at once
 * through initValues, which splits the raw line on the delimiter. Only rawData is serialized. The
 * value array, delimiter and index are transient, so after deserialization setKeys, setDelimiter
 * and initValues must be called before getProperty is used.
 */
package com.lanritec.decision.dsm.decisiondata.cache;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;

public class AbstractDecisionDataRow implements DecisionDataRow
{
	public static final String VERSION = ModuleVersion.register("$Id: AbstractDecisionDataRow.java 0 2019-10-10 14:59:39Z - $");
	private static final long serialVersionUID = 8509432381100023230L;

	
	private String rawData;
	private transient String[] propertyValues;
	private transient String delimiter;
	private transient PropertyIndex keys;
	
	public AbstractDecisionDataRow(PropertyIndex keys)
	{
		this.keys = keys;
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
		// An unknown name gets a new ordinal past the array's end; such a property has no value in
		// this row.
		int ordinal = keys.ordinal(propertyName);
		return ordinal < propertyValues.length ? propertyValues[ordinal] : null;
	}

	public boolean contains(String value)
	{
		return rawData.contains(value);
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

	public String getDelimiter()
	{
		return delimiter;
	}

	public void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}

	public PropertyIndex getKeys()
	{
		return keys;
	}

	public void setKeys(PropertyIndex keys)
	{
		this.keys = keys;
	}

	public void initValues()
	{
		// A limit of -1 keeps trailing empty fields, so "a,b," gives the three values "a", "b" and
		// "".
		propertyValues = rawData.split(delimiter, -1);
	}
}
