package com.lanritec.belvarex.exec.internal.declare.infengine.pages;

import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageInstance;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.ticker.SystemTicker;
import com.lanritec.platform.ticker.Ticker;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps some statistics pertaining to reuse of declarative pages being created/access by Data page definition.
 */
public class DataPageDefinitionTelemetryRecorder {

    private static final String VERSION = ModuleVersion.register("$Id$");
    /**
     * Running integer average of page sizes; fractions are truncated on each update.
     */
    private final AtomicInteger sampleSize;
    private final AtomicInteger samplesCount;
    private final Ticker ticker;
    private final AtomicInteger cumulativeInstanceCount;
    private long recordedAt;

    public DataPageDefinitionTelemetryRecorder(Ticker ticker) {
        super();
        this.ticker = (ticker == null) ? SystemTicker.INSTANCE : ticker;
        this.cumulativeInstanceCount = new AtomicInteger(0);
        this.sampleSize = new AtomicInteger(0);
        this.samplesCount = new AtomicInteger(0);
    }

    /**
     *
     * @return number of records sampled for calculating sample size.
     */
    public int getSamplesCount() {
        return samplesCount.get();
    }

    /**
     *
     * @return Average sample size of Data page instances reloaded or created for this definition.
     */
    public int getSampleSize() {
        return sampleSize.get();
    }

    /**
     * Records statistics pertaining to one DataPage instance
     * @param declarativePageInstance the data page instance to record
     */
    public void recordStats(DeclarativePageInstance declarativePageInstance) {

        // At most one sample per ticker reading; a later call with the same reading only bumps the
        // cumulative count. recordedAt is a plain field, so concurrent callers may both pass this
        // check.
        if (recordedAt < ticker.read()) {
            int newSize = (int) declarativePageInstance.getSize();

            sampleSize.updateAndGet(currentValue -> {
                // recordedAt is still 0 only before the first sample, so that sample replaces the
                // average instead of being averaged with the starting 0.
                if (recordedAt == 0L) {
                    //if recordedAt value had not been updated previously
                    return newSize;
                }

                // otherwise find the average of the avaialble values
                int noOfSamples = samplesCount.get();
                // Widened to long so currentValue times the count cannot overflow. With an average
                // of 100 over 3 samples and a new size of 200: (300 + 200) / 4 = 125.
                return (int) (((long) currentValue * noOfSamples + newSize) / (noOfSamples + 1));
            });
            recordedAt = ticker.read();
            // The count is raised after the average is updated, so the update above divides by the
            // old count plus one.
            samplesCount.incrementAndGet();
        }

        cumulativeInstanceCount.incrementAndGet();
    }

    @Override
    public String toString() {
        return "DataPageDefinitionStats{" +
                "SampleSize=" + sampleSize +
                ", SamplesCount=" + samplesCount +
                ", cumulativeInstanceCount=" + cumulativeInstanceCount.get() +
                ", recordedAt=" + recordedAt +
                '}';
    }

    /**
     *
     * @return number of Data page instances created and reloaded
     */
    public int getCumulativeInstanceCount() {
        return cumulativeInstanceCount.get();
    }
}
