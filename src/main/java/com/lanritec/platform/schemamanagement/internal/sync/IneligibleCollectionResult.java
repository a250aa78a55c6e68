/*
 * Stands for a class that collection rejected. Saving and deleting both remove that class's stored
 * metadata by name, so the stored state is the same after either call.
 */
package com.lanritec.platform.schemamanagement.internal.sync;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.schemabuilder.fsmanager.FsSchemaManager;
import com.lanritec.platform.schemamanagement.sync.SchemaCollectionResult;

import java.io.IOException;

/**
 * Result for a class whose table is not suitable for schema migration. It carries no schema data,
 * so saving it leaves no class metadata behind: what an earlier collection stored for the class
 * (when it was still eligible) is removed.
 */
class IneligibleCollectionResult implements SchemaCollectionResult
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String className;

  IneligibleCollectionResult(String className)
  {
    this.className = className;
  }

  @Override
  public void saveSchema(FsSchemaManager oFsSchemaManager, String strDestTableFileKey) throws IOException
  {
    // The destination key is unused because nothing is written.
    oFsSchemaManager.deleteClassMetadata(className);
  }

  @Override
  public void deleteSchema(FsSchemaManager oFsSchemaManager) throws IOException
  {
    oFsSchemaManager.deleteClassMetadata(className);
  }
}
