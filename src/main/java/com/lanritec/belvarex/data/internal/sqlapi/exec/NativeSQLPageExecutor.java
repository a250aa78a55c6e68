/*
 * Runs native SQL built by a NativeSQLBuilder into a clipboard results page. It uses the same
 * sqlInfo cache as the list executor: execute loads it from the builder, executeSQL reuses the
 * cached SQL or resolves and generates new SQL, and execute writes sqlInfo back afterwards. Before
 * running, the mappings updater sets the page mapping; after running, it sets the prepared values
 * on the page.
 */
package com.lanritec.belvarex.data.internal.sqlapi.exec;

import com.lanritec.belvarex.data.external.query.ContentExecutor;
import com.lanritec.belvarex.data.external.query.ExecutionComponents;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLInfo;
import com.lanritec.belvarex.data.external.sqlapi.model.NativeSQLContent;
import com.lanritec.belvarex.data.internal.rd.SQLExecutorResultsCP;
import com.lanritec.belvarex.data.internal.sqlapi.NativeSQLBuilderImpl;
import com.lanritec.belvarex.data.internal.sqlapi.resolve.NativeSQLResolverUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

public class NativeSQLPageExecutor extends SQLExecutorResultsCP<NativeSQLContent> implements ContentExecutor<NativeSQLBuilder, ClipboardPage>{
	private static final String VERSION = ModuleVersion.register("$Id: NativeSQLPageExecutor.java 190466 2016-05-03 08:07:37Z DevUserC $");
	
	static final LogHelper oLog = new LogHelper(NativeSQLPageExecutor.class);	
	/**
	 * A single static updater is shared by all instances of this executor.
	 */
	private static final NativeSQLMappingsUpdater MAPPINGS_UPDATER = new NativeSQLMappingsUpdater();
	private NativeSQLInfo sqlInfo;

	public NativeSQLPageExecutor(ExecutionComponents componentFactory) {
		super(componentFactory);
	}
	
	@Override
	public ClipboardPage execute(NativeSQLBuilder builder, ParameterPage paramPage, PRThread thread) {
		
		ClipboardPage resultsPage = null;
		NativeSQLContent content = builder.build();
		// The results page name is copied onto the content before executeSQL calls getResultsPage.
		content.getBasicInfo().setResultsPageName(((NativeSQLBuilderImpl)builder).getResultsPageName());
		
		sqlInfo = builder.getNativeSQLInfo();
		
		// Exceptions are only logged, so the write-back of sqlInfo below still runs and the caller
		// gets null.
		try {
			resultsPage = executeSQL(content, paramPage, thread);	
		} catch (Exception ex) {
			// failures are logged; the results page stays null
			oLog.error("Failed to execute native SQL", ex);
		}
	
		((NativeSQLBuilderImpl)builder).setNativeSQLInfo(sqlInfo);
		return resultsPage;
		
	}
	
	
	public ClipboardPage executeSQL(NativeSQLContent content, ParameterPage paramPage, PRThread thread) {
		ClipboardPage resultsPage = getResultsPage(content, thread);
		String sql = (sqlInfo != null) ? sqlInfo.getSql() : null;
		
		if (sql == null) {
			// When resolve or generation fails, the page is returned without mappings or prepared
			// values.
			if (!resolve(content, resultsPage, paramPage, thread)) {
				return resultsPage;
				
			}
			sql = generateQuery(content, resultsPage, thread);
			
			if(sql == null){
				return resultsPage;
			}
		} else {
			content.setPreparedValues(sqlInfo.getPreparedValues());
		}
		
		MAPPINGS_UPDATER.setMappingInResultsPage(resultsPage, content);
		// Query-only and bind-variables modes stop before running the SQL, but the page still gets
		// its mapping and prepared values.
		if (!content.getBasicInfo().isQueryOnlyMode() && !content.getBasicInfo().isQueryWithBindVariablesMode()) {
			executeQuery(sql, content, resultsPage, thread);
		}

		MAPPINGS_UPDATER.setPreparedValuesInResultsPage(resultsPage, content);
		return resultsPage;
	}
	
	
	
	@Override
	protected String generateQuery(NativeSQLContent content, ClipboardPage resultsPage, PRThread thread) {
		String sql = super.generateQuery(content,resultsPage,thread);
		// No sqlInfo is cached when generation gives null, so the next call tries to generate
		// again.
		if(sql != null ){
			if((content.getBasicInfo().isQueryOnlyMode() && !NativeSQLResolverUtils.isSelectQuery(content)) || content.getBasicInfo().isQueryWithBindVariablesMode()) {
				sqlInfo = new NativeSQLInfo(sql, content.getPreparedValues());
			}
		}
		
		return sql;
	}

}
