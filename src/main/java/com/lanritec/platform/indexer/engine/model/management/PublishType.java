/*
 * Mode argument for DataModelPublisher.tryPublishDataModel.
 */
package com.lanritec.platform.indexer.engine.model.management;

public enum PublishType {
    INCLUDE_DATA_MODEL,
    EXCLUDE_DATA_MODEL
}
