/*
 * Pairs two DataSourceSchema views for one source definition: a source schema and a separate class
 * source schema.
 */
package com.lanritec.belvarex.data.internal.access.topology;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface SourceSchemaDefinition 
{
    static final String VERSION = ModuleVersion.register("$Id: SourceSchemaDefinition.java 179202 2016-03-01 15:04:31Z PatLee $");

    public DataSourceSchema getSourceSchema();

    public DataSourceSchema getClassSourceSchema();
    
}
