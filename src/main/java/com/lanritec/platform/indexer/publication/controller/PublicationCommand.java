package com.lanritec.platform.indexer.publication.controller;

import com.lanritec.belvarex.priv.datamodeling.DataModelPublicationAPI;
import com.lanritec.platform.indexer.infrastructure.controller.ControllerCommand;

import java.util.List;

/**
 * Base interface for all publication commands.
 */
public interface PublicationCommand extends ControllerCommand {

  /**
   * Retrieves the flow name. This method is used to identify the flow associated with the
   * publication command. The flow name is a string that represents the name of the flow.
   *
   * @return the name of the flow associated with the publication command
   */
  String getFlowName();

  /**
   * Retrieves the list of application data to be processed.
   * <p>
   * This method returns a list of ApplicationData objects, which contain information about the
   * applications. The DM for these applications will be published or unpublished.
   *
   * @return a List of ApplicationData objects representing the applications whose Data Models will
   *     be processed.
   */
  List<DataModelPublicationAPI.ApplicationData> getApplications();

}
