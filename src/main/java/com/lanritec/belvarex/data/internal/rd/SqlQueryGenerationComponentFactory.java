/*
 * Supplies the resolver and SQL generator for generating SQL text only. Each getter call returns a
 * new instance, and no query executor is provided.
 */
package com.lanritec.belvarex.data.internal.rd;

import com.lanritec.belvarex.data.external.query.ContentResolver;
import com.lanritec.belvarex.data.external.query.ExecutionComponents;
import com.lanritec.belvarex.data.external.query.QueryExecutor;
import com.lanritec.belvarex.data.external.query.QueryGenerator;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.querygen.SqlQueryGenerator;
import com.lanritec.belvarex.data.internal.rd.resolve.SqlReportResolver;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Its third type argument, StringBuilder, is the executor's result type, but getQueryExecutor only
 * ever returns null.
 */
public class SqlQueryGenerationComponentFactory implements ExecutionComponents<ReportContent, String,StringBuilder> {
	
	private static final String VERSION = ModuleVersion.register("$Id: SqlQueryGenerationComponentFactory.java 128565 2015-03-18 11:12:39Z JaneDoe $");
	
	@Override
	public ContentResolver<ReportContent> getContentResolver() {
		return new SqlReportResolver();
	}

	@Override
	public QueryGenerator<ReportContent, String> getQueryGenerator() {
		return new SqlQueryGenerator();
	}

	@Override
	public QueryExecutor<ReportContent, String, StringBuilder> getQueryExecutor() {
		// Returns null. Only the resolver and generator are read by SqlExecutorResultsList, which
		// SqlQueryGeneratorWithPrepValues extends.
		return null;
	}

}
