/*
 * Read-only view of one data-source schema's connection settings: schema name, URL, operator name,
 * password and description, plus a deprecated JNDI name.
 */
package com.lanritec.belvarex.data.internal.access.topology;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface DataSourceSchema
{
    final String VERSION = ModuleVersion.register("$Id: DataSourceSchema.java 178930 2016-02-29 16:48:44Z ChrisTaylor $");
    
    @Deprecated
    public String getJndiName();

    public String getSchema();
    
    public String getUrl();
    
    public String getOperatorName();
    
    public String getPassword();
    
    public String getDescription();
}
