package com.lanritec.belvarex.pub.clipboard.mapping;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Representation of JSON entities to be included in mapping. Can be fully qualified post-field context, and can include entity context.
 *
 *
 */
public interface JSONEntity extends DataStreamEntity
{
    /**
     * Version string
     */
    final String VERSION = ModuleVersion.register("$Id$");

    /**
     * @return The {@link ElementType ElementType} of this entity.
     *
     */
    public ElementType getJSONPropertyType();
}
