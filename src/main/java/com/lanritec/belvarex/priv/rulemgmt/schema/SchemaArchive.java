package com.lanritec.belvarex.priv.rulemgmt.schema;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Importable;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;

import java.util.Map;

/**
 * &lt;p&gt;SchemaArchive is a facade to expose import api for schema import, and to provide non-import
 * access to some routines.
 * &lt;/p&gt;
 */
public interface SchemaArchive extends Importable {
  /**
   * Registers this file's version string with ModuleVersion when the interface is loaded.
   */
  String VERSION = ModuleVersion.register("$Id: SchemaArchive.java 0 2019-10-10 14:59:48Z - $");

  /**
   * Shared message text for archive content that cannot be parsed as XML.
   */
  String CORRUPT_XML = "Corrupt XML";

  /**
   * Adds the schema data on the given page to the archive.
   *
   * @param iSecurityPxResults a clipboard page with the schema data
   * @throws PegaArchiveException
   */
  void addSchema(ClipboardPage iSecurityPxResults) throws PegaArchiveException;

  /**
   * Adds the schema data on the given page to the archive under the given key.
   *
   * @param iSchemaContent a clipboard page with the schema data appropriate for the importer
   * @param iKey           a key to be used later by your importing method to pull the
   *                       right page or xml document
   * @throws PegaArchiveException
   */
  void addSchema(ClipboardPage iSchemaContent, String iKey) throws PegaArchiveException;

  /**
   * getSchemaForKey
   *
   * @param iKey String
   * @return the xml document with a matching key
   * @throws PegaArchiveException
   */
  String getSchemaForKey(String iKey) throws PegaArchiveException;

  /**
   * getSchemaForClass
   *
   * @param iClassName
   * @return the xml document with DDL for a particular class
   * @throws PegaArchiveException
   */
  String getSchemaForClass(String iClassName) throws PegaArchiveException;

  /**
   * getExternalMappingInfo
   *
   * @param iObjName
   * @return Map
   */
  Map getExternalMappingInfo(String iObjName);

  /**
   * @return the mapping of classes to database objects
   */
  Map<String, String> getClassToObjectMapping();

  /**
   * Narrows the return type so callers get a SchemaInventory without casting.
   */
  @Override
  SchemaInventory getImportableInventory();
}
