/*
 * Resolves the upload connection details for a class in two steps. The engine's class map gives
 * the class definition, whose table names its database, and FileBasedDBConfigurationReader turns
 * that database name into a configuration. A single shared instance is exposed through
 * getInstance.
 */
package com.lanritec.belvarex.data.internal.database.uploadutility;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * Finds the bulk loader's connection details for a class: the database that stores the class's
 * table names the entry of dataUploadDB.properties that {@link FileBasedDBConfigurationReader}
 * reads.
 */
public class DataUploaderDBConfigurationProvider
{
  private static final DataUploaderDBConfigurationProvider gInstance = new DataUploaderDBConfigurationProvider();

  /**
   * Protected rather than private, so a subclass can still be created.
   */
  protected DataUploaderDBConfigurationProvider()
  {
  }

  public static DataUploaderDBConfigurationProvider getInstance()
  {
    return gInstance;
  }

  /**
   * The connection details of the database that stores the instances of the class.
   *
   * @throws DataUploaderDBConfigurationException when the class is unknown, or its database has
   *           no entry in the properties file
   */
  public DataUploaderDBConfiguration readDatabaseConfiguration(String aClassName)
    throws DataUploaderDBConfigurationException, DatabaseException
  {
    EngineClassDefinition.I classDef = PREngineProvider.getData().getClassMap().getDefOrNull(aClassName);
    // A class missing from the class map fails here, with the class name in the message, before
    // any file is read.
    if (classDef == null)
      throw new DataUploaderDBConfigurationException("Invalid class name '" + aClassName + "'");
    String dbName = classDef.getTable().getDBName();
    return FileBasedDBConfigurationReader.getInstance().readFromPropertyFile(dbName);
  }
}
