/*
 * Read-only view of one named database in a topology: its target schema, its target admin schema
 * and the set of source schema definitions attached to it.
 */
package com.lanritec.belvarex.data.internal.access.topology;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Set;

public interface TopologyDatabase
{
	static final String VERSION = ModuleVersion.register("$Id: TopologyDatabase.java 179240 2016-03-01 17:56:57Z ChrisTaylor $");
    public String getName();
    public DataSourceSchema getTargetSchema();
    public Set<SourceSchemaDefinition> getSourceSchemas();
    public DataSourceSchema getTargetAdminSchema();
}
