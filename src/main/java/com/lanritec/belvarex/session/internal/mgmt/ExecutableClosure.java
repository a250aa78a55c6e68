/*
 * A single-use action: it holds the agent type given at construction and, when run, looks up the
 * indexer agent of that type from the engine's search service and performs its indexing.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexerAgentType;

import java.security.PrivilegedAction;

/**
 * Runs the incremental indexing of an indexer agent inside AccessController.doPrivileged, for
 * Executable.runIncrementalIndexer under a security manager.
 */
final class ExecutableClosure implements PrivilegedAction<Object>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Executable mExecutable;
  private final IndexerAgentType mAgentType;

  ExecutableClosure(Executable aExecutable, IndexerAgentType aAgentType)
  {
    mExecutable = aExecutable;
    mAgentType = aAgentType;
  }

  public Object run()
  {
    PREngineProvider.getSearch().getIndexerAgent(mAgentType).performIndexing();
    // PrivilegedAction requires a result, and the caller gets null whatever the indexing does. run
    // declares no checked exception, so any failure reaches the caller unchecked.
    return null;
  }
}
