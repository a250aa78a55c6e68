package com.lanritec.belvarex.data.internal.access.database.schema;

import com.lanritec.belvarex.data.ddl.SchemaManager;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class instantiates the required instances to execute Schema Designer action
 */
public class SchemaDesignerExecutorFactory
{
    private static final String VERSION = ModuleVersion.register("$Id$");
    /**
     * Oracle and Postgres actions are cached lazily without synchronization, so concurrent first
     * calls may each create an instance.
     */
    private static SchemaDesignerAction schemaDesignerActionOrcl;
    private static SchemaDesignerAction schemaDesignerActionPg;

    /**
     * Method to return instance of a class that implements Schema Designer
     * @param platform
     */
    public static SchemaDesignerAction get(SchemaManager.DatabasePlatform platform)
    {
        // A null platform throws a NullPointerException in the switch.
        switch(platform)
        {
        case ORACLE        :
            if (schemaDesignerActionOrcl == null )
            {
                schemaDesignerActionOrcl = new OracleSchemaDesignerActionImpl();
            }
            return schemaDesignerActionOrcl;
        case POSTGRES        :
            if (schemaDesignerActionPg == null )
            {
                schemaDesignerActionPg = new PostgresSchemaDesignerAction();
            }
            return schemaDesignerActionPg;
        default:
            // Unsupported platforms get a new instance on every call.
            return new NotSupportedSchemaDesignerActionImpl();
        }
    }
}
