package com.lanritec.platform.indexer.publication.flow;

/**
 * Types of flow execution
 */
public enum FlowType {

  /**
   * Run the flow for published data models
   */
  PUBLISH_DATA_MODEL,


  /**
   * Run the flow for UNPublished data models
   */
  UNPUBLISH_DATA_MODEL
}
