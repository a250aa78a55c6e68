package com.lanritec.platform.indexer.engine.model;

import com.lanritec.platform.search.dispatcher.ExternalStorageService;

/**
 * The joint interface to a all external target schemas
 */
public interface IndexableItem {

    String VERSION = "$Id:$";

    /**
     * The unique and resolvable key of the indexable item.
     * This is not a pzInsKey, because it shouldn't be a reference to exact match on schema. Those keys are to contain a functional behavior,
     * just like a class name - there is a requirement when it is used to derive columns that those should be clearly distinct
     *
     * @return unique string identifier for the indexer. consumer must treat this as a opaque key when needing to find definition to access this item
     */
    String getKey();

    ExternalStorageService getExternalStorageType();
}
