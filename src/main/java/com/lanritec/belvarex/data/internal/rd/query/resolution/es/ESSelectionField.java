package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.model.SelectionField;

/**
 * Class in extension of selection field to carry information about resolved Elasticsearch reference for this selection field.
 */
public class ESSelectionField extends ESField {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final SelectionField field;
    private boolean secureProperty;
    private String reference;
    private boolean lateResolve;

    /**
     * Constructor
     *
     * @param field Selection field
     */
    public ESSelectionField(final SelectionField field) {
        this.field = field;
    }

    /**
     * @return Selection field
     */
    public SelectionField getField() {
        return field;
    }

    /**
     * @return True if the returned value should be secured
     */
    public boolean isSecureProperty() {
        return secureProperty;
    }

    /**
     * @param secureProperty Set it to true to secure return value
     */
    public void setSecureProperty(final boolean secureProperty) {
        this.secureProperty = secureProperty;
    }

    /**
     * @return Resolved Elasticsearch field reference
     */
    public String getReference() {
        return reference;
    }

    /**
     * @param reference Resolved Elasticsearch field reference
     */
    public void setReference(final String reference) {
        this.reference = reference;
    }

    /**
     * When true, the filter's value is resolved at runtime by the runtime filters helper before
     * the filter is applied.
     */
    public void setLateResolve(final boolean lateResolve) {
        this.lateResolve = lateResolve;
    }

    public boolean isLateResolve() {
        return lateResolve;
    }

    @Override
    public String toString() {
        // A null reference is left out of the output, so an unresolved field prints without "ref".
        return MoreObjects.toStringHelper(this).omitNullValues()
                .add("field", field)
                .add("ref", reference)
                .add("lateResolve", lateResolve)
                .toString();
    }
}
