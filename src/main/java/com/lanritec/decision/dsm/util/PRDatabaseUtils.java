/*
 * Static helpers that turn class and property metadata from the platform's database and dictionary
 * services into SQL pieces: column maps, key names, quoted literals, dialects and full select
 * statements. getSelectQueryForClass combines per-property column lookups with getDialect to
 * render a query for a class, and getProperLiteral relies on isNumeric to decide whether to quote.
 * Report definitions become a query creator by opening the rule, preparing its content page and
 * handing it to the engine's SQL generator. The last helper runs a parameterised delete on a
 * connection taken from the engine's connection manager for the class's database.
 */
package com.lanritec.decision.dsm.util;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.sqlgeneration.FieldInfoImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.FromClauseImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.ISQLSelectQueryCreator;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLConstants;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryFactory;
import com.lanritec.belvarex.data.external.sqlgeneration.SelectClauseImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.sqlgeneration.IRDSqlGenerator;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PRDatabaseUtils {

	public static final String COPYRIGHT = "Copyright (c) 2013  Pegasystems Inc.";

	public static final String VERSION = ModuleVersion.register("$Id: PRDatabaseUtils.java 0 2019-10-10 14:59:40Z - $");

	/**
	 * Returns a new HashMap built from the database's map, so callers can change it without
	 * touching the map the database service handed back.
	 */
	public static Map<String, String> getPropertyToColumnMap(PublicAPI tools, String className)
	{
		return new HashMap<String, String>(tools.getDatabase().getPropertyToColumnMap(className));
	}

	public static String getFirstClassKey(PublicAPI tools, String className)
	{
		List<String> keys = tools.getDatabase().getClassDef(className).getKeyPropertyList();
		// Only the first key property is returned, so a class with a composite key yields just its
		// leading key; a class with no keys raises IllegalArgumentException.
		if(keys.size() > 0)
			return keys.get(0);
		else
			throw new IllegalArgumentException(String.format("Class %s does not have keys defined", className));
	}

	/**
	 * Numeric properties are emitted as given; anything else is wrapped in single quotes with
	 * embedded quotes doubled, so it's becomes 'it''s'.
	 */
	public static String getProperLiteral(PublicAPI tools, String className, String propertyName, String value)
	{
		if(isNumeric(tools, className, propertyName))
			return value;
		else
			return "'" + value.replace("'", "''") + "'";
	}

	public static boolean isNumeric(PublicAPI tools, String className, String propertyName)
	{
		ImmutablePropertyInfo info = tools.getDictionary().getImmutablePropertyInfo(className, propertyName);
		// A property the dictionary does not know (null info) counts as non-numeric, so its
		// literal gets quoted.
		if(info != null)
			switch(info.getType())
			{
				// Only type codes E, N and R count as numeric; every other code falls through to
				// false.
				case 'E':
				case 'N':
				case 'R':
					return true;
			}
		return false;
	}

	/**
	 * Opens the report definition rule keyed by class and name, prepares its pyContent page and
	 * asks the engine's generator for the statement it describes; the caller gets the query
	 * creator, not a rendered string.
	 */
	public static ISQLSelectQueryCreator getSqlFromReportDefinition(PublicAPI tools, String className, String reportDefinition)
	{
		HashStringMap keys = new HashStringMap();
		keys.put("pxObjClass", "Rule-Obj-Report-Definition");
		keys.put("pyClassName", className);
		keys.put("pyStreamName", reportDefinition);
		ClipboardPage content = null;
		try 
		{
			// A null result and a DatabaseException both end in IllegalStateException naming
			// className.reportDefinition, so callers see one failure type.
			ClipboardPage rd = tools.getDatabase().open(keys, true);
			if(rd == null)
				throw new IllegalStateException(String.format("Can not open report definition %s.%s", className, reportDefinition));

			content = rd.getPage("pyContent");
			content.putString("pyClassName", className);
		} 
		catch (DatabaseException e ) 
		{
			throw new IllegalStateException(String.format("Can not open report definition %s.%s", className, reportDefinition), e);
		}
		tools.getThread().createPage("Code-Pega-List", "PreparedValues");
		content.putString("pyReportContentPageName", "PreparedValues");

		// References in the content are resolved against the current parameter page before the
		// generator is built from the same content and parameters.
		PREngineProvider.getData().resolveReferences(content, tools.getParameterPage(), tools.getThread());

		IRDSqlGenerator generator = PREngineProvider.getData().getRDSqlGenerator(content, tools.getParameterPage(), tools.getThread());
		return (ISQLSelectQueryCreator) generator.getSQLStatement(content, false);
	}

	public static SQLConstants.DIALECT getDialect(PublicAPI tools, String className)
	{
		try {
			String aDBName = tools.getDatabase().getClassDef(className).getDatabase();
			int type = tools.getDatabase().getDBInfo(aDBName).getDatabaseType();
			SQLConstants.DIALECT dialect = null;
			// The type code of the class's database picks the dialect: 1 gives MSSQL, 2 and 3 both
			// give DB2, 4 gives ORACLE, 6 gives POSTGRE, and any other code, 5 included, falls
			// back to DERBY.
			switch ( type )
			{
			case 1 : 
				dialect = SQLConstants.DIALECT.MSSQL;
				break;
			case 2 : 
			case 3 : 
				dialect = SQLConstants.DIALECT.DB2;
				break;
			case 4 : 
				dialect = SQLConstants.DIALECT.ORACLE;
				break;
			case 6 :
				dialect = SQLConstants.DIALECT.POSTGRE;
				break;
			default:
				dialect = SQLConstants.DIALECT.DERBY;

			};
			return dialect;

		} catch (DatabaseException e) {
			// A DatabaseException from either lookup becomes IllegalArgumentException naming the
			// class.
			throw new IllegalArgumentException(String.format("Unable to resolve database dialect for class %s", className));
		}
	}

	public static String getSelectQueryForClass(PublicAPI tools, String className, List<String> properties)
	{
		return PRDatabaseUtils.getSelectQueryForClass(tools, className, properties, false);
	}

	/**
	 * Builds a select list from the requested properties and renders it for the class in the
	 * dialect from getDialect; the three-argument overload passes false, so duplicate rows are
	 * kept there.
	 */
	public static String getSelectQueryForClass(PublicAPI tools, String className, List<String> properties, boolean removeDuplicateRows) 
	{	
		String inQuery = null; 
		try
		{
			SQLSelectQueryFactory factory = new SQLSelectQueryFactory();
			ISQLSelectQueryCreator sqlCreator = factory.createSQLSelectQuery();
			Map<String, String> propertyToColumnMap = getPropertyToColumnMap(tools, className);
			// The copied map is emptied so it ends up holding only the requested properties, never
			// the class's full mapping.
			propertyToColumnMap.clear();
			for ( String property : properties ) 
			{
				String column = tools.getDatabase().getColumnForProperty(className, property);
				// Properties without a column are dropped silently: asking for a and b where only
				// a has a column selects just a, and an empty list yields no select fields.
				if ( column != null )
				{
					propertyToColumnMap.put(property, column);
				}
			}
			SelectClauseImpl selectClause = SelectClauseImpl.getInstance();
			// Fields are added in HashMap iteration order, so column order need not match the
			// property list; a property listed twice appears once, because the map key collapses
			// it.
			for( Map.Entry<String, String> entry : propertyToColumnMap.entrySet() ) 
			{
				selectClause.addListField(new FieldInfoImpl(entry.getValue(), entry.getKey()));
			}
			selectClause.removeDuplicateRows(removeDuplicateRows);
			sqlCreator.setSelectClause(selectClause);
			sqlCreator.setFromClause(new FromClauseImpl(SQLConstants.FROM_TYPE.CLASS, className));  
			inQuery = sqlCreator.toString(getDialect(tools, className));
		} 
		catch ( DatabaseException t ) 
		{
			// Only DatabaseException is converted here; the IllegalArgumentException thrown by
			// getDialect passes through unchanged.
			throw new PRRuntimeException(String.format ("Unable to create select statement for class %s", className));
		}
		return inQuery;
	}

	/**
	 * Deletes every row of the class's table whose pyWorkID equals aWorkID.
	 */
	public static boolean deleteBatchOutputRowsByworkID(PublicAPI thePrElement, String aClassName, String aWorkID) throws DatabaseException, Exception 
	{  
		String t_TableName = thePrElement.getDatabase().getClassDef(aClassName).getTable().getFullyQualifiedTableName();
		String t_DatabaseName = thePrElement.getDatabase().getClassDef(aClassName).getDatabase();
		// The table name is concatenated into the statement, while the work ID is bound as the
		// single parameter at index 1.
		String t_BatchDelete = "delete from " + t_TableName +  " where pyWorkID = ?";  
		DatabaseConnection t_DatabaseConnection = PREngineProvider.getData().getConnectionManager(thePrElement.getThread()).getConnection(t_DatabaseName, (IPRThread) thePrElement.getThread(), true); 
		DatabasePreparedStatement pstmt = t_DatabaseConnection.prepareStatement(t_BatchDelete, aClassName, "delete", t_TableName);  
		pstmt.setString(1, aWorkID);
		// The boolean is whatever the prepared statement's execute reports, not a count of deleted
		// rows.
		return pstmt.execute();
	}

}
