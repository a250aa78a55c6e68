/*
 * Base for alerts raised while resolving Elasticsearch queries. Because it is an
 * IllegalStateException, a resolver can throw it, and a catch site can record it as a
 * QueryExecutionAlert. Each alert carries the affected class name and a flag that isQueryOnlyMode
 * exposes.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.alert.AlertAnnotations;
import com.lanritec.platform.datastore.alert.QueryExecutionAlert;

import java.util.Objects;

/**
 * A base ES alert implementation. It subclasses an IllegalStateException, so it can be thrown during resolution
 * and reported as an alert.
 */
class ESResolutionAlert extends IllegalStateException implements QueryExecutionAlert {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final long serialVersionUID = 1L;

    static final String CLASS_NAME_KEY = "className";

    protected final String className;

    /**
     * Set once in each constructor; read only through isQueryOnlyMode.
     */
    private final boolean validationOnlyMode;

    ESResolutionAlert(final String className, final boolean validationOnlyMode) {
        this.className = className;
        this.validationOnlyMode = validationOnlyMode;
    }

    ESResolutionAlert(final String message, final String className, final boolean validationOnlyMode) {
        super(message);
        this.className = className;
        this.validationOnlyMode = validationOnlyMode;
    }

    ESResolutionAlert(final String message, final Throwable thrown, final String className,
            final boolean validationOnlyMode) {
        // The cause is mandatory in this form, so a null cause fails here.
        super(message, Objects.requireNonNull(thrown));
        this.className = className;
        this.validationOnlyMode = validationOnlyMode;
    }

    @AlertAnnotations.Log
    @Override
    public String toString() {
        return createStringHelper().toString();
    }

    /**
     * Builds the string representation used by {@link #toString}.
     */
    protected MoreObjects.ToStringHelper createStringHelper() {
        // The helper is named after the runtime subclass, and omitNullValues drops a null message
        // or className. For example, ESNotSupportedFeatureAlert{Secured property is not supported
        // for Elasticsearch, className=Work} has no className part when the class name is null.
        return MoreObjects.toStringHelper(this)
            .omitNullValues()
            .addValue(getMessage())
            .add(CLASS_NAME_KEY, className);
    }

    /**
     * Returns the flag passed to the constructor as validationOnlyMode.
     */
    public boolean isQueryOnlyMode() {
        return validationOnlyMode;
    }
}
