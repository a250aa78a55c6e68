/*
 * Extends IndexDelegatorAPI with per-index operations used inside the search module: starting and
 * stopping an indexer, updating a set of entries, cancelling with an optional remote cancel job,
 * syncing by mode and classes, building the index content for a page, and checking cluster state.
 * IndexDelegator implements it by forwarding each call to the indexer for the index's type.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.priv.search.nextgen.IndexDelegatorAPI;
import com.lanritec.belvarex.priv.search.nextgen.IndexDetails;
import com.lanritec.belvarex.priv.search.nextgen.IndexMode;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.pegasearch.indexer.IndexEntry;
import com.lanritec.platform.search.indexer.IndexContent;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IndexDelegatorInternal extends IndexDelegatorAPI {

    final static String VERSION = "$Id:$";

    void start(IndexDetails indexDetails);

    void stop(IndexDetails indexDetails);

    void updateIndex(IndexDetails indexDetails, Set<IndexEntry> entries);

    void cancel(IndexDetails indexDetails, boolean triggerRemoteCancelJob, boolean isSync);

    void syncIndex(IndexDetails indexDetails, boolean async, IndexMode mode, List<String> classes);

    /**
     * Returns the content to index for one page; the delete and update flags and the metadata map
     * are forwarded unchanged to the chosen indexer.
     */
    List<IndexContent> getIndexContent(IndexDetails indexDetails, ClipboardPage pageToIndex, boolean isDelete, boolean isUpdate, Map<String, Object> indexMetaDataMap);

    void syncIndex(IndexDetails indexDetails, IndexMode mode, List<String> classes);

    void updateIndex(IndexDetails indexDetails, ClipboardPage pageToIndex, boolean isDelete);

    void validateClusterState(boolean queryLocalNode, IndexDetails indexDetails);

}
