package com.lanritec.platform.indexer.internal.publication.processing;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.datamodeling.DataModelPublicationAPI;
import com.lanritec.platform.indexer.infrastructure.processing.ProcessingRequest;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.Objects;

/**
 * A request to handle a data model change.
 * <p>
 * The request can be "resolved" or "unresolved".
 * For <b>resolved</b> request, the application (and optionally also the ruleset)
 * should be set. The unresolved request has none of them.
 * </p>
 */
public class ModelChangeRequest implements ProcessingRequest {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /** A special constant for unresolved requests. */
    public static final ModelChangeRequest UNRESOLVED = new ModelChangeRequest();

    /** The storage to which the application is directed. */
    private final ExternalStorageService storage;

    /**  The tracking ID associated with this request. */
    private final String trackingId;

    /** The application to be published. */
    private final DataModelPublicationAPI.ApplicationData application;

    /**
     * An optional ruleset for which the changes are reported.
     */
    private final String ruleset;

    /** The ID of the related element that was changed. */
    private final String changeId;

    /** The timestamp of the change. */
    private final long timestamp;

    /**
     * Creates a ready-to-use model change request for the given application.
     *
     * @param storage the storage for indexing
     * @param application application data
     * @param changeId change ID
     * @param timestamp timestamp of this change
     * @param trackingId tracking ID to be used until this request will be turned into an indexing request.
     */
    public static ModelChangeRequest ofApplication(ExternalStorageService storage,
                                                   DataModelPublicationAPI.ApplicationData application, String changeId,
                                                   long timestamp, String trackingId) {
        return new ModelChangeRequest(storage, Objects.requireNonNull(application,"Application cannot be null"), null,
                changeId, timestamp, trackingId);
    }

    /**
     * Creates a ready-to-use model change request for the given application and ruleset combination.
     *
     * @param storage the storage for indexing
     * @param application application data
     * @param ruleset application's ruleset
     * @param changeId change ID
     * @param timestamp timestamp of this change
     * @param trackingId tracking ID to be used until this request will be turned into an indexing request.
     */
    public static ModelChangeRequest ofApplication(ExternalStorageService storage, DataModelPublicationAPI.ApplicationData application,
                                                   String ruleset, String changeId, long timestamp, String trackingId) {
        return new ModelChangeRequest(storage, Objects.requireNonNull(application, "Application cannot be null"),
                ruleset, changeId, timestamp, trackingId);
    }

    /**
     * Package-private so the coder can build a request that has a ruleset but no application; the
     * public factories always require an application.
     */
    ModelChangeRequest(ExternalStorageService storage, DataModelPublicationAPI.ApplicationData application,
                       String ruleset, String changeId, long timestamp, String trackingId) {
        this.storage = Objects.requireNonNull(storage);
        this.trackingId = Objects.requireNonNull(trackingId);
        // The package-private constructor also rejects a null application, so a ruleset-only
        // request cannot be built here even though isResolved() and the coder allow for one.
        this.application = Objects.requireNonNull(application);
        this.ruleset = ruleset;
        this.changeId = Objects.requireNonNull(changeId);
        this.timestamp = timestamp;
    }

    /**
     * Builds the UNRESOLVED singleton; every field is null or zero, so isResolved() returns false
     * and the storage, tracking ID and change ID all read as null.
     */
    private ModelChangeRequest() {
        this.ruleset = null;
        this.application = null;
        this.trackingId = null;
        this.changeId = null;
        this.timestamp = 0L;
        this.storage = null;
    }

    /**
     * The tracking ID associated with this request until been processed and turned into an indexing
     * request itself.
     */
    @Override
    public String getTrackingId() {
        return trackingId;
    }

    /**
     * Whether this request is a valid publication request, or an empty one, which will be ignored.
     *
     * @return {@code true} when the request is a resolved model change request that should be
     * processed in a normal way, or {@code false} if it is a dummy filler request.
     */
    @Override
    public boolean isResolved() {
        // True when either an application or a ruleset is set; only the UNRESOLVED instance has
        // neither.
        return null != application || null != ruleset;
    }

    @Override
    public void logArrival(LogHelper handlerLogHelper) {
        if (handlerLogHelper.isDebugEnabled()) {
            // Three cases: application without ruleset, application with ruleset, and no
            // application, which in practice is the UNRESOLVED instance.
            if (null != application && null == ruleset) {
                handlerLogHelper.debug("[Indexer][Track: '%s'] Processing model change request '%s' for application '%s'",
                        getTrackingId(), changeId, application.toString());
            } else if (null != application) {
                handlerLogHelper.debug("[Indexer][Track: '%s'] Processing model change request '%s' for application '%s' (ruleset '%s')",
                        getTrackingId(), changeId, application.toString(), ruleset);
            } else {
                // The format contains one placeholder but no argument is passed.
                handlerLogHelper.debug("[Indexer][Track: '%s'] Processing unresolved model change request");
            }
        }
    }

    /**
     * Returns the external storage this request applies to.
     *
     * @return the indexer type. In <b>unresolved</b> requests, it will always be {@code null}.
     */
    @Override
    public ExternalStorageService getExternalStorageType() {
        return storage;
    }

    /**
     * Returns the application data object.
     * @return application data
     */
    public DataModelPublicationAPI.ApplicationData getApplication() {
        return application;
    }

    /**
     * Returns the ruleset for which this request should be handled. When the ruleset belongs to the
     * list of ignored ruleset (as set in the configuration), the data model change is dropped.
     *
     * @return ruleset name or {@code null} if the application in refreshing all its rulesets.
     */
    public String getRuleset() {
        return ruleset;
    }

    /**
     * Returns an identifier of the data model change - the ID of the changed application's constituent.
     *
     * @return ID of the changed rule.
     */
    public String getChangeId() {
        return changeId;
    }

    /**
     * Timestamp of this request. The value comes from the change and is used by the "debounce"
     * logic of the handler.
     *
     * @return timestamp of this change request
     */
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String describe() {
        // Returns an empty string for a request without an application, so callers can append it
        // to a message unchanged.
        if (null != application) {
            return "for application '" + application.toString() + '\'' +
                    ((null != ruleset) ? " (ruleset: '" + ruleset + "')" : "");
        } else {
            return "";
        }
    }

    @Override
    public String toString() {
        return "ModelChangeRequest{" +
                "storage=" + storage +
                ", trackingId='" + trackingId + '\'' +
                ", application=" + application +
                ", ruleset='" + ruleset + '\'' +
                ", changeId='" + changeId + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }

    /**
     * Compares every field, including the timestamp and tracking ID, so two requests for the same
     * change that arrive at different times are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass() rather than instanceof, so a subclass instance never equals a
        // ModelChangeRequest.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ModelChangeRequest that = (ModelChangeRequest) o;
        return timestamp == that.timestamp &&
                Objects.equals(storage, that.storage) &&
                Objects.equals(trackingId, that.trackingId) &&
                Objects.equals(application, that.application) &&
                Objects.equals(ruleset, that.ruleset) &&
                Objects.equals(changeId, that.changeId);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, keeping the two consistent.
        return Objects.hash(storage, trackingId, application, ruleset, changeId, timestamp);
    }
}
