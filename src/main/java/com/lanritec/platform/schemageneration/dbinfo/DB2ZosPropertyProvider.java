package com.lanritec.platform.schemageneration.dbinfo;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Optional;

/**
 * Holds some predefined environment-based DB2ZOS settings.
 */
public interface DB2ZosPropertyProvider
{
    /**
     * Registration happens once, when the interface is first initialized.
     */
    String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Return the database name (environment) which is allocated to store pega tables.
     */
    String getPegaDBName();

    /**
     * Returns zOS specific property value as either provided or fall back to default value.
     *
     * @param property        zOS specific property to obtain values
     *
     * @return value for provided zOS property, or its default
     */
    String getOrDefault(ZosProperty property);

    /**
     * Returns zOS specific property value
     *
     * @param property        zOS specific property to obtain values
     *
     * @return {@link Optional<String>} returns value for provided zOS property wrapped in an Optional
     */
    Optional<String> get(ZosProperty property);
}
