/*
 * Immutable value holding a description, a dataset operation class and a has-result flag, exposed
 * through getters and toString. A null class falls back to DATA_SET_OPERATION_CLASS at
 * construction, so getDataSetOperationClass never returns null.
 */
package com.lanritec.dsm.dnode.api.dataset.operation.features;

import com.google.common.base.MoreObjects;

/**
 * Describes how a dataset operation is presented: its description, its dataset operation class and whether it has a
 * result.
 */
public class PresentationFeature implements Feature {

    /**
     * Default datasetOperation class. Can be overwritten
     */
    public static final String DATA_SET_OPERATION_CLASS = "Embed-DataSet-Operation";

    private final String description;
    private final String dataSetOperationClass;
    private final boolean hasResult;

    /**
     * Only the class gets a default; a null description is stored and returned as null.
     */
    public PresentationFeature(String description, String dataSetOperationClass, boolean hasResult) {
        this.description = description;
        // default datasetOperation class
        this.dataSetOperationClass = dataSetOperationClass == null ? DATA_SET_OPERATION_CLASS : dataSetOperationClass;
        this.hasResult = hasResult;
    }

    public String getDescription() {
        return description;
    }

    public String getDataSetOperationClass() {
        return dataSetOperationClass;
    }

    public boolean hasResult() {
        return hasResult;
    }

    /**
     * Final, so subclasses cannot report a different kind.
     */
    @Override
    public final Class<? extends Feature> featureClass() {
        return PresentationFeature.class;
    }

    @Override
    public String toString() {
        // Lists all three fields, including the resolved class rather than the argument passed in.
        return MoreObjects.toStringHelper(this)
                .add("description", description)
                .add("dataSetOperationClass", dataSetOperationClass)
                .add("hasResult", hasResult)
                .toString();
    }
}
