package com.lanritec.belvarex.data.external.sqlgeneration;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/******************************************************************************
 * Implementation of JOIN clause
 ******************************************************************************/
public class JoinClauseImpl implements JoinClause {

    /** Version information */
    private static final String VERSION = ModuleVersion
            .register("$Id: JoinClauseImpl.java 71043 2013-10-10 15:50:07Z DevCharlie $");

    /** The logger */
    protected static final LogHelper oLog = new LogHelper(JoinClauseImpl.class);

    /** Holds the JoinInfo object. */
    List<JoinInfo> joinList = new ArrayList<JoinInfo>(3);

    /**
     * Returns a new instance.
     * 
     * @return a new instance.
     */
    public static JoinClauseImpl getInstance () {
        return (new JoinClauseImpl());
    }

    /** Private constructor */
    private JoinClauseImpl () {

    }

    /**
     * Adds an JoinInfo to the list.
     * 
     * @param join
     *            JoinInfo object
     * @see com.lanritec.belvarex.data.external.sqlgeneration.JoinClause#addJoinInfo(JoinInfo)
     */
    @Override
    public void addJoinInfo ( JoinInfo join ) {
        joinList.add(join);
    }

    /**
     * Returns JoinList.
     * 
     * @return JoinList
     * 
     * @see com.lanritec.belvarex.data.external.sqlgeneration.JoinClause#getJoinList()
     */
    @Override
    public List<JoinInfo> getJoinList () {
        return joinList;
    }

    /**
     * Returns the Join clause String including 'INNER JOIN', 'LEFT OUTER JOIN', 'RIGHT OUTER JOIN' etc. The format of
     * the resulting Join clause is: "<join_type> <Name> <label_to_be_used_somewhere> ON (<Join_Condition>)".
     * <label_to_be_used_somewhere> is name of the table which is prefixed to the column names.<br>
     * Example:<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;INNER JOIN {Class:org.pl} "pl0" ON ("pl0".pzInsKey="wi0".pzInsKey)
     * 
     * @param ISqlSelectQry
     * @param subQryMap
     * @param bypassSQLParser
     * 
     * @see com.lanritec.belvarex.data.external.sqlgeneration.JoinClause#toString(ISQLSelectQueryCreator, Map, boolean)
     */
    @Override
    public String toString ( ISQLSelectQueryCreator ISqlSelectQry, Map<String, String> subQryMap,
            boolean bypassSQLParser ) {
        // The argument must be a SQLSelectQueryCreator, because the class map, dialect and
        // subquery list are read from that class.
        SQLSelectQueryCreator sqlSelectQry = (SQLSelectQueryCreator) ISqlSelectQry;
        Map<String, FromClause> classMap = sqlSelectQry.getClassMap();
        boolean isQryTenantQaulified = sqlSelectQry.isQryTenantQaulified();
        List<String> subQueryUsedInJoin = sqlSelectQry.getSubQueryUsedInJoin();
        SQLConstants.DIALECT aDialect = sqlSelectQry.getaDialect();

        // Prefix of the base class 'wi0'
        String baseClassPrefix = sqlSelectQry.getFromClause().getAlias();
        boolean hasLeftOuterJoin = false;

        StringBuilder joinStr = StringBuilderFactory.acquire();

        Iterator<JoinInfo> joinItr = joinList.iterator();
        // tempSet collects aliases that are removed from the class map after all joins are built,
        // and only for tenant-qualified queries. For example, in "LEFT OUTER JOIN pl0 ... RIGHT
        // OUTER JOIN x", pl0 is removed but the base alias is kept. If the RIGHT join comes first,
        // the base alias is removed instead.
        Set<String> tempSet = new HashSet<String>();
        JoinInfo joinInfo = null;

        while (joinItr.hasNext()) {
            joinInfo = joinItr.next();

            // Collect the prefixes to be removed from the class map once all joins are built.
            // If the join type is 'RIGHT OUTER JOIN' and it has at least one LEFT join
            // before it, then we should not put the prefix of base class.
            if ( joinInfo.getJoinType().trim().equalsIgnoreCase("LEFT OUTER JOIN") ) {
                hasLeftOuterJoin = true;
                tempSet.add(joinInfo.getPrefix());
            }
            else if ( joinInfo.getJoinType().trim().equalsIgnoreCase("RIGHT OUTER JOIN") ) {
                // If there are no left joins before, add the base class prefix to the list
                if ( !hasLeftOuterJoin ) {
                    tempSet.add(baseClassPrefix);
                }
            }

            joinStr.append(" ").append(joinInfo.getJoinType());

            // Handle Class Join Filter.
            switch (joinInfo.getFromType()) {
                case CLASS: {
                    // This follows the same rule as FromClauseImpl: resolve the real table when
                    // bypassing, or leave a {Class:name} placeholder.
                    if ( bypassSQLParser ) {
                        DatabaseTable oDbTable = null;
                        try {
                            PRThread oThread = ThreadContainer.get();
                            EngineDatabase oDb = (oThread == null ? null : (EngineDatabase) oThread.getDatabase());
                            oDbTable = PREngineProvider.getData().getClassMap()
                                    .getTableName(joinInfo.getClassName(), oDb);
                        }
                        catch ( ConfigurationException e ) {
                            oLog.error("Exception while setting tableName", e);
                        }
                        catch ( DatabaseException e ) {
                            oLog.error("Exception while setting tableName", e);
                        }
                        joinStr.append(" ").append(oDbTable.getFullyQualifiedTableName());
                    } // if bypassSQLParser is false,table/viewname should represent with class name (@View:org.pl)
                    else {
                        joinStr.append(" ").append("{Class:").append(joinInfo.getClassName()).append("}");
                    }
                    break;
                }

                case CTE: {
                    joinStr.append(" ").append(joinInfo.getTableName());
                    break;
                }

                case SUBQUERY: {
                    // With a null subQryMap no source text is appended, only the alias and
                    // condition.
                    if ( subQryMap != null ) {
                        joinStr.append(" (").append(subQryMap.get(joinInfo.getPrefix())).append(")");
                        subQueryUsedInJoin.add(joinInfo.getPrefix());
                    }
                    break;
                }

            }

            joinStr.append(" \"").append(joinInfo.getPrefix()).append("\" ").append("ON ");

            String tokenLabel;

            joinStr.append("(");

            // The filter logic names filters by label. For example, "(1 AND 2)" is rendered from
            // the filters labelled 1 and 2.
            String filterLogicStr = joinInfo.getFilterLogic();

            // Parentheses are padded with spaces so the tokenizer splits them off. For example,
            // "(1 AND 2)" becomes the tokens "(", "1", "AND", "2", ")".
            filterLogicStr = filterLogicStr.replace("(", " ( ");
            filterLogicStr = filterLogicStr.replace(")", " ) ");

            StringTokenizer sToken = new StringTokenizer(filterLogicStr);

            while (sToken.hasMoreTokens()) {
                tokenLabel = sToken.nextToken();

                // Detect the Filter Labels from the expression.
                if ( isFilterLabel(tokenLabel) ) {
                    // Append the where clause to the join condition string.
                    String sqlString = (joinInfo.getFilters().get(tokenLabel)).toString(aDialect, null, null);
                    joinStr.append(sqlString).append(" ");
                }
                else {
                    joinStr.append(tokenLabel).append(" ");
                }
            }

            // Start: add tenant clause for tables which exposes tenant columns

            if ( isQryTenantQaulified ) {
                // This collects the aliases used in this join's conditions: the left operand of
                // each filter and any right operand that is neither a literal nor a database
                // function.
                Set<String> classSet = new HashSet<String>();
                String classAlias;

                // Logic to find the used class aliases in the joinInfo conditions
                Map<String, Filter> filtersMap = joinInfo.getFilters();
                Filter filter;
                for (Map.Entry<String, Filter> entry : filtersMap.entrySet()) {
                    filter = entry.getValue();
                    classAlias = (filter.getFilterName()).getClassAlias();

                    // get the class alias for left operand of filter
                    if ( classAlias != null ) {
                        classSet.add(classAlias);
                    }

                    // get the class alias if right operand is filter value
                    List FieldInfoList = filter.getFilterValue();
                    Iterator<FieldInfo> fieldValInfoItr = FieldInfoList.iterator();
                    while (fieldValInfoItr.hasNext()) {
                        FieldInfo fieldInfo = fieldValInfoItr.next();
                        classAlias = fieldInfo.getClassAlias();
                        if ( classAlias != null && !fieldInfo.isLiteral() && !fieldInfo.isDbFunction() ) // checks
                                                                                                         // whether it is
                                                                                                         // class alias
                                                                                                         // or not
                        {
                            classSet.add(classAlias);
                        }
                    }
                }
                // The tenant conditions go before the closing parenthesis, so they become part of
                // the ON clause.
                joinStr.append(addTenantClause(aDialect, classSet, classMap));
            }

            // END: add tenant clause for tables which exposes tenant columns
            joinStr.append(")");
        }

        // Remove the collected prefixes from the class map
        if ( isQryTenantQaulified ) {
            Iterator<String> tempItr = tempSet.iterator();
            while (tempItr.hasNext()) {
                classMap.remove(tempItr.next());
            }
        }

        return (StringBuilderFactory.exchangeForString(joinStr));
    }

    /**
     * The match is case-sensitive.
     */
    public boolean isFilterLabel ( String str ) {
        if ( str.equals("(") || str.equals(")") || str.equals("OR") || str.equals("AND") ) {
            return false;
        }
        return true;
    }

    /**
     * Returns an empty string unless there is a current thread, the node is multi-tenant and the
     * tenant hash is not blank. Only CLASS sources whose table has a pzTenantId column get " AND (
     * "alias".pztenantid = '<hash>' OR ... 'shared')". Aliases missing from classMap are skipped.
     */
    private String addTenantClause ( SQLConstants.DIALECT aDialect, Set<String> classSet, Map<String, FromClause> classMap ) {
        PRThread currentThread = ThreadContainer.get();

        String sql = "";

        if ( currentThread != null
                && ((IPRNode) currentThread.getRequestor().getNode()).isMultiTenantEnvironment() ) {
            Iterator<String> classItr = classSet.iterator();
            String classAlias;
            StringBuilder tenantClauseStr = StringBuilderFactory.acquire(512);

            try {
                String aTenantId = (((PegaRequestor) (currentThread.getRequestor())).getTenantIDHash());
                EngineDatabase aDB = (EngineDatabase) currentThread.getDatabase();

                if ( !StringUtils.isBlank(aTenantId) ) {
                    while (classItr.hasNext()) {
                        boolean isTenantColExposed = false;
                        classAlias = classItr.next();

                        // get the from clause of the class alias
                        FromClause fromClause = classMap.get(classAlias);

                        if ( fromClause != null ) {

                            if ( fromClause.getFromType().equals(SQLConstants.FROM_TYPE.CLASS) ) {
                                // Check if the class has the tenant column exposed or not
                                if ( hasTenantColumn(aDB, fromClause.getClassName()) ) {
                                    isTenantColExposed = true;
                                }

                            }

                            if ( isTenantColExposed ) {
                                if (aDialect.equals(SQLConstants.DIALECT.POSTGRE)) { 
	                                tenantClauseStr.append(" AND (").append(" \"").append(classAlias).append(
	                                        "\"").append(".pztenantid = '").append(aTenantId).append(
	                                        "' OR ").append(" \"").append(classAlias).append("\"").append(
	                                        ".pztenantid = 'shared')");
                                } else {
	                                tenantClauseStr.append(" AND (").append(" \"").append(classAlias).append(
	                                        "\"").append(".PZTENANTID = '").append(aTenantId).append(
	                                        "' OR ").append(" \"").append(classAlias).append("\"").append(
	                                        ".PZTENANTID = 'shared')");                                	
                                }
                            }
                        }
                    }
                }
                // The builder is set to null after the exchange, so the finally block releases it
                // only when an exception escaped first.
                sql = StringBuilderFactory.exchangeForString(tenantClauseStr);
                tenantClauseStr = null;
            }
            finally {
                if ( tenantClauseStr != null ) {
                    StringBuilderFactory.release(tenantClauseStr);
                }
            }
        }
        return sql;
    }

    /**
     * Returns false when the class or table lookup throws a ConfigurationException or
     * DatabaseException. The message is logged only at debug level.
     */
    private boolean hasTenantColumn ( EngineDatabase aDB, String instanceClass ) {
        boolean hasTenantCol = false;
        EngineDatabaseTable table = null;
        try {
            // search for the class to which the class alias refers to and find the tenant column in the
            // class
            table = PREngineProvider.getData().getClassMap().getTableName(instanceClass, aDB);

            DatabaseTableKey tableKey = new DatabaseTableKey(table);
            TableInformation tableInfo = PREngineProvider.getData().getTableMap().get(tableKey, aDB);

            if ( tableInfo.getColumn("pzTenantId") != null ) {
                hasTenantCol = true;
            }

        }
        catch ( ConfigurationException e ) {
            hasTenantCol = false;
            oLog.debug(e.getMessage());
        }
        catch ( DatabaseException e ) {
            hasTenantCol = false;
            oLog.debug(e.getMessage());
        }

        return hasTenantCol;
    }

}
