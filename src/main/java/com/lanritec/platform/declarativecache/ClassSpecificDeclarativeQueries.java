/*
 * Narrows the all-class declarative queries to a single class. Each method builds its query
 * through a DeclarativeQueriesImpl, adds an equality filter on the class column, and combines that
 * filter with the existing filter logic. The class name is fixed at construction.
 * DeclarativeQueriesFactory creates this type for any name other than LOAD_ALL.
 */
package com.lanritec.platform.declarativecache;

import com.lanritec.belvarex.data.external.sqlgeneration.FieldInfoImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.FilterImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.ISQLSelectQueryCreator;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLConstants;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryCreator;
import com.lanritec.belvarex.data.external.sqlgeneration.WhereClause;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Set;

/**
 * Data Queries for specific class.
 *
 */
public class ClassSpecificDeclarativeQueries implements DeclarativeQueries {

    private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$
    private static LogHelper oLog = new LogHelper(ClassSpecificDeclarativeQueries.class);

    /**
     * Builds the unfiltered queries. Its results are cast to SQLSelectQueryCreator, the type
     * DeclarativeQueriesImpl obtains from SQLSelectQueryFactory.
     */
    private final DeclarativeQueries declarativeQueries;
    private String className;

    ClassSpecificDeclarativeQueries(String className) {
        this.className = className;
        // Each instance gets its own delegate. DeclarativeQueriesImpl keeps no instance state, so
        // the delegate only builds fresh query objects.
        declarativeQueries = new DeclarativeQueriesImpl();
    }

    @Override
    public ISQLSelectQueryCreator getDeclareRulesQuery(String[] propertiesForRuleResolution, boolean isMT) {
        oLog.debug(() -> String.format("Fetching declarative rules from rule table for class %s", className));
        SQLSelectQueryCreator sql = (SQLSelectQueryCreator) declarativeQueries.getDeclareRulesQuery(propertiesForRuleResolution, isMT);

        WhereClause whereClause = sql.getWhereClause();

        // The class name is spliced into the query as a quoted literal, with any embedded
        // quote doubled so it stays part of the literal.
        whereClause.addFilter(new FilterImpl("ClassName", new FieldInfoImpl("pyClassName"), new FieldInfoImpl("'" + className.replace("'", "''") + "'", true), SQLConstants.FILTEROPERATORS.EQUAL));
        // The class filter is prefixed to the delegate's logic with AND. For rules this gives
        // "ClassName AND (ObjClassDeclare OR ObjClassMapValue OR ObjClassWhen OR
        // ObjClassCircumstanceTemplate) AND ObjClassNotRDE ", and the delegate's parentheses keep
        // the OR group intact.
        whereClause.setFilterLogic("ClassName" + " AND "  + whereClause.getFilterLogic());

        sql.setWhereClause(whereClause);

        return sql;
    }

    @Override
    public ISQLSelectQueryCreator getDeclareExpressionRulesQuery(String[] propertiesForRuleResolution, boolean isMT) {
        oLog.debug(() -> String.format("Fetching declarative rules from expressions table for class %s", className));
        SQLSelectQueryCreator sql = (SQLSelectQueryCreator) declarativeQueries.getDeclareExpressionRulesQuery(propertiesForRuleResolution, isMT);

        WhereClause whereClause = sql.getWhereClause();

        whereClause.addFilter(new FilterImpl("ClassName", new FieldInfoImpl("pyClassName"), new FieldInfoImpl("'" + className.replace("'", "''") + "'", true), SQLConstants.FILTEROPERATORS.EQUAL));

        // Same prefixing as the rules query. With the delegate's expression logic the result is
        // "ClassName AND ObjClassDeclare ".
        whereClause.setFilterLogic("ClassName" + " AND "  + whereClause.getFilterLogic());

        sql.setWhereClause(whereClause);

        return sql;
    }

    @Override
    public ISQLSelectQueryCreator getDeclareChangesQuery(IPRThread aThread, Set<String> systemDeclareChangesColumns) {
        oLog.debug(() -> String.format("Fetching instances from pr_sys_decchg table for class %s", className));
        SQLSelectQueryCreator sql = (SQLSelectQueryCreator) declarativeQueries.getDeclareChangesQuery(aThread, systemDeclareChangesColumns);
        WhereClause whereClause = sql.getWhereClause();

        // Change records are matched on pxChangeClass, not pyClassName as in the two rule queries.
        // The name is quoted and escaped the same way.
        whereClause.addFilter(new FilterImpl("ClassName",new FieldInfoImpl("pxChangeClass"),new FieldInfoImpl ("'" + className.replace("'", "''") + "'", true),SQLConstants.FILTEROPERATORS.EQUAL));
        // DeclarativeQueriesImpl adds no filters to the changes query, so the class filter becomes
        // the whole logic instead of being joined with AND.
        whereClause.setFilterLogic("ClassName");

        sql.setWhereClause(whereClause);

        return sql;
    }
}
