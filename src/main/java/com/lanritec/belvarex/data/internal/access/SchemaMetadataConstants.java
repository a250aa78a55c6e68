package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 *  Shared constants used in schema metadata.
 * 
 *
 */
public final class SchemaMetadataConstants
{
  private static final String VERSION = ModuleVersion.register("$Id: SchemaMetadataConstants.java 187743 2016-04-14 19:56:10Z SamBrook $");
  
  private SchemaMetadataConstants()
  {
    
  }

  /**
   * Attribute name flagging an index that is built on an expression rather than plain columns.
   */
  public static final String expressionBasedIndexAttrName = "expressionBasedIndex";
  
  // Constants for attribute names used in schema metadata

  public static final String  ATTRIBUTE_ACTION = "action";

  /**
   * Attribute keys read from schema metadata; renaming any value changes the expected metadata
   * format.
   */
  public static final String  ATTRIBUTE_DBOBJECT_NAME = "name";
  public static final String  ATTRIBUTE_DBOBJECT_CATALOG_NAME = "catalogName";
  public static final String  ATTRIBUTE_DBOBJECT_DB_NAME = "databaseName";
  public static final String  ATTRIBUTE_DBOBJECT_SCHEMA_NAME = "schemaName";
  
  public static final String  ATTRIBUTE_INDEX_TABLE_NAME = "table";

  public static final String  ATTRIBUTE_JDBC_TYPE = "type";
  public static final String  ATTRIBUTE_SIZE = "size";
  public static final String  ATTRIBUTE_SCALE = "scale";
  public static final String  ATTRIBUTE_REQUIRED = "required";
  public static final String  ATTRIBUTE_PRIMARY_KEY = "primarykey";

  /**
   * These action values are plain strings, so any comparison against them depends on exact case.
   */
  public static final String  ACTION_CREATE = "CREATE"; // to be created from nothing
  public static final String  ACTION_MODIFY = "MODIFY"; // target already exists
  public static final String  ACTION_DELETE = "DELETE"; // schema update: delete specified columns
  public static final String  ACTION_IGNORE = "IGNORE"; // to be ignored but maintained as part of the target
  /**
   * Marks a target whose source could not be read, as opposed to a deliberate IGNORE.
   */
  public static final String  ACTION_NO_SOURCE = "ERROR_COULD_NOT_READ_SRC";  // no source found for this target


}
