/*
 * Builds SQL fragments that query generators combine into statements, adjusting text for the
 * target database type. It supplies a dummy FROM clause, identifier case, CLOB and date-time
 * casts, aggregate function names, and Couchbase nested-index rewriting. It also sorts projection
 * fields, locates the rank column and resolves column names through prefix decorators. Its table
 * metadata lookup goes through the thread's database and the shared table information map. All
 * methods are static, and the class keeps no state between calls.
 */
package com.lanritec.belvarex.data.internal.rd.querygen;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.data.external.rd.model.BasicInfo;
import com.lanritec.belvarex.data.external.rd.model.InsertInfo;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.DatabaseTableImpl;
import com.lanritec.belvarex.data.internal.dictionary.ClassDefinitionImpl;
import com.lanritec.belvarex.data.internal.dictionary.ClassMapImpl;
import com.lanritec.belvarex.data.internal.dictionary.ColumnCategorizer;
import com.lanritec.belvarex.data.internal.store.DataStoreTableInformation;
import com.lanritec.belvarex.data.internal.store.DataStoreTableKey;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Field;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.ListField;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Utility functions used during query generation, like database specific identifier case,
 * column references, casts and field sorting.
 */
public class QueryUtils 
{
	/**
	 * Registers this class's revision string with the module version registry when the class
	 * loads.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: QueryUtils.java 191861 2016-05-10 08:51:47Z jdoe $");
	static final LogHelper oLog = new LogHelper(QueryUtils.class);
 // pattern to identify nested property couchbase identifiers, i.e. a numeric index in parentheses followed by "`" and more text, e.g. .a`(1)`.b
	private static Pattern COUCHBASE_NESTED_PROP_REGEXP = Pattern.compile(".*\\(\\d+\\)`..*");
	/**
	 * Oracle and DB2 need a FROM clause on one-row tables for a SELECT that reads no table, while
	 * other databases get an empty string. The trailing space lets callers append the next clause
	 * directly.
	 */
	public static String getFromDummy(DatabaseType returnDbType)
	{
		String dummy = "";
		switch(returnDbType)
		{
		case ORACLE:
			dummy = "FROM DUAL ";
			break;
		case DB2UDB:
		case DB2ZOS:
			dummy = "FROM SYSIBM.SYSDUMMY1 ";
			break;
		default:
			break;
		}

		return dummy;
	}

	public static String singleQuote(String input)
	{
		return "'" + input + "'";
	}

	/**
	 * A null type leaves the input as it is. Oracle and every DB2 variant upper-case it, so
	 * "pxName" becomes "PXNAME". PostgreSQL lower-cases it, and any other type is returned
	 * unchanged.
	 */
	public static String dbcase(String input, DatabaseType dbType)
	{
		  if (dbType == null) {
	            return input;
	        }
		switch(dbType) {
        case ORACLE:
        case DB2UDB:
        case DB2ZOS:
        case DB2:
            return input.toUpperCase();
        case POSTGRESQL:
        	return input.toLowerCase();
        }
		return input;
	}
	/* Delete an element/char from the char array using System.arraycopy method */
    private static void removeElement(char[] buffer, int del) 
    {
        // Shifts everything after del one place left, which leaves the last slot holding a copy,
        // so callers must shorten their logical length by one.
        System.arraycopy(buffer, del+1, buffer, del , buffer.length-1-del); 
    }
	/* parse nested property index in the input string.
	 * The index found in parentheses is decremented by 1 before it is used in the query.
	 * this method takes input string eg: '.a`(1)`.b' and returns '.a``[0].b'
	 */
    private static String getNestedProp(String input)
	{
    	int digitsStartIdx= -1;
    	char [] inputBuff = input.toCharArray();
    	int size = inputBuff.length;
    	for (int i=0; i< inputBuff.length; i++)
    	{
    		// The '(' becomes a backtick and digitsStartIdx marks the first digit, which is later
    		// overwritten by '['. This shifts the digits one place right, into the ')' and the
    		// character after it.
    		if(inputBuff[i] == '(') { inputBuff[i] = '`' ;digitsStartIdx = i+1;}
        	if (inputBuff[i] == ')')
        	{
        		int cnt = i - digitsStartIdx;
        		// Skips an empty "()" and a ')' with no '(' before it, where digitsStartIdx is
        		// still -1.
        		if(cnt > 0 && digitsStartIdx > 0)
        		{
        			String  srcIndexNumber =  String.valueOf( inputBuff , digitsStartIdx , cnt);
        			// convert to number and decrement 1 from the string number to get the nested property index used in query 
        			long idxVal = Long.valueOf(srcIndexNumber);
        			idxVal = idxVal -1;
        			String dstIndexNumber = String.valueOf(idxVal);
        			char [] index =  dstIndexNumber.toCharArray();
        			// new index value is written into the existing char array
        			inputBuff[digitsStartIdx] = '[';
        			for(int k =0; k< index.length ; k++)
        			{
        					inputBuff[digitsStartIdx+k+1] = index[k]; 
        			}
        			// When the decremented number is shorter, for example "(10)`.b", the '[' and
        			// "9" fill the slots of "10". The ')' is then removed, so ']' lands on the
        			// backtick, giving "`[9].b". The loop index steps back because the array moved
        			// left.
        			if(dstIndexNumber.length() < srcIndexNumber.length()) 
        			{
        				removeElement(inputBuff, i) ;
        				size --; 
        				i--;
        			}
        			inputBuff[digitsStartIdx+index.length+1] = ']';
            		digitsStartIdx = -1;
        		}
        	}
    	}
    	// Only the first size characters are valid, because each removal leaves a duplicated
    	// trailing character.
    	return String.valueOf(inputBuff, 0, size);
	}
	/**
	 * For Couchbase, first rewrites parenthesised one-based indexes into zero-based bracket
	 * indexes. A CLOB column is then wrapped so it can be used as a string, except in subreport
	 * references. Oracle skips the wrapping when a dynamic system setting for retrieving full CLOB
	 * content is true. Databases other than Oracle, DB2UDB and DB2ZOS get the term unchanged.
	 */
	public static String dbreference(String input, ColumnType columnType, ReferenceType referenceType, DatabaseType dbType)
	{
		 if(dbType == DatabaseType.COUCHBASE  && COUCHBASE_NESTED_PROP_REGEXP.matcher(input).matches())
			 input = getNestedProp(input);
		if (columnType != null && columnType.isClob())
		{
		// for subreport references the clob column term is kept as it is
		if (referenceType != null && referenceType == ReferenceType.SUBREPORT) 
				return input;
			switch(dbType) 
			{
			case ORACLE:
				if(Boolean.valueOf(PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-RULES", "reporting/retrieveFullClobContent")))
					return input;
				return "TO_CHAR(" + input + ")";
			case DB2UDB:
				return "CAST(" + input + " AS VARCHAR(4000))";
			case DB2ZOS:
				return "VARCHAR(" + input + " , 5000)";
			}
		}
		return input;
	}
	public static List<ProjectionField> sortedFields( List<? extends ProjectionField> fields)
	{
		return sortedFields(fields,false);
		
	}
	/* Sort fields by sort order, optionally leaving out fields without a sort order
	 *
	 */
	public static List<ProjectionField> sortedFields( List<? extends ProjectionField> fields,boolean ignoreFieldsWOSortOrder)
	{
		// Sorting a new list leaves the caller's list unchanged.
		List<ProjectionField> copyFields = new ArrayList<ProjectionField>();
		
		if(ignoreFieldsWOSortOrder){
			for(ProjectionField f : fields){
				// A sort order of 0 or 99999 marks a field with no sort order.
				if((0!=f.getSortOrder())&&(99999!=f.getSortOrder()))
					copyFields.add(f);
			}
			
		}else{
			copyFields.addAll( fields );
			
		}
		
		
		Collections.sort( copyFields, new Comparator<ProjectionField>()
		{
			public int compare( ProjectionField f1, ProjectionField f2 )
			{
				int v1 = f1.getSortOrder();
				int v2 = f2.getSortOrder();
				// Orders by ascending sort order, and equal orders fall back to the natural order
				// of the sort type, so fields with order 2 and 2 are ranked by their sort types.
				return v1 < v2 ? -1 : v1 == v2 ? f1.getSortType().compareTo( f2.getSortType() ) : 1;
			}
		} );

		return copyFields;
	}
	 /**
     * Returns true if "group by" clause should include insert_tenant_key column.
     * @param insertInfo insertInfo
     * @param basicInfo basic query information
     * @return true if "group by" clause should include "insert_tenant_key"
     */
    public static boolean addTenantIdGroupByClause ( InsertInfo insertInfo , BasicInfo basicInfo)
    {
        if ( !insertInfo.isInsertTenantId() )
        {
            return false;
        }

        if ( basicInfo.getDatabaseType() == DatabaseType.POSTGRESQL )
        {
            return true;
        }
        return false;
    }
	/*
	 * Gets the aggregate type of field
	 */
	public static String getAggregateType(Filter.SelectionField field)
	{
		String aggregateType = "";
		// The COUNTDISTINCT text already holds its opening parenthesis and DISTINCT, unlike the
		// bare function names. Any other aggregate type gives an empty string.
		switch (field.getAggregateType())
		{
			case COUNT:
				aggregateType = "COUNT";
			 	break;
			case AVG :
			 	aggregateType = "AVG";
			 	break;
			case COUNTDISTINCT:
				aggregateType = "COUNT( DISTINCT";
				break;
			case SUM:
				aggregateType = "SUM";
				break;
			case MAX:
				aggregateType = "MAX";
				break;
			case MIN:
				aggregateType = "MIN";
				break;
			default:
			     	break;
		}
		return aggregateType;
	}
	/*
	 *  Get the index of rank function from listfields
	 */
	public static int getOrderForRankField(List<ListField> listFields)
	{
		// Returns the one-based position of the first rank field, so a rank at index 2 yields 3,
		// and -1 when there is none.
		for(int i = 0;i<listFields.size();i++)
		{
		     	Field f = listFields.get(i); 
		     	if(f.isRank()) {
		     		return i+1;//offset one
		     	}
		}
		return -1;
	}
	
	public static DataStoreTableInformation getTableInfoForClass(String className, String reportDBName, boolean useAlternateDB, String reportDBSchemaName, PRThread thread) throws DatabaseException
	{
		// Returns null when the class has no definition, before any table lookup.
		ClassDefinitionImpl classDef = (ClassDefinitionImpl) thread.getDatabase().getClassDef(className);
		if(classDef == null)
			return null;
		EngineDatabase aDb = (EngineDatabase) thread.getDatabase();
		DataStoreTableKey key;
		// With the alternate database, a table descriptor is built from the report database name
		// and schema but keeps the class table's own name. Otherwise the class map supplies the
		// data store table name.
		if (useAlternateDB)
		{
			DatabaseTableImpl dbTable = (DatabaseTableImpl) classDef.getTable();
			EngineDatabaseTable reportDBTable = new DatabaseTableImpl(reportDBName, null, null, reportDBSchemaName, dbTable.getTableName(), null);
 			key = new DataStoreTableKey(reportDBTable);
		}
		else
		key = new DataStoreTableKey(DataProviderBridge.get().getClassMap().getDataStoreTableName(classDef.getName(), aDb));
		return TableInformationMapImpl.getDBTableMap().getDataStoreTableInfo(key, aDb, null);
	}
	
	public static String getColumnName(Map<String, ColumnCategorizer.ColumnDecorator> prefixToDecoratorMap, Field field) 
	{
		return getColumnName(prefixToDecoratorMap, field.getPrefix(), field.getColumnName());
	}
	
	private static String getColumnName(Map<String, ColumnCategorizer.ColumnDecorator> prefixToDecoratorMap, String prefix, String colName) 
	{
		// A prefix with no decorator returns the bare column name.
		ColumnCategorizer.ColumnDecorator decorator = prefixToDecoratorMap.get(prefix);
		if (decorator == null)
		{
			return colName;
		}
		return getColumnName(prefixToDecoratorMap.get(prefix), colName);
	
	}
	public static String getColumnName(ColumnCategorizer.ColumnDecorator decorator, String colName) 
	{
		if (decorator == null)
		{
			return colName;
		}
		return decorator.decorateColumnName(colName);
	}

	public static String getDecoratedRunTimeValue(String runtimeValue, Map<String, ColumnCategorizer.ColumnDecorator> prefixToDecoratorMap, String name) 
	{
		if(runtimeValue == null) { return null; }
		// With "t.col", the decorator is looked up under the unquoted prefix "t", and the result
		// is "t." followed by the decorated "col". A value starting with '.' has index 0 and is
		// returned unchanged.
		int index = runtimeValue.indexOf(".");
		String prefix = "";
		if(index > 0)
		{
			prefix = runtimeValue.substring(0, index);
	        String colName = runtimeValue.substring(index + 1);
			runtimeValue = StringUtils.concat( 0, prefix, "." , getColumnName(prefixToDecoratorMap, StringUtils.unquote(prefix), colName));
		}
		else if (index == -1 && name.indexOf(".") == 0)
				runtimeValue = getColumnName(prefixToDecoratorMap, "", runtimeValue);
		return runtimeValue;

	}
	public static String castStreamReferenceToDateTime(String input, PropertyType propType, boolean castRefToDateTime, DatabaseType dbType)
	{
		String outputSqlSnippet;
		// Only date-time properties are cast, and only when the caller asks for it. The input is
		// read as text shaped like 20160510T085147, with the 'T' at position 9.
		if(castRefToDateTime && propType == PropertyType.DATETIME)
		{
		  switch(dbType) {
		  case ORACLE:
			  outputSqlSnippet = "TO_TIMESTAMP(SUBSTR("+input+",1,15),'YYYYMMDD\"T\"HH24MISS')";
			  break;
		  case DB2UDB: 
		  case DB2ZOS:
			  // Rebuilds the text as YYYY-MM-DD-HH.MM.SS.000 from one-based substrings, skipping
			  // position 9. This is the text passed to TIMESTAMP.
			  outputSqlSnippet = "TIMESTAMP(SUBSTR(" +input+ ", 1, 4)||'-'||SUBSTR(" +input+ ", 5, 2)||'-'||SUBSTR(" +input+ ", 7, 2)||'-'||SUBSTR(" +input+ ", 10, 2)||'.'||SUBSTR(" +input+ ", 12, 2)||'.'||SUBSTR(" +input+ ", 14, 2)||'.000')"; 
			  break;
		  case SQLSERVER : 
			  // Builds YYYY-MM-DDTHH:MM:SS.000 with string '+' concatenation, then casts it to
			  // DATETIME.
			  outputSqlSnippet = "CAST(SUBSTRING("+input+",1,4)+'-'+" +"SUBSTRING("+input+",5,2)+'-'+"+"SUBSTRING("+input+",7,2)+'T'+"+"SUBSTRING("+input+",10,2)+':'+"
			  						+"SUBSTRING("+input+",12,2)+':'+"+"SUBSTRING("+input+",14,2)+'.000' AS DATETIME)";
			  break;
		  case POSTGRESQL:
			  outputSqlSnippet = input + "::TIMESTAMP";
			  break;
		  // Other database types get the reference uncast.
		  default:
			  outputSqlSnippet = input;
		  }
		  return outputSqlSnippet;
		}
		return input;
	}
}
