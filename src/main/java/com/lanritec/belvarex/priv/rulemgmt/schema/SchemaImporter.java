package com.lanritec.belvarex.priv.rulemgmt.schema;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Import;

import java.util.Collection;
import java.util.List;

/**
 * &lt;p&gt;
 * This interface defines scriptable methods for importing archived schema definitions.
 * &lt;/p&gt;
 */
public interface SchemaImporter extends Import {
  /**
   * Registers this file's version string with ModuleVersion when the interface is loaded.
   */
  String VERSION = ModuleVersion.register("$Id: SchemaImporter.java 0 2019-10-10 14:59:48Z - $");

  String COPYRIGHT = "Copyright (c) 2010  Pegasystems Inc.";

  /**
   * getDDL get data definition language statements for the given database object.
   *
   * @param iCatalogName    a String
   * @param iSchemaName     a String
   * @param iLocationName   a String which is a Location name (aka DatabaseName) or TableSpaceName
   * @param iTableName      a String
   * @param iFromStringAlso a boolean
   * @return a List of DDL
   */
  @Deprecated
  List getDDL(
      String iCatalogName,
      String iSchemaName,
      String iLocationName,
      String iTableName,
      boolean iFromStringAlso);

  /**
   * getDDL get data definition language statements for the given database object.
   *
   * @param iCatalogName  String
   * @param iSchemaName   String
   * @param iLocationName String
   * @param iTableName    String
   * @return List
   */
  @Deprecated
  List getDDL(String iCatalogName, String iSchemaName, String iLocationName, String iTableName);

  /**
   * getDDL get data definition language statements for the schema of a table or view of the
   * archived schema.
   *
   * @param iSchemaInventoryInstance with details on which database objects to get DDL for.
   * @return a List of DDL
   */
  List<DDLWrapper> getDDL(SchemaInventoryInstance iSchemaInventoryInstance);

  /**
   * The archive set here supplies the schema XML that the getDDL methods read.
   */
  void setSchemaArchive(SchemaArchive iSchemaArchive);

  /**
   * Reports whether any imported DDL changes a column's type.
   */
  boolean containsTypeChange();

  @Deprecated
  String getDBUser();

  /**
   * Database names referenced by the archive that have no definition.
   */
  Collection<String> getUndefinedDatabaseNames();
}
