/*
 * Decides whether incremental indexing may proceed by reading the search settings on each call, so
 * a change of the setting takes effect at the next check.
 */
package com.lanritec.belvarex.search.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Checks shared by the system indexer agents.
 */
final class LuceneUtils
{
  private LuceneUtils()
  {
  }

  /**
   * Whether an indexer agent may index the changes it has queued: only while indexing is enabled
   * in the search settings.
   */
  static boolean validateForIncrementalIndexing(PublicAPI aTools, ClipboardPage aProcess, LogHelper aLog)
  {
    if (!PREngineProvider.getSearch().getSettings().isIndexingEnabled())
    {
      // The guard skips the debug call entirely when debug logging is off.
      if (aLog.isDebugEnabled())
      {
        aLog.debug("Indexing is disabled; incremental indexing skipped");
      }
      return false;
    }
    return true;
  }
}
