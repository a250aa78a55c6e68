/*
 * Holds delimited text rows under a header line and is created only through its nested builder.
 * The builder splits the header on the delimiter into a PropertyIndex, then splits each added row
 * and stores its values by header name. Only the header, delimiter and the rows' raw text survive
 * serialization. readObject rebuilds the index from the header, and readResolve hands every row
 * that index and the delimiter and re-splits its raw text.
 */
package com.lanritec.decision.dsm.decisiondata.cache;

import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DefaultDecisionData implements
        DecisionData<DefaultDecisionDataRow>, Serializable
{
	public static final String VERSION = ModuleVersion.register("$Id: DefaultDecisionData.java 0 2019-10-10 14:59:39Z - $");

	private static final long serialVersionUID = 2961921472075765023L;

	/**
	 * Transient and shared by every row, so it is rebuilt from the header after deserialization
	 * rather than stored.
	 */
	private transient PropertyIndex keys;
	private List<DefaultDecisionDataRow> data = new ArrayList<DefaultDecisionDataRow>();
	private String header;
	private String delimiter = ",";

	public String getHeader()
	{
		return header;
	}

	private DefaultDecisionData(DefaultDecisionDataBuilder builder)
	{
		this.header = builder.header;
		this.delimiter = builder.delimiter;
		this.keys = builder.keys;
		this.data = builder.rows;
	}

	public Iterable<DefaultDecisionDataRow> getAllRows()
	{
		return Collections.unmodifiableList(data);
	}

	public Iterable<DefaultDecisionDataRow> search(String searchString)
	{
		List<DefaultDecisionDataRow> result = new ArrayList<DefaultDecisionDataRow>();
		for (DefaultDecisionDataRow row : data)
		{
			// Matching is a substring test on the whole raw line, so the search string can span a
			// delimiter.
			if (row.contains(searchString))
			{
				result.add(row);
			}
		}
		return Collections.unmodifiableList(result);
	}

	public PropertyIndex getKeys()
	{
		return keys;
	}

	private void initializeKeys()
	{
		if (StringUtils.isBlank(header))
		{
			throw new IllegalArgumentException(
			        "Cannot Initialize keys without header information");
		}

		if (StringUtils.isBlank(delimiter))
		{
			throw new IllegalArgumentException(
			        "Cannot Initialize keys without delimiter information");
		}

		// A limit of -1 keeps empty header fields. Duplicate names keep their first ordinal, so
		// "a,b,a" gives a=0 and b=1 with an index size of 2.
		String[] headerProperties = header.split(delimiter, -1);
		keys = new PropertyIndex();
		for (String property : headerProperties)
		{
			keys.ordinal(property);
		}
	}

	public static class DefaultDecisionDataBuilder
	{
		private String header;
		private String delimiter = ",";
		private String[] headerProperties;
		private PropertyIndex keys;
		private List<DefaultDecisionDataRow> rows = new ArrayList<DefaultDecisionDataRow>();

		public DefaultDecisionDataBuilder setHeader(String header)
		{
			if (StringUtils.isBlank(header))
			{
				throw new IllegalArgumentException(
				        "Cannot Initialize with empty header information");
			}
			// The header is split with the delimiter in force at this call, so setDelimiter must
			// come first. With the default "," the header "a;b" becomes the single property "a;b".
			if (StringUtils.isBlank(delimiter))
			{
				throw new IllegalStateException("Delimiter cannot be blank");
			}
			this.header = header;
			headerProperties = header.split(delimiter, -1);
			keys = new PropertyIndex(); // synchronized
			for (String property : headerProperties)
			{
				keys.ordinal(property);
				// initializes the index
			}

			return this;
		}

		public DefaultDecisionDataBuilder setDelimiter(String delimiter)
		{
			if (StringUtils.isBlank(delimiter))
			{
				throw new IllegalArgumentException(
				        "Delimiter cannot be blank");
			}
			this.delimiter = delimiter;
			return this;
		}

		public DefaultDecisionDataBuilder addRow(String row)
		{
			if (keys == null)
			{
				throw new IllegalStateException(
				        "Cannot add new row without initializing keys");
			}
			DefaultDecisionDataRow newRow = new DefaultDecisionDataRow(keys,
			        row);
			String[] rowData = row.split(delimiter, -1);
			// Values are stored for header positions only. Extra row fields are dropped but kept
			// in the raw text, and a row shorter than the header, such as "1,2" under "a,b,c",
			// throws ArrayIndexOutOfBoundsException at i=2.
			for (int i = 0; i < headerProperties.length; i++)
			{
				newRow.putString(headerProperties[i], rowData[i]);
			}
			rows.add(newRow);
			return this;
		}

		public DefaultDecisionData build()
		{
			// setHeader sets header and keys together, and setDelimiter rejects null, so in
			// practice this fails only when setHeader was never called.
			if (header == null || delimiter == null || keys == null
			        || rows == null)
			{
				throw new IllegalStateException(
				        "Can not build the DecisionData as not all the required properties are set");
			}
			return new DefaultDecisionData(this);
		}

	}

	private void readObject(ObjectInputStream in) throws IOException,
	        ClassNotFoundException
	{
		in.defaultReadObject();
		// readObject runs before readResolve, so the keys exist by the time readResolve passes
		// them to the rows.
		initializeKeys();
	}

	private Object readResolve() throws ObjectStreamException
	{
		for (DefaultDecisionDataRow row : data)
		{
			row.setKeys(keys);
			row.setDelimiter(delimiter);
			// Re-splitting replaces the transient values, which are lost in serialization, with
			// the fields of the raw line.
			row.initValues();
		}
		return this;
	}
}
