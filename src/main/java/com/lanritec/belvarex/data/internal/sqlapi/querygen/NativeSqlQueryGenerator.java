/*
 * Turns a NativeSQLContent description into one native SQL string for Oracle, PostgreSQL, SQL
 * Server and the DB2 variants. getSQLQuery picks the statement shape: ranked outer query, delete,
 * update, insert with values, merge, summary-on-report wrapper or plain select. Each builder
 * renders one clause into a pooled StringBuilder, and the clauses are joined in the order they
 * appear in the text. Values go through getColumnValue, which records each value on the content as
 * it is rendered. Nested from-subqueries and WITH queries are rendered by a fresh generator via
 * getQuery, and merge statements go to one of two inner implementations chosen by database type.
 */
package com.lanritec.belvarex.data.internal.sqlapi.querygen;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.query.QueryGenerator;
import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.data.external.rd.model.Join;
import com.lanritec.belvarex.data.external.rd.model.SubReport;
import com.lanritec.belvarex.data.external.sqlapi.model.MergeInfo;
import com.lanritec.belvarex.data.external.sqlapi.model.NativeSQLContent;
import com.lanritec.belvarex.data.internal.dictionary.ClassDefinitionImpl;
import com.lanritec.belvarex.data.internal.dictionary.ColumnCategorizer;
import com.lanritec.belvarex.data.internal.rd.querygen.AbstractSqlQueryGenerator;
import com.lanritec.belvarex.data.internal.rd.querygen.FunctionGenerator;
import com.lanritec.belvarex.data.internal.rd.querygen.QueryUtils;
import com.lanritec.belvarex.data.internal.rd.querygen.StreamAccessGenerator;
import com.lanritec.belvarex.data.internal.rd.utils.PrepValUtils;
import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.JoinType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.SortType;
import com.lanritec.belvarex.priv.database.sqlgen.model.AggregateField;
import com.lanritec.belvarex.priv.database.sqlgen.model.AnalyticFunction;
import com.lanritec.belvarex.priv.database.sqlgen.model.Field;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.InsertField;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.priv.database.sqlgen.model.UpdateField;
import com.lanritec.belvarex.priv.database.sqlgen.model.UpsertField;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.priv.database.sqlgen.model.ValueField;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This query generator converts NativeSQLContent (select, delete, update, insert and merge queries) for
 * different databases into the required native SQL buffer.
 *
 */
public class NativeSqlQueryGenerator extends AbstractSqlQueryGenerator<NativeSQLContent> implements QueryGenerator<NativeSQLContent, String> {

    /**
     * Registers this class's revision identifier with ModuleVersion once, when the class is
     * initialised.
     */
    private static final String VERSION = ModuleVersion.register(
            "$Id: NativeSqlQueryGenerator.java 206795 2016-08-04 09:52:11Z SampleUser $");

    /**
     * Regular expression that getColumnValue tests with String.matches, so the whole value must be
     * a marker such as "[:3]": a colon and zero or more digits inside square brackets, so "[:]"
     * also matches. In query-only mode a matching value is handed to PrepValUtils as a marker
     * instead of being interpreted as data.
     */
    private static final String PATTERN = "\\[:\\d*\\]";

    /**
     * Logical tenant column name: in query-only mode getColumnValue swaps in the tenant marker for
     * a field with exactly this column name, and getTenantConditions resolves it through the
     * prefix's decorator to the column written into the SQL.
     */
    private static final String TENANT_ID = "pzTenantId";

    /**
     * Same text as the marker getTenantConditions writes for the shared-tenant alternative when
     * rendering in query-only mode.
     */
    public static final String AUTO_ADDED_TENANT_SHARED_ID = "[:AutoAddedTenantSharedId]";

    /**
     * Marker used by getColumnValue for the tenant column in query-only mode; getTenantConditions
     * writes the same text for the tenant comparison.
     */
    public static final String AUTO_ADDED_TENANT_ID = "[:AutoAddedTenantId]";

    /**
     * Major-version thresholds compared with getDatabaseProductMajorVersion: Oracle 12 and above
     * gets OFFSET/FETCH instead of ROWNUM, DB2 LUW 11 and above and DB2 z/OS 12 and above get
     * LIMIT/OFFSET instead of FETCH FIRST.
     */
    static final int ORACLE_DB_VERSION_SUPPORTING_LIMIT_AND_OFFSET = 12;

    static final int DB2_LUW_PRODUCT_VERSION_SUPPORTING_OFFSET = 11;

    static final int DB2_ZOS_PRODUCT_VERSION_SUPPORTING_OFFSET = 12;


    public NativeSqlQueryGenerator() {
        super();
    }

    /**
     * Passes the stream access and function generators to the base class; getQuery hands these
     * same two objects to every nested generator, so nested queries render functions with the
     * parent's function generator.
     */
    public NativeSqlQueryGenerator(StreamAccessGenerator streamAccessGenerator,
            FunctionGenerator functionGenerator) {
        super(streamAccessGenerator, functionGenerator);
    }

    /**
     * Checks the statement shape in a fixed order: ranked first, then delete, update,
     * insert-with-values, merge, summary-on-report outside a set query, and finally the plain
     * inner select. The insert-with-select prefix sits outside that chain, so its INSERT clause is
     * written before whichever select form follows; an insert with a ranked select gives the
     * insert clause followed by the outer ranked query.
     */
    @Override
    public String getSQLQuery(NativeSQLContent content, PRThread thread) throws DatabaseException {

        StringBuilder sql = StringBuilderFactory.acquire();
        try {


            if (content.getBasicInfo().isInsertWithSelect()) {
                sql.append(getInsertClause(content, thread));
            }

            if (content.getBasicInfo().isRanked()) {
                sql.append(getOuterSQLQuery(content, thread));
            } else if (content.isDeleteFromWhere()) {
                sql.append(getDeleteClause(content, thread));
            } else if (content.isUpdateStatement()) {
                sql.append(getUpdateClause(content, thread));
            } else if (content.isInsertWithValues()) {
                sql.append(getInsertValueClause(content, thread));
            } else if (content.isMergeWithValue()) {
                sql.append(getMergeIntoClause(content, thread));
            } else if (content.getBasicInfo().isSummaryOnReport() && !content.getBasicInfo().isSetQuery()) {
                sql.append(getOuterSetQuery(content, thread));
            } else {
                sql.append(getInnerSQLQuery(content, thread));
            }

            // exchangeForString yields the result, and nulling sql means the finally block
            // releases the pooled builder only when an exception skipped the exchange. The builder
            // methods below follow the same acquire, exchange and null pattern.
            String s = StringBuilderFactory.exchangeForString(sql);
            sql = null;
            return s;
        } finally {
            if (sql != null) {
                StringBuilderFactory.release(sql);
            }
        }
    }

    /**
     * Used for summary-on-report content that is not a set query. The plain inner query becomes a
     * derived table, and the grouping, having and ordering that getInnerSQLQuery leaves out in
     * this mode are applied here, on the wrapping query.
     */
    private String getOuterSetQuery(NativeSQLContent content, PRThread thread) throws DatabaseException {
        StringBuilder sql = StringBuilderFactory.acquire();

        try {
            sql.append(getOuterSetQuerySelectClause(content, thread));
            sql.append(getOuterSetQueryFromClause(content, thread));
            sql.append(getInnerGroupByClause(content, thread));
            sql.append(getInnerHavingClause(content.getHavingInfo(), content, thread));
            sql.append(getInnerOrderByClause(content, thread));

            String s = StringBuilderFactory.exchangeForString(sql);
            sql = null;
            return s;
        } finally {
            if (sql != null) {
                StringBuilderFactory.release(sql);
            }
        }
    }

    /**
     * Wraps the complete inner query in parentheses and aliases it with the quoted base table
     * prefix, so references built as quoted prefix dot alias, as getInnerGroupByClause writes in
     * summary-on-report mode, resolve against this derived table.
     */
    private String getOuterSetQueryFromClause(NativeSQLContent content, PRThread thread) throws DatabaseException {
        StringBuilder sql = StringBuilderFactory.acquire();
        try {
            sql.append(" FROM ( ");
            sql.append(getInnerSQLQuery(content, thread));
            sql.append(" ) ").append(StringUtils.quote(content.getBasicInfo().getBaseTablePrefix()));

            String s = StringBuilderFactory.exchangeForString(sql);
            sql = null;
            return s;
        } finally {
            if (sql != null) {
                StringBuilderFactory.release(sql);
            }
        }
    }

    /**
     * Produces inner query, either simple select query or set query(Union of multiple select queries)
     */
    private String getInnerSQLQuery(NativeSQLContent content, PRThread thread) throws DatabaseException {
        StringBuilder sql = StringBuilderFactory.acquire();

        try {
            // A set-operation prefix, when present, goes before everything else, including any
            // WITH block.
            if (!"".equals(content.getSetOperationInfo())) {
                sql.append(getSetOperationPrefix(content, thread));
            }

            // For a recursive CTE whose first with-query targets Oracle, the result is just what
            // getInnerCTE returns: that with-query's own inner SQL. None of this content's select,
            // from, where or later clauses are added. Other CTEs put the WITH block in front of
            // the normal select.
            if (content.isCte()) {
                if (content.isCteRecursive()
                        && content.getWithqueries().get(0).getContent().getBasicInfo()
                        .getDatabaseType() == DatabaseType.ORACLE) {
                    return getInnerCTE(content, thread);
                }
                sql.append(getInnerCTE(content, thread));
            }
            // Clauses follow SQL order: select list, from source, joins and where conditions. The
            // hierarchical clause comes after them, so START WITH and CONNECT BY follow the WHERE
            // conditions.
            sql.append(getInnerSelectClause(content, false, thread));
            sql.append(getInnerFromClause(content, thread));
            sql.append(getInnerJoinClause(content, thread));

            sql.append(getInnerWhereClause(content, thread));

            sql.append(getInnerHierarchicalClause(content, thread));

            // In summary-on-report mode grouping and having are left out here, because
            // getOuterSetQuery applies them to the wrapping query over this derived table.
            if (!content.getBasicInfo().isSummaryOnReport()) {
                sql.append(getInnerGroupByClause(content, thread));
                sql.append(getInnerHavingClause(content.getHavingInfo(), content, thread));
            }

            // Set queries are appended after grouping and having and before any ordering or limit
            // clause.
            sql.append(getInnerSetQueries(content.getSetQueries(), content, thread));
            // Ordering is skipped in summary-on-report mode, where the outer query orders, and
            // when this content's parent has a subreport-from source.
            if (!content.getBasicInfo().isSummaryOnReport() && (content.getBasicInfo().getParent() == null
                    || content.getBasicInfo().getParent().getSubreportFrom() == null)) {
                sql.append(getInnerOrderByClause(content, thread));
            }

            // A limit/offset clause is added when either size is non-zero, and its form depends on
            // database type and version. For example, PostgreSQL with limit 10 and offset 0 ends
            // the query with " LIMIT 10 OFFSET 0".
            if (content.getBasicInfo().getLimitSize() != 0 || content.getBasicInfo().getOffsetSize() != 0) {
                sql.append(getLimitAndOffsetClause(content));
            }

            String s = StringBuilderFactory.exchangeForString(sql);
            sql = null;
            return s;
        } finally {
            if (sql != null) {
                StringBuilderFactory.release(sql);
            }
        }
    }

    /**
     * Builds the SELECT list. isOuterRankClause is true only when getOuterFromClause calls this to
     * select from the OUTER-prefixed set-query table, where columns are read by alias. Summary
     * content lists group fields, NULL placeholders and aggregates, and other content lists its
     * list fields. The tenant select column comes last on every path except select-all.
     */
    private String getInnerSelectClause(NativeSQLContent content, boolean isOuterRankClause, PRThread thread)
            throws DatabaseException {
        StringBuilder sql = StringBuilderFactory.acquire();

        try {
            // Select-all short-circuits with the quoted prefix followed by .* and skips DISTINCT
            // and the tenant column. Returning toString inside the try still lets the finally
            // block release the builder, since sql is not nulled on this path.
            if (content.getBasicInfo().isSelectAllFromSource()) {
                sql.append("SELECT ").append(StringUtils.quote(content.getBasicInfo().getBaseTablePrefix())).append(".* ");
                return sql.toString();
            }

            sql.append("SELECT ");

            if (content.getBasicInfo().isDistinctRows()) {
                sql.append("DISTINCT ");
            }

            if (content.getBasicInfo().isSummary()) {

                if (!content.getGroupFields().isEmpty()) {
                    // Summary-on-report content renders group fields through
                    // getInnerSelectClauseForFields. Other summaries use getSelectClauseForFields,
                    // which also writes each field's alias.
                    if (content.getBasicInfo().isSummaryOnReport()) {
                        sql.append(getInnerSelectClauseForFields(content.getGroupFields(), false, false, content, thread));
                    } else {
                        sql.append(getSelectClauseForFields(content.getGroupFields(), false, false, content, thread));
                    }

                    // The separator after the group fields is left out only in summary-on-report
                    // mode with no list fields and exactly one aggregate, named "*". Group field A
                    // with one aggregate named X gives "A, " before the aggregates. Group field A
                    // with only a "*" aggregate and no list fields gives just "A".
                    if (!content.getBasicInfo().isSummaryOnReport() || !content.getListFields().isEmpty() || content
                            .getAggregateFields().size() != 1 || !(content.getAggregateFields().get(0).getName()
                            .equals("*"))) {
                        sql.append(", ");
                    }
                }

                // NULL placeholders for column-less aggregate fields are written first, each
                // ending in ", ". getSelectClauseForAggregates skips those same fields, so each
                // aggregate appears once, either as a typed NULL or as a real aggregate.
                sql.append(getSelectNULLClauseForSummary(content.getAggregateFields(), content));

                if (content.getBasicInfo().isSummaryOnReport()) {
                    sql.append(getInnerSelectClauseForFields(content.getListFields(), false, false, content, thread));
                    sql.append(getInnerSelectClauseForFields(content.getAggregateFields(), true, !content.getListFields()
                            .isEmpty(), content, thread));
                    sql.append(getInnerSelectClauseForHavingFields(content, thread));

                } else {
                    sql.append(getSelectClauseForAggregates(content, thread));
                }

            } else {
                // Non-summary content selects its list fields. isOuterRankClause is forwarded so
                // that columns of the OUTER derived table are referenced by alias.
                sql.append(getSelectClauseForFields(content.getListFields(), false, isOuterRankClause, content, thread));
            }

            // The tenant id select column from the base class is appended after all fields.
            sql.append(getTenantIdSelectClause(content, thread));

            String s = StringBuilderFactory.exchangeForString(sql);
            sql = null;
            return s;
        } finally {
            if (sql != null) {
                StringBuilderFactory.release(sql);
            }
        }
    }

    /**
     * This method is used to produces Select NULL Clause for fields missing in summarized query
     */
    private String getSelectNULLClauseForSummary(List<? extends ProjectionField> fields, NativeSQLContent content) {
        StringBuilder sql = StringBuilderFactory.acquire();
        DatabaseType dbType = content.getBasicInfo().getDatabaseType();
        try {

            for (ProjectionField f : fields) {
                // A DECIMAL null column aliased TOTAL in a non-subreport yields CAST( NULL AS
                // DECIMAL(31,10)) AS followed by the quoted TOTAL and ", ". Subreports case-adjust
                // the alias with QueryUtils.dbcase first, as getSelectClauseForAggregates and
                // getProjectionAlias do.
                if (f.isNullColumn()) {
                    sql.append(getSQLForSelectNull(f.getColumnType(), dbType));
                    sql.append(" AS ");
                    if (content.getBasicInfo().isSubReport()) {
                        sql.append(StringUtils.quote(QueryUtils.dbcase(f.getColumnAlias(), dbType)));
                    } else {
                        sql.append(StringUtils.quote(f.getColumnAlias()));
                    }
                    sql.append(", ");
                }
            }

            String s = StringBuilderFactory.exchangeForString(sql);
            sql = null;
            return s;
        } finally {
            if (sql != null) {
                StringBuilderFactory.release(sql);
            }
        }
    }

    /**
     * This method is used to produce query fields for select clause.
     *
     * @param fields -
     *               java.util.List The columns in the select clause of query. Multiple columns are separated by comma.
     * @return java.lang.String a Result set fields seperated by comma - "UOM,STOCK_NUMBER"
     */
    private String getSelectClauseForFields(List<? extends ProjectionField> fields, boolean isDynamicUnion,
            boolean isOuterRankClause, NativeSQLContent content, PRThread thread) throws DatabaseException {

        DatabaseType databaseType = content.getBasicInfo().getDatabaseType();
        StringBuilder sql = StringBuilderFactory.acquire();
        List<String> propertiesSelected = new ArrayList<>();

        try {

            for (int i = 0; i < fields.size(); i++) {

                ProjectionField f = fields.get(i);

                // skipPropertyForRankClause decides whether this field is left out of the list. It
                // receives propertiesSelected, a list created fresh for each call of this method.
                if (skipPropertyForRankClause(isDynamicUnion, isOuterRankClause, content, f, propertiesSelected)) {
                    continue;
                }
                boolean isRankField = false;
                boolean usePrefixInAliasName = true;

                if (i != 0) {
                    sql.append(" , ");
                }

                // Expression choice: analytic functions render as TYPE() OVER (...), and null
                // columns as typed NULL casts. A named rank field in a dynamic union or set query
                // is replaced by the rank info's field. Everything else goes through
                // getSelectClauseForField.
                if (f.isAnalyticFunction()) {
                    sql.append(getAnalyticFunctionClause(f.getAnalyticFunction(), content, thread));
                } else if (f.isNullColumn()) {
                    sql.append(getSQLForSelectNull(f.getColumnType(), databaseType));
                } else if (!StringUtils.isBlank(f.getName()) && f.isRank() && (isDynamicUnion || content.getBasicInfo()
                        .isSetQuery())) {
                    if (!content.getSetQueries().isEmpty()) {
                        isRankField = true;
                    }

                    if (content.getBasicInfo().isSetQuery()) {
                        usePrefixInAliasName = false;
                    }
                    f = content.getRankInfo().getField();
                    sql.append(getSelectClauseForField(f, isDynamicUnion, isOuterRankClause, content, thread));
                } else {
                    sql.append(getSelectClauseForField(f, isDynamicUnion, isOuterRankClause, content, thread));
                }

                // Ranked content outside a dynamic union gets positional aliases L1, L2 and so on,
                // case-adjusted by dbcase: the field at index 2 is aliased L3. Its hashed value is
                // cleared first. Dynamic unions use the positional getSelectAlias form,
                // not-yet-matched columns get prefix plus column name when allowed, and the rest
                // use getSelectAlias.
                sql.append(" AS ");
                if (content.getBasicInfo().isRanked() && !isDynamicUnion) {
                    f.setHashedValue(null);
                    sql.append(StringUtils.quote(QueryUtils.dbcase("L" + String.valueOf(i + 1), databaseType)));
                } else if (isDynamicUnion && !isRankField) {
                    sql.append(getSelectAlias(f, false, i, content));
                } else if (usePrefixInAliasName && f.getColumnName() != null
                        && usePrefixInAliasName(content, (NativeSQLContent) content.getBasicInfo().getParent())) {
                    sql.append(StringUtils.quote(getPrefix(f.getPrefix(), content) + f.getColumnName()));
                } else {
                    sql.append(getSelectAlias(f, content, thread));
                }

            }

            String s = StringBuilderFactory.exchangeForString(sql);
            sql = null;
            return s;
        } finally {
            if (sql != null) {
                StringBuilderFactory.release(sql);
            }
        }
    }

    /**
     * Renders one field's expression without alias. In the outer rank clause a function is read by
     * alias from the OUTER-prefixed table. Subqueries are parenthesised, and a rank field outside
     * a dynamic union becomes the rank clause. From-subquery content references quoted prefix dot
     * column, outer rank columns use getFieldColumnName with the OUTER prefix, and the rest use
     * buildSelectClauseForField.
     */
    private String getSelectClauseForField(ProjectionField f, boolean isDynamicUnion, boolean isOuterRankClause,
            NativeSQLContent content, PRThread thread) throws DatabaseException {

        String baseSchemaName = content.getBasicInfo().getSchemaName();
        DatabaseType databaseType = content.getBasicInfo().getDatabaseType();
        StringBuilder sql = StringBuilderFactory.acquire();

        try {
            if (f.isFunction()) {
                if (isOuterRankClause) {
                    sql.append(QueryUtils.dbreference(
                            StringUtils.quote("OUTER" + content.getBasicInfo().getBaseTablePrefix()) + "." + StringUtils
                                    .quote(f.getColumnAlias()), f.getColumnType(), f.getReferenceType(), databaseType));
                } else {
                    String functionSQL = functionGenerator
                            .getSQL(f.getFunction(), baseSchemaName, thread, content, prefixToDecoratorMap);
                    sql.append(functionSQL);
                }
            } else if (f.isSubQuery()) {
                String subSQL = getSubQuery(f.getPrefix(), content, thread);
                sql.append("( ").append(subSQL).append(" )");
            } else if (f.isRank() && !isDynamicUnion) {
                sql.append(getRankClause(content, thread));
            } else if (content.getFromSubQueryContent() != null) {
                sql.append(QueryUtils.dbreference(
                        StringUtils.quote(f.getPrefix()) + "." + StringUtils.quote(f.getColumnName()), f
                                .getColumnType(), f.getReferenceType(), databaseType));
            } else if (isOuterRankClause) {
                sql.append(getFieldColumnName(databaseType, f, "OUTER" + content.getBasicInfo().getBaseTablePrefix()));
            } else {
                sql.append(buildSelectClauseForField(f, content));
            }

            String s = StringBuilderFactory.exchangeForString(sql);
            sql = null;
            return s;
        } finally {
            if (sql != null) {
                StringBuilderFactory.release(sql);
            }
        }
    }

    /**
     * Builds the SELECT clause for a field.
     */
    private String buildSelectClauseForField(ProjectionField f, NativeSQLContent content) {
        // Literal references are emitted as value text, cast on DB2UDB and DB2ZOS. Every other
        // reference is the prefixed column name wrapped by QueryUtils.dbreference for its column
        // and reference type.
        if (f.getReferenceType() == ReferenceType.LITERAL) {
            return buildSelectClauseForLiteralField(f, content);
        }
        return QueryUtils
                .dbreference(prefixedColumnName(f, content.getBasicInfo().getDatabaseType()), f.getColumnType(), f.getReferenceType(),
                        content.getBasicInfo().getDatabaseType());
    }

    /**
     * When prepared values are not replaced inline on DB2UDB or DB2ZOS, the literal is wrapped in
     * a cast chosen by property type. INTEGER casts to INTEGER, DECIMAL and DOUBLE cast to DOUBLE,
     * and any other type casts to VARCHAR(128); for example, an INTEGER literal with text v
     * becomes cast(v AS INTEGER). Inline replacement, or any other database, returns the value
     * text unchanged.
     */
    private String buildSelectClauseForLiteralField(ProjectionField f, NativeSQLContent content) {

        boolean replacePreparedValues = content.getBasicInfo().isReplacePreparedValuesSet();
        boolean isDB2 = content.getBasicInfo().getDatabaseType() == DatabaseType.DB2UDB || content.getBasicInfo()
                .getDatabaseType() == DatabaseType.DB2ZOS;
        PropertyType propType = f.getVal().getPropType();

        if (!replacePreparedValues && isDB2) {
            switch (propType) {
                case INTEGER:
                    return "cast(" + f.getVal().get() + " AS INTEGER)";
                case DECIMAL:
                case DOUBLE:
                    return "cast(" + f.getVal().get() + " AS DOUBLE)";
                default:
                    return "cast(" + f.getVal().get() + " AS VARCHAR(128))";
            }
        }

        return f.getVal().get();
    }

    /**
     * This method is used to produce query from parts.
     *
     * @param content - the content
     * @return java.lang.String - the part of query string as from clause prefix.
     */
    private String getInnerFromClause(NativeSQLContent content, PRThread thread)
            throws DatabaseException {

        StringBuilder sql = StringBuilderFactory.acquire();

        try {
            sql.append(" FROM ");
            // Three sources are checked in order: a WITH-query alias, a parenthesised
            // from-subquery under its own alias, or the table from getQueryForDataOverride under
            // the quoted base prefix.
            if (content.getWithAlias() != null) {
                sql.append(content.getWithAlias());
                sql.append(" ");
                sql.append(StringUtils.quote(content.getBasicInfo().getBaseTablePrefix()));
            } else if (content.getFromSubqueryAlias() != null) {
                // Flagging the nested content before it is generated makes
                // canGetOrderRankFieldClause return false for it, so the nested ranked query is
                // built without the rank-field ordering.
                if (content.getFromSubQueryContent().getBasicInfo().isRanked()) {
                    content.getFromSubQueryContent().setSubQueryHasRank(true);
                }
                sql.append("( ");
                String subSQL = getQuery(content.getFromSubQueryContent(), thread);
                sql.append(subSQL);
                sql.append(" ) ");
                sql.append(StringUtils.quote(content.getFromSubqueryAlias()));

            } else {
                sql.append(getQueryForDataOverride(content, content.getBasicInfo().getClassName(), thread));
                sql.append(StringUtils.quote(content.getBasicInfo().getBaseTablePrefix()));
            }

            String s = StringBuilderFactory.exchangeForString(sql);
            sql = null;
            return s;
        } finally {
            if (sql != null) {
                StringBuilderFactory.release(sql);
            }
        }
    }

    /**
     * Get the SQL query for the joined classes
     */
    private String getInnerJoinClause(NativeSQLContent content, PRThread thread) throws DatabaseException {

        StringBuilder sql = StringBuilderFactory.acquire();
        try {
            // Each join adds either " ," for a Cartesian product, which gets no ON part, or a
            // space, the join type's keyword and a space. Then come the source and the quoted join
            // prefix. Non-Cartesian joins close with ON (join conditions followed by the tenant
            // clause for the join's filter info).
            for (Join join : content.getJoins()) {

                if (JoinType.CARTESIANPRODUCT == join.getType()) {
                    sql.append(" ").append(",");
                } else {
                    sql.append(" ").append(join.getType().asString()).append(" ");
                }

                // Join source: a subquery rendered by getSubQuery for the join prefix and
                // parenthesised, a WITH query referenced by its class name, or the class's table
                // from getQueryForDataOverride.
                if (join.isSubQuery()) {
                    String subSQL = getSubQuery(join.getPrefix(), content, thread);
                    sql.append("( ").append(subSQL).append(" ) ");
                } else if (join.isWithQuery()) {
                    sql.append(" ").append(join.getClassName()).append(" ");
                } else {
                    sql.append(getQueryForDataOverride(content, join.getClassName(), thread));
                }
                sql.append(StringUtils.quote(join.getPrefix()));

                if (JoinType.CARTESIANPRODUCT != join.getType()) {
                    sql.append(" ON (");
                    sql.append(getWhereConditions(join.getFilterInfo(), content, thread));
                    sql.append(getTenantClause(join.getFilterInfo(), content.getBasicInfo(), thread, isTenantQualified(content)));
                    sql.append(")");
                }
            }
            String s = StringBuilderFactory.exchangeForString(sql);
            sql = null;
            return s;
        } finally {
            if (sql != null) {
                StringBuilderFactory.release(sql);
            }
        }
    }

    /**
     * this function returns the Delete clause for a given class
     *
     * @throws DatabaseException
     */
    private String getDeleteClause(NativeSQLContent content, PRThread thread)
            throws DatabaseException {

        StringBuilder sql = StringBuilderFactory.acquire();
        try {
            // applyHint adds the Oracle APPEND hint right after DELETE in no-logging mode and
            // nothing otherwise.
            sql.append("DELETE " + applyHint(content));

            DatabaseTable table = PREngineProvider.getData().getClassMap()
                    .getTableName(content.getDeleteInfo().getTargetClass(), (EngineDatabase) thread.getDatabase());

            // SQL Server with a non-empty prefix names the alias after DELETE, giving DELETE "P"
            // FROM the table "P" followed by the WHERE clause. Other databases produce DELETE FROM
            // the table "P". The prefix is wrapped in literal double quotes here, not through
            // StringUtils.quote.
            if (DatabaseType.SQLSERVER == content.getBasicInfo().getDatabaseType()
                    && !content.getBasicInfo().getBaseTablePrefix().isEmpty()) {
                sql.append("\"" + content.getBasicInfo().getBaseTablePrefix() + "\" ");
            }
            sql.append("FROM ").append(table.getFullyQualifiedTableName()).append(" ")
                    .append("\"" + content.getBasicInfo().getBaseTablePrefix() + "\"");
            sql.append(getInnerWhereClause(content, thread));

            String s = StringBuilderFactory.exchangeForString(sql);
            sql = null;
            return s;
        } finally {
            if (sql != null) {
                StringBuilderFactory.release(sql);
            }
        }
    }

    /**
     * this function returns the update clause for a given class
     *
     * @throws DatabaseException
     */
    private String getUpdateClause(NativeSQLContent content, PRThread thread)
            throws DatabaseException {

        StringBuilder sql = StringBuilderFactory.acquire();
        try {
            sql.append(" UPDATE " + applyHint(content));

            //Get the correct table name for the class from the classmapper
            DatabaseTable table = PREngineProvider.getData().getClassMap()
                    .getTableName(content.getUpdateInfo().getTargetClass(), (EngineDatabase) thread.getDatabase());

            // SQL Server with a prefix updates the alias and adds FROM the table "P" after the SET
            // list: UPDATE "P" SET ... FROM the table "P" WHERE .... Other databases put the table
            // and its alias straight after UPDATE.
            if (DatabaseType.SQLSERVER == content.getBasicInfo().getDatabaseType()
                    && !content.getBasicInfo().getBaseTablePrefix().isEmpty()) {
                sql.append("\"" + content.getBasicInfo().getBaseTablePrefix() + "\"");
            } else {
                sql.append(table.getFullyQualifiedTableName()).append(" ")
                        .append("\"" + content.getBasicInfo().getBaseTablePrefix() + "\"");
            }
            sql.append(" SET ");

            boolean isFirstColumn = true;
            // The decorator wraps table info for the update target class, using the content's
            // database name, alternate-DB flag and schema. QueryUtils.getColumnName resolves each
            // update field's column name through it.
            ColumnCategorizer.ColumnDecorator decorator = new ColumnCategorizer.ColumnDecorator(QueryUtils
                    .getTableInfoForClass(content.getUpdateInfo().getTargetClass(), content.getBasicInfo().getDatabaseName(),
                            content.getBasicInfo().useAlternateDB(), content.getBasicInfo().getSchemaName(), thread));
            for (UpdateField updf : content.getUpdateInfo().getUpdateFields()) {
                if (!isFirstColumn) {
                    sql.append(",");
                }

                sql.append(QueryUtils.getColumnName(decorator, updf.getColumnName()));
                sql.append(" = ");
                // getColumnValue records the value on content as it renders, so SET entries are
                // built in the order they appear. They are comma separated with no leading comma.
                sql.append(getColumnValue(content, updf, thread));
                isFirstColumn = false;
            }

            if (DatabaseType.SQLSERVER == content.getBasicInfo().getDatabaseType()
                    && !content.getBasicInfo().getBaseTablePrefix().isEmpty()) {
                sql.append(" FROM ").append(table.getFullyQualifiedTableName()).append(" ")
                        .append("\"" + content.getBasicInfo().getBaseTablePrefix() + "\"");
            }

            sql.append(getInnerWhereClause(content, thread));

            String s = StringBuilderFactory.exchangeForString(sql);
            sql = null;
            return s;
        } finally {
            if (sql != null) {
                StringBuilderFactory.release(sql);
            }
        }
    }

    /**
     * Writes the insert clause from the base class, then a VALUES list with one getColumnValue
     * result per insert field in list order. Fields a and b give the insert clause, then VALUES (
     * va,vb ) .
     */
    private String getInsertValueClause(NativeSQLContent content, PRThread thread) throws DatabaseException {

        StringBuilder sql = StringBuilderFactory.acquire();
        try {
            sql.append(getInsertClause(content, thread));
            sql.append(" VALUES ( ");
            boolean isFirstColumn = true;
            for (InsertField inrt : content.getInsertInfo().getInsertFields()) {
                if (!isFirstColumn) {
                    sql.append(",");
                }

                sql.append(getColumnValue(content, inrt, thread));
                isFirstColumn = false;
            }
            sql.append(" ) ");

            String s = StringBuilderFactory.exchangeForString(sql);
            sql = null;
            return s;
        } finally {
            if (sql != null) {
                StringBuilderFactory.release(sql);
            }
        }
    }

    /**
     * Function fields render as SQL from the function generator and skip addPreparedValue here.
     * Other fields build a Value. In query-only mode the tenant column gets the tenant marker, and
     * a value fully matching PATTERN is kept as a marker. Otherwise getAppropriateValue interprets
     * the raw text for column type, database and property type. The Value is recorded on content
     * before its text is returned, so call order decides recording order.
     */
    private <T extends Field> String getColumnValue(NativeSQLContent content, T field, PRThread thread) {
        if (field.isFunction()) {
            return getColumnValueForFunctionField(content, field, thread);
        } else {
            Value value;
            if (content.getBasicInfo().isQueryOnlyMode() && field.getColumnName().equals(TENANT_ID)) {
                value = PrepValUtils.getAppropriateValueInQueryOnlyMode(AUTO_ADDED_TENANT_ID, field.getColumnType(), field
                        .getPropertyType(), 'A', true);
            } else if (content.getBasicInfo().isQueryOnlyMode() && getColumnValue(field).matches(PATTERN)) {
                value = PrepValUtils
                        .getAppropriateValueInQueryOnlyMode(getColumnValue(field), field.getColumnType(), field
                                .getPropertyType(), 'A', true);
            } else {
                value = PrepValUtils
                        .getAppropriateValue(getColumnValue(field), content, field.getColumnType(), content.getBasicInfo().getDatabaseType(),
                                field.getPropertyType(), 'A', true);
            }
            PrepValUtils.addPreparedValue(value, content);

            return value.get();
        }

    }

    private <T extends Field> String getColumnValueForFunctionField(NativeSQLContent content, T field, PRThread thread) {
        String baseSchemaName = content.getBasicInfo().getSchemaName();

        return functionGenerator.getSQL(field.getFunction(), baseSchemaName, thread, content, prefixToDecoratorMap);
    }

    /**
     * Reads the raw value text from the concrete field class. Any Field that is not an
     * UpdateField, UpsertField or ValueField is cast to InsertField, so another type fails with a
     * ClassCastException.
     */
    private <T extends Field> String getColumnValue(T field) {
        if (field instanceof UpdateField) {
            UpdateField updf = (UpdateField) field;
            return updf.getValue();
        } else if (field instanceof UpsertField) {
            UpsertField updf = (UpsertField) field;
            return updf.getValue();

        } else if (field instanceof ValueField) {
            ValueField updf = (ValueField) field;
            return updf.getValue();
        } else {
            InsertField insf = (InsertField) field;
            return insf.getValue();
        }
    }

    /**
     * Builds " With name(aliases) as ( query ) " for each with-query, comma separated, and nested
     * queries are rendered by getQuery. Recursive PostgreSQL entries get RECURSIVE before the
     * name. For a recursive Oracle with-query the loop returns that with-query's inner SQL
     * directly, with no WITH syntax, and getInnerSQLQuery returns that as the whole query.
     */
    private String getInnerCTE(NativeSQLContent content, PRThread thread) throws DatabaseException {
        StringBuilder sql = StringBuilderFactory.acquire();
        try {

            sql.append(" With ");
            String sep = "";

            for (SubReport sr : content.getWithqueries()) {
                sql.append(sep);
                NativeSQLContent srContent = (NativeSQLContent) sr.getContent();
                if (content.isCteRecursive()) {
                    if (DatabaseType.POSTGRESQL == sr.getContent().getBasicInfo().getDatabaseType()) {
                        sql.append("RECURSIVE ");
                    } else if (DatabaseType.ORACLE == sr.getContent().getBasicInfo().getDatabaseType()) {
                        return getInnerSQLQuery(srContent, thread);
                    }
                }
                sql.append(sr.getName());
                sql.append(getWithProjectionAlias(srContent));
                sql.append(" as (");
                sql.append(getQuery(srContent, thread));
                sql.append(" ) ");
                sep = ",";
            }
            String s = StringBuilderFactory.exchangeForString(sql);
            sql = null;
            return s;
        } finally {
            if (sql != null) {
                StringBuilderFactory.release(sql);
            }
        }
    }

    /**
     * Joins quoted, dbcase-adjusted column aliases with ", ", putting sep before the first one.
     * With sep "" and aliases a and b, the result is the quoted a, a comma and space, and the
     * quoted b.
     */
    private String getProjectionAlias(NativeSQLContent content, List<? extends ProjectionField> fields, String sep) {
        StringBuilder sql = StringBuilderFactory.acquire();
        String seperator = sep;

        try {
            for (ProjectionField field : fields) {
                sql.append(seperator);
                sql.append(StringUtils.quote(QueryUtils.dbcase(field.getColumnAlias(), content.getBasicInfo()
                        .getDatabaseType())));
                seperator = ", ";
            }
            String s = StringBuilderFactory.exchangeForString(sql);
            sql = null;
            return s;
        } finally {
            if (sql != null) {
                StringBuilderFactory.release(sql);
            }
        }
    }

    /**
     * Builds the parenthesised column list after a WITH name. For summaries, the aggregate part
     * starts with "," only when group fields were written: group A and aggregate C give (A,C) with
     * quoted names. A summary without group fields gives (C).
     */
    private String getWithProjectionAlias(NativeSQLContent content) {
        StringBuilder sql = StringBuilderFactory.acquire();
        String sep = "";
        try {
            sql.append("(");
            if (content.getBasicInfo().isSummary()) {
                sql.append(getProjectionAlias(content, content.getGroupFields(), sep));
                if (!content.getGroupFields().isEmpty()) {
                    sep = ",";
                }
                sql.append(getProjectionAlias(content, content.getAggregateFields(), sep));
            } else {
                sql.append(getProjectionAlias(content, content.getListFields(), sep));
            }
            sql.append(")");
            String s = StringBuilderFactory.exchangeForString(sql);
            sql = null;
            return s;
        } finally {
            if (sql != null) {
                StringBuilderFactory.release(sql);
            }
        }
    }

    /**
     * Generates hierarchical clause if present
     * Start with filter needs to executed before connect by filter.
     */
    private String getInnerHierarchicalClause(NativeSQLContent content, PRThread thread) throws DatabaseException {
        StringBuilder sql = StringBuilderFactory.acquire();

        try {
            // START WITH and CONNECT BY PRIOR are each added only when their filter info has
            // logic. Two characters are cut from each end of the generated conditions before the
            // tenant clause is appended: a condition text of length 20 contributes its characters
            // 2 to 17.
            if (content.isHeirarchy()) {
                String swfl = content.getStartWithInfo().getLogic();
                if (swfl != null) {
                    sql.append(" START WITH ");
                    String temp = getWhereConditions(content.getStartWithInfo(), content, thread);
                    sql.append(temp.substring(2, temp.length() - 2));
                    sql.append(getTenantClause(content.getStartWithInfo(), content.getBasicInfo(), thread, isTenantQualified(content)));
                }
                String cbfl = content.getConnectByInfo().getLogic();
                if (cbfl != null) {
                    sql.append(" CONNECT BY PRIOR ");
                    String temp = getWhereConditions(content.getConnectByInfo(), content, thread);
                    sql.append(temp.substring(2, temp.length() - 2));
                    sql.append(getTenantClause(content.getConnectByInfo(), content.getBasicInfo(), thread, isTenantQualified(content)));
                }
            }

            String s = StringBuilderFactory.exchangeForString(sql);
            sql = null;
            return s;
        } finally {
            if (sql != null) {
                StringBuilderFactory.release(sql);
            }
        }
    }

    /**
     * Ranked and Subqueries that have rank projection fields cannot have an order by clause.
     * As the row number column wont be available in the final fetched row set
     */
    @Override
    protected boolean canGetOrderRankFieldClause(NativeSQLContent content) {
        // Also false for insert-with-select content. subQueryhasRank is set by getInnerFromClause
        // on a ranked from-subquery just before that subquery is generated.
        return !content.getBasicInfo().isSubReport() && !content.subQueryhasRank()
                && !content.getBasicInfo().isInsertWithSelect();
    }

    /**
     * Wraps the inner query, or the set query when set queries are present, inside a derived table
     * used by the outer ranked query.
     *
     * @param content
     *            the request object containing information such as list of projection fields, etc.
     * @return the SQL for outer query clause
     */
    @Override
    protected String getOuterFromClause(NativeSQLContent content, PRThread thread) throws DatabaseException {

        StringBuilder sql = StringBuilderFactory.acquire();

        try {
            sql.append(" FROM ( ");

            // With set queries, the set query is wrapped twice: first as SELECT outer-rank list
            // FROM ( set query ) "OUTER" plus prefix, then as a whole under "PARENT" plus prefix.
            // The OUTER name must match what getSQLForOtherFields, getSQLForRankFields and
            // getSelectClauseForField write for set-query content; prefix PC0 gives OUTERPC0 and
            // PARENTPC0.
            if (!content.getSetQueries().isEmpty()) {
                sql.append(getInnerSelectClause(content, true, thread));
                sql.append(" FROM ( ");
                sql.append(getInnerSetQuery(content, thread));
                sql.append(" ) ").append(StringUtils.quote("OUTER" + content.getBasicInfo().getBaseTablePrefix()));
            } else {
                sql.append(getInnerSQLQuery(content, thread));
            }

            sql.append(" ) ").append(StringUtils.quote("PARENT" + content.getBasicInfo().getBaseTablePrefix()));

            String s = StringBuilderFactory.exchangeForString(sql);
            sql = null;
            return s;
        } finally {
            if (sql != null) {
                StringBuilderFactory.release(sql);
            }
        }
    }

    /**
     * Renders the base select for set-query content with dynamic-union aliases, followed by from,
     * joins, where and the set queries themselves. This form carries no group-by, having, ordering
     * or limit clause.
     */
    private Object getInnerSetQuery(NativeSQLContent content, PRThread thread) throws DatabaseException {
        StringBuilder sql = StringBuilderFactory.acquire();
        try {
            sql.append("SELECT ");
            if (content.getBasicInfo().isDistinctRows()) {
                sql.append("DISTINCT ");
            }
            sql.append(getSelectClauseForFields(content.getListFields(), true, false, content, thread));
            sql.append(getInnerFromClause(content, thread));
            sql.append(getInnerJoinClause(content, thread));
            sql.append(getInnerWhereClause(content, thread));
            sql.append(getInnerSetQueries(content.getSetQueries(), content, thread));
            String s = StringBuilderFactory.exchangeForString(sql);
            sql = null;
            return s;
        } finally {
            if (sql != null) {
                StringBuilderFactory.release(sql);
            }
        }
    }

    /**
     * This method is used to produce query fields for group by clause to aggregate data
     *
     * @return java.lang.String a Result set fields seperated by comma like "STOCK_NUMBER"
     */
    @Override
    protected String getInnerGroupByClause(List<? extends ProjectionField> fields, NativeSQLContent content,
            PRThread thread) {
        String baseSchemaName = content.getBasicInfo().getSchemaName();
        DatabaseType databaseType = content.getBasicInfo().getDatabaseType();
        StringBuilder sql = StringBuilderFactory.acquire();
        boolean addSeperator = false;
        try {
            for (int i = 0; i < fields.size(); i++) {
                ProjectionField f = fields.get(i);

                if (f.isNullColumn() || f.isAnalyticFunction() || (f.isFunction() && !f.getFunction()
                        .isPropertyReference())) {
                    continue;
                }

                if (addSeperator) {
                    sql.append(" , ");
                }

                if (f.isFunction()) {
                    if (content.getBasicInfo().isSummaryOnReport()) {
                        sql.append(QueryUtils.dbreference(
                                StringUtils.quote(f.getPrefix()) + "." + StringUtils.quote(f.getColumnAlias()),
                                f.getColumnType(), f.getReferenceType(), databaseType));
                    } else {
                        String functionSQL = functionGenerator
                                .getSQL(f.getFunction(), baseSchemaName, thread, content, prefixToDecoratorMap);
                        sql.append(functionSQL);
                    }
                } else if (content.getFromSubQueryContent() != null) {
                    sql.append(QueryUtils.dbreference(
                            StringUtils.quote(f.getPrefix()) + "." + StringUtils.quote(f.getColumnName()),
                            f.getColumnType(), f.getReferenceType(), databaseType));
                } else if (content.getBasicInfo().isSummaryOnReport()) {
                    sql.append(getFieldColumnName(databaseType, f, content.getBasicInfo().getBaseTablePrefix()));
                } else {
                    sql.append(QueryUtils
                            .dbreference(prefixedColumnName(f, databaseType), f.getColumnType(), f.getReferenceType(),
                                    databaseType));
                }
                addSeperator = true;
            }
            String s = StringBuilderFactory.exchangeForString(sql);
            sql = null;
            return s;
        } finally {
            if (sql != null) {
                StringBuilderFactory.release(sql);
            }
        }
    }

    /**
     * This method produces select columns for analytic functions.
     *
     * @throws DatabaseException
     */
    private String getAnalyticFunctionClause(AnalyticFunction analyticFunction, NativeSQLContent content, PRThread thread)
            throws DatabaseException {

        StringBuilder sql = StringBuilderFactory.acquire();

        try {
            sql.append(analyticFunction.getAnalyticFunctionType()).append("() OVER (");
            sql.append(getAnalyticFunctionPartitionClause(analyticFunction, content, thread));
            sql.append(getAnalyticFunctionOrderClause(analyticFunction, content, thread));
            sql.append(")");
            String s = StringBuilderFactory.exchangeForString(sql);
            sql = null;
            return s;
        } finally {
            if (sql != null) {
                StringBuilderFactory.release(sql);
            }
        }
    }

    /**
     * Produces Partition by clause for analytic function
     */
    private String getAnalyticFunctionPartitionClause(AnalyticFunction analyticFunction, NativeSQLContent content,
            PRThread thread) {
        StringBuilder sql = StringBuilderFactory.acquire();
        DatabaseType databaseType = content.getBasicInfo().getDatabaseType();
        List<ProjectionField> fields = analyticFunction.getPartitionFieldsList();

        try {

            if (!fields.isEmpty()) {
                sql.append("PARTITION BY ");
            }
            String sep = "";
            for (ProjectionField f : fields) {
                sql.append(sep);
                sql.append(getSQLForOtherFields(content, f, thread, databaseType, content.getBasicInfo().getSchemaName()));
                sep = ", ";

            }

            sql.append(" ");
            String s = StringBuilderFactory.exchangeForString(sql);
            sql = null;
            return s;
        } finally {
            if (sql != null) {
                StringBuilderFactory.release(sql);
            }
        }
    }

    /**
     * Produces Order by clause for analytic function
     *
     * @throws DatabaseException
     */
    private String getAnalyticFunctionOrderClause(AnalyticFunction analyticFunction, NativeSQLContent content, PRThread thread)
            throws DatabaseException {
        String baseSchemaName = content.getBasicInfo().getSchemaName();
        DatabaseType databaseType = content.getBasicInfo().getDatabaseType();
        StringBuilder sql = StringBuilderFactory.acquire();
        List<ProjectionField> fields = analyticFunction.getOrderByFieldsList();

        try {

            if (!fields.isEmpty()) {
                sql.append("ORDER BY ");
            }
            String sep = "";
            for (ProjectionField f : fields) {
                sql.append(sep);
                sql.append(getSQLForOtherFields(content, f, thread, databaseType, baseSchemaName));
                if (f.getSortType() == SortType.DESC) {
                    sql.append(" DESC");
                }
                sep = ", ";

            }

            sql.append(" ");
            String s = StringBuilderFactory.exchangeForString(sql);
            sql = null;
            return s;
        } finally {
            if (sql != null) {
                StringBuilderFactory.release(sql);
            }
        }
    }

    /**
     * Resolves a having operand. Functions go through the function generator, from-subquery
     * columns become quoted prefix dot column, and otherwise the runtime value is decorated
     * through prefixToDecoratorMap; unlike getColNameForFilter, this last case is not wrapped by
     * dbreference. A non-null aggregate type then wraps the name in QueryUtils.getAggregateType's
     * text, so X becomes AGG(X).
     */
    @Override
    protected String getColNameForHavingFilter(NativeSQLContent content, Filter.SelectionField operand, PRThread thread,
            String runTimeValue) {
        String name = runTimeValue;
        String baseSchemaName = content.getBasicInfo().getSchemaName();

        if (operand.isFunction()) {
            name = functionGenerator.getSQL(operand.getFunction(), baseSchemaName, thread, content, prefixToDecoratorMap);
        } else if (content.getFromSubQueryContent() != null && operand.getColumnName() != null) {
            name = QueryUtils.dbreference(
                    StringUtils.quote(operand.getPrefix()) + "." + StringUtils.quote(operand.getColumnName()),
                    operand.getColumnType(), operand.getReferenceType(), content.getBasicInfo().getDatabaseType());
        } else {
            name = QueryUtils.getDecoratedRunTimeValue(name, prefixToDecoratorMap, operand.getName());
        }

        if (operand.getAggregateType() != null) {
            if (!operand.getAggregateType().equals(AggregateType.COUNTDISTINCT)) {
                name = QueryUtils.getAggregateType(operand) + "(" + name + ")";
            } else {
                name = QueryUtils.getAggregateType(operand) + "(" + name + ") )";
            }

        }
        return name;
    }

    /**
     * This method produces SQL String for Group by, Order by and Having Clauses fields.
     */
    @Override
    protected String getSQLForOtherFields(NativeSQLContent content, Field f, PRThread thread, DatabaseType databaseType,
            String baseSchemaName) {
        StringBuilder sql = StringBuilderFactory.acquire();

        try {
            // With set queries, fields are read from the OUTER-prefixed table built by
            // getOuterFromClause. Functions are read by column alias and columns by
            // getFieldColumnName. Base prefix PC0, field prefix PC1 and column NAME give the
            // quoted OUTERPC0, a dot and the quoted PC1NAME.
            if (!content.getSetQueries().isEmpty()) {
                if (f.isFunction()) {
                    sql.append(QueryUtils.dbreference(
                            StringUtils.quote("OUTER" + content.getBasicInfo()
                                    .getBaseTablePrefix()) + "." + StringUtils
                                    .quote(((ProjectionField) f).getColumnAlias()), f.getColumnType(),
                            f.getReferenceType(), databaseType));
                } else {
                    sql.append(getFieldColumnName(databaseType, (ProjectionField) f,
                            "OUTER" + content.getBasicInfo().getBaseTablePrefix()));
                }
            } else if (f.isFunction()) {
                sql.append(functionGenerator.getSQL(f.getFunction(), baseSchemaName, thread, content, prefixToDecoratorMap));
            } else if (content.getFromSubQueryContent() != null) {
                sql.append(QueryUtils.dbreference(
                        StringUtils.quote(f.getPrefix()) + "." + StringUtils.quote(f.getColumnName()),
                        f.getColumnType(), f.getReferenceType(), databaseType));
            } else {
                sql.append(QueryUtils
                        .dbreference(prefixedColumnName(f, databaseType), f.getColumnType(), f.getReferenceType(),
                                databaseType));
            }
            String s = StringBuilderFactory.exchangeForString(sql);
            sql = null;
            return s;
        } finally {
            if (sql != null) {
                StringBuilderFactory.release(sql);
            }
        }
    }

    /**
     * Builds quoted prefix, a dot, then the quoted field prefix joined to the column name, all
     * wrapped by dbreference. Joining the field prefix to the column keeps same-named columns of
     * different prefixes apart: PC1 and NAME give PC1NAME.
     */
    private String getFieldColumnName(DatabaseType databaseType, Field f, String prefix) {
        return QueryUtils.dbreference(
                StringUtils.quote(prefix) + "." + StringUtils.quote(f.getPrefix() + f.getColumnName()),
                f.getColumnType(), f.getReferenceType(), databaseType);
    }

    /**
     * This method produces NULL for any columns which doesn't have data. Currently in summary query, if the group by fields and aggregate
     * fields doesn't have a column, this is used.
     *
     * @param db
     */
    private String getSQLForSelectNull(ColumnType colType, DatabaseType db) {
        String sql = "NULL ";

        // Without a column type the result is "NULL ". DECIMAL becomes CAST( NULL AS
        // DECIMAL(31,10)), VARCHAR and VARCHAR2 get a fixed length of 20 after their type name,
        // and every other type is cast to its plain type name.
        if (colType != null) {
            String castType = colType.asString();

            if (colType == ColumnType.DECIMAL) {
                castType = "DECIMAL(31,10)";
            }

            if (colType == ColumnType.VARCHAR || colType == ColumnType.VARCHAR2) {
                sql = "CAST( NULL AS " + castType + "(" + 20 + "))";
            } else {
                sql = "CAST( NULL AS " + castType + ")";
            }
        }
        return sql;
    }

    /**
     * Renders a field for the rank clause. With set queries it is always read by alias from the
     * OUTER-prefixed table, columns included, whereas getSQLForOtherFields uses prefix plus column
     * name for columns there. Otherwise functions go through the function generator and columns
     * use the prefixed column name.
     */
    @Override
    protected String getSQLForRankFields(NativeSQLContent content, Field f, PRThread thread, DatabaseType databaseType,
            String baseSchemaName) {
        StringBuilder sql = StringBuilderFactory.acquire();
        try {
            if (!content.getSetQueries().isEmpty()) {
                sql.append(QueryUtils.dbreference(
                        StringUtils.quote("OUTER" + content.getBasicInfo()
                                .getBaseTablePrefix()) + "." + StringUtils
                                .quote(((ProjectionField) f).getColumnAlias()), f.getColumnType(),
                        f.getReferenceType(), databaseType));
            } else if (f.isFunction()) {
                sql.append(functionGenerator.getSQL(f.getFunction(), baseSchemaName, thread, content, prefixToDecoratorMap));
            } else {
                sql.append(QueryUtils
                        .dbreference(prefixedColumnName(f, databaseType), f.getColumnType(), f.getReferenceType(),
                                databaseType));
            }

            String s = StringBuilderFactory.exchangeForString(sql);
            sql = null;
            return s;
        } finally {
            if (sql != null) {
                StringBuilderFactory.release(sql);
            }
        }
    }

    /**
     * Tenant filtering applies only when content is flagged for tenant qualification. Joins, the
     * hierarchical clause and both merge forms pass this result to getTenantClause.
     */
    @Override
    protected boolean isTenantQualified(NativeSQLContent content) {
        return content.isTenantQualification();
    }

    /**
     * Returns an empty string when the requestor has no tenant id hash, so no tenant restriction
     * is written. Otherwise it builds ( prefix.col = X ), optionally with OR prefix.col = Y. X is
     * the tenant marker in query-only mode, the quoted hash when prepared values are replaced
     * inline, or prepared-value slot 1 from PrepValUtils.getPrepValuesFormat.
     */
    @Override
    protected String getTenantConditions(String prefix, PRThread thread, boolean isDistinctEnabled, String resultsPageName,
            boolean isQueryOnlyMode, boolean isReplaceWithPreparedValues) {

        String tenantId = ((PegaRequestor) thread.getRequestor()).getTenantIDHash();

        if (StringUtils.isBlank(tenantId)) {
            return "";
        }

        StringBuilder tenantClause = StringBuilderFactory.acquire();
        try {
            tenantClause.append(" ( ");

            if (!StringUtils.isBlank(prefix)) {
                tenantClause.append(StringUtils.quote(prefix)).append(".");

            }

            // The decorator looked up by prefix turns the logical tenant column name into the
            // column name written into SQL.
            String tenantIDColName = QueryUtils.getColumnName(prefixToDecoratorMap.get(prefix), TENANT_ID);

            if (isQueryOnlyMode) {
                tenantClause.append(tenantIDColName).append(" = ").append("[:AutoAddedTenantId]");
            } else {
                // StringBuilder.append returns the same builder, so these assignments keep
                // tenantClause on the pooled builder that the finally block may release.
                tenantClause = isReplaceWithPreparedValues ?
                        tenantClause.append(tenantIDColName).append(" = ").append("'" + tenantId + "'") :
                        tenantClause
                                .append(tenantIDColName).append(" = ").append(PrepValUtils
                                .getPrepValuesFormat(isQueryOnlyMode, null, 1, resultsPageName));
            }

            // The shared-tenant alternative is added unless distinct tenancy is enabled or the
            // tenant hash itself is "shared". Tenant hash h, prefix P and inline replacement give
            // ( "P".col = 'h' OR "P".col = 'shared' ) with the resolved column name.
            if (!isDistinctEnabled && !"shared".equals(tenantId)) {
                tenantClause.append(" OR ");

                if (!StringUtils.isBlank(prefix)) {
                    tenantClause.append(StringUtils.quote(prefix)).append(".");
                }

                if (isQueryOnlyMode) {
                    tenantClause.append(tenantIDColName).append(" = ").append("[:AutoAddedTenantSharedId]");
                } else {
                    // The inline branch here writes the shared tenant id as a literal, while the
                    // prepared branch uses marker position 2.
                    tenantClause = isReplaceWithPreparedValues ?
                            tenantClause.append(tenantIDColName).append(" = ").append("'shared'") :
                            tenantClause
                                    .append(tenantIDColName).append(" = ").append(PrepValUtils
                                    .getPrepValuesFormat(isQueryOnlyMode, null, 2, resultsPageName));
                }
            }

            tenantClause.append(" ) ");
            String s = StringBuilderFactory.exchangeForString(tenantClause);
            tenantClause = null;
            return s;
        } finally {
            if (tenantClause != null) {
                StringBuilderFactory.release(tenantClause);
            }
        }
    }

    /**
     * Ignores the class name and content and returns the class definition's fully qualified table
     * name with a trailing space, so an alias appended after it stays separate.
     */
    @Override
    protected String getClassOrTableName(NativeSQLContent aContent, String aClassName, ClassDefinitionImpl aClassDef)
            throws DatabaseException {
        StringBuilder sql = StringBuilderFactory.acquire(64);
        try {
            sql.append(aClassDef.getTable().getFullyQualifiedTableName()).append(" ");
            String s = StringBuilderFactory.exchangeForString(sql);
            sql = null;
            return s;
        } finally {
            if (sql != null) {
                StringBuilderFactory.release(sql);
            }
        }
    }

    /**
     * Same expression choice as getSelectClauseForField, without the outer-rank and dynamic-union
     * cases. A rank field always becomes the rank clause here, and literal references are not
     * special-cased.
     */
    @Override
    protected String getSQLForSelectField(NativeSQLContent content, ProjectionField f, PRThread thread,
            DatabaseType databaseType) throws DatabaseException {

        String baseSchemaName = content.getBasicInfo().getSchemaName();
        StringBuilder sql = StringBuilderFactory.acquire();
        try {
            if (f.isFunction()) {
                String functionSQL = functionGenerator
                        .getSQL(f.getFunction(), baseSchemaName, thread, content, prefixToDecoratorMap);
                sql.append(functionSQL);
            } else if (f.isSubQuery()) {
                String subSQL = getSubQuery(f.getPrefix(), content, thread);
                sql.append("( ").append(subSQL).append(" )");
            } else if (f.isRank()) {
                sql.append(getRankClause(content, thread));
            } else if (content.getFromSubQueryContent() != null) {
                sql.append(QueryUtils.dbreference(
                        StringUtils.quote(f.getPrefix()) + "." + StringUtils.quote(f.getColumnName()),
                        f.getColumnType(), f.getReferenceType(), databaseType));
            } else {
                sql.append(QueryUtils
                        .dbreference(prefixedColumnName(f, databaseType), f.getColumnType(), f.getReferenceType(),
                                databaseType));
            }
            String s = StringBuilderFactory.exchangeForString(sql);
            sql = null;
            return s;
        } finally {
            if (sql != null) {
                StringBuilderFactory.release(sql);
            }
        }
    }

    /**
     * Writes AGG(expression) AS alias for each aggregate that is not a null column, separated by "
     * , ". COUNTDISTINCT is written as the COUNT constant followed by (DISTINCT expression).
     * Wildcard aggregates insert the column name unchanged. Column references use
     * getFieldColumnType rather than getColumnType, and subreport aliases are case-adjusted with
     * dbcase.
     */
    @Override
    protected String getSelectClauseForAggregates(NativeSQLContent content, PRThread thread) {
        String baseSchemaName = content.getBasicInfo().getSchemaName();
        DatabaseType databaseType = content.getBasicInfo().getDatabaseType();
        StringBuilder sql = StringBuilderFactory.acquire();
        boolean first = true;
        try {
            for (AggregateField f : content.getAggregateFields()) {

                if (f.isNullColumn()) {
                    continue;
                }

                if (!first) {
                    sql.append(" , ");
                }

                if (f.getAggregateType() == AggregateType.COUNTDISTINCT) {
                    sql.append(AggregateType.COUNT).append("(");
                    sql.append("DISTINCT ");

                } else {
                    sql.append(f.getAggregateType()).append("(");
                }
                if (f.isFunction()) {
                    String functionSQL = functionGenerator
                            .getSQL(f.getFunction(), baseSchemaName, thread, content, prefixToDecoratorMap);
                    sql.append(functionSQL);
                } else if (f.isWildcard()) {
                    sql.append(f.getColumnName());
                } else if (content.getFromSubQueryContent() != null) {
                    sql.append(QueryUtils.dbreference(
                            StringUtils.quote(f.getPrefix()) + "." + StringUtils.quote(f.getColumnName()),
                            f.getFieldColumnType(), f.getReferenceType(), databaseType));
                } else {
                    sql.append(QueryUtils
                            .dbreference(prefixedColumnName(f, databaseType), f.getFieldColumnType(), f
                                    .getReferenceType(), databaseType));
                }
                sql.append(") AS ");
                if (content.getBasicInfo().isSubReport()) {
                    sql.append(StringUtils.quote(QueryUtils.dbcase(f.getColumnAlias(), databaseType)));
                } else {
                    sql.append(StringUtils.quote(f.getColumnAlias()));
                }

                first = false;
            }

            String s = StringBuilderFactory.exchangeForString(sql);
            sql = null;
            return s;
        } finally {
            if (sql != null) {
                StringBuilderFactory.release(sql);
            }
        }
    }

    /**
     * Same operand resolution as getColNameForHavingFilter, except that runtime values are also
     * wrapped by dbreference for their column and reference types. An upper-case operand is then
     * wrapped in UPPER(...), so name N becomes UPPER(N).
     */
    @Override
    protected String getColNameForFilter(NativeSQLContent content, Filter.SelectionField operand, PRThread thread,
            String runTimeValue) {
        String baseSchemaName = content.getBasicInfo().getSchemaName();
        DatabaseType databaseType = content.getBasicInfo().getDatabaseType();
        String name = runTimeValue;
        if (operand.isFunction()) {
            name = functionGenerator.getSQL(operand.getFunction(), baseSchemaName, thread, content, prefixToDecoratorMap);
        } else if (content.getFromSubQueryContent() != null && operand.getColumnName() != null) {
            name = QueryUtils.dbreference(
                    StringUtils.quote(operand.getPrefix()) + "." + StringUtils.quote(operand.getColumnName()),
                    operand.getColumnType(), operand.getReferenceType(), databaseType);
        } else {
            name = QueryUtils.getDecoratedRunTimeValue(name, prefixToDecoratorMap, operand.getName());
            name = QueryUtils
                    .dbreference(name, operand.getColumnType(), operand.getReferenceType(), databaseType);
        }

        if (operand.isUpperCase()) {
            name = "UPPER(" + name + ")";
        }
        return name;
    }

    /**
     * PostgreSQL gets a WITH, UPDATE and INSERT form from MergeQueryImplPostgres. Every other type
     * goes to MergeQueryImpl, which writes a MERGE INTO statement. A new implementation object is
     * made per call and holds no state beyond the database type.
     */
    private String getMergeIntoClause(NativeSQLContent content, PRThread thread) throws DatabaseException {

        DatabaseType dbType = content.getBasicInfo().getDatabaseType();
        if (dbType == DatabaseType.POSTGRESQL) {
            return new MergeQueryImplPostgres().generateMergeIntoQuery(content, thread);

        } else {
            return new MergeQueryImpl(dbType).generateMergeIntoQuery(content, thread);
        }

    }

    //POSTGRES MERGE NATIVE SQL QUERY IMPLEMENTATION
    class MergeQueryImplPostgres implements MergeQuery {

        /**
         * Assembles WITH src AS ( SELECT ... ), base AS (UPDATE table SET ... FROM src WHERE ...
         * RETURNING *), then INSERT INTO table (cols) SELECT ... FROM src WHERE NOT EXISTS (SELECT
         * NULL FROM base ). Here src and base are the merge source prefix and base table prefix,
         * used as unquoted CTE names. The insert therefore adds a row only when the update
         * returned none, and the helpers are called in text order.
         */
        @Override public String generateMergeIntoQuery(NativeSQLContent content, PRThread thread) throws DatabaseException {

            StringBuilder sql = StringBuilderFactory.acquire();
            try {
                sql.append("WITH ");
                sql.append(content.getMergeInfo().getSrcPrefix());
                sql.append(" AS ");
                sql.append(getSelectWithValuesClauseForPostgress(content, thread));
                sql.append(getUpdateClauseForMergeForPostgress(content, thread));
                sql.append(getWhereClauseForMergeForPostgress(content, thread));
                sql.append(getInsertValueClauseForMergeForPostgress(content, thread));
                sql.append(" WHERE NOT EXISTS  (SELECT NULL  FROM " + content.getBasicInfo().getBaseTablePrefix() + " )");

                String s = StringBuilderFactory.exchangeForString(sql);
                sql = null;
                return s;
            } finally {
                if (sql != null) {
                    StringBuilderFactory.release(sql);
                }
            }
        }

        /**
         * Each source value is cast with PostgreSQL's :: syntax to its column type and aliased to
         * the column name resolved by the source prefix's decorator: value v becomes v::type AS c.
         * The clause ends with the base prefix and AS, opening the second CTE that the update
         * clause fills. An empty select list throws before anything is built.
         */
        private String getSelectWithValuesClauseForPostgress(NativeSQLContent content, PRThread thread) throws DatabaseException {

            List<ValueField> fields = content.getMergeInfo().getselectFields();
            if (fields.isEmpty()) {
                throw new DatabaseException("Invalid Select Fields. Select Fields are empty to get Source Data");
            }

            StringBuilder sql = StringBuilderFactory.acquire();
            try {

                sql.append("( ");
                sql.append(" SELECT ");

                for (int i = 0; i < fields.size(); i++) {
                    ValueField f = fields.get(i);
                    if (i != 0) {
                        sql.append(" , ");
                    }

                    sql.append(getColumnValue(content, f, thread));
                    sql.append("::" + f.getColumnType().asString());
                    sql.append(" AS ");
                    sql.append(QueryUtils.getColumnName(prefixToDecoratorMap.get(content.getMergeInfo().getSrcPrefix()), f.getName()));
                }

                sql.append(" ), ");
                sql.append(content.getBasicInfo().getBaseTablePrefix());
                sql.append(" AS ");

                String s = StringBuilderFactory.exchangeForString(sql);
                sql = null;
                return s;
            } finally {
                if (sql != null) {
                    StringBuilderFactory.release(sql);
                }
            }
        }

        /**
         * The update targets the unaliased table. In each value, the quoted source prefix is
         * replaced by the bare CTE name and the quoted base prefix by the fully qualified table
         * name. Column names are resolved through the source prefix's decorator, and an empty
         * update list throws.
         */
        private String getUpdateClauseForMergeForPostgress(NativeSQLContent content, PRThread thread) throws DatabaseException {

            MergeInfo mergeInfo = content.getMergeInfo();
            List<UpsertField> updateFields = mergeInfo.getUpdateFields();

            if (updateFields.isEmpty()) {
                throw new DatabaseException("Invalid Update Fields. Update Fields are Empty for Merge Into");
            }

            StringBuilder sql = StringBuilderFactory.acquire();
            try {
                sql.append(" (UPDATE ");

                DatabaseTable table = PREngineProvider.getData().getClassMap()
                        .getTableName(content.getMergeInfo().getTargetClass(), (EngineDatabase) thread.getDatabase());
                sql.append(table.getFullyQualifiedTableName()).append(" ");
                sql.append(" SET ");

                boolean isFirstColumn = true;
                for (UpsertField updf : updateFields) {

                    if (!isFirstColumn) {
                        sql.append(",");
                    }

                    sql.append(QueryUtils.getColumnName(prefixToDecoratorMap.get(content.getMergeInfo().getSrcPrefix()), updf.getColumnName()));
                    sql.append(" = ");

                    String columnValue = getColumnValue(content, updf, thread);
                    columnValue = columnValue.replaceAll("\"" + content.getMergeInfo().getSrcPrefix() + "\"", content.getMergeInfo().getSrcPrefix())
                            .replaceAll("\"" + content.getBasicInfo().getBaseTablePrefix() + "\"", table.getFullyQualifiedTableName());
                    sql.append(columnValue);
                    isFirstColumn = false;
                }

                sql.append(" FROM ");
                sql.append(content.getMergeInfo().getSrcPrefix());

                String s = StringBuilderFactory.exchangeForString(sql);
                sql = null;
                return s;
            } finally {
                if (sql != null) {
                    StringBuilderFactory.release(sql);
                }
            }
        }

        /**
         * Unlike MergeQueryImpl, an empty filter is accepted when a tenant clause exists; the
         * error is raised only if both are empty. Conditions get the same prefix rewriting as the
         * update values, and the tenant clause gets its base prefix rewritten. RETURNING * closes
         * the update CTE that the final NOT EXISTS reads.
         */
        private String getWhereClauseForMergeForPostgress(NativeSQLContent content, PRThread thread) throws DatabaseException {

            String tenantClause = getTenantClause(content.getFilterInfo(), content.getBasicInfo(), thread, isTenantQualified(content));

            if (StringUtils.isBlank(tenantClause) && content.getFilterInfo().getLogicTokens().isEmpty()) {
                throw new DatabaseException("Invalid On Clause. Filters need to be defined for Merge Into On Clause");
            }

            StringBuilder sql = StringBuilderFactory.acquire();
            try {
                sql.append(" WHERE ");

                DatabaseTable table = PREngineProvider.getData().getClassMap()
                        .getTableName(content.getMergeInfo().getTargetClass(), (EngineDatabase) thread.getDatabase());
                String whereCondition = getWhereConditions(content.getFilterInfo(), content, thread);
                whereCondition = whereCondition.replaceAll("\"" + content.getBasicInfo().getBaseTablePrefix() + "\"", table.getFullyQualifiedTableName())
                        .replaceAll("\"" + content.getMergeInfo().getSrcPrefix() + "\"", content.getMergeInfo().getSrcPrefix());

                sql.append(whereCondition);

                tenantClause = tenantClause.replaceAll("\"" + content.getBasicInfo().getBaseTablePrefix() + "\"", table.getFullyQualifiedTableName());
                sql.append(tenantClause);
                sql.append(" RETURNING *)  ");
                String s = StringBuilderFactory.exchangeForString(sql);
                sql = null;
                return s;
            } finally {
                if (sql != null) {
                    StringBuilderFactory.release(sql);
                }
            }
        }

        /**
         * Writes INSERT INTO the table ( c1 , c2 ) SELECT v1,v2 FROM src, replacing the quoted
         * source prefix in each value with the bare CTE name. insertFieldsSize is always positive
         * here, because an empty list has already thrown.
         */
        private String getInsertValueClauseForMergeForPostgress(NativeSQLContent content, PRThread thread) throws DatabaseException {

            List<UpsertField> insertFields = content.getMergeInfo().getInsertFields();
            if (insertFields.isEmpty()) {
                throw new DatabaseException("Invalid Insert Fileds. Insert Fileds are Empty for Merge Into");
            }

            StringBuilder sql = StringBuilderFactory.acquire();
            try {
                //Insert
                sql.append(" INSERT INTO ");
                DatabaseTable table = PREngineProvider.getData().getClassMap()
                        .getTableName(content.getMergeInfo().getTargetClass(), (EngineDatabase) thread.getDatabase());
                sql.append(table.getFullyQualifiedTableName()).append(" ");

                MergeInfo mergeInfo = content.getMergeInfo();
                int insertFieldsSize = mergeInfo.getInsertFields().size();

                if (insertFieldsSize > 0) {
                    sql.append(" ( ");

                    for (int i = 0; i < insertFieldsSize - 1; i++) {
                        sql.append(
                                QueryUtils.getColumnName(prefixToDecoratorMap.get(content.getMergeInfo().getSrcPrefix()),
                                        mergeInfo.getInsertFields().get(i).getColumnName()) + " , ");
                    }
                    sql.append(QueryUtils
                            .getColumnName(prefixToDecoratorMap.get(content.getMergeInfo().getSrcPrefix()),
                                    mergeInfo.getInsertFields().get(insertFieldsSize - 1).getColumnName()));

                    sql.append(" ) ");
                }

                //Values
                sql.append(" SELECT ");

                boolean isFirstColumn = true;
                for (UpsertField inrt : insertFields) {
                    if (!isFirstColumn) {
                        sql.append(",");
                    }
                    String columnValue = getColumnValue(content, inrt, thread);
                    columnValue = columnValue
                            .replaceAll("\"" + content.getMergeInfo().getSrcPrefix() + "\"", content.getMergeInfo().getSrcPrefix());
                    sql.append(columnValue);
                    isFirstColumn = false;
                }

                sql.append(" FROM  ");
                sql.append(content.getMergeInfo().getSrcPrefix());

                String s = StringBuilderFactory.exchangeForString(sql);
                sql = null;
                return s;
            } finally {
                if (sql != null) {
                    StringBuilderFactory.release(sql);
                }
            }
        }
    }

    //SQL SERVER, DB2, DB2UDB, DB2ZOS, ORACLE --> MERGE NATIVE SQL QUERY IMPLEMENTATION
    class MergeQueryImpl implements MergeQuery {
        /**
         * Database type fixed at construction. It decides whether AS precedes the target alias,
         * the form of the USING source and whether a trailing semicolon is written.
         */
        private DatabaseType dbType;

        MergeQueryImpl(DatabaseType dbType) {
            this.dbType = dbType;
        }

        /**
         * Writes MERGE INTO the table, an optional AS and the alias, USING the source, ON (...),
         * WHEN MATCHED THEN UPDATE SET ... and WHEN NOT MATCHED THEN INSERT (...) VALUES (...).
         * Helpers run in text order: source values, ON conditions, update values, then insert
         * values. Each throws a DatabaseException when its field or filter list is empty.
         */
        @Override public String generateMergeIntoQuery(NativeSQLContent content, PRThread thread) throws DatabaseException {

            StringBuilder sql = StringBuilderFactory.acquire();

            try {
                sql.append("MERGE INTO  ");
                DatabaseTable table = PREngineProvider.getData().getClassMap()
                        .getTableName(content.getMergeInfo().getTargetClass(), (EngineDatabase) thread.getDatabase());
                sql.append(table.getFullyQualifiedTableName()).append(" ");
                // AS before the target alias is written for SQL Server and the DB2 types; Oracle
                // gets the quoted alias directly after the table name.
                if (dbType == DatabaseType.SQLSERVER || dbType == DatabaseType.DB2 || dbType == DatabaseType.DB2UDB || dbType == DatabaseType.DB2ZOS) {
                    sql.append(" AS ");
                }
                sql.append(StringUtils.quote(content.getBasicInfo().getBaseTablePrefix()));
                sql.append(" USING ");
                // Source form: SQL Server uses a VALUES row constructor, the DB2 types a VALUES
                // row of CASTs, and Oracle a SELECT ... FROM dual. Any other type gets no source
                // after USING.
                if (dbType == DatabaseType.SQLSERVER) {
                    sql.append(getValuesClauseForMerge(content, thread));
                } else if (dbType == DatabaseType.DB2 || dbType == DatabaseType.DB2UDB || dbType == DatabaseType.DB2ZOS) {
                    sql.append(getSelectWithValuesClauseforDB2(content, thread));
                } else if (dbType == DatabaseType.ORACLE) {
                    sql.append(getSelectWithValuesClause(content, thread));

                }
                sql.append(getWhereClauseForMerge(content, thread));
                sql.append("  WHEN MATCHED THEN ");
                sql.append(getUpdateClauseForMerge(content, thread));
                sql.append("   WHEN NOT MATCHED THEN ");
                sql.append(getInsertValueClauseForMerge(content, thread));
                // Only SQLSERVER and DB2 end the statement with " ; "; DB2UDB, DB2ZOS and Oracle
                // end after the insert values.
                if (dbType == DatabaseType.SQLSERVER || dbType == DatabaseType.DB2) {
                    sql.append(" ; ");
                }

                String s = StringBuilderFactory.exchangeForString(sql);
                sql = null;
                return s;

            } finally {
                if (sql != null) {
                    StringBuilderFactory.release(sql);
                }
            }
        }

        /**
         * Oracle source: ( SELECT v1 AS c1 , v2 AS c2 FROM dual ) followed by the quoted source
         * prefix. Column names come from the source prefix's decorator, the same resolution the
         * ON, UPDATE and INSERT parts use.
         */
        private String getSelectWithValuesClause(NativeSQLContent content, PRThread thread) throws DatabaseException {

            List<ValueField> fields = content.getMergeInfo().getselectFields();
            if (fields.isEmpty()) {
                throw new DatabaseException("Invalid Select Fields. Select Fields are empty to get Source Data");
            }

            StringBuilder sql = StringBuilderFactory.acquire();
            try {

                sql.append("( ");
                sql.append(" SELECT ");

                for (int i = 0; i < fields.size(); i++) {
                    ValueField f = fields.get(i);
                    if (i != 0) {
                        sql.append(" , ");
                    }

                    sql.append(getColumnValue(content, f, thread));
                    sql.append(" AS ");
                    sql.append(QueryUtils.getColumnName(prefixToDecoratorMap.get(content.getMergeInfo().getSrcPrefix()), f.getName()));
                }

                sql.append(" FROM dual");
                sql.append(" ) ");
                sql.append(StringUtils.quote(content.getMergeInfo().getSrcPrefix()));

                String s = StringBuilderFactory.exchangeForString(sql);
                sql = null;
                return s;
            } finally {
                if (sql != null) {
                    StringBuilderFactory.release(sql);
                }
            }

        }

        /**
         * DB2 source: ( VALUES ( CAST(v1 AS t1) , ... ) ) AS the quoted source prefix ( c1 , ...
         * ). Values and the column list are built side by side in two builders, so positions
         * match. CHAR, VARCHAR and VARCHAR2 casts carry the field's column length, so length 64
         * gives CAST(v AS type(64)). DECIMAL becomes DECIMAL(31,10).
         */
        private String getSelectWithValuesClauseforDB2(NativeSQLContent content, PRThread thread) throws DatabaseException {

            MergeInfo mergeInfo = content.getMergeInfo();

            List<ValueField> fields = mergeInfo.getselectFields();
            if (fields.isEmpty()) {
                throw new DatabaseException("Invalid Select Fields. Select Fields are empty to get Source Data");
            }

            StringBuilder sql = StringBuilderFactory.acquire();
            StringBuilder sourceFieldsSql = StringBuilderFactory.acquire();

            try {
                sql.append(" ( ");
                sql.append(" VALUES ");
                sql.append(" ( ");

                for (int i = 0; i < fields.size(); i++) {
                    ValueField f = fields.get(i);
                    if (i != 0) {
                        sql.append(" , ");
                        sourceFieldsSql.append(" , ");
                    }

                    sql.append("CAST(");
                    sql.append(getColumnValue(content, f, thread));
                    sourceFieldsSql.append(QueryUtils.getColumnName(prefixToDecoratorMap.get(content.getMergeInfo().getSrcPrefix()), f.getName()));

                    String castType = f.getColumnType().asString();

                    if (f.getColumnType() == ColumnType.DECIMAL) {
                        castType = "DECIMAL(31,10)";
                    }
                    if ((f.getColumnType() == ColumnType.VARCHAR) || (f.getColumnType() == ColumnType.VARCHAR2) || (f.getColumnType()
                            == ColumnType.CHAR)) {
                        int len = f.getColumnLength();
                        sql.append(" AS " + castType + "(" + len + "))");
                    } else {
                        sql.append(" AS " + castType + ")");
                    }

                }

                sql.append(" ) ");
                sql.append(" ) ");
                sql.append(" AS ");
                sql.append(StringUtils.quote(mergeInfo.getSrcPrefix()));
                sql.append(" ( ");
                sql.append(sourceFieldsSql);
                sql.append(" ) ");

                String s = StringBuilderFactory.exchangeForString(sql);
                sql = null;
                return s;

            } finally {
                if (sql != null) {
                    StringBuilderFactory.release(sql);
                }
            }

        }

        /**
         * SQL Server source: the same row-constructor shape as the DB2 form without casts. Two
         * fields give ( VALUES ( v1 , v2 ) ) AS the quoted source prefix ( c1 , c2 ).
         */
        private String getValuesClauseForMerge(NativeSQLContent content, PRThread thread) throws DatabaseException {

            MergeInfo mergeInfo = content.getMergeInfo();

            List<ValueField> fields = mergeInfo.getselectFields();
            if (fields.isEmpty()) {
                throw new DatabaseException("Invalid Select Fields. Select Fields are empty to get Source Data");
            }

            StringBuilder sql = StringBuilderFactory.acquire();
            StringBuilder sourceFieldsSql = StringBuilderFactory.acquire();

            try {
                sql.append(" ( ");
                sql.append(" VALUES ");
                sql.append(" ( ");

                for (int i = 0; i < fields.size(); i++) {
                    ValueField f = fields.get(i);
                    if (i != 0) {
                        sql.append(" , ");
                        sourceFieldsSql.append(" , ");
                    }
                    sql.append(getColumnValue(content, f, thread));
                    sourceFieldsSql.append(QueryUtils.getColumnName(prefixToDecoratorMap.get(content.getMergeInfo().getSrcPrefix()), f.getName()));

                }

                sql.append(" ) ");
                sql.append(" ) ");
                sql.append(" AS ");
                sql.append(StringUtils.quote(mergeInfo.getSrcPrefix()));
                sql.append(" ( ");
                sql.append(sourceFieldsSql);
                sql.append(" ) ");

                String s = StringBuilderFactory.exchangeForString(sql);
                sql = null;
                return s;

            } finally {
                if (sql != null) {
                    StringBuilderFactory.release(sql);
                }
            }

        }

        /**
         * The matched branch names no table: UPDATE SET c1 = v1,c2 = v2. Column names are resolved
         * through the source prefix's decorator and values come from getColumnValue.
         */
        private String getUpdateClauseForMerge(NativeSQLContent content, PRThread thread) throws DatabaseException {

            MergeInfo mergeInfo = content.getMergeInfo();
            List<UpsertField> updateFields = mergeInfo.getUpdateFields();

            if (updateFields.isEmpty()) {
                throw new DatabaseException("Invalid Update Fields. Update Fields are Empty for Merge Into");
            }

            StringBuilder sql = StringBuilderFactory.acquire();

            try {

                sql.append(" UPDATE ");
                sql.append(" SET ");

                boolean isFirstColumn = true;
                for (UpsertField updf : updateFields) {
                    if (!isFirstColumn) {
                        sql.append(",");
                    }

                    sql.append(QueryUtils.getColumnName(prefixToDecoratorMap.get(mergeInfo.getSrcPrefix()), updf.getColumnName()));
                    sql.append(" = ");
                    sql.append(getColumnValue(content, updf, thread));
                    isFirstColumn = false;
                }

                String s = StringBuilderFactory.exchangeForString(sql);
                sql = null;
                return s;
            } finally {
                if (sql != null) {

                    StringBuilderFactory.release(sql);
                }
            }
        }

        /**
         * The not-matched branch is INSERT ( cols ) VALUES ( v1,v2 ). The column list from
         * getInsertClauseMerge and the values both follow the insert field list order.
         */
        private String getInsertValueClauseForMerge(NativeSQLContent content, PRThread thread) throws DatabaseException {

            List<UpsertField> insertFields = content.getMergeInfo().getInsertFields();
            if (insertFields.isEmpty()) {
                throw new DatabaseException("Invalid Insert Fileds. Insert Fileds are Empty for Merge Into");
            }

            StringBuilder sql = StringBuilderFactory.acquire();

            try {
                sql.append(getInsertClauseMerge(content));
                sql.append(" VALUES ( ");
                boolean isFirstColumn = true;
                for (UpsertField inrt : insertFields) {
                    if (!isFirstColumn) {
                        sql.append(",");
                    }

                    sql.append(getColumnValue(content, inrt, thread));
                    isFirstColumn = false;
                }
                sql.append(" ) ");

                String s = StringBuilderFactory.exchangeForString(sql);
                sql = null;
                return s;

            } finally {
                if (sql != null) {
                    StringBuilderFactory.release(sql);
                }
            }

        }

        /**
         * Unlike the PostgreSQL form, an empty filter always throws here, even when a tenant
         * clause would exist. The tenant clause is computed before the builder is acquired and
         * placed after the conditions inside the ON parentheses.
         */
        private String getWhereClauseForMerge(NativeSQLContent content, PRThread thread) throws DatabaseException {

            if (content.getFilterInfo().getLogicTokens().isEmpty()) {
                throw new DatabaseException("Invalid On Clause. Filters need to be defined for Merge Into On Clause");
            }

            String tenantClause = getTenantClause(content.getFilterInfo(), content.getBasicInfo(), thread, isTenantQualified(content));
            StringBuilder sql = StringBuilderFactory.acquire();

            try {
                sql.append(" ON ");
                sql.append(" ( ");
                sql.append(getWhereConditions(content.getFilterInfo(), content, thread));
                sql.append(tenantClause);
                sql.append(" ) ");

                String s = StringBuilderFactory.exchangeForString(sql);
                sql = null;
                return s;
            } finally {
                if (sql != null) {
                    StringBuilderFactory.release(sql);
                }
            }
        }

        /**
         * Writes INSERT and the parenthesised column list, with the last column written outside
         * the loop so no separator trails it: a, b and c give INSERT ( a , b , c ). With no insert
         * fields only INSERT is written, but getInsertValueClauseForMerge has already thrown in
         * that case.
         */
        private String getInsertClauseMerge(NativeSQLContent content) throws DatabaseException {

            StringBuilder sql = StringBuilderFactory.acquire();
            try {
                sql.append("INSERT ");
                MergeInfo mergeInfo = content.getMergeInfo();
                int insertFieldsSize = mergeInfo.getInsertFields().size();
                if (insertFieldsSize > 0) {
                    sql.append(" ( ");

                    for (int i = 0; i < insertFieldsSize - 1; i++) {
                        sql.append(QueryUtils.getColumnName(prefixToDecoratorMap.get(mergeInfo.getSrcPrefix()),
                                mergeInfo.getInsertFields().get(i).getColumnName()) + " , ");
                    }
                    sql.append(QueryUtils.getColumnName(prefixToDecoratorMap.get(mergeInfo.getSrcPrefix()),
                            mergeInfo.getInsertFields().get(insertFieldsSize - 1).getColumnName()));

                    sql.append(" ) ");
                }

                String s = StringBuilderFactory.exchangeForString(sql);
                sql = null;
                return s;
            } finally {
                if (sql != null) {
                    StringBuilderFactory.release(sql);
                }
            }
        }
    }

    /**
     * Nested queries, such as from-subqueries and WITH queries, are generated through the base
     * class's generateQuery on a new generator that shares the stream access and function
     * generators.
     */
    @Override
    protected String getQuery(NativeSQLContent content, PRThread thread) {
        return new NativeSqlQueryGenerator(streamAccessGenerator, functionGenerator).generateQuery(content, thread);
    }

    /**
     * Only Oracle in no-logging mode gets the APPEND hint; delete and update write it straight
     * after their keyword.
     */
    @Override
    protected String applyHint(NativeSQLContent content) {
        if (content.isNoLoggingMode() && DatabaseType.ORACLE == content.getBasicInfo().getDatabaseType()) {
            return "/*+APPEND*/";
        } else {
            return "";
        }
    }

    /**
     * The actual implementation is dependent on the database implementation.
     * Postgres supports LIMIT and OFFSET clauses for limiting and offsetting the data.
     * Oracle < 12 do not support these two clauses while Oracle >=12 supports them.
     * DB2 >= 11, DB2ZOS >= 12 support these two clauses.
     * SQL SERVER supports OFFSET and FETCH, which respectively need to be added after an ORDER BY clause.
     * Hence if that is not present, we need to add a default order by (SELECT NULL)
     *
     * @return the String containing clauses for limiting/offsetting the data
     * @throws DatabaseException
     */
    @VisibleForTesting
    String getLimitAndOffsetClause(NativeSQLContent content) throws DatabaseException {

        DatabaseType databaseType = content.getBasicInfo().getDatabaseType();
        StringBuilder sql = StringBuilderFactory.acquire();
        try {
            String s;
            // The pooled builder goes to the per-database helper, which exchanges it for the
            // result. sql is nulled after each helper, so the finally block releases it only on
            // the default path or on an exception. DB2UDB and any other type not listed return an
            // empty clause.
            switch (databaseType) {
                case POSTGRESQL:
                    s = getLimitAndOffsetClauseForPostgres(content, sql);
                    sql = null;
                    return s;
                case ORACLE:
                    s = getLimitAndOffsetClauseForOracle(content, sql);
                    sql = null;
                    return s;
                case SQLSERVER:
                    s = getLimitAndOffsetClauseForSQLServer(content, sql);
                    sql = null;
                    return s;
                case DB2:
                    s = getLimitAndOffsetClauseForDB2Luw(content, sql);
                    sql = null;
                    return s;
                case DB2ZOS:
                    s = getLimitAndOffsetClauseForDB2zOS(content, sql);
                    sql = null;
                    return s;
                default:
                    return "";
            }
        } finally {
            if (sql != null) {
                StringBuilderFactory.release(sql);
            }
        }
    }

    /**
     * A zero limit means offset only: limit 0 with offset 5 gives " OFFSET 5", and limit 10 with
     * offset 20 gives " LIMIT 10 OFFSET 20".
     */
    private String getLimitAndOffsetClauseForPostgres(NativeSQLContent content, StringBuilder sql) {
        long limitSize = content.getBasicInfo().getLimitSize();
        long offsetSize = content.getBasicInfo().getOffsetSize();

        if (limitSize == 0) {
            sql.append(" OFFSET ");
            sql.append(offsetSize);
        } else {
            sql.append(" LIMIT ");
            sql.append(limitSize);
            sql.append(" OFFSET ");
            sql.append(offsetSize);
        }

        return StringBuilderFactory.exchangeForString(sql);
    }

    /**
     * Before version 12 only a limit is possible. A zero limit with a positive offset throws;
     * otherwise " WHERE ROWNUM <= limit" is written and the offset is dropped, so limit 10 gives
     * WHERE ROWNUM <= 10. From 12 on, OFFSET n ROWS is always written, plus FETCH NEXT m ROWS ONLY
     * for a non-zero limit: limit 10, offset 0 gives OFFSET 0 ROWS FETCH NEXT 10 ROWS ONLY.
     */
    private String getLimitAndOffsetClauseForOracle(NativeSQLContent content, StringBuilder sql)
            throws DatabaseException {
        long limitSize = content.getBasicInfo().getLimitSize();
        long offsetSize = content.getBasicInfo().getOffsetSize();
        int databaseProductVersion = content.getBasicInfo().getDatabaseProductMajorVersion();

        if (limitSize == 0 && offsetSize > 0 && databaseProductVersion < ORACLE_DB_VERSION_SUPPORTING_LIMIT_AND_OFFSET) {
            throw new DatabaseException("This Database version does not support the OFFSET clause");
        }

        if (databaseProductVersion < ORACLE_DB_VERSION_SUPPORTING_LIMIT_AND_OFFSET) {
            sql.append(" WHERE ROWNUM <= ");
            sql.append(limitSize);
        } else {
            if (limitSize == 0) {
                sql.append(" OFFSET ");
                sql.append(offsetSize);
                sql.append(" ROWS ");
            } else {
                sql.append(" OFFSET ");
                sql.append(offsetSize);
                sql.append(" ROWS ");
                sql.append("FETCH NEXT ");
                sql.append(limitSize);
                sql.append(" ROWS ONLY ");
            }
        }
        return StringBuilderFactory.exchangeForString(sql);
    }

    /**
     * Limit 10 with offset 20 gives ORDER BY(SELECT NULL) OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY.
     * Limit 0 with offset 5 stops after OFFSET 5 ROWS.
     */
    private String getLimitAndOffsetClauseForSQLServer(NativeSQLContent content, StringBuilder sql) {
        long limitSize = content.getBasicInfo().getLimitSize();
        long offsetSize = content.getBasicInfo().getOffsetSize();

        sql.append(" ORDER BY(SELECT NULL)");

        if (limitSize == 0) {
            sql.append(" OFFSET ");
            sql.append(offsetSize);
            sql.append(" ROWS ");

        } else {
            sql.append(" OFFSET ");
            sql.append(content.getBasicInfo().getOffsetSize());
            sql.append(" ROWS ");
            sql.append("FETCH NEXT ");
            sql.append(content.getBasicInfo().getLimitSize());
            sql.append(" ROWS ONLY ");
        }

        return StringBuilderFactory.exchangeForString(sql);
    }

    /**
     * From version 11, LIMIT and OFFSET are each written only when positive, so limit 10 with
     * offset 0 gives " LIMIT 10". Older versions throw for an offset without a limit and otherwise
     * write FETCH FIRST n ROWS ONLY, dropping any offset.
     */
    private String getLimitAndOffsetClauseForDB2Luw(NativeSQLContent content, StringBuilder sql)
            throws DatabaseException {
        long limitSize = content.getBasicInfo().getLimitSize();
        long offsetSize = content.getBasicInfo().getOffsetSize();
        int databaseProductVersion = content.getBasicInfo().getDatabaseProductMajorVersion();

        if (limitSize == 0 && offsetSize > 0 && databaseProductVersion < DB2_LUW_PRODUCT_VERSION_SUPPORTING_OFFSET) {
            throw new DatabaseException("This Database version does not support the OFFSET clause");
        }

        if (databaseProductVersion >= DB2_LUW_PRODUCT_VERSION_SUPPORTING_OFFSET) {
            if (limitSize > 0) {
                sql.append(" LIMIT ");
                sql.append(limitSize);
            }
            if (offsetSize > 0) {
                sql.append(" OFFSET ");
                sql.append(offsetSize);
            }
        } else {
            sql.append(" FETCH FIRST ");
            sql.append(limitSize);
            sql.append(" ROWS ONLY ");
        }

        return StringBuilderFactory.exchangeForString(sql);
    }

    /**
     * Below version 12 the check throws for any zero limit without looking at the offset. A
     * positive limit there gives FETCH FIRST n ROWS ONLY, dropping the offset. From 12 on the form
     * matches DB2 LUW, so limit 0 with offset 30 gives " OFFSET 30".
     */
    private String getLimitAndOffsetClauseForDB2zOS(NativeSQLContent content, StringBuilder sql)
            throws DatabaseException {
        long limitSize = content.getBasicInfo().getLimitSize();
        long offsetSize = content.getBasicInfo().getOffsetSize();
        int databaseProductVersion = content.getBasicInfo().getDatabaseProductMajorVersion();

        if (limitSize == 0 && databaseProductVersion < DB2_ZOS_PRODUCT_VERSION_SUPPORTING_OFFSET) {
            throw new DatabaseException("This Database version does not support the OFFSET clause");
        }

        if (databaseProductVersion >= DB2_ZOS_PRODUCT_VERSION_SUPPORTING_OFFSET) {
            if (limitSize > 0) {
                sql.append(" LIMIT ");
                sql.append(limitSize);
            }
            if (offsetSize > 0) {
                sql.append(" OFFSET ");
                sql.append(offsetSize);
            }
        } else {
            sql.append(" FETCH FIRST ");
            sql.append(limitSize);
            sql.append(" ROWS ONLY ");
        }

        return StringBuilderFactory.exchangeForString(sql);
    }

    /**
     * Merge Into queries are generated by two implementations: MergeQueryImplPostgres for POSTGRES and
     * MergeQueryImpl for the other databases. Each implements generateMergeIntoQuery in its own way.
     */
    interface MergeQuery {
        /**
         * Returns the complete merge statement, which getSQLQuery appends as the whole query for
         * merge-with-value content.
         */
        String generateMergeIntoQuery(NativeSQLContent content, PRThread thread) throws DatabaseException;

    }

}
