/*
 * Holds the outcome of one data model publication: the list of application data it covered and its
 * result, both fixed at construction. Equality and hash code come from both values, so two events
 * with equal lists and equal results compare equal.
 */
package com.lanritec.platform.indexer.publication.processing;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.datamodeling.DataModelPublicationAPI;
import com.lanritec.belvarex.priv.datamodeling.PublicationResult;

import java.util.List;
import java.util.Objects;

public class PublicationCompletedEvent {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final List<DataModelPublicationAPI.ApplicationData> applications;
    private final PublicationResult result;

    public PublicationCompletedEvent(List<DataModelPublicationAPI.ApplicationData> applications,
                                     PublicationResult result) {
        // ImmutableList.copyOf throws a NullPointerException on a null list or a null element, and
        // later changes to the caller's list do not reach this event.
        this.applications = ImmutableList.copyOf(applications);
        // A null result fails construction at once with a NullPointerException.
        this.result = Objects.requireNonNull(result);
    }

    public List<DataModelPublicationAPI.ApplicationData> getApplications() {
        return applications;
    }

    public PublicationResult getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "PublicationCompletedEvent{" +
                "applications=" + applications +
                ", result=" + result +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so an instance of a subclass never equals an instance of
        // this class.
        if (o == null || getClass() != o.getClass()) return false;
        PublicationCompletedEvent that = (PublicationCompletedEvent) o;
        return Objects.equals(applications, that.applications) && Objects.equals(result, that.result);
    }

    @Override
    public int hashCode() {
        return Objects.hash(applications, result);
    }
}
