package com.lanritec.platform.indexer.publication.flow;

import com.lanritec.platform.indexer.publication.error.FlowTransformerException;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;

/**
 * The {@code FlowTransformer} interface is used to define a transformation step in a data model flow.
 */
public interface FlowTransformer {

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
   * Transforms the given data model.
   *
   * @param dataModel the PublishedDataModel to be transformed
   * @throws FlowTransformerException if an error occurs during the transformation
   */
  void transform(PublishedDataModel dataModel) throws FlowTransformerException;

}
