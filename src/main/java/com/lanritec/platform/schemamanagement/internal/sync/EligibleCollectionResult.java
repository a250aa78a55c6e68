/*
 * Writes or removes the collected schema data of one class through an FsSchemaManager. saveSchema
 * always stores the class metadata and adds the table definition under the given file key only
 * when one was collected. deleteSchema removes the metadata by the name the metadata itself
 * reports.
 */
package com.lanritec.platform.schemamanagement.internal.sync;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.schemabuilder.classmetadata.PegaClassMetadata;
import com.lanritec.belvarex.schemabuilder.fsmanager.FsSchemaManager;
import com.lanritec.platform.schemamanagement.sync.SchemaCollectionResult;

import java.io.IOException;

/**
 * Schema data of a class whose table can be migrated: its class metadata, and, when collected from
 * a table mapping, the table definition as XML.
 */
class EligibleCollectionResult implements SchemaCollectionResult
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final PegaClassMetadata metadata;
  /** Null when collected from a class definition, which carries no table definition. */
  private final String tableDefinition;

  EligibleCollectionResult(PegaClassMetadata metadata)
  {
    // Used for collections from a class definition; the null table definition makes saveSchema
    // skip the table file.
    this(metadata, null);
  }

  EligibleCollectionResult(PegaClassMetadata metadata, String tableDefinition)
  {
    this.metadata = metadata;
    this.tableDefinition = tableDefinition;
  }

  @Override
  public void saveSchema(FsSchemaManager oFsSchemaManager, String strDestTableFileKey) throws IOException
  {
    oFsSchemaManager.saveClassMetadata(metadata);
    if (tableDefinition != null)
    {
      // The destination key is only used here, so when there is no table definition the key passed
      // to saveSchema has no effect.
      oFsSchemaManager.saveTableDefinition(strDestTableFileKey, tableDefinition);
    }
  }

  @Override
  public void deleteSchema(FsSchemaManager oFsSchemaManager) throws IOException
  {
    // The class is identified by the metadata's own name, the same class that saveSchema stored.
    oFsSchemaManager.deleteClassMetadata(metadata.getName());
  }
}
