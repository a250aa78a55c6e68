package com.lanritec.platform.indexer.publication.flow;

import com.lanritec.belvarex.priv.datamodeling.DataModelPublicationAPI;
import com.lanritec.belvarex.priv.datamodeling.PublicationResult;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Collection;

/**
 * This is Engine to support flow of Publication
 */
public interface FlowExecutor {

  /**
   * Executes the flow, which Publishes or UnPublishes DM.
   *
   * @param flowDefinition FlowDefinition
   * @param applications Collection
   * @param flowType FlowType
   * @return PublicationResult
   */
  PublicationResult executeModelFlow(FlowDefinition flowDefinition,
      Collection<DataModelPublicationAPI.ApplicationData> applications,
      FlowType flowType
  ) throws DatabaseException;


}
