package com.lanritec.belvarex.data.internal.store.cassandra;

import com.datastax.driver.core.ColumnDefinitions;
import com.datastax.driver.core.DataType;
import com.datastax.driver.core.Row;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.data.internal.dictionary.ClassDefinitionImpl;
import com.lanritec.belvarex.data.internal.store.DataStoreResultPageIterator;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.Date;
import java.text.DateFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * Cassandra implementation of {@link PageIterator} that is configured around the result set paging features of the
 * Cassandra API to step through a series of pages returning a clipboard (hence returning {@link ClipboardPage}
 * objects.
 */
public class CassandraResultPageIterator extends DataStoreResultPageIterator
{

//region Version
	/** Version stamp. */
	private static final String VERSION = ModuleVersion.register("$Id$");
	//endregion
//region Fields
	/** The result set to source pages from */
	private final CassandraResultSet results;

	/** go ahead and set the pegaClass from the parameter list for reuse on each page */
	private final String pegaClass;

	private final ClassDefinitionImpl classDef;

	private final Map columns;

	private final DateFormat dateFormat;

	private final DateFormat timestampFormat;
	//endregion

	public CassandraResultPageIterator(String aPegaClass, CassandraResultSet aResults, DatabaseImpl aDbInterface)
	{
		results = aResults;

		pegaClass = aPegaClass;

		// A null class definition leaves columns null, so column names are used as property names
		// unchanged.
		classDef = (ClassDefinitionImpl)aDbInterface.getClassDef(aPegaClass);

		columns = classDef == null ? null : classDef.getColumnMap();

		timestampFormat = aDbInterface.getDateFormat();

		dateFormat = aDbInterface.getLocalTimeZoneDateFormat();
	}

	@Override
	public boolean hasNext()
	{
		// Reads the driver iterator directly, so this can report true even when next() returns
		// null because the result set is exhausted.
		return results.rowIterator.hasNext();
	}

	@Override
	public Object next() throws DatabaseException
	{
		try
		{
			if ( !results.next() )
			{
				return null;
			}

			Row cassandraRow = results.currentRow;

			// The page is sized to the column count of the current row.
			ClipboardPage page = ClipboardPageFactoryImpl.acquire('D', cassandraRow.getColumnDefinitions().size());

			Iterator<ColumnDefinitions.Definition> it = cassandraRow.getColumnDefinitions().iterator();
			while(it.hasNext())
			{
				ColumnDefinitions.Definition def = it.next();
				tryRetriveProperty(cassandraRow, page, def);
			}

			page.putString("pxObjClass", pegaClass);

			return page;
		}
		catch (Exception ex)
		{
			// Every failure, checked or not, is rethrown unchecked.
			throw new PRRuntimeException(ex);
		}
	}

	private void tryRetriveProperty(Row cassandraRow, ClipboardPage page, ColumnDefinitions.Definition def)
	{
		String name = def.getName();
		String propertyValue = getNormalizedObjectRepresentation(cassandraRow, def, name);

		// Null values are skipped, so the page gets no property for a null column.
		if (propertyValue != null)
		{
			// map the column name back to its property name
			if( columns != null && columns.containsValue(name))
			{
				// The column map goes from property name to column name, so a reverse lookup
				// returns the property; a leading dot on it is stripped below.
				name = getKeyByValue( columns, name ).toString();
			}
			if (name.startsWith("."))
			{
				name = name.substring(1);
			}

			page.putString(name, propertyValue);
		}
	}

	private String getNormalizedObjectRepresentation(Row cassandraRow, ColumnDefinitions.Definition def, String name)
	{
		DataType dataType;
		String propertyValue = null;
		dataType = def.getType();

		switch (dataType.getName().name())
		{
			case "TIMESTAMP":
				// A null timestamp column leaves the value null, so the property is skipped.
				if (!cassandraRow.isNull(name))
				{
					propertyValue = timestampFormat.format(cassandraRow.getTimestamp(name));
				}
				break;

			case "DATE":
				if (!cassandraRow.isNull(name))
				{
					com.datastax.driver.core.LocalDate day = cassandraRow.getDate(name);
					Date val = new Date(day.getYear() - 1900, day.getMonth() - 1, day.getDay());
					// Only the first 8 characters of the formatted local date are kept.
					propertyValue = dateFormat.format(val).substring(0, 8);
				}
				break;

			default:
				Object retrievedObject = cassandraRow.getObject(name);
				if (retrievedObject!= null )
				{
					propertyValue = retrievedObject.toString();
				}
		}
		return propertyValue;
	}

	/**
	 * Linear scan; with duplicate values the first key in map iteration order wins.
	 */
	public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
		for (Map.Entry<T, E> entry : map.entrySet()) {
			if (Objects.equals(value, entry.getValue())) {
				return entry.getKey();
			}
		}
		return null;
	}
}
