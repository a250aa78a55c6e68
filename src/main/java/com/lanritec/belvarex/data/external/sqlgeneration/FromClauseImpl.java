package com.lanritec.belvarex.data.external.sqlgeneration;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;

import java.util.List;
import java.util.Map;

/******************************************************************************
 * Implementation of FROM clause
 ******************************************************************************/

public class FromClauseImpl implements FromClause {

    private static final String VERSION = ModuleVersion
            .register("$Id: FromClauseImpl.java 85503 2014-03-28 04:40:02Z DevAlpha $");

    /** The logger */
    protected static final LogHelper oLog = new LogHelper(FromClauseImpl.class);

    /** The name of the Class */
    protected String className = null;

    /** The table Name */
    protected String tableName = null;

    /** To find whether from is Table */
    private boolean bIsFromTable = false;

    /** To find whether from is SubQuery */
    private boolean bIsSubQuery = false;

    /**
     * To find whether the from Table is real or dummy
     */
    private boolean isDummyTable = false;

    /** Alias of the FROM clause */
    private String fromAlias;

    /** Type of the FROM clause in the generated query */
    protected SQLConstants.FROM_TYPE afromType;
    
    private SQLConstants.DIALECT dialect;

    /**
     * The constructor
     * 
     * @param aFrom
     *            the class name
     */
    public FromClauseImpl ( String aFrom ) {
        this (aFrom, null);
    }

    /**
     * The constructor
     * 
     * @param fromClauseName
     *            the class name
     * @param aPrefixedWith
     *            alias of the clause in sql query
     */
    public FromClauseImpl ( String fromClauseName, String aPrefixedWith ) {
        this(SQLConstants.FROM_TYPE.CLASS, fromClauseName, aPrefixedWith, null);
    }

    /**
     * The constructor is called when the from is table
     * 
     * @param fromType
     *            type of from table, will determine the fromName type
     * @param fromName
     *            can contain either a className, table name or a sub query
     */
    public FromClauseImpl ( SQLConstants.FROM_TYPE fromType, String fromName ) {
        this(fromType, fromName, null, null);
    }

    /**
     * The constructor is called when the from is table or sub query
     * 
     * @param fromType
     *            type of from table, will determine the fromName type
     * @param fromName
     *            can contain either a className, table name or a sub query
     * @param prefix
     *            a prefix in generated query
     */
    public FromClauseImpl ( SQLConstants.FROM_TYPE fromType, String fromName, String prefix ) {
        this(fromType, fromName, prefix, null);
    }

    /**
     * The constructor is called when the from is table or sub query
     * 
     * @param fromType
     *            type of from table, will determine the fromName type
     * @param fromName
     *            the name of sub-query or class or temp table
     * @param prefix
     *            a prefix in generated query (optional attribute . eg., in JOIN)
     * @param aDialect
     *            - SQL Dialect
     */
    public FromClauseImpl ( SQLConstants.FROM_TYPE fromType, String fromName, String prefix,
            SQLConstants.DIALECT aDialect ) {
        // Each type stores fromName in a different field. CLASS and DATAOVERRIDE keep it as the
        // class name, and CTE keeps it as the table name. SUBQUERY keeps nothing, because its SQL
        // is looked up in subQryMap by alias at render time.
        switch (fromType) {
            case CLASS: {
                className = fromName;
                break;
            }
            case CTE: {
                tableName = fromName;
                bIsFromTable = true;
                break;
            }
            case SUBQUERY: {
                bIsSubQuery = true;
                break;
            }
            case DATAOVERRIDE:
                className = fromName; // for data overrides, Class is used to get data
                // The dialect is stored only for DATAOVERRIDE, where getTenantClause reads it. For
                // other types it stays null.
                dialect = aDialect;
                break;
        }

        // The type is recorded for every case, because toString switches on it to choose the
        // rendering.
        afromType = fromType;

        // prefix can be null
        if (prefix != null) {
            fromAlias = prefix;
        }
    }

    public boolean isSubQuery () {
        return bIsSubQuery;
    }

    /**
     * Return From Alias
     * 
     * @return From Alias
     */
    public String getAlias () {
        return fromAlias;
    }

    /**
     * Returns the string object of From Clause
     * 
     * @param subQryMap
     *            sub query map
     * @param subQueryUsedInJoin
     *            sub query used
     * @param bypassSQLParser
     *            bypass SQL parser
     * 
     * @return the string object of From Clause
     */
    public String toString ( Map<String, String> subQryMap, List<String> subQueryUsedInJoin, boolean bypassSQLParser ) {

        // The builder is taken from the factory pool and handed back by exchangeForString at the
        // end.
        StringBuilder fromClauseStr = StringBuilderFactory.acquire(512);
        fromClauseStr.append(" FROM ");

        switch (afromType) {
            case CLASS: {
                // When bypassing, the class is resolved to its real table now. Otherwise a
                // {Class:name} placeholder is left for the SQL parser to resolve later.
                if ( bypassSQLParser ) {
                    DatabaseTable oDbTable = null;
                    // A failed lookup is only logged, so the FROM keyword is left with no table
                    // after it.
                    try {
                        PRThread oThread = ThreadContainer.get();
                        EngineDatabase oDb = (oThread == null ? null : (EngineDatabase) oThread.getDatabase());
                        oDbTable = PREngineProvider.getData().getClassMap().getTableName(className, oDb);
                        fromClauseStr.append(oDbTable.getFullyQualifiedTableName());
                    }
                    catch ( ConfigurationException e ) {
                        oLog.error("Exception while setting tableName", e);
                    }
                    catch ( DatabaseException e ) {
                        oLog.error("Exception while setting tableName", e);
                    }
                    // a null anywhere in the table lookup is only logged
                    catch ( NullPointerException npe ) {
                        oLog.error("Exception while setting tableName", npe);
                    }
                } // if bypassSQLParser is false,table/viewname should represent with class name (@View:org.pl)
                else {
                    fromClauseStr.append("{Class:").append(className).append("}");
                }
                break;
            }

            case CTE: {
                fromClauseStr.append(tableName);
                break;
            }

            case SUBQUERY: {
                // The subquery text is found by this clause's alias. The alias is recorded in
                // subQueryUsedInJoin so the caller knows the subquery was consumed. A missing map
                // entry renders as "null".
                fromClauseStr.append(" (").append(subQryMap.get(this.getAlias())).append(") ");
                subQueryUsedInJoin.add(this.getAlias());
                break;
            }
            // Rows are ranked per pzInsKey so that a tenant row wins over a 'shared' row with the
            // same key. A tenant row sorts as '1' and a shared row as '0' under DESC. For example,
            // if both exist for one key, only the tenant row gets rank 1. If only the shared row
            // exists, it is kept.
            case DATAOVERRIDE:
                fromClauseStr.append("( SELECT * FROM ( ");

            	// Rank and Partition
                fromClauseStr.append(
            		String.format("SELECT RANK() OVER ( PARTITION BY \"%s\".pzInsKey ORDER BY CASE \"%s\".pzTenantID WHEN 'shared' THEN '0' ELSE '1' END DESC ) myrank, ", "t", "t"));

                fromClauseStr.append(String.format("\"%s\".* FROM ", "t"));
                
                // The thread is fetched outside the bypass branch because getTenantClause also
                // needs its requestor.
                PRThread oThread = ThreadContainer.get();
                EngineDatabase oDb = (oThread == null ? null : (EngineDatabase) oThread.getDatabase());

                if ( bypassSQLParser ) {
                    DatabaseTable oDbTable = null;
                    try {
                        oDbTable = PREngineProvider.getData().getClassMap().getTableName(className, oDb);
                        fromClauseStr.append(oDbTable.getFullyQualifiedTableName());
                        
                    }
                    catch ( ConfigurationException e ) {
                        oLog.error("Exception while setting tableName", e);
                    }
                    catch ( DatabaseException e ) {
                        oLog.error("Exception while setting tableName", e);
                    }
                    // a null anywhere in the table lookup is only logged
                    catch ( NullPointerException npe ) {
                        oLog.error("Exception while setting tableName", npe);
                    }
                } // if bypassSQLParser is false,table/viewname should represent with class name (@View:org.pl)
                else {
                    fromClauseStr.append("{Class:").append(className).append("}");
                }
                
                // The inner alias "t" must match the "t" used in the RANK expression and in the
                // tenant clause.
                fromClauseStr.append(" \"t\" WHERE ");
                fromClauseStr.append(getTenantClause(oThread));
                // This closes the parenthesis that getTenantClause leaves open.
                fromClauseStr.append(" )");

                // The ranked rows become derived table "B", and only rank 1 per key is kept.
                fromClauseStr.append(" ) \"B\" WHERE myrank = 1 ) ");
                break;                
        }

        // The alias is appended after the source for every type.
        if ( getAlias() != null )
            fromClauseStr.append(" \"").append(this.getAlias()).append("\" ");

        return (StringBuilderFactory.exchangeForString(fromClauseStr));
    }
    
	/**
	 * This builds "( "t".pztenantid = '<hash>' OR "t".pztenantid = 'shared'" without the closing
	 * parenthesis. The column name is lower case for POSTGRE and upper case otherwise. The tenant
	 * hash is inserted as a quoted literal.
	 */
	private String getTenantClause(PRThread oThread) {
	  	String tenantId = ((PegaRequestor) oThread.getRequestor()).getTenantIDHash();
		StringBuilder tenantClauseStr = StringBuilderFactory.acquire();
		// the opening parenthesis is closed by the caller
		if (dialect.equals(SQLConstants.DIALECT.POSTGRE)) {
			tenantClauseStr.append("( \"t\".pztenantid = '").append(tenantId).append("' OR ")
					.append("\"t\".pztenantid = 'shared'");
		} else {
			tenantClauseStr.append("( \"t\".PZTENANTID = '").append(tenantId).append("' OR ")
					.append("\"t\".PZTENANTID = 'shared'");
		}
        return (StringBuilderFactory.exchangeForString(tenantClauseStr));		
	}

    /**
     * Returns Class Name associated with FROM clause
     * 
     * @return Class Name
     */
    public String getClassName () {
        return className;
    }

    public String getTableName () {
        return tableName;
    }

    /**
     * Returns the type of FROM Clause
     * 
     * @return the type of FROM Clause
     */
    public SQLConstants.FROM_TYPE getFromType () {
        return afromType;
    }
}
