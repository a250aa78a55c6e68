/*
 * Declares the schema archive contract, extending SchemaArchive with a settable view order, a core
 * class set and table definition lookups. Both lookups return an Optional; the class-based one may
 * also throw PegaArchiveException.
 */
package com.lanritec.belvarex.deploy.internal.archive;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.schema.SchemaArchive;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;
import com.lanritec.platform.schemageneration.table.Table;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface ISchemaArchive extends SchemaArchive {

  public static final String VERSION = ModuleVersion.register("$Id: ISchemaArchive.java 152874 2015-09-09 13:23:12Z AlexSample $");

  /**
   * Set the View Order
   */
  public void setViewOrdering(List<String> aList);

  /**
   * Gets the View Order. 
   */
  public List<String> getViewOrdering();


  /**
   * Gets the core class set. 
   */
  Set<String> getCoreClasses();

  /**
   * Looks up a table definition by the given key, with an Optional result instead of an exception.
   */
  Optional<Table> getTableDefForKey(String className);

  /**
   * Class-based lookup; unlike the key lookup it can fail with PegaArchiveException.
   */
  Optional<Table> getTableDefForClass(String className) throws PegaArchiveException;
}
