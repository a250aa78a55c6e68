/*
 * Describes one index to the cluster helpers: its name, indexer type and base class name, which
 * IndexExecutorClusterHelper uses to query and cancel jobs, plus rules for skipping classes,
 * instances and shared-entry updates.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.pegasearch.indexer.IndexEntry;

public interface IndexDetailsHelper {

    String getBaseClassName();

    boolean skipThisClass(String classNameToCheck, PRThread thread);

    boolean skipInstance(ClipboardPage pageToIndex, PRThread thread);

    boolean shouldUpdateSharedEntry(IndexEntry entryToUpdate);

    IndexType getIndexerType();

    String getIndexName();

    Document getDocument();

    boolean isDedicatedIndex();

}
