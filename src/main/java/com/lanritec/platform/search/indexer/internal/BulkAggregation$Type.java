package com.lanritec.platform.search.indexer.internal;

enum Type {
    /**
     * Operation kinds a bulk request may aggregate.
     */
    CREATE, DELETE, UPSERT
}
