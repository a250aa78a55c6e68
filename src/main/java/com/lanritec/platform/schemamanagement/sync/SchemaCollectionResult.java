package com.lanritec.platform.schemamanagement.sync;

import com.lanritec.belvarex.schemabuilder.fsmanager.FsSchemaManager;

import java.io.IOException;

/**
 * Result object for collecting database schema data from Rule-Data sync tables - rap filter and rap status
 * tables. This is a sort of wrapper for database schema data.
 */
public interface SchemaCollectionResult
{
  /**
   * Implementations write into the file system tree managed by the given FsSchemaManager;
   * deleteSchema removes what saveSchema stored.
   */
  public static final String VERSION = "$Id:$";

  /**
   * Save collected database schema data into the folder structure.
   *
   * @param oFsSchemaManager    manager holding schema data in the file system
   * @param strDestTableFileKey key for file to be accessed
   * @throws IOException when data cannot be saved
   */
  public void saveSchema(FsSchemaManager oFsSchemaManager, String strDestTableFileKey) throws IOException;

  /**
   * Delete previously saved database schema data from the folder structure.
   *
   * @param oFsSchemaManager manager holding schema data in the file system
   * @throws IOException when data cannot be deleted
   */
  public void deleteSchema(FsSchemaManager oFsSchemaManager) throws IOException;
}
