/*
 * Migrates a class's instances from the original table named on the queue page once the import has
 * finished. processNow reads the class and the original table location from the page, then checks
 * that the target table exists. It then hands the migration to the data model and turns each
 * failure into a PRRuntimeException.
 */
package com.lanritec.belvarex.priv.deploy.postimport;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Class to process Migration-Instances queue items.
 * 
 * This also happens after an import.
 */
public class MigrationQueueItemProcessorImpl extends QueueItemProcessorThatWaitsForImport
{
  public static final String COPYRIGHT = "Copyright (c) 2018  Example Software Co.";
  public static final String VERSION = ModuleVersion.register( "$Id: MigrationQueueItemProcessorImpl.java 0 2019-10-10 14:59:43Z - $" );
  private static final LogHelper oLog = new LogHelper(MigrationQueueItemProcessorImpl.class);

  // Queue page property names
  static final String ORIG_TABLE_NAME = "pxOriginalTableName";
  static final String ORIG_SCHEMA_NAME = "pxOriginalSchemaName";
  static final String ORIG_DB_NAME = "pxOriginalDBName";
  static final String ORIG_CATALOG_NAME = "pxOriginalCatalogName";
  static final String CLASS_NAME = "pxClassName";

  /**
   * Duplicates the reference that the base class keeps privately.
   */
  private final QueueItemProcessorDataModel dataModel;

  public MigrationQueueItemProcessorImpl(QueueItemProcessorDataModel dataModel)
  {
    super(dataModel);
    this.dataModel = dataModel;
  }

  @Override
  protected void processNow(ClipboardPage queuePage)
  {
    String className = queuePage.getString(CLASS_NAME);
    String catalogName = queuePage.getString(ORIG_CATALOG_NAME);
    String dbName = queuePage.getString(ORIG_DB_NAME);
    String schemaName = queuePage.getString(ORIG_SCHEMA_NAME);
    String tableName = queuePage.getString(ORIG_TABLE_NAME);

    // Empty schema and catalog names become null, the form the data model contract uses for none;
    // the database and table names are passed on exactly as read.
    if ("".equals(schemaName))
    {
      schemaName = null;
    }
    if ("".equals(catalogName))
    {
      catalogName = null;
    }

    // This check sits before the try block, so its exception is thrown as is and is not wrapped a
    // second time below.
    if (!dataModel.doesTargetTableExistForClass(className))
    {
      // Migration can only happen if the target table exists.
      String errMsg = "Target table for class " + className + " is missing or invalid. Cannot perform instance migration.";
      oLog.error(errMsg);
      throw new PRRuntimeException(errMsg);
    }

    try
    {
      oLog.infoForced("Processing migration queue item for class: " + className);
      dataModel.migrateInstancesForClass(className, tableName, schemaName, catalogName, dbName);
    }
    catch (PRException | RuntimeException e)
    {
      // Checked and unchecked failures are both wrapped, with the cause's message appended after
      // the class name.
      throw new PRRuntimeException("Failed to migrate instances for " + className + ":" + e.getMessage(), e);
    }
  }

}
