/*
 * Runs a native SQL SELECT produced by a NativeSQLBuilder and returns the first ResultSetPackager
 * the query executor yields. execute loads any NativeSQLInfo already held by the builder into the
 * sqlInfo field, runs executeSql, and then writes sqlInfo back to the builder. On a first call
 * with a builder, executeSql resolves the content and generates the SQL, and the generateQuery
 * override records that SQL with its prepared values in sqlInfo. Later calls with the same builder
 * reuse the stored SQL and values without regenerating them.
 */
package com.lanritec.belvarex.data.internal.sqlapi.exec;

import com.lanritec.belvarex.data.external.query.ContentExecutor;
import com.lanritec.belvarex.data.external.query.ExecutionComponents;
import com.lanritec.belvarex.data.external.query.QueryExecutor;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLInfo;
import com.lanritec.belvarex.data.external.sqlapi.model.NativeSQLContent;
import com.lanritec.belvarex.data.internal.rd.SqlExecutorResultsList;
import com.lanritec.belvarex.data.internal.sqlapi.NativeSQLBuilderImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultSetPackager;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This executor for SELECT Native SQL queries which returns ResultSetPackager
 * objects.
 * 
 *
 */
public class NativeSQLResultSetExecutor extends SqlExecutorResultsList<NativeSQLContent, NativeSQLBuilder>
        implements ContentExecutor<NativeSQLBuilder, ResultSetPackager> {

    /** The static Version string. */
    private static final String VERSION = ModuleVersion
            .register("$Id: NativeSQLResultSetExecutor.java 188291 2016-04-19 10:13:18Z AlexMorgan $");

    /** Custom logger for this class. */
    static final LogHelper oLog = new LogHelper(NativeSQLResultSetExecutor.class);

    /** The query executor. */
    private QueryExecutor<ReportContent, String, List<ResultSetPackager>> queryExecutor;

    /**
     * SQL text and prepared values for the current run. execute loads it from the builder,
     * generateQuery replaces it when SQL is newly generated, and execute writes it back to the
     * builder at the end.
     */
    private NativeSQLInfo sqlInfo;

    public NativeSQLResultSetExecutor(ExecutionComponents componentFactory) {
        super(componentFactory);
        this.queryExecutor = componentFactory.getQueryExecutor();
    }

    /**
     * Executes a content and returns ResultPackages
     */
    @Override
    public ResultSetPackager execute(NativeSQLBuilder builder, ParameterPage paramPage, PRThread thread) {
        NativeSQLContent content = builder.build();
        // Loading the builder's stored info first lets executeSql skip resolution and generation
        // when SQL already exists.
        this.sqlInfo = builder.getNativeSQLInfo();
        ResultSetPackager results = null;
        try {
            results = executeSql(content, paramPage, thread);
        } catch (Exception ex) {
            // Every failure, checked or unchecked, is wrapped in PRRuntimeException, so the
            // write-back below only happens after a successful run.
            throw new PRRuntimeException(ex);
        }
        ((NativeSQLBuilderImpl) builder).setNativeSQLInfo(sqlInfo);
        return results;
    }

    /**
     * Returns null in four cases: content resolution fails (any content messages are logged),
     * generation yields null, the mode flags skip execution, or the executor adds no packager.
     */
    public ResultSetPackager executeSql(NativeSQLContent content, ParameterPage paramPage, PRThread thread) {
        String sql = this.sqlInfo != null ? this.sqlInfo.getSql() : null;
        if (sql == null) {
            if (!resolveContent(content, paramPage, thread)) {
                if (content.hasMessages()) {
                    oLog.error(content.getMessages());
                }
                return null;
            }
            sql = generateQuery(content, thread);
            if (sql == null) {
                return null;
            }
        } else {
            // Reuse path: the bind values stored with the SQL are copied onto the freshly built
            // content, so the reused SQL runs with its matching values.
            content.setPreparedValues(this.sqlInfo.getPreparedValues());
        }
        List<ResultSetPackager> resultsList = new ArrayList<ResultSetPackager>();
        // In query-only or bind-variables mode the SQL is generated and stored, but it is not run,
        // so the method returns null.
        if (!content.getBasicInfo().isQueryOnlyMode() && !content.getBasicInfo().isQueryWithBindVariablesMode()) {
            executeQuery(sql, resultsList, content, thread);
        }
        if (!resultsList.isEmpty()) {
            // Any packagers after the first are ignored.
            return resultsList.get(0); // just return first results
        }
        return null;
    }

    @Override
    protected String generateQuery(NativeSQLContent content, PRThread thread) {
        String sql = super.generateQuery(content, thread);
        // Pairs the generated SQL with the content's prepared values so execute can hand both back
        // to the builder.
        this.sqlInfo = new NativeSQLInfo(sql, content.getPreparedValues());
        return sql;
    }

    private void executeQuery(String query, List<ResultSetPackager> results, ReportContent content, PRThread thread) {
        queryExecutor.executeQuery(query, content, results, thread);
    }

}
