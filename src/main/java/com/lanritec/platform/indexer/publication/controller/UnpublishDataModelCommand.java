package com.lanritec.platform.indexer.publication.controller;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.datamodeling.DataModelPublicationAPI;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.List;
import java.util.Objects;

/**
 * Command for unpublishing the published DM for a list of applications
 */
public class UnpublishDataModelCommand implements PublicationCommand {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * The storage instance that we are unpublishing under
   */
  private final ExternalStorageService storage;

  private final String flowName;

  private final List<DataModelPublicationAPI.ApplicationData> applications;

  /**
   * @param storage      the instance of ExternalStorageService that we are unpublishing under.
   * @param flowName     the name of the flow
   * @param applications the applications data
   */
  public UnpublishDataModelCommand(ExternalStorageService storage,
      String flowName,
      List<DataModelPublicationAPI.ApplicationData> applications
  ) {
    this.storage = storage;
    this.flowName = flowName;
    // As in the publish command, the caller's list is kept by reference rather than copied.
    this.applications = applications;
  }

  /**
   * Get the instance of ExternalStorageService that we are unpublishing under.
   *
   * @return the storage instance
   */
  public ExternalStorageService getStorage() {
    return storage;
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
   * Get the applications' data.
   *
   * @return the applications' data
   */
  @Override
  public List<DataModelPublicationAPI.ApplicationData> getApplications() {
    return applications;
  }

  @Override
  public String toString() {
    return "UnpublishDataModelCommand{" + "storage=" + storage + ", flowName='" + flowName + '\''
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
    UnpublishDataModelCommand that = (UnpublishDataModelCommand) o;
    // Unlike PublishDataModelCommand, storage takes part in equality, so unpublish commands for
    // different storages are never equal even if their flow and applications match.
    return Objects.equals(flowName, that.flowName) && Objects.equals(applications, that.applications)
        && Objects.equals(storage, that.storage);
  }

  @Override
  public int hashCode() {
    // This hash uses the same three fields as equals, so equal commands always hash alike.
    return Objects.hash(storage, flowName, applications);
  }

}
