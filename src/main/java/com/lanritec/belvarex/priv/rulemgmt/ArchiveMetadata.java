/*
 * Exposes read-only facts about an archive that sit outside its code. These include SQL
 * statements, database name groups, missing dependencies and prerequisites, code set identity,
 * inventory contents, and per-key revalidation and dependent-application metadata. Every member is
 * an argument-free getter.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.wrapper.PRWrappable;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Interface to provide information about metadata outside of code
 *
 */
public interface ArchiveMetadata extends PRWrappable
{
  
  String VERSION = ModuleVersion.register("$Id$");

  public List<String> getSQLStatements();
  /**
   * These five database-name lists use the same categories as DBNamesSynchronizationResult (to
   * insert, missing, valid, invalid, to update), but as lists rather than sets.
   */
  public List<String> getDatabaseNamesToInsert();
  public List<String> getMissingDatabaseNames();
  public List<String> getValidDatabaseNames();
  public List<String> getInvalidDatabaseNames();
  public List<String> getDatabaseNamesToUpdate();
  public List<HFixMetadata> getMissingHotfixDependencies();
  public List<ProductMetadata> getMissingProductDependencies();
  public List<MissingDependencies> getMissingDependencies();
  public List<RuleMetadata> getMissingNRRRs();
  public List<String> getMissingPrerequisites();
  public String getCodeSetVersion();
  public String getCodeSetName();
  public Map<String, PegaArchive> getPegaArchives();
  public Inventory getInventory();
  public long getLength();
  public List<String> getCodeJarNames();
  public List<Inventory.InventoryInstance> getInventoryInstances();
  public List<String> getHandles();
  public List<String> getRuleTypes();
  public Map<String, RevalidateAndSaveMetadata> getRevalidateAndSaveMetadata();
  /**
   * Keyed by string, each entry holds a set of UpdateDependentAppsMetadata, whereas
   * IExportMetadata keeps one flat set.
   */
  public Map<String, Set<UpdateDependentAppsMetadata>> getUpdateDependentApplicationsMetadata();
}
