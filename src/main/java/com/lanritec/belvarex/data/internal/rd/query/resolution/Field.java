package com.lanritec.belvarex.data.internal.rd.query.resolution;

/**
 * A field of a report that can carry an alias.
 */
public interface Field {

    /**
     * Sets the alias value associated with this field.
     *
     * @param alias The alias.
     */
    void setAlias(String alias);
}
