package com.lanritec.platform.schemamanagement.export;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.schemabuilder.classmetadata.ExternalMapping;

/**
 * Interface that provides helper methods while exporting content
 */
public interface ExportUtils {
    /**
     * Registered with ModuleVersion when the interface is first initialised.
     */
    String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Get ExternalMappings defined on a DataMapped class if there is any
     *
     * @param classDef Definition of a class associates with this ExternalMapping
     * @return instance of ExternalMapping
     */
    ExternalMapping[] readExternalMappingsForClass(ClassDefinition classDef);

    /**
     * Returns if the DDL changes will be suitable for running the schema migration.
     *
     * @param bufferPage page containing the ddl changes
     * @param db         target database
     */
    boolean isSuitableForSchemaMigration(ClipboardPage bufferPage, EngineDatabase db);
}
