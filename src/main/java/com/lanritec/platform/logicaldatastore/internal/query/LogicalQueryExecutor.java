/*
 * Wraps a resolved query so that running it logs its duration and turns a failure into a result
 * page carrying an error message instead of an exception.
 */
package com.lanritec.platform.logicaldatastore.internal.query;

import com.google.common.base.Stopwatch;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.datastore.query.QueryExecutor;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;

class LogicalQueryExecutor implements QueryExecutor {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(LogicalQueryExecutor.class);

  private final ResolvedQuery query;
  private final PRThread thread;

  LogicalQueryExecutor(ResolvedQuery query, PRThread thread) {
    this.query = Objects.requireNonNull(query);
    this.thread = Objects.requireNonNull(thread);
  }

  @Override
  public Optional<Callable<ClipboardPage>> executable() {
    Optional<Callable<ClipboardPage>> executable = query.executable();
    if (executable.isPresent()) {
      // The callable is wrapped rather than run here, so the timing covers only the real execution
      // when the caller invokes it.
      return Optional.of(() -> {
        Stopwatch executionTime = Stopwatch.createStarted();
        try {
          return executable.get().call();
        } catch (Exception e) {
          oLog.error("Failed to run resolved query " + query.toString(), e);
          ClipboardPage result = thread.createPage("Code-Pega-List", null);
          result.addMessage("Failed to run given query, see logs for more details");
          return result;
        } finally {
          // This runs in finally, so the time is logged for both success and failure.
          if (oLog.isInfoEnabled()) {
            oLog.info(query.getClass().getSimpleName() + " executed query " + executionTime);
          }
        }
      });
    }
    // A non-executable resolution yields no callable, but callers can still inspect it through
    // getResolvedQuery.
    return Optional.empty();
  }

  @Override
  public ResolvedQuery getResolvedQuery() {
    return query;
  }

}
