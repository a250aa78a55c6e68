package com.lanritec.platform.datastore.query.model;

/**
 * A reference to a property in a class, with its type information.
 */
public interface PropertyReference {
    /**
     * Stores the current version of this file
     */
    String VERSION = "$Id:$";

    /**
     * Kind of reference: a plain property, a stream or link property, or one of a sub-report.
     */
    enum Type {
        STANDARD,
        STREAM,
        LINK,
        SUBREPORT
    }

    String getPropertyName();

    String getClassName();

    com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType getPropertyType();

    Type getType();

    String getReference();
}
