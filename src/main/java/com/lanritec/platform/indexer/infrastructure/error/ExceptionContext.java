package com.lanritec.platform.indexer.infrastructure.error;

import com.google.common.collect.ClassToInstanceMap;
import com.google.common.collect.ImmutableClassToInstanceMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.TrackingIdHolder;

import java.util.Optional;

/**
 * Provides a context of an exception being thrown
 */
public class ExceptionContext implements TrackingIdHolder {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * Immutable and holding at most one entry; every with method returns a new instance instead of
     * mutating this one.
     */
    private final ClassToInstanceMap<Object> contextInformation;
    private final String trackingId;
    private final boolean allowPropagation;

    private ExceptionContext(ClassToInstanceMap<Object> contextInformation, String trackingId, boolean allowPropagation) {
        this.contextInformation = contextInformation;
        this.trackingId = trackingId;
        this.allowPropagation = allowPropagation;
    }

    /**
     * Creates an exception context without any exception data and without allowing exception propagation
     * @param <T> the data element type
     *
     * @return the empty exception context
     */
    public static<T> ExceptionContext withoutPropagation() {
        // Empty context with no tracking id; the exception is handled locally and not rethrown.
        return new ExceptionContext(ImmutableClassToInstanceMap.of(), null, false);
    }

    /**
     * Creates an exception context without any exception data and allowing exception propagation
     * @param <T> the data element type
     *
     * @return the empty exception context
     */
    public static<T> ExceptionContext withPropagation() {
        // Empty context with no tracking id; handlers may rethrow the exception to the caller.
        return new ExceptionContext(ImmutableClassToInstanceMap.of(), null, true);
    }


    /**
     * Constructs an exception context with data and without allowing exception propagation
     *
     * @param information the information to be stored in the exception context
     * @param <T> the type of the information element
     *
     * @return the exception context wrapping the information element
     */
    public static<T> ExceptionContext withoutPropagation(T information) {
        // Keyed by the exact runtime class of information, so getContextInformation must be asked
        // with that class, not a supertype; a null argument throws.
        return new ExceptionContext(ImmutableClassToInstanceMap.of((Class<Object>)information.getClass(), information), null, false);
    }


    /**
     * Constructs an exception context with data and allowing exception propagation
     *
     * @param information the information to be stored in the exception context
     * @param <T> the type of the information element
     *
     * @return the exception context wrapping the information element
     */
    public static<T> ExceptionContext withPropagation(T information) {
        // Same keying as the non-propagating variant; only the propagation flag differs.
        return new ExceptionContext(ImmutableClassToInstanceMap.of((Class<Object>)information.getClass(), information), null, true);
    }


    /**
     * Assigns the current exception context a tracking id
     *
     * @param trackingId the tracking id of the current exception context
     *
     * @return the exception context containing the same info and the given tracking id
     */
    public ExceptionContext withTrackingId(String trackingId) {
        // Context data and propagation flag are carried over; only the tracking id changes, and it
        // may be null.
        return new ExceptionContext(this.contextInformation, trackingId, this.allowPropagation);
    }


    /**
     * Allows the exception to be propagated to the caller
     *
     * @return the exception context containing the same info and allowing propagation
     */
    public ExceptionContext withPropagationAllowed() {
        // Cannot be reversed: there is no method that turns propagation back off on a copy.
        return new ExceptionContext(this.contextInformation, this.trackingId, true);
    }

    /**
     * Retrieves the exception context information of a given type
     *
     * @param type the type of the exception context information sought
     * @param <T> the type of the exception context information sought
     *
     * @return the exception context of the given type if available, empty otherwise
     */
    public <T> Optional<T> getContextInformation(Class<T> type) {
        // An empty Optional if no entry was stored under exactly this class.
        return Optional.ofNullable(contextInformation.getInstance(type));
    }

    @Override
    public Optional<String> getTrackingId() {
        return Optional.ofNullable(this.trackingId);
    }


    /**
     * @return true if the exception may be propagated to the caller
     */
    public boolean isPropagationAllowed() {
        return allowPropagation;
    }
}
