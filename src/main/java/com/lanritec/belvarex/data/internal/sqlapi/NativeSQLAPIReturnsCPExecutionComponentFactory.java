package com.lanritec.belvarex.data.internal.sqlapi;

import com.lanritec.belvarex.data.external.query.ContentResolver;
import com.lanritec.belvarex.data.external.query.ExecutionComponents;
import com.lanritec.belvarex.data.external.query.QueryExecutor;
import com.lanritec.belvarex.data.external.query.QueryGenerator;
import com.lanritec.belvarex.data.external.sqlapi.model.NativeSQLContent;
import com.lanritec.belvarex.data.internal.rd.queryexec.SqlQueryExecutor;
import com.lanritec.belvarex.data.internal.sqlapi.querygen.NativeSqlQueryGenerator;
import com.lanritec.belvarex.data.internal.sqlapi.resolve.NativeSQLAPIResolver;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * 
 * ExecutionComponentFactory that provides components for executing a content
 * instance that returns a ClipboardPage.
 * 
 * 
 */
public class NativeSQLAPIReturnsCPExecutionComponentFactory implements ExecutionComponents<NativeSQLContent, String, ClipboardPage> {

	/** Module version info */
	@SuppressWarnings("unused")
	private static final String VERSION = ModuleVersion.register("$Id: NativeSQLAPIReturnsCPExecutionComponentFactory.java 152456 2015-09-07 08:44:50Z AlexMorgan $");

	
	/**
	 * {@inheritDoc}
	 *@see ExecutionComponents#getContentResolver()
	 */
	@Override
	public ContentResolver<NativeSQLContent> getContentResolver() {
		// A new resolver on each call, so no resolver state is shared between executions.
		return new NativeSQLAPIResolver();
	}

	/**
	 * {@inheritDoc}
	 * @see ExecutionComponents#getQueryGenerator()
	 */
	@Override
	public QueryGenerator<NativeSQLContent, String> getQueryGenerator() {
		// Same generator as the list-returning factory; only the executor differs.
		return new NativeSqlQueryGenerator();
	}

	/**
	 * {@inheritDoc}
	 * @see ExecutionComponents#getQueryExecutor()
	 */
	@Override
	public QueryExecutor<NativeSQLContent, String, ClipboardPage> getQueryExecutor() {
		// The report executor answers with a page (its result type is ClipboardPage), so this
		// factory hands out a page rather than a list.
		return new SqlQueryExecutor<NativeSQLContent>(); 
	}
	

}
