/*
 * Hands out the three components that run native SQL content: a content resolver, a generator
 * whose query type is a String, and an executor whose result is a list of ResultSetPackager. Every
 * getter builds a new instance on each call, so the factory holds no state and callers never share
 * a component between runs.
 */
package com.lanritec.belvarex.data.internal.sqlapi;

import com.lanritec.belvarex.data.external.query.ContentResolver;
import com.lanritec.belvarex.data.external.query.ExecutionComponents;
import com.lanritec.belvarex.data.external.query.QueryExecutor;
import com.lanritec.belvarex.data.external.query.QueryGenerator;
import com.lanritec.belvarex.data.external.sqlapi.model.NativeSQLContent;
import com.lanritec.belvarex.data.internal.sqlapi.queryexec.NativeSQLQueryExecutor;
import com.lanritec.belvarex.data.internal.sqlapi.querygen.NativeSqlQueryGenerator;
import com.lanritec.belvarex.data.internal.sqlapi.resolve.NativeSQLAPIResolver;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultSetPackager;

import java.util.List;

/**
 * 
 * A factory to execute Native SQL and return the list of result set packager.
 * 
 * 
 */
public class NativeSQLAPIReturnsListExecutionComponentFactory implements ExecutionComponents<NativeSQLContent, String, List<ResultSetPackager>> {

	/** Module version info */
	@SuppressWarnings("unused")
	private static final String VERSION = ModuleVersion.register("$Id: NativeSQLAPIReturnsListExecutionComponentFactory.java 188291 2016-04-19 10:13:18Z ChrisTaylor $");

	
	/**
	 * {@inheritDoc}
	 *@see ExecutionComponents#getContentResolver()
	 */
	@Override
	public ContentResolver<NativeSQLContent> getContentResolver() {
		return new NativeSQLAPIResolver();
	}

	/**
	 * {@inheritDoc}
	 * @see ExecutionComponents#getQueryGenerator()
	 */
	@Override
	public QueryGenerator<NativeSQLContent, String> getQueryGenerator() {
		return new NativeSqlQueryGenerator();
	}

	/**
	 * {@inheritDoc}
	 * @see ExecutionComponents#getQueryExecutor()
	 */
	@Override
	public QueryExecutor<NativeSQLContent, String, List<ResultSetPackager>> getQueryExecutor() {
		// This executor is what makes this factory return a list; the generator above produces the
		// same String query type.
		return new NativeSQLQueryExecutor(); 
	}
	

}
