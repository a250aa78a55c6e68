/*
 * Read-only view of what an archive holds and what the target system lacks for it: SQL statements,
 * database-name categories, missing hotfix, product, rule and prerequisite dependencies, code set
 * identity, nested archives, the inventory and its instances, code jars, handles, rule types and
 * revalidate-and-save data. It extends PRWrappable, and nothing here sets any value.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.wrapper.PRWrappable;

import java.util.List;
import java.util.Map;

public abstract interface ArchiveMetadata extends PRWrappable
{
  public static final String VERSION = ModuleVersion.register("$Id: ArchiveMetadata.java 0 2019-10-10 14:59:48Z - $");

  public abstract List<String> getSQLStatements();

  /**
   * The five database-name lists have the same categories, by name, as the five sets in
   * DBNamesSynchronizationResult: to insert, missing, valid, invalid and to update.
   */
  public abstract List<String> getDatabaseNamesToInsert();

  public abstract List<String> getMissingDatabaseNames();

  public abstract List<String> getValidDatabaseNames();

  public abstract List<String> getInvalidDatabaseNames();

  public abstract List<String> getDatabaseNamesToUpdate();

  public abstract List<HFixMetadata> getMissingHotfixDependencies();

  public abstract List<ProductMetadata> getMissingProductDependencies();

  public abstract List<MissingDependencies> getMissingDependencies();

  public abstract List<RuleMetadata> getMissingNRRRs();

  public abstract List<String> getMissingPrerequisites();

  public abstract String getCodeSetVersion();

  public abstract String getCodeSetName();

  /**
   * Nested archives are keyed by a String, so one metadata object can describe several PegaArchive
   * entries.
   */
  public abstract Map<String, PegaArchive> getPegaArchives();

  public abstract Inventory getInventory();

  /**
   * The length is a long, so archive sizes beyond the int range fit.
   */
  public abstract long getLength();

  public abstract List<String> getCodeJarNames();

  public abstract List<Inventory.InventoryInstance> getInventoryInstances();

  public abstract List<String> getHandles();

  public abstract List<String> getRuleTypes();

  public abstract Map<String, RevalidateAndSaveMetadata> getRevalidateAndSaveMetadata();

}
