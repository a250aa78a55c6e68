package com.lanritec.platform.indexer.publication.flow;

import com.lanritec.platform.indexer.publication.model.PublishedDataModel;

/**
 * Source of a flow for data models
 */
public interface FlowSource {

  /**
   * Returns the name of the implementing class.
   *
   * @return a String representing the name of the implementing class
   */
  default String getName() {
    // The simple class name is used as the default, so anonymous implementations get an empty name
    // unless they override this method.
    return this.getClass().getSimpleName();
  }

  /**
   * Fetches a data model.
   *
   * @param dataModel the data model to be fetched
   * @return the fetched data model as a PublishedDataModel object
   */
  PublishedDataModel fetchDataModel(PublishedDataModel dataModel);

}
