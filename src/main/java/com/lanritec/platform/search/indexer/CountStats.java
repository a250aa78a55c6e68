/*
 * Mutable pair of success and failure counts. The setters replace a count instead of adding to it,
 * so code that accumulates must read, add and set. The fields are plain ints without locking.
 */
package com.lanritec.platform.search.indexer;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The running counts of documents a batch indexed and failed to index.
 */
public class CountStats {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private int success;

    private int failure;

    public CountStats(int success, int failure) {
        this.success = success;
        this.failure = failure;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFailure() {
        return failure;
    }

    public void setFailure(int failure) {
        this.failure = failure;
    }
}
