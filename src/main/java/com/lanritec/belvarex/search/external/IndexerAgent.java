/*
 * Contract for an agent that runs indexing in full or for a single ClipboardPage, and that manages
 * an incremental indexer.
 */
package com.lanritec.belvarex.search.external;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public abstract interface IndexerAgent
{
  public static final String VERSION = ModuleVersion.register("$Id: IndexerAgent.java 119059 2015-01-06 06:36:22Z LeeMorgan $");

  public abstract void performIndexing();

  public abstract void performIndexing(ClipboardPage aPage);

  public abstract void manageIncrementalIndexer();
}
