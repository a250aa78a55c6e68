package com.lanritec.platform.schemamanagement.sync;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.schemamanagement.SchemaManagementException;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * Interface for collecting database schema data from Rule-Data sync tables - rap filter and rap status
 * tables.
 */

public interface RuleSyncSchemaCollector
{
  public static final String VERSION = "$Id:$";
  
  /**
   * Collect database schema data from the instance with the given key.
   *
   * @param strSyncTableInstanceKey database instance key
   * @param supplier                supplier for the clipboard page that is loaded
   *
   * @return empty object in case of no content with the given instance key - no sync with the instance such
   *         as importjar; object with all content in other cases
   *
   * @throws com.lanritec.platform.schemamanagement.SchemaManagementException when page cannot be loaded or an other issue
   */
  public Optional<SchemaCollectionResult> collectSchemaDataForInstance(String strSyncTableInstanceKey, Supplier<ClipboardPage> supplier) throws SchemaManagementException;
}
