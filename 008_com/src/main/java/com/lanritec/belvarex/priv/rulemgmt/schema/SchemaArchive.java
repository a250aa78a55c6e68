/*
 * Declares an importable archive of schemas: schema clipboard pages are added, optionally tagged
 * with a database name, and the contents are exposed as a SchemaInventory plus string maps.
 */
package com.lanritec.belvarex.priv.rulemgmt.schema;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Importable;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;

import java.util.Map;

public interface SchemaArchive extends Importable
{
  static final String VERSION = ModuleVersion.register("$Id: SchemaArchive.java 152874 2015-09-09 13:23:12Z SamWalsh $");

  static final String CORRUPT_XML = "Corrupt XML";

  public void addSchema(ClipboardPage aSchemaPage) throws PegaArchiveException;

  public void addSchema(ClipboardPage aSchemaPage, String dbName) throws PegaArchiveException;

  public Map<String, String> getExternalMappingInfo(String as_fileName);

  public Map<String, String> getClassToObjectMapping();

  /**
   * Declares SchemaInventory as the return type, so callers get its key selection and
   * database-name methods without a cast.
   */
  @Override
  public SchemaInventory getImportableInventory();
}
