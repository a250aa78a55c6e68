/*
 * Supplies the components for native SQL content: a resolver and a query generator, with a new
 * instance created on each call. No executor is offered, because getQueryExecutor returns null.
 * This factory can therefore resolve content and produce SQL text, but callers must not expect it
 * to run queries.
 */
package com.lanritec.belvarex.data.internal.rd;

import com.lanritec.belvarex.data.external.query.ContentResolver;
import com.lanritec.belvarex.data.external.query.ExecutionComponents;
import com.lanritec.belvarex.data.external.query.QueryExecutor;
import com.lanritec.belvarex.data.external.query.QueryGenerator;
import com.lanritec.belvarex.data.external.sqlapi.model.NativeSQLContent;
import com.lanritec.belvarex.data.internal.sqlapi.querygen.NativeSqlQueryGenerator;
import com.lanritec.belvarex.data.internal.sqlapi.resolve.NativeSQLAPIResolver;
import com.lanritec.belvarex.priv.ModuleVersion;

public class NativeSqlAPIQueryGenerationComponentFactory implements ExecutionComponents<NativeSQLContent, String, StringBuilder> {

    private static final String VERSION = ModuleVersion.register( "$Id: NativeSqlAPIQueryGenerationComponentFactory.java 128565 2015-03-18 11:12:39Z JaneDoe $" );

    @Override public ContentResolver<NativeSQLContent> getContentResolver() {
        return new NativeSQLAPIResolver();
    }

    @Override public QueryGenerator<NativeSQLContent, String> getQueryGenerator() {
        return new NativeSqlQueryGenerator();
    }

    @Override public QueryExecutor<NativeSQLContent, String, StringBuilder> getQueryExecutor() {
        // Callers receive null here and must handle the absence of an executor themselves.
        return null;
    }
}
