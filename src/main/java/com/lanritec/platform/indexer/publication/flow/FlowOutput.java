package com.lanritec.platform.indexer.publication.flow;

import com.lanritec.belvarex.priv.datamodeling.PublicationResult;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;

import java.util.Collection;

/**
 * Output of a flow for data models
 * <p>
 * This interface has a default method that gets the {@link Class#getSimpleName()} of the implementor.
 */
public interface FlowOutput {

  /**
   * Returns the name of the implementing class.
   *
   * @return a String representing the name of the implementing class.
   */
  default String getName() {
    // The simple class name is used as the default, so anonymous implementations return an empty
    // name unless they override this method.
    return this.getClass().getSimpleName();
  }

  /**
   * Saves a collection of PublishedDataModel objects.
   *
   * @param dataModels the collection of published data models to be saved
   * @return the result of the save operation as a PublicationResult object
   * @throws DatabaseException if there are any exceptions during the save operation
   */
  PublicationResult save(Collection<PublishedDataModel> dataModels) throws DatabaseException;

  /**
   * Deletes a collection of PublishedDataModel objects.
   *
   * @param dataModels the collection of published data models to be deleted
   * @return the result of the delete operation as a PublicationResult object
   * @throws DatabaseException if there are any exceptions during the delete operation
   */
  PublicationResult delete(Collection<PublishedDataModel> dataModels) throws DatabaseException;

}
