/*
 * Mutable SourceSchemaDefinition backed by two DataSourceSchemaImpl fields, both null until their
 * setters run. The getters narrow the interface's return type to DataSourceSchemaImpl. Callers
 * holding this class can therefore reach the setters of the returned schemas without a cast.
 */
package com.lanritec.belvarex.data.internal.access.topology;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class SourceSchemaDefinitionImpl implements SourceSchemaDefinition 
{

    private static final String VERSION = ModuleVersion.register("$Id: SourceSchemaDefinitionImpl.java 179202 2016-03-01 15:04:31Z PatLee $");
    private static final LogHelper oLog = new LogHelper(SourceSchemaDefinitionImpl.class);
    
    private DataSourceSchemaImpl sourceSchema;
    private DataSourceSchemaImpl classSourceSchema;
    
    public DataSourceSchemaImpl getSourceSchema()
    {
        return this.sourceSchema;
    }
    public void setSourceSchema(DataSourceSchemaImpl aSourceSchema)
    {
        sourceSchema = aSourceSchema;
    }
    public DataSourceSchemaImpl getClassSourceSchema()
    {
        return this.classSourceSchema;
    }
    public void setClassSourceSchema(DataSourceSchemaImpl aClassSourceSchema)
    {
        classSourceSchema = aClassSourceSchema;
    }
}
