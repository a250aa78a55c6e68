package com.lanritec.platform.indexer.publication.controller;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.datamodeling.DataModelPublicationAPI;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.List;
import java.util.Objects;

/**
 * Command to initiate the publication of a data model for a list of applications.
 */
public class PublishDataModelCommand implements PublicationCommand {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * The storage instance that we are publishing under
   */
  private final ExternalStorageService storage;

  private final String flowName;

  private final List<DataModelPublicationAPI.ApplicationData> applications;

  /**
   * @param storage      the storage instance that we are publishing under
   * @param flowName     the name of the flow
   * @param applications the list of application data
   */
  public PublishDataModelCommand(ExternalStorageService storage,
      String flowName,
      List<DataModelPublicationAPI.ApplicationData> applications
  ) {
    this.storage = storage;
    this.flowName = flowName;
    // The list is stored as given, not copied, so later changes the caller makes to it show up
    // through getApplications and in equals and hashCode.
    this.applications = applications;
  }

  /**
   * Get the flow name.
   *
   * @return the flow name
   */
  @Override
  public String getFlowName() {
    return flowName;
  }

  /**
   * Get all the applications' data
   *
   * @return list of application data
   */
  @Override
  public List<DataModelPublicationAPI.ApplicationData> getApplications() {
    return applications;
  }

  @Override
  public String toString() {
    return "PublishDataModelCommand{" + "storage=" + storage + ", flowName='" + flowName + '\''
        + ", applications=" + applications + '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    PublishDataModelCommand that = (PublishDataModelCommand) o;
    // Equality ignores storage, so two publish commands for different storages with the same flow
    // and applications are equal. UnpublishDataModelCommand compares storage as well.
    return Objects.equals(flowName, that.flowName) && Objects.equals(applications, that.applications);
  }

  @Override
  public int hashCode() {
    // Storage is left out here for the same reason it is left out of equals, which keeps hashCode
    // consistent with equals.
    return Objects.hash(flowName, applications);
  }

}
