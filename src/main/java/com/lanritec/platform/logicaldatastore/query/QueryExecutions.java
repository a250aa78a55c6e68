/*
 * Pairs building a QueryExecutor for a query with its parameters and thread, with a separate
 * guardrail check on the same query and thread.
 */
package com.lanritec.platform.logicaldatastore.query;

import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.datastore.query.QueryExecutor;

public interface QueryExecutions {

  QueryExecutor executor(final QueryDefinition query, final ParameterPage parameters,
    final PRThread thread);

  void checkGuardrails(final QueryDefinition query, final PRThread thread);
}
