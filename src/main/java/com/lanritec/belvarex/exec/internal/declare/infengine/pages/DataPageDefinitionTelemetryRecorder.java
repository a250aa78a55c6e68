package com.lanritec.belvarex.exec.internal.declare.infengine.pages;

import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageInstance;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.ticker.SystemTicker;
import com.lanritec.platform.ticker.Ticker;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Records sample SIZE and COUNT and the cumulative instance count for the {@link DeclarativePageInstance}s of a data page
 * definition, using a {@link Ticker} to decide when a new sample is taken.
 */
public class DataPageDefinitionTelemetryRecorder
{

    private static final String VERSION_STAMP = ModuleVersion.register("$Id$");

    /**
     * Decides when the next sample is recorded
     */
    private final Ticker ticker;
    private final AtomicInteger sampleSize;
    private final AtomicInteger samplesCount;
    private final AtomicInteger cumulativeInstanceCount;
    private long recordedAt;

    /**
     * A null ticker falls back to SystemTicker.INSTANCE, so recordStats never has to check for
     * one.
     */
    public DataPageDefinitionTelemetryRecorder(final Ticker ticker)
    {
        Ticker selectedTicker = ticker;
        if (selectedTicker == null)
        {
            selectedTicker = SystemTicker.INSTANCE;
        }

        this.ticker = selectedTicker;
        this.cumulativeInstanceCount = new AtomicInteger(0);
        this.sampleSize = new AtomicInteger(0);
        this.samplesCount = new AtomicInteger(0);
    }

    /**
     *  Number of samples considered in calculating the average sample SIZE.
     *  The average sample size is kept as a moving average over all recorded samples.
     *
     * @return the number of samples , default is 0
     */
    public int getSamplesCount()
    {
        return this.samplesCount.get();

    }

    /**
     * Average sample SIZE/instance recorded for the dp definition. Default is 0
     *
     * @return the sample size
     */
    public int getSampleSize()
    {
        return this.sampleSize.get();
    }

    /**
     *  Records the size of the given instance as a new sample when the ticker reading is later than the last recorded time,
     *  and then stores the current ticker reading as the recorded time.
     *
     *  If nothing has been recorded yet, the new size becomes the sample size;
     *  otherwise the sample size is averaged with the new size.
     *
     *  The sample counter is incremented for every recorded sample,
     *  the cumulative count on every call.
     *
     * @param instance dp instance to retrieve size
     */
    public void recordStats(DeclarativePageInstance instance)
    {
        // A sample is taken only when the ticker reading has moved past the last recorded time.
        // Calls within the same tick add to the cumulative count but not to the sample.
        if (this.recordedAt < this.ticker.read())
        {
            // The size is cast to int, so a size above Integer.MAX_VALUE wraps around.
            final int newSize = (int) instance.getSize();
            this.sampleSize.updateAndGet(currentValue -> {
                // A recordedAt of 0 means no sample has been taken yet, so the first size is
                // stored as it is rather than averaged with the starting 0.
                if (this.recordedAt == 0)
                {
                    return newSize;
                }
                else
                {
                    final int noOfSamples = this.samplesCount.get();
                    // Weighted running mean: with an average of 100 over 3 samples and a new size
                    // of 200, (100*3+200)/4 = 125. The product is widened to long before dividing
                    // so a large average times a large count cannot overflow int.
                    return (int) (((long) currentValue * noOfSamples + newSize) / (noOfSamples + 1));
                }
            });

            // The ticker is read a second time here, so recordedAt can be later than the reading
            // that let this sample through.
            this.recordedAt = this.ticker.read();
            this.samplesCount.incrementAndGet();
        }
        // Incremented on every call, whether or not a sample was taken.
        this.cumulativeInstanceCount.incrementAndGet();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("DataPageDefinitionStats{")
                .append("SampleSize=").append(sampleSize)
                .append(", SamplesCount=").append(samplesCount)
                .append(", cumulativeInstanceCount=").append(cumulativeInstanceCount.get())
                .append(", recordedAt=").append(recordedAt)
                .append('}');
        return sb.toString();
    }

    public int getCumulativeInstanceCount()
    {
        return cumulativeInstanceCount.get();
    }

}
