/*
 * Declares how a named data model is published to, or withdrawn from, a list of producer
 * applications, with each call giving back a PublicationResult. ApplicationData identifies each
 * application by an immutable name and version pair.
 */
package com.lanritec.belvarex.priv.datamodeling;

import java.util.List;
import java.util.Objects;

public interface DataModelPublicationAPI {
  PublicationResult publishModel(String modelName, List<ApplicationData> producerApps);

  PublicationResult unPublishModel(String modelName, List<ApplicationData> producerApps);

  class ApplicationData {
    private final String applicationName;
    private final String applicationVersion;

    /**
     * A null name or null version throws NullPointerException here, so no instance ever holds a
     * null part.
     */
    public ApplicationData(String applicationName, String applicationVersion) {
      this.applicationName = Objects.requireNonNull(applicationName);
      this.applicationVersion = Objects.requireNonNull(applicationVersion);
    }

    public String getName() {
      return applicationName;
    }

    public String getVersion() {
      return applicationVersion;
    }

    /**
     * Joins the two parts with a colon; for example, name Sales and version 01.01 give
     * Sales:01.01.
     */
    @Override
    public String toString() {
      return this.applicationName + ':' + this.applicationVersion;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      // Uses an exact class comparison, so an instance of a subclass never equals a plain
      // ApplicationData.
      if (o == null || getClass() != o.getClass())
        return false;
      ApplicationData that = (ApplicationData) o;
      return Objects.equals(applicationName, that.applicationName) && Objects.equals(applicationVersion, that.applicationVersion);
    }

    @Override
    public int hashCode() {
      return Objects.hash(applicationName, applicationVersion);
    }
  }
}
