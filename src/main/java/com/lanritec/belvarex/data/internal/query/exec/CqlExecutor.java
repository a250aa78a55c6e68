/*
 * Runs a query definition against Cassandra. It takes a session for the query's class from the
 * execution context and generates the CQL text with a CqlGenerator that shares that context. It
 * then executes the statement and hands every result row to the context in order. The finally
 * block closes the session even when generation or execution throws.
 */
package com.lanritec.belvarex.data.internal.query.exec;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.lanritec.belvarex.data.internal.query.CassandraQueryDefinition;
import com.lanritec.belvarex.data.internal.query.interfaces.ExecutionContext;
import com.lanritec.belvarex.data.internal.query.interfaces.Executor;
import com.lanritec.belvarex.priv.ModuleVersion;

public class CqlExecutor implements Executor {
    private static final String VERSION = ModuleVersion.register(
            "$Id$");
	
	private ExecutionContext executionContext;
	private CqlGenerator cqlGenerator;
	
	public CqlExecutor(ExecutionContext aExecutionContext){
		executionContext = aExecutionContext;
		// One generator serves every execute call on this executor, so its state carries over
		// between queries.
		cqlGenerator = new CqlGenerator(executionContext);
	}
		
	@Override
	public void execute(CassandraQueryDefinition aQuery) {		
		Session session = executionContext.getSession(aQuery.getPegaClass());
		try {
			String cql = cqlGenerator.generateCql(aQuery);
			ResultSet results = session.execute(cql);
			for (Row row : results) {
				executionContext.processResult(row);
			}
		}finally{
			session.close();
		}
	}
}
