package com.lanritec.platform.declarativecache;

import com.lanritec.belvarex.data.external.sqlgeneration.FieldInfoImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.FilterImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.ISQLSelectQueryCreator;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLConstants;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryCreator;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryFactory;
import com.lanritec.belvarex.data.external.sqlgeneration.WhereClauseImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Set;

/**
 * Default implementation to get data queries related to Global Declarative Cache.
 */
public class DeclarativeQueriesImpl implements DeclarativeQueries {

    private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$
    private static LogHelper oLog = new LogHelper(DeclarativeQueriesImpl.class);

    /**
     * Returns a select query for rules from the rule table for further in-memory processing.
     *
     * @param propertiesForRuleResolution the string array of properties used for rule resolution
     * @return SQLSelectQueryCreator
     */
    @Override
    public ISQLSelectQueryCreator getDeclareRulesQuery(String[] propertiesForRuleResolution, boolean isMT)
    {
        SQLSelectQueryCreator sql = (SQLSelectQueryCreator) new SQLSelectQueryFactory().createSQLSelectQuery();
        setSelectColumns(sql, propertiesForRuleResolution, isMT);
        sql.addField("pyTargetProperty", "pyTargetProperty", null); //$NON-NLS-1$
        sql.addClass("Rule-Declare-Trigger", "property");  //$NON-NLS-1$ //$NON-NLS-2$

        WhereClauseImpl whereClause = WhereClauseImpl.getInstance();

        // A LIKE filter matches every Rule-Declare- class, so ObjClassNotRDE below removes
        // expressions, which have their own query.
        whereClause.addFilter(new FilterImpl("ObjClassDeclare", new FieldInfoImpl("pxObjClass"), new FieldInfoImpl("'Rule-Declare-%'", true), SQLConstants.FILTEROPERATORS.LIKE));
        whereClause.addFilter(new FilterImpl("ObjClassNotRDE", new FieldInfoImpl("pxObjClass"), new FieldInfoImpl("'Rule-Declare-Expressions'", true), SQLConstants.FILTEROPERATORS.NOT_EQUAL));
        whereClause.addFilter(new FilterImpl("ObjClassMapValue", new FieldInfoImpl("pxObjClass"), new FieldInfoImpl("'Rule-Obj-MapValue'", true), SQLConstants.FILTEROPERATORS.EQUAL));
        whereClause.addFilter(new FilterImpl("ObjClassWhen", new FieldInfoImpl("pxObjClass"), new FieldInfoImpl("'Rule-Obj-When'", true), SQLConstants.FILTEROPERATORS.EQUAL));
        whereClause.addFilter(new FilterImpl("ObjClassCircumstanceTemplate", new FieldInfoImpl("pxObjClass"), new FieldInfoImpl("'Rule-Circumstance-Template'", true), SQLConstants.FILTEROPERATORS.EQUAL));

        // The parentheses keep the exclusion of expressions applied to every OR branch, not just
        // the last one.
        whereClause.setFilterLogic("(ObjClassDeclare OR ObjClassMapValue OR ObjClassWhen OR ObjClassCircumstanceTemplate) AND ObjClassNotRDE ");

        sql.setWhereClause(whereClause);

        return sql;
    }

    /**
     * Returns a select query for expressions from the rule table for further in-memory processing.
     *
     * @param propertiesForRuleResolution the string array of properties used for rule resolution
     * @return SQLSelectQueryCreator
     */
    @Override
    public ISQLSelectQueryCreator getDeclareExpressionRulesQuery(String[] propertiesForRuleResolution, boolean isMT) {
        SQLSelectQueryCreator sql = (SQLSelectQueryCreator) new SQLSelectQueryFactory().createSQLSelectQuery();
        setSelectColumns(sql, propertiesForRuleResolution, isMT);
        sql.addField("pyTargetProperty", "pyTargetProperty", null); //$NON-NLS-1$
        sql.addClass("Rule-Declare-Expressions", "property"); //$NON-NLS-1$ //$NON-NLS-2$

        WhereClauseImpl whereClause = WhereClauseImpl.getInstance();

        whereClause.addFilter(new FilterImpl("ObjClassDeclare", new FieldInfoImpl("pxObjClass"), new FieldInfoImpl("'Rule-Declare-Expressions'", true), SQLConstants.FILTEROPERATORS.EQUAL));
        whereClause.setFilterLogic("ObjClassDeclare ");

        sql.setWhereClause(whereClause);

        return sql;
    }

    /**
     * Returns a select query for instance changes from System-Declare-Changes for further in-memory processing.
     *
     * @param systemDeclareChangesColumns the string of columns from the decl system table being queried
     * @return SQLSelectQueryCreator
     */
    @Override
    public ISQLSelectQueryCreator getDeclareChangesQuery(IPRThread aThread, Set<String> systemDeclareChangesColumns) {
        SQLSelectQueryCreator sql = (SQLSelectQueryCreator) new SQLSelectQueryFactory().createSQLSelectQuery();

        for(String property : systemDeclareChangesColumns) {
            sql.addField(property, property, null);
        }

        sql.addClass("System-Declare-Changes", "property");
        return sql;
    }

    /**
     * Common columns shared by the rules and expressions queries; the tenant column is added only
     * on multi-tenant systems, and the extra properties are appended last.
     */
    private SQLSelectQueryCreator setSelectColumns(SQLSelectQueryCreator sql, String[] propertiesForRuleResolution, boolean isMT) {
        sql.addField("pxObjClass", "pxObjClass", null); //$NON-NLS-1$
        sql.addField("pzInsKey", "pzInsKey", null); //$NON-NLS-1$
        sql.addField("pyRuleSet", "pyRuleSet", null); //$NON-NLS-1$
        sql.addField("pyRuleSetVersion", "pyRuleSetVersion", null); //$NON-NLS-1$
        sql.addField("pyClassName", "pyClassName", null); //$NON-NLS-1$
        sql.addField("pyPurpose", "pyPurpose", null); //$NON-NLS-1$
        if (isMT) {
            sql.addField("pzTenantId", "pzTenantId", null);
        }

        // Duplicates of the fixed columns are not filtered out, so they are added again.
        for (String property : propertiesForRuleResolution) {
            sql.addField(property, property, null);
        }

        return sql;
    }
}
