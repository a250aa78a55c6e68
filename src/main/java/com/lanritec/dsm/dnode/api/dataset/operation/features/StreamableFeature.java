package com.lanritec.dsm.dnode.api.dataset.operation.features;

/**
 * Marks whether data is read as a stream.
 *
 * @param <T> type of data to stream
 */
public class StreamableFeature<T> implements Feature {

    private final boolean stream;

    /**
     * Defaults to non-streaming reads.
     */
    public StreamableFeature() {
        this(false);
    }

    public StreamableFeature(boolean stream) {
        this.stream = stream;
    }

    /**
     * Returns a new streaming instance; this instance keeps its flag.
     */
    public StreamableFeature<T> stream() {
        return new StreamableFeature<>(true);
    }

    public boolean isStream() {
        return stream;
    }

    @Override
    public final Class<? extends Feature> featureClass() {
        return StreamableFeature.class;
    }
}
