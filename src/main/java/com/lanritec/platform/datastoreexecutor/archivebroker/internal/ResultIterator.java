/*
 * Does all grouping once, in the constructor, and then hands out batches on demand: hasNextBatch
 * moves on to the next day that still has keys, and getNextCrawlerBatch slices the current day
 * from the current position. Both methods share the day iterator, the current day's list, the
 * position and the remaining record count, so batches come out in a fixed order and none is handed
 * out twice.
 */
package com.lanritec.platform.datastoreexecutor.archivebroker.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.datastoreexecutor.crawler.internal.model.CrawlerBatch;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cuts the cases fetched for one case type into crawler batches. The copier files a batch under
 * the folder of its resolved day (yyyyMMdd, the first eight characters of pyResolvedTimestamp),
 * so the cases are grouped by that day, in the order in which each day first appears, and each
 * group is cut into batches of at most the batch size. No more than the record limit of cases is
 * handed out in all.
 */
public class ResultIterator {

    private static final String VERSION = ModuleVersion.register("$Id:ResultIterator.java$");

    /** The column of the fetched rows that holds when the case was resolved. */
    private static final String RESOLVED_TIMESTAMP = "pyResolvedTimestamp";

    private final int maxBatchSize;
    private final Iterator<Map.Entry<String, List<String>>> days;
    /**
     * Goes down by each batch's size; at zero or below, no more batches are given.
     */
    private int recordsLeft;
    private String currentDay;
    private List<String> currentKeys;
    private int currentPosition;

    public ResultIterator(List<StringMap> results, int maxBatchSize, int maxRecordsToProcess, String keyColumn) {
        this.maxBatchSize = maxBatchSize;
        this.recordsLeft = maxRecordsToProcess;
        Map<String, List<String>> keysByDay = new LinkedHashMap<>();
        for (StringMap row : results) {
            // A timestamp shorter than eight characters throws StringIndexOutOfBoundsException
            // here and ends construction.
            String day = row.getString(RESOLVED_TIMESTAMP).substring(0, 8);
            keysByDay.computeIfAbsent(day, d -> new ArrayList<>()).add(row.getString(keyColumn));
        }
        this.days = keysByDay.entrySet().iterator();
    }

    public boolean hasNextBatch() {
        if (recordsLeft <= 0 || maxBatchSize <= 0) {
            return false;
        }
        // Skips days whose keys are used up; no day list is ever empty, since a list exists only
        // once a key has been added to it.
        while (currentKeys == null || currentPosition >= currentKeys.size()) {
            if (!days.hasNext()) {
                return false;
            }
            Map.Entry<String, List<String>> day = days.next();
            currentDay = day.getKey();
            currentKeys = day.getValue();
            currentPosition = 0;
        }
        return true;
    }

    public CrawlerBatch getNextCrawlerBatch() {
        if (!hasNextBatch()) {
            return null;
        }
        // Example: day A with 5 cases, day B with 2, batch size 2 and limit 6 give batches of 2, 2
        // and 1 from A, then 1 from B, which spends the limit.
        int size = Math.min(Math.min(maxBatchSize, recordsLeft), currentKeys.size() - currentPosition);
        String[] keys = currentKeys.subList(currentPosition, currentPosition + size).toArray(new String[0]);
        currentPosition += size;
        recordsLeft -= size;
        return new CrawlerBatch(keys, currentDay);
    }
}
