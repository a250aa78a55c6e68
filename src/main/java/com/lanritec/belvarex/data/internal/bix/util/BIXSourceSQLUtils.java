package com.lanritec.belvarex.data.internal.bix.util;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.access.ExtractCmdLineArgs;
import com.lanritec.belvarex.data.internal.access.ExtractParameters;
import com.lanritec.belvarex.data.internal.access.FilterData;
import com.lanritec.belvarex.data.internal.bix.model.OperatorType;
import com.lanritec.belvarex.data.internal.rd.utils.LogicUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * This class contains various utility methods related to generating the SQL
 * query for the "Properties" source for BIX.
 *
 */

public class BIXSourceSQLUtils
{

	private static final String VERSION = ModuleVersion.register("$Id: BIXSourceSQLUtils.java 196736 2016-06-09 06:36:38Z ExampleUser $");

	private static final String NUMBER		= "NUMBER";
	private static final String NUMERIC		= "NUMERIC";
	private static final String DECIMAL		= "DECIMAL";
	private static final String TIMESTAMP	= "TIMESTAMP";
	private static final String DATETIME	= "DATETIME";
	private static final String DATE		= "DATE";
	private static final String INT			= "INT";

	/**
	 * Gets the nearest space or brace index to aIndex within the logic string
	 * @param aLogic  String
	 * @param aIndex  int   (index from which to search)
	 * @param aLength int   (length of string -- can be passed in to avoid having to recalculate)
	 * @return int (the next instance of a space, opening brace or closing brace. If there are no more instances of these, returns aLength)
	 */
	public static int determineTheMinIndex(String aLogic, int aIndex, int aLength)
	{
		int spaceinx = aLogic.indexOf(' ', aIndex);
		int openbraceinx = aLogic.indexOf('(', aIndex);
		int closebraceinx = aLogic.indexOf(')', aIndex);

		int minval;

		// A missing character gets a sentinel past the end of the string, so it can never win the
		// comparisons below; the extra 10 keeps it above aLength.
		if(spaceinx < 0) spaceinx = aLength + 10;
		if(openbraceinx < 0) openbraceinx = aLength + 10;
		if(closebraceinx < 0) closebraceinx = aLength + 10;

		// Picks the smallest of the three positions. Ties between real positions cannot occur,
		// since each index holds a single character.
		if(spaceinx < openbraceinx)
			if(spaceinx < closebraceinx)
				minval = spaceinx;
			else minval = closebraceinx;
		else if(openbraceinx < closebraceinx)
			minval = openbraceinx;
		else minval = closebraceinx;

		// all three are equal only when none of them was found
		if(spaceinx == closebraceinx && spaceinx == openbraceinx)
		{
			minval = aLength;
		}
		return minval;
	}

	/**
	 * If the String contains quotes, this methods removes them. A closing quote
	 * preceded by a backslash is kept unless the database is PostgreSQL.
	 *
	 * @return the unquoted String or null if the input is blank
	 */
	public static String removeQuotes(String input, boolean isPostgreSQLDB)
	{

		if (StringUtils.isBlank(input))
		{
			return null;
		}
		// A one-character input cannot have both an opening and a closing quote, so it is handed
		// to stripQuotes as is.
		if (input.length() < 2)
		{
			return StringUtils.stripQuotes(input);
		}

		if (isAQuote(input, 0))
		{
			input = input.substring(1);
		}
		// The length is checked again because removing the opening quote may leave a single
		// character. For input "ab\" the closing quote is kept unless isPostgreSQLDB is true.
		if (input.length() >= 2
				&& isAQuote(input, input.length() - 1)
				&& (isPostgreSQLDB || input.charAt(input.length() - 2) != '\\'))
		{
			input = input.substring(0, input.length() - 1);
		}

		return input;
	}

	// true if the character at index is a double or single quote
	private static boolean isAQuote(String value, int index)
	{
		return value.charAt(index) == '"' || value.charAt(index) == '\'';
	}

	/**
	 * This method is used to build the logic string by joining the labels of
	 * the filter conditions with AND
	 */
	public static String getFilterLogicFromLabels(ExtractParameters aParam)
	{
		Iterator<String> iterLabels = aParam.getFilterConditionsMap().keySet().iterator();
		StringBuilder defaultLogicCondtion = new StringBuilder();
		while (iterLabels.hasNext())
		{
			String logicLabel = iterLabels.next();
			defaultLogicCondtion.append(logicLabel).append(" AND ");
		}
		String logicString = defaultLogicCondtion.toString();
		// Drops the trailing "AND " so "A AND B AND " becomes "A AND B " with one trailing space
		// left. With an empty map the result is the empty string.
		if (!StringUtils.isBlank(logicString) && (logicString.charAt(logicString.length() - 1) == ' '))
		{
			logicString = logicString.substring(0, (logicString.length() - 4));
		}

		return logicString;
	}

	/**
	 * This method is used to remove the last extraction time filter from the
	 * filter conditions and filter logic
	 */
	public static void removeLastExtractionFilter(ExtractParameters aParam)
	{
		Map<String, FilterData> filterConditionMap = aParam.getFilterConditionsMap();
		Iterator<String> iterator = filterConditionMap.keySet().iterator();
		// Entries are removed through the iterator, not the map, so iterating does not fail with a
		// concurrent modification. The matching label is also taken out of the filter logic.
		while (iterator.hasNext())
		{
			String strLogicValue = iterator.next();
			FilterData filterData = filterConditionMap.get(strLogicValue);
			String filterValue = filterData.getFilterValue();
			if ("Last Extraction Time".equals(filterValue))
			{
				aParam.setFilterLogic(LogicUtils.removeTokenFromExpression(aParam.getFilterLogic(), strLogicValue));
				iterator.remove();
			}
		}
	}

	public static boolean isNumericType(String dbColType)
	{
		// The INT check is a case-sensitive substring match, so "INTEGER", "BIGINT" and "SMALLINT"
		// count as numeric, but lowercase "int" does not.
		return (dbColType.equalsIgnoreCase(NUMBER) || dbColType.equalsIgnoreCase(DECIMAL)
				|| dbColType.equalsIgnoreCase(NUMERIC) || dbColType.contains(INT));
	}

	public static boolean isDateRelatedDataType(String dbColType)
	{
		// TIMESTAMP is matched by prefix so that variants like "TIMESTAMP WITH TIME ZONE" are
		// included. DATETIME and DATE must match exactly.
		return (dbColType.toUpperCase().startsWith(TIMESTAMP) || dbColType.equalsIgnoreCase(DATETIME) ||  dbColType.equalsIgnoreCase(DATE));
	}

	public static String modifyFilterValue(String filterValue, String filterOperation)
	{
		// The order matters because operation names are matched by substring; "NotStarts" also
		// contains "Starts" and gets the same wildcard. For example, "abc" under Ends becomes
		// "%abc".
		if (filterOperation.indexOf("Starts") >= 0)
		{
			filterValue = filterValue + "%";
		}
		else if (filterOperation.indexOf("Ends") >= 0)
		{
			filterValue = "%" + filterValue;
		}
		else if (filterOperation.indexOf("Contain") >= 0)
		{
			filterValue = "%" + filterValue + "%";
		}
		return filterValue;
	}

	public static String getOperatorForOthers(OperatorType opType)
	{
		String filterOp = null;
		switch (opType)
		{
			case ENDS :
			case STARTS :
			case CONTAINS :
			{
				filterOp = "like";
				break;
			}
			case NOTENDS :
			case NOTSTARTS :
			case NOTCONTAIN :
			{
				filterOp = "not like";
				break;
			}
			default:
				// Every operator outside the LIKE families is emitted as its lowercase string
				// form.
				filterOp = opType.asString().toLowerCase();
		}
		return filterOp;
	}

	/**
	 * Generates the SQL for a boolean value. Works only for PostgreSQL.
	 */
	public static String getSQLForBooleanProperty(String className, String propName, ExtractCmdLineArgs args, String actualColumnName, EngineDatabase engineDBObj)
	{
		String additionalType = "";
		try
		{
			String columnType = engineDBObj.getColumnDataTypeForProperty(className, propName);
			// A SMALLINT or BIT column is cast to int first, so the result reads as
			// column::int::bool. If the type lookup fails, the plain ::bool cast is used.
			if ("SMALLINT".equals(columnType) || "BIT".equals(columnType))
				additionalType = "::int";
		}
		catch (DatabaseException e)
		{
			// ignore as we only want to check for the type when available and this is not mandatory
		}
		return String.format("COALESCE(CASE WHEN %s%s::bool THEN '%s' ELSE '%s' END, '')", actualColumnName, additionalType, args.getBooleanValueWhenTrue(), args.getBooleanValueWhenFalse());
	}

	/**
	 * Generates the SQL for a date time value. Works only for PostgreSQL.
	 */
	public static String getSQLForDateTimeProperty(String timeZone, String actualColumnName)
	{
		String format = "YYYY-MM-DD\"T\"HH24:MI:SS.MSZ";
		// When no time zone is given, the value is rendered in the compact IDT layout in GMT
		// instead of the ISO form.
		if (timeZone == null)
		{
			// IDT format
			timeZone = "GMT";
			format = "YYYYMMDD\"T\"HH24MISS.MS GMT";
		}
		return String.format("COALESCE(to_char(%s::timestamptz at time zone '%s','%s')::text, '')", actualColumnName, timeZone, format);
	}

	/**
	 * Generates Date and Time to be used in the query to restrict the result to one extract window
	 */
	public static String getSQLForExtractDateTimeProperty(String timeZone, Timestamp lastExtractionTime)
	{
		String actualColumnName;
		// This must produce the same layout as getSQLForDateTimeProperty for the same timeZone, or
		// comparisons between the two strings would be wrong. The result is wrapped in single
		// quotes as a SQL literal.
		if (timeZone == null)
			// IDT format
			actualColumnName = "'" + PRDateFormat.formatIDT(lastExtractionTime.getTime()) + "'";
		else
			actualColumnName = "'" + PRDateFormat.format((String) null, timeZone, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", new Date(lastExtractionTime.getTime()))
					+ "'";
		return actualColumnName;
	}

	public static String getPrepValueTag(String dbColType)
	{
		String tag = "";
		if (isNumericType(dbColType))
		{
			// The trailing space lets the tag be placed directly before the value it prefixes.
			tag = "Decimal ";
		}
		else if (isDateRelatedDataType(dbColType))
		{
			tag = "DateTime ";
		}
		return tag;
	}
}
