package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface BulkIndexUpdateAPI
{
    final String VERSION = ModuleVersion.register("$Id: BulkIndexUpdateAPI.java 145635 2016-17-11 06:15:19Z TaylorBrooks $");

    /**
     * Adds new object to the bulk request container which will be processed in bulk with other added objects.
     *
     * @param objContainerInClipboard
     * @param indexDetailsOfTargetIndex
     */
    void addToIndex(ClipboardPage objContainerInClipboard, IndexDetails indexDetailsOfTargetIndex);

    /**
     * Takes the same arguments as addToIndex; the request is queued for the same bulk processing.
     */
    void deleteFromIndex(ClipboardPage objContainerInClipboard, IndexDetails indexDetailsOfTargetIndex);

    /**
     * Same argument pair as addToIndex and deleteFromIndex.
     */
    void upsertIndex(ClipboardPage objContainerInClipboard, IndexDetails indexDetailsOfTargetIndex);

    /**
     * Adds docs to bulk request and processes them if threshold is reached else defers and marks as pending.
     * Make sure to process the docs that are pending in the current thread by calling processBulkUpdate()
     */
    void processBulkUpdate();

    /**
     * Prints statistics of processBulkUpdate API collected from last call of resetPerformanceStatistics()
     */
    void printPerformanceStatistics();

    /**
     * Resets the stats such as total number of docs processed etc to initial state & used as starting point
     * for collecting stats to print later.
     */
    void resetPerformanceStatistics();

    /**
     * Takes a single IndexDetails, so the check is made for one index at a time.
     */
    void verifyClusterAndIndexState(IndexDetails indexDetails);

}
