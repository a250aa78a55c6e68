package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.external.sqlgeneration.ISQLSelectQueryCreator;
import com.lanritec.belvarex.data.external.sqlgeneration.JoinInfo;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLConstants;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.dictionary.ClassDefinitionImpl;
import com.lanritec.belvarex.data.internal.store.DataStoreTable;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.SQLListSpecification;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A ListSpecification implementation for SQL built from a query creator or given directly.
 * 
 */
public class SQLListSpecImpl extends ReportDefinitionListSpecification implements SQLListSpecification
{
	static private final String VERSION = ModuleVersion.register("$Id: SQLListSpecImpl.java 190896 2016-05-04 13:15:02Z SampleAuthorTwo $");

	static private final LogHelper oLog = new LogHelper(ReportDefinitionListSpecification.class);
	
	/**
	 * Used for column definition against Integer values for StringLists being set or returned
	 */
	static private final Column oColumnInteger = new Column(null, null, null, null, null, -1, Types.INTEGER, null, false, null, -1, true);

	/**
	 * Used for column definition against DateTime values for StringLists being set or returned
	 */
	static private final Column oColumnDateTime =  new Column(null, null, null, null, null, -1, Types.TIMESTAMP, null, false, null, -1, true);

	/**
	 * Used for column definition against Double values for StringLists being set or returned
	 */
	static private final Column oColumnDouble =  new Column(null, null, null, null, null, -1, Types.DOUBLE, null, false, null, -1, true);
	
	/**
	 * Used for column definition against Decimal values for StringLists being set or returned
	 */
	static private final Column oColumnDecimal = new Column(null, null, null, null, null, -1, Types.DECIMAL, null, false, null, -1, true);
	
    private ISQLSelectQueryCreator sqlQueryCreator;
    private ClassDefinitionImpl bestClassSoFar;
	/**
	 * The database table that is dominant for this list. I.e. a list of just one table, unless joined.  
	 */
	private DataStoreTable mTable = null;
	/**
	 * Constructor 
	 */
	public SQLListSpecImpl(ClipboardPage aListPage, Database aDB, ISQLSelectQueryCreator queryCreator) throws DatabaseException
	{          //Constructs SQL Query from ISQLSelectQueryCreator and send it to super in constuctor itself.
	    // The SQL has to be built in a static helper because it must be passed to super before any
	    // field exists.
	    super(constructSQLQuery(aListPage, aDB,queryCreator), aListPage, aDB, true, false,queryCreator); 
	}
	
    /**
     * Constructor 
     */
    public SQLListSpecImpl(ClipboardPage aListPage, Database aDB,String query,List<PreparedStatementInsert> inserts) throws DatabaseException
    {
        // Prepared inserts are copied in after super returns, in the order given, keeping values
        // and columns aligned by index.
        super(query, aListPage, aDB, true);
        Iterator insertIter = inserts.iterator();
        while (insertIter.hasNext())
        {
            PreparedStatementInsert insert = (PreparedStatementInsert) insertIter.next();
            mInsertVals.add(insert);
            mInsertColumns.add(insert.getColumn());
        }
    }
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	///
	///	Bridge methods for component class definition
	///
	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public RDBPageResultPackager getSQLListPageResultPackager() throws DatabaseException
	{
		return new RDBPageResultPackager(this, mListPage, mDB);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	///
	///	Bridge methods for component
	///
	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Determines the best class and table from the query creator, sets the list values
	 * and the prepared statement inputs, and returns the SQL unchanged.
	 */
	@Override
	protected String parseAndSetValues(String aSQL, boolean aDisableMT, boolean disableRowLevelSecurity, EngineClassDefinition.I aQueryClass,ISQLSelectQueryCreator sqlQueryCreator) throws DatabaseException
	{
	    // The query class seeds the best class, so a concrete query class stays best unless a more
	    // derived class appears.
	    bestClassSoFar = (ClassDefinitionImpl) aQueryClass;
	    this.sqlQueryCreator =sqlQueryCreator;
        List<String> prepValues=null;
        List<PreparedStatementInsert> prepInserts=null;
        if(this.sqlQueryCreator!=null)
        {
            prepValues = sqlQueryCreator.getPrepValues();
            // getBestClass sets mTable as well, so it must run before the database name is taken
            // below.
            getBestClass();
            prepInserts = modifyInputProperties(prepValues);
        }
        else
        {
            prepInserts = new ArrayList<PreparedStatementInsert>();
        }
	    
		setMultiSet(false);
		setMsgPageName(null);
		setBestClassValue(bestClassSoFar);
		// Without a query creator no table is found, so the database name is left null.
		if(mTable == null){
	    	setDbName(null);
	    }else{
	    setDbName(mTable.getDBName(mUseReportsDb));
	    }
		setInsertProperties(prepInserts);

		return aSQL;
	}
	
	   private static String constructSQLQuery(ClipboardPage aListPage, Database aDB,ISQLSelectQueryCreator queryCreator)
	    {
	        String query = "";
	        boolean isMTEnv = false;
            // The tenant flag is read before building the query and applied in finally, so it is
            // set on the creator even if building fails.
            if (((IPRNode)PREngineProvider.getSession().getNodeContainer()).isMultiTenantEnvironment())
            {
                isMTEnv = true;
            }
	        try
	        {
	            String className = aListPage.getProperty("pyObjClass").getStringValue();
	              
	              String aDBName = aDB.getClassDef(className).getDatabase();
	                int dbType = ((DatabaseImpl)aDB).getDataStoreInfo(aDBName).getDatabaseType();
	                
	               SQLConstants.DIALECT dialect = null;
	               // map the data store type to its SQL dialect
	               switch (dbType) {
	           // Data store types 2 and 3 both map to DB2; any type not listed falls back to
	           // Derby.
	           case 2:
	           case 3:
	               dialect = SQLConstants.DIALECT.DB2;
	               break;
	           case 1:
	               dialect = SQLConstants.DIALECT.MSSQL;
	               break;
	           case 4:
	               dialect = SQLConstants.DIALECT.ORACLE;
	               break;
	           case 6:
	               dialect = SQLConstants.DIALECT.POSTGRE;
	               break;
	           case 5:
	               dialect = SQLConstants.DIALECT.DERBY;
	               break;
	           default:
	               dialect = SQLConstants.DIALECT.DERBY;
	           }
	            
	            query = queryCreator.toStringForSQLCreatorObj(dialect, false);
	        
	        }
	        catch(Exception e)
	        {
	            oLog.error("Error Creating SQL String", e);
	            aListPage.addMessage("Error Creating SQL String" + e.getMessage());
	        }
            finally
            {
                queryCreator.setbIsQryTenantQaulified(isMTEnv);
            }
	        return query;
	    }
	   
	   private void getBestClass() throws ConfigurationException,DatabaseException{
	        // The from clause is checked before joins, so its table becomes the master table when
	        // it has a class.
	        if(!StringUtils.isBlank(sqlQueryCreator.getFromClause().getClassName()))
	        {
	            determineBestClass(sqlQueryCreator.getFromClause().getClassName());
	        }
	        List<JoinInfo> joinList = sqlQueryCreator.getJoinClause().getJoinList();
	       for(JoinInfo jInfo : joinList )
	       {
	           if(!StringUtils.isBlank(jInfo.getClassName()))
	           determineBestClass(jInfo.getClassName());
	       }
	    }
	  
	   
	   /**
	     * Determine the "best" class among those specified in the query's from and join clauses.  
	     * The "best" class is a concrete one, preferring the most derived class.  
	     * 
	     * Updates the "bestClassSoFar" field, records the first table found as the master
	     * table and returns the DatabaseTable of the given class.
	     *
	     * @param aClassName  The name or keyword of the class to get the database table of.
	     */
	    private DatabaseTable determineBestClass(String aClassName) throws ConfigurationException,DatabaseException {
	        ClassDefinitionImpl specifiedClass = (ClassDefinitionImpl) DataProviderBridge.get().getClass(aClassName);
	        
	        DataStoreTable thisTable = null;
	          
	        // An unknown class name throws instead of being skipped.
	        if(specifiedClass == null) {
	        	throw new BadClassDefinitionException(aClassName, "the class specified in the user SQL does not exist: "+aClassName);
	        }
	        
	         if (bestClassSoFar == null) {
	                bestClassSoFar = specifiedClass;
	            }
	         else if (bestClassSoFar.isConcrete() == false && specifiedClass.isConcrete() == true) {
	                bestClassSoFar = specifiedClass;
	            }
	            else if (bestClassSoFar.isConcrete() && specifiedClass.isConcrete() == false) {
	                // no change
	            }
	            else if (bestClassSoFar.isAncestorOf(specifiedClass) == true) {
	                bestClassSoFar = specifiedClass;
	            }
	           
	      
	            thisTable = (DataStoreTable) specifiedClass.getDBStorage(mDB);
	         
	          //  if the master table was not yet selected...
	            if (mTable == null) { 
	                mTable = thisTable;
	              }
	         return thisTable;
	    }
   

    /**
     * Read PreparedStatements(type=IN) from a List 
     * and return List of PreparedStatementInsert.
     * @param inputProperties
     */
    private List<PreparedStatementInsert> modifyInputProperties(List<String> inputProperties)
    {
        List<PreparedStatementInsert> finalInputProps = new ArrayList<PreparedStatementInsert>();
        Column type = null;
        String tempProperty = null;
        for (String property : inputProperties)
        {
            // Type tags are matched in upper case, so the suffix may be written in any case in the
            // value.
            tempProperty = property.toUpperCase();
            type = null;
            int index = property.lastIndexOf(')');
            int braceIndex = property.indexOf('{');

            // DATETIME is tested before DATE because a DATETIME suffix also ends with DATE}.
            if(tempProperty.contains(" DATETIME" + '}'))
            {
                type = oColumnDateTime;
            }
            else if(tempProperty.endsWith(" DATE" + '}'))
            {
                // A new DATE column is created on each call, unlike the shared static columns used
                // for the other types.
                type = new Column(null, null, null, null, null, -1, Types.DATE, null, false, null, -1, true);
            }
            else if(tempProperty.contains(" INTEGER" + '}'))
            {
            	type = oColumnInteger;
            }
            else if(tempProperty.contains(" DECIMAL" + '}'))
            {
            	type = oColumnDecimal;
            }
            else if(tempProperty.contains(" DOUBLE" + '}'))
            {
            	type = oColumnDouble;
            }

            // Without a closing parenthesis the name runs up to the brace; with one it runs
            // through the last parenthesis, so "{f(x) DATE}" gives "f(x)".
            if (index == -1)
            {
                index = property.indexOf('}');
                finalInputProps.add(new PreparedStatementInsert(PreparedStatementInsert.Type.oIn, property.substring(braceIndex + 1, index), null, type));
            }
            else
            {
                finalInputProps.add(new PreparedStatementInsert(PreparedStatementInsert.Type.oIn, property.substring(braceIndex + 1, index + 1), null, type));
            }
        }
        return finalInputProps;
    }
   

}
