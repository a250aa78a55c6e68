package com.lanritec.belvarex.management.internal.open;

import com.lanritec.belvarex.priv.ModuleVersion;

import javax.management.openmbean.OpenType;

/**
 * A helper interface that tracks information about fields to be used in open data structures.
 *
 * @see OpenTypeUtils
 * @see SystemStatusAPI
 */
public interface OpenTypeField {

    static final String VERSION = ModuleVersion.register("$Id: OpenTypeField.java 28676 2012-06-04 11:23:43Z RichardMiles $");

    /**
     * A representation of the name of the field.
     *
     * @return the name of the field.
     */
    String getName();

    /**
     * A description of the field.
     *
     * @return a description of the field.
     */
    String getDesc();

    /**
     * The open type of the field.
     *
     * @return the open type of the field.
     */
    OpenType getType();
}
