/*
 * Immutable cursor: each batch's token is derived from the previous one by adding the number of
 * records that batch returned, with the batch size carried along.
 */
package com.lanritec.decision.vbd.browse;

import java.io.Serializable;

/**
 * Where a browse of a collection goes on from: the position of the next record and how many
 * records to return at most. The first token starts at the beginning.
 */
public class BrowseToken implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long position;
    private final int batchSize;

    public BrowseToken(long position, int batchSize) {
        this.position = position;
        this.batchSize = batchSize;
    }

    /**
     * Position zero is the first record.
     */
    public static BrowseToken first(int batchSize) {
        return new BrowseToken(0L, batchSize);
    }

    public long getPosition() {
        return position;
    }

    public int getBatchSize() {
        return batchSize;
    }

    /**
     * The token of the batch after one of the given number of records.
     */
    public BrowseToken next(int recordsReturned) {
        // Starting from first(100), next(100) gives position 100 and then next(37) gives 137, both
        // with batch size 100.
        return new BrowseToken(position + recordsReturned, batchSize);
    }

    @Override
    public String toString() {
        return "BrowseToken{position=" + position + ", batchSize=" + batchSize + '}';
    }
}
