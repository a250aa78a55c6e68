package com.lanritec.belvarex.data.external.sqlgeneration;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.sqlgeneration.ISQLSelectQuery;

import java.util.List;
import java.util.Map;

/*********************************************************************************
 * ISQLSelectQueryCreator interface extended from ISQLSelectQuery, represents SQL Creator SELECT query
 * 
 * 
 *********************************************************************************/
public interface ISQLSelectQueryCreator extends ISQLSelectQuery {

    /** Version information */
    String VERSION = ModuleVersion
            .register("$Id: ISQLSelectQueryCreator.java 64965 2013-08-07 06:04:04Z DevBravo $");

    /**
     * Returns SelectClause type.
     * 
     * @return SelectClause
     */
    public SelectClause getSelectClause ();

    /**
     * Sets SelectClause.
     * 
     * @param select
     *            selectClause
     */
    public void setSelectClause ( SelectClause select );

    /**
     * Returns FromClause type.
     * 
     * @return FromClause
     */
    public FromClause getFromClause ();

    /**
     * Sets FromClause.
     * 
     * @param from
     *            FromClause
     */
    public void setFromClause ( FromClause from );

    /**
     * Returns JoinClause type.
     * 
     * @return JoinClause
     */
    public JoinClause getJoinClause ();

    /**
     * Gets RankClause
     * 
     * @return RankClause
     */
    public RankClause getRankClause();
    
    /**
     * Sets RankClause
     * 
     * @param rank Object
     */
    public void setRankClause(RankClause rank);
    
    /**
     * Sets JoinClause
     * 
     * @param join
     */
    public void setJoinClause ( JoinClause join );

    /**
     * Sets SetOperation
     * 
     * @param operator
     *            - Sets an operator type
     * @param operand
     *            - Sets the operand query object
     * 
     * @return The sqlQuery object
     */
    public ISQLSelectQueryCreator setQueryOperation ( SQLConstants.SET_OPERATOR operator, ISQLSelectQueryCreator operand );

    /**
     * Gets SetOperation
     * 
     * @return SetOperation
     */
    public SETOperator getQueryOperation ();

    /**
     * Returns WhereClause type.
     * 
     * @return WhereClause
     */
    public WhereClause getWhereClause ();

    /**
     * Sets Sub Query
     * 
     * @param subQry
     *            The sub query to set.
     */
    public void setSubQuery ( ISQLSelectQueryCreator subQry );

    /**
     * sets Where Clause Object
     * 
     * @param where
     *            WhereClause Object
     */
    public void setWhereClause ( WhereClause where );

    /**
     * get all With Recursive Clause.
     * 
     * @return recursiveWithList
     */
    public List<WithClause> getWithRecursive ();

    /**
     * add With Recursive Clause.
     * 
     * @param withRecursive
     *            adds WithRecursive clause
     */
    public void addWithRecursive ( WithClause withRecursive );

    /**
     * remove with recursive clause.
     * 
     * @param withRecursive
     */
    public void removeWithRecursive ( WithClause withRecursive );
    
    /**
     * Sets distinct to true
     * 
     * @param removeDuplicates
     */
    public void removeDuplicateRows(boolean removeDuplicates);    

    /**
     * This returns SQL Query for Select statement for given dialect.
     * 
     * @param aDialect
     *            database type (oracle/db2/mssql/informix/etc)
     * 
     * @return query for sql type
     */
    public String toString ( SQLConstants.DIALECT aDialect );

    /**
     * indicates tenant qualified query
     * 
     * @param tenantCol
     *            represents query to be tenant enabled or not
     */
    public void setbIsQryTenantQaulified ( boolean tenantCol );

    /**
     * gets info about query is tenant enabled or not
     * 
     * @return tenant enabled or not
     */
    public boolean isQryTenantQaulified ();

    /**
     * Implies whether tenant qualified or not. i.e. whether to generate Tenant filters or not
     * 
     * @return
     */
    public boolean isTenantColEnabled ();

    /**
     * @param enable
     *            - whether to enable TenantCol or not. True - Tenant column enabled; False - Tenant column not present
     */
    public void enableTenantCol ( boolean enable );

    /**
     * Returns the map of sub-query objects referenced by this query, keyed by name.
     */
    public Map<String, ISQLSelectQueryCreator> getSubQryRefMap ();

    /**
     * Returns the list of prepared-statement values collected for this query.
     */
    public List<String> getPrepValues ();

    /**
     * This returns SQL Query for Select statement for given dialect.
     * 
     * @param aDialect
     *            database type (oracle/db2/mssql/informix/etc)
     * @param bypassSQLParser
     *            If true, traditional method is used to frame the query. Else, New SQL Parser part of
     *            SQLCreator is used to frame the query.
     * 
     * @return query for sql type
     */
    public String toStringForSQLCreatorObj ( SQLConstants.DIALECT aDialect, boolean bypassSQLParser );

    /**
     * Controls whether parsing of the prepared values is skipped when the query string is built.
     */
    public void setIgnoreParsingPrepVals ( boolean ignoreParsingPrepVals );
}
