package com.lanritec.belvarex.priv.deploy.importable;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.schema.DDLWrapper;

import java.util.List;

/**
 * Interface for managing a collection of DDLWrapper objects generated from a descriptor. Provides accessor methods to
 * access specific types of generated objects.
 */
public interface GeneratedSchemaChanges {

  /**
   * Lists are grouped by kind of change; a single change may appear in more than one list.
   */
  String VERSION = ModuleVersion.register("$Id: GeneratedSchemaChanges.java 0 2019-10-10 14:59:43Z - $");

  String COPYRIGHT = "Copyright (c) 2017" + "  Example Corp.";

  /**
   * Returns a list of all DDL changes
   * 
   * @return List object of DDLWrappers.
   */
  public List<DDLWrapper> getAllChanges();

  /**
   * Returns a list of all Table changes
   * 
   * @return List object of DDLWrappers containing table changes
   */
  public List<DDLWrapper> getTableChanges();

  /**
   * Returns a list of all View changes
   * 
   * @return List object of DDLWrappers containing view changes
   */
  public List<DDLWrapper> getViewChanges();

  /**
   * Returns a list of all changes containing illegal types
   * 
   * @return List object of DDLWrappers containing illegal type changes
   */
  public List<DDLWrapper> getIllegalTypeChanges();

  /**
   * Returns a list of all changes containing illegal requirements
   * 
   * @return List object of DDLWrappers containing illegal requirement changes
   */
  public List<DDLWrapper> getIllegalRequirementChanges();

  /**
   * Returns a list of all changes containing tables in inaccessible schemas
   * 
   * @return List object of DDLWrappers containing table changes that are in inaccessible schemas
   */
  public List<DDLWrapper> getTablesInInaccessibleSchema();

  /**
   * Returns a list of all changes containing generation errors
   * 
   * @return List object of DDLWrappers containing generation errors
   */
  public List<DDLWrapper> getTableGenerationErrors();

  /**
   * Returns a list of all changes containing illegal vendor-specific changes
   * 
   * @return List object of DDLWrappers containing vendor-specific changes that are illegal
   */
  public List<DDLWrapper> getIllegalVendorSpecificChanges();

  /**
   * Gets the changes for class.
   * 
   * @param className the class name
   * @return the changes for class
   */
  public List<DDLWrapper> getChangesForClass(String className);
}
