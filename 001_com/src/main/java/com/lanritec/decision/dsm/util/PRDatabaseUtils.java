/*
 * Helpers that read class metadata from the engine's database layer and turn it into SQL: column
 * maps, key properties, literal quoting, dialect lookup, a generated select over a class, SQL
 * taken from a stored report definition, and a delete of batch output rows by work ID. Every
 * method is static and takes the PublicAPI handle, through which it reaches the database, the
 * dictionary and the current thread. getSelectQueryForClass combines the column lookup with
 * getDialect to render its query for the class's own database. Three methods rethrow the engine's
 * DatabaseException as unchecked exceptions that name the class, while the batch delete declares
 * it.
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
	
	private static final String VERSION = ModuleVersion.register("$Id: PRDatabaseUtils.java 190773 2016-05-04 09:03:50Z jdoe $");
	
	/**
	 * Copies the engine's map into a new HashMap so the caller can change its own copy.
	 */
	public static Map<String,String> getPropertyToColumnMap(PublicAPI tools, String className) {
		return new HashMap<String,String>(tools.getDatabase().getPropertyToColumnMap(className));
	}
	
	/**
	 * Returns only the first entry of the class's key property list; a class with no keys raises
	 * IllegalArgumentException rather than returning null.
	 */
	public static String getFirstClassKey(PublicAPI tools, String className) {
		List<String> keys = tools.getDatabase().getClassDef(className).getKeyPropertyList();		
		if (keys.size()>0)
		{
			return keys.get(0);
		}
		
		throw new IllegalArgumentException(String.format("Class %s does not have keys defined",className));
	}
	
	/**
	 * Non-numeric values are wrapped in single quotes; any quote inside the value is doubled so
	 * that it stays part of the literal.
	 */
	public static String getProperLiteral(PublicAPI tools, String className, String attributeName,String value) {
		
		// Example: for a numeric property the value 42 comes back as 42, while for a text property
		// it's becomes 'it''s'. A null value for a non-numeric property throws
		// NullPointerException at the replace call.
		boolean numeric = isNumeric(tools, className, attributeName);		
		return (numeric) ? value : "'" + value.replace("'", "''") + "'";
	}
	
	
	public static boolean isNumeric(PublicAPI tools, String className, String attributeName) {
		
		ImmutablePropertyInfo pinfo = tools.getDictionary().getImmutablePropertyInfo(className, attributeName);
		
		// Property info is null when the dictionary has no entry for the class and attribute, and
		// such properties count as non-numeric; only the type codes N, E and R return true.
		if (pinfo != null) {
			char propType =	pinfo.getType();	
				switch( propType ) {
				case 'N':
				case 'E':					
				case 'R':
					return true;
				}
		}
		
		return false;
	}		
	
	
	public static ISQLSelectQueryCreator getSqlFromReportDefinition(PublicAPI tools, String className, String reportDefinition) {		
		// The report definition record is looked up by its rule class, the target class name and
		// the report name.
		HashStringMap rdIndexKey = new HashStringMap();
		rdIndexKey.put("pxObjClass", "Rule-Obj-Report-Definition");
		rdIndexKey.put("pyClassName", className);
		rdIndexKey.put("pyStreamName", reportDefinition);
		
		ClipboardPage rd = null;
		ClipboardPage content = null;
		try
		{
			// Both a null page and a DatabaseException end as IllegalStateException, the latter
			// keeping the original as its cause.
			rd = tools.getDatabase().open(rdIndexKey, true);
			if (rd==null)
			{
				throw new IllegalStateException(String.format("Can not open report definition %s.%s", className, reportDefinition));
			}
			
			content = rd.getPage("pyContent");
			// The content page is given the target class name before any SQL is generated from it.
			content.putString("pyClassName", className);
		}
		catch (DatabaseException e)
		{
			throw new IllegalStateException(String.format("Can not open report definition %s.%s", className,reportDefinition), e);	
		}		
		// A page named PreparedValues is created on the thread on each call, and its name is
		// stored in the content so that the generator refers to that page.
		tools.getThread().createPage("Code-Pega-List", "PreparedValues");		
		content.putString("pyReportContentPageName", "PreparedValues");
		
		// References in the content are resolved against the caller's parameter page and thread
		// before the SQL generator is built from the same content.
		PREngineProvider.getData().resolveReferences(content, tools.getParameterPage(), tools.getThread());		
		IRDSqlGenerator generator = PREngineProvider.getData().getRDSqlGenerator(content, tools.getParameterPage(), tools.getThread());
		
		// A generated statement of any other type fails here with ClassCastException.
		return (ISQLSelectQueryCreator)generator.getSQLStatement(content, false);
	}
	

	public static SQLConstants.DIALECT getDialect(PublicAPI tools, String className) {
		
		try {
			String aDBName = tools.getDatabase().getClassDef(className).getDatabase();		
			int type = tools.getDatabase().getDBInfo(aDBName).getDatabaseType();
			
			SQLConstants.DIALECT dialect = null;
			
			// Maps the engine's database type code to a SQL dialect; unknown types fall back to Derby.
			switch (type) {
			// For example, type 3 selects DB2, while type 5, having no case, falls to Derby like
			// any other unlisted code.
			case 1:
				dialect = SQLConstants.DIALECT.MSSQL;
				break;
				
			case 2:
			case 3:
				dialect = SQLConstants.DIALECT.DB2;
				break;
				
			case 4:
				dialect = SQLConstants.DIALECT.ORACLE;
				break;
				
			case 6:
				dialect = SQLConstants.DIALECT.POSTGRE;
				break;
				
			default:
				dialect = SQLConstants.DIALECT.DERBY;
				break;
			}
			return dialect;
			
		} 
		catch (DatabaseException e) {
			// Raised when either the class definition lookup or the database info lookup throws
			// DatabaseException.
			throw new IllegalArgumentException(String.format("Unable to resolve database dialect for class %s", className));
		}
	}
	
	public static String getSelectQueryForClass(PublicAPI tools, String className, List<String> propertyNames) {
		return getSelectQueryForClass(tools, className, propertyNames, false);
	}
	
	
	public static String getSelectQueryForClass(PublicAPI tools, String className, List<String> propertyNames, boolean removeDuplicateRows) {	
		
		String inQuery=null;		
		
		try 
		{
			SQLSelectQueryFactory factory = new SQLSelectQueryFactory();
			ISQLSelectQueryCreator sqlSelectQueryCreator = factory.createSQLSelectQuery();			
			
			// The copied map is cleared so that only the requested properties, and not every
			// mapped column of the class, end up in the select list.
			Map<String,String> propertyToColumnMap = PRDatabaseUtils.getPropertyToColumnMap(tools, className);
			propertyToColumnMap.clear();
			
			for (String property : propertyNames) {
				// Properties with no column are skipped without error, and a property named twice
				// gives one entry, so the select list can be shorter than propertyNames.
				String propertyColumn = tools.getDatabase().getColumnForProperty(className, property);
				if (propertyColumn!=null)
				{
					propertyToColumnMap.put(property, propertyColumn);
				}
			}			
			
			SelectClauseImpl sc = SelectClauseImpl.getInstance();
			// Fields are added in HashMap iteration order, which need not match the order of
			// propertyNames.
			for(Map.Entry<String, String> entry : propertyToColumnMap.entrySet()) {
				sc.addListField(new FieldInfoImpl(entry.getValue(), entry.getKey()));
			}
			
			sc.removeDuplicateRows(removeDuplicateRows);
			sqlSelectQueryCreator.setSelectClause(sc);
			sqlSelectQueryCreator.setFromClause(new FromClauseImpl(SQLConstants.FROM_TYPE.CLASS, className));		
			// Rendering uses the class's own database dialect; an IllegalArgumentException from
			// getDialect passes through, because only DatabaseException is caught here.
			inQuery = sqlSelectQueryCreator.toString(getDialect(tools, className));						
		} 
		catch (DatabaseException t)
		{
			throw new PRRuntimeException(String.format("Unable to create select statement for class %s",className));
		}				
		return inQuery;
	}
	
	public static boolean deleteBatchOutputRowsByworkID(PublicAPI tools, String aClassName, String workID) throws DatabaseException, Exception {
		
		// Both the table and the database come from the class definition, so the delete targets
		// whichever table the class maps to.
		String batchOutputClassTable = tools.getDatabase().getClassDef(aClassName).getTable().getFullyQualifiedTableName();
		String dbName = tools.getDatabase().getClassDef(aClassName).getDatabase();

		// The work ID is bound as parameter 1 rather than concatenated, so quotes in it cannot
		// change the statement; only the table name is built into the string.
		String batchDeleteSQL = "delete from " + batchOutputClassTable + " where pyWorkID = ?";

		// The connection comes from the engine's connection manager for the caller's thread and
		// the class's database.
		DatabaseConnection connection = PREngineProvider.getData().getConnectionManager(tools.getThread())
		.getConnection(dbName, (IPRThread) tools.getThread(), true);

		DatabasePreparedStatement prepareStatement = connection.prepareStatement(batchDeleteSQL,
				aClassName, "delete", batchOutputClassTable);

		prepareStatement.setString(1, workID); 

		// Returns whatever the engine statement's execute reports; failures propagate as the
		// declared exceptions.
		return prepareStatement.execute();

	}
	
}
