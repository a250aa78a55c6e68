/*
 * Supplies the components for running SQL reports whose results come back as a list of
 * ResultSetResultPackager rather than a clipboard page. It pairs the same resolver and generator
 * types as SqlReportExecutionComponentFactory with a result-set executor.
 */
package com.lanritec.belvarex.data.internal.rd;

import com.lanritec.belvarex.data.external.query.ContentResolver;
import com.lanritec.belvarex.data.external.query.ExecutionComponents;
import com.lanritec.belvarex.data.external.query.QueryExecutor;
import com.lanritec.belvarex.data.external.query.QueryGenerator;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.access.ResultSetResultPackager;
import com.lanritec.belvarex.data.internal.rd.queryexec.SqlQueryResultSetExecutor;
import com.lanritec.belvarex.data.internal.rd.querygen.SqlQueryGenerator;
import com.lanritec.belvarex.data.internal.rd.resolve.Resolver;
import com.lanritec.belvarex.data.internal.rd.resolve.SqlReportResolver;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

public class SqlReportExecutionReturnsResultSetComponentFactory implements
		ExecutionComponents<ReportContent, String, List<ResultSetResultPackager>> {

	private static final String VERSION = ModuleVersion.register("$Id: $");
	/**
	 * Created once per factory and returned by every getContentResolver call.
	 */
	private SqlReportResolver resolver = null;

	public SqlReportExecutionReturnsResultSetComponentFactory() {
		resolver = new SqlReportResolver();
	}

	/**
	 * Builds the resolver from a caller-supplied list; ReportSource calls only the no-argument
	 * constructor.
	 */
	public SqlReportExecutionReturnsResultSetComponentFactory(
			List<Resolver> resolvers) {
		resolver = new SqlReportResolver(resolvers);
	}

	@Override
	public ContentResolver<ReportContent> getContentResolver() {
		return resolver;
	}

	@Override
	public QueryGenerator<ReportContent, String> getQueryGenerator() {
		// A new generator on each call.
		return new SqlQueryGenerator();
	}

	@Override
	public QueryExecutor<ReportContent, String, List<ResultSetResultPackager>> getQueryExecutor() {
		// A new executor on each call, which produces the packager list instead of filling a page.
		return new SqlQueryResultSetExecutor();
	}

}
