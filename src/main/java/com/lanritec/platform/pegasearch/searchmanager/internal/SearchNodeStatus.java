package com.lanritec.platform.pegasearch.searchmanager.internal;

/**
 * This interface represents the status of the ElasticSearch node for this JVM.
 *
 */
public interface SearchNodeStatus {

  /**
   * @return true if the node has been successfully initialized, otherwise false and immediately, even if some other code is currently trying to initialize
   * the node.
   */
  public boolean isFTSNodeInitializedImmediate();

  /**
   * @return true if the node has been successfully initialized, otherwise false and waits until something else is done initializing the node to report final
   * node status.
   */
  public boolean isFTSNodeInitializedWait();

  /**
   * Update search node status.
   *
   * @param status true/false
   */
  public void setFTSNodeInitializationStatus(boolean status);

}
