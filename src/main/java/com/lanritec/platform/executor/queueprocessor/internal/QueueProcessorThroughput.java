/*
 * Keeps throughput history for each queue processor as a map from name to a Throughput object.
 * Each Throughput holds a list of (records processed, time) snapshots, the highest
 * records-per-minute rate seen so far, and a creation time. The map is loaded from a page that
 * holds one embedded pzQPMetrics page per queue plus pxUpdateDateTime. It is updated with fresh
 * counts through updateThroughput and written back through toPage. On each update, queues that are
 * missing from the new counts or have a count of zero or less are dropped. Snapshots older than
 * the retention period are trimmed from the front, the new snapshot is appended, and the max rate
 * is raised when the rate between the two newest snapshots exceeds it.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * class to log queue processor throughput information to database and have helper methods related to throughput
 */
public class QueueProcessorThroughput {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper("QueueProcessorThroughput");

    /**
     * map that contains queue processor name and its respective throughput information
     */
    HashMap<String, Throughput> oldEntries = new HashMap<>();
    public static final String PZ_SNAPSHOTS = "pzSnapshots";
    /**
     * Holds -1 when no stored page was loaded, which stops the max rate from being updated on the
     * first pass.
     */
    long lastUpdateTimeStamp;

    // snapshotRetentionPeriodInMillis represents how long the snapshots of records processed are retained
    static long snapshotRetentionPeriodInMillis = TimeUnit.MINUTES.toMillis(60);

    /**
     * The no-arg constructor leaves lastUpdateTimeStamp at 0, not -1, so updateThroughput treats
     * this instance as previously updated.
     */
    QueueProcessorThroughput(){
    }

    /**
     * builds the throughput map from the stored metrics page
     * @param page metrics page to read, or null when none is stored
     */
    QueueProcessorThroughput(ClipboardPage page) {
        if (page != null) {
            // Each pzQPMetrics entry's property name is used as the queue processor name, and its
            // page supplies create time, snapshots and max throughput.
            Iterator<ClipboardProperty> qpMetricsIter = page.getProperty("pzQPMetrics").iterator();
            while (qpMetricsIter.hasNext()) {
                ClipboardProperty metric = qpMetricsIter.next();
                ClipboardPage metricPage = metric.getPageValue();
                oldEntries.put(
                        metric.getName(),
                        new Throughput(
                                getCreateDateTime(metricPage),
                                getPreviousSnapshots(metricPage),
                                metricPage.getInteger("pzThroughput")));
            }
            this.lastUpdateTimeStamp = page.getDate("pxUpdateDateTime").getTime();
        }
        else
            this.lastUpdateTimeStamp = -1;
    }

    private List<SnapshotOfQueueProcessor> getPreviousSnapshots(ClipboardPage metricPage) {
        ClipboardProperty  snapshots = metricPage.getIfPresent(PZ_SNAPSHOTS);
        // The stored object value is cast unchecked to a snapshot list. A missing property yields
        // a new empty ArrayList, which addCurrentEntry can append to.
        return snapshots!= null ? (List<SnapshotOfQueueProcessor>) snapshots.getObjectValue() : new ArrayList<SnapshotOfQueueProcessor>();
    }

    private long getCreateDateTime(ClipboardPage metricPage) {
        ClipboardProperty createDate = metricPage.getIfPresent("pxCreateDateTime");
        // A missing create date falls back to now. The entry then counts as created within the
        // retention period, so getRecordsProcessedOneHourBack returns 0 for it until that period
        // passes.
        long dateValue = createDate != null? metricPage.getDate("pxCreateDateTime").getTime() : System.currentTimeMillis();
        return dateValue;
    }

    /**
     *
     * @param page box to which throughput of qp will be saved
     * @return the clipboardpage representation of map that contains throughput info of all qps
     */
    ClipboardPage toPage(ClipboardPage page){

        // The page is cleared first so that queues no longer in the map do not stay on the saved
        // page.
        page.clear();
        final ClipboardProperty metrics = page.getProperty("pzQPMetrics");
        oldEntries.entrySet().stream()
                .forEach(
                        entry -> {
                            ClipboardPage metricPage = metrics.getPageValue(entry.getKey());
                            // The max rate is stored as the string form of a double, for example
                            // "150.0".
                            metricPage.putString("pzThroughput", String.valueOf(entry.getValue().getMaxThroughputAttained()));
                            metricPage.getProperty(PZ_SNAPSHOTS).setValue(entry.getValue().getSnapshots());
                            metricPage.getProperty("pxCreateDateTime").setValue(entry.getValue().getCreateDateTime());
                        });

        page.getProperty("pxUpdateDateTime").setValue(new Date(lastUpdateTimeStamp));
        return page;
    }

    /**
     * Per-queue history. Snapshots are appended in time order, which removeEntriesOlderThanAnHour
     * depends on when it trims from the front.
     */
    static class Throughput{
        private static final String VERSION = ModuleVersion.register("$Id $");
        double maxThroughput;
        private List<SnapshotOfQueueProcessor> snapshots;
        long createTime;

        /**
         * constructor to create Throughput object when entry needs to be newly added first time during throughput calculation
         * @param snapshotsForQP
         */
        Throughput(List<SnapshotOfQueueProcessor> snapshotsForQP){
            this.createTime = System.currentTimeMillis();
            this.snapshots = snapshotsForQP;
            this.maxThroughput=0;
        }

        /**
         * constructor to create Throughput object when entries are fetched from data base
         * @param createTime
         * @param snapshotsForQP
         * @param maxThroughputAttained
         */
        public Throughput(long createTime, List<SnapshotOfQueueProcessor> snapshotsForQP, double maxThroughputAttained) {
            this.createTime = createTime;
            this.snapshots =  snapshotsForQP;
            this.maxThroughput=maxThroughputAttained;
        }

        public Date getCreateDateTime() {
            return new Date(this.createTime);
        }

        public List<SnapshotOfQueueProcessor> getSnapshots() {
            return this.snapshots;
        }

        public double getMaxThroughputAttained() {
            return this.maxThroughput;
        }

        /**
         * Returns the count of the oldest retained snapshot, as the baseline for the period.
         * Example: the entry was created 90 minutes ago and its oldest snapshot, at 59 minutes
         * back, holds 1000, so the result is 1000. The result is 0 while the entry is younger than
         * the retention period or has no snapshots.
         */
        public long getRecordsProcessedOneHourBack() {
            int size = snapshots.size();
            if(createdWithinAnHour())
                return 0;

            if(size<1)
                return 0;

            return snapshots.get(0).getRecordsProcessed();
        }

        /**
         * Uses the same inclusive retention bound as snapshot trimming, so an entry exactly 60
         * minutes old no longer counts as recent.
         */
        private boolean createdWithinAnHour() {
            return !olderThanHour(System.currentTimeMillis(), this.createTime);
        }

        public void addCurrentEntry(Integer value, long currentTime) {
            this.snapshots.add(new SnapshotOfQueueProcessor(value, currentTime));
        }

        /**
         * updates max throughput only if the current throughput exceeds the stored maximum
         */
        private void updateMaxThroughputIfApplicable(){
            // Raises the max only when the current rate is strictly greater. A pass with rate 0
            // therefore never lowers the stored max.
            double currentThroughput = getCurrentThroughput();
            if(currentThroughput>this.maxThroughput)
                this.maxThroughput = currentThroughput;
        }

        /**
         * computes the records processed per minute between the two latest snapshots
         * @return
         */
        private double getCurrentThroughput(){

            // Example: the second-newest snapshot holds 500 at time 0 ms and the newest holds 800
            // at 120000 ms. The difference is 300 records over 2 minutes, giving 150 per minute.
            // With fewer than two snapshots, or a count that did not grow, the result is 0.
            int size = this.snapshots.size();
            if(size>1)
            {
                long latestRecordsProcessed = this.snapshots.get(size-1).getRecordsProcessed();
                long latestSnapshotTime = this.snapshots.get(size-1).getSnapshotTime();

                long secondLatestRecordsProcessed = this.snapshots.get(size-2).getRecordsProcessed();
                long secondLatestSnapshotTime = this.snapshots.get(size-2).getSnapshotTime();

                double recordsProcessedDiff = latestRecordsProcessed - secondLatestRecordsProcessed;
                if(recordsProcessedDiff > 0)
                {
                    double elapsedMinutes = (latestSnapshotTime - secondLatestSnapshotTime) / (60 * 1000D);
                    double recordsPerMinute = recordsProcessedDiff / elapsedMinutes;
                    return recordsPerMinute;
                }
            }
            return 0;
        }

        public void removeEntriesOlderThanAnHour(long currentTime) {

            if(snapshots ==null || snapshots.isEmpty()) return;
            int size = this.snapshots.size();
            long lastEntriesUpdateTime = this.snapshots.get(0).getSnapshotTime();
            // Trimming stops at the first snapshot inside the retention period. Example: the
            // current time is 100 min and the snapshots are at 30 and 45 min; 30 is dropped (70 ≥
            // 60), and 45 is kept (55 < 60).
            while(olderThanHour(currentTime, lastEntriesUpdateTime))
            {
                this.snapshots.remove(0);
                size = this.snapshots.size();
                if(size<1) break;
                lastEntriesUpdateTime = this.snapshots.get(0).getSnapshotTime();
            }
        }

        private boolean olderThanHour(long currentTime, long lastEntriesUpdateTime) {
            // The bound is inclusive: a gap of exactly snapshotRetentionPeriodInMillis counts as
            // old.
            return currentTime - lastEntriesUpdateTime >= snapshotRetentionPeriodInMillis;
        }
    }
    /**
     * One recorded point of the cumulative count. Lists of these are stored as the object value of
     * pzSnapshots.
     */
    static class SnapshotOfQueueProcessor implements Serializable {
        private static final String VERSION = ModuleVersion.register("$Id $");
        private static final long serialVersionUID = 1L;
		private long recordsProcessed;
        private long snapshotTime;

        /**
         * The int count is widened to long when stored.
         */
        SnapshotOfQueueProcessor(int recordsProcessed, long snapshotTime) {
            this.recordsProcessed = recordsProcessed;
            this.snapshotTime = snapshotTime;
        }

        long getRecordsProcessed() {
            return this.recordsProcessed;
        }

        long getSnapshotTime() {
            return this.snapshotTime;
        }
    };

    

    /**
     * Returns 0 for a queue processor with no entry, the same value used for entries that are too
     * new.
     */
    public long getRecordsProcessedOneHourBack(String qpName) {
       if(oldEntries.get(qpName)!=null)
        return oldEntries.get(qpName).getRecordsProcessedOneHourBack();

       // in case qp name is not present then it returns 0 always.
       return 0;
    }

    public long getUpdatedDateTime() {
        return lastUpdateTimeStamp;
    }

    /**
     * adds the new entries to the throughput information of all queue processors
     * @param recordsProcessed current entries to be added
     */
    void updateThroughput(HashMap<String, Integer> recordsProcessed){

        // One timestamp is shared by every queue in this pass, so all new snapshots and
        // lastUpdateTimeStamp match.
        long currentTime = System.currentTimeMillis();

        // computing throughput does not make sense when the last update date time is -1
        boolean updateThroughput = lastUpdateTimeStamp != -1;

        if(oLog.isDebugEnabled())
            oLog.debug("queueprocessors throughput previously updated at time = "+ lastUpdateTimeStamp);

        // drop queue processors that are no longer reported
        oldEntries.entrySet().removeIf(entry -> !recordsProcessed.containsKey(entry.getKey()));
 
        recordsProcessed.entrySet().stream()
                .forEach(
                        entry -> {
                            updateThroughtputOfAQP(entry, currentTime, updateThroughput);
                        });

        // This is set only after all queues are processed, so the next pass sees it as not -1 and
        // computes max rates.
        lastUpdateTimeStamp = currentTime;

        if(oLog.isDebugEnabled())
            oLog.debug("queueprocessors throughput is being updated at time = "+ lastUpdateTimeStamp);
    }

    private void updateThroughtputOfAQP( Map.Entry<String, Integer> entry, long currentTime, boolean updateThroughput) {
        Integer recordsProcessed = entry.getValue();
        String queueProcessorName = entry.getKey();

        // A count of zero or less removes the queue outright, discarding its snapshots and max
        // rate. Its history restarts from empty on a later positive count.
        if (recordsProcessed <= 0) {
            oldEntries.remove(queueProcessorName);
            return;
        }

        Throughput qpPojo = oldEntries.get(queueProcessorName);

        // A first-seen queue starts with creation time now, an empty snapshot list and a max of 0.
        if (qpPojo == null) {
            qpPojo = new Throughput(System.currentTimeMillis(), new ArrayList<>(), 0);
            oldEntries.put(queueProcessorName, qpPojo);
        }
        // The order is trim, then append, then rate. The rate is taken from the snapshot just
        // added and the one before it. Example: a retained snapshot of 500 plus a new one of 800
        // taken two minutes later gives 150.
        qpPojo.removeEntriesOlderThanAnHour(currentTime);
        qpPojo.addCurrentEntry(recordsProcessed, currentTime);
        if (updateThroughput)
            qpPojo.updateMaxThroughputIfApplicable();
    }



    /**
     * Returns 0 for a queue processor with no entry.
     */
    public double getMaxThroughputAttained(String qpName) {
        if(oldEntries.get(qpName)!= null)
            return oldEntries.get(qpName).getMaxThroughputAttained();
        return 0;
    }

   
}
