/*
 * Abstract base that declares the steps a topology builder implements. These are setting source
 * and target schemas, registering a database with its target, source, admin and class-group
 * schemas, and overloads that take those schemas directly. It holds no state or logic of its own,
 * and the order of calls is left to subclasses.
 */
package com.lanritec.belvarex.data.internal.access.topology;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Set;

public abstract class TopologyBuilderHelper
{

    private static final String VERSION = ModuleVersion.register("$Id: TopologyBuilderHelper.java 178901 2016-02-29 15:13:07Z ChrisTaylor $");
    private static final LogHelper oLog = new LogHelper(TopologyBuilderHelper.class);

    protected abstract void setSourceSchemas();

    protected abstract void setTargetSchema();

    protected abstract void addDatabase(String aDbName, DataSourceSchema aTargetSchema, Set<DataSourceSchema> aSourceSchemaSet,
            DataSourceSchema aTargetAdminSchema, DataSourceSchema aTargetClassGroupSchema);

    protected abstract void setSourceSchemaSet(Set<DataSourceSchema> aSourceSchemaSet);

    protected abstract void setTargetSchema(DataSourceSchema aTargetSchema);

}
