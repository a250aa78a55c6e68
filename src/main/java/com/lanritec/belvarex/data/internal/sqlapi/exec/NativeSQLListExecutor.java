/*
 * Runs native SQL built by a NativeSQLBuilder and returns the rows as a list of string maps. The
 * sqlInfo field is shared by the methods: execute loads it from the builder, executeSql reads it
 * to reuse SQL that was already generated, generateQuery may replace it, and execute writes it
 * back so the next call on that builder can skip generation. In query-only or bind-variables mode
 * no SQL is run and an empty list comes back.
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
import com.lanritec.belvarex.data.internal.rd.queryexec.ExecuteQueryException;
import com.lanritec.belvarex.data.internal.sqlapi.NativeSQLBuilderImpl;
import com.lanritec.belvarex.data.internal.sqlapi.resolve.NativeSQLResolverUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultSetIterator;
import com.lanritec.belvarex.priv.database.ResultSetPackager;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.List;

	public class NativeSQLListExecutor extends SqlExecutorResultsList<NativeSQLContent, NativeSQLBuilder> implements ContentExecutor<NativeSQLBuilder, List<StringMap>> {
	  private static final String VERSION = ModuleVersion.register("$Id: NativeSQLListExecutor.java 189044 2016-04-25 09:06:01Z DevUserB $");
		
	  static final LogHelper oLog = new LogHelper(NativeSQLListExecutor.class);
	  
	  /**
	   * Taken from the component factory; it runs the SQL and fills the packager list that
	   * convertToList reads.
	   */
	  private QueryExecutor<ReportContent, String, List<ResultSetPackager>> queryExecutor;
		/**
		 * Cached SQL and prepared values; when it is null, or its SQL is null, executeSql resolves
		 * the content and generates the SQL again.
		 */
		private NativeSQLInfo sqlInfo;
		 
		public NativeSQLListExecutor(ExecutionComponents componentFactory) {
			super(componentFactory);
			 queryExecutor = componentFactory.getQueryExecutor();
		}
		
		
	@Override
	public List<StringMap> execute(NativeSQLBuilder builder, ParameterPage paramPage, PRThread thread) {
		NativeSQLContent content = builder.build();
		sqlInfo = builder.getNativeSQLInfo();

		List<StringMap> results = null;
		try {
			results = executeSql(content, paramPage, thread);	
		} catch (Exception ex) {
			// Any failure is rethrown wrapped, so the write-back of sqlInfo to the builder is
			// skipped on that path.
			throw new PRRuntimeException(ex);
		}
		((NativeSQLBuilderImpl) builder).setNativeSQLInfo(sqlInfo);
		return results;
	}

	public List<StringMap> executeSql(NativeSQLContent content, ParameterPage paramPage, PRThread thread) {
		String sql = (sqlInfo != null) ? sqlInfo.getSql() : null;
		
		if (sql == null) {
			// A failed resolve returns null, not an empty list, after logging any messages on the
			// content.
			if (!resolveContent(content, paramPage, thread)) {
				if(content.hasMessages()) {
					oLog.error(content.getMessages());
				}			
				return null;			
			}
			
			sql = generateQuery(content, thread);
			if(oLog.isDebugEnabled()){
				oLog.debug("Generated SQL Query : " + sql);
			}			
			if(sql == null){
				return null;			
			}
		} else {
			// On the cached path the content takes the cached prepared values, so it binds the
			// same placeholders the cached SQL was built with.
			content.setPreparedValues(sqlInfo.getPreparedValues());
		}
		

		List<ResultSetPackager> resultsList = new ArrayList<ResultSetPackager>();
		// Query-only and bind-variables modes skip the database; convertToList then gets an empty
		// list and returns an empty list.
		if (!content.getBasicInfo().isQueryOnlyMode() && !content.getBasicInfo().isQueryWithBindVariablesMode()) { 
			executeQuery(sql, resultsList, content, thread);
		}
		
		return convertToList(resultsList);
	}
	
	@Override
	protected String generateQuery(NativeSQLContent content, PRThread thread) {
		String sql = super.generateQuery(content, thread);
		// Caches the SQL only for non-select statements in query-only mode, or for any statement
		// in bind-variables mode; a select in query-only mode is regenerated on each call.
		if ((content.getBasicInfo().isQueryOnlyMode() && !NativeSQLResolverUtils.isSelectQuery(content)) || content.getBasicInfo().isQueryWithBindVariablesMode()) {
			sqlInfo = new NativeSQLInfo(sql, content.getPreparedValues());
		}
		return sql;
	}
	
	private void executeQuery(String query, List<ResultSetPackager> results, ReportContent content , PRThread thread) {
		queryExecutor.executeQuery(query, content,results,thread);		
	}

	
	private List<StringMap> convertToList(List<ResultSetPackager> resultsList) {

		List<StringMap> results = new ArrayList<StringMap>();
		try {
			ResultSetPackager packager = null;
			ResultSetIterator resultIterator = null;

			try {
				// Only the first packager is read, and an empty packager list yields an empty
				// result.
				if(!resultsList.isEmpty()){
					packager = resultsList.get(0);
					resultIterator = packager.getResults();
					if (resultIterator != null) {
						populateResultSet(resultIterator, results);
					}
					else if(packager.getUpdateCount() > -1) { 
						StringMap resultCount = new HashStringMap();
						resultCount.putString("pxResultCount", Integer.toString(packager.getUpdateCount())); 
						results.add(resultCount);
					}
				}
			}

			finally {
				// The packager is closed even when reading its rows throws.
				if(packager != null) {
					packager.close();
				}
			}
			
		}
		catch(Exception ex) {
			// Every failure while reading is logged and rethrown as ExecuteQueryException.
			String errorMessage = "An error occured on executing the query for the report definition - " + ex.getMessage();
			
			oLog.error(errorMessage, ex);
			if(oLog.isDebugEnabled()) {
				oLog.debug("Error trace: ", ex);
			}
			throw new ExecuteQueryException(errorMessage, ex);
		}

		return results;
	}
	
	private void populateResultSet(ResultSetIterator resultIterator, List<StringMap> results) throws DatabaseException {
		while(resultIterator.hasNext()) {
			results.add(resultIterator.next());
		}	
	}
}
